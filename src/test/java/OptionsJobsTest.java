/*
 * Drives the options screen the way a player does, through key presses and taps, and checks the
 * game state, dialogs and saved "opt" record this produces. watchHost wraps the emulator's host in
 * a proxy. The proxy records each URL passed to platformRequest and answers the info-URL property
 * from jadUrl, so the link tests can see both sides. openOptions must run before the focus, leave
 * and textOf helpers, because they assume state 45 is active.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** The pause/options screen (state 45), opened from the city as its menu entry does. */
public class OptionsJobsTest {

    /** URLs handed to the host's platformRequest. */
    static List opened = new ArrayList();
    /** The JAD's info URL as the host answers it. */
    static String jadUrl = "http://localhost:8080/";

    /** Stands between the game and the host: answers the JAD's URL and notes platformRequest. */
    static void watchHost() {
        // The previous host is captured here so the proxy can forward every call it does not
        // handle.
        final MicroEmulator host = MIDletBridge.getMicroEmulator();
        // If the installed host is already a proxy, it is left as is, so repeated openOptions
        // calls don't stack wrappers.
        if (Proxy.isProxyClass(host.getClass())) {
            return;
        }
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, (p, m, a) -> {
                    if (m.getName().equals("platformRequest")) {
                        // The request is only recorded and reported as handled, so no real
                        // platform request is made.
                        opened.add(a[0]);
                        return true;
                    }
                    if (m.getName().equals("getAppProperty") && "MIDlet-Info-URL".equals(a[0])) {
                        // jadUrl is read at each call, so a test that changes it before
                        // openOptions changes what the screen sees.
                        return jadUrl;
                    }
                    // Every other host call passes through to the wrapped emulator unchanged.
                    return m.invoke(host, a);
                }));
    }

    static void openOptions() {
        GameHarness.startToCity();
        watchHost();
        MenuController.openPauseMenu();
        GameHarness.runUntil(45, 5);
    }

    /** Moves the focus of the options list down to element elem. */
    static void focus(int elem) {
        // The loop allows at most eight DOWN presses and stops once the focus lands on elem; the
        // assert then fails if elem was never reached.
        for (int i = 0; i < 8 && GameState.focusElem != elem; i++) {
            GameHarness.gameKey(Canvas.DOWN);
        }
        assertEquals(elem, GameState.focusElem);
    }

    /** The back key until the city shows again. */
    static void leave() {
        // The loop allows at most three back presses, each followed by a frame so the state change
        // can apply, before requiring the city (state 6).
        for (int i = 0; i < 3 && GameState.state != 6; i++) {
            GameHarness.key(-7);
            GameHarness.frames(1);
        }
        assertEquals(6, GameState.state);
    }

    static int textOf(int menu, int elem) {
        // seekRecord must run first, since textId holds whatever record was sought last.
        SceneEngine.seekRecord(menu, elem);
        return SceneEngine.textId;
    }

    @Test
    public void musicAndSoundTogglesTakeEffectAndAreSaved() {
        openOptions();
        focus(14);
        GameHarness.gameKey(Canvas.FIRE);
        focus(15);
        GameHarness.gameKey(Canvas.FIRE);
        assertFalse(GameState.soundOn);
        assertFalse(Game.musicOn);
        DeviceJobsTest.SoundHost.calls.clear();
        SoundPlayer.playMusic(19);
        SoundPlayer.play(90);
        assertTrue(DeviceJobsTest.SoundHost.calls.isEmpty());
        // Resume (element 25) leaves to the city, and the toggles are saved to "opt" on the way;
        // with both off that record is four zero bytes.
        focus(25);
        GameHarness.gameKey(Canvas.FIRE);
        GameHarness.runUntil(6, 5);
        assertArrayEquals(new byte[4], Platform.readRecord("opt"));

        openOptions();
        focus(14);
        GameHarness.gameKey(Canvas.FIRE);
        assertTrue(GameState.soundOn);
        // Turning sound back on restarts music on the sound host with an endless loop (-1).
        assertTrue(DeviceJobsTest.SoundHost.calls.contains("loop -1"));
        focus(15);
        GameHarness.gameKey(Canvas.FIRE);
        assertTrue(Game.musicOn);
        focus(25);
        GameHarness.gameKey(Canvas.FIRE);
        GameHarness.runUntil(6, 5);
        assertArrayEquals(new byte[] {0, 0, 0, 3}, Platform.readRecord("opt"));
    }

    @Test
    public void aTappedToggleSwitchesAndResumeLeaves() {
        GameHarness.startToCity();
        CityJobsTest.inGameMenu(4);
        GameHarness.runUntil(45, 50);
        GameHarness.frames(2);
        boolean sound = GameState.soundOn;
        CityJobsTest.tapElement(70, 14);
        assertEquals(!sound, GameState.soundOn);
        CityJobsTest.tapElement(70, 14);
        assertEquals(sound, GameState.soundOn);
        CityJobsTest.tapElement(70, 25);
        GameHarness.runUntil(6, 50);
    }

    @Test
    public void theLinkOpensTheJadUrlAndIsOfferedOnlyForHttp() {
        openOptions();
        opened.clear();
        // When the info URL is http, the focus opens on the link (element 8).
        assertEquals(8, GameState.focusElem);
        GameHarness.gameKey(Canvas.FIRE);
        assertEquals("[http://localhost:8080/]", opened.toString());
        leave();

        jadUrl = "market://game";
        openOptions();
        // Restored at once, since the screen has already read the property while opening.
        jadUrl = "http://localhost:8080/";
        assertFalse(Layout.isVisible(70, 8));
        assertFalse(Layout.isVisible(70, 11));
        // With a non-http URL, elements 8 and 11 are hidden and the focus starts at 14.
        assertEquals(14, GameState.focusElem);
        leave();
    }

    @Test
    public void thePassEntryStaysGatedAndInfoThenResumeGoBack() {
        openOptions();
        focus(21);
        GameHarness.gameKey(Canvas.FIRE);
        GameHarness.frames(2);
        assertEquals(45, GameState.state);
        // The pass entry (21) leaves the options screen in place, and the state to return to is
        // still the city.
        assertEquals(6, GameState.lastState);
        focus(24);
        GameHarness.gameKey(Canvas.FIRE);
        assertTrue(GameState.isDialogOpen());
        assertEquals(BuildController.getText(2053), GameState.dialogText);
        GameHarness.gameKey(Canvas.FIRE);
        assertFalse(GameState.isDialogOpen());
        GameHarness.gameKey(Canvas.DOWN);
        focus(25);
        GameHarness.gameKey(Canvas.FIRE);
        GameHarness.runUntil(6, 5);
    }

    @Test
    public void helpTopicsOpenTheirPagesWhichScrollByUpAndDown() {
        openOptions();
        GameHarness.gameKey(Canvas.UP);
        GameHarness.gameKey(Canvas.RIGHT);
        for (int topic = 0; topic < 5; topic++) {
            focus(5 + topic);
            GameHarness.gameKey(Canvas.FIRE);
            assertEquals(95 + topic, GameState.overlayId);
            assertEquals(2547 + topic, textOf(72, 7));
            assertTrue(GameState.slideRange > 20);
            GameHarness.gameKey(Canvas.DOWN);
            // DOWN at the top keeps slidePos at 0. Each UP adds 20, so two give 40 and one DOWN
            // brings it back to 20.
            assertEquals(0, GameState.slidePos);
            GameHarness.gameKey(Canvas.UP);
            GameHarness.gameKey(Canvas.UP);
            assertEquals(40, GameState.slidePos);
            assertEquals(40, Layout.getScroll(95 + topic));
            GameHarness.gameKey(Canvas.DOWN);
            assertEquals(20, GameState.slidePos);
            // back closes the page and shows the topics again
            GameHarness.key(-7);
            assertTrue(MenuManager.isOpen(71));
        }
        leave();
    }

    @Test
    public void theHelpTabTappedOverAnOpenPageClosesThePage() {
        openOptions();
        GameHarness.gameKey(Canvas.UP);
        GameHarness.gameKey(Canvas.RIGHT);
        focus(5);
        GameHarness.gameKey(Canvas.FIRE);
        assertTrue(MenuManager.isOpen(95));
        CityJobsTest.tapElement(73, 1);
        assertTrue(MenuManager.isOpen(71));
        assertFalse(MenuManager.isOpen(72));
        assertFalse(MenuManager.isOpen(95));
        leave();
    }

    @Test
    public void theAboutPageShowsItsText() {
        openOptions();
        GameHarness.gameKey(Canvas.UP);
        GameHarness.gameKey(Canvas.RIGHT);
        GameHarness.gameKey(Canvas.RIGHT);
        assertTrue(MenuManager.isOpen(72));
        assertEquals(2491, textOf(72, 7));
        leave();
    }
}
