/**
 * Item data the shop lists need: price and currency, stored counts, "new" marks, and the
 * highlight that points at a row of the list.
 */
public class Inventory {

    /** The list row the highlight points at (-1 none). */
    static int target = -1;

    /** Price of an item in its currency; premium picks the alternate price columns. */
    static int price(BattleUnit item, boolean premium, boolean discounted) {
        return GameMenuScreen.getAdjustedValue(item, premium, discounted);
    }

    /** Currency of the price: 0 coins, 1 gems, 4 none to report. */
    static int currency(BattleUnit item, boolean premium) {
        return GameMenuScreen.computeMenuType(item, premium);
    }

    static String describe(BattleUnit item) {
        return GameMenuScreen.describeItemEffect(item);
    }

    /** What selling one stored item gives back: half its full price. */
    static int sellValue(BattleUnit item) {
        // Integer division rounds down: price 15 sells for 7, and price 1 sells for 0.
        return price(item, false, false) / 2;
    }

    static int availableUnits(BattleUnit item) {
        return Progress.countOwned(item);
    }

    static int availableBuildings(BattleUnit item) {
        return Progress.countOwned(item);
    }

    static int availableAnimals(BattleUnit item) {
        return Progress.countOwned(item);
    }

    static int availableItems(BattleUnit item) {
        return Progress.countOwned(item);
    }

    static int availableExtras(BattleUnit item) {
        return Progress.countOwned(item);
    }

    /** A building type the player has not looked at in the shop yet. */
    static boolean isNew(BattleUnit item) {
        // Only kind 2 can be new; every other kind always reports false.
        return item.kind == 2 && GameMenuScreen.hasMenuFlag(item);
    }

    /** Evolution stage of a unit type (stat 34, 1 for the first). */
    static int stage(BattleUnit item) {
        return GameMenuScreen.getLevelOf(item);
    }

    /** True when the item's type id is in ids. */
    static boolean isListed(BattleUnit item, short[] ids) {
        int type = typeId(item);
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == type) {
                return true;
            }
        }
        return false;
    }

    /** Type id of an item: the stat that tells the types of its kind apart. */
    static int typeId(BattleUnit item) {
        // sameType and isListed depend on this kind-to-stat mapping; a new kind falls back to stat
        // 0.
        switch (item.kind) {
            case 2:
                return item.getStat(6);
            case 7:
                return item.getStat(32);
            case 8:
                return item.getStat(37);
            case 9:
                return item.getStat(39);
            default:
                return item.getStat(0);
        }
    }

    /** Same kind and same type id. */
    static boolean sameType(BattleUnit a, BattleUnit b) {
        // The kinds must match because type ids of different kinds come from different stats and
        // can be equal.
        return a.kind == b.kind && typeId(a) == typeId(b);
    }

    /** Clears the "new" mark of every listed item whose kind is in kinds. */
    static void markItems(ObjectList items, int[] kinds) {
        for (int i = 0; i < items.size(); i++) {
            BattleUnit item = (BattleUnit) items.elementAt(i);
            for (int k = 0; k < kinds.length; k++) {
                if (item.kind == kinds[k] && isNew(item)) {
                    // The flag is keyed by stat 6, which is the kind-2 type id. Since isNew holds
                    // only for kind 2, this stays in step with typeId.
                    GameHelper.setFlag(GameState.selectionBase, item.getStat(6), false);
                }
            }
        }
    }

    /** Points the highlight at row (-1 removes it). */
    static void setTarget(int row) {
        target = row;
        // Both fields are kept equal; SceneEngine reads focusIndex2 when it draws.
        SceneEngine.focusIndex2 = row;
    }

    /** Points the highlight at the first new item of the list. */
    static void showArrow() {
        int row = -1;
        // The loop stops at the first new item. With none, row stays -1 and the highlight is
        // removed.
        for (int i = 0; i < Game.shopItems.size() && row == -1; i++) {
            if (isNew((BattleUnit) Game.shopItems.elementAt(i))) {
                row = i;
            }
        }
        setTarget(row);
    }

    /** Keeps the highlight on its row while the list is redrawn. */
    static void updateArrow() {
        // A row at or past the current row count no longer exists after the list shrank. The
        // target is dropped for good, not kept for when the list grows again.
        if (target >= SceneEngine.textCount) {
            target = -1;
        }
        SceneEngine.focusIndex2 = target;
    }

    static void hideArrow() {
        setTarget(-1);
    }

    static void reset() {
        // Only target is cleared here; SceneEngine.focusIndex2 keeps its row until the next
        // updateArrow or setTarget.
        target = -1;
    }
}
