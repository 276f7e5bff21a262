import javax.microedition.lcdui.Graphics;

/**
 * Draws frames of the "/4" sprite sheets.
 */
class SpriteRenderer {
    /** Draws frame of sprite sheet sheet at x, y with flip flags; nothing when it is not loaded. */
    static void drawFrame(Graphics g, int sheet, int frame, int x, int y, int flags) {
        Clock clock = GameState.spriteSheets[sheet];
        // A sheet that is not loaded leaves its slot null, and the frame is skipped without error.
        if (clock != null) {
            clock.paintFrame(g, frame, x, y, flags);
        }
    }
}
