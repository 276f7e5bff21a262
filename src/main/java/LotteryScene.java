/*
 * Runs a three-tier prize lottery, a daily prize track, a bonus prize track and the quest screen,
 * with all state held in static GameState fields. For each tier (0, 1, 2) a table of slotCount
 * prize rows is built from that tier's pool and saved, and the draw menu shows the top prize of
 * each tier next to a decoy. A draw opens a run: each spin is rolled up front and then played out
 * as a short staged battle, and a win moves spinLevel one slot along the track. After a spin the
 * player either pays spinCosts to spin again or takes the prize held so far through performDraw,
 * which also advances the daily track at most once per 86400 seconds. lotteryProgress[tier] is -1
 * while a tier has no open run and otherwise holds the level to resume; buildSaveData and
 * readSaveData persist it, together with the prize tables, in one record. The quest screen turns a
 * quest's task row into GameState.scriptCommands through runScript and buildCommand, or it pays to
 * skip the task.
 */
import javax.microedition.rms.RecordStoreException;

public class LotteryScene {

    /**
     * Fills both per-tier lookup tables, each indexed as [lotteryType][spinLevel];
     * handleStateEvent and handleDrawEvent call it before any prize table or cost is read.
     */
    static void initTables() {
        initPrizeTables();

        // Win thresholds in percent: startSpin counts a spin as won when Platform.random(0, 100)
        // is at or above the entry, so a higher entry makes a win less likely. For example, tier 0
        // at level 3 needs a roll of 50 or more.
        GameState.spinChances = new short[][]
        {
            { 0, 20, 35, 50, 60, 70, 80, 100 },
            { 0, 15, 30, 45, 60, 70, 80, 100 },
            { 0, 15, 30, 45, 60, 70, 80, 100 }
        };

        // The price of another spin for each tier and level, read by showPrizeResult for its label
        // and by lottery phase 4 when the player pays; its values depend on whether the game runs
        // on gems.
        GameState.spinCosts = buildChanceTables();
    }

    /**
     * Returns true only when every entry in pendingUnits reports isComplete, so an empty list also
     * gives true; runScript task type 31 uses this to decide whether to reset the quest units.
     */
    static boolean allItemsFinished() {
        for (int i = 0; i < GameState.pendingUnits.size(); i++) {
            BattleUnit unit = (BattleUnit) GameState.pendingUnits.elementAt(i);
            if (unit.isComplete() == false) {
                return false;
            }

        }
        return true;
    }

    /**
     * Builds the icon tables that pair with the prize pools. copyPrizeWithIcon takes an icon by
     * the row's position in its pool, so an icon table needs an entry for every row of the pool it
     * serves.
     */
    static void initPrizeTables() {

        // Allocates prizeTableCount rows, and rows 0 to 2 are filled here, one per lottery tier;
        // handleStateEvent logs each tier pool's length next to the matching row's length.
        GameState.prizeIconTables = new short[GameState.prizeTableCount][];

        GameState.prizeIconTables[0] = new short[]
        {
            74, 74, 97, 97, 74, 74, 74, 15, 87, 147, 96, 97, 97, 74, 74, 74, 15, 82, 97, 137, 95, 84,
            131, 97, 74, 74, 74, 15, 97, 82, 151, 97, 79, 136, 141, 138, 74, 74, 74, 97, 80, 151, 96, 97, 83, 139,
            74, 74, 97, 97, 81, 142, 134, 86, 131, 74, 74, 97, 97, 89, 85, 90, 74, 88, 135, 94, 81, 91, 140, 92
        };

        GameState.prizeIconTables[1] = new short[]
        {
            74, 74, 97, 97, 74, 74, 74, 97, 87, 80, 97, 96, 74, 74, 74, 74, 15, 82, 97, 137, 95, 97,
            84, 131, 74, 74, 74, 74, 15, 97, 82, 151, 97, 79, 136, 141, 138, 74, 74, 74, 74, 97, 80, 151, 150, 97,
            83, 139, 74, 74, 74, 97, 81, 97, 142, 134, 86, 131, 74, 74, 74, 89, 85, 90, 97, 97, 94, 74, 74, 88, 135,
            81, 138, 91, 140, 93, 149, 94
        };

        GameState.prizeIconTables[2] = new short[]
        {
            74, 74, 97, 97, 74, 74, 97, 97, 87, 147, 96, 74, 74, 74, 82, 97, 137, 95, 97, 74, 74, 74,
            74, 74, 97, 97, 82, 151, 79, 136, 141, 138, 84, 131, 74, 74, 74, 74, 74, 97, 80, 151, 139, 97, 83, 74,
            74, 97, 97, 81, 150, 142, 134, 131, 86, 74, 74, 97, 94, 97, 89, 85, 90, 74, 88, 135, 81, 138, 91, 148,
            90, 133, 91
        };


        // Icons for the daily pool, passed to pickWeighted when performDraw draws the next daily
        // prize.
        GameState.dailyPrizeIcons = new short[] {
            15, 15, 15, 15, 15, 15, 9, 9, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 9, 9, 9, 9,
            15, 15, 15, 15, 9, 9, 9, 9, 9, 9, 15, 15, 15, 15, 15, 15, 9, 9, 9
        };

        // Icons for the bonus pool, passed to pickWeighted by rollBonusPrizes.
        GameState.bonusPrizeIcons = new short[] {
            97, 97, 87, 97, 82, 15, 15, 15, 15, 15, 15, 15, 15, 15, 9, 9, 39, 40, 15, 15, 15, 15, 15, 97,
            82, 79, 9, 9, 74, 74, 47, 59, 15, 15, 15, 74, 74, 96, 95, 9, 9, 9, 42, 42, 97, 97, 87, 82, 82, 79, 74,
            74, 74, 74, 74, 74, 74, 74, 9, 9, 9, 26, 22, 46, 34, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 97, 97,
            84, 83, 131, 74, 74, 74, 74, 74, 74, 74, 74, 74, 74, 74, 74, 74, 74, 9, 9, 9, 74, 74, 74, 74, 74, 74,
            74, 74, 74
        };
    }

    /**
     * Serializes the lottery state in a fixed order: the progress bytes, the three tier grids, the
     * daily index and the daily grid. readSaveData reads the fields back in exactly this order, so
     * the two methods must change together.
     */
    static byte[] buildSaveData() {
        // saveLocked is set by beginSave and cleared by commit; while it is set the result is
        // null, and saveLotteryData then writes nothing.
        if (GameState.saveLocked) {
            return null;
        }
        int nsize = 0;

        byte[] m_nDailyGatchaGems;

        // Reserves the byte count for each field: a byte array costs its length plus 2, and an int
        // grid costs rows × (columns + 2) × 4 + 2, or just 2 when it is null. For example, 8 rows
        // of 6 ints need 8 × 8 × 4 + 2 = 258 bytes. The tier grids take their column count from
        // row 0, so all of their rows must have the same length.
        nsize += GameState.lotteryProgress.length + 2

                + (GameState.basicPrizes == null ? 2 : (GameState.basicPrizes.length * (GameState.basicPrizes[0].length + 2) * 4 + 2))
                + (GameState.standardPrizes == null ? 2 : (GameState.standardPrizes.length * (GameState.standardPrizes[0].length + 2) * 4 + 2))
                + (GameState.premiumPrizes == null ? 2 : (GameState.premiumPrizes.length * (GameState.premiumPrizes[0].length + 2) * 4 + 2));

        // The daily index is wrapped in a one-byte array so that it uses the same byte-array
        // format as lotteryProgress; readSaveData takes element 0 back out, and -1 fits in a byte.
        m_nDailyGatchaGems = new byte[]{GameState.dailyPrizeIndex};
        nsize += m_nDailyGatchaGems.length + 2;

        // The daily rows stay null until drawn, so a full prize row is counted for each.
        nsize += (GameState.dailyPrizes == null ? 2 : (GameState.dailyPrizes.length * (GameState.prizeFieldCount + 2) * 4 + 2));

        byte[] lotteryData = new byte[nsize];

        // The writes that follow go into lotteryData, which is the array returned. clearBuffer
        // runs after the last write so SaveData holds no buffer once this returns.
        SaveData.loadFromBytes(lotteryData);
        SaveData.writeBytes(GameState.lotteryProgress);
        SaveData.writeIntGrid(GameState.basicPrizes);
        SaveData.writeIntGrid(GameState.standardPrizes);
        SaveData.writeIntGrid(GameState.premiumPrizes);
        SaveData.writeBytes(m_nDailyGatchaGems);
        SaveData.writeIntGrid(GameState.dailyPrizes);
        SaveData.clearBuffer();
        return lotteryData;
    }

    /**
     * Maps the state ids 22, 28 and 41 to the indices 0, 1 and 2; any other id gives -1.
     */
    static int mapStateToIndex(int state) {
        switch (state) {
            case 22: {
                return 0;
            }
            case 41: {
                return 2;
            }
            case 28: {
                return 1;
            }
        }
        return -1;
    }

    /**
     * Sets the counter frame shown on each choice element: the element at slot position i is
     * choiceElementBase + slotOrder[i], and only the chosen position shows its counter plus one.
     * For example, with choice 1, slotOrder[1] = 4 and choiceCounters[4] = 2, element base + 4
     * shows frame 3 and all the others show their counters unchanged.
     */
    public static void applyPrizeCounts(int choice, byte[] choiceCounters) {

        for (int i = 0; i < GameState.slotOrder.length; i++) {
            byte index = GameState.slotOrder[i];
            if (i == choice) {
                SceneEngine.setFrameId(GameState.choiceScene, GameState.choiceElementBase + index, choiceCounters[index] + 1);
            } else {
                SceneEngine.setFrameId(GameState.choiceScene, GameState.choiceElementBase + index, choiceCounters[index]);
            }
        }
    }

    /**
     * Called from step 4 of updateSpin once both armies are idle, with the outcome that startSpin
     * rolled. A hit moves the track markers from spinLevel to spinLevel + 1 and names the next
     * slot's prize. Whatever the outcome, it moves the run to phase 3, where handleEnterState
     * either advances or shows the result.
     */
    static void showSpinResult(boolean hit) {
        if (hit && GameState.spinLevel <= GameState.slotCount) {
            // At level 0 there is no earlier slot to animate. From level 1 on, slot spinLevel - 1
            // plays animation 1 once, and phase 3 waits for that animation before it moves on.
            if (GameState.spinLevel != 0) {
                SoundPlayer.playSound(79);

                SceneEngine.setAnimation(44, 41 + GameState.spinLevel - 1, 1);
                SceneEngine.setAnimLoop(44, 41 + GameState.spinLevel - 1, 1);
            }

            // The four visibility flips move the markers: the marker for the current level is
            // shown, and the markers for the next level are swapped.
            SceneEngine.fillVisible(44, 9 + GameState.spinLevel, true);
            SceneEngine.fillVisible(44, 25 + GameState.spinLevel, false);
            SceneEngine.fillVisible(44, 17 + GameState.spinLevel + 1, false);
            SceneEngine.fillVisible(44, 25 + GameState.spinLevel + 1, true);
            // Only a slot that exists past the current one gets its prize name written to the
            // label.
            if (GameState.spinLevel + 1 < GameState.slotCount) {

                // getPrizeItem only knows prize types 1, 7 and 8; for any other type it returns
                // null, and only the raw id and type are logged.
                BattleUnit item = getPrizeItem(GameState.spinLevel + 1);

                if (item == null) {
                    Platform.log("Prize: " + GameState.currentPrizes[GameState.spinLevel + 1][GameState.prizeIdField] + " " + "PrizeType: " + GameState.currentPrizes[GameState.spinLevel + 1][GameState.prizeTypeField]);
                } else {
                    Platform.log("Prize: " + BuildController.getText(item.nameId));
                    SceneEngine.setText(44, 51, BuildController.getText(item.nameId));
                }

            }
        }

        // The enemy list is emptied on every outcome, so the populateEnemies call in the next
        // startSpin starts from an empty army.
        GameState.enemyUnits.removeAllElements();
        GameState.lotteryPhase = 3;
        SceneEngine.fillVisible(43, 19, false);
        SceneEngine.fillVisible(43, 28, false);

    }



    /**
     * Moves the highlight sprite to the choice element whose slot position equals selectedChoice.
     * seekRecord loads that element's position into SceneEngine.posX, and choiceOffsetX is
     * subtracted from it. Only the first match is used; updateChoices runs even when no position
     * matches.
     */
    static void highlightSelectedSlot() {
        for (int i = 0; i < GameState.slotOrder.length; i++) {
            byte index = GameState.slotOrder[i];
            if (i == GameState.selectedChoice) {
                SceneEngine.seekRecord(GameState.choiceScene, GameState.choiceElementBase + index);
                int nPosX = SceneEngine.posX - GameState.choiceOffsetX;

                SceneEngine.setPosX(GameState.highlightScene, GameState.highlightElement, nPosX);
                SceneEngine.setFrameId(GameState.highlightScene, GameState.highlightElement, 3);
                break;
           }
        }
        GameState.updateChoices();
    }

    /**
     * Opens result scene 45 for the prize the run holds so far and puts the lottery in phase 4.
     * There the player either takes the prize or pays spinCosts to spin again, unless the track is
     * already at its last slot.
     */
    static void showPrizeResult() {
        SoundPlayer.stopAll();

        // playJingle is set when a spin starts and cleared when the player cannot afford another
        // spin, so a re-entry after a failed purchase opens the result without the music.
        if(GameState.playJingle)
            SoundPlayer.playMusic(17);

        SceneEngine.fillVisible(43, 17, false);
        SceneEngine.fillVisible(43, 18, false);

        // spinLevel has already moved past the slot that was won, so the prize held is the one at
        // spinLevel - 1. For example, after the third slot is won, spinLevel is 3 and slot 2 is
        // shown.
        int nSlot = GameState.spinLevel-1;
        GameState.setSceneState(45, 2);

        BattleUnit battleUnit = getPrizeItem(nSlot);

        if (battleUnit != null) {
            Platform.log(BuildController.getText(battleUnit.nameId));

            SceneEngine.setText(45, 4, GameState.getTextWithInt(2559, battleUnit.nameId));
        }
        setPrizeIcon(45, 3, GameState.currentPrizes[nSlot]);
        GameState.lotteryPhase = 4;

        // At the last slot the spin-again button and its cost text are hidden; handleChoiceInput
        // also refuses to move the focus away from button 2 there.
        if (GameState.spinLevel == GameState.slotCount) {
            // no more choice
            SceneEngine.fillVisible(45, 1, false);
            SceneEngine.fillVisible(45, 5, false);
        } else {
            SceneEngine.fillVisible(45, 1, true);
            SceneEngine.fillVisible(45, 5, true);

            // The cost text uses the price of spinning at the current level in the game's
            // currency, 359 for gems and 358 otherwise, the same table that phase 4 charges from.
            SceneEngine.setText(45, 5,
            GameState.getTextWithArgs(2560,
            new String[] {"" + GameState.spinCosts[GameState.lotteryType][GameState.spinLevel],
                    BuildController.getText(GameState.usesGems() ? 359 : 358)}
            ));
            BattleLogic.showChoiceButtons(true);

        }

        // Choice 2 is the take-prize button in lottery phase 4, and choice 1 is the pay-and-spin
        // button, so the focus starts on the safe option.
        GameState.choiceIndex = 2;

        SceneHelper.selectCellIfValid(45, 1);
        MenuController.highlightButton(45, GameState.choiceIndex);

    }

    /**
     * Handles the opening screen in three states: 0 sets up the panel, and 2 runs each frame,
     * starting the audio after a delay and opening the lottery when element 14 is picked.
     */
    public static final void handleStartScreen(int state) {

        switch (state) {
            case 0:
                SceneHelper.hideOverlay();
                // startTime and startPending together make sure the audio starts once, on the
                // first frame that comes more than 500 ms after entry.
                GameState.startTime = System.currentTimeMillis();
                GameState.startPending = true;

                SceneHelper.setPanelState(41);
                SceneHelper.selectAndStore(41, 14);

                GameState.lotteryOpened = false;

                if( !SceneController.isDebugMode() )
                {
                }
                break;

            case 2:

                if(GameState.startPending && (System.currentTimeMillis() - GameState.startTime) > 500L)
                {
                    SoundPlayer.initAudio(0);

                    try
                    {
                        // Pauses the calling thread for 200 ms between audio init and music start;
                        // any exception thrown by the sleep is ignored.
                        Thread.sleep(200L);
                    }
                    catch(Exception e) {};

                    SoundPlayer.playMusic(123);

                    GameState.startPending = false;

                }

                // The back key only sets the flag here; other code acts on it.
                if(MenuController.isBackPressed())
                {
                     GameState.backPressed = true;
                }
                // Both branches return, so state 2 never reaches the outer default.
                switch (MenuScreen.getPendingSelection(41)) {
                    case 14: {
                        SoundPlayer.playSound(90);

                        // Picks the selection: the view focuses on the first building of type 37,
                        // screen 12 opens with a queued event 12, and lotteryOpened records that
                        // the lottery was entered from here.
                        BattleScreen.focusOn(GameState.findBuildingByType(37), true);
                        GameState.lotteryOpened = true;

                        GameState.openScreen(12);
                        GameState.selectedItem = null;
                        GameState.selectedTarget = null;
                        GameState.queueEvent(new int[] {12}, true);

                        // update the national map as if it were the current state
                        int oldState = GameState.state;
                        // updateNationalMap is run with GameState.state set to 6, and the real
                        // state is restored right after, so the update behaves as if state 6 were
                        // current without changing the state.
                        GameState.state = 6;
                        GameActions.updateNationalMap();
                        GameState.state = oldState;

                        return;
                    }
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Scrolls the slot track with the left and right keys while a run is on screen. The track
     * offset is kept in the stored width of scene 44 and ranges from -maxScroll to 0.
     */
    public static void handleInput() {
        // In phase 4 the keys belong to handleChoiceInput and the result buttons, so the track
        // ignores them.
        if (GameState.lotteryPhase == 4) {
            return;
        }

        // Nothing scrolls while scene 45 reports its element done.
        if(SceneHelper.isElementDone(45))
            return;

        switch (GameState.lotteryPhase) {
            case 1: {
                SceneEngine.fillVisible(43, 17, false);
                SceneEngine.fillVisible(43, 18, false);
            }
            break;
            default: {
                // The offset decides which scroll arrows are shown: element 17 while the track is
                // not at 0, and element 18 while it is not at -maxScroll.
                int nPosX = SceneEngine.getWidth(44);
                SceneEngine.fillVisible(43, 17, nPosX != 0);
                SceneEngine.fillVisible(43, 18, nPosX != -GameState.maxScroll);

                // Keys 3 and 10 move the track by +scrollStep, toward 0, and keys 4 and 12 move it
                // by -scrollStep; scrollBy clamps the result. The click sound plays only when the
                // track is not already at that edge.
                int pointer = Platform.getKeyCode();
                if (pointer != -1) {
                    switch (pointer) {
                        case 3:
                        case 10:
                        {
                            if (nPosX != 0)
                                SoundPlayer.playSound(91);
                            scrollBy(GameState.scrollStep);

                        }
                        break;
                        case 4:
                        case 12:
                        {
                            if (nPosX != -GameState.maxScroll)
                                SoundPlayer.playSound(91);
                            scrollBy(-GameState.scrollStep);
                        }
                        break;
                        default:
                            break;
                    }
                }
            }
            break;
        }
    }

    /**
     * Credits the daily prize at dailyPrizeIndex. Prize types that getItemCategory maps (1, 2, 7,
     * 8, 9) are looked up as items and given through applyItem; any other type is treated as a
     * tiered reward whose id selects an entry of the daily table in grantTieredReward.
     */
    static void applyDailyPrize() {
        int[] prize = GameState.dailyPrizes[GameState.dailyPrizeIndex];
        int type = getItemCategory(prize[GameState.prizeTypeField]);

        if (type != -1) {
            BattleUnit item = GameHelper.findItem(prize[GameState.prizeTypeField], type, prize[GameState.prizeIdField], false);
            applyItem(item);
        } else {
            grantTieredReward(prize[GameState.prizeIdField], true);
        }
    }



    /**
     * Shows the daily countdown on scene 42 and locks or unlocks the daily button. While time is
     * left, the button's hit flag is cleared and timer 13 is set for 1000 ms; handleStateEvent
     * state 2 recomputes timeLeft once that timer is ready, so the text refreshes about once a
     * second.
     */
    static void showDailyTimer() {

        if (GameState.timeLeft > 0)
        {
            SceneEngine.setText(42, 25, (GameState.getTextWithArg(2294, SceneHelper.formatTime(GameState.timeLeft))));
            SceneEngine.setHitFlag(42, 18, false);
            GameState.setTimer(13, 1000L, 30);
        } else {
            SceneEngine.setText(42, 25, (GameState.getTextWithArg(2294, "")));
            SceneEngine.setHitFlag(42, 18, true);
        }

    }

    /**
     * Builds the pool of fighters for the player's side: each of the 176 item types is added as
     * many times as SaveData counts it, using one shared BattleUnit per type. A type counted 3
     * times therefore has three entries, which makes pickRandom three times as likely to choose
     * it. Flag c selects which count SaveData uses.
     */
    public static ObjectList buildItemList(boolean c) {
        ObjectList items = new ObjectList();
        for (int itemType = 0; itemType < 176; ++itemType) {
            int count = SaveData.countUnitsByMode(c, itemType);
            if (count <= 0) {
                continue;
            }
            BattleUnit unit = GameHelper.findItem(1, 0, itemType, false);
            for (int i = 0; i < count; i++) {
                items.addElement(unit);
            }
        }
        return items;
    }

    /**
     * seekRecord loads the position of element 0 in scene 88, and the intro animation is placed
     * there.
     */
    static void showIntro() {
        SceneEngine.seekRecord(88, 0);
        GameState.addAnimation(2, 0, 0, SceneEngine.posX, SceneEngine.posY, 1, 17, 6);
    }

    // prefers a building of the given type that is neither busy nor upgrading
    static BattleUnit findBuildOfType(int buildType) {
        BattleUnit found = null;
        for (int i = 0; i < GameState.units.size(); i++) {
            BattleUnit unit = (BattleUnit) GameState.units.elementAt(i);
            if (unit.getStat(6) == buildType && unit.kind == 2) {
                found = unit;
                if (!unit.isBusy() && !unit.isUpgrading()) {
                    return unit;
                }
            }
        }
        // When no match is idle, this is the last match in units order, or null when no kind-2
        // unit has that type.
        return found;
    }

    /**
     * Drives the draw menu, scene 42: state 0 builds the three tiers' prize tables, costs and
     * icons and the daily timer; state 1 closes the scene; state 2 handles input each frame and
     * starts or resumes a run. Currency is gems or coins, as usesGems reports.
     */
    public static final void handleStateEvent(int state) {
        switch (state) {
            case 0: {
                SceneHelper.hideOverlay();
                SceneHelper.onMenuAction(1);
                SceneHelper.setPanelState(42);
                SoundPlayer.stopAll();

                SoundPlayer.playMusic(18);

                // Button texts show the price for a tier with no open run (lotteryProgress -1) and
                // a blank text 2560 when a run is open and can be resumed for free. Tier 0 has no
                // price.
                SceneEngine.setText(42, 25, GameState.lotteryProgress[0] == -1 ? GameState.getTextWithArg(2294, "")
                : GameState.getTextWithArgs(2560, new String[] { "", "" }));
                // In coin mode the price scales with table value 6 and is rounded to the nearest
                // hundred, with 50 rounding down. For example, a value of 7 gives 15 × 7 × 8 =
                // 840, which becomes 800; a value of 9 gives 1080, which becomes 1100.
                GameState.coinDrawCost = GameState.usesGems() ? 15 : 15 * ShopMenu.getTableValue(6) * 8;
                if (!GameState.usesGems()) {
                    int last_digits = GameState.coinDrawCost % 100;
                    if (last_digits <= 50) /// round to hundreds
                    {
                        GameState.coinDrawCost -= last_digits;
                    } else {
                        GameState.coinDrawCost += (100 - last_digits);
                    }
                }
                SceneEngine.setText(42, 22, GameState.lotteryProgress[1] == -1 ? GameState.getTextWithArg(2294, GameState.formatNumber(GameState.coinDrawCost, false) + " " + (GameState.usesGems() ? BuildController.getText(359) : BuildController.getText(358)))
                : GameState.getTextWithArgs(2560, new String[] { "", "" }));
                GameState.premiumDrawCost = GameState.usesGems() ? 30 : 30 * ShopMenu.getTableValue(6) * 8;
                if (!GameState.usesGems()) {
                    int last_digits = GameState.premiumDrawCost % 100;
                    if (last_digits <= 50) /// round to hundreds
                    {
                        GameState.premiumDrawCost -= last_digits;
                    } else {
                        GameState.premiumDrawCost += (100 - last_digits);
                    }
                }
                SceneEngine.setText(42, 23, GameState.lotteryProgress[2] == -1 ? GameState.getTextWithArg(2294, GameState.formatNumber(GameState.premiumDrawCost, false) + " " + BuildController.getText(GameState.usesGems() ? 359 : 358))
                : GameState.getTextWithArgs(2560, new String[] { "", "" }));


                // initTables must run before the logging below, which reads prizeIconTables.
                initTables();

                Platform.log(GameState.standardPrizePool.length + " " + GameState.prizeIconTables[1].length);
                Platform.log(GameState.premiumPrizePool.length + " " + GameState.prizeIconTables[2].length);
                // Only tiers with no open run get a fresh prize table; a tier with an open run
                // keeps its saved table, so a resumed run shows the same prizes.
                GameState.basicPrizes = (GameState.lotteryProgress[0] == -1) ? buildPrizeTables(GameState.basicPrizePool, 0) : GameState.basicPrizes;
                GameState.standardPrizes = (GameState.lotteryProgress[1] == -1) ? buildPrizeTables(GameState.standardPrizePool, 1) : GameState.standardPrizes;
                GameState.premiumPrizes = (GameState.lotteryProgress[2] == -1) ? buildPrizeTables(GameState.premiumPrizePool, 2) : GameState.premiumPrizes;

                //
                // Real Prize and Fake Prizes
                //
                int[] realPrize = GameState.basicPrizes[GameState.slotCount-1];
                // The last slot of each tier is its top prize. A second last-slot prize that
                // differs from it is drawn as the decoy, and both are shown so that the player
                // cannot tell which one the table holds.
                int[] fakePrize = pickDifferentPrize(GameState.basicPrizePool, realPrize, 0);

                GameState.preloadIcons[0] = realPrize[ GameState.prizeIconField ];
                GameState.preloadIcons[1] = fakePrize[ GameState.prizeIconField ];

                int[] realPrize1 = GameState.standardPrizes[GameState.slotCount-1];
                int[] fakePrize1 = pickDifferentPrize(GameState.standardPrizePool, realPrize1, 1);

                GameState.preloadIcons[2] = realPrize1[ GameState.prizeIconField ];
                GameState.preloadIcons[3] = fakePrize1[ GameState.prizeIconField ];

                int[] realPrize2 = GameState.premiumPrizes[GameState.slotCount-1];
                int[] fakePrize2 = pickDifferentPrize(GameState.premiumPrizePool, realPrize2, 2);

                GameState.preloadIcons[4] = realPrize2[ GameState.prizeIconField ];
                GameState.preloadIcons[5] = fakePrize2[ GameState.prizeIconField ];

                //
                // Manually pre-load the sprites
                //
                Platform.beginLoad("/4");

                // Sprites 144 and 9 and the six prize icons are loaded from group "/4" before they
                // are drawn, with beginLoad and endLoad around them. preloadIcons holds the real
                // icon at even indices and the decoy at odd ones, one pair per tier.
                SoundPlayer.loadResource(SoundPlayer.parseGroupId("/4"), GameState.spriteBank, 144,
                SoundPlayer.getResourceFlags(SoundPlayer.parseGroupId("/4"), 144), -1);

                SoundPlayer.loadResource(SoundPlayer.parseGroupId("/4"), GameState.spriteBank, 9,
                SoundPlayer.getResourceFlags(SoundPlayer.parseGroupId("/4"), 9), -1);
                Platform.log("LOAD UNITS TO BARRACK");

                for( int ix = 0; ix < 6; ix++ )
                {
                    SoundPlayer.loadResource(SoundPlayer.parseGroupId("/4"), GameState.spriteBank, GameState.preloadIcons[ix],
                    SoundPlayer.getResourceFlags(SoundPlayer.parseGroupId("/4"), GameState.preloadIcons[ix]), -1);
                }

                Platform.endLoad();

                // Flip a coin for each pair to place the real prize
                int flip = Platform.random( 0, 2);

                Platform.log("---------------realPrize real: " + realPrize[ GameState.prizeIconField ]);
                Platform.log("fakePrize real: " + fakePrize[ GameState.prizeIconField ]);

                // The coin decides where the real prize sits: flip 0 puts it in element 51 and the
                // decoy in 54, and flip 1 the reverse. Tiers 1 and 2 use the pairs 52/55 and 53/56
                // in the same way.
                setPrizeIcon( 42, 51, flip == 0 ? realPrize : fakePrize);
                setPrizeIcon( 42, 54, flip == 1 ? realPrize : fakePrize );

                int flip1 = Platform.random( 0, 2);

                Platform.log("---------------realPrize1 real: " + realPrize1[ GameState.prizeIconField ]);
                Platform.log("fakePrize1 real: " + fakePrize1[ GameState.prizeIconField ]);

                setPrizeIcon( 42, 52, flip1 == 0 ? realPrize1 : fakePrize1);
                setPrizeIcon( 42, 55, flip1 == 1 ? realPrize1 : fakePrize1 );

                int flip2 = Platform.random( 0, 2);

                Platform.log("-----------------realPrize2 real: " + realPrize2[ GameState.prizeIconField ]);
                Platform.log("fakePrize2 real: " + fakePrize2[ GameState.prizeIconField ]);

                setPrizeIcon( 42, 53, flip2 == 0 ? realPrize2 : fakePrize2);
                setPrizeIcon( 42, 56, flip2 == 1 ? realPrize2 : fakePrize2 );

                showPrizeHistory();

                // The claim time is stored as seconds after baseTime; getDrawTimestamp returns it
                // in milliseconds, and 0 means no claim. For example, a claim stored as 1000 s,
                // seen 3600 s later, leaves 86400 - 3600 = 82800 seconds.
                GameState.lastDrawTime = getDrawTimestamp();
                if (GameState.lastDrawTime > 0) {
                    GameState.baseTime = GameHelper.readLong(GameState.baseTimeKey);
                    GameState.timeLeft = 86400 - (int) ((System.currentTimeMillis() - GameState.baseTime - GameState.lastDrawTime) / 1000L);

                    showDailyTimer();
                }
                // Puts the initial focus on the daily button when it is unlocked, or on the
                // standard-tier button otherwise.
                updateDailyCount();

                // Free draws for a tier with no open run replace the price text and set the cost
                // to 0. With exactly one free draw, only the text before its first space is kept.
                if (GameActions.freeStandardDraws() > 0 && GameState.lotteryProgress[1] == -1) {
                    String coinstext = GameState.getTextWithArg(2682, "" + GameActions.freeStandardDraws());
                    if (GameActions.freeStandardDraws() == 1) {
                        coinstext = coinstext.substring(0, coinstext.indexOf(" "));
                    }
                    SceneEngine.setText(42, 22, coinstext);
                    // A cost of 0 makes the purchase below spend a free draw instead of currency.
                    GameState.coinDrawCost = 0;
                }
                if (GameActions.freePremiumDraws() > 0 && GameState.lotteryProgress[2] == -1) {
                    String coinstext = GameState.getTextWithArg(2682, "" + GameActions.freePremiumDraws());
                    if (GameActions.freePremiumDraws() == 1) {
                        coinstext = coinstext.substring(0, coinstext.indexOf(" "));
                    }
                    SceneEngine.setText(42, 23, coinstext);
                    GameState.premiumDrawCost = 0;
                }
                break;
            }

            case 1:
                SoundPlayer.stopAll();
                GameState.closeScene();
                break;
            case 2: {

                // Recomputes the countdown when timer 13, started by showDailyTimer, is ready, and
                // redraws it.
                if ((GameState.timeLeft != -1) && MissionMenu.isReady(13)) {
                    GameState.lastDrawTime = getDrawTimestamp();
                    GameState.baseTime = GameHelper.readLong(GameState.baseTimeKey);
                    GameState.timeLeft = 86400 - (int) ((System.currentTimeMillis() - GameState.baseTime - GameState.lastDrawTime) / 1000L);

                    showDailyTimer();

                }

                // Key navigation runs before the pending selection is read, so a press confirmed
                // this frame acts on the button focused after the move.
                handleDrawInput();
                switch (MenuScreen.getPendingSelection(42)) {
                    case 18: {
                        boolean isEmpty = GameState.lotteryProgress[0] != -1;
                        SoundPlayer.playSound(90);
                        // The daily tier charges nothing; startLottery runs with tier 0's table.
                        GameState.startLottery((byte) 0, GameState.basicPrizes);
                    }
                    break;
                    case 19: {
                        // isEmpty is true when the tier already has an open run, which is then
                        // resumed with no charge; otherwise the draw is paid for or uses a free
                        // draw.
                        boolean isEmpty = GameState.lotteryProgress[1] != -1;
                        int cost = GameState.coinDrawCost;
                        if (!isEmpty) {
                            // hasResources is asked about resource 7 in gem mode and resource 0 in
                            // coin mode. On failure the purchase screen opens and the break skips
                            // startLottery.
                            if (BuildController.hasResources(GameState.usesGems() ? 7 : 0, cost)) {
                                SoundPlayer.playSound(109);
                                if (cost == 0) {
                                    GameActions.addFreeStandardDraws(-1);
                                } else if (GameState.usesGems()) {
                                    GameActions.addGems(-cost);
                                } else {
                                    GameActions.addCoins(-cost);
                                }
                            } else {
                                ShopMenu.showPurchaseFailure(GameState.usesGems() ? 1 : 0, cost, 22);
                                break;
                            }
                        } else {
                            SoundPlayer.playSound(90);
                        }
                        GameState.startLottery((byte) 1, GameState.standardPrizes);
                    }
                    break;
                    case 20: {
                        boolean isEmpty = GameState.lotteryProgress[2] != -1;
                        int cost = GameState.premiumDrawCost;
                        if (!isEmpty) {
                            if (BuildController.hasResources(GameState.usesGems() ? 7 : 0, cost)) {
                                SoundPlayer.playSound(109);
                                if (cost == 0) {
                                    GameActions.addFreePremiumDraws(-1);
                                } else if (GameState.usesGems()) {
                                    GameActions.addGems(-cost);
                                } else {
                                    GameActions.addCoins(-cost);
                                }
                            } else {
                                ShopMenu.showPurchaseFailure(GameState.usesGems() ? 1 : 0, cost, 22);
                                break;
                            }
                        } else {
                            SoundPlayer.playSound(90);
                        }
                        GameState.startLottery((byte) 2, GameState.premiumPrizes);
                    }
                    break;
                    // Returns to screen 12, the same screen that handleStartScreen opens.
                    case 26:
                        SoundPlayer.playSound(89);
                        GameState.openScreen(12);
                        break;
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Returns a key/value list of three pairs: key 3 with prize, key 4 with count, and key 26 with
     * 1 or 0 from first. runScript passes a unit's col and row here, under the same keys 3 and 4
     * that buildStatCondition and task type 33 use for positions.
     */
    static short[] buildPrizeData(int prize, int count, boolean first) {

        short[] script = new short[6];
        int p = 0;

        script[p++] = 3;
        script[p++] = (short) prize;
        script[p++] = 4;
        script[p++] = (short) count;
        script[p++] = 26;
        script[p++] = (short) (first ? 1 : 0);
        return script;
    }

    /**
     * Grants one unit of item, based on its kind: 1 is equipped and added as a spell, 8 is added
     * as an item, 7 is added and stored as equipment, 2 is added as a building, and 9 is added and
     * unlocked as a unit. Other kinds grant nothing. item must not be null, because its kind is
     * read first.
     */
    static void applyItem(BattleUnit item) {
        if (item.kind == 1) {
            GameState.equipItem(item, item.getSpell());
            GameMenuScreen.addSpell(item, 1);
        } else if (item.kind == 8) {
            GameMenuScreen.addItem(item, 1);
        } else if (item.kind == 7) {
            MenuScreen.addEquipment(item, 1);
            GameMenuScreen.storeEquipment(item, 1);
        } else if (item.kind == 2) {
            GameMenuScreen.addBuilding(item, 1);
        } else if (item.kind == 9) {
            GameMenuScreen.addUnit(item, 1);
            GameMenuScreen.unlockUnit(item, 1);
        }

    }

    /**
     * Returns the time of the last daily-track advance, in milliseconds after baseTime; 0 means
     * none has been recorded.
     */
    static long getLastDrawTime()
    {
        return GameHelper.readInt(GameState.lastDrawKey) * 1000L;
    }

    /**
     * Stores the time as an int count of seconds since the base time, rounded up so that a claim
     * is never 0 (no claim); this lasts for decades. getDrawTimestamp returns it in milliseconds.
     */
    static void storeLastClaimTime(long time) {
        // The +999 rounds up to whole seconds; for example, a time 1500 ms after the base is
        // stored as 2.
        int offset = (int) ((time - GameHelper.readLong(GameState.baseTimeKey) + 999L) / 1000L);
        GameHelper.writeInt(GameState.claimTimeKey, offset);
    }


    /**
     * nextState is recorded before changeState runs, so that code reacting to the change can read
     * it.
     */
    static void setNextState(int state) {
        GameState.nextState = state;
        MenuController.changeState(state);
    }

    /**
     * Carries out one quest task for the quest row info: info[16] picks the task table and
     * info[27] + infoStartPos picks the row, where infoStartPos 0, 1 or 2 is the task slot. Each
     * task type either fills GameState.scriptCommands with buildCommand rows numbered from step 0,
     * or opens a notice and sets nextState. Unknown types, and any exception, end in state 27 and
     * a false result, after which the caller shows text 2169.
     */
    static boolean runScript(short[] info, int infoStartPos) {
        short table = info[16];
        // For example, with info[27] = 4 and infoStartPos 1, row 5 is used. The skip buttons clear
        // this same row to null.
        int index = infoStartPos + info[27];
        int item = 1;
        short[][] prize = GameState.getQuestTable(GameState.questData, GameState.questCount, table);
        short[] priceParams = prize[index];
        // State 6 is entered before anything else, so a task that sets no other state still leaves
        // the quest screen.
        MenuController.changeState(6);
        // A null row is a task that was already skipped; it counts as handled and queues nothing.
        if (priceParams == null) {
            return true;
        }
        // Element 1 of the row is the task type; the parameters that follow are read with
        // getScriptParam by key, from position 2.
        short scriptType = priceParams[item++];
        int pos = 2;
        try {
            switch (scriptType) {
                case 6: {
                    GameState.openScreen(7);
                    GameState.nextState = 7;
                    int level = GameState.getScriptParam(24, table, prize[index], pos);
                    int targetLevel = GameState.getScriptParam(25, table, prize[index], pos);
                    GameState.getScriptParam(19, table, prize[index], pos);
                    // The four commands are only built when level - 1 is available; otherwise
                    // screen 7 opens with no commands. A targetLevel of -1 becomes flag 0 in key
                    // 21.
                    if (MissionMenu.isAvailable(level - 1)) {
                        int step = 0;
                        GameState.scriptCommands = new short[4][];
                        GameState.scriptCommands[step] = buildCommand(step++, 18, new short[]{9, 3}, 33,
                                new short[]{24, (short) level, 25, -1, 21, (short) (targetLevel == -1 ? 0 : 1)});
                        GameState.scriptCommands[step] = buildCommand(step++, 18, new short[]{9, 8}, 11, new short[0]);
                        GameState.scriptCommands[step] = buildCommand(step++, 18, new short[]{9, 8}, 33,
                                new short[]{24, (short) level, 25, (short) targetLevel, 21, (short) (targetLevel == -1 ? 0 : 1)});
                        GameState.scriptCommands[step] = buildCommand(step++, 18, new short[]{9, 4}, 11, new short[0]);
                    }
                    return true;
                }
                case 7:
                case 48: {
                    int prizeSubtype = GameState.getScriptParam(12, table, prize[index], pos);
                    // Type 48 has no resource parameter, so resType always comes from stat 3 of
                    // the item with subtype prizeSubtype; type 7 uses that only when its parameter
                    // is -1.
                    int resType = scriptType == 7 ? GameState.getScriptParam(18, table, prize[index], pos) : -1;
                    if (resType == -1) {
                        resType = GameHelper.findItem(1, 0, prizeSubtype, false).getStat(3);
                    }
                    // getQuestTypes turns resType 0, 1 or 2 into a pair of building types; one is
                    // searched with the first findItemForQuest variant, then with the second.
                    short[] types = getQuestTypes(resType);
                    BattleUnit unit = GameState.findItemForQuest(types, true);
                    if (unit == null) {
                        unit = findItemByScript(types);
                    }
                    if (unit != null) {
                        int step = 0;
                        int itemType = unit.getStat(6);
                        GameState.scriptCommands = new short[5][];
                        GameState.scriptCommands[step] = buildCommand(step++, 25, new short[0], 9, GameState.buildUnitCondition(unit, true));
                        GameState.scriptCommands[step] = buildCommand(step++, 25, new short[0], 71, buildStatCondition(unit));
                        GameState.scriptCommands[step] = buildCommand(step++, 14, buildItemCondition(itemType), 11, new short[0]);
                        GameState.scriptCommands[step] = buildCommand(step++, 19, new short[]{11, (short) itemType}, 10,
                                buildCondition(1, -1, itemType, prizeSubtype, -1, -1));
                        GameState.scriptCommands[step] = buildCommand(step++, 7, new short[]{12, -1, 19, 1, 18, (short) resType}, 11, new short[0]);
                        return true;
                    }
                    // With no matching unit, a notice names the first building type and the next
                    // state is 22.
                    showRewardNotice(types[0], 0, 2);
                    GameState.nextState = 22;
                    return true;
                }
                case 8: {
                    int buildType = GameState.getScriptParam(11, table, prize[index], pos);
                    int costType = GameState.getScriptParam(20, table, prize[index], pos);
                    // Only a kind-2 building of this type that is idle or ready is used.
                    BattleUnit unit = findItemForType(buildType);
                    if (unit != null) {
                        int step = 0;
                        int itemType = unit.getStat(6);
                        GameState.scriptCommands = new short[3][];
                        GameState.scriptCommands[step] = buildCommand(step++, 25, new short[0], 9, GameState.buildUnitCondition(unit, true));
                        GameState.scriptCommands[step] = buildCommand(step++, 25, new short[0], 71, buildStatCondition(unit));
                        GameState.scriptCommands[step] = buildCommand(step++, 14, new short[]{11, (short) itemType}, 11, new short[0]);
                        return true;
                    }
                    // When the task gives no cost type, one is derived from the building
                    // definition through getRewardType.
                    showRewardNotice(buildType, costType == -1 ? getRewardType(GameHelper.findItem(2, 6, buildType, false)) : costType, 2);
                    GameState.nextState = 22;
                    return true;
                }
                case 9: {
                    int buildType = GameState.getScriptParam(11, table, prize[index], pos);
                    GameState.getScriptParam(7, table, prize[index], pos);
                    GameState.getScriptParam(19, table, prize[index], pos);
                    GameState.getScriptParam(12, table, prize[index], pos);
                    int group = GameState.getScriptParam(20, table, prize[index], pos);
                    int step = 0;
                    // With group -1 only buildType is searched; otherwise every building type in
                    // the category group is searched, through getPrizeTypes.
                    BattleUnit unit = findItemByCondition(group == -1 ? new short[]{(short) buildType} : getPrizeTypes(group));
                    if (unit != null) {
                        int itemType = unit.getStat(6);
                        GameState.scriptCommands = new short[3][];
                        GameState.scriptCommands[step] = buildCommand(step++, 25, new short[0], 9, GameState.buildUnitCondition(unit, true));
                        GameState.scriptCommands[step] = buildCommand(step++, 25, new short[0], 71, buildStatCondition(unit));
                        GameState.scriptCommands[step] = buildCommand(step++, 14, new short[]{11, (short) itemType}, 11, new short[0]);
                        return true;
                    }
                    showRewardNotice(buildType, group == -1 ? getRewardType(GameHelper.findItem(2, 6, buildType, false)) : group, 2);
                    GameState.nextState = 22;
                    return true;
                }
                case 10:
                case 50: {
                    int unitType = GameState.getScriptParam(14, table, prize[index], pos);
                    int spell = GameState.getScriptParam(20, table, prize[index], pos);
                    // Without an explicit spell, it is 7 when the unit definition has a positive
                    // stat 28 and 8 otherwise.
                    if (spell == -1) {
                        spell = GameHelper.findItem(9, 39, unitType, false).getStat(28) > 0 ? 7 : 8;
                    }
                    // These tasks need a building of type 36; without one, only the notice for
                    // type 36 is shown.
                    BattleUnit unit = findBuildOfType(36);
                    if (unit == null) {
                        showRewardNotice(36, 0, 2);
                        return true;
                    }
                    int step = 0;
                    // Four commands when no unit type is given, and six when one is, adding the
                    // unit command and the type-89 command.
                    GameState.scriptCommands = new short[unitType == -1 ? 4 : 6][];
                    GameState.scriptCommands[step] = buildCommand(step++, 25, new short[0], 9, GameState.buildUnitCondition(unit, true));
                    GameState.scriptCommands[step] = buildCommand(step++, 25, new short[0], 71, buildStatCondition(unit));
                    GameState.scriptCommands[step] = buildCommand(step++, 14, buildItemCondition(36), 11, new short[0]);
                    GameState.scriptCommands[step] = buildCommand(step++, 19, new short[]{11, 36}, 56, new short[]{19, (short) spell});
                    if (unitType != -1) {
                        GameState.scriptCommands[step] = buildCommand(step++, 19, new short[]{11, 36}, 72, new short[]{22, (short) unitType});
                        GameState.scriptCommands[step] = buildCommand(step++, 89, new short[0], 11, new short[0]);
                    }
                    return true;
                }
                // When the player has no item of type 85 the quest screen simply returns to state
                // 6; otherwise a notice is queued for the resource at the index of 5 in
                // resourceOrder, and state 28 follows.
                case 26:
                    if (GameMenuScreen.countOf(MenuScreen.getItemByType(85)) == 0) {
                        setNextState(6);
                        return true;
                    }
                    queueNotice(indexOfByte(5, GameState.resourceOrder), 8, 1);
                    setNextState(28);
                    return true;
                case 27:
                    GameState.openScreen(7);
                    GameState.nextState = 7;
                    return true;
                case 28: {
                    int step = 0;
                    // Five rows are allocated before the search, so when no unit qualifies
                    // scriptCommands holds five null rows.
                    GameState.scriptCommands = new short[5][];
                    BattleUnit unit = findActiveItem();
                    if (unit != null) {
                        GameState.scriptCommands[step] = buildCommand(step++, 25, new short[0], 9, GameState.buildUnitCondition(unit, true));
                        GameState.scriptCommands[step] = buildCommand(step++, 25, new short[0], 1, new short[]{5, 2330, 16, 1, 23, 0, 51, 1});
                        GameState.scriptCommands[step] = buildCommand(step++, 25, new short[0], 71, buildStatCondition(unit));
                        GameState.scriptCommands[step] = buildCommand(step++, 65, new short[0], 11, new short[0]);
                        GameState.scriptCommands[step] = buildCommand(step++, 65, new short[0], 5, new short[]{5, 2330});
                    }
                    return true;
                }
                // Builds three commands around building type 38.
                case 29: {
                    int step = 0;
                    GameState.scriptCommands = new short[3][];
                    BattleUnit unit = (BattleUnit) GameState.units.elementAt(0);
                    GameState.scriptCommands[step] = buildCommand(step++, 25, new short[0], 9, GameState.buildTypeCondition(38, true));
                    GameState.scriptCommands[step] = buildCommand(step++, 25, new short[0], 10, buildCondition(0, -1, 38, -1, -1, -1));
                    GameState.scriptCommands[step] = buildCommand(step++, 18, new short[]{9, 10}, 11, new short[0]);
                    return true;
                }
                case 30:
                case 49: {
                    int buildType = GameState.getScriptParam(13, table, prize[index], pos);
                    short questId = info[0];
                    // Quest ids other than the three listed get a notice and two commands right
                    // away, with nextState 22; the listed ids instead check whether the player
                    // owns the type-8 item first.
                    if (questId != 4342 && questId != 4115 && questId != 4196) {
                        setNextState(22);
                        int step = 0;
                        GameState.scriptCommands = new short[2][];
                        GameHelper.findItem(8, 37, buildType, false);
                        int noticeType = mapPrizeType(5);
                        ShopMenu.prepareNotice(noticeType, 0, false);
                        GameState.noticeTypes[0] = noticeType;
                        GameState.scriptCommands[step] = buildCommand(step++, 18, new short[]{9, 2}, 28,
                                new short[]{11, -1, 12, -1, 13, (short) buildType, 15, -1, 21, 1, 14, -1});
                        GameState.scriptCommands[step] = buildCommand(step++, 60, new short[0], 11, new short[0]);
                        return true;
                    }
                    if (GameMenuScreen.countOf(GameHelper.findItem(8, 37, buildType, false)) == 0) {
                        showRewardNotice(buildType, 5, 8);
                        GameState.nextState = 22;
                        return true;
                    }
                    // buildType is passed as the day argument of queueNotice.
                    queueNotice(indexOfByte(5, GameState.resourceOrder), 8, buildType);
                    GameState.nextState = 28;
                    return true;
                }
                case 31: {
                    GameState.getScriptParam(19, table, prize[index], pos);
                    // Quest units are reset when all of them are finished or none is active, so
                    // that the search below can find one again.
                    if (allItemsFinished() || noneAvailable()) {
                        GameActions.resetQuestUnits();
                    }
                    BattleUnit unitItem = null;
                    // The loop does not stop at a match, so the last active, unfinished unit in
                    // the list wins.
                    for (int i = 0; i < GameState.pendingUnits.size(); ++i) {
                        BattleUnit next = (BattleUnit) GameState.pendingUnits.elementAt(i);
                        if (next.isActive() && !next.isComplete()) {
                            unitItem = next;
                        }
                    }
                    // The commands point at the unit's col and row and at its index in
                    // pendingUnits.
                    if (unitItem != null) {
                        int step = 0;
                        GameState.scriptCommands = new short[3][];
                        GameState.scriptCommands[step] = buildCommand(step++, 25, new short[0], 9,
                                buildPrizeData(unitItem.col, unitItem.row, true));
                        GameState.scriptCommands[step] = buildCommand(step++, 25, new short[0], 58,
                                new short[]{19, (short) GameState.pendingUnits.indexOf(unitItem)});
                        GameState.scriptCommands[step] = buildCommand(step++, 31, new short[]{19, -1}, 11, new short[0]);
                    }
                    return true;
                }
                case 32:
                case 69:
                    setNextState(6);
                    return true;
                case 33: {
                    GameState.getScriptParam(19, table, prize[index], pos);
                    Tile tile = null;
                    // The target tile of the first unit that has a target is preferred;
                    // findOpenTile is the fallback, and with no tile at all no command is set.
                    for (int i = 0; i < GameState.units.size(); i++) {
                        BattleUnit unit = (BattleUnit) GameState.units.elementAt(i);
                        if (unit.hasTarget()) {
                            BuildController.decodePosition(unit.getTarget(), GameState.tmpPoint);
                            tile = GameHelper.getTile(GameState.tmpPoint[0], GameState.tmpPoint[1]);
                            break;
                        }
                    }
                    if (tile == null) {
                        tile = findOpenTile();
                    }
                    if (tile != null) {
                        int step = 0;
                        GameState.scriptCommands = new short[1][];
                        GameState.scriptCommands[step] = buildCommand(step++, 18, new short[]{9, 7}, 59,
                                new short[]{3, (short) tile.getX(), 4, (short) tile.getY()});
                    }
                    return true;
                }
                // Type 41 shows notice type mapPrizeType(3), which is 1, and type 43 shows
                // mapPrizeType(2), which is 2; both go on to state 22.
                case 41: {
                    int noticeType = mapPrizeType(3);
                    GameState.noticeTypes[0] = noticeType;
                    ShopMenu.prepareNotice(noticeType, 0, false);
                    setNextState(22);
                    return true;
                }
                case 42:
                case 44: {
                    int level = GameState.getScriptParam(19, table, prize[index], pos);
                    // Only type 42 is gated by player level; a level above the player's shows
                    // notice 2.
                    if (scriptType == 42 && level > GameActions.getPlayerLevel()) {
                        GameState.noticeTypes[0] = 2;
                        ShopMenu.prepareNotice(2, 0, false);
                        setNextState(22);
                        return true;
                    }
                    // Type 44 searches category group 6 and type 42 searches group 1.
                    short[] types = getPrizeTypes(scriptType == 44 ? 6 : 1);
                    BattleUnit unit = findItemByCondition(types);
                    if (unit != null) {
                        int step = 0;
                        int itemType = unit.getStat(6);
                        GameState.scriptCommands = new short[3][];
                        GameState.scriptCommands[step] = buildCommand(step++, 25, new short[0], 9, GameState.buildUnitCondition(unit, true));
                        GameState.scriptCommands[step] = buildCommand(step++, 25, new short[0], 71, buildStatCondition(unit));
                        GameState.scriptCommands[step] = buildCommand(step++, 14, new short[]{11, (short) itemType}, 11, new short[0]);
                        return true;
                    }
                    showRewardNotice(types[0], scriptType == 44 ? 6 : 1, 2);
                    GameState.nextState = 22;
                    return true;
                }
                case 43: {
                    int noticeType = mapPrizeType(2);
                    GameState.noticeTypes[0] = noticeType;
                    ShopMenu.prepareNotice(noticeType, 0, false);
                    setNextState(22);
                    return true;
                }
                // Like type 7, but the unit is searched only through findItemByScript, and the
                // five commands are built from the unit's type rather than the unit itself.
                case 51: {
                    int prizeSubtype = GameState.getScriptParam(12, table, prize[index], pos);
                    int resType = GameState.getScriptParam(18, table, prize[index], pos);
                    if (resType == -1) {
                        resType = GameHelper.findItem(1, 0, prizeSubtype, false).getStat(3);
                    }
                    short[] types = getQuestTypes(resType);
                    BattleUnit unit = findItemByScript(types);
                    if (unit != null) {
                        int step = 0;
                        short itemType = (short) unit.getStat(6);
                        GameState.scriptCommands = new short[5][];
                        GameState.scriptCommands[step] = buildCommand(step++, 25, new short[0], 9, GameState.buildTypeCondition(itemType, true));
                        GameState.scriptCommands[step] = buildCommand(step++, 25, new short[0], 10, buildCondition(0, -1, itemType, -1, -1, -1));
                        GameState.scriptCommands[step] = buildCommand(step++, 14, buildItemCondition(itemType), 11, new short[0]);
                        GameState.scriptCommands[step] = buildCommand(step++, 19, new short[]{11, itemType}, 10, buildCondition(0, 26, -1, -1, -1, -1));
                        GameState.scriptCommands[step] = buildCommand(step++, 20, new short[]{12, (short) prizeSubtype}, 11, new short[0]);
                        return true;
                    }
                    showRewardNotice(types[0], 0, 2);
                    GameState.nextState = 22;
                    return true;
                }
                // Points at the first unit with a reward pending or ready; with none, nothing is
                // queued.
                case 52:
                case 76: {
                    BattleUnit unit = findRewardItem();
                    if (unit != null) {
                        int step = 0;
                        GameState.scriptCommands = new short[1][];
                        GameState.scriptCommands[step] = buildCommand(step++, 25, new short[0], 9, GameState.buildUnitCondition(unit, true));
                    }
                    return true;
                }
                // Opens screen 7 without setting nextState.
                case 54:
                case 56:
                    GameState.openScreen(7);
                    return true;
                case 55: {
                    int linkedId = GameState.getScriptParam(15, table, prize[index], pos);
                    GameState.getScriptParam(19, table, prize[index], pos);
                    // A unit linked to linkedId is preferred, then an item of type 32, then one of
                    // type 33.
                    BattleUnit unit = findItemByLinkedId(linkedId);
                    if (unit == null) {
                        unit = GameState.findItemOfType(32, true);
                    }
                    if (unit == null) {
                        unit = GameState.findItemOfType(33, true);
                    }
                    if (unit != null) {
                        int step = 0;
                        int itemType = unit.getStat(6);
                        GameState.scriptCommands = new short[5][];
                        GameState.scriptCommands[step] = buildCommand(step++, 25, new short[0], 9, GameState.buildTypeCondition(itemType, true));
                        GameState.scriptCommands[step] = buildCommand(step++, 25, new short[0], 10, buildCondition(0, -1, itemType, -1, -1, -1));
                        GameState.scriptCommands[step] = buildCommand(step++, 14, buildItemCondition(itemType), 11, new short[0]);
                        GameState.scriptCommands[step] = buildCommand(step++, 19, new short[]{11, (short) itemType}, 10,
                                buildCondition(1, -1, itemType, -1, -1, linkedId));
                        GameState.scriptCommands[step] = buildCommand(step++, 55, new short[]{15, (short) linkedId, 19, 1}, 11, new short[0]);
                        return true;
                    }
                    showRewardNotice(32, 0, 2);
                    GameState.nextState = 22;
                    return true;
                }
                case 58:
                    // Parameter 52 equal to 2 targets the quest unit from GameActions; any other
                    // value opens screen 7.
                    if (GameState.getScriptParam(52, table, prize[index], pos) == 2) {
                        BattleUnit unit = GameActions.findQuestUnit();
                        if (unit != null) {
                            int step = 0;
                            GameState.scriptCommands = new short[3][];
                            GameState.scriptCommands[step] = buildCommand(step++, 25, new short[0], 9, buildPrizeData(unit.col, unit.row, true));
                            GameState.scriptCommands[step] = buildCommand(step++, 25, new short[0], 10, buildCondition(0, -1, 0, -1, 0, -1));
                            GameState.scriptCommands[step] = buildCommand(step++, 17, new short[]{8, 60}, 11, new short[0]);
                        }
                        return true;
                    }
                    GameState.openScreen(7);
                    GameState.nextState = 7;
                    return true;
                default:
                    break;
            }
        } catch (Exception ex) {
            // Any exception in a task is printed and treated like an unknown type.
            ex.printStackTrace();
        }
        MenuController.changeState(27);
        return false;
    }

    /**
     * Draws the prize row info into element panel of scene. The palette index and palette id are
     * reset first, so settings from an earlier icon in the same element do not carry over.
     */
    static void setPrizeIcon(int scene, int panel, int[] info) {
        SceneEngine.setPaletteIndex(scene, panel, 0);
        SceneEngine.setPaletteId(scene, panel, -1);
        // Icon 79 is drawn with sprite 161.
        int prize = info[GameState.prizeIconField];
        if (prize == 79) {
            prize = 161;
        }
        SceneEngine.setSpriteId(scene, panel, prize);
        SceneEngine.setFrameId(scene, panel, info[GameState.prizeFrameField]);
        // seekRecord loads element 9 of scene 63 into SceneEngine.spriteId and frameId, which
        // computeIconScale then reads as its reference, so it must come right before the scale is
        // set.
        SceneEngine.seekRecord(63, 9);

        SceneEngine.setSound(scene, panel, GameState.computeIconScale(prize, info[GameState.prizeFrameField], SceneEngine.spriteId, SceneEngine.frameId, 85));



        // Type 1 items with stat 3 equal to 0 use frame 0 with the palette from stat 54; a stat 56
        // other than -1 picks the palette index for any type 1 item.
        if (info[GameState.prizeTypeField] == 1) {
            BattleUnit item = GameHelper.findItem(1, 0, info[GameState.prizeIdField], false);
            if (item != null) {
                if(item.getStat(3) == 0)
                {
                    SceneEngine.setFrameId(scene, panel, 0);
                    SceneEngine.setPaletteId(scene, panel, item.getStat(54));
                }

                int paletteIndex = item.getStat(56);
                if(paletteIndex != -1)
                    SceneEngine.setPaletteIndex(scene, panel, paletteIndex);
            }
        } else if(info[GameState.prizeTypeField] == 7) {
                // Type 7 prizes take their palette index from stat 34 of the type-32 item, minus
                // one.
                SceneEngine.setPaletteIndex(scene, panel, GameHelper.findItem(7, 32, info[GameState.prizeIdField], false).getStat(34) - 1);
        }

    }

    /**
     * Returns the spin prices by [tier][spinLevel]; level 0 costs nothing. The coin prices are the
     * gem prices times 1000; for example, tier 1 at level 5 costs 25 gems or 25000 coins.
     */
    static int[][] buildChanceTables()
    {
        if(GameState.usesGems())
                return new int[][]
                {
                    {0, 2, 4, 6, 10, 20, 30, 40},
                    {0, 3, 6, 9, 15, 25, 50, 75},
                    {0, 5, 10, 15, 20, 60, 90, 120}
                };
        else
                return new int[][]
                {
			{ 0, 2000, 4000, 6000, 10000, 20000, 30000, 40000 },
			{ 0, 3000, 6000, 9000, 15000, 25000, 50000, 75000 },
			{ 0, 5000, 10000, 15000, 20000, 60000, 90000, 120000 }
                };
    }

    /**
     * Returns the first kind-2 unit of this type that is idle or ready, or null; unlike
     * findBuildOfType, there is no fallback to a busy one.
     */
    static BattleUnit findItemForType(int unitType) {
        for (int i = 0; i < GameState.units.size(); ++i) {
            BattleUnit item = (BattleUnit) GameState.units.elementAt(i);
            if ((item.getStat(6) != unitType) || !(item.kind == 2)) {
                continue;
            }

            if (item.isIdle() || item.isReady()) {
                return item;
            }
        }
        return null;
    }

    /**
     * Starts one spin at spinLevel: fresh enemies, a reset battle, phase 2, and the outcome rolled
     * at once. Timer 11 is set to 1500 ms; phase 2 passes its readiness to updateSpin, and from
     * then on the staged battle plays out the rolled result.
     */
    static void startSpin(boolean fake) {
        /// add opponents
        populateEnemies();

        BattleScreen.resetBattle();
        MissionMenu.startTimer(11, 1500L);
        GameState.lotteryPhase = 2; ///spinning
        BattleLogic.resetTurn(true);
        // The roll is made here, before any fighting, so the battle cannot change the result.
        // updateSpin later makes side 0 attack when spinWon is true and side 1 when it is false.
        short curChance = GameState.spinChances[GameState.lotteryType][GameState.spinLevel];
        GameState.spinWon = Platform.random(0, 100) >= curChance;

        // A paid spin from phase 4 passes true and always wins.
        if (fake) {
            GameState.spinWon = fake;
        }
        SceneEngine.fillVisible(43, 19, true);
        SceneEngine.fillVisible(43, 28, true);

        BattleLogic.prepareBattle();
        // Scrolls the track so the previous slot is at the left edge: the offset is minus the slot
        // width times (spinLevel - 1), or 0 at level 0. For example, with a slot width of 40 and
        // level 3 the offset is -80.
        SceneEngine.setWidthStored(44, -(GameState.spriteBank[144].getSize(12) * (GameState.spinLevel <= 0 ? 0 : GameState.spinLevel - 1)));
        SceneEngine.setPos(44, 50, GameState.prizeLabelX, GameState.prizeLabelY);
        SceneEngine.setPos(44, 51, GameState.prizeNameX, GameState.prizeNameY);
    }

    /**
     * Shows the three cost pairs of a quest row, each a cost type at info[20], [22] or [24]
     * followed by its amount, in scene 58.
     */
    static void drawQuestInfo(short[] info) {
        SceneEngine.setSpriteId(58, 7, GameState.getCostSprite(info[20]));
        SceneEngine.setFrameId(58, 7, GameState.getCostFrame(info[20]));
        SceneEngine.setText(58, 11, "" + GameState.formatNumber(info[21], false));

        SceneEngine.setSpriteId(58, 6, GameState.getCostSprite(info[22]));
        SceneEngine.setFrameId(58, 6, GameState.getCostFrame(info[22]));
        SceneEngine.setText(58, 10, "" + GameState.formatNumber(info[23], false));

        SceneEngine.setSpriteId(58, 8, GameState.getCostSprite(info[24]));
        SceneEngine.setFrameId(58, 8, GameState.getCostFrame(info[24]));
        SceneEngine.setText(58, 9, "" + GameState.formatNumber(info[25], false));

        // A cost type of -1 hides both the icon and the amount for that pair.
        SceneEngine.fillVisible(58, 7, info[20] != -1);
        SceneEngine.fillVisible(58, 11, info[20] != -1);
        SceneEngine.fillVisible(58, 6, info[22] != -1);
        SceneEngine.fillVisible(58, 10, info[22] != -1);
        SceneEngine.fillVisible(58, 8, info[24] != -1);
        SceneEngine.fillVisible(58, 9, info[24] != -1);
    }

    /**
     * Maps a resource type to the pair of building types used in the search: 0 gives 28 and 29, 1
     * gives 30 and 31, 2 gives 34 and 35, and any other value gives an empty array.
     */
    static short[] getQuestTypes(int resType) {
        switch (resType) {
            case 0: {
                return new short[]{28, 29};
            }
            case 1: {
                return new short[]{30, 31};
            }
            case 2: {
                return new short[]{34, 35};
            }
        }
        return new short[0];
    }

    /**
     * Maps a cost type to a notice type for prepareNotice: 0→3, 1→2, 2→2, 3→1, 4→9, 5→5, 6→0 and
     * 9→4; any other value gives -1.
     */
    static int mapPrizeType(int type) {
        switch (type) {
            case 0: {
                return 3;
            }
            case 1: {
                return 2;
            }
            case 2: {
                return 2;
            }
            case 3: {
                return 1;
            }
            case 4: {
                return 9;
            }
            case 5: {
                return 5;
            }
            case 6: {
                return 0;
            }
            case 9: {
                return 4;
            }
        }
        return -1;
    }

    /**
     * Drives the quest list screen: state 0 builds the list and selects pendingQuest; state 2
     * handles tabs, the OK and back buttons, and, unless questReadOnly, the go-there and
     * pay-to-skip buttons of the three task slots.
     */
    public static final void handleQuestScreen(int state) {
        switch (state) {
            case 0: {
                GameState.questChanged = false;
                SceneHelper.hideOverlay();
                SceneHelper.onMenuAction(1);
                SceneHelper.setPanelState(67);
                refreshQuestList();
                MissionMenu.resetQuestTabs();
                MissionMenu.initScrollBar();
                MissionMenu.enterQuestState();
                SceneEngine.fillVisible(58, 23, false);
                SceneEngine.fillVisible(58, 24, false);

                // pendingQuest is used once, then reset to 1 so that the next entry starts at the
                // first quest.
                MissionMenu.selectQuest(GameState.pendingQuest);
                GameState.pendingQuest = 1;
                break;
            }
            case 2: {
                SceneEngine.fillVisible(58, 25, GameState.questReadOnly);
                SceneEngine.fillVisible(58, 26, GameState.questReadOnly);

                MissionMenu.handleGridInput();
                MissionMenu.handleBackKey();
                // A tapped quest tab selects its quest, as left and right do on the strip.
                int tab = MenuScreen.getPendingSelection(67);
                if (tab != -1) {
                    SoundPlayer.play(91);
                    GameState.currentTab = tab;
                    MissionMenu.selectQuest(tab);
                }
                // The OK button marks the selected quest as opened by setting info[13] to 1;
                // showQuestDetails then shows its task rows instead of the finished view.
                switch (MenuScreen.getPendingSelection(58)) {
                    case 18: {
                        Platform.log("  SCENE_QUESTS.k_bt_ok: SCENE_QUESTS.k_bt_ok: ");
                        SoundPlayer.playSound(90);

                        // selectedQuest counts from 1, so the list index is one less.
                        short info[]  = (short[]) GameState.quests.elementAt(GameState.selectedQuest - 1);
                        info[13] = 1;
                        int p = 0;
                        // info[28] and info[29] hold the low and high 16 bits of an int value;
                        // with p = 0 both become 0.
                        info[28] = (short)(p & 0xffff); p >>= 16;
                        info[29] = (short)(p & 0xffff);

                        MissionMenu.selectQuest(GameState.selectedQuest);
                    }
                    break;
                    case 27: {
                        SoundPlayer.playSound(93);
                        MenuController.changeState(6);
                        SceneHelper.selectCellIfValid(GameState.savedScene, GameState.savedElement);
                    }
                    break;
                    default:
                        break;
                }

                if (!GameState.questReadOnly) {

                    switch (MenuScreen.getPendingSelection(59)) {
                        case 3: {
                            Platform.log("  QUESTS_ITEMS.k_bt_go_there: QUESTS_ITEMS.k_bt_go_there: ");
                            SoundPlayer.playSound(90);
                            // The go-there buttons for slots 1, 2 and 3 pass 0, 1 and 2 to
                            // runScript, which picks the matching task row.
                            if (!runScript((short[]) GameState.quests.elementAt(GameState.selectedQuest - 1), 0)) {
                                GameState.showMessage(BuildController.getText(2169));
                            }
                        }
                        break;
                        case 4: {
                            Platform.log("  QUESTS_ITEMS.k_bt_skip: QUESTS_ITEMS.k_bt_skip: ");
                            // The three pay-to-skip buttons share one pattern: slot k reads its
                            // price at info[6], [9] or [12], sets its progress at info[17], [18]
                            // or [19] to its target at info[5], [8] or [11], and clears table row
                            // info[27] + k - 1. handleSkipButtons does the same without payment.
                            short info[]  = (short[]) GameState.quests.elementAt(GameState.selectedQuest - 1);
                            int gem = GameState.usesGems() ? GameActions.getGems() : GameActions.getCoins();
                            // The price is checked against gems or coins, whichever the game uses.
                            if (gem >= info[6]) {
                                SoundPlayer.playSound(109);

                                info[17] = info[5];

                                ++info[14];

                                short[][] c = GameState.getQuestTable(GameState.questData, GameState.questCount, info[16]);
                                // Clearing the table row makes a later runScript for this slot
                                // return true with nothing to do.
                                c[info[27]] = null;
                                GameState.setQuestTable(GameState.questData, GameState.questCount, info[16], c);
                                if (GameState.usesGems()) {
                                    GameActions.addGems(-info[6]);
                                } else {
                                    GameActions.addCoins(-info[6]);
                                }
                                // Quests are saved before the screen changes, so the skip and its
                                // payment are stored together.
                                GameState.saveQuests(true);
                                // info[14] counts finished tasks; once it reaches the quest's task
                                // count the screen returns to state 6, and otherwise the details
                                // are redrawn.
                                if (info[14] == GameState.getTaskCount(info)) {
                                    MenuController.changeState(6);
                                } else {
                                    showQuestDetails(info);
                                }
                            } else {
                                ShopMenu.showPurchaseFailure(GameState.usesGems() ? 1 : 0, info[6], 22);
                            }
                        }

                        break;
                        case 11: {
                            Platform.log("  QUESTS_ITEMS.k_bt_go_there_2: QUESTS_ITEMS.k_bt_go_there_2: ");
                            SoundPlayer.playSound(90);
                            if (!runScript((short[]) GameState.quests.elementAt(GameState.selectedQuest - 1), 1)) {
                                GameState.showMessage(BuildController.getText(2169));
                            }
                        }
                        break;
                        case 12: {
                            Platform.log("  QUESTS_ITEMS.k_bt_skip_2: QUESTS_ITEMS.k_bt_skip_2: ");

                            short info[]  = (short[]) GameState.quests.elementAt(GameState.selectedQuest - 1);
                            int gem = GameState.usesGems() ? GameActions.getGems() : GameActions.getCoins();
                            if (gem >= info[9]) {
                                SoundPlayer.playSound(109);

                                info[18] = info[8];

                                ++info[14];

                                short[][] c = GameState.getQuestTable(GameState.questData, GameState.questCount, info[16]);
                                c[info[27] + 1] = null;
                                GameState.setQuestTable(GameState.questData, GameState.questCount, info[16], c);
                                if (GameState.usesGems()) {
                                    GameActions.addGems(-info[9]);
                                } else {
                                    GameActions.addCoins(-info[9]);
                                }
                                GameState.saveQuests(true);
                                if (info[14] == GameState.getTaskCount(info)) {
                                    MenuController.changeState(6);
                                } else {
                                    showQuestDetails(info);
                                }
                            } else {
                                ShopMenu.showPurchaseFailure(GameState.usesGems() ? 1 : 0, info[9], 22);
                            }
                        }

                        break;
                        case 19: {
                            Platform.log("  QUESTS_ITEMS.k_bt_go_there_3: QUESTS_ITEMS.k_bt_go_there_3: ");
                            SoundPlayer.playSound(90);
                            if (!runScript((short[]) GameState.quests.elementAt(GameState.selectedQuest - 1), 2)) {
                                GameState.showMessage(BuildController.getText(2169));
                            }
                        }
                        break;
                        case 20: {
                            Platform.log("  QUESTS_ITEMS.k_bt_skip_3: QUESTS_ITEMS.k_bt_skip_3: ");

                            short info[] = (short[]) GameState.quests.elementAt(GameState.selectedQuest - 1);
                            int gem = GameState.usesGems() ? GameActions.getGems() : GameActions.getCoins();
                            if (gem >= info[12]) {
                                SoundPlayer.playSound(109);

                                info[19] = info[11];

                                ++info[14];

                                short[][] c = GameState.getQuestTable(GameState.questData, GameState.questCount, info[16]);
                                c[info[27] + 2] = null;
                                GameState.setQuestTable(GameState.questData, GameState.questCount, info[16], c);
                                if (GameState.usesGems()) {
                                    GameActions.addGems(-info[12]);
                                } else {
                                    GameActions.addCoins(-info[12]);
                                }
                                GameState.saveQuests(true);
                                if (info[14] == GameState.getTaskCount(info)) {
                                    MenuController.changeState(6);
                                } else {
                                    showQuestDetails(info);
                                }
                            } else {
                                ShopMenu.showPurchaseFailure(GameState.usesGems() ? 1 : 0, info[12], 22);
                            }
                        }

                        break;
                        default:
                            break;
                    }

                }

                handleSkipButtons();
                BattleScreen.processQueue();

            }
            break;
            default:
                break;
        }
    }

    /**
     * Prize ids start at 20, so id 20 reads index 0. prizes[i] and prices[i] are passed together to
     * trigger, and -1 entries mark unused ids. The first table covers the daily reward and the
     * other covers the bonus reward.
     */
    static void grantTieredReward(int prize, boolean first) {

        short prices[];
        short prizes[];

        if (first) {
            prices = new short[]
            {
                100, 5,
                200, 10,
                500, 15,
                1, 1500,
                20, 2,
                -1, -1,
                -1, -1,
                -1, -1,
                2000, 4000
            };

            prizes = new short[]
            {
                0, 1,
                0, 1,
                0, 1,
                7, 0,
                1, 7,
                -1, -1,
                -1, -1,
                -1, -1,
                0, 0
            };
        } else {
            prices = new short[]
            {
                500, 10,
                1000, 15,
                1500, 20,
                1, 2000,
                25, 3,
                5000, 30,
                10, 2000,
                6000, 20000,
                -1, -1
            };

            prizes = new short[]
            {
                0, 1,
                0, 1,
                0, 1,
                7, 0,
                1, 7,
                0, 1,
                7, 0,
                0, 0,
                -1, -1
            };
        }
        // For example, id 24 reads index 4, which gives type 0 and amount 500 in the first table.
        int curr = prize - 20;

        // prizes gives the trigger type and prices the amount at the same index; for example, id
        // 25 in the second table reads index 5, which gives type 1 and amount 15.
        GameState.trigger(prizes[curr], prices[curr]);
    }

    /**
     * Claims unit as the prize of the current run and closes the run. For tier 0 it may also
     * advance the daily track, which moves at most once per 86400 seconds measured from the last
     * advance.
     */
    static void performDraw( BattleUnit unit)
    {

        // prizeClaimed set to true makes the next handleEnterState state 0 set up a fresh run
        // instead of showing this result again.
        GameState.prizeClaimed = true;

        applyItem(unit);

        long pricesRest = getLastDrawTime();
        long claimedRest = GameHelper.readLong(GameState.baseTimeKey);
        // The advance happens for tier 0 when no advance was ever recorded, or when at least 86400
        // seconds have passed since baseTime plus the last advance.
        if (GameState.lotteryType == 0 && (pricesRest == 0 || (System.currentTimeMillis() - claimedRest - pricesRest) / 1000L >= 86400L)) { /// check 24 hours past
            if (GameState.lotteryType == 0) {
                ++GameState.dailyPrizeIndex;
                storeLastDrawTime(System.currentTimeMillis());
            }
            // Past the last index the track wraps to -1 and grants nothing. For example, with
            // dailyPrizeCount 7, index 5 moves to 6 (count - 1), which grants a free standard draw
            // instead of a drawn prize, and index 6 moves to 7 and wraps to -1.
            if (GameState.dailyPrizeIndex == GameState.dailyPrizeCount) {
                GameState.dailyPrizeIndex = -1;
            }
            if (!(GameState.dailyPrizeIndex == -1 || GameState.dailyPrizeIndex >= GameState.dailyPrizeCount)) {
                if (GameState.dailyPrizeIndex == GameState.dailyPrizeCount - 1) {
                    ///last item
                    GameActions.addFreeStandardDraws(1);
                } else {
                    // The daily prize is drawn for the new index from the daily pool; in coin mode
                    // the special prizes get their id swapped through mapItemId and frame 74
                    // before they are stored and credited.
                    int[] powerUp = pickWeighted(GameState.dailyPrizeIndex, GameState.dailyPrizePool, GameState.dailyPrizeIcons);
                    if (!GameState.usesGems() && isSpecialPrize(powerUp)) {
                        powerUp[GameState.prizeIdField] = mapItemId(powerUp[GameState.prizeIdField], true);
                        powerUp[GameState.prizeFrameField] = 74;
                    }
                    GameState.dailyPrizes[GameState.dailyPrizeIndex] = powerUp;
                    applyDailyPrize();
                }
            }
        }


        BattleLogic.refreshInventory();
        if (GameState.lotteryType == 0) {
            // Every tier-0 claim records the claim time, which the countdown on the draw menu is
            // measured from.
            storeLastClaimTime(System.currentTimeMillis());
        }
        // Setting progress to -1 closes the tier's run, so the draw menu builds a new prize table
        // for it next time and charges for the next draw.
        GameState.lotteryProgress[GameState.lotteryType] = -1;
        GameState.markDirty(19, true);
    }

    /**
     * Writes the lottery record, or nothing while beginSave's lock is held; a RecordStoreException
     * is logged and printed rather than passed on.
     */
    public static void saveLotteryData() {

        byte[] lotteryData = LotteryScene.buildSaveData();

        try {

            if(lotteryData != null)
                Platform.saveRecord("ltd", lotteryData, "Ad85sPcnmqe8s2Va");
        } catch (RecordStoreException ex) {
            Platform.log("CASH: SaveLotteryData");
            ex.printStackTrace();
        }
    }

    /**
     * Opens notice resource through prepareNotice, switches to state 28 and queues two commands:
     * the first carries amount under key 22 and day under key 19, and the second is command 64.
     */
    static void queueNotice(int resource, int amount, int day) {
        GameState.noticeTypes[1] = resource;
        ShopMenu.prepareNotice(resource, 1, false);
        MenuController.changeState(28);

        int q = 0;
        GameState.scriptCommands = new short[2][];
        GameState.scriptCommands[q] = buildCommand(q++, 18, new short[]{9, 9}, 57, new short[]{
            22, (short)amount,
            19, (short)day
        });
        GameState.scriptCommands[q] = buildCommand(q++, 64, new short[0], 11, new short[0]);

    }

    /**
     * Returns true when no claim time is recorded or the 86400-second countdown has run out. It
     * also updates lastDrawTime, baseTime and timeLeft as a side effect.
     */
    public static boolean isDrawReady() {
        GameState.lastDrawTime = getDrawTimestamp();
        if (GameState.lastDrawTime > 0) {
            GameState.baseTime = GameHelper.readLong(GameState.baseTimeKey);
            GameState.timeLeft = 86400 - (int) ((System.currentTimeMillis() - GameState.baseTime - GameState.lastDrawTime) / 1000L);
            return GameState.timeLeft <= 0;
        }
        return true;
    }

    /**
     * Returns the single pair {11, itemType}, used as counters or conditions in buildCommand.
     */
    static short[] buildItemCondition(int itemType) {
        int nPos = 0;
        short[] script = new short[2];

        script[nPos++] = 11;
        script[nPos++] = (short) itemType;

        return script;
    }

    /**
     * Drives the spin scene (scenes 43 and 44): state 0 sets up or resumes a run, state 1 releases
     * effects, state 2 runs each frame through the five phases, and state 3 draws the battle under
     * the track. Phases: 0 reveals the slots, 1 waits for the start button, 2 is a spin in
     * progress, 3 applies the spin result, and 4 is the take-or-spin-again choice.
     */
    public static final void handleEnterState(int state) {
        switch (state) {
            case 0:
                // A run starts only through a draw on the lottery menu (state 30): back into a run
                // whose prize was taken passes on to the screen before it.
                if (GameState.lotteryProgress[GameState.lotteryType] == -1 && GameState.lastState != 30) {
                    MenuController.goBack();
                    break;
                }

                // playerCount starts at 0 so that populatePlayers fills every player position; a
                // resumed run overwrites it below.
                GameState.playerCount = 0;
                SceneHelper.hideOverlay();
                GameState.flashGuard = false;
                if (GameState.flashGuard) {
                    MissionMenu.paintScreen(22);
                }

                BattleScreen.setBattleMode(0);
                GameState.setSceneState(43, 2);
                GameState.setSceneState(44, 2);
                GameState.skipRequested = false;

                // prizeClaimed false means the player left the result screen without taking the
                // prize or paying, so re-entry goes straight back to that screen.
                if (GameState.prizeClaimed) {
                    BattleLogic.recalculatePower();

                    SceneEngine.fillVisibleRange(44, 17, 24, false);
                    SceneEngine.fillVisibleRange(44, 25, 32, false);
                    SceneEngine.fillVisibleRange(44, 9, 16, false);
                    SoundPlayer.playSound(80);
                    // Slot 0 starts its reveal with animation 0 and sound 80, and phase 0 then
                    // reveals the remaining slots one by one.
                    SceneEngine.setAnimation(44, 41, 0);
                    SceneEngine.setAnimLoop(44, 41, 1);

                    // The other slots wait on animation 2 with their number labels cleared; the
                    // loop below then writes the numbers 1 to slotCount.
                    for (int i = 1; i < GameState.slotCount; i++) {
                        SceneEngine.setAnimation(44, 41 + i, 2);
                        SceneEngine.setAnimLoop(44, 41 + i, -1);
                        SceneEngine.setTextId(44, 33 + i, -1);
                    }
                    for (int i = 0; i < GameState.slotCount; i++) {
                        SceneEngine.setText(44, 33 + i, "" + (i + 1));
                        SceneEngine.setPaletteId(44, 3 + i, -1);
                    }


                    populatePlayers();

                    GameState.spinLevel = 0;
                    GameState.revealIndex = 0;
                    GameState.lotteryPhase = 0;
                    SoundPlayer.playMusic(5);

                    // The first slot's prize name is shown before any spin, looked up through
                    // getItemCategory.
                    SceneEngine.setText(44, 51, BuildController.getText(GameHelper.findItem(GameState.currentPrizes[0][GameState.prizeTypeField], getItemCategory(GameState.currentPrizes[0][GameState.prizeTypeField]), GameState.currentPrizes[0][GameState.prizeIdField], false).nameId));

                    BattleLogic.resetFighters();

                    // prizeLabelX is 0 only before the first run. On later runs the saved label
                    // positions are restored first, since scrolling moves these elements, and the
                    // reads below then capture the positions from the scene.
                    if (GameState.prizeLabelX != 0) {
                        SceneEngine.setPos(44, 50, GameState.prizeLabelX, GameState.prizeLabelY);
                        SceneEngine.setPos(44, 51, GameState.prizeNameX, GameState.prizeNameY);
                    }

                    SceneEngine.seekRecord(44, 50);
                    GameState.prizeLabelX = SceneEngine.posX;
                    GameState.prizeLabelY = SceneEngine.posY;

                    SceneEngine.seekRecord(44, 51);
                    GameState.prizeNameX = SceneEngine.posX;
                    GameState.prizeNameY = SceneEngine.posY;

                    SceneEngine.fillVisible(43, 14, true);
                    SceneEngine.fillVisible(43, 16, true);



                    // The track starts with offset 0, unscrolled, and the spin controls are hidden
                    // until a spin starts.
                    SceneEngine.setWidthStored(44, 0);

                    SceneEngine.fillVisible(43, 19, false);
                    SceneEngine.fillVisible(43, 28, false);

                    // A run that was saved at level n resumes there: spinLevel and playerCount
                    // both become n and a spin starts right away.
                    if (GameState.lotteryProgress[GameState.lotteryType] >= 0) // already spun, resume the spin
                    {
                        GameState.spinLevel = GameState.lotteryProgress[GameState.lotteryType];
                        GameState.playerCount = GameState.lotteryProgress[GameState.lotteryType];
                        GameState.lotteryPhase = 2; ///spinning
                        SceneEngine.fillVisible(43, 14, false);
                        SceneEngine.fillVisible(43, 16, false);

                        startSpin( false );

                        // On resume, the slots before spinLevel - 1 show animation 2 and the rest
                        // show animation 3.
                        for (int i = 0; i < GameState.slotCount; i++) {
                            SceneEngine.setAnimation(44, 41 + i, i < GameState.spinLevel - 1 ? 2 : 3);
                            SceneEngine.setAnimLoop(44, 41 + i, -1);
                            SceneEngine.setTextId(44, 33 + i, -1);
                        }
                        for (int i = 0; i < GameState.slotCount; i++) {
                            SceneEngine.setText(44, 33 + i, "" + (i + 1));
                        }

                        SceneEngine.fillVisibleRange(44, 18, 24, true);
                        SceneEngine.fillVisible(44, 25 + GameState.playerCount, true);
                        SceneEngine.fillVisible(44, 17 + GameState.playerCount, false);
                        if (GameState.spinLevel > 0) {
                            SceneEngine.fillVisible(44, 17 + GameState.spinLevel - 1, false);
                            SceneEngine.fillVisible(44, 9 + GameState.spinLevel - 1, true);
                        }
                        SceneEngine.fillVisible(43, 19, true);
                        SceneEngine.fillVisible(43, 28, true);
                    }

                    drawPrizeSlots();
                    SceneEngine.fillVisible(43, 14, false);
                    SceneEngine.fillVisible(43, 16, false);

                    // A new run is marked open at level 0 and saved, so that leaving now resumes
                    // it instead of charging again.
                    if (GameState.lotteryProgress[GameState.lotteryType] == -1) {
                        GameState.lotteryProgress[GameState.lotteryType] = 0;
                    }
                    saveLotteryData();
                } else {
                    // prizeClaimed goes back to true so that only this one re-entry returns to the
                    // result screen.
                    GameState.prizeClaimed = true;
                    showPrizeResult();
                }

                // scrollStep is the slot width from sprite 144. maxScroll is the track length less
                // the 320-pixel screen plus a 48-pixel margin; for example, a width of 40 with 8
                // slots gives 320 - 320 + 48 = 48.
                GameState.scrollStep = GameState.spriteBank[144].getSize(12);
                GameState.maxScroll = GameState.scrollStep * GameState.slotCount - 320 + 48;

                break;
            case 1:
                // The spin's fight effects go with the screen, as a battle's do: the next load
                // releases their sprite sheets.
                GameState.releaseEffects(10);
                break;
            case 2:
                handleInput();

                // The jingle layer starts 1000 ms after the start button, not at once.
                if(GameState.jinglePending && System.currentTimeMillis() - GameState.jingleTime > 1000L)
                {
                    SoundPlayer.playLayer(3, 4);
                    GameState.jinglePending = false;
                }
                switch (GameState.lotteryPhase) {
                    case 0: {

                        // seekRecord loads the slot's animId. When the slot is on screen with
                        // animation 0, it is set to animation 3 and the next slot starts its
                        // reveal; after the last slot, phase 1 shows the start controls.
                        SceneEngine.seekRecord(44, 41 + GameState.revealIndex);
                        if (SceneEngine.isDisplayed(44, 41 + GameState.revealIndex)
                                && SceneEngine.animId == 0) {

                            SceneEngine.setAnimation(44, 41 + GameState.revealIndex, 3);
                            ++GameState.revealIndex;
                            if (GameState.revealIndex == GameState.slotCount) { /// last
                                SceneEngine.fillVisibleRange(44, 18, 24, true);
                                SceneEngine.fillVisible(44, 25, true);
                                GameState.lotteryPhase = 1;
                                SceneEngine.fillVisible(43, 14, true);
                                SceneEngine.fillVisible(43, 16, true);
                            } else {
                                SoundPlayer.playSound(80);
                                SceneEngine.setAnimation(44, 41 + GameState.revealIndex, 0);
                                SceneEngine.setAnimLoop(44, 41 + GameState.revealIndex, 1);
                            }

                        }
                    }
                    break;
                    case 1:
                    {
                        // The start button spins at level 0; the track and labels are reset to
                        // their stored places first.
                        switch (MenuScreen.getPendingSelection(43)) {
                            case 14: {
                                GameState.jingleTime = System.currentTimeMillis();
                                GameState.jinglePending = true;
                                SoundPlayer.playSound(90);
                                GameState.playJingle = true;
                                SceneEngine.fillVisible(43, 14, false);
                                SceneEngine.fillVisible(43, 16, false);
                                SceneEngine.setWidthStored(44, 0);
                                SceneEngine.setPos(44, 50, GameState.prizeLabelX, GameState.prizeLabelY);
                                SceneEngine.setPos(44, 51, GameState.prizeNameX, GameState.prizeNameY);
                                startSpin( false );
                            }
                            break;
                            default:
                                break;
                        }
                    }
                    break;
                    case 2:
                    {

                        // Nothing in phase 2 runs while the battle is still loading, including the
                        // input.
                        if(GameState.battleLoading)
                            break;

                        // Button 19 opens dialog 2610 with the choice buttons shown and the sound
                        // stopped; a skip request from there ends the battle at once through
                        // finishBattle.
                        switch (MenuScreen.getPendingSelection(43)) {
                            case 19: {
                                BattleLogic.showChoiceButtons( true );
                                SoundPlayer.stopAll();
                                GameState.showDialog( 3, 2610);
                            }
                            break;
                            default:
                                break;
                        }

                        // Timer 11, started by startSpin, marks the moment the rolled outcome
                        // takes effect in the battle; the spin controls hide from then on.
                        boolean moveNext = MissionMenu.isReady(11);
                        SceneEngine.fillVisible(43, 19, !moveNext);
                        SceneEngine.fillVisible(43, 28, !moveNext);
                        updateSpin( moveNext, GameState.spinWon );


                        if(GameState.skipRequested)
                            GameState.finishBattle();
                        else
                            BattleLogic.updateBattle();
                    }
                    break;
                    case 3:
                    {
                        // A win at level 0 moves straight to level 1 and spins again. At the last
                        // slot the result opens. Otherwise the slot at spinLevel - 1 must finish
                        // animation 1 from showSpinResult first; it is then set to animation 2 and
                        // spinLevel advances.
                        if (GameState.spinWon) {
                            if (GameState.spinLevel == 0) {
                                ++GameState.spinLevel;
                                startSpin( false );
                            } else if (GameState.spinLevel == GameState.slotCount) { /// last
                                showPrizeResult();
                            } else if (GameState.spinLevel > 0) {
                                SceneEngine.seekRecord(44, 41 + GameState.spinLevel - 1);

                                if (SceneEngine.isDisplayed(44, 41 + GameState.spinLevel - 1)
                                        && SceneEngine.animId == 1) {

                                    SceneEngine.setAnimation(44, 41 + GameState.spinLevel - 1, 2);
                                    SceneEngine.setAnimLoop(44, 41 + GameState.spinLevel - 1, -1);
                                    // When this increment reaches slotCount no spin starts; phase
                                    // 3 stays, and the next frame opens the result screen.
                                    ++GameState.spinLevel;
                                    if (GameState.spinLevel < GameState.slotCount) {
                                        startSpin( false );
                                    }
                                }
                            }
                        } else {
                            showPrizeResult();
                        }

                    }
                    break;
                    case 4: {
                        handleChoiceInput();
                        // choiceLocked is held while the choice is handled and released after
                        // either button acts.
                        GameState.choiceLocked = true;
                        switch (MenuScreen.getPendingSelection(45)) {
                            case 1: {
                                BattleLogic.showChoiceButtons(false);
                                // Button 1 pays the price of spinning at the current level. With
                                // too little currency, the purchase screen opens and prizeClaimed
                                // is cleared, so re-entry returns to this result.
                                int cost = GameState.spinCosts[GameState.lotteryType][GameState.spinLevel];
                                if ((GameState.usesGems()? GameActions.getGems():GameActions.getCoins()) < cost) /// not enough
                                {
                                    GameState.playJingle = false;
                                    GameState.prizeClaimed = false;

                                    ShopMenu.showPurchaseFailure(GameState.usesGems()? 1 : 0, cost, 41);

                                } else {
                                    SoundPlayer.stopAll();
                                    GameState.playJingle = true;
                                    SoundPlayer.playSound(109);
                                    // The trigger 16 fires only when sound 16 is not already
                                    // playing.
                                    if (!SoundPlayer.isPlaying(16)) {
                                        GameState.trigger(16, 0);
                                    }
                                    if (GameState.usesGems()) {
                                        GameActions.addGems(-cost);
                                    } else {
                                        GameActions.addCoins(-cost);
                                    }

                                    // The player army is rebuilt from scratch, and startSpin(true)
                                    // forces the paid spin to be a win.
                                    GameState.playerUnits.removeAllElements();
                                    GameState.playerCount = 0;
                                    populatePlayers();
                                    startSpin( true );
                                    SceneHelper.showScreen(45);
                                }
                                GameState.choiceLocked = false;
                            }
                            break;
                            case 2: {
                                Platform.log("pressed");
                                BattleLogic.showChoiceButtons(false);

                                SoundPlayer.playSound(90);

                                // Button 2 takes the prize at spinLevel - 1, the one shown by
                                // showPrizeResult, and performDraw closes the run.
                                BattleUnit item = GameHelper.findItem(GameState.currentPrizes[GameState.spinLevel - 1][GameState.prizeTypeField], getItemCategory(GameState.currentPrizes[GameState.spinLevel - 1][GameState.prizeTypeField]), GameState.currentPrizes[GameState.spinLevel - 1][GameState.prizeIdField], false);
                                LotteryScene.performDraw(item);
                                GameState.setScreen(5, 0);

                                GameState.choiceLocked = false;
                            }
                            break;
                            default:
                                break;
                        }
                    }
                    break;
                    default:
                        break;
                }


                // The break leaves state 2 early, so units, projectiles and effects do not advance
                // while the battle loads.
                if (GameState.battleLoading)
                    break;
                BattleLogic.updateUnits(GameState.frameDelta);
                BattleLogic.updateProjectiles(GameState.frameDelta);
                BattleLogic.updateEffects(GameState.frameDelta);

                break;
            case 3: {

                SceneController.saveClipState();
                Platform.setClip(0, 0, 320, 240);

                // Scene 36 is drawn over the whole 320 × 240 screen first. The battle is then
                // drawn with a clip that ends at the y of element 20 of scene 43, so fighters stay
                // above that line.
                SceneEngine.drawScene(Platform.graphics, 36, 0, 0);

                SceneEngine.seekRecord(43, 20);

                int nX = SceneEngine.posX;
                int nY1 = SceneEngine.posY;

                SceneController.saveClipState();
                Platform.setClip(0, 0, 320, nY1);
                BattleLogic.drawBackground();
                SceneController.pushClip();
                BattleLogic.drawFighters();

                BattleLogic.drawEffects();
                SceneController.pushClip();
                break;
            }
            default:
                break;
        }

    }

    /**
     * Clears the screen to color 0 in state 0 only.
     */
    public static final void paintScene(int state) {
        switch (state) {
            case 0: {
                Platform.setColor(0);
                Platform.fillRect(0, 0, 320, 240);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Linear search; returns true as soon as value is found, and false for an empty array.
     */
    static boolean containsValue(int[] dupl, int value) {
        for (int i = 0; i < dupl.length; ++i) {
            if (dupl[i] != value) {
                continue;
            }
            return true;
        }
        return false;
    }

    // scans the map in a zigzag for the first free tile
    static Tile findOpenTile() {
        // Columns are scanned from x = 12 in steps of 8; rows start at y = 1 in one column and y =
        // 5 in the next, in steps of 8. For example, the first column checks y = 1, 9, 17 and the
        // second y = 5, 13, 21.
        int direction = 1;
        for (int x = 12; x <= GameState.mapWidth - 8; x += 8) {
            for (int y = direction == 1 ? 1 : 5; y <= GameState.mapHeight - 8; y += 8) {
                // When the point (x + 7, y + 3) is outside the map, y jumps to the last row so
                // that the column ends after this pass.
                if (!SceneController.isInsideMap(x + 7, y + 3)) {
                    y = GameState.mapHeight - 8;
                } else {
                    Tile tile = GameHelper.getTile(x, y);
                    if (BuildController.isFreeTile(GameHelper.getTileType(x, y), GameHelper.getTileData(x, y))) {
                        return tile;
                    }
                }
            }
            direction *= -1;
        }
        return null;
    }

    /**
     * Moves the focus between the two result buttons and presses the focused one. Keys 3 and 10
     * move toward button 1 and keys 4 and 12 toward button 2; keys 5 and 11 press.
     */
    public static void handleChoiceInput() {
        if (GameState.isPaused() || GameState.dialogOpen) {
            return;
        }

        // ignoreInput swallows exactly one frame of input and then clears itself.
        if(GameState.ignoreInput)
        {
            GameState.ignoreInput = false;
            return;
        }

        int keyCode = Platform.getKeyCode();
        if (keyCode != -1) {
            switch (keyCode) {

                case 3:
                case 10: {
                    // At the last slot there is no spin-again button, so the focus stays on button
                    // 2.
                    if (GameState.choiceIndex > 1 && GameState.spinLevel != GameState.slotCount) {
                        SoundPlayer.playSound(91);
                        --GameState.choiceIndex;
                        MenuController.highlightButton(45, GameState.choiceIndex);
                    }
                } break;
                case 4:
                case 12: {
                    if (GameState.choiceIndex < 2 && GameState.spinLevel != GameState.slotCount) {
                        SoundPlayer.playSound(91);
                        ++GameState.choiceIndex;
                        MenuController.highlightButton(45, GameState.choiceIndex);
                    }

                } break;

                case 5:
                case 11:
                {
                    MenuController.pressButton(45, GameState.choiceIndex);
                }
                break;
                default:
                    break;

            }
        }

    }

    /**
     * Lists the types of all kind-2 objects whose stat 21 is in the category group of prizeType,
     * leaving out type 37. A first pass counts them to size the array and a second pass fills it
     * in objects order; the result may be empty.
     */
    static short[] getPrizeTypes(int prizeType) {
        int count = 0;
        int[] prizes = GameState.getCategoryGroup(prizeType);
        for (int i = 0; i < GameState.objects.size(); ++i) {
            BattleUnit unit = (BattleUnit) GameState.objects.elementAt(i);
            if ((unit.kind != 2) || (!containsValue(prizes, unit.getStat(21)))
					|| (unit.getStat(6) == 37)) {
                continue;
            }
            ++count;
        }
        short[] item = new short[count];
        int pos = 0;
        for (int i = 0; i < GameState.objects.size(); ++i) {
            BattleUnit unit = (BattleUnit) GameState.objects.elementAt(i);
            if ((unit.kind != 2) || (!containsValue(prizes, unit.getStat(21)))
					|| (unit.getStat(6) == 37)) {
                continue;
            }

            item[pos++] = (short) unit.getStat(6);
        }
        return item;
    }

    /**
     * Types 44 and 45 map to cost type 9; any other type maps to the category type of its stat 21.
     */
    static int getRewardType(BattleUnit item) {
        int equip_type = item.getStat(6);
        if (equip_type != 45 && equip_type != 44) {
            return GameState.getCategoryType(item.getStat(21));
        }
        return 9;
    }

    /**
     * Shows the daily track on scene 42: every icon except the last is first set to frame 5 of
     * sprite 144, then the marker for dailyPrizeIndex is shown and each drawn row up to that index
     * gets its icon. For example, index 2 shows marker 13 and icons 39 to 41; with -1 nothing
     * beyond the placeholders is shown.
     */
    static void showPrizeHistory() {
        SceneEngine.fillVisibleRange(42, 11, 15, false);
        for (int i = 0; i < GameState.dailyPrizeCount - 1; ++i) {
            SceneEngine.setSpriteId(42, 39 + i, 144);
            SceneEngine.setFrameId(42, 39 + i, 5);
        }
        Platform.log("m_nDailyGatchaPrize: " + GameState.dailyPrizeIndex);
        if (GameState.dailyPrizeIndex != -1) {
            SceneEngine.fillVisible(42, 11 + GameState.dailyPrizeIndex, true);
            for (int i = 0; i <= GameState.dailyPrizeIndex; ++i) {
                int[] info = GameState.dailyPrizes[i];
                if (info != null) {
                    Platform.log("GATHCA PRIZE " + i + ": " + LotteryScene.formatArray(info));
                    setPrizeIcon(42, 39 + i, info);
                }
            }
        }
    }

    /**
     * Returns the last tier-0 claim time in milliseconds after baseTime, stored by
     * storeLastClaimTime; 0 means no claim.
     */
    static long getDrawTimestamp()
    {
        return GameHelper.readInt(GameState.claimTimeKey) * 1000L;
    }

    /**
     * Opens a notice of type mapPrizeType(costType) and switches to state 22. When num is not -1,
     * two commands are queued with num under the key that matches type: 2 → 11, 1 → 12, 8 → 13, 7
     * → 15 and 9 → 14, all other keys -1. For example, type 8 with num 5 puts 5 under key 13.
     */
    static void showRewardNotice(int num, int costType, int type) {
        int nFinalType = mapPrizeType(costType);
        GameState.noticeTypes[0] = nFinalType;
        ShopMenu.prepareNotice(nFinalType, 0, false);

        MenuController.changeState(22);
        if(num != -1)
        {
            int count = 2;
            int i = 0;


            GameState.scriptCommands = new short[count][];
            short[] params = {
                11, (short) (type == 2 ? num : -1),
                12, (short) (type == 1 ? num : -1),
                13, (short) (type == 8 ? num : -1),
                15, (short) (type == 7 ? num : -1),
                21, 1,
                14, (short) (type == 9 ? num : -1)
            };

            GameState.scriptCommands[i] = buildCommand(i++, 18, new short[]{9, 2}, 28, params);
            GameState.scriptCommands[i] = buildCommand(i++, 60, new short[0], 11, new short[0]);
        }

    }

    /**
     * Returns copies of the rows of table whose slot field equals num, each carrying the icon at
     * its original row index. A first pass counts the rows so that the array has exactly that
     * size.
     */
    static int[][] filterPrizes(int num, int table[][], short conditions[]) {

        int prizes_count = 0;
        for (int i = 0; i < table.length; ++i) {
            if (table[i][GameState.prizeSlotField] != num) {
                continue;
            }
            prizes_count++;
        }

        int all_prizes[][] = new int[prizes_count][];
        int p = 0;

        for (int i = 0; i < table.length; ++i) {
            if (table[i][GameState.prizeSlotField] != num) {
                continue;
            }

            all_prizes[p++] = copyPrizeWithIcon(table[i], i, conditions);
        }

        return all_prizes;
    }

    static int byteAt(int c, byte[] prizes) {
        return prizes[c];
    }

    /**
     * Draws one bonus prize for each bonus level. In coin mode the special prizes get their id
     * swapped through mapItemId with false, and frame 74.
     */
    static void rollBonusPrizes() {

        GameState.bonusPrizes = new int[GameState.bonusPrizeCount][];
        for (int i = 0; i < GameState.bonusPrizeCount; ++i) {
            int[] prize = pickWeighted(i, GameState.bonusPrizePool, GameState.bonusPrizeIcons);
            if (!GameState.usesGems() && isSpecialPrize(prize)) {
                prize[GameState.prizeIdField] = mapItemId(prize[GameState.prizeIdField], false);
                prize[GameState.prizeFrameField] = 74;
            }
            GameState.bonusPrizes[i] = prize;
        }
    }

    /**
     * Picks a usable kind-2 unit whose type is in conditions. A pet in slot 24, or any equipped
     * non-pet, wins in list order; otherwise the first match is returned. With no match at all the
     * search falls back to findItemByScript.
     */
    static BattleUnit findItemByCondition(short[] conditions) {
        ObjectList spells = new ObjectList();
        for (int i = 0; i < GameState.units.size(); ++i) {
            BattleUnit unit = (BattleUnit) GameState.units.elementAt(i);
            if (!GameState.containsShort(conditions, (short) unit.getStat(6)) || unit.kind != 2
					|| !unit.isUsable()) {
                continue;
            }

            spells.addElement(unit);
        }
        if (spells.size() == 0) {
            return findItemByScript(conditions);
        }
        for (int i = 0; i < spells.size(); ++i) {
            BattleUnit unit = (BattleUnit) spells.elementAt(i);

            if(unit.isPet())
            {
                if(unit.slot == 24)
                {
                    return unit;
                }
            }
            else if(unit.isEquipped())
            {
                return unit;
            }
        }
        return (BattleUnit) spells.elementAt(0);
    }

    /**
     * Looks up the item for slot nSlot of the current run: type 1 in category 0, type 7 in 32 and
     * type 8 in 37; any other type gives null.
     */
    static BattleUnit getPrizeItem(int nSlot) {


        int type = GameState.currentPrizes[nSlot][GameState.prizeTypeField];

        switch(type)
        {
            case 1:
            {
                return GameHelper.findItem(type, 0, GameState.currentPrizes[nSlot][GameState.prizeIdField], false);
            }
            case 7:
            {
                return GameHelper.findItem(type, 32, GameState.currentPrizes[nSlot][GameState.prizeIdField], false);
            }
            case 8:
            {
                return GameHelper.findItem(type, 37, GameState.currentPrizes[nSlot][GameState.prizeIdField], false);
            }
        }

        return null;
    }

    /**
     * Drives the bonus track, scene 63. Each entry credits the prize for the current bonus level
     * and moves the level on, wrapping to 0 after bonusPrizeCount; state 2 only waits for the
     * close button.
     */
    public static final void handleDrawEvent(int state) {
        switch (state) {
            case 0: {

                // The entry time is stored in seconds, cast to int; getSaveTimestamp reads it
                // back.
                storeStartTime((System.currentTimeMillis()) / 1000L);
                initTables();
                // New bonus prizes are drawn only at level 0, so that a whole cycle credits the
                // prizes it showed.
                if(GameState.bonusLevel == 0)
                    rollBonusPrizes();
                SceneHelper.hideOverlay();
                SceneHelper.setPanelState(63);
                SceneHelper.onMenuAction(1);
                // The day's prize is shown on the track, then credited; the next visit is a level on.
                showBonusPrizes();
                applyBonusPrize();
                GameState.bonusLevel = (GameState.bonusLevel + 1) % GameState.bonusPrizeCount;
            }
            break;
            case 2: {
                switch (MenuScreen.getPendingSelection(63)) {
                    case 7:
                        SoundPlayer.playSound(89);
                        MenuController.changeState(6);
                        SceneHelper.hideOverlay();
                        return;
                    default:
                        return;
                }
            }
            default:
                break;

        }
    }

    /**
     * Marks task slot slot (17, 18 or 19) as done without payment: progress is set to its target
     * at field prize (5, 8 or 11), the finished count rises, and table row info[27] + slot - 17 is
     * cleared. For example, slot 18 clears row info[27] + 1, which runScript reads for
     * infoStartPos 1.
     */
    static void skipQuestTask(int slot, int prize, int pay) {
        SoundPlayer.playSound(90);

        short info[]  = (short[]) GameState.quests.elementAt(GameState.selectedQuest - 1);

        info[slot] = info[prize];

        ++info[14];

        short[][] c = GameState.getQuestTable(GameState.questData, GameState.questCount, info[16]);
        c[info[27] + slot - 17] = null;
        GameState.setQuestTable(GameState.questData, GameState.questCount, info[16], c);
        if (info[14] == GameState.getTaskCount(info)) {
            MenuController.changeState(6);
        } else {
            showQuestDetails(info);
        }
    }

    /**
     * Reads the lottery record under the same name and key that saveLotteryData uses and parses
     * it; readSaveData leaves the state unchanged when no data comes back.
     */
    static final void loadSaveData() {

        byte[] lotteryData = Platform.loadRecord("ltd", "Ad85sPcnmqe8s2Va");

        LotteryScene.readSaveData(lotteryData);


    }

    /**
     * Fills the player's side from index playerCount up to maxPlayers. With 3 or more owned
     * fighters, each is drawn at random and removed, which removes one copy of its type; with
     * fewer, fighters are drawn from all players and may repeat.
     */
    static void populatePlayers() {

        ObjectList players = buildItemList(BattleScreen.usesSavedArmy());

        if(players.size() >= 3)
        {
            // This branch also stops as soon as remainingSlots reaches 0.
            for (int i = GameState.playerCount; GameState.remainingSlots() > 0 &&  i < GameState.maxPlayers; ++i) {

                BattleUnit current = (BattleUnit) GameState.pickRandom( players, true);
                players.removeElement( current );

                if(current != null)
                {
                    GameState.addFighter( GameState.playerUnits, current.getId(), BattleLogic.getSpawnPosition( false, true), false, true);
                    ++GameState.playerCount;
                }
            }
        }
        else
        {
            ObjectList items = BattleLogic.getAllPlayers();
            for (int i = GameState.playerCount; i < GameState.maxPlayers; ++i) {

                BattleUnit current = (BattleUnit) items.elementAt(Platform.random(0, items.size()));
                Platform.log("Player: " + current);
                if(current != null)
                {
                    GameState.addFighter( GameState.playerUnits, current.getId(), BattleLogic.getSpawnPosition( false, true), false, true);
                    ++GameState.playerCount;
                }
                else
                {
                    Platform.log("ERROR: no player unit to pick");
                }
            }
        }
        //
        // Sort them all
        //
        BattleScreen.sortEntries( 0 );
    }

    /**
     * Draws the icons of the current run's prizes into elements 1 to slotCount of scene 44.
     */
    static void drawPrizeSlots() {
        for (int i = 0; i < GameState.slotCount; ++i) {
            setPrizeIcon(44, 1 + i, GameState.currentPrizes[i]);
        }
    }

    /**
     * Builds one prize row per slot, each drawn by pickPrize for that slot index and tier.
     */
    static int[][] buildPrizeTables(int[][] allPrizes, int type) {

        int[][] prizes = new int[GameState.slotCount][];

        for (int i = 0; i < GameState.slotCount; ++i) {

            int[] each = GameState.pickPrize(allPrizes, i, type);
            prizes[i] = each;
            Platform.log("Slot: " + i + " " + each[GameState.prizeIdField] + " " + each[GameState.prizeTypeField]);

        }

        return prizes;
    }

    // draws a last-slot prize that differs from the given one
    static int[] pickDifferentPrize(int[][] allPrizes, int[] matchPrize, int type) {

        int[] each = GameState.pickPrize(allPrizes, GameState.slotCount - 1, type);

        // arraysEqual compares every field, so the redraw repeats only while the drawn row matches
        // the real prize exactly.
        while(LotteryScene.arraysEqual(each, matchPrize))
        {
            each = GameState.pickPrize(allPrizes, GameState.slotCount - 1, type);
        }

        return each;
    }


    /**
     * Uses the second findItemForQuest variant; findItemByCondition and some task types fall back
     * to it.
     */
    static BattleUnit findItemByScript(short[] relateElements) {
        return GameState.findItemForQuest(relateElements, false);
    }



    /**
     * Returns six key/value pairs, under keys 21, 8, 11, 12, 13 and 15, in that order, for use as
     * buildCommand conditions.
     */
    static short[] buildCondition(int deathCount, int sourceLeveldSelection, int item, int unitType, int slot, int rarity) {
        int p = 0, n = 12;
        short[] script = new short[n];
        script[p++] = 21;
        script[p++] = (short) deathCount;
        script[p++] = 8;
        script[p++] = (short) sourceLeveldSelection;
        script[p++] = 11;
        script[p++] = (short) item;
        script[p++] = 12;
        script[p++] = (short) unitType;
        script[p++] = 13;
        script[p++] = (short) slot;
        script[p++] = 15;
        script[p++] = (short) rarity;
        return script;
    }

    /**
     * Advances the staged battle by one step. Step 0 waits for timer 12; step 1 makes one attack;
     * step 2 waits for the attack to finish and swaps sides; step 4 waits for both armies to go
     * idle and passes the outcome to showSpinResult. It returns false in every case.
     */
    static boolean updateSpin( boolean slowTimesUp, boolean fake ) {
        MenuController.updateTimers();
        switch (GameState.spinStep) {
            case 0:
                {
                if (MissionMenu.isReady(12)) {
                    MenuController.setSpinStep(1);
                }
                break;
            }
            case 1:
                {
                // Once timer 11 has run out, the rolled outcome picks the attacker: side 0 for a
                // win and side 1 for a loss. The attack then deals Integer.MAX_VALUE damage, which
                // decides the fight.
                if (slowTimesUp) {
                    GameState.attackerSide = fake ? 0 : 1;
                }
                int dirRight = 1 - GameState.attackerSide;
                GameState.attacker = BattleLogic.pickFighter(GameState.attackerSide);
                // A dead or missing attacker hands the turn to the other side after a delay of 100
                // to 150 on timer 12.
                if (!BattleLogic.isAlive(GameState.attacker)) /// dead or unavailable, switch sides
                    {
                    GameState.attackerSide = 1 - GameState.attackerSide;
                    MissionMenu.startTimer(12, Platform.random(100, 150));
                    GameState.setTurnState(0, false);
                    break;
                }
                int nPosition = GameState.attacker.getStat(25);
                int maxDist = (GameState.fieldWidth * 20) / 100;

                // An attacker at position 3 may hit any defender; others aim at the same position
                // and fall back to any defender when it is empty.
                if (nPosition == 3) {
                    GameState.defender = BattleLogic.pickFighter(dirRight);
                } else {

                    GameState.defender = BattleLogic.pickFighterAt(dirRight, nPosition);

                    if (GameState.defender == null) {
                        GameState.defender = BattleLogic.pickFighter(dirRight);
                    }

                }

                boolean damageDealt = false;
                if (slowTimesUp) {
                    damageDealt = BattleLogic.dealDamage(GameState.attacker, GameState.defender, Integer.MAX_VALUE);
                }

                if(GameState.defender != null)
                {
                    GameState.attacker.attack(GameState.defender, slowTimesUp, false);
                    if (damageDealt) {
                        GameState.defender.hit();
                    }
                }

                // The turn only moves to step 2 while both armies stand.
                if (BattleLogic.bothArmiesAlive()) MenuController.setSpinStep(2);
                break;
            }
            case 2:
                {
                    // Sides swap only after the attack animation, the defender's hurt state and
                    // every effect have ended.
                    if (!GameState.attacker.isAttacking() && (GameState.defender == null || !GameState.defender.isHurt()) && GameState.bullets != null
                            && !BattleLogic.isEffectRunning())
                    {
                        GameState.attackerSide = 1 - GameState.attackerSide;
                        BattleLogic.resetTurn(false);
                        GameState.turnCount++;
                    }
                break;
            }
            case 4:
                {
                if (BattleLogic.isQueueIdle(GameState.playerUnits) && BattleLogic.isQueueIdle(GameState.enemyUnits))
                {
                    MissionMenu.clearSlots( false );
                    ///show result

                    showSpinResult(fake);
                }
            }
            break;
            default:
                break;
        }
        return false;
    }

    /**
     * Maps the special prize ids 26, 29 and 32 to item ids; the flag picks between the ids used
     * for the daily and the bonus draws. For example, 26 gives 36 for the daily draw and 33 for
     * the bonus draw, and any other id gives -1.
     */
    static int mapItemId(int subtype, boolean fromFlip) {
        switch (subtype) {
            case 26:
            {
                return  (fromFlip ? 36 : 33);
            }
            case 29:
            {
                return (fromFlip ? 36 : 34);
            }
            case 32:
            {
                return  35;
            }
        }
        return -1;
    }

    /**
     * Adds enemiesPerLevel[spinLevel] enemies, each drawn at random from the enemy list with
     * repeats allowed, then sorts side 1.
     */
    static void populateEnemies() {

        ObjectList players = BattleLogic.getEnemyList(false);

        for (int n = 0; n < GameState.enemiesPerLevel[GameState.spinLevel]; ++n) {
            BattleUnit item = (BattleUnit) players.elementAt(Platform.random(0, players.size()));
            Platform.log("Enemy: " + BuildController.getText(item.nameId));
            if(item != null)
            {
                BattleScreen.addEnemy(GameState.enemyUnits, item.getId(), BattleLogic.getSpawnPosition(true, true), false);
            }
        }

        BattleScreen.sortEntries(1);
    }

    static void storeStartTime(long millis) {
        GameHelper.writeInt(GameState.startTimeKey, (int) millis);
    }

    /**
     * Returns true when no pending unit is active, and also when the list is empty.
     */
    static boolean noneAvailable() {

        for (int i = 0; i < GameState.pendingUnits.size(); i++) {
            BattleUnit unit = (BattleUnit) GameState.pendingUnits.elementAt(i);
            if (unit.isActive()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Draws one prize for slot prize from the base pool. Each row except the last gets its own
     * roll, and the chance field divided by 10000 is the percent that wins; for example, 250000
     * means a roll of 25 or less picks that row. When no earlier row wins, the last row is
     * returned.
     */
    static int[] pickWeighted(int prize, int[][] base, short[] conditions) {
        int[][] remake = filterPrizes(prize, base, conditions);

        for (int i = 0; i < remake.length - 1; ++i) {
            int minPercent = remake[i][GameState.prizeChanceField] / 10000;
            int chance = Platform.random(0, 100);
            if (chance <= minPercent) {
                return remake[i];
            }
        }
        return remake[remake.length - 1];
    }

    /**
     * Maps skip buttons 29, 30 and 31 to task slots 1 to 3, using progress fields 17 to 19 and
     * target fields 5, 8 and 11.
     */
    static void handleSkipButtons() {

        switch (MenuScreen.getPendingSelection(59)) {
            case 29: {
                skipQuestTask(17, 5, 1);
                break;
            }
            case 30: {
                skipQuestTask(18, 8, 2);
                break;
            }
            case 31: {
                skipQuestTask(19, 11, 3);
                break;
            }
            default:
                break;
        }

    }

    static void showQuestDetails(short[] info) {

        // info[13] equal to 1 marks an opened quest, which shows its task rows; any other value
        // shows the finished view with the quest's closing text at info[26].
        if (info[13] == 1) {
            SceneHelper.setPanelState(59);
            SceneHelper.setPanelState(58);
            SceneEngine.fillVisibleRange(58, 3, 15, true);
            SceneEngine.fillVisible(58, 27, true);
            SceneEngine.fillVisibleRange(58, 16, 20, false);
            SceneEngine.setTextId(58, 5, info[0]);
            SceneEngine.setTextId(58, 14, info[2]);
            SceneEngine.setSpriteId(58, 4, GameState.getQuestSprite(info[3]));
            SceneEngine.setFrameId(58, 4, GameState.getQuestFrame(info[3], GameState.questFrames, 0));

            drawQuestInfo(info);


            // Only the rows up to the first missing prize type are shown; for example, types {5,
            // -1, 7} show one row.
            short[] prizeTypes = {info[4], info[7], info[10]};
            String[] nrs = {GameState.formatNumber(info[6], false), GameState.formatNumber(info[9], false), GameState.formatNumber(info[12], false)};
            int len = 3;
            for (int i = 0; i < prizeTypes.length; ++i) {
                if (prizeTypes[i] == -1) {
                    len = i;
                    break;
                }
            }
            short[] finalA = new short[len];
            String[] finalS = new String[len];
            for (int i = 0; i < len; ++i) {
                finalA[i] = prizeTypes[i];
                finalS[i] = nrs[i];
            }
            showQuestPrizes(finalA, finalS);
            SceneEngine.setText(59, 7, GameState.formatNumber(info[17], false) + "/" + GameState.formatNumber(info[5], false));
            SceneEngine.setText(59, 15, GameState.formatNumber(info[18], false) + "/" + GameState.formatNumber(info[8], false));
            SceneEngine.setText(59, 23, GameState.formatNumber(info[19], false) + "/" + GameState.formatNumber(info[11], false));
            // A task counts as done when its target is set and its progress has reached it; a
            // target of -1 is never done.
            boolean cnt1Done = info[5] <= info[17] && info[5] != -1;
            boolean cnt2Done = info[8] <= info[18] && info[8] != -1;
            boolean cnt3Done = info[11] <= info[19] && info[11] != -1;
            SceneEngine.fillVisible(59, 4, info[6] != -1 && !cnt1Done);
            SceneEngine.fillVisible(59, 8, info[6] != -1 && !cnt1Done);
            SceneEngine.fillVisible(59, 7, info[5] != -1 && !cnt1Done);
            SceneEngine.fillVisible(59, 3, !cnt1Done);
            SceneEngine.fillVisible(59, 5, !cnt1Done);
            SceneEngine.fillVisible(59, 26, cnt1Done);

            SceneEngine.fillVisible(59, 12, info[9] != -1 && !cnt2Done);
            SceneEngine.fillVisible(59, 16, info[9] != -1 && !cnt2Done);
            SceneEngine.fillVisible(59, 15, info[8] != -1 && !cnt2Done);
            SceneEngine.fillVisible(59, 11, !cnt2Done);
            SceneEngine.fillVisible(59, 13, !cnt2Done);
            SceneEngine.fillVisible(59, 27, cnt2Done);

            SceneEngine.fillVisible(59, 20, info[12] != -1 && !cnt3Done);
            SceneEngine.fillVisible(59, 24, info[12] != -1 && !cnt3Done);
            SceneEngine.fillVisible(59, 23, info[11] != -1 && !cnt3Done);
            SceneEngine.fillVisible(59, 19, !cnt3Done);
            SceneEngine.fillVisible(59, 21, !cnt3Done);
            SceneEngine.fillVisible(59, 28, cnt3Done);

            // hide rows without a prize
            SceneEngine.fillVisible(59, 3, info[4] != -1 && !cnt1Done);
            SceneEngine.fillVisible(59, 5, info[4] != -1 && !cnt1Done);

            SceneEngine.fillVisible(59, 11, info[7] != -1 && !cnt2Done);
            SceneEngine.fillVisible(59, 13, info[7] != -1 && !cnt2Done);

            SceneEngine.fillVisible(59, 19, info[10] != -1 && !cnt3Done);
            SceneEngine.fillVisible(59, 21, info[10] != -1 && !cnt3Done);

            SceneEngine.fillVisibleRange(59, 29, 34, false);
            if (!GameState.questReadOnly) {

                GameState.slot1Ready = SceneEngine.isVisible(59, 3) && SceneEngine.isVisible(59, 29);
                GameState.slot2Ready = SceneEngine.isVisible(59, 11) && SceneEngine.isVisible(59, 30);
                GameState.slot3Ready = SceneEngine.isVisible(59, 19) && SceneEngine.isVisible(59, 31);

                SceneHelper.selectCellIfValid(GameState.savedScene, GameState.savedElement);
                GameState.backPressed = false;
                if (GameState.slot1Ready) {
                    SceneHelper.selectAndStore (59, 29);
                } else if (SceneEngine.isVisible(59, 3)) {
                    SceneHelper.selectAndStore (59, 3);
                } else {
                    SceneHelper.selectAndStore(59, 2);
                }
                GameState.lastFocused = GameState.selectedElement;

                GameState.selectedButton = GameState.lastButton;
                MissionMenu.updateScroll();

                // When all three targets are set, element 24 of scene 58 is shown instead of
                // element 23.
                if (info[5] != -1 && info[8] != -1 && info[11] != -1) {
                    SceneEngine.fillVisible(58, 23, false);
                    SceneEngine.fillVisible(58, 24, true);
                    return;
                }
            }
            return;
        }
        // Finished view: the task rows are hidden and the quest's done sprite and closing text are
        // shown, with focus on the OK button unless questReadOnly is set.
        SceneHelper.setPanelState(58);
        SceneHelper.showScreen(59);
        SceneEngine.fillVisibleRange(58, 3, 15, false);
        SceneEngine.fillVisible(58, 27, false);
        SceneEngine.fillVisibleRange(58, 16, 20, true);
        SceneEngine.setSpriteId(58, 20, GameState.getQuestSprite(info[3]));
        SceneEngine.setFrameId(58, 20, GameState.getQuestFrame(info[3], GameState.questFramesDone, 0));
        SceneEngine.setTextId(58, 17, info[26]);
        SceneEngine.fillVisible(58, 27, true);
        if (!GameState.questReadOnly)
        {
            SceneHelper.selectAndStore(58, 18);
        }
    }

    /**
     * Returns the first unit that is usable, not locked and has no target, or null.
     */
    static BattleUnit findActiveItem() {
        for (int i = 0; i < GameState.units.size(); ++i) {
            BattleUnit unit = (BattleUnit) GameState.units.elementAt(i);
            if (!unit.isUsable() || unit.isLocked()
                    || unit.hasTarget()) {
                continue;
            }
            return unit;
        }
        return null;
    }

    /**
     * Fills up to three prize rows, each 8 elements apart. questScroll becomes the height of
     * element 0 less count times the height of element 25, but never below 0.
     */
    public static void showQuestPrizes(short[] pets, String[] itemNames) {
        SceneEngine.fillVisibleRange(59, 0, 34, true);
        int count = pets.length;
        MissionMenu.initScrollBar();

        SceneEngine.seekRecord(59, 0);
        GameState.questScroll = SceneEngine.height;

        SceneEngine.seekRecord(59, 25);
        GameState.questScroll -= (SceneEngine.height * count);

        GameState.questScroll = Platform.max(0, GameState.questScroll);

        for (int i = 0; i < count; ++i) {

            SceneEngine.setTextId(59, 6 + i * 8, pets[i]);
            SceneEngine.setText(59, 8 + i * 8, BuildController.getText(2287) + " " + itemNames[i] + " " + BuildController.getText(GameState.usesGems() ? 359 : 358));
        }

        // Hides the rows from index 2 down to count; for example, count 1 hides the element ranges
        // 16-24 and 8-16.
        int l = 2;
        int m = 3 - (3 - count);
        while (l >= m) {
            SceneEngine.fillVisibleRange(59, l * 8, l * 8 + 8, false);
            l--;
        }

    }

    /**
     * Moves the draw-menu focus over buttons 18 to 20: keys 12 and 4 move right, keys 10 and 3
     * move left, and the back key and key 19 return the focus to the saved cell.
     */
    public static final void handleDrawInput() {
        if (GameState.isPaused() || GameState.dialogOpen) {
            return;
        }
        if(GameState.ignoreInput)
        {
            GameState.ignoreInput = false;
            return;
        }
        if ((Platform.isKeyPressed(12) || Platform.isKeyPressed(4)) && GameState.selectedButton < 20) {
            SoundPlayer.playSound(91);
            ++GameState.selectedButton;
            MenuController.highlightButton(42, GameState.selectedButton);
        } else if ((Platform.isKeyPressed(10) || Platform.isKeyPressed(3)) && GameState.selectedButton > 18) {
            // Button 18 (the daily draw) cannot take the focus while its hit flag is clear, so a
            // move left from 19 is refused then.
            if (!SceneEngine.hasHitFlag(42, 18) && GameState.selectedButton == 19)
            {
                return;
            }
            --GameState.selectedButton;
            SoundPlayer.playSound(91);
            MenuController.highlightButton(42, GameState.selectedButton);
        }
        else {
            if (MenuController.isBackPressed()) {
                GameState.backPressed = true;
                SceneHelper.selectCellIfValid(GameState.savedScene, GameState.savedElement);
                return;
            }
            if (Platform.isKeyPressed(19)) {
                SceneHelper.selectCellIfValid(GameState.savedScene, GameState.savedElement);
                return;
            }
        }

        // The highlight is redrawn only when the focus differs from lastButton.
        if (GameState.lastButton != GameState.selectedButton) {
            MenuController.highlightButton(42, GameState.selectedButton);
        }
    }

    /**
     * Returns the first index holding child, or -1.
     */
    static int indexOfByte(int child, byte[] inst) {
        for (int i = 0; i < inst.length; ++i) {
            if (inst[i] != child) {
                continue;
            }
            return i;
        }
        return -1;
    }

    /**
     * Hides every row of scene 67 and then adds one row per quest in list order.
     */
    static void refreshQuestList() {
        SceneEngine.fillVisibleRange(67, 22, 41, false);
        SceneEngine.fillVisibleRange(67, 1, 20, false);
        for (int i = 0; i < GameState.quests.size(); ++i) {
            GameState.addQuestRow((short[]) GameState.quests.elementAt(i), i);
        }
    }

    /**
     * Credits the bonus prize of the current level: item types go through applyItem, and any other
     * type becomes a tiered reward from the bonus table of grantTieredReward.
     */
    static void applyBonusPrize() {
        int[] prize = GameState.bonusPrizes[GameState.bonusLevel];

        int nStylePrizeType = getItemCategory(prize[GameState.prizeTypeField]);

        if (nStylePrizeType != -1) {
            applyItem(GameHelper.findItem(prize[GameState.prizeTypeField], nStylePrizeType, prize[GameState.prizeIdField], false));
        } else {
            grantTieredReward(prize[GameState.prizeIdField], false);
        }
    }



    /**
     * Focuses button 18 when the daily draw is unlocked and button 19 otherwise.
     */
    public static final void updateDailyCount() {

        if (SceneEngine.hasHitFlag(42, 18)) {
            GameState.selectedButton = 18;
            MenuController.highlightButton(42, GameState.selectedButton);
        } else {
            GameState.selectedButton = 19;
            MenuController.highlightButton(42, GameState.selectedButton);
        }
    }

    /**
     * Restores the fields in the same order that buildSaveData writes them.
     */
    static void readSaveData(byte[] gambles) {


        if (gambles != null) {

            SaveData.loadFromBytes(gambles);


            GameState.lotteryProgress = SaveData.readByteArray();
            GameState.basicPrizes = SaveData.readIntGrid();
            GameState.standardPrizes = SaveData.readIntGrid();
            GameState.premiumPrizes = SaveData.readIntGrid();

            // The daily index comes back from a one-byte array, so it keeps values from -128 to
            // 127, including -1.
            GameState.dailyPrizeIndex = SaveData.readByteArray()[0];
            GameState.dailyPrizes = SaveData.readIntGrid();

            SaveData.clearBuffer();
        }
    }

    /**
     * Copies the fields before prizeIconField and sets the icon from icons[index]; any field after
     * the icon stays 0.
     */
    static int[] copyPrizeWithIcon(int[] prize, int index, short[] icons) {
        int[] copy = new int[GameState.prizeFieldCount];
        System.arraycopy(prize, 0, copy, 0, GameState.prizeIconField);
        copy[GameState.prizeIconField] = icons[index];
        return copy;
    }

    /**
     * Stores the daily-advance time under lastDrawKey, rounded up to whole seconds after baseTime
     * in the same way as storeLastClaimTime.
     */
    static void storeLastDrawTime(long time) {
        int offset = (int) ((time - GameHelper.readLong(GameState.baseTimeKey) + 999L) / 1000L);
        GameHelper.writeInt(GameState.lastDrawKey, offset);
    }

    /**
     * Returns a position two sizes left of the unit: key 3 holds col - size × 2 and key 4 holds
     * row. For example, col 20 and size 2 give 16.
     */
    static short[] buildStatCondition(BattleUnit army) {
        int size = army.getStat(1);

        return new short[]{
                    3, (short) (army.col - size * 2),
                    4, (short) army.row
                };
    }

    /**
     * Maps a prize type to the category used by GameHelper.findItem: 1→0, 2→6, 7→32, 8→37, 9→39.
     * Any other type gives -1, which marks a tiered reward.
     */
    static int getItemCategory(int type) {
        switch (type) {
            case 1:
                return 0;
            case 2:
                return 6;
            case 7:
                return 32;
            case 8:
                return 37;
            case 9:
                return 39;
            default:
                return -1;
        }
    }

    /**
     * True only for type 13 with id 26, 29 or 32, the ids that mapItemId converts.
     */
    static boolean isSpecialPrize(int[] prize) {
        return prize[GameState.prizeTypeField] == 13 && (prize[GameState.prizeIdField] == 26 || prize[GameState.prizeIdField] == 29 || prize[GameState.prizeIdField] == 32);
    }

    /**
     * Arrays of different lengths are unequal; otherwise the arrays are compared element by
     * element.
     */
    static boolean arraysEqual(int[] first, int[] second) {
        if (first.length != second.length) {
            return false;
        }
        for (int i = 0; i < first.length; i++) {
            if (first[i] != second[i]) {
                return false;
            }
        }
        return true;
    }

    static void scrollBy(int delta) {
        // The track offset is clamped between minus (slot width × slotCount - 320 + 48) and 0, the
        // same bound as maxScroll. For example, with maxScroll 48 and offset -40, moving by -40
        // stops at -48. The labels are put back to their stored places.
        SceneEngine.setWidthStored(44, Math.max(-(GameState.spriteBank[144].getSize(12) * GameState.slotCount - 320 + 48), Math.min(0, SceneEngine.getWidth(44) + delta)));
        SceneEngine.setPos(44, 50, GameState.prizeLabelX, GameState.prizeLabelY);
        SceneEngine.setPos(44, 51, GameState.prizeNameX, GameState.prizeNameY);
    }

    public static final short[] buildCommand(int msgId, int param, short[] counters, int todo, short[] conditions) {

        short[] commands = new short[5 + counters.length + conditions.length];
        int p = 0;

        commands[p++] = (short) msgId;
        commands[p++] = (short) param;
        commands[p++] = (short) (counters.length / 2);
        for (int i = 0; i < counters.length; ++i) {
            commands[p++] = counters[i];
        }
        commands[p++] = (short) todo;
        commands[p++] = (short) (conditions.length / 2);
        for (int i = 0; i < conditions.length; ++i) {
            commands[p++] = conditions[i];
        }

        return commands;
    }

    /**
     * Shows the bonus track: a tick for each past level, the marker for bonusLevel, every prize
     * icon, and text 2578 + bonusLevel. For example, level 2 shows ticks 33 and 34, marker 16 and
     * text 2580.
     */
    static void showBonusPrizes() {

        SceneEngine.fillVisibleRange(63, 14, 18, false);
        SceneEngine.fillVisibleRange(63, 33, 37, false);

        if (GameState.bonusLevel > 0) {
            SceneEngine.fillVisibleRange(63, 33, 33 + GameState.bonusLevel - 1, true);
        }

        SceneEngine.fillVisible(63, 14 + GameState.bonusLevel, true);

        for (int i = 0; i < GameState.bonusPrizeCount; ++i) {
            setPrizeIcon(63, 28 + i, GameState.bonusPrizes[i]);
        }
        SceneEngine.setText(63, 26, BuildController.getText(2578 + GameState.bonusLevel));

    }

    /**
     * Returns the bonus entry time in seconds, as stored by storeStartTime.
     */
    static int getSaveTimestamp() {
        return GameHelper.readInt(GameState.startTimeKey);
    }

    /**
     * Returns the first unit whose linked partner has stat 32 equal to target, or null.
     */
    static BattleUnit findItemByLinkedId(int target) {
        for (int i = 0; i < GameState.units.size(); ++i) {
            BattleUnit unit = (BattleUnit) GameState.units.elementAt(i);
            BattleUnit partner = unit.getLinked();
            if (partner != null) {
                if (partner.getStat(32) == target) {
                    return unit;
                }
            }
        }
        return null;
    }

    /**
     * Joins the values with ", "; for example, {1, 2, 3} gives "1, 2, 3", and an empty array gives
     * "".
     */
    static String formatArray(int[] rare) {
        String s = "";
        for (int i = 0; i < rare.length; ++i) {
            s = s + "" + rare[i] + (i == rare.length - 1 ? "" : ", ");
        }
        return s;
    }

    /**
     * Returns the first unit with a reward pending or ready, or null.
     */
    static BattleUnit findRewardItem() {
        for (int i = 0; i < GameState.units.size(); ++i) {
            BattleUnit unit = (BattleUnit) GameState.units.elementAt(i);
            if (unit.hasReward() || unit.isRewardReady()) {
                return unit;
            }
        }
        return null;
    }


    /**
     * Text of message msg (6: no energy of kind 0, 8: no energy of kind 1, 11: the energy offer)
     * with the currency name as its argument.
     */
    static String composeMessage(int msg, String currency) {
        // Any msg other than 6 or 8 gets text 2340.
        int textId = msg == 6 ? 2320 : msg == 8 ? 2321 : 2340;
        return GameState.getTextWithArgs(textId, new String[] {currency});
    }

    /**
     * Start of the history save: the lottery record is not written until commit, so the two saves
     * do not interleave.
     */
    static void beginSave() {
        GameState.saveLocked = true;
    }

    /** Starts the history rows anew (all 0), before GameActions.saveHistory writes them. */
    static void clearRecords() {
        GameState.saveGrid = new int[GameState.saveRows][GameState.saveCols];
    }

    /** Writes the save buffer. */
    static void flush() {
        SaveData.saveUdtRecord();
    }

    /** End of the history save: the lottery record is written again. */
    static void commit() {
        GameState.saveLocked = false;
        saveLotteryData();
    }
}
