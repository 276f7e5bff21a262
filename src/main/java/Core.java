/**
 * Heartbeat of the online layer: while running, StateWatcher calls update() once a second, which
 * lets Services pick up the answer of its pending request. It stops once nothing is pending.
 */
class Core {
    static boolean running;

    /** Starts the heartbeat thread unless it runs already. */
    static void start() {
        if (running) {
            return;
        }
        running = true;
        new Thread(new StateWatcher()).start();
    }

    static void update() {
        Services.poll();
        if (!Services.isPaused()) {
            running = false;
        }
    }

    static void log(String s) {
        Platform.log(s);
    }

    static int fixedToInt(int fixed) {
        return Platform.fromFixed(fixed);
    }
}
