/**
 * Input of the shop's item list: keys move the focused row and keep it in view, a touch focuses
 * the row under it. The focused row is the one ShopMenu acts on (Gui.tappedIndex) when confirm
 * is pressed or the touch is released on it. Up on the first row hands the focus back to the
 * tabs.
 */
public class Popup {

    /** After a tab change: the list takes the focus on its first row, or the tabs keep it. */
    static void refresh() {
        boolean rows = SceneEngine.textCount > 0;
        Game.tabFocus = !rows;
        SceneEngine.focusIndex = rows ? 0 : -1;
        SceneEngine.clipX = 0;
        // Cleared so ShopMenu cannot act on a row of the previous tab.
        Gui.tappedIndex = -1;
        Gui.tappedElement = -1;
        Gui.tappedOption = -1;
    }

    /** Per frame while the shop is open. */
    static void update() {
        if (SceneEngine.gridSceneId == -1) {
            return;
        }
        int count = SceneEngine.textCount;
        // a release off the rows (on a button or a tab), or one that ends a drag, acts on no row
        boolean offRows = false;
        // Pointer input wins, so keys are not read in a frame with any pointer activity.
        if (Platform.isPointerPressed() || Platform.isPointerDragged() || Platform.isPointerReleased()) {
            int row = rowAt(Platform.pointerX(), Platform.pointerY());
            if (row >= 0 && row < count) {
                Game.tabFocus = false;
                SceneEngine.focusIndex = row;
            }
            // A release on a row after a drag counts as off the rows, so scrolling never acts on a
            // row.
            offRows = Platform.isPointerReleased() && (row < 0 || row >= count || Platform.isDragging());
        } else if (!Game.tabFocus) {
            // Codes 1 and 8 move the focus up, 2 and 14 move it down; other keys are ignored.
            switch (Platform.keyCode()) {
                case 1:
                case 8:
                    if (SceneEngine.focusIndex > 0) {
                        SceneEngine.focusIndex--;
                    } else {
                        // Up from the first row goes back to the tab strip.
                        SceneEngine.focusIndex = -1;
                        Game.tabFocus = true;
                        // Dropped so the tab strip does not also handle this press.
                        Platform.clearKeys();
                    }
                    Effects.playSound(91);
                    break;
                case 2:
                case 14:
                    if (SceneEngine.focusIndex < count - 1) {
                        SceneEngine.focusIndex++;
                        Effects.playSound(91);
                    }
                    break;
                default:
                    break;
            }
            keepInView();
        }
        // The tapped row follows the focus every frame, and any focus outside 0..count-1 clears
        // it.
        if (offRows || Game.tabFocus || SceneEngine.focusIndex < 0
                || SceneEngine.focusIndex >= count) {
            Gui.tappedIndex = -1;
            Gui.tappedElement = -1;
            Gui.tappedOption = -1;
        } else {
            Gui.tappedIndex = SceneEngine.focusIndex;
            Gui.tappedElement = SceneEngine.gridSpriteId;
            Gui.tappedOption = 0;
        }
    }

    /** Row under the screen point, or -1 outside the list area. */
    static int rowAt(int x, int y) {
        // Both seeks load into posX/width/height, so the area is read before the cell record
        // replaces it.
        SceneEngine.seekRecord(SceneEngine.gridSceneId, SceneEngine.gridObjId);
        int ax = SceneEngine.posX;
        int ay = SceneEngine.posY;
        int aw = SceneEngine.width;
        int ah = SceneEngine.height;
        if (x < ax || x >= ax + aw || y < ay || y >= ay + ah) {
            return -1;
        }
        SceneEngine.seekRecord(SceneEngine.gridSpriteId, SceneEngine.gridFrameId);
        int cw = Platform.max(1, SceneEngine.width);
        int ch = Platform.max(1, SceneEngine.height);
        int cols = Platform.max(1, SceneEngine.gridCols);
        if (SceneEngine.gridVertical) {
            int line = (y - ay - SceneEngine.clipX) / ch;
            return line < 0 ? -1 : line * cols + Platform.min(cols - 1, (x - ax) / cw);
        }
        int line = (x - ax - SceneEngine.clipX) / cw;
        return line < 0 ? -1 : line * cols + Platform.min(cols - 1, (y - ay) / ch);
    }

    /** Scrolls the list so that the focused row is wholly inside the list area. */
    static void keepInView() {
        if (SceneEngine.focusIndex < 0) {
            return;
        }
        SceneEngine.seekRecord(SceneEngine.gridSceneId, SceneEngine.gridObjId);
        int area = SceneEngine.gridVertical ? SceneEngine.height : SceneEngine.width;
        SceneEngine.seekRecord(SceneEngine.gridSpriteId, SceneEngine.gridFrameId);
        int cell = Platform.max(1, SceneEngine.gridVertical ? SceneEngine.height : SceneEngine.width);
        int top = SceneEngine.focusIndex / Platform.max(1, SceneEngine.gridCols) * cell;
        if (top + SceneEngine.clipX < 0) {
            SceneEngine.clipX = -top;
        } else if (top + cell + SceneEngine.clipX > area) {
            SceneEngine.clipX = area - top - cell;
        }
        // Keeps clipX between scrollLimit and 0, even if that undoes the step above.
        SceneEngine.clipX = Platform.min(0, Platform.max(SceneEngine.scrollLimit, SceneEngine.clipX));
    }
}
