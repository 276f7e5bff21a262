/**
 * The name under which MenuController, ShopMenu and BattleUnit reach the core: every member is
 * GameState's own static, inherited, so both names share one variable; except shopItems: the
 * shop's item list (Game.shopItems) is not the unit list's, which leaving that list drops.
 */
public class Game extends GameState {
    static ObjectList shopItems = new ObjectList();

    private Game() {
        super(null, null);
    }
}
