/**
 * Runs a time-sliced resource loader for a loading screen, plus a thin sound layer on top of
 * SpriteEngine. handleState is the screen handler. Entry (0) resets per-pack counters and sets
 * currentPack to -1, update (2) draws the bar and calls processLoadQueue, and leave (1) drops the
 * counters again. processLoadQueue first marks loaded entries for release, queues the base and
 * state-specific resources and runs each pack's unload method; it then opens packs 0 to 8 in turn
 * and loads one entry per step through loadByGroup. All members share GameState.resourceFlags, one
 * int per entry per pack, whose low bits mean pending (1), release (2) and loaded (4) and whose
 * bits 16 to 31 hold a range; several methods index it without a null check, so resetTileFlags or
 * loadSettings must build it first. The sound methods fold ids through mapUnitId and touch
 * SpriteEngine only when GameConfig.tutorialEnabled is set.
 */
public class SoundPlayer {
    public static final void loadSplashSprite() {
        // parseGroupId("/4") yields 4. loadPackById calls this for group 4 after
        // markRequestedResources and before processLoadQueue opens any pack.
        GameState.loadSpriteSet(parseGroupId("/4"), GameState.spriteSheets);
    }

    public static final void refreshUnits() {
        // With sound support off nothing is touched; otherwise every index below
        // GameConfig.startLevel gets a resume request.
        if (GameConfig.tutorialEnabled) {
            for (int unit = 0; unit < GameConfig.startLevel; ++unit) {
                SpriteEngine.requestResume(unit);
            }
            // One updateSound after the loop applies all the queued resume requests together.
            SpriteEngine.updateSound();
        }
    }

    static final void loadUiSprites() {
        // Same as loadSplashSprite but for group 2 and GameState.spritesUi; loadPackById also
        // reaches this.
        GameState.loadSpriteSet(parseGroupId("/2"), GameState.spritesUi);
    }

    public static final void resetResourceCache() {
        // handleState state 0 calls this unless GameState.startMode is 1, in which case the
        // loading mode is left as it stands.
        GameState.setLoadingMode(false);
    }

    // The low 12 bits of an entry hold its state flags
    public static final int getResourceFlags(int group, int slot) {
        // The shift by 0 changes nothing; the mask keeps bits 0 to 11 and drops the range that
        // getResourceRange reads from bits 16 to 31. For example, an entry of 0x00030015 gives
        // 0x15, which is 21: pending (1), loaded (4) and bit 16.
        return GameState.resourceFlags[group][slot] >> 0 & 4095;
    }

    public static void initSprite() {
        // loadNextSprite picks the slot and loads it into spritesUi. Its frame data then comes
        // from int-array entry slot + 5 of the open pack, so slot 0 reads entry 5 and slot 1 reads
        // entry 6, the same pairing changeLanguage uses.
        int slot = GameState.loadNextSprite("/2", GameState.spritesUi);
        GameState.spritesUi[slot].setFrameData((int[]) Platform.readIntArray(slot + 5));
        // Bit 16 of the slot's flags hands the slot to releaseResource once its frame data is set.
        if ((getResourceFlags(parseGroupId("/2"), slot) & 16) != 0) {
            releaseResource(slot);
        }
    }

    // Marks every loaded resource (bit 4) for release (bit 2)
    public static final void markRequestedResources() {
        // Called before resetTileFlags has built the table, this returns without marking anything.
        if (GameState.resourceFlags == null) {
            return;
        }
        for (int group = 0; group < GameState.resourceFlags.length; ++group) {
            for (int index = 0; index < GameState.resourceFlags[group].length; ++index) {
                // Only entries with the loaded bit set gain the release bit; unloadStage,
                // loadGroup6 and releaseSounds later act on entries that carry it.
                if ((GameState.resourceFlags[group][index] & 4) != 0) {
                    GameState.resourceFlags[group][index] |= 2;
                }
            }
        }
    }

    public static final void handleState(int state) {
        switch (state) {
            // Entry: when its slot is still empty, the splash sheet 107 is read straight from pack
            // 4, so the loading screen has art before the queue runs. Later entries skip this once
            // the slot is filled.
            case 0:
                Platform.log("STATE_LOADING");
                if (GameState.spriteSheets[107] == null) {
                    Platform.openPack("/4");
                    Platform.log("LoadFirstData SPRITE_SPLASH");
                    loadSprite(parseGroupId("/4"), GameState.spriteSheets, 107, 0, -1);
                    Platform.endLoad();
                }
                GameActions.noOpSetFlag(false);
                if (GameState.startMode != 1) {
                    resetResourceCache();
                }
                // Without GameState.loaded, units are removed and the session is reset before the
                // save calls run, so those calls work on the freshly reset session.
                if (!GameState.loaded) {
                    GameActions.removeAllUnits();
                    GameState.resetSession();
                    SaveData.saveUdtRecord();
                    GameHelper.saveMapData();
                    MenuScreen.saveGame();
                    SaveData.saveTriggersRecord();
                    SaveData.saveGdtRecord();
                }
                GameActions.resetGameIfNeeded();
                setGameFlags(true, true);
                // Progress restarts at zero and loadComplete is cleared, so state 2 loads instead
                // of waiting.
                GameState.loadProgress = 0;
                GameState.loadComplete = false;
                GameState.loadCounter = 0;
                SceneHelper.hideOverlay();
                // Nine counters, one per pack group 0 to 8 as in resetTileFlags. A currentPack of
                // -1 tells the first processLoadQueue call to do the queueing pass.
                GameState.packTotals = new int[9];
                GameState.packDone = new int[9];
                GameState.currentPack = -1;
                SceneHelper.setPanelState(4);
                // A startMode of 1 turns scene flag 4/1 on and 4/2 off; any other mode does the
                // reverse (see setMusicMode).
                setMusicMode(GameState.startMode == 1);
                break;
            case 1:
                // Leave: the counters go back to null, which loadOnDemand reads as no load under
                // way. loaded is cleared so the next entry resets the session again.
                GameState.loadData = null;
                GameState.packTotals = null;
                GameState.packDone = null;
                GameState.loaded = false;
                SceneHelper.hideOverlay();
                Platform.endLoad();
                GameActions.noOpSetFlag(true);
                Platform.finishLoad();
                break;
            case 2:
                drawLoadingBar(GameState.loadProgress);
                // After the queue ends with loadFlag set, the screen waits here until
                // Platform.isLoading() or MenuController.isReady() is true and then moves to
                // loadTarget. No further loading happens while it waits.
                if (GameState.loadComplete) {
                    if (Platform.isLoading() || MenuController.isReady()) {
                        MenuController.setScreen(GameState.loadTarget);
                    }
                    break;
                }
                // Otherwise one time slice of loading runs.
                processLoadQueue();
                break;
        }
    }

    // Works through the packs for at most 37 ms per call, then updates the progress value
    public static void processLoadQueue() {
        long startTime = System.currentTimeMillis();
        do {
            // First pass: release bits are set, everything loadTarget needs is queued and each
            // group's unload method runs; currentPack then steps from -1 to 0 below.
            if (GameState.currentPack == -1) {
                SceneHelper.notifyIfListed(9, "Unload resources");
                markRequestedResources();
                queueStateResources(GameState.loadTarget);
                for (int group = 0; group < GameState.resourceFlags.length; ++group) {
                    loadPackById(group);
                }
                Platform.finishLoad();
            } else if (GameState.packTotals[GameState.currentPack] != 0) {
                loadByGroup(GameState.currentPack);
                GameState.packDone[GameState.currentPack] = GameState.packDone[GameState.currentPack] + 1;
            }
            // Inside a do-while, continue jumps to the time check, so loading from the same pack
            // goes on until the pack is done or 37 ms have passed.
            if (GameState.currentPack != -1 && GameState.packDone[GameState.currentPack] != GameState.packTotals[GameState.currentPack]) continue;
            // The pack is finished, or this was the first pass, so move to the next one.
            GameState.currentPack = GameState.currentPack + 1;
            // After pack 8: with loadFlag the screen is left waiting for state 2 to see
            // loadComplete; otherwise it switches to loadTarget at once.
            if (GameState.currentPack == 9) {
                SceneHelper.notifyIfListed(9, "Loading finished");
                if (GameState.loadFlag) {
                    GameState.loadComplete = true;
                    setGameFlags(false, true);
                    break;
                }
                MenuController.setScreen(GameState.loadTarget);
                break;
            }
            // Packs with nothing queued are never opened. Their packDone is still reset, so the
            // done check above passes on the next call and the pack is skipped.
            if (GameState.packTotals[GameState.currentPack] > 0) {
                SceneHelper.notifyIfListed(9, new StringBuffer().append("Open pack: ").append(GameState.currentPack).toString());
                Platform.openPack(new StringBuffer().append("/").append(GameState.currentPack).toString());
            }
            GameState.packDone[GameState.currentPack] = 0;
            // Every pack change ends the slice here, so opening a pack and loading from it happen
            // in separate calls.
            break;
        } while (System.currentTimeMillis() - startTime < 37L);
        // Progress is the finished packs' weights from loadData plus the current pack's weight
        // scaled by packDone / packTotals. Example: with loadData starting 10, 20, currentPack 1
        // and packDone 3 of 6, the current pack gives 3 * 20 / 6 = 10; adding 10 for pack 0 makes
        // 20. drawLoadingBar divides by 100, so weights totalling 100 fill the bar.
        int total = GameState.currentPack < GameState.loadData.length ? GameState.packTotals[GameState.currentPack] : 0;
        GameState.loadProgress = total > 0 ? GameState.packDone[GameState.currentPack] * GameState.loadData[GameState.currentPack] / total : 0;
        for (int prev = 0; prev < GameState.currentPack; ++prev) {
            GameState.loadProgress += GameState.loadData[prev];
        }
    }

    public static final int pickFirst(int first, int second) {
        // Returns first unchanged; second plays no part, so the language-based calls always get
        // slots 0, 1 and 3.
        return first;
    }

    public static void unloadStage() {
        // Without the table there is nothing to unload.
        if (GameState.resourceFlags == null) {
            return;
        }
        // Group 3 has six entries (see resetTileFlags), so the default branch below only covers
        // entry 5.
        int group = parseGroupId("/3");
        for (int index = 0; index < GameState.resourceFlags[group].length; ++index) {
            int flags = getResourceFlags(group, index);
            // Only entries carrying the release bit are freed, unless forceReload frees every
            // entry of the group.
            if ((flags & 2) == 0 && !GameState.forceReload) continue;
            // The & -5 & -3 clears loaded (4) and release (2) and keeps the rest: flags 0x7 become
            // 0x1.
            setResourceFlags(group, index, flags & -5 & -3);
            switch (index) {
                case 0:
                case 1: {
                    break;
                }
                case 2: {
                    break;
                }
                case 3: 
                case 4: {
                    // Entries 3 and 4, which runAction passes to BattleScreen.loadMap, both free
                    // and drop the tile grid and the cell lookup.
                    GameState.freeArray(GameState.tileGrid);
                    GameState.tileGrid = null;
                    GameState.unitTable = null;
                    GameState.freeArray(GameState.cellLookup);
                    GameState.cellLookup = null;
                    break;
                }
                default: {
                    // Entry 5 goes through parseMap in runAction; here its tiles, pending lists
                    // and long arrays are dropped.
                    GameState.releaseTiles(GameState.tiles);
                    if (MissionMenu.checkReady()) {}
                    // In replay mode the unit list survives, matching parseMap, which keeps
                    // existing units when replaying.
                    if (!GameState.replayMode) {
                        GameState.units.removeAllElements();
                    }
                    GameState.pendingA.removeAllElements();
                    GameState.pendingB.removeAllElements();
                    GameState.tiles = null;
                    GameState.linkedTiles = null;
                    GameState.rewardTimers = null;
                    break;
                }
            }
        }
    }

    /**
     * Resources every state needs. Group 6 holds six text entries per language (entry
     * languageIndex * 6 + k), so changeLanguage must re-flag the same slots k (0, 1, 4, 5 here,
     * plus 2 and 3 from the states).
     */
    public static final void queueBaseResources() {
        requestLoad("/6", GameState.languageIndex * 6 + 0, 0, -1);
        requestLoad("/6", GameState.languageIndex * 6 + 1, 0, -1);
        requestLoad("/6", GameState.languageIndex * 6 + 5, 0, -1);
        requestLoad("/6", GameState.languageIndex * 6 + 4, 0, -1);
        // Group 2 slot 4 is the sheet buildCharMap reads glyph entries from. Slot 1's flags depend
        // on whether the current language's flag is 15.
        requestLoad("/2", 4, 12, -1);
        requestLoad("/2", pickFirst(0, GameState.languageIndex), 12, -1);
        requestLoad("/2", pickFirst(1, GameState.languageIndex), GameState.languageFlags[GameState.languageIndex] == 15 ? 12 : 16, -1);
        requestLoad("/2", pickFirst(3, GameState.languageIndex), 12, -1);
        // Group 3 entries 1 and 2 go through runAction when pack 3 loads: entry 1 feeds
        // SceneController.loadLevelData and entry 2 loads the triggers.
        requestLoad("/3", 1, 0, 0);
        requestLoad("/3", 2, 0, 0);
        Platform.log("AddToLoad SPRITE_SPLASH");
        requestLoad("/4", 107, 0, -1);
        requestLoad("/4", 75, 12, -1);
        requestLoad("/4", 160, 12, -1);
        // queueAsset12 only hands the id and 12 to GameState.setCacheFlags.
        queueAsset12(102);
        queueAsset12(82);
        requestLoad("/4", 74, 0, -1);
        // queueUnit folds the id through mapUnitId and drops simple and special results. So 78
        // queues "/8" entry 78, 21 queues entry 91 and 0 queues nothing.
        queueUnit(78);
        queueUnit(91);
        queueUnit(90);
        queueUnit(89);
        queueUnit(95);
        queueUnit(109);
        queueUnit(67);
        queueUnit(116);
        queueUnit(117);
        queueUnit(92);
        queueUnit(93);
        queueUnit(104);
        queueUnit(99);
        queueUnit(118);
        queueUnit(57);
        queueUnit(21);
        queueUnit(36);
        queueUnit(0);
        queueUnit(132);
    }

    /**
     * True exactly for ids 0 to 20.
     */
    public static boolean isBasicSprite(int id) {
        boolean result = false;
        switch (id) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20: {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Reads four tables from one buffer. Each table starts with a record count and a layer count,
     * and each record's layers go into one flat array. index[r] gives the first layer of record r
     * and index[count] the total. Example: records with 3 and 2 layers give an index of 0, 3, 5.
     */
    static void parseResourceTable(byte[] data) {
        SaveData.loadFromBytes(data);
        int count1 = SaveData.readVarInt();
        int count2 = SaveData.readVarInt();
        GameState.indexA = new short[count1 + 1];
        GameState.sizesA = new short[count1];
        GameState.layerA = new short[count2][];
        int pos = 0;
        int i = 0;
        while (i < count1) {
            GameState.indexA[i] = (short) pos;
            pos = readLayer(i, pos, GameState.layerA, GameState.sizesA);
            ++i;
        }
        // The closing entry lets the layers of record r be read from index[r] up to index[r + 1].
        GameState.indexA[i] = (short) pos;
        int count3 = SaveData.readVarInt();
        GameState.layerB = new short[SaveData.readVarInt()][];
        GameState.indexB = new short[count3 + 1];
        int pos2 = 0;
        int j = 0;
        while (j < count3) {
            GameState.indexB[j] = (short) pos2;
            // Tables B and C have no per-record size, so null is passed and readLayer reads no
            // size field.
            pos2 = readLayer(j, pos2, GameState.layerB, null);
            ++j;
        }
        GameState.indexB[j] = (short) pos2;
        int count4 = SaveData.readVarInt();
        GameState.layerC = new short[SaveData.readVarInt()][];
        GameState.indexC = new short[count4 + 1];
        int pos3 = 0;
        int k = 0;
        while (k < count4) {
            GameState.indexC[k] = (short) pos3;
            pos3 = readLayer(k, pos3, GameState.layerC, null);
            ++k;
        }
        GameState.indexC[k] = (short) pos3;
        int count5 = SaveData.readVarInt();
        GameState.layerD = new short[SaveData.readVarInt()][];
        GameState.sizesD = new short[count5];
        GameState.indexD = new short[count5 + 1];
        int pos4 = 0;
        int m = 0;
        while (m < count5) {
            GameState.indexD[m] = (short) pos4;
            pos4 = readLayer(m, pos4, GameState.layerD, GameState.sizesD);
            ++m;
        }
        GameState.indexD[m] = (short) pos4;
        // Frees the reader buffer once all four tables are read; an exception before this point
        // skips the call.
        SaveData.clearBuffer();
    }

    /**
     * Combines two four-value rectangles slot by slot: the first two slots go through
     * Platform.addClamped, the last two through addClampedLow. Each result slot reads only the
     * same slot of a and b, so result may be the same array as b, as applyUnitTiles passes it.
     */
    public static final void combineOffsets(int[] a, int[] b, int[] result) {
        result[0] = Platform.addClamped(a[0], b[0]);
        result[1] = Platform.addClamped(a[1], b[1]);
        result[2] = Platform.addClampedLow(a[2], b[2]);
        result[3] = Platform.addClampedLow(a[3], b[3]);
    }

    /**
     * Sets scene 4 elements 3 and 6 to a and element 8 to b. Loading entry passes true, true; the
     * end of a loadFlag load passes false, true, which keeps element 8 on for drawLoadingBar's
     * blinking text.
     */
    public static final void setGameFlags(boolean a, boolean b) {
        SceneEngine.setFlagState(4, 3, a);
        SceneEngine.setFlagState(4, 6, a);
        SceneEngine.setFlagState(4, 8, b);
    }

    /**
     * queueUnit skips any folded id in this list, so these ids never queue a "/8" entry through
     * it.
     */
    public static boolean isSpecialUnit(int unit) {
        switch (unit) {
            case 21: 
            case 23: 
            case 25: 
            case 26: 
            case 27: 
            case 28: 
            case 29: 
            case 30: 
            case 32: 
            case 33: 
            case 35: 
            case 36: 
            case 37: 
            case 38: 
            case 39: 
            case 40: 
            case 41: 
            case 42: 
            case 43: 
            case 44: 
            case 45: 
            case 46: 
            case 47: 
            case 49: 
            case 50: 
            case 51: 
            case 52: 
            case 53: 
            case 54: 
            case 55: 
            case 56: 
            case 57: 
            case 64: 
            case 65: 
            case 66: 
            case 67: 
            case 68: 
            case 72: 
            case 73: 
            case 75: 
            case 76: 
            case 77: 
            case 79: 
            case 80: 
            case 81: 
            case 82: 
            case 83: 
            case 86: 
            case 87: 
            case 88: 
            case 92: 
            case 93: 
            case 94: 
            case 96: 
            case 97: 
            case 99: 
            case 101: 
            case 102: 
            case 104: 
            case 105: 
            case 106: 
            case 107: 
            case 110: 
            case 111: 
            case 112: 
            case 113: 
            case 114: 
            case 115: 
            case 120: 
            case 121: 
            case 125: 
            case 127: 
            case 129: 
            case 130: 
            case 131: {
                return true;
            }
        }
        return false;
    }

    /**
     * True when some active channel plays the sound the id folds to; false with sound off.
     */
    public static boolean hasUnit(int unit) {
        return findUnitIndex(unit) != -1;
    }

    /**
     * Parses the text after the first character: "/4" gives 4. A name without digits after the
     * first character throws NumberFormatException. packName does the reverse.
     */
    public static final int parseGroupId(String s) {
        return Integer.parseInt(s.substring(1));
    }

    /**
     * Returns the lowest channel below GameConfig.startLevel that counts as active and plays the
     * folded id, or -1. Ids that fold to a non-storable value return -1 without a scan. A channel
     * whose isPlaying throws counts as active, so its channel sound is still compared.
     */
    static int findUnitIndex(int unit) {
        if (GameConfig.tutorialEnabled) {
            int mapped = mapUnitId(unit);
            if (isNonStorableUnit(mapped)) {
                return -1;
            }
            int i = 0;
            while (i < GameConfig.startLevel) {
                if (isUnitActive(i) && SpriteEngine.getChannelSound(i) == mapped) {
                    return i;
                }
                ++i;
            }
        }
        return -1;
    }

    /**
     * The two flags are always opposite: true turns 4/1 on and 4/2 off.
     */
    public static final void setMusicMode(boolean enabled) {
        SceneEngine.setFlagState(4, 2, !enabled);
        SceneEngine.setFlagState(4, 1, enabled);
    }

    /**
     * Passes every argument through with the final flag false; the queue entries that need true
     * call GameState.requestLoadEx directly.
     */
    public static final void requestLoad(String s, int group, int id, int flags) {
        GameState.requestLoadEx(s, group, id, flags, false);
    }

    /**
     * Shuts the players down and applies the change with one updateSound; stopAll calls this.
     */
    public static void flushRender() {
        if (GameConfig.tutorialEnabled) {
            SpriteEngine.shutdownSound();
            SpriteEngine.updateSound();
        }
    }

    /**
     * pendingLevel is the "/3" entry queueStateResources queues for state 12, so it must be set
     * before startLoad. The false flag makes the load switch to state 12 as soon as it ends.
     */
    public static final void setCurrentLevel(int level) {
        GameState.pendingLevel = level;
        startLoad(12, GameState.pendingData, false);
    }

    /**
     * Creates the sprite from entry index of the currently open pack, so a pack must be opened
     * first, as handleState and changeLanguage do. Flag bits: 4 runs applyFlagA, 128 runs
     * applyFlagB, 16 runs configureSprite, 8 runs freeSpriteIfPacked, and 32 without 8 freezes the
     * sprite. Example: 12 runs applyFlagA and freeSpriteIfPacked and never freezes; 1036 does the
     * same, since bit 1024 is not tested here.
     */
    public static final void loadSprite(int group, Clock[] sprites, int index, int flags, int extra) {
        sprites[index] = new Clock();
        sprites[index].load(Platform.readBytes(index), 0);
        if ((flags & 4) != 0) {
            GameState.applyFlagA(sprites[index], index, extra);
        }
        if ((flags & 128) != 0) {
            GameState.applyFlagB(sprites[index], index, extra);
        }
        if ((flags & 16) != 0) {
            configureSprite(group, index, sprites);
        }
        if ((flags & 8) != 0) {
            MenuController.freeSpriteIfPacked(sprites[index], index);
        } else if ((flags & 32) != 0) {
            sprites[index].setFrozen(true);
        }
        // The entry is marked loaded last, after every flag step has run.
        markLoaded(group, index);
    }

    /**
     * Handles one group 3 entry: its bytes are read into GameState.nextData, dispatched by entry
     * number, and nextData is cleared afterwards. Calls for any other group do nothing.
     */
    public static void runAction(int group, int id, int arg1, int arg2) {
        if (packName(group).equals("/3")) {
            GameState.nextData = Platform.readBytes(id);
            switch (id) {
                case 1: {
                    SceneController.loadLevelData(GameState.nextData);
                    break;
                }
                case 2: {
                    try {
                        // Entry 2 loads triggers from encrypted storage rather than from the pack
                        // bytes; any failure is printed and loading goes on.
                        SaveData.loadTriggers(Platform.loadEncrypted("trg", "YOUR_TRIGGER_KEY"));
                    }
                    catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    break;
                }
                case 4: 
                case 3: {
                    BattleScreen.loadMap(GameState.nextData);
                    break;
                }
                default: {
                    // Entries 0 and 5: the map is parsed, tile flag 4 is cleared and the session
                    // time is zeroed. The rest only runs when MissionMenu.checkReady() is true.
                    GameState.busy = true;
                    parseMap(GameState.nextData);
                    resetGroupFlags();
                    GameState.sessionReady = false;
                    GameState.sessionTime = 0L;
                    if (!MissionMenu.checkReady()) break;
                    // Replay mode skips loading the config but still reads the session time.
                    if (!GameState.replayMode) {
                        SaveData.loadConfig();
                    }
                    GameState.sessionTime = GameHelper.readLong(GameState.sessionKey);
                    String[] names = SaveData.loadStringArray(true);
                    // Without a name list the area selection is skipped; otherwise each name goes
                    // to GameActions.selectAreaAt in order.
                    if (names == null) break;
                    for (int i = 0; i < names.length; ++i) {
                        GameActions.selectAreaAt(names[i]);
                    }
                    break;
                }
            }
            // nextData only lives for the length of this dispatch.
            GameState.nextData = null;
        }
    }

    /**
     * Builds the pack name from a group number: 3 gives "/3", the reverse of parseGroupId.
     */
    public static final String packName(int index) {
        return new StringBuffer().append("/").append(index).toString();
    }

    public static void loadGroup4() {
        // Loads one more sprite into spriteSheets; loadByGroup calls this once per loading step
        // for pack 4.
        GameState.loadNextSprite("/4", GameState.spriteSheets);
    }

    public static final void createTiles(byte[] data, Tile[][] tiles) {
        // tiles must have at least one column, since the height is read from tiles[0]. The
        // exception a zero-width map raises is caught by parseMap.
        int width = tiles.length;
        int height = tiles[0].length;
        // x is the outer loop, so the stream holds tiles column by column, three bytes each: tile
        // type, sprite id, and a byte that sets flag 3 only when it is 1.
        for (int x = 0; x < width; ++x) {
            for (int y = 0; y < height; ++y) {
                Tile tile = GameState.createTile(SaveData.readUnsignedByte());
                tile.setX(x);
                tile.setY(y);
                tile.setSpriteId(SaveData.readUnsignedByte());
                tile.setFlag(3, SaveData.readUnsignedByte() == 1);
                tiles[x][y] = tile;
            }
        }
        SceneHelper.notifyIfListed(9, "Tiles were created");
    }

    /**
     * Unload method for group 6, run from loadPackById.
     */
    public static void loadGroup6() {
        if (GameState.resourceFlags == null) {
            return;
        }
        int group = parseGroupId("/6");
        for (int index = 0; index < GameState.resourceFlags[group].length; ++index) {
            int flags = getResourceFlags(group, index);
            if ((flags & 2) == 0 && !GameState.forceReload) continue;
            // Only the loaded bit is cleared (& -5); unlike in unloadStage and releaseSounds, the
            // release bit stays set.
            setResourceFlags(group, index, flags & -5);
            Platform.releaseQuiet(index);
        }
    }

    /**
     * Reads entry id of the open pack and hands non-empty data to SpriteEngine. Any exception
     * returns quietly and leaves the sound unloaded, which loadOnDemand checks for afterwards.
     */
    public static final void loadSound(int id) {
        if (GameConfig.tutorialEnabled) {
            try {
                byte[] data = Platform.readBytes(id);
                if (data.length != 0) {
                    SpriteEngine.loadSound(data, Platform.soundBuffer, id);
                }
            }
            catch (Exception e1) {
                return;
            }
        }
    }

    /**
     * With sound support on, sets the timeout that startSound passes to playSfx, opens root "/0"
     * and creates 133 players, the same count resetTileFlags gives group 8. A failure ends the
     * method quietly.
     */
    public static final void initSession() {
        if (!GameConfig.tutorialEnabled) {
            return;
        }
        GameState.connectTimeout = 100;
        try {
            Platform.openRoot("/0");
            SpriteEngine.initPlayers(133);
        }
        catch (Exception e1) {
            return;
        }
    }

    /**
     * Once loading is done, element 8 blinks text 11 through blinkTimer(1000). Otherwise element
     * 5's width is the sprite frame width scaled by progress out of 100: a frame 200 wide at
     * progress 45 gives 90. The text reads GameState.loadProgress, the same value handleState
     * passes as progress.
     */
    public static final void drawLoadingBar(int progress) {
        if (GameState.loadComplete) {
            SceneEngine.setText(4, 8, blinkTimer(1000) ? BuildController.getText(11) : "");
        } else {
            SceneEngine.clearFlag(4, 3);
            SceneEngine.setWidth(4, 5, GameState.spriteSheets[SceneEngine.spriteId].getFrameWidth(SceneEngine.frameId) * progress / 100);
            SceneEngine.setText(4, 8, GameState.setValueText(10, String.valueOf(GameState.loadProgress)));
        }
    }

    /**
     * Folds several ids onto a shared one and returns all others unchanged: 82 gives 84, 121 gives
     * 71 and 5 gives 5. The last case needs no break because the switch ends there.
     */
    public static int mapUnitId(int unit) {
        int result = unit;
        switch (unit) {
            case 21: 
            case 99: 
            case 104: {
                result = 91;
                break;
            }
            case 23: 
            case 55: 
            case 72: 
            case 73: 
            case 96: 
            case 102: 
            case 113: 
            case 131: {
                result = 69;
                break;
            }
            case 25: {
                result = 98;
                break;
            }
            case 32: {
                result = 62;
                break;
            }
            case 33: 
            case 67: {
                result = 95;
                break;
            }
            case 35: {
                result = 118;
                break;
            }
            case 36: 
            case 57: 
            case 66: 
            case 115: {
                result = 90;
                break;
            }
            case 64: {
                result = 48;
                break;
            }
            case 81: 
            case 82: 
            case 83: {
                result = 84;
                break;
            }
            case 92: {
                result = 116;
                break;
            }
            case 93: {
                result = 117;
                break;
            }
            case 101: 
            case 106: 
            case 112: {
                result = 103;
                break;
            }
            case 107: {
                result = 109;
                break;
            }
            case 121: {
                result = 71;
            }
        }
        return result;
    }

    /**
     * Returns SpriteEngine.isPlaying for the channel, or true when that call throws.
     */
    public static final boolean isUnitReady(int unit) {
        int unused = 1;
        boolean playing = false;
        try {
            playing = SpriteEngine.isPlaying(unit);
        }
        catch (Exception e1) {
            return true;
        }
        return playing;
    }

    /**
     * Ids whose folded value is simple or special are not queued; the rest queue the "/8" entry of
     * the folded value, so 21, 99 and 104 all queue entry 91.
     */
    public static final void queueUnit(int unit) {
        int mapped = mapUnitId(unit);
        if (isSimpleUnitGroup(mapped) || isSpecialUnit(mapped)) {
            return;
        }
        GameState.requestLoadEx("/8", mapped, 0, 0, false);
    }

    /**
     * Builds the glyph tables from UI sheet 4 only while GameState.charSet is null, then installs
     * them on UI sheets 0, 1 and 2 on every call. changeLanguage relies on that reinstall after
     * swapping those sheets.
     */
    public static final void buildCharMap() {
        if (GameState.charSet == null) {
            int[][] entries = GameState.spritesUi[4].getTextEntries();
            int count = 0;
            // Two passes: the first counts entries with a non-zero character and the second fills
            // them, so both arrays fit exactly.
            for (int i = 0; i < entries.length; ++i) {
                if (entries[i][0] == 0) continue;
                ++count;
            }
            GameState.charSet = new char[count];
            // charPos holds x, y pairs: glyph n's x at 2n and its y at 2n + 1. Example: entries
            // {65, 3}, {0, 9}, {66, 7} give charSet A, B and the positions of glyphs 3 and 7.
            GameState.charPos = new int[count * 2];
            int n = 0;
            for (int j = 0; j < entries.length; ++j) {
                if (entries[j][0] == 0) continue;
                GameState.charSet[n] = (char) entries[j][0];
                int id = entries[j][1];
                GameState.charPos[n * 2] = GameState.spritesUi[4].getCharX(id, 0);
                GameState.charPos[n * 2 + 1] = GameState.spritesUi[4].getCharY(id);
                ++n;
            }
        }
        GameState.spritesUi[0].setCharSet(GameState.charSet, GameState.charPos);
        GameState.spritesUi[1].setCharSet(GameState.charSet, GameState.charPos);
        GameState.spritesUi[2].setCharSet(GameState.charSet, GameState.charPos);
    }

    /**
     * For each active channel, ids that fold to non-storable values are left alone. A sound in
     * requiredMask is paused when altMask also holds it (startSound sets that bit for music) and
     * stopped otherwise. A sound outside requiredMask is paused.
     */
    public static final void updateVisibleUnits() {
        if (GameConfig.tutorialEnabled) {
            for (int i = 0; i < GameConfig.startLevel; ++i) {
                if (!isUnitActive(i)) continue;
                int unit = mapUnitId(SpriteEngine.getChannelSound(i));
                if (isNonStorableUnit(unit)) continue;
                if (GameState.testMask(GameState.requiredMask, unit)) {
                    if (GameState.testMask(GameState.altMask, unit)) {
                        releaseUnit(i);
                        continue;
                    }
                    SpriteEngine.requestStop(i);
                    SpriteEngine.updateSound();
                    continue;
                }
                releaseUnit(i);
            }
        }
    }

    /**
     * Unload step for one group during the first load pass; groups 0, 1, 5 and 7 have no unload
     * method and are passed over.
     */
    public static void loadPackById(int group) {
        String s = packName(group);
        if (s.equals("/4")) {
            loadSplashSprite();
        } else if (s.equals("/2")) {
            loadUiSprites();
        } else if (s.equals("/3")) {
            unloadStage();
        } else if (s.equals("/6")) {
            loadGroup6();
        } else if (s.equals("/8")) {
            releaseSounds();
        }
    }

    /**
     * Marks every pending text of group 6 loaded in one call and notifies Platform for each,
     * unlike the other packs, which load one entry per step. The table must exist, as there is no
     * null check.
     */
    public static void loadTexts() {
        int group = parseGroupId("/6");
        for (int index = 0; index < GameState.resourceFlags[group].length; ++index) {
            if ((getResourceFlags(group, index) & 1) == 0) continue;
            SceneHelper.notifyIfListed(9, new StringBuffer().append("Load text: ").append(index).toString());
            markLoaded(group, index);
            Platform.notifyLoaded("/6", index);
        }
    }

    /**
     * Fills three fields of row group: the active flag 1, the id, then the volume. If getVolume
     * throws, the trace is printed and the volume field keeps its old value.
     */
    static void storeUnitValue(int group, int index) {
        GameState.unitValues[group][GameState.unitFieldActive] = 1;
        GameState.unitValues[group][GameState.unitFieldId] = index;
        try {
            GameState.unitValues[group][GameState.unitFieldVolume] = SpriteEngine.getVolume(group);
        }
        catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Returns the first tileMap element with terrain id, either as a copy or as the shared
     * element, and null when none matches.
     */
    public static final Tile findMapObject(int id, boolean copy) {
        for (int i = 0; i < GameState.tileMap.length; ++i) {
            if (GameState.tileMap[i].getTerrain() != id) continue;
            return copy ? GameState.tileMap[i].copy() : GameState.tileMap[i];
        }
        return null;
    }

    /**
     * Keeps bits 12 and up and replaces bits 0 to 11 with flags; higher flag bits are dropped.
     * Example: entry 0x00030015 with flags 4 becomes 0x00030004, which is also returned.
     */
    public static final int setResourceFlags(int group, int index, int flags) {
        GameState.resourceFlags[group][index] = GameState.resourceFlags[group][index] & -4096 | flags & 4095;
        return GameState.resourceFlags[group][index];
    }

    /**
     * queueUnit skips ids that fold to 0, 1, 2 or 16.
     */
    public static boolean isSimpleUnitGroup(int id) {
        switch (id) {
            case 0: 
            case 1: 
            case 2: 
            case 16: {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces any existing table, so every flag is lost. Group 0 has no entries, and group 6 has
     * six per language, matching the languageIndex * 6 + k slots queueBaseResources uses.
     */
    public static final void resetTileFlags() {
        GameState.resourceFlags = new int[9][];
        GameState.resourceFlags[0] = new int[0];
        GameState.resourceFlags[parseGroupId("/1")] = new int[2];
        GameState.resourceFlags[parseGroupId("/2")] = new int[11];
        GameState.resourceFlags[parseGroupId("/3")] = new int[6];
        GameState.resourceFlags[parseGroupId("/4")] = new int[195];
        GameState.resourceFlags[parseGroupId("/5")] = new int[114];
        GameState.resourceFlags[parseGroupId("/6")] = new int[6 * GameState.languageFlags.length];
        GameState.resourceFlags[parseGroupId("/7")] = new int[24];
        GameState.resourceFlags[parseGroupId("/8")] = new int[133];
    }

    public static void releaseResource(int group) {
    }

    // Clears the pending bit and sets the loaded bit
    public static void markLoaded(int group, int index) {
        GameState.resourceFlags[group][index] &= ~1;
        GameState.resourceFlags[group][index] |= 4;
    }

    /**
     * When creatures is set, the "/4" sprite of every unit of kind 2 or 9 is queued with flag 16
     * (configureSprite). When items is set, 176 items are looked up by index and each sprite is
     * queued through requestLoadEx with the final flag true; a missing item is only logged.
     */
    public static final void queueUnitsForLoad(boolean items, boolean creatures, boolean reduced) {
        if (creatures) {
            for (int i = 0; i < GameState.allUnits.size(); ++i) {
                BattleUnit unit = (BattleUnit) GameState.allUnits.elementAt(i);
                if (unit.kind != 2 && unit.kind != 9) continue;
                requestLoad("/4", unit.spriteId, 16, -1);
            }
        }
        if (items) {
            for (int i = 0; i < 176; ++i) {
                BattleUnit unit = GameHelper.findItem(1, 0, i, false);
                if (unit != null) {
                    // Most item sprites get flags 512; sprites 79 and 131, or every sprite when
                    // reduced is set, get 12. Example: sprite 40 gets 512 with reduced false and
                    // 12 with reduced true.
                    int flags = unit.spriteId != 79 && unit.spriteId != 131 && !reduced ? 512 : 12;
                    GameState.requestLoadEx("/4", unit.spriteId, flags, -1, true);
                    continue;
                }
                Platform.log(new StringBuffer().append("NOT FIND UNIT").append(i).toString());
            }
        }
    }

    /**
     * Load step for group 3: finds the first pending entry, runs it through runAction with its low
     * flags and its range from bits 16 to 31, marks it loaded and returns, so one entry is handled
     * per call. Because runAction runs first, an exception from it leaves the entry pending.
     */
    public static void queueSecondary(int group) {
        for (int index = 0; index < GameState.resourceFlags[group].length; ++index) {
            int flags = getResourceFlags(group, index);
            if ((flags & 1) == 0) continue;
            SceneHelper.notifyIfListed(9, new StringBuffer().append("Load resource manual: ").append(index).toString());
            runAction(group, index, flags, getResourceRange(group, index));
            markLoaded(group, index);
            return;
        }
    }

    /**
     * Forwards to GameState.playSound with 1 as the middle argument; queueSecondary(id, priority)
     * reaches here.
     */
    public static void requestAsset(int group, int flags) {
        GameState.playSound(group, 1, flags);
    }

    static final void queueAsset12(int group) {
        GameState.setCacheFlags(group, 12);
    }

    /**
     * Forwards to GameState.playSound(id, 1); play and requestAsset(int) both end here.
     */
    public static void playSound(int id) {
        GameState.playSound(id, 1);
    }

    /**
     * Queues the base set first, then what the target state adds. States 6 and 12 queue "/3" entry
     * pendingLevel, and 7, 8 and 16 queue it only in replay mode. State 9 queues entry 3 or 4 and
     * states 11 and 30 queue entry 3. States 21, 35 and 42 add one sprite each, and any other
     * state gets the base set only.
     */
    public static final void queueStateResources(int state) {
        queueBaseResources();
        Platform.log(new StringBuffer().append("AddResourcesToLoad to state :").append(state).toString());
        switch (state) {
            case 6: 
            case 12: {
                // A startMode of 1 also needs sprite 108.
                if (GameState.startMode == 1) {
                    requestLoad("/4", 108, 0, -1);
                }
                requestLoad("/4", 9, 12, -1);
                requestLoad("/2", 3, 0, -1);
                // The map entry is queued through requestLoadEx with true, unlike the false that
                // requestLoad passes.
                GameState.requestLoadEx("/3", GameState.pendingLevel, 0, 0, true);
                requestLoad("/6", GameState.languageIndex * 6 + 2, 0, -1);
                queueUnitsForLoad(true, true, false);
                // Entries at odd indices of stageList (1, 3, 5 and so on) are queued as "/4"
                // sprites.
                for (int i = 1; i < GameState.stageList.length; i += 2) {
                    requestLoad("/4", GameState.stageList[i], 12, -1);
                }
                requestLoad("/4", 96, 12, -1);
                requestLoad("/4", 19, 1036, -1);
                requestLoad("/4", 17, 12, -1);
                requestLoad("/4", 20, 1036, -1);
                requestLoad("/4", 72, 12, -1);
                requestLoad("/4", 21, 12, -1);
                requestLoad("/4", 13, 12, -1);
                requestLoad("/4", 122, 12, -1);
                requestLoad("/4", 66, 0, -1);
                requestLoad("/4", 65, 12, -1);
                requestLoad("/4", 14, 12, -1);
                requestLoad("/4", 69, 12, -1);
                requestLoad("/4", 3, 12, -1);
                requestLoad("/4", 71, 12, -1);
                requestLoad("/4", 10, 0, -1);
                requestLoad("/4", 8, 12, -1);
                requestLoad("/4", 99, 12, -1);
                requestLoad("/4", 100, 12, -1);
                requestLoad("/4", 104, 12, -1);
                requestLoad("/4", 105, 12, -1);
                requestLoad("/4", 111, 12, -1);
                requestLoad("/4", 101, 12, -1);
                requestLoad("/4", 15, 0, -1);
                requestLoad("/4", 102, 12, -1);
                requestLoad("/4", 112, 0, -1);
                // Sprite 113 carries flag 16, the bit loadSprite tests before configureSprite,
                // which has a case for 113.
                GameState.requestLoadEx("/4", 113, 16, -1, true);
                requestLoad("/4", 115, 12, -1);
                requestLoad("/4", 160, 12, -1);
                requestLoad("/4", 2, 12, -1);
                requestLoad("/4", 156, 12, -1);
                queueAsset12(27);
                queueAsset12(33);
                queueAsset12(49);
                queueAsset12(60);
                queueAsset12(56);
                queueAsset12(64);
                queueAsset12(89);
                queueAsset12(42);
                queueAsset12(58);
                queueAsset12(67);
                queueAsset12(59);
                queueAsset12(2);
                queueAsset12(26);
                requestLoad("/4", 161, 12, -1);
                // When MissionMenu.isModeOne() is true, one "/8" entry is queued in place of the
                // longer list.
                if (MissionMenu.isModeOne()) {
                    queueUnit(121);
                } else {
                    queueUnit(58);
                    queueUnit(124);
                    queueUnit(128);
                    queueUnit(59);
                    queueUnit(48);
                    queueUnit(66);
                    queueUnit(64);
                    queueUnit(65);
                    queueUnit(60);
                    queueUnit(18);
                    queueUnit(41);
                    queueUnit(2);
                    queueUnit(115);
                }
                queueUnit(3);
                queueUnit(4);
                queueUnit(6);
                queueUnit(7);
                queueUnit(8);
                queueUnit(9);
                queueUnit(10);
                queueUnit(11);
                queueUnit(12);
                queueUnit(13);
                queueUnit(14);
                queueUnit(19);
                queueUnit(119);
                queueUnit(37);
                queueUnit(38);
                queueUnit(39);
                queueUnit(40);
                queueUnit(42);
                queueUnit(43);
                queueUnit(44);
                queueUnit(45);
                queueUnit(46);
                queueUnit(49);
                queueUnit(50);
                queueUnit(51);
                queueUnit(52);
                queueUnit(123);
                queueUnit(47);
                queueUnit(22);
                queueUnit(107);
                queueUnit(122);
                queueUnit(27);
                queueUnit(97);
                queueUnit(56);
                queueUnit(86);
                queueUnit(87);
                break;
            }
            case 7: 
            case 8: 
            case 16: {
                queueUnitsForLoad(true, false, false);
                // Replay mode also queues the map at pendingLevel, with the false flag.
                if (GameState.replayMode) {
                    GameState.requestLoadEx("/3", GameState.pendingLevel, 0, 0, false);
                }
                requestLoad("/6", GameState.languageIndex * 6 + 3, 0, -1);
                requestLoad("/4", 11, 12, -1);
                requestLoad("/4", 3, 12, -1);
                requestLoad("/4", 76, 0, -1);
                requestLoad("/4", 101, 0, -1);
                requestLoad("/4", 7, 0, -1);
                requestLoad("/4", 76, 0, -1);
                requestLoad("/4", 103, 0, -1);
                requestLoad("/4", 111, 12, -1);
                requestLoad("/4", 8, 12, -1);
                requestLoad("/4", 99, 12, -1);
                requestLoad("/4", 100, 12, -1);
                requestLoad("/4", 104, 12, -1);
                requestLoad("/4", 105, 12, -1);
                requestLoad("/4", 125, 12, -1);
                requestLoad("/4", 126, 12, -1);
                requestLoad("/4", 102, 12, -1);
                requestLoad("/4", 122, 12, -1);
                requestLoad("/4", 144, 12, -1);
                requestLoad("/4", 2, 12, -1);
                requestLoad("/4", 160, 12, -1);
                if (GameState.replayMode) {
                    requestLoad("/4", 98, 12, -1);
                    queueAsset12(89);
                }
                queueAsset12(93);
                queueAsset12(94);
                queueAsset12(27);
                queueAsset12(18);
                queueAsset12(2);
                queueAsset12(50);
                queueAsset12(26);
                queueAsset12(70);
                queueAsset12(71);
                queueAsset12(72);
                queueAsset12(54);
                queueAsset12(55);
                queueAsset12(52);
                queueUnit(22);
                queueUnit(3);
                queueUnit(4);
                queueUnit(15);
                queueUnit(19);
                queueUnit(20);
                break;
            }
            case 9: {
                SceneController.hideHud();
                queueUnitsForLoad(true, false, true);
                // Half mode picks "/3" entry 4 and sprites 130 and 159 and leaves out 73;
                // otherwise it picks entry 3 with sprites 68, 106 and 73.
                GameState.requestLoadEx("/3", BattleScreen.isHalfMode() ? 4 : 3, 0, 0, false);
                requestLoad("/4", BattleScreen.isHalfMode() ? 130 : 68, 1036, -1);
                // the troops' class badges (11) and the selection ring (5) of BattleUnit.drawBattle
                requestLoad("/4", 11, 12, -1);
                requestLoad("/4", 5, 12, -1);
                requestLoad("/4", 16, 12, -1);
                requestLoad("/4", 3, 12, -1);
                if (!BattleScreen.isHalfMode()) {
                    requestLoad("/4", 73, 12, -1);
                }
                requestLoad("/4", 77, 12, -1);
                requestLoad("/4", 78, 12, -1);
                requestLoad("/4", 121, 12, -1);
                requestLoad("/4", 123, 12, -1);
                requestLoad("/4", BattleScreen.isHalfMode() ? 159 : 106, 12, -1);
                requestLoad("/4", 111, 12, -1);
                requestLoad("/4", 8, 12, -1);
                queueAsset12(89);
                requestLoad("/4", 104, 12, -1);
                requestLoad("/4", 103, 0, -1);
                requestLoad("/4", 124, 12, -1);
                requestLoad("/4", 127, 12, -1);
                requestLoad("/4", 102, 12, -1);
                queueAsset12(81);
                queueAsset12(101);
                // Replay adds sprite 98. A live battle instead queues 113 through requestLoadEx
                // with true, plus sprites 110 and 115 to 120.
                if (GameState.replayMode) {
                    requestLoad("/4", 98, 12, -1);
                    queueAsset12(89);
                } else {
                    GameState.requestLoadEx("/4", 113, 12, -1, true);
                    requestLoad("/4", 115, 12, -1);
                    requestLoad("/4", 116, 12, -1);
                    requestLoad("/4", 117, 12, -1);
                    requestLoad("/4", 110, 12, -1);
                    requestLoad("/4", 118, 12, -1);
                    requestLoad("/4", 119, 12, -1);
                    requestLoad("/4", 120, 12, -1);
                }
                requestLoad("/4", 4, 12, -1);
                // Sprite 70 gets flag 16, the bit loadSprite tests before configureSprite, whose
                // rectangle for 70 follows isHalfMode.
                requestLoad("/4", 70, 16, -1);
                requestLoad("/4", 157, 12, -1);
                queueAsset12(36);
                queueAsset12(38);
                queueAsset12(39);
                queueAsset12(51);
                queueAsset12(26);
                queueUnit(3);
                queueUnit(4);
                queueUnit(5);
                queueUnit(22);
                queueUnit(15);
                queueUnit(19);
                queueUnit(1);
                queueUnit(101);
                queueUnit(62);
                queueUnit(63);
                queueUnit(68);
                queueUnit(98);
                queueUnit(31);
                queueUnit(71);
                queueUnit(96);
                queueUnit(112);
                queueUnit(108);
                queueUnit(113);
                queueUnit(53);
                queueUnit(126);
                queueUnit(81);
                queueUnit(82);
                queueUnit(83);
                queueUnit(83);
                queueUnit(84);
                queueUnit(23);
                queueUnit(110);
                queueUnit(100);
                queueUnit(25);
                queueUnit(54);
                queueUnit(55);
                queueUnit(72);
                queueUnit(73);
                queueUnit(74);
                queueUnit(131);
                queueUnit(102);
                queueUnit(103);
                queueUnit(103);
                queueUnit(24);
                queueUnit(35);
                queueUnit(26);
                queueUnit(75);
                queueUnit(76);
                queueUnit(111);
                queueUnit(114);
                queueUnit(88);
                queueUnit(60);
                queueUnit(57);
                queueUnit(56);
                queueUnit(32);
                queueUnit(33);
                queueUnit(34);
                queueUnit(61);
                queueUnit(85);
                queueUnit(70);
                queueUnit(97);
                queueUnit(106);
                queueUnit(105);
                break;
            }
            case 11: 
            case 30: {
                // State 30 differs from 11 only by sprite 9.
                if (state == 30) {
                    requestLoad("/4", 9, 12, -1);
                }
                queueUnitsForLoad(true, false, true);
                GameState.requestLoadEx("/3", 3, 0, 0, false);
                requestLoad("/4", 68, 1036, -1);
                // the spin's troops are drawn as the battle's (BattleUnit.drawBattle)
                requestLoad("/4", 11, 12, -1);
                requestLoad("/4", 5, 12, -1);
                requestLoad("/4", 16, 12, -1);
                requestLoad("/4", 3, 12, -1);
                requestLoad("/4", 73, 12, -1);
                requestLoad("/4", 106, 12, -1);
                requestLoad("/4", 15, 12, -1);
                requestLoad("/4", 103, 0, -1);
                queueAsset12(36);
                queueAsset12(44);
                queueAsset12(43);
                queueAsset12(45);
                queueAsset12(60);
                queueAsset12(56);
                queueAsset12(64);
                queueAsset12(65);
                requestLoad("/4", 4, 12, -1);
                queueUnit(16);
                queueUnit(3);
                queueUnit(4);
                queueUnit(17);
                queueUnit(79);
                queueUnit(80);
                queueUnit(101);
                queueUnit(126);
                queueUnit(23);
                queueUnit(25);
                queueUnit(54);
                queueUnit(73);
                queueUnit(74);
                queueUnit(82);
                queueUnit(83);
                queueUnit(113);
                queueUnit(53);
                queueUnit(112);
                queueUnit(108);
                queueUnit(131);
                queueUnit(72);
                queueUnit(55);
                queueUnit(81);
                queueUnit(84);
                queueUnit(102);
                queueUnit(103);
                queueUnit(26);
                queueUnit(75);
                queueUnit(76);
                queueUnit(111);
                queueUnit(114);
                queueUnit(88);
                queueUnit(5);
                break;
            }
            case 21: {
                requestLoad("/4", 8, 12, -1);
                break;
            }
            case 35: {
                requestLoad("/4", 2, 12, -1);
                break;
            }
            case 42: {
                requestLoad("/4", 108, 0, -1);
                break;
            }
        }
    }

    public static final void changeLanguage(int language, boolean force) {
        // Nothing happens for the current language unless force is set.
        if (GameState.languageIndex == language && !force) {
            return;
        }
        // The UI sheets are reloaded only when forced or when the old or new language's flag is 15
        // or 17; other switches only swap texts.
        if (force || GameState.languageFlags[GameState.languageIndex] == 15 || GameState.languageFlags[language] == 15 || GameState.languageFlags[GameState.languageIndex] == 17 || GameState.languageFlags[language] == 17) {
            int first = pickFirst(0, language);
            int second = pickFirst(1, language);
            int group = parseGroupId("/2");
            // Unless forced, sheets 0 and 1 are released first, and their low flags are cleared
            // because flags 0 leaves none.
            if (!force) {
                releaseSprite(group, GameState.spritesUi, 0, 0);
                releaseSprite(group, GameState.spritesUi, 1, 0);
            }
            Platform.openPack("/2");
            // pickFirst makes first 0 and second 1, so these reload UI slots 0 and 1 with flags 12
            // and mark them loaded; their frame data come from int-array entries 5 and 6.
            loadSprite(group, GameState.spritesUi, first, 12, -1);
            loadSprite(group, GameState.spritesUi, second, 12, -1);
            GameState.spritesUi[first].setFrameData((int[]) Platform.readIntArray(first + 5));
            GameState.spritesUi[second].setFrameData((int[]) Platform.readIntArray(second + 5));
            GameState.spritesUi[first].buildFrames();
            GameState.spritesUi[second].buildFrames();
            releaseResource(first);
            releaseResource(second);
            // Paused exactly when the new language's flag is 17.
            Clock.setPaused(GameState.languageFlags[language] == 17);
            Platform.endLoad();
            // Slot 2 ends up sharing slot 0's sheet object.
            GameState.spritesUi[0] = GameState.spritesUi[first];
            GameState.spritesUi[1] = GameState.spritesUi[second];
            GameState.spritesUi[2] = GameState.spritesUi[first];
            // When forced, the glyph tables are not installed here.
            if (!force) {
                buildCharMap();
            }
        }
        Platform.flushFrame();
        Clock.sendCommand('|');
        int group2 = parseGroupId("/6");
        // Text slots are checked under the old languageIndex, so languageIndex must change only
        // after these checks. Each slot k loaded for the old language is marked loaded for the new
        // one and Platform is notified. Example: switching from 0 to 2 with entry 1 loaded marks
        // entry 13. Slot 0 is also copied whenever force is set.
        int flags0 = getResourceFlags(group2, GameState.languageIndex * 6 + 0);
        if (force || (flags0 & 4) != 0) {
            markLoaded(group2, language * 6 + 0);
            Platform.notifyLoaded("/6", language * 6 + 0);
        }
        if ((getResourceFlags(group2, GameState.languageIndex * 6 + 1) & 4) != 0) {
            markLoaded(group2, language * 6 + 1);
            Platform.notifyLoaded("/6", language * 6 + 1);
        }
        if ((getResourceFlags(group2, GameState.languageIndex * 6 + 2) & 4) != 0) {
            markLoaded(group2, language * 6 + 2);
            Platform.notifyLoaded("/6", language * 6 + 2);
        }
        if ((getResourceFlags(group2, GameState.languageIndex * 6 + 3) & 4) != 0) {
            markLoaded(group2, language * 6 + 3);
            Platform.notifyLoaded("/6", language * 6 + 3);
        }
        if ((getResourceFlags(group2, GameState.languageIndex * 6 + 5) & 4) != 0) {
            markLoaded(group2, language * 6 + 5);
            Platform.notifyLoaded("/6", language * 6 + 5);
        }
        if ((getResourceFlags(group2, GameState.languageIndex * 6 + 4) & 4) != 0) {
            markLoaded(group2, language * 6 + 4);
            Platform.notifyLoaded("/6", language * 6 + 4);
        }
        // Updated only now, because the checks above read the old value.
        GameState.languageIndex = language;
        Platform.log(new StringBuffer().append("m_languageString[m_nCurLanguage] =>").append(GameState.languageNames[GameState.languageIndex]).toString());
        SceneEngine.resetTexts();
        SceneEngine.restoreClip();
    }

    public static void requestLoadIndex(int index) {
        GameState.playSound(index, 1);
    }

    /**
     * Reads one record's layers into layers[pos] onward and returns pos + count. Per layer the
     * stream holds an unsigned byte giving the array length, a varint id, two bytes b1 and b2, b2
     * pairs of byte and int, then bytes b3 and b4 and b4 more pairs. When sizes is given, a short
     * for the record is read into it first.
     */
    static int readLayer(int index, int pos, short[][] layers, short[] sizes) {
        if (sizes != null) {
            sizes[index] = (short) SaveData.readShort();
        }
        int count = SaveData.readVarInt();
        int i = 0;
        while (i < count) {
            // The array length must be at least 5 + 2 * (b2 + b4), the number of slots the fields
            // below fill; for example, b2 = 1 and b4 = 0 need 7. A smaller length throws
            // ArrayIndexOutOfBoundsException.
            layers[pos + i] = new short[SaveData.readUnsignedByte()];
            int id = SaveData.readVarInt();
            byte b1 = GameState.readByte();
            byte b2 = GameState.readByte();
            int p = 0;
            layers[pos + i][p++] = (short) id;
            layers[pos + i][p++] = (short) b1;
            layers[pos + i][p++] = (short) b2;
            int k = 0;
            while (k < b2) {
                layers[pos + i][p++] = (short) GameState.readByte();
                // Each int is cut to a short, so only its low 16 bits survive.
                layers[pos + i][p++] = (short) SaveData.readInt();
                ++k;
            }
            byte b3 = GameState.readByte();
            byte b4 = GameState.readByte();
            layers[pos + i][p++] = (short) b3;
            int k2 = p;
            layers[pos + i][p++] = (short) b4;
            int k3 = 0;
            while (k3 < b4) {
                short s = (short) GameState.readByte();
                int value = SaveData.readInt();
                layers[pos + i][p++] = s;
                layers[pos + i][p++] = (short) value;
                ++k3;
            }
            ++i;
        }
        return pos + count;
    }

    /**
     * Loads one entry of the current pack per call: group 3 runs queueSecondary, 4 runs
     * loadGroup4, 2 runs initSprite, 6 runs loadTexts and 8 runs loadFirstSound. Groups with no
     * branch load nothing, though processLoadQueue still counts the step.
     */
    public static void loadByGroup(int group) {
        if (group == parseGroupId("/3")) {
            queueSecondary(group);
        } else if (group == parseGroupId("/4")) {
            loadGroup4();
        } else if (group == parseGroupId("/2")) {
            initSprite();
        } else if (group == parseGroupId("/6")) {
            loadTexts();
        } else if (group == parseGroupId("/8")) {
            loadFirstSound();
        }
    }

    /**
     * Pauses the channel and applies the change at once; with sound off it does nothing.
     */
    public static void releaseUnit(int unit) {
        if (GameConfig.tutorialEnabled) {
            SpriteEngine.requestPause(unit);
            SpriteEngine.updateSound();
        }
    }

    public static final void resetGroupFlags() {
        // Clears flag 4 on every tile. GameState.tiles must already be built, as parseMap does
        // just before runAction calls this.
        for (int i = 0; i < GameState.tiles.length; ++i) {
            for (int j = 0; j < GameState.tiles[i].length; ++j) {
                GameState.tiles[i][j].setFlag(4, false);
            }
        }
    }

    /**
     * False with sound off. Otherwise returns isPlaying's answer, or true when that call throws,
     * so a channel that cannot be read counts as busy.
     */
    public static final boolean isUnitActive(int unit) {
        if (!GameConfig.tutorialEnabled) {
            return false;
        }
        boolean active = true;
        try {
            int unused = 1;
            active = SpriteEngine.isPlaying(unit);
        }
        catch (Exception e1) {
            active = true;
        }
        return active;
    }

    /**
     * Stores the flag, the per-pack progress weights and the target state, then switches to screen
     * 2, whose handler drives the queue through handleState.
     */
    public static final void startLoad(int slot, byte[] data, boolean flag) {
        GameState.loadFlag = flag;
        GameState.loadData = data;
        GameState.loadTarget = slot;
        MenuController.setScreen(2);
    }

    public static void queueUnitAt(int unit, int index) {
        // Passes index + 1 as the upper argument, so playLayer(3, 5) asks Platform.randomIn for 3
        // and 6.
        requestLoadIndex(Platform.randomIn(unit, index + 1));
    }

    /**
     * Unload method for group 8, run only with sound on. Every entry flagged for release, or every
     * entry when forceReload is set, loses its loaded and release bits and its SpriteEngine sound.
     * An exception ends the pass and leaves later entries untouched.
     */
    public static final void releaseSounds() {
        if (!GameConfig.tutorialEnabled) {
            return;
        }
        if (GameState.resourceFlags == null) {
            return;
        }
        try {
            int group = parseGroupId("/8");
            for (int index = 0; index < GameState.resourceFlags[group].length; ++index) {
                int flags = getResourceFlags(group, index);
                if ((flags & 2) == 0 && !GameState.forceReload) continue;
                setResourceFlags(group, index, flags & -5 & -3);
                SpriteEngine.releaseSound(index);
            }
        }
        catch (Exception e1) {
            return;
        }
    }

    /**
     * findUnitIndex and updateVisibleUnits skip channels whose folded id is in this list.
     */
    public static boolean isNonStorableUnit(int unit) {
        boolean result = false;
        switch (unit) {
            case 0: 
            case 1: 
            case 2: 
            case 18: 
            case 26: 
            case 27: 
            case 37: 
            case 38: 
            case 39: 
            case 40: 
            case 41: 
            case 42: 
            case 43: 
            case 44: 
            case 45: 
            case 46: 
            case 49: 
            case 50: 
            case 51: 
            case 52: 
            case 53: 
            case 54: 
            case 56: 
            case 65: 
            case 68: 
            case 75: 
            case 76: 
            case 79: 
            case 80: 
            case 86: 
            case 87: 
            case 88: 
            case 97: 
            case 99: 
            case 104: 
            case 105: 
            case 110: 
            case 111: 
            case 114: {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Only group 4 entries 59, 113 and 70 get extra setup; every other sprite is left as loaded.
     * Entry 70's rectangle starts at 1 in half mode and at 0 otherwise.
     */
    public static void configureSprite(int group, int index, Clock[] sprites) {
        Clock sprite = sprites[index];
        if (group == parseGroupId("/4")) {
            switch (index) {
                case 59: {
                    sprite.addX(0, 0);
                    sprite.addY(0, 0);
                    sprite.finish();
                    break;
                }
                case 113: {
                    sprite.addY(0, 8);
                    sprite.addX(0, 0);
                    sprite.addX(0, 16);
                    sprite.finish();
                    break;
                }
                case 70: {
                    sprite.setRect(BattleScreen.isHalfMode() ? 1 : 0, 0, -1, -1);
                    sprite.finish();
                }
            }
        }
    }

    /**
     * Loads the first pending sound of group 8, marks it loaded and returns its index, or -1 with
     * sound off. With no pending entry it throws, so a group 8 pack total larger than its pending
     * count ends the load with this RuntimeException.
     */
    public static final int loadFirstSound() {
        if (!GameConfig.tutorialEnabled) {
            return -1;
        }
        int group = parseGroupId("/8");
        for (int index = 0; index < GameState.resourceFlags[group].length; ++index) {
            if ((getResourceFlags(group, index) & 1) == 0) continue;
            loadSound(index);
            markLoaded(group, index);
            return index;
        }
        throw new RuntimeException("No sounds for loading!");
    }

    /**
     * lastRect[0] is reset first, so a unit whose fillBounds fails keeps 0 there. Tiles with flag
     * 0 whose scaled bounds match mapTileTable are combined with it: the first match writes into
     * lastRect, and later matches go through clipBuf2 and Platform.copyValue with lastRect.
     */
    public static final void applyUnitTiles(BattleUnit unit) {
        unit.lastRect[0] = 0;
        if (!SceneHelper.fillBounds(unit, GameState.mapTileTable, true, false)) {
            return;
        }
        int found = 0;
        for (int i = 0; i < GameState.tiles.length; ++i) {
            for (int j = 0; j < GameState.tiles[i].length; ++j) {
                Tile tile = GameState.tiles[i][j];
                if (!tile.isFlagSet(0)) continue;
                tile.getScaledBounds(SceneEngine.clipBuf2, true);
                if (!Platform.tileMatches(GameState.mapTileTable, SceneEngine.clipBuf2)) continue;
                if (found == 0) {
                    combineOffsets(GameState.mapTileTable, SceneEngine.clipBuf2, unit.lastRect);
                    found = 1;
                    continue;
                }
                combineOffsets(GameState.mapTileTable, SceneEngine.clipBuf2, SceneEngine.clipBuf2);
                Platform.copyValue(unit.lastRect, SceneEngine.clipBuf2);
            }
        }
    }

    /**
     * True for the upper part of each period: with a period of 1000, counters whose remainder is
     * 501 to 999 are on and 0 to 500 are off.
     */
    public static boolean blinkTimer(int period) {
        return Platform.frameCounter % period > period / 2;
    }

    /**
     * Releases and drops the sheet if present, then writes flags without the loaded and release
     * bits into the entry's low bits; changeLanguage passes 0, which clears them all.
     */
    public static final void releaseSprite(int group, Clock[] sprites, int index, int flags) {
        if (sprites[index] != null) {
            sprites[index].release();
            sprites[index] = null;
        }
        setResourceFlags(group, index, flags & -5 & -3);
    }

    /**
     * Bits 16 to 31 of the entry: 0x00030015 gives 3. queueSecondary passes this to runAction.
     */
    public static final int getResourceRange(int group, int index) {
        return GameState.resourceFlags[group][index] >> 16 & 65535;
    }

    /**
     * Reads the map from data: width and height bytes, the tile grid, units, two long tables and a
     * list of tile coordinates. In replay mode with units present, units are still read to move
     * past them but are not added. Any exception stops the parse and is reported through
     * notifyIfListed, leaving what was read so far; the buffer is cleared either way.
     */
    public static final void parseMap(byte[] data) {
        boolean keepUnits = GameState.replayMode && GameState.units.size() > 0;
        if (!keepUnits) {
            GameState.units.removeAllElements();
        }
        GameState.streamCount = 0;
        SaveData.loadFromBytes(data);
        SceneHelper.notifyIfListed(9, "Streams were created");
        try {
            GameState.mapWidth = SaveData.readUnsignedByte();
            GameState.mapHeight = SaveData.readUnsignedByte();
            // The grid is indexed [x][y], as createTiles and GameHelper.getTile use it.
            GameState.tiles = new Tile[GameState.mapWidth][GameState.mapHeight];
            createTiles(data, GameState.tiles);
            SceneController.placeAllTiles();
            // Each unit is three bytes, three varints and a count of byte and int stat pairs;
            // BattleUnit gets the first varint and the three bytes.
            int unitCount = SaveData.readVarInt();
            int i = 0;
            while (i < unitCount) {
                int a = SaveData.readUnsignedByte();
                int b = SaveData.readUnsignedByte();
                int c = SaveData.readUnsignedByte();
                int d = SaveData.readVarInt();
                int e = SaveData.readVarInt();
                int f = SaveData.readVarInt();
                int count = SaveData.readUnsignedByte();
                BattleUnit unit = new BattleUnit(d, a, b, c);
                unit.nameId = f;
                unit.frame = e;
                int j = 0;
                while (j < count) {
                    unit.setStat(SaveData.readUnsignedByte(), SaveData.readInt());
                    ++j;
                }
                if (!keepUnits) {
                    GameState.units.addElement(unit);
                }
                ++i;
            }
            SceneHelper.notifyIfListed(9, "Units were created");
            GameState.linkedTiles = new long[SaveData.readVarInt()];
            readLongs(GameState.linkedTiles);
            GameState.rewardTimers = new long[SaveData.readVarInt()];
            readLongs(GameState.rewardTimers);
            int tileCount = SaveData.readVarInt();
            int i2 = 0;
            while (i2 < tileCount) {
                // Each pair of bytes is an x, y passed to GameHelper.getTile, whose result is not
                // kept here.
                GameHelper.getTile(SaveData.readUnsignedByte(), SaveData.readUnsignedByte());
                ++i2;
            }
            SceneHelper.notifyIfListed(9, "Parse map finished");
        }
        catch (Exception e1) {
            e1.printStackTrace();
            SceneHelper.notifyIfListed(9, "Error in parse map");
            SceneHelper.notifyIfListed(9, e1.toString());
            SceneHelper.notifyIfListed(9, e1.getMessage());
        }
        SaveData.clearBuffer();
    }

    public static final void readLongs(long[] values) {
        for (int i = 0; i < values.length; ++i) {
            int a = SaveData.readUnsignedByte();
            int b = SaveData.readUnsignedByte();
            int c = SaveData.readVarInt();
            int d = SaveData.readUnsignedByte();
            // Packs four fields into one long: a in bits 48..63, b in bits 32..47, c in bits
            // 16..31 and d in the low bits. For example, a=1, b=2, c=3, d=4 gives
            // 0x0001000200030004. c and d are widened without sign extension.
            values[i] = a << 16 | b;
            // The shift acts on the long already stored, so a << 16 | b is widened before it moves
            // up 32 bits.
            values[i] = values[i] << 32;
            values[i] = values[i] | ((long) (c & 0xFFFF) << 16 | (d & 0xFFFF));
        }
    }

    // ---- sound: the names other files play, stop and query sounds with ----

    /** Channel priorities: a lower number wins a busy channel. */
    static final int EFFECT_PRIORITY = 2;
    static final int MUSIC_PRIORITY = 5;

    /** The sound id playMusic started last, or -1. */
    static int currentMusic = -1;

    /**
     * Plays sound id (folded by mapUnitId) loops times, 0 = endless, at the default volume, when
     * sound is present and its option is on: music follows GameState.soundOn and effects
     * Game.musicOn (the two option names are swapped). A sound that is not loaded is read
     * from "/8" first when no load is under way. Music stops what plays on the channel; an effect
     * takes the channel from music (its priority number is lower).
     */
    static void startSound(int id, int loops, int priority, boolean music) {
        if (!GameConfig.tutorialEnabled || (music ? !GameState.soundOn : !Game.musicOn)) {
            return;
        }
        int sound = mapUnitId(id);
        if (!SpriteEngine.initialized || sound < 0 || sound >= SpriteEngine.soundCount) {
            return;
        }
        // A sound that is not loaded is read on demand; when that read fails, for instance while a
        // queued load is under way, nothing plays.
        if (SpriteEngine.soundData[sound] == null && !loadOnDemand(sound)) {
            return;
        }
        if (music) {
            // music takes the channel from whatever plays there
            for (int i = 0; i < GameConfig.startLevel; ++i) {
                SpriteEngine.requestStop(i);
            }
            SpriteEngine.updateSound();
            // currentMusic keeps the id before folding; stopMusic folds it again.
            currentMusic = id;
            // Sets bit sound & 31 of word sound >> 5, so sound 40 sets bit 8 of word 1. For sounds
            // also in requiredMask, updateVisibleUnits pauses rather than stops a sound with this
            // bit set.
            GameState.altMask[sound >> 5] |= 1 << (sound & 31);
        }
        // connectTimeout, set by initSession, is passed as the third argument.
        SpriteEngine.playSfx(sound, loops, GameState.connectTimeout, priority);
        SpriteEngine.updateSound();
    }

    /** Reads sound entry `sound` of "/8" outside the load queue; false when it is not there. */
    static boolean loadOnDemand(int sound) {
        // A non-null packTotals means handleState has entered loading and not yet left, so no read
        // happens here.
        if (GameState.packTotals != null) {
            return false;
        }
        try {
            Platform.openPack("/8");
            loadSound(sound);
            Platform.closePack();
        } catch (Exception e) {
            return false;
        }
        // loadSound swallows its errors, so success is judged by whether the sound data is now
        // present.
        if (SpriteEngine.soundData[sound] == null) {
            return false;
        }
        // The entry is marked loaded only when the table exists.
        if (GameState.resourceFlags != null) {
            markLoaded(parseGroupId("/8"), sound);
        }
        return true;
    }

    public static void play(int id) {
        playSound(id);
    }

    /** Plays sound id with a priority (1..4; a lower number wins the channel). */
    public static void queueSecondary(int id, int priority) {
        requestAsset(id, priority);
    }

    public static void requestAsset(int id) {
        playSound(id);
    }

    /** Plays sound id looping until stopped. */
    public static void playMusic(int id) {
        startSound(id, 0, MUSIC_PRIORITY, true);
    }

    /** Stops the channel that plays the music started last. */
    public static void stopMusic() {
        // Stops every active channel that plays the folded music id. currentMusic is cleared even
        // when sound is off.
        if (currentMusic >= 0 && GameConfig.tutorialEnabled && SpriteEngine.initialized) {
            int sound = mapUnitId(currentMusic);
            for (int i = 0; i < GameConfig.startLevel; ++i) {
                if (isUnitActive(i) && SpriteEngine.getChannelSound(i) == sound) {
                    SpriteEngine.requestStop(i);
                }
            }
            SpriteEngine.updateSound();
        }
        currentMusic = -1;
    }

    public static void stopAll() {
        // Shuts the players down and forgets the music, so a later stopMusic does nothing.
        flushRender();
        currentMusic = -1;
    }

    public static boolean isPlaying(int id) {
        // True when an active channel plays the folded id.
        return hasUnit(id);
    }

    /** Plays a random sound id first..last. */
    public static void playLayer(int first, int last) {
        queueUnitAt(first, last);
    }

    /** Plays a random ambient sound id first..last (the caller re-arms its timer). */
    public static void startTimer(int first, int last) {
        queueUnitAt(first, last);
    }

    /** Frees channel chan's player, so that the next sound starts on a fresh one. */
    public static void initAudio(int chan) {
        if (GameConfig.tutorialEnabled && SpriteEngine.initialized) {
            SpriteEngine.enqueueSimple(chan, 2);
            SpriteEngine.updateSound();
        }
    }

    // ---- other names of loader members ----

    /** The loading screen's handler (state 2): 0 enter, 1 leave, 2 update. */
    public static void handleScreen2(int message) {
        handleState(message);
    }

    public static final void loadResource(int group, Clock[] sprites, int index, int flags, int extra) {
        loadSprite(group, sprites, index, flags, extra);
    }

    /** Start-up: makes the resource table the loader and loadSprite mark entries in. */
    public static void loadSettings() {
        // Builds the table only when it is absent, so flags from an earlier load survive.
        if (GameState.resourceFlags == null) {
            resetTileFlags();
        }
    }

    /** Loads map entry `level` of "/3" and starts the map game. */
    public static void requestLoad(int level) {
        setCurrentLevel(level);
    }
}
