import java.util.Hashtable;

/**
 * Per unit type, how many units and items were acquired (shop, rewards) and how many were used
 * up in battle. The one record is GameState.unitRegistry.
 */
public class UnitRecords {

    private final Hashtable acquired = new Hashtable();
    private final Hashtable used = new Hashtable();

    /** Counts an acquired unit or item; only kinds 1, 7 and 9 are passed in. */
    void track(BattleUnit unit) {
        add(acquired, unit);
    }

    /** Counts a power-up used up in battle. */
    static void recordLoss(BattleUnit unit) {
        // Static: it writes into the one registry, so GameState.unitRegistry must be set before a
        // battle loss is counted.
        GameState.unitRegistry.add(GameState.unitRegistry.used, unit);
    }

    private void add(Hashtable table, BattleUnit unit) {
        // Kind and type share one key: kind 1, type 52 gives 1052. Two pairs stay apart only while
        // getKind() is under 1000.
        Integer key = new Integer(unit.kind * 1000 + unit.getKind());
        Integer n = (Integer) table.get(key);
        // The first count of a key stores 1.
        table.put(key, new Integer(n == null ? 1 : n.intValue() + 1));
    }
}
