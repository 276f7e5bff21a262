import javax.microedition.lcdui.Graphics;

/**
 * MenuController's view of the GUI layouts ("/5" scenes): measures records and changes their
 * fields through SceneEngine. Scene origins serve as the scroll of a whole menu.
 */
public class Layout {

    /** Fields of the record read by the last measure. */
    static int posX;
    static int posY;
    static int width;
    static int height;
    static int spriteId;
    static int frameId;

    /** True while the focus has left the options list for the tab bar. */
    static boolean focusReleased;

    /** Reads record elem of menu into posX, posY, width, height, spriteId and frameId. */
    static void measure(int menu, int elem) {
        // Seek first: the SceneEngine fields read below belong to the record last sought.
        SceneEngine.seekRecord(menu, elem);
        posX = SceneEngine.posX;
        posY = SceneEngine.posY;
        width = SceneEngine.width;
        height = SceneEngine.height;
        spriteId = SceneEngine.spriteId;
        frameId = SceneEngine.frameId;
    }

    static boolean isVisible(int menu, int elem) {
        return SceneEngine.isVisible(menu, elem);
    }

    /** Shows or hides an element; hidden elements are skipped by the focus. */
    static void setEnabled(int menu, int elem, boolean on) {
        // This changes visibility through SceneEngine.setVisible, not SceneEngine.setEnabled.
        SceneEngine.setVisible(menu, elem, on);
    }

    /** Switches an element to its alternate ("checked") frame. */
    static void setChecked(int menu, int elem, boolean on) {
        SceneEngine.handleFrame(menu, elem, on);
    }

    static void setHitFlag(int menu, int elem, boolean on) {
        SceneEngine.setHitFlag(menu, elem, on);
    }

    static void setPosition(int menu, int elem, int x, int y) {
        SceneEngine.setPos(menu, elem, x, y);
    }

    static void setPosX(int menu, int elem, int x) {
        SceneEngine.setPosX(menu, elem, x);
    }

    /** Menu -1 (no help page open) has no records: the call does nothing. */
    static void setY(int menu, int elem, int y) {
        // Skipping menu -1 keeps help-page calls harmless while no page is open.
        if (menu != -1) {
            SceneEngine.setPosY(menu, elem, y);
        }
    }

    static void setText(int menu, int elem, int textId) {
        SceneEngine.setTextId(menu, elem, textId);
    }

    /** The menu's vertical scroll: the Y of its scene origin (0 for menu -1). */
    static int getScroll(int menu) {
        // getHeight reads back the origin Y that setScroll stores through setHeightStored.
        return menu == -1 ? 0 : SceneEngine.getHeight(menu);
    }

    static void setScroll(int menu, int value) {
        if (menu != -1) {
            // Same -1 guard as setY, so the scroll of a missing menu is neither stored nor read.
            SceneEngine.setHeightStored(menu, value);
        }
    }

    /**
     * Background and foreground draw the same way; only the layer the caller passes differs.
     */
    static void drawBackground(Graphics g, int layer, int x, int y) {
        SceneEngine.drawScene(g, layer, x, y);
    }

    static void drawForeground(Graphics g, int layer, int x, int y) {
        SceneEngine.drawScene(g, layer, x, y);
    }

    static void advanceAnimations(int layer, int delta) {
        SceneEngine.updateAnimSlots(layer, delta);
    }
}
