import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Battle setup (state 9), the battle (10), its result (16), from a mission, a quick battle, a spin. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleJobsTest {

    /** A troop of each type joins the player's stock, as a reward or a purchase gives it. */
    static void giveTroops(int[] types) {
        // The stock keeps whatever earlier tests left, so tests compare counts before and after,
        // not absolute numbers.
        for (int i = 0; i < types.length; i++) {
            GameState.insertItem(GameHelper.findItem(1, 0, types[i], false), (byte) 30);
        }
    }

    /** The mission screen's start of submission 0, stage 0 (MissionMenu calls the same). */
    static void toSetup(int[] troops) {
        // A test that stopped in a battle has to leave it first, or the mission would start from
        // the wrong state.
        toCityFirst();
        giveTroops(troops);
        // Submission 0, stage 0: the first army, whose size the tests assert.
        GameState.currentLevel = 0;
        GameState.currentSubLevel = 0;
        BattleScreen.startMission(1, false, true);
        // Waits for the setup (state 9), giving up after 500 frames.
        GameHarness.runUntil(9, 500);
        // Two more frames so the setup's scene is laid out before any of its elements is tapped.
        GameHarness.frames(2);
    }

    /** The city, also after a test that stopped in a battle. */
    static void toCityFirst() {
        // toCity is needed only once the harness has run and the state is not the city (6).
        if (GameHarness.started && GameState.state != 6) {
            toCity();
        }
        // Called in every case, so the first test of the run also starts on the city map.
        GameHarness.startToCity();
    }

    /** Leaves a battle the way the result screen does, then goes back to the city. */
    static void toCity() {
        // In the result screen's order: pending battle work first, then screen 12, which leads
        // back to the city (6).
        BattleLogic.clearPending();
        GameState.openScreen(12);
        GameHarness.runUntil(6, 500);
    }

    /** A tap in the middle of a scene's element. */
    static void tap(int scene, int element) {
        short[] r = SceneHelper.getElementBounds(scene, element, null, 0, 0);
        // The middle of the bounds x, y, w, h: for 10, 20, 40, 16 the tap lands on 30, 28.
        GameHarness.tap(r[0] + r[2] / 2, r[1] + r[3] / 2);
    }

    /** A tap on row i of the list on view (the stock, the hire shop, the submissions, ...). */
    static void tapRow(int i) {
        int[] pos = new int[2];
        BattleScreen.getEntryPosition(i, pos);
        // Two pixels in from the entry's corner, so the tap lands inside the row.
        GameHarness.tap(pos[0] + 2, pos[1] + 2);
    }

    /** From the map: the side panel's menu button, the in-game menu's missions, mission 1. */
    static void toSubmissions() {
        tap(88, 1);
        GameHarness.frames(2);
        tap(76, 2);
        // State 7 is the mission list.
        GameHarness.runUntil(7, 50);
        GameHarness.frames(2);
        tap(18, 47); // opens mission 1 when selected, else selects it
        GameHarness.frames(1);
        // Still on the list: the first tap only selected mission 1, so a second one opens it.
        if (GameState.state == 7) {
            tap(18, 47);
        }
        // State 24: the submissions of mission 1.
        GameHarness.runUntil(24, 50);
        GameHarness.frames(2);
    }

    /**
     * Materials (save int 28, what the city's production buildings yield) add to the army's
     * strength: with 1000 a stage-0 army needs some twenty hits to beat it, the player's four.
     */
    static void strongCity() {
        // Overwrites int 28 rather than adding to it; tests that need a sure win call it before
        // the setup.
        GameHelper.writeInt(28, 1000);
    }

    static BattleUnit unit(boolean enemy, int i) {
        // i is the position in the army's list, which need not match the unit's slot.
        return (BattleUnit) (enemy ? GameState.enemyUnits : GameState.playerUnits).elementAt(i);
    }

    /** Fight: from the setup into the battle, whose turns then run by themselves. */
    static void fight() {
        // Element 11 of the setup scene (38) is the fight button.
        tap(38, 11);
        // Only 5 frames: the battle (state 10) has to follow the tap at once.
        GameHarness.runUntil(10, 5);
        // no unit kept across the loads before it draws from a sheet they released
        for (int enemy = 0; enemy < 2; enemy++) {
            ObjectList army = enemy == 1 ? GameState.enemyUnits : GameState.playerUnits;
            for (int i = 0; i < army.size(); i++) {
                BattleUnit u = (BattleUnit) army.elementAt(i);
                // A unit still holding a released sheet would fail the next time it is drawn.
                assertFalse(u.sprite != null && u.sprite.sprite != null && u.sprite.sprite.isReleased());
            }
        }
    }

    /** A battle of the auto-filled troops against the submission's army. */
    static void toBattle(int[] troops) {
        toSetup(troops);
        // Auto-fill (element 13) first, so the army is not empty when fight is tapped.
        tap(38, 13);
        fight();
    }

    /** After the first turn the next one waits a minute (timer 0); the units and the rest run on. */
    static void holdTurns() {
        // Waits for the first turn to be under way (battleState 0 with an attacker set), up to
        // 2000 frames.
        for (int i = 0; i < 2000 && (GameState.battleState != 0 || GameState.attacker == null); i++) {
            GameHarness.frames(1);
        }
        // Timer 0 is pushed a minute ahead, so no new turn starts while the test acts.
        MissionMenu.startTimer(0, 60000L);
    }

    /** A tap in the middle of a unit's hit rectangle. */
    static void tapUnit(BattleUnit u) {
        int[] r = new int[4];
        u.getHitRect(r);
        // The middle of the hit rectangle x, y, w, h, as in tap.
        GameHarness.tap(r[0] + r[2] / 2, r[1] + r[3] / 2);
    }

    /** Troops in the player's stock. */
    static int owned() {
        int n = 0;
        for (int i = 0; i < GameState.slotData.length; i++) {
            // A slot below 0 is empty.
            n += GameState.slotData[i] >= 0 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void a_autoFillPlacesTheStrongestFromTheMiddleOut() {
        // Three troops of types 51, 52 and 53, against the submission's three-unit army.
        toSetup(new int[] {51, 52, 53});
        assertEquals("the submission's enemy army", 3, GameState.enemyUnits.size());
        tap(38, 13);
        assertEquals(3, GameState.playerUnits.size());
        // strongest (stat 28) first, in the slots 3, 2, 4, ...
        assertEquals(52, BattleLogic.findUnitWithId(false, 3).getKind());
        assertEquals(51, BattleLogic.findUnitWithId(false, 2).getKind());
        assertEquals(53, BattleLogic.findUnitWithId(false, 4).getKind());
        assertEquals("taken out of the stock", 0, BattleLogic.getEnergy(false));
        toCity();
    }

    @Test
    public void b_aListEntryGoesIntoTheSelectedSlotAndATapOnTheSlotTakesItBack() {
        toSetup(new int[] {53});
        // The stock before placing, to see the unit come back to it.
        int stock = BattleLogic.getEnergy(false);
        // battleItems[0] is the type the first list row places.
        int type = GameState.battleItems[0];
        tapRow(0);
        assertEquals(1, GameState.playerUnits.size());
        BattleUnit placed = unit(false, 0);
        assertEquals(type, placed.getKind());
        // In scene 39 the element index is the slot number, so this taps the placed unit's own
        // slot.
        tap(39, placed.getSlot());
        assertEquals(0, GameState.playerUnits.size());
        assertEquals("back in the stock", stock, BattleLogic.getEnergy(false));
        toCity();
    }

    @Test
    public void c_theSlotGridTakesKeysAndFireTakesAUnitBack() {
        toSetup(new int[] {51, 52});
        tap(38, 13); // auto-fill ends in the slot grid, on slot 0
        // pendingState 2: the slot grid holds the keys.
        assertEquals(2, GameState.pendingState);
        int placed = GameState.playerUnits.size();
        // From slot 0, two downs reach slot 3.
        GameHarness.gameKey(Canvas.DOWN);
        GameHarness.gameKey(Canvas.DOWN);
        assertEquals(3, GameState.selectedIndex);
        GameHarness.gameKey(Canvas.LEFT); // no slot left of 3
        assertEquals(3, GameState.selectedIndex);
        // Right and then left lands back on 3.
        GameHarness.gameKey(Canvas.RIGHT);
        GameHarness.gameKey(Canvas.LEFT);
        assertEquals(3, GameState.selectedIndex);
        // Fire on a filled slot takes its unit back into the stock.
        GameHarness.gameKey(Canvas.FIRE);
        assertNull(BattleLogic.findUnitWithId(false, 3));
        assertEquals(placed - 1, GameState.playerUnits.size());
        toCity();
    }

    /** The helper panel's first choice, the hire shop, and a tap on its row. */
    static void buyOrChoose(int row) {
        // The helper panel (scene 113) must be open before FIRE picks its first choice.
        tap(38, 12);
        assertTrue(SceneHelper.isElementDone(113));
        // FIRE on the first choice opens the hire shop, scene 87.
        GameHarness.gameKey(Canvas.FIRE);
        assertTrue(SceneHelper.isElementDone(87));
        tapRow(row);
    }

    @Test
    public void d_theHireShopSellsStockChecksTheBalanceAndItsMercenaryBecomesTheHelper() {
        toSetup(new int[] {51});
        // Gems set to exactly 10, whatever earlier tests left: the difference is added.
        GameActions.addGems(10 - GameActions.getGems());
        buyOrChoose(0); // 5 gems: bought, 3 in stock
        assertEquals(5, GameActions.getGems());
        // The first mercenary's count is the short at stockBase; one purchase gives 3.
        assertEquals(3, GameHelper.readShort(GameState.stockBase));
        tapRow(0); // in stock: chosen as the helper
        assertSame(GameState.catalogRows[0], GameState.selectedItem);
        // Choosing a helper closes the shop after a few frames.
        GameHarness.frames(10);
        assertFalse(SceneHelper.isElementDone(87));
        buyOrChoose(1); // 50 gems: refused
        assertEquals(5, GameActions.getGems());
        // The second mercenary's count is the next short, 2 bytes on.
        assertEquals(0, GameHelper.readShort(GameState.stockBase + 2));
        assertSame(GameState.catalogRows[0], GameState.selectedItem);
        GameHarness.frames(10);
        assertFalse("the shop closed", SceneHelper.isElementDone(87));
        tap(38, 13); // the setup's buttons answer: auto-fill
        assertTrue(GameState.playerUnits.size() > 0);
        toCity();
    }

    @Test
    public void d2_theHelperPanelsOtherChoiceOpensTheStoreAndTheArmyWaits() {
        toSetup(new int[] {51, 52});
        tap(38, 13);
        int placed = GameState.playerUnits.size();
        tap(38, 12);
        // Down to the panel's second choice, the store (state 41).
        GameHarness.gameKey(Canvas.DOWN);
        GameHarness.gameKey(Canvas.FIRE);
        GameHarness.runUntil(41, 20);
        GameHarness.key(-7); // back from the store
        GameHarness.runUntil(9, 500);
        // The placed army is unchanged after the trip to the store and back.
        assertEquals(placed, GameState.playerUnits.size());
        toCity();
    }

    @Test
    public void da_theHireShopOpenedByTapsHiresByATapAndItsCloseButtonGivesTheSetupBack() {
        toCityFirst();
        giveTroops(new int[] {51, 52});
        toSubmissions();
        tapRow(0); // submission 0
        GameHarness.runUntil(9, 500);
        GameHarness.frames(2);
        GameActions.addGems(10 - GameActions.getGems());
        GameHelper.writeShort(GameState.stockBase, 0); // none of the first mercenary (d_ hired some)
        tap(38, 12); // the helper panel
        tap(113, 0); // its first choice: the hire shop
        assertTrue(SceneHelper.isElementDone(87));
        tapRow(0); // 5 gems: hired, 3 in stock
        assertEquals(5, GameActions.getGems());
        assertEquals(3, GameHelper.readShort(GameState.stockBase));
        tap(87, 9); // its close button
        GameHarness.frames(10);
        assertFalse(SceneHelper.isElementDone(87));
        tap(38, 13); // the setup's auto-fill
        assertTrue(GameState.playerUnits.size() > 0);
        toCity();
    }

    @Test
    public void f_pauseShowsTheHelpPagesAndResumes() {
        toBattle(new int[] {51, 52});
        // Element 36 of the battle scene (37) pauses; the help pages are scene 101.
        tap(37, 36);
        assertTrue(SceneHelper.isElementDone(101));
        // isRetreating reads true while the battle is paused.
        assertTrue(BattleLogic.isRetreating());
        int hp = GameState.hp[1];
        // A hundred frames with no change to the enemy's HP (hp[1]) show the battle frozen.
        GameHarness.frames(100);
        assertEquals("frozen", hp, GameState.hp[1]);
        GameHarness.gameKey(Canvas.UP); // from "resume" to "next page"
        GameHarness.gameKey(Canvas.FIRE);
        assertEquals(1, GameState.formPage);
        GameHarness.key(-7); // back resumes
        assertFalse(BattleLogic.isRetreating());
        GameHarness.key(-7); // back pauses again
        assertTrue(BattleLogic.isRetreating());
        toCity();
    }

    @Test
    public void g_theHiredHelperIsCalledIntoTheBattle() {
        toSetup(new int[] {51, 52});
        GameActions.addGems(10 - GameActions.getGems());
        // With no mercenary in stock, the first call buys one and the second chooses it; otherwise
        // a single call chooses.
        if (GameHelper.readShort(GameState.stockBase) == 0) {
            buyOrChoose(0);
        }
        buyOrChoose(0);
        int stock = GameHelper.readShort(GameState.stockBase);
        tap(38, 13);
        fight();
        // Going into the fight takes one mercenary from the stock.
        assertEquals("one mercenary used up", stock - 1, GameHelper.readShort(GameState.stockBase));
        holdTurns();
        int units = GameState.unitCount[0];
        // Element 38 of the battle scene calls the helper in.
        tap(37, 38);
        assertEquals(units + 1, GameState.unitCount[0]);
        // The helper enters at slot 6, as type 175.
        assertEquals(175, BattleLogic.findUnitWithId(false, 6).getKind());
        assertFalse("called once", SceneEngine.isVisible(37, 38));
        toCity();
    }

    @Test
    public void h_aTappedFlyingUnitPaysGoldCrystalsAndExperience() {
        // alone under the tap: the battle sends no flyer of its own for a minute (timer 3), and
        // no unit walks onto the flyer's slot, where it would take the flyer untapped
        toSetup(new int[] {51, 52});
        MissionMenu.startTimer(3, 60000L);
        tap(38, 13);
        fight();
        holdTurns();
        BattleUnit flyer = GameHelper.findItem(11, 40, 1, false).createCopy(); // army HP on tap
        BattleScreen.queueUnit(flyer, false);
        GameHarness.frames(1);
        // State 18 is the flyer in the air, where a tap takes it; 19 follows the tap.
        for (int i = 0; i < 2000 && flyer.state != 18; i++) {
            GameHarness.frames(1); // a player's flying unit starts after 1.2 s
        }
        int coins = GameActions.getCoins();
        int gems = GameActions.getGems();
        int xp = GameActions.getPoints();
        tapUnit(flyer);
        GameHarness.frames(1);
        assertEquals(19, flyer.state);
        // Coins rise by 5 to 10; the amount varies from battle to battle.
        assertTrue(GameActions.getCoins() >= coins + 5 && GameActions.getCoins() <= coins + 10);
        assertEquals(gems + 1, GameActions.getGems());
        assertTrue(GameActions.getPoints() >= xp + 2);
        toCity();
    }

    @Test
    public void i_anEnemyPowerUpTappedInFlightIsIntercepted() {
        toBattle(new int[] {51, 52});
        BattleLogic.spawnUnit(GameHelper.findItem(7, 32, 1, false), true); // as the enemy's timer does
        // The spawned bomb is the last of the active units.
        BattleUnit bomb = (BattleUnit) GameState.activeUnits.elementAt(GameState.activeUnits.size() - 1);
        GameHarness.frames(1);
        int hp = GameState.hp[0];
        tapUnit(bomb);
        // The intercepted bomb counts as one power-up and leaves the active units.
        assertEquals(1, GameState.powerUpCount);
        assertEquals(-1, GameState.activeUnits.indexOf(bomb));
        // The bound allows up to two ordinary hits during these frames.
        assertTrue("no bomb damage", GameState.hp[0] >= hp - GameState.attackValue * 2);
        toCity();
    }

    @Test
    public void i2_thePowerUpButtonListsThePowerUpsBuysOneAndLaunchesAnOwnedOne() {
        toBattle(new int[] {51, 52});
        holdTurns();
        tap(37, 37);
        // State 23 is the power-up list.
        GameHarness.runUntil(23, 5);
        GameHarness.frames(1);
        BattleUnit bomb = (BattleUnit) Game.shopItems.elementAt(0);
        int owned = Progress.countOwned(bomb);
        // Coins down to 0 by adding the negative balance.
        GameActions.addCoins(-GameActions.getCoins());
        tapRow(0); // not owned, no coins: refused
        assertEquals(owned, Progress.countOwned(bomb));
        GameActions.addCoins(1000);
        tapRow(0); // bought
        assertEquals(owned + 1, Progress.countOwned(bomb));
        // The price was taken from the 1000 coins.
        assertTrue(GameActions.getCoins() < 1000);
        int active = GameState.activeUnits.size();
        tapRow(0); // owned: launched
        GameHarness.runUntil(10, 5);
        assertEquals("one used up", owned, Progress.countOwned(bomb));
        assertEquals(active + 1, GameState.activeUnits.size());
        BattleUnit launched = (BattleUnit) GameState.activeUnits.elementAt(active);
        // The launched unit has the same power-up type (stat 32) as the listed one.
        assertEquals(bomb.getStat(32), launched.getStat(32));
        assertFalse(launched.isEnemy());
        assertTrue("the fight goes on", SceneHelper.isElementDone(37));
        toCity();
    }

    @Test
    public void j_theLastStandFiresOnTheActionKey() {
        toBattle(new int[] {52});
        holdTurns();
        BattleUnit u = unit(false, 0);
        u.startLastStand();
        // subState 8 is the aim, when the action key fires.
        for (int i = 0; i < 2000 && u.subState != 8; i++) {
            GameHarness.frames(1); // charging, then aiming
        }
        assertEquals(8, u.subState);
        int hp = GameState.hp[1];
        GameHarness.key(Canvas.KEY_NUM2); // the player's action (8)
        assertTrue(GameState.hp[1] < hp);
        // Firing ends the special move.
        assertFalse(u.isInSpecial());
        toCity();
    }

    @Test
    public void k_aQuickBattleIsWonAtOnceAndPaysAsAPlayedOne() {
        toCityFirst();
        giveTroops(new int[] {52, 52, 52, 52, 52, 52});
        strongCity();
        toSubmissions();
        tap(46, 8); // quick battle on
        int xp = GameActions.getPoints();
        int stages = MissionMenu.countSubmissions(0);
        int troops = GameState.ownedCount(1);
        // Anything printed to System.err while the quick battle runs is kept in log; finally puts
        // the stream back even when runUntil fails.
        java.io.ByteArrayOutputStream log = new java.io.ByteArrayOutputStream();
        java.io.PrintStream err = System.err;
        System.setErr(new java.io.PrintStream(log));
        try {
            tapRow(0);
            // Only 5 frames to the result (16): the battle is not played out.
            GameHarness.runUntil(16, 5);
        } finally {
            System.setErr(err);
        }
        assertTrue(GameState.quickBattle);
        assertEquals("won", 0, GameState.battleResult);
        assertEquals("no exception logged", "", log.toString());
        assertEquals("XP of the submission (field 7)", xp + 10, GameActions.getPoints());
        assertEquals("the stage recorded", stages + 1, MissionMenu.countSubmissions(0));
        assertTrue("the stage's reward troops in the stock", GameState.ownedCount(1) > troops);
        toCity();
    }

    @Test
    public void l_theLotterySpinFightsItsBattleToTheResult() {
        toCityFirst();
        GameState.openScreen(30);
        GameHarness.runUntil(30, 500);
        GameHarness.frames(2);
        GameActions.addGems(30 - GameActions.getGems());
        // At most three steps toward button 19, the standard draw.
        for (int i = 0; i < 3 && GameState.selectedButton != 19; i++) {
            GameHarness.gameKey(GameState.selectedButton < 19 ? Canvas.RIGHT : Canvas.LEFT);
        }
        GameHarness.gameKey(Canvas.FIRE); // a standard draw: the spin
        GameHarness.runUntil(11, 5);
        // lotteryPhase stays 0 while the prize slots fill.
        for (int i = 0; i < 3000 && GameState.lotteryPhase == 0; i++) {
            GameHarness.frames(1); // the prize slots show one by one
        }
        tap(43, 14); // spin
        // Phase 2 is the fight; the loop ends once it moves on, up to 3000 frames.
        for (int i = 0; i < 3000 && GameState.lotteryPhase == 2; i++) {
            GameHarness.frames(1);
        }
        assertTrue("the spin's fight ended", GameState.lotteryPhase >= 3);
        // Screen 12 leads back to the city, as toCity does.
        GameState.openScreen(12);
        GameHarness.runUntil(6, 500);
    }

    @Test
    public void e_aWonStageIsRecordedPaysTheLootAndRewardsAndOpensTheNextSubmission() {
        toCityFirst();
        giveTroops(new int[] {52, 52, 51});
        strongCity();
        toSubmissions();
        assertFalse("submission 1 waits for a stage of 0", GameHelper.readBit(52, 1));
        GameHarness.gameKey(Canvas.FIRE); // its submission 0
        GameHarness.runUntil(9, 500);
        GameHarness.frames(2);
        tap(38, 13);
        int xp = GameActions.getPoints();
        int troops = GameState.ownedCount(1);
        fight();
        assertTrue(GameState.hp[0] > GameState.hp[1]);
        // Up to 5000 frames for the battle to play out to its result screen (16).
        GameHarness.runUntil(16, 5000);
        assertEquals("won", 0, GameState.battleResult);
        assertEquals("XP of the submission (field 7)", xp + 10, GameActions.getPoints());
        assertTrue("stage 0 recorded", GameHelper.readBit(62, 0));
        assertEquals("its reward (table 5): a type-1 troop", troops + 1, GameState.ownedCount(1));
        assertTrue(GameState.dialogOpen);
        String reward = GameHelper.findItem(1, 0, 1, false).getName();
        assertEquals("rating 1, XP, coins, the reward", "1\n+10\n+0 T358\n" + reward, GameState.dialogText);
        // Back closes the reward dialog and leads to the mission list (7).
        GameHarness.key(-7);
        GameHarness.runUntil(7, 500);
        assertTrue("survivors back in the stock", BattleLogic.getEnergy(false) > 0);
        GameHarness.frames(2);
        tap(18, 47); // mission 1 again
        GameHarness.runUntil(24, 50);
        GameHarness.frames(2);
        tapRow(1); // submission 1 is open now
        GameHarness.runUntil(9, 500);
        assertEquals(1, GameState.currentLevel);
        toCity();
    }

    @Test
    public void e2_theBackKeyOnTheSetupPutsTheFormationBackAndOpensAWorkingMissionList() {
        toCityFirst();
        giveTroops(new int[] {52, 52, 51});
        tap(88, 1);
        GameHarness.frames(3);
        tap(76, 2); // missions
        GameHarness.runUntil(7, 20);
        GameHarness.frames(2);
        GameHarness.gameKey(Canvas.UP); // mission 1
        GameHarness.gameKey(Canvas.FIRE);
        GameHarness.runUntil(24, 5);
        GameHarness.gameKey(Canvas.FIRE); // its submission
        GameHarness.runUntil(9, 500);
        GameHarness.frames(2);
        int stock = owned();
        tap(38, 13);
        // Auto-fill takes troops out of the stock.
        assertTrue(owned() < stock);
        GameHarness.key(-7);
        // Back passes through state 2 on its way to the mission list.
        GameHarness.runUntil(2, 5);
        GameHarness.runUntil(7, 500);
        // Every placed troop is back in the stock.
        assertEquals(stock, owned());
        GameHarness.gameKey(Canvas.FIRE);
        GameHarness.runUntil(24, 5);
        toCity();
    }

    // ---- the rules the battle rests on ----

    @Test
    public void r1_anAttackerGoesForTheClassItBeats() {
        toBattle(new int[] {51});
        holdTurns();
        // The enemy army is replaced by one unit of each class, in slots 0 to 3.
        GameState.enemyUnits.removeAllElements();
        int[] types = {53, 52, 51, 0}; // classes 3, 2, 1, 0
        for (int i = 0; i < types.length; i++) {
            BattleScreen.addEnemy(GameState.enemyUnits, types[i], i, false);
        }
        // Each class goes for one other: 0 for 2, 1 for 0, 2 for 1.
        assertEquals("0 goes for 2", 52, BattleLogic.findUnitByClass(1, 0).getKind());
        assertEquals("1 goes for 0", 0, BattleLogic.findUnitByClass(1, 1).getKind());
        assertEquals("2 goes for 1", 51, BattleLogic.findUnitByClass(1, 2).getKind());
        // Id 1 is the class-2 unit (type 52), so class 0 is left with no target of its class.
        BattleLogic.findUnitWithId(true, 1).kill();
        assertNull("none of the class left: the turn takes any unit", BattleLogic.findUnitByClass(1, 0));
        toCity();
    }

    @Test
    public void r2_aHitKillsOneUnitAtMostMissesByMoraleAndDoublesPastTheLimit() {
        toBattle(new int[] {51, 52});
        holdTurns();
        BattleUnit player = unit(false, 0);
        BattleUnit enemy = unit(true, 0);
        int enemies = GameState.unitCount[1];
        int enemyHp = GameState.hp[1];
        // Even 10000 damage in one hit takes at most one unit's HP, diePoint[1].
        BattleLogic.tryAttack(player, enemy, 10000);
        assertEquals("one unit's HP at most", enemyHp - GameState.diePoint[1], GameState.hp[1]);
        assertTrue(GameState.unitCount[1] >= enemies - 1);
        // missChance 100: an attack that is not forced to hit always misses.
        GameState.missChance[1] = 100;
        int hp = GameState.hp[0];
        BattleLogic.resolveAttack(enemy, player, 0, false, false);
        assertEquals("a miss", hp, GameState.hp[0]);
        // The fourth argument true forces the hit: damage is attackValue, capped at one unit's HP.
        BattleLogic.resolveAttack(enemy, player, 0, true, false);
        assertEquals(hp - Math.min(GameState.attackValue, GameState.diePoint[0]), GameState.hp[0]);
        hp = GameState.hp[0];
        // Past attackLimit the damage doubles, still capped at one unit's HP.
        GameState.attackCount = GameState.attackLimit + 1;
        BattleLogic.resolveAttack(enemy, player, 0, true, false);
        assertEquals(hp - Math.min(2 * GameState.attackValue, GameState.diePoint[0]), GameState.hp[0]);
        toCity();
    }

    /** A power-up of a type, launched by the player (enemy false) or the enemy. */
    static BattleUnit powerUp(int type, boolean enemy) {
        BattleUnit p = GameHelper.findItem(7, 32, type, false).copy();
        p.setEnemy(enemy);
        return p;
    }

    @Test
    public void r3_powerUpsBuffFreezeHealAndBomb() {
        toBattle(new int[] {51, 52});
        holdTurns();
        BattleLogic.applyPowerUpEffect(powerUp(6, false)); // +3 attack on the player's units
        BattleLogic.applyPowerUpEffect(powerUp(9, false)); // freezes the enemy's units
        GameHarness.frames(20);
        // With only the +3 buff on the player's side, bullet damage sums to 3.
        assertEquals(3, BattleLogic.sumBulletDamage(unit(false, 0), 1));
        // The frozen enemy's next unit finds its path blocked; the player's units do not.
        assertFalse(BattleLogic.isPathClear(BattleLogic.findNextUnit(1)));
        assertTrue(BattleLogic.isPathClear(unit(false, 0)));
        // Army HP down by 30 first, so the heal of 20 has room.
        BattleLogic.changeArmyHp(0, -30);
        int hp = GameState.hp[0];
        BattleLogic.applyPowerUpEffect(powerUp(0, false)); // heal 20
        assertEquals(hp + 20, GameState.hp[0]);
        int enemyHp = GameState.hp[1];
        BattleLogic.applyPowerUpEffect(powerUp(1, false)); // a bomb of 10 on the enemy
        // HP does not go below 0.
        assertEquals(Math.max(0, enemyHp - 10), GameState.hp[1]);
        toCity();
    }

    @Test
    public void r4_theLootIsPaidOnceAndTheRewardRollsVary() {
        toBattle(new int[] {51, 52});
        holdTurns();
        int xp = GameActions.getPoints();
        BattleLogic.spawnBattleEffects(unit(true, 0));
        // The second call pays nothing: the XP is paid once per battle.
        BattleLogic.spawnBattleEffects(unit(true, 0));
        assertEquals("the submission's XP, once", xp + 10, GameActions.getPoints());
        java.util.HashSet seen = new java.util.HashSet();
        for (int i = 0; i < 200; i++) {
            // With 5 and 3: 100 * 3 = 300, so 240 to 360.
            int coins = BattleLogic.rollAttackDamage(5, 3); // 100 x the smaller, +-20 %
            assertTrue(coins >= 240 && coins <= 360);
            seen.add(new Integer(coins));
        }
        // More than 10 different values in 200 rolls shows the roll is random.
        assertTrue(seen.size() > 10);
        toCity();
    }
}

