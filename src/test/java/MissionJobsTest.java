import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Mission list, submissions, progress and quests, from the city as the player reaches them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionJobsTest {

    /**
     * A fresh start, so every test in this class begins at 0 points and no troops.
     */
    static void toCity() {
        GameHarness.startToCity();
    }

    /** Back to the city from a menu state, as the menus' back buttons do. */
    static void leaveToCity() {
        MenuController.changeState(6);
        GameHarness.runUntil(6, 20);
    }

    /** The town menu's "missions" entry (BuildController menu 76, option 2). */
    static void openMissionList() {
        GameState.setScreen(7);
        GameHarness.runUntil(7, 20);
        GameHarness.frames(2);
    }

    /** A troop joins the player's stock, as after a battle: energy of kind 1 (class 2) or 0. */
    static void giveTroop(boolean kindOne) {
        // Takes the first unit of kind 1 whose stat 3 matches the wanted class; when none matches,
        // nothing is added.
        for (int i = 0; i < GameState.objects.size(); i++) {
            BattleUnit u = (BattleUnit) GameState.objects.elementAt(i);
            if (u.kind == 1 && (u.getStat(3) == 2) == kindOne) {
                // Only one troop joins per call.
                GameState.insertItem(u, (byte) 0);
                return;
            }
        }
    }

    static void fire() {
        GameHarness.gameKey(Canvas.FIRE);
    }

    @Test
    public void a_missionListOpensAMissionsSubmissionsAndRefusesWithoutEnergy() {
        toCity();
        openMissionList();
        assertTrue(SceneHelper.isScreenOpen(18));
        // Missions open by points, so a new game starts with just the first.
        assertEquals("only mission 1 is open at 0 points", 1, GameState.availableMissionCount);
        fire(); // the focused mission is the selected one: a second click opens it
        GameHarness.runUntil(24, 5);
        assertTrue(SceneHelper.isScreenOpen(46));
        assertEquals(0, BattleLogic.getEnergy(false));
        fire(); // its first submission, unlocked by the new game
        assertEquals("no energy: the energy offer", 41, GameState.state);
        assertTrue(GameState.dialogOpen);
        GameState.closeDialog(false);
        leaveToCity();
    }

    @Test
    public void b_finishedStagesUnlockByPointsAndOrder() {
        toCity();
        // Bit s of record 52 marks submission s as open: only submission 0 is open at the start.
        assertTrue(GameHelper.readBit(52, 0));
        assertFalse(GameHelper.readBit(52, 1));
        MissionMenu.submitMission(0, 0); // submission 0, stage 0 won
        // Record 62 notes the won stage of submission 0.
        assertTrue(GameHelper.readBit(62, 0));
        assertEquals(1, MissionMenu.countSubmissions(0));
        assertTrue("needs the previous one, which now has a stage", GameHelper.readBit(52, 1));
        assertFalse(GameHelper.readBit(52, 2));
        short[] event = (short[]) GameState.eventList.elementAt(GameState.eventList.size() - 1);
        // A won submission adds an event of kind 10 at the end of the list.
        assertEquals(10, event[0]);
        // Stage 0 of submissions 1 to 4: the five of mission 1 together complete it.
        for (int s = 1; s < 5; s++) {
            MissionMenu.submitMission(s, 0);
        }
        assertTrue(MissionMenu.isMissionComplete(0));
        assertFalse("mission 2 needs 20 points", MissionMenu.isAvailable(1));
        assertFalse(GameHelper.readBit(52, 5));
        GameActions.addPoints(20);
        MissionMenu.unlockAvailableMissions();
        assertTrue(MissionMenu.isAvailable(1));
        // Bit 5 is the first submission of mission 2, five submissions per mission.
        assertTrue(GameHelper.readBit(52, 5));
        // Mission 3's first submission, bit 10, needs 50 points; the unlock walk stops at the
        // first mission short of points.
        assertFalse("points in order: the walk stops at 50", GameHelper.readBit(52, 10));
    }

    @Test
    public void d_energyMustBeOfTheSubmissionsKind() {
        toCity();
        giveTroop(false); // energy of kind 0 only
        assertEquals(1, BattleLogic.getEnergy(false));
        assertEquals(0, BattleLogic.getEnergy(true));
        openMissionList();
        GameHarness.gameKey(Canvas.DOWN); // selects mission 2, whose submissions need kind 1
        fire();
        GameHarness.runUntil(24, 5);
        assertEquals(1, GameState.selectedMission);
        fire();
        assertEquals("no energy of kind 1", 41, GameState.state);
        GameState.closeDialog(false);
        leaveToCity();
    }

    @Test
    public void e_questScreenTabsGridPaidSkipAndGoThere() {
        toCity();
        // Exactly the 10-gem skip of task 1 below, leaving nothing for the 20-gem skip of task 2.
        GameActions.addGems(10 - GameActions.getGems());
        // the map's side panel, first button
        short[] r = SceneHelper.getElementBounds(88, 0, null, 0, 0);
        // The bounds are x, y, width, height; the tap goes to the button's centre.
        GameHarness.tap(r[0] + r[2] / 2, r[1] + r[3] / 2);
        GameHarness.runUntil(27, 20);
        GameHarness.frames(2);
        assertEquals(1, GameState.selectedQuest);
        GameHarness.gameKey(Canvas.RIGHT);
        assertEquals(2, GameState.selectedQuest);
        GameHarness.gameKey(Canvas.LEFT);
        assertEquals(1, GameState.selectedQuest);
        short[] info = (short[]) GameState.quests.elementAt(0);
        fire(); // into the quest
        fire(); // accept it: its tasks show
        assertEquals(1, info[13]);
        assertEquals(59, GameState.selectedScene);
        assertEquals(3, GameState.selectedElement); // task 1, "go there"
        GameHarness.gameKey(Canvas.RIGHT);
        assertEquals(4, GameState.selectedElement); // task 1, skip for 10 gems
        fire();
        assertEquals(0, GameActions.getGems());
        assertEquals(1, info[14]);
        assertEquals(info[5], info[17]);
        GameHarness.gameKey(Canvas.DOWN);
        GameHarness.gameKey(Canvas.RIGHT);
        assertEquals(12, GameState.selectedElement); // task 2, skip for 20 gems
        fire();
        assertEquals("refused: the balance stays", 0, GameActions.getGems());
        assertEquals(1, info[14]);
        // The refusal may leave the quest screen; if so, this brings it back and opens the quest
        // again.
        if (GameState.state != 27) {
            MenuController.changeState(27);
            GameHarness.runUntil(27, 5);
            fire();
        }
        MenuController.focusElement(59, 11);
        fire(); // task 2, "go there": the mission list
        GameHarness.runUntil(7, 10);
        leaveToCity();
    }

    @Test
    public void c_questStartNeedsTheModeAndEnergy() {
        toCity();
        GameState.openScene(74, 4);
        // Entries 6 and 7 say which modes the quest offers: easy no, hard yes.
        String[] data = { "", "", "", "", "", "", "false", "true" };
        MenuController.pressButton(74, 4); // easy, which this quest does not offer
        MissionMenu.handleQuestStartInput(data);
        GameHarness.frames(1);
        assertFalse(SceneHelper.isScreenOpen(74));
        GameState.openScene(74, 4);
        GameHarness.frames(1);
        int points = GameActions.getPoints();
        MenuController.pressButton(74, 5); // hard, offered, but no energy
        MissionMenu.handleQuestStartInput(data);
        assertEquals(22, GameState.dialogKind);
        // A refused start gives no points.
        assertEquals(points, GameActions.getPoints());
        GameState.closeDialog(false);
    }

    @Test
    public void f_afterAVisitToTheQuestsByTapsTheSubmissionsConfirmKeyStartsSubmissionZero() {
        CityJobsTest.city();
        giveTroop(false);
        CityJobsTest.tapElement(88, 0); // the quests
        GameHarness.runUntil(27, 20);
        CityJobsTest.tapElement(58, 27); // back to the map
        GameHarness.runUntil(6, 20);
        boolean quick = GameState.optionEnabled;
        BattleJobsTest.toSubmissions();
        fire();
        // Confirm on a submission starts it and leaves the quick-battle option as it was.
        assertEquals(quick, GameState.optionEnabled);
        assertEquals(0, GameState.currentLevel);
        assertEquals("the battle loads", 2, GameState.state);
        // 9 is the battle state the load leads to.
        assertEquals(9, GameState.loadTarget);
        GameHarness.runUntil(9, 500);
        BattleJobsTest.toCity();
    }

    /** Up from the submissions' first row to the quick-battle toggle, which confirm switches; down goes back. */
    @Test
    public void g_theSubmissionsHeaderTakesTheFocusFromTheListAndGivesItBack() {
        CityJobsTest.city();
        BattleJobsTest.toSubmissions();
        boolean quick = GameState.optionEnabled;
        GameHarness.gameKey(Canvas.UP);
        assertEquals(46, GameState.selectedScene);
        assertEquals(8, GameState.selectedElement);
        fire();
        assertEquals(!quick, GameState.optionEnabled);
        fire();
        assertEquals(quick, GameState.optionEnabled);
        GameHarness.gameKey(Canvas.DOWN);
        // Down leaves the header and returns the focus to the list's first row.
        assertFalse(GameState.menuFlag2);
        assertEquals(0, SceneEngine.focusIndex);
        leaveToCity();
    }

    @Test
    public void z_anUnlockedSubmissionWithEnergyStartsItsBattle() {
        toCity();
        giveTroop(false);
        openMissionList();
        GameHarness.gameKey(Canvas.UP); // selects mission 1
        fire();
        GameHarness.runUntil(24, 5);
        fire(); // submission 0
        assertEquals(0, GameState.currentLevel);
        // Relies on b_, which by name order runs first and won stage 0.
        assertEquals("stage 0 was won in b_", 1, GameState.currentSubLevel);
        short[] army = GameState.enemyArmies[GameState.currentSubLevel]; // stage 1 of submission 0
        int enemies = 0; // pairs of unit type and count
        // Index 0 is skipped; the pairs of unit type and count start at 1.
        for (int i = 1; i < army.length; i += 2) {
            enemies += army[i];
        }
        assertEquals(enemies, GameState.enemyUnits.size());
        GameHarness.frames(1);
        assertEquals("the battle loads", 2, GameState.state);
        assertEquals(9, GameState.loadTarget);
    }
}
