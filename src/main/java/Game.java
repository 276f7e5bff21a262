/**
 * The name under which MenuController, ShopMenu and BattleUnit reach the core: every member is
 * GameState's own static, inherited, so both names share one variable; except shopItems: the
 * shop's item list (Game.shopItems) is not the unit list's, which leaving that list drops; and
 * musicOn: the options' sound-effects toggle (Game.musicOn) is not the flag SceneController sets
 * as the in-game menu shows or hides (GameState.musicOn).
 */
public class Game extends GameState {
    static ObjectList shopItems = new ObjectList();
    static boolean musicOn = true;

    private Game() {
        super(null, null);
    }
}
