/**
 * Player progress and menu input shared by many screens: statistic counters and the records
 * (achievements) they unlock, experience and level, the chosen tab, the quest-cost counter, and
 * which element of a scene was activated this frame.
 *
 * The progress lives in the main save buffer (GameState.dataBuffer, written as "udt"), in a block
 * of BLOCK_SIZE bytes from BASE: 32 counters (int), 16 statistic fields (int), 32 record levels
 * (byte), the pending record count (short), the unpaid record reward (int), the chosen tab (byte)
 * and the lives (int).
 */
public class MenuScreen {
    /**
     * Worked offsets: COUNTERS 920, FIELDS 1048, RECORD_LEVELS 1112, PENDING 1144, REWARD 1146,
     * TAB 1150, LIVES 1151. That makes BLOCK_SIZE 235 bytes.
     */
    static final int BASE = 920;
    static final int COUNTERS = BASE;
    static final int FIELDS = COUNTERS + 32 * 4;
    static final int RECORD_LEVELS = FIELDS + 16 * 4;
    static final int PENDING = RECORD_LEVELS + 32;
    static final int REWARD = PENDING + 2;
    static final int TAB = REWARD + 4;
    static final int LIVES = TAB + 1;
    static final int BLOCK_SIZE = LIVES + 4 - BASE;

    /** Counter values at which a record is reached, by record level; coins paid per level. */
    static final int[] RECORD_STEPS = { 1, 10, 25, 50, 100, 250, 500, 1000, 2500, 5000 };
    static final int RECORD_REWARD = 100;

    /** Progress changed since the last write; written at most every WRITE_DELAY ms. */
    static boolean dirty;
    static long lastWrite;
    static final long WRITE_DELAY = 5000L;

    /** Animated HUD counters (quest cost): shown value, target, step per frame, running flag. */
    static int[] counterShown = new int[8];
    static int[] counterTarget = new int[8];
    static int[] counterStep = new int[8];
    static boolean[] counterRunning = new boolean[8];

    // ---- counters and records ----

    static int getCounter(int id) {
        // Four bytes per counter: ids 0..31 stay in the counter area, and a larger id reads into
        // the statistic fields.
        return GameHelper.readInt(COUNTERS + id * 4);
    }

    /** Adds n to counter id (11 placed, 15 coins from type 37, 19 helpers, 24 new games, 29 plots). */
    static void addToCounter(int id, int n) {
        GameHelper.writeInt(COUNTERS + id * 4, getCounter(id) + n);
        dirty = true;
    }

    /** Adds n to counter id and checks its records at once (9 = player units lost). */
    static void incrementCounter(int id, int n) {
        addToCounter(id, n);
        unlockAvailableSlots(id);
    }

    /** Adds v to statistic field (0 gained, 1 lost, 2 spent, 3 supplies, 4 placed, 5 plots ...). */
    static void addToCounterField(int field, int v) {
        // Fields 0..15 fit their area; a larger field reaches the record levels.
        int o = FIELDS + field * 4;
        GameHelper.writeInt(o, GameHelper.readInt(o) + v);
        dirty = true;
    }

    /** Raises the record level of counter id for every step its value has reached. */
    static void unlockAvailableSlots(int id) {
        // One byte per counter holds its level, from 0 to RECORD_STEPS.length (10).
        int o = RECORD_LEVELS + id;
        int level = GameHelper.readByte(o);
        int value = getCounter(id);
        int reached = level;
        // Several steps can be passed at once. For example, value 30 at level 0 passes 1, 10 and
        // 25, giving level 3, 3 pending records and 300 coins of reward.
        while (reached < RECORD_STEPS.length && value >= RECORD_STEPS[reached]) {
            reached++;
        }
        if (reached > level) {
            GameHelper.writeByte(o, (byte) reached);
            GameHelper.writeShort(PENDING, GameHelper.readShort(PENDING) + reached - level);
            GameHelper.writeInt(REWARD, GameHelper.readInt(REWARD) + (reached - level) * RECORD_REWARD);
            dirty = true;
        }
    }

    /** True while reached records have not been shown in the records menu (39). */
    static boolean hasPendingRecords() {
        return GameHelper.readShort(PENDING) > 0;
    }

    /** Shows the reached records: false when there is none; otherwise they count as seen. */
    static boolean fillMatchingItems() {
        if (!hasPendingRecords()) {
            return false;
        }
        // Only the pending count is cleared; the reward stays until takeCounterAndReset pays it.
        GameHelper.writeShort(PENDING, 0);
        dirty = true;
        return true;
    }

    /** The coins earned by records and not yet paid; the amount is cleared. */
    static int takeCounterAndReset() {
        int n = GameHelper.readInt(REWARD);
        // A zero reward writes nothing, so asking when there is nothing to pay never marks the
        // progress dirty.
        if (n != 0) {
            GameHelper.writeInt(REWARD, 0);
            dirty = true;
        }
        return n;
    }

    /** Writes the progress now. */
    static void saveGame() {
        SaveData.saveUdtRecord();
        dirty = false;
        lastWrite = System.currentTimeMillis();
    }

    /**
     * Called every frame before the state's update: starts a new frame for getPendingSelection,
     * answers the open dialog and writes changed progress (at most every WRITE_DELAY ms).
     */
    static void flushRecords() {
        // Clearing this first makes getPendingSelection answer anew in each frame.
        polledScene = -1;
        GameState.updateDialog();
        // Changes made within WRITE_DELAY of the last write wait for a later frame; saveGame also
        // restarts the delay.
        if (dirty && System.currentTimeMillis() - lastWrite >= WRITE_DELAY) {
            saveGame();
        }
    }

    // ---- experience and level ----

    /** The player level (save short 4). */
    static int getLevelCount() {
        return GameActions.getLevelCount();
    }

    /** Adds experience points and raises the level for every threshold of the level table passed. */
    static void advanceDay(int xp) {
        GameActions.addPoints(xp);
        int level = GameActions.getLevelCount();
        int start = level;
        // Row `level` of the table is the next level's row in getItemCount's numbering, so its
        // column 1 is the threshold for passing the current level. The entries are compared after
        // the same XOR that getItemCount applies.
        while (level < GameState.levelTable.length
                && GameActions.getPoints() >= (GameState.levelTable[level][1] ^ 0xFFFFFFEF)) {
            level++;
        }
        if (level != start) {
            // The level is stored only when at least one threshold was passed.
            GameActions.setVolume(level);
        }
        updateSideBarTop();
    }

    /** Level table value of a level (column 2 yield of type 37, 4 item target count). */
    static int getItemCount(int level, int column) {
        // The level is clamped to 1..table length: level 0 reads row 0, and level 25 in a 20-row
        // table reads row 19.
        int row = Platform.max(1, Platform.min(GameState.levelTable.length, level)) - 1;
        return GameState.levelTable[row][column] ^ 0xFFFFFFEF;
    }

    /** The level a score reaches in the score thresholds (0 below the first). */
    static int levelForValue(int value) {
        // Scanning from the last threshold down returns the highest index whose value is reached.
        for (int i = GameState.scoreThresholds.length - 1; i >= 0; i--) {
            if (value >= GameState.scoreThresholds[i][1]) {
                return i + 1;
            }
        }
        return 0;
    }

    /** A gem amount in the premium currency of the build: coin builds pay 1000 coins a gem. */
    static int convertAmount(int gems) {
        // For example, 5 gems is 5 in a gem build and 5000 coins in a coin build.
        return GameState.usesGems() ? gems : gems * 1000;
    }

    /** Frame of a stored icon value in the item icon sheet (two frames per icon). */
    static short doubleOrCap(int icon) {
        // Icon 7 gives frame 14. A negative icon gives frame 0, and large results are capped to
        // fit a short.
        return (short) (icon < 0 ? 0 : Math.min(icon * 2, Short.MAX_VALUE));
    }

    // ---- the chosen tab, lives and the HUD ----

    static void setSelectedTab(int tab) {
        // The tab is stored in one byte; tabs 0..15 fit.
        GameHelper.writeByte(TAB, (byte) tab);
        dirty = true;
    }

    /** Frame of the chosen tab's icon (0..15). */
    static int getScaledCount() {
        return GameHelper.readByte(TAB);
    }

    static int getDayCounter() {
        return GameHelper.readInt(LIVES);
    }

    static void setLives(int n) {
        GameHelper.writeInt(LIVES, n);
        dirty = true;
        updateSideBarBottom();
    }

    /** Redraws the top bar after a capacity or level change. */
    static void updateSideBarTop() {
        SceneHelper.requestRedraw();
    }

    /** Redraws the bottom bar after a material or resource change. */
    static void updateSideBarBottom() {
        SceneHelper.requestRedraw();
    }

    /** Per frame in the town: advances the animated counters and marks finished quests. */
    static void updateCampaignScreen() {
        for (int i = 0; i < counterRunning.length; i++) {
            if (counterRunning[i]) {
                int left = counterTarget[i] - counterShown[i];
                // The step is at least 1 and never overshoots the target. Shown 0, target 25 and
                // step 10 give 10, 20, 25.
                int step = Math.min(Math.abs(left), Math.max(1, counterStep[i]));
                counterShown[i] += left > 0 ? step : -step;
                // The counter stops once the shown value equals the target.
                counterRunning[i] = counterShown[i] != counterTarget[i];
            }
        }
        MissionMenu.checkCompleted();
    }

    /** Quest entry cost in points: a tenth of the points, at least 1. */
    static int computeCost(int points) {
        // Integer division: 9 points cost 1, and 250 points cost 25.
        return Math.max(1, points / 10);
    }

    static void setCounter(int id, int value) {
        counterTarget[id] = value;
    }

    static void setCounterStep(int id, int step) {
        counterStep[id] = step;
    }

    /** Starts counter id from 0 towards its target. */
    static void startCounter(int id) {
        // The shown value restarts from 0 whatever it showed before.
        counterShown[id] = 0;
        counterRunning[id] = true;
    }

    // ---- catalog and inventory ----

    /** Catalog template of an item or unit type. */
    static BattleUnit findItemById(int typeId) {
        return GameHelper.findItem(1, 0, typeId, false);
    }

    /** Catalog template of a kind-7 equipment type. */
    static BattleUnit getItemByType(int typeId) {
        return GameHelper.findItem(7, 32, typeId, false);
    }

    /** Changes the stored count of a kind-7 power-up (-1 = one used). */
    static void addUpgrade(BattleUnit item, int delta) {
        GameMenuScreen.storeEquipment(item, delta);
    }

    /** Counter of equipment won. */
    static final int EQUIPMENT_COUNTER = 25;

    /** Counts equipment won towards its records. */
    static void addEquipment(BattleUnit item, int count) {
        addToCounter(EQUIPMENT_COUNTER, count);
        // Same as incrementCounter: records are checked right after counting.
        unlockAvailableSlots(EQUIPMENT_COUNTER);
    }

    /** How many of an item the player owns (0 when none). */
    static int getUnlockValue(BattleUnit item) {
        return GameMenuScreen.countOf(item);
    }

    // ---- menus ----

    /** Opens a panel for its list to be filled. */
    static void loadPanel(int id) {
        SceneHelper.openPanel(id);
        // panel 6, the refine list: the name and the sprite sheet of each item, row by row
        if (id == 6) {
            // Both arrays are rebuilt on every open with the current item count, so index i always
            // matches item i.
            GameState.tierLabels = new short[GameState.allItems.size()];
            GameState.unitLabels = new short[GameState.allItems.size()];
            for (int i = 0; i < GameState.allItems.size(); i++) {
                BattleUnit u = (BattleUnit) GameState.allItems.elementAt(i);
                GameState.tierLabels[i] = (short) u.nameId;
                GameState.unitLabels[i] = (short) u.spriteId;
            }
        }
    }

    /** Back while the help overlay (scene 26) is up closes it. */
    static void showHelp() {
        SceneHelper.closeScreen(26);
    }

    /** True while a menu element is held, so the map takes no input. */
    static boolean isEnabled() {
        return GameState.hoverScene != -1 || GameState.dialogOpen;
    }

    /** Keys on the open filter panel (111): up and down move the highlight over its buttons. */
    static void handleSlotInput() {
        int dir = 0;
        if (Platform.isKeyPressed(2) || Platform.isKeyPressed(14)) {
            dir = 1;
        } else if (Platform.isKeyPressed(1) || Platform.isKeyPressed(8)) {
            dir = -1;
        }
        if (dir == 0) {
            return;
        }
        // With no elements the loop never runs, so the modulo never divides by zero.
        int count = SceneEngine.getElementCount(111);
        // With no filter-panel selection, the search starts from -1, so "down" tries element 0
        // first.
        int el = GameState.selectedScene == 111 ? GameState.selectedElement : -1;
        for (int i = 0; i < count; i++) {
            // Adding count keeps the sum non-negative before the modulo. The search wraps around,
            // and after count tries with no match nothing changes.
            el = (el + dir + count) % count;
            if (SceneEngine.isVisible(111, el) && SceneEngine.isEnabled(111, el) && SceneEngine.hasHitFlag(111, el)) {
                SceneHelper.clearHighlight(GameState.selectedScene, GameState.selectedElement);
                SceneHelper.selectElement(111, el);
                SoundPlayer.playSound(91);
                return;
            }
        }
    }

    /** The activation returned in the current frame (reset by flushRecords), so that a handler may ask twice. */
    static int polledScene = -1;
    static int polledElement = -1;

    /**
     * The element of scene activated this frame, or -1: the selected element of this scene when
     * the pointer is released on it or its hot key is released (it must be visible, enabled and
     * touchable), otherwise the key activation MenuController recorded (MenuScreens.pollAction).
     * Asking again for the same scene in the same frame gives the same answer.
     */
    static int getPendingSelection(int scene) {
        // Only a real activation is cached (see below). A -1 answer is computed again, and asking
        // for another scene replaces the cache.
        if (polledScene == scene) {
            return polledElement;
        }
        int el = -1;
        if (GameState.selectedScene == scene) {
            int sel = GameState.selectedElement;
            if (sel >= 0 && SceneEngine.isVisible(scene, sel) && SceneEngine.isEnabled(scene, sel)
                    && SceneEngine.hasHitFlag(scene, sel)) {
                SceneHelper.getElementBounds(scene, sel, GameState.elementBounds, 0, 0);
                if (SceneHelper.isTouchUp(GameState.elementBounds, 0)
                        || SceneEngine.recKey != -1 && Platform.isKeyReleased(SceneEngine.recKey)) {
                    el = sel;
                }
            }
        }
        if (el == -1) {
            el = MenuScreens.pollAction(scene);
            // A key activation also needs a touchable element (the daily draw turns its off).
            if (el >= 0 && !SceneEngine.hasHitFlag(scene, el)) {
                el = -1;
            }
        }
        if (el != -1) {
            polledScene = scene;
            polledElement = el;
        }
        return el;
    }
}
