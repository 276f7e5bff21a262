import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Exit and restart: the first run changes the coin balance (or the sound options) and closes the
 * MIDlet (destroyApp's save chain), the second run, a new JVM on the same record stores, loads them.
 */
public class SaveReloadTest {

    /**
     * Child JVM: "save" adds coins, "options" switches music and sound over in the options screen
     * (side panel, in-game menu, options), then both exit through destroyApp; "load" only starts.
     */
    public static void main(String[] args) {
        GameHarness.hostArgs = new String[] {"--rms", "file"};
        GameHarness.startToCity();
        if (args[0].equals("save")) {
            GameActions.addCoins(123);
            GameHarness.frames(2);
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
        System.out.println("COINS " + GameActions.getCoins() + " " + GameState.units.size()
                + " " + (GameState.soundOn ? 1 : 0) + " " + (Game.musicOn ? 1 : 0));
        if (!args[0].equals("load")) {
            GloftWAMP.instance.destroyApp(true);
        }
        System.exit(0);
    }

    /** The coins, the number of units on the map and music, sound on (1) that the child JVM printed. */
    static int[] run(File home, String mode) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process p = new ProcessBuilder(java, "-Duser.home=" + home, "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"), "SaveReloadTest", mode)
                .redirectErrorStream(true).start();
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
        int[] printed = {-1, -1, -1, -1};
        for (String line; (line = r.readLine()) != null;) {
            if (line.startsWith("COINS ")) {
                String[] w = line.trim().split(" ");
                for (int i = 0; i < 4; i++) {
                    printed[i] = Integer.parseInt(w[i + 1]);
                }
            }
        }
        assertEquals(0, p.waitFor());
        return printed;
    }

    @Test
    public void aChangedCoinBalanceSurvivesExitAndRestart() throws Exception {
        File home = Files.createTempDirectory("rms").toFile();
        int[] saved = run(home, "save");
        assertTrue(saved[0] >= 123);
        int[] loaded = run(home, "load");
        assertEquals(saved[0], loaded[0]);
        // the same map: the flyover a start sends out is not kept as well
        assertEquals(saved[1], loaded[1]);
    }

    @Test
    public void musicAndSoundSwitchedInTheOptionsStaySoAfterARestart() throws Exception {
        File home = Files.createTempDirectory("rms").toFile();
        for (int on = 0; on <= 1; on++) {
            int[] set = run(home, "options");
            assertEquals(on, set[2]);
            assertEquals(on, set[3]);
            int[] loaded = run(home, "load");
            assertEquals(on, loaded[2]);
            assertEquals(on, loaded[3]);
        }
    }
}
