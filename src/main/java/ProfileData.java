/**
 * Boot loaders of the player's profile (state 4) and the battle result screen (state 16).
 */
public class ProfileData {

    /** The two sound toggles of the options screen are option bits 0 (music) and 1 (sounds). */
    static void loadSettings() {
        // The stored flags are loaded before either bit is read.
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
     * 1 loss). A win pays its loot (a played battle paid it when the last enemy fell, a quick one
     * gets it here); a won stage of a mission is recorded, its rewards (MissionMenu.collectRewards)
     * join the stock, and a dialog shows the rating, the XP, the coins and the rewards until the
     * result is left. The back key leaves it (SceneController routes by nextMode).
     */
    static void handleScreen16(int msg) {
        switch (msg) {
            case 0:
                SoundPlayer.stopAll();
                Game.battleActive = false;
                // Only a win (battleResult 0) gets the effects, and only a won stage of mission
                // type 1 is recorded and rewarded.
                if (Game.battleResult == 0) {
                    BattleLogic.spawnBattleEffects(Game.target);
                    if (Game.missionType == 1) {
                        showStageWon();
                    }
                }
                break;
            case 1:
                Game.closeDialog(false);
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

    /** A won stage of a mission: recorded, its rewards credited, the result shown. */
    static void showStageWon() {
        // The stage is submitted before its rewards are collected, and both happen before the
        // dialog text is built.
        MissionMenu.submitMission(Game.currentLevel, Game.currentSubLevel);
        MissionMenu.collectRewards(Game.currentLevel, Game.currentSubLevel);
        // Text lines in order: rating, expA, expB followed by text 358, then one name per reward
        // (two rewards give five lines).
        StringBuffer text = new StringBuffer(MissionMenu.scoreToLevel(String.valueOf(Game.earnedScore)));
        text.append('\n').append(Game.formatText(2305, String.valueOf(Game.expA)));
        text.append('\n').append(Game.formatText(2305, String.valueOf(Game.expB))).append(' ').append(BuildController.getText(358));
        for (int i = 0; i < Game.pendingRewards.size(); i++) {
            BattleUnit reward = (BattleUnit) Game.pendingRewards.elementAt(i);
            // Each reward is credited at its own stat tier before the dialog opens, so the stock
            // already holds it when the result shows.
            Game.collectItem(reward, reward.getStatTier());
            text.append('\n').append(reward.getName());
        }
        Game.showDialog(21, text.toString(), 2678, -1, false);
    }
}
