import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Exit and restart: the first run changes the coin balance and closes the MIDlet (destroyApp's
 * save chain), the second run, a new JVM on the same record stores, loads them.
 */
public class SaveReloadTest {

    /** Child JVM: "save" adds coins then exits through destroyApp; "load" only starts. */
    public static void main(String[] args) {
        GameHarness.hostArgs = new String[] {"--rms", "file"};
        GameHarness.startToCity();
        if (args[0].equals("save")) {
            GameActions.addCoins(123);
            GameHarness.frames(2);
            System.out.println("COINS " + GameActions.getCoins() + " " + GameState.units.size());
            GloftWAMP.instance.destroyApp(true);
        } else {
            System.out.println("COINS " + GameActions.getCoins() + " " + GameState.units.size());
        }
        System.exit(0);
    }

    /** The coins and the number of units on the map that the child JVM printed. */
    static int[] run(File home, String mode) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process p = new ProcessBuilder(java, "-Duser.home=" + home, "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"), "SaveReloadTest", mode)
                .redirectErrorStream(true).start();
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
        int[] coinsAndUnits = {-1, -1};
        for (String line; (line = r.readLine()) != null;) {
            if (line.startsWith("COINS ")) {
                String[] w = line.trim().split(" ");
                coinsAndUnits = new int[] {Integer.parseInt(w[1]), Integer.parseInt(w[2])};
            }
        }
        assertEquals(0, p.waitFor());
        return coinsAndUnits;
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
}
