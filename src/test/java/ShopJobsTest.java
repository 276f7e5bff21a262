import static org.junit.Assert.*;

import org.junit.Test;

/** The shop jobs, each from the city map as the player reaches them. */
public class ShopJobsTest {

    /** Back on the city map (from a screen an earlier test left open), as the back button does. */
    static void toCity() {
        // Before the first start there is no screen to leave, and startToCity does the start.
        if (GameHarness.started && GameState.state != 6) {
            MenuController.openScreen(6);
        }
        GameHarness.startToCity();
    }

    /** Opens shop state s from the city with the call the HUD menu makes (menu 76). */
    static void openShop(int s) {
        toCity();
        MenuController.openScreen(s);
        GameHarness.runUntil(s, 20);
        GameHarness.frames(2);
    }

    /** Up out of the list to the tab strip, right to the first tab of type, fire opens its list. */
    static void tab(int type) {
        // Each walk is capped at 20 keys, so a missing tab fails at the assert below instead of
        // looping forever.
        for (int i = 0; i < 20 && !GameState.tabFocus; i++) {
            GameHarness.key('2');
        }
        for (int i = 0; i < 20 && Tabs.typeAt(GameState.currentTab, GameState.tabTypes) != type; i++) {
            GameHarness.key('6');
        }
        GameHarness.key('5');
        assertEquals(type, Tabs.typeAt(GameState.currentTab, GameState.tabTypes));
    }

    /** The side panel's second button opens the in-game menu (76); a tap on its button. */
    static void menu(int button) {
        CityJobsTest.tapElement(88, 1);
        CityJobsTest.tapElement(76, button);
    }

    /** From the map, the in-game menu's first button opens the shop (22). */
    static void shopFromMenu() {
        toCity();
        CityJobsTest.city();
        menu(1);
        GameHarness.runUntil(22, 50);
        GameHarness.frames(2);
    }

    /** From the map to the mission list, where the side panel opens the list's own menu. */
    static void missionMenu(int button) {
        toCity();
        CityJobsTest.city();
        menu(2);
        GameHarness.runUntil(7, 50);
        GameHarness.frames(2);
        menu(button);
    }

    /** Down to list row, fire on it. */
    static void buy(int row) {
        // This only moves down. A focus already past row stays where it is and buys that row.
        for (int i = 0; i < 20 && SceneEngine.focusIndex < row; i++) {
            GameHarness.key('8');
        }
        GameHarness.key('5');
    }

    static BattleUnit row(int i) {
        return (BattleUnit) Game.shopItems.elementAt(i);
    }

    @Test
    public void buyingWithCoinsOrGemsChargesExactlyThePriceAndStoresTheItem() {
        openShop(22);
        tab(10);
        BattleUnit coinItem = row(0);
        BattleUnit gemItem = row(1);
        int coins = Player.coins();
        int gems = Player.gems();
        int owned = Progress.countOwned(coinItem);
        buy(0);
        // The first row of tab 10 costs 30 coins and no gems.
        assertEquals(coins - 30, Player.coins());
        assertEquals(gems, Player.gems());
        assertEquals(owned + 1, Progress.countOwned(coinItem));
        owned = Progress.countOwned(gemItem);
        buy(1);
        // The second row costs 2 gems and leaves the coins as the first purchase left them.
        assertEquals(coins - 30, Player.coins());
        assertEquals(gems - 2, Player.gems());
        assertEquals(owned + 1, Progress.countOwned(gemItem));

        // a troop from the first troop tab joins the stock
        tab(6);
        BattleUnit troop = row(0);
        owned = Progress.countOwned(troop);
        buy(0);
        // The troop costs 50 coins more.
        assertEquals(coins - 30 - 50, Player.coins());
        assertEquals(owned + 1, Progress.countOwned(troop));
    }

    @Test
    public void aShortBalanceShowsTheShortfallHintAndChargesNothing() {
        openShop(22);
        tab(7);
        BattleUnit item = row(0);
        // Sets the balance to exactly 3 gems, whatever it was. The hint below asks for 2 more, so
        // the item costs 5.
        GameActions.addGems(3 - Player.gems());
        int coins = Player.coins();
        int owned = Progress.countOwned(item);
        buy(0);
        assertEquals(3, Player.gems());
        assertEquals(coins, Player.coins());
        assertEquals(owned, Progress.countOwned(item));
        // "need 2 gems", and the shop moves to the tab that sells gems
        assertTrue(SceneEngine.isVisible(60, 12));
        assertEquals(GameState.formatArgs(2170, new String[] {"2", Text.get(359)}), SceneEngine.getText(60, 12));
        // After the refusal the shop has moved to the tab of type 12.
        assertEquals(12, Tabs.typeAt(GameState.currentTab, GameState.tabTypes));
    }

    @Test
    public void currencyPacksAreBoughtWithGems() {
        openShop(22);
        // Sets the balance to exactly 20 gems. Each pack below costs 5: 20 → 15 → 10.
        GameActions.addGems(20 - Player.gems());
        tab(11);
        int tokens = Player.tokens();
        buy(0);
        assertEquals(15, Player.gems());
        assertEquals(tokens + 1000, Player.tokens());
        tab(12);
        int coins = Player.coins();
        buy(0);
        assertEquals(10, Player.gems());
        // The coin pack adds the first value of the shop's table.
        assertEquals(coins + ShopMenu.getTableValue(0), Player.coins());
    }

    @Test
    public void aBuildingIsPaidAndTakenToTheMapToBePlaced() {
        openShop(22);
        tab(0);
        BattleUnit building = row(0);
        int coins = Player.coins();
        buy(0);
        // Buying a building leaves the shop for the map (state 6), with the building held for
        // placing.
        GameHarness.runUntil(6, 20);
        assertEquals(coins - 100, Player.coins());
        assertTrue(Inventory.sameType(building, GameState.activeUnit));
        assertEquals(12, GameState.screenState);
    }

    @Test
    public void theStorageAndTheMissionListsMiscShopOpenOnTheirOwnTabs() {
        openShop(28);
        assertSame(GameState.specialTabs, GameState.tabTypes);
        missionMenu(11);
        GameHarness.runUntil(41, 20);
        GameHarness.frames(2);
        tapElement(GameState.dialogScene, 2);
        assertSame(ShopMenu.getTableBytes(1), GameState.tabTypes);
        tab(10);
        assertTrue(Game.shopItems.size() > 0);
    }

    @Test
    public void theKeysLeaveTheRealMoneyTabWhenItOffersNothing() {
        shopFromMenu();
        tab(13);
        assertTrue(GameState.tabFocus);
        tab(12);
    }

    @Test
    public void aRealMoneyOfferAsksToSignInWhichFailsThenAPurchaseEndsUnpaid() {
        shopFromMenu();
        GameState.iapEnabled = true;
        Platform.billing.prices = new int[][] {{1, 100, 0, 99}};
        tab(13);
        int gems = Player.gems();
        buy(0);
        assertEquals(31, GameState.dialogKind);
        tapElement(GameState.dialogScene, 2);
        assertTrue(Services.isPaused());
        // no server answers: still signed out, nothing bought
        for (long end = System.currentTimeMillis() + 20000; Services.isPaused() && System.currentTimeMillis() < end;) {
            GameHarness.frames(1);
        }
        assertFalse(Services.isPaused());
        assertFalse(Platform.store.isSignedIn());
        assertEquals(0, Platform.billing.lastPricePoint);
        // signed in (as a test may set the stand-in), the purchase itself ends unpaid
        Platform.store.account = "test";
        buy(0);
        GameHarness.frames(2);
        // Signed out again before the checks, so a failing assert below does not leave later tests
        // signed in.
        Platform.store.account = null;
        assertEquals(gems, Player.gems());
        assertEquals(0, Platform.billing.lastPricePoint);
        assertFalse(Platform.billing.hasPendingPurchase());
        assertTrue(GameState.hasPopup());
        assertEquals(3, GameState.popupKind());
        GameState.closePopup();
        GameState.iapEnabled = false;
        // no offers behind, nor the rows the shop read from them (their provider hides the code entry)
        Platform.billing.prices = new int[0][];
        GameState.priceRows = null;
    }

    /** A tap in the middle of element el of scene. */
    static void tapElement(int scene, int el) {
        short[] b = SceneHelper.getElementBounds(scene, el, null, 0, 0);
        // Bounds are x, y, w, h. For example, 10, 20, 40, 16 gives a tap at 30, 28.
        GameHarness.tap(b[0] + b[2] / 2, b[1] + b[3] / 2);
        GameHarness.frames(1);
    }

    /** The shop, from the city map by the in-game menu's shop button. */
    static void tapToShop() {
        toCity();
        CityJobsTest.city();
        CityJobsTest.inGameMenu(1);
        GameHarness.runUntil(22, 50);
        GameHarness.frames(2);
    }

    @Test
    public void aTappedTabShowsItsListARowIsBoughtByATapAndBackBuysNothing() {
        tapToShop();
        int coins = Player.coins();
        // Tab element 1 + type opens the tab of that type; element 1 is the buildings' tab.
        tapElement(64, 1 + 10); // the tab of type 10, power-ups
        assertEquals(10, Tabs.typeAt(GameState.currentTab, GameState.tabTypes));
        assertEquals(coins, Player.coins());
        short[] list = SceneHelper.getElementBounds(60, 4, null, 0, 0);
        // List top + 16 is the middle of the first row, with the 32 px rows the drag test takes.
        GameHarness.tap(list[0] + 20, list[1] + 16); // its first row
        GameHarness.frames(1);
        assertEquals(coins - 30, Player.coins());
        // Element 9 of scene 60 leaves the shop for the map, as the runUntil(6) confirms.
        tapElement(60, 9);
        GameHarness.runUntil(6, 20);
        assertEquals(coins - 30, Player.coins());
        assertNull(GameState.activeUnit);
    }

    /** A drag over the list, either way, as one scrolls it, buys no row and leaves the shop open. */
    @Test
    public void aDragOverTheListBuysNothing() {
        tapToShop();
        tapElement(64, 1); // the buildings' tab
        int coins = Player.coins();
        short[] list = SceneHelper.getElementBounds(60, 4, null, 0, 0);
        int x = list[0] + 40;
        for (int way = -1; way <= 1; way += 2) {
            // from the second row to the third, then from the third to the second
            GameHarness.drag(x, list[1] + 48 + way * 16, 0, -way * 32);
            assertEquals(coins, Player.coins());
            assertEquals(22, GameState.state);
            assertNull(GameState.activeUnit);
        }
        tapElement(60, 9);
        GameHarness.runUntil(6, 20);
    }

    @Test
    public void theUnlockCodeKeypadTakesTappedDigitsInOrderAndRefusesTheCode() {
        // signed in with real money offered: the store panel offers the code entry
        tapToShop();
        GameState.iapEnabled = true;
        Platform.store.account = "player";
        tapElement(64, 1 + 13);
        tapElement(61, 1);
        GameHarness.runUntil(43, 20);
        GameHarness.frames(3);
        int gems = Player.gems();
        int[] code = {5, 1, 3, 9, 2};
        for (int i = 0; i < code.length; i++) {
            // The keypad's digit d is element 14 + d.
            tapElement(53, 14 + code[i]);
        }
        // The digits are kept in tap order, one slot each.
        assertArrayEquals(code, GameState.slotValues);
        assertEquals(5, GameState.slotDepth);
        // Element 28 sends the code. A refused code gives popup 4 and no gems.
        tapElement(53, 28);
        assertTrue(GameState.hasPopup());
        assertEquals(4, GameState.popupKind());
        assertEquals(gems, Player.gems());
        GameState.closePopup();
        Platform.store.account = null;
        GameState.iapEnabled = false;
    }

    /** A tap on row entry of the list on screen (the mission shop's table). */
    static void tapEntry(int entry) {
        int[] p = new int[2];
        BattleScreen.getEntryPosition(entry, p);
        SceneEngine.seekRecord(SceneEngine.gridSpriteId, SceneEngine.gridFrameId);
        // Taps the middle of the grid frame placed at the entry's position.
        GameHarness.tap(p[0] + SceneEngine.width / 2, p[1] + SceneEngine.height / 2);
        GameHarness.frames(1);
    }

    @Test
    public void theMissionListsItemShopSellsForGemsAndRefusesAShortBalance() {
        missionMenu(12);
        GameHarness.frames(2);
        assertTrue(SceneHelper.isScreenOpen(93));
        // c is the cheaper entry. If the prices are equal, c is 1.
        int c = BattleScreen.computeValue(GameState.shownRows, 0) < BattleScreen.computeValue(GameState.shownRows, 1) ? 0 : 1;
        int cheap = BattleScreen.computeValue(GameState.shownRows, c);
        int dear = BattleScreen.computeValue(GameState.shownRows, 1 - c);
        // Sets the balance halfway between the two prices, e.g. cheap 4 and dear 10 give 7. The
        // dear entry is refused only if it costs more than the cheap one.
        GameActions.addGems(cheap + (dear - cheap) / 2 - Player.gems());
        int gems = Player.gems();
        tapEntry(1 - c);
        assertEquals(gems, Player.gems());
        assertTrue(GameState.errorPending);
        // The shortfall: with dear 10 and a balance of 7, this is 3.
        assertEquals(dear - gems, GameState.errorAmount);
        // 1 marks an entry still for sale, 0 one that was bought.
        assertEquals(1, GameState.itemPurchasable[1 - c]);
        tapEntry(c);
        assertEquals(gems - cheap, Player.gems());
        assertEquals(0, GameState.itemPurchasable[c]);
        // Element 5 closes screen 93.
        MenuController.activate(93, 5);
        GameHarness.frames(3);
        assertFalse(SceneHelper.isScreenOpen(93));
    }
}
