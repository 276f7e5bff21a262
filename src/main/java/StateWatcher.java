/**
 * Calls Core.update about once a second while Core.running is true.
 */
class StateWatcher implements Runnable {
    public void run() {
        while (Core.running) {
            Core.update();
            try {
                Thread.sleep(1000L);
            } catch (Exception ex) {
            }
        }
    }
}
