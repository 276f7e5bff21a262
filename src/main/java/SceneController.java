/**
 * Static handlers that the game loop calls by phase or event number. onLoadEvent runs start-up one
 * loadFirstData step per call. onPhaseEvent, onTickEvent, onMenuEvent, onIapEvent and onUiEvent
 * handle input (phase or event 2), drawing (3) and per-frame resets (phase 1) for the current
 * GameState.state. The tile helpers walk the map with GameState.stepTile and
 * GameHelper.getDirectionOffset, and they share GameState.offsetBuf and scanList, so none of them
 * may be interleaved with another. The billing helpers read the provider key from the priceRows
 * that initIapValues builds, and the clip and keypad-digit stacks keep their depth counters in
 * GameState.
 */
public class SceneController {

    /**
     * Marks an 8-by-8 block of tiles. Each row is walked with direction 3 from its first tile, and
     * the next row starts one direction-0 step from that first tile. Once a step leaves the map
     * (null), the rest of that row is skipped and no new row is started, so the remaining
     * iterations do nothing.
     */
    public static void applyToTiles(Tile tile, int flag) {
        // Only the coordinates of the argument are used: the live tile is fetched again from the
        // map, so placeAllTiles can pass a copy.
        Tile rowStart = GameHelper.getTile(tile.getX(), tile.getY());
        // Read once from the block's first tile and copied as flag 2 onto every tile of the block;
        // an unmarked first tile leaves flag 2 untouched everywhere.
        boolean marked = rowStart.isMarked();
        Tile current = rowStart;

        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                if (current != null) {
                    // The animation index is applied only when MissionMenu.checkReady or mode
                    // three holds, while the flag-2 copy below happens in every mode.
                    if (MissionMenu.checkReady() || MissionMenu.isModeThree()) {
                        current.setAnim(flag);
                    }
                    if (marked) {
                        current.setFlag(2, marked);
                    }
                    current = GameState.stepTile(current, 3);
                }
            }
            if (current != null) {
                // The next row is taken from the row's first tile, not from where the row ended,
                // so every row is aligned with the first.
                current = GameState.stepTile(rowStart, 0);
                if (current != null) {
                    // The copy becomes the next row's anchor, and stepping continues from it.
                    rowStart = current.copy();
                }
            }
        }
    }


    /**
     * Runs the checks in a fixed order and acts on the first that matches. The first two block the
     * buy when the saved cc or sms bit is set but the current provider key is a different mode.
     * Purchase stage 12 shows message 2410, and provider 7 shows its own dialog. Billing starts
     * only once the cooldown has run out.
     */
    static void handleBilling() {
        if (!isCcMode() && isHttpMode()) {
            GameState.showDialog(21, BuildController.getText(2676), 2678, -1, true);
        } else if (!isSmsMode() && isSmsReady()) {
            GameState.showDialog(21, BuildController.getText(2697), 2678, -1, true);
        } else if (GameState.purchaseStage == 12) {
            Platform.log(" IAP_SILENT_READY 2222222222 ");
            GameState.showMessage(BuildController.getText(2410));
        } else if (Platform.getProviderCode() == 7) {
            GameState.showDialog(6, BuildController.getText(2615), 2137, 2138, false);
        } else if (GameState.cooldownTimer <= 0) {
            Platform.billing.startBilling();
            GameState.cooldownTimer = 1500;
            // Non-cc providers open the shop through requestShop. The cc provider goes to screen
            // 43, and navigation is skipped if that screen is already current.
            if (!isCcMode()) {
                showShop();
            } else if (GameState.state != 43) {
                MenuController.navigateTo(43);
            }
        }
    }

    /**
     * Replaces the cell in the map with a copy carrying flag 2 and drops the old cell from
     * SceneHelper. It then walks eight tiles around it and hits each attackable unit found once.
     * clearNeighbors runs the same walk but applies the negated amount, so changes to the walk
     * must be made in both.
     */
    public static Tile expandCell(Tile cell) {
        Tile out = cell.copy();
        out.setFlag(2, true);
        GameHelper.setTile(cell.getX(), cell.getY(), out);
        SceneHelper.removeTile(cell);
        // The walk starts two columns to the right of the cell and then one direction-3 step; the
        // step's delta is taken for that shifted column and read back from offsetBuf.
        GameHelper.getDirectionOffset(cell.getX() + 2, 3, GameState.offsetBuf);
        int x = cell.getX() + 2 + GameState.offsetBuf[0];
        int y = cell.getY() + GameState.offsetBuf[1];

        // The amount applied to every unit hit is stat 38 of the item found with these arguments.
        BattleUnit item = GameHelper.findItem(8, 37, 0, true);
        // scanList is shared with clearNeighbors, so it is cleared here and only lists the units
        // hit in this walk.
        GameState.scanList.removeAllElements();
        int count = 0;

        for (int i = 3; i >= 0; i--) {
            for (int j = 1; j < 3; j++) {
                Tile currentTile = GameHelper.getTile(x, y);
                if (currentTile != null && currentTile.tileGroup != null && currentTile.tileGroup.canBeAttacked()) {
                    // A unit standing on several of the visited tiles is recorded in scanList on
                    // its first hit and skipped afterwards, so it takes the amount once.
                    if (!GameState.containsUnit(GameState.scanList, currentTile.tileGroup, 4)) {
                        currentTile.tileGroup.applyDamage(item.getStat(38));
                        GameState.scanList.addElement(currentTile.tileGroup);
                    }
                }
                // Within one direction there are two visits with one step between them; no step is
                // taken after the second visit, because the turn below moves on instead.
                if (j < 2) {
                    GameHelper.getDirectionOffset(x, i, GameState.offsetBuf);
                    x += GameState.offsetBuf[0];
                    y += GameState.offsetBuf[1];
                }
            }
            // Turns to direction i-1 after each pair. The directions run 3, 2, 1, 0 with two
            // visits each, eight tiles in all, and no turn follows direction 0.
            if (i > 0) {
                GameHelper.getDirectionOffset(x, i - 1, GameState.offsetBuf);
                x += GameState.offsetBuf[0];
                y += GameState.offsetBuf[1];
                GameHelper.getTile(x, y);
            }
        }

        return out;
    }

    /**
     * Runs the start-up step chosen by GameState.loadStep. onLoadEvent increments loadStep after
     * each call, so steps 0 to 9 run in order, one per call. The call with loadStep 10 reaches the
     * default case, which sets initStep 2 and stops the loading calls.
     */
    public static final void loadFirstData() {
        Platform.log("Load First Data");
        // The version record is read again at the start of every step.
        SaveData.readMidletVersion();
        switch (GameState.loadStep) {
            case 0:
                Platform.resetState();
                // Scene set "/5" is loaded into sprite slot 114 before initScene uses that slot.
                SceneEngine.loadSceneSet("/5", 114, GameState.spriteTable, GameState.spritesUi);
                SceneHelper.initScene(114);
                GameHelper.verifyRecordStore();
                break;
            case 1:
                if (isIapSupported()) {
                    // Both tests must pass. Calling equals on the literal means a missing property
                    // gives false instead of throwing.
                    GameState.iapEnabled = Platform.billing.isBillingReady() && "1".equals(Platform.getProperty("IAP-EnableIAP"));
                    GameState.iapTestValue = Platform.getProperty("IAP-Test");
                    // Test mode needs IAP enabled plus an IAP-Test value of "1" or "2";
                    // isIapEnabled treats either flag as enabled.
                    GameState.iapTestActive = GameState.iapEnabled && ("1".equals(GameState.iapTestValue) || "2".equals(GameState.iapTestValue));
                    GameState.iapFlowType = Platform.getProviderCode();
                }
                GameHelper.loadSaveData();
                GameHelper.loadMapData();
                break;
            case 2:
                SoundPlayer.initSession();
                GameState.resetData();

                byte language;
                // The first run finds the flag unset, stores language 0 together with the flag,
                // and saves both records. Later runs read back the stored byte.
                if (GameHelper.readBoolean(GameState.saveFlagSlot)) {
                    language = GameHelper.readByte(GameState.saveValueSlot);
                } else {
                    language = 0;
                    GameHelper.writeBoolean(GameState.saveFlagSlot, true);
                    GameHelper.writeByte(GameState.saveValueSlot, language);
                    SaveData.saveUdtRecord();
                    GameHelper.saveMapData();
                }

                SoundPlayer.changeLanguage(language, true);
                break;
            case 3:
                Platform.beginLoad();
                Platform.loadResource("/4");
                // Sprites 107 and 108 stay loaded until onUiEvent event 0 releases them.
                SoundPlayer.loadSprite(SoundPlayer.parseGroupId("/4"), GameState.spriteTable, 107, 0, -1);
                SoundPlayer.loadSprite(SoundPlayer.parseGroupId("/4"), GameState.spriteTable, 108, 0, -1);
                Platform.endLoad();
                break;
            case 4:
                Platform.loadResource("/7");
                // Masked tables must be unmasked exactly once: XOR with the same value twice
                // restores the stored form.
                GameState.mapRows = (int[][]) Platform.loadTable(10);
                GameState.mapCols = (int[][]) Platform.loadTable(9);
                // the same two tables again, left masked: readers unmask the cells they use
                GameState.productTable = (int[][]) Platform.loadTable(10);
                GameState.levelTable = (int[][]) Platform.loadTable(9);
                // Large screens take table 0 here while others take 19; the same split holds for
                // scoreThresholds (7 or 20) and dataK (8 or 22), so both sets must be kept in step.
                GameState.spawnSlots = (int[][]) Platform.loadTable(GameState.isLargeScreen() ? 0 : 19);
                GameState.plantData = (int[][]) Platform.loadTable(2);
                GameState.submissionData = (int[][]) Platform.loadTable(11);
                GameState.spawnTable = (int[][]) Platform.loadTable(12);
                GameState.enemyArmies = (short[][]) Platform.loadTable(3);
                GameState.rewardTable = (short[][]) Platform.loadTable(5);
                GameState.dataG = (short[][]) Platform.loadTable(6);
                // hpScales is the only one-dimensional table here and is cast to short[] instead
                // of short[][].
                GameState.hpScales = (short[]) Platform.loadTable(23);
                GameState.dataI = (short[][]) Platform.loadTable(1);
                BattleUnit.statTable = (byte[][]) Platform.loadTable(4);
                GameState.scoreThresholds = (int[][]) Platform.loadTable(GameState.isLargeScreen() ? 7 : 20);
                GameState.dataK = (int[][]) Platform.loadTable(GameState.isLargeScreen() ? 8 : 22);
                GameState.dataL = (byte[][]) Platform.loadTable(13);
                GameState.basicPrizePool = (int[][]) Platform.loadTable(14);
                GameState.standardPrizePool = (int[][]) Platform.loadTable(15);
                GameState.premiumPrizePool = (int[][]) Platform.loadTable(16);
                GameState.dailyPrizePool = (int[][]) Platform.loadTable(17);
                GameState.bonusPrizePool = (int[][]) Platform.loadTable(18);
                // The raw table 24 is turned into catalog rows by GameState.toCatalog before it is
                // stored.
                GameState.catalogRows = GameState.toCatalog((int[][]) Platform.loadTable(24));
                // All tables are read before the unmask loops below, so the loops run only on data
                // already in memory.
                Platform.endLoad();

                // tables are stored XOR-masked
                for (int row = 0; row < GameState.mapRows.length; ++row) {
                    // Only columns 2 and 3 of mapRows are masked. -17 is ~16, so the XOR flips
                    // every bit except bit 4: a stored -1 reads back as 16.
                    GameState.mapRows[row][2] ^= -17;
                    GameState.mapRows[row][3] ^= -17;
                }

                for (int row = 0; row < GameState.mapCols.length; ++row) {
                    for (int i = 0; i < GameState.mapCols[row].length; ++i) {
                        GameState.mapCols[row][i] ^= -17;
                    }
                }

                // dataI holds shorts; the compound ^= narrows the int result back to short, and a
                // short masked this way stays in range.
                for (int row = 0; row < GameState.dataI.length; ++row) {
                    for (int i = 0; i < GameState.dataI[row].length; ++i) {
                        GameState.dataI[row][i] ^= -17;
                    }
                }
                GameState.loadQuests();
                break;
            case 5:
                MissionMenu.initArrays();
                // A failed load of "/1" is swallowed, so start-up continues without that file.
                try {
                    Platform.loadFile("/1", 1, 0);
                } catch (Exception e) {
                }
                break;
            case 6:
                SaveData.loadMapRecord();
                SaveData.loadIadtRecord();
                break;
            case 7:
                LotteryScene.loadSaveData();
                break;
            case 8:
                Renderer.initRenderer(GloftWAMP.instance, GloftWAMP.gameApp, 320, 240);
                break;
            case 9:
                // The base time is stamped with the current clock only while it reads 0, that is,
                // once on a first run.
                if (GameHelper.readLong(GameState.baseTimeKey) == 0L) {
                    GameHelper.writeLong(GameState.baseTimeKey, System.currentTimeMillis());
                }

                if (GameState.slotTable != null) {
                    int count = GameHelper.readShort(GameState.slotCountSlot);

                    for (int i = 0; i < count; i++) {
                        // Reads the saved count from the slot; that count must not exceed spawnSlots'
                        // row count, which step 4 loaded.
                        GameState.spawnSlots[i][0] = -1;
                    }
                }

                // When IAP is already enabled at start-up, the shop request is raised here.
                if (isIapSupported() && GameState.iapEnabled) {
                    showShop();
                    GameState.iapEnabled = true;
                }

                // The templates in resource "/3" are parsed before finishInit.
                loadSpriteList();
                GameState.firstFrameDone = false;
                // isDebugMode returns false, so firstFrameSkip ends up true.
                GameState.firstFrameSkip = !isDebugMode();
                GameState.finishInit();
                break;
            default:
                // Reached when loadStep passes 9; onLoadEvent then stops calling this method and
                // waits for timer 0.
                GameState.initStep = 2;
        }
    }

    /**
     * Empties the keypad's digit stack: depth 0 and all five entries -1, which showSlotLabels
     * shows as "-".
     */
    static void clearSlots() {
        GameState.slotDepth = 0;
        for (int i = 0; i < 5; i++) {
            GameState.slotValues[i] = -1;
        }
    }

    /**
     * Opens scene 76 when it is hidden and closes it otherwise, with sound 116 on opening and 117
     * on closing.
     */
    static void toggleMusicState() {
        if (!SceneHelper.isVisible(76)) {
            SoundPlayer.playSound(116);
            GameState.showScene(76, 0, 0, 2);
            // With suppressUi set, opening only hides the menu; the menu, touch and slot changes
            // below are skipped.
            if (!GameState.suppressUi) {
                MenuController.hideMenu();
                GameState.menuOpen = false;
                GameState.touchActive = false;
                if (GameState.mapIndex == 1 && GameState.jumpTarget != -1) {
                    // Moves the jump-target slot to 640,480, outside the 320-by-240 viewport set
                    // in this class; closing puts it back at record 6 of scene 88.
                    BuildController.setSlotPosition(GameState.jumpTarget, 640, 480);
                }

                // Past menu depth 4, opening shows element 1 of scene 17 and closing hides it;
                // element 2 is hidden either way.
                if (GameState.menuDepth > 4) {
                    SceneEngine.setVisible(17, 1, true);
                    SceneEngine.setVisible(17, 2, false);
                }

                GameState.musicOn = true;
            } else {
                MenuController.hideMenu();
            }

            if (GameState.state == 6 && !GameState.suppressUi) {
                SceneEngine.setVisible(80, 4, false);
            }

            // Scenes 93 and 54 are closed while 76 is open.
            if (SceneHelper.isVisible(93)) {
                SceneHelper.hide(93);
            }

            if (SceneHelper.isVisible(54)) {
                SceneHelper.hide(54);
            }
        } else {
            GameState.musicOn = true;
            // Closing reopens the menu except in state 7.
            if (GameState.state != 7) {
                GameState.menuOpen = true;
            }

            if (GameState.state == 6 && !GameState.suppressUi) {
                SceneEngine.setVisible(80, 4, true);
            }

            if (GameState.mapIndex == 1 && GameState.jumpTarget != -1) {
                SceneEngine.seekRecord(88, 6);
                BuildController.setSlotPosition(GameState.jumpTarget, SceneEngine.posX, SceneEngine.posY);
            }

            if (GameState.menuDepth > 4) {
                SceneEngine.setVisible(17, 1, false);
                SceneEngine.setVisible(17, 2, false);
            }

            SoundPlayer.playSound(117);
            SceneHelper.hide(76);
        }
    }

    /**
     * Handles the back key (key 19). It does nothing while an IGP launch is counting down or
     * pending, or while suppressUi is set. Otherwise the first open layer takes the press and the
     * method returns. The order is popups, then scenes 107, fusion, 109, 100, 93, 101, 74, 87 and
     * 54, then the screens in ignoredScreens, then the current state.
     */
    static void handleUserInput() {
        if (Platform.hasKey(19)) {
            int i;
            if (GameState.launchTimer <= 0 && !GameState.launchPending) {
                if (GameState.suppressUi) {
                    return;
                }

                // A popup always takes the press. Kinds without a case, such as 0 and 7, swallow
                // the key without closing.
                if (GameState.hasPopup()) {
                    switch (GameState.popupKind()) {
                        case 1:
                        case 4:
                            SoundPlayer.playSound(89);
                            GameState.closePopup();
                            break;
                        case 2:
                            // Shows the current retry message and moves the purchase back to stage
                            // 6, as onNetworkError does when no purchase is pending.
                            Platform.billing.showRetry(GameState.retryMessages[GameState.retryIndex]);
                            GameState.purchaseStage = 6;
                            if (GameState.hasSecond) {
                                GameState.applyPending();
                            } else if (GameState.state == 43) {
                                MenuController.showMenu(true, true);
                            }

                            SoundPlayer.playSound(89);
                            GameState.closePopup();
                            break;
                        case 3:
                            SoundPlayer.playSound(89);
                            GameState.closePopup();
                            break;
                        case 5:
                            SoundPlayer.playSound(89);
                            // Kind 5 closes through setWaitState, passing whether the last popup
                            // kind was 6.
                            GameState.setWaitState(GameState.lastKind == 6);
                            break;
                        case 6:
                            SoundPlayer.playSound(90);
                            SceneHelper.hide(105);
                            // A target of -1 means the popup only closes. Otherwise popupDirect
                            // picks changeState over navigateTo.
                            if (GameState.popupTarget != -1) {
                                if (GameState.popupDirect) {
                                    GameState.changeState(GameState.popupTarget);
                                } else {
                                    MenuController.navigateTo(GameState.popupTarget);
                                }
                            }
                            break;
                        case 8:
                            SoundPlayer.playSound(89);
                            GameState.closePopup();
                    }

                    return;
                }

                if (SceneHelper.isVisible(107)) {
                    SceneHelper.hide(107);
                    return;
                }

                if (GameMenuScreen.isFusionOpen()) {
                    SoundPlayer.playSound(89);
                    SceneHelper.hide(106);
                    return;
                }

                // While scene 109 is shown, back is swallowed and nothing closes.
                if (SceneHelper.isVisible(109)) {
                    return;
                }

                // Mirrors option 4 of updateGuiButtons: a swap popup held back while scene 100 was
                // open is shown now, and the shop IAP list is rebuilt.
                if (SceneHelper.isVisible(100)) {
                    SceneHelper.hide(100);
                    if (GameState.pendingSwap) {
                        GameState.pendingSwap = false;
                        GameState.openPopup(GameState.swapA, GameState.swapB);
                    }
                    ShopMenu.initShopIap();
                    return;
                }

                if (SceneHelper.isVisible(93)) {
                    SoundPlayer.playSound(89);
                    MissionMenu.resetMenuState();
                    // With the unit browser (54) also open, the current state is kept in
                    // returnScreen so that closing 54 later returns here.
                    if (SceneHelper.isVisible(54)) {
                        GameState.returnScreen = GameState.state;
                        MenuController.navigateTo(25);
                    }
                    return;
                }

                if (SceneHelper.isVisible(101)) {
                    SoundPlayer.playSound(89);
                    BattleLogic.cancelRetreat();
                    return;
                }

                if (SceneHelper.isVisible(74)) {
                    SoundPlayer.playSound(89);
                    SceneHelper.hide(74);
                    return;
                }

                if (SceneHelper.isVisible(87)) {
                    SoundPlayer.playSound(89);
                    BattleScreen.endBattle(false);
                    return;
                }

                if (SceneHelper.isVisible(54)) {
                    SoundPlayer.playSound(89);
                    GameMenuScreen.resetFusionState();
                    // as its back button 54/18 does: filter shut, back where the browser was opened
                    GameState.filterOpen = false;
                    MenuController.openMenu(GameState.returnScreen);
                    return;
                }

                // Screens in ignoredScreens ignore back.
                for (i = 0; i < GameState.ignoredScreens.length; ++i) {
                    if (GameState.state == GameState.ignoredScreens[i]) {
                        return;
                    }
                }

                switch (GameState.state) {
                    case 1:
                    case 2:
                    case 42:
                        // States 1, 2 and 42 only refresh the menu, and only when something is
                        // pending.
                        if (GameState.hasPending) {
                            MenuController.refreshMenu();
                        }
                        break;
                    case 3:
                        GameState.selectTarget(GameState.pendingTarget, GameState.pendingTargetArg);
                        break;
                    case 6:
                        switch (GameState.subMenu) {
                            case 0:
                                // Closes the innermost layer first: scene 81, then the selected
                                // item, and only then leaves the screen.
                                if (SceneHelper.isVisible(81)) {
                                    SoundPlayer.playSound(90);
                                    SceneHelper.hide(81);
                                } else if (GameState.pendingItem != -1) {
                                    GameState.selectItem(-1, false);
                                } else {
                                    SoundPlayer.playSound(90);
                                    MenuController.goBack();
                                }
                                break;
                            case 1:
                                SoundPlayer.playSound(89);
                                GameState.subMenu = 0;
                                GameState.changeState(7);
                                break;
                            case 2:
                                SoundPlayer.playSound(89);
                                ShopMenu.clearScrollCounts();
                                GameState.setScreen(5, 0);
                        }
                        break;
                    case 7:
                        SoundPlayer.playSound(89);
                        GameState.setScreen(5, 0);
                        break;
                    case 10:
                        // The retreat runs if element 36 of scene 37 is visible or a retreat is
                        // forced.
                        SceneEngine.seekRecord(37, 36);
                        if (SceneEngine.isVisible(37, 36) || GameState.forceRetreat) {
                            BattleLogic.cancelAllUnitsAndBack();
                        }
                        break;
                    case 11:
                        switch (GameState.tableKind) {
                            case 4:
                                SoundPlayer.playSound(89);
                                // tableIndex is 1-based here: row tableIndex-1 supplies the item
                                // id at colIndex and the count at countIndex. A tableIndex of 0
                                // would index row -1.
                                BattleUnit item = GameHelper.findItem(
                                        GameState.itemTable[GameState.tableIndex - 1][GameState.colIndex],
                                        LotteryScene.getItemCategory(GameState.itemTable[GameState.tableIndex - 1][GameState.colIndex]),
                                        GameState.itemTable[GameState.tableIndex - 1][GameState.countIndex],
                                        false);
                                LotteryScene.performDraw(item);
                                GameState.setScreen(5, 0);
                        }
                        break;
                    case 15:
                        SoundPlayer.playSound(89);
                        GameState.setFlags(44, true);
                        MenuController.showMenu(true, true);
                        break;
                    // The setup (9) goes back as its battle's result screen does: the formation to the
                    // stock, then through a load (the one before it released the screens left).
                    case 9:
                    case 16:
                        BattleLogic.clearPending();
                        GameState.pendingList = null;
                        SoundPlayer.playSound(90);
                        GameState.lastSaveId = -1;
                        // The routing uses nextMode. suppressUi and modes 4, 7 and 8 reload
                        // through requestLoad(5). Mode 6 sets flag 61 and goes to state 8. Mode 1
                        // returns to 7 when returnToBattle is set. Otherwise openScreen picks 7
                        // for mode 1 and 8 for every other mode.
                        if (GameState.suppressUi) {
                            SoundPlayer.requestLoad(5);
                        } else if (GameState.nextMode == 7 || GameState.nextMode == 4 || GameState.nextMode == 8) {
                            SoundPlayer.requestLoad(5);
                        } else if (GameState.nextMode == 6) {
                            GameState.setFlags(61, true);
                            GameState.changeState(8);
                        } else if (GameState.nextMode == 1 && GameState.returnToBattle) {
                            MenuController.navigateTo(7);
                        } else {
                            GameState.openScreen(GameState.nextMode == 1 ? 7 : 8);
                        }
                        break;
                    case 18:
                        SoundPlayer.playSound(90);
                        SceneHelper.hide(105);
                        // directNav picks changeState over changeStateWith, which also passes
                        // navArg.
                        if (GameState.directNav) {
                            SoundPlayer.playSound(89);
                            GameState.changeState(GameState.navTarget);
                        } else {
                            SoundPlayer.playSound(89);
                            GameState.changeStateWith(GameState.navTarget, true, GameState.navArg);
                        }
                        break;
                    case 21:
                    case 32:
                    case 33:
                        SoundPlayer.playSound(89);
                        MenuController.navigateTo(6);
                        break;
                    case 23:
                        if (GameState.suppressUi) {
                            break;
                        }

                        SoundPlayer.playSound(89);
                        MenuController.navigateTo(10);
                        break;
                    case 26:
                        // The sound plays before the checks, so it sounds even when scene 51
                        // swallows the press.
                        SoundPlayer.playSound(89);
                        if (SceneHelper.isVisible(51)) {
                            break;
                        }

                        if (SceneHelper.isVisible(26)) {
                            MenuScreen.showHelp();
                            break;
                        }

                        if (GameState.battleActive) {
                            MenuController.navigateTo(6);
                            break;
                        }

                        MenuController.showMenu(true, true);
                        break;
                    case 27:
                        SoundPlayer.playSound(89);
                        MenuController.navigateTo(6);
                        break;
                    case 29:
                        SoundPlayer.playSound(89);
                        MenuController.navigateTo(6);
                        break;
                    case 30:
                        // as the lottery's own back button (42/26): through the load to the map's start (12),
                        // which places the saved map's units again
                        SoundPlayer.playSound(89);
                        GameState.openScreen(12);
                        break;
                    case 39:
                        SoundPlayer.playSound(90);
                        // navigateTo(fallbackScreen) runs only when fillMatchingItems returns
                        // false.
                        if (!MenuScreen.fillMatchingItems()) {
                            MenuController.navigateTo(GameState.fallbackScreen);
                        }
                        break;
                    case 43:
                        SoundPlayer.playSound(89);
                        // Same exit as touch item 33 in onIapEvent: the digits are cleared and
                        // control goes back to the game (6) or the main menu. There is no break;
                        // it runs on into case 44's break.
                        clearSlots();
                        if (!GameState.returnToGame) {
                            MenuController.showMenu(true, true);
                        } else {
                            GameState.returnToGame = false;
                            MenuController.navigateTo(6);
                        }
                    case 44:
                        break;
                    case 45:
                        // The record is sought before the visibility test. The logs print the
                        // values the test below uses.
                        SceneEngine.seekRecord(72, 8);
                        Platform.log(new StringBuffer().append("IsSceneVisible(GUI_LAYERS.k_SETTINGS_INFO) =>").append(SceneHelper.isVisible(72)).toString());
                        Platform.log(new StringBuffer().append("m_bSceneVisible =>").append(SceneEngine.visible).toString());
                        Platform.log(new StringBuffer().append("m_nLastState =>").append(GameState.lastState).toString());
                        Platform.log(new StringBuffer().append("m_nIGM_PrevState =>").append(GameState.prevScreen).toString());
                        if (SceneHelper.isVisible(72) && SceneEngine.visible) {
                            MenuController.closeInfo();
                        } else if (GameState.lastState == 44) {
                            MenuController.navigateTo(GameState.prevScreen);
                        } else {
                            SoundPlayer.playSound(89);
                            SoundPlayer.resetResourceCache();
                            MenuController.showMenu(true, true);
                        }
                        break;
                    default:
                        SoundPlayer.playSound(89);
                        SoundPlayer.resetResourceCache();
                        MenuController.showMenu(true, true);
                }

            } else {
                return;
            }
        }
    }

    /**
     * Shows the first page of the unit menu: the fusion icon is shown, the secondary menu is left,
     * tab 5 of scene 33 is selected and the sell list is built for selectedUnit. Callers set
     * menuIndex 5 afterwards.
     */
    static void resetToMenu() {
        GameMenuScreen.showFusionIcon();
        GameState.inSecondaryMenu = false;
        openScene(5, 33, 5, 7);
        GameMenuScreen.buildSellListPublic(GameState.selectedUnit, false);
    }

    /**
     * Stores the chosen price index for confirmPurchase, after the same two provider-mode guards
     * as handleBilling. A purchase already in progress shows message 2410 instead, and
     * pendingPrice is left untouched.
     */
    static void requestPurchase(int priceIndex) {
        if (!isCcMode() && isHttpMode()) {
            GameState.showDialog(21, BuildController.getText(2676), 2678, -1, true);
        } else if (!isSmsMode() && isSmsReady()) {
            GameState.showDialog(21, BuildController.getText(2697), 2678, -1, true);
        } else if (Platform.billing.hasPendingPurchase()) {
            GameState.showMessage(BuildController.getText(2410));
        } else {
            GameState.pendingPrice = priceIndex;
            showShop();
        }
    }

    /**
     * Kind-1 units are split by stat 3; this tests value 0, isBlockOne value 1 and isBlockTwo
     * value 2.
     */
    public static boolean isBlockZero(BattleUnit un) {
        return un.kind == 1 && un.getStat(3) == 0;
    }

    /**
     * True for stat 6 values 29, 31, 33 and 35. onMenuEvent passes the result for selectedUnit to
     * ShopMenu.tryConsume.
     */
    public static boolean isSpecialVariant(BattleUnit un) {
        switch (un.getStat(6)) {
            case 29:
            case 31:
            case 33:
            case 35:
                return true;
            default:
                return false;
        }
    }

    public static boolean isBlockOne(BattleUnit un) {
        return un.kind == 1 && un.getStat(3) == 1;
    }

    /**
     * Called each update tick while IAP is supported. The timer can end below zero, which
     * handleBilling still treats as elapsed.
     */
    static void decrementTimer() {
        if (GameState.cooldownTimer > 0) {
            GameState.cooldownTimer -= GameState.frameDelta;
        }
    }

    /**
     * Credits an accepted keypad code. offlineCount is the last price point minus one, and the
     * balance comes from getTimestamp(20L) cast to int, which keeps the low 32 bits. The offline
     * item names are only logged. scrollBy then moves by the new balance, and the display is
     * refreshed.
     */
    static void loadOfflineItems() {
        GameState.offlineCount = Platform.getLastPricePoint() - 1;
        long timestamp = Platform.getTimestamp(20L);
        String[] items = Platform.getOfflineItems();
        if (items != null) {
            for (int i = 0; i < items.length; ++i) {
                Platform.log(new StringBuffer().append("offlineItems => ").append(items[i]).toString());
            }
        }

        GameState.balance = (int) timestamp;
        GameActions.scrollBy(GameState.balance);
        SceneHelper.refreshBalance();
    }

    public static void showShop() {
        GameState.requestShop(true);
    }

    /**
     * Builds GameState.priceRows, one 11-string row per "Cash" price. Column 0 is the price with a
     * provider suffix. Column 2 is the price value minus one, column 3 its label, column 4 the
     * text getProviderKey reads, column 5 the bonus, column 6 the bare price and column 10 the
     * display value. validatePrices then drops blank rows before column 1 is filled.
     */
    static void initIapValues() {
        if (isIapSupported()) {
            Platform.log("InitIAPValues");
            GameState.iapInitialized = true;
            GameState.priceRows = new String[Platform.getPriceCount("Cash")][];

            int provider = Platform.getProviderCode();
            int i = 0;

            int[] ratios = new int[GameState.priceRows.length];
            String suffixStr = "";

            // Providers 2, 4 and 5 get text 2690. Providers 1, 9 and 13 get a space and text 2641.
            // Provider 12 gets text 2691. Any other provider gets no suffix.
            if (provider != 2 && provider != 5 && provider != 4) {
                if (provider == 9 || provider == 13 || provider == 1) {
                    suffixStr = new StringBuffer().append(" ").append(BuildController.getText(2641)).toString();
                } else if (provider == 12) {
                    suffixStr = BuildController.getText(2691);
                }
            } else {
                suffixStr = BuildController.getText(2690);
            }

            for (int j = 0; j < GameState.priceRows.length; ++j) {
                GameState.priceRows[j] = new String[11];
                // Provider 6 ignores the suffix above: row 3 is labelled with text 2712 and every
                // other row with 2616.
                if (provider != 6) {
                    GameState.priceRows[j][0] = new StringBuffer()
                            .append(Platform.billing.getPrice(j, "Cash"))
                            .append(suffixStr)
                            .toString();
                } else if (j == 3) {
                    GameState.priceRows[j][0] = new StringBuffer()
                            .append(Platform.billing.getPrice(j, "Cash"))
                            .append(" ")
                            .append(BuildController.getText(2712))
                            .toString();
                } else {
                    GameState.priceRows[j][0] = new StringBuffer()
                            .append(Platform.billing.getPrice(j, "Cash"))
                            .append(" ")
                            .append(BuildController.getText(2616))
                            .toString();
                }

                // The value is stored less one, the same shift getPriceLabel applies; a price
                // value of 3 is stored as "2".
                GameState.priceRows[j][2] = String.valueOf(Platform.getPriceValue(j, "Cash") - 1);
                // getProviderKey reads this column, and the cc, sms and http mode checks depend on
                // it.
                GameState.priceRows[j][4] = Platform.billing.getPriceText(j, "Cash");
                GameState.priceRows[j][3] = BuildController.localize(getPriceLabel(j, "Cash"));
                GameState.priceRows[j][10] = String.valueOf(Platform.getPriceDisplay(j, "Cash"));
                GameState.priceRows[j][5] = String.valueOf(Platform.getPriceBonus(j));
                GameState.priceRows[j][6] = Platform.billing.getPrice(j, "Cash");

                int ratio;
                if (j == 0) {
                    ratio = (int) (Platform.getPriceRatio(j) * 100.0F);
                } else {
                    ratio = (int) (Platform.getPriceRatio(j) * 100.0F);
                }

                ratios[j] = ratio;
                GameState.priceRows[j][7] = "-1";
                GameState.priceRows[j][8] = "-1";
            }

            // Must run before the loop below. It counts the usable rows and nulls the blank ones.
            validatePrices();

            long time = 20L;
            int discount = 0;

            if (time != -1L) {
                for (int l = 0; l < GameState.priceRows.length; ++l) {
                    int price = (int) Platform.getPriceAtIndex(time, l, "Cash");
                    GameState.priceRows[l][9] = l != 0 && discount > 0
                            ? GameState.formatText(2683, GameState.formatCount(discount, false))
                            : "";
                    // Column 1 holds the price that getPriceAtIndex gives for this row at time 20.
                    GameState.priceRows[l][1] = String.valueOf(price);
                    ++i;
                }
            }
        }
    }

    /**
     * Drives scene 100, the scrolling text that showPriceDialog lays out. It returns false when
     * the scene is hidden, so callers can treat the frame as unhandled, and true otherwise.
     */
    static boolean updateGuiButtons() {
        if (!SceneHelper.isVisible(100)) {
            return false;
        } else {
            // Element 11 shows once the text has scrolled from its start (clipX not 0). Element 12
            // shows until clipX reaches the scrollLimit set by showPriceDialog, and only while
            // scrollStep is not -1.
            SceneEngine.setVisible(100, 11, SceneEngine.clipX != 0);
            SceneEngine.setVisible(100, 12, SceneEngine.clipX != SceneEngine.scrollLimit && GameState.scrollStep != -1);
            if (!Platform.hasKey(19)) {
                BattleScreen.isPending();
                if (!GameState.inputIdle) {
                    GameState.inputIdle = true;
                }
            } else {
                // Only option 4 reacts. It closes the scene like the back key does in
                // handleUserInput, then resets list scrolling and focus and drops queued keys.
                switch (MenuScreen.getPendingSelection(100)) {
                    case 4:
                        SceneHelper.hide(100);
                        SoundPlayer.playSound(89);
                        if (GameState.pendingSwap) {
                            GameState.pendingSwap = false;
                            GameState.openPopup(GameState.swapA, GameState.swapB);
                        }

                        ShopMenu.initShopIap();
                        GameState.scrolling = false;
                        SceneEngine.focusIndex2 = 0;
                        GameState.listOffset = 0;
                        Platform.clearKeys();
                        // Fewer than four text entries count as a short list, and a short list
                        // forces listMode 1.
                        GameState.shortList = SceneEngine.textCount < 4;
                        if (GameState.shortList) {
                            GameState.listMode = 1;
                        }
                }
            }

            return true;
        }
    }

    /**
     * A long packs four 16-bit fields: bits 0-15 (getLowWord), 16-31 (getMidWord), 32-47 (this
     * one) and 48-63 (getTopWord). For 0x0004000300020001 these return 1, 2, 3 and 4. The mask
     * keeps results in 0..65535 even though >> copies the sign bit.
     */
    public static final int getHighWord(long[] values, int index) {
        return (int) (values[index] >> 32 & 65535L);
    }

    /**
     * Empties the square of tiles the unit covers, stat 1 tiles on a side, starting at its col and
     * row. Rows step in direction 2 and tiles within a row in direction 3, the same square
     * placeSprite fills. Every step must stay on the map, because the cell is not checked for
     * null.
     */
    public static void clearSprite(BattleUnit unit) {
        int len = unit.getStat(1);
        int x = unit.col;
        int y = unit.row;
        Tile rowTile = GameHelper.getTile(x, y);

        for (int i = 0; i < len; ++i) {

            Tile cell = rowTile;

            for (int j = 0; j < len; ++j) {
                cell.tileGroup = null;
                cell = GameState.stepTile(cell, 3);
            }

            rowTile = GameState.stepTile(rowTile, 2);
        }
    }

    /**
     * Acts on a pending transition code of -6 by running the back action for the current state.
     * The code is reset to -1 only on paths that reach the end. States 1, 2, 3, 11, 16, 39, 42 and
     * 46, state 6, and any blocked or popup case return early and leave -6 set, so it is tried
     * again on the next phase-2 frame.
     */
    static void checkAutoReturn() {
        if (GameState.transitionCode != -6) {
            return;
        }

        if (!GameState.suppressUi && !SceneHelper.isVisible(109) && !GameMenuScreen.isFusionOpen() && !MissionMenu.isModeThree()
                && GameState.launchTimer <= 0 && !GameState.launchPending) {
            if (GameState.hasPopup()) {
                return;
            }

            switch (GameState.state) {
                case 1:
                case 2:
                case 3:
                case 11:
                case 16:
                case 39:
                case 42:
                case 46:
                    return;
                // State 6 goes back but keeps the code. States 7 and 8 go back and clear it.
                case 6:
                    SoundPlayer.playSound(90);
                    MenuController.goBack();
                    return;
                case 7:
                case 8:
                    SoundPlayer.playSound(90);
                    MenuController.goBack();
                    break;
                case 10:
                    BattleLogic.cancelAllUnitsAndBack();
            }

            GameState.transitionCode = -1;
        }
    }

    /**
     * Fills GameState.tileMap from a level buffer. A varint count comes first. Each tile then has
     * a terrain varint, a tile-id varint, one short that is skipped, and a byte count of
     * flag/value pairs (byte, short), where a value of 1 sets the flag. Sprite ids come from
     * GameState.nextId rather than the data.
     */
    public static final void loadLevelData(byte[] data) {
        SaveData.loadFromBytes(data);
        try {
            int tiles = SaveData.readVarInt();
            GameState.tileMap = new Tile[tiles];
            for (int i = 0; i < tiles; i++) {
                int terrain = SaveData.readVarInt();
                byte spriteId = GameState.nextId();
                int tileId = SaveData.readVarInt();
                SaveData.readShort();

                Tile tile = new Tile();
                tile.setSpriteId(spriteId);
                tile.setTileId(tileId);
                tile.setTerrain(terrain);

                int flags = SaveData.readUnsignedByte();
                for (int j = 0; j < flags; j++) {
                    int flag = SaveData.readUnsignedByte();
                    int value = SaveData.readShort();
                    tile.setFlag(flag, value == 1);
                }

                GameState.tileMap[i] = tile;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        SaveData.clearBuffer();
    }

    /**
     * Key handling while the unit menu's tab row has focus (scrollActive). Keys 2 and 14 open the
     * current list, keys 3/10 and 4/12 move between tabs 5 and 7. handleSelectionEvent runs only
     * when scrollActive is false, and this method does not change it, so at most one of the two
     * reads the key in a frame.
     */
    static void handleScrollInput() {
        if (GameState.scrollActive && !GameState.hasPopup()) {
            int key = Platform.getKey();
            if (key != -1) {
                switch (key) {
                    case 2:
                    case 14:
                        if (!GameState.inSecondaryMenu) {
                            // Opens the list only if it has entries. Elements 27 and 26 then show
                            // the more-below state when there are more entries than gridRows.
                            if (SceneEngine.textCount > 0) {
                                SoundPlayer.playSound(90);
                                GameState.selectionConfirmed = false;
                                BattleScreen.resetTurn();
                                MenuController.setPage(GameState.inSecondaryMenu ? 35 : 33, GameState.menuIndex);
                                if (SceneEngine.textCount > SceneEngine.gridRows) {
                                    SceneEngine.setVisible(33, 27, true);
                                    SceneEngine.setVisible(33, 26, false);
                                }
                            }
                        } else if (GameState.fusionUnits.size() > 0) {
                            if (SceneEngine.textCount > SceneEngine.gridRows) {
                                SceneEngine.setVisible(35, 52, false);
                                SceneEngine.setVisible(35, 53, true);
                            }

                            SoundPlayer.playSound(90);
                            BattleScreen.resetTurn();
                            GameMenuScreen.openFusion(GameState.selectedUnit);
                            SceneEngine.lastFlag = false;
                        }
                        break;
                    case 3:
                    case 10:
                        // Tab 5 is the floor. Pressing left there still re-selects the page but
                        // leaves menuIndex alone.
                        if (GameState.menuIndex > 5) {
                            --GameState.menuIndex;
                            SceneEngine.setVisible(33, 27, false);
                            SceneEngine.setVisible(33, 26, false);
                        }

                        MenuController.setPage(GameState.inSecondaryMenu ? 35 : 33, GameState.menuIndex);
                        break;
                    case 4:
                    case 12:
                        if (GameState.menuIndex < 7) {
                            ++GameState.menuIndex;
                            SceneEngine.setVisible(33, 27, false);
                            SceneEngine.setVisible(33, 26, false);
                        }

                        // States 32 and 33 stop at tab 6.
                        if ((GameState.state == 32 || GameState.state == 33) && GameState.menuIndex >= 6) {
                            GameState.menuIndex = 6;
                        }

                        // Tab 7 needs a level count of at least 8. For example, with 5 levels,
                        // pressing right on tab 6 reaches 7, is set back to 6, plays sound 95 and
                        // shows text 336 filled with 8.
                        if (GameState.menuIndex == 7 && GameActions.getLevelCount() < 8) {
                            GameState.menuIndex = 6;
                            SoundPlayer.playSound(95);
                            GameState.showMessage(GameState.formatText(336, String.valueOf(8)));
                            return;
                        }

                        MenuController.setPage(GameState.inSecondaryMenu ? 35 : 33, GameState.menuIndex);
                }
            }
        }
    }

    public static boolean isBlockTwo(BattleUnit un) {
        return un.kind == 1 && un.getStat(3) == 2;
    }

    /**
     * Records the provider code as the IAP flow type. Providers 2, 3, 4, 5, 6, 10, 11 and 13 open
     * a type-8 popup and return true; any other provider returns false.
     */
    static final boolean prepareIapFlow() {
        boolean special = false;
        GameState.iapFlowType = Platform.getProviderCode();
        Platform.log(new StringBuffer().append("m_nIAPSpecialFlow => ").append(GameState.iapFlowType).toString());
        switch (GameState.iapFlowType) {
            case 2:
            case 4:
            case 5:
                special = true;
                GameState.openPopup(8, 85);
                break;
            case 3:
                special = true;
                GameState.openPopup(8, 104);
                break;
            case 6:
            case 10:
            case 11:
            case 13:
                special = true;
                // These providers share scene 104 with provider 3 but hide its element 3 first.
                SceneEngine.setVisible(104, 3, false);
                GameState.openPopup(8, 104);
                break;
            default:
                break;
        }

        return special;
    }

    /**
     * Bit 0 of smsSlot, which validatePrices sets while the provider key is "sms_2d"; nothing in
     * this class clears it.
     */
    public static boolean isSmsReady() {
        return GameHelper.readBit(GameState.smsSlot, 0);
    }

    /**
     * screenIds and screenValues are parallel arrays. Only the first matching screen id is
     * updated, and an id not in the list changes nothing.
     */
    static void setSlotValue(int value, int slot) {
        for (int i = 0; i < GameState.screenIds.length; ++i) {
            if (value == GameState.screenIds[i]) {
                GameState.screenValues[i] = slot;
                break;
            }
        }
    }

    /**
     * Always false, so isConnectionOn is false, firstFrameSkip is set and onUiEvent always shows
     * the extra button.
     */
    public static boolean isDebugMode() {
        return false;
    }

    public static boolean isBlockNine(BattleUnit un) {
        return un.kind == 9;
    }

    /**
     * Returns column 4 of the first non-null price row whose column 4 is not empty. Null rows,
     * left by validatePrices, are skipped. The result is "" when priceRows is null or no row has a
     * key.
     */
    static String getProviderKey() {
        String val = "";
        if (GameState.priceRows != null) {
            for (int i = 0; i < GameState.priceRows.length && "".equals(val); ++i) {
                if (GameState.priceRows[i] != null) {
                    val = GameState.priceRows[i][4];
                }
            }
        }
        return val;
    }

    public static boolean isBlockEight(BattleUnit un) {
        return un.kind == 8;
    }

    /**
     * Empty-stack pops are ignored. The freed entry is set back to -1 so that showSlotLabels shows
     * "-" there.
     */
    static void popSlot() {
        if (GameState.slotDepth > 0) {
            GameState.slotValues[--GameState.slotDepth] = -1;
        }

    }

    /**
     * Acts only when mission timer 18 has run out: it starts sound timer 6 with 14 and re-arms
     * timer 18 with 30000.
     */
    static void scheduleRetry() {
        if (MissionMenu.isReady(18)) {
            SoundPlayer.startTimer(6, 14);
            MissionMenu.startTimer(18, 30000L);
        }
    }

    /**
     * Sweeps the map in 8-tile steps and marks each free block with applyToTiles, numbering them
     * from 1. Columns run 8, 16, ... up to tileCountX-8. Row starts alternate between 1 and 5 from
     * one column to the next, then step by 8 up to tileCountY-8. With a 32-by-24 map, the columns
     * are 8, 16 and 24, and their rows are 1 and 9, then 5 and 13, then 1 and 9.
     */
    public static void placeAllTiles() {
        // size in tiles of the map just loaded
        GameState.tileCountX = GameState.mapWidth;
        GameState.tileCountY = GameState.mapHeight;
        int corr = 1;
        int isOddCounter = 1;
        int offset = 8;

        while (true) {
            // The outer while(true) runs once: this loop covers all columns, and the return
            // follows it.
            while (offset <= GameState.tileCountX - 8) {
                int isOddCounterInner = isOddCounter == 1 ? 1 : 5;

                while (isOddCounterInner <= GameState.tileCountY - 8) {
                    // The free test is made at the block's inner point (offset+7, row+3). A failed
                    // test sets the row to tileCountY-8, so the +8 below ends that column.
                    if (!isAreaFree(offset + 7, isOddCounterInner + 3)) {
                        isOddCounterInner = GameState.tileCountY - 8;
                    } else {
                        Tile tile = GameHelper.getTile(offset, isOddCounterInner);
                        if (tile != null) {
                            applyToTiles(tile.copy(), corr++);
                        }
                    }

                    isOddCounterInner += 8;
                }

                offset += 8;
                // Flips between 1 and -1 so that the next column starts its rows at 5 instead of
                // 1.
                isOddCounter *= -1;
            }

            return;
        }
    }

    /**
     * Labels keypad scene 53: digits 0-9 on elements 37 to 46, "C" on element 48 and a fixed
     * string on element 47.
     */
    static void setupKeypadLabels() {
        for (int i = 0; i < 10; i++) {
            SceneEngine.setText(53, 37 + i, String.valueOf(i));
        }
        SceneEngine.setText(53, 48, "C");
        SceneEngine.setText(53, 47, "\u00e2?\ufffd");
    }

    public static boolean isConnectionOn() {
        boolean result;
        try {
            // isDebugMode is false, so the && stops before the property is read. The catch covers
            // a missing property when debug is on.
            result = isDebugMode() && Platform.getProperty("conectivity").equals("on");
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    public static final int getTopWord(long[] value, int slot) {
        return (int) (value[slot] >> 48 & 65535L);
    }

    /**
     * Repeats the expandCell walk, eight tiles around the cell, but applies the negated stat-38
     * amount, and it leaves the cell itself untouched. Each unit is counted once through the
     * shared scanList.
     */
    public static void clearNeighbors(Tile cell) {
        GameHelper.getDirectionOffset(cell.getX() + 2, 3, GameState.offsetBuf);
        int cx = cell.getX() + 2 + GameState.offsetBuf[0];
        int cy = cell.getY() + GameState.offsetBuf[1];

        BattleUnit item = GameHelper.findItem(8, 37, 0, true);
        GameState.scanList.removeAllElements();
        int count = 0;

        for (int y = 3; y >= 0; y--) {

            for (int x = 1; x < 3; x++) {
                Tile currentTile = GameHelper.getTile(cx, cy);
                if (currentTile != null && currentTile.tileGroup != null && currentTile.tileGroup.canBeAttacked()) {
                    if (!GameState.containsUnit(GameState.scanList, currentTile.tileGroup, 4)) {
                        currentTile.tileGroup.applyDamage(-item.getStat(38));
                        GameState.scanList.addElement(currentTile.tileGroup);
                    }
                }
                if (x < 2) {
                    GameHelper.getDirectionOffset(cx, y, GameState.offsetBuf);
                    cx += GameState.offsetBuf[0];
                    cy += GameState.offsetBuf[1];
                }
            }
            if (y > 0) {
                GameHelper.getDirectionOffset(cx, y - 1, GameState.offsetBuf);
                cx += GameState.offsetBuf[0];
                cy += GameState.offsetBuf[1];
                GameHelper.getTile(cx, cy);
            }
        }
    }

    /**
     * The order matters. computeGridSizes needs sprite 17 and the tile counts set by
     * placeAllTiles, and it must run before drawAllSprites converts grid positions to pixels; the
     * event queue, new-game and menu set-up follow.
     */
    static void refreshAllModules() {
        computeGridSizes();
        drawAllSprites();
        BattleScreen.initEventQueue();
        GameActions.initNewGame();
        MenuController.initMenus();
        BattleScreen.resetOffsets();
        MissionMenu.createSlotWidgets();
    }

    /**
     * Phase 2 updates input and state, phase 3 draws, and phase 1 clears the touch, hold and
     * scroll state for the next frame.
     */
    public static final void onPhaseEvent(int phase) {
        if (phase == 2) {
            ShopMenu.advanceCounter(GameState.frameDelta);
            GameState.scrollPos = false;
            GameState.menuOffset = 0;
            GameState.resetCounters();
            MissionMenu.setFlags(true);
            GameState.repeatKey = -1;
            // Back-key handling and the auto return run only when no blocking scene is open, and
            // the auto return also needs suppressUi to be off.
            if (!SceneHelper.isBlocking()) {
                handleUserInput();
                if (!GameState.suppressUi) {
                    checkAutoReturn();
                }
            }

            if (isIapSupported()) {
                if (isIapEnabled() && Platform.billing != null) {
                }
            }

            GameState.updateFrame();
            // Each frame, any of these screens enters the menu (the hire shop open too), unless
            // mode three is active.
            if ((GameState.battleActive || GameState.suppressUi
                            || GameState.state == 2 && GameState.restoringGame
                            || GameState.state == 22 || GameState.state == 41 || GameState.state == 10
                            || GameState.state == 8 || GameState.state == 9 || GameState.state == 6
                            || GameState.state == 7 || GameState.state == 24 || GameState.state == 21
                            || GameState.state == 16 || GameState.state == 35 || GameState.state == 36
                            || GameState.state == 23 || GameState.state == 38 || GameState.state == 43 || GameState.state == 11 || GameState.state == 31
                            || GameState.state == 15 || GameState.state == 20 || GameState.state == 25 || GameState.state == 27 || GameState.state == 30 || GameState.state == 45
                            || GameState.state == 32 || GameState.state == 33)
                    && !MissionMenu.isModeThree()) {
                // enterMenu is called on every phase-2 frame while one of these holds, so it must
                // be safe to repeat.
                GameState.enterMenu();
            }

            // Clears the interrupt, pause and launch-pending flags once the IGP is no longer
            // active.
            if (!GameState.igpActive && GameState.interrupted) {
                Platform.log(new StringBuffer().append("Reset interrupt flags (m_nIGPLaunchTimer = ").append(GameState.launchTimer).append(")").toString());
                GameState.interrupted = false;
                GameState.paused = false;
                GameState.launchPending = false;
            }
        } else if (phase == 3) {
            ++GameState.frameCount;
            // frameCount is incremented first, so the intro request covers frames 1 to 5 of state
            // 3, when the pending target is 15.
            if (GameState.frameCount < 6 && GameState.pendingTarget == 15 && GameState.state == 3) {
                MenuController.showIntro();
            }

            // The first frame draws only the intro (when ready and outside states 43 and 16).
            // Later frames draw the HUD in the listed states.
            if (GameState.firstFrame) {
                if (MissionMenu.checkReady() && GameState.state != 43 && GameState.state != 16) {
                    SceneHelper.drawIntro(Platform.canvas);
                }
                GameState.firstFrame = false;
            } else if ((GameState.state == 6 || GameState.state == 21 || GameState.state == 26
                    || GameState.state == 30 || GameState.state == 45 || GameState.state == 28
                    || GameState.state == 7 || GameState.state == 24 || GameState.state == 27
                    || GameState.state == 32 || GameState.state == 33 || GameState.state == 22
                    || GameState.state == 41 || GameState.state == 31) && MissionMenu.checkReady()) {
                SceneHelper.drawHud(Platform.canvas);
            }

            // Slots are refreshed in two passes around drawAll, with false before and true after;
            // the first pass is skipped in states 22 and 41.
            if (GameState.state != 22 && GameState.state != 41) {
                BuildController.refreshSlots(false);
            }

            SceneHelper.drawAll(Platform.canvas, true);
            BuildController.refreshSlots(true);
            MenuController.drawMenus();
            if (GameState.state == 10 && !SceneHelper.isVisible(101)) {
                MenuController.drawRetreatButton();
            }

            // Frames of sprite 160 are drawn at y 234. Frame 24 at x 160 appears in states 6, 7,
            // 21, and 11 with a popup, frame 23 in state 11 without one, and frame 28 at x 105 in
            // state 6.
            if (GameState.state == 6 && !GameState.suppressUi) {
                GameState.spriteTable[160].paintFrame(Platform.canvas, 24, 160, 234, 0);
                GameState.spriteTable[160].paintFrame(Platform.canvas, 28, 105, 234, 0);
            }

            if (GameState.state == 11) {
                if (GameState.hasPopup()) {
                    GameState.spriteTable[160].paintFrame(Platform.canvas, 24, 160, 234, 0);
                } else {
                    GameState.spriteTable[160].paintFrame(Platform.canvas, 23, 160, 234, 0);
                }
            }

            if (GameState.state == 21 || GameState.state == 7) {
                GameState.spriteTable[160].paintFrame(Platform.canvas, 24, 160, 234, 0);
            }

            if (GameState.overlaySceneId != -1 && SceneHelper.isVisible(GameState.overlaySceneId)) {
                SceneEngine.drawScene(Platform.canvas, GameState.overlaySceneId, 0, 0);
            }

            // Counts state-6 frames up to 1 and stops there.
            if (GameState.battleFrames < 1 && GameState.state == 6) {
                ++GameState.battleFrames;
            }
        } else if (phase == 1) {
            GameState.touchedScene = -1;
            GameState.touchedItem = -1;
            GameState.heldScene = -1;
            GameState.heldItem = -1;
            GameState.dragStarted = false;
            GameState.keyHandled = false;
            GameState.listChanged = false;
            GameState.scrolling = false;
            // Cleared on every phase 1; initIapValues sets it again.
            GameState.iapInitialized = false;
        }

    }

    /**
     * Advances the sprite of every unit in unitList and then every unit in activeUnits.
     */
    public static final void updateAllItems() {
        for (int i = 0; i < GameState.unitList.size(); i++) {
            BattleUnit bun = (BattleUnit) GameState.unitList.elementAt(i);
            bun.updateSprite();
        }

        for (int j = 0; j < GameState.activeUnits.size(); j++) {
            BattleUnit aun = (BattleUnit) GameState.activeUnits.elementAt(j);
            aun.updateSprite();
        }

    }

    /**
     * Sets the unit's pixel position from its grid cell and writes it into the stat-1-sided square
     * of tiles that clearSprite empties. An occupant whose stat 37 is 68 is added to
     * displacedUnits before being overwritten, once for each covered tile it held. Every active
     * unit's move is cancelled afterwards, because the occupied tiles have changed.
     */
    public static void placeSprite(BattleUnit unit) {
        unit.posX = GameHelper.gridToPixelX(unit.col, unit.row);
        unit.posY = GameHelper.gridToPixelY(unit.col, unit.row);

        int len = unit.getStat(1);
        int x = unit.col;
        int y = unit.row;

        Tile cell = GameHelper.getTile(x, y);
        for (int i = 0; i < len; ++i, cell = GameState.stepTile(cell, 2)) {
            Tile rowCell = cell;
            for (int j = 0; j < len; j++, rowCell = GameState.stepTile(rowCell, 3)) {
                if (rowCell.tileGroup != null && rowCell.tileGroup.getStat(37) == 68) {
                    GameState.displacedUnits.addElement(rowCell.tileGroup);
                }

                rowCell.tileGroup = unit;
            }
        }

        for (int i = 0; i < GameState.activeUnits.size(); i++) {
            ((BattleUnit) GameState.activeUnits.elementAt(i)).cancelMove();
        }

        SoundPlayer.applyUnitTiles(unit);
    }

    /**
     * Event 0 sets up play after a load. Event 2 returns to screen 6, or to 46 when menu 70 was
     * open.
     */
    public static final void onUiEvent(int event) {
        switch (event) {
            case 0:
                // Sprites 107 and 108 from start-up step 3 are released, with a state reset after
                // each, and left null so this runs once.
                if (GameState.spriteTable[107] != null) {
                    GameState.spriteTable[107].release();
                    GameState.spriteTable[107] = null;
                    Platform.resetState();
                }

                if (GameState.spriteTable[108] != null) {
                    GameState.spriteTable[108].release();
                    GameState.spriteTable[108] = null;
                    Platform.resetState();
                }

                GameState.setInputLocked(true);
                GameState.battleActive = true;
                GameState.savedSubMenu = GameState.subMenu;
                // After state 2 the whole map is rebuilt. Scroll speed is 51 in mode two and 100
                // otherwise, and the unit of kind 37 is centered on and, when ready, becomes the
                // focus unit.
                if (GameState.lastState == 2) {
                    GameState.scrollSpeed = MissionMenu.isModeTwo() ? 51 : 100;
                    refreshAllModules();
                    BattleUnit unit = GameState.findUnitByKind(37);
                    if (!GameState.suppressUi) {
                        BattleScreen.centerOn(unit, true);
                    }

                    if (MissionMenu.checkReady() && GameState.focusUnit == null) {
                        GameState.focusUnit = unit;
                    }

                    if (MissionMenu.isModeTwo()) {
                        GameState.focusX = unit.posX;
                        GameState.focusY = unit.posY;
                    }

                    updateAllItems();
                    GameState.clearTempState();
                }

                if (MissionMenu.checkReady() && GameState.hasPending) {
                    GameActions.resumeGame();
                }

                // Items 45 and 44 receive their stockpile bonus each time this event runs.
                BuildController.addItemCount(45, BuildController.getStockpileBonus(45));
                BuildController.addItemCount(44, BuildController.getStockpileBonus(44));
                GameActions.cancelAllUnits();
                if (!GameState.introShown) {
                    GameState.introShown = true;
                    if (!GameState.suppressUi) {

                    }
                }

                scheduleTimers();
                if (MissionMenu.isModeOne()) {
                    MenuController.openMenuId(29);
                }

                if (MissionMenu.isModeTwo()) {
                    GameState.idleTicks = 0;
                }

                // With a pending game, flags are refreshed and the extra button is shown;
                // isDebugMode is false, so it is shown every time.
                if (GameState.hasPending) {
                    GameState.refreshFlags();
                    if (!isDebugMode()) {
                        showExtraButton();
                    }

                    SoundPlayer.buildCharMap();
                    BattleScreen.clearAllSlots();
                }
                break;
            case 2:
                MenuController.navigateTo(6);
                if (MenuController.isMenuOpen(70)) {
                    MenuController.clearMenu(70);
                    MenuController.navigateTo(46);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Cell size comes from frame 0 of sprite 17. The width is rounded up to even so that
     * halfCellWidth is exact, and the height is halved. For a 45-by-30 frame this gives 46, 15 and
     * 23. The map's pixel width uses tileCountY and its height tileCountX, so 32-by-24 tiles give
     * 1104 by 480.
     */
    public static void computeGridSizes() {
        int spriteIndex = 17;
        GameState.cellWidth = GameState.spriteTable[spriteIndex].getFrameWidth(0);
        GameState.cellHeight = GameState.spriteTable[spriteIndex].getFrameHeight(0) / 2;
        GameState.cellWidth += GameState.cellWidth % 2;
        GameState.halfCellWidth = GameState.cellWidth / 2;
        // the map code's names for the same step sizes
        GameState.tileWidth = GameState.cellWidth;
        GameState.tileHeight = GameState.cellHeight;

        GameState.mapPixelWidth = GameState.tileCountY * GameState.cellWidth;
        GameState.mapPixelHeight = GameState.tileCountX * GameState.cellHeight;
    }

    /**
     * True when the provider key from the price rows is "cc_2d".
     */
    final static boolean isCcMode() {
        String s = getProviderKey();
        return (s.equals("cc_2d") || s.equals("cc_2d"));
    }

    /**
     * True for stat 32 values 2-5, 14, 15, 19, 20, 26, 27, 30 and 31.
     */
    public static boolean isIapSupportedUnit(BattleUnit item) {
        switch (item.getStat(32)) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 14:
            case 15:
            case 19:
            case 20:
            case 26:
            case 27:
            case 30:
            case 31:
                return true;
            default:
                return false;
        }
    }

    /**
     * While the provider is cc or sms, bit 0 of the matching slot is set, and later calls see it
     * through isHttpMode or isSmsReady. priceCount then counts the rows whose column 0 is neither
     * " " nor "", and such blank rows are set to null. For column-0 values "1.99", " " and "", the
     * count is 1, and rows 1 and 2 become null.
     */
    static void validatePrices() {
        boolean enabled = isCcMode();
        if (enabled && !GameHelper.readBit(GameState.ccSlot, 0)) {
            GameHelper.setFlag(GameState.ccSlot, 0, true);
        }

        enabled = isSmsMode();
        if (enabled && !GameHelper.readBit(GameState.smsSlot, 0)) {
            GameHelper.setFlag(GameState.smsSlot, 0, true);
        }

        GameState.priceCount = 0;

        for (int i = 0; i < GameState.priceRows.length; ++i) {
            if (GameState.priceRows[i] != null
                    && !" ".equals(GameState.priceRows[i][0]) && !"".equals(GameState.priceRows[i][0])) {
                ++GameState.priceCount;
            }

            if (" ".equals(GameState.priceRows[i][0]) || "".equals(GameState.priceRows[i][0])) {
                GameState.priceRows[i] = null;
            }
        }
    }

    /**
     * Event 0 opens the unit menu on the right page, event 1 frees its lists, and event 2 handles
     * one frame of its input.
     */
    public static final void onMenuEvent(int event) {
        switch (event) {
            case 0:
                GameMenuScreen.prepare(5);
                // From state 6 the menu opens on page 5. Otherwise findSlotIndex maps the state to
                // page 5 (0), the main menu on page 6 (1) or fusion on page 7 (2); -1 keeps the
                // current page.
                if (GameState.lastState == 6) {
                    resetToMenu();
                    GameState.menuIndex = 5;
                } else {
                    switch (findSlotIndex(GameState.state)) {
                        case 0:
                            resetToMenu();
                            GameState.menuIndex = 5;
                            break;
                        case 1:
                            GameState.openMenu();
                            GameState.menuIndex = 6;
                            break;
                        case 2:
                            GameState.inSecondaryMenu = true;
                            GameState.menuIndex = 7;
                            GameMenuScreen.openFusion(GameState.selectedUnit);
                    }
                }

                BattleScreen.resetTurn();
                SceneEngine.setVisible(33, 27, false);
                SceneEngine.setVisible(33, 26, false);
                // Both indicators are hidden, then element 27 is shown again when there are more
                // entries than gridRows.
                if (SceneEngine.textCount > SceneEngine.gridRows) {
                    SceneEngine.setVisible(33, 27, true);
                    SceneEngine.setVisible(33, 26, false);
                }

                SceneEngine.lastFlag = false;
                break;
            case 1:
                SceneEngine.clearCurrent();
                // The lists are emptied and nulled, so the next open builds them again.
                if (GameState.itemList != null) {
                    GameState.itemList.removeAllElements();
                    GameState.itemList = null;
                }

                if (GameState.filterList != null) {
                    GameState.filterList.removeAllElements();
                    GameState.filterList = null;
                }

                if (GameState.shopItems != null) {
                    GameState.shopItems.removeAllElements();
                    GameState.shopItems = null;
                }
                break;
            case 2:
                handleScrollInput();
                handleSelectionEvent();
                GameMenuScreen.handleSubMenus();
                if (SceneEngine.gridSceneId != -1 && BattleScreen.isPending()) {
                }

                // && binds tighter than ||. A key-down always confirms, while a busy menu or key
                // 18 confirms only while scrollActive is off.
                if (SceneEngine.focusIndex != -1
                        && (Platform.isKeyDown() || (MenuController.isBusy() || Platform.hasKey(18)) && !GameState.scrollActive)) {
                    BattleUnit unit;
                    if (GameState.inSecondaryMenu) {
                        SoundPlayer.playSound(90);
                        GameState.fusionTarget = (BattleUnit) GameState.fusionUnits.elementAt(SceneEngine.focusIndex);
                        GameMenuScreen.showDetails(GameState.fusionTarget);
                    } else {
                        SceneEngine.seekRecord(33, 5);
                        if (SceneEngine.recordEnabled) {
                            unit = (BattleUnit) GameState.itemList.elementAt(SceneEngine.focusIndex);
                            // The item is assigned only if the unit has the level and the consume
                            // succeeds. The consume is told whether selectedUnit is a special
                            // variant.
                            if (ShopMenu.hasEnoughLevel(unit) && ShopMenu.tryConsume(unit, false, false,
                                    isSpecialVariant(GameState.selectedUnit))) {
                                BattleScreen.notifyItem(unit);
                                GameState.selectedUnit.assignCarried(unit);
                                GameState.autoAdvance = false;
                                MenuController.navigateTo(6);
                            }
                        }
                    }

                    // Focus is cleared whatever happened, so one press acts once.
                    SceneEngine.focusIndex = -1;
                    SceneEngine.focusIndex2 = -1;
                }
                break;
            default:
                break;
        }
    }

    public static final int getLowWord(long[] values, int index) {
        return (int) (values[index] & 65535L);
    }

    /**
     * Either a live IAP enable or the test flag from start-up counts as enabled.
     */
    static boolean isIapEnabled() {
        return GameState.iapEnabled || GameState.iapTestActive;
    }

    public static boolean isBlockSeven(BattleUnit un) {
        return un.kind == 7;
    }

    /**
     * Lays out the billing provider's text on scene 108 inside element 10 of scene 100, the box
     * that updateGuiButtons scrolls. Records 0 and 1 of scene 108 give the padding, the offset of
     * record 0 from record 1. The inner width is the box width less twice the x padding, and the
     * outer height is the text height plus twice the y padding.
     */
    static final void showPriceDialog() {

        GameState.setHint(100, 2);
        SceneEngine.clearCurrent();
        String key = Platform.billing.getProviderKey();
        String text[] = new String[1];
        text[0] = key;
        SceneEngine.seekRecord(108, 0);
        int posX = SceneEngine.posX;
        int posY = SceneEngine.posY;
        int height = (SceneEngine.textSprites[SceneEngine.spriteId].getHeight() + SceneEngine.textSprites[SceneEngine.spriteId].getWidth());
        SceneEngine.seekRecord(108, 1);
        int difPosX = posX - SceneEngine.posX;
        int difPosY = posY - SceneEngine.posY;
        SceneEngine.seekRecord(100, 10);
        int sceneHeight = SceneEngine.height;
        SceneEngine.setWidth(108, 0, (SceneEngine.width - (difPosX * 2)));
        SceneEngine.setWidth(108, 1, SceneEngine.width);
        int textHeight = BattleScreen.measureText(key, 108, 0);

        // scrollStep is set only when the text is taller than the box: five times the sum of the
        // text sprite's height and width. Otherwise it keeps its old value.
        if (textHeight > sceneHeight) {
            GameState.scrollStep = height * 5;
            SceneEngine.setHeight(108, 0, textHeight);
            SceneEngine.setHeight(108, 1, textHeight + (2 * difPosY));
        } else {
            SceneEngine.setHeight(108, 0, textHeight);
            SceneEngine.setHeight(108, 1, textHeight + (2 * difPosY));
        }

        SceneEngine.addClipRect(100, 10, 108, -1, 1, true, false);
        SceneEngine.addTable(0, 6, text);

        // For a text height of 200, a box of 120 and a y padding of 4, this gives -88;
        // updateGuiButtons compares clipX against it.
        SceneEngine.scrollLimit = (-(textHeight - sceneHeight)) - (difPosY * 2);
        SceneEngine.setVisible(100, 6, false);
        SceneEngine.setVisible(100, 7, false);
        SceneEngine.setVisible(100, 8, false);
        SceneEngine.setVisible(100, 9, false);
    }

    /**
     * Returns the value paired with the screen id, or -1 when the id is not listed.
     */
    static int findSlotIndex(int screen) {
        for (int i = 0; i < GameState.screenIds.length; ++i) {
            if (screen == GameState.screenIds[i]) {
                return GameState.screenValues[i];
            }
        }

        return -1;
    }

    /**
     * True when the provider key is "sms_2d".
     */
    final static boolean isSmsMode() {
        return getProviderKey().equals("sms_2d");
    }

    /**
     * Rebuilds unitTemplates from resource "/3". A varint count comes first. Each entry then has a
     * kind byte, col and row shorts, a name-id varint and a byte count of stat pairs (byte key,
     * short value). Each unit is built with col as its first constructor argument and row stored
     * in frame.
     */
    public static final void loadSpriteList() {
        Platform.loadResource("/3");
        byte[] data = Platform.readBytes(0);
        Platform.endLoad();
        SaveData.loadFromBytes(data);
        try {
            GameState.unitTemplates.removeAllElements();
            int total = SaveData.readVarInt();

            for (int i = 0; i < total; i++) {
                int kind = SaveData.readUnsignedByte();
                short col = SaveData.readShort();
                short row = SaveData.readShort();
                int nameId = SaveData.readVarInt();
                int frame = SaveData.readUnsignedByte();

                BattleUnit unit = new BattleUnit(col, 0, 0, kind);
                unit.nameId = nameId;
                unit.frame = row;

                // Every field of an entry is read before the col check, so a skipped entry still
                // keeps the reader aligned with the next one.
                for (int j = 0; j < frame; j++) {
                    int key = SaveData.readUnsignedByte();
                    int value = SaveData.readShort();
                    unit.setStat(key, value);
                }

                // Entries with col -1 are read but not kept.
                if (col != -1) {
                    GameState.unitTemplates.addElement(unit);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        SaveData.clearBuffer();
    }

    /**
     * Forwards to GameState.openScene with its last argument set to true.
     */
    static void openScene(int scene, int item, int arg1, int arg2) {
        GameState.openScene(scene, item, arg1, arg2, true);
    }

    /**
     * Starts music 2 and schedules event 20 with 160000 and 6, only during a battle.
     */
    static void scheduleTimers() {
        if (GameState.battleActive) {
            SoundPlayer.playMusic(2);
            GameState.scheduleEvent(20, 160000L, 6);
        }
    }

    /**
     * Pops the clip stack that saveClipState pushes. The depth is decremented first, and the clip
     * saved at the new depth, the most recent save, is applied. Calls must nest: after saving A
     * and then B, the first restore applies B and the second applies A.
     */
    public static void restoreClipState() {
        GameState.clipDepth--;
        if (GameState.clipDepth < 0) {
            try {
                throw new Exception("No free slots for clip");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Platform.setClip(Platform.canvas, GameState.clipX[GameState.clipDepth], GameState.clipY[GameState.clipDepth],
                GameState.clipW[GameState.clipDepth], GameState.clipH[GameState.clipDepth]);
    }

    /**
     * Sets element 5 of scene 87 to frame 8 and shows element 13.
     */
    static void showExtraButton() {
        SceneEngine.setFrame(87, 5, 8, false);
        SceneEngine.setVisible(87, 13, true);
    }

    /**
     * Runs every update tick. It restarts music 2 and re-arms timer 20 when timer 20 is ready
     * during a battle outside states 17, 30 and 45, and only if music 2 is not already playing.
     */
    static void refreshAmbientTimer() {
        if (GameState.battleActive && MissionMenu.isReady(20) && GameState.state != 30 && GameState.state != 45
                && GameState.state != 17 && !SoundPlayer.isPlaying(2)) {
            SoundPlayer.playMusic(2);
            MissionMenu.startTimer(20, 160000L);
        }
    }

    public static boolean isHttpMode() {
        return GameHelper.readBit(GameState.ccSlot, 0);
    }

    public static boolean isKindTwo(BattleUnit un) {
        return un.kind == 2;
    }

    /**
     * Clears every draw bit, then sets bit 8 for screens 1, 3, 9, 10, 18, 19 and 22. onTickEvent
     * event 3 draws the background image when bit 8 is set.
     */
    public static final void resetDrawFlags(int screen) {
        GameState.drawFlags = 0;
        switch (screen) {
            case 1:
            case 3:
            case 9:
            case 10:
            case 18:
            case 19:
            case 22:
                setFlags(8);
                break;
            default:
                break;
        }
    }

    /**
     * Clears bits 0-15 and ORs the word in. The word must be in 0..65535, because a negative int
     * widens to a long with its upper 48 bits set and the OR would set them in the other fields
     * too. Setting 7 on 0x...0001 gives 0x...0007.
     */
    public static final void setLowWord(long[] value, int slot, int word) {
        value[slot] &= -65536L;
        value[slot] |= (long) word;
    }

    /**
     * Pushes a keypad digit. Pushes beyond five entries are dropped.
     */
    static void pushSlot(int value) {
        if (GameState.slotDepth < 5) {
            GameState.slotValues[GameState.slotDepth++] = value;
        }
    }

    /**
     * Key handling inside the fusion list while the tab row does not have focus. Keys 1/8 open the
     * submenu at item 20 or confirm the choice, keys 2/14 close an open submenu, keys 5/11 hand
     * focus back to the tabs (ignored while focusIndex2 is set), and key 19 backs out through page
     * 54.
     */
    static void handleSelectionEvent() {
        if (!GameState.scrollActive && !GameState.hasPopup() && GameState.inSecondaryMenu) {
            int key = Platform.getKey();
            if (key != -1) {
                switch (key) {
                    case 1:
                    case 8:
                        Platform.clearKeys();
                        SceneEngine.seekRecord(35, 20);
                        // The submenu opens only if record 20 of scene 35 is enabled and the
                        // submenu is closed. Otherwise the press confirms: held state is released,
                        // fusion is reopened and scrollActive returns control to
                        // handleScrollInput.
                        if (SceneEngine.enabledFlag && !GameState.submenuOpen) {
                            SceneEngine.focusIndex2 = -1;
                            GameState.submenuOpen = true;
                            SoundPlayer.playSound(90);
                            SceneEngine.setVisible(35, 52, false);
                            SceneEngine.setVisible(35, 53, false);
                            MenuController.setItemPage(35, 20);
                        } else {
                            SoundPlayer.playSound(90);
                            GameState.submenuOpen = false;
                            GameState.selectionConfirmed = true;
                            SceneHelper.release(GameState.heldScene, GameState.heldItem);
                            GameMenuScreen.openFusion(GameState.selectedUnit);
                            GameState.scrollActive = true;
                            SceneEngine.lastFlag = true;
                            GameState.heldScene = -1;
                            GameState.heldItem = -1;
                            SceneEngine.setVisible(35, 52, false);
                            SceneEngine.setVisible(35, 53, false);
                        }
                        return;
                    case 2:
                    case 14:
                        SceneEngine.seekRecord(35, 20);
                        if (SceneEngine.enabledFlag && GameState.submenuOpen) {
                            GameState.submenuOpen = false;
                            SoundPlayer.playSound(90);
                            SceneHelper.release(GameState.heldScene, GameState.heldItem);
                            GameMenuScreen.openFusion(GameState.selectedUnit);
                            SceneEngine.lastFlag = false;
                            BattleScreen.resetTurn();
                            GameState.heldScene = -1;
                            GameState.heldItem = -1;
                            // The more-below indicator (53) comes back only when the list is
                            // longer than gridRows.
                            if (SceneEngine.textCount > SceneEngine.gridRows) {
                                SceneEngine.setVisible(35, 52, false);
                                SceneEngine.setVisible(35, 53, true);
                            }
                            Platform.clearKeys();
                        }
                        return;
                    case 5:
                    case 11:
                        if (SceneEngine.focusIndex2 != -1) {
                            return;
                        }
                        Platform.clearKeys();
                        GameState.scrollActive = true;
                        GameState.submenuOpen = false;
                        SceneHelper.release(GameState.heldScene, GameState.heldItem);
                        GameState.touchActive = true;
                        GameState.heldScene = -1;
                        GameState.heldItem = -1;
                        return;
                    case 19:
                        GameState.submenuOpen = false;
                        GameState.scrollActive = true;
                        SceneEngine.focusIndex2 = -1;
                        MenuController.setPage(35, 54);
                        SceneHelper.release(35, 54);
                        return;
                }
            }
            return;
        }
    }

    /**
     * Event 0 must come first, because it resets initStep and loadStep. Each event-2 call then
     * advances start-up, and event 3 draws the splash, sprite 155 at the center of the 320-by-240
     * view.
     */
    public static final void onLoadEvent(int event) {
        switch (event) {
            case 0:
                GameState.midletVersion = Platform.getProperty("MIDlet-Version");
                GameState.initStep = 0;
                Platform.frameLimit = 20;
                SoundPlayer.loadSettings();
                GameState.backgroundReady = false;
                Platform.loadResource("/4");
                SoundPlayer.loadSprite(SoundPlayer.parseGroupId("/4"), GameState.spriteTable, 155, 0, -1);
                Platform.endLoad();
                Platform.startLoading();
                GameState.loadStep = 0;
                MenuController.initLoading();
                break;
            case 2:
                switch (GameState.initStep) {
                    case 0:
                        // Timer 0 is armed at the start of loading, and steps 2 and 3 wait on it.
                        MissionMenu.startTimer(0, 3000L);
                        GameState.initStep++;
                        break;
                    case 1:
                        // While a resource load is running, the step is retried on the next call.
                        if (GameState.loading) {
                            break;
                        }
                        // One data step runs per call, and loadStep advances after it.
                        // loadFirstData's default case sets initStep to 2 once loadStep passes 9.
                        loadFirstData();
                        GameState.loadStep++;
                        break;
                    case 2:
                        if (MissionMenu.isReady(0)) {
                            // This is requested on every call once timer 0 is ready, for as long
                            // as initStep stays 2.
                            SoundPlayer.requestLoad(5);
                        }
                        break;
                    case 3:
                        if (MissionMenu.isReady(0)) {
                            GameState.showLoading(BuildController.getText(404), 4, true, true, 17);
                        }
                        break;
                }
                break;
            case 3:
                Platform.setBackgroundColor(169722);
                Platform.setViewport(0, 0, 320, 240);
                SceneHelper.drawSprite(Platform.canvas, 155, 0, 160, 120, 0);
                break;
            default:
                break;
        }

    }

    /**
     * ORs bits into drawFlags; they stay set until the next resetDrawFlags.
     */
    public static final void setFlags(int flags) {
        GameState.drawFlags |= flags;
    }

    /**
     * Reports a billing or network failure. A kind-0 popup is closed first. Codes -6 and -7 switch
     * IAP off, both the live and test flags, and hide the IAP items. Every other code opens popup
     * (3, 84) with error text 2411 for "http_2d" or 2571 for any other key.
     */
    final static void onNetworkError(int errorId) {
        if (GameState.hasPopup() && GameState.popupKind() == 0) {
            GameState.closePopup();
        }
        Platform.log(new StringBuffer().append("errorID =>").append(errorId).toString());

        switch (errorId) {
            case -7:
            case -6:
                // The same element gets text 2694 for -6 and 2557 for -7; -1 also sets 2694 after
                // its popup.
                SceneEngine.setTextId(61, 11, errorId == -6 ? 2694 : 2557);
                GameState.iapEnabled = false;
                GameState.iapTestActive = false;
                ShopMenu.hideIapItems();
                break;
            case -4:
                if (getProviderKey().equals("http_2d")) {
                    GameState.errorTextId = 2411;
                } else {
                    GameState.errorTextId = 2571;
                }
                GameState.openPopup(3, 84);
                break;
            case -1:
                if (getProviderKey().equals("http_2d")) {
                    GameState.errorTextId = 2411;
                } else {
                    GameState.errorTextId = 2571;
                }
                GameState.openPopup(3, 84);
                SceneEngine.setTextId(61, 11, 2694);
                break;
            default:
                if (getProviderKey().equals("http_2d")) {
                    GameState.errorTextId = 2411;
                } else {
                    GameState.errorTextId = 2571;
                }
                GameState.openPopup(3, 84);
                break;
        }

        // With no purchase pending, billing is reset and the purchase goes back to stage 6 with a
        // retry message, the same as closing a kind-2 popup.
        if (!Platform.billing.hasPendingPurchase()) {
            Platform.billing.resetBilling();
            Platform.billing.showRetry(GameState.retryMessages[GameState.retryIndex]);
            GameState.purchaseStage = 6;
        }
    }

    /**
     * Event 0 resets menuIndex. Event 2 advances the timers and game systems in a fixed order each
     * tick. Event 3 draws the background and the overlays.
     */
    public static final void onTickEvent(int event) {
        if (event == 0) {
            GameState.menuIndex = 0;
        }

        if (event == 2) {
            MenuController.updateMenus();
            GameState.elapsedTime += GameState.frameDelta;
            SceneHelper.update();
            BuildController.updateProduction();
            BuildController.updateQueue();
            SceneHelper.updateEffects();
            BuildController.updateResources();
            BuildController.updateEffects();
            MenuScreen.flushRecords();
            GameMenuScreen.updateFusion();
            if (isIapSupported()) {
                decrementTimer();
            }

            refreshAmbientTimer();
        } else if (event == 3) {
            // Bit 16 clears to black and resets the viewport to 320 by 240 before anything else is
            // drawn.
            if ((GameState.drawFlags & 16) != 0) {
                Platform.setBackgroundColor(0);
                Platform.setViewport(0, 0, 320, 240);
            }

            if (GameState.backgroundReady && (GameState.drawFlags & 8) != 0) {
                Platform.drawImage(Platform.canvas, GameState.backgroundImage, 0, 0, 20, false);
            }

            // The first overlay pass needs an active clip and is skipped in states 7, 22, 26, 41
            // and 45; the second pass runs every frame.
            if (SceneEngine.hasClip() && GameState.state != 45 && GameState.state != 26
                    && GameState.state != 7 && GameState.state != 22 && GameState.state != 41) {
                GameState.drawOverlay(Platform.canvas, false, false);
            }

            GameState.drawOverlay(Platform.canvas, false, true);
        }

    }

    public static final int getMidWord(long[] value, int slot) {
        return (int) (value[slot] >> 16 & 65535L);
    }

    /**
     * Places every unit on the map. Unless a saved game is being restored, each unit is reset and
     * chooses an action first, so a restore keeps its saved state. The second loop runs only after
     * the first has placed every unit on its tiles, and it applies the state of ranged units that
     * are neither traveling nor blocking an enemy.
     */
    public static final void drawAllSprites() {
        for (int i = 0; i < GameState.unitList.size(); i++) {
            BattleUnit un = (BattleUnit) GameState.unitList.elementAt(i);
            if (!GameState.restoringGame) {
                un.reset();
                un.decideAction();
            }
            placeSprite(un);
        }

        for (int j = 0; j < GameState.unitList.size(); j++) {
            BattleUnit u = (BattleUnit) GameState.unitList.elementAt(j);
            if (u.isRanged() && !u.isTraveling() && !u.isBlockingEnemy())
                BuildController.applyUnitState(u, false);
        }

        GameState.setFlags(3, true);
    }

    /**
     * Maps the price value less one onto texts 378 to 383, so a value of 3 gives 380. Any value
     * outside 1 to 6 gives null.
     */
    static String getPriceLabel(int index, String category) {
        if (Platform.getPriceValue(index, category) - 1 == 0) {
            return BuildController.getText(378);
        } else if (Platform.getPriceValue(index, category) - 1 == 1) {
            return BuildController.getText(379);
        } else if (Platform.getPriceValue(index, category) - 1 == 2) {
            return BuildController.getText(380);
        } else if (Platform.getPriceValue(index, category) - 1 == 3) {
            return BuildController.getText(381);
        } else if (Platform.getPriceValue(index, category) - 1 == 4) {
            return BuildController.getText(382);
        } else {
            return Platform.getPriceValue(index, category) - 1 == 5 ? BuildController.getText(383) : null;
        }
    }

    /**
     * Shows the five keypad entries on elements 8 to 12 of scene 53, with "-" for an empty entry
     * (-1).
     */
    static void showSlotLabels() {
        for (int i = 0; i < 5; ++i) {
            SceneEngine.setText(53, 8 + i, GameState.slotValues[i] >= 0
                    ? String.valueOf(GameState.slotValues[i])
                    : "-");
        }

    }

    /**
     * Walks four sides of nine tiles each, in directions 3, 2, 1 and 0. It starts one direction-3
     * step from (x+2, y) and turns from the last tile visited on each side. It returns false as
     * soon as a visited tile is off the map, and true after all 36 exist; it checks only that the
     * tiles exist, not what is on them.
     */
    public static boolean isAreaFree(int x, int y) {
        Tile start = GameHelper.getTile(x + 2, y);
        Tile cursor = GameState.stepTile(start, 3);
        Tile last = null;

        for (int y2 = 3; y2 >= 0; y2--) {
            for (int x2 = 1; x2 < 10; x2++) {
                last = cursor;
                if (last == null) {
                    return false;
                }

                if (cursor != null) {
                    cursor = GameState.stepTile(cursor, y2);
                }
            }

            // The tenth step of each side is discarded; the turn is taken from the ninth tile,
            // kept in last.
            if (y2 > 0 && last != null) {
                cursor = GameState.stepTile(last, y2 - 1);
            }
        }

        return true;
    }

    /**
     * Completes the purchase stored by requestPurchase, after the same two provider-mode guards.
     * With nothing stored (-1) it returns at once. The price is handed to billing and pendingPrice
     * is cleared, so a second confirm does nothing. The shop opens for non-cc providers, and cc
     * goes to screen 43.
     */
    final static void confirmPurchase() {

        if (!isCcMode() && isHttpMode()) {
            GameState.showDialog(21, BuildController.getText(2676), 2678, -1, true);
        } else if (!isSmsMode() && isSmsReady()) {
            GameState.showDialog(21, BuildController.getText(2697), 2678, -1, true);
        } else {
            if (GameState.pendingPrice == -1) {
                return;
            }

            Platform.billing.setPrice(GameState.pendingPrice, "Cash");
            GameState.pendingPrice = -1;
            if (!isCcMode()) {
                showShop();
            } else {
                MenuController.navigateTo(43);
            }
        }

    }

    /**
     * Pushes the current clip rectangle at clipDepth, then increments the depth. The stack holds
     * 15 entries, and every push must be matched by one restoreClipState.
     */
    public static void saveClipState() {
        if (GameState.clipDepth >= 15) {
            try {
                throw new Exception("No free slots for clip");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        GameState.clipX[GameState.clipDepth] = Platform.getClipX();
        GameState.clipY[GameState.clipDepth] = Platform.getClipY();
        GameState.clipW[GameState.clipDepth] = Platform.getClipW();
        GameState.clipH[GameState.clipDepth] = Platform.getClipH();
        GameState.clipDepth++;
    }

    /**
     * Always true, so every isIapSupported branch in this class runs.
     */
    final static boolean isIapSupported() {
        return true;
    }

    /**
     * Runs keypad scene 53, where the player enters a five-digit code. Event 0 opens it in keypad
     * mode. Event 2 handles keys in keypad mode or in the button column (27 to 30), and then the
     * touched item.
     */
    public static final void onIapEvent(int event) {
        int key;
        switch (event) {
            case 0:
                GameState.setInputLocked(false);
                clearSlots();
                showSlotLabels();
                SceneHelper.show(53);
                SceneEngine.setVisible(53, 50, false);
                // Item 29 is disabled when cc mode and the sms bit are both on. Otherwise it is
                // enabled only while a purchase is pending or in cc mode.
                if (isCcMode() && isSmsReady()) {
                    SceneEngine.setFlagJ(53, 29, false);
                } else {
                    SceneEngine.setFlagJ(53, 29, Platform.billing.hasPendingPurchase() || isCcMode());
                }

                SceneEngine.setFlagJ(53, 28, true);
                setupKeypadLabels();
                GameState.menuIndex = 14;
                GameState.keypadMode = true;
                break;
            case 2:
                // While a popup is open, the keypad takes no input.
                if (GameState.hasPopup()) {
                    break;
                }

                // After leaving keypad mode, the button page is re-selected once and queued keys
                // and touch are dropped.
                if (GameState.refreshKeypad && !GameState.keypadMode) {
                    MenuController.setItemPage(53, GameState.menuIndex);
                    GameState.refreshKeypad = false;
                    GameState.touchActive = false;
                    Platform.clearKeys();
                }

                key = Platform.getKey();
                if (key != -1) {
                    if (GameState.keypadMode) {
                        switch (key) {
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
                                // Keys 6 to 15 select items 14 to 23, the numbering the touch
                                // branch uses for digits 0 to 9: key 9 selects item 17, which
                                // pushes 3.
                                GameState.menuIndex = key - 6 + 14;
                                MenuController.setPage(53, GameState.menuIndex);
                                break;
                            case 17:
                                // Key 17 switches to the button column at item 27 and shows
                                // element 50; key 17 in button mode returns to the keypad and
                                // hides it.
                                GameState.keypadMode = false;
                                GameState.menuIndex = 27;
                                MenuController.setItemPage(53, GameState.menuIndex);
                                SceneEngine.setVisible(53, 50, true);
                                break;
                            case 61:
                                MenuController.setPage(53, 26);
                        }
                    } else {
                        switch (key) {
                            case 1:
                            case 8:
                                // The button column runs from item 27 to item 30; moves past
                                // either end are ignored.
                                if (GameState.menuIndex > 27) {
                                    --GameState.menuIndex;
                                    MenuController.setItemPage(53, GameState.menuIndex);
                                }
                                break;
                            case 2:
                            case 14:
                                if (GameState.menuIndex < 30) {
                                    ++GameState.menuIndex;
                                    MenuController.setItemPage(53, GameState.menuIndex);
                                }
                                break;
                            case 5:
                            case 11:
                                MenuController.setPage(53, GameState.menuIndex);
                                break;
                            case 17:
                                SceneEngine.setVisible(53, 50, false);
                                GameState.keypadMode = true;
                                SceneHelper.release(GameState.heldScene, GameState.heldItem);
                                GameState.heldScene = -1;
                                GameState.heldItem = -1;
                                GameState.menuIndex = -1;
                        }
                    }
                }

                if (GameState.touchedScene == 53 && GameState.touchActive) {
                    switch (GameState.touchedItem) {
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                        case 20:
                        case 21:
                        case 22:
                        case 23:
                            SoundPlayer.playSound(91);
                            // Item 14 pushes digit 0 and item 23 pushes 9.
                            pushSlot(GameState.touchedItem - 14);
                            showSlotLabels();
                            GameState.menuIndex = -1;
                            break;
                        case 26:
                            SoundPlayer.playSound(91);
                            // Delete on an empty stack shows text 2659 and drops the touch;
                            // otherwise it removes the last digit.
                            if (GameState.slotDepth == 0) {
                                GameState.showText(2659);
                                GameState.touchActive = false;
                            } else {
                                popSlot();
                                showSlotLabels();
                            }
                            break;
                        case 27:
                            SoundPlayer.playSound(91);
                            if (GameState.slotDepth == 0) {
                                GameState.showText(2659);
                            } else {
                                clearSlots();
                                showSlotLabels();
                            }
                            break;
                        case 28:
                            // Submitting needs all five digits, otherwise text 2660 is shown. A
                            // code billing accepts is credited through loadOfflineItems and
                            // cleared; a rejected code opens popup (4, 86).
                            if (GameState.slotDepth == 5) {
                                Platform.log(new StringBuffer().append("IAP_GetLastPricePointPurchased() =>").append(Platform.getLastPricePoint()).toString());
                                if (Platform.billing.isPurchased(GameState.getSlotKey(GameState.slotValues))) {
                                    SoundPlayer.playSound(90);
                                    loadOfflineItems();
                                    GameState.openPopup(2, 84);
                                    clearSlots();
                                    Platform.billing.clearPurchase();
                                } else {
                                    SoundPlayer.playSound(95);
                                    GameState.openPopup(4, 86);
                                }
                            } else {
                                SoundPlayer.playSound(95);
                                GameState.showText(2660);
                            }
                            break;
                        case 29:
                            SoundPlayer.playSound(90);
                            handleBilling();
                            break;
                        case 30:
                            SoundPlayer.playSound(90);
                            // Sets purchaseConfirmed before the confirmation dialog opens.
                            GameState.purchaseConfirmed = true;
                            GameState.showDialog(21, BuildController.getText(2685), 2166, 2686, true);
                            break;
                        case 33:
                            SoundPlayer.playSound(89);
                            clearSlots();
                            // Same exit as the back key in state 43: the code is cleared, then
                            // control returns to the game (6) when returnToGame is set, otherwise
                            // to the main menu.
                            if (!GameState.returnToGame) {
                                MenuController.showMenu(true, true);
                            } else {
                                GameState.returnToGame = false;
                                MenuController.navigateTo(6);
                            }

                            return;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }

    }

    /** Pops the clip that saveClipState pushed (the name other classes use). */
    public static void pushClip() {
        restoreClipState();
    }

    /** Selects tab sel among the tab buttons first..last of scene (see openScene). */
    static void startTransition(int sel, int scene, int first, int last) {
        openScene(sel, scene, first, last);
    }

    /**
     * Makes the same openScene call as startTransition.
     */
    static void highlightTab(int sel, int scene, int first, int last) {
        openScene(sel, scene, first, last);
    }

    /**
     * Forwards to isAreaFree, the 36-tile existence walk around (x, y).
     */
    public static boolean isInsideMap(int x, int y) {
        return isAreaFree(x, y);
    }

    /**
     * Same test as isBlockTwo: kind 1 with stat 3 equal to 2.
     */
    public static boolean isBlockTwoB(BattleUnit un) {
        return isBlockTwo(un);
    }

    /** A unit on the move is not standing on its tiles. */
    public static boolean isBusy(BattleUnit un) {
        return un.isTraveling();
    }

    /** Command units are drawn by SceneHelper.drawCommandPanel, above the other units. */
    public static boolean isCovered(BattleUnit un) {
        return GameState.commandUnits.indexOf(un) != -1;
    }

    /** Overlay units are drawn by SceneHelper.drawOverlays, after the other units. */
    public static boolean isBehind(BattleUnit un) {
        return GameState.overlayUnits.indexOf(un) != -1;
    }

    /** Page 5 of the unit list. */
    static void openEnhanceTab() {
        resetToMenu();
    }

    /** Hides the base HUD (top bar, side panels and menu bar) before a battle loads. */
    static void hideHud() {
        SceneHelper.hide(27);
        SceneHelper.hide(28);
        SceneHelper.hide(29);
        SceneHelper.hide(30);
        SceneHelper.hide(80);
    }

    /** Closes every GUI scene, list and popup before a new game is set up. */
    static void resetScene() {
        GameState.closePopup();
        SceneEngine.resetClip();
        SceneHelper.resetAllStates();
    }

    /**
     * Tests stat 6 through isSpecialVariant: true for 29, 31, 33 or 35.
     */
    public static boolean isBlockThirtyOne(BattleUnit un) {
        return isSpecialVariant(un);
    }

    /**
     * Forwards to ShopMenu.isSpecialItem.
     */
    static boolean isSpecialItem(BattleUnit def) {
        return ShopMenu.isSpecialItem(def);
    }

    /** What selling the unit pays back: half its price, rounded up. */
    static int getItemPrice(BattleUnit un) {
        return ShopMenu.getHalfPrice(un);
    }
}
