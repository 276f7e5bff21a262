/**
 * The name under which MenuController, ShopMenu and BattleUnit reach the core: every member is
 * GameState's own static, inherited, so both names share one variable.
 */
public class Game extends GameState {
    private Game() {
        super(null, null);
    }
}
