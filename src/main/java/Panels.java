/**
 * The shop's panels (scenes): shown, hidden, focused and redrawn.
 */
public class Panels {

    static void show(int id) {
        SceneHelper.openPanel(id);
    }

    static void hide(int id) {
        // Sets the element's state to 0.
        SceneHelper.setElementState(id, 0);
    }

    /** Gives the focus to element el of panel (nothing when panel is -1). */
    static void focus(int panel, int el) {
        // Either id -1 leaves the focus as it is.
        if (panel != -1 && el != -1) {
            SceneHelper.selectElement(panel, el);
        }
    }

    /** Texts and counters drawn again after a purchase. */
    static void refresh() {
        SceneHelper.refreshAll();
    }

    /** Closes every panel but a dialog still open (the mission list's misc shop message). */
    static void reset() {
        SceneHelper.resetAllStates();
        // resetAllStates closes the dialog too; it is opened again after it, so the dialog
        // outlives the reset.
        if (GameState.dialogOpen) {
            show(GameState.dialogScene);
        }
    }

    /** The menu mode of the screen (1: a full-screen menu over the map). */
    static void setLayer(int mode) {
        SceneHelper.setMenuMode(mode);
    }

    /** The HUD counters drawn again. */
    void redraw() {
        SceneController.setFlags(8);
    }
}
