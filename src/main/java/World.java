/**
 * The map as the shop sees it: item lookup, floating texts, saved bit flags and screen-to-map
 * coordinates.
 */
public class World {

    /** The catalogue item of kind whose stat equals id (a copy when copy is set), or null. */
    static BattleUnit findUnit(int kind, int stat, int id, boolean copy) {
        return GameHelper.findItem(kind, stat, id, copy);
    }

    /** A text rising from a map position, in colour colour with icon icon (-1 none). */
    static void floatText(String text, int x, int y, int colour, int icon, int font) {
        GameState.showFloatingText(text, x, y, colour, icon, font, false, 100);
    }

    /** Sets bit index of the saved flag block at base. */
    static void setFlag(int base, int index, boolean on) {
        // Writes into the save's flag block: on sets the bit, off clears it.
        GameHelper.setFlag(base, index, on);
    }

    static boolean hasFlag(int base, int index) {
        // Reads the block setFlag writes, so base and index must be the ones used there.
        return GameHelper.readBit(base, index);
    }

    /** Map position under screen point (x, y). */
    static void toWorld(int x, int y, int[] out) {
        // The result goes into out, not a returned array, so one array can be reused for every
        // call.
        GameHelper.worldToScreen(x, y, out);
    }
}
