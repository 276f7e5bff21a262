/*
 * Runs the play state and the helpers it and the menus call. handleGameState dispatches its enter,
 * leave, per-frame update and paint phases. Up to 200 floating pickups live in parallel GameState
 * arrays that share one index, and a state of -1 marks a free slot. Each pickup appears (state 0),
 * then waits for a tap or a 1500 ms timer (state 1), then flies for up to 1000 ms (state 2); on
 * removal it applies its value through addCoins, advanceDay or consume according to its kind. Save
 * values are read and written through GameHelper by numeric slot. Tile helpers walk the map with
 * getNeighbour and getDirectionOffset and use GameState.scratch, textBuffer and selectionList as
 * shared work space, so their calls must not interleave.
 */
import javax.microedition.lcdui.Graphics;

public class GameActions
{

    /**
     * Writes int slot 24, which getCapacity reads, and refreshes the top of the side bar.
     * setCapacity also routes through here, so absolute sets get the same refresh.
     */
    public static void addCapacity(int delta)
    {
        GameHelper.writeInt(24, getCapacity() + delta);
        MenuScreen.updateSideBarTop();
    }

    /**
     * Returns false whenever no tile is selected, whatever coordinates are passed. Otherwise a
     * tile is free when its terrain code is 1 and no unit stands on it, the same test
     * paintSelection uses for each footprint tile.
     */
    public static boolean isTileFree(int tx, int ty)
    {
        if (GameState.selectedTile == null)
        {
            return false;
        }
        Tile t = GameHelper.getTile(tx, ty);
        return t.getTerrain() == 1 && t.tileGroup == null;
    }

    static void resetUnitStates()
    {
        // Marks all 200 pickup slots free. The other parallel arrays keep stale values, and every
        // loop here skips an entry whose state is -1.
        for (int i = 0; i < 200; i++)
        {
            GameState.unitStates[i] = -1;
        }

    }

    /**
     * Scene and game data are reset before units spawn, and settings and save slots load after
     * that. The pickup slots are cleared last, so no pickup from an earlier session survives.
     */
    public static final void initNewGame()
    {
        SceneController.resetScene();
        GameState.focusIndex = -1;
        SceneHelper.setAllFlags(true);
        GameState.resetGameData();
        // Borrows selectionList for candidate tiles and empties it again before returning.
        spawnInitialUnits();
        for (int i = 0; i < 1; i++)
        {
            BattleUnit item = new BattleUnit(96, 0, 0, 5);
            item.reset();
            item.clearPressed();
            boolean side = Platform.randomInt(0, 2) == 0;
            item.spawnRandom(true);
            GameState.unitList.addElement(item);
        }

        GameState.loadSettings();
        GameState.loadSaveSlots();
        if (!GameState.debugFlag)
        {
        }
        if (!GameState.mapLoaded)
        {
            // Layer 0 counts as loaded only when the read returns an array whose first row exists.
            // A missing layer leaves mapLoaded false and skips the message.
            short mapData[][] = GameState.readMapLayer(GameState.mapWidth, GameState.mapHeight, 0);
            GameState.mapLoaded = mapData != null && mapData[0] != null;
            if (GameState.mapLoaded)
            {
                // Picks one text id at random from the range starting at 2463 and keeps it as the
                // saved message.
                showMessage(BuildController.getText(Platform.randomInt(2463, 2475)));
                SceneHelper.refreshView();
            }
        }
        ShopMenu.initCoordTable();
        resetUnitStates();
    }

    static boolean tryStartPurchase()
    {
        // Needs control 39 to be pressed while no unit is selected. A true return makes the frame
        // update stop for this frame.
        if (MenuController.isPressed(39) && GameState.selectedUnit == null)
        {
            if (MenuScreen.hasPendingRecords())
            {
                // Stashes the current state so that menu 39 can return to it.
                GameState.savedState = GameState.state;
                MenuController.openMenu(39);
                return true;
            } else
            {
                // With no pending records the menu is closed again and the frame carries on.
                MenuController.closeMenu(39);
                return false;
            }
        } else
        {
            return false;
        }
    }

    static  void checkTimedEvent() {
        // The reference time is the stored timestamp plus a stored offset. For example, a saved
        // 1,000,000 with an offset of 500 is compared against 1,000,500 ms.
        long lastTime = GameHelper.readLong(GameState.saveTimeKey);
        int offset = GameHelper.readInt(GameState.saveCounterKey);

        lastTime+=offset;

        // twelve hours
        if(System.currentTimeMillis()-lastTime>=43200000)
        {
            selectNextReadyItem();
        }


        // Set whether or not the interval passed, so the check counts as done either way.
        GameState.timedEventFlag=true;
    }

    static void applyLevelDelta(int levelIndex)
    {
        // advanceDay gets the difference between column 1 of the table row for levelIndex and
        // column 1 of the row for the current level count. With levelIndex 5 and a level count of
        // 3 that is levelTable[4][1] minus levelTable[2][1].
        MenuScreen.advanceDay(GameState.levelTable[levelIndex - 1][1] - GameState.levelTable[getLevelCount() - 1][1]);
    }

    static void selectAreaAt(String tileCoords)
    {
        // tileCoords is an "x|y" string in the form joinIntsToString writes. The two numbers land
        // in scratch[0] and scratch[1].
        parseIntList(tileCoords, GameState.scratch);
        Tile cell = null;
        cell = GameHelper.getTile(GameState.scratch[0], GameState.scratch[1]);
        // Walks a 3×3 block. Within a row it steps in direction 3, and each later row starts one
        // step in direction 2 from the previous row's first tile.
        GameState.selectionList.removeAllElements();
        for (int row = 0; row < 3; row++)
        {
            Tile current = cell;
            for (int col = 0; col < 3; col++)
            {
                // A unit qualifies when it is not locked, not kind 8, has stat 6 other than 37 and
                // has stat 21 at zero. A unit that covers several tiles of the block is added only
                // once, through the containsUnit check.
                if (current != null && current.tileGroup != null && !current.tileGroup.isLockedFlag() && current.tileGroup.kind != 8 && current.tileGroup.getStat(6) != 37 && current.tileGroup.getStat(21) == 0)
                {
                    BattleUnit item = current.tileGroup;
                    if (!GameState.containsUnit(GameState.selectionList, item, 4))
                    {
                        GameState.selectionList.addElement(item);
                        // selectionArea is not reset here, so each newly added unit's stat 22 adds
                        // to whatever total is already there.
                        GameState.selectionArea += item.getStat(22);
                        // Hides each selected unit and sets every visited tile blocking, where
                        // commitSelectionArea only measures.
                        item.setHidden(true);
                    }
                }
                if (current != null)
                {
                    current.setBlocking(true);
                    current = GameState.getNeighbour(current, 3);
                }
            }

            if (current != null)
            {
                cell = GameState.getNeighbour(cell, 2);
            }
        }

    }

    static void finishDrag(int mapCoords[])
    {
        // When startDrag has recorded an end point, the delta is end minus start. Otherwise the
        // live pointer is used, so a drag can be finished while the pointer is still down.
        int deltaX = GameState.dragEndX != -1 ? GameState.dragEndX - GameState.dragStartX : Platform.pointerX() - GameState.dragStartX;
        int deltaY = GameState.dragEndY != -1 ? GameState.dragEndY - GameState.dragStartY : Platform.pointerY() - GameState.dragStartY;
        // Converts the pixel delta with toScreen and snaps it to the nearest map cell, which is
        // written into mapCoords.
        GameHelper.findNearestCell(MenuController.toScreen(deltaX), MenuController.toScreen(deltaY), mapCoords);
        // Clearing the end point makes the next drag use the live pointer until startDrag runs
        // again.
        GameState.dragEndX = -1;
        GameState.dragEndY = -1;
    }

    /**
     * Clamps an addition so storage never passes capacity. With capacity 100 and 90 used, 25
     * becomes 10 and 5 stays 5. Once use reaches 100, any amount becomes 0, and negative amounts
     * pass through unchanged.
     */
    public static int clampToCapacity(int amount)
    {
        if (amount < 0)
        {
            return amount;
        }
        int newTotal = getStorageUsed() + amount;
        if (getStorageUsed() >= getCapacity())
        {
            return 0;
        }
        if (newTotal <= getCapacity())
        {
            return amount;
        } else
        {
            return getCapacity() - getStorageUsed();
        }
    }

    static void resetSlotData(int slotIndex)
    {
        // Reads layer slotIndex, blanks it and writes it back at the same map size, so the stored
        // layer ends up empty.
        short grid[][] = GameState.readMapLayer(GameState.mapWidth, GameState.mapHeight, slotIndex);
        GameState.clearLayerGrid(grid);
        GameState.writeMapLayer(GameState.mapWidth, GameState.mapHeight, slotIndex, grid);
    }

    static final void runPendingActions()
    {
        // Activates every waiting pickup under the pointer and keeps going after a hit, so one tap
        // collects all overlapping pickups. triggerUnitAction never removes a slot, so no index is
        // skipped.
        for (int i = 199; i >= 0; i--)
        {
            if (GameState.unitStates[i] != -1)
            {
                triggerUnitAction(i);
            }
        }

    }

    static long getElapsedSeconds()
    {
        // The start timestamp is in seconds. When none is stored (0), the current time is stored,
        // so the first call returns 0 and later calls count from that moment.
        long start = LotteryScene.getSaveTimestamp();
        if (start == 0L)
        {
            start = System.currentTimeMillis() / 1000L;
            LotteryScene.storeStartTime(start);
        }
        return System.currentTimeMillis() / 1000L - start;
    }

    public static BattleUnit findActiveItem()
    {
        // Returns the first battle unit in list order that reports isActive, or null when none
        // does.
        for (int i = 0; i < GameState.battleUnits.size(); i++)
        {
            BattleUnit item = (BattleUnit)GameState.battleUnits.elementAt(i);
            if (item.isActive())
            {
                return item;
            }
        }

        return null;
    }

    public static void setCapacity(int newCapacity)
    {
        // Turns the target into a delta so that both the write and the side-bar refresh go through
        // addCapacity.
        addCapacity(newCapacity - getCapacity());
    }

    public static int getCurrencyA()
    {
        // Read as a short from currencyAKey; addCurrencyA writes the sum back as a short.
        return GameHelper.readShort(GameState.currencyAKey);
    }

    public static int getStorageUsed()
    {
        return GameHelper.readInt(20);
    }

    public static void addMaterial(int amount)
    {
        // Adds to int slot 32, which getSlot32 reads, with no lower bound, so a large negative
        // amount makes the slot negative.
        GameHelper.writeInt(32, getSlot32() + amount);
        MenuScreen.updateSideBarBottom();
    }

    public static void paintTileArea()
    {
        // Without a selected tile nothing is drawn.
        if (GameState.selectedTile == null)
        {
            return;
        }
        int tileX = GameState.selectedTile.getX();
        int tileY = GameState.selectedTile.getY();
        GameHelper.toViewCoords(GameHelper.gridToPixelX(tileX, tileY), GameHelper.gridToPixelY(tileX, tileY), GameState.scratch);
        // Frame 0 marks the selected tile free and frame 1 occupied, by the same test as
        // isTileFree.
        GameState.sceneEngines[69].handleFrame(Platform.screenGraphics, isTileFree(tileX, tileY) ? 0 : 1, GameHelper.gridToViewX(tileX, tileY), GameHelper.gridToViewY(tileX, tileY), 0);
        // The ring starts two columns to the right of the tile plus one step in direction 3. The
        // offset is asked for with the column, so the step can differ between columns.
        GameHelper.getDirectionOffset(GameState.selectedTile.getX() + 2, 3, GameState.scratch);
        int col = GameState.selectedTile.getX() + 2 + GameState.scratch[0];
        int row = GameState.selectedTile.getY() + GameState.scratch[1];
        // probe supplies stat 38, the value passed to each highlighted unit's range effect.
        BattleUnit probe = GameHelper.findItem(8, 37, 0, true);
        // walk the ring around the tile, one side per direction
        for (int dir = 3; dir >= 0; dir--)
        {
            // Each side visits two tiles with one step between them, skipping the step after the
            // second tile. The turn into the next direction happens only between sides, so the
            // ring covers 8 tiles over directions 3, 2, 1 and 0.
            for (int d = 1; d < 3; d++)
            {
                Tile t = GameHelper.getTile(col, row);
                // Units on the ring show their range effect unless they are kind 8, have stat 6 of
                // 38, 44 or 45, or are busy. Every ring tile on the map gets frame 3 either way.
                if (t != null && t.tileGroup != null && t.tileGroup.kind != 8 && t.tileGroup.getStat(6) != 38 && t.tileGroup.getStat(6) != 44 && t.tileGroup.getStat(6) != 45 && !SceneController.isBusy(t.tileGroup))
                {
                    t.tileGroup.drawRangeEffect(Platform.screenGraphics, probe.getStat(38));
                }
                if (t != null)
                {
                    GameState.sceneEngines[69].handleFrame(Platform.screenGraphics, 3, GameHelper.gridToViewX(t.getX(), t.getY()), GameHelper.gridToViewY(t.getX(), t.getY()), 0);
                }
                if (d < 2)
                {
                    GameHelper.getDirectionOffset(col, dir, GameState.scratch);
                    col += GameState.scratch[0];
                    row += GameState.scratch[1];
                }
            }

            if (dir > 0)
            {
                GameHelper.getDirectionOffset(col, dir - 1, GameState.scratch);
                col += GameState.scratch[0];
                row += GameState.scratch[1];
                GameHelper.getTile(col, row);
            }
        }

    }

    public static void addCoins(int amount)
    {
        GameState.addCoins(amount, false);
    }

    public static int getOtherCount()
    {
        return GameHelper.readShort(GameState.materialKey);
    }

    /**
     * Moves a flying pickup toward its target. It returns true only when the pickup arrived and
     * was removed, which tells updateAllUnits to look at the same index again.
     */
    public static boolean updateAttackingUnit(int unitIndex, int dt)
    {
        if (GameState.unitStates[unitIndex] == 2)
        {
            switch (GameState.unitKind[unitIndex])
            {
                // Each kind seeks its own scene record. The seek leaves the target position and
                // frame in SceneEngine.posX, posY, spriteId and frameId.
                case 0:
                    SceneEngine.seekRecord(27, 16);
                    break;

                case 1:
                    SceneEngine.seekRecord(27, 14);
                    break;

                case 2:
                    SceneEngine.seekRecord(27, 17);
                    break;
            }
            // Direct pickups live in screen coordinates and use the target as is; the others
            // convert the target from world to screen.
            if (GameState.unitDirect[unitIndex])
            {
                GameState.scratch[0] = SceneEngine.posX;
                GameState.scratch[1] = SceneEngine.posY;
            } else
            {
                GameHelper.worldToScreen(SceneEngine.posX, SceneEngine.posY, GameState.scratch);
            }
            int sx = GameState.scratch[0];
            int sy = GameState.scratch[1];
            GameState.flightTime[unitIndex] -= dt;
            // Because && binds tighter than ||, the pickup arrives either when its time runs out
            // or when it is within one target frame's width and height on both axes.
            if (GameState.flightTime[unitIndex] <= 0 || Platform.abs(sx - GameState.unitPosX[unitIndex]) < GameState.spriteSheets[SceneEngine.spriteId].getFrameWidth(SceneEngine.frameId) && Platform.abs(sy - GameState.unitPosY[unitIndex]) < GameState.spriteSheets[SceneEngine.spriteId].getFrameHeight(SceneEngine.frameId))
            {
                // activateUnit already released this pickup's sprite, so none is released here.
                destroyUnit(unitIndex, false);
                return true;
            } else
            {
                // Each frame interpolates from the current position, not the start, with progress
                // of 1000 minus the remaining flight time out of 1000. At flightTime 950 the
                // progress is 50 of 1000.
                GameState.unitPosX[unitIndex] = (short)GameHelper.interpolate(GameState.unitPosX[unitIndex], sx, 1000 - GameState.flightTime[unitIndex], 1000, false);
                GameState.unitPosY[unitIndex] = (short)GameHelper.interpolate(GameState.unitPosY[unitIndex], sy, 1000 - GameState.flightTime[unitIndex], 1000, false);
                return false;
            }
        } else
        {
            return false;
        }
    }

    public static int getSlot48()
    {
        return GameHelper.readInt(48);
    }

    public static void addCurrencyA(int a)
    {
        GameHelper.writeShort(GameState.currencyAKey, getCurrencyA() + a);
    }

    /**
     * Advances one pickup by dt milliseconds through its three states. It returns true only when
     * state 2 removed the pickup.
     */
    public static boolean updateUnitState(int idx, int dt)
    {
        boolean destroyed = false;
        switch (GameState.unitStates[idx])
        {
            case 0:
                // State 0 waits for the appearing animation to finish.
                if (!GameState.effects[GameState.unitSprite[idx]].isAnimDone())
                {
                    break;
                }
                // The state changes before the sprite lookup, so getSpriteId is asked for the
                // waiting sprite. An unknown kind gets -1 and stays in state 1 with its old sprite
                // and without a timer being set.
                GameState.unitStates[idx] = 1;
                Clock src = GameState.effects[GameState.unitSprite[idx]].getSprite();
                int cell = GameState.effects[GameState.unitSprite[idx]].getCurrentFrameId();
                // Adds the last frame's offset to the position, so the waiting sprite starts where
                // the appearing one ended.
                int ox = src.getFrameOffsetX(cell, 0);
                int oy = src.getFrameOffsetY(cell, 0);
                int newSprite = getSpriteId(GameState.unitKind[idx], GameState.unitStates[idx]);
                if (newSprite == -1)
                {
                    break;
                }
                // The pickup waits 1500 ms for a tap before it collects itself.
                setShortAt(GameState.unitTimer, idx, 1500);
                GameState.unitPosX[idx] += ox;
                GameState.unitPosY[idx] += oy;
                GameState.releaseSprite(GameState.unitSprite[idx]);
                // The low bit of the flags is set for direct pickups, as activateUnit also does.
                int dir = 32;
                if (GameState.unitDirect[idx])
                {
                    dir |= 1;
                }
                GameState.unitSprite[idx] = (short)GameState.spawnEffect(3, 0, newSprite, GameState.unitPosX[idx], GameState.unitPosY[idx], -1, dir, 0, GameState.unitDirect[idx] ? 0 : 20, 320, GameState.unitDirect[idx] ? 240 : 220, GameState.state);
                Clock sprite = GameState.effects[GameState.unitSprite[idx]].getSprite();
                int navX = sprite.getOffsetX(newSprite, 0);
                int navY = sprite.getOffsetY(newSprite, 0);
                int f = GameState.effects[GameState.unitSprite[idx]].getCurrentFrameId();
                // use the animation's collision box when it has one, else the frame bounds
                int boxCount = sprite.frameCount(sprite.getAnimIndex(GameState.effects[GameState.unitSprite[idx]].getAnimIndex(), 0));
                if (boxCount > 0)
                {
                    sprite.getFrameRect(GameState.effects[GameState.unitSprite[idx]].getAnimIndex(), 0, 0, GameState.scratch, 0);
                    // The animation rect is taken relative to the position plus the sprite offset.
                    // In the bounds branch the corners become width and height, so corners 10,20
                    // and 40,50 give a 30 by 30 box.
                    GameState.hitX[idx] = (short)(GameState.unitPosX[idx] + navX + GameState.scratch[0]);
                    GameState.hitY[idx] = (short)(GameState.unitPosY[idx] + navY + GameState.scratch[1]);
                    GameState.hitW[idx] = (short)GameState.scratch[2];
                    GameState.hitH[idx] = (short)GameState.scratch[3];
                } else
                {
                    sprite.getBounds(GameState.scratch, f, GameState.unitPosX[idx] + navX, GameState.unitPosY[idx] + navY, -1);
                    GameState.hitX[idx] = (short)GameState.scratch[0];
                    GameState.hitY[idx] = (short)GameState.scratch[1];
                    GameState.hitW[idx] = (short)(GameState.scratch[2] - GameState.scratch[0]);
                    GameState.hitH[idx] = (short)(GameState.scratch[3] - GameState.scratch[1]);
                }
                break;

            case 1:
                // State 1 counts the timer down, floored at 0. Reaching 0 collects the pickup as a
                // tap would, but without attackPending.
                decrementShortAt(GameState.unitTimer, idx, dt);
                if (isShortZero(GameState.unitTimer, idx))
                {
                    activateUnit(idx);
                }
                break;

            case 2:
                // The flight step is timed by GameState.frameDelta.
                destroyed = updateAttackingUnit(idx, GameState.frameDelta);
                break;

        }
        return destroyed;
    }

    public static int getSlot32()
    {
        return GameHelper.readInt(32);
    }

    /**
     * With the unit list closed the amount goes to coins. Otherwise int slot 40 changes, floored
     * at 0, and ShopMenu.accumulate gets the change actually applied: slot 40 at 5 with dx -8
     * stores 0 and reports -5. The record is then saved.
     */
    public static void scrollBy(int dx)
    {
        if (!GameState.isUnitListOpen())
        {
            addCoins(dx);
            return;
        }
        int offset = GameHelper.readInt(40);
        int newOffset = offset + dx;
        if (newOffset < 0)
        {
            newOffset = 0;
        }
        GameHelper.writeInt(40, newOffset);
        ShopMenu.accumulate(1, offset, newOffset - offset);
        SaveData.saveUdtRecord();
    }

    public static int getSlot44()
    {
        return GameHelper.readInt(44);
    }

    /**
     * Writes a "|" after the first value only, so joining {12, 7} with count 2 gives "12|7", the
     * form parseIntList reads back. It reuses the shared textBuffer, which parseIntList also
     * clears.
     */
    public static String joinIntsToString(int values[], int count)
    {
        GameState.textBuffer.setLength(0);
        for (int i = 0; i < count; i++)
        {
            GameState.textBuffer.append((new StringBuffer()).append(values[i]).append(i != 0 ? "" : "|").toString());
        }

        return GameState.textBuffer.toString();
    }

    /**
     * Reads the grid row by row from saveBaseKey at four bytes per cell. With saveCols 5, row 1
     * column 2 sits at offset 28. Each call allocates a fresh array.
     */
    static void allocateHistory()
    {
        int address = 0;
        GameState.saveGrid = new int[GameState.saveRows][GameState.saveCols];
        for (int row = 0; row < GameState.saveRows; row++)
        {
            for (int col = 0; col < GameState.saveCols; col++)
            {
                GameState.saveGrid[row][col] = GameHelper.readInt(GameState.saveBaseKey + address);
                address += 4;
            }

        }

    }

    public static int getSlot40()
    {
        return GameHelper.readInt(40);
    }

    /**
     * Draws the selected unit's footprint and, for some kinds, rings around it. Without a selected
     * unit nothing is drawn.
     */
    public static void paintSelection(Graphics g)
    {
        if (GameState.selectedUnit == null)
        {
            return;
        }
        Tile head = null;
        GameHelper.toViewCoords(GameState.selectedUnit.posX, GameState.selectedUnit.posY, GameState.scratch);
        int celId = SceneHelper.isElementDone(12) ? 12 : 13;
        int range = GameState.selectedUnit.getStat(1);
        int bottomLeftX = -1;
        int bottomLeftY = -1;
        int leftX = GameState.selectedUnit.col;
        int leftY = GameState.selectedUnit.row;
        int col = leftX;
        int row = leftY;
        // The footprint is a range×range block, where range is stat 1, starting at the unit's col
        // and row. It steps in direction 3 along a row and in direction 2 to start the next row,
        // drawing frame 0 on free tiles and frame 1 on occupied ones.
        for (int rowIdx = 0; rowIdx < range; rowIdx++)
        {
            head = GameHelper.getTile(col, row);
            for (int colIdx = 0; colIdx < range; colIdx++)
            {
                if (head != null)
                {
                    boolean free = head.getTerrain() == 1 && head.tileGroup == null;
                    GameState.sceneEngines[69].handleFrame(g, free ? 0 : 1, GameHelper.gridToViewX(head.getX(), head.getY()), GameHelper.gridToViewY(head.getX(), head.getY()),   0);
                }
                GameHelper.getDirectionOffset(col, 3, GameState.scratch);
                col += GameState.scratch[0];
                row += GameState.scratch[1];
                head = GameHelper.getTile(col, row);
            }

            GameHelper.getDirectionOffset(leftX, 2, GameState.scratch);
            col = leftX + GameState.scratch[0];
            row = leftY + GameState.scratch[1];
            leftX = col;
            leftY = row;
            head = GameHelper.getTile(col, row);
        }

        int tX = -1;
        int tY = -1;
        // Kind 8 units that are not special get rings at distances 2, 4 and on up to twice the
        // range. Each ring side holds stat 1 + r − 1 tiles, so a range of 2 gives sides of 3 and 5
        // tiles.
        if (GameState.selectedUnit.kind == 8 && !ShopMenu.isSpecialItem(GameState.selectedUnit))
        {
            head = null;
            for (int r = 2; r <= range * 2; r += 2)
            {
                GameHelper.getDirectionOffset(GameState.selectedUnit.col + r, 3, GameState.scratch);
                int c = GameState.selectedUnit.col + r + GameState.scratch[0];
                row = GameState.selectedUnit.row + GameState.scratch[1];
                for (int dir = 3; dir >= 0; dir--)
                {
                    for (int d = 1; d < GameState.selectedUnit.getStat(1) + r; d++)
                    {
                        Tile t = GameHelper.getTile(c, row);
                        // Units inside the rings, filtered as in paintTileArea, show a range
                        // effect with the selected unit's stat 38.
                        if (t != null && t.tileGroup != null && t.tileGroup.kind != 8 && t.tileGroup.getStat(6) != 38 && t.tileGroup.getStat(6) != 44 && t.tileGroup.getStat(6) != 45 && !SceneController.isBusy(t.tileGroup))
                        {
                            t.tileGroup.drawRangeEffect(g, GameState.selectedUnit.getStat(38));
                        }
                        if (t != null)
                        {
                            GameState.sceneEngines[69].handleFrame(g, 3, GameHelper.gridToViewX(t.getX(), t.getY()), GameHelper.gridToViewY(t.getX(), t.getY()),   0);
                        }
                        if (d < GameState.selectedUnit.getStat(1) + r - 1)
                        {
                            GameHelper.getDirectionOffset(c, dir, GameState.scratch);
                            c += GameState.scratch[0];
                            row += GameState.scratch[1];
                        }
                    }

                    if (dir > 0)
                    {
                        GameHelper.getDirectionOffset(c, dir - 1, GameState.scratch);
                        c += GameState.scratch[0];
                        row += GameState.scratch[1];
                        GameHelper.getTile(c, row);
                    }
                }

            }

        }

        tX = -1;
        tY = -1;
        // Ranged kind 2 units get four rings, r from 2 to 8, drawn as outlines only with no range
        // effects.
        if (GameState.selectedUnit.kind == 2 && GameState.selectedUnit.isRanged())
        {
            head = null;
            for (int r = 2; r <= 8; r += 2)
            {
                GameHelper.getDirectionOffset(GameState.selectedUnit.col + r, 3, GameState.scratch);
                int c = GameState.selectedUnit.col + r + GameState.scratch[0];
                row = GameState.selectedUnit.row + GameState.scratch[1];
                for (int dir = 3; dir >= 0; dir--)
                {
                    for (int d = 1; d < GameState.selectedUnit.getStat(1) + r; d++)
                    {
                        Tile t = GameHelper.getTile(c, row);
                        if (t != null)
                        {
                            GameState.sceneEngines[69].handleFrame(g, 3, GameHelper.gridToViewX(t.getX(), t.getY()), GameHelper.gridToViewY(t.getX(), t.getY()),   0);
                        }
                        if (d < GameState.selectedUnit.getStat(1) + r - 1)
                        {
                            GameHelper.getDirectionOffset(c, dir, GameState.scratch);
                            c += GameState.scratch[0];
                            row += GameState.scratch[1];
                        }
                    }

                    if (dir > 0)
                    {
                        GameHelper.getDirectionOffset(c, dir - 1, GameState.scratch);
                        c += GameState.scratch[0];
                        row += GameState.scratch[1];
                        GameHelper.getTile(c, row);
                    }
                }

            }

        }
    }

    public static boolean isAutoModeReady()
    {
        // Returns false unless auto mode is on and not locked.
        if (!GameState.autoModeOn || GameState.autoModeLocked)
        {
            return false;
        }
        // While cooldown 7 is still running, BattleScreen.isDragging or Platform.isReady restarts
        // it. Auto mode therefore fires only after that cooldown elapses without those signals.
        if (!MissionMenu.isReady(7) && (BattleScreen.isDragging() || Platform.isReady()))
        {
            MissionMenu.resetCooldown(7);
        }
        return MissionMenu.isExpired(7);
    }

    public static boolean anyItemActive()
    {
        // Tests each battle unit's isLockedFlag and stops at the first one set.
        for (int i = 0; i < GameState.battleUnits.size(); i++)
        {
            if (((BattleUnit)GameState.battleUnits.elementAt(i)).isLockedFlag())
            {
                return true;
            }
        }

        return false;
    }

    public static boolean canClearArea(int col, int row)
    {
        // The tile itself must be marked, not lava, empty, and water or solid, and
        // MissionMenu.checkReady must pass. The array is indexed directly, so col and row must lie
        // on the map.
        Tile cell = GameState.tiles[col][row];
        if (!cell.isMarked() || cell.isLava() || cell.tileGroup != null || !cell.isWater() && !cell.isSolid() || !MissionMenu.checkReady())
        {
            return false;
        }
        // Next, a window from col to col+2 and from row−1 to row+1, clipped to the map, must hold
        // no living unit; dying units don't count. At row 0 the window covers only rows 0 and 1.
        int xs = col;
        int xe = Platform.min(GameState.tiles.length - 1, col + 2);
        int ys = Platform.max(0, row - 1);
        int ye = Platform.min(GameState.tiles[0].length - 1, row + 1);
        for (int x = xs; x <= xe; x++)
        {
            for (int y = ys; y <= ye; y++)
            {
                if (GameState.tiles[x][y].tileGroup == null || GameState.tiles[x][y].tileGroup.isDying())
                {
                    continue;
                }
                return false;
            }

        }

        return true;
    }

    public static void zeroShortEntry(short arr[], int idx)
    {
        arr[idx] = 0;
    }

    /**
     * Returns true as soon as any battle unit reports isDying.
     */
    public static boolean anyItemPending()
    {
        for (int i = 0; i < GameState.battleUnits.size(); i++)
        {
            if (((BattleUnit)GameState.battleUnits.elementAt(i)).isDying())
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Frees slot idx by shifting every later slot down one across all parallel arrays and then
     * freeing slot 199. The caller decides whether idx's sprite is released first, and after this
     * call every later pickup sits one index lower.
     */
    static void removeUnit(int idx, boolean releaseSprite)
    {
        if (releaseSprite)
        {
            GameState.releaseSprite(GameState.unitSprite[idx]);
        }
        for (int i = idx; i < 199; i++)
        {
            GameState.unitSprite[i] = GameState.unitSprite[i + 1];
            GameState.unitStates[i] = GameState.unitStates[i + 1];
            GameState.unitKind[i] = GameState.unitKind[i + 1];
            GameState.hitX[i] = GameState.hitX[i + 1];
            GameState.hitY[i] = GameState.hitY[i + 1];
            GameState.hitW[i] = GameState.hitW[i + 1];
            GameState.hitH[i] = GameState.hitH[i + 1];
            GameState.unitPosX[i] = GameState.unitPosX[i + 1];
            GameState.unitPosY[i] = GameState.unitPosY[i + 1];
            GameState.unitValue[i] = GameState.unitValue[i + 1];
            GameState.flightTime[i] = GameState.flightTime[i + 1];
            GameState.unitTimer[i] = GameState.unitTimer[i + 1];
            GameState.unitSource[i] = GameState.unitSource[i + 1];
            GameState.unitDirect[i] = GameState.unitDirect[i + 1];
            GameState.unitOwned[i] = GameState.unitOwned[i + 1];
        }

        GameState.unitStates[199] = -1;
    }

    /**
     * Passes the amount to GameState.consume with true.
     */
    public static int consumeSlotValue(int dec)
    {
        return GameState.consume(dec, true);
    }

    /**
     * Read unsigned from short slot 4, so the value runs from 0 to 65535. setVolume writes the
     * same slot.
     */
    public static int getLevelCount()
    {
        return GameHelper.readUnsignedShort(4);
    }

    public static final void updateAllUnits(int dt)
    {
        // A true return means slot i was removed and the later slots shifted down, so i-- revisits
        // the same index. Without it the pickup shifted into i would miss this frame's update.
        for (int i = 0; i < 200; i++)
        {
            if (GameState.unitStates[i] != -1 && updateUnitState(i, dt))
            {
                i--;
            }
        }

    }

    public static void addSlot44(int a)
    {
        GameHelper.writeInt(44, getSlot44() + a);
    }

    public static void removeAllUnits()
    {
        // destroyUnit always frees slot i, so i-- revisits it. Each removed pickup still applies
        // its value and releases its sprite.
        for (int i = 0; i < 200; i++)
        {
            if (GameState.unitStates[i] != -1)
            {
                destroyUnit(i, true);
                i--;
            }
        }

    }

    public static int getSlot11()
    {
        return GameHelper.readInt(11);
    }

    /**
     * Drops leading characters until the rest measures under 90% of maxWidth, so the end of the
     * string is kept; with maxWidth 100 the width must be below 90. It returns "" for null or when
     * even the last character is too wide. The width comes from the static Clock.textWidth that
     * measureText sets.
     */
    static String truncateText(String s, int maxWidth, Clock sprite)
    {
        for (int i = 0; s != null && i < s.length(); i++)
        {
            String substring = s.substring(i, s.length());
            sprite.measureText(substring);
            if (Clock.textWidth < maxWidth - maxWidth / 10)
            {
                return substring;
            }
        }

        return "";
    }

    /**
     * Adds to int slot 28, passes the old value and the change to ShopMenu.accumulate with tag 2,
     * and refreshes the lower side bar.
     */
    public static void addSlot28(int val)
    {
        int old = getSlot28();
        GameHelper.writeInt(28, old + val);
        ShopMenu.accumulate(2, old, val);
        MenuScreen.updateSideBarBottom();
    }

    static void showMessage(String text)
    {
        // Stored under messageKey with 15 passed along; getMessage reads the text back.
        GameHelper.writeString(GameState.messageKey, text, 15);
    }

    public static void addOtherCount(int amount)
    {
        GameHelper.writeShort(GameState.materialKey, getOtherCount() + amount);
    }

    /**
     * Runs only with a loaded map. It empties layers 0 to 7 and layer 9, leaving layer 8 as it is,
     * clears the event list and then applies a fixed series of grants and adjustments.
     */
    static void resetAfterRestart()
    {
        if (GameState.mapLoaded)
        {
            for (int i = 0; i < 8; i++)
            {
                resetSlotData(i);
            }

            resetSlotData(9);
            GameState.eventList.removeAllElements();
            GameState.grantItem(51, 35, true);
            applyLevelDelta(5);
            MenuScreen.advanceDay(5);
            GameState.consume(-2, true);
            addCoins(1249);
            // With the unit list open this lowers slot 40 by 2, floored at 0; with it closed it
            // takes 2 coins.
            scrollBy(-2);
        }
    }

    public static void addSlot48(int a)
    {
        GameHelper.writeInt(48, getSlot48() + a);
    }

    /**
     * Dispatches the play-state phases: 0 sets the state up, 1 tears it down, 2 runs one frame of
     * updates and 3 paints the overlays.
     */
    public static final void handleGameState(int state)
    {
        switch (state)
        {
            case 0:
                MissionMenu.createBuffer();
                SceneEngine.applyScene(GameState.nextScene);
                GameState.inGame = true;
                MenuController.resetMenus();
                // A resumed session arms the purchase offer, which phase 2 shows at most once.
                if (GameState.resumed)
                {
                    GameState.showIapOffer = true;
                }
                GameState.resumed = false;
                SceneHelper.hideOverlay();
                SceneHelper.clearHighlights();
                SceneHelper.restartGame();
                GameMenuScreen.updateSidePanel();
                MenuController.setState(6);
                SceneHelper.clearCache();
                GameState.setElementState(17, 2);
                boolean freemode = !GameState.mapLoaded && MissionMenu.checkReady();
                boolean debug = SceneController.isDebugMode() || FlickGesture.isFlickStrong();
                GameState.setElementState(88, 2);
                // gameMode 0 opens the main menu with its tabs, adding tab 8 only where in-app
                // purchase is both enabled and supported. gameMode 2 keeps a pendingPage that is
                // already set; otherwise it resets the round and scroll counts and sets
                // pendingPage to 4.
                switch (GameState.gameMode)
                {
                    case 0:
                        SceneEngine.playAnimation(81, 0, 12, true);
                        if (SceneController.isIapEnabled() && SceneController.isIapSupported())
                        {
                            GameMenuScreen.selectTab(8);
                        }
                        GameMenuScreen.selectTab(1);
                        GameMenuScreen.selectTab(2);
                        GameMenuScreen.selectTab(3);
                        GameMenuScreen.selectTab(4);
                        GameMenuScreen.selectTab(5);
                        GameMenuScreen.selectTab(6);
                        SceneHelper.onMenuAction(0);
                        MenuController.showMainMenu();
                        break;

                    case 2:
                        GameMenuScreen.selectTab(4);
                        SceneHelper.onMenuAction(3);
                        if (GameState.pendingPage != -1)
                        {
                            break;
                        }
                        GameState.roundCounter = 0;
                        ShopMenu.clearScrollCounts();
                        GameState.pendingPage = 4;
                        GameState.setElementState(14, 2);
                        break;

                    default:
                        break;
                }
                SceneHelper.refreshView();
                SceneHelper.showScreen(12);
                GameState.updateLayout();
                // With the menu open the panel takes state 13. Otherwise the selected unit moves
                // to the cell nearest screen point 160,120 and its footprint is drawn.
                if (GameState.selectedUnit != null || GameState.selectedTile != null)
                {
                    if (GameState.menuOpen)
                    {
                        SceneHelper.setPanelState(13);
                    } else
                    {
                        GameHelper.findNearestCell(MenuController.toScreen(160), MenuController.toScreen(120), GameState.scratch);
                        if (GameState.selectedUnit != null)
                        {
                            GameState.selectedUnit.setTile(GameState.scratch[0], GameState.scratch[1]);
                        }
                        GameState.setElementState(12, 2);
                        paintSelection(Platform.screenGraphics);
                    }
                }
                // A new piece bought in the shop waits in the middle of the screen with its
                // placement menu open.
                if (GameState.activeUnit != null && !GameState.pendingFlag)
                {
                    GameHelper.findNearestCell(MenuController.toScreen(160), MenuController.toScreen(120), GameState.scratch);
                    GameState.activeUnit.setTile(GameState.scratch[0], GameState.scratch[1]);
                    GameState.setScreenState(12, 2);
                }
                GameHelper.initUnitArrays();
                MenuController.setState(15);
                SceneEngine.showElement(80, 4, !GameState.mapLoaded);
                // resumeTime starts the two-second wait that phase 2 checks.
                GameState.resumeTime = System.currentTimeMillis();
                if (!GameState.mapLoaded) {
                    SceneEngine.setElementFlag(88, 1, true);
                    SceneEngine.setElementFlag(88, 0, true);
                }
                break;

            case 1:
                // After more than 4 launches, elements 1 and 2 of element 17 are hidden.
                if (GameState.launchCount > 4)
                {
                    SceneEngine.showElement(17, 1, false);
                    SceneEngine.showElement(17, 2, false);
                }
                GameState.setSetting(76, true);
                BuildController.clearPending();
                if (GameState.queuedScreen != -1)
                {
                    SceneHelper.showScreen(GameState.queuedScreen);
                    GameState.queuedScreen = -1;
                }
                SceneHelper.restartGame();
                // the lists a building opens (21, 32, 33) keep it selected
                if (GameState.pendingScreen != 21 && GameState.pendingScreen != 32 && GameState.pendingScreen != 33)
                {
                    GameState.selectedUnit = null;
                }
                GameState.selectedTile = null;
                // The pauseTime recorded here becomes a reward the next time phase 2 runs.
                if (MissionMenu.checkReady())
                {
                    GameState.pauseTime = System.currentTimeMillis();
                }
                // Cached data survives only when leaving for screen 45.
                if (GameState.pendingScreen != 45)
                {
                    GameState.cachedData = null;
                    GameState.cachedGrid = (int[][])null;
                }
                SpriteEngine.resetLayer(0);
                GameState.inGame = false;
                GameState.nextScene = null;
                break;

            case 2:
                // Once more than two seconds have passed since setup, scheduleRetry is called on
                // every frame update.
                if (System.currentTimeMillis() - GameState.resumeTime > 2000L)
                {
                    SceneController.scheduleRetry();
                }
                MenuController.tick();
                if (MissionMenu.checkReady() && GameState.pauseTime > 0L)
                {
                    // time spent away, capped at one day
                    int elapsed = (int)Platform.clamp(0L, 0x5265c00L, System.currentTimeMillis() - GameState.pauseTime);
                    // For example, 3 hours away gives 10,800,000 ms, and a clock set back gives 0.
                    // Clearing both pauseTime and the saved key makes the reward one-shot.
                    GameState.pauseTime = 0L;
                    MenuController.addReward(elapsed);
                    GameHelper.writeLong(GameState.pauseTimeKey, 0L);
                }
                // An automatic reset uses up the whole frame, as do suspension, the one-time offer
                // and the branches below, so nothing after them runs that frame.
                if (GameState.autoResetEnabled && !GameState.mapLoaded && !GameState.suspended && GameState.pendingDialogs <= 0 && !GameState.isBusy())
                {
                    BuildController.resetSelection();
                    break;
                }
                if (GameState.suspended)
                {
                    break;
                }
                SaveData.handleAction();
                if (GameState.showIapOffer)
                {
                    GameState.showIapOffer = false;
                    if (SceneController.isIapEnabled() && Platform.adService.isReady())
                    {
                        SceneController.initIapValues();
                        GameState.iapShown = true;
                        MenuController.openMenu(43);
                        break;
                    }
                }
                if (GameState.isSceneReady(true))
                {
                    // After more than a day since the stored start with nothing selected, the
                    // history index is reloaded, reset to 0 past two days, and saveGameState runs.
                    // 30 hours keeps the index and 50 hours restarts it; saveGameState stores a
                    // new start time, so this fires once.
                    long ellapsed = getElapsedSeconds();
                    if (ellapsed > 24 * 60 * 60 && GameState.selectedUnit == null)
                    {
                        GameState.historyIndex = GameHelper.readInt(GameState.historyIndexKey);
                        if (ellapsed > 2 * 24 * 60 * 60)
                        {
                            GameState.historyIndex = 0;
                        }
                        saveGameState();
                        GameHelper.writeInt(GameState.historyIndexKey, GameState.historyIndex);
                        break;
                    }
                    // The counter's reward is taken and reset in one call, so it is added to the
                    // wallet only once.
                    int moneyReward = MenuScreen.takeCounterAndReset();
                    if (moneyReward != 0)
                    {
                        GameState.wallet.addAmount(moneyReward);
                    }
                    if (tryStartPurchase())
                    {
                        break;
                    }
                    if (MenuController.isPressed(59))
                    {
                        MenuController.openMenu(26);
                        break;
                    }
                }
                // The map does not scroll under a held piece: a drag moves the piece.
                GameState.unitDragging = GameState.activeUnit != null || GameState.pendingTile != null;
                // Input is skipped while locked or busy, but the world below still updates every
                // frame.
                if (!GameState.inputLocked && !GameState.isBusy())
                {
                    BattleScreen.handleInput();
                }
                // The update order is battle, layer 0 scrolled to the camera, bar menus, build
                // controller, pickups, menus, time, effects, input, cooldowns, missions, then
                // units.
                BattleScreen.update();
                SpriteEngine.setScroll(0, GameState.cameraX, GameState.cameraY);
                SpriteEngine.updateLayer(0);
                GameState.runBarMenus();
                BuildController.updateFrame();
                updateAllUnits(GameState.frameDelta);
                MenuController.updateMenus(GameState.frameDelta);
                GameState.advanceTime(GameState.frameDelta);
                SceneHelper.updateEffects();
                MenuController.processInput();
                MissionMenu.updateCooldowns(GameState.frameDelta);
                MissionMenu.checkCompleted();
                GameHelper.updateUnits(GameState.frameDelta);
                MenuScreen.updateCampaignScreen();
                break;

            case 3:
                // The mission panel is painted only while in game.
                if (GameState.inGame)
                {
                    MissionMenu.renderPanel(MenuController.isPressed(6));
                }
                if (Platform.showOverlay)
                {
                    SceneHelper.paintOverlay(Platform.screenGraphics);
                }
                if (GameState.hudMode == 1)
                {
                    SceneHelper.paintHud(Platform.screenGraphics);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Spawns units on random tiles next to marked ones. With checkReady, level is counter 5 minus
     * 4 and each 5 levels adds one unit, so counter 24 adds 4. Counter values 0 to 8 add nothing,
     * because Java division truncates toward zero and -4/5 is 0.
     */
    static void spawnInitialUnits()
    {
        GameState.spawnedUnits.removeAllElements();
        int count = Platform.randomInt(3, 4);
        int level = MenuScreen.getCounter(5) - 4;
        if (MissionMenu.checkReady())
        {
            count += level / 5;
        }
        // Fills selectionList with candidate tiles. pickRandomTile(false) leaves each pick in the
        // list, so two units can share a tile.
        collectBuildableTiles();
        for (int i = 0; i < count; i++)
        {
            BattleUnit item = GameHelper.findItem(4, 10, 0, true);
            if (item != null)
            {
                // Sprite 79 is swapped for 161 before the unit is reset.
                if (item.spriteId == 79)
                {
                    item.setSpriteId(161);
                }
                item.reset();
                Tile t = pickRandomTile(false);
                item.row = t.getY();
                item.col = t.getX();
                item.posX = GameHelper.gridToPixelX(t.getX(), t.getY());
                item.posY = GameHelper.gridToPixelY(t.getX(), t.getY());
                GameState.spawnedUnits.addElement(item);
                GameState.units.addElement(item);
            }
        }

        // selectionList was borrowed for tiles and is emptied before it holds units again.
        GameState.selectionList.removeAllElements();
    }

    /**
     * Writes saveGrid back in the row-by-row, four-bytes-per-cell layout that allocateHistory
     * reads. saveGrid must already exist with saveRows by saveCols entries.
     */
    static void saveHistory()
    {
        int address = 0;
        for (int row = 0; row < GameState.saveRows; row++)
        {
            for (int col = 0; col < GameState.saveCols; col++)
            {
                GameHelper.writeInt(GameState.saveBaseKey + address, GameState.saveGrid[row][col]);
                address += 4;
            }

        }

    }

    public static int getSlot28()
    {
        return GameHelper.readInt(28);
    }

    /**
     * Measures the 3×3 block under the cursor without changing it, in the same walk as
     * selectAreaAt. It also skips hidden units, adds scaled stat 22, and neither hides units nor
     * blocks tiles. It does nothing while pendingPage is -1.
     */
    static void commitSelectionArea()
    {
        if (GameState.pendingPage == -1)
        {
            return;
        }
        Tile head = null;
        int worldX = GameHelper.viewToWorldX(GameState.cursorX);
        int worldY = GameHelper.viewToWorldY(GameState.cursorY);
        GameHelper.findNearestCell(worldX, worldY, GameState.scratch);
        head = GameHelper.getTile(GameState.scratch[0], GameState.scratch[1]);
        GameState.selectionList.removeAllElements();
        for (int row = 0; row < 3; row++)
        {
            Tile current = head;
            for (int col = 0; col < 3; col++)
            {
                if (current != null && current.tileGroup != null && !current.tileGroup.isHiddenFlag() && !current.tileGroup.isLockedFlag() && current.tileGroup.kind != 8 && current.tileGroup.getStat(6) != 37 && current.tileGroup.getStat(21) == 0)
                {
                    BattleUnit item = current.tileGroup;
                    if (!GameState.containsUnit(GameState.selectionList, item, 4))
                    {
                        GameState.selectionList.addElement(item);
                        // Adds each unit's stat 22 after scaling it by the configured ratio.
                        GameState.selectionArea += scaleByRatio(item.getStat(22));
                    }
                }
                if (current != null)
                {
                    current = GameState.getNeighbour(current, 3);
                }
            }

            if (current != null)
            {
                head = GameState.getNeighbour(head, 2);
            }
        }

        worldX = GameHelper.viewToWorldX(GameState.cursorX);
        worldY = GameHelper.viewToWorldY(GameState.cursorY);
        GameHelper.findNearestCell(worldX, worldY, GameState.scratch);
        // Stores the cell as "x|y" for selectAreaAt and remembers the cursor. The list is then
        // cleared, so only selectionArea carries the result.
        GameState.selectionKey = joinIntsToString(GameState.scratch, 2);
        GameState.selectionList.removeAllElements();
        GameState.lastCursorX = GameState.cursorX;
        GameState.lastCursorY = GameState.cursorY;
        MenuController.setState(68);
        SceneHelper.showScreen(14);
    }

    public static void cancelAllUnits()
    {
        // Frees every slot without applying its value or shifting slots, unlike removeAllUnits.
        for (int i = 0; i < 200; i++)
        {
            if (GameState.unitStates[i] != -1)
            {
                GameState.unitStates[i] = -1;
                GameState.releaseSprite(GameState.unitSprite[i]);
            }
        }

    }

    /**
     * Walks a range×range block. Off-map tiles are skipped, so only on-map tiles can fail it, and
     * any tile with terrain other than 1 or with a unit on it returns false at once.
     */
    public static boolean isAreaFree(int range, int cellX, int cellY)
    {
        Tile head = GameHelper.getTile(cellX, cellY);
        for (int row = 0; row < range; row++)
        {
            Tile current = head;
            for (int col = 0; col < range; col++)
            {
                if (current != null)
                {
                    if (current.getTerrain() != 1 || current.tileGroup != null)
                    {
                        return false;
                    }
                    current = GameState.getNeighbour(current, 3);
                }
            }

            if (head != null)
            {
                head = GameState.getNeighbour(head, 2);
            }
        }

        return true;
    }

    public static final void setChapterMode(boolean chapterMode)
    {
        GameState.chapterMode = chapterMode;
    }

    public static boolean hasFlag4271()
    {
        // eventList holds short arrays, and only each array's first element is compared.
        for (int i = 0; i < GameState.eventList.size(); i++)
        {
            if (((short[]) GameState.eventList.elementAt(i))[0] == 4271)
            {
                return true;
            }
        }

        return false;
    }

    public static int getCapacity()
    {
        return GameHelper.readInt(24);
    }

    /**
     * Picks a random candidate. With removeChosen it also drops one list entry matching each of
     * the tile's four neighbours by coordinates, then the tile itself, so later picks can't be
     * next to it.
     */
    public static Tile pickRandomTile(boolean removeChosen)
    {
        Tile cell = (Tile)GameState.selectionList.elementAt(Platform.randomInt(0, GameState.selectionList.size()));
        Tile adj = null;
        if (removeChosen)
        {
            for (int dir = 0; dir < 4; dir++)
            {
                adj = GameState.getNeighbour(cell, dir);
                for (int k = 0; k < GameState.selectionList.size(); k++)
                {
                    if (((Tile)GameState.selectionList.elementAt(k)).getY() == adj.getY() && ((Tile)GameState.selectionList.elementAt(k)).getX() == adj.getX())
                    {
                        GameState.selectionList.removeElementAt(k);
                        break;
                    }
                }

            }

            GameState.selectionList.removeElement(cell);
        }
        return cell;
    }

    static void resetGameIfNeeded()
    {
        // Acts once per request: it clears the data, sets progress to 100, clears the unit arrays
        // and drops the flag.
        if (!GameState.resetPending)
        {
            return;
        } else
        {
            GameState.clearGameData();
            GameState.loadProgress = 100;
            GameHelper.clearUnitArrays();
            GameState.resetPending = false;
            return;
        }
    }

    /**
     * Draws only flying pickups, as cel 10 for kind 1, cel 9 for kind 2 and cel 7 otherwise,
     * because activateUnit released their effect sprite. Direct pickups use their screen position
     * and the others are projected.
     */
    public static void paintUnit(int idx, Graphics g)
    {
        if (GameState.unitStates[idx] == 2)
        {
            int celId = 7;
            switch (GameState.unitKind[idx])
            {
                case 1:
                    celId = 10;
                    break;

                case 2:
                    celId = 9;
                    break;
            }
            int seqId = 0;
            if (GameState.unitDirect[idx])
            {
                GameState.scratch[0] = GameState.unitPosX[idx];
                GameState.scratch[1] = GameState.unitPosY[idx];
            } else
            {
                GameState.projectToView(GameState.unitPosX[idx], GameState.unitPosY[idx], GameState.scratch, false);
            }
            SceneHelper.drawSprite(g, 3, celId, GameState.scratch[0], GameState.scratch[1], seqId);
        }
    }

    public static void setScrollPosition(int target)
    {
        scrollBy(target - GameHelper.readInt(GameState.isUnitListOpen() ? 40 : 11));
    }

    /**
     * Splits on '|' into out in order, so "12|7" gives 12 and 7. A trailing "|" adds nothing, and
     * an empty field such as "3||7" makes Integer.parseInt throw NumberFormatException. out must
     * hold every field.
     */
    public static void parseIntList(String s, int out[])
    {
        GameState.textBuffer.setLength(0);
        int count = 0;
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c != '|')
            {
                GameState.textBuffer.append(c);
                continue;
            }
            out[count] = Integer.parseInt(GameState.textBuffer.toString());
            count++;
            GameState.textBuffer.setLength(0);
        }

        if (GameState.textBuffer.length() > 0)
        {
            out[count] = Integer.parseInt(GameState.textBuffer.toString());
        }
    }

    static final void destroyUnit(int idx, boolean releaseSprite)
    {
        // Only non-direct pickups apply their value; direct ones are just removed.
        if (!GameState.unitDirect[idx])
        {
            int value = GameState.unitValue[idx];
            switch (GameState.unitKind[idx])
            {
            case 0:
                // Positive coin values count in field 0 and the rest by size in field 1, so −30
                // adds 30 to field 1 and 0 adds 0 there.
                GameState.addCoins(value, MissionMenu.isModeTwo());
                if (value > 0)
                {
                    MenuScreen.addToCounterField(0, value);
                } else
                {
                    MenuScreen.addToCounterField(1, value * -1);
                }
                // Pickups from source 37 also feed counter 15 and unlock its slots.
                if (GameState.unitSource[idx] == 37)
                {
                    MenuScreen.addToCounter(15, value);
                    MenuScreen.unlockAvailableSlots(15);
                }
                if (GameState.unitSource[idx] != -1)
                {
                    GameState.logEvent(new int[] {
                        9, GameState.unitSource[idx], 0, value, GameState.unitOwned[idx] ? 1 : 0
                    }, GameState.mapLoaded);
                }
                break;
            case 1:
                MenuScreen.advanceDay(value);
                if (GameState.unitSource[idx] != -1)
                {
                    GameState.queueEvent(new int[] {
                        9, GameState.unitSource[idx], 9
                    });
                }
                break;
            case 2:
                consumeSlotValue(value);
                MenuScreen.addToCounterField(2, value);
                if (GameState.unitSource[idx] != -1)
                {
                    GameState.queueEvent(new int[]  {
                        9, GameState.unitSource[idx], 1, value, GameState.unitOwned[idx] ? 1 : 0
                    });
                }
                break;
            }
        }
        // The slot is always freed, which shifts the later slots down one.
        removeUnit(idx, releaseSprite);
    }

    /**
     * Collects every tile with flag 3 that is unmarked but has a marked neighbour in one of the
     * four directions. found is reset after each add.
     */
    public static void collectBuildableTiles()
    {
        Tile cell = null;
        Tile adj = null;
        boolean found = false;
        GameState.selectionList.removeAllElements();
        for (int col = 0; col < GameState.mapWidth; col++)
        {
            for (int row = 0; row < GameState.mapHeight; row++)
            {
                cell = GameHelper.getTile(col, row);
                if (cell == null || !cell.hasFlag(3) || cell.isMarked())
                {
                    continue;
                }
                for (int dir = 0; dir < 4; dir++)
                {
                    adj = GameState.getNeighbour(cell, dir);
                    if (adj != null && adj.isMarked())
                    {
                        found = true;
                        break;
                    }
                }

                if (found)
                {
                    GameState.selectionList.addElement(cell);
                    found = false;
                }
            }

        }

    }

    public static void setShortAt(short arr[], int idx, int val)
    {
        arr[idx] = (short)val;
    }

    public static boolean isShortZero(short arr[], int idx)
    {
        return arr[idx] == 0;
    }

    public static boolean isItemReady(BattleUnit item)
    {
        return SceneController.isBusy(item) && item.getStat(28) > 0;
    }

    /**
     * Subtracts and floors at 0: a timer of 40 minus a dt of 50 gives 0, which isShortZero then
     * reports.
     */
    static void decrementShortAt(short arr[], int idx, int dec)
    {
        arr[idx] = (short)(arr[idx] - dec);
        if (arr[idx] < 0)
        {
            arr[idx] = 0;
        }
    }

    public static final void paintAllUnits(Graphics g)
    {
        // Painting runs from slot 199 down to 0, so lower slots are drawn last and appear on top.
        for (int i = 199; i >= 0; i--)
        {
            if (GameState.unitStates[i] != -1)
            {
                paintUnit(i, g);
            }
        }

    }

    /**
     * Starts a pickup's flight: the timer goes to 0, the sprite is released, a one-off effect is
     * spawned at its position, flightTime is set to 1000 and the state to 2. Floating text then
     * appears at the hit box.
     */
    static final void activateUnit(int idx)
    {
        zeroShortEntry(GameState.unitTimer, idx);
        GameState.releaseSprite(GameState.unitSprite[idx]);
        int anchor = 32;
        if (GameState.unitDirect[idx])
        {
            anchor |= 1;
        }
        GameState.spawnEffect(3, 0, 19, GameState.unitPosX[idx], GameState.unitPosY[idx], 1, anchor, 0, GameState.unitDirect[idx] ? 0 : 20, 320, GameState.unitDirect[idx] ? 240 : 220, GameState.state);
        GameState.flightTime[idx] = 1000;
        GameState.unitStates[idx] = 2;
        String hint = "";
        int tc = 3;
        int bc = 0;
        switch (GameState.unitKind[idx])
        {
            case 0:
                hint = GameState.formatText(2305, GameState.formatNumber(GameState.unitValue[idx], false));
                bc = 0;
                // Coins play sound 118 when the pickup is non-direct, tapped (attackPending) or
                // state is 6. Otherwise sound 132 plays only while noticeShown is set, and it is
                // then cleared. attackPending is cleared so the next self-collected pickup doesn't
                // count as tapped.
                if (!GameState.unitDirect[idx] || GameState.attackPending || GameState.state == 6)
                {
                    SoundPlayer.play(118);
                } else
                if (GameState.noticeShown)
                {
                    SoundPlayer.play(132);
                    GameState.noticeShown = false;
                }
                GameState.attackPending = false;
                break;

            case 1:
                // A zero value shows text 2306 with the label; otherwise it shows the formatted
                // value followed by the label.
                hint = GameState.unitValue[idx] == 0 ? GameState.getTextWithArg(2306, 407) : (new StringBuffer()).append(GameState.formatText(2305, String.valueOf(GameState.unitValue[idx]))).append(" ").append(BuildController.getText(407)).toString();
                bc = -1;
                if (GameState.state != 10)
                {
                    SoundPlayer.play(119);
                }
                break;
            case 2:
                hint = GameState.unitValue[idx] == 0 ? GameState.getTextWithArg(2306, 356) : (new StringBuffer()).append(GameState.formatText(2305, String.valueOf(GameState.unitValue[idx]))).append(" ").append(BuildController.getText(356)).toString();
                bc = -1;
                SoundPlayer.play(115);
                break;

            default:
                break;
        }
        GameState.showFloatingText(hint, GameState.hitX[idx], GameState.hitY[idx], tc, bc, 6, GameState.unitDirect[idx], 100);
    }

    /**
     * Multiplies before dividing to keep precision, so numerator 3 and denominator 4 turn 10 into
     * 7.
     */
    public static int scaleByRatio(int val)
    {
        return GameState.ratioNumerator * val / GameState.ratioDenominator;
    }

    public static int findIndex(int first, int second, int third, int fourth, boolean flag)
    {
        return GameState.findIndex(first, second, third, fourth, -1, flag, false);
    }

    public static void selectNextReadyItem()
    {
        for (int i = 0; i < GameState.battleUnits.size(); i++)
        {
            BattleUnit item = (BattleUnit)GameState.battleUnits.elementAt(i);
            // Stops after the first kind 2 unit that is not a building, not locked and not hidden,
            // with stat 6 other than 37 and stat 21 present at 0 or 1.
            if (item.kind == 2 && !item.isBuilding() && !item.isLockedFlag() && !item.isHiddenFlag() && item.getStat(6) != 37 && item.hasStat(21) && (item.getStat(21) == 0 || item.getStat(21) == 1))
            {
                item.setReady(true);
                return;
            }
        }

    }

    static String getMessage()
    {
        return GameHelper.readString(GameState.messageKey);
    }

    public static final void setOption(boolean enabled)
    {
    }

    /**
     * Restarts the elapsed-time clock. Index 0 clears the records and writes the grid, and any
     * other index reads it back; the save is then flushed and committed. historyIndex steps with
     * wraparound, so with saveRows 3, index 2 becomes 0.
     */
    static void saveGameState()
    {
        LotteryScene.storeStartTime(System.currentTimeMillis() / 1000L);
        LotteryScene.beginSave();
        if (GameState.historyIndex == 0)
        {
            LotteryScene.clearRecords();
            saveHistory();
        } else
        {
            allocateHistory();
        }
        LotteryScene.flush();
        LotteryScene.commit();
        GameState.markDirty(72, true);
        LotteryScene.flush();
        GameState.historyIndex++;
        if (GameState.historyIndex == GameState.saveRows)
        {
            GameState.historyIndex = 0;
        }
        MenuController.openMenu(31);
    }

    static void startDrag(int offsetX, int offsetY)
    {
        // Takes the last touch as the drag end and gets the start by subtracting the offsets in
        // pixels, so finishDrag's delta equals toPixels of the offsets.
        GameState.dragEndX = Platform.lastTouchX;
        GameState.dragEndY = Platform.lastTouchY;
        GameState.dragStartY = GameState.dragEndY - MenuController.toPixels(offsetY);
        GameState.dragStartX = GameState.dragEndX - MenuController.toPixels(offsetX);
    }

    public static void triggerUnitAction(int unitIndex)
    {
        if (GameState.unitDirect[unitIndex])
        {
            GameState.scratch[0] = GameState.hitX[unitIndex];
            GameState.scratch[1] = GameState.hitY[unitIndex];
        } else
        {
            GameHelper.toViewCoords(GameState.hitX[unitIndex], GameState.hitY[unitIndex], GameState.scratch);
        }
        // Returns early unless the pickup is waiting (state 1), MenuScreen isn't enabled,
        // Platform.isReady holds and the pointer lies in the hit box scaled to pixels.
        if (GameState.unitStates[unitIndex] != 1 || MenuScreen.isEnabled() || !Platform.isReady() || !Platform.inRect(MenuController.toPixels(GameState.scratch[0]), MenuController.toPixels(GameState.scratch[1]), MenuController.toPixels(GameState.hitW[unitIndex]), MenuController.toPixels(GameState.hitH[unitIndex])))
        {
            return;
        } else
        {
            // attackPending marks this as a tap, which makes activateUnit choose sound 118 for
            // coins.
            GameState.clearSelection();
            GameState.attackPending = true;
            activateUnit(unitIndex);
            // its tap, as the flyover's: the map takes no part of it until the next press
            GameState.allowAutoPlay = false;
            return;
        }
    }

    /**
     * Writes short slot 4, the slot getLevelCount reads, then unlocks any missions now available.
     */
    public static void setVolume(int volume)
    {
        GameHelper.writeShort(4, volume);
        MissionMenu.unlockAvailableMissions();
    }

    public static int getSpriteId(int unitType, int state)
    {
        // Returns the appearing (state 0) and waiting (state 1) sprite ids for each kind, and -1
        // for any other state or kind.
        switch (unitType)
        {
            case 0:
                switch (state)
                {
                    case 0:
                        return 12;

                    case 1:
                        return 8;
                }
                break;

            case 1:
                switch (state)
                {
                    case 0:
                        return 14;

                    case 1:
                        return 10;
                }
                break;

            case 2:
                switch (state)
                {
                    case 0:
                        return 13;

                    case 1:
                        return 9;
                }
                break;
        }
        return -1;
    }

    /**
     * Drops a pickup (kind 0 coins, 1 experience, 2 material) worth value at x, y into the reward
     * pool; direct means x, y are screen pixels.
     */
    public static void spawnObject(int kind, int value, int x, int y, boolean direct)
    {
        // findIndex adds -1 and false for the remaining arguments of GameState.findIndex.
        findIndex(kind, value, x, y, direct);
    }

    /** Adds to the coins; a negative delta spends them. */
    public static void setSelectedIndex(int delta)
    {
        addCoins(delta);
    }

    /**
     * Called every frame of a drag with the held unit's view position: while the pointer is
     * dragged the unit follows it, and the drop (finishDrag) lands on the cell under its new
     * position.
     */
    static void setDragStart(int offsetX, int offsetY)
    {
        // While the pointer drags a held unit, the unit and both offsets shift by the pointer
        // movement converted to grid units.
        if (Platform.isPointerDragged() && GameState.activeUnit != null)
        {
            int dx = Platform.pointerX - Platform.lastTouchX;
            int dy = Platform.pointerY - Platform.lastTouchY;
            GameState.activeUnit.posX += MenuController.toGridCoord(dx);
            GameState.activeUnit.posY += MenuController.toGridCoord(dy);
            offsetX += MenuController.toGridCoord(dx);
            offsetY += MenuController.toGridCoord(dy);
        }
        startDrag(offsetX, offsetY);
    }

    /** Keeps the tile ring on the held water piece's cell and draws it. */
    public static void updateTileHighlights()
    {
        if (GameState.pendingTile != null)
        {
            GameState.selectedTile = GameHelper.getTile(GameState.pendingTile.getX(), GameState.pendingTile.getY());
        }
        if (Platform.screenGraphics != null)
        {
            paintTileArea();
        }
    }

    /** Free lottery draws left (int slots 44 and 48). */
    public static int freeStandardDraws()
    {
        return getSlot44();
    }

    public static int freePremiumDraws()
    {
        return getSlot48();
    }

    public static void addFreeStandardDraws(int n)
    {
        addSlot44(n);
    }

    public static void addFreePremiumDraws(int n)
    {
        addSlot48(n);
    }

    public static int getCoins()
    {
        return getSlot11();
    }

    public static int getGems()
    {
        return getSlot40();
    }

    /** Adds to the premium currency (gems, or coins in builds without gems). */
    public static void addGems(int n)
    {
        scrollBy(n);
    }

    public static void adjustCoins(int n)
    {
        scrollBy(n);
    }

    public static void adjustCredits(int n)
    {
        scrollBy(n);
    }

    /** Supplies are the material (int slot 32). */
    public static void adjustSupplies(int n)
    {
        addMaterial(n);
    }

    /** Experience points (save int 6). */
    public static int getPoints()
    {
        return GameHelper.readInt(GameState.pointsSlot);
    }

    public static void addPoints(int n)
    {
        // The total is floored at 0, so spending more points than are held leaves 0.
        GameHelper.writeInt(GameState.pointsSlot, Platform.max(0, getPoints() + n));
    }

    public static int getPlayerLevel()
    {
        return getLevelCount();
    }

    /** Attack and defence bonus of the town (int slots 28 and 32). */
    public static int getPrimaryBonus()
    {
        return getSlot28();
    }

    public static int getSecondaryBonus()
    {
        return getSlot32();
    }

    /** Storage in use (int slot 20). */
    public static int getReserved()
    {
        return getStorageUsed();
    }

    /** A dialog, popup or transition holds the input this frame. */
    public static boolean isBlocked()
    {
        return GameState.inputLocked || GameState.isBusy();
    }

    public static void noOpSetFlag(boolean enabled)
    {
        setOption(enabled);
    }

    public static void setKeyboardFlag(boolean enabled)
    {
        setOption(enabled);
    }

    static String readSavedString()
    {
        return getMessage();
    }

    public static BattleUnit findQuestUnit()
    {
        return findActiveItem();
    }

    /** Makes every pending quest unit a candidate again. */
    public static void resetQuestUnits()
    {
        // Calls setActive(true) on each entry in pendingUnits.
        for (int i = 0; i < GameState.pendingUnits.size(); i++)
        {
            ((BattleUnit)GameState.pendingUnits.elementAt(i)).setActive(true);
        }
    }

    /** Returns to the army setup (state 9) to finish the pending offer. */
    public static void resumeGame()
    {
        GameState.changeState(9);
    }

    /** Redraws the map and its side panel. */
    public static void updateNationalMap()
    {
        SceneHelper.refreshView();
        GameMenuScreen.updateSidePanel();
    }
}
