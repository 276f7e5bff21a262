import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The way in from the shop, lottery draws, the spin's result, the daily track, the bonus screen
 * and the "ltd" record.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LotteryJobsTest {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    static final long DAY = 86400000L;

    /** The lottery menu, entered from the map as a player does: the shop's locked troop (tab 8). */
    static void openLottery() {
        // The shop is reached from the city map (state 6), so any other state goes through the
        // load first.
        if (GameState.state != 6) {
            toCity();
        }
        CityJobsTest.inGameMenu(1);
        GameHarness.runUntil(22, 50);
        GameHarness.frames(2);
        ShopJobsTest.tab(8);
        // Only a locked troop leads on to the lottery; an unlocked first row in tab 8 would be an
        // ordinary purchase.
        assertTrue(ShopMenu.isLocked(ShopJobsTest.row(0)));
        ShopJobsTest.buy(0);
        // Buying the locked troop opens the lottery menu, state 30.
        GameHarness.runUntil(30, 500);
        GameHarness.frames(2);
    }

    /** Back to the city through the loading screen. */
    static void toCity() {
        // The load shows as state 2 within a few frames, then hands over to the city, state 6.
        GameState.openScreen(12);
        GameHarness.runUntil(2, 5);
        GameHarness.runUntil(6, 500);
    }

    /** A day passes for the lottery's clock (claim times are kept from the install time). */
    static void aDayPasses() {
        // Moving the base time back ages every stored claim time; the extra 1000 ms puts the gap
        // past a full day, not exactly on it.
        GameHelper.writeLong(GameState.baseTimeKey, GameHelper.readLong(GameState.baseTimeKey) - DAY - 1000L);
    }

    static void setGems(int n) {
        // Adds the difference, which is negative when lowering: from 45 held, setGems(14) adds
        // -31.
        GameActions.addGems(n - GameActions.getGems());
    }

    /** Moves the lottery menu's cursor to a draw (18 daily, 19 standard, 20 premium), then FIRE. */
    static void draw(int button) {
        // From any of the three draw buttons two moves reach any other; the cap of 3 ends the loop
        // if the cursor never gets there.
        for (int i = 0; i < 3 && GameState.selectedButton != button; i++) {
            GameHarness.gameKey(GameState.selectedButton < button ? Canvas.RIGHT : Canvas.LEFT);
        }
        GameHarness.gameKey(Canvas.FIRE);
    }

    /** The spin's fight ends at ladder level (lost there, or the last won): its result shows. */
    static void resultAt(int level) {
        // The spin state must be up before its result is forced; the fight itself is never played.
        GameHarness.runUntil(11, 5);
        GameState.spinLevel = level;
        LotteryScene.showPrizeResult();
    }

    /**
     * Sorted by name, this runs after g_aLockedTroop… and before h_, so it meets the lottery state
     * those tests leave.
     */
    @Test
    public void g_theBackKeyLeavesTheLotteryForAWorkingMapThroughTheLoad() {
        // a sea plot bought before: it grows on after the map is loaded again
        CityJobsTest.city();
        CityJobsTest.tapCell(20, 16);
        GameHarness.gameKey(Canvas.FIRE);
        openLottery();
        // -7 is the back key.
        GameHarness.key(-7);
        GameHarness.runUntil(2, 5);
        GameHarness.runUntil(6, 500);
        GameHarness.frames(2);
        assertTrue(GameState.checkElement(88, false));
        assertEquals(16, CityJobsTest.plotOn(20, 16).state);
    }

    @Test
    public void a_standardAndPremiumDrawsCheckTheBalanceThenCharge() {
        GameHarness.startToCity();
        openLottery();
        assertEquals(15, GameState.coinDrawCost);
        assertEquals(30, GameState.premiumDrawCost);
        // One gem under the 15 of a standard draw.
        setGems(14);
        draw(19);
        assertEquals("refused", 14, GameActions.getGems());
        // -1 means no standard run is in progress.
        assertEquals(-1, GameState.lotteryProgress[1]);
        openLottery();
        setGems(45);
        draw(19);
        // 45 less the 15 of the draw.
        assertEquals(30, GameActions.getGems());
        GameHarness.runUntil(11, 5);
        // Step 0 of a new standard run.
        assertEquals(0, GameState.lotteryProgress[1]);
        openLottery();
        draw(19); // a run in progress resumes for free
        assertEquals(30, GameActions.getGems());
        openLottery();
        draw(20);
        // The 30 left pay exactly for the premium draw.
        assertEquals(0, GameActions.getGems());
        GameHarness.runUntil(11, 5);
        toCity();
    }

    @Test
    public void b_theFreeDailyDrawWaits24HoursAfterAClaim() {
        GameHarness.startToCity();
        openLottery();
        // The daily button is live before the first claim.
        assertTrue(SceneEngine.hasHitFlag(42, 18));
        draw(18);
        resultAt(1);
        GameHarness.gameKey(Canvas.FIRE); // take the prize of slot 1
        assertEquals("the first daily step", 0, GameState.dailyPrizeIndex);
        assertNotNull(GameState.dailyPrizes[0]);
        // Claiming the daily prize ends the daily run.
        assertEquals(-1, GameState.lotteryProgress[0]);
        GameHarness.runUntil(5, 5);
        GameHarness.gameKey(Canvas.FIRE); // the notice's OK: back to the city
        GameHarness.runUntil(6, 500);
        openLottery();
        assertFalse(SceneEngine.hasHitFlag(42, 18));
        // Seconds, just under the 86400 of a day.
        assertTrue(GameState.timeLeft > 86000);
        // With the daily button disabled, LEFT from the standard draw has nowhere to go.
        GameHarness.gameKey(Canvas.LEFT);
        assertEquals("not before its time", 19, GameState.selectedButton);
        aDayPasses();
        openLottery();
        assertTrue(SceneEngine.hasHitFlag(42, 18));
        toCity();
    }

    @Test
    public void c_theDailyTrackStepsOnceADayAndEndsWithAFreeStandardDraw() {
        GameHarness.startToCity();
        BattleUnit prize = GameHelper.findItem(7, 32, 1, false);
        // Type 1 is the standard draw; the daily track only steps for type 0.
        GameState.lotteryType = 1;
        // A claim now, made a day old by the next line, so a daily step would be due.
        LotteryScene.storeLastDrawTime(System.currentTimeMillis());
        aDayPasses();
        byte step = GameState.dailyPrizeIndex;
        LotteryScene.performDraw(prize); // a standard prize: no daily step
        assertEquals(step, GameState.dailyPrizeIndex);
        GameState.lotteryType = 0;
        // Step 3 is the one before the end: stepping to 4 finishes the track.
        GameState.dailyPrizeIndex = 3;
        LotteryScene.performDraw(prize); // a day later: the last step
        assertEquals(4, GameState.dailyPrizeIndex);
        // Finishing the track grants a free standard draw.
        assertEquals(1, GameActions.freeStandardDraws());
        LotteryScene.performDraw(prize); // again at once: no step
        assertEquals(4, GameState.dailyPrizeIndex);
        openLottery();
        assertEquals("the free draw replaces the price", 0, GameState.coinDrawCost);
        // With no gems, the draw below can only go through as the free one.
        setGems(0);
        draw(19);
        assertEquals(0, GameActions.freeStandardDraws());
        GameHarness.runUntil(11, 5);
        toCity();
    }

    @Test
    public void d_payingToContinueChargesAndWinsTheNextSpin() {
        GameHarness.startToCity();
        openLottery();
        setGems(15);
        draw(19);
        resultAt(2);
        // Row 1 is the standard draw, as in lotteryProgress[1]; column 2 is the level the spin
        // stopped at.
        int cost = GameState.spinCosts[1][2];
        // One gem short of the price to continue.
        setGems(cost - 1);
        GameHarness.gameKey(Canvas.LEFT); // to "continue"
        GameHarness.gameKey(Canvas.FIRE);
        assertEquals("refused", cost - 1, GameActions.getGems());
        assertFalse(GameState.prizeClaimed);
        MenuController.changeState(41); // to the gem shop the refusal points at, and back
        GameHarness.runUntil(41, 5);
        // Returning must bring back the result screen, not restart the spin.
        Engine.goBack(true, true);
        GameHarness.runUntil(11, 5);
        GameHarness.frames(1);
        assertEquals("the result shows again", 4, GameState.lotteryPhase);
        setGems(cost);
        GameHarness.gameKey(Canvas.LEFT);
        GameHarness.gameKey(Canvas.FIRE);
        assertEquals(0, GameActions.getGems());
        assertTrue(GameState.spinWon);
        assertEquals(2, GameState.lotteryPhase);
        toCity();
    }

    @Test
    public void e_theBonusScreenOpensADayAfterTheLastOneShowsItsPrizesAndCreditsOne() {
        GameHarness.startToCity();
        int coins = GameActions.getCoins();
        int xp = GameActions.getPoints();
        // In seconds: 90000 s is 25 hours, past the one-day gap the bonus screen waits for.
        LotteryScene.storeStartTime(System.currentTimeMillis() / 1000L - 90000L);
        GameHarness.runUntil(31, 20);
        assertTrue(SceneHelper.isScreenOpen(63));
        // Opening the screen stores a fresh timestamp, which starts the next day's wait.
        assertTrue(System.currentTimeMillis() / 1000L - LotteryScene.getSaveTimestamp() < 10);
        for (int i = 0; i < GameState.bonusPrizeCount; i++) {
            SceneEngine.seekRecord(63, 28 + i);
            int icon = GameState.bonusPrizes[i][GameState.prizeIconField];
            assertEquals(icon == 79 ? 161 : icon, SceneEngine.spriteId); // icon 79 is drawn with sprite 161
        }
        int id = GameState.bonusPrizes[0][GameState.prizeIdField]; // day 1: 500 coins (20) or 10 xp (21)
        assertEquals(coins + (id == 20 ? 500 : 0), GameActions.getCoins());
        assertEquals(xp + (id == 21 ? 10 : 0), GameActions.getPoints());
        assertEquals("the next visit is day 2", 1, GameState.bonusLevel);
        MenuController.focusElement(63, 7); // back
        GameHarness.gameKey(Canvas.FIRE);
        GameHarness.runUntil(6, 5);
    }

    @Test
    public void f_theLtdRecordRestoresTheLotteryAfterARestart() {
        GameHarness.startToCity();
        openLottery();
        setGems(15);
        draw(19); // a run in progress, saved on entering the spin
        GameHarness.runUntil(11, 5);
        int[][] ladder = GameState.standardPrizes;
        byte daily = GameState.dailyPrizeIndex;
        // Wipes the loaded state; the copies kept above are what the record must restore.
        GameState.lotteryProgress = new byte[] { -1, -1, -1 };
        GameState.standardPrizes = null;
        GameState.dailyPrizeIndex = -1;
        LotteryScene.loadSaveData(); // load step 7
        assertEquals(0, GameState.lotteryProgress[1]);
        assertEquals(daily, GameState.dailyPrizeIndex);
        for (int i = 0; i < ladder.length; i++) {
            // ladder still holds the arrays from before the wipe, so equality shows they were read
            // back.
            assertArrayEquals(ladder[i], GameState.standardPrizes[i]);
        }
        toCity();
    }

    @Test
    public void g_aLockedTroopInTheShopOpensTheLotteryWhoseTopPrizeJoinsTheStockOnce() {
        GameHarness.startToCity();
        openLottery();
        setGems(15);
        draw(19); // charged, or the run an earlier test left resumes
        // Index 7 is the last of the eight ladder levels, the one resultAt(8) reaches.
        BattleUnit troop = GameHelper.findItem(1, 0, GameState.standardPrizes[7][GameState.prizeIdField], false);
        int owned = Progress.countOwned(troop);
        resultAt(8);
        GameHarness.gameKey(Canvas.FIRE); // take the top prize, a troop
        assertEquals(owned + 1, Progress.countOwned(troop));
        GameHarness.runUntil(5, 5);
        GameHarness.key(-7); // back on the notice: to the lottery menu, no free run
        GameHarness.runUntil(30, 5);
        // Back on the notice ends the run, and the troop is not handed out a second time.
        assertEquals(-1, GameState.lotteryProgress[1]);
        assertEquals(owned + 1, Progress.countOwned(troop));
        toCity();
    }

    @Test
    public void h_theDrawAndBackButtonsAnswerTaps() {
        GameHarness.startToCity();
        openLottery();
        // Enough for the standard draw tapped below, whether or not a run resumes.
        setGems(45);
        CityJobsTest.tapElement(42, 19); // the standard draw: its spin
        GameHarness.runUntil(11, 5);
        openLottery();
        // Element 26 is the lottery's back button: it leads through the load to the city.
        CityJobsTest.tapElement(42, 26);
        GameHarness.runUntil(6, 500);
    }

    @Test
    public void i_theQuestsFromTheSidePanelTakeTapsOnTabsAcceptAndSkip() {
        CityJobsTest.city();
        CityJobsTest.tapElement(88, 0);
        GameHarness.runUntil(27, 20);
        GameHarness.frames(2);
        CityJobsTest.tapElement(58, 18); // accept quest 1: its tasks show
        // The tab lies over the first quest's tasks and must take the tap first.
        CityJobsTest.tapElement(67, 2); // the tab of quest 2, over those tasks
        assertEquals(2, GameState.selectedQuest);
        short[] info = (short[]) GameState.quests.elementAt(1);
        CityJobsTest.tapElement(58, 18);
        assertEquals(1, info[13]);
        CityJobsTest.tapElement(59, 4); // skip its task 1
        // The skip costs info[6] gems, taken from a balance of 100.
        assertEquals(100 - info[6], GameActions.getGems());
        // info[14] counts the tasks done.
        assertEquals(1, info[14]);
        CityJobsTest.tapElement(58, 27); // back to the map
        GameHarness.runUntil(6, 20);
    }
}
