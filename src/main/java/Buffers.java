/**
 * Shared scratch arrays.
 */
class Buffers {
    /** x, y of a tile's view position (Tile.computeBounds). */
    static int[] coords = new int[2];
}
