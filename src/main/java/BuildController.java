public class BuildController
{
    /**
     * Picks the code for a border tile facing direction dirIndex from its current linked code
     * corner. A corner in the range tested for that direction selects one pair of results and any
     * other corner selects the second pair; a marked source tile gets the shorter result of the
     * pair. For an unmarked tile it also rewrites the linked entry of one neighbour. Example:
     * dirIndex 0, corner 5, unmarked: the neighbour in direction 3 gets 72 and 94 is returned. A
     * dirIndex outside 0..3 returns -1 and changes nothing.
     */
    static int chooseTileVariant(Tile sourceTile, int dirIndex, int corner)
    {
        int retCorner = -1;

        int changeToCorner = -1;

        // The neighbour whose linked entry is rewritten. It stays null for a marked source tile,
        // which skips the rewrite loop below.
        Tile changeTile = null;
        
        switch (dirIndex)
        {
            case 0:
                // Directions 0 and 2 test the 2-11 range and directions 1 and 3 test the 12-21
                // range. Each direction also accepts the one code that the opposite direction
                // writes into a neighbour (83, 74, 72, 70), so a neighbour that was already
                // rewritten still counts as in range.
                if ((corner >= 2 && corner <= 11) || corner == 83)
                {
                    // A marked source leaves its neighbours alone and gets only the base code. 67
                    // here is the same code that classifyTileCode gives the 2-11 range; likewise
                    // 76, 68 and 75 are its codes for 46-56, 12-21 and 35-45.
                    if (sourceTile.isMarked())
                    {
                        retCorner = 67;
                    }
                    else
                    {
                        // Each direction rewrites the neighbour one step back: 0 rewrites
                        // direction 3, 1 rewrites 0, 2 rewrites 1 and 3 rewrites 2.
                        changeTile = GameState.getNeighbour(sourceTile, 3);
                        changeToCorner = 72;
                        retCorner = 94;
                    }
                }
                else
                {
                    if (sourceTile.isMarked())
                    {
                        retCorner = 76;
                    }
                    else
                    {
                        changeTile = GameState.getNeighbour(sourceTile, 3);
                        changeToCorner = 73;
                        retCorner = 93;
                    }
                }
                break;

            case 1:
                if ((corner >= 12 && corner <= 21) || corner == 74)
                {
                    if (sourceTile.isMarked())
                    {
                        retCorner = 68;
                    }
                    else
                    {
                        changeTile = GameState.getNeighbour(sourceTile, 0);
                        changeToCorner = 70;
                        retCorner = 90;
                    }
                }
                else
                {
                    if (sourceTile.isMarked())
                    {
                        retCorner = 75;
                    }
                    else
                    {
                        changeTile = GameState.getNeighbour(sourceTile, 0);
                        changeToCorner = 71;
                        retCorner = 92;
                    }
                }
                break;

            case 2:
                if ((corner >= 2 && corner <= 11) || corner == 72)
                {
                    if (sourceTile.isMarked())
                    {
                        retCorner = 67;
                    }
                    else
                    {
                        changeTile = GameState.getNeighbour(sourceTile, 1);
                        changeToCorner = 83;
                        retCorner = 89;
                    }
                }
                else
                {
                    if (sourceTile.isMarked())
                    {
                        retCorner = 76;
                    }
                    else
                    {
                        changeTile = GameState.getNeighbour(sourceTile, 1);
                        changeToCorner = 84;
                        retCorner = 91;
                    }
                }
                break;

            case 3:
                if ((corner >= 12 && corner <= 21) || corner == 70)
                {
                    if (sourceTile.isMarked())
                    {
                        retCorner = 68;
                    }
                    else
                    {
                        changeTile = GameState.getNeighbour(sourceTile, 2);
                        changeToCorner = 74;
                        retCorner = 86;
                    }
                }
                else
                {
                    if (sourceTile.isMarked())
                    {
                        retCorner = 75;
                    }
                    else
                    {
                        changeTile = GameState.getNeighbour(sourceTile, 2);
                        changeToCorner = 73;
                        retCorner = 85;
                    }
                }
                break;
        }

        // Only the first matching entry is rewritten. It must match x in the top word and y in the
        // high word, have a low word other than 0xFFFF, and have type 19 in the mid word.
        if (changeTile != null)
        {
            for (int i = 0; i < GameState.linkedTiles.length; i++)
            {
                if (SceneController.getTopWord(GameState.linkedTiles, i) == 
                        changeTile.getX() && 
                    SceneController.getHighWord(GameState.linkedTiles, i) == 
                        changeTile.getY() &&
                    SceneController.getLowWord(GameState.linkedTiles, i) != 0xFFFF &&
                    SceneController.getMidWord(GameState.linkedTiles, i) == 19)
                {
                    SceneController.setLowWord(GameState.linkedTiles, i, changeToCorner);

                    break;
                }
            }
        }

        return retCorner;
    }

    /**
     * Returns the first neighbour of the cell that has no unit on it and passes
     * GameActions.isAreaFree with size 1, or null when none does. The order in which the four
     * candidates are tried decides which side a chained piece grows towards.
     */
    public static Tile findPlaceableTile(int tileX, int tileY, int tileCorner, 
                                         boolean stepOverride)
    {
        final Tile[] overList2 = new Tile[4];

        // stepOverride fixes the order 3, 0, 1, 2, whatever the frame.
        if (stepOverride)
        {
            overList2[0] = GameState.getNeighbour(GameHelper.getTile(tileX, tileY), 3);
            overList2[1] = GameState.getNeighbour(GameHelper.getTile(tileX, tileY), 0);
            overList2[2] = GameState.getNeighbour(GameHelper.getTile(tileX, tileY), 1);
            overList2[3] = GameState.getNeighbour(GameHelper.getTile(tileX, tileY), 2);
        }
        else if (tileCorner == 2 || tileCorner == 8)
        {
            // setTileDirection gives frames 2 and 8 when the links run only along directions 0 and
            // 2 (masks 1, 4 and 5). The search therefore tries direction 2 first and then 0,
            // before the two cross directions.
            overList2[0] = GameState.getNeighbour(GameHelper.getTile(tileX, tileY), 2);
            overList2[1] = GameState.getNeighbour(GameHelper.getTile(tileX, tileY), 0);
            overList2[2] = GameState.getNeighbour(GameHelper.getTile(tileX, tileY), 1);
            overList2[3] = GameState.getNeighbour(GameHelper.getTile(tileX, tileY), 3);
        }
        else if (tileCorner == 3 || tileCorner == 9)
        {
            // Frames 3 and 9 come from links only along directions 1 and 3 (masks 2, 8 and 10), so
            // those two directions are tried first here.
            overList2[0] = GameState.getNeighbour(GameHelper.getTile(tileX, tileY), 3);
            overList2[1] = GameState.getNeighbour(GameHelper.getTile(tileX, tileY), 1);
            overList2[2] = GameState.getNeighbour(GameHelper.getTile(tileX, tileY), 0);
            overList2[3] = GameState.getNeighbour(GameHelper.getTile(tileX, tileY), 2);
        }
        else
        {
            // For every other frame, SceneHelper.pickCrossCells fills the four candidates in its
            // own order.
            SceneHelper.pickCrossCells(tileX, tileY, overList2);
        }

        for (int i = 0; i < overList2.length; i++)
        {
            // Null candidates are skipped. The first candidate that qualifies wins, even if a
            // later one is also free.
            if (overList2[i] != null)
            {
                if (overList2[i].tileGroup == null && 
                    GameActions.isAreaFree(1, 
                                    overList2[i].getX(), overList2[i].getY()))
                {
                    return overList2[i];
                }
            }
        }

        return null;
    }

    static boolean isSelectionActive()
    {
        return GameState.hasPendingSelection(true);
    }

    /**
     * Chooses the overlay for the first tile of a border side facing dirIndex. When the neighbour
     * in GameHelper.rotateDirection(dirIndex) is marked, it returns a fixed code per direction:
     * 154, 152, 153 and 151 for 0 to 3. When that neighbour is missing or unmarked, it returns the
     * plain getTileCode result. A marked neighbour with a dirIndex outside 0..3 gives -1.
     */
    static int chooseCornerType(Tile sourceTile, int dirIndex)
    {
        int retCorner = -1;

        Tile changeTile = GameState.getNeighbour(sourceTile, 
                                GameHelper.rotateDirection(dirIndex));

        if (changeTile == null)
        {
            retCorner = getTileCode(null, dirIndex, false);
        }
        else if (changeTile.isMarked())
        {
            switch (dirIndex)
            {
                case 0:
                    retCorner = 154;
                    break;

                case 1:
                    retCorner = 152;
                    break;

                case 2:
                    retCorner = 153;
                    break;

                case 3:
                    retCorner = 151;
                    break;
            }
        }
        else
        {
            retCorner = getTileCode(null, dirIndex, false);
        }

        return retCorner;
    }

    /**
     * Returns the first plot unit (kind 6) whose anim state equals the tile's anim value.
     * updateBuildingTiles tags every plot tile with its unit's anim state, so this finds the unit
     * owning the plot. Returns null for a missing or empty unit list or when nothing matches.
     * destTile must not be null when units exist.
     */
    public static BattleUnit findUnitOn(Tile destTile)
    {
        BattleUnit rotateUnit = null;

        if (GameState.units == null || GameState.units.size() == 0)
        {
            return null;
        }
        else
        {
            for (int i = 0; i < GameState.units.size(); i++)
            {
                if (((BattleUnit)GameState.units.elementAt(i)).kind == 6 &&
                    ((BattleUnit)GameState.units.elementAt(i)).getAnimState()
                        == destTile.getAnim())
                {
                    rotateUnit = ((BattleUnit)GameState.units.elementAt(i));
                    break;
                }
            }
        }

        return rotateUnit;
    }
    
    /**
     * Adds 1 to the defense counter of a kind 9 unit for which isPlayerCarried is true. A null
     * unit, and any other unit, is left alone.
     */
    static void applyUnitEffect(BattleUnit rotateUnit)
    {
        if (rotateUnit != null)
        {
            if (rotateUnit.isPlayerCarried())
            {
                if (rotateUnit.kind == 9)
                {
                    GameMenuScreen.adjustDefenseCounter(rotateUnit, 1);
                }
            }
        }
    }

    /**
     * Maps sprite ids 34, 35, 36 and 37 to 5, 10, 11 and 14 and returns every other id unchanged.
     * updateBuildingTiles applies it to water tiles taken into a plot, so 34 becomes 5 and 12
     * stays 12.
     */
    static int mapTileType(int spriteId)
    {
        switch (spriteId)
        {
            case 34:
                return 5;
            case 35:
                return 10;
            case 36:
                return 11;
            case 37:
                return 14;
            default:
                return spriteId;
        }
    }
    
    /**
     * Handles the buttons of build screens 32 and 80 while build mode is on. Both screens are
     * polled on every call, so a pending button on each of them is handled in the same call.
     */
    public static void handleBuildKey()
    {
        if (GameState.buildMode && (GameState.screenState == 80 ||
                                GameState.screenState == 32))
        {
            boolean pendingReturn = false;

            // The primary stock uses table 0, counter slot 0 and screen 22. The other stock uses
            // table 1, slot 2 and screen 41.
            byte[] useTable = ShopMenu.getTableBytes(0);


            int resIndex = 0;


            int scrollResult = 22;
            if (!GameState.primaryStock)
            {
                useTable = ShopMenu.getTableBytes(1);

                resIndex = 2;

                scrollResult = 41;
            }

            switch (MenuScreen.getPendingSelection(32))
            {
                case 0:
                    SoundPlayer.playSound(90);

                    // The stored count is the position of byte 11 in the chosen table, as
                    // LotteryScene.indexOfByte reports it.
                    GameState.stockCounts[resIndex] = 
                        LotteryScene.indexOfByte(11, useTable);

                    pendingReturn = true;

                    break;
            }

            if (pendingReturn)
            {
                // When the target screen is already the current state, the shop is reopened in
                // place, and only if the count differs from stockLimit. Otherwise the target
                // screen is opened fresh.
                if (scrollResult == GameState.state)
                {
                    if (GameState.stockCounts[resIndex] != GameState.stockLimit)
                    {
                        ShopMenu.openShop(scrollResult, 
                                                GameState.stockCounts[resIndex]);
                    }
                }
                else
                {
                    MenuController.openScreen(scrollResult);
                }
            }
            
            // Button 4 on screen 80 is ignored in mode three. Otherwise it hands the unit found
            // for kind 37 to BattleScreen.handleItem.
            if (!MissionMenu.isModeThree())
            {
                switch (MenuScreen.getPendingSelection(80))
                {
                    case 4:
                        SoundPlayer.playSound(90);
                        BattleScreen.handleItem(GameState.findUnitByKind(37), true);
                    break;
                }
            }
        }
    }

    /**
     * Compares the balance chosen by keyType with quantity: key 0 reads slot 11, key 1 the storage
     * used and key 7 slot 40. Outside the second mode, key 7 is read as key 0. Example: first
     * mode, key 7, slot 11 holds 50, quantity 60 gives false. An unknown key leaves the balance at
     * -1, so it passes only for a quantity of -1 or less.
     */
    public static boolean hasResources(int keyType, int quantity)
    {
        if (!GameState.isSecondMode() && (keyType == 7))
        {
            keyType = 0;
        }

        int resourceCount = -1;

        switch (keyType)
        {
            case 0:
                resourceCount = GameActions.getSlot11();
                break;

            case 1:
                resourceCount = GameActions.getStorageUsed();
                break;

            case 7:
                resourceCount = GameActions.getSlot40();
                break;
        }

        if (resourceCount >= quantity)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Reads the integer stored at stockpile A for id 44 or stockpile B for id 45; any other id
     * gives 0. setBuildCost writes the same two counters.
     */
    static int getStockpileBonus(int bonusIndex)
    {
        int retVal = 0;
        
        switch (bonusIndex)
        {
            case 44:
                retVal = GameHelper.readInt(GameState.stockpileA);
                break;
            case 45:
                retVal = GameHelper.readInt(GameState.stockpileB);
                break;
        }
        
        return retVal;
    }
    
    /**
     * Clears the state of one tile taken into or bordering a plot. It pays out and removes the
     * reward timers on the tile, then folds its type-19 linked entries back to the base codes of
     * classifyTileCode.
     */
    public static void clearTileState(Tile sourceTile)
    {
        // Entries are packed: the top word holds x, the high word y, the mid word a type and the
        // low word a code. Every entry at the tile is visited, not only the first.
        for (int i = 0; i < GameState.rewardTimers.length; i++)
        {
            if (SceneController.getTopWord(GameState.rewardTimers, i) == 
                sourceTile.getX() && 
                SceneController.getHighWord(GameState.rewardTimers, i) == 
                sourceTile.getY())
            {
                // Only type-21 entries whose code is in rewardList pay out. The amount, 100, is
                // drawn at the tile's bounds, passed to setSelectedIndex and added to
                // pendingScore. updateBuildingTiles resets pendingScore to 0 before clearing a
                // plot, so the score sums this plot's rewards.
                if (SceneController.getMidWord(GameState.rewardTimers, i) == 21)
                {
                    if (LotteryScene.containsValue(GameState.rewardList, 
                            SceneController.getLowWord(GameState.rewardTimers, i)))
                    {
                        sourceTile.getBounds(GameState.scratch, false);

                        GameHelper.drawString(GameState.getString(
                            2305, 
                            String.valueOf(100)),
                            GameState.scratch[0], 
                            GameState.scratch[1], 
                            3, 
                            0, 
                            10);

                        GameActions.setSelectedIndex(100);

                        GameState.pendingScore += 100; 
                    }
                }

                // Every entry at the tile is overwritten with -1, whether or not it paid, so the
                // same timer cannot pay a second time.
                GameState.rewardTimers[i] = -1;
            }
        }

        int linkedCode = -1;

        int cornerType = -1;
        
        for (int i = 0; i < GameState.linkedTiles.length; i++)
        {
            if (SceneController.getTopWord(GameState.linkedTiles, i) == 
                sourceTile.getX() && 
                SceneController.getHighWord(GameState.linkedTiles, i) == 
                sourceTile.getY())
            {
                linkedCode = SceneController.getLowWord(GameState.linkedTiles, i);
                
                cornerType = SceneController.getMidWord(GameState.linkedTiles, i);
                
                // A type-19 entry with a real code (not 0xFFFF) that classifyTileCode recognises
                // gets that base code, so 30 becomes 73. Codes it does not recognise keep their
                // value.
                if (linkedCode != 0xFFFF && 
                    cornerType == 19 && classifyTileCode(linkedCode) != -1)
                {
                    SceneController.setLowWord(GameState.linkedTiles, i, 
                                                    classifyTileCode(linkedCode));
                }
            }
        }
    }

    /**
     * A building fits at a grid position when the 8x8 plot there is free (isReachableFromBase) and
     * a marked tile lies within eight steps (hasUnitNearby). The first check fails fast, so the
     * walk in the second runs only for a free plot. Both overwrite SceneEngine.ww.
     */
    public static boolean canPlaceBuilding(int tileX, int tileY)
    {
        if (!isReachableFromBase(tileX, tileY))
        {
            return false;
        }
        
        if (!hasUnitNearby(tileX, tileY))
        {
            return false;
        }
            
        return true;
    }
    
    /**
     * Returns a fixed overlay for a few map cells and 255 for every other cell. Later tests would
     * win, but the listed cells do not overlap: (82, 27) gives 76, (83, 27) gives 88, (91, 33)
     * gives 250 and (90, 34) gives 75. updateBuildingTiles calls this when an overlay reads 255.
     */
    static int getDefaultTileFlag(int col, int row)
    {
        int retFlag = 255;
        
        if ((col == 82 && row == 27) || (col == 90 && row == 31) || 
            (col == 92 && row == 38) || (col == 100 && row == 42))
        {
            retFlag = 76;
        }
            
        if ((col == 83 && row == 27) || (col == 91 && row == 31) || 
            (col == 93 && row == 38) || (col == 101 && row == 42))
        {
            retFlag = 88;
        }
        
        if (col == 91 && row == 33)
        {
            retFlag = 250;
        }
        
        if (col == 90 && row == 34)
        {
            retFlag = 75;
        }
        
        return retFlag;
    }
    
    /**
     * Snaps the position to the nearest cell, then walks up to eight cells in each of the four
     * directions with GameHelper.walkTile. It returns true at the first marked tile it finds. A
     * null step result is skipped, and the walk goes on to the next distance in the same
     * direction.
     */
    public static boolean hasUnitNearby(int pixelX, int pixelY)
    {
        GameHelper.findNearestCell(
                    pixelX, pixelY, SceneEngine.ww);
         
        Tile sourceTile = 
            GameHelper.getTile(SceneEngine.ww[0], SceneEngine.ww[1]);

        Tile walkTile;
        
        for (int i = 0; i < 4; i++)
        {
            for (int j = 1; j <= 8; j++)
            {
                walkTile = GameHelper.walkTile(sourceTile, i, j);

                if (walkTile != null && walkTile.isMarked())
                {
                    return true;
                }
            }
        }
        
        return false;
    }

    /**
     * Drops the held unit or water piece at GameState.dragPosition after passing that array to
     * GameActions.finishDrag. A link piece (kind 8, stat 37 of 6 or 7) that really changes cell
     * has links switched off with the second flag true before setTile. They are switched back on
     * with the first flag true afterwards.
     */
    public static void moveSelectionToCursor()
    {
        GameActions.finishDrag(GameState.dragPosition);

        Tile reorderTile = null;

        boolean reoderItemFlag = false;
        
        if (GameState.activeUnit != null)
        {
            if (GameState.activeUnit.kind == 8 && 
                (GameState.activeUnit.getStat(37) == 6 || 
                GameState.activeUnit.getStat(37) == 7))
            {
                if (GameState.activeUnit.col != 
                        GameState.dragPosition[0] || 
                    GameState.activeUnit.row != 
                        GameState.dragPosition[1])
                {
                    reoderItemFlag = true;

                    GameState.setLinksActive(false, true);
                }
            }

            reorderTile = 
                GameHelper.getTile(GameState.dragPosition[0], 
                                       GameState.dragPosition[1]);

            // The unit moves only when the target cell exists. The water piece below is moved
            // either way.
            if (reorderTile != null)
            {
                GameState.activeUnit.setTile(
                    GameState.dragPosition[0], 
                    GameState.dragPosition[1]);
            }

            if (reoderItemFlag)
            {
                GameState.setLinksActive(true, false);
            }
		}
        
        if (GameState.pendingTile != null)
        {
            GameState.pendingTile.setPosition(
                GameState.dragPosition[0], GameState.dragPosition[1]);
        }
    }

    /**
     * Folds a variant code to its base code. 2-11, 83, 89 and 94 give 67; 12-21, 86 and 90 give
     * 68; 22-24 give 69; 25-27 give 72; 28-31 give 73; 32-34 give 74; 35-45, 85 and 92 give 75;
     * 46-56, 84, 91 and 93 give 76; 57-58 give 77; 59-60 give 79; 61-62 give 78; 63-64 give 80.
     * Anything else gives -1. The tests do not overlap, so at most one of them matches.
     */
    public static int classifyTileCode(int tileCode)
    {   
        int retVal = -1;
        
        if ((tileCode >= 2 && tileCode <= 11) || 
            tileCode == 83 || tileCode == 89 || tileCode == 94)
        {
            retVal = 67;
        }
        
        if ((tileCode >= 12 && tileCode <= 21) || 
            tileCode == 90 || tileCode == 86)
        {
            retVal = 68;
        }
        
        if (tileCode >= 22 && tileCode <= 24)
        {
            retVal = 69;
        }
        
        if (tileCode >= 25 && tileCode <= 27)
        {
            retVal = 72;
        }
        
        if (tileCode >= 28 && tileCode <= 31)
        {
            retVal = 73;
        }
        
        if (tileCode >= 32 && tileCode <= 34)
        {
            retVal = 74;
        }
        
        if ((tileCode >= 35 && tileCode <= 45) || 
            tileCode == 92 || tileCode == 85)
        {
            retVal = 75;
        }

        if ((tileCode >= 46 && tileCode <= 56) || 
            tileCode == 91 || tileCode == 84 || tileCode == 93)
        {
            retVal = 76;
        }
        
        if (tileCode >= 57 && tileCode <= 58)
        {
            retVal = 77;
        }
        
        if (tileCode >= 59 && tileCode <= 60)
        {
            retVal = 79;
        }
        
        if (tileCode >= 61 && tileCode <= 62)
        {
            retVal = 78;
        }
        
        if (tileCode >= 63 && tileCode <= 64)
        {
            retVal = 80;
        }
        
        return retVal;
    }
      
    /**
     * Counts GameState.timer down by the frame time while the game runs. When it reaches 0 or
     * below, resetTimer records the play time and the countdown starts again from 5000, so the
     * write happens once per 5000 units of frame time. Any overshoot below 0 is dropped, not
     * carried into the next count.
     */
    static void tickTimer()
    {
        if (!GameState.running)
        {
            return;
        }

        GameState.timer -= GameState.frameDelta;

        if (GameState.timer <= 0)
        {
            resetTimer();

            GameState.timer = 5000;
        }
    }

    /**
     * Lets updateMovingSprites run again after pauseUpdates.
     */
    public static final void resumeUpdates()
    {
        GameState.updatesPaused = false;
    }

    /**
     * Moves every occupied slot that isSlotFree allows. Its animation advances by the frame time
     * until done. With flag 4, x falls by stepX and y rises by stepY on each call; with flag 8,
     * the reverse; with both flags, 4 wins. Slots with flag 64 stand still while BattleLogic
     * reports a retreat.
     */
    public static final void updateMovingSprites()
    {
        // spritesBusy keeps a second call from running the loop while one is in progress.
        // refreshSlots also draws nothing while it is set.
        if (GameState.spritesBusy || GameState.updatesPaused)
        {
            return;
        }

        // Held while the loop runs, and cleared after it.
        GameState.spritesBusy = true;

        for (int i = 0; i < GameState.movingSprites.length; i++)
        {
            if (GameState.movingSprites[i] != null)
            {
                if (isSlotFree(i))
                {
                    if (GameHelper.hasFlag(
                            GameState.movingFlags[i], 64) && 
                        BattleLogic.isRetreating())
                    {
                        continue;
                    }

                    if (!GameState.movingSprites[i].isAnimDone())
                    {
                        GameState.movingSprites[i].advanceFrame(GameState.frameDelta);
                    }

                    if (GameHelper.hasFlag(
                        GameState.movingFlags[i], 4))
                    {
                        GameState.movingX[i] -= GameState.stepX;
                        
                        GameState.movingY[i] += GameState.stepY;
                    }
                    else if (GameHelper.hasFlag(
                        GameState.movingFlags[i], 8))
                    {
                        GameState.movingX[i] += GameState.stepX;
                        
                        GameState.movingY[i] -= GameState.stepY;
                    }
                }
            }
        }

        GameState.spritesBusy = false;
    }

    /**
     * Replaces each {n} in message with arguments[n] and returns the result. The text is built in
     * the shared GameState.messageBuffer, which each call clears first. Example: "{0} of {1}" with
     * ["3", "5"] gives "3 of 5". A brace whose content is not a number is copied back as written,
     * so "{a}" stays "{a}". An index outside the array throws a RuntimeException.
     */
    public static String formatMessage(String message, Object[] arguments)
    {
        GameState.messageBuffer.setLength(0);

        int msgLen = message.length();

        StringBuffer strBuf = new StringBuffer();

        strBuf.setLength(0);

        for (int i = 0; i < msgLen; i++)
        {
            char c = message.charAt(i);

            // A '{' as the last character is copied as plain text.
            if ((c == '{') && (i != msgLen - 1))
            {
                i++;

                // Collects the characters up to the closing brace. The loop stops with i on the
                // '}', and the outer loop's increment steps past it.
                for (; (i < msgLen) && (message.charAt(i) != '}'); i++)
                {
                    strBuf.append(message.charAt(i));
                }

                int argIdx = -1;
                try
                {
                    argIdx = Integer.parseInt(strBuf.toString());
                }
                catch(NumberFormatException e)
                {
                    GameState.messageBuffer.append(new StringBuffer().append("{").
                            append(strBuf).append("}").toString());
                    strBuf.setLength(0);
                    
                    continue;
                }
                
                strBuf.setLength(0);
                
                if ((argIdx < arguments.length) && (argIdx >= 0))
                {
                	GameState.messageBuffer.append(arguments[argIdx]);
                }
                else
                {
                    throw new RuntimeException(
                        "In format string more pointer to arguments than elements in arguments array");
                }
            }
            else
            {
            	GameState.messageBuffer.append(c);
            }
        }

        return GameState.messageBuffer.toString();
    }

    /**
     * Acts on a tap at the pointer when a building fits there. It finds the plot's hover tile. If
     * a plot unit already stands on that plot, a quick tap only centres on it, a travelling unit
     * is centred on and opens state 6, and any other unit is removed with its plot. An empty plot
     * centres on the hover tile and opens state 9. A tap where nothing fits resets the selection.
     */
    public static void handleTouchAt(boolean isQuick)
    {
        int tileX = MenuController.toGridCoord(Platform.pointerX);

        int tileY = MenuController.toGridCoord(Platform.pointerY);

        BattleUnit targetUnit = null;

        boolean stepOverride = false;

        if (canPlaceBuilding(tileX, tileY))
        {
            // placementActive stops updateFrame from pushing moves and selections later in the
            // same frame.
            GameState.placementActive = true;

            GameHelper.findNearestCell(
                tileX, tileY, 
                    SceneEngine.ww);
                    
            Tile sourceTile = 
                GameHelper.getTile(SceneEngine.ww[0], SceneEngine.ww[1]);

            // setBuildTiles sets GameState.hoverTile for this plot; findUnitOn reads it next.
            setBuildTiles(sourceTile.getAnim(), GameState.scratch);

            targetUnit = findUnitOn(GameState.hoverTile);

            if (targetUnit != null)
            {
                if (isQuick)
                {
                    // The view is centred five columns left of the unit.
                    GameState.centerViewOn(targetUnit.col - 5, 
                                            targetUnit.row, false);
                }
                else if (targetUnit.isTraveling())
                {
                    GameState.selectedUnit = null;

                    GameState.centerViewOn(targetUnit.col - 5, 
                                            targetUnit.row, false);

                    switchState(6);
                }
                else
                {
                    // A plot unit that is not travelling is removed, and removeUnitFromList clears
                    // its plot tiles.
                    removeUnitFromList(targetUnit);
                }
            }
            else
            {
                GameState.centerViewOn(GameState.hoverTile.getX() - 5, 
                                        GameState.hoverTile.getY(), stepOverride);

                switchState(9);
            }
        }
        else
        {
            resetSelection();
        }
    }

    /**
     * Recomputes the frame of the link piece at a cell (highlightTarget, or the unit on the cell)
     * from the neighbours that continue its link. With isOverride it only ends a preview: on a
     * drop, a stored override is copied into frame, and the override is then cleared. Otherwise
     * the frame comes from the neighbour mask. On a drop, any earlier override is first written
     * back to frame and the new frame becomes the override; without a drop it is set directly. The
     * cell must exist. A cell with neither a target nor a unit is left alone.
     */
    static void setTileDirection(int colForUnit, int rowForUnit, 
                                 BattleUnit highlightTarget, boolean isDrop, 
                                 boolean isOverride)
    {
        Tile sourceTile = GameHelper.getTile(colForUnit, rowForUnit);

        BattleUnit setUnit = null;

        if (highlightTarget == null && sourceTile.tileGroup == null)
        {
            return;
        }
        
        setUnit = highlightTarget != null ? 
                    highlightTarget : sourceTile.tileGroup;
                
        if (isOverride)
        {
            if (isDrop && setUnit.getOverride() != -1)
            {
                setUnit.frame = setUnit.getOverride();
            }

            setUnit.setOverride(-1);

            MissionMenu.layoutBounds(setUnit);

            return;
        }

        // Bit i is set when the neighbour in direction i continues the same link.
        int stepMask = 0x0;

        for (int i = 0; i < 4; i++)
        {
            Tile walkTile = GameState.getNeighbour(sourceTile, i);

            if (walkTile != null)
            {
                if (walkTile.tileGroup != null)
                {
                    if (walkTile.tileGroup.kind == 8)
                    {
                        if (walkTile.tileGroup.getStat(37) == 
                                            setUnit.getStat(37))
                        {
                            stepMask |= 1 << i;
                        }
                    }
                }   

                // Without an explicit target, the held kind-8 unit also counts as a link on the
                // side where it stands.
                if (highlightTarget == null && GameState.activeUnit != null)
                {
                    if (walkTile.getX() == GameState.activeUnit.col && 
                        walkTile.getY() == GameState.activeUnit.row &&
                        GameState.activeUnit.kind == 8)
                    {
                        stepMask |= 1 << i;
                    }
                }
            }
        }

        // Mask 0 keeps the current frame. Every other mask has one frame for stat 37 equal to 7
        // and one for all other values. Example: neighbours in directions 1 and 2 give mask 6 and
        // frame 6 or 12; all four give mask 15 and frame 14 or 20.
        int changeDir = setUnit.frame;

        switch (stepMask)
        {
            case 1:
                if (setUnit.getStat(37) == 7)
                {
                    changeDir = 2;
                }
                else
                {
                    changeDir = 8;
                }
                
                break;

            case 2:
                if (setUnit.getStat(37) == 7)
                {
                    changeDir = 3;
                }
                else
                {
                    changeDir = 9;
                }

                break;

            case 3:
                if (setUnit.getStat(37) == 7)
                {
                    changeDir = 5;
                }
                else
                {
                    changeDir = 11;
                }

                break;

            case 4:
                if (setUnit.getStat(37) == 7)
                {
                    changeDir = 2;
                }
                else
                {
                    changeDir = 8;
                }

                break;

            case 5:
                if (setUnit.getStat(37) == 7)
                {
                    changeDir = 2;
                }
                else
                {
                    changeDir = 8;
                }

                break;

            case 6:
                if (setUnit.getStat(37) == 7)
                {
                    changeDir = 6;
                }
                else
                {
                    changeDir = 12;
                }

                break;

            case 7:
                if (setUnit.getStat(37) == 7)
                {
                    changeDir = 15;
                }
                else
                {
                    changeDir = 23;
                }

                break;

            case 8:
                if (setUnit.getStat(37) == 7)
                {
                    changeDir = 3;
                }
                else
                {
                    changeDir = 9;
                }

                break;

            case 9:
                if (setUnit.getStat(37) == 7)
                {
                    changeDir = 4;
                }
                else
                {
                    changeDir = 10;
                }

                break;

            case 10:
                if (setUnit.getStat(37) == 7)
                {
                    changeDir = 3;
                }
                else
                {
                    changeDir = 9;
                }

                break;

            case 11:
                if (setUnit.getStat(37) == 7)
                {
                    changeDir = 17;
                }
                else
                {
                    changeDir = 22;
                }

                break;
                    
            case 12:
                if (setUnit.getStat(37) == 7)
                {
                    changeDir = 7;
                }
                else
                {
                    changeDir = 13;
                }

                break;

            case 13:
                if (setUnit.getStat(37) == 7)
                {
                    changeDir = 18;
                }
                else
                {
                    changeDir = 19;
                }

                break;

            case 14:
                if (setUnit.getStat(37) == 7)
                {
                    changeDir = 16;
                }
                else
                {
                    changeDir = 21;
                }

                break;

            case 15:
                if (setUnit.getStat(37) == 7)
                {
                    changeDir = 14;
                }
                else
                {
                    changeDir = 20;
                }

                break;
        }

        if (isDrop)
        {
            if (setUnit.getOverride() != -1)
            {
                setUnit.frame = setUnit.getOverride();
            }
            
            setUnit.setOverride(changeDir);
        }
        else
        {
            setUnit.frame = changeDir;
        }

        MissionMenu.layoutBounds(setUnit);
    }

    /**
     * Calls clearAttached on each unit. GameState.units must not be null here.
     */
    static void clearAllAttached()
    {
        for (int i = 0; i < GameState.units.size(); i++)
        {
            ((BattleUnit)
            GameState.units.elementAt(i)).clearAttached();
        }
    }
    
    /**
     * True only when allowAutoPlay is set, nothing is held, no turn runs, no building purchase is
     * pending, the mission is ready and no strong flick is under way. updateQueue and
     * checkAutoActionsFull switch allowAutoPlay.
     */
    public static final boolean canAutoPlay()
    {
        return GameState.allowAutoPlay && 
                GameState.activeUnit == null && GameState.pendingTile == null && 
                !SceneHelper.isTurnActive() && 
                !BuildController.isBuildingPending() && 
                MissionMenu.checkReady() && 
                !BattleScreen.isFlickStrong();
    }

    /**
     * Looks up a platform string. localize returns it unchanged.
     */
    public static String getText(int hintId)
    {
        return localize(Platform.getString(hintId));
    }
    
    /**
     * Fills the whole array by repeating the first 100 entries of GameState.buffer, which needs at
     * least 100 entries for a full block. Example: a length of 250 copies full blocks at 0 and
     * 100, then the first 50 entries at 200.
     */
    public static final void fillFromBuffer(int[] flag)
    {
        int i;

        // Copy the buffer in blocks of 100 entries
        for (i = 0; i + 100 <= flag.length; i += 100)
        {
            System.arraycopy(GameState.buffer, 0, flag, i, 100);
        }

        if (i < flag.length)
        {
            System.arraycopy(GameState.buffer, 0, flag, i, flag.length - i);
        }
    }
     
    /**
     * Writes the ms since the start time at baseTimeKey, narrowed to int. Spans longer than about
     * 24.8 days overflow into negative values.
     */
    static void resetTimer()
    {
    	GameHelper.writeInt(GameState.timerSlot, 
                    (int)(System.currentTimeMillis() - 
                            GameHelper.readLong(GameState.baseTimeKey)));
    }
    
    /**
     * Runs the build layer for one frame in a fixed order: menu buttons, picking up a unit or
     * water piece, HUD table 88, pending actions, drag start, taps, and finally pushed moves and
     * selections. Several steps return early, so later steps run only when earlier ones let the
     * frame through. A paused game, a false result from checkAutoActions, locked input or a busy
     * scene each stop the frame.
     */
    static void updateFrame()
    {
        if (GameState.isPaused())
        {
            return;
        }

        // frameReady is cleared at the start of every frame that is not paused.
        GameState.frameReady = false;
        // The button pressed on the open build menu this frame, -1 when none.
        GameState.lastAction = GameState.buildMode ? MenuScreen.getPendingSelection(GameState.screenState) : -1;
        
        if (SceneHelper.isBusy())
        {
            GameState.refreshFrame();
        }

        // While a restart is pending, menu state 1 triggers GameActions.resetAfterRestart on every
        // frame it is seen.
        if (GameState.restartPending)
        {
            switch (MenuController.getMenuState())
            {
                case 1:
                    GameActions.resetAfterRestart();
                    break;
            }
        }

        // redrawFlag mirrors whether element 76 is done, and is rewritten every frame.
        if (SceneHelper.isElementDone(76))
        {
            GameState.redrawFlag = true;
        }
        else
        {
            GameState.redrawFlag = false;
        }
        
        // While a unit or water piece is held and selection is not locked, platform states 5 and
        // 11 switch the menu to screen 12 or 13.
        if ((GameState.pendingTile != null || GameState.activeUnit != null) && !GameState.selectionLocked)
        {
            GameState.selecting = true;
        
            switch (Platform.getState())
            {
                case 5:
                case 11:
                    // This reads as (!pendingFlag || (activeUnit != null &&
                    // activeUnit.isSpecialKind())) ? 12 : 13, because && binds tighter than ||. A
                    // piece not taken from the map gets 12, a special unit taken from the map gets
                    // 12, and any other item taken from the map gets 13.
                    MenuController.changeState(
                        !GameState.pendingFlag || GameState.activeUnit != null && GameState.activeUnit.isSpecialKind() ? 
                            12 : 
                            13, 
                        3);

                    GameState.hintShown = false;
                    
                    break;
            }
        }
        else
        {
            // hintShown is reset once, on the first frame after the hold ends.
            if (GameState.selecting)
            {
                GameState.selecting = false;

                GameState.hintShown = false;
            }
        }
        
        if (GameState.buildMode)
        {
            // A build popup that is no longer the current screen is dropped, unless input is
            // locked.
            if (GameState.screenState != GameState.buildingId && !GameState.inputLocked)
            {
                BuildController.resetSelection();                
            }

            // checkAutoActions returns false on the paths that end the frame here: most failed
            // purchases, some prompts, screen 17 and screen 76.
            if (!checkAutoActions())
            {
                return;
            }
        }
        
        if (GameState.inputLocked || SceneHelper.isBusy())
        {
            return;
        }
        
        // With nothing held, no purchase pending, the mission ready and SMS ready, timer 7 is
        // started for 1000 ms on every frame this holds.
        if (MissionMenu.checkReady() && GameState.activeUnit == null && 
                    GameState.pendingTile == null && 
                    Platform.isSmsReady() && !isBuildingPending() && 
                    !GameState.hasPendingSelection(false))
        {
            MissionMenu.startTimer(7, 1000L);
        }
        
        // In auto mode, a tap picks up what lies under the pointer. A marked water tile at an
        // allowed pair is lifted as a copy; otherwise a unit standing there is picked up if it is
        // not dead, locked or hidden.
        if (!MenuScreen.isEnabled() && 
            GameState.activeUnit == null && GameState.pendingTile == null && 
            GameActions.isAutoModeReady())
        {
            Platform.clearScreen();

            GameHelper.findNearestCell(
                MenuController.toGridCoord(Platform.pointerX), 
                MenuController.toGridCoord(Platform.pointerY), 
                    GameState.scratch);
                    
            Tile sourceTile = 
                GameHelper.getTile(GameState.scratch[0], GameState.scratch[1]);

            BattleUnit selectUnit = sourceTile.tileGroup;

            if (sourceTile.isWater() && sourceTile.isMarked() && 
                SceneHelper.isAllowedPair(sourceTile.getX(), 
                                          sourceTile.getY()))
            {
                // The copy becomes the held piece, and pendingX and pendingY keep where it was
                // lifted; checkAutoActions compares them to tell whether it moved. The map cell
                // itself becomes ground (tile 18, terrain 1) with a random sprite.
                GameState.pendingTile = sourceTile.copy();
            
                SceneController.clearNeighbors(GameState.pendingTile);
            
                GameState.pendingY = GameState.pendingTile.getY();

                GameState.pendingX = GameState.pendingTile.getX();

                sourceTile.setTileId(18);
                sourceTile.setSpriteId(Platform.randomInt(0, 5));
                sourceTile.setTerrain(1);

                SceneHelper.markAreaAround(sourceTile);

                GameState.pendingIndex = -1;
                SoundPlayer.playSound(99);

                // pendingFlag marks a piece taken from the map. checkAutoActions then treats
                // placing it as a move rather than a purchase.
                GameState.pendingFlag = true;

                GameState.setScreenState(13, 2);

                if (GameState.effectsEnabled)
                {
                    MenuController.playEffect(6);
                }
            }
            else if (selectUnit != null && 
                     !selectUnit.isDead() && 
                     !selectUnit.isLockedFlag() && 
                     !selectUnit.isHiddenFlag())
            {
                // getUnitAt with both flags true lifts the unit out of the map, as the sell path
                // does. A confirmed placement in checkAutoActions adds it back to GameState.units.
                GameState.activeUnit = 
                    GameState.getUnitAt(selectUnit.col, 
                                 selectUnit.row, true, true);

                if (GameState.activeUnit != null)
                {
                    if (GameState.activeUnit.isSpecialKind())
                    {
                        GameState.setScreenState(12, 2);
                    }
                    else
                    {
                        GameState.setScreenState(13, 2);
                    }

                    SoundPlayer.playSound(99);

                    GameState.activeUnit.setSelected(true);

                    GameState.pendingFlag = true;

                    // startCol and startRow keep the origin, so a cancel can put the unit back and
                    // a placement can tell whether it moved.
                    GameState.startCol = 
                        GameState.activeUnit.col;

                    GameState.startRow = 
                        GameState.activeUnit.row;

                    // A ranged unit that is not travelling passes points to matching units around
                    // it through markAdjacentUnits.
                    if (GameState.activeUnit.isRanged() && 
                        !GameState.activeUnit.isTraveling())
                    {
                        markAdjacentUnits(GameState.activeUnit);
                    }
                    
                    GameState.activeUnit.setDragging(true);

                    MenuController.playEffect(41);

                    MissionMenu.layoutBounds(
                        GameState.activeUnit);
                }
            }
        }

        // HUD table 88 entries are hidden while something is held and restored when the hold ends.
        // stockHidden makes the restore run once, and the restore waits while a restart is
        // pending. Which entries come back depends on whether element 76 is done.
        if (GameState.activeUnit == null && GameState.pendingTile == null)
        {
            GameState.allowInput = true;

            if (!GameState.restartPending && GameState.stockHidden)
            {
                if (!SceneHelper.isElementDone(76))
                {
                    SceneEngine.setTableValue(88, 0, true);
                    SceneEngine.setTableValue(88, 1, true);

                    GameMenuScreen.refreshFusionUI();
                }
                else
                {
                    SceneEngine.setTableValue(88, 0, false);
                    SceneEngine.setTableValue(88, 2, false);
                    SceneEngine.setTableValue(88, 4, false);
                }

                GameState.stockHidden = false;
            }
        }
        else
        {
            SceneEngine.setTableValue(88, 0, false);
            SceneEngine.setTableValue(88, 2, false);
            SceneEngine.setTableValue(88, 4, false);
            SceneEngine.setTableValue(88, 1, false);
            SceneEngine.setTableValue(88, 3, false);
            SceneEngine.setTableValue(88, 5, false);

            GameState.stockHidden = true;
        }
        
        GameActions.runPendingActions();
        
        // A held water piece starts following the pointer. In SMS mode or with a held touch, it is
        // dropped at the cursor at once unless a strong flick is under way, and the frame ends
        // there.
        if (GameState.pendingTile != null && 
            (Platform.isHttpMode() || 
             Platform.isSmsMode() || 
             MenuController.isTouchHeld()) && 
            !GameState.pendingDrag && 
            !SceneHelper.isTurnActive())
        {
            GameState.dragX = Platform.pointerX;

            GameState.dragY = Platform.pointerY;

            if (Platform.isSmsMode() || 
                MenuController.isTouchHeld())
            {
                if (!BattleScreen.isFlickStrong())
                {
                    GameState.dragStartY = 0;

                    GameState.dragStartX = 0;
                
                    BuildController.moveSelectionToCursor();

                    GameState.pendingDrag = false;

                    return;
                }
            }
        }
        
        // The same applies to a held unit, except that its drag starts from the unit's world
        // position rather than from the pointer.
        if (GameState.activeUnit != null && 
            (Platform.isHttpMode() || 
             Platform.isSmsMode() || 
             MenuController.isTouchHeld()) && 
            !GameState.pendingUnitDrag && 
            !SceneHelper.isTurnActive())
        {
            GameActions.setDragStart(
                GameHelper.viewToWorldX(GameState.activeUnit.posX), 
                GameHelper.viewToWorldY(GameState.activeUnit.posY));

            if (Platform.isSmsMode() || 
                MenuController.isTouchHeld())
            {
                if (!BattleScreen.isFlickStrong())
                {
                    GameState.dragStartY = 0;

                    GameState.dragStartX = 0;
                
                    BuildController.moveSelectionToCursor();

                    GameState.pendingUnitDrag = false;

                    return;
                }
            }
        }
        
        // In SMS mode with the mission ready and no strong flick, an active selection outside a
        // turn ends the frame here.
        if (MissionMenu.checkReady() && !BattleScreen.isFlickStrong())
        {
            if (Platform.isSmsMode())
            {
                if (!SceneHelper.isTurnActive() && isSelectionActive())
                {
                    return;
                }
            }
        }
        
        // A pointer press, or any frame in SMS mode, drops the building selection before taps are
        // handled.
        if (Platform.isPointerPressed() || Platform.isSmsMode())
        {
            BuildController.resetSelection();
        }
        
        // checkAutoActionsFull may take the tap for a transient unit and end the frame. Only
        // otherwise does an SMS tap reach handleTouchAt.
        if (canAutoPlay())
        {
            if (!MenuScreen.isEnabled())
            {
                GameState.updateSelection();
            }
            
            if (!MenuScreen.isEnabled() && checkAutoActionsFull())
            {
                return;
            }
            
            if (!MenuScreen.isEnabled() && Platform.isSmsMode())
            {
                handleTouchAt(false);
            }
        }
        
        // When the screen is not busy, SMS mode resets the drag and stops here.
        if (!GameState.screenBusy && Platform.isSmsMode())
        {
            BattleScreen.resetDrag();
            
            return;
        }
        
        // Moves and selections are pushed only when no building placement began this frame and no
        // strong flick runs.
        if (!GameState.placementActive && !BattleScreen.isFlickStrong())
        {
            if (GameState.isMoveRequested(true))
            {
                GameState.pushMove();
            }
            
            if (GameState.selectedUnit != null)
            {
                GameState.pushSelect();
            }
        }
       
        if (Platform.isSmsMode())
        {
            BattleScreen.resetDrag();
        }
    }

    /**
     * Handles the buttons of menu screen 76. Each button plays the click sound and then opens a
     * screen, closes the menu (4), switches to screen 7 (2), or does nothing more (7). The key is
     * cleared at the end of every call on this screen, whether a button was pressed or not.
     */
    static void handleMenuSelection()
    {
        switch (GameState.screenState)
        {
            case 76:
                switch (MenuScreen.getPendingSelection(76))
                {           
                    case 1:
                        SoundPlayer.playSound(90);

                    	MenuController.openScreen(22);
    
                        break;              
                        
                    case 3:
                        SoundPlayer.playSound(90);

                    	MenuController.openScreen(28);

                    	break;  
                    	
                    case 5:
                        SoundPlayer.playSound(90);

                    	MenuController.openScreen(20);

                    	break;
                    
                    case 4:
                        SoundPlayer.playSound(90);

                        MenuController.clearMenu();

                        break;
                    
                    case 6:
                        SoundPlayer.playSound(90);

                    	// The current state is saved first so that the opened screen can return to
                    	// it.
                    	GameState.returnScreen = GameState.state;

                    	MenuController.openScreen(25);

                    	break;

                	case 2:
                        SoundPlayer.playSound(90);

                		GameState.setScreen(7);

                		break;	
                	case 8:
                        SoundPlayer.playSound(90);

                		// autoRedirect is set before screen 22 opens; button 1 opens the same
                		// screen without it.
                		GameState.autoRedirect = true;

                    	MenuController.openScreen(22);

                		break;	
                		
                    case 7:
                        SoundPlayer.playSound(90);

                		break;	
                }

                GameState.clearKey(76, true);

                break;        
        }
    }

    /**
     * A build popup is pending while buildingId is not -1; resetSelection sets it back to -1.
     */
    public static final boolean isBuildingPending()
    {
        return GameState.buildingId != -1;
    }

    /**
     * True when the unit's stat 0 is in targetedKinds. canMove, canUpgrade, isTargetable and
     * canAttack do the same check against their own lists.
     */
    public static boolean canBeTargeted(BattleUnit item)
    {
    	return GameState.containsKind(
    		GameState.targetedKinds, item.getStat(0)); 
    }

    /**
     * Adds costValue to the stockpile counter for id 44 or 45. A positive value is always added.
     * Zero or a negative value is applied only while the counter is above 0: a counter at 0 stays
     * at 0, while a counter at 1 given -3 becomes -2.
     */
    static void setBuildCost(int miscId, int costValue)
    {
        int generatorPointer = -1;
        
        switch (miscId)
        {
            case 44:
                generatorPointer = GameState.stockpileA;
                break;
            case 45:
                generatorPointer = GameState.stockpileB;
                break;
        }

        int generatorValue = GameHelper.readInt(generatorPointer);

        if (costValue > 0)
        {
            GameHelper.writeInt(generatorPointer, generatorValue + costValue);
        }
        else
        {
            if (generatorValue > 0)
            {
                GameHelper.writeInt(generatorPointer, generatorValue + 
                                                          costValue);
            }
        }
    }

    /**
     * Tests a point against a rectangle with both edges included. With x 10 and width 5, points
     * from 10 to 15 are accepted, which is six columns.
     */
    static boolean inRect(int componentX, int componentY, 
                          int componentWidth, int componentHeight, int pointX, 
                          int pointY)
    {
        if (pointX >= componentX && 
            pointX <= componentX + componentWidth && 
            pointY >= componentY && 
            pointY <= componentY + componentHeight)
        {
            return true;
        }

        return false;
    }

    /**
     * Picks the slot for the next purchase. It scans kinds 75 down to 0 and, in the first enabled
     * kind where an unlocked submission is accepted, submissions 4 down to 0. The inner loop keeps
     * running after a hit, so the lowest accepted submission of that kind is the one kept: with 4
     * and 1 unlocked, row 1 wins. The type (field 8) and value (field 9) of the kind are stored
     * with it.
     */
    static void selectNextSlot(boolean singleOption)
    {
        GameState.selectedCol = -1;
        GameState.selectedRow = -1;
        
        boolean initSlotSelect = false;
        
        for (int j = 75; j >= 0 && 
                    !initSlotSelect; j--)
        {
            if (GameState.isKindEnabled(j))
            {
                for (int i = 4; i >= 0; i--)
                {
                    if (MissionMenu.isSubmissionUnlocked(j, i))
                    {
                        // The first unlocked entry whose type has nothing available ends the
                        // method with message 2320 (type 0) or 2321 (type 1). slotInfo is then not
                        // rebuilt.
                        if (GameState.getKindValue(j, 8) == 0 && 
                                GameState.countAvailable(false) <= 0)
                        {
                            GameState.showMessage(GameState.getMessage(2340, 
                                2320));
                            
                            return;
                        }
                        
                        // singleOption skips entries of type 1.
                        if (singleOption && 
                                (GameState.getKindValue(j, 8) == 1))
                        {
                            continue;
                        }
                        
                        if (GameState.getKindValue(j, 8) == 1 && 
                                GameState.countAvailable(true) <= 0)
                        {
                            GameState.showMessage(GameState.getMessage(2340, 
                                2321));
                            
                            return;
                        }
                        
                        initSlotSelect = true;
                        
                        GameState.selectedCol = j;
                        GameState.selectedRow = i;
                        GameState.selectedKind = (GameState.getKindValue(j, 8) == 0) ? 0 : 1;
                        GameState.selectedValue = GameState.getKindValue(GameState.selectedCol, 9);
                    }
                }
            }
        }
        
        // When nothing was picked, the method falls back to kind 0, row 0, type 0, provided any
        // type-0 slot is available.
        if (!initSlotSelect)
        {
            if (GameState.countAvailable(false) > 0)
            {
                GameState.selectedCol = 0;
                GameState.selectedRow = 0;
                GameState.selectedKind = 0;
                GameState.selectedValue = GameState.getKindValue(GameState.selectedCol, 9);
            }
            else
            {
                GameState.showMessage(GameState.getMessage(2340, 
                    2320));
                return;
            }
        }
            
        // slotInfo describes the slot picked.
        GameState.slotInfo = new int[3];
        
        GameState.slotInfo[0] = 2312 + 
            GameState.getKindValue(GameState.selectedCol, 4);
        
        GameState.slotInfo[1] = GameState.getKindValue(GameState.selectedCol, 9);
        
        GameState.slotInfo[2] = SaveData.countUnitsByMode(GameActions.getLevelCount(), 
                GameState.selectedCol);
    }

	/**
	 * Moves the sprite of a slot, which must hold one. The coordinates that updateMovingSprites
	 * steps and renderSlot draws are set by setSlotPositionInts.
	 */
	public static final void setSlotPosition(int slot, int x, int y)
	{
		GameState.movingSprites[slot].setPosition(x, y);
	}	
    
    /**
     * Switches links off with both flags false; moveSelectionToCursor makes the same call with the
     * second flag true.
     */
    static void handleUnitTurns()
    {
        GameState.setLinksActive(false, false);
    }
    
    /**
     * Carries out the build-menu button that was read into GameState.lastAction for the current
     * screen: sell, upgrade, buy, plot and piece purchases, placements and cancels. It returns
     * true to let updateFrame go on, and returns autoMode, which stays false, to end the frame.
     * Successful purchases mostly set pendingAvailable and pendingPurchase, and several of them
     * also close the build menu.
     */
    static boolean checkAutoActions()
    {
        boolean autoMode = false;
        
        switch (GameState.screenState)
        {
            case 5:
                // Screen 5: button 5 sells the selected building, 6 cancels and 7 upgrades.
                switch (GameState.lastAction)
                {
                    case 5:    
                        SoundPlayer.playSound(89);

                        ShopMenu.updateSellCount(GameState.selectedUnit.getDefinition(), 
                                                SceneController.isSpecialItem(GameState.selectedUnit.getDefinition()), 
                                                SceneController.getItemPrice(GameState.selectedUnit));
                        // The sold building leaves the units list and frees its cells.
                        GameState.getUnitAt(GameState.selectedUnit.col, GameState.selectedUnit.row, true, true);
                        
                        GameState.clearSelection();

                        BuildController.switchState(-1);
                        
                        GameState.pendingAvailable = false;
                        
                        break;
                        
                    case 6:
                        SoundPlayer.playSound(89);
                        
                        GameState.cancelRequested = true;
                        
                        break;

                    case 7:
						GameState.purchaseUnit = GameState.selectedUnit;
						
        	        	GameState.costValue = GameState.purchaseUnit.getDefinition().getUpgradeCost(GameState.purchaseUnit);
                        
                        // Upgrades pay with key 7 in the second mode and key 0 otherwise. The
                        // failure dialog gets 1 or 0 to match.
                        if (!hasResources(GameState.isSecondMode() ? 
                                                7 : 
                                                    0, 
                                          GameState.costValue))
                        {
                            ShopMenu.showPurchaseFailure(
                                GameState.isSecondMode() ? 1 : 0, 
                                    GameState.costValue, 22);

                            return autoMode;
                        }
                        
                        // While a restart is pending, the upgrade is applied at once. Otherwise
                        // prompt 9 asks for confirmation, showing the formatted cost and currency
                        // text 359 (second mode) or 358.
                        if (GameState.restartPending)
                        {
                            SoundPlayer.playSound(109);
                        	
                        	GameState.applyUpgrade(
                        			GameState.purchaseUnit.getDefinition().getUpgradeTarget());
                        }
                        else
                        {
                            SoundPlayer.playSound(90);
                            
                            GameState.showPrompt(
                                9, 
                                    GameState.getString(
                                        2646, 
                                        new String[]{
                                            GameState.formatCost(GameState.costValue, 
                                                    false), 
                                                getText(GameState.isSecondMode() ? 
                                                        359 : 358)
                                        }));
                        }
                        
                        // The build menu closes whether the upgrade was applied or is waiting on
                        // the prompt.
                        GameState.pendingAvailable = true;

                        GameState.pendingPurchase = true;

                        Platform.clearScreen();

                        GameState.buildMenuOpen = false;

                        GameState.buildMode = false;
                        
                        break;
                }

                break;
            
            case 6:
                // Screen 6, button 4: with a hover tile, the plot unit on it is bought for its
                // required level; without one, the selected unit is bought for its yield. Button 8
                // cancels.
                if (GameState.lastAction == 4)
                {
                    if (GameState.hoverTile != null)
                    {
                        GameState.purchaseTile = GameState.hoverTile;

                        GameState.purchaseUnit = GameState.hoverUnit = 
                                findUnitOn(GameState.hoverTile);

                        // When there is no plot unit on the hover tile, screen 6 is left without
                        // setting the pending flags.
                        if (GameState.hoverUnit == null)
                        {
                            break;
                        }

                        GameState.costValue = 
                                GameState.hoverUnit.getRequiredLevel();

                        // Outside the second mode, hasResources reads key 7 as key 0.
                        if (!hasResources(
                            7, 
                                GameState.costValue))
                        {
                            ShopMenu.showPurchaseFailure(
                                GameState.isSecondMode() ? 1 : 0, 
                                    GameState.costValue, 22);
                            
                            BuildController.resetSelection();

                            GameState.pendingAvailable = true;

                            GameState.pendingPurchase = true;
                            
                            return autoMode;
                        }
                        
                        SoundPlayer.playSound(90);
                        
                        GameState.showPrompt(10, 
                        	GameState.getString(2646, 
                        		new String[]{
                    			GameState.formatCost(GameState.costValue, false), 
                        		getText(GameState.isSecondMode() ? 359 : 358)}));
                    }
                    else
                    {
                        GameState.purchaseUnit = GameState.selectedUnit;

                        if (!hasResources(
                            7, 
                                GameState.purchaseUnit.getYield()))
                        {
                            ShopMenu.showPurchaseFailure(
                                1, 
                                    GameState.purchaseUnit.getYield(), 22);

                            GameState.pendingAvailable = true;

                            GameState.pendingPurchase = true;

                            return autoMode;
                        }
                        
                        SoundPlayer.playSound(90);
                        
                        GameState.showPrompt(11, 
                        	GameState.getString(2646, 
                            new String[]{
                    		GameState.formatCost(GameState.purchaseUnit.getYield(), 
                                                 false), 
                                  getText(GameState.isSecondMode() ? 
                                                359 : 
                                                358)}));
                    }
                    
                    GameState.pendingAvailable = true;

                    GameState.pendingPurchase = true;
                }
                else if (GameState.lastAction == 8)
                {
                    SoundPlayer.playSound(89);
                    
                    GameState.cancelRequested = true;
                }
                
                break;
            
            case 7:
                if (GameState.lastAction == 7)
                {
                    GameState.purchaseUnit = GameState.selectedUnit;
                    
                    // Screen 7, button 7 charges getCost for the selected unit. durationSec is the
                    // unit's countdown divided by 1000, so 65500 gives 65; applyRefund passes it
                    // on to getTotalCost as the extra amount.
                    GameState.costValue = GameState.getCost(
                        GameState.selectedUnit);
                    
                    GameState.durationSec = 
                        GameState.selectedUnit.getCountdownValue() / 1000;
                    
                    if (!hasResources(
                            GameState.isSecondMode() ? 
                                7 : 
                                    0, 
                            GameState.costValue))
                    {
                        ShopMenu.showPurchaseFailure(
                            GameState.isSecondMode() ? 
                                1 : 0, 
                                    GameState.costValue, 22);

                        GameState.pendingAvailable = true;

                        GameState.pendingPurchase = true;
                        
                        return autoMode;
                    }
                    
                    // While a restart is pending, applyRefund runs at once. Otherwise prompt 12
                    // asks first.
                    if (GameState.restartPending)
                    {
                        SoundPlayer.playSound(109);
                        
                        BuildController.applyRefund(
                        	GameState.durationSec);
                    }
                    else
                    {
                        SoundPlayer.playSound(90);
                        
                        GameState.showPrompt(12, 
                        	GameState.getString(2646, 
                        		new String[]{
                    			GameState.formatCost(GameState.costValue, 
                                                     false), 
                                		getText(GameState.isSecondMode() ? 
                                                359 : 358)}));
                    }

                    GameState.pendingAvailable = true;

                    GameState.pendingPurchase = true;

                    Platform.clearScreen();
                    
                    GameState.buildMenuOpen = false;
                    
                    GameState.buildMode = false;
                }
                
                if (GameState.lastAction == 10)
                {
                    SoundPlayer.playSound(89);
                    
                    GameState.cancelRequested = true;
                }
                
                break;
                
            case 11:
                // Screen 11: button 8 cancels, and button 4 clears the selection and closes the
                // state.
                if (GameState.lastAction == 8)
                {
                    SoundPlayer.playSound(89);
                    
                    GameState.cancelRequested = true;
                }
                
                if (GameState.lastAction == 4)
                {
                    SoundPlayer.playSound(90);
                    
                    GameState.clearSelection();

                    BuildController.switchState(-1);
                }
                
                break;
                
            case 8:
                switch (GameState.lastAction)
                {
                    // Screen 8, button 3 buys the selected unit for its purchase cost behind
                    // prompt 14, and 9 cancels. A shortfall on this screen ends the frame without
                    // setting the pending flags.
                    case 3:
                        GameState.purchaseUnit = GameState.selectedUnit;
                        
                        GameState.costValue = 
                                GameState.selectedUnit.getPurchaseCost();
                        
                        if (!hasResources(
                                GameState.isSecondMode() ? 
                                    7 : 
                                        0, 
                                GameState.costValue))
                        {
                            ShopMenu.showPurchaseFailure(
                                GameState.isSecondMode() ? 
                                    1 : 0, 
                                        GameState.costValue, 22);
                        
                            return autoMode;
                        }
                        
                        SoundPlayer.playSound(90);

                        GameState.showPrompt(14, 
                            	GameState.getString(2646, 
                            		new String[]{
                        			GameState.formatCost(GameState.costValue, 
                                                         false), 
                            			getText(GameState.isSecondMode() ? 
                                                    359 : 358)}));
                        
                        GameState.pendingAvailable = true;

                        GameState.pendingPurchase = true;

                        Platform.clearScreen();
                        GameState.buildMenuOpen = false;
                        GameState.buildMode = false;

                        break;
                    
                    case 9:
                        SoundPlayer.playSound(89);
                        
                        GameState.cancelRequested = true;
                        
                        break;
                }

                break;
            
            case 9:
                // Screen 9 buys for the hover plot; purchaseTile is set whichever button was
                // pressed.
                GameState.purchaseTile = GameState.hoverTile;
                
                switch (GameState.lastAction)
                {
                    case 4:
                        // Button 4 pays getSpawnPoint(1) with key 0 and spawns at once. The price
                        // is read before addUnitToQueue marks its slot used, so both refer to the
                        // same first unused spawn slot. A shortfall breaks out and lets the frame
                        // go on.
                        if (!hasResources(
                            0, 
                                BuildController.getSpawnPoint(1)))
                        {
                            ShopMenu.showPurchaseFailure(
                                0, 
                                BuildController.getSpawnPoint(1), 
                                        22);
                            
                            BuildController.resetSelection();

                            GameState.pendingAvailable = true;

                            GameState.pendingPurchase = true;
                            
                            break;
                        }
                        
                        SoundPlayer.playSound(109);

                        MenuScreen.addToCounterField(1, 
                                                BuildController.getSpawnPoint(1));

                        // The price is passed to setSelectedIndex as a negative amount.
                        GameActions.setSelectedIndex(
                            -BuildController.getSpawnPoint(1));
                        
                        addUnitToQueue(GameState.hoverTile);
                        
                        SceneHelper.requestRedraw();
                        
                        SceneHelper.refreshView();
                        
                        // The state closes once the unit is queued and the view refreshed.
                        BuildController.switchState(-1);
                        
                        break;
                    
                    case 5:
						// Button 5 pays getSpawnPoint(2) with key 7 and waits for prompt 13.
						if (!hasResources(
                            7, 
                                BuildController.getSpawnPoint(2)))
                        {
                            ShopMenu.showPurchaseFailure(
                                1, 
                                BuildController.getSpawnPoint(2), 
                                            22);
                        
                            BuildController.resetSelection();

                            return autoMode;
                        }
                        
                        SoundPlayer.playSound(90);
                        
                        GameState.showPrompt(13, 
                        	GameState.getString(2646, 
                        		new String[]{
                    			GameState.formatCost(
                                    BuildController.getSpawnPoint(2), 
                                                    false), 
                    		 	getText(GameState.isSecondMode() ? 
                                                359 : 358)}));
                        
                        GameState.pendingAvailable = true;

                        GameState.pendingPurchase = true;
                        
						break;
                    
                    case 8:
                        SoundPlayer.playSound(89);
                        
                        GameState.cancelRequested = true;
                        
                        break;
                }
                
                break;

            case 12:
            case 13:
                // Screens 12 and 13 place what is held. The water-piece branch runs first and the
                // unit branch second; both read the same button.
                if (GameState.pendingTile != null)
                {
                    // deployUnit is looked up on every button here; buttons 3 and 5 use it.
                    BattleUnit deployUnit = 
                        GameHelper.findItem(8, 
                                    37, 
                                        0, true);
                    
                    switch (GameState.lastAction)
                    {
                        case 3:
                            SoundPlayer.playSound(124);
                       
                            // Nothing is placed unless the cell under the piece is free. The cell
                            // selection below runs either way.
                            if (GameActions.isTileFree(GameState.pendingTile.getX(), 
                                    GameState.pendingTile.getY()))
                            {
                                Tile resultTile = 
                                    SceneController.expandCell(GameState.pendingTile);

                                // A piece not taken from the map is a purchase: a unit is placed
                                // at the expanded cell and paid for. On success, the held piece
                                // jumps to the next reachable cell and the view scrolls there, so
                                // pieces can be laid one after another. A failed payment drops the
                                // piece and skips the counters below.
                                if (!GameState.pendingFlag)
                                {
                                    deployUnit.col = resultTile.getX();
                                    deployUnit.row = resultTile.getY();

                                    deployUnit.reset();

                                    deployUnit.setFleeing(true);
                                    
                                    ShopMenu.applyItem(deployUnit);
                                    
                                    Tile pendingCell = 
                                        SceneHelper.findReachableCell(
                                                GameState.pendingTile.getX(), 
                                                GameState.pendingTile.getY());

                                    if (pendingCell != null)
                                    {
                                        if (GameState.tryPurchase(
                                                deployUnit, true, false, 
                                                deployUnit.isDisabledFlag()))
                                        {
                                            SoundPlayer.playSound(109);
                                        }
                                        else
                                        {
                                            ShopMenu.showPurchaseFailure(
                                                GameMenuScreen.computeMenuType(
                                                    deployUnit, true), 
                                                    GameMenuScreen.getAdjustedValue(
                                                        deployUnit, true, 
                                                        false), 22);
                                            
                                            GameState.pendingTile = null;

                                            GameState.pendingDrag = false;

                                            GameState.pendingFlag = false;
                                            
                                            SceneHelper.showScreen(GameState.screenState);
                                            
                                            break;
                                        }
                                        
                                        GameState.pendingTile.setX(pendingCell.getX());
                    
                                        GameState.pendingTile.setY(pendingCell.getY());

                                        int cellX = GameState.pendingTile.getX();
                                        int cellY = GameState.pendingTile.getY();
                                        
                                        GameHelper.toViewCoords(
                                            GameHelper.gridToPixelX(cellX, cellY), 
                                            GameHelper.gridToPixelY(cellX, cellY), 
                                                GameState.scratch);
                                    
                                        // GameState.X and Y get the view position of the new cell,
                                        // and scrollPending makes the scroll happen later.
                                        GameState.X = 
                                            MenuController.toViewCoord(GameState.scratch[0]);
                                    
                                        GameState.Y = 
                                            MenuController.toViewCoord(GameState.scratch[1]);

                                        GameState.scrollPending = true;
                                    
                                        GameActions.updateTileHighlights();
                                    }
                                }
                                else 
                                {
                                    // A piece moved from the map plays effect 18 only when it
                                    // landed away from where it was lifted.
                                    if (GameState.pendingX != 
                                            GameState.pendingTile.getX() || 
                                        GameState.pendingY != 
                                            GameState.pendingTile.getY())
                                    {
                                        GameState.queueEffect(18, true);   
                                    }
                                    
                                    GameState.pendingTile = null;

                                    GameState.pendingDrag = false;

                                    GameState.pendingFlag = false;

                                    SceneHelper.showScreen(GameState.screenState);
                                }
                                
                                // Counter 11 grows by one for each piece placed or moved, and any
                                // slots it unlocks are opened.
                                MenuScreen.addToCounter(11, 1);

                                MenuScreen.unlockAvailableSlots(11);
                                
                                GameState.queueEffects(new int[]{23, 0});
                            }
                            
                            SceneHelper.selectCellIfValid(GameState.screenState, 
                                        GameState.lastAction);
                            
                            break;

                        case 4:
                            // Button 4 gives the held piece up through cancelPlacement with the
                            // full layout flag.
                            SoundPlayer.playSound(89);
                            
                            BuildController.clearPending();

                            SceneHelper.showScreen(GameState.screenState);
                            
                            break;

                        case 5:
                            SoundPlayer.playSound(91);

                            SceneHelper.showScreen(13);

                            // Button 5 shows prompt 20, quoting 20% of the adjusted value with
                            // integer division: 250 gives 50.
                            GameState.showPrompt(20, 
                                GameState.getString(
                                        2284, 
                                        new String[]{
                                        deployUnit.getName(), 
                                        GameState.formatCost(
                                                GameMenuScreen.getAdjustedValue(deployUnit, true, false) * 20 / 100, 
                                                false),
                                        getText(GameMenuScreen.computeMenuType(deployUnit, true) == 0 ? 
                                                358 : 359)
                                                }));

                            GameState.pendingAvailable = true;

                            GameState.pendingPurchase = true;
                            
                            break;
                    }
                }

                // buildFull asks for a final layoutBounds call, and cancelAction clears the held
                // unit at the end.
                if (GameState.activeUnit != null)
                {
                    boolean buildFull = true;
                    boolean cancelAction = false;

                    switch (GameState.lastAction)
                    {
                        case 3:
                            // The unit's footprint size is its stat 1. An occupied area plays
                            // sound 95 and leaves the unit held.
                            if (GameActions.isAreaFree(GameState.activeUnit.getStat(1), 
                                GameState.activeUnit.col, GameState.activeUnit.row))
                            {
                                boolean linkBuild = false;

                                // A new unit is applied and confirmed. A unit taken from the map
                                // confirms its move instead, and if it is ranged and not
                                // travelling, or has stat 21 of 0 or 1, linkBuild makes removeUnit
                                // run after it is placed.
                                if (!GameState.pendingFlag)
                                {
                                    ShopMenu.applyItem(GameState.activeUnit);

                                    GameState.activeUnit.confirmPlacement();

                                    if (SceneController.isBlockEight(GameState.activeUnit))
                                    {
                                        GameState.activeUnit.setSelected(false);
                                    }

                                    MenuScreen.addToCounterField(4, 1);

                                    SoundPlayer.playSound(124);
                                    
                                    if (GameState.restartPending)
                                    {
                                        GameState.centerViewOn(
                                                GameState.activeUnit.col - 4, 
                                                GameState.activeUnit.row, false);
                                    }
                                }
                                else
                                {
                                    GameState.activeUnit.confirmMove();

                                    if (GameState.activeUnit.isRanged() && 
                                        !GameState.activeUnit.isTraveling() || 
                                        (GameState.activeUnit.hasStat(21) && 
                                        (GameState.activeUnit.getStat(21) == 0 || 
                                            GameState.activeUnit.getStat(21) == 1)))
                                    {
                                        linkBuild = true;
                                    }
                                    
                                    cancelAction = true;

                                    // Effect 18 plays only when the unit ended on a different cell
                                    // from where it was picked up.
                                    if (GameState.startCol != 
                                            GameState.activeUnit.col || 
                                        GameState.startRow != 
                                            GameState.activeUnit.row)
                                    {
                                        GameState.queueEffect(18, true);                                    
                                    }
                                    
                                    SoundPlayer.playSound(90);
                                    
                                    if (SceneController.isBlockEight(GameState.activeUnit) || 
                                        (SceneController.isBlockTwoB(GameState.activeUnit) && 
                                                !GameState.activeUnit.isTraveling() && 
                                                !GameState.activeUnit.isBlockingEnemy()))
                                    {
                                        GameState.activeUnit.setSelected(false);
                                    }
                                }

                                // Placed or moved, the unit goes back into GameState.units and its
                                // sprite is placed before its links are handled.
                                GameState.units.addElement(GameState.activeUnit);

                                SceneController.placeSprite(GameState.activeUnit);

                                if (linkBuild)
                                {
                                    removeUnit(GameState.activeUnit, false);
                                }

                                // Kind 8 pieces chain: after a successful payment, a copy is
                                // prepared on a free neighbour found by findPlaceableTile.
                                if (GameState.activeUnit.kind == 8)
                                {
                                    switch (GameState.activeUnit.getStat(37))
                                    {
                                        case 6:
                                        case 7:
                                            // A unit that is not disabled must succeed in
                                            // tryPurchase; a disabled one needs a non-zero H
                                            // counter instead. A disabled unit with counter 0
                                            // fails, and no further piece is prepared.
                                            if ((GameState.activeUnit.isDisabledFlag() || 
                                                    GameState.tryPurchase(
                                                        GameState.activeUnit, true, 
                                                            false, 
                                                            GameState.activeUnit.isDisabledFlag())) && 
                                                (!GameState.activeUnit.isDisabledFlag() || 
                                                    GameMenuScreen.getHCounter(GameState.activeUnit) != 0))
                                            {   
                                                GameState.setLinksActive(true, true);
                                                
                                                Tile unitTile = findPlaceableTile(
                                                    GameState.activeUnit.col, 
                                                    GameState.activeUnit.row, 
                                                    GameState.activeUnit.frame, 
                                                    false);
                                            
                                                // A piece moved from the map, or one with no free
                                                // neighbour, keeps a copy in hand without moving it;
                                                // for a moved piece the hold then ends. Otherwise
                                                // the copy is put on the neighbour, the view scrolls
                                                // to it, and it stays held for the next placement.
                                                if (GameState.pendingFlag || unitTile == null)
                                                {
                                                    GameState.activeUnit = 
                                                        GameState.activeUnit.copy();
                                                    
                                                    if (GameState.pendingFlag)
                                                    {
                                                        SceneHelper.showScreen(GameState.screenState);
                    
                                                        GameState.pendingUnitDrag = false;

                                                        cancelAction = true;
                                                    }
                                                }
                                                else
                                                {
                                                    GameState.activeUnit = 
                                                        GameState.activeUnit.copy();

                                                    GameState.activeUnit.setFleeing(true);

                                                    GameState.activeUnit.setTile(
                                                        unitTile.getX(), 
                                                        unitTile.getY());

                                                    int cellX = 
                                                        GameState.activeUnit.col;
                                                    
                                                    int cellY = 
                                                        GameState.activeUnit.row;
                    
                                                    GameHelper.toViewCoords(
                                                        GameHelper.gridToPixelX(cellX, cellY), 
                                                        GameHelper.gridToPixelY(cellX, cellY), 
                                                            GameState.scratch);

                                                    GameState.X = 
                                                        MenuController.toViewCoord(GameState.scratch[0]);
                    
                                                    GameState.Y = 
                                                        MenuController.toViewCoord(GameState.scratch[1]);
                                                    
                                                    GameState.scrollPending = true;

                                                    SoundPlayer.playSound(109);
                                                }

                                                GameState.setLinksActive(true, false);

                                                buildFull = false;
                                            }
                                            else
                                            {
                                                SceneHelper.showScreen(GameState.screenState);
                                                
                                                GameState.pendingUnitDrag = false;

                                                cancelAction = true;

                                                if (!GameState.activeUnit.isDisabledFlag() &&
                                                    !GameState.pendingFlag)
                                                {
                                                    ShopMenu.showPurchaseFailure(
                                                        GameMenuScreen.computeMenuType(
                                                            GameState.activeUnit, true), 
                                                            GameMenuScreen.getAdjustedValue(
                                                                GameState.activeUnit, true, 
                                                                    false), 22);
                                                }
                                            }

                                            break;
                                        
                                        // These kinds pay through checkItem and search neighbours
                                        // in the fixed stepOverride order 3, 0, 1, 2.
                                        case 8:
                                        case 16:
                                        case 19:
                                        case 29:
                                        case 30:
                                        case 31:
                                            if ((GameState.activeUnit.isDisabledFlag() || 
                                                    ShopMenu.checkItem(
                                                        GameState.activeUnit, true, false)) && 
                                                (!GameState.activeUnit.isDisabledFlag() || 
                                                    GameMenuScreen.getHCounter(GameState.activeUnit) != 0))
                                            {
                                                MissionMenu.layoutBounds(GameState.activeUnit);
                                            
                                                Tile unitTile = findPlaceableTile(
                                                    GameState.activeUnit.col, 
                                                    GameState.activeUnit.row, 
                                                    GameState.activeUnit.frame, 
                                                    true);
                                            
                                                if (GameState.pendingFlag || unitTile == null)
                                                {
                                                    GameState.activeUnit = 
                                                        GameState.activeUnit.copy();

                                                    buildFull = false;
                                                    
                                                    if (GameState.pendingFlag)
                                                    {
                                                        SceneHelper.showScreen(GameState.screenState);

                                                        GameState.pendingUnitDrag = false;

                                                        cancelAction = true;
                                                    }
                                                }
                                                else
                                                {
                                                    GameState.activeUnit = 
                                                        GameState.activeUnit.copy();

                                                    GameState.activeUnit.setFleeing(true);

                                                    GameState.activeUnit.setTile(
                                                        unitTile.getX(), 
                                                        unitTile.getY());

                                                    int cellX = 
                                                        GameState.activeUnit.col;
                                                    
                                                    int cellY = 
                                                        GameState.activeUnit.row;
                    
                                                    GameHelper.toViewCoords(
                                                        GameHelper.gridToPixelX(cellX, cellY), 
                                                        GameHelper.gridToPixelY(cellX, cellY), 
                                                            GameState.scratch);

                                                    GameState.X = 
                                                        MenuController.toViewCoord(GameState.scratch[0]);
                    
                                                    GameState.Y = 
                                                        MenuController.toViewCoord(GameState.scratch[1]);
                                                    
                                                    GameState.scrollPending = true;

                                                    SoundPlayer.playSound(109);
                                                }
                                            }
                                            else
                                            {
                                                cancelAction = true;
                                                
                                                SceneHelper.showScreen(GameState.screenState);

                                                GameState.pendingUnitDrag = false;

                                                if (!GameState.activeUnit.isDisabledFlag() &&
                                                    !GameState.pendingFlag)
                                                {
                                                    ShopMenu.showPurchaseFailure(
                                                        GameMenuScreen.computeMenuType(
                                                            GameState.activeUnit, true), 
                                                            GameMenuScreen.getAdjustedValue(
                                                                GameState.activeUnit, true, 
                                                                    false), 22);
                                                }
                                            }

                                            break;

                                        // Any other stat 37 value ends the hold.
                                        default:
                                            SceneHelper.showScreen(GameState.screenState);

                                            GameState.pendingUnitDrag = false;
                                            
                                            cancelAction = true;
                                            
                                            break;
                                    }
                                }
                                else
                                {
                                    // A new ranged unit that is not travelling adds 1 to the
                                    // stockpile for its stat 6. The stockpile's value is then
                                    // added as an item count, but only when that value is below
                                    // 10.
                                    if (!GameState.pendingFlag)
                                    {
                                        if (GameState.activeUnit.isRanged() && 
                                            !GameState.activeUnit.isTraveling())
                                        {
                                            BuildController.setBuildCost(
                                                GameState.activeUnit.getStat(6), 1);

                                            BuildController.addItemCount(
                                                GameState.activeUnit.getStat(6), 
                                                        getStockpileBonus(
                                                            GameState.activeUnit.getStat(6)));   
                                        }
                                    }
                                    
                                    SceneHelper.showScreen(GameState.screenState);

                                    GameState.pendingUnitDrag = false;
                                    
                                    cancelAction = true;
                                }
                                
                                MenuController.playEffect(3);

                                MenuController.playEffect(11);

                                Platform.log("###########################  BUILDING DONE..........");

                                // While a restart is pending, a unit with stat 0 of 0 is also
                                // handed to BattleScreen.handleItem.
                                if (GameState.restartPending && 
                                    GameState.activeUnit.getStat(0) == 0)
                                {
                                    BattleScreen.handleItem(GameState.activeUnit, true);   
                                }

                                if (buildFull)
                                {
                                    MissionMenu.layoutBounds(GameState.activeUnit);
                                }

                                if (cancelAction)
                                {
                                    GameState.activeUnit = null;
                                }

                                if (GameState.pendingFlag)
                                {
                                    GameState.pendingFlag = false;  
                                }
                            }
                            else
                            {
                                SoundPlayer.playSound(95);
                            }

                            SceneHelper.selectCellIfValid(
                                            GameState.screenState, 
                                            GameState.lastAction);
                        
                            break;

                        case 4:
                            SoundPlayer.playSound(89);
                                
                            // Cancelling a link piece switches links off and skips the final
                            // layout.
                            if (GameState.activeUnit.kind == 8 && 
                                (GameState.activeUnit.getStat(37) == 6 || 
                                GameState.activeUnit.getStat(37) == 7))
                            {
                                GameState.setLinksActive(false, true);
                                
                                buildFull = false;
                            }

                            if (GameState.pendingFlag)
                            {
                                // A unit taken from the map returns to its start cell. If it is
                                // ranged and not travelling, removeUnit also runs for it.
                                GameState.activeUnit.setTile(GameState.startCol, GameState.startRow);    
                            }

                            if (GameState.pendingFlag && 
                                GameState.activeUnit.isRanged() && !GameState.activeUnit.isTraveling())
                            {
                                BuildController.removeUnit(GameState.activeUnit, false);
                            }

                            GameState.cancelPlacement(buildFull);
                            
                            break;
                              
                        case 5:
                            SoundPlayer.playSound(91);

                            SceneHelper.showScreen(13);

                            GameState.showPrompt(24, 
                                    GameState.getString(2284, 
                                    new String[]{
                                        GameState.activeUnit.getName(), 
                                        GameState.formatCost(
                                            GameMenuScreen.getAdjustedValue(GameState.activeUnit, true, false) * 20 / 100, 
                                                false), 
                                        getText(
                                            GameMenuScreen.computeMenuType(GameState.activeUnit, true) == 0 ? 
                                                358 : 359)
                                                }));
                                            
                            GameState.pendingAvailable = true;

                            GameState.pendingPurchase = true;
                            
                            return autoMode;
                    }
                }

                break;

            case 14:
                // Screen 14 commits the selected area. A positive bonus spawns object 0 three text
                // lines above the bonus point, and setLives gets the day counter plus the bonus.
                GameActions.commitSelectionArea();
                
                SoundPlayer.playSound(90);
                
                if (GameState.bonusAmount > 0)
                {
                    GameActions.spawnObject(0, 
                                            GameState.bonusAmount, GameState.bonusX, 
                                            GameState.bonusY - GameState.lineHeight * 3, 
                                            false);
                    
                    MenuScreen.setLives(MenuScreen.getDayCounter() + GameState.bonusAmount);
                }

                break;
            
            case 17:
                // Screen 17 ends the frame for every button.
                switch (GameState.lastAction)
                {
                    default:
                        return autoMode;
                }
            
            case 76:
        	    handleMenuSelection();
        	    
        	    return autoMode;
        }

        return true;
    }
    
    /**
     * Reapplies the bonus of every kind 2 unit that is ranged, not travelling and not blocking,
     * skipping units that GameState.containsUnit finds in sourceUnits. A null sourceUnits skips
     * none. suppress is reset after each unit so that one match does not skip the rest.
     */
    public static void updateUnitList(BattleUnit[] sourceUnits)
    {
        boolean suppress = false;
        
        for (int i = 0; i < GameState.units.size(); i++)
        {   
            BattleUnit hpUnit2 = (BattleUnit)GameState.units.elementAt(i);

            if (sourceUnits != null)
            {
                suppress = GameState.containsUnit(sourceUnits, 
                                    hpUnit2, 
                                        4, 
                                            1, 
                                                false);
            }
            
            if (!suppress)
            {
                if (hpUnit2.kind == 2 && 
                    hpUnit2.isRanged() && 
                    !hpUnit2.isTraveling() &&
                    !hpUnit2.isBlockingEnemy())
                {
                    GameState.applyBonus((BattleUnit)GameState.units.
                            elementAt(i), false, false, false, false);
                }
            }
            
            suppress = false;
        }
    }

    public static boolean canMove(BattleUnit item)
    {
    	return GameState.containsKind(
        		GameState.movableKinds, item.getStat(0)); 
    }

    /**
     * Calls applyBonus with the last flag true; applyUnitState makes the same call with it false.
     */
    public static void removeUnit(BattleUnit sourceUnit, boolean animate)
    {
        GameState.applyBonus(sourceUnit, animate, false, false, true);
    }

    /**
     * Handles the two buttons of dialog screen 88 in build mode, and does nothing while the game
     * is paused or the mission menu is locked.
     */
    public static final void handleDialogKey()
    {
        if (GameState.buildMode && GameState.screenState == 88)
        {
            if (GameState.isPaused() || MissionMenu.isLocked())
            {
                return;
            }

            if (GameState.lastAction == 0)
            {
                // Button 0 in states 6 and 46: mode one switches to screen 8, mode two clears the
                // scroll counts, and mode three does nothing. In any other mode the state and
                // pending placement are cleared, and screen 27 opens when rewards are queued.
                switch (GameState.state)
                {
                    case 6:
                    case 46:
                        if (MissionMenu.isModeOne())
                        { 
                            SoundPlayer.playSound(89);
                            
                            GameState.setScreen(8);
                            
                            GameState.screenStep = 0;
                            
                            break;
                        }
                        else if (MissionMenu.isModeTwo())
                        {
                            SoundPlayer.playSound(89);
                            
                            ShopMenu.clearScrollCounts();
                            
                            GameState.setCount(5, 0);
                            
                            break;
                        }
                        else if (MissionMenu.isModeThree())
                        {
                            break;
                        }
                        
                        BuildController.switchState(-1);
                        BuildController.clearPending();
                            
                        if (GameState.rewardQueue.size() != 0)
                        {
                            SoundPlayer.playSound(92);
                            
                            SceneHelper.selectCellIfValid(88, 0);
                            
                            MenuController.openScreen(27);
                        }
                        
                        break;
                    
                    // In state 7, button 0 does nothing while BattleScreen has something queued.
                    case 7:
                        if (BattleScreen.hasQueued())
                        {
                            return;
                        }
                        
                        SoundPlayer.playSound(89);
                        
                        GameState.setCount(5, 0);
                        
                        break;
                }
            }
            else if (GameState.lastAction == 1)
            {
                // Button 1 resets the build in state 6, passes through in states 7, 8 and 46, and
                // returns in all others. In the states that pass, the music is toggled unless
                // BattleScreen has something queued.
                switch (GameState.state)
                {
                    case 6:
                        if (GameState.effectsEnabled)
                        {
                            MenuController.playEffect(6);
                        }
                        
                        BuildController.switchState(-1);
                        BuildController.clearPending();
                        
                        break;
                        
                    case 7:
                    case 8:
                    case 46:
                        break;
                        
                    default:
                        return;
                }
                
                if (BattleScreen.hasQueued())
                {
                    return;
                }
                
                SceneController.toggleMusicState();
            }   
        }
    }
    
    public static boolean canUpgrade(BattleUnit item)
    {
    	return GameState.containsKind(
    		GameState.upgradableKinds, item.getStat(0)); 
    }
    
    /**
     * Lets a transient unit take the tap, returning true when one has, which ends updateFrame. A
     * unit with a reward target, in SMS mode, hit or in view, with rewards queued, opens reward
     * screen 27. Any other transient unit in view spawns a pickup and marks its battle time.
     * Nothing happens while a menu is open, the mission is not ready or a strong flick runs.
     */
    public static boolean checkAutoActionsFull()
    {
        if (MenuScreen.isEnabled() || !MissionMenu.checkReady())
        {
            return false;
        }
        
        if (GameState.transientUnits != null && 
            GameState.transientUnits.size() > 0 && 
            !BattleScreen.isFlickStrong())
        {
            for (int j = 0; j < GameState.transientUnits.size(); j++)
            {
                BattleUnit nextUnit = ((BattleUnit)GameState.transientUnits.elementAt(j));

                if (nextUnit.isTransient())
                {
                    if (nextUnit.getTargetIndex() != -1 && 
                        Platform.isSmsMode() && 
                        (nextUnit.hitTest() || nextUnit.isInView()) &&
                        GameState.rewardQueue.size() != 0)
                    {   
                        GameState.queueEffects(new int[]{20});

                        SoundPlayer.playSound(90);
                        
                        // pendingQuest is one-based. If several entries match the same
                        // target, the last one wins.
                        for (int k = 0; k < GameState.rewardQueue.size(); k++)
                        {
                            if (((short[])GameState.rewardQueue.elementAt(k))[0] == 
                                nextUnit.getTargetIndex())
                            {
                                GameState.pendingQuest = k + 1;
                            }
                        }

                        nextUnit.setTargetIndex(-1);

                        MenuController.openScreen(27);

                        BuildController.switchState(-1);
                        
                        return true;
                    }
                    
                    if (nextUnit.isInView())
                    {
                        SoundPlayer.playSound(21);

                        // An in-view unit in auto mode plays the sound, spawns nothing and lets
                        // the loop go on.
                        if (nextUnit.isAutoMode())
                        {
                            continue;
                        }
                        
                        GameState.refreshFrame();
                
                        // A roll of 0 spawns one object of type 1. Any other roll spawns type 0
                        // worth the unit's attack time.
                        switch (Platform.randomInt(0, 10))
                        {
                            default:
                                GameActions.spawnObject(
                                    0, 
                                        nextUnit.getAttackTime(), 
                                            nextUnit.posX, 
                                            nextUnit.posY, false);
                                break;
                                
                            case 0:
                                GameActions.spawnObject(
                                    1, 
                                    1, nextUnit.posX, 
                                        nextUnit.posY, false);
                                break;
                        }
                        
                        nextUnit.setBattleTime(true);
                        
                        GameState.queueEffects(new int[]{20});

                        // its tap, as the flyover's: the map takes no part of it until the next press
                        GameState.allowAutoPlay = false;

                        return true;
                    }
                }
            }
        }
            
        return false;
    }

    /**
     * Calls GameState.getTileCodeFor without the corner flag and with mask 0. updateBuildingTiles
     * makes the full call for the last cell of a side.
     */
    static int getTileCode(Tile destTile, int destDir, boolean insertTile)
    {
        return GameState.getTileCodeFor(
                             destTile, destDir, insertTile, false, 0);
    }

    public static boolean isTargetable(BattleUnit item)
    {
    	return GameState.containsKind(
    		GameState.targetableKinds, item.getStat(0)); 
    }

    /**
     * Returns the string unchanged.
     */
    public static String localize(String base)
    {
        return base;
    }
    
    /**
     * Scans the map column by column for tiles whose anim equals targetDir, which are the 64 tiles
     * of one 8x8 plot. On the 64th match, it stores that tile's x and y in sourcePixels[0..1] and
     * sets it as hoverTile. sourcePixels[2..3] get the x of the first match's bounds and a y
     * halfway between the top y of the first and 64th tiles: 100 and 240 give 170. With fewer
     * matches, it stores -1, -1 and clears hoverTile.
     */
    public static void setBuildTiles(int targetDir, int[] sourcePixels)
    {
        Tile targetUnit = null, tile = null;

        int count = 0;

        int x = 0, y = 0;

        for (int i = 0; i < GameState.mapWidth; i++)
        {
            for (int j = 0; j < GameState.mapHeight; j++)
            {   
                tile = GameHelper.getTile(i, j);

                if (tile.getAnim() == targetDir)
                {
                    if (count == 0)
                    {
                        targetUnit = tile;
                    }
                    
                    if (++count == 64)
                    {
                        sourcePixels[0] = tile.getX();
                    
                        sourcePixels[1] = tile.getY();
                        
                        targetUnit.getBounds(SceneEngine.ww, false);

                        x = SceneEngine.ww[0];
                        y = SceneEngine.ww[1];
                        
                        tile.getBounds(SceneEngine.ww, false);

                        y += (SceneEngine.ww[1] - y) / 2;
                        
                        sourcePixels[2] = x;
                        sourcePixels[3] = y;

                        GameState.hoverTile = tile;

                        return;
                    }
                }
            }
        }

        // At least one tile must match, since the first match is read below. The midpoint then
        // uses the last tile scanned.
        GameState.hoverTile = null;
        
        sourcePixels[0] = -1;
        
        sourcePixels[1] = -1;

        targetUnit.getBounds(SceneEngine.ww, false);

        x = SceneEngine.ww[0];
        y = SceneEngine.ww[1];

        tile.getBounds(SceneEngine.ww, false);

        y += (SceneEngine.ww[1] - y) / 2;
        
        sourcePixels[2] = x;
        sourcePixels[3] = y;
    }

    public static boolean canAttack(BattleUnit item)
    {
    	return GameState.containsKind(
    		GameState.attackKinds, item.getStat(0)); 
    }

    /**
     * Checks that the 8x8 plot under a grid position is free. The snapped cell must be unmarked
     * and its anim must not be 105. Every tile reached from the plot's 64th tile must then exist
     * and be unmarked: eight steps in direction 3, on each of eight rows stepped in direction 2.
     */
    public static boolean isReachableFromBase(int tileX, int tileY)
    {
        GameHelper.findNearestCell(tileX, tileY, 
                SceneEngine.ww);
                    
        Tile sourceTile = GameHelper.getTile(
            SceneEngine.ww[0], SceneEngine.ww[1]);

        Tile rightTile = null;

        if (sourceTile.isMarked())
        {
            return false;
        }

        Tile leftTile = null;

        int targetDir = -1;

        targetDir = sourceTile.getAnim();

        if (targetDir == 105)
        {
            return false;
        }
        
        // setBuildTiles also updates hoverTile and GameState.scratch.
        setBuildTiles(targetDir, GameState.scratch);

        leftTile = GameHelper.getTile(GameState.scratch[0], GameState.scratch[1]);
        
        if (leftTile == null)
        {
            return false;
        }

        // Every tile of the 8x8 building area must be free
        for (int m = 0; m < 8; m++)
        {
            rightTile = leftTile;

            for (int n = 0; n < 8; n++)
            {
                if (rightTile != null)
                {
                    if (rightTile.isMarked())
                    {
                        return false;
                    }

                    rightTile = GameState.getNeighbour(
                                      rightTile, 
                                        3);
                }
                else
                {
                    return false;
                }
            }

            if (leftTile != null)
            {
                leftTile = GameState.getNeighbour(
                    leftTile, 2);
            }
        }

        return true;
    }

    /**
     * Sets the state with the second flag true; resetSelection and setPopup use false.
     */
    public static void switchState(int newMode)
    {
        GameState.setState(newMode, true);
    }

	/**
	 * Stops updateMovingSprites until resumeUpdates is called.
	 */
	public static final void pauseUpdates()
	{
		GameState.updatesPaused = true;
	}
    
    /**
     * Removes a plot unit. updateBuildingTiles clears the plot first, while the unit's cell and
     * anim state are still in place. The first unit with the same anim state then leaves the list,
     * and hoverTile is cleared. Counter 29 and counter field 5 each grow by one.
     */
    public static void removeUnitFromList(BattleUnit supportUnit)
    {   
        updateBuildingTiles(supportUnit);
        
        for (int k = 0; k < GameState.units.size(); k++)
        {
            BattleUnit clearUnit = (BattleUnit)GameState.units.elementAt(k);

            if (clearUnit.getAnimState() == supportUnit.getAnimState())
            {
                GameState.units.removeElementAt(k);

                GameState.hoverTile = null;

                break;
            }
        }

        SoundPlayer.playSound(64);
        
        GameState.queueEffects(new int[]{21});    

        MenuScreen.addToCounter(29, 1);

        MenuScreen.unlockAvailableSlots(29);

        MenuScreen.addToCounterField(5, 1);
    }
    
    /**
     * Returns column resourceId of the first spawn slot whose column 0 is not -1, or of the last
     * slot when all are used. Outside the second mode, id 2 reads column 1. Example: slots {-1,
     * 40, 5} and {1, 60, 8} with id 1 give 60.
     */
    public static int getSpawnPoint(int resourceId)
    {
        if (!GameState.isSecondMode() && 
                resourceId == 2)
        {
            resourceId = 1;      
        }
        
        for (int i = 0; i < GameState.spawnSlots.length; i++)
        {
            if (GameState.spawnSlots[i][0] != -1)
            {
                return GameState.spawnSlots[i][resourceId];
            }
        }

        return GameState.spawnSlots[GameState.spawnSlots.length - 1][resourceId];
    }

    /**
     * Completes the selected unit's action at once. The unit retreats, a unit with stat 21 of 0 or
     * 1 also goes through removeUnit, and getTotalCost for the selected unit plus extra is taken
     * from the balance. The balance is charged by scrollBy in the second mode and by
     * setSelectedIndex otherwise.
     */
    static void applyRefund(int extra)
    {
        SoundPlayer.playSound(107);

        BattleUnit targetUnit = GameState.purchaseUnit;

        GameState.purchaseUnit.retreat();

        if (GameState.purchaseUnit.hasStat(21) && 
            (GameState.purchaseUnit.getStat(21) == 0 || 
             GameState.purchaseUnit.getStat(21) == 1))
        {
            removeUnit(GameState.purchaseUnit, false);
        }

        int sumCost = GameState.getTotalCost(
            GameState.selectedUnit, extra);

        if (GameState.isSecondMode())
        {
            GameActions.scrollBy(-sumCost);
        }
        else
        {
            GameActions.setSelectedIndex(-sumCost);
        }

        GameState.clearSelection();

        SceneHelper.refreshView();

        switchState(-1);
    }
    
    /**
     * Clears the plot of a building. The 8x8 area from the unit's cell is tagged with its anim
     * state and flag 2, and the border ring is then given edge overlays. pendingScore starts from
     * 0 so that clearTileState sums only this plot's rewards.
     */
    public static void updateBuildingTiles(BattleUnit sourceUnit)
    {
        int buildingCode = sourceUnit.getAnimState();

        Tile xTile = null;
        Tile zTile = GameHelper.getTile(sourceUnit.col, sourceUnit.row);
        Tile destTile = null;
        
        int destination = -1;

        GameState.pendingScore = 0;

        for (int m = 0; m < 8; m++)
        {
            xTile = zTile;

            for (int n = 0; n < 8; n++)
            {
                if (xTile != null)
                {
                    // Water keeps its tile, but its sprite is remapped. Other ground that is not
                    // lava is replaced by a fresh map object with a random sprite. Lava keeps its
                    // tile and toggles its overlay.
                    if (!xTile.isLava())
                    {
                        if (xTile.isWater())
                        {
                            xTile.setAnim(buildingCode);
                            
                            xTile.setFlag(2, true);   
                            
                            xTile.setSpriteId(mapTileType(xTile.getSpriteId()));
                        }
                        else
                        {
                            destTile = SoundPlayer.findMapObject(1, true);
                            
                            int rndColor = Platform.randomInt(0, 5);

                            destTile.setFlag(2, true);
                            
                            destTile.setAnim(buildingCode);

                            destTile.setSpriteId(rndColor);
                            
                            GameHelper.setTile(xTile.getX(), xTile.getY(), destTile);
                        }
                    }
                    else
                    {   
                        xTile.setFlag(2, true);
                                                  
                        // An overlay other than 255 is set to -1. 255 is replaced by
                        // getDefaultTileFlag, which gives 255 for all but a few cells.
                        if (xTile.getOverlay() != 255)
                        {
                            xTile.setOverlay(-1);
                        }
                        else
                        {
                            xTile.setOverlay(getDefaultTileFlag(
                                            xTile.getX(), xTile.getY()));
                        }
                    }
                    
                    // clearTileState runs for every tile of the area, replaced or not.
                    clearTileState(xTile);
                    
                    xTile = GameState.getNeighbour(
                        xTile, 
                            3);
                }
            }

            if (zTile != null)
            {
                zTile = GameState.getNeighbour(
                    zTile, 2);
            }
        }

        // The border walk starts at the direction-3 neighbour of the cell two columns right of the
        // unit.
        xTile = 
            GameState.getNeighbour(
                GameHelper.getTile(sourceUnit.col + 2, 
                    sourceUnit.row), 
                        3);
        
        // Walk around the building border and update the edge overlays
        for (int m = 3; m >= 0; m--)
        {
            // Each side is walked in direction m for nine cells. The first gets a corner type from
            // chooseCornerType, the ninth a code built from its marked neighbours, and the rest
            // plain edge codes. Only tiles that are unmarked and neither water nor lava get
            // overlays.
            for (int n = 1; n < 10; n++)
            {
                destTile = xTile;

                if (destTile != null)
                {
                    if (!destTile.isLava())
                    {
                        if (!destTile.isMarked() && !destTile.isWater())
                        {
                            if (n == 9)
                            {
                                // Bit i is set when the neighbour in direction i is marked, so
                                // marked neighbours in directions 0 and 2 give 5. Whether the mask
                                // is non-zero is passed as a separate flag.
                                int bitMask = 0x0;

                                for (int i = 0; i < 4; i++)
                                {
                                    if (GameState.getNeighbour(destTile, i) != null && 
                                        GameState.getNeighbour(destTile, i).isMarked())
                                    {
                                        bitMask |= 0x1 << i;
                                    }
                                }   

                                clearTileState(destTile);

                                destination = 
                                    GameState.getTileCodeFor(null, m, true, bitMask != 0, bitMask);
                            }
                            else
                            {
                                if (n == 1)
                                {
                                    destination = chooseCornerType(destTile, m);
                                }
                                else
                                {
                                    destination = 
                                        getTileCode(
                                            destTile, m, false);
                                }
                                
                                clearTileState(destTile);
                            }

                            destTile.setOverlay(destination);  
                        }
                    }
                    else
                    {
                        // Lava on the border keeps its tile. chooseTileVariant rewrites its
                        // type-19 linked entries, and its overlay toggles, except that a set
                        // overlay becomes 255 here rather than -1.
                        for (int i = 0; 
                                     i < GameState.linkedTiles.length; i++)
                        {
                            if (SceneController.getTopWord(
                                    GameState.linkedTiles, i) == destTile.getX() && 
                                SceneController.getHighWord(
                                    GameState.linkedTiles, i) == destTile.getY() && 
                                SceneController.getLowWord(
                                    GameState.linkedTiles, i) != 0xFFFF &&
                                SceneController.getMidWord(GameState.linkedTiles, i) == 19)
                            {
                                SceneController.setLowWord(GameState.linkedTiles, 
                                    i, 
                                    chooseTileVariant(destTile, m, 
                                        SceneController.getLowWord(GameState.linkedTiles, i)));
                            }
                        }

                        if (destTile.getOverlay() != 255)
                        {
                            destTile.setOverlay(255);
                        }
                        else
                        {
                            destTile.setOverlay(getDefaultTileFlag(
                                            destTile.getX(), destTile.getY()));
                        }
                    }
                }

                if (xTile != null)
                {
                    xTile = GameState.getNeighbour(
                                xTile, 
                                  m);
                }
            }

            // The next side starts from the last cell of this one, one step in direction m - 1.
            if (m > 0 && destTile != null)
            {
                xTile = GameState.getNeighbour(
                            destTile, 
                              m - 1);
            }
        }
    }

    /**
     * A slot runs when its status is -1 or equals the current GameState.state; slots tied to
     * another state stay frozen.
     */
    public static final boolean isSlotFree(int slot)
    {
        return (GameState.movingStatus[slot] == -1 ||
               (GameState.movingStatus[slot] == GameState.state));
    }

    public static final void renderSlot(int slot)
    {
        GameState.drawSlot(
            slot, 
                GameState.movingX[slot], 
                    GameState.movingY[slot]);
    }

    /**
     * Collects units in four rings around a ranged unit and gives each one subtractPoints(-1). A
     * stat 6 of 44 collects units with stat 21 of 1, and 45 collects units with stat 21 of 0. Each
     * unit must not be ranged, travelling or blocking, must not be locked or hidden, and must not
     * be listed already. Nothing happens in mode one.
     */
    public static void markAdjacentUnits(BattleUnit pairUnit2)
    {
        if (MissionMenu.isModeOne())
        {
            return;
        }
        
        int rowMove = 0, colMove = 0;

        Tile destTile = null;

        GameState.selectedList.removeAllElements();

        boolean foundUnit = false;
        
        // Scan rings of growing size around the unit
        for (int i = 2; i <= 8; i += 2)
        {
            // Ring i starts i columns right of the unit, moved by one direction-3 offset looked up
            // for that column.
            GameHelper.getDirectionOffset(
                pairUnit2.col + i, 3, GameState.scratch);

            colMove = pairUnit2.col + i + GameState.scratch[0];

            rowMove = pairUnit2.row + GameState.scratch[1];

            for (int j = 3; j >= 0; j--)
            {
                // Each side visits stat 1 + i - 1 cells and steps between them. A unit of size 2
                // on ring 2 visits three cells per side with two steps.
                for (int k = 1; 
                             k < pairUnit2.getStat(1) + i; k++)
                {
                    destTile = GameHelper.getTile(colMove, rowMove);

                    if (destTile != null && destTile.tileGroup != null)
                    {
                        foundUnit = 
                            GameState.containsType(GameState.selectedList, destTile.tileGroup, 
                                                4);
                        
                        if (!destTile.tileGroup.isRanged() && 
                            !destTile.tileGroup.isTraveling() &&
                            !destTile.tileGroup.isBlockingEnemy() &&
                            !foundUnit &&
                            destTile.tileGroup.hasStat(21) && 
                            (destTile.tileGroup.getStat(21) == 0 || 
                             destTile.tileGroup.getStat(21) == 1) &&
                            !destTile.tileGroup.isLockedFlag() && 
                            !destTile.tileGroup.isHiddenFlag())
                        {
                            if (pairUnit2.getStat(6) == 44 && 
                                destTile.tileGroup.getStat(21) == 1)
                            {
                                GameState.selectedList.addElement(destTile.tileGroup);
                            }
                            
                            if (pairUnit2.getStat(6) == 45 && 
                                destTile.tileGroup.getStat(21) == 0 && 
                                !destTile.tileGroup.isLockedFlag() && 
                                !destTile.tileGroup.isHiddenFlag())
                            {
                                GameState.selectedList.addElement(destTile.tileGroup);
                            }
                        }
                    }

                    if (k < 
                        pairUnit2.getStat(1) + i - 1)
                    {
                        GameHelper.getDirectionOffset(
                            colMove, j, GameState.scratch);

                        colMove += GameState.scratch[0];

                        rowMove += GameState.scratch[1];
                    }
                }

                // Turning to the next side takes one step in direction j - 1.
                if (j > 0)
                {
                    GameHelper.getDirectionOffset(colMove, j - 1, 
                                                  GameState.scratch);

                    colMove += GameState.scratch[0];

                    rowMove += GameState.scratch[1];
                        
                    destTile = GameHelper.getTile(colMove, rowMove);
                }
            }
        }

        for (int j = 0; j < GameState.selectedList.size(); j++)
        {
            ((BattleUnit)GameState.selectedList.elementAt(j)).subtractPoints(-1);
        }

        pairUnit2.setWaiting(false);
    }

    /**
     * Draws the slots in two passes chosen by delayed. A slot without flag 2 is drawn in the pass
     * whose delayed value equals its flag 16. Nothing is drawn while updateMovingSprites holds
     * spritesBusy.
     */
    public static final void refreshSlots(boolean delayed)
    {
        if (!GameState.spritesBusy)
        {
            for (int i = 0; i < GameState.movingSprites.length; i++)
            {
                if (!GameHelper.hasFlag(
                    GameState.movingFlags[i], 2) && 
                        delayed == GameHelper.hasFlag(
                            GameState.movingFlags[i], 16))
                {
                    renderSlot(i);
                }
            }
        }
    }

    /**
     * Spawns a plot unit at destTile into the first spawn slot whose column 0 is not -1, marks
     * that slot used and raises the short spawn counter by one. With every slot used, the last
     * slot is spawned into again, without marking or counting. Either way the unit joins
     * GameState.units.
     */
    public static void addUnitToQueue(Tile destTile)
    {
        BattleUnit buildUnit = null;

        boolean deployUnits = false;
        
        int index = -1;
        
        for (int i = 0; i < GameState.spawnSlots.length; i++)
        {
            if (GameState.spawnSlots[i][0] != -1)
            {
                buildUnit = GameHelper.findItem(6, 
                                    8, 1, true);

                buildUnit.spawnAt(i, destTile);

                GameState.units.addElement(buildUnit);

                GameState.spawnSlots[i][0] = -1;

                int numQueued = GameHelper.readShort(GameState.spawnCounter);

                GameHelper.writeShort(GameState.spawnCounter, numQueued + 1);

                deployUnits = true;

                MenuController.playEffect(3);

                index = i;
                
                break;
            }
        }
          
        if (!deployUnits)
        {
            buildUnit = GameHelper.findItem(6, 
                                8, 1, true);

            index = GameState.spawnSlots.length - 1;
            
            buildUnit.spawnAt(index, destTile);

            GameState.units.addElement(buildUnit);
            
            MenuController.playEffect(3);
        }
    }

    public static final boolean isSlotEmpty(int slot)
    {
        return (GameState.movingSprites[slot] == null);
    }

    /**
     * Removes from the selected unit every entry of selectedList whose stat 6 is not 37, then
     * returns the selected unit's yield.
     */
    static int collectItems()
    {
        for (int i = 0; i < GameState.selectedList.size(); i++)
        {
            if (((BattleUnit)GameState.selectedList.elementAt
                (i)).getStat(6) != 37)
            {
                GameState.selectedUnit.removeFromList(
                    (BattleUnit)GameState.selectedList.elementAt(i));
            }
        }

        return GameState.selectedUnit.getYield();
    }

    /**
     * Cancels the hold with the full layout flag; cancelling a link piece on screens 12 and 13
     * passes false instead.
     */
    public static final void clearPending()
    {
        GameState.cancelPlacement(true);
    }

	/**
	 * Stores both values as short, so values outside -32768..32767 wrap: 40000 becomes -25536.
	 */
	public static final void setSlotPositionInts(int slot, int x, int y)
	{
		GameState.movingX[slot] = (short)x;
		GameState.movingY[slot] = (short)y;
	}

	/**
	 * Closes any build popup, sets buildingId to -1 so that isBuildingPending turns false, and
	 * drops the hover tile.
	 */
	public static void resetSelection()
	{
		GameState.setState(-1, false);

		GameState.buildingId = -1;

		GameState.hoverTile = null;
	}
    
    /**
     * Adds units of the looked-up item to the inventory only when units is below 10; 10 or more
     * adds nothing.
     */
    static void addItemCount(int itemValue, int units)
    {
        if (units < 10)
        {
            GameState.addToInventory(
                GameHelper.findItem(
                2, 
                    6, 
                        itemValue, false), units);
        }
    }

    /** Re-tags the supply buildings served by a ranged building that is neither travelling nor blocking. */
    static void applyUnitState(BattleUnit unit, boolean animate)
    {
        if (unit.isRanged() && !unit.isTraveling() && !unit.isBlockingEnemy())
        {
            GameState.applyBonus(unit, animate, false, false, false);
        }
    }

    /**
     * Same as getText.
     */
    public static String getString(int id)
    {
        return getText(id);
    }

    /** A sliding HUD slot is still moving. */
    static boolean isBusy()
    {
        for (int i = 0; i < GameState.movingSprites.length; i++)
        {
            if (GameState.movingSprites[i] != null && !GameState.movingSprites[i].isAnimDone())
            {
                return true;
            }
        }
        return false;
    }

    /** The effect started with GameState.startEffect has ended (or was never started). */
    static boolean isEffectFinished(int id)
    {
        // Out-of-range ids and empty entries count as finished.
        return id < 0 || id >= GameState.effects.length || GameState.effects[id] == null
            || GameState.effects[id].isAnimDone();
    }

    /** A held unit or water piece is being dragged over the map (HUD buttons take no touch). */
    static boolean isPlacing()
    {
        return (GameState.activeUnit != null || GameState.pendingTile != null) && Platform.isDragging();
    }

    /** Opens build popup id, or closes it with -1. */
    static void setPopup(int id)
    {
        GameState.setState(id, false);
    }

    /** Per frame: the sliding HUD slots move on. */
    static void updateProduction()
    {
        updateMovingSprites();
    }

    /**
     * Per frame on the map: walkers (kind 4), which the shared unit update leaves out, walk on,
     * and the flyover (kind 5) answers a press on it. A tap it answers is its own: the map takes
     * no part of it (canAutoPlay) until the next press.
     */
    static void updateQueue()
    {
        // Walkers and the flyover run only in state 6.
        if (GameState.state != 6)
        {
            return;
        }
        // A new press gives taps back to the map.
        if (Platform.isPointerPressed())
        {
            GameState.allowAutoPlay = true;
        }
        for (int i = 0; i < GameState.units.size(); i++)
        {
            BattleUnit walker = (BattleUnit) GameState.units.elementAt(i);
            if (walker.kind == 4)
            {
                walker.update(GameState.frameDelta);
            }
            else if (walker.kind == 5)
            {
                // onTap is offered on every frame. While the flyover is in view, the map takes no
                // part in the tap.
                walker.onTap();
                if (walker.isInView())
                {
                    GameState.allowAutoPlay = false;
                }
            }
        }
    }

    /** Per frame outside battles (which tick it themselves): the play time is recorded. */
    static void updateResources()
    {
        if (GameState.state != 10)
        {
            tickTimer();
        }
    }

    /** Per frame: the animated effects play on. */
    static void updateEffects()
    {
        GameState.tickEffects(GameState.frameDelta);
    }

    /** A tile position packed as x << 8 | y into out[0], out[1]. */
    static void decodePosition(int packed, int[] out)
    {
        // Example: 0x0A05 gives 10 and 5. Only the low 16 bits of packed are used.
        out[0] = (packed >> 8) & 0xFF;
        out[1] = packed & 0xFF;
    }

    /** The plot (kind 6) unit on the plot of a tile. */
    static BattleUnit getUnitAt(Tile tile)
    {
        return findUnitOn(tile);
    }

    /** Ground (terrain 1) with nothing on it, given GameHelper.getTileType and getTileData. */
    static boolean isFreeTile(int terrain, int occupied)
    {
        return terrain == 1 && occupied == 0;
    }

    /** Shows command marker slot at x, y (the top centre of a unit). */
    static void showMarker(int slot, int x, int y)
    {
        MenuController.setUnitSlot(slot, x, y, 1);
    }

    /** Removes an effect started with GameState.createEffect. */
    static void hideEffect(int id)
    {
        GameState.removeEffect(id);
    }

    /** Turns an effect of GameState.createEffect to animation dir (loops -1 = for ever). */
    static void setEffectDirection(int id, int dir, int loops)
    {
        // Out-of-range ids and empty slots are ignored.
        if (id >= 0 && id < GameState.effectSprites.length && GameState.effectSprites[id] != null)
        {
            GameState.effectSprites[id].setAnimFrame(dir, loops, false);
        }
    }

    /**
     * Moves an effect sprite created with GameState.createEffect; out-of-range ids and empty slots
     * are ignored.
     */
    static void setEffectPosition(int id, int x, int y)
    {
        if (id >= 0 && id < GameState.effectSprites.length && GameState.effectSprites[id] != null)
        {
            GameState.effectSprites[id].setPosition(x, y);
        }
    }
}
