/**
 * The player's balances as the shop sees them, all kept in the main save buffer (through
 * GameActions): coins, gems, materials, tokens, the two producer yields, level.
 */
public class Player {

    /**
     * Every reading goes straight to GameActions, so a value changed by one of the add methods
     * shows up on the next call.
     */
    static int level() {
        return GameActions.getLevelCount();
    }

    static int coins() {
        return GameActions.getSlot11();
    }

    static int gems() {
        return GameActions.getSlot40();
    }

    static int materials() {
        return GameActions.getSlot28();
    }

    static int tokens() {
        return GameActions.getStorageUsed();
    }

    /** Adds coins (a negative amount charges them). */
    static void addCoins(int amount) {
        GameActions.addCoins(amount);
    }

    /** Adds gems (a negative amount charges them). */
    static void addGems(int amount) {
        GameActions.addGems(amount);
    }

    /** Materials produced by the item's tool (the same pair BattleUnit's bonus uses). */
    static void addPoints(int amount) {
        // addSlot28 pairs with the getSlot28 read in materials().
        GameActions.addSlot28(amount);
    }

    static void addCapacity(int amount) {
        GameActions.addMaterial(amount);
    }

    /** Worker slots of the item's tool. */
    static void addSlots(int amount) {
        GameActions.addCapacity(amount);
    }

    static void addPrimaryYield(int amount) {
        GameActions.addCurrencyA(amount);
    }

    static void addSecondaryYield(int amount) {
        GameActions.addOtherCount(amount);
    }

    /** A producer with a first yield (stat 28) uses it; otherwise its second yield (stat 29). */
    static boolean usesPrimaryYield(BattleUnit item) {
        // Only a stat 28 above zero picks the first yield; 0 or below falls to stat 29.
        return item.get(28) > 0;
    }
}
