import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import net.rim.device.api.system.Application;
import net.rim.device.api.ui.Keypad;
import net.rim.device.api.ui.UiApplication;
import org.junit.Test;

/**
 * The device layer's jobs, delivered through the BlackBerry stand-in as the device delivers them
 * (keys, trackwheel, backlight, focus, USB), and the sound, volume and language jobs.
 */
public class DeviceJobsTest {

    /**
     * The application the host delivers device events on; the key helpers feed it raw key codes.
     */
    static Application app = Application.getApplication();

    /**
     * One frame after the event, so the game sees the press before the release comes.
     */
    static void down(char key) {
        app.keyDown(Keypad.keycode(key, 0));
        GameHarness.frames(1);
    }

    static void up(char key) {
        app.keyUp(Keypad.keycode(key, 0));
        GameHarness.frames(1);
    }

    static void press(char key) {
        down(key);
        up(key);
    }

    /** Opens the options screen from the city, as the city's menu entry does. */
    static void openOptions() {
        GameHarness.startToCity();
        MenuController.openPauseMenu();
        GameHarness.runUntil(45, 5);
    }

    @Test
    public void keysAndTheTrackwheelReachTheGameAsItsKeys() {
        openOptions();
        assertEquals(8, GameState.focusElem);
        // a model that sends its trackwheel as keys: rolling down is the '8' key (a press only)
        DeviceCanvas.trackwheelAsKeys = true;
        app.trackwheelRoll(1, 0);
        GameHarness.frames(1);
        // The flag is static and the game runs once per JVM, so it is set back for the tests that
        // follow.
        DeviceCanvas.trackwheelAsKeys = false;
        // Rolling down moved the focus from 8 to 14; '2' and '8' step it back and forth the same
        // way.
        assertEquals(14, GameState.focusElem);
        press('2');
        assertEquals(8, GameState.focusElem);
        press('8');
        assertEquals(14, GameState.focusElem);
        // escape is the back key: the options screen goes back to the city
        press((char) 27);
        // Within five frames of the back key, the city map (state 6) shows again.
        GameHarness.runUntil(6, 5);
    }

    @Test
    public void theKeyAfterTheRefreshKeysSwallowedPressIsLetGo() {
        openOptions();
        // the refresh key: the next press, and its release, do not reach the game
        app.keyDown(0x110000);
        // Swallowed: the focus stays on 8.
        press('8');
        assertEquals(8, GameState.focusElem);
        press('8');
        assertEquals(14, GameState.focusElem);
        // The swallowed release left no key held.
        for (int id = 0; id < Platform.KEY_IDS; id++) {
            assertFalse(Platform.isKeyHeld(id));
        }
        press((char) 27);
        GameHarness.runUntil(6, 5);
    }

    @Test
    public void sureTypeModelsCycleTheLettersOfAKey() {
        GameHarness.startToCity();
        int model = DeviceCanvas.deviceModel;
        // deviceModel is static; it is saved and set back below so later tests see the host's
        // model.
        DeviceCanvas.deviceModel = 82;
        StringBuffer typed = new StringBuffer();
        // The key's letters cycle on each press, E, R, 1, then E again; lastKeyChar is read
        // between press and release.
        for (int i = 0; i < 4; i++) {
            app.keyDown(Keypad.keycode('E', 0));
            typed.append(DeviceCanvas.lastKeyChar);
            app.keyUp(Keypad.keycode('E', 0));
        }
        // Another key starts its own cycle at its first letter, T.
        app.keyDown(Keypad.keycode('T', 0));
        typed.append(DeviceCanvas.lastKeyChar);
        app.keyUp(Keypad.keycode('T', 0));
        DeviceCanvas.deviceModel = model;
        assertEquals("ER1ET", typed.toString());
    }

    /**
     * The sound stopped first and the music started again after, once the repaint the step asked
     * for (a hide/show cycle on the host's thread) and the loop its resume started have run.
     */
    static void assertStoppedThenPlaysAgain() {
        // Runs the repaint the step asked for, then ends the loop its resume started, so frames
        // stay stepped by hand.
        GloftWAMP.gameApp.serviceRepaints();
        GameHarness.stopLoop();
        // Copied, then cleared, so the next step's check starts from an empty list.
        List calls = new ArrayList(SoundHost.calls);
        SoundHost.calls.clear();
        assertEquals("stop", calls.get(0));
        // "loop -1" after index 0: the music started again after the stop.
        assertTrue(calls.indexOf("loop -1") > 0);
    }

    @Test
    public void backlightFocusUsbAndTheHeldBackKeyPauseAndResume() {
        GameHarness.startToCity();
        // Music playing, so each pause has a sound to stop.
        SoundPlayer.playMusic(19);
        SoundHost.calls.clear();
        app.backlightStateChange(false);
        assertTrue(GameState.paused);
        app.backlightStateChange(true);
        assertFalse(GameState.paused);
        assertStoppedThenPlaysAgain();
        DeviceCanvas.lastBacklightOn = 0;

        // a focus loss stops the sound at the next paint; the focus coming back pauses and resumes
        UiApplication.getUiApplication().getActiveScreen().setFocused(false);
        GameHarness.frames(1);
        UiApplication.getUiApplication().getActiveScreen().setFocused(true);
        GameHarness.frames(1);
        assertFalse(GameState.paused);
        assertStoppedThenPlaysAgain();

        int model = DeviceCanvas.deviceModel;
        DeviceCanvas.deviceModel = 82;
        // On model 82 a USB connection change also stops the sound and starts it again.
        app.usbConnectionStateChange(1);
        DeviceCanvas.deviceModel = model;
        assertStoppedThenPlaysAgain();

        // the back key held for 1.5 s sends the app to the background and pauses it
        app.keyDown(Keypad.keycode((char) 27, 0));
        // A repeat before 1.5 s of holding keeps the app in front.
        app.keyRepeat(Keypad.keycode((char) 27, 0));
        assertTrue(app.isForeground());
        // Moves the press 1.6 s back, past the 1.5 s hold, rather than waiting.
        DeviceCanvas.backKeyDownTime -= 1600;
        app.keyRepeat(Keypad.keycode((char) 27, 0));
        app.keyUp(Keypad.keycode((char) 27, 0));
        assertFalse(app.isForeground());
        assertTrue(GameState.paused);
        app.requestForeground();
        // showNotify is called here to resume the game once it is in front again.
        GloftWAMP.gameApp.showNotify();
        assertFalse(GameState.paused);
    }

    /** Another screen takes the display and gives it back: the game goes on; after pauses, one loop runs. */
    @Test
    public void aScreenGivenBackResumesTheGameAndOneLoopThreadRuns() {
        GameHarness.startToCity();
        Display display = Display.getDisplay(GloftWAMP.instance);
        display.setCurrent(new Canvas() {
            protected void paint(Graphics g) {
            }
        });
        // The pause comes on the host's thread: polled for up to 100 × 10 ms = 1 s.
        for (int i = 0; i < 100 && !GameState.paused; i++) {
            GameHarness.sleep(10);
        }
        assertTrue(GameState.paused);
        display.setCurrent(GloftWAMP.gameApp);
        GameHarness.sleep(300);
        assertFalse(GameState.paused);
        // pauses and resumes in quick succession: each time one loop thread runs on
        for (int i = 0; i < 10; i++) {
            // Two hide/show pairs per round, then 100 ms for any loop thread to start or end
            // before counting.
            GloftWAMP.gameApp.hideNotify();
            GloftWAMP.gameApp.showNotify();
            GloftWAMP.gameApp.hideNotify();
            GloftWAMP.gameApp.showNotify();
            GameHarness.sleep(100);
            int loops = 0;
            for (Iterator it = Thread.getAllStackTraces().values().iterator(); it.hasNext();) {
                // a thread whose run is the game's loop
                StackTraceElement[] st = (StackTraceElement[]) it.next();
                // The two bottom frames of a stack are the thread's run and its first call;
                // "GameState" there marks a game loop thread.
                loops += st.length > 1 && (st[st.length - 1].getClassName() + st[st.length - 2].getClassName()).indexOf("GameState") >= 0 ? 1 : 0;
            }
            // More than one would mean a resume started a loop while an earlier one still ran.
            assertEquals(1, loops);
        }
        // Leaves no loop running, as the harness expects.
        GameHarness.stopLoop();
    }

    @Test
    public void volumeKeysStepByTenOncePerPressWithinZeroToHundred() {
        GameHarness.startToCity();
        // Key 4096 steps up, 4097 down; at 100 a step up stays at 100.
        press((char) 4096);
        assertEquals(100, SpriteEngine.maxVolume);
        down((char) 4097);
        assertEquals(90, SpriteEngine.maxVolume);
        // The release does not step again.
        up((char) 4097);
        assertEquals(90, SpriteEngine.maxVolume);
        // Twelve presses from 90: nine reach 0, the last three stay at 0.
        for (int i = 0; i < 12; i++) {
            press((char) 4097);
        }
        assertEquals(0, SpriteEngine.maxVolume);
        press((char) 4096);
        assertEquals(10, SpriteEngine.maxVolume);
    }

    @Test
    public void musicLoopsAndOneShotsPlayOnceThroughMmapi() {
        GameHarness.startToCity();
        SoundHost.calls.clear();
        SoundPlayer.playMusic(19);
        // Music ends with "loop -1" (Clip.LOOP_CONTINUOUSLY), then "start".
        assertEquals("loop -1", SoundHost.calls.get(SoundHost.calls.size() - 2));
        assertEquals("start", SoundHost.calls.get(SoundHost.calls.size() - 1));
        SoundPlayer.play(90);
        // A one-shot sound calls loop with 1.
        assertEquals("loop 1", SoundHost.calls.get(SoundHost.calls.size() - 2));
        SoundPlayer.stopAll();
        assertEquals("stop", SoundHost.calls.get(SoundHost.calls.size() - 1));
    }

    @Test
    public void aLanguageSwitchLoadsItsTextsAndFonts() {
        GameHarness.startToCity();
        Clock font = GameState.spritesUi[0];
        SoundPlayer.changeLanguage(1, true);
        // Language 1's texts carry the "fr:" prefix here, and its font is a new Clock.
        assertEquals("fr:T2491", Platform.getString(2491));
        assertNotSame(font, GameState.spritesUi[0]);
        // Set back to language 0 so later tests read the default texts.
        SoundPlayer.changeLanguage(0, true);
        assertEquals("T2491", Platform.getString(2491));
    }

    /**
     * The test JVM's sound device (registered in META-INF/services): one mixer whose lines are
     * clips that note the loop, start and stop calls the host's MMAPI players make on them.
     */
    public static class SoundHost extends javax.sound.sampled.spi.MixerProvider {
        /**
         * Synchronized, since the players call the clips from their own threads while the test
         * reads the list.
         */
        static final List calls = Collections.synchronizedList(new ArrayList());
        /**
         * An anonymous subclass, because Mixer.Info's constructor is protected.
         */
        static final Mixer.Info INFO = new Mixer.Info("test", "test", "test", "1") {};

        public Mixer.Info[] getMixerInfo() {
            return new Mixer.Info[] {INFO};
        }

        public Mixer getMixer(Mixer.Info info) {
            return (Mixer) Proxy.newProxyInstance(Mixer.class.getClassLoader(), new Class[] {Mixer.class}, (p, m, a) -> {
                switch (m.getName()) {
                    case "getMixerInfo": return INFO;
                    case "isLineSupported": return true;
                    case "getLine": return clip();
                    // Clip lines only, so every line asked of this mixer is a recording clip.
                    case "getSourceLineInfo": return new Line.Info[] {new Line.Info(Clip.class)};
                    case "getMaxLines": return AudioSystem.NOT_SPECIFIED;
                    default: return answer(m.getReturnType());
                }
            });
        }

        static Clip clip() {
            return (Clip) Proxy.newProxyInstance(Clip.class.getClassLoader(), new Class[] {Clip.class}, (p, m, a) -> {
                if (m.getName().equals("loop")) {
                    // a[0] is the loop count, e.g. -1 for a loop without end.
                    calls.add("loop " + a[0]);
                } else if (m.getName().equals("start") || m.getName().equals("stop")) {
                    calls.add(m.getName());
                }
                return answer(m.getReturnType());
            });
        }

        static Object answer(Class r) {
            // A proxy must return a value for a primitive type, since null there would throw on
            // unboxing; every other type gets null.
            return r == boolean.class ? (Object) Boolean.FALSE : r == int.class ? (Object) 0 : r == long.class ? (Object) 0L : r == float.class ? (Object) 0f : null;
        }
    }
}
