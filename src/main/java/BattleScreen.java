/**
 * Runs the army-setup screen that comes before a battle, along with helpers that share its
 * globals. These cover a ten-slot notification queue shown as labels, camera dragging and
 * clamping, focus movement and scrolling for lists and a four-per-block card grid, six formation
 * slots, a shop list of offers and stocked items, and ambient units that spawn and drift. Every
 * method is static and reads or writes GameState, SceneEngine and other screens' static fields, so
 * the order of calls within a frame matters. enterState takes a phase code: 0 prepares, 2 runs one
 * input frame, 3 draws, and 1 clears; pendingState then decides which input handler applies.
 */
public class BattleScreen {
    /**
     * Appends one notification to the parallel arrays in GameState. eventTop is the index of the
     * last filled slot and is -1 when the queue is empty. When every slot is taken the event is
     * dropped without notice. Each number is narrowed on storage: type and the four params to
     * byte, argument to short, so a param of 200 is stored as -56. Note the argument order: the
     * fifth argument is stored in eventParam4 and the sixth in eventParam2.
     */
    public static final void pushEvent(int type, int argument, String text, int param1, int param4, int param2,
            int param3) {
        // With the ten-slot arrays from initEventQueue, the guard admits a push while eventTop is
        // -1 to 8, so at most ten events wait, at indices 0 to 9.
        if (GameState.eventTop >= -1 && GameState.eventTop < GameState.eventTexts.length - 1) {
            GameState.eventTop++;
            GameState.eventTypes[GameState.eventTop] = (byte) type;
            GameState.eventArgs[GameState.eventTop] = (short) argument;
            GameState.eventTexts[GameState.eventTop] = text;
            GameState.eventParam1[GameState.eventTop] = (byte) param1;
            GameState.eventParam2[GameState.eventTop] = (byte) param2;
            GameState.eventParam3[GameState.eventTop] = (byte) param3;
            GameState.eventParam4[GameState.eventTop] = (byte) param4;
            // Only the push into an empty queue raises eventPending. handleBattleTick then calls
            // startEvents once to show this first event, and later pushes wait behind it until
            // popEvent shifts them forward.
            if (GameState.eventTop == 0) {
                GameState.eventPending = true;
            }
        }
    }

    /**
     * updateDrag keeps flickDistance as the largest camera distance from the drag anchor on either
     * axis, and resetDragState sets it to -1. So this is true once a drag has carried the camera
     * more than 10 units, and false between drags.
     */
    static boolean isFlickStrong() {
        return GameState.flickDistance > 10;
    }

    /**
     * Clamps the camera in a fixed order: first the lower bound of velX or velY whole cells, then
     * the upper bound of the map edge minus one screen, then 0. Because 0 is applied last, a map
     * narrower than the screen pins the camera at 0 instead of a negative value. Example: maxTileX
     * 40, cellWidth 16 and toScaled(320) of 320 give an upper x limit of 640 - 8 - 320 = 312.
     */
    static void clampPosition() {
        GameState.cameraX = Platform.maxInt(GameState.cameraX, GameState.velX * GameState.cellWidth);
        GameState.cameraX = Platform.minInt(GameState.cameraX,
                GameState.maxTileX * GameState.cellWidth - (GameState.cellWidth >> 1) - MenuController.toScaled(320));
        GameState.cameraX = Platform.maxInt(GameState.cameraX, 0);
        GameState.cameraY = Platform.maxInt(GameState.cameraY, GameState.velY * GameState.cellHeight);
        // The vertical upper limit subtracts a whole cell height, where the horizontal one above
        // subtracts only half a cell width.
        GameState.cameraY = Platform.minInt(GameState.cameraY,
                GameState.maxTileY * GameState.cellHeight - GameState.cellHeight - MenuController.toScaled(240));
        GameState.cameraY = Platform.maxInt(GameState.cameraY, 0);
    }

    /**
     * Normalises SceneEngine.clipX after a scroll step. Without wrapping, the clip is held between
     * scrollLimit (the lower bound) and 0, but only while screen 100 is done according to
     * isElementDone; otherwise it is left untouched. In wrap mode the offset is folded by
     * scrollSize instead.
     */
    static void updateScroll() {
        if (!SceneEngine.scrollWrap) {
            if (SceneHelper.isElementDone(100)) {
                SceneEngine.clipX = Platform.maxInt(SceneEngine.scrollLimit, SceneEngine.clipX);
                SceneEngine.clipX = Platform.minInt(0, SceneEngine.clipX);
            }
        } else {
            // Java's % keeps the sign of the left operand, so results lie strictly between
            // -scrollSize and scrollSize. With scrollSize 100, clipX -30 gives -130 % 100 = -30,
            // and clipX 250 gives 150 % 100 = 50.
            SceneEngine.clipX = (SceneEngine.clipX - SceneEngine.scrollSize) % SceneEngine.scrollSize;
        }
    }

    /**
     * Single entry point for the setup screen, chosen by a phase code. Phase 0 prepares the screen
     * on entry, 1 drops the battle item list and resets the clip, 2 runs one frame of input and
     * logic, and 3 paints. Phase 2 reads GameState.battleItems.length, so that array must be
     * non-null whenever phase 2 runs; phase 1 sets it to null.
     */
    public static final void enterState(int state) {
        switch (state) {
            case 0: {
                // Element slots 107 and 108 are disposed and cleared one at a time, with
                // releaseMemory called after each freed slot; a slot that is already null is
                // skipped.
                GameState.menuOpen = false;
                if (GameState.elementSlots[107] != null) {
                    GameState.elementSlots[107].dispose();
                    GameState.elementSlots[107] = null;
                    Platform.releaseMemory();
                }
                if (GameState.elementSlots[108] != null) {
                    GameState.elementSlots[108].dispose();
                    GameState.elementSlots[108] = null;
                    Platform.releaseMemory();
                }
                GameState.menuLocked = false;
                SceneHelper.hideOverlay();
                // Screens 38 and 39 both get status 16. Later, phase 2 reads button choices from
                // screen 38 and slot taps from screen 39 through getPendingSelection, and
                // highlightSlot sets the frames of screen 39.
                GameState.setStatus(38, 16);
                GameState.setStatus(39, 16);
                // State 41 is the menu that confirm option 1 below opens. Returning from it skips
                // asset 5 and keeps the current army, refreshing only the battle menu. Any other
                // previous state rebuilds the whole setup in the else branch.
                if (GameState.lastState != 41) {
                    SoundPlayer.requestAsset(5);
                }
                GameState.holdActive = false;
                if (GameState.holdActive) {
                    MissionMenu.paintScreen(22);
                }
                // Retreat and auto-battle are switched off on every entry, whatever the previous
                // state was.
                BattleLogic.setRetreating(false);
                BattleLogic.setAutoBattle(false);
                if (GameState.lastState == 41) {
                    BattleLogic.updateBattleMenu();
                } else {
                    // Fresh setup: the offer selection, cursor position and pending counts are
                    // cleared and all units are cancelled. Then element 0 or 1 of screen 36 is
                    // shown to match gameMode, the battle area and battle state are reset, and the
                    // default offer picture is shown.
                    GameState.menuState = 1;
                    GameState.selectedItem = null;
                    GameState.selectedSlot = 0;
                    GameState.cursorRow = 0;
                    GameState.cursorColumn = 0;
                    GameState.selectedFlag = false;
                    GameActions.cancelAllUnits();
                    GameState.pendingFlag = false;
                    GameState.pendingCount = 0;
                    GameState.selectedCount = 0;
                    boolean firstMode = GameState.gameMode == 0;
                    SceneEngine.setElementVisible(36, 0, firstMode);
                    SceneEngine.setElementVisible(36, 1, !firstMode);
                    BattleLogic.initBattleArea();
                    GameState.resetBattleState();
                    // A null offer makes setTileGroup show the default picture and text on screen
                    // 113 (sprite 11, frame 33, text 2085).
                    setTileGroup(null);
                    // Element 31 of screen 38 is visible only in mission type 3.
                    SceneEngine.setElementVisible(38, 31, GameState.missionType == 3);
                    // Coming from the loading screen (state 2), the opposing units get the
                    // freshly loaded sprites and start this setup at their home points.
                    if (GameState.lastState == 2) {
                        int i = 0;
                        while (i < GameState.enemyUnits.size()) {
                            BattleUnit enemy = (BattleUnit) GameState.enemyUnits.elementAt(i);
                            GameState.enterHome(enemy, enemy.getSlot(), true);
                            i++;
                        }
                    }
                    if (GameState.selectedItem != null) {
                    }
                    BattleLogic.updateBattleMenu();
                }
                // setPendingState acts only when the state changes. Phase 1 leaves pendingState at
                // -1, so after a normal exit and re-entry this call always switches to list mode
                // and resets the list focus.
                setPendingState(0);
                // armyCount counts the unit types that can still be placed in the current mode.
                // hasQueuedUnits loops only while it is above zero.
                GameState.armyCount = BattleLogic.collectAvailableTypes(isHalfMode());
                // When a shop visit is pending (hasPending), the shop opens on tab 6 at once, the
                // confirm menu is closed and the list focus returns to entry 0.
                if (GameState.hasPending) {
                    beginBattleFlow();
                    GameState.menuActive = false;
                    GameState.menuFlag2 = false;
                    SceneEngine.focusIndex = 0;
                }
                return;
            }
            case 1: {
                GameState.battleItems = null;
                SceneEngine.resetClip();
                GameState.pendingState = -1;
                return;
            }
            case 2: {
                // While shop screen 87 is showing, handleTopKeys handles the shop list and returns
                // true. The phase then ends here, so the buttons, slots, camera and notification
                // handling below do not run that frame.
                if (handleTopKeys()) {
                    return;
                }
                // Only in pending state 2 (slot editing) does the keyboard move the cursor over
                // the six formation slots.
                switch (GameState.pendingState) {
                    case 2: {
                        handleMenuInput();
                        break;
                    }
                }
                // Screen 38's buttons: 11 starts the battle, 12 opens or closes the confirm panel
                // 113, and 13 auto-fills the army.
                int selection = MenuScreen.getPendingSelection(38);
                switch (selection) {
                    case 11: {
                        // Starting the battle: a chosen offer first settles its reward through
                        // applyRewards. Battle statistics are then computed from the armies as
                        // placed, so they use whatever units sit in the slots at this moment.
                        if (GameState.selectedItem != null) {
                            applyRewards(GameState.selectedItem);
                        }
                        initBattleStats();
                        BattleLogic.finishRound(true);
                        SoundPlayer.resetResourceCache();
                        SoundPlayer.playSound(90);
                        // The ambient unit pool for the battle is rebuilt, except during a
                        // retreat.
                        if (!GameState.isRetreat) {
                            rebuildChoices();
                        }
                        BattleLogic.allocateBullets();
                        GameState.menuState = 2;
                        // Both armies are repositioned, the player's side with true and the
                        // enemy's with false. Then updateUnitsEnergy takes 20 off each player
                        // unit's level value.
                        BattleLogic.repositionUnits(true);
                        BattleLogic.repositionUnits(false);
                        updateUnitsEnergy();
                        int messageId = 55288;
                        if (GameState.missionType == 6) {
                            int alternateId = 55289;
                        } else if (GameState.missionType == 7 || GameState.missionType == 5
                                || GameState.missionType == 8 || GameState.missionType == 2) {
                            int alternateId = 55290;
                        }
                        // Timer 4 drives spawnReinforcements. Its first check comes 3000 ms from
                        // now, and later delays come from spawnTable.
                        MissionMenu.startTimer(4, 3000L);
                        MenuController.openMenu(10);
                        break;
                    }
                    case 12: {
                        // First press, with panel 113 not showing: the panel opens as a popup and
                        // pending state 1 begins, in which handleConfirmKeys moves between its two
                        // options. Second press: the panel closes. The list (state 0) comes back
                        // when more types are available and the army is below maxUnits; otherwise
                        // slot editing (state 2) starts.
                        if (!SceneHelper.isElementDone(113)) {
                            addPendingPopup(113, 0, 0, 2);
                            GameState.clearSelection = false;
                            SoundPlayer.playSound(90);
                            setPendingState(1);
                            GameState.showPanel = false;
                            break;
                        }
                        int available = BattleLogic.collectAvailableTypes(isHalfMode());
                        SoundPlayer.playSound(89);
                        SceneHelper.showScreen(113);
                        GameState.menuActive = false;
                        if (available > 0 && GameState.playerUnits.size() < GameState.maxUnits) {
                            setPendingState(0);
                            break;
                        }
                        setPendingState(2);
                        break;
                    }
                    case 13: {
                        SoundPlayer.playSound(90);
                        // Auto-fill. Sorting, the menu refresh and the switch to slot editing
                        // happen only when hasQueuedUnits reports that it placed at least one
                        // unit.
                        if (hasQueuedUnits()) {
                            sortUnits(0);
                            BattleLogic.updateBattleMenu();
                            setPendingState(2);
                            SceneHelper.showScreen(113);
                            GameState.menuActive = false;
                        }
                        break;
                    }
                }
                // Tapping a formation slot removes any unit in it from the player army and hands
                // it back to the available list through insertItem with its level byte. The tapped
                // slot is then highlighted. During a retreat slot taps are ignored.
                int slotChoice = MenuScreen.getPendingSelection(39);
                if (slotChoice != -1 && !GameState.isRetreat) {
                    GameState.selectedIndex = slotChoice - 0;
                    BattleUnit unit = BattleLogic.findUnitWithId(false, GameState.selectedIndex);
                    if (unit != null) {
                        GameState.playerUnits.removeElement(unit);
                        GameState.insertItem(unit, unit.getLevelByte());
                        BattleLogic.updateBattleMenu();
                        SoundPlayer.playSound(89);
                    }
                    highlightSlot(GameState.selectedIndex);
                }
                // The camera is updated every frame, whichever input branch runs.
                BattleLogic.updateCamera(GameState.frameDelta);
                // firstItem is the catalog unit for the first battle item, or null when the item
                // list is empty. It gates the list-input call further down.
                BattleUnit firstItem = GameState.battleItems.length > 0
                        ? GameHelper.findItem(1, 0, GameState.battleItems[0], false)
                        : null;
                // While the confirm panel is active, keys go to handleConfirmKeys. The panel's
                // selection is read whenever confirmPending is false; a select key sets it false
                // and confirms the current choice.
                if (GameState.menuActive) {
                    handleConfirmKeys();
                    if (!GameState.confirmPending) {
                        switch (MenuScreen.getPendingSelection(113)) {
                            // Option 0 sets pending flag 31 and opens the shop on tab 6. Option 1
                            // opens menu 41, with the tab list scrolled to the index of tab id 8
                            // in half mode or 6 otherwise, and marks panel 113 with state 1.
                            case 0: {
                                SoundPlayer.playSound(90);
                                GameState.setPending(31, true);
                                beginBattleFlow();
                                GameState.menuActive = false;
                                GameState.menuFlag2 = false;
                                SceneEngine.focusIndex = 0;
                                SceneHelper.showScreen(113);
                                break;
                            }
                            case 1: {
                                SoundPlayer.playSound(90);
                                // The same Tabs.indexOf result is stored in panelIndices[2] and
                                // then used as the scroll target on the next line.
                                GameState.panelIndices[2] = Tabs.indexOf(isHalfMode() ? 8 : 6,
                                        ShopMenu.getTableBytes(1));
                                ShopMenu.scrollToIndex(
                                        Tabs.indexOf(isHalfMode() ? 8 : 6, ShopMenu.getTableBytes(1)), 2,
                                        false);
                                MenuController.openMenu(41);
                                GameState.menuActive = false;
                                SceneHelper.setPanelState(113, 1);
                                SceneHelper.showScreen(113);
                                break;
                            }
                        }
                    }
                } else if (GameState.pendingState != 2 && !SceneHelper.isElementDone(87) && firstItem != null
                        && !isLocked(firstItem)) {
                    isShopFlagSet();
                }
                BattleLogic.moveArmies(GameState.frameDelta);
                // A list entry is confirmed when one is selected and either a tap is pending, or
                // select or key 18 is pressed while the top bar is inactive (menuFlag2 false), and
                // no touch drag is in progress.
                if (SceneEngine.selectedEntry != -1
                        && (Platform.isTapPending()
                                || (MenuController.isSelectPressed() || Platform.isKeyPressed(18)) && !GameState.menuFlag2)
                        && !Platform.isTouchDragging()) {
                    // A unit is placed only while the cursor is on a real slot, 0 to maxUnits - 1.
                    // Catalog units whose type is locked are ignored.
                    if (GameState.selectedIndex < GameState.maxUnits && GameState.selectedIndex != -1) {
                        BattleUnit chosen = GameHelper.findItem(1, 0,
                                GameState.battleItems[SceneEngine.selectedEntry], false);
                        if (!isLocked(chosen)) {
                            SoundPlayer.playSound(90);
                            GameState.selectedCount = BattleLogic.collectAvailableTypes(isHalfMode());
                            // isSlotFree also writes selectedIndex, here with the value it already
                            // has. A unit is added only when the slot is empty; an occupied slot
                            // keeps its unit.
                            if (isSlotFree(GameState.selectedIndex)) {
                                queueItem(GameState.playerUnits, chosen.createCopy(), GameState.selectedIndex, true);
                            }
                            // After a placement the cursor moves to the first empty slot from the
                            // left, or -1 when all are full. pendingCount remembers the list's
                            // scroll offset, clipX.
                            GameState.selectedIndex = findFreeSlot(false);
                            highlightSlot(GameState.selectedIndex);
                            GameState.pendingFlag = true;
                            GameState.pendingCount = SceneEngine.clipX;
                            BattleLogic.updateBattleMenu();
                            if (isSlotFree(GameState.selectedIndex)) {
                                MenuController.openDialog(13);
                                sortUnits(0);
                            }
                        }
                    }
                    // After any confirmation with a cursor set, the list focus goes back to entry
                    // 0. The scroll arrows (element 28 hidden, 29 shown) are set only when both
                    // the list and the available types are longer than the visible rows.
                    if (GameState.selectedIndex != -1) {
                        resetInput();
                        if (SceneEngine.textCount > SceneEngine.gridRows
                                && GameState.selectedCount > SceneEngine.gridRows) {
                            SceneEngine.setElementVisible(38, 28, false);
                            SceneEngine.setElementVisible(38, 29, true);
                        }
                    }
                }
                // The notification queue is serviced last in the frame, after input, camera and
                // army movement.
                handleBattleTick();
                return;
            }
            case 3: {
                // Draw order, back to front: background screen 36 (skipped while holdActive), the
                // strip above element 27 of screen 38 filled and bordered, slot screen 39, the
                // unit sprites, and button screen 38 on top. mapHeight records the strip's height,
                // which is the y of element 27.
                if (!GameState.holdActive) {
                    SceneEngine.drawScreen(Platform.graphics, 36, 0, 0);
                }
                SceneEngine.seekRecord(38, 27);
                int left = SceneEngine.posX;
                int top = SceneEngine.posY;
                GameState.mapHeight = top;
                // The clip state is saved before the fill and borders and restored after them, so
                // their clipping does not carry over into the later layers.
                SceneController.saveClipState();
                Platform.fillRect(0, 0, 320, top);
                BattleLogic.drawBorders();
                SceneController.restoreClipState();
                SceneEngine.drawScreen(Platform.graphics, 39, 0, 0);
                BattleLogic.drawUnitSprites();
                SceneEngine.drawScreen(Platform.graphics, 38, 0, 0);
                return;
            }
        }
    }

    /**
     * Selection sort by slot. Each pass finds the unit with the lowest slot, moves it to a new
     * list and removes it from the old one; the new list then replaces the army. It takes O(n²)
     * comparisons for n units. Ties keep list order because only a strictly lower slot wins. Slots
     * are expected to be below maxUnits, the starting minimum. Example: slots 3, 0, 2 become 0, 2,
     * 3.
     */
    public static final void sortUnits(int side) {
        int i;
        BattleUnit lowest;
        ObjectList sorted = new ObjectList(GameState.maxUnits);
        if (side == 0) {
            while (GameState.playerUnits.size() > 0) {
                int lowestSlot = GameState.maxUnits;
                lowest = null;
                i = 0;
                while (true) {
                    if (i >= GameState.playerUnits.size()) {
                        break;
                    }
                    BattleUnit candidate = (BattleUnit) GameState.playerUnits.elementAt(i);
                    if (candidate.getSlot() < lowestSlot) {
                        lowestSlot = candidate.getSlot();
                        lowest = candidate;
                    }
                    i++;
                }
                if (lowest != null) {
                    sorted.addElement(lowest);
                    GameState.playerUnits.removeElement(lowest);
                }
            }
            GameState.playerUnits = sorted;
            return;
        }
        // Any side other than 0 sorts the enemy army the same way.
        while (GameState.enemyUnits.size() > 0) {
            int lowestSlot = GameState.maxUnits;
            lowest = null;
            i = 0;
            while (true) {
                if (i >= GameState.enemyUnits.size()) {
                    break;
                }
                BattleUnit candidate = (BattleUnit) GameState.enemyUnits.elementAt(i);
                if (candidate.getSlot() < lowestSlot) {
                    lowestSlot = candidate.getSlot();
                    lowest = candidate;
                }
                i++;
            }
            if (lowest != null) {
                sorted.addElement(lowest);
                GameState.enemyUnits.removeElement(lowest);
            }
        }
        GameState.enemyUnits = sorted;
    }

    /**
     * Zeroes the lower cell bounds used by clampPosition and sets the upper ones from the tile
     * counts. maxTileX is taken from tileCountY and maxTileY from tileCountX.
     */
    public static final void resetOffsets() {
        GameState.velX = 0;
        GameState.velY = 0;
        GameState.maxTileX = GameState.tileCountY;
        GameState.maxTileY = GameState.tileCountX;
    }

    /**
     * Drops every per-row array that refreshShopList and resetOfferTimes build, so the next shop
     * list rebuilds them.
     */
    static void clearBuffers() {
        GameState.offerTimes = null;
        GameState.priceTexts = null;
        GameState.costTexts = null;
        GameState.stockTexts = null;
        GameState.stockFlags = null;
        GameState.rowFlags = null;
        GameState.rowIcons = null;
        GameState.rowStates = null;
    }

    /**
     * Places the unit at slot through GameState.placeUnit, passing false as the final argument.
     */
    public static final void queueItem(ObjectList list, BattleUnit unit, int slot, boolean flag) {
        GameState.placeUnit(list, unit, slot, flag, false);
    }

    /**
     * Returns the first value of drawText's result for the text fitted to the width of the given
     * element's record. layoutLabel and getTextHeight use it as the number of lines.
     */
    static int getTileOffset(String text, int screen, int element) {
        SceneEngine.seekRecord(screen, element);
        return GameState.spriteTable[SceneEngine.spriteId].drawText(text, SceneEngine.width, 0)[0];
    }

    public static final void setFlags(boolean visible) {
        SceneEngine.setElementVisible(38, 13, visible);
        SceneEngine.setElementVisible(38, 16, visible);
    }

    /**
     * Reads a binary map in this order: an unsigned byte of width, an unsigned byte of height, the
     * tile layer, two skipped bytes, a var-int count, and that many longs of unit records. Each
     * record's column and row select a cell with seven entries. The record index goes, negated,
     * into the first zero entry of that cell, and records beyond seven in one cell are not stored.
     */
    public static final void loadMap(byte[] data) {
        SaveData.loadFromBytes(data);
        int width = SaveData.readUnsignedByte();
        int height = SaveData.readUnsignedByte();
        // tileGrid is indexed [row][column], so the height comes first.
        GameState.tileGrid = new short[height][width];
        GameState.loadLayer(data, GameState.tileGrid);
        SaveData.skipBytes(2);
        GameState.unitTable = new long[SaveData.readVarInt()];
        SoundPlayer.readLongs(GameState.unitTable);
        GameState.cellLookup = new short[width * height][7];
        int i = 0;
        while (i < GameState.unitTable.length) {
            int column = SceneController.getTopWord(GameState.unitTable, i);
            int row = SceneController.getHighWord(GameState.unitTable, i);
            // Cells are laid out row by row: in a map 10 wide, column 3 of row 2 is cell 2 * 10 +
            // 3 = 23.
            short[] cell = GameState.cellLookup[row * width + column];
            int j = 0;
            while (j < cell.length) {
                if (cell[j] == 0) {
                    // The break keeps a record from filling more than one entry of its cell.
                    cell[j] = (short) -i;
                    break;
                } else {
                    j++;
                }
            }
            i++;
        }
    }

    public static void resetCounters() {
        GameState.rowStart = 0;
        GameState.columnIndex = 0;
        GameState.lastRowMode = false;
    }

    /**
     * Refills the ambient unit pool from 24 catalog entries of group (11, 40). The target level is
     * mission data field 0 in mission type 1, and 1 otherwise. An entry joins when its stat 51
     * equals that level and the current level count lies in the range from stat 48 up to but not
     * including stat 49; a stat 49 of -1 means no upper bound. Example: stats 48 = 2 and 49 = 5
     * admit level counts 2, 3 and 4. Both lists are emptied first, and spawning is switched on at
     * the end.
     */
    public static void rebuildChoices() {
        GameState.unitPool.removeAllElements();
        GameState.movingUnits.removeAllElements();
        int level = GameState.missionType == 1 ? GameState.getMissionData(GameState.currentLevel, 0) : 1;
        int levelCount = GameActions.getLevelCount();
        int i = 0;
        while (i < 24) {
            BattleUnit unit = GameHelper.findItem(11, 40, i, false);
            int maxLevel = unit.getStat(49);
            int minLevel = unit.getStat(48);
            if (unit.getStat(51) == level && (maxLevel == -1 || levelCount < maxLevel) && levelCount >= minLevel) {
                // Units are set idle before they join the pool. spawnRandomUnit later queues
                // copies of them.
                unit.idle();
                GameState.unitPool.addElement(unit);
            }
            i++;
        }
        GameState.spawningActive = true;
    }

    /**
     * Unless the game uses gems, text 2110 is replaced by 2688 and 2118 by 2689. Every other id,
     * and every id in gem mode, passes through unchanged.
     */
    static int remapId(int textId) {
        if (!GameState.usesGems()) {
            switch (textId) {
                case 2110:
                    return 2688;
                case 2118:
                    return 2689;
            }
        }
        return textId;
    }

    /**
     * Picks a pool unit for a side by starting at a random index and scanning forward with
     * wrap-around. Every matching unit can be picked, but a unit that follows several non-matching
     * ones is picked more often. Stat 50 selects the side: 2 means both, 1 the enemy side and 0
     * the player side. Returns null when the pool is empty or nothing matches.
     */
    public static final BattleUnit findNextItem(boolean enemySide) {
        int size = GameState.unitPool.size();
        int index = Platform.randomInt(0, size);
        int i = 0;
        while (i < size) {
            BattleUnit unit = (BattleUnit) GameState.unitPool.elementAt(index);
            int side = unit.getStat(50);
            if (side == 2 || enemySide && side == 1 || !enemySide && side == 0) {
                return unit;
            }
            // Wrap-around: with size 5 and a start at 3, the indices tried are 3, 4, 0, 1, 2, each
            // once.
            index = ++index >= size ? 0 : index;
            i++;
        }
        return null;
    }

    /**
     * Forwards to GameState.handleItemState with false as the final argument. centerOn and focusOn
     * both end up here.
     */
    static void handleItem(BattleUnit unit, boolean flag) {
        GameState.handleItemState(unit, flag, false);
    }

    /**
     * Moves list focus for one key code and returns true only when it applied a scroll step
     * through scrollBy. Keys 1/8 and 2/14 scroll or move up and down in vertical grids. In
     * horizontal grids, key 1/8 instead hands focus to the top bar. Keys 3/10 and 4/12 step one
     * entry back or forward, 5/11 selects, 6 is accepted without moving, and 17 toggles the info
     * panel. Afterwards the focus is clamped and visibleRow is kept inside the visible rows,
     * scrolling one cell when it leaves them.
     */
    public static boolean handleScrollKey(int key) {
        int step = 0;
        int row = SceneEngine.focusIndex / SceneEngine.gridCols;
        int column = SceneEngine.focusIndex % SceneEngine.gridCols;
        int rowEnd = 0;
        int rowStart = 0;
        // rowStart and rowEnd bound the focused row in vertical grids only. Example: gridCols 3
        // and focus 7 give row 2, rowStart 6 and rowEnd 8. In other grids both stay 0.
        if (SceneEngine.gridVertical) {
            rowEnd = row * SceneEngine.gridCols + SceneEngine.gridCols - 1;
            rowStart = row * SceneEngine.gridCols;
        }
        SceneEngine.seekRecord(SceneEngine.gridSpriteId, SceneEngine.gridFrameId);
        // cellSize is one row's scroll step, read from the grid template record: the cell height
        // in vertical grids and the width otherwise.
        int cellSize = SceneEngine.gridVertical ? SceneEngine.height : SceneEngine.width;
        switch (key) {
            case 1:
            case 8: {
                // Key up is refused during a retreat, and while input is blocked except in state
                // 24.
                if (GameState.isRetreat || GameState.inputBlocked && GameState.state != 24) {
                    return false;
                }
                GameState.showPanel = false;
                if (SceneEngine.gridVertical) {
                    // There are three cases. With screen 54 showing, the list scrolls one cell
                    // toward clipX 0 and returns at once. With screen 100 not showing, focus,
                    // cursorLine and visibleRow move up one entry. Otherwise a scroll is
                    // requested, using scrollStep when it is not -1.
                    if (SceneHelper.isElementDone(54)) {
                        if (SceneEngine.clipX < 0) {
                            SoundPlayer.playSound(91);
                            int amount = cellSize;
                            GameState.scrollPending = true;
                            scrollBy(amount);
                            return true;
                        }
                    } else if (!SceneHelper.isElementDone(100)) {
                        if (SceneEngine.focusIndex > 0) {
                            SoundPlayer.playSound(91);
                            SceneEngine.focusIndex--;
                            GameState.cursorLine--;
                            GameState.visibleRow--;
                            // cursorLine never goes below 0, but visibleRow may. The clamp after
                            // the switch turns a negative visibleRow into a one-cell scroll back.
                            if (GameState.cursorLine < 0) {
                                GameState.cursorLine = 0;
                            }
                        }
                    } else {
                        GameState.scrollPending = true;
                        if (GameState.scrollStep != -1) {
                            step = GameState.scrollStep;
                        }
                    }
                    // In state 26, the arrow pairs on screen 22 (elements 18 and 19) or screen 24
                    // (8 and 9) follow the position. At the first entry the first arrow of the
                    // pair is hidden; once scrolled past the top both are shown.
                    if (SceneEngine.focusIndex == 0) {
                        switch (GameState.state) {
                            case 26: {
                                if (SceneHelper.isElementDone(22)) {
                                    SceneEngine.setElementVisible(22, 18, false);
                                    SceneEngine.setElementVisible(22, 19, true);
                                } else if (SceneHelper.isElementDone(24)) {
                                    SceneEngine.setElementVisible(24, 8, false);
                                    SceneEngine.setElementVisible(24, 9, true);
                                }
                                break;
                            }
                        }
                    } else if (GameState.visibleRow < 0 && SceneEngine.textCount > SceneEngine.gridRows) {
                        switch (GameState.state) {
                            case 26: {
                                if (SceneHelper.isElementDone(22)) {
                                    SceneEngine.setElementVisible(22, 18, true);
                                    SceneEngine.setElementVisible(22, 19, true);
                                } else if (SceneHelper.isElementDone(24)) {
                                    SceneEngine.setElementVisible(24, 8, true);
                                    SceneEngine.setElementVisible(24, 9, true);
                                }
                                break;
                            }
                        }
                    }
                } else {
                    // Horizontal grids: up leaves the list. The focus is saved in savedFocus and
                    // set to -1, menuFlag2 marks the top bar as active, and in state 9 slot
                    // editing begins. The arrows of the current state's list are hidden. The
                    // return value false means no scroll took place.
                    if (GameState.state == 9) {
                        setPendingState(2);
                    }
                    GameState.savedFocus = SceneEngine.focusIndex;
                    SceneEngine.focusIndex = -1;
                    GameState.menuFlag2 = true;
                    SoundPlayer.playSound(90);
                    switch (GameState.state) {
                        case 24: {
                            SceneEngine.setElementVisible(46, 14, false);
                            SceneEngine.setElementVisible(46, 15, false);
                            break;
                        }
                        case 21:
                        case 32:
                        case 33: {
                            SceneEngine.listHidden = true;
                            GameState.listClosed = true;
                            SceneEngine.setElementVisible(33, 27, false);
                            SceneEngine.setElementVisible(33, 26, false);
                            break;
                        }
                        case 9: {
                            SceneEngine.setElementVisible(38, 28, false);
                            SceneEngine.setElementVisible(38, 29, false);
                            break;
                        }
                        default:
                            break;
                    }
                    return false;
                }
                break;
            }
            case 2:
            case 14: {
                // Key down has no exception for state 24: any blocked input refuses it.
                if (GameState.isRetreat || GameState.inputBlocked) {
                    return false;
                }
                GameState.showPanel = false;
                if (SceneEngine.gridVertical) {
                    if (SceneHelper.isElementDone(54)) {
                        // With screen 54 showing, down scrolls one cell away from 0 while clipX is
                        // still above scrollLimit.
                        if (SceneEngine.clipX > SceneEngine.scrollLimit) {
                            SoundPlayer.playSound(91);
                            int amount = -cellSize;
                            GameState.scrollPending = true;
                            scrollBy(amount);
                            return true;
                        }
                    } else if (!SceneHelper.isElementDone(100)) {
                        if (SceneEngine.focusIndex < SceneEngine.textCount - 1) {
                            SoundPlayer.playSound(91);
                            SceneEngine.focusIndex++;
                            GameState.cursorLine++;
                            GameState.visibleRow++;
                            // cursorLine is capped at gridRows - 1, the last visible line, while
                            // visibleRow keeps counting so the clamp below can scroll.
                            if (GameState.cursorLine >= SceneEngine.gridRows - 1) {
                                GameState.cursorLine = SceneEngine.gridRows - 1;
                            }
                        }
                    } else {
                        GameState.scrollPending = true;
                        if (GameState.scrollStep != -1) {
                            step = -GameState.scrollStep;
                        }
                    }
                    // At the last entry of state 26, only the second arrow of the pair is hidden;
                    // once scrolled past the last visible row both are shown.
                    if (SceneEngine.focusIndex >= SceneEngine.textCount - 1) {
                        switch (GameState.state) {
                            case 26: {
                                if (SceneHelper.isElementDone(22)) {
                                    SceneEngine.setElementVisible(22, 18, true);
                                    SceneEngine.setElementVisible(22, 19, false);
                                } else if (SceneHelper.isElementDone(24)) {
                                    SceneEngine.setElementVisible(24, 8, true);
                                    SceneEngine.setElementVisible(24, 9, false);
                                }
                                break;
                            }
                        }
                    } else if (GameState.visibleRow > SceneEngine.gridRows - 1
                            && SceneEngine.gridRows < SceneEngine.textCount) {
                        switch (GameState.state) {
                            case 26: {
                                if (SceneHelper.isElementDone(22)) {
                                    SceneEngine.setElementVisible(22, 18, true);
                                    SceneEngine.setElementVisible(22, 19, true);
                                } else if (SceneHelper.isElementDone(24)) {
                                    SceneEngine.setElementVisible(24, 8, true);
                                    SceneEngine.setElementVisible(24, 9, true);
                                }
                                break;
                            }
                        }
                    }
                }
                break;
            }
            case 3:
            case 10: {
                // Step back one entry. It is refused during a retreat, while input is blocked, and
                // while screen 100 shows.
                if (GameState.isRetreat || GameState.inputBlocked || SceneHelper.isElementDone(100)) {
                    return false;
                }
                GameState.showPanel = false;
                if (SceneEngine.focusIndex > 0) {
                    SoundPlayer.playSound(91);
                    SceneEngine.focusIndex--;
                    if (SceneEngine.gridVertical) {
                        // In a vertical grid, stepping back past the start of the focused row
                        // leaves the list unless screen 93 shows: the focus becomes -1, the top
                        // bar is active and the tab is restored from savedTab. rowStart was
                        // computed before the step, so with gridCols 3, going back from focus 6
                        // lands on 5, which is below 6, and leaves.
                        if (SceneEngine.focusIndex < rowStart && !SceneHelper.isElementDone(93)) {
                            SceneEngine.focusIndex = -1;
                            GameState.menuFlag2 = true;
                            GameState.tabIndex = GameState.savedTab;
                            return false;
                        }
                    } else {
                        GameState.cursorLine--;
                        GameState.visibleRow--;
                    }
                    if (GameState.cursorLine < 0) {
                        GameState.cursorLine = 0;
                    }
                    // Scrolled above the top of a list longer than the visible rows: both arrows
                    // of the current state's pair are shown. States 21, 32 and 33 use screen 35 in
                    // the alternate layout and screen 33 otherwise.
                    if (GameState.visibleRow < 0 && SceneEngine.textCount > SceneEngine.gridRows) {
                        switch (GameState.state) {
                            case 24: {
                                SceneEngine.setElementVisible(46, 14, true);
                                SceneEngine.setElementVisible(46, 15, true);
                                break;
                            }
                            case 21:
                            case 32:
                            case 33: {
                                if (GameState.altLayout) {
                                    SceneEngine.setElementVisible(35, 52, true);
                                    SceneEngine.setElementVisible(35, 53, true);
                                } else {
                                    SceneEngine.setElementVisible(33, 27, true);
                                    SceneEngine.setElementVisible(33, 26, true);
                                }
                                break;
                            }
                            case 9: {
                                SceneEngine.setElementVisible(38, 28, true);
                                SceneEngine.setElementVisible(38, 29, true);
                                break;
                            }
                        }
                    }
                }
                // At the first entry, or with no focus, of a long list only one arrow of each pair
                // stays visible. Which one depends on the state, for example element 14 but not 15
                // in state 24.
                if (SceneEngine.focusIndex <= 0 && SceneEngine.textCount > SceneEngine.gridRows) {
                    switch (GameState.state) {
                        case 24: {
                            SceneEngine.setElementVisible(46, 14, true);
                            SceneEngine.setElementVisible(46, 15, false);
                            break;
                        }
                        case 21:
                        case 32:
                        case 33: {
                            if (GameState.altLayout) {
                                SceneEngine.setElementVisible(35, 52, false);
                                SceneEngine.setElementVisible(35, 53, true);
                            } else {
                                SceneEngine.setElementVisible(33, 27, true);
                                SceneEngine.setElementVisible(33, 26, false);
                            }
                            break;
                        }
                        case 9: {
                            SceneEngine.setElementVisible(38, 28, false);
                            SceneEngine.setElementVisible(38, 29, true);
                            break;
                        }
                    }
                }
                break;
            }
            // Step forward one entry, with the same refusals as stepping back.
            case 4:
            case 12: {
                if (GameState.isRetreat || GameState.inputBlocked || SceneHelper.isElementDone(100)) {
                    return false;
                }
                GameState.showPanel = false;
                if (SceneEngine.focusIndex < SceneEngine.textCount - 1) {
                    SceneEngine.focusIndex++;
                    SoundPlayer.playSound(91);
                    if (SceneEngine.gridVertical) {
                        // In vertical grids visibleRow grows only when the focus passes the end of
                        // its row, and cursorLine is left alone. Example: gridCols 3, going
                        // forward from focus 8 (rowEnd 8) to 9 increments visibleRow.
                        if (SceneEngine.focusIndex > rowEnd) {
                            GameState.visibleRow++;
                        }
                    } else {
                        GameState.cursorLine++;
                        GameState.visibleRow++;
                    }
                    if (GameState.cursorLine >= SceneEngine.gridRows - 1) {
                        GameState.cursorLine = SceneEngine.gridRows - 1;
                    }
                    if (GameState.visibleRow > SceneEngine.gridRows - 1
                            && SceneEngine.gridRows < SceneEngine.textCount) {
                        switch (GameState.state) {
                            case 24: {
                                SceneEngine.setElementVisible(46, 14, true);
                                SceneEngine.setElementVisible(46, 15, true);
                                break;
                            }
                            case 21:
                            case 32:
                            case 33: {
                                if (GameState.altLayout) {
                                    SceneEngine.setElementVisible(35, 52, true);
                                    SceneEngine.setElementVisible(35, 53, true);
                                } else {
                                    SceneEngine.setElementVisible(33, 27, true);
                                    SceneEngine.setElementVisible(33, 26, true);
                                }
                                break;
                            }
                            case 9: {
                                SceneEngine.setElementVisible(38, 28, true);
                                SceneEngine.setElementVisible(38, 29, true);
                                break;
                            }
                        }
                    }
                }
                // At the last entry of a long list, the mirror of the first-entry case applies:
                // the other arrow of each pair is hidden.
                if (SceneEngine.focusIndex >= SceneEngine.textCount - 1
                        && SceneEngine.textCount > SceneEngine.gridRows) {
                    switch (GameState.state) {
                        case 24: {
                            SceneEngine.setElementVisible(46, 14, false);
                            SceneEngine.setElementVisible(46, 15, true);
                            break;
                        }
                        case 21:
                        case 32:
                        case 33: {
                            if (GameState.altLayout) {
                                SceneEngine.setElementVisible(35, 52, true);
                                SceneEngine.setElementVisible(35, 53, false);
                            } else {
                                SceneEngine.setElementVisible(33, 27, false);
                                SceneEngine.setElementVisible(33, 26, true);
                            }
                            break;
                        }
                        case 9: {
                            SceneEngine.setElementVisible(38, 28, true);
                            SceneEngine.setElementVisible(38, 29, false);
                            break;
                        }
                    }
                }
                break;
            }
            case 5:
            case 11: {
                // Select is ignored in state 26, while screen 100 shows, and while input is
                // locked. With a focus it records the entry through selectIndex and returns true.
                // With no focus it falls through to the clamp below.
                if (GameState.state != 26 && !SceneHelper.isElementDone(100) && !GameState.inputLocked) {
                    if (SceneEngine.focusIndex != -1) {
                        GameState.showPanel = false;
                        selectIndex(SceneEngine.focusIndex);
                        return true;
                    }
                    break;
                }
                return false;
            }
            case 6: {
                // Key 6 moves nothing. When allowed it only reaches the shared clamp and scroll
                // step below.
                if (!GameState.isRetreat && !GameState.inputBlocked && !SceneHelper.isElementDone(100)) {
                    break;
                }
                return false;
            }
            case 17: {
                // Key 17 toggles showPanel and returns false. States 21, 24, 32 and 33 accept it
                // only in the alternate layout, and it is also refused during a retreat, with
                // blocked input, while screen 100 shows, or when toggleEnabled is false. An entry
                // whose gridSpacing is 0 skips the toggle and reaches the clamp instead.
                switch (GameState.state) {
                    case 21:
                    case 24:
                    case 32:
                    case 33: {
                        if (!GameState.altLayout) {
                            return false;
                        }
                        break;
                    }
                }
                if (GameState.isRetreat || GameState.inputBlocked || SceneHelper.isElementDone(100)
                        || !GameState.toggleEnabled) {
                    return false;
                }
                if (SceneEngine.focusIndex != -1 && SceneEngine.gridSpacing != null
                        && SceneEngine.gridSpacing[SceneEngine.focusIndex] == 0) {
                    break;
                }
                SoundPlayer.playSound(90);
                GameState.showPanel = !GameState.showPanel;
                return false;
            }
            default:
                return false;
        }
        // Shared clamp, skipped while screen 100 shows. The focus is held between 0 and textCount
        // - 1, so -1 becomes 0. visibleRow is then brought back inside the visible rows with a
        // one-cell scroll the matching way. Example: gridRows 4, textCount 10 and visibleRow 4
        // give visibleRow 3 and a step of -cellSize. A list no longer than the visible rows never
        // scrolls down.
        if (!SceneHelper.isElementDone(100)) {
            if (SceneEngine.focusIndex <= 0) {
                SceneEngine.focusIndex = 0;
            } else if (SceneEngine.focusIndex >= SceneEngine.textCount - 1) {
                SceneEngine.focusIndex = SceneEngine.textCount - 1;
            }
            int currentRow = SceneEngine.focusIndex / SceneEngine.gridCols;
            int currentColumn = SceneEngine.focusIndex % SceneEngine.gridCols;
            if (GameState.visibleRow < 0) {
                GameState.visibleRow = 0;
                step = cellSize;
                GameState.scrollPending = true;
            } else if (GameState.visibleRow > SceneEngine.gridRows - 1
                    && SceneEngine.gridRows < SceneEngine.textCount) {
                GameState.visibleRow = SceneEngine.gridRows - 1;
                step = -cellSize;
                GameState.scrollPending = true;
            } else {
                GameState.scrollPending = false;
            }
        }
        // Returns false, without moving the clip, when no scroll was requested.
        if (!GameState.scrollPending) {
            return false;
        }
        scrollBy(step);
        return true;
    }

    /**
     * Marks a shop visit as pending, gives screen 87 status 2, and opens the shop on tab 6, the
     * stocked-items list.
     */
    static void beginBattleFlow() {
        GameState.hasPending = true;
        GameState.setStatus(87, 2);
        showShopTab(6);
    }

    /**
     * Read-modify-write of a stored counter: reads it through getTableValue, adds amount, and
     * writes the sum back through GameHelper.writeShort.
     */
    static void addToCounterValue(int slot, int amount) {
        GameHelper.writeShort(slot, getTableValue(slot) + amount);
    }

    /**
     * Turns availableOffers into offerRows, leaving out the offer whose field 0 equals
     * currentOffer's field 0. Each output row has eight fields: 0 from source field 3, 1 from 0, 2
     * from 1, 3 from 2, and 6 set to "1"; the others stay null. With no offers at all, offerRows
     * becomes an empty array.
     */
    static void buildLists() {
        if (GameState.availableOffers == null) {
            GameState.offerRows = new String[0][];
        } else {
            boolean found = false;
            if (GameState.currentOffer != null) {
                int i = 0;
                while (i < GameState.availableOffers.length && !found) {
                    if (GameState.availableOffers[i][0].equals(GameState.currentOffer[0])) {
                        found = true;
                    }
                    ++i;
                }
            }
            // The output size subtracts one only for a found match, so at most one offer may share
            // currentOffer's key. The search loop stops at the first match.
            int size = found ? GameState.availableOffers.length - 1 : GameState.availableOffers.length;
            GameState.offerRows = new String[size][];
            int count = 0;
            int index = 0;
            while (index < GameState.availableOffers.length) {
                if (GameState.currentOffer == null
                        || !GameState.availableOffers[index][0].equals(GameState.currentOffer[0])) {
                    GameState.offerRows[count] = new String[8];
                    GameState.offerRows[count][2] = GameState.availableOffers[index][1];
                    GameState.offerRows[count][0] = GameState.availableOffers[index][3];
                    GameState.offerRows[count][3] = GameState.availableOffers[index][2];
                    GameState.offerRows[count][1] = GameState.availableOffers[index][0];
                    GameState.offerRows[count][6] = "1";
                    ++count;
                }
                ++index;
            }
        }
    }

    /**
     * Shows the first queued notification. It starts timer 2 for 8000 ms tagged with the current
     * state, draws the label from the front slot on screen eventParam1[0], gives that screen
     * status 2, calls MissionMenu.hideEvent(1) and plays sound 99.
     */
    public static void startEvents() {
        GameState.setTimer(2, 8000L, GameState.state);
        drawLabel(GameState.eventTypes[0], GameState.eventTexts[0], GameState.eventParam1[0],
                GameState.eventParam4[0], GameState.eventParam2[0], GameState.eventParam3[0]);
        GameState.setStatus(GameState.eventParam1[0], 2);
        MissionMenu.hideEvent(1);
        SoundPlayer.playSound(99);
    }

    /**
     * Advances every ambient unit by delta. Enemy units then move by (driftX, -driftY) and player
     * units by (-driftX, driftY), so the two sides drift in mirrored directions. Marker 2 follows
     * an enemy unit of kind 11 in state 18 and marker 0 a player one. Units that do not qualify
     * park their side's marker at (-99, -99), so the last unit of each side in list order decides
     * it. An empty list parks both markers.
     */
    public static void updateMovingUnits(int delta) {
        int i;
        if (GameState.movingUnits.size() == 0) {
            GameState.markerActive = false;
            MenuController.setTargetMarker(2, -99, -99, 0);
            MenuController.setTargetMarker(0, -99, -99, 0);
        }
        i = 0;
        while (i < GameState.movingUnits.size()) {
            BattleUnit unit = (BattleUnit) GameState.movingUnits.elementAt(i);
            unit.update(delta);
            if (unit.isEnemy()) {
                if (unit.kind == 11 && unit.state == 18) {
                    MenuController.setTargetMarker(2, unit.posX, unit.posY, 1);
                    if (MenuController.isTargetValid(2, unit.isEnemy())) {
                        MenuController.markTarget(unit.posX, unit.posY);
                    }
                } else {
                    GameState.markerActive = false;
                    MenuController.setTargetMarker(2, -99, -99, 0);
                }
                unit.move(GameState.driftX, -GameState.driftY);
            } else {
                if (unit.kind == 11 && unit.state == 18) {
                    MenuController.setTargetMarker(0, unit.posX, unit.posY, 1);
                    if (MenuController.isTargetValid(0, unit.isEnemy())) {
                        MenuController.markTarget(unit.posX, unit.posY);
                    }
                } else {
                    GameState.markerActive = false;
                    MenuController.setTargetMarker(0, -99, -99, 0);
                }
                unit.move(-GameState.driftX, GameState.driftY);
            }
            i++;
        }
    }

    /**
     * Maps a line count to a frame of the label sprite. 1 to 5 lines give frames 28, 26, 24, 22
     * and 20 on side 0, and 39, 37, 35, 33 and 31 on side 1, two frames per extra line. Any other
     * count, 0 included, uses the five-line frame.
     */
    static int getCellOffset(int lines, int side) {
        int frame;
        switch (lines) {
            case 1: {
                frame = side == 0 ? 28 : 39;
                break;
            }
            case 2: {
                frame = side == 0 ? 26 : 37;
                break;
            }
            case 3: {
                frame = side == 0 ? 24 : 35;
                break;
            }
            case 4: {
                frame = side == 0 ? 22 : 33;
                break;
            }
            case 5: {
                frame = side == 0 ? 20 : 31;
                break;
            }
            default: {
                frame = side == 0 ? 20 : 31;
                break;
            }
        }
        return frame;
    }

    /**
     * Empties the ambient pool and the moving list; spawningActive is left as it is.
     */
    public static void clearLists() {
        GameState.unitPool.removeAllElements();
        GameState.movingUnits.removeAllElements();
    }

    /**
     * Puts the list focus on entry 0 with the top bar inactive and all row and column counters
     * back at the start. clearKeyFlags resets the same counters but sets the focus to -1.
     */
    public static void resetInput() {
        GameState.menuFlag2 = false;
        SceneEngine.focusIndex = 0;
        GameState.visibleRow = 0;
        GameState.cursorLine = 0;
        GameState.lastRowMode = false;
        GameState.atLastRow = false;
        GameState.shortGrid = false;
        GameState.lastRowColumn = 1;
        GameState.rowStart = 0;
        GameState.columnIndex = 0;
    }

    /**
     * Empties the queue and allocates ten slots in each parallel array. pushEvent's capacity
     * follows the length of eventTexts.
     */
    public static final void initEventQueue() {
        GameState.eventTop = -1;
        GameState.eventTexts = new String[10];
        GameState.eventParam1 = new byte[10];
        GameState.eventParam2 = new byte[10];
        GameState.eventParam3 = new byte[10];
        GameState.eventTypes = new byte[10];
        GameState.eventArgs = new short[10];
        GameState.eventParam4 = new byte[10];
    }

    /**
     * Moves the camera for one frame. While timer 1 is ready and not expired, a finger drag pans
     * it, or keys and menu drag deltas do. Once timer 1 is no longer ready, each axis is
     * interpolated between camStart and the current position using timer 1's cooldown against 900.
     * flickDistance keeps the largest distance from the drag anchor on either axis. Clamping
     * always comes last.
     */
    static void updateDrag() {
        GameState.prevCamX = GameState.cameraX;
        GameState.prevCamY = GameState.cameraY;
        if (MissionMenu.isReady(1) && !MissionMenu.isExpired(1)) {
            // Finger panning is ignored while a scene is busy, during a pinch, during build
            // placement and while a unit is being dragged.
            if (Platform.isTouchDragging() && !SceneHelper.isBusy() && !GameState.pinching
                    && !GameState.buildPlacing && !GameState.unitDragging) {
                // The anchor is taken once, at the first moving frame (anchorX -1 means none), so
                // flickDistance measures from where the drag began.
                if (GameState.anchorX == -1) {
                    GameState.anchorX = GameState.cameraX;
                    GameState.anchorY = GameState.cameraY;
                }
                int deltaX = Platform.touchX - Platform.lastTouchX;
                int deltaY = Platform.touchY - Platform.lastTouchY;
                // Finger movement is scaled by 3/2 with integer division: a 7-pixel move gives 10
                // and -7 gives -10. The camera moves against the finger.
                int scaledX = deltaX * 3 / 2;
                int scaledY = deltaY * 3 / 2;
                GameState.cameraX -= MenuController.toScaled(scaledX);
                GameState.cameraY -= MenuController.toScaled(scaledY);
                GameState.flickDistance = Platform.maxInt(GameState.flickDistance,
                        Platform.clampAbs(GameState.cameraY - GameState.anchorY));
                GameState.flickDistance = Platform.maxInt(GameState.flickDistance,
                        Platform.clampAbs(GameState.cameraX - GameState.anchorX));
            } else if (!MenuController.isDragging() && (MenuController.isTapped() || GameState.autoScroll)
                    || GameState.focusScreen != 100) {
                // This branch runs for a tap or auto-scroll without a menu drag, or whenever focus
                // is off screen 100. && binds tighter than ||, so a focus other than 100 is enough
                // on its own.
                if (GameState.anchorX == -1) {
                    GameState.anchorX = GameState.cameraX;
                    GameState.anchorY = GameState.cameraY;
                }
                int moveX = 0;
                int moveY = 0;
                int keyScroll = 0;
                // Direction keys pan 10 units per frame only when focus is off screen 100, key
                // scrolling is enabled, no dialog or popup is open and the camera is unlocked. Key
                // 8 moves up, 10 left, 12 right and 14 down. Without a key press the menu drag
                // delta is used.
                if (GameState.focusScreen != 100 && GameState.keyScrollEnabled && GameState.activeDialog == null
                        && GameState.activePopup == null && !GameState.cameraLocked) {
                    int keyCode = Platform.getKeyCode();
                    if (keyCode != -1) {
                        switch (keyCode) {
                            case 8: {
                                moveY = -10;
                                keyScroll = 1;
                                break;
                            }
                            case 10: {
                                moveX = -10;
                                keyScroll = 1;
                                break;
                            }
                            case 12: {
                                moveX = 10;
                                keyScroll = 1;
                                break;
                            }
                            case 14: {
                                moveY = 10;
                                keyScroll = 1;
                            }
                        }
                    }
                    if (keyScroll == 0) {
                        moveX = MenuController.getDragX();
                        moveY = MenuController.getDragY();
                    }
                } else {
                    moveX = MenuController.getDragX();
                    moveY = MenuController.getDragY();
                }
                GameState.cameraX += moveX;
                GameState.cameraY += moveY;
                GameState.flickDistance = Platform.maxInt(GameState.flickDistance,
                        Platform.clampAbs(GameState.cameraY - GameState.anchorY));
                GameState.flickDistance = Platform.maxInt(GameState.flickDistance,
                        Platform.clampAbs(GameState.cameraX - GameState.anchorX));
                // Drag panning, unlike key panning, also moves the on-screen cursor the opposite
                // way, kept within x 50 to 270 and y 50 to 190.
                if (keyScroll == 0) {
                    GameState.cursorX -= moveX;
                    GameState.cursorY -= moveY;
                    if (GameState.cursorX < 50) {
                        GameState.cursorX = 50;
                    }
                    if (GameState.cursorX > 270) {
                        GameState.cursorX = 270;
                    }
                    if (GameState.cursorY < 50) {
                        GameState.cursorY = 50;
                    }
                    if (GameState.cursorY > 190) {
                        GameState.cursorY = 190;
                    }
                }
            }
        } else {
            // The cooldown of timer 1 is cast to int and compared against 900 to place each axis
            // between camStart and the current position.
            GameState.cameraX = GameHelper.interpolate(GameState.camStartX, GameState.cameraX,
                    (int) MissionMenu.getCooldown(1), 900, false);
            GameState.cameraY = GameHelper.interpolate(GameState.camStartY, GameState.cameraY,
                    (int) MissionMenu.getCooldown(1), 900, false);
        }
        // Drag state is reset whenever no menu drag is in progress or focus is away from screen
        // 100, so the next drag takes a fresh anchor.
        if (!MenuController.isDragging() || GameState.focusScreen != 100) {
            resetDragState();
        }
        clampPosition();
        // If the camera did not move this frame and timer 1 is not ready, the timer's cooldown is
        // reset.
        if (GameState.prevCamX == GameState.cameraX && GameState.prevCamY == GameState.cameraY
                && !MissionMenu.isReady(1)) {
            MissionMenu.resetCooldown(1);
        }
    }

    /**
     * Refreshes each row's stock flag in field 6 ("1" or "0") from the stored count at remapSlot
     * of field 7. If any row is in stock, the rows are reordered so in-stock rows come first, each
     * group keeping its order. Example: stocks 0, 3, 0, 1 for rows A, B, C, D give B, D, A, C.
     * With nothing in stock the order stays as it was.
     */
    static void sortRows(String[][] rows) {
        int skipped = 0;
        String[][] inStock = new String[rows.length][];
        String[][] outOfStock = new String[rows.length][];
        boolean found = false;
        int n = 0;
        while (n < rows.length) {
            int stock = getTableValue(remapSlot(Integer.parseInt(rows[n][7])));
            rows[n][6] = stock > 0 ? "1" : "0";
            if (stock > 0) {
                inStock[n] = rows[n];
                found = true;
            } else {
                outOfStock[n] = rows[n];
            }
            ++n;
        }
        if (!found) {
            return;
        }
        int target = 0;
        int index = 0;
        while (index < inStock.length) {
            if (inStock[index] != null) {
                rows[target++] = inStock[index];
            }
            ++index;
        }
        int rest = 0;
        while (rest < outOfStock.length) {
            if (outOfStock[rest] != null) {
                rows[target++] = outOfStock[rest];
            }
            ++rest;
        }
    }

    /**
     * Per-tick input of the current list (list keys and taps); callers then read selectedEntry.
     */
    public static final boolean isShopFlagSet() {
        return GameState.isFlagSet(1);
    }

    /**
     * Lowers each player unit's level value by 20 through getLevelInt and setLevel; no lower limit
     * is applied here.
     */
    static void updateUnitsEnergy() {
        int n = 0;
        while (n < GameState.playerUnits.size()) {
            BattleUnit unit = (BattleUnit) GameState.playerUnits.elementAt(n);
            unit.setLevel(unit.getLevelInt() - 20);
            ++n;
        }
    }

    /**
     * Forgets the shown and offer rows and the selected offer; selectedItemIndex -1 means nothing
     * is chosen.
     */
    static void clearPendingUi() {
        GameState.shownRows = null;
        GameState.offerRows = null;
        GameState.selectedItem = null;
        GameState.selectedItemIndex = -1;
    }

    /**
     * Removes the front notification. Its argument is kept in lastEventArg, eventTop drops by one
     * and every array shifts left. If more events remain, the new front is drawn and its 8000 ms
     * timer restarted. Once the queue is empty, the removed event's screen is passed to showScreen
     * and MissionMenu slot 1 is enabled again.
     */
    public static final void popEvent() {
        SoundPlayer.playSound(99);
        GameState.lastEventArg = GameState.eventArgs[0];
        GameState.eventTop--;
        // eventTop is the index of the last entry, so after the decrement a value of 0 or more
        // means another event is waiting.
        if (GameState.eventTop >= 0) {
            byte previousType = GameState.eventTypes[0];
            byte previousScreen = GameState.eventParam1[0];
            int i = 0;
            // The shift copies across the whole array, not just the used slots, and the last slot
            // keeps its old value. Only indices up to eventTop are read.
            while (i < GameState.eventTexts.length - 1) {
                GameState.eventTexts[i] = GameState.eventTexts[i + 1];
                GameState.eventParam1[i] = GameState.eventParam1[i + 1];
                GameState.eventParam2[i] = GameState.eventParam2[i + 1];
                GameState.eventParam3[i] = GameState.eventParam3[i + 1];
                GameState.eventTypes[i] = GameState.eventTypes[i + 1];
                GameState.eventArgs[i] = GameState.eventArgs[i + 1];
                GameState.eventParam4[i] = GameState.eventParam4[i + 1];
                ++i;
            }
            drawLabel(GameState.eventTypes[0], GameState.eventTexts[0], GameState.eventParam1[0],
                    GameState.eventParam4[0], GameState.eventParam2[0], GameState.eventParam3[0]);
            // When the new front has a different type, the removed event's screen is passed to
            // showScreen and the new front's screen gets status 2. With the same type, the label
            // is only redrawn.
            if (previousType != GameState.eventTypes[0]) {
                SceneHelper.showScreen(previousScreen);
                GameState.setStatus(GameState.eventParam1[0], 2);
            }
            GameState.setTimer(2, 8000L, GameState.state);
            return;
        }
        SceneHelper.showScreen(GameState.eventParam1[0]);
        MissionMenu.enableSlot(1);
    }

    /**
     * Sets the unit's facing from half mode and calls engage with a value from
     * Platform.randomInt(0, 6) and the side. It then adds the unit to the moving list that
     * updateMovingUnits advances and drawMovingUnits paints.
     */
    public static void queueUnit(BattleUnit unit, boolean enemySide) {
        unit.setFacing(isHalfMode());
        unit.engage(Platform.randomInt(0, 6), enemySide);
        GameState.movingUnits.addElement(unit);
    }

    /**
     * Switches the setup screen's input mode and does nothing when the mode is unchanged. 0
     * activates the entry list with its focus reset. 1 opens the confirm menu on screen 113 with
     * choice 0. 2 activates the slot grid with slot 0 highlighted. 3 hands input to the top bar.
     * Modes 0 to 2 also clear the info marker; any other value is only stored.
     */
    public static void setPendingState(int state) {
        if (GameState.pendingState != state) {
            GameState.pendingState = state;
            switch (state) {
                case 0: {
                    GameState.infoVisible = false;
                    GameState.markerX = -1;
                    GameState.markerY = -1;
                    GameState.menuActive = false;
                    GameState.menuFlag2 = false;
                    GameState.gridActive = false;
                    resetInput();
                    GameState.selectedCount = BattleLogic.collectAvailableTypes(isHalfMode());
                    // The arrows (28 hidden, 29 shown) appear only when both the list and the
                    // available types are longer than the visible rows.
                    if (SceneEngine.textCount > SceneEngine.gridRows && GameState.selectedCount > SceneEngine.gridRows) {
                        SceneEngine.setElementVisible(38, 28, false);
                        SceneEngine.setElementVisible(38, 29, true);
                    }
                    return;
                }
                case 1: {
                    GameState.infoVisible = false;
                    GameState.markerX = -1;
                    GameState.markerY = -1;
                    GameState.menuFlag2 = false;
                    GameState.gridActive = false;
                    clearKeyFlags();
                    SceneEngine.setElementVisible(38, 28, false);
                    SceneEngine.setElementVisible(38, 29, false);
                    GameState.menuActive = true;
                    GameState.confirmChoice = 0;
                    MenuController.setMenuOption(113, GameState.confirmChoice);
                    return;
                }
                case 2: {
                    GameState.infoVisible = false;
                    GameState.markerX = -1;
                    GameState.markerY = -1;
                    GameState.menuActive = false;
                    clearKeyFlags();
                    SceneEngine.setElementVisible(38, 28, false);
                    SceneEngine.setElementVisible(38, 29, false);
                    GameState.gridCursor = 0;
                    GameState.selectedIndex = GameState.gridCursor;
                    highlightSlot(GameState.selectedIndex);
                    GameState.gridActive = true;
                    return;
                }
                case 3: {
                    GameState.menuActive = false;
                    clearKeyFlags();
                    SceneEngine.setElementVisible(38, 28, false);
                    SceneEngine.setElementVisible(38, 29, false);
                    GameState.gridActive = false;
                    GameState.menuFlag2 = true;
                    return;
                }
            }
        }
    }

    /**
     * Adds amount to clipX, normalises it with updateScroll, and moves clipY by the opposite of
     * the real change. If a sprite is being dragged and its animation is done, amount is first
     * limited so clipX stays between scrollLimit and 0, and the sprite moves by that amount: along
     * y in vertical grids, along x otherwise. Example: clipX -20, amount 50, scrollLimit -200
     * gives a limited amount of 20.
     */
    static void scrollBy(int amount) {
        if (GameState.dragSlot != -1 && GameState.movingSprites[GameState.dragSlot].isAnimDone()) {
            if (SceneEngine.gridVertical) {
                // The two limits keep clipX + amount between scrollLimit and 0: an amount that
                // would go above 0 becomes -clipX, and one that would go below scrollLimit becomes
                // scrollLimit - clipX.
                int limited = SceneEngine.clipX + amount > 0 ? -SceneEngine.clipX : amount;
                amount = SceneEngine.clipX + limited < SceneEngine.scrollLimit
                        ? SceneEngine.scrollLimit - SceneEngine.clipX
                        : limited;
                BuildController.setSlotPosition(GameState.dragSlot, GameState.movingX[GameState.dragSlot],
                        GameState.movingY[GameState.dragSlot] + amount);
            } else {
                int limited = SceneEngine.clipX + amount > 0 ? -SceneEngine.clipX : amount;
                amount = SceneEngine.clipX + limited < SceneEngine.scrollLimit
                        ? SceneEngine.scrollLimit - SceneEngine.clipX
                        : limited;
                BuildController.setSlotPosition(GameState.dragSlot, GameState.movingX[GameState.dragSlot] + amount,
                        GameState.movingY[GameState.dragSlot]);
            }
        }
        int previous = SceneEngine.clipX;
        SceneEngine.clipX += amount;
        updateScroll();
        // clipY follows the change that survived normalisation: clipX going from -20 to 0 lowers
        // clipY by 20.
        SceneEngine.clipY += previous - SceneEngine.clipX;
        GameState.scrollPending = false;
    }

    /**
     * The y of element 0 on screen 89 is read once and cached in labelBaseY, where -1 means not
     * read yet. The result is that base minus getCellCost for the frame.
     */
    public static int getCounterFromCache(int frame, int side) {
        if (GameState.labelBaseY == -1) {
            SceneEngine.seekRecord(89, 0);
            GameState.labelBaseY = SceneEngine.posY;
        }
        return GameState.labelBaseY - getCellCost(frame, side);
    }

    /**
     * Tab 6 copies catalogRows into a new shownRows array. System.arraycopy copies only the
     * references to the inner rows, so sortRows also rewrites field 6 of the catalog's rows. The
     * copy is sorted with in-stock rows first, and listMode becomes 1. Other tabs keep the current
     * rows. Tab buttons 5 and 6 are then marked and the list rebuilt.
     */
    static void showShopTab(int tab) {
        switch (tab) {
            case 6: {
                SceneEngine.setText(87, 12, "");
                GameState.listMode = 1;
                GameState.shownRows = new String[GameState.catalogRows.length][];
                System.arraycopy(GameState.catalogRows, 0, GameState.shownRows, 0, GameState.shownRows.length);
                sortRows(GameState.shownRows);
                break;
            }
        }
        SceneEngine.setSelected(87, 5, tab == 5);
        SceneEngine.setSelected(87, 6, tab == 6);
        refreshShopList();
    }

    /**
     * Element 37 of screen 37 uses frame 22 when enabled and 24 otherwise. Its mirror flag and
     * elements 35, 36 and 39 are on only when enabled and not retreating. Element 38 additionally
     * needs a selected offer.
     */
    public static final void setSideButtons(boolean enabled) {
        SceneEngine.setFrameId(37, 37, enabled ? 22 : 24);
        SceneEngine.setMirror(37, 37, !GameState.isRetreat && enabled);
        SceneEngine.setElementVisible(37, 39, !GameState.isRetreat && enabled);
        SceneEngine.setElementVisible(37, 35, !GameState.isRetreat && enabled);
        SceneEngine.setElementVisible(37, 36, !GameState.isRetreat && enabled);
        SceneEngine.setElementVisible(37, 38, !GameState.isRetreat && enabled && GameState.selectedItem != null);
    }

    /**
     * Queues the popup through GameState.queuePopup with 0 as the final argument.
     */
    public static final void addPendingPopup(int screen, int first, int second, int state) {
        GameState.queuePopup(screen, first, second, state, 0);
    }

    /**
     * Stores the mode and shows element 0 of screen 36 for mode 0, or element 1 for any other
     * mode.
     */
    static void setMode(int mode) {
        GameState.gameMode = mode;
        boolean firstMode = GameState.gameMode == 0;
        SceneEngine.setElementVisible(36, 0, firstMode);
        SceneEngine.setElementVisible(36, 1, !firstMode);
    }

    /**
     * Sets up the per-side battle counters, index 0 for the player and 1 for the enemy. Each
     * side's hp starts at MissionMenu.getCount(side), its die point is hp per unit, and its miss
     * chance is the average morale (0 in a retreat). The attack value grows with the gap between
     * the two sides' strengths, and the results are logged. Both armies need at least one unit: a
     * count of 0 divides by zero and indexes hpScales at -1.
     */
    public static final void initBattleStats() {
        GameState.battleTick = 0;
        GameState.battleRound = 0;
        GameState.maxHp = new short[2];
        GameState.hp = new short[2];
        GameState.unitCount = new byte[2];
        GameState.diePoint = new short[2];
        GameState.missChance = new byte[2];
        GameState.playerHits = 0;
        GameState.enemyHits = 0;
        GameState.turnIndex = 0;
        GameState.unitCount[0] = (byte) GameState.playerUnits.size();
        GameState.unitCount[1] = (byte) GameState.enemyUnits.size();
        int side = 0;
        while (side < 2) {
            GameState.missChance[side] = GameState.isRetreat ? (byte) 0 : (byte) BattleLogic.averageMorale(side);
            GameState.hp[side] = GameState.maxHp[side] = (short) MissionMenu.getCount(side);
            GameState.diePoint[side] = (short) (GameState.hp[side] / GameState.unitCount[side]);
            ++side;
        }
        // hpScale is chosen by the smaller army: 3 units against 5 uses hpScales[2].
        GameState.hpScale = GameState.hpScales[Platform.minInt(GameState.unitCount[0], GameState.unitCount[1]) - 1];
        int enemyStrength = GameState.maxHp[1] / GameState.hpScale;
        int playerStrength = GameState.maxHp[0] / GameState.hpScale;
        int weaker = Platform.minInt(enemyStrength, playerStrength);
        // ratio is the stronger strength over the weaker one, in tenths. Strengths 40 and 100 give
        // 25, which falls in the band below 50, so attackValue is 40 * 25 / 10 = 100. A weaker
        // strength of 0, with maxHp below hpScale, throws on this division.
        int ratio = 10 * Platform.maxInt(enemyStrength, playerStrength) / weaker;
        if (GameState.isRetreat) {
            // A retreat always uses attack value 6, whatever the strengths.
            GameState.attackValue = 6;
        } else if (ratio < 25) {
            GameState.attackValue = weaker * 12 / 10;
        } else if (ratio < 50) {
            GameState.attackValue = weaker * 25 / 10;
        } else if (ratio < 100) {
            GameState.attackValue = weaker * 30 / 10;
        } else if (ratio < 200) {
            GameState.attackValue = weaker * 40 / 10;
        } else {
            GameState.attackValue = weaker * 49 / 10;
        }
        GameState.playerStartHp = GameState.hp[0];
        Platform.log("==== START BATTLE =====");
        Platform.log("Player HP: " + GameState.hp[0] + ", die point:" + GameState.diePoint[0]
                + ", miss:" + GameState.missChance[0]);
        Platform.log("Enemy HP: " + GameState.hp[1] + ", die point:" + GameState.diePoint[1]
                + ", miss:" + GameState.missChance[1]);
        Platform.log("AttackValue: " + GameState.attackValue);
        Platform.log("==== ============ =====");
        return;
    }

    public static boolean isHalfMode() {
        return GameState.gameMode == 1;
    }

    /**
     * Returns an empty player slot, or -1 when none is found. From the left, slots 0 to maxUnits -
     * 1 are tried in order. From the centre, the limit is maxUnits / 2 and slots alternate
     * outward: with maxUnits 6 the order is 3, 2, 4, 1, 5, 0.
     */
    static int findFreeSlot(boolean fromCenter) {
        int limit = fromCenter ? GameState.maxUnits / 2 : GameState.maxUnits;
        int offset = 0;
        for (int i = 0; i < limit; i++) {
            if (fromCenter) {
                // alternate right and left of the middle slot
                offset++;
                int right = limit + offset - 1;
                if (BattleLogic.findUnitWithId(false, right) == null) {
                    return right;
                }
                int left = limit - offset;
                if (BattleLogic.findUnitWithId(false, left) == null) {
                    return left;
                }
            } else if (BattleLogic.findUnitWithId(false, i) == null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Lays out a notification label. The line count is measured on element 2 of screen 89 and
     * picks the frame through getCellOffset. The text goes into element 2 + lines - 1, and
     * labelOffset stores the frame's offset. Example: three lines on side 0 give frame 24 and text
     * element 4.
     */
    static void layoutLabel(String text, int screen, int side) {
        int lines = getTileOffset(text, 89, 2);
        SceneEngine.setFrameId(screen, side == 0 ? 1 : 1, getCellOffset(lines, side));
        SceneEngine.layoutElement(screen, 2, 6, false);
        SceneEngine.layoutElement(screen, 2, 6, false);
        int element = side == 0 ? 2 + (lines - 1) : 2 + (lines - 1);
        SceneEngine.setElementVisible(screen, element, true);
        SceneEngine.setText(screen, element, text);
        GameState.labelOffset = getCounterFromCache(getCellOffset(lines, side), side);
    }

    /**
     * Size difference, from elementSlots[75], between a frame and the one-line base frame (28 on
     * side 0, 39 on side 1). It is 0 for the base frame itself. Example: three lines on side 0
     * give getFrameWidth(24) - getFrameWidth(28).
     */
    static int getCellCost(int frame, int side) {
        int none = 0;
        int baseFrame = side == 0 ? 28 : 39;
        if (baseFrame == frame) {
            return none;
        }
        int baseWidth = GameState.elementSlots[75].getFrameWidth(baseFrame);
        return GameState.elementSlots[75].getFrameWidth(frame) - baseWidth;
    }

    /**
     * Keyboard movement over the six formation slots while the grid is active and not retreating.
     * The cursor follows a fixed map: up 1 to 0, 3 to 1, 4 to 2; down 0 to 1, 1 to 3, 2 to 4; left
     * 2 to 1, 4 to 3, 5 to 4; right 1 to 2, 3 to 4, 4 to 5. Any other move is ignored. The
     * highlight is redrawn only when the slot actually changes.
     */
    public static void handleMenuInput() {
        if (GameState.gridActive && !GameState.isRetreat) {
            int key = Platform.getKey();
            if (key != -1) {
                switch (key) {
                    case 1:
                    case 8: {
                        switch (GameState.gridCursor) {
                            case 1: {
                                SoundPlayer.playSound(91);
                                GameState.gridCursor = 0;
                                break;
                            }
                            case 3: {
                                SoundPlayer.playSound(91);
                                GameState.gridCursor = 1;
                                break;
                            }
                            case 4: {
                                SoundPlayer.playSound(91);
                                GameState.gridCursor = 2;
                                break;
                            }
                        }
                        if (GameState.selectedIndex != GameState.gridCursor) {
                            GameState.selectedIndex = GameState.gridCursor;
                            highlightSlot(GameState.selectedIndex);
                        }
                        break;
                    }
                    case 2:
                    case 14: {
                        switch (GameState.gridCursor) {
                            case 0: {
                                SoundPlayer.playSound(91);
                                GameState.gridCursor = 1;
                                break;
                            }
                            case 1: {
                                SoundPlayer.playSound(91);
                                GameState.gridCursor = 3;
                                break;
                            }
                            case 2: {
                                SoundPlayer.playSound(91);
                                GameState.gridCursor = 4;
                                break;
                            }
                        }
                        if (GameState.selectedIndex != GameState.gridCursor) {
                            GameState.selectedIndex = GameState.gridCursor;
                            highlightSlot(GameState.selectedIndex);
                        }
                        break;
                    }
                    case 3:
                    case 10: {
                        switch (GameState.gridCursor) {
                            case 2: {
                                SoundPlayer.playSound(91);
                                GameState.gridCursor = 1;
                                break;
                            }
                            case 4: {
                                SoundPlayer.playSound(91);
                                GameState.gridCursor = 3;
                                break;
                            }
                            case 5: {
                                SoundPlayer.playSound(91);
                                GameState.gridCursor = 4;
                                break;
                            }
                        }
                        if (GameState.selectedIndex != GameState.gridCursor) {
                            GameState.selectedIndex = GameState.gridCursor;
                            highlightSlot(GameState.selectedIndex);
                        }
                        break;
                    }
                    case 4:
                    case 12: {
                        switch (GameState.gridCursor) {
                            case 1: {
                                SoundPlayer.playSound(91);
                                GameState.gridCursor = 2;
                                break;
                            }
                            case 3: {
                                SoundPlayer.playSound(91);
                                GameState.gridCursor = 4;
                                break;
                            }
                            case 4: {
                                SoundPlayer.playSound(91);
                                GameState.gridCursor = 5;
                                break;
                            }
                        }
                        if (GameState.selectedIndex != GameState.gridCursor) {
                            GameState.selectedIndex = GameState.gridCursor;
                            highlightSlot(GameState.selectedIndex);
                        }
                        break;
                    }
                    case 5:
                    case 11: {
                        // Select on an occupied slot returns its unit to the available list. On an
                        // empty slot it switches back to the entry list. Pending keys are then
                        // cleared.
                        BattleUnit unit = BattleLogic.findUnitWithId(false, GameState.gridCursor);
                        GameState.selectedIndex = GameState.gridCursor;
                        if (unit != null) {
                            GameState.playerUnits.removeElement(unit);
                            GameState.insertItem(unit, unit.getLevelByte());
                            BattleLogic.updateBattleMenu();
                            SoundPlayer.playSound(89);
                        } else {
                            setPendingState(0);
                        }
                        highlightSlot(GameState.selectedIndex);
                        Platform.clearKeys();
                    }
                }
            }
            return;
        }
    }

    /**
     * Runs while spawning is on and timer 3 has elapsed. A roll of 8 or more from randomInt(0, 10)
     * queues a copy of a unit for the current side. The side alternates after every such roll,
     * even when no unit matched. The next check comes after 1500 ms, or after randomInt(1500,
     * 4000) ms when randomInt(0, 2) returns 0.
     */
    public static void spawnRandomUnit() {
        if (GameState.spawningActive && MissionMenu.isReady(3)) {
            if (Platform.randomInt(0, 10) >= 8) {
                BattleUnit next = findNextItem(GameState.spawnEnemySide);
                if (next != null) {
                    queueUnit(next.createCopy(), GameState.spawnEnemySide);
                }
                GameState.spawnEnemySide = !GameState.spawnEnemySide;
            }
            int delay = 1500;
            if (Platform.randomInt(0, 2) == 0) {
                delay = Platform.randomInt(1500, 4000);
            }
            MissionMenu.startTimer(3, delay);
        }
    }

    /**
     * Looks up the unit's type, its stat 0, in lockedTypes; that type must be a valid index of the
     * array.
     */
    public static boolean isLocked(BattleUnit unit) {
        return GameState.lockedTypes[unit.getStat(0)];
    }

    /**
     * Makes one time per offer row, each -1; no offer rows give an empty array.
     */
    static void resetOfferTimes() {
        int count = 0;
        int size = GameState.offerRows == null ? 0 : GameState.offerRows.length;
        GameState.offerTimes = new long[size];
        int i = 0;
        while (i < GameState.offerTimes.length) {
            GameState.offerTimes[i] = -1L;
            ++i;
        }
    }

    /**
     * Paints the moving list in order, so later units are drawn over earlier ones.
     */
    public static void drawMovingUnits() {
        int n = 0;
        while (n < GameState.movingUnits.size()) {
            ((BattleUnit) GameState.movingUnits.elementAt(n)).draw(Platform.graphics);
            ++n;
        }
    }

    /**
     * Handles the shop list while screen 87 shows and returns true so the caller skips its own
     * input; otherwise it returns false at once. Buttons 5 and 6 switch tabs, and 9 closes the
     * shop and goes back to the entry list. A confirmed entry goes to selectOffer, and both the
     * selection and the tap are then cleared.
     */
    static boolean handleTopKeys() {
        if (!SceneHelper.isElementDone(87)) {
            return false;
        }
        switch (MenuScreen.getPendingSelection(87)) {
            case 5: {
                SoundPlayer.playSound(91);
                showShopTab(5);
                break;
            }
            case 6: {
                SoundPlayer.playSound(91);
                showShopTab(6);
                break;
            }
            case 9: {
                SoundPlayer.playSound(89);
                closeShop(false);
                setPendingState(0);
            }
            default:
                break;
        }
        isShopFlagSet();
        // The confirmation rule matches the setup list's: a pending tap, or select or key 18
        // outside the top bar, with no touch drag in progress.
        if (SceneEngine.selectedEntry != -1
                && (Platform.isTapPending()
                        || (MenuController.isSelectPressed() || Platform.isKeyPressed(18)) && !GameState.menuFlag2)
                && !Platform.isTouchDragging()) {
            selectOffer(SceneEngine.selectedEntry);
            SceneEngine.selectedEntry = -1;
            SceneEngine.tappedEntry = -1;
        }
        return true;
    }

    /**
     * An anchor of -1 marks that no drag is in progress, and flickDistance -1 keeps isFlickStrong
     * false until the camera moves again.
     */
    static void resetDragState() {
        GameState.anchorX = -1;
        GameState.anchorY = -1;
        GameState.flickDistance = -1;
        GameState.dragReset = true;
        GameState.autoScroll = false;
    }

    /**
     * Moves between the two options of confirm menu 113 (0 and 1, no wrap-around). Select clears
     * confirmPending and confirms the current choice. Nothing happens during a retreat.
     */
    static void handleConfirmKeys() {
        if (GameState.isRetreat) {
            return;
        }
        int key = Platform.getKey();
        if (key != -1) {
            switch (key) {
                case 1:
                case 8: {
                    if (GameState.confirmChoice > 0) {
                        SoundPlayer.playSound(91);
                        GameState.confirmChoice--;
                        MenuController.setMenuOption(113, GameState.confirmChoice);
                    }
                    break;
                }
                case 2:
                case 14: {
                    if (GameState.confirmChoice < 1) {
                        SoundPlayer.playSound(91);
                        GameState.confirmChoice++;
                        MenuController.setMenuOption(113, GameState.confirmChoice);
                    }
                    break;
                }
                case 5:
                case 11: {
                    GameState.confirmPending = false;
                    MenuController.setConfirm(113, GameState.confirmChoice);
                }
            }
        }
    }

    /**
     * Finds the element of an entry's cell that was hit, scanning the grid sprite's frames from
     * the last down to 0 so the topmost wins. A frame qualifies when it is visible for this entry
     * (per-entry data if present, else its own flag) and hit. Types 12 and 17 also need the entry
     * enabled. The first qualifying frame that passes the area test, or any qualifying frame while
     * select is pressed outside the top bar, becomes tappedEntry; otherwise it stays -1.
     */
    public static final void findTappedEntry(int entry) {
        int frame;
        SceneEngine.tappedEntry = -1;
        int frameCount = SceneEngine.getFrameCount(SceneEngine.gridSpriteId);
        getEntryPosition(entry, GameState.tmpPos);
        int entryX = GameState.tmpPos[0];
        int entryY = GameState.tmpPos[1];
        int hits = 0;
        frame = frameCount - 1;
        while (frame >= 0) {
            SceneEngine.seekRecord(SceneEngine.gridSpriteId, frame);
            boolean selectable = SceneEngine.elementType == 12 || SceneEngine.elementType == 17;
            Object visibility = SceneEngine.getElementData(frame, 5);
            boolean visible = visibility != null && ((short[]) visibility).length > 0
                    ? ((short[]) visibility)[entry] != 0
                    : SceneEngine.visible;
            boolean hit = visible && SceneEngine.hitFlag;
            if (hit && selectable) {
                Object enabled = SceneEngine.getElementData(frame, 11);
                if (enabled != null && ((short[]) enabled).length > 0) {
                    hit = ((short[]) enabled)[entry] != 0;
                }
            }
            if (hit) {
                SceneHelper.fillAreaRect(SceneEngine.gridSpriteId, frame, GameState.tmpRect, entryX, entryY);
                if (SceneHelper.isKindOne(GameState.tmpRect, 0) || SceneHelper.isKindThree(GameState.tmpRect, 0)
                        || (MenuController.isSelectPressed() || Platform.isKeyPressed(18)) && !GameState.menuFlag2) {
                    Platform.log(new StringBuffer().append("tap ").append(frame).toString());
                    SceneEngine.tappedEntry = frame;
                    return;
                }
            }
            --frame;
        }
    }

    /**
     * Runs each time timer 4 elapses. The spawnTable row for the level gives the delay range in
     * seconds (fields 0 and 1), a spawn threshold (field 2, compared against randomInt(0, 100))
     * and candidate unit types from field 3 on. Example: a row starting 2, 5 restarts the timer at
     * between 2000 and 5000 ms.
     */
    public static void spawnReinforcements() {
        if (MissionMenu.isReady(4)) {
            int level = GameState.missionType == 1 ? GameState.getMissionData(GameState.currentLevel, 0) : 1;
            if (GameState.spawnTable[level][2] >= Platform.randomInt(0, 100)) {
                BattleLogic.spawnUnit(
                        GameHelper.findItem(7, 32, GameState.spawnTable[level][3 + Platform.randomInt(0, 4)], false),
                        true);
            }
            MissionMenu.startTimer(4, Platform.randomInt(1000 * GameState.spawnTable[level][0],
                    1000 * GameState.spawnTable[level][1]));
        }
    }

    /**
     * True when no player unit holds the slot. It also sets selectedIndex to the slot, so every
     * call moves the selection.
     */
    public static boolean isSlotFree(int slot) {
        boolean free = true;
        BattleUnit unit = BattleLogic.findUnitWithId(false, slot);
        GameState.selectedIndex = slot;
        if (unit != null) {
            free = false;
        }
        return free;
    }

    /**
     * Calls leave(true) on every moving unit, turns spawning off and parks both markers at (-99,
     * -99). The moving list itself is not cleared here.
     */
    public static void stopSpawning() {
        if (GameState.spawningActive) {
            int n = 0;
            while (n < GameState.movingUnits.size()) {
                ((BattleUnit) GameState.movingUnits.elementAt(n)).leave(true);
                ++n;
            }
            GameState.spawningActive = false;
            GameState.markerActive = false;
            MenuController.setTargetMarker(2, -99, -99, 0);
            MenuController.setTargetMarker(0, -99, -99, 0);
        }
    }

    /**
     * Price of a row. In gem mode it is field 4 as it is. Otherwise field 4 is multiplied by 8 and
     * by a value from the last entry of the levelTable row for the current level count (capped at
     * the table's size), then rounded to the nearest hundred with exactly 50 rounding down. A
     * level count of at least 1 is needed, or the row index is -1.
     */
    public static int computeValue(String[][] rows, int index) {
        int basePrice = Integer.parseInt(rows[index][4]);
        if (GameState.usesGems())
            return basePrice;
        int levelIndex = Platform.minInt(GameState.levelTable.length, GameActions.getLevelCount());
        int last = GameState.levelTable[levelIndex - 1].length - 1;
        int price = basePrice * 8 * (GameState.levelTable[levelIndex - 1][last] ^ 0xFFFFFFEF);
        // Rounding examples: 1234 gives remainder 34 and becomes 1200; 1250 becomes 1200; 1251
        // gives 51 and becomes 1300.
        int remainder = price % 100;
        int rounded;
        if (remainder <= 50) {
            rounded = price - remainder;
        } else {
            rounded = price + (100 - remainder);
        }
        return rounded;
    }

    /**
     * Takes the focus out of the list (focus and previous focus -1, top bar active) and resets the
     * row counters and the held-key flag. resetInput instead puts the focus on entry 0.
     */
    public static void clearKeyFlags() {
        GameState.menuFlag2 = true;
        SceneEngine.focusIndex = -1;
        SceneEngine.previousFocus = -1;
        GameState.visibleRow = 0;
        GameState.cursorLine = 0;
        GameState.columnIndex = 0;
        GameState.lastRowColumn = 1;
        GameState.lastRowMode = false;
        GameState.atLastRow = false;
        GameState.shortGrid = false;
        GameState.rowStart = 0;
        GameState.keyHeld = false;
    }

    /**
     * Label style for screen 89: element 1 gets frame 0, elements 8 and 9 are shown, the text goes
     * into the given element, and element 0 takes the icon's sprite and frame. drawButtonB differs
     * only in using frame 10.
     */
    static void drawButton(int screen, int element, String text, int sprite, int frame) {
        SceneEngine.setFrameId(screen, 1, 0);
        SceneEngine.setElementVisible(screen, 8, true);
        SceneEngine.setElementVisible(screen, 9, true);
        SceneEngine.setText(screen, element, text);
        SceneEngine.setSpriteId(screen, 0, sprite);
        SceneEngine.setFrameId(screen, 0, frame);
    }

    /**
     * Begins a mission. Type 1 charges the level cost (added to counter field 3 and taken from
     * supplies), sets the level's mode, loads its submissions unless retreating and opens dialog
     * 12. Type 4 uses the event mode and event level. An instant battle is then fought in full
     * right here; otherwise screen 9 opens, deferred through GameState.openScreen or directly
     * through MenuController.openMenu.
     */
    public static final void startMission(int type, boolean instant, boolean deferred) {
        GameState.quickBattle = instant;
        GameState.missionType = type;
        GameState.missionStartTime = System.currentTimeMillis();
        buildLists();
        if (type == 1) {
            int mode = GameState.getMissionData(GameState.currentLevel, 8);
            MenuScreen.addToCounterField(3, SaveData.getLevelCost(GameState.currentLevel));
            GameActions.adjustSupplies(-SaveData.getLevelCost(GameState.currentLevel));
            setMode(mode);
            if (!GameState.isRetreat) {
                MissionMenu.loadSubmissionList(GameState.currentLevel, GameState.currentSubLevel);
            }
            MenuController.openDialog(12);
            SaveData.getLevelCost(GameState.currentLevel);
        } else if (type == 4) {
            setMode(GameState.eventMode);
            MissionMenu.loadSubmissionList(GameState.eventLevel, GameState.eventSubLevel);
        }
        // Instant battle: the army is auto-filled from the centre outward, the statistics set, the
        // round finished, and updateBattleState called until it returns true.
        if (instant) {
            GameState.resetBattleState();
            GameState.armyCount = BattleLogic.collectAvailableTypes(isHalfMode());
            hasQueuedUnits();
            initBattleStats();
            BattleLogic.finishRound(true);
            // This loop ends only when updateBattleState returns true, so the battle must be able
            // to finish without input.
            while (!BattleLogic.updateBattleState()) {
            }
        } else if (deferred) {
            GameState.openScreen(9);
        } else {
            MenuController.openMenu(9);
        }
    }

    /**
     * Acts only while a label is visible. It hides screens 89 and 90 and shows element 10 of
     * screen 89. labelVisible is cleared unless keepVisible is set, in which case a later call
     * hides the screens again.
     */
    public static final void hideLabel(boolean keepVisible) {
        if (!GameState.labelVisible) {
            return;
        }
        if (!keepVisible) {
            GameState.labelVisible = false;
        }
        GameState.hideScreen(89, true);
        GameState.hideScreen(90, true);
        SceneEngine.setElementVisible(89, 10, true);
    }

    /**
     * Elements 0 to 5 of screen 39 are the six slot frames. The one equal to slot gets frame 1 and
     * the others frame 0, so -1 or any other out-of-range slot clears every highlight.
     */
    public static final void highlightSlot(int slot) {
        int i = 0;
        while (i <= 5) {
            SceneEngine.setFrameId(39, 0 + i, slot == i ? 1 : 0);
            ++i;
        }
    }

    /**
     * Services the notification queue each frame. A freshly pending first event is started, and
     * key scrolling is turned off. After that, the front event is popped when the screen that just
     * closed is its own screen while clearSelection is set, or when key 11 or 5 is pressed.
     */
    public static void handleBattleTick() {
        if (hasQueuedEvents()) {
            if (GameState.eventPending) {
                startEvents();
                GameState.eventPending = false;
                GameState.keyScrollEnabled = false;
            } else if ((GameState.clearSelection && GameState.lastClosedScreen == GameState.eventParam1[0])
                    || Platform.isKeyPressed(11) || Platform.isKeyPressed(5)) {
                popEvent();
            }
        }
    }

    /**
     * Screen 89 uses the first label style and any other screen the B style. Element 8 is then
     * hidden on both screens and the text laid out. The parameters come from the queue as screen =
     * eventParam1, element = eventParam4, frame = eventParam2 and sprite = eventParam3.
     */
    public static final void drawLabel(int type, String text, int screen, int element, int frame, int sprite) {
        int side = screen == 89 ? 0 : 1;
        switch (side) {
            case 0:
                drawButton(screen, element, text, sprite, frame);
                break;
            case 1:
                drawButtonB(screen, element, text, sprite, frame);
                break;
            default:
                break;
        }
        SceneEngine.setElementVisible(89, 8, false);
        SceneEngine.setElementVisible(90, 8, false);
        layoutLabel(text, screen, side);
    }

    /**
     * For each of the 176 indices, removes every entry that GameHelper.findEntry returns until it
     * gives -1, clearing that save slot after each removal.
     */
    static void clearAllEntries() {
        int i = 0;
        while (i < 176) {
            int lastEntry = -1;
            int entry;
            while ((entry = GameHelper.findEntry(i)) != -1) {
                GameHelper.removeEntry(entry);
                SaveData.clearSlot(i);
            }
            i++;
        }
    }

    /**
     * Rebuilds the parallel column arrays for shownRows and binds them to list 87. In listMode 0
     * the row state comes from field 6. In listMode 1 each row shows its stored count and an
     * in-stock flag, plus either a price or text 2139 depending on field 6. The row icon is 47 for
     * state 0 and 46 otherwise. Element 11 shows when the list is empty. A null list only resets
     * the clip.
     */
    static void refreshShopList() {
        SceneEngine.resetClip();
        if (GameState.shownRows == null) {
            return;
        }
        GameState.rowStates = new short[GameState.shownRows.length];
        SceneEngine.bindList(87, 10, 91, 11, GameState.rowStates, 1, true, false);
        String[] names = new String[GameState.shownRows.length];
        String[] levels = new String[GameState.shownRows.length];
        short[] icons = new short[GameState.shownRows.length];
        GameState.priceTexts = new String[GameState.shownRows.length];
        GameState.costTexts = new String[GameState.shownRows.length];
        GameState.stockTexts = new String[GameState.shownRows.length];
        GameState.stockFlags = new short[GameState.shownRows.length];
        GameState.rowFlags = new short[GameState.shownRows.length];
        GameState.rowIcons = new short[GameState.shownRows.length];
        int i = 0;
        while (i < GameState.shownRows.length) {
            if (GameState.listMode == 0) {
                // In listMode 0, a row whose state is 1 shows text 2524 in the price column; rows
                // with any other state have no price text.
                GameState.rowStates[i] = Short.parseShort(GameState.shownRows[i][6]);
                if (GameState.rowStates[i] == 1) {
                    GameState.priceTexts[i] = BuildController.getText(2524);
                }
                GameState.costTexts[i] = "";
            } else {
                int stock = getTableValue(remapSlot(Integer.parseInt(GameState.shownRows[i][7])));
                GameState.rowStates[i] = 1;
                GameState.stockTexts[i] = String.valueOf(stock);
                GameState.stockFlags[i] = (short) (stock > 0 ? 1 : 0);
                // In listMode 1, a row with "0" in field 6 shows its computed price followed by
                // text 359 in gem mode or 358 otherwise, and a cost line formatted from field 5.
                // Any other row shows text 2139 and no cost line.
                GameState.priceTexts[i] = GameState.shownRows[i][6].equals("0") ? new StringBuffer()
                        .append(computeValue(GameState.shownRows, i)).append(" ")
                        .append(BuildController.getText(GameState.usesGems() ? 359 : 358)).toString()
                        : BuildController.getText(2139);
                GameState.costTexts[i] = GameState.shownRows[i][6].equals("0")
                        ? GameState.formatText(2527, GameState.shownRows[i][5])
                        : "";
            }
            // The enabled flag of each row mirrors its state, so a row in state 0 cannot be chosen
            // through column 7.
            GameState.rowFlags[i] = GameState.rowStates[i];
            GameState.rowIcons[i] = (short) (GameState.rowStates[i] == 0 ? 47 : 46);
            names[i] = GameState.shownRows[i][0];
            levels[i] = MissionMenu.scoreToLevel(GameState.shownRows[i][3]);
            icons[i] = MenuScreen.doubleOrCap(Short.parseShort(GameState.shownRows[i][2]));
            ++i;
        }
        SceneEngine.setColumnTexts(4, 6, levels);
        SceneEngine.setColumnTexts(5, 6, names);
        SceneEngine.setColumnTexts(6, 6, GameState.costTexts);
        SceneEngine.setColumnTexts(8, 6, GameState.priceTexts);
        SceneEngine.setColumnValues(2, 0, icons);
        SceneEngine.setColumnValues(0, 0, GameState.rowIcons);
        SceneEngine.setColumnValues(9, 5, GameState.stockFlags);
        SceneEngine.setColumnValues(10, 5, GameState.stockFlags);
        SceneEngine.setColumnTexts(10, 6, GameState.stockTexts);
        SceneEngine.setColumnValues(7, 11, GameState.rowFlags);
        SceneEngine.setElementVisible(87, 11, GameState.shownRows.length <= 0);
        if (GameState.listMode == 0) {
            resetOfferTimes();
        }
        GameState.toggleEnabled = false;
    }

    /**
     * Reads the short stored at slot through GameHelper.readShort.
     */
    static int getTableValue(int slot) {
        int none = 0;
        return GameHelper.readShort(slot);
    }

    /**
     * Shows screen 87 through showScreen, resets the clip, drops the row buffers and refreshes the
     * battle menu. Without keepState it also clears the pending shop visit and sets listMode to
     * -1.
     */
    static void closeShop(boolean keepState) {
        if (!keepState) {
            GameState.hasPending = false;
            GameState.listMode = -1;
        }
        SceneHelper.showScreen(87);
        SceneEngine.resetClip();
        clearBuffers();
        BattleLogic.updateBattleMenu();
    }

    /**
     * Builds labelBuffer from an optional title line, marked with a backslash and 1, followed by
     * the body, marked with a backslash and 0, using the remapped text id. Only the body text is
     * passed to layoutLabel, on screen 89 side 0. The screen then gets status 2, and labelVisible
     * lets hideLabel act.
     */
    public static final void showLabel(int titleId, int textId) {
        int mappedId = remapId(textId);
        GameState.labelBuffer.setLength(0);
        if (titleId != -1) {
            GameState.labelBuffer.append("\\");
            GameState.labelBuffer.append(1);
            GameState.labelBuffer.append(BuildController.getText(titleId));
            GameState.labelBuffer.append("\n");
        }
        GameState.labelBuffer.append("\\");
        GameState.labelBuffer.append(0);
        GameState.labelBuffer.append(BuildController.getText(mappedId));
        GameState.labelTextId = mappedId;
        SceneEngine.setElementVisible(89, 8, false);
        SceneEngine.setElementVisible(89, 10, false);
        SceneEngine.setElementVisible(89, 9, false);
        GameState.labelVisible = true;
        layoutLabel(BuildController.getText(mappedId), 89, 0);
        GameState.setStatus(89, 2);
    }

    /**
     * Pixel height of the text at the element: the line count from getTileOffset passed to the
     * element sprite's getLinesHeight.
     */
    static final int getTextHeight(String text, int screen, int element) {
        int lines = getTileOffset(text, screen, element);
        SceneEngine.seekRecord(screen, element);
        return GameState.spriteTable[SceneEngine.spriteId].getLinesHeight(lines);
    }

    /**
     * Auto-fills the army. Up to maxUnits times, while armyCount is above zero, it takes the
     * strongest available unit and places a copy in the next slot from the centre outward. It
     * stops early when findFreeSlot returns -1, and reports whether any unit was placed.
     */
    public static final boolean hasQueuedUnits() {
        boolean placed = false;
        int i = 0;
        while (GameState.armyCount > 0 && i < GameState.maxUnits) {
            BattleUnit unit = BattleLogic.findStrongestUnit(isHalfMode(), true);
            GameState.selectedIndex = findFreeSlot(true);
            if (GameState.selectedIndex == -1) {
                return placed;
            }
            if (unit != null) {
                queueItem(GameState.playerUnits, unit.createCopy(), GameState.selectedIndex, true);
                highlightSlot(GameState.selectedIndex);
                placed = true;
            }
            ++i;
        }
        return placed;
    }

    /**
     * For a "MERC" offer, one is taken off the stored count at the stock slot named by field 7.
     * The index is read from GameState.selectedItem, not from offer.
     */
    static void applyRewards(String[] offer) {
        if (offer[1].equals("MERC")) {
            int slot = remapSlot(Integer.parseInt(GameState.selectedItem[7]));
            SceneHelper.clearPendingTarget();
            addToCounterValue(slot, -1);
        }
    }

    /**
     * Second label style, for screens other than 89: identical to drawButton except that element 1
     * uses frame 10.
     */
    static void drawButtonB(int screen, int element, String text, int sprite, int frame) {
        SceneEngine.setFrameId(screen, 1, 10);
        SceneEngine.setElementVisible(screen, 8, true);
        SceneEngine.setElementVisible(screen, 9, true);
        SceneEngine.setText(screen, element, text);
        SceneEngine.setSpriteId(screen, 0, sprite);
        SceneEngine.setFrameId(screen, 0, frame);
    }

    /**
     * Moves elements first to last of the screen by offsetY, one record at a time: seek, change
     * posY, write back. An empty range does nothing.
     */
    public static void shiftElements(int screen, int first, int last, int offsetY) {
        if (first > last) {
            return;
        }
        while (first <= last) {
            SceneEngine.seekRecord(screen, first);
            SceneEngine.posY += offsetY;
            SceneEngine.seekWrite(screen, first);
            ++first;
        }
    }

    /**
     * Records the entry as the selection, keeps the previous selection in previousFocus, and flags
     * the change.
     */
    static void selectIndex(int entry) {
        SceneEngine.previousFocus = SceneEngine.selectedEntry;
        SceneEngine.selectedEntry = entry;
        SceneEngine.selectionChanged = true;
    }

    /**
     * Stored counts sit two units apart from stockBase: index 3 maps to stockBase + 6.
     */
    static int remapSlot(int index) {
        return GameState.stockBase + index * 2;
    }

    /**
     * Event missions use eventInfo[2], and story missions count units by mode for the current
     * level. Any other type derives the level from field 2 of currentOffer, which must then be
     * set.
     */
    public static int getMissionLevel() {
        if (GameState.missionType == 4) {
            return GameState.eventInfo[2];
        }
        if (GameState.missionType == 1) {
            return SaveData.countUnitsByMode(GameActions.getLevelCount(), GameState.currentLevel);
        }
        return MenuScreen.levelForValue(Integer.parseInt(GameState.currentOffer[2]));
    }

    /**
     * Writes the value to the slot through GameHelper.writeShort.
     */
    static void setTableValue(int slot, int value) {
        GameHelper.writeShort(slot, value);
    }

    /**
     * eventTop is -1 when empty, so any value of 0 or more means at least one notification is
     * waiting.
     */
    public static boolean hasQueuedEvents() {
        return GameState.eventTop >= 0;
    }

    /**
     * Moves focus in a card grid whose entries come in blocks of four: rowStart and rowStart + 1
     * form one line, rowStart + 2 and + 3 the next. Keys 1/8 and 2/14 switch lines (focus ±2,
     * columnIndex 0 or 1). Keys 3/10 and 4/12 move along a line and past its end into the
     * neighbouring block (focus ±3, rowStart ±4) with a two-cell scroll, or change tab at the
     * grid's ends. A partial final block is handled in last-row mode. Returns true only when
     * scrollBy ran.
     */
    public static boolean handleGridKey(int key) {
        int step = 0;
        // Fewer than four entries means the grid is a single partial block, so short-grid and
        // last-row modes start on.
        if (SceneEngine.textCount / 4 == 0) {
            GameState.shortGrid = true;
            GameState.lastRowMode = true;
        }
        SceneEngine.seekRecord(SceneEngine.gridSpriteId, SceneEngine.gridFrameId);
        int cellSize = SceneEngine.gridVertical ? SceneEngine.height : SceneEngine.width;
        switch (key) {
            case 1:
            case 8: {
                if (GameState.isRetreat || GameState.inputBlocked) {
                    return false;
                }
                GameState.showPanel = false;
                if (SceneEngine.gridVertical) {
                    // In last-row mode, lastRowColumn numbers the focus position inside the
                    // partial block. Moving up from the first line leaves for the tab bar, unless
                    // in state 23 or while screen 87 or 93 shows.
                    if (GameState.lastRowMode) {
                        switch (GameState.lastRowColumn) {
                            case 1: {
                                if (GameState.columnIndex > 0) {
                                    SoundPlayer.playSound(91);
                                    GameState.columnIndex--;
                                    SceneEngine.focusIndex -= 2;
                                    GameState.lastRowColumn = 1;
                                } else if (!GameState.isRetreat && GameState.state != 23
                                        && !SceneHelper.isElementDone(87)
                                        && !SceneHelper.isElementDone(93)) {
                                    SceneEngine.focusIndex = -1;
                                    GameState.menuFlag2 = true;
                                    GameState.tabIndex = GameState.savedTab;
                                    // States 22, 28 and 41 give the tab bar its active look: frame
                                    // 3, elements 21 and 22 shown, 20 hidden.
                                    switch (GameState.state) {
                                        case 22:
                                        case 28:
                                        case 41: {
                                            SceneEngine.setFrameId(GameState.tabBarScreen, GameState.tabBarElement, 3);
                                            SceneEngine.setElementVisible(GameState.tabBarScreen, 21, true);
                                            SceneEngine.setElementVisible(GameState.tabBarScreen, 22, true);
                                            SceneEngine.setElementVisible(GameState.tabBarScreen, 20, false);
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                    resetCounters();
                                    SoundPlayer.playSound(91);
                                    return false;
                                } else {
                                    return false;
                                }
                                break;
                            }
                            case 2: {
                                if (GameState.columnIndex > 0) {
                                    SoundPlayer.playSound(91);
                                    GameState.columnIndex--;
                                    SceneEngine.focusIndex -= 2;
                                    GameState.lastRowColumn = 2;
                                } else if (!GameState.isRetreat && GameState.state != 23
                                        && !SceneHelper.isElementDone(87)
                                        && !SceneHelper.isElementDone(93)) {
                                    SceneEngine.focusIndex = -1;
                                    GameState.menuFlag2 = true;
                                    GameState.tabIndex = GameState.savedTab;
                                    switch (GameState.state) {
                                        case 22:
                                        case 28:
                                        case 41: {
                                            SceneEngine.setFrameId(GameState.tabBarScreen, GameState.tabBarElement, 3);
                                            SceneEngine.setElementVisible(GameState.tabBarScreen, 21, true);
                                            SceneEngine.setElementVisible(GameState.tabBarScreen, 22, true);
                                            SceneEngine.setElementVisible(GameState.tabBarScreen, 20, false);
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                    resetCounters();
                                    SoundPlayer.playSound(91);
                                    return false;
                                } else {
                                    return false;
                                }
                                break;
                            }
                            case 3: {
                                if (GameState.columnIndex > 0) {
                                    SoundPlayer.playSound(91);
                                    GameState.columnIndex--;
                                    SceneEngine.focusIndex -= 2;
                                    GameState.lastRowColumn = 1;
                                }
                                break;
                            }
                            case 4: {
                                if (GameState.columnIndex > 0) {
                                    SoundPlayer.playSound(91);
                                    GameState.columnIndex--;
                                    SceneEngine.focusIndex -= 2;
                                    GameState.lastRowColumn = 2;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    } else if (GameState.columnIndex > 0) {
                        SoundPlayer.playSound(91);
                        GameState.columnIndex--;
                        SceneEngine.focusIndex -= 2;
                    } else if (!GameState.isRetreat && GameState.state != 23
                            && !SceneHelper.isElementDone(87) && !SceneHelper.isElementDone(93)) {
                        SceneEngine.focusIndex = -1;
                        GameState.menuFlag2 = true;
                        GameState.tabIndex = GameState.savedTab;
                        switch (GameState.state) {
                            case 22:
                            case 28:
                            case 41: {
                                SceneEngine.setFrameId(GameState.tabBarScreen, GameState.tabBarElement, 3);
                                SceneEngine.setElementVisible(GameState.tabBarScreen, 21, true);
                                SceneEngine.setElementVisible(GameState.tabBarScreen, 22, true);
                                SceneEngine.setElementVisible(GameState.tabBarScreen, 20, false);
                                break;
                            }
                            default:
                                break;
                        }
                        resetCounters();
                        SoundPlayer.playSound(90);
                        return false;
                    } else {
                        return false;
                    }
                } else {
                    // In horizontal grids, up always hands focus to the top bar and returns false.
                    SceneEngine.focusIndex = -1;
                    GameState.menuFlag2 = true;
                    return false;
                }
                break;
            }
            case 2:
            case 14: {
                if (GameState.isRetreat || GameState.inputBlocked) {
                    return false;
                }
                GameState.showPanel = false;
                if (SceneEngine.gridVertical) {
                    if (GameState.lastRowMode) {
                        // A short grid of one or two entries cannot move down unless the current
                        // tab has type 13.
                        if (GameState.shortGrid
                                && (SceneEngine.textCount % 4 == 2 || SceneEngine.textCount % 4 == 1)
                                && Tabs.typeAt(GameState.currentTabId, GameState.tabIds) != 13) {
                            return false;
                        }
                        switch (GameState.lastRowColumn) {
                            case 1: {
                                // Down moves to the second line only when the partial block has
                                // three entries. A focus past the last entry is pulled back to it.
                                // Otherwise, on a tab of type 13, side menu 61 opens with choice 0
                                // and the focus and column saved.
                                if (GameState.columnIndex < 1 && SceneEngine.textCount % 4 > 2) {
                                    if (SceneEngine.focusIndex < SceneEngine.textCount - 1) {
                                        SoundPlayer.playSound(91);
                                        GameState.columnIndex++;
                                        SceneEngine.focusIndex += 2;
                                        if (SceneEngine.textCount % 4 == 3) {
                                            GameState.lastRowColumn = 3;
                                        }
                                    }
                                    if (SceneEngine.focusIndex > SceneEngine.textCount - 1) {
                                        SoundPlayer.playSound(91);
                                        SceneEngine.focusIndex = SceneEngine.textCount - 1;
                                        GameState.lastRowColumn = 3;
                                    }
                                } else if (Tabs.typeAt(GameState.currentTabId, GameState.tabIds) == 13) {
                                    GameState.sideMenuChoice = 0;
                                    GameState.savedFocus = SceneEngine.focusIndex;
                                    SceneEngine.focusIndex = -1;
                                    GameState.savedColumn = GameState.columnIndex;
                                    GameState.sideMenuOpen = true;
                                    SoundPlayer.playSound(90);
                                    MenuController.setMenuOption(61, GameState.sideMenuChoice);
                                }
                                break;
                            }
                            case 2:
                            case 4: {
                                if (GameState.columnIndex < 1 && SceneEngine.textCount % 4 > 2) {
                                    SoundPlayer.playSound(91);
                                    GameState.columnIndex++;
                                    SceneEngine.focusIndex += 2;
                                    if (SceneEngine.focusIndex > SceneEngine.textCount - 1) {
                                        SceneEngine.focusIndex = SceneEngine.textCount - 1;
                                        GameState.lastRowColumn = 3;
                                    } else {
                                        GameState.lastRowColumn = 4;
                                    }
                                } else if (Tabs.typeAt(GameState.currentTabId, GameState.tabIds) == 13) {
                                    GameState.sideMenuChoice = 0;
                                    GameState.savedFocus = SceneEngine.focusIndex;
                                    SceneEngine.focusIndex = -1;
                                    GameState.savedColumn = GameState.columnIndex;
                                    GameState.sideMenuOpen = true;
                                    SoundPlayer.playSound(90);
                                    MenuController.setMenuOption(61, GameState.sideMenuChoice);
                                }
                                break;
                            }
                            case 3: {
                                if (Tabs.typeAt(GameState.currentTabId, GameState.tabIds) == 13) {
                                    GameState.sideMenuChoice = 0;
                                    GameState.savedFocus = SceneEngine.focusIndex;
                                    SceneEngine.focusIndex = -1;
                                    GameState.savedColumn = GameState.columnIndex;
                                    GameState.sideMenuOpen = true;
                                    SoundPlayer.playSound(90);
                                    MenuController.setMenuOption(61, GameState.sideMenuChoice);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    } else if (GameState.columnIndex < 1) {
                        SoundPlayer.playSound(91);
                        GameState.columnIndex++;
                        SceneEngine.focusIndex += 2;
                    } else if (GameState.sideMenuAllowed
                            && Tabs.typeAt(GameState.currentTabId, GameState.tabIds) == 13) {
                        GameState.sideMenuChoice = 0;
                        GameState.savedFocus = SceneEngine.focusIndex;
                        SceneEngine.focusIndex = -1;
                        GameState.savedColumn = GameState.columnIndex;
                        GameState.sideMenuOpen = true;
                        SoundPlayer.playSound(90);
                        MenuController.setMenuOption(61, GameState.sideMenuChoice);
                    }
                }
                break;
            }
            case 3:
            case 10: {
                if (GameState.isRetreat || GameState.inputBlocked) {
                    return false;
                }
                GameState.showPanel = false;
                if (SceneEngine.gridVertical) {
                    // Entries 0 and 2 start the first block's two lines, so moving left from them
                    // changes to the previous tab instead.
                    if (SceneEngine.focusIndex != 0 && SceneEngine.focusIndex != 2) {
                        if (GameState.lastRowMode) {
                            switch (GameState.lastRowColumn) {
                                case 1: {
                                    // Leaving last-row mode steps back into the last full block.
                                    // Focus moves back 3 with a two-cell scroll, or, from position
                                    // 3 in a block that is not three long, back 2 with one cell.
                                    // Short grids stay in last-row mode.
                                    if (!GameState.shortGrid) {
                                        GameState.lastRowMode = false;
                                        GameState.lastRowColumn = 0;
                                        GameState.scrollPending = true;
                                        if (SceneEngine.textCount % 4 == 3) {
                                            SoundPlayer.playSound(91);
                                            SceneEngine.focusIndex -= 3;
                                            GameState.columnIndex = 0;
                                            step = 2 * cellSize;
                                        } else {
                                            SoundPlayer.playSound(91);
                                            SceneEngine.focusIndex -= 3;
                                            GameState.columnIndex = 0;
                                            step = 2 * cellSize;
                                        }
                                    }
                                    break;
                                }
                                case 2:
                                case 4: {
                                    SoundPlayer.playSound(91);
                                    SceneEngine.focusIndex--;
                                    GameState.lastRowColumn--;
                                    break;
                                }
                                case 3: {
                                    if (!GameState.shortGrid) {
                                        GameState.lastRowMode = false;
                                        GameState.scrollPending = true;
                                        GameState.lastRowColumn = 0;
                                        if (SceneEngine.textCount % 4 == 3) {
                                            SoundPlayer.playSound(91);
                                            SceneEngine.focusIndex -= 3;
                                            GameState.columnIndex = 1;
                                            step = 2 * cellSize;
                                        } else {
                                            SoundPlayer.playSound(91);
                                            SceneEngine.focusIndex -= 2;
                                            GameState.columnIndex = 1;
                                            step = cellSize;
                                        }
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        } else if (SceneEngine.focusIndex == GameState.rowStart + 1
                                || SceneEngine.focusIndex == GameState.rowStart + 3) {
                            SoundPlayer.playSound(91);
                            SceneEngine.focusIndex--;
                        } else if (GameState.rowStart >= 4) {
                            SoundPlayer.playSound(91);
                            GameState.scrollPending = true;
                            step = 2 * cellSize;
                            SceneEngine.focusIndex -= 3;
                            GameState.rowStart -= 4;
                        }
                        // With full blocks only, atLastRow clears once the focus is before the
                        // last block.
                        if (SceneEngine.textCount % 4 == 0
                                && SceneEngine.focusIndex < SceneEngine.textCount - 4 - 1) {
                            GameState.atLastRow = false;
                        }
                    } else {
                        if (GameState.state == 23 || SceneHelper.isElementDone(93)
                                || SceneHelper.isElementDone(87)) {
                            return false;
                        }
                        // Tab change to the left wraps from 0 to the last tab. In a bar of more
                        // than five tabs, passing tabBounds[0] scrolls the bar one tab width. The
                        // panel is refreshed, the tab bar takes its inactive look (frame 2), and
                        // input resets to entry 0.
                        GameState.tabIndex--;
                        if (GameState.tabIndex >= 0) {
                            if (GameState.tabIndex < GameState.tabBounds[0] && GameState.tabIds.length > 5) {
                                ShopMenu.scrollBy(GameState.tabWidth, false);
                                ShopMenu.setScrollPos(GameState.tabIndex, false);
                            }
                        } else {
                            GameState.tabIndex = GameState.tabIds.length - 1;
                            ShopMenu.scrollToIndex(GameState.tabIndex, 0, true);
                        }
                        ShopMenu.selectNext();
                        SoundPlayer.playSound(90);
                        int featured = Tabs.indexOf(GameState.currentTabId, GameState.featuredTabs);
                        ShopMenu.refreshPanel(GameState.state, GameState.currentTabId);
                        GameState.tabChanged = true;
                        if (featured != -1) {
                            GameMenuScreen.initKeyFlags();
                        }
                        GameState.savedTab = GameState.tabIndex;
                        resetInput();
                        SceneEngine.setFrameId(GameState.tabBarScreen, GameState.tabBarElement, 2);
                        SceneEngine.setElementVisible(GameState.tabBarScreen, 21, false);
                        SceneEngine.setElementVisible(GameState.tabBarScreen, 22, false);
                        SceneEngine.setElementVisible(GameState.tabBarScreen, 20, true);
                        return false;
                    }
                } else if (SceneEngine.focusIndex > 0) {
                    SoundPlayer.playSound(91);
                    SceneEngine.focusIndex--;
                    GameState.cursorLine--;
                    if (GameState.cursorLine <= 0) {
                        GameState.cursorLine = 0;
                        GameState.visibleRow--;
                    }
                }
                switch (GameState.state) {
                    default:
                        break;
                }
                break;
            }
            case 4:
            case 12: {
                if (GameState.isRetreat || GameState.inputBlocked) {
                    return false;
                }
                GameState.showPanel = false;
                if (SceneEngine.gridVertical) {
                    // At the grid's end (the last entries of a full last block, or the end
                    // positions of a partial one) right changes to the next tab, wrapping to 0.
                    // Past tabBounds[4] in a bar of more than five tabs, the bar scrolls and its
                    // position is set four tabs back.
                    if (!GameState.lastRowMode
                            && (SceneEngine.focusIndex == SceneEngine.textCount - 1
                                    || SceneEngine.focusIndex == SceneEngine.textCount - 1 - 2)
                            && SceneEngine.textCount % 4 == 0
                            || GameState.lastRowMode && (GameState.lastRowColumn == 2 || GameState.lastRowColumn == 3
                                    || GameState.lastRowColumn == 1
                                            && SceneEngine.focusIndex == SceneEngine.textCount - 1)) {
                        if (GameState.state == 23 || SceneHelper.isElementDone(93)
                                || SceneHelper.isElementDone(87)) {
                            return false;
                        }
                        GameState.tabIndex++;
                        if (GameState.tabIndex <= GameState.tabIds.length - 1) {
                            if (GameState.tabIndex > GameState.tabBounds[4] && GameState.tabIds.length > 5) {
                                ShopMenu.scrollBy(-GameState.tabWidth, false);
                                ShopMenu.setScrollPos(GameState.tabIndex - 4, false);
                            }
                        } else {
                            GameState.tabIndex = 0;
                            ShopMenu.scrollToIndex(GameState.tabIndex, 0, true);
                        }
                        ShopMenu.selectNext();
                        SoundPlayer.playSound(90);
                        int featured = Tabs.indexOf(GameState.currentTabId, GameState.featuredTabs);
                        ShopMenu.refreshPanel(GameState.state, GameState.currentTabId);
                        GameState.tabChanged = true;
                        if (featured != -1) {
                            GameMenuScreen.initKeyFlags();
                        }
                        GameState.savedTab = GameState.tabIndex;
                        resetInput();
                        SceneEngine.setFrameId(GameState.tabBarScreen, GameState.tabBarElement, 2);
                        SceneEngine.setElementVisible(GameState.tabBarScreen, 20, true);
                        return false;
                    }
                    if (GameState.lastRowMode) {
                        switch (GameState.lastRowColumn) {
                            case 1:
                            case 3: {
                                if (SceneEngine.focusIndex < SceneEngine.textCount - 1) {
                                    SoundPlayer.playSound(91);
                                    GameState.lastRowColumn++;
                                    SceneEngine.focusIndex++;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    } else if (SceneEngine.focusIndex != GameState.rowStart
                            && SceneEngine.focusIndex != GameState.rowStart + 2) {
                        if (GameState.rowStart < SceneEngine.textCount / 4 * 4 - 4) {
                            SoundPlayer.playSound(91);
                            GameState.rowStart += 4;
                            SceneEngine.focusIndex += 3;
                            GameState.scrollPending = true;
                            step = -2 * cellSize;
                        } else if (SceneEngine.textCount % 4 != 0) {
                            GameState.scrollPending = true;
                            step = -2 * cellSize;
                            GameState.lastRowMode = true;
                            int remainder = SceneEngine.textCount % 4;
                            switch (remainder) {
                                case 1:
                                case 2: {
                                    SoundPlayer.playSound(91);
                                    GameState.columnIndex = 0;
                                    SceneEngine.focusIndex = SceneEngine.textCount - remainder;
                                    break;
                                }
                                case 3: {
                                    SoundPlayer.playSound(91);
                                    if (GameState.columnIndex == 0) {
                                        SceneEngine.focusIndex = SceneEngine.textCount - remainder;
                                    } else {
                                        SceneEngine.focusIndex = SceneEngine.textCount - 1;
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                            GameState.lastRowColumn = (SceneEngine.focusIndex + 1) % 4;
                        }
                        // With full blocks only, atLastRow is set once the focus reaches the last
                        // block.
                        if (SceneEngine.textCount % 4 == 0
                                && SceneEngine.focusIndex > SceneEngine.textCount - 4 - 1) {
                            GameState.atLastRow = true;
                        }
                    } else if (SceneEngine.focusIndex < SceneEngine.textCount - 1) {
                        SoundPlayer.playSound(91);
                        SceneEngine.focusIndex++;
                    }
                } else if (SceneEngine.focusIndex < SceneEngine.textCount - 1) {
                    SoundPlayer.playSound(91);
                    SceneEngine.focusIndex++;
                    GameState.cursorLine++;
                    if (GameState.cursorLine >= SceneEngine.gridRows - 1) {
                        GameState.cursorLine = SceneEngine.gridRows - 1;
                        GameState.visibleRow++;
                    }
                }
                switch (GameState.state) {
                    default:
                        break;
                }
                break;
            }
            case 5:
            case 11: {
                // Select records the focus as the selection and resolves the element that was hit
                // through findTappedEntry. It returns false even then.
                if (GameState.inputLocked) {
                    return false;
                }
                if (SceneEngine.focusIndex != -1) {
                    GameState.showPanel = false;
                    selectIndex(SceneEngine.focusIndex);
                    findTappedEntry(SceneEngine.focusIndex);
                    return false;
                }
                break;
            }
            // Key 17 toggles the info panel under the same rules as in handleScrollKey, without
            // the per-state layout check.
            case 17: {
                if (GameState.isRetreat || GameState.inputBlocked || !GameState.toggleEnabled) {
                    return false;
                }
                if (SceneEngine.focusIndex != -1 && SceneEngine.gridSpacing != null
                        && SceneEngine.gridSpacing[SceneEngine.focusIndex] == 0) {
                    break;
                }
                SoundPlayer.playSound(90);
                GameState.showPanel = !GameState.showPanel;
                return false;
            }
            default:
                return false;
        }
        // Only horizontal grids clamp visibleRow here; vertical grids scroll by the steps set
        // above. Unlike handleScrollKey, the lower clamp does not compare gridRows with textCount.
        if (!SceneEngine.gridVertical) {
            int currentRow = SceneEngine.focusIndex / SceneEngine.gridCols;
            int currentColumn = SceneEngine.focusIndex % SceneEngine.gridCols;
            if (GameState.visibleRow < 0) {
                GameState.visibleRow = 0;
                step = cellSize;
                GameState.scrollPending = true;
            } else if (GameState.visibleRow > SceneEngine.gridRows - 1) {
                GameState.visibleRow = SceneEngine.gridRows - 1;
                step = -cellSize;
                GameState.scrollPending = true;
            } else {
                GameState.scrollPending = false;
            }
        }
        if (!GameState.scrollPending) {
            return false;
        }
        scrollBy(step);
        return true;
    }

    /**
     * listMode 0 selects an offer: it is remembered, pictured on screen 113, the shop closes and
     * dialog 31 opens. listMode 1 handles a stock row. With none in stock, it is bought if
     * resource 7 covers computeValue: coins or credits are charged, the stock is set from field 5
     * and the row updated while the shop stays open. If the resource falls short, the shop closes
     * with error 1. With stock in hand, the row is selected like an offer.
     */
    static void selectOffer(int index) {
        switch (GameState.listMode) {
            case 0: {
                GameState.selectedItemIndex = index;
                GameState.selectedItem = GameState.shownRows[index];
                setTileGroup(GameState.shownRows[index]);
                closeShop(false);
                SoundPlayer.playSound(90);
                MenuController.openDialog(31);
                break;
            }
            case 1: {
                int slot = remapSlot(Integer.parseInt(GameState.shownRows[index][7]));
                if (getTableValue(slot) <= 0) {
                    if (BuildController.hasResources(7, computeValue(GameState.shownRows, index))) {
                        SoundPlayer.playSound(109);
                        if (GameState.usesGems()) {
                            GameActions.adjustCoins(-computeValue(GameState.shownRows, index));
                        } else {
                            GameActions.adjustCredits(-computeValue(GameState.shownRows, index));
                        }
                        setTableValue(slot, Short.parseShort(GameState.shownRows[index][5]));
                        GameState.stockFlags[index] = 1;
                        GameState.stockTexts[index] = String.valueOf(getTableValue(slot));
                        GameState.costTexts[index] = "";
                        GameState.priceTexts[index] = BuildController.getText(2139);
                        break;
                    }
                    closeShop(false);
                    ShopMenu.showError(1, computeValue(GameState.shownRows, index), 41);
                    setPendingState(0);
                    break;
                }
                SoundPlayer.playSound(90);
                closeShop(false);
                GameState.selectedItem = GameState.shownRows[index];
                GameState.selectedItemIndex = index;
                setTileGroup(GameState.shownRows[index]);
                MenuController.openDialog(31);
                setPendingState(0);
                break;
            }
        }
    }

    /**
     * Screen position of a grid entry: the grid origin plus column and row times the cell size,
     * with clipX added along the scrolling axis. Example, vertical with gridCols 2, a 40 by 30
     * cell and entry 5: x is origin + 40 and y is origin + 60 + clipX.
     */
    static void getEntryPosition(int entry, int[] position) {
        SceneEngine.seekRecord(SceneEngine.gridOriginScreen, SceneEngine.gridOriginElement);
        int originX = SceneEngine.posX;
        int originY = SceneEngine.posY;
        SceneEngine.seekRecord(SceneEngine.gridSpriteId, SceneEngine.gridFrameId);
        int cellWidth = SceneEngine.width;
        int cellHeight = SceneEngine.height;
        position[0] = originX;
        position[1] = originY;
        if (SceneEngine.gridVertical) {
            position[0] += entry % SceneEngine.gridCols * cellWidth;
            position[1] += entry / SceneEngine.gridCols * cellHeight + SceneEngine.clipX;
        } else {
            position[0] += entry / SceneEngine.gridCols * cellWidth + SceneEngine.clipX;
            position[1] += entry % SceneEngine.gridCols * cellHeight;
        }
    }

    /**
     * A null offer shows the default picture (sprite 11, frame 33) and text 2085 on screen 113. An
     * offer shows sprite 10 with a frame from its field 2 and its name from field 0.
     */
    static void setTileGroup(String[] offer) {
        if (offer == null) {
            SceneEngine.setSpriteId(113, 5, 11);
            SceneEngine.setFrameId(113, 5, 33);
            SceneEngine.setTextId(113, 3, 2085);
        } else {
            SceneEngine.setSpriteId(113, 5, 10);
            SceneEngine.setFrameId(113, 5, MenuScreen.doubleOrCap(Integer.parseInt(offer[2])));
            SceneEngine.setText(113, 3, offer[0]);
        }
    }

    /**
     * Units of kind 1, 7 or 9 are tracked in unitRegistry. The result is always true.
     */
    public static boolean registerUnit(BattleUnit unit) {
        if (unit.kind == 1 || unit.kind == 7 || unit.kind == 9) {
            GameState.unitRegistry.track(unit);
        }
        return true;
    }

    // ---- the names other screens call these by ----

    static void drawChoices() {
        drawMovingUnits();
    }

    /**
     * Both centerOn and focusOn forward to handleItem with the same arguments, so they behave
     * identically.
     */
    static void centerOn(BattleUnit unit, boolean animated) {
        handleItem(unit, animated);
    }

    static void focusOn(BattleUnit unit, boolean animated) {
        handleItem(unit, animated);
    }

    static void clearAllSlots() {
        clearAllEntries();
    }

    static void clearSelection() {
        clearKeyFlags();
    }

    static void endBattle(boolean keepState) {
        closeShop(keepState);
    }

    /**
     * Returns the stored count at slot through getTableValue.
     */
    static int getSlotName(int slot) {
        return getTableValue(slot);
    }

    /**
     * Returns the storage slot for an index, stockBase + index * 2.
     */
    static int getSlotType(int index) {
        return remapSlot(index);
    }

    static void installItem(int slot, short value) {
        setTableValue(slot, value);
    }

    static void updateRange(int screen, int first, int last, int offsetY) {
        shiftElements(screen, first, last, offsetY);
    }

    /** Town map: drag, flick and key scrolling of the camera. */
    static void handleInput() {
        updateDrag();
    }

    /** Town map: keeps the camera inside the map. */
    static void update() {
        clampPosition();
    }

    /**
     * True once the current drag has moved the camera more than 10 units from its anchor.
     */
    static boolean isDragging() {
        return isFlickStrong();
    }

    static void resetDrag() {
        resetDragState();
    }

    static void hideLog(boolean keepVisible) {
        hideLabel(keepVisible);
    }

    /** True while notification balloons are queued. */
    static boolean isActive() {
        return hasQueuedEvents();
    }

    static boolean hasQueued() {
        return hasQueuedEvents();
    }

    /** Per-tick list input; see isShopFlagSet. */
    static boolean isPending() {
        return isShopFlagSet();
    }

    static boolean updateTable() {
        return isShopFlagSet();
    }

    static boolean updateInput() {
        return isShopFlagSet();
    }

    static void resetTable() {
        resetInput();
    }

    static void resetTurn() {
        resetInput();
    }

    static void resetBattle() {
        resetCounters();
    }

    static int measureText(String text, int screen, int element) {
        return getTextHeight(text, screen, element);
    }

    static boolean notifyItem(BattleUnit unit) {
        return registerUnit(unit);
    }

    static void processQueue() {
        handleBattleTick();
    }

    static void setBattleMode(int mode) {
        setMode(mode);
    }

    static void setDifficulty(int mode) {
        setMode(mode);
    }

    static void sortEntries(int side) {
        sortUnits(side);
    }

    static boolean usesSavedArmy() {
        return isHalfMode();
    }

    /** Puts a new unit of type typeId into an enemy army at a formation slot. */
    static void addEnemy(ObjectList army, int typeId, int slot, boolean fromStock) {
        // Unlike the other lookups in this file, the catalog unit is found with true as findItem's
        // final argument. placeUnit gets false as its final argument.
        GameState.placeUnit(army, GameHelper.findItem(1, 0, typeId, true), slot, fromStock, false);
    }
}
