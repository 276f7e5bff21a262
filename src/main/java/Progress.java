/**
 * Owned counts, statistics and achievements, experience and level, and the option a panel
 * activated, for the shop.
 */
public class Progress {

    /** How many of the item's type the player owns (kind-1 units: troops in the stock). */
    static int countOwned(BattleUnit item) {
        int n;
        switch (item.kind) {
            case 1:
                // Troop counts return here, before the clamp below.
                return GameState.ownedCount(item.getKind());
            case 2:
                n = GameMenuScreen.readItemCounter(item);
                break;
            case 7:
                n = GameMenuScreen.getSpecialCounter(item);
                break;
            case 8:
                n = GameMenuScreen.readItemCounterBase(item);
                break;
            case 9:
                n = GameMenuScreen.readItemCounterOther(item);
                break;
            default:
                n = 0;
                break;
        }
        // A stored counter below zero reads as 0; unknown kinds always count 0.
        return Platform.max(0, n);
    }

    /** Adds count items of the item's type to the stored counts (kind-1 units as troops). */
    static void addOwned(BattleUnit item, int count) {
        switch (item.kind) {
            case 1:
                // Troops are added one unit at a time; a count of zero or less adds none, and
                // unknown kinds add nothing.
                for (int i = 0; i < count; i++) {
                    GameState.addUnit(item, false);
                }
                break;
            case 2:
                GameMenuScreen.addBuilding(item, count);
                break;
            case 7:
                GameMenuScreen.storeEquipment(item, count);
                break;
            case 8:
                GameMenuScreen.addItem(item, count);
                break;
            case 9:
                GameMenuScreen.addUnit(item, count);
                break;
            default:
                break;
        }
    }

    /** An upgrade is bought once: owning it makes it maxed. */
    static boolean isMaxed(BattleUnit item) {
        return countOwned(item) > 0;
    }

    /** The storage (state 28) list of a tab: the tab's items the player owns. */
    static void prepareTab(int type) {
        ShopMenu.filterItemList(type);
        // The walk runs backwards so removing an element never skips the one after it.
        for (int i = Game.shopItems.size() - 1; i >= 0; i--) {
            if (countOwned((BattleUnit) Game.shopItems.elementAt(i)) == 0) {
                Game.shopItems.removeElementAt(i);
            }
        }
    }

    /** Rebuilds the list of the upgrade screen after its counts changed. */
    static void refreshState(int state) {
        ShopMenu.populateItemList(state, Game.currentTab);
    }

    static void addStat(int id, int n) {
        MenuScreen.addToCounter(id, n);
    }

    static void checkAchievement(int id) {
        MenuScreen.unlockAvailableSlots(id);
    }

    /** Shop statistic field id (1 coins spent, 8 units bought, 10 upgrades bought). */
    static void addCounter(int id, int n) {
        MenuScreen.addToCounterField(id, n);
    }

    static void addExperience(int xp) {
        MenuScreen.advanceDay(xp);
    }

    static int experience() {
        return GameActions.getPoints();
    }

    /** Experience needed to reach level (levels count from 1). */
    static int levelStart(int level) {
        int[][] t = GameState.levelTable;
        // Levels 1 and below start at 0 experience.
        if (level <= 1) {
            return 0;
        }
        // A level past the table uses its last row: with 10 rows, level 15 reads row index 9.
        return (t[Platform.min(t.length, level) - 1][1] ^ 0xFFFFFFEF);
    }

    /** The level an experience total reaches. */
    static int levelFor(int xp) {
        int level = 1;
        // The result never exceeds the row count of the level table; experience below
        // levelStart(2) gives level 1.
        while (level < GameState.levelTable.length && xp >= levelStart(level + 1)) {
            level++;
        }
        return level;
    }

    /** The element of panel activated this frame, or -1. */
    static int selectedOption(int panel) {
        return MenuScreen.getPendingSelection(panel);
    }
}
