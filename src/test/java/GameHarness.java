import javax.microedition.lcdui.Canvas;

/**
 * Starts the MIDlet GloftWAMP once per test JVM in MicroEmulator's headless host (the game's
 * classes on the system class loader, so a test reads the same statics), then stops the game's
 * own loop thread so that a test steps the frames itself: same frame code, no timing races.
 */
public class GameHarness {

    /**
     * Set before the start, so the one-time branch runs once per JVM even if a later step throws.
     */
    static boolean started;
    /** More host arguments, e.g. {"--rms", "file"} to keep the record stores on disk. */
    static String[] hostArgs = {};

    /** Starts the program and runs frames until the city map (state 6) shows. */
    static synchronized void startToCity() {
        if (!started) {
            started = true;
            String[] args = {"--usesystemclassloader", "--resizableDevice", "320", "240",
                "--propertiesjad", "GloftWAMP.jad", "GloftWAMP"};
            // hostArgs first, the fixed arguments after, with the MIDlet name last.
            String[] all = new String[hostArgs.length + args.length];
            System.arraycopy(hostArgs, 0, all, 0, hostArgs.length);
            System.arraycopy(args, 0, all, hostArgs.length, args.length);
            org.microemu.app.Headless.main(all);
            // Up to 20 s, polled every 20 ms, for the game to initialise on the host's threads.
            long end = System.currentTimeMillis() + 20000;
            while (!(GameState.initialized && GloftWAMP.gameApp != null)) {
                if (System.currentTimeMillis() > end) {
                    throw new IllegalStateException("GloftWAMP did not start");
                }
                sleep(20);
            }
            // Stopped before any frame is stepped, so only frames() runs them from here.
            stopLoop();
            runUntil(6, 20000);
            callInWalkers();
        }
        // Every later call runs up to 20000 frames to get back to the city map.
        runUntil(6, 20000);
    }

    /**
     * Takes the walkers off the map and sends the flyover out of the way for an hour: they move
     * about and take taps meant for the map and its bars. A test that wants walkers sends them
     * out again with GameActions.spawnInitialUnits.
     */
    static void callInWalkers() {
        for (int i = 0; i < GameState.units.size(); i++) {
            BattleUnit u = (BattleUnit) GameState.units.elementAt(i);
            if (u.kind == 5) {
                u.posX = -10000;
                u.posY = -10000;
                u.setState(9);
                // 3600000 ms is the hour.
                u.setCountdown(3600000);
            }
        }
        // The spawned list names which units to take out, so it is cleared only after.
        for (int i = 0; i < GameState.spawnedUnits.size(); i++) {
            GameState.units.removeElement(GameState.spawnedUnits.elementAt(i));
        }
        GameState.spawnedUnits.removeAllElements();
        // with the tiles they held (flag 1)
        for (int x = 0; x < GameState.mapWidth; x++) {
            for (int y = 0; y < GameState.mapHeight; y++) {
                GameState.tiles[x][y].setFlag(1, false);
            }
        }
    }

    /** Ends the game's loop thread; frames then run only through frames(). */
    static void stopLoop() {
        // Under frameLock, the lock each stepped frame holds, so the flag never changes mid-frame.
        synchronized (GameState.frameLock) {
            GameState.loopRunning = false;
            GameState.loopGeneration++;
        }
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            // Stopped again before each frame, since a pause and resume may have started a loop in
            // between.
            stopLoop();
            synchronized (GameState.frameLock) {
                GloftWAMP.gameApp.frame();
            }
            // no frame cap: a short pause keeps the game's clock moving without the cap's wait
            sleep(2);
        }
    }

    /** Runs frames until the state is reached; fails after max frames. */
    static void runUntil(int state, int max) {
        // max counts frames, not time.
        for (int i = 0; i < max && GameState.state != state; i++) {
            frames(1);
        }
        if (GameState.state != state) {
            throw new AssertionError("state " + GameState.state + " reached, not " + state);
        }
    }

    /** A key press and release as the device sends them, a frame after each. */
    static void key(int keyCode) {
        GloftWAMP.gameApp.keyPressed(keyCode);
        frames(1);
        GloftWAMP.gameApp.keyReleased(keyCode);
        frames(1);
    }

    static void gameKey(int gameAction) {
        // getKeyCode turns the game action into the device key code the game then reads.
        key(GloftWAMP.gameApp.getKeyCode(gameAction));
    }

    /** A tap: pointer down, a frame, pointer up, a frame. */
    static void tap(int x, int y) {
        GloftWAMP.gameApp.pointerPressed(x, y);
        frames(1);
        GloftWAMP.gameApp.pointerReleased(x, y);
        frames(1);
    }

    /** A drag: pointer down at px, py, a frame, moved by dx, dy, a frame, up there, two frames. */
    static void drag(int px, int py, int dx, int dy) {
        GloftWAMP.gameApp.pointerPressed(px, py);
        frames(1);
        GloftWAMP.gameApp.pointerDragged(px + dx, py + dy);
        frames(1);
        GloftWAMP.gameApp.pointerReleased(px + dx, py + dy);
        frames(2);
    }

    static final int FIRE = Canvas.FIRE;

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Rethrown unchecked so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }
}
