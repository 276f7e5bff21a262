/**
 * Routes each state event to that state's handler through dispatchEvent. It runs the options
 * screen (state 45), where tab bar 73 switches between menus 70, 71 and 72 and each frame runs
 * back input, pointer input, drag and selection handling in that order. Keyboard navigation moves
 * one selection between menu cells through selectCell and selectAndActivate. Those two share
 * Game.cursorRow/cursorCol and the selectionPending, redrawNeeded and selectionDone flags. It also
 * moves the virtual cursor in battle-active states, scrolls and lays out the list on layout 76,
 * updates units and converts values by zoomPercent. Nearly all state lives in static fields of
 * Game, Layout and Platform; only dirtyFlags is held here, and many public methods just forward to
 * the helpers above.
 */
public class MenuController {

    /**
     * Runs only while pendingExit is set, which handlePointerInput sets when up is pressed on the
     * first item, and never on tab 2, where updateTouchDrag reads the keys. Left and right move
     * tabIndex within 0..2 and activate that tab on bar 73. Down hands input back to the tab's
     * menu. Up and all other actions are ignored.
     */
    static void handleBackInput() {
        if (!Game.pendingExit || Game.isTransitioning() || Game.menuState == 2) {
            return;
        }
        if (Game.locked) {
            return;
        }

        // -1 means no key action this frame, and nothing changes.
        int k = Platform.getKeyAction();
        if (k == -1) {
            return;
        }

        switch (k) {
            case 1:
            case 8:
                return;

            case 2:
            case 14:
                break;

            case 3:
            case 10:
                // At tabIndex 0 a left press does nothing. Example: tabIndex 1 and left gives 0,
                // and selectAndActivate(73, 0) picks tab 0 and sets selectionDone.
                if (Game.tabIndex > 0) {
                    Game.tabIndex--;
                    selectAndActivate(73, Game.tabIndex);
                }
                return;

            case 4:
            case 12:
                if (Game.tabIndex < 2) {
                    Game.tabIndex++;
                    selectAndActivate(73, Game.tabIndex);
                }
                return;

            default:
                return;
        }
        
        // Only down (2 or 14) gets here, by the break out of the switch. Clearing pendingExit lets
        // handlePointerInput act again, and clearKeys drops the press so later checks in this
        // frame do not see it.
        Sound.playSound(91);
        Layout.focusReleased = false;
        Game.pendingExit = false;
        Platform.clearKeys();
        // Tab 1 focuses the first main item. Tab 0 focuses altItems[1] when the URL is null or
        // does not start with "http", otherwise altItems[0], which is the same URL test
        // handleMenuScreen uses to enable elements 8 and 11 of menu 70.
        if (Game.tabIndex == 1) {
            Game.focusTarget = Game.mainItems[0];
        } else if (Game.tabIndex == 0) {
            if (Platform.getUrl() == null || !Platform.getUrl().startsWith("http")) {
                Game.focusTarget = Game.altItems[1];
            } else {
                Game.focusTarget = Game.altItems[0];
            }
        }
        // With both at -1, selectCell's same-cell test cannot match, so the next selectCell call
        // for focusTarget selects it afresh.
        Game.cursorRow = -1;
        Game.cursorCol = -1;
    }

    /**
     * Works only on list menu 76 when input is not locked and cursor mode is off. tabIndex is the
     * list position 0..listCount-1 and scrollOffset the visible row 0..3. When the row would leave
     * that window it is pinned and the list scrolls by one scrollStep instead. Example: listCount
     * 6, tabIndex 3, scrollOffset 3, down gives tabIndex 4 and scrollOffset 4, which is pinned to
     * 3, and scrollList(-scrollStep) moves the content one row.
     */
    public static void handleDpadMove() {
        if (Game.inputLocked) {
            return;
        }
        if (Game.currentMenu != 76) {
            return;
        }
        if (Game.battleActive) {
            return;
        }
        
        if (Platform.wasKeyPressed(14) || Platform.wasKeyPressed(2)) {
            // At the last entry nothing moves and no sound plays, but the element state and
            // reselection below still run.
            if (Game.tabIndex < Game.listCount - 1 && !Game.inputLocked) {
                Game.tabIndex++;
                Game.scrollOffset++;
                if (Game.scrollOffset > 3) {
                    Game.scrollOffset = 3;
                    scrollList(-Game.scrollStep);
                }
                Sound.playSound(91);
            }
           
            // Only lists of more than 4 entries scroll. At the last entry element 1 of layout 17
            // is disabled and element 2 enabled, at the first entry the reverse; scrollList
            // enables both in between.
            if (Game.listCount > 4 && Game.tabIndex >= Game.listCount - 1) {
                Layout.setEnabled(17, 1, false);
                Layout.setEnabled(17, 2, true);
            }
            // Maps the list position back to its element id through itemSlots and itemIds and
            // selects it on the current menu.
            selectItemForId(Game.tabIndex);
            return;
        }
        
        if (Platform.wasKeyPressed(8) || Platform.wasKeyPressed(1)) {
            if (Game.tabIndex > 0 && !Game.inputLocked) {
                Game.tabIndex--;
                Game.scrollOffset--;
                if (Game.scrollOffset < 0) {
                    Game.scrollOffset = 0;
                    scrollList(Game.scrollStep);
                }
                Sound.playSound(91);
            }
            
            if (Game.listCount > 4 && Game.tabIndex <= 0) {
                Layout.setEnabled(17, 1, true);
                Layout.setEnabled(17, 2, false);
            }
            selectItemForId(Game.tabIndex);
            return;
        }
        
        // Confirm sets selectionDone and deselects the cell, leaving cursorRow and cursorCol as
        // they were.
        if (isConfirmPressed()) {
            Game.selectionDone = true;
            MenuManager.deselect(Game.cursorRow, Game.cursorCol);
        }
    }
    
    /**
     * Bits 0 and 1 hold the two option toggles that refreshToggles shows; getOption reads through
     * here.
     */
    static boolean isBitSet(int bit_id) {
        return FlagStore.readBit(Game.flagBits, bit_id);
    }

    /**
     * Draws frame animState of sprite 160 at the cursor only after setTarget has set hasTarget
     * while cursor mode is on; clearTarget stops it.
     */
    public static void drawPendingCursor() {
        if (Game.battleActive && Game.hasTarget) {
            Game.sprites[160].drawFrame(Platform.graphics, Game.animState, Game.cursorX, Game.cursorY, 0);
        }
    }

    /**
     * Opens state 0 through Game.openMenu, passing both flags; goBack, showMenu and setFlagsPair
     * all land here.
     */
    public static final void openMenuAt(boolean savePrev, boolean immediate) {
        Game.openMenu(0, savePrev, immediate);
    }

    /**
     * Keeps a single selection. The old cell named by cursorRow/cursorCol is deselected, both are
     * set to -1, then the new cell is selected and selectionPending and redrawNeeded are raised.
     * When the cursor already names the same cell and redrawNeeded is still set, it only logs and
     * returns, so per-frame calls for an unchanged focus redo nothing. setMenuOption clears
     * redrawNeeded to get past that test.
     */
    public static void selectCell(int r1, int c1) {
        if (Game.cursorRow == r1 && Game.cursorCol == c1 && Game.redrawNeeded) {
            Platform.log("!!!!! Nothing to select ............");
            return;
        }
        // Must use the old cursor values before they are wiped; in the other order the previous
        // cell would stay selected.
        MenuManager.deselect(Game.cursorRow, Game.cursorCol);
        Game.cursorRow = -1;
        Game.cursorCol = -1;

        MenuManager.select(r1, c1);
        Game.selectionPending = true;
        Game.redrawNeeded = true;
    }

    /**
     * Only in state 10 with no dialog open. Each of the 5 slots whose active field [2] is 1 is
     * drawn with frame 7+i of sprite 160 at the slot's x and y; for example an active slot 2 draws
     * frame 9.
     */
    public static void drawTimedUnits() {
        if (Game.state != 10) {
            return;
        }
        if (Game.isDialogOpen()) {
            return;
        }

        for (int i = 0; i < 5; i++) {
            if (Game.unitSlots[i][2] == 1) {
                Game.sprites[160].drawFrame(Platform.graphics, 7 + i, Game.unitSlots[i][0], Game.unitSlots[i][1], 0);
            }
        }
    }

    /**
     * The calls run in layer order: background 36 (skipped when skipIntro is set), borders,
     * choices (not while input is locked), unit sprites, bullets, units, painted units, foreground
     * 37, and the unit slot markers last on top. The clip is opened to the full 320x240 screen and
     * the caller's clip state is restored at the end.
     */
    public static void renderFrame() {
        SceneController.saveClipState();
        Platform.setClip(0, 0, 320, 240);
        if (!Game.skipIntro) {
            Layout.drawBackground(Platform.graphics, 36, 0, 0);
        }
        BattleLogic.drawBorders();
        if (!Game.inputLocked) {
            BattleScreen.drawChoices();
        }
        BattleLogic.drawUnitSprites();
        BattleLogic.drawBullets();
        BattleLogic.drawUnits();
        GameActions.paintAllUnits(Platform.graphics);
        Layout.drawForeground(Platform.graphics, 37, 0, 0);
        drawUnitSlots();
        SceneController.restoreClipState();
    }

    /**
     * Returns how far cursorY lies outside the band 50..190: negative above, positive below, 0
     * inside. Example: cursorY 30 gives -20 and 200 gives 10. updateInputCursor uses the same band
     * to clear cursorCentered.
     */
    public static int clampYOffset() {
        if (Game.cursorY < 50) {
            return Game.cursorY - 50;
        } else if (Game.cursorY > 190) {
            return Game.cursorY - 190;
        }
        return 0;
    }

    /**
     * Polls tab bar 73 and menus 70, 71 and 72 in turn, once each frame, and reacts to the element
     * chosen on each. The tabs open menu 70 (options with toggles), 71 (topic list) or 72 (after
     * openEndMenu), and closeOtherMenus runs before each open so only the chosen menu of the three
     * stays open.
     */
    static void handleMenuSelection() {
        int action = MenuScreen.getPendingSelection(73);
        switch (action) {
            case 0:
                Sound.stopAll();
                // refreshToggles shows the stored bits first; the applyToggle calls below set the
                // same elements again, so they end up matching soundOn and musicOn.
                refreshToggles();
                Sound.playSound(91);
                closeOtherMenus(70);
                MenuManager.open(70);
                // Tab 0 sets menuState 0, so handlePointerInput walks altItems on menu 70.
                selectTab(0, 73, 0, 2);
                applyToggle(0, Game.soundOn);
                applyToggle(1, Game.musicOn);
                break;
            case 1:
                Sound.stopAll();
                Sound.playSound(91);
                closeOtherMenus(71);
                MenuManager.open(71);
                selectTab(1, 73, 0, 2);
                break;
            case 2:
                Sound.stopAll();
                Sound.playSound(91);
                openEndMenu();
                closeOtherMenus(72);
                MenuManager.open(72);
                selectTab(2, 73, 0, 2);
                break;
            }
        
        // On menu 70, element 8 opens the platform URL, 9 opens state 17, 14 flips soundOn and
        // starts music 19 or stops music, 15 flips musicOn, 21 opens state 40 only with hasPass,
        // 24 shows dialog 5 with text 2053, and 25 returns to the saved state unless a transition
        // runs.
        action = MenuScreen.getPendingSelection(70);
        switch (action) {
            case 8:
                Sound.playSound(90);
                Platform.openUrl(Platform.getUrl());
                break;
            case 9:
                openScreen(17);
                break;
            case 14:
                Game.soundOn = !Game.soundOn;
                applyToggle(0, Game.soundOn);
                if (Game.soundOn) {
                    Sound.playMusic(19);
                } else {
                    Sound.stopMusic();
                }
                break;
            case 15:
                Game.musicOn = !Game.musicOn;
                applyToggle(1, Game.musicOn);
                if (Game.musicOn) {
                    Sound.stopAll();
                    // Blocks the calling thread for 200 ms between stopping all sounds and playing
                    // sound 90; an interrupt is ignored.
                    try { Thread.sleep(200); } catch (Exception ignored) {}
                    Sound.playSound(90);
                }
                break;
            case 21:
                if (!Game.hasPass) {
                    break;
                }
                Sound.playSound(90);
                openScreen(40);
                break;
            case 24:
                Sound.playSound(90);
                Game.showDialog(5, 2053);
                // While pendingExit is set, handlePointerInput returns at once and handleBackInput
                // takes the keys.
                Game.pendingExit = true;
                break;
            case 25:
                if (Game.isTransitioning()) {
                    break;
                }
                Sound.playSound(89);
                // openPauseMenu stores returnScreen before opening state 45, so this goes back to
                // the state the menu was opened from.
                openScreen(Game.returnScreen);
                break;
        }

        // Element 16 goes back. Any other result counts as a topic pick only when confirm was
        // pressed (selectionDone) while menu 71 is open and focusElem is 5..9.
        action = MenuScreen.getPendingSelection(71);
        switch (action) {
            case 16:
                Sound.playSound(89);
                openScreen(Game.returnScreen);
                break;
            default:
                if (Game.selectionDone && MenuManager.isOpen(71) && Game.focusElem >= 5 && Game.focusElem <= 9) {
                    Sound.playSound(90);
                    switch (Game.focusElem) {
                        // Each topic sets bgIndex 0 and a bgTile that initSlider measures to size
                        // the slider; topics 5 and 8 share tile 13.
                        case 5:
                            Game.bgIndex = 0;
                            Game.bgTile = 13;
                            break;
                        case 6:
                            Game.bgIndex = 0;
                            Game.bgTile = 39;
                            break;
                        case 7:
                            Game.bgIndex = 0;
                            Game.bgTile = 32;
                            break;
                        case 8:
                            Game.bgIndex = 0;
                            Game.bgTile = 13;
                            break;
                        case 9:
                            Game.bgIndex = 0;
                            Game.bgTile = 22;
                            break;
                        default:
                            break;
                    }
                    // Swaps the topic list for menu 72 with tab 1 shown and menuState 1, so the
                    // slider branch of handlePointerInput runs next.
                    MenuManager.close(71);
                    MenuManager.open(72);
                    selectTab(1, 73, 0, 2);
                    // action is the activated topic element (5..9), so i is the topic index 0..4.
                    int i = Game.focusElem - 5;
                    // Example: focusElem 7 gives i 2, overlay 97 and text id 2549 in element 7 of
                    // menu 72.
                    Game.overlayId = 95 + i;
                    Layout.setText(72, 7, 2547 + i);
                    Layout.setEnabled(72, 8, true);
                    Layout.focusReleased = false;
                    // initSlider needs overlayId, bgIndex and bgTile already set, since it scrolls
                    // and measures them; the overlay is opened after it.
                    initSlider();
                    MenuManager.open(Game.overlayId);
                }
                break;
            }

        // Element 8 of menu 72: in menuState 1 (a topic opened from tab 1) it goes back to the
        // topic list. Otherwise it leaves to returnScreen and stops all sounds.
        action = MenuScreen.getPendingSelection(72);
        switch (action) {
            case 8:
                if (Game.menuState == 1) {
                    closeSlotMenu();
                    break;
                }
                Sound.playSound(89);
                openScreen(Game.returnScreen);
                Sound.stopAll();
                break;
            default:
                break;
            }
    }

    /**
     * Maps raw key codes to action ids. Codes 48..57 give 6..15 (code minus 42) and 65..90 give
     * 33..58 (code minus 32). Digit codes 49..57 therefore yield the ids this file treats as the
     * eight directions and confirm (7..15). The rest map singly: 32 to 59, -9 to 61, 10 to 60, -8
     * to 11, 5 to 4, 2 to 3, 6 to 2 and 1 to 1.
     */
    public static void registerKeyMappings() {
        Platform.mapKey(false, 48, 6);
        Platform.mapKey(false, 49, 7);
        Platform.mapKey(false, 50, 8);
        Platform.mapKey(false, 51, 9);
        Platform.mapKey(false, 52, 10);
        Platform.mapKey(false, 53, 11);
        Platform.mapKey(false, 54, 12);
        Platform.mapKey(false, 55, 13);
        Platform.mapKey(false, 56, 14);
        Platform.mapKey(false, 57, 15);
        Platform.mapKey(false, 65, 33);
        Platform.mapKey(false, 66, 34);
        Platform.mapKey(false, 67, 35);
        Platform.mapKey(false, 68, 36);
        Platform.mapKey(false, 69, 37);
        Platform.mapKey(false, 70, 38);
        Platform.mapKey(false, 71, 39);
        Platform.mapKey(false, 72, 40);
        Platform.mapKey(false, 73, 41);
        Platform.mapKey(false, 74, 42);
        Platform.mapKey(false, 75, 43);
        Platform.mapKey(false, 76, 44);
        Platform.mapKey(false, 77, 45);
        Platform.mapKey(false, 78, 46);
        Platform.mapKey(false, 79, 47);
        Platform.mapKey(false, 80, 48);
        Platform.mapKey(false, 81, 49);
        Platform.mapKey(false, 82, 50);
        Platform.mapKey(false, 83, 51);
        Platform.mapKey(false, 84, 52);
        Platform.mapKey(false, 85, 53);
        Platform.mapKey(false, 86, 54);
        Platform.mapKey(false, 87, 55);
        Platform.mapKey(false, 88, 56);
        Platform.mapKey(false, 89, 57);
        Platform.mapKey(false, 90, 58);
        Platform.mapKey(false, 32, 59);
        Platform.mapKey(false, -9, 61);
        Platform.mapKey(false, 10, 60);
        Platform.mapKey(false, -8, 11);
        Platform.mapKey(false, 5, 4);
        Platform.mapKey(false, 2, 3);
        Platform.mapKey(false, 6, 2);
        Platform.mapKey(false, 1, 1);
    }

    /**
     * Moves the focus inside the open tab's menu. It stays idle while the tab bar has input
     * (pendingExit), during a transition or while locked. menuState 0 walks the visible altItems
     * of menu 70; menuState 1 either scrolls the help slider or walks mainItems of menu 71;
     * menuState 2 is left to updateTouchDrag.
     */
    static void handlePointerInput() {
        if (Game.pendingExit) {
            return;
        }
        if (Game.isTransitioning()) {
            return;
        }
        if (Game.locked) {
            return;
        }
        if (Game.menuState == 0) {
            int k = Platform.getKeyAction();
            if (k != -1) {
                switch (k) {
                case 1:
                case 8:
                    // altIndex is focusElem's position in altItems, or -1 when absent. Up from
                    // altItems[0] hands input to the tab bar. Otherwise the loop climbs to the
                    // nearest visible item above, and when none is visible it reaches index 0 and
                    // hands input to the tab bar as well.
                    int altIndex = findByteIndex(Game.focusElem, Game.altItems);
                    Sound.playSound(91);
                    if (Game.focusElem == Game.altItems[0]) {
                        Layout.focusReleased = true;
                        Game.pendingExit = true;
                    } else {
                        for (int i = altIndex - 1; i >= 0; i--) {
                            if (Layout.isVisible(70, Game.altItems[i])) {
                                Game.focusTarget = Game.altItems[i];
                                selectCell(70, Game.focusTarget);
                                return;
                            } else if (i <= 0) {
                                Layout.focusReleased = true;
                                Game.pendingExit = true;
                            }
                        }
                    }
                    break;
                case 2:
                case 14:
                    // Down takes the first visible item after the current one. At the last item,
                    // or with nothing visible below, focus stays and no sound plays.
                    int downIndex = findByteIndex(Game.focusElem, Game.altItems) + 1;
                    for (int i = downIndex; i <= Game.altItems.length - 1; i++) {
                        if (Layout.isVisible(70, Game.altItems[i])) {
                            Game.focusTarget = Game.altItems[i];
                            Sound.playSound(91);
                            selectCell(70, Game.focusTarget);
                            break;
                        }
                    }
                    break;
                case 5:
                case 11:
                    // Returns before the reselect below, so the confirmed cell stays deselected
                    // this frame.
                    Game.selectionDone = true;
                    MenuManager.deselect(Game.cursorRow, Game.cursorCol);
                    return;
                default:
                    break;
                }
            }

            // Runs every frame; selectCell's same-cell test decides whether anything changes.
            selectCell(70, Game.focusTarget);

        } else if (Game.menuState == 1) {
            // Slider mode: menu 72 is open and its element 8 is visible. Elements 9 and 10 are
            // enabled unless slidePos sits at 0 or at slideRange. The branch always returns, so
            // mainItems navigation is not reached in this mode.
            if (MenuManager.isOpen(72) && Layout.isVisible(72, 8)) {
                Layout.setEnabled(72, 9, Game.slidePos != 0);
                Layout.setEnabled(72, 10, Game.slidePos != Game.slideRange);
                if (Platform.wasKeyPressed(8) || Platform.wasKeyPressed(1)) {
                    if (Game.slidePos < Game.slideRange) {
                        // Raises the slider position by 20 within 0..slideRange, with both the
                        // scroll and the pinned background row kept in step.
                        Game.slidePos = Platform.clamp(Game.slideRange, 0, Layout.getScroll(Game.overlayId) + 20);
                        Sound.playSound(91);
                        Layout.setScroll(Game.overlayId, Game.slidePos);
                        // Re-pins row bgIndex of the overlay at slideBase after the scroll change;
                        // clearKeys drops the press so it moves the slider only once.
                        Layout.setY(Game.overlayId, Game.bgIndex, Game.slideBase);
                        Platform.clearKeys();
                    }
                } else if (Platform.wasKeyPressed(14) || Platform.wasKeyPressed(2)) {
                    if (Game.slidePos > 0) {
                        // Lowers the slider position by 20 within 0..slideRange.
                        Game.slidePos = Platform.clamp(Game.slideRange, 0, Layout.getScroll(Game.overlayId) - 20);
                        Sound.playSound(91);
                        Layout.setScroll(Game.overlayId, Game.slidePos);
                        Layout.setY(Game.overlayId, Game.bgIndex, Game.slideBase);
                        Platform.clearKeys();
                    }
                }
                return;
            }
            
            // Up on mainItems[0] hands input to the tab bar; otherwise the previous entry is
            // focused, with no visibility check as on menu 70.
            if (Platform.wasKeyPressed(8) || Platform.wasKeyPressed(1)) {
                Sound.playSound(91);
                if (Game.focusElem == Game.mainItems[0]) {
                    MenuManager.deselect(Game.cursorRow, Game.cursorCol);
                    Game.pendingExit = true;
                    Layout.focusReleased = true;
                } else {
                    int prevIndex = findByteIndex(Game.focusElem, Game.mainItems) - 1;
                    Game.focusTarget = Game.mainItems[prevIndex];
                    selectCell(71, Game.focusTarget);
                }
                return;
            }
            
            // Down acts only while focusElem is below 9. nextIndex is clamped to the last index,
            // so on the last entry focus stays put.
            if ((Platform.wasKeyPressed(14) || Platform.wasKeyPressed(2)) && Game.focusElem < 9) {
                Sound.playSound(91);
                int nextIndex = findByteIndex(Game.focusElem, Game.mainItems) + 1;
                if (nextIndex >= Game.mainItems.length) {
                    nextIndex = Game.mainItems.length - 1;
                }
                Game.focusTarget = Game.mainItems[nextIndex];
                selectCell(71, Game.focusTarget);
                return;
            }
            
            if (isConfirmPressed()) {
                Game.selectionDone = true;
                MenuManager.deselect(Game.cursorRow, Game.cursorCol);
                return;
            }
            // With no key, focusTarget is reselected so focus survives frames where something else
            // moved it.
            selectCell(71, Game.focusTarget);
            
        } else if (Game.menuState == 2) {
        }
    }

    /**
     * Slot must be an index of unitSlots. The active field 1 makes drawUnitSlots and
     * drawTimedUnits draw it; any other value hides it.
     */
    public static void setUnitSlot(int slot, int x, int y, int active) {
        Game.unitSlots[slot][0] = x;
        Game.unitSlots[slot][1] = y;
        Game.unitSlots[slot][2] = active;
    }

    /**
     * True in cursor mode until the cursor first leaves the centre band in updateInputCursor;
     * updateActiveFlag sets cursorCentered again.
     */
    public static boolean isPanelOpen() {
        return Game.battleActive && Game.cursorCentered;
    }

    /**
     * Clears exit state so menu 70 owns the keys, and enables element 9 only when the ad service
     * reports ready. It then focuses the first visible altItems entry; with none visible,
     * focusTarget keeps its previous value.
     */
    static void initMenu() {
        Game.pendingExit = false;
        Layout.focusReleased = false;
        Layout.setEnabled(70, 9, Platform.adService.isReady());
        
        for (int i = 0; i < Game.altItems.length; i++) {
            if (Layout.isVisible(70, Game.altItems[i])) {
                Game.focusTarget = Game.altItems[i];
                break;
            }
        }
        selectCell(70, Game.focusTarget);
    }

    /**
     * Only tiles found in packTable (records of 5, id at +1) copy bits 4, 8, 16, 32, 256, 512 and
     * 1024 from baseFlags; any other bit is dropped. bonusA adds 128 and bonusB adds 16 for any
     * tile. Example: a packed tile also in bonusA with baseFlags 4|2 gives 4|128 = 132.
     */
    static int buildTileFlags(int tileIndex, int baseFlags) {
        int flags = 0;
        if (isInPackTable(tileIndex)) {
            if ((baseFlags & 4) != 0) {
                flags |= 4;
            }
            if ((baseFlags & 1024) != 0) {
                flags |= 1024;
            }
            if ((baseFlags & 16) != 0) {
                flags |= 16;
            }
            if ((baseFlags & 256) != 0) {
                flags |= 256;
            }
            if ((baseFlags & 512) != 0) {
                flags |= 512;
            }
            if ((baseFlags & 8) != 0) {
                flags |= 8;
            }
            if ((baseFlags & 32) != 0) {
                flags |= 32;
            }
            if ((baseFlags & 8) != 0) {
                flags |= 8;
            }
        }
        if (hasBonusA(tileIndex)) {
            flags |= 128;
        }
        if (hasBonusB(tileIndex)) {
            flags |= 16;
        }
        return flags;
    }

    /**
     * Sends event row to the handler of state col. In the two handlers here, row 0 sets a screen
     * up, row 2 runs its frame logic and row 3 paints. While inEvent is false, onTickEvent runs
     * before and onPhaseEvent after every row. Cases 22 and 28 share ShopMenu.onStateChange, and
     * states with no case, such as 8, 14 or 42, get only those hooks and effects.
     */
    public static final void dispatchEvent(int col, int row) {
        if (!Game.inEvent) {
            SceneController.onTickEvent(row);
        }

        switch (col) {
            case 1:
                SceneController.onLoadEvent(row);
                break;
            case 2:
                SoundPlayer.handleState(row);
                break;
            case 3:
                Game.handleScreen3(row);
                break;
            case 4:
                handleLoadingScreen(row);
                break;
            case 5:
                LotteryScene.handleStartScreen(row);
                break;
            case 6:
                GameActions.handleGameState(row);
                break;
            case 7:
                MissionMenu.handleMissionListState(row);
                break;
            case 9:
                BattleScreen.enterState(row);
                break;
            case 10:
                BattleLogic.runPhase(row);
                break;
            case 11:
                LotteryScene.handleEnterState(row);
                break;
            case 12:
                SceneController.onUiEvent(row);
                break;
            case 13:
                MenuScreens.handleScreen13(row);
                break;
            case 15:
                GameMenuScreen.updateNameInput(row);
                break;
            case 16:
                ProfileData.handleScreen16(row);
                break;
            case 17:
                Game.handleScreen17(row);
                break;
            case 18:
                Game.handleScreen18(row);
                break;
            case 19:
                MenuScreens.handleScreen19(row);
                break;
            case 20:
                GameMenuScreen.handleBagScreen(row);
                break;
            case 21:
                SceneController.onMenuEvent(row);
                break;
            case 22:
                ShopMenu.onStateChange(row);
                break;
            case 23:
                MenuScreens.handleScreen23(row);
                break;
            case 24:
                MissionMenu.handleStateAction(row);
                break;
            case 25:
                GameMenuScreen.handleFusionScreen(row);
                break;
            case 26:
                MenuScreens.handleScreen26(row);
                break;
            case 27:
                LotteryScene.handleQuestScreen(row);
                break;
            case 28:
                ShopMenu.onStateChange(row);
                break;
            case 29:
                LotteryScene.paintScene(row);
                break;
            case 30:
                LotteryScene.handleStateEvent(row);
                break;
            case 31:
                LotteryScene.handleDrawEvent(row);
                break;
            case 32:
                GameMenuScreen.handleSellScreen(row);
                break;
            case 33:
                GameMenuScreen.handleExchangeScreen(row);
                break;
            case 39:
                MenuScreens.handleScreen39(row);
                break;
            case 40:
                MenuScreens.handleScreen40(row);
                break;
            case 41:
                Game.handleScreen41(row);
                break;
            case 43:
                SceneController.onIapEvent(row);
                break;
            case 45:
                handleMenuScreen(row);
                break;
            default:
                break;
        }

        // Effects of the current state are drawn over its own paint and under the GUI.
        if (row == 3) {
            Game.paintEffects();
        }
        if (!Game.inEvent) {
            SceneController.onPhaseEvent(row);
        }
    }

    /**
     * The inEvent check makes repeated calls do nothing until initLoading clears it; while set,
     * dispatchEvent skips its hooks. State 4 is the loading screen that handleLoadingScreen runs.
     */
    public static void startGame() {
        if (Game.inEvent) {
            return;
        }
        Game.inEvent = true;
        Game.setRunning(true);
        openScreen(4);
    }

    /**
     * Only clears Game's loading flag.
     */
    public static final void closeMenu() {
        Game.setLoading(false);
    }

    /**
     * Linear search returning the first match, or -1. Each byte widens to an int before comparing,
     * so a value outside -128..127 never matches.
     */
    public static int findByteIndex(int value, byte[] table) {
        for (int i = 0; i < table.length; i++) {
            if (table[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * In state 10 the key action picks activeTab instead of moving: 7 gives 0, 8 gives 1, 9 gives
     * 2, 10 gives 3, 5 or 11 gives 4, and 12 gives 5. Elsewhere a held direction moves the cursor
     * by moveSpeed, or 10 when moveSpeed is 0, and a press of 1..4 alone moves it 40. The else-if
     * chain applies only the first match each frame, so held moves win over presses.
     */
    public static void updateInputCursor() {
        switch (Game.state) {
            case 10:
                int k = Platform.getKeyAction();
                switch (k) {
                    case 7:
                        Game.activeTab = 0;
                        break;
                    case 8:
                        Game.activeTab = 1;
                        break;
                    case 9:
                        Game.activeTab = 2;
                        break;
                    case 10:
                        Game.activeTab = 3;
                        break;
                    case 5:
                    case 11:
                        Game.activeTab = 4;
                        break;
                    case 12:
                        Game.activeTab = 5;
                        break;
                    }
                break;
            default:
                // zoomed is false only when zoomPercent is not 100, dialogA and pendingUnit are
                // null and dialogFlag is off. In that case held actions 8, 10, 12 and 14 do not
                // move the cursor, though 1 to 4 still do.
                boolean zoomed = (Game.zoomPercent != 100 && Game.dialogA == null && Game.pendingUnit == null && !Game.dialogFlag) ? false : true;
                if (Platform.keyHeld(3) || (Platform.keyHeld(10) && zoomed)) {
                    Game.cursorX -= Game.moveSpeed != 0 ? Game.moveSpeed : 10;
                } else if (Platform.keyHeld(4) || (Platform.keyHeld(12) && zoomed)) {
                    Game.cursorX += Game.moveSpeed != 0 ? Game.moveSpeed : 10;
                } else if (Platform.keyHeld(1) || (Platform.keyHeld(8) && zoomed)) {
                    Game.cursorY -= Game.moveSpeed != 0 ? Game.moveSpeed : 10;
                } else if (Platform.keyHeld(2) || (Platform.keyHeld(14) && zoomed)) {
                    Game.cursorY += Game.moveSpeed != 0 ? Game.moveSpeed : 10;
                } else if (Platform.wasKeyPressed(3)) {
                    Game.cursorX -= 40;
                } else if (Platform.wasKeyPressed(4)) {
                    Game.cursorX += 40;
                } else if (Platform.wasKeyPressed(1)) {
                    Game.cursorY -= 40;
                } else if (Platform.wasKeyPressed(2)) {
                    Game.cursorY += 40;
                } else if (Platform.keyHeld(7)) {
                    Game.cursorX -= Game.moveSpeed != 0 ? Game.moveSpeed : 10;
                    Game.cursorY -= Game.moveSpeed != 0 ? Game.moveSpeed : 10;
                } else if (Platform.keyHeld(9)) {
                    Game.cursorX += Game.moveSpeed != 0 ? Game.moveSpeed : 10;
                    Game.cursorY -= Game.moveSpeed != 0 ? Game.moveSpeed : 10;
                } else if (Platform.keyHeld(13)) {
                    Game.cursorX -= Game.moveSpeed != 0 ? Game.moveSpeed : 10;
                    Game.cursorY += Game.moveSpeed != 0 ? Game.moveSpeed : 10;
                } else if (Platform.keyHeld(15)) {
                    Game.cursorX += Game.moveSpeed != 0 ? Game.moveSpeed : 10;
                    Game.cursorY += Game.moveSpeed != 0 ? Game.moveSpeed : 10;
                }
                break;
        }
        // The pointer fields take the moved position before the clamping below, so for this frame
        // they can hold values outside the screen.
        Game.prevCursorX = Game.cursorX;
        Game.prevCursorY = Game.cursorY;

        Platform.pointerLastX = Game.prevCursorX;
        Platform.pointerCurX = Game.cursorX;
        Platform.pointerLastY = Game.prevCursorY;
        Platform.pointerCurY = Game.cursorY;

        // Leaving the band 50..270 by 50..190 clears cursorCentered; nothing here sets it again,
        // only updateActiveFlag does.
        if (Game.cursorX < 50 || Game.cursorX > 270 || Game.cursorY < 50 || Game.cursorY > 190) {
            Game.cursorCentered = false;
        }
        // Zero or less goes to 0. Beyond the screen edge X goes to 270 and Y to 190, so 330
        // becomes 270 while 300 stays 300.
        if (Game.cursorX <= 0) {
            Game.cursorX = 0;
        } else if (Game.cursorX > 320) {
            Game.cursorX = 270;
        }
        if (Game.cursorY <= 0) {
            Game.cursorY = 0;
        } else if (Game.cursorY > 240) {
            Game.cursorY = 190;
        }
    }

    static void onIdleA() {
    }

    /**
     * Empty; updatePointer calls it between moving the cursor and updating the aim.
     */
    public static void onIdleB() {
    }

    static void closeOtherMenus(int id) {
        // Menus 70..72 are mutually exclusive. Closing 71 or 72 also closes the overlay and marks
        // it as -1.
        for (int i = 70; i <= 72; i++) {
            if (i != id) {
                MenuManager.close(i);
                if (i == 71 || i == 72) {
                    if (Game.overlayId != -1) {
                        MenuManager.close(Game.overlayId);
                        Game.overlayId = -1;
                    }
                }
            }
        }
    }

    /**
     * Toggle 0 is sound and 1 is music, going by the callers. It sets the checked state of element
     * flagA[index] on menu flagTargets[index], enables flagB when on and flagC when off, so one of
     * those two is enabled at a time.
     */
    static void applyToggle(int index, boolean bool) {
        Layout.setChecked(Game.flagTargets[index], Game.flagA[index], bool);
        Layout.setEnabled(Game.flagTargets[index], Game.flagB[index], bool);
        Layout.setEnabled(Game.flagTargets[index], Game.flagC[index], !bool);
    }

    /**
     * Passes a one-element array with false, so only screenID is named.
     */
    public static void setSingleBlockedItem(int screenID) {
        Game.setBlockedItems(new int[]{screenID}, false);
    }

    /**
     * Applies a queued switch. Target 0 with history pops the previous state from a 5-entry ring;
     * any other target pushes the current state and switches. Example: from A, switch to B stores
     * history[0]=A, depth 1; switch to C stores history[1]=B, depth 2; target 0 gives depth 1 and
     * state B. After more than 5 pushes the oldest entries are overwritten. Clearing pendingScreen
     * moves getScreenPhase from 2 back to 1.
     */
    public static final void advanceScreen() {
        if (Game.pendingScreen != -1) {
            if (Game.pendingScreen == 0 && Game.historyDepth > 0) {
                Game.historyDepth--;
                Game.state = Game.history[Game.historyDepth % 5];
            } else {
                Game.history[Game.historyDepth % 5] = Game.state;
                Game.historyDepth++;
                Game.state = Game.pendingScreen;
            }
            Game.lastState = Game.nextScreen;
            Game.pendingScreen = -1;
            SceneController.resetDrawFlags(Game.state);
        }
    }

    /**
     * -1, -1 with hasTarget off stops drawPendingCursor.
     */
    public static void clearTarget() {
        Game.hasTarget = false;
        Game.cursorX = -1;
        Game.cursorY = -1;
    }

    /**
     * Scans records of 5 ints from start, comparing value with each record's second field, and
     * returns that record's start or -1. The table must hold whole records past start, since
     * table[i + 1] is read for every record. Example: {7, 42, ...}, value 42, start 0 gives 0.
     */
    static int findIndexStride(int[] table, int value, int start) {
        for (int i = start; i < table.length; i += 5) {
            if (value == table[i + 1]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * packTable records hold a pack id at +0 and a sprite index at +1. The first record for
     * spriteIndex whose "/"+packId equals the current path clears the clock's sprite cache, logged
     * at level 9, and ends the search.
     */
    static void freeSpriteIfPacked(Clock clock, int spriteIndex) {
        for (int i = 0; i < Game.packTable.length; i += 5) {
            int packId = Game.packTable[i];
            if (Game.packTable[i + 1] == spriteIndex && Platform.getCurrentPath().equals("/" + packId)) {
                MenuManager.log(9, "pack -- " + packId + " spriteID " + spriteIndex + " free cache");
                clock.clearSpriteCache();
                return;
            }
        }
    }

    /**
     * The listed states switch cursor mode off. Every other state, such as 10, turns it on, marks
     * the cursor centred, puts it at 160,120 (the middle of the 320x240 screen) unless input is
     * locked, and resets animState.
     */
    public static void updateActiveFlag() {
        switch (Game.state) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 7:
            case 9:
            case 11:
            case 13:
            case 15:
            case 16:
            case 17:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 39:
            case 41:
            case 43:
            case 45:
                Game.battleActive = false;
                return;
            default:
                Game.battleActive = true;
                Game.cursorCentered = true;
                if (!Game.inputLocked) {
                    Game.cursorX = 160;
                    Game.cursorY = 120;
                }
                
                Game.animState = 0;
                return;
        }
    }

    /**
     * Only stores nextMode; syncLevel, called from tick, copies it into prevMode.
     */
    public static final void setPendingLevel(int level) {
        Game.nextMode = level;
    }

    /**
     * itemSlots and itemIds are parallel arrays: list position and element id. The first slot
     * holding position id gives the element that is focused on the current menu. With no match
     * nothing changes.
     */
    public static void selectItemForId(int id) {
        for (int i = 0; i <= Game.itemSlots.length - 1; i++) {
            if (id == Game.itemSlots[i]) {
                Game.focusElem = Game.itemIds[i];
                selectCell(Game.currentMenu, Game.focusElem);
                return;
            }
        }
    }

    /**
     * Tab 2 only. Up adds 1 to dragOffset, down takes 1, confirm resets it to 0, and left jumps to
     * tab 1 on bar 73 and returns. The result is kept within -dragLimit..dragLimit; for example
     * limit 3 with offset 3 and up gives 4, clamped to 3.
     */
    public static final void updateTouchDrag() {
        if (Game.menuState != 2) {
            return;
        }
        int action = Platform.getKeyAction();
        if (action != -1) {
            switch (action) {
                case 1:
                case 8:
                    Game.dragOffset += 1;
                    break;
                case 2:
                case 14:
                    Game.dragOffset -= 1;
                    break;
                case 3:
                case 10:
                    Game.tabIndex = 1;
                    selectAndActivate(73, Game.tabIndex);
                    return;
                case 5:
                case 11:
                    Game.dragOffset = 0;
                    break;
            }
        }
        
        if (Game.dragOffset > Game.dragLimit) {
            Game.dragOffset = Game.dragLimit;
        } else if (Game.dragOffset < -Game.dragLimit) {
            Game.dragOffset = -Game.dragLimit;
        }
    }

    /**
     * True when confirm (action 5 or 11) went down while cursor mode is on; updateAim uses it to
     * reset animState.
     */
    public static boolean isDirectionalHeld() {
        return (Platform.wasKeyPressed(5) || Platform.wasKeyPressed(11)) && Game.battleActive;
    }

    static void noOp() {
    }

    /**
     * Afterwards isSlotCached is false and getCachedValue returns -1 for the slot.
     */
    public static void clearItemSlot(int slot) {
        Game.cachedSlots[slot] = null;
    }

    /**
     * The step adds up in scrollBase, which becomes layout 76's scroll; row 0 is then pinned back
     * at scrollLimit. Negative steps come from moving down in handleDpadMove.
     */
    public static void scrollList(int step) {
        if (Game.listCount > 4) {
            Layout.setEnabled(17, 1, true);
            Layout.setEnabled(17, 2, true);
        }
        Game.scrollBase += step;
        Layout.setScroll(76, Game.scrollBase);
        Layout.setY(76, 0, Game.scrollLimit);
    }
    
    /**
     * Same as clampYOffset for X with the band 50..270; 280 gives 10 and 20 gives -30.
     */
    public static int clampX() {
        if (Game.cursorX < 50) {
            return Game.cursorX - 50;
        } else if (Game.cursorX > 270) {
            return Game.cursorX - 270;
        }
        return 0;
    }

    /**
     * Runs only when the mission's ready flag is set. Units of kind 4, and of kind 2 whose stat 6
     * is 37, are skipped, the same filter updateUnits applies.
     */
    static void tickUnits(int delta) {
        if (MissionMenu.checkReadyFlag()) {
            for (int i = 0; i < Game.units.size(); i++) {
                BattleUnit unit = (BattleUnit) Game.units.elementAt(i);
                if (unit.kind != 4 && (unit.kind != 2 || unit.getStat(6) != 37)) {
                    unit.tick(delta);
                }
            }
        }
    }

    /**
     * The keyJustPressed test comes first, so when both tests hold animState becomes 1, the frame
     * drawPendingCursor draws.
     */
    public static void updateAim() {
        if (isConfirmJustPressed()) {
            Game.animState = 1;
        } else if (isDirectionalHeld()) {
            Game.animState = 0;
        }
    }

    /**
     * Inverse of scaleToPercent, truncating. Example: zoom 150 and pos 100 give 10000/150 = 66.
     * zoomPercent must not be 0 unless it is 100, or the division throws.
     */
    static int unscaleFromPercent(int pos) {
        return Game.zoomPercent == 100 ? pos : (pos * 100) / Game.zoomPercent;
    }

    /**
     * Same record layout as packTable: 5 ints per record, tile id at +1.
     */
    static boolean hasBonusA(int index) {
        if (Game.bonusA.length != 0) {
            for (int i = 0; i < Game.bonusA.length; i += 5) {
                if (index == Game.bonusA[i + 1]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Copies nextMode into prevMode; the test only skips an equal write.
     */
    public static final void syncLevel() {
        if (Game.prevMode != Game.nextMode) {
            Game.prevMode = Game.nextMode;
        }
    }

    static void setBitFlag(int index, boolean bool) {
        FlagStore.setFlag(Game.flagBits, index, bool);
    }

    /**
     * Gives element unitId the next list position and grows listCount. An unknown id changes
     * nothing. Adding the same id again gives it the newer position and still grows listCount.
     */
    public static void addItemToList(int unitId) {
        for (int i = 0; i <= Game.itemIds.length - 1; i++) {
            if (unitId == Game.itemIds[i]) {
                Game.itemSlots[i] = Game.listCount;
                Game.listCount++;
                break;
            }
        }
    }

    /**
     * Confirm is action 5 or 11 in any mode, unlike isConfirmJustPressed, which also needs cursor
     * mode.
     */
    public static boolean isConfirmPressed() {
        return Platform.wasKeyPressed(5) || Platform.wasKeyPressed(11);
    }

    /**
     * Undoes a topic pick: closes menu 72 and its overlay, marks the overlay -1 and reopens topic
     * list 71. menuState stays 1.
     */
    static void closeSlotMenu() {
        MenuManager.close(72);
        
        if (Game.overlayId != -1) {
            MenuManager.close(Game.overlayId);
            Game.overlayId = -1;
        }
        
        MenuManager.open(71);
        
        Sound.playSound(89);
    }

    /**
     * Resets the list scroll, then picks the entry to focus. When not locked, it takes position 0,
     * sets tabIndex 0 and selects it. When locked, it takes position 1 if a save buffer was read
     * and its load did not fail, else position 0, and measures without selecting. If that entry
     * sits above scrollLimit, the list scrolls down far enough to bring it back.
     */
    public static void resetFileList() {
        Layout.setScroll(76, 0);
        
        Layout.setY(76, 0, Game.scrollLimit);
        Game.scrollOffset = 0;
        Game.scrollBase = 0;
        
        for (int i = 0; i <= Game.itemSlots.length - 1; i++) {
            if ((Game.itemSlots[i] == 0 && !Game.inputLocked) || (hasSaveSlot() && isSaveValid() && Game.itemSlots[i] == 1 && Game.inputLocked) || ((!hasSaveSlot() || !isSaveValid()) && Game.itemSlots[i] == 0 && Game.inputLocked)) {
                Game.focusElem = Game.itemIds[i];
                if (!Game.inputLocked) {
                    Game.tabIndex = 0;
                    Game.locked = false;
                    selectCell(76, Game.focusElem);
                }
                Layout.measure(76, Game.focusElem);
                
                int frameDelay = Game.sprites[Layout.spriteId].getFrameDuration(Layout.frameId);
                if (Layout.posY < Game.scrollLimit) {
                    // Example: scrollLimit 40, posY 10 and a frame duration of 20 give delta 1 +
                    // 30/20 = 2, so the list scrolls by 2 scrollSteps. A frame duration of 0 would
                    // make the division throw.
                    int delta = 1 + (Game.scrollLimit - Layout.posY) / frameDelay;
                    scrollList(Game.scrollStep * delta);
                }
                return;
            }
        }
    }

    /**
     * The slider starts at 0 with the overlay scroll at 0. slideBase is measured only once, while
     * it is still -1, as row bgIndex's y, and then re-pinned. The range is row bgIndex's height
     * minus tile bgTile's height, never below 0. Example: 300 - 120 = 180, while 100 - 120 gives 0
     * and the slider cannot move.
     */
    static void initSlider() {
        Game.slidePos = 0;
        
        Layout.setScroll(Game.overlayId, 0);
        
        if (Game.slideBase == -1) {
            Layout.measure(Game.overlayId, Game.bgIndex);
            Game.slideBase = Layout.posY;
        }
        Layout.setY(Game.overlayId, Game.bgIndex, Game.slideBase);
        
        Layout.measure(Game.overlayId, Game.bgIndex);
        Game.slideRange = Layout.height;
        
        Layout.measure(Game.overlayId, Game.bgTile);
        Game.slideRange -= Layout.height;
        
        Game.slideRange = Platform.max(0, Game.slideRange);
    }

    /**
     * Like selectCell but always sets selectionDone. When the cursor already names the cell it
     * only sets selectionDone and logs. Otherwise it swaps the selection and clears the cursor
     * after selecting. Unlike selectCell, the same-cell test ignores redrawNeeded.
     */
    public static void selectAndActivate(int newType, int newAction) {
        if (Game.cursorRow == newType && Game.cursorCol == newAction) {
            Game.selectionDone = true;
            Platform.log("!!!!! Nothing to select & do it ............");
        } else {
            MenuManager.deselect(Game.cursorRow, Game.cursorCol);
            MenuManager.select(newType, newAction);
            Game.selectionPending = true;
            Game.redrawNeeded = true;
            Game.selectionDone = true;
            Game.cursorRow = -1;
            Game.cursorCol = -1;
        }
    }

    /**
     * Confirm counted only on the frame keyJustPressed reports, and only in cursor mode.
     */
    public static boolean isConfirmJustPressed() {
        return (Platform.keyJustPressed(5) || Platform.keyJustPressed(11)) && Game.battleActive;
    }

    /**
     * Adds the pointer's vertical move since the last position to the overlay's scroll and keeps
     * the result in 0..slideRange. The caller applies slidePos with setScroll. Nothing happens
     * while the platform is editing.
     */
    static void dragSlider() {
        if (Platform.isEditing()) {
            return;
        }
        int newY = Layout.getScroll(Game.overlayId) + (Platform.pointerCurY - Platform.pointerLastY);
        Game.slidePos = Platform.clamp(Game.slideRange, 0, newY);
    }

    /**
     * Cursor mode only: move the cursor, run the idle hook, then update the aim from confirm.
     */
    public static void updatePointer() {
        if (Game.battleActive) {
            updateInputCursor();
            onIdleB();
            updateAim();
        }
    }
    
    /**
     * Every navigation alias below ends here with both flags true.
     */
    public static final void openScreen(int screen) {
        Game.openMenu(screen, true, true);
    }

    /**
     * True when activeTab, picked by key actions in state 10, equals index and no dialog is open.
     */
    public static boolean isTabActive(int index, boolean bool) {
        return Game.activeTab == index && !Game.isDialogOpen();
    }

    /**
     * Prefers the current key action when it is 1..4, else the last key. It returns true for ids
     * 1, 2, 3, 4, 7, 8, 9, 10, 12, 13, 14 and 15, the ids updateInputCursor moves on; confirm ids
     * 5 and 11 return false.
     */
    public static boolean isDirectionKey() {
        if (!Game.battleActive) {
            return false;
        }
        int k = Platform.getLastKey();
        if (Platform.getKeyAction() == 3 || Platform.getKeyAction() == 4 || Platform.getKeyAction() == 1 || Platform.getKeyAction() == 2) {
            k = Platform.getKeyAction();
        }
        return k == 3 || k == 4 || k == 1 || k == 2 || 
               k == 7 || k == 8 || k == 9 || k == 10 || 
               k == 12 || k == 13 || k == 14 || k == 15;
    }

    /**
     * returnScreen must be set before state 45 opens, since its back actions return there.
     */
    public static void openPauseMenu() {
        Game.returnScreen = Game.state;
        openScreen(45);
    }

    static boolean hasBonusB(int index) {
        if (Game.bonusB.length != 0) {
            for (int i = 0; i < Game.bonusB.length; i += 5) {
                if (index == Game.bonusB[i + 1]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Event handler for state 45. Row 0 builds the screen: tab bar 73, layout fixes, menu 70 on
     * tab 0, URL elements, toggles and focus. Row 1 stops sounds. Row 2 runs the per-frame input
     * and phase work. Row 3 does nothing. Rows 2 and 3 fall through to the exit check at the end.
     */
    public static final void handleMenuScreen(int row) {
        switch (row) {
            case 0:
                MenuManager.reset();

                MenuManager.open(73);

                // Each topic element 5..9 of menu 71 takes the position measured for elements
                // 17..21 (5 from 17, 6 from 18, 7 from 19, 8 from 21, 9 from 20), and element 8 of
                // menu 70 takes the x of element 27.
                if (!hasFixedLayout()) {
                    Layout.measure(71, 21);
                    Layout.setPosition(71, 8, Layout.posX, Layout.posY);
                    
                    Layout.measure(71, 19);
                    Layout.setPosition(71, 7, Layout.posX, Layout.posY);
                    
                    Layout.measure(71, 20);
                    Layout.setPosition(71, 9, Layout.posX, Layout.posY);
                    
                    Layout.measure(71, 18);
                    Layout.setPosition(71, 6, Layout.posX, Layout.posY);
                    
                    Layout.measure(71, 17);
                    Layout.setPosition(71, 5, Layout.posX, Layout.posY);
                    
                    Layout.measure(70, 27);
                    Layout.setPosX(70, 8, Layout.posX);
                }

                switch (Game.menuKind) {
                    case 0:
                    case 1:
                        MenuManager.setLayoutMode(1);
                        break;
                    }

                MenuManager.open(70);
                selectTab(0, 73, 0, 2);
                Sound.stopAll();

                refreshToggles();
                String url = Platform.getUrl();
                // A null URL or one not starting with "http" disables elements 8 and 11 of menu
                // 70.
                boolean newActive = url != null && url.startsWith("http");
                Layout.setEnabled(70, 8, newActive);
                Layout.setEnabled(70, 11, newActive);
                applyToggle(0, Game.soundOn);
                applyToggle(1, Game.musicOn);

                initMenu();
                return;

            case 1:
                Sound.stopAll();
                return;

            case 2:
                switch (getDebugAction()) {
                    case 0:
                        Game.hasPass = !Game.hasPass;
                        Layout.setEnabled(70, 21, false);
                        Layout.setHitFlag(70, 21, false);
                        Layout.setEnabled(70, 22, false);
                        break;
                }

                // Order matters: handleBackInput may clear pendingExit and clear keys, and
                // handlePointerInput then runs in the same frame with input back in the menu.
                // Selection handling runs last, after the keys have moved the focus.
                handleBackInput();
                handlePointerInput();
                updateTouchDrag();
                handleMenuSelection();

                // Phase 2 (leaving) reports the end menu closed once menu 102 is no longer open.
                // Phase 1 drags the slider while menu 72 is open and not animating and hitTest
                // accepts element 6's box; row bgIndex is re-pinned at slideBase every such frame
                // either way.
                switch (getScreenPhase(Game.state)) {
                    default:
                        break;

                    case 2:
                        if (!MenuManager.isOpen(102)) {
                            Game.onEndMenuClosed();
                        }
                        break;

                    case 1:
                        if (MenuManager.isOpen(72) && !MenuManager.isAnimating()) {
                            Layout.measure(72, 6);
                            if (Platform.hitTest(3, Layout.posX, Layout.posY, Layout.width, Layout.height)) {
                                dragSlider();
                                Layout.setScroll(Game.overlayId, Game.slidePos);
                            }
                            Layout.setY(Game.overlayId, Game.bgIndex, Game.slideBase);
                        }
                        break;
                }
                break;

            case 3:
                break;
            default:
                return;
        }

        // Runs after rows 2 and 3 while state 45 has a switch queued.
        if (getScreenPhase(45) == 2) {
            Game.onMenuScreenExit();
        }
    }

    /**
     * Same drawing as drawTimedUnits without the state and dialog checks; renderFrame draws it
     * last.
     */
    public static void drawUnitSlots() {
        for (int i = 0; i < 5; i++) {
            if (Game.unitSlots[i][2] == 1) {
                Game.sprites[160].drawFrame(Platform.graphics, 7 + i, Game.unitSlots[i][0], Game.unitSlots[i][1], 0);
            }
        }
    }

    /**
     * Records of 5 ints with the tile id at +1, as findIndexStride reads them.
     */
    static boolean isInPackTable(int index) {
        if (Game.packTable.length != 0) {
            for (int i = 0; i < Game.packTable.length; i += 5) {
                if (index == Game.packTable[i + 1]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Lays rows bottom-up from the last list position to 0. Each row goes at scrollY, then scrollY
     * drops by the row's frame duration plus rowGap. Example: scrollY 200, durations 30 and rowGap
     * 4 give 200, 166, 132. scrollY is used up in place, so it must be set before each call. Every
     * position 0..listCount-1 must be in itemSlots, since index -1 would throw.
     */
    public static void layoutFileList() {
        for (int i = Game.listCount - 1; i >= 0; i--) {
            int index = findByteIndex(i, Game.itemSlots);
            Layout.measure(76, Game.itemIds[index]);
            int frameDelay = Game.sprites[Layout.spriteId].getFrameDuration(Layout.frameId);
            Layout.setY(76, Game.itemIds[index], Game.scrollY);
            Game.scrollY -= frameDelay + Game.rowGap;
        }
        
        // Aligns helper elements with rows: 13, 26 (2 higher) and 23 with element 1; 14 and 27 (2
        // higher) with element 3; 24 with element 2.
        Layout.measure(76, 1);
        Layout.setY(76, 13, Layout.posY);
        Layout.setY(76, 26, Layout.posY - 2);
        Layout.setY(76, 23, Layout.posY);
        Layout.measure(76, 3);
        Layout.setY(76, 14, Layout.posY);
        Layout.setY(76, 27, Layout.posY - 2);
        Layout.measure(76, 2);
        Layout.setY(76, 24, Layout.posY);
        
        // scrollLimit is taken once from element 0's y; scrollList and resetFileList pin row 0
        // there afterwards.
        if (Game.scrollLimit == -1) {
            Layout.measure(76, 0);
            Game.scrollLimit = Layout.posY;
        }
    }

    /**
     * Shows the stored bits 0 and 1, not soundOn or musicOn.
     */
    static void refreshToggles() {
        applyToggle(0, isBitSet(0));
        applyToggle(1, isBitSet(1));
    }

    static void releaseSlot(int slot) {
        clearItemSlot(slot);
    }

    static int getDebugAction() {
        return -1;
    }

    /**
     * Returns -1 for an uncached slot, 0 for an offset past the end, else the stored value. A
     * stored -1 or 0 reads the same as those cases, and a negative offset throws.
     */
    static int getCachedValue(int slot, int offset) {
        if (isSlotCached(slot)) {
            if (offset >= Game.cachedSlots[slot].length) {
                return 0;
            }
            return Game.cachedSlots[slot][offset];
        }
        return -1;
    }
    
    /**
     * slot must be an index of cachedSlots.
     */
    public static final boolean isSlotCached(int slot) {
        if (Game.cachedSlots[slot] != null) {
            return true;
        }
        return false;
    }

    /**
     * Row 0 resets startStep, row 3 paints the 320x240 screen black, and row 2 counts updates. The
     * load runs when startStep is 1, the second row 2 call, so one update passes before the load.
     * After that startStep keeps growing and the load never repeats.
     */
    public static final void handleLoadingScreen(int row) {
        switch (row) {
            case 0:
                Game.initDone = true;
                Game.startStep = 0;
                return;

            case 3:
                Platform.setColor(0);
                Platform.fillRect(0, 0, 320, 240);
                return;

            case 2:
                if (Game.startStep == 1) {
                    // The timed-event check runs only when input is not locked and a record
                    // exists.
                    if (!Game.inputLocked && Game.hasRecord) {
                        GameActions.checkTimedEvent();
                    }
                    
                    Game.initResources();
                    // Saved data is read only when saving is on and this is not a trial; otherwise
                    // only resources are set up.
                    if (!Game.saveDisabled && !Game.isTrial) {
                        ProfileData.loadSettings();
                        Game.loadGameData();
                        ProfileData.loadProgress();
                        LotteryScene.loadSaveData();
                        ProfileData.loadInventory();
                        ProfileData.loadAchievements();
                        FlagStore.load();
                        MenuScreens.loadData();
                    }

                    Platform.onLoadFinished();
                    // Boot ends here: the splash and first data load follow.
                    openScreen(1);
                }
                Game.startStep++;
                return;
        }
    }

    /**
     * Rounds to nearest. Example: zoom 150 and value 7 give (1050 + 50)/100 = 11; at exactly 100
     * the value passes through unchanged.
     */
    static int scaleToPercent(int value) {
        return Game.zoomPercent == 100 ? value : (((Game.zoomPercent * value) + 50) / 100);
    }

    /**
     * -1 marks a free slot; list positions start at 0, so findByteIndex never matches one.
     */
    public static void clearItemList() {
        for (int i = 0; i <= Game.itemSlots.length - 1; i++) {
            Game.itemSlots[i] = -1;
        }
        Game.listCount = 0;
    }
    
    /**
     * Advances layout 15's animations, then updates units with the same kind filter as tickUnits.
     * pendingUnit is updated only when the ready flag is set. Queued removals are taken out only
     * after the update loop, so its indexes do not shift mid-loop. Reserve and summoned units are
     * updated with no filter.
     */
    static void updateUnits(int delta) {
        Layout.advanceAnimations(15, delta);
        
        for (int i = 0; i < Game.units.size(); i++) {
            BattleUnit unit = (BattleUnit) Game.units.elementAt(i);
            if (unit.kind != 4 && (unit.kind != 2 || unit.getStat(6) != 37)) {
                unit.update(delta);
            }
        }
        
        if (MissionMenu.checkReadyFlag() && Game.pendingUnit != null) {
            Game.pendingUnit.update(delta);
        }
        
        if (Game.pendingRemovals.size() > 0) {
            for (int i = 0; i < Game.pendingRemovals.size(); i++) {
                Game.units.removeElement(Game.pendingRemovals.elementAt(i));
            }
            Game.pendingRemovals.removeAllElements();
        }
        
        for (int i = 0; i < Game.reserveUnits.size(); i++) {
            ((BattleUnit) Game.reserveUnits.elementAt(i)).update(delta);
        }
        
        for (int i = 0; i < Game.summonedUnits.size(); i++) {
            ((BattleUnit) Game.summonedUnits.elementAt(i)).update(delta);
        }
    }

    /**
     * Turns cursor mode on and places the target marker that drawPendingCursor draws at x, y.
     */
    public static void setTarget(int x, int y) {
        Game.battleActive = true;
        Game.hasTarget = true;
        Game.cursorX = x;
        Game.cursorY = y;
        Game.targetSet = true;
    }

    /**
     * Puts text 2491 into element 7 of menu 72, asks for a redraw and records the wall-clock start
     * time in ms.
     */
    static void openEndMenu() {
        Game.prepareEndMenu();
        Layout.setText(72, 7, 2491);
        Game.needsRedraw = true;
        Game.tickStartMs = System.currentTimeMillis();
    }

    // ---- members the states' handlers and other files use ----

    /** Sets the options tab: tab bar 73 shows tab as chosen, and the tab's input mode follows it. */
    static void selectTab(int tab, int menu, int first, int last) {
        // menuState picks the branch of handlePointerInput and tabIndex is the start for left and
        // right on the tab bar; both are set before the scene opens.
        Game.menuState = tab;
        Game.tabIndex = tab;
        SceneController.openScene(tab, menu, first, last);
    }

    /** Phase of a state: 0 not current, 1 shown, 2 leaving (a switch away is queued). */
    static int getScreenPhase(int screen) {
        if (Game.state != screen) {
            return 0;
        }
        // Example: state 45 with pendingScreen 10 queued gives 2; with neither queue set it gives
        // 1.
        return Game.pendingScreen != -1 || Game.nextState != -1 ? 2 : 1;
    }

    /** Large screens keep the layout's own help-topic positions. */
    static boolean hasFixedLayout() {
        return Platform.largeScreenMode;
    }

    /** True when a save buffer has been read. */
    static boolean hasSaveSlot() {
        return Game.udtBuffer != null;
    }

    /** True unless the last save read failed. */
    static boolean isSaveValid() {
        return !Game.saveFailed;
    }

    /**
     * changeState, navigateTo, openMenu, openMenuId and setScreen all open a state through
     * openScreen.
     */
    public static void changeState(int screen) {
        openScreen(screen);
    }

    public static void navigateTo(int screen) {
        openScreen(screen);
    }

    public static void openMenu(int screen) {
        openScreen(screen);
    }

    public static void openMenuId(int screen) {
        openScreen(screen);
    }

    public static void setScreen(int screen) {
        openScreen(screen);
    }

    /** Sets the build controller's panel state (panels 12 and 13) with a mode. */
    public static void changeState(int panel, int mode) {
        Game.setScreenState(panel, mode);
    }

    /** The battle setup's tutorial hint id (12, 13, 31), shown as showHint shows one. */
    public static void openDialog(int id) {
        showHint(id);
    }

    public static void setReturnState(int screen) {
        // The state that state 45's back actions open.
        Game.returnScreen = screen;
    }

    /**
     * showMenu and setFlagsPair pass their flags on to state 0; goBack uses true for both.
     */
    public static void showMenu(boolean savePrev, boolean immediate) {
        openMenuAt(savePrev, immediate);
    }

    public static void setFlagsPair(boolean savePrev, boolean immediate) {
        openMenuAt(savePrev, immediate);
    }

    public static void goBack() {
        openMenuAt(true, true);
    }

    /**
     * Closes without checking; clearMenu below closes only an open menu.
     */
    public static void closeMenu(int id) {
        MenuManager.close(id);
    }

    public static void clearMenu(int id) {
        if (MenuManager.isOpen(id)) {
            MenuManager.close(id);
        }
    }

    /** Main-menu entry 4: the options screen. */
    public static void clearMenu() {
        openPauseMenu();
    }

    public static boolean isMenuOpen(int id) {
        return MenuManager.isOpen(id);
    }

    public static void closeInfo() {
        closeSlotMenu();
    }

    /** Hides the virtual cursor while the main menu is shown. */
    public static void hideMenu() {
        Game.battleActive = false;
        Game.hasTarget = false;
    }

    /**
     * select, focusElement, highlightButton, setSubState, setPage and updatePopupSelection all
     * move the focus through selectCell.
     */
    public static void select(int menu, int elem) {
        selectCell(menu, elem);
    }

    public static void focusElement(int menu, int elem) {
        selectCell(menu, elem);
    }

    public static void highlightButton(int menu, int elem) {
        selectCell(menu, elem);
    }

    /** Selects the option even when the cursor still names it from an earlier opening. */
    public static void setMenuOption(int menu, int elem) {
        // With redrawNeeded false, selectCell's same-cell test cannot pass.
        Game.redrawNeeded = false;
        selectCell(menu, elem);
    }

    public static void setSubState(int menu, int elem) {
        selectCell(menu, elem);
    }

    public static void setPage(int menu, int elem) {
        selectCell(menu, elem);
    }

    public static void updatePopupSelection(int menu, int elem) {
        selectCell(menu, elem);
    }

    /**
     * activate, selectElement, pressButton, setConfirm and setItemPage all select and mark done
     * through selectAndActivate.
     */
    public static void activate(int menu, int elem) {
        selectAndActivate(menu, elem);
    }

    public static void selectElement(int menu, int elem) {
        selectAndActivate(menu, elem);
    }

    public static void pressButton(int menu, int elem) {
        selectAndActivate(menu, elem);
    }

    public static void setConfirm(int menu, int elem) {
        selectAndActivate(menu, elem);
    }

    public static void setItemPage(int menu, int elem) {
        selectAndActivate(menu, elem);
    }

    public static void prepareTab(int screenID) {
        setSingleBlockedItem(screenID);
    }

    public static void selectSlot(int unitId) {
        addItemToList(unitId);
    }

    public static int indexOf(int value, byte[] table) {
        return findByteIndex(value, table);
    }

    /** True on the frame key id goes down. */
    public static boolean isPressed(int key) {
        return Platform.wasKeyPressed(key);
    }

    /**
     * isSelectPressed, isBusy and isReady all report a confirm press in any mode.
     */
    public static boolean isSelectPressed() {
        return isConfirmPressed();
    }

    public static boolean isBusy() {
        return isConfirmPressed();
    }

    public static boolean isReady() {
        return isConfirmPressed();
    }

    /** The back key (id 19) went down in this frame. */
    public static boolean isBackPressed() {
        return Platform.isKeyPressed(19);
    }

    public static boolean isBackRequested() {
        return isBackPressed();
    }

    /**
     * Reports a confirm press in cursor mode, through isDirectionalHeld.
     */
    public static boolean isTouchHeld() {
        return isDirectionalHeld();
    }

    public static boolean isDragging() {
        return isPanelOpen();
    }

    public static boolean isTapped() {
        return isDirectionKey();
    }

    /**
     * getDragX and getDragY give the cursor's distance outside the centre band, 0 inside.
     */
    public static int getDragX() {
        return clampX();
    }

    public static int getDragY() {
        return clampYOffset();
    }

    /**
     * Both forward to isTabActive, whose boolean argument does not change the result.
     */
    public static boolean isCardActive(int index, boolean side) {
        return isTabActive(index, side);
    }

    public static boolean isTargetValid(int index, boolean side) {
        return isTabActive(index, side);
    }

    public static boolean getOption(int index) {
        return isBitSet(index);
    }

    public static void setOption(int index, boolean on) {
        setBitFlag(index, on);
    }

    public static void showOption(int index, boolean on) {
        applyToggle(index, on);
    }

    /** Dirty bits: 3 = units need re-sorting, 6 = tiles changed. */
    static int dirtyFlags;

    /**
     * Java masks an int shift count to 0..31, so ids above 31 reuse a lower bit: isDirty(35) reads
     * bit 3. Example: refreshView(3) sets dirtyFlags to 8.
     */
    public static boolean isDirty(int id) {
        return (dirtyFlags & (1 << id)) != 0;
    }

    public static void clearDirty(int id) {
        dirtyFlags &= ~(1 << id);
    }

    public static void refreshView(int id) {
        dirtyFlags |= 1 << id;
    }

    public static int getMenuState() {
        return Game.menuState;
    }

    /**
     * setCard, setMarker and setTargetMarker all fill a unit slot through setUnitSlot.
     */
    public static void setCard(int slot, int x, int y, int active) {
        setUnitSlot(slot, x, y, active);
    }

    public static void setMarker(int slot, int x, int y, int active) {
        setUnitSlot(slot, x, y, active);
    }

    public static void setTargetMarker(int slot, int x, int y, int active) {
        setUnitSlot(slot, x, y, active);
    }

    /**
     * moveCursor and markTarget place the target; resetCursor and clearMarkers clear it.
     */
    public static void moveCursor(int x, int y) {
        setTarget(x, y);
    }

    public static void markTarget(int x, int y) {
        setTarget(x, y);
    }

    public static void resetCursor() {
        clearTarget();
    }

    public static void clearMarkers() {
        clearTarget();
    }

    public static void drawMenus() {
        drawPendingCursor();
    }

    public static void drawRetreatButton() {
        drawTimedUnits();
    }

    /** Hint ids (42, 54, 58, 77, 79) are game events: the event system decides what to show. */
    public static void showHint(int hintId) {
        Game.notifyEvent(hintId, 0);
    }

    /** Build feedback ids (3, 6, 11, 41) go to the same event system. */
    public static void playEffect(int id) {
        Game.notifyEvent(id, 0);
    }

    /**
     * The battle's next turn state, taken over by tick() at the start of its next update. The
     * lottery spin fights the same turns without tick(): it takes the state as its step at once.
     */
    public static void setBattleState(int state) {
        Game.pendingBattleState = state;
        Game.spinStep = state;
    }

    /** The lottery spin's step (LotteryScene.updateSpin switches on it). */
    public static void setSpinStep(int step) {
        Game.spinStep = step;
    }

    public static void setState(int id) {
        setPendingLevel(id);
    }

    /**
     * Syncs the level first, then takes over the pending battle state that setBattleState stored.
     */
    public static void tick() {
        syncLevel();
        Game.battleState = Game.pendingBattleState;
    }

    /** Timers advance once a frame, so an extra call in the same frame adds nothing. */
    public static void updateTimers() {
        MissionMenu.updateTimers(Game.frameDelta);
    }

    /**
     * scale, toPixels, toScreenUnits and toViewCoord apply zoomPercent with rounding; toScaled,
     * toGridCoord, toWorldUnits and toScreen divide it back out, truncating.
     */
    public static int scale(int v) {
        return scaleToPercent(v);
    }

    public static int toPixels(int v) {
        return scaleToPercent(v);
    }

    public static int toScreenUnits(int v) {
        return scaleToPercent(v);
    }

    public static int toViewCoord(int v) {
        return scaleToPercent(v);
    }

    public static int toScaled(int v) {
        return unscaleFromPercent(v);
    }

    public static int toGridCoord(int v) {
        return unscaleFromPercent(v);
    }

    public static int toWorldUnits(int v) {
        return unscaleFromPercent(v);
    }

    public static int toScreen(int v) {
        return unscaleFromPercent(v);
    }

    public static void attachSprite(Clock clock, int spriteIndex) {
        freeSpriteIfPacked(clock, spriteIndex);
    }

    /** Credits the time spent away (ms) to the world's clocks: every map unit, as the map's frame does. */
    public static void addReward(int awayMs) {
        // The whole away time reaches updateUnits as one delta before Game's own clocks advance.
        updateMenus(awayMs);
        Game.advanceTime(awayMs);
    }

    /** Start of the first data load: boot event mode ends, menus start empty. */
    public static void initLoading() {
        // Clearing inEvent turns dispatchEvent's tick and phase hooks on and lets startGame run
        // again.
        Game.inEvent = false;
        clearItemList();
        clearTarget();
    }

    public static void initMenus() {
        clearItemList();
    }

    public static void resetMenus() {
        updateActiveFlag();
    }

    public static void showMainMenu() {
        SceneHelper.setMenuMode(0);
    }

    public static void showIntro() {
        SceneHelper.drawIntro(Platform.graphics);
    }

    public static void refreshMenu() {
        SceneHelper.requestRedraw();
    }

    /** Drops the focus before a screen builds its menu. */
    public static void prepareMenu() {
        // Clearing selectionDone and redrawNeeded leaves no stale result or same-cell block for
        // the next selectCell.
        MenuManager.deselect(Game.cursorRow, Game.cursorCol);
        Game.cursorRow = -1;
        Game.cursorCol = -1;
        Game.selectionDone = false;
        Game.redrawNeeded = false;
    }

    public static void finishMenu() {
        SceneHelper.requestRedraw();
    }

    /**
     * updateMenu and processInput both run the cursor update, which acts only in cursor mode.
     */
    public static void updateMenu() {
        updatePointer();
    }

    /**
     * Without an argument it moves through list 76; with a delta it updates units.
     */
    public static void updateMenus() {
        handleDpadMove();
    }

    public static void updateMenus(int delta) {
        updateUnits(delta);
    }

    public static void processInput() {
        updatePointer();
    }
}
