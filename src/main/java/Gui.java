/**
 * The shop's access to the scene engine: element setters by (panel, element), element reads
 * into the sel* fields, and the scrolling list (SceneEngine's grid) with its columns.
 */
public class Gui {

    /** Fields of the element last read by select. selResource is its sprite (or font). */
    static int selX;
    static int selY;
    static int selHeight;
    static int selColor;
    static int selResource;
    static int selFrame;
    static int selTextId;

    /** The list row the player picked (-1 none), its element and the option tapped in it. */
    static int tappedIndex = -1;
    static int tappedElement = -1;
    static int tappedOption = -1;

    /** Reads element el of panel into the sel* fields; selColor is its text scroll step. */
    static void select(int panel, int el) {
        // The seek must come first: the SceneEngine fields copied below describe only the record
        // last sought.
        SceneEngine.seekRecord(panel, el);
        selX = SceneEngine.posX;
        selY = SceneEngine.posY;
        selHeight = SceneEngine.height;
        // selColor gets the element's scroll step, not a colour; readers of selColor get that
        // step.
        selColor = SceneEngine.scrollStep;
        selResource = SceneEngine.spriteId;
        selFrame = SceneEngine.frameId;
        selTextId = SceneEngine.textId;
    }

    static void setVisible(int panel, int el, boolean visible) {
        SceneEngine.setVisible(panel, el, visible);
    }

    static void setRangeVisible(int panel, int from, int to, boolean visible) {
        SceneEngine.fillVisible(panel, from, to, visible);
    }

    static void setText(int panel, int el, String text) {
        SceneEngine.setText(panel, el, text);
    }

    static void setTextId(int panel, int el, int textId) {
        SceneEngine.setTextId(panel, el, textId);
    }

    static void setEnabled(int panel, int el, boolean enabled) {
        SceneEngine.setEnabled(panel, el, enabled);
    }

    /** Shows frame state of element el (2: highlighted). */
    static void setState(int panel, int el, int state) {
        SceneEngine.setFrameId(panel, el, state);
    }

    static void setElementY(int panel, int el, int y) {
        SceneEngine.setPosY(panel, el, y);
    }

    /** Height of the scroll area el of panel. */
    static void setContentHeight(int panel, int el, int height) {
        SceneEngine.setHeight(panel, el, height);
    }

    /** Scrolls a whole panel vertically by y pixels. */
    static void scrollPanel(int panel, int y) {
        // Stores the same value that Layout.setScroll stores and Layout.getScroll reads back
        // through getHeight.
        SceneEngine.setHeightStored(panel, y);
    }

    static void alignElements(int panel, int[] els, int x) {
        SceneEngine.setAllX(panel, els, x);
    }

    /** Drops the list, its rows and its focus before another list is bound. */
    static void clearFocus() {
        SceneEngine.resetClip();
        // Zero rows also drops Inventory's highlight on its next updateArrow, which clears any
        // target at or past textCount.
        SceneEngine.textCount = 0;
        tappedIndex = -1;
        tappedElement = -1;
        tappedOption = -1;
    }

    /**
     * Binds a list drawn in area el of panel, one row scene rowPanel per item with focus marker
     * record marker; selectable holds one flag per row, cellRecord gives the row size.
     */
    static void bindList(int panel, int el, int rowPanel, int marker, short[] selectable, int cellRecord,
            boolean vertical, boolean loop) {
        SceneEngine.startClip(panel, el, rowPanel, marker, selectable, cellRecord, vertical, loop);
    }

    /** As bindList with every row selectable. */
    static void bindListUniform(int panel, int el, int rowPanel, int marker, int cellRecord, boolean vertical,
            boolean loop) {
        SceneEngine.addClipRect(panel, el, rowPanel, marker, cellRecord, vertical, loop);
    }

    /** One value per row for field field of row element el. */
    static void setShortColumn(int el, int field, short[] values) {
        SceneEngine.addTable(el, field, values);
    }

    /** One text per row for row element el. */
    static void setTextColumn(int el, int field, String[] texts) {
        SceneEngine.addTable(el, field, texts);
    }

    /** Focused list row (-1 none). */
    static void setSelection(int panel, int el, int row) {
        // panel and el are ignored: the focus is one SceneEngine field, so only the list bound
        // last has a focused row.
        SceneEngine.focusIndex = row;
    }

    /** List scroll offset (0 = top). */
    static void setScrollOffset(int panel, int el, int offset) {
        // Like setSelection, this ignores panel and el and sets the one clipX of the bound list.
        SceneEngine.clipX = offset;
    }

    static void setScrollSpeed(int panel, int el, int step) {
        SceneEngine.setScrollStep(panel, el, step);
    }

    /** Sprite that element el of the row shows (its frame comes from a column). */
    static void setListMode(int panel, int el, int sprite) {
        SceneEngine.setSpriteId(panel, el, sprite);
    }
}
