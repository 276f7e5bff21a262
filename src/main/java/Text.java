/**
 * Texts and small counts for the shop.
 */
public class Text {

    /** The text with id id from the text pack. */
    static String get(int id) {
        return BuildController.getText(id);
    }

    /** How many kind-2 buildings of type (stat 6) stand on the map. */
    static int countOf(int type) {
        int n = 0;
        for (int i = 0; i < GameState.units.size(); i++) {
            BattleUnit u = (BattleUnit) GameState.units.elementAt(i);
            // Null entries are skipped, and only kind-2 units are counted, whatever their stat 6.
            if (u != null && u.kind == 2 && u.getStat(6) == type) {
                n++;
            }
        }
        return n;
    }

    /** Moves the list cursor to row index (-1 leaves no row focused). */
    static void resetCursor(int index) {
        // No range check is made against the list on view.
        SceneEngine.focusIndex = index;
    }
}
