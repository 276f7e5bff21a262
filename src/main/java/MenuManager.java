/**
 * Opens, closes and focuses GUI menus for MenuController. Menus are the GUI scenes that
 * SceneHelper shows; the focus is SceneHelper's highlight plus Game.cursorRow/cursorCol.
 */
public class MenuManager {

    static void open(int menu) {
        SceneHelper.show(menu);
        Game.currentMenu = menu;
    }

    static void close(int menu) {
        SceneHelper.hide(menu);
        // Closing a menu other than the current one leaves Game.currentMenu as it is.
        if (Game.currentMenu == menu) {
            Game.currentMenu = -1;
        }
    }

    static boolean isOpen(int menu) {
        return SceneHelper.isVisible(menu);
    }

    /** Highlights elem of menu and makes it the focus. */
    static void select(int menu, int elem) {
        SceneHelper.selectElement(menu, elem);
        Game.cursorRow = menu;
        Game.cursorCol = elem;
        Game.focusElem = elem;
    }

    /**
     * Removes the highlight of elem. When a selection was confirmed this frame, the element is
     * recorded as activated, so MenuScreens.pollAction returns it.
     */
    static void deselect(int menu, int elem) {
        SceneHelper.clearHighlight(menu, elem);
        // An activation is recorded only for a confirmed selection with a real menu and element;
        // otherwise the highlight is just removed.
        if (Game.selectionDone && menu != -1 && elem != -1) {
            MenuScreens.setAction(menu, elem);
        }
    }

    /** Drops the focus, e.g. when a screen builds its menus anew. */
    static void reset() {
        // The highlight is cleared before the cursor is reset, because it is found through the old
        // cursor.
        SceneHelper.clearHighlight(Game.cursorRow, Game.cursorCol);
        Game.cursorRow = -1;
        Game.cursorCol = -1;
        Game.selectionDone = false;
        Game.redrawNeeded = false;
    }

    static void setLayoutMode(int mode) {
        SceneHelper.setMenuMode(mode);
    }

    /** True while a screen transition plays. */
    static boolean isAnimating() {
        return Game.isTransitioning();
    }

    static void log(int level, String msg) {
        // level is ignored; every message goes to Platform.log.
        Platform.log(msg);
    }
}
