/**
 * Handlers of the plain menu states 13, 19, 23, 26, 39 and 40, and the record of the menu element
 * activated this frame by MenuController's key handling.
 */
public class MenuScreens {

    /** Element activated this frame (-1 none) and its menu. */
    static int actionMenu = -1;
    static int actionElem = -1;
    /** True once this frame's activation has been taken. */
    static boolean taken;

    static void setAction(int menu, int elem) {
        actionMenu = menu;
        actionElem = elem;
    }

    /**
     * The element of menu activated this frame by keys, or -1: a confirm recorded on the focused
     * element (deselect), a selectAndActivate, or confirm on the GUI's selected element (asked by
     * its own menu, so a confirm another menu takes, e.g. the open dialog's, is not taken again).
     * It is returned once a frame; MenuScreen.getPendingSelection adds taps.
     */
    static int pollAction(int menu) {
        // A plain confirm on the selected element is recorded only when nothing was set this frame
        // and no menu has taken an activation yet. A confirm the open dialog took is therefore not
        // handed again to the menu under it.
        if (actionMenu == -1 && !taken && menu == Game.selectedScene
                && (Game.selectionDone || MenuController.isConfirmPressed())) {
            actionMenu = Game.selectedScene;
            actionElem = Game.selectedElement;
        }
        // A record for another menu stays for that menu to poll in this frame. Menu -1 never takes
        // one.
        if (actionMenu != menu || menu == -1) {
            return -1;
        }
        int elem = actionElem;
        actionMenu = -1;
        actionElem = -1;
        // Marks this frame's activation as used. Until endFrame no later call records another one,
        // even for a different menu.
        taken = true;
        return elem;
    }

    /** Called by the main loop after each update: activations last one frame. */
    static void endFrame() {
        actionMenu = -1;
        actionElem = -1;
        taken = false;
        // selectionDone is cleared with the rest, so a selection counts in one frame only.
        Game.selectionDone = false;
    }

    /** Menu data is part of the udt save read in state 1; nothing is kept apart. */
    static void loadData() {
    }

    /** States 13, 19 and 40 have no view of their own: entering one returns to the last state. */
    static void handleScreen13(int msg) {
        leaveEmptyScreen(msg);
    }

    static void handleScreen19(int msg) {
        leaveEmptyScreen(msg);
    }

    static void handleScreen40(int msg) {
        leaveEmptyScreen(msg);
    }

    static void leaveEmptyScreen(int msg) {
        if (msg == 0) {
            MenuController.openMenuAt(true, true);
        }
    }

    /** Help (scenes 26 and 51); the back key is handled by SceneController. */
    static void handleScreen26(int msg) {
        switch (msg) {
            case 0:
                SceneHelper.show(26);
                break;
            case 1:
                SceneHelper.hide(51);
                SceneHelper.hide(26);
                break;
        }
    }

    /**
     * Purchase list 39 of the items that match the pending records. Without any, it returns at
     * once; back refills it or goes to fallbackScreen (SceneController).
     */
    static void handleScreen39(int msg) {
        switch (msg) {
            case 0:
                // Set before the list is filled, so back leaves for the state before the list even
                // when the list closes at once.
                Game.fallbackScreen = Game.lastState;
                if (!MenuScreen.fillMatchingItems()) {
                    MenuController.openMenuAt(true, true);
                }
                break;
            case 1:
                SceneHelper.hide(39);
                break;
        }
    }

    /**
     * The battle's power-up list (state 23, the HUD's button 37/37): the power-ups in the shop's
     * list panel, priced as ShopMenu prices them in this state (an owned one shows its stock). A
     * tapped owned one is launched (BattleLogic.spawnUnit uses one up) and the fight goes on;
     * another is bought as on the shop's power-up tab. The close button and back (SceneController)
     * return to the fight, whose music goes on (BattleLogic).
     */
    static void handleScreen23(int msg) {
        switch (msg) {
            case 0:
                // The list panel opens over a bare screen; a dialog still open is shown again by
                // reset.
                Panels.reset();
                Panels.show(60);
                ShopMenu.filterItemList(10);
                ShopMenu.populateItemList(23, 10);
                Popup.refresh();
                break;
            case 1:
                // Emptied on leaving, so no row index reaches the list of an earlier visit.
                Game.shopItems.removeAllElements();
                ShopMenu.clearLists();
                Gui.clearFocus();
                break;
            case 2:
                ShopMenu.handleMenuChoice();
                Popup.update();
                // The row must be tapped, and the tap ended or confirmed, in this frame. The row
                // index is a position in Game.shopItems, which case 0 filled.
                if (Gui.tappedIndex != -1 && (Platform.isTouchReleased() || Engine.isConfirmPressed())) {
                    BattleUnit powerUp = (BattleUnit) Game.shopItems.elementAt(Gui.tappedIndex);
                    if (Progress.countOwned(powerUp) > 0) {
                        BattleLogic.spawnUnit(powerUp, false);
                        // spawnUnit has used one up; state 10 follows at once.
                        MenuController.changeState(10);
                    } else {
                        ShopMenu.sellItem(powerUp);
                    }
                }
                break;
        }
    }
}
