/**
 * Boot loaders of the player's profile (state 4) and the battle result screen (state 16).
 */
public class ProfileData {

    /** The two sound toggles of the options screen are option bits 0 (music) and 1 (sounds). */
    static void loadSettings() {
        FlagStore.load();
        Game.soundOn = FlagStore.readBit(Game.flagBits, 0);
        Game.musicOn = FlagStore.readBit(Game.flagBits, 1);
    }

    /** Progress is part of the udt save that state 1 reads (GameHelper.loadSaveData). */
    static void loadProgress() {
    }

    /** The inventory is part of the udt save that state 1 reads. */
    static void loadInventory() {
    }

    /** Achievement counters are part of the udt save that state 1 reads. */
    static void loadAchievements() {
    }

    /**
     * Battle result (state 16), entered from BattleLogic when a battle ends (battleResult 0 win,
     * 1 loss). The back key leaves it (SceneController routes by nextMode).
     */
    static void handleScreen16(int msg) {
        switch (msg) {
            case 0:
                SoundPlayer.stopAll();
                Game.battleActive = false;
                break;
            case 3:
                // The last battle frame stays behind the result while the battle exists (the back
                // key tears it down a frame before the state changes).
                if (Game.bullets != null) {
                    BattleLogic.runPhase(3);
                }
                break;
        }
    }
}
