/*
 * Drives the game's item screens end to end: the name keyboard, the bag and its tabs, the refine
 * browser, badge counters, prices, trade caps, fusion, and the barracks, workshop and trading post
 * lists. Most tests return to the city map (state 6), open a screen with the game's own menu calls
 * or with taps, step frames through GameHarness and assert on the statics they share with the
 * game. Several tests put back the level, trade count or selected unit they changed, because the
 * game stays loaded for the tests that follow in the same JVM.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The item screens: name entry, bag, refine browser, badges, and their rules. */
public class ItemJobsTest {

    /** Back on the city map (from a screen an earlier test left open). */
    static void toCity() {
        // A screen left open by an earlier test is replaced by the map first. Before the first
        // start there is no game state to check, so the call is skipped and startToCity does the
        // launch.
        if (GameHarness.started && GameState.state != 6) {
            MenuController.openScreen(6);
        }
        GameHarness.startToCity();
    }

    /** Opens state s from the city map with the call the game's own menu makes. */
    static void open(int s) {
        toCity();
        MenuController.openScreen(s);
        // runUntil throws an AssertionError if the state is not reached within 20 frames. The
        // three frames after it let the new screen run before the test acts on it.
        GameHarness.runUntil(s, 20);
        GameHarness.frames(3);
    }

    /** An element activated as a tap or confirm on it does. */
    static void press(int scene, int element) {
        // Uses MenuController.activate rather than pointer coordinates, so the result does not
        // depend on where the element is drawn.
        MenuController.activate(scene, element);
        GameHarness.frames(3);
    }

    @Test
    public void theNameKeyboardTakesOneToTwelveCharactersAndSavesThemAsTheMessage() {
        open(20);
        // Element 5 of scene 112 opens the keyboard, which is state 15.
        press(112, 5);
        GameHarness.runUntil(15, 20);
        GameHarness.frames(3);
        // Thirteen keys, 'A' to 'M', are sent, but the text stops at twelve characters and arrives
        // in lower case, so the 'm' is dropped.
        for (int i = 0; i < 13; i++) {
            GameHarness.key('A' + i);
        }
        assertEquals("abcdefghijkl", GameState.inputText);
        // Element 10 of scene 0 is OK: it returns to state 20 and saves the text.
        press(0, 10);
        GameHarness.runUntil(20, 20);
        assertEquals("abcdefghijkl", GameActions.readSavedString());

        // an emptied text is not taken: OK stays on the keyboard, Cancel leaves it unsaved
        press(112, 5);
        GameHarness.runUntil(15, 20);
        GameHarness.frames(3);
        assertEquals("abcdefghijkl", GameState.inputText);
        // Key -9 deletes one character per press, so twelve presses empty the twelve-letter text.
        for (int i = 0; i < 12; i++) {
            GameHarness.key(-9);
        }
        // OK on an empty text keeps state 15. Element 9, Cancel, then returns to state 20 with the
        // earlier text still saved.
        press(0, 10);
        assertEquals(15, GameState.state);
        press(0, 9);
        GameHarness.runUntil(20, 20);
        assertEquals("abcdefghijkl", GameActions.readSavedString());
        // Element 10 of scene 112 closes the item screen and returns to the map.
        press(112, 10);
        GameHarness.runUntil(6, 20);
    }

    @Test
    public void theBagHubOpensItsGridAndTheChosenTabIsKept() {
        open(20);
        press(112, 6);
        assertTrue(SceneHelper.isElementDone(106));
        // Adding 5 modulo 16 picks a tab different from the current one; for example, current tab
        // 12 gives (12 + 5) % 16 = 1.
        int tab = (MenuScreen.getScaledCount() + 5) % 16;
        // Tab buttons start at element 4 of scene 106, so tab t is element 4 + t. Choosing a tab
        // closes the picker.
        press(106, 4 + tab);
        assertEquals(tab, MenuScreen.getScaledCount());
        assertFalse(SceneHelper.isElementDone(106));
        // The chosen tab is also kept as the frame of record 4 in scene 112, which seekRecord
        // loads into SceneEngine.frameId.
        SceneEngine.seekRecord(112, 4);
        assertEquals(tab, SceneEngine.frameId);
    }

    /** The bag, from the city map by the in-game menu's bag button. */
    static void tapToBag() {
        toCity();
        // Unlike open, this reaches the bag through taps on button 5 of the in-game menu.
        CityJobsTest.city();
        CityJobsTest.inGameMenu(5);
        GameHarness.runUntil(20, 50);
        GameHarness.frames(3);
    }

    @Test
    public void theBagsButtonsAndGridAnswerTaps() {
        tapToBag();
        // Follows the same flow as the bag hub test, but each element is reached with
        // CityJobsTest.tapElement instead of activate.
        CityJobsTest.tapElement(112, 6);
        assertTrue(SceneHelper.isElementDone(106));
        int tab = MenuScreen.getScaledCount() == 9 ? 10 : 9; // not the one shown, nor the level's (not offered)
        CityJobsTest.tapElement(106, 4 + tab);
        assertEquals(tab, MenuScreen.getScaledCount());
        assertFalse(SceneHelper.isElementDone(106));
        CityJobsTest.tapElement(112, 10);
        GameHarness.runUntil(6, 20);
    }

    @Test
    public void aTypedNameIsTakenByATapOnOkOrByItsSoftKey() {
        tapToBag();
        CityJobsTest.tapElement(112, 5);
        GameHarness.runUntil(15, 20);
        GameHarness.frames(3);
        // Twelve deletions clear whatever text an earlier test saved, since the keyboard holds at
        // most twelve characters.
        for (int i = 0; i < 12; i++) {
            GameHarness.key(-9);
        }
        GameHarness.key('A');
        GameHarness.key('B');
        CityJobsTest.tapElement(0, 10);
        GameHarness.runUntil(20, 20);
        assertEquals("ab", GameActions.readSavedString());
        CityJobsTest.tapElement(112, 5);
        GameHarness.runUntil(15, 20);
        GameHarness.frames(3);
        // The keyboard reopens holding the saved "ab", so one more key makes "abc".
        GameHarness.key('C');
        // the left soft key, held over a frame as a press lasts
        GloftWAMP.gameApp.keyPressed(-6);
        GameHarness.frames(2);
        GloftWAMP.gameApp.keyReleased(-6);
        GameHarness.runUntil(20, 20);
        assertEquals("abc", GameActions.readSavedString());
        CityJobsTest.tapElement(112, 10);
        GameHarness.runUntil(6, 20);
    }

    /**
     * The refine browser from the map's in-game menu, its filter and a filter entry tapped, left by
     * the back key and by its back button; then the same from the mission list's in-game menu.
     */
    @Test
    public void theRefineBrowserListsTheItemsTakesTapsOnItsFilterAndGoesBackWhereItWasOpened() {
        for (int i = 0; i < 4; i++) {
            // Rounds 0 and 1 open the browser from the city map (state 6), and rounds 2 and 3 from
            // the mission list (state 7). Even rounds leave by the back key and odd rounds by the
            // back button, so each origin is left both ways.
            int from = i < 2 ? 6 : 7;
            if (from == 6) {
                toCity();
                CityJobsTest.city();
                ShopJobsTest.menu(6);
            } else {
                ShopJobsTest.missionMenu(6);
            }
            GameHarness.runUntil(25, 50);
            GameHarness.frames(3);
            if (i == 0) {
                // Checked only in the first round: the browser holds one text per item, and filter
                // entry 1 sets category 4.
                assertEquals(GameState.allItems.size(), SceneEngine.textCount);
                CityJobsTest.tapElement(54, 23);
                assertTrue("the filter", SceneHelper.isElementDone(111));
                CityJobsTest.tapElement(111, 1);
                assertEquals(4, GameState.refineCategory);
            }
            if (i % 2 == 0) {
                GameHarness.key(-7);
            } else {
                CityJobsTest.tapElement(54, 18);
            }
            // The browser must return to the state it was opened from, which is not always the
            // map.
            GameHarness.runUntil(from, 20);
        }
    }

    @Test
    public void badgeCountersFollowTheStoredItems() {
        toCity();
        BattleUnit item = GameHelper.findItem(7, 32, 3, false);
        // storeEquipment adds the given count of the item. The badge at element 8 of scene 69
        // shows the sum of the special counters; for example, 3 before becomes 5 after.
        int before = GameMenuScreen.sumSpecialCounters();
        GameMenuScreen.storeEquipment(item, 2);
        assertEquals(before + 2, GameMenuScreen.sumSpecialCounters());
        assertTrue(SceneEngine.isVisible(69, 8));
        assertEquals(String.valueOf(before + 2), SceneEngine.getText(69, 8));
        // Storing minus the whole sum removes every copy of this item. The badge hides only when
        // no other stored item still counts, hence the guard.
        GameMenuScreen.storeEquipment(item, -(before + 2));
        assertEquals(0, Progress.countOwned(item));
        if (GameMenuScreen.sumSpecialCounters() == 0) {
            assertFalse(SceneEngine.isVisible(69, 8));
        }
    }

    @Test
    public void pricesAndDurationsFollowTheItemStats() {
        toCity();
        BattleUnit troop = GameHelper.findItem(1, 0, 0, false);
        BattleUnit gemTroop = GameHelper.findItem(1, 0, 2, false);
        // shop price (premium columns): stat 14 in coins before stat 15 in gems
        assertEquals(50, Inventory.price(troop, true, false));
        assertEquals(0, Inventory.currency(troop, true));
        assertEquals(5, Inventory.price(gemTroop, true, false));
        assertEquals(1, Inventory.currency(gemTroop, true));
        // item-screen price: stat 26, 80 % when discounted
        assertEquals(60, GameMenuScreen.getAdjustedValue(troop, false, false));
        // The discounted price is 60 * 80 / 100 = 48.
        assertEquals(48, GameMenuScreen.getAdjustedValue(troop, false, true));
        // work time shortened by the selected building's bonus, rounded up, at least 1
        BattleUnit barracks = GameHelper.findItem(2, 6, 28, true);
        GameState.selectedUnit = barracks;
        // A bonus of 25 cuts a duration of 10 to 7.5, which rounds up to 8. A duration of 0 still
        // gives the minimum of 1.
        barracks.score = 25;
        assertEquals(8, GameMenuScreen.priceForLevel(10));
        assertEquals(1, GameMenuScreen.priceForLevel(0));
        GameState.selectedUnit = null;
        // 3725 splits as 1 × 3600 + 2 × 60 + 5, so the three text pieces take 1, 2 and 5, joined
        // by spaces.
        assertEquals(GameState.formatText(339, "1") + " " + GameState.formatText(337, "2") + " "
                + GameState.formatText(338, "5"), ShopMenu.formatDuration(3725));
    }

    @Test
    public void tradesAreCappedByLevel() {
        toCity();
        int level = GameActions.getLevelCount();
        int count = GameMenuScreen.getCurrentCoins();
        // The cap is 20 trades up to level 20, then two more per level: level 25 gives 20 + 5 × 2
        // = 30.
        assertEquals(20 + Math.max(0, level - 20) * 2, GameMenuScreen.getFusionLimit());
        // With the count set one below the cap, a trade is still allowed. One more reaches the
        // cap, and the trade is refused.
        GameMenuScreen.adjustCoins(GameMenuScreen.getFusionLimit() - 1 - count);
        assertTrue(GameMenuScreen.canAffordItem());
        GameMenuScreen.adjustCoins(1);
        assertFalse(GameMenuScreen.canAffordItem());
        // Restores the trade count the test found, so later tests start from it.
        GameMenuScreen.adjustCoins(count - GameMenuScreen.getCurrentCoins());
    }

    @Test
    public void fusionTurnsTwoUnitsIntoOneOfTheNextTypeForItsPrice() {
        toCity();
        BattleUnit first = GameHelper.findItem(1, 0, 0, false);
        BattleUnit next = GameHelper.findItem(1, 0, 1, false);
        GameState.selectedUnit = GameHelper.findItem(2, 6, 28, true);
        // Two copies are added so that at least two of the first type are owned, enough for one
        // fusion.
        GameState.addUnit(first, false);
        GameState.addUnit(first, false);
        GameMenuScreen.buildFusionList(GameState.selectedUnit);
        assertTrue(GameMenuScreen.containsItemType(first, GameState.fusionUnits));
        assertFalse(GameMenuScreen.containsItemType(next, GameState.fusionUnits));

        int firsts = Progress.countOwned(first);
        int nexts = Progress.countOwned(next);
        // refused on a short balance: nothing changes
        int coins = Player.coins();
        // With the balance set to 50, below the 100 the fusion takes, performFusion changes
        // neither coins nor stock.
        Player.addCoins(50 - coins);
        GameMenuScreen.performFusion(first);
        assertEquals(50, Player.coins());
        assertEquals(firsts, Progress.countOwned(first));
        assertEquals(nexts, Progress.countOwned(next));
        // paid: two of the first type become one of the next, for the next type's price
        Player.addCoins(coins - 50);
        GameMenuScreen.performFusion(first);
        assertEquals(coins - 100, Player.coins());
        assertEquals(firsts - 2, Progress.countOwned(first));
        assertEquals(nexts + 1, Progress.countOwned(next));
        GameState.selectedUnit = null;
    }

    /** A finished building of the given type placed at x, y on the map, then tapped. */
    static BattleUnit tapBuilding(int type, int x, int y) {
        toCity();
        CityJobsTest.city();
        // hold places a building of this type at x, y, and element 3 of scene 12 confirms it.
        // update(60000) and update(1) move its clock on before the two taps open it.
        CityJobsTest.hold(2, 0, type, x, y);
        CityJobsTest.tapElement(12, 3);
        BattleUnit b = CityJobsTest.unitAt(x, y);
        b.update(60000);
        b.update(1);
        CityJobsTest.tapCell(x, y);
        CityJobsTest.tapCell(x, y);
        return b;
    }

    @Test
    public void aBarracksOpensItsUnitListWhoseFusionTabFusesFromLevelEight() {
        BattleUnit barracks = tapBuilding(5, 26, 20);
        GameHarness.runUntil(21, 50);
        assertSame(barracks, GameState.selectedUnit);
        // tab 6: the troops of the barracks' class the player owns; tab 5: those it trains
        BattleUnit troop = GameHelper.findItem(1, 0, 0, false);
        GameState.addUnit(troop, false);
        press(33, 6);
        assertTrue(GameMenuScreen.containsItemType(troop, GameState.typeCandidates));
        // the tab pressed stays drawn selected once the press ends
        SceneEngine.seekRecord(33, 6);
        assertTrue(SceneEngine.flipped);
        press(33, 5);
        assertTrue(GameMenuScreen.containsItemType(troop, GameState.typeCandidates));
        assertFalse(GameMenuScreen.containsItemType(GameHelper.findItem(1, 0, 3, false), GameState.typeCandidates));
        // The level read here is written back with writeShort(4, level) before the page closes. At
        // level 7 tab 7 does not open; at level 8 it does.
        int level = GameActions.getLevelCount();
        GameHelper.writeShort(4, 7);
        press(33, 7);
        assertFalse(GameState.inSecondaryMenu);
        GameHelper.writeShort(4, 8);
        // Another copy makes sure at least two of this troop are owned for the fusion below.
        GameState.addUnit(troop, false);
        press(33, 7);
        assertTrue(GameState.inSecondaryMenu);
        // a tapped row, then the fuse button: two of its type become one of the next type
        BattleUnit next = GameHelper.findItem(1, 0, 1, false);
        int troops = Progress.countOwned(troop);
        int nexts = Progress.countOwned(next);
        int coins = Player.coins();
        // The row is found by the troop's index in the fusion list. Element 20 of scene 35 is the
        // fuse button, and the charge is the next type's item-screen price.
        ShopJobsTest.tapEntry(GameState.fusionUnits.indexOf(troop));
        CityJobsTest.tapElement(35, 20);
        assertEquals(troops - 2, Progress.countOwned(troop));
        assertEquals(nexts + 1, Progress.countOwned(next));
        assertEquals(coins - GameMenuScreen.getAdjustedValue(next, false, false), Player.coins());
        GameHelper.writeShort(4, level);
        // closed: back on the map with nothing selected or held
        press(33, 29);
        GameHarness.runUntil(6, 300);
        assertNull(GameState.selectedUnit);
        assertEquals(-1, GameState.screenState);
    }

    /** Once the fusion page is left, by its close button or the back key, the map's buildings take taps. */
    @Test
    public void theFusionPageLeftByItsCloseButtonOrTheBackKeyLeavesTheBuildingsTakingTaps() {
        // A type 7 building opens state 33 and a type 5 building opens state 21. Both are tapped
        // again in each round below to show they still take taps.
        tapBuilding(7, 27, 14);
        GameHarness.runUntil(33, 50);
        GameHarness.key(-7);
        GameHarness.runUntil(6, 300);
        tapBuilding(5, 24, 10);
        GameHarness.runUntil(21, 50);
        int level = GameActions.getLevelCount();
        GameHelper.writeShort(4, 8);
        // two of type 1 fused into one of type 2 each time: the stock of types 0 and 1 stays
        BattleUnit troop = GameHelper.findItem(1, 0, 1, false);
        // Round 0 leaves the fusion page by element 54 of scene 35, and round 1 by the back key,
        // -7.
        for (int leave = 0; leave < 2; leave++) {
            GameState.addUnit(troop, false);
            GameState.addUnit(troop, false);
            int troops = Progress.countOwned(troop);
            CityJobsTest.tapElement(33, 7);
            ShopJobsTest.tapEntry(GameState.fusionUnits.indexOf(troop));
            CityJobsTest.tapElement(35, 20);
            assertEquals(troops - 2, Progress.countOwned(troop));
            if (leave == 0) {
                CityJobsTest.tapElement(35, 54);
            } else {
                GameHarness.key(-7);
            }
            GameHarness.runUntil(6, 300);
            CityJobsTest.tapCell(27, 14);
            GameHarness.runUntil(33, 50);
            GameHarness.key(-7);
            GameHarness.runUntil(6, 300);
            CityJobsTest.tapCell(24, 10);
            GameHarness.runUntil(21, 50);
        }
        GameHelper.writeShort(4, level);
        CityJobsTest.tapElement(33, 29);
        GameHarness.runUntil(6, 300);
    }

    /** The building works on what was bought until it is done; a tap then hands it over. */
    static void collect(BattleUnit b, int x, int y) {
        // Up to 3000 frames run until the building is done and back in state 0. The tap afterwards
        // happens even if the limit ran out first.
        for (int i = 0; i < 3000 && !(b.isDone() && b.state == 0); i++) {
            GameHarness.frames(1);
        }
        CityJobsTest.tapCell(x, y);
        GameHarness.frames(2);
    }

    @Test
    public void aTapOnARefusedTabTrainsNothing() {
        tapBuilding(5, 24, 18);
        GameHarness.runUntil(21, 50);
        GameHarness.frames(3);
        int level = GameActions.getLevelCount();
        // At level 7 the fusion tab is refused: the page stays in state 21, no secondary menu
        // opens and the balance is unchanged.
        GameHelper.writeShort(4, 7);
        int coins = Player.coins();
        CityJobsTest.tapElement(33, 7); // fusion wants level 8
        GameHarness.frames(3);
        assertFalse(GameState.inSecondaryMenu);
        assertEquals(21, GameState.state);
        assertEquals(coins, Player.coins());
        GameHelper.writeShort(4, level);
        CityJobsTest.tapElement(33, 29);
        GameHarness.runUntil(6, 300);
    }

    @Test
    public void aBarracksTrainsTheFocusedTroopForItsPriceAndHandsItOver() {
        BattleUnit barracks = tapBuilding(5, 21, 12);
        GameHarness.runUntil(21, 50);
        GameHarness.frames(3);
        // The troop at the focus index is the one FIRE trains.
        BattleUnit troop = (BattleUnit) GameState.itemList.elementAt(SceneEngine.focusIndex);
        int coins = Player.coins();
        int owned = Progress.countOwned(troop);
        GameHarness.gameKey(GameHarness.FIRE);
        GameHarness.runUntil(6, 300);
        // The price is taken when training starts, but the troop counts as owned only after
        // collect hands it over.
        assertEquals(coins - Inventory.price(troop, false, false), Player.coins());
        assertNull(GameState.selectedUnit);
        assertEquals(owned, Progress.countOwned(troop));
        collect(barracks, 21, 12);
        assertEquals(owned + 1, Progress.countOwned(troop));
    }

    @Test
    public void theWorkshopsItemListSellsAPowerUpForItsPriceAndHandsItOver() {
        BattleUnit workshop = tapBuilding(6, 29, 20);
        GameHarness.runUntil(32, 50);
        // its close button takes a tap
        CityJobsTest.tapElement(33, 29);
        GameHarness.runUntil(6, 300);
        CityJobsTest.tapCell(29, 20);
        GameHarness.runUntil(32, 50);
        // The focused item must be of kind 7. FIRE buys it for its item-screen price.
        BattleUnit item = (BattleUnit) GameState.sellList.elementAt(SceneEngine.focusIndex);
        assertEquals(7, item.kind);
        int coins = Player.coins();
        int owned = Progress.countOwned(item);
        GameHarness.gameKey(GameHarness.FIRE);
        GameHarness.runUntil(6, 300);
        assertEquals(coins - GameMenuScreen.getAdjustedValue(item, false, false), Player.coins());
        assertNull(GameState.selectedUnit);
        collect(workshop, 29, 20);
        assertEquals(owned + 1, Progress.countOwned(item));
    }

    @Test
    public void theShopsTabThreeSellsTheBarracksTheWorkshopAndTheTradingPost() {
        int[][] cells = {{24, 21}, {21, 14}, {23, 14}};
        // Each round buys row i of shop tab 3, whose stat 6 is 28, 32 or 36. It then drags the
        // placed building from its cell to cells[i] by the difference of their screen positions
        // and confirms with element 3 of scene 12.
        for (int i = 0; i < 3; i++) {
            ShopJobsTest.shopFromMenu();
            ShopJobsTest.tab(3);
            BattleUnit row = ShopJobsTest.row(i);
            assertEquals(new int[] {28, 32, 36}[i], row.getStat(6));
            ShopJobsTest.buy(i);
            GameHarness.runUntil(6, 50);
            BattleUnit b = GameState.activeUnit;
            int x = cells[i][0];
            int y = cells[i][1];
            CityJobsTest.drag(b.col, b.row, CityJobsTest.vx(x, y) - CityJobsTest.vx(b.col, b.row),
                    CityJobsTest.vy(x, y) - CityJobsTest.vy(b.col, b.row));
            CityJobsTest.tapElement(12, 3);
            assertSame(b, CityJobsTest.unitAt(x, y));
            // The expected balance is 10000 minus this row's price, so each round relies on a
            // balance of 10000 before buying.
            assertEquals(10000 - Inventory.price(row, true, false), CityJobsTest.coins());
        }
    }

    @Test
    public void theTradingPostsListTradesForThePriceUpToTheLevelsCap() {
        tapBuilding(7, 22, 20);
        GameHarness.runUntil(33, 50);
        int level = GameActions.getLevelCount();
        // Level 20 gives a cap of 20 + 0 × 2 = 20 trades.
        GameHelper.writeShort(4, 20);
        BattleUnit offer = (BattleUnit) GameState.sellCandidates.elementAt(SceneEngine.focusIndex);
        int coins = Player.coins();
        int owned = Progress.countOwned(offer);
        int traded = GameMenuScreen.getCurrentCoins();
        GameHarness.gameKey(GameHarness.FIRE);
        GameHarness.runUntil(6, 300);
        assertEquals(coins - Inventory.price(offer, false, false), Player.coins());
        assertEquals(owned + 1, Progress.countOwned(offer));
        assertEquals(traded + 1, GameMenuScreen.getCurrentCoins());
        // at the cap the list stays open and nothing is charged
        CityJobsTest.tapCell(22, 20);
        GameHarness.runUntil(33, 50);
        GameMenuScreen.adjustCoins(GameMenuScreen.getFusionLimit() - GameMenuScreen.getCurrentCoins());
        coins = Player.coins();
        GameHarness.gameKey(GameHarness.FIRE);
        GameHarness.frames(3);
        assertEquals(33, GameState.state);
        assertEquals(coins, Player.coins());
        // Restores the trade count and level before closing the list.
        GameMenuScreen.adjustCoins(traded - GameMenuScreen.getCurrentCoins());
        GameHelper.writeShort(4, level);
        CityJobsTest.tapElement(33, 29);
        GameHarness.runUntil(6, 300);
    }
}
