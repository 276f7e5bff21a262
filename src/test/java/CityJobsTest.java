import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** The city map's jobs, played from the program's start on the shipped data. */
public class CityJobsTest {

    /** Back on the city map with nothing held or open, 10000 coins and 100 gems. */
    static void city() {
        GameHarness.startToCity();
        // startToCity can leave another state; changeState(6) forces the city map.
        if (GameState.state != 6) {
            GameState.changeState(6);
            GameHarness.runUntil(6, 300);
        }
        if (GameState.dialogOpen) {
            GameState.closeDialog(false);
        }
        // Any held piece is put down unpaid, and the selection cleared.
        GameState.cancelPlacement(false);
        BuildController.resetSelection();
        GameState.selectedUnit = null;
        GameState.selectedTile = null;
        // nor walkers in the way (a way back through the map's start sends them out again)
        GameHarness.callInWalkers();
        MenuScreen.takeCounterAndReset();
        GameActions.cancelAllUnits();
        // Save ints 11 and 40 are the coins and gems: every test starts on 10000 and 100.
        GameHelper.writeInt(11, 10000);
        GameHelper.writeInt(40, 100);
        GameHarness.frames(2);
        // until the camera rests
        for (int i = 0; i < 2000 && (!MissionMenu.isReady(1) || GameState.isMoveRequested(true)); i++) {
            GameHarness.frames(1);
        }
    }

    static int vx(int x, int y) {
        // The cell's map pixel less the camera gives its screen x.
        return GameHelper.gridToPixelX(x, y) - GameState.cameraX;
    }

    static int vy(int x, int y) {
        return GameHelper.gridToPixelY(x, y) - GameState.cameraY;
    }

    /** A tap on a cell, once the camera rests (a menu opened near the edge pans to it first). */
    static void tapCell(int x, int y) {
        tapCell(x, y, 0, 0);
    }

    /** A tap dx, dy pixels off a cell's point (-5, -2: beside a ready icon, which hangs down-right from it). */
    static void tapCell(int x, int y, int dx, int dy) {
        // A tap before the camera rests would land on whatever is panning under it.
        for (int i = 0; i < 2000 && (!MissionMenu.isReady(1) || GameState.isMoveRequested(true)); i++) {
            GameHarness.frames(1);
        }
        GameHarness.tap(vx(x, y) + dx, vy(x, y) + dy);
    }

    static void tapElement(int scene, int el) {
        short[] r = SceneHelper.getElementBounds(scene, el, null, 0, 0);
        GameHarness.tap(r[0] + r[2] / 2, r[1] + r[3] / 2);
        // Two frames for the tap to take effect before the next step.
        GameHarness.frames(2);
    }

    /** A tap on a choice of the in-game menu (76), opened by the side panel's second button. */
    static void inGameMenu(int choice) {
        // Opens the menu only when it is closed, since a tap on 88, 1 while it is open closes it.
        if (!GameState.checkElement(76, false)) {
            tapElement(88, 1);
        }
        tapElement(76, choice);
    }

    /** Holds the pointer on a cell until the piece there is picked up, then lets go. */
    static void longPress(int x, int y) {
        int px = vx(x, y);
        int py = vy(x, y);
        // Held until a building (activeUnit) or a tile (pendingTile) is picked up, up to 2000
        // frames.
        GloftWAMP.gameApp.pointerPressed(px, py);
        for (int i = 0; i < 2000 && GameState.activeUnit == null && GameState.pendingTile == null; i++) {
            GameHarness.frames(1);
        }
        // Released on the same point, so no drag starts.
        GloftWAMP.gameApp.pointerReleased(px, py);
        GameHarness.frames(2);
    }

    /** Drags the pointer from cell x, y by dx, dy pixels and lets go. */
    static void drag(int x, int y, int dx, int dy) {
        GameHarness.drag(vx(x, y), vy(x, y), dx, dy);
    }

    /** The headquarters with a fresh work cycle running. */
    static BattleUnit workingHeadquarters() {
        // Kind 37 is the headquarters; the map always has one.
        BattleUnit hq = GameState.findUnitByKind(37);
        // Reset, decide, then two 1 ms updates start a fresh cycle with almost all its work time
        // left.
        hq.reset();
        hq.decideAction();
        hq.update(1);
        hq.update(1);
        return hq;
    }

    /** A new piece in hand, as the shop's placement hands it over (placement menu 12). */
    static void hold(int kind, int stat, int value, int x, int y) {
        BattleUnit u = GameHelper.findItem(kind, stat, value, true);
        u.prepare();
        u.setTile(x, y);
        GameState.activeUnit = u;
        // Placement menu 12, as the shop hands a bought piece over.
        GameState.setScreenState(12, 2);
        GameHarness.frames(1);
    }

    static BattleUnit unitAt(int x, int y) {
        return GameState.tiles[x][y].tileGroup;
    }

    static BattleUnit plotOn(int x, int y) {
        return BuildController.findUnitOn(GameState.tiles[x][y]);
    }

    static int coins() {
        return GameActions.getSlot11();
    }

    static int gems() {
        return GameActions.getSlot40();
    }

    // ---- land ----

    @Test
    public void dragScrollsTheMap() {
        city();
        int cx = GameState.cameraX;
        int cy = GameState.cameraY;
        // A drag of -20, -10 moves the camera by 30, 15: one and a half times the drag, the other
        // way.
        drag(26, 20, -20, -10);
        assertEquals(cx + 30, GameState.cameraX);
        assertEquals(cy + 15, GameState.cameraY);
    }

    @Test
    public void tapOnASeaPlotBuysItWithCoins() {
        city();
        // getSpawnPoint(1) is the coin price of a plot.
        int price = BuildController.getSpawnPoint(1);
        tapCell(20, 16);
        // Menu 9 is the plot's buy menu; FIRE takes its first choice, coins.
        assertEquals(9, GameState.screenState);
        GameHarness.gameKey(Canvas.FIRE);
        assertEquals(10000 - price, coins());
        BattleUnit plot = plotOn(20, 16);
        assertNotNull(plot);
        assertTrue(plot.isGrowing());
    }

    @Test
    public void buyingAPlotWithGemsAsksFirst() {
        city();
        int price = BuildController.getSpawnPoint(2);
        tapCell(20, 24);
        // DOWN to the second choice, gems.
        GameHarness.gameKey(Canvas.DOWN);
        GameHarness.gameKey(Canvas.FIRE);
        assertTrue(GameState.dialogOpen);
        assertEquals(13, GameState.dialogKind);
        // Nothing is taken until the yes.
        assertEquals(100, gems());
        GameState.closeDialog(true);
        assertEquals(100 - price, gems());
        assertNotNull(plotOn(20, 24));
    }

    @Test
    public void anExpansionIsFinishedWithGems() {
        city();
        tapCell(28, 16);
        GameHarness.gameKey(Canvas.FIRE);
        assertNotNull(plotOn(28, 16));
        tapCell(28, 16);
        // A growing plot opens menu 6, whose first choice finishes it with gems (dialog 10).
        assertEquals(6, GameState.screenState);
        GameHarness.gameKey(Canvas.FIRE);
        assertEquals(10, GameState.dialogKind);
        int price = GameState.costValue;
        GameState.closeDialog(true);
        assertEquals(100 - price, gems());
        assertNull(plotOn(28, 16));
        // Finished: the plot unit is gone and its cell is marked.
        assertTrue(GameState.tiles[28][16].isMarked());
    }

    @Test
    public void aFinishedExpansionIsClaimedByATap() {
        city();
        tapCell(28, 24);
        GameHarness.gameKey(Canvas.FIRE);
        BattleUnit plot = plotOn(28, 24);
        // An hour's update ends the expansion; the tap then claims it without gems.
        plot.update(3600000);
        tapCell(28, 24);
        assertNull(plotOn(28, 24));
        assertTrue(GameState.tiles[28][24].isMarked());
        assertEquals(100, gems());
    }

    // ---- placement ----

    @Test
    public void aBuildingIsPickedUpDraggedAndDropped() {
        city();
        BattleUnit hq = GameState.findUnitByKind(37);
        int col = hq.col;
        int row = hq.row;
        // A cell one column left, which the headquarters' footprint covers.
        longPress(col - 1, row);
        assertSame(hq, GameState.activeUnit);
        assertEquals(13, GameState.screenState);
        // Dragged 24, 24 pixels down-right; confirm (13, 3) drops it there.
        drag(col - 1, row, 24, 24);
        tapElement(13, 3);
        assertNull(GameState.activeUnit);
        assertTrue(hq.row > row && hq.col > col);
        assertSame(hq, unitAt(hq.col, hq.row));
        int cells = 0;
        for (int x = 0; x < GameState.mapWidth; x++) {
            for (int y = 0; y < GameState.mapHeight; y++) {
                cells += unitAt(x, y) == hq ? 1 : 0;
            }
        }
        // Still four cells after the move, none left behind at the old place.
        assertEquals(4, cells);
    }

    @Test
    public void cancelPutsAMovedBuildingBack() {
        city();
        BattleUnit hq = GameState.findUnitByKind(37);
        int col = hq.col;
        int row = hq.row;
        longPress(col - 1, row);
        drag(col - 1, row, 24, 24);
        assertTrue(hq.col > col);
        // Element 4 of menu 13 cancels the move.
        tapElement(13, 4);
        assertNull(GameState.activeUnit);
        assertEquals(col, hq.col);
        assertEquals(row, hq.row);
        assertSame(hq, unitAt(col, row));
        // The building is still in the unit list after the cancel.
        assertTrue(GameState.containsUnit(GameState.units, hq, 4));
    }

    @Test
    public void aWaterTileIsPickedUpAndMoved() {
        city();
        assertTrue(GameState.tiles[28][12].isWater());
        longPress(28, 12);
        assertNotNull(GameState.pendingTile);
        // While a tile is held, a tap on a cell moves it there.
        tapCell(26, 13);
        tapElement(13, 3);
        assertNull(GameState.pendingTile);
        assertTrue(GameState.tiles[26][13].isWater());
        assertFalse(GameState.tiles[28][12].isWater());
    }

    @Test
    public void aWaterPieceFromTheShopIsLaidCellByCellEachForItsPrice() {
        city();
        // Kind 8, stat 37 value 0: the water piece, 20 coins a cell.
        hold(8, 37, 0, 22, 14);
        assertNotNull(GameState.pendingTile);
        tapElement(12, 3);
        assertTrue(GameState.tiles[22][14].isWater());
        assertTrue(GameState.tiles[22][14].isMarked());
        assertEquals(10000 - 20, coins());
        // the next piece waits on a neighbouring cell; cancel ends the laying, unpaid
        assertNotNull(GameState.pendingTile);
        tapElement(12, 4);
        assertNull(GameState.pendingTile);
        assertEquals(-1, GameState.screenState);
        assertEquals(10000 - 20, coins());
    }

    @Test
    public void aHeldPieceIsSoldForAFifthOfItsPrice() {
        city();
        assertTrue(GameState.tiles[28][13].isWater());
        longPress(28, 13);
        tapElement(13, 5);
        // Dialog 20 asks before selling.
        assertEquals(20, GameState.dialogKind);
        GameState.closeDialog(true);
        // A fifth of the 20-coin price: 4 coins.
        assertEquals(10000 + 20 / 5, coins());
        assertFalse(GameState.tiles[28][13].isWater());
        assertNull(GameState.pendingTile);
    }

    @Test
    public void aBuildingBoughtInTheShopIsHeldOnTheMapAndPlaced() {
        city();
        GameState.changeState(22);
        GameHarness.runUntil(22, 300);
        // as a tap on the item in the shop (ShopMenu.handleItemTap) buys it
        ShopMenu.startTransaction(GameHelper.findItem(2, 0, 1, false), false, false, true);
        // The map (state 6) comes back with the bought building in hand.
        GameHarness.runUntil(6, 300);
        BattleUnit b = GameState.activeUnit;
        assertEquals(1, b.getStat(0));
        assertEquals(12, GameState.screenState);
        // The 100 coins are paid at the purchase, before placement.
        assertEquals(10000 - 100, coins());
        // Dragged by the pixel gap between its cell and cell 27, 21.
        drag(b.col, b.row, vx(27, 21) - vx(b.col, b.row), vy(27, 21) - vy(b.col, b.row));
        tapElement(12, 3);
        assertNull(GameState.activeUnit);
        assertSame(b, unitAt(b.col, b.row));
        assertTrue(b.isConstructing());
    }

    @Test
    public void fencesChainOntoTheNextFreeCell() {
        city();
        // Stat 37 value 6: the fence, 10 coins each.
        hold(8, 37, 6, 20, 14);
        tapElement(12, 3);
        // Each confirm lays one fence and holds the next on a free neighbour; cancel then ends
        // with two laid.
        tapElement(12, 3);
        tapElement(12, 4);
        assertEquals(10000 - 2 * 10, coins());
        BattleUnit first = unitAt(20, 14);
        assertEquals(6, first.getStat(37));
        Tile next = GameState.getNeighbour(GameState.tiles[20][14], 2);
        assertEquals(6, next.tileGroup.getStat(37));
        assertNull(GameState.activeUnit);
    }

    @Test
    public void decorationsPlaceOneAfterAnother() {
        city();
        hold(8, 37, 8, 21, 12);
        tapElement(12, 3);
        tapElement(12, 3);
        tapElement(12, 4);
        assertEquals(8, unitAt(21, 12).getStat(37));
        // the next one went to the first free neighbour (up-right first)
        assertEquals(8, GameState.getNeighbour(GameState.tiles[21][12], 3).tileGroup.getStat(37));
        assertNull(GameState.activeUnit);
    }

    // ---- building menus ----

    /** A new type-1 building bought at x, y (under construction). */
    static BattleUnit building(int x, int y) {
        hold(2, 0, 1, x, y);
        tapElement(12, 3);
        return unitAt(x, y);
    }

    /** A type-1 building at x, y, built, taken over by a tap and through its first work cycle: its output waits. */
    static BattleUnit waiting(int x, int y) {
        BattleUnit b = building(x, y);
        // A minute finishes construction; the 1 ms update moves it on.
        b.update(60000);
        b.update(1);
        // The tap takes the built building over and starts its work cycle.
        tapCell(x, y);
        // Running the countdown out leaves its output waiting.
        b.update(b.getCountdown());
        GameHarness.frames(1);
        assertTrue(b.isDone());
        return b;
    }

    /** A building with its output waiting, tapped beside its ready icon: its menu 5 opens. */
    static BattleUnit menu5On(int x, int y) {
        BattleUnit b = waiting(x, y);
        // Beside the ready icon: a tap on the cell's point itself would collect the output
        // instead.
        tapCell(x, y, -5, -2);
        GameHarness.frames(1);
        assertEquals(5, GameState.screenState);
        return b;
    }

    @Test
    public void theBuildingMenuSellsForHalfThePrice() {
        city();
        BattleUnit b = menu5On(21, 21);
        int before = coins();
        // DOWN to the sell choice.
        GameHarness.gameKey(Canvas.DOWN);
        GameHarness.gameKey(Canvas.FIRE);
        // Half the 100-coin price: 50.
        assertEquals(before + 100 / 2, coins());
        assertEquals(-1, GameState.screenState);
        assertEquals(-1, GameState.units.indexOf(b));
        // No cell still points at the sold building.
        for (int i = 0; i < GameState.tiles.length; i++) {
            for (int j = 0; j < GameState.tiles[i].length; j++) {
                assertNotSame(b, GameState.tiles[i][j].tileGroup);
            }
        }
    }

    @Test
    public void theBuildingMenuUpgradesAfterAPrompt() {
        city();
        // 500 gems, enough for the 120 the upgrade costs.
        GameHelper.writeInt(40, 500);
        menu5On(22, 22);
        GameHarness.gameKey(Canvas.FIRE);
        assertEquals(9, GameState.dialogKind);
        GameState.closeDialog(true);
        assertEquals(500 - 120, gems());
        assertEquals(2, unitAt(22, 22).getStat(0));
        // the upgraded building goes on producing
        assertTrue(collect(unitAt(22, 22)) > 0);
    }

    @Test
    public void production_isSpedUpWithGems() {
        city();
        waiting(21, 21);
        BattleUnit hq = workingHeadquarters();
        assertTrue(hq.getCountdown() > 0);
        tapCell(hq.col, hq.row);
        GameHarness.frames(1);
        assertEquals(7, GameState.screenState);
        // the map goes on painting as the prompt opens, another building's output waiting (its
        // ready icon drawn): nothing thrown in paint
        PrintStream err = System.err;
        ByteArrayOutputStream paintErrors = new ByteArrayOutputStream();
        // System.err is put back right after the key; anything printed in between fails the test.
        System.setErr(new PrintStream(paintErrors, true));
        GameHarness.gameKey(Canvas.FIRE);
        System.setErr(err);
        assertEquals("", paintErrors.toString());
        assertEquals(12, GameState.dialogKind);
        int price = GameState.costValue;
        // stat 23 (3) gems for the whole work time, by the part left: 3 * 59 / 60 + 1
        assertEquals(3, price);
        GameState.closeDialog(true);
        assertEquals(100 - price, gems());
        assertEquals(0, hq.getCountdown());
    }

    @Test
    public void menu8FinishesABuildingNow() {
        city();
        BattleUnit b = building(23, 21);
        assertTrue(b.isConstructing());
        tapCell(23, 21);
        GameHarness.frames(1);
        assertEquals(8, GameState.screenState);
        GameHarness.gameKey(Canvas.FIRE);
        assertEquals(14, GameState.dialogKind);
        int price = GameState.costValue;
        // a gem short of the price, the yes is refused and nothing is paid
        GameHelper.writeInt(40, price - 1);
        GameState.closeDialog(true);
        assertEquals(price - 1, gems());
        assertTrue(b.isConstructing());
        // Back to 100 gems, and the menu opened again for a second try.
        GameHelper.writeInt(40, 100);
        tapCell(23, 21);
        GameHarness.frames(1);
        GameHarness.gameKey(Canvas.FIRE);
        GameState.closeDialog(true);
        assertEquals(100 - price, gems());
        assertEquals(0, b.getCountdown());
    }

    /** Runs a building's work cycle out; a tap then collects it. Returns the coins it brought. */
    static int collect(BattleUnit b) {
        // Up to 8000 frames for the work cycle to run out.
        for (int i = 0; i < 8000 && !b.isDone(); i++) {
            GameHarness.frames(1);
        }
        assertTrue(b.isDone());
        int before = coins();
        tapCell(b.col, b.row);
        // The coins arrive a few frames after the tap.
        for (int i = 0; i < 3000 && coins() == before; i++) {
            GameHarness.frames(1);
        }
        // The coins brought equal the building's getAttackTime.
        assertEquals(b.getAttackTime(), coins() - before);
        return coins() - before;
    }

    @Test
    public void aBuildingFromTheShopFinishedWithGemsProducesCoinsCollectedByATap() {
        city();
        tapElement(88, 1);
        GameHarness.frames(3);
        tapElement(76, 1);
        GameHarness.runUntil(22, 50);
        // The shop's first tab and its first item.
        ShopJobsTest.tab(0);
        ShopJobsTest.buy(0);
        GameHarness.runUntil(6, 20);
        BattleUnit b = GameState.activeUnit;
        drag(b.col, b.row, vx(26, 23) - vx(b.col, b.row), vy(26, 23) - vy(b.col, b.row));
        tapElement(12, 3);
        assertTrue(b.isConstructing());
        // menu 8 shows the price to finish now, the prompt asks it, and it is paid in gems
        tapCell(26, 23);
        GameHarness.frames(1);
        GameHarness.gameKey(Canvas.FIRE);
        assertEquals(14, GameState.dialogKind);
        int price = GameState.costValue;
        assertTrue(price > 0);
        // Menu 8's text: string 2072, a space, the price, then string 359.
        assertEquals(BuildController.getString(2072) + " " + price + BuildController.getString(359), SceneEngine.getText(8, 8));
        GameState.closeDialog(true);
        assertEquals(100 - price, gems());
        GameHarness.frames(2);
        // a tap takes the finished building over; its first output comes after its cycle
        tapCell(26, 23);
        assertTrue(collect(b) > 0);
    }

    @Test
    public void theCloseButtonClosesABuildingMenu() {
        city();
        menu5On(24, 21);
        // Two downs reach the third choice, close.
        GameHarness.gameKey(Canvas.DOWN);
        GameHarness.gameKey(Canvas.DOWN);
        GameHarness.gameKey(Canvas.FIRE);
        GameHarness.frames(2);
        assertEquals(-1, GameState.screenState);
        // Nothing sold or paid.
        assertEquals(10000, coins());
        // a tap elsewhere on the map closes it too
        tapCell(24, 21, -5, -2);
        GameHarness.frames(1);
        assertEquals(5, GameState.screenState);
        tapCell(26, 20);
        GameHarness.frames(2);
        assertEquals(-1, GameState.screenState);
    }

    // ---- the menus by touch ----

    @Test
    public void theHeadquartersMenuShowsBesideItAndItsSpeedUpIsConfirmedByTouch() {
        city();
        BattleUnit hq = workingHeadquarters();
        // Thirty seconds in: about half the minute's work time left.
        hq.update(30000);
        tapCell(hq.col, hq.row);
        GameHarness.frames(1);
        assertEquals(7, GameState.screenState);
        short[] r = SceneHelper.getElementBounds(7, 7, null, 0, 0);
        // Inside the 320 x 240 screen and below its top 20 pixels.
        assertTrue(r[0] >= 0 && r[0] + r[2] <= 320 && r[1] >= 20 && r[1] + r[3] <= 240);
        tapElement(7, 7);
        assertEquals(12, GameState.dialogKind);
        int price = GameState.costValue;
        // half the work time left, half the price: 3 * 29 / 60 + 1
        assertEquals(2, price);
        // the prompt's yes lies over a button of the top bar: the prompt, on top, takes the tap
        tapElement(110, 2);
        assertEquals(100 - price, gems());
        assertEquals(0, hq.getCountdown());
    }

    @Test
    public void aSeaPlotIsBoughtByTouchAndTheSidePanelWorksAgainAfter() {
        city();
        int price = BuildController.getSpawnPoint(1);
        tapCell(20, 8);
        assertEquals(9, GameState.screenState);
        // Element 4 of menu 9 buys with coins.
        tapElement(9, 4);
        assertEquals(10000 - price, coins());
        assertNotNull(plotOn(20, 8));
        tapElement(88, 1);
        GameHarness.frames(3);
        assertTrue(GameState.checkElement(76, false));
        tapElement(88, 1);
        // The side panel's first button opens the quests (27); back returns to the map.
        tapElement(88, 0);
        GameHarness.runUntil(27, 20);
        GameHarness.key(-7);
        GameHarness.runUntil(6, 300);
    }

    /** The back key on a plot's menu closes the menu alone; the map stays. */
    @Test
    public void theBackKeyClosesAPlotsMenuAndTheMapStays() {
        city();
        tapElement(88, 0);
        GameHarness.runUntil(27, 20);
        GameHarness.key(-7);
        GameHarness.runUntil(6, 300);
        tapCell(28, 16);
        assertEquals(9, GameState.screenState);
        // Back on the plot's menu closes only the menu.
        GameHarness.key(-7);
        GameHarness.frames(2);
        assertEquals(6, GameState.state);
        assertEquals(-1, GameState.screenState);
    }

    /** The quests and the lottery, left by their own buttons, leave a map that answers a tap on a cell. */
    @Test
    public void aSeaPlotTakesATapAfterTheQuestsOrTheLotteryAreLeftByTheirButtons() {
        city();
        int cameraX = GameState.cameraX;
        int cameraY = GameState.cameraY;
        for (int leave = 0; leave < 2; leave++) {
            if (leave == 0) {
                tapElement(88, 0);
                GameHarness.runUntil(27, 20);
                // Element 27 of the quests scene (58) is their own leave button.
                tapElement(58, 27);
            } else {
                LotteryJobsTest.openLottery();
                tapElement(42, 26);
            }
            GameHarness.runUntil(6, 500);
            // the unowned sea plot at 32, 12 in the middle of the view
            GameState.cameraX = GameHelper.gridToPixelX(32, 12) - 160;
            GameState.cameraY = GameHelper.gridToPixelY(32, 12) - 120;
            tapCell(32, 12);
            assertEquals(9, GameState.screenState);
        }
        GameState.cameraX = cameraX;
        GameState.cameraY = cameraY;
    }

    // ---- production, away rewards, pick-ups, area selection ----

    @Test
    public void aFinishedBuildingsOutputIsCollectedByATap() {
        city();
        BattleUnit hq = workingHeadquarters();
        hq.update(hq.getCountdown());
        assertTrue(hq.isDone());
        tapCell(hq.col, hq.row);
        // State 4: the output is being handed over.
        assertEquals(4, hq.state);
        // after the hand-over it works again and its coins drop into the reward pool
        for (int n = 0; n < 3000 && hq.state != 3; n++) {
            GameHarness.frames(1);
        }
        int drops = 0;
        for (int i = 0; i < 200; i++) {
            // Live pickups that are coins (kind 0) from source 37, the headquarters.
            drops += GameState.unitStates[i] != -1 && GameState.unitKind[i] == 0 && GameState.unitSource[i] == 37 ? 1 : 0;
        }
        assertEquals(1, drops);
        assertEquals(-1, GameState.screenState);
    }

    @Test
    public void timeAwayRunsTheHeadquartersCycle() {
        city();
        BattleUnit hq = workingHeadquarters();
        assertTrue(hq.getCountdown() > 0);
        // Two hours away, all taken in one frame: pauseTime goes back to 0 and the cycle ends.
        GameState.pauseTime = System.currentTimeMillis() - 2 * 3600000L;
        GameHarness.frames(1);
        assertEquals(0, GameState.pauseTime);
        assertEquals(0, hq.getCountdown());
    }

    /** A pause, then a stay in the shop: the headquarters and a construction run on by each, once. */
    @Test
    public void aPauseAndAStayInTheShopRunTheMapsClocksOnOnce() {
        city();
        BattleUnit hq = workingHeadquarters();
        BattleUnit b = building(23, 23);
        for (int shop = 0; shop < 2; shop++) {
            int hq0 = hq.getCountdown();
            int b0 = b.getCountdown();
            long start = System.currentTimeMillis();
            if (shop == 0) {
                GloftWAMP.gameApp.hideNotify();
                GameHarness.sleep(1500);
                GloftWAMP.gameApp.showNotify();
            } else {
                inGameMenu(1);
                GameHarness.runUntil(22, 50);
                GameHarness.sleep(1500);
                GameHarness.key(-7);
                GameHarness.runUntil(6, 50);
            }
            GameHarness.frames(1);
            long took = System.currentTimeMillis() - start;
            // At least the 1500 ms slept and at most the time taken plus 100, so the time away was
            // counted once, not twice.
            assertTrue(hq0 - hq.getCountdown() >= 1500 && hq0 - hq.getCountdown() <= took + 100);
            assertTrue(b0 - b.getCountdown() >= 1500 && b0 - b.getCountdown() <= took + 100);
        }
    }

    /** The tap a pickup answers is its own: the sea plot under it opens no menu. */
    @Test
    public void aTappedPickupFliesToTheHudAndPays() {
        city();
        // as GameActions.spawnObject drops a 50-coin pickup, here over the unowned sea plot 28, 16
        // (the middle of its hit box on the cell's point)
        int i = GameState.findIndex(0, 50, GameHelper.gridToPixelX(28, 16) - 12,
                GameHelper.gridToPixelY(28, 16) - 12, -1, false, false);
        // State 1: the pickup waits for a tap.
        for (int n = 0; n < 2000 && GameState.unitStates[i] != 1; n++) {
            GameHarness.frames(1);
        }
        GameHarness.tap(GameState.hitX[i] - GameState.cameraX + GameState.hitW[i] / 2,
                GameState.hitY[i] - GameState.cameraY + GameState.hitH[i] / 2);
        // State 2: flying to the HUD.
        assertEquals(2, GameState.unitStates[i]);
        assertEquals(-1, GameState.screenState);
        // -1: the pickup is gone and paid.
        for (int n = 0; n < 2000 && GameState.unitStates[i] != -1; n++) {
            GameHarness.frames(1);
        }
        assertEquals(10000 + 50, coins());
    }

    @Test
    public void anAreaSelectionTakesTheBuildingsUnderIt() {
        city();
        BattleUnit b = building(25, 21);
        int area = GameState.selectionArea;
        // The cell is given as the text column|row.
        GameActions.selectAreaAt("25|21");
        assertTrue(b.isHidden());
        // The area grows by the building's stat 22.
        assertEquals(area + b.getStat(22), GameState.selectionArea);
        assertTrue(GameState.tiles[25][21].isBlocked());
    }

    // ---- rules ----

    @Test
    public void costChecksRefuseAShortBalanceAndChargeExactly() {
        city();
        GameHelper.writeInt(11, 99);
        // Resource 0 is coins: 99 covers 99 but not 100.
        assertTrue(BuildController.hasResources(0, 99));
        assertFalse(BuildController.hasResources(0, 100));
        assertTrue(BuildController.hasResources(7, 99));
        assertFalse(BuildController.hasResources(7, 101));
        int price = BuildController.getSpawnPoint(2);
        tapCell(28, 8);
        GameHarness.gameKey(Canvas.DOWN);
        GameHarness.gameKey(Canvas.FIRE);
        assertEquals(13, GameState.dialogKind);
        GameHelper.writeInt(40, price - 1);
        GameState.closeDialog(true);
        assertEquals(price - 1, gems());
        assertNull(plotOn(28, 8));
    }

    @Test
    public void fencesAndRoadsTakeTheirShapeFromTheirNeighbours() {
        city();
        // (25,18) is the down-right (0) and (23,18) the up-right (3) neighbour of (24,18)
        int[][] cells = {{24, 18}, {25, 18}, {23, 18}};
        BattleUnit[] r = new BattleUnit[3];
        for (int i = 0; i < 3; i++) {
            r[i] = GameHelper.findItem(8, 37, 7, true);
            r[i].setTile(cells[i][0], cells[i][1]);
            SceneController.placeSprite(r[i]);
        }
        for (int i = 0; i < 3; i++) {
            // Shapes are worked out only after all three stand, so each sees its neighbours.
            BuildController.setTileDirection(cells[i][0], cells[i][1], null, false, false);
        }
        assertEquals(4, r[0].frame);
        assertEquals(2, r[1].frame);
        assertEquals(3, r[2].frame);
        // a fence next to a road does not link with it
        r[1].setStat(37, 6);
        BuildController.setTileDirection(24, 18, null, false, false);
        assertEquals(3, r[0].frame);
        // three fences: the same mask takes the fence frame set
        r[0].setStat(37, 6);
        r[2].setStat(37, 6);
        BuildController.setTileDirection(24, 18, null, false, false);
        assertEquals(10, r[0].frame);
    }

    @Test
    public void footprintsFollowTheStaggeredGrid() {
        city();
        Tile even = GameState.tiles[24][12];
        Tile odd = GameState.tiles[23][12];
        // Staggered grid: the up-right neighbour's row depends on the column's parity, so 24, 12
        // gives 23, 12 but 23, 12 gives 22, 13.
        assertSame(GameState.tiles[23][12], GameState.getNeighbour(even, 3));
        assertSame(GameState.tiles[22][13], GameState.getNeighbour(odd, 3));
        assertSame(GameState.tiles[23][11], GameState.getNeighbour(even, 2));
        assertSame(GameState.tiles[24][13], GameState.getNeighbour(odd, 0));
        BattleUnit hq = GameState.findUnitByKind(37);
        // Size stat 2: a footprint of four cells.
        assertEquals(2, hq.getStat(1));
        Tile cell = GameState.tiles[hq.col][hq.row];
        Tile up = GameState.getNeighbour(cell, 2);
        assertSame(hq, cell.tileGroup);
        assertSame(hq, GameState.getNeighbour(cell, 3).tileGroup);
        assertSame(hq, up.tileGroup);
        assertSame(hq, GameState.getNeighbour(up, 3).tileGroup);
        assertNotSame(hq, GameState.getNeighbour(cell, 0).tileGroup);
        // Area checks fail on the headquarters' cell and at 10, 10, and pass at 29, 20 for size 2.
        assertFalse(GameActions.isAreaFree(1, hq.col, hq.row));
        assertTrue(GameActions.isAreaFree(2, 29, 20));
        assertFalse(GameActions.isAreaFree(1, 10, 10));
    }

    @Test
    public void theSidePanelOpensAndClosesTheInGameMenuWhoseChoicesOpenTheirScreens() {
        city();
        tapElement(88, 1);
        GameHarness.frames(3);
        assertTrue(GameState.checkElement(76, false));
        tapElement(88, 1);
        GameHarness.frames(3);
        assertFalse(GameState.checkElement(76, false));
        assertEquals(6, GameState.state);

        tapElement(88, 1);
        GameHarness.frames(3);
        tapElement(76, 5);
        GameHarness.runUntil(20, 50);
        // Opening screen 6 returns to the city from the screen that was opened.
        MenuController.openScreen(6);
        GameHarness.runUntil(6, 300);
        // the shop, and the side panel is still there on the way back
        assertTrue(GameState.checkElement(88, false));
        tapElement(88, 1);
        GameHarness.frames(3);
        tapElement(76, 1);
        GameHarness.runUntil(22, 50);
        MenuController.openScreen(6);
        GameHarness.runUntil(6, 300);
    }

    /** Its tap is its own: over a sea plot it opens no menu, and the plot's own tap still does. */
    @Test
    public void theFlyoverDropsCoinsOncePerPassWhenTapped() {
        city();
        BattleUnit flyover = null;
        for (int i = 0; i < GameState.units.size(); i++) {
            // Kind 5 is the flyover; if there are several, the last one in the list is used.
            if (((BattleUnit) GameState.units.elementAt(i)).kind == 5) {
                flyover = (BattleUnit) GameState.units.elementAt(i);
            }
        }
        assertNotNull(flyover);
        int cameraX = GameState.cameraX;
        int cameraY = GameState.cameraY;
        // crossing the sea plot at 32, 12 (the middle of its 24-pixel hit box on the cell's point)
        flyover.posX = GameHelper.gridToPixelX(32, 12) - 12;
        flyover.posY = GameHelper.gridToPixelY(32, 12) - 12;
        for (int pass = 0; pass < 2; pass++) {
            // The camera is centred on the flyover for each pass.
            GameState.cameraX = flyover.posX - 160;
            GameState.cameraY = flyover.posY - 120;
            int[] r = new int[4];
            flyover.getHitRect(r);
            int before = pickups();
            // Press and release one frame apart, as a tap.
            GloftWAMP.gameApp.pointerPressed(r[0] + r[2] / 2, r[1] + r[3] / 2);
            GameHarness.frames(1);
            GloftWAMP.gameApp.pointerReleased(r[0] + r[2] / 2, r[1] + r[3] / 2);
            GameHarness.frames(1);
            // one coin pickup of 31..50 the first time; none again in the same pass
            assertEquals(pass == 0 ? before + 1 : before, pickups());
            assertEquals(-1, GameState.screenState);
        }
        // Moved far off the map, so the next tap reaches the plot.
        flyover.posX = -10000;
        flyover.posY = -10000;
        tapCell(32, 12);
        assertEquals(9, GameState.screenState);
        GameState.cameraX = cameraX;
        GameState.cameraY = cameraY;
    }

    static int pickups() {
        int n = 0;
        for (int i = 0; i < 200; i++) {
            // Live coin pickups (kind 0) worth 31 to 50, the flyover's range.
            if (GameState.unitStates[i] != -1 && GameState.unitKind[i] == 0
                    && GameState.unitValue[i] >= 31 && GameState.unitValue[i] <= 50) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void aWaitingWalkerDropsCoinsOrAGemOnceWhenTapped() {
        city();
        GameActions.spawnInitialUnits();
        assertTrue(GameState.units.indexOf(GameState.spawnedUnits.elementAt(0)) != -1);
        // a walker waiting well inside a step of 1500 ms
        BattleUnit walker = null;
        for (int i = 0; i < 5000 && walker == null; i++) {
            GameHarness.frames(1);
            for (int j = 0; j < GameState.spawnedUnits.size(); j++) {
                BattleUnit w = (BattleUnit) GameState.spawnedUnits.elementAt(j);
                // A countdown between 700 and 1400 ms: a waiting walker, with time left for the
                // tap.
                if (w.isTransient() && w.countdown < 1400 && w.countdown > 700) {
                    walker = w;
                }
            }
        }
        // the others are called in, so that no second walker stands under the tap
        for (int j = GameState.spawnedUnits.size() - 1; j >= 0; j--) {
            if (GameState.spawnedUnits.elementAt(j) != walker) {
                GameState.units.removeElement(GameState.spawnedUnits.elementAt(j));
                GameState.spawnedUnits.removeElementAt(j);
            }
        }
        int cameraX = GameState.cameraX;
        int cameraY = GameState.cameraY;
        int[] r = new int[4];
        // on its step over the sea plot at 32, 12 (the middle of its hit box on the cell's point)
        walker.pathStartX = walker.pathEndX = GameHelper.gridToPixelX(32, 12) - 12;
        walker.pathStartY = walker.pathEndY = GameHelper.gridToPixelY(32, 12) - 12;
        GameHarness.frames(1);
        for (int tap = 0; tap < 2; tap++) {
            GameState.cameraX = walker.posX - 160;
            GameState.cameraY = walker.posY - 120;
            walker.getHitRect(r);
            // Slots already in use before the tap, so only new drops are counted.
            boolean[] taken = new boolean[200];
            for (int i = 0; i < 200; i++) {
                taken[i] = GameState.unitStates[i] != -1;
            }
            GloftWAMP.gameApp.pointerPressed(r[0] + r[2] / 2, r[1] + r[3] / 2);
            GameHarness.frames(1);
            GloftWAMP.gameApp.pointerReleased(r[0] + r[2] / 2, r[1] + r[3] / 2);
            GameHarness.frames(1);
            int drops = 0;
            for (int i = 0; i < 200; i++) {
                if (!taken[i] && GameState.unitStates[i] != -1 && (GameState.unitKind[i] == 0
                        && GameState.unitValue[i] >= 1 && GameState.unitValue[i] <= 10
                        || GameState.unitKind[i] == 1 && GameState.unitValue[i] == 1)) {
                    drops++;
                }
            }
            // 1..10 coins or one gem the first time, a tap of its own; the walker then
            // walks on and drops no more, and a tap on it is the map's (the plot's menu 9)
            assertEquals(tap == 0 ? 1 : 0, drops);
            assertEquals(tap == 0 ? -1 : 9, GameState.screenState);
            assertTrue(walker.isAutoMode());
        }
        // The remaining walker is called in as well, so the next test starts with none on the map.
        GameHarness.callInWalkers();
        GameState.cameraX = cameraX;
        GameState.cameraY = cameraY;
    }
}
