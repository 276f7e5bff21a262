/**
 * The shop's tab strip: tab types by position, and the mark on the current tab.
 */
public class Tabs {

    /** Type of the tab at position index (-1 outside the table). */
    static int typeAt(int index, byte[] types) {
        // A null table and any index outside it both give -1, so callers need no bounds check of
        // their own.
        if (types == null || index < 0 || index >= types.length) {
            return -1;
        }
        return types[index];
    }

    /** Position of the first tab of the given type (-1 when absent). */
    static int indexOf(int type, byte[] types) {
        if (types != null) {
            for (int i = 0; i < types.length; i++) {
                if (types[i] == type) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** Marks the tab at index and clears the others. */
    static void mark(int index, boolean[] marks) {
        // The caller's array itself becomes Game.tabMarks, which update then reads.
        Game.tabMarks = marks;
        // An index outside the array leaves every tab unmarked.
        for (int i = 0; i < marks.length; i++) {
            marks[i] = i == index;
        }
    }

    /** Draws the strip: the marked tab's button pressed, the others released. */
    static void update() {
        if (Game.tabTypes == null || Game.tabMarks == null) {
            return;
        }
        // When the two arrays differ in length, only the positions both cover are drawn.
        for (int i = 0; i < Game.tabTypes.length && i < Game.tabMarks.length; i++) {
            // A tab's element is tabFirstElement offset by the tab's type, not by its position.
            SceneEngine.handleFrame(Game.tabPanel, Game.tabFirstElement + Game.tabTypes[i], Game.tabMarks[i]);
        }
    }

    /** The tab table of a shop state (null for other states). */
    static byte[] forState(int state) {
        // Only these three shop states have a tab table; each takes its own table of ShopMenu.
        switch (state) {
            case 22:
                return ShopMenu.getTableBytes(0);
            case 41:
                return ShopMenu.getTableBytes(1);
            case 28:
                return ShopMenu.getTableBytes(2);
            default:
                return null;
        }
    }
}
