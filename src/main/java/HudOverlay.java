/**
 * What SceneHelper.renderFrame draws over the map view after the units: the building popup over
 * its unit and, while the map is drawn from its cached layer, the HUD panel that then stands in
 * for the GUI scene.
 */
public class HudOverlay {
    /** Scene drawn over the map in layer-render mode, -1 for none. */
    static int panel = -1;

    static void showPanel(int scene) {
        panel = scene;
    }

    /** Drops the panel, as when the selection on the map is cleared. */
    static void reset() {
        panel = -1;
    }

    /**
     * The open building popup (scene popupId, placed over its unit by SceneHelper.updatePopup),
     * unless it is open as a GUI scene, which SceneHelper.drawAll draws.
     */
    static void drawTooltips() {
        // popupId -1 means no popup. A closing popup is skipped, and so is one open as a GUI
        // scene, so it is never drawn twice in a frame.
        if (GameState.popupId != -1 && GameState.popupShown && !GameState.popupClosing
                && !SceneHelper.isVisible(GameState.popupId)) {
            SceneEngine.drawScene(Platform.currentGraphics, GameState.popupId, 0, 0);
        }
    }

    static void drawMessages() {
        // -1 means no panel was shown since the last reset.
        if (panel != -1) {
            SceneEngine.drawScene(Platform.currentGraphics, panel, 0, 0);
        }
    }
}
