import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/**
 * Exit and restart: the first run changes the coin balance (or the sound options) and closes the
 * MIDlet (destroyApp's save chain), the second run, a new JVM on the same record stores, loads them.
 */
public class SaveReloadTest {

    /**
     * Child JVM: "save" adds coins, "grow" buys the expansion at 28, 24, "options" switches music
     * and sound over in the options screen (side panel, in-game menu, options), then each exits
     * through destroyApp; "load" only starts.
     */
    public static void main(String[] args) {
        // Record stores go to files. run gives each test its own user.home, so a second run on the
        // same home reads what the first one saved.
        GameHarness.hostArgs = new String[] {"--rms", "file"};
        GameHarness.startToCity();
        if (args[0].equals("save")) {
            GameActions.addCoins(123);
        } else if (args[0].equals("grow")) {
            CityJobsTest.city();
            CityJobsTest.tapCell(28, 24);
            GameHarness.gameKey(Canvas.FIRE);
        } else if (args[0].equals("options")) {
            CityJobsTest.tapElement(88, 1);
            GameHarness.frames(3);
            CityJobsTest.tapElement(76, 4);
            GameHarness.runUntil(45, 50);
            for (int elem = 14; elem <= 15; elem++) {
                OptionsJobsTest.focus(elem);
                GameHarness.gameKey(GameHarness.FIRE);
            }
            OptionsJobsTest.focus(25);
            GameHarness.gameKey(GameHarness.FIRE);
            GameHarness.runUntil(6, 5);
        }
        GameHarness.frames(2);
        BattleUnit plot = CityJobsTest.plotOn(28, 24);
        BattleUnit hq = GameState.findUnitByKind(37);
        // run reads exactly these nine numbers, in this order, from the word after "COINS". Add a
        // value only at the end, and widen run's array to match.
        System.out.println("COINS " + GameActions.getCoins() + " " + GameState.units.size() + " "
                + (plot == null ? -1 : plot.state) + " " + (plot == null ? 0 : plot.getCountdown()) + " "
                + hq.state + " " + hq.getCountdown() + " " + System.currentTimeMillis() + " "
                + (GameState.soundOn ? 1 : 0) + " " + (Game.musicOn ? 1 : 0));
        // A load run exits without destroyApp, so it saves nothing and leaves the stores as the
        // run before it wrote them.
        if (!args[0].equals("load")) {
            GloftWAMP.instance.destroyApp(true);
        }
        // An exception thrown before this ends the JVM with status 1, which run's waitFor check
        // rejects.
        System.exit(0);
    }

    /**
     * What the child JVM printed: its coins, the number of units on the map, the expansion's state
     * and countdown, the headquarters' state and countdown, the time, and sound and music on (1).
     */
    static long[] run(File home, String mode) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The child gets the test's own classpath and no display. Merging stderr into stdout
        // leaves one stream to drain, so the child cannot block on a full error pipe.
        Process p = new ProcessBuilder(java, "-Duser.home=" + home, "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"), "SaveReloadTest", mode)
                .redirectErrorStream(true).start();
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
        // If no COINS line is printed, all nine values stay 0.
        long[] printed = new long[9];
        for (String line; (line = r.readLine()) != null;) {
            if (line.startsWith("COINS ")) {
                String[] w = line.trim().split(" ");
                for (int i = 0; i < printed.length; i++) {
                    // w[0] is the word "COINS" itself, so value i is word i + 1.
                    printed[i] = Long.parseLong(w[i + 1]);
                }
            }
        }
        // The output is read to its end first, so the child never waits on a full pipe while the
        // parent waits for it to exit.
        assertEquals(0, p.waitFor());
        return printed;
    }

    @Test
    public void aChangedCoinBalanceSurvivesExitAndRestart() throws Exception {
        File home = Files.createTempDirectory("rms").toFile();
        long[] saved = run(home, "save");
        // At least 123, because the start may already have given coins.
        assertTrue(saved[0] >= 123);
        long[] loaded = run(home, "load");
        assertEquals(saved[0], loaded[0]);
        // the same map: the flyover a start sends out is not kept as well
        assertEquals(saved[1], loaded[1]);
    }

    /** An expansion growing at exit and the headquarters' work go on, with the time away counted once. */
    @Test
    public void aGrowingPlotAndTheHeadquartersWorkGoOnAfterARestart() throws Exception {
        File home = Files.createTempDirectory("rms").toFile();
        long[] saved = run(home, "grow");
        assertEquals(16, saved[2]);
        assertEquals(3, saved[4]);
        long[] loaded = run(home, "load");
        // The wall-clock time between the two prints. Both countdowns should have dropped by this
        // much, within the 1000 ms allowed below.
        long away = loaded[6] - saved[6];
        assertEquals(16, loaded[2]);
        assertEquals(saved[3] - away, loaded[3], 1000);
        assertEquals(3, loaded[4]);
        assertEquals(saved[5] - away, loaded[5], 1000);
    }

    @Test
    public void musicAndSoundSwitchedInTheOptionsStaySoAfterARestart() throws Exception {
        File home = Files.createTempDirectory("rms").toFile();
        // Each options run flips both switches. From the default of on, the first pass expects 0
        // and the second 1.
        for (int on = 0; on <= 1; on++) {
            long[] set = run(home, "options");
            assertEquals(on, set[7]);
            assertEquals(on, set[8]);
            long[] loaded = run(home, "load");
            assertEquals(on, loaded[7]);
            assertEquals(on, loaded[8]);
        }
    }
}
