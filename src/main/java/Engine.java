/**
 * State switches and menu actions for the shop.
 */
public class Engine {

    /** Switches to state s at the next frame. */
    static void setState(int s) {
        GameState.nextState = s;
    }

    /** Back to the previous state. */
    static void goBack(boolean savePrevious, boolean immediate) {
        GameState.openMenu(0, savePrevious, immediate);
    }

    /** Moves the highlight to element el of panel. */
    static void highlight(int panel, int el) {
        SceneHelper.clearHighlight(GameState.selectedScene, GameState.selectedElement);
        SceneHelper.selectElement(panel, el);
    }

    /** Activates element el of panel as if it had been tapped. */
    static void activate(int panel, int el) {
        MenuController.activate(panel, el);
    }

    static boolean isConfirmPressed() {
        return MenuController.isConfirmPressed();
    }

    /** Asks for the screen parts in flags to be drawn again. */
    static void pulse(int flags) {
        SceneController.setFlags(flags);
    }

    /** A screen length in map units at the current zoom. */
    static int scale(int v) {
        return MenuController.unscaleFromPercent(v);
    }
}
