/*
 * Draws the battle map and the GUI scenes over it, and keeps the open/close state of those scenes,
 * all through static fields of GameState. renderFrame paints a frame in a fixed back-to-front
 * order: the ground pass, the selection marker, the depth-sorted units, layered units by state,
 * command units, unit markers, the top layered units, overlays and the HUD. Several passes redraw
 * any map unit that overlaps an item inside a clip equal to the intersection of both bounds, so
 * that unit ends up on top; each such redraw sits between SceneController.saveClipState and
 * pushClip. Each scene has one int entry whose low 16 bits hold a state (3 opening, 4 open, 7
 * closing, 0 or 8 closed) and whose high 16 bits hold flags; setElementState writes entries and
 * update advances them once per frame. Build popups are opened by openPopup, take keys in
 * handlePopupInput and are placed each frame by updatePopup.
 */
import javax.microedition.lcdui.Graphics;

public class SceneHelper
{
    /**
     * Marks the popup named by GameState.popupId as shown and not closing, then selects its
     * default element through selectElement, which also highlights it and sets the hover pair.
     * Returns at once when no popup is set (-1); popup ids without a case keep whatever selection
     * was already there.
     */
    public static void openPopup()
    {
        if (GameState.popupId == -1)
        {
            return;
        }
        // Clearing popupClosing first keeps updatePopup from closing the popup on its next call.
        GameState.popupClosing = false;
        GameState.popupShown = true;

        // Each popup opens with its default element selected
        switch (GameState.popupId)
        {
        // These defaults are the same elements handlePopupInput falls back to when the selection
        // lies outside a popup's set: 7 for popups 5 and 7, 4 for 6, 9 and 11, and 3 for 8.
        case 5:
            selectElement(GameState.popupId, 7);
            break;
        case 6:
            selectElement(GameState.popupId, 4);
            break;
        case 7:
            selectElement(GameState.popupId, 7);
            break;
        case 8:
            selectElement(GameState.popupId, 3);
            break;
        case 9:
            selectElement(GameState.popupId, 4);
            break;
        case 11:
            selectElement(GameState.popupId, 4);
            break;
        default:
            break;
        }
    }

    /**
     * Forwards to GameState.drawLayer with its third argument fixed to false.
     */
    static void drawLayer(Graphics g, boolean useRaster)
    {
        GameState.drawLayer(g, useRaster, false);
    }


    /**
     * Draws each command unit clipped to the panel and, for every drawn one, redraws on top of it
     * any map unit whose sprite rectangle overlaps it, clipped to the overlap. For the selected
     * command it also moves the command marker to the unit's top centre, or drops the selection
     * when that unit is hidden. px and py stay in screen units while pw and ph are converted to
     * world units.
     */
    static void drawCommandPanel(Graphics g, int px, int py, int pw, int ph)
    {
        int sw = MenuController.toWorldUnits(pw);
        int sh = MenuController.toWorldUnits(ph);
        // 20 is the height of the HUD band at the top of the screen; setClipRegion starts the map
        // clip at y 20 too, so the usable height is that much smaller.
        sh -= 20;

        for (int i = 0; i < GameState.commandUnits.size(); i++)
        {
            BattleUnit u = (BattleUnit) GameState.commandUnits.elementAt(i);

            if (i == GameState.selectedCommand)
            {
                if (!u.isVisible())
                {
                    // clearSelection sets selectedCommand to -1, so no later index matches it
                    // during this loop.
                    clearSelection();
                }
                else
                {
                    u.getBounds(GameState.tempRect);
                    // The marker goes to the horizontal centre and the top edge of the bounds:
                    // bounds {40, 100, 24, 30} put it at (52, 100).
                    BuildController.showMarker(GameState.commandMarker,
                                       GameState.tempRect[0] + GameState.tempRect[2] / 2,
                                       GameState.tempRect[1]);
                }
            }

            if (u.isVisible() && u.drawClipped(g, px, py, sw, sh))
            {
                // getBounds yields x, y, width, height; adding x to the width and y to the height
                // turns the rectangle into corners x0, y0, x1, y1, the form fillBounds gives with
                // rectOnly, so the two can be tested with Platform.intersects: {10, 20, 30, 40}
                // becomes {10, 20, 40, 60}.
                u.getBounds(GameState.tempRect);
                GameState.tempRect[2] += GameState.tempRect[0];
                GameState.tempRect[3] += GameState.tempRect[1];

                for (int j = 0; j < GameState.units.size(); j++)
                {
                    BattleUnit u1 = (BattleUnit) GameState.units.elementAt(j);

                    // A unit whose current sprite frame has no rectangle makes fillBounds return
                    // false and is skipped.
                    if (fillBounds(u1, SceneEngine.unitBounds, true, false) && Platform.intersects(GameState.tempRect,
                            SceneEngine.unitBounds))
                    {
                        // The clip is saved here and restored by pushClip after the draw, so each
                        // overlap redraw leaves the frame's clip as it found it.
                        SceneController.saveClipState();

                        // The overlap box is moved to screen units relative to the camera; when
                        // its top is above y 20 it is cut to start at 20 so the redraw never
                        // paints into the HUD band: y0 12 and h 30 become y0 20 and h 22.
                        int y0 = MenuController.toScreenUnits(GameState.tempRect[1] - GameState.cameraY);
                        int h = MenuController.toScreenUnits(GameState.tempRect[3] - GameState.tempRect[1]);
                        if (y0 < 20)
                        {
                            h -= 20 - y0;
                            y0 = 20;
                        }
                        // setClip to the item's box followed by clipRect with the other unit's box
                        // leaves a clip equal to the intersection of the two.
                        Platform.setClip(
                            MenuController.toScreenUnits(GameState.tempRect[0] - GameState.cameraX), y0,
                            MenuController.toScreenUnits(GameState.tempRect[2] - GameState.tempRect[0]), h);
                        Platform.clipRect(MenuController.toScreenUnits(SceneEngine.unitBounds[0] - GameState.cameraX),
                                        MenuController.toScreenUnits(SceneEngine.unitBounds[1] - GameState.cameraY),
                                        MenuController.toScreenUnits(SceneEngine.unitBounds[2] -
                                               SceneEngine.unitBounds[0]),
                                        MenuController.toScreenUnits(SceneEngine.unitBounds[3] -
                                               SceneEngine.unitBounds[1]));

                        // GameState.drawingUnit names the unit only for the length of the draw
                        // call and is set back to null right after.
                        GameState.drawingUnit = u1;
                        u1.drawOver(g, true);
                        GameState.drawingUnit = null;

                        SceneController.pushClip();
                    }
                }
            }
        }
    }


    /**
     * Compares depth keys of two units: col times twice the tile height, less an offset for units
     * more than one cell tall, namely half the vertical size (rounded down) times that step plus
     * one more tile height when the size is even. Returns true when u0's key is strictly larger.
     * With tileHeight 8 (step 16), u0 at col 10 of size 3 gets 160 - 16 = 144 and u1 at col 9 of
     * size 1 gets 144, so the result is false. drawRowElements uses it to redraw only neighbours
     * with the larger key over a layered unit.
     */
    static boolean canPrecede(BattleUnit u0, BattleUnit u1)
    {
        int vstep = GameState.tileHeight << 1;
        int v0 = u0.getSize(1);
        int v1 = u1.getSize(1);
        int a = u0.col * vstep;
        if (v0 > 1)
        {
            int vd2 = v0 >> 1;
            a -= (vd2 * vstep + (v0 % 2 == 0 ? GameState.tileHeight : 0));
        }
        int b = u1.col * vstep;
        if (v1 > 1)
        {
            int vd2 = v1 >> 1;
            b -= (vd2 * vstep + (v1 % 2 == 0 ? GameState.tileHeight : 0));
        }

        return a > b;
    }


    /**
     * Draws the layered units whose state equals the given one, then for each drawn unit redraws
     * over it every other unit that overlaps it and has a larger depth key by canPrecede, clipped
     * to the overlap. renderFrame calls it for states 23, 22 and 21 at different points of the
     * frame, which sets where each group falls in the paint order.
     */
    static void drawRowElements(Graphics g, int px, int py, int pw, int ph, int state)
    {
        int sw = MenuController.toWorldUnits(pw);
        int sh = MenuController.toWorldUnits(ph);
        sh -= 20;


        for (int i = 0; i < GameState.units.size(); i++)
        {
            BattleUnit u = (BattleUnit) GameState.units.elementAt(i);

            if (u.isLayered() && u.state == state)
            {
                // A state-22 unit picks its frame from flag 1 of its tile before it is drawn: 16
                // when set, 0 otherwise; clearHighlights clears that flag on every tile. The tile
                // table is indexed here as [col][row].
                if (u.state == 22)
                {
                    if (GameState.tiles[u.col][u.row].hasFlag(1))
                    {
                        u.frame = 16;
                    }
                    else
                    {
                        u.frame = 0;
                    }
                }

                if (u.drawClipped(g, px, py, sw, sh))
                {
                    u.getBounds(GameState.tempRect);
                    GameState.tempRect[2] += GameState.tempRect[0];
                    GameState.tempRect[3] += GameState.tempRect[1];

                    for (int j = 0; j < GameState.units.size(); j++)
                    {
                        // A unit is never redrawn over itself.
                        if (i == j)
                        {
                            continue;
                        }

                        BattleUnit u1 = (BattleUnit) GameState.units.elementAt(j);

                        // canPrecede(u1, u) keeps only neighbours whose depth key is larger than
                        // the drawn unit's, so units with a smaller key stay underneath it.
                        if (fillBounds(u1, SceneEngine.unitBounds, true, false) && Platform.intersects(GameState.tempRect,
                                SceneEngine.unitBounds) && canPrecede(u1, u))
                        {
                            SceneController.saveClipState();

                            int y0 = MenuController.toScreenUnits(GameState.tempRect[1] - GameState.cameraY);
                            int h = MenuController.toScreenUnits(GameState.tempRect[3] - GameState.tempRect[1]);
                            if (y0 < 20)
                            {
                                h -= 20 - y0;
                                y0 = 20;
                            }
                            Platform.setClip(MenuController.toScreenUnits(GameState.tempRect[0] - GameState.cameraX),
                                             y0,
                                             MenuController.toScreenUnits(GameState.tempRect[2] -
                                                    GameState.tempRect[0]), h);
                            Platform.clipRect(MenuController.toScreenUnits(SceneEngine.unitBounds[0] -
                                            GameState.cameraX),
                                            MenuController.toScreenUnits(SceneEngine.unitBounds[1] -
                                                   GameState.cameraY),
                                            MenuController.toScreenUnits(SceneEngine.unitBounds[2] -
                                                   SceneEngine.unitBounds[0]),
                                            MenuController.toScreenUnits(SceneEngine.unitBounds[3] -
                                                   SceneEngine.unitBounds[1]));

                            u1.drawOver(g, true);

                            SceneController.pushClip();
                        }
                    }
                }
            }
        }

    }


    /**
     * Returns false until initCounters has created the state table; otherwise passes
     * GameState.checkElement whether the entry's high half (its flags) equals 2, the value
     * markElementDone sets on a scene with no flags. The isVisible, isScreenOpen, hide and drawAll
     * methods below all use this as their test for a shown scene.
     */
    static boolean isElementDone(int itemId)
    {
        if (GameState.elementStates == null)
        {
            return false;
        }

        return GameState.checkElement(itemId, getStateHigh(itemId) == 2);
    }

    /**
     * Requires initCounters to have run. Each entry is set to state 8; setElementState keeps the
     * flag half and, for state 8, releases that scene's slots through SceneEngine.releaseSlots.
     */
    public static void resetAllStates()
    {
        for (int i = 0; i < GameState.elementStates.length; i++)
        {
            setElementState(i, 8);
        }
    }

    /**
     * True while an element is held through updateHover (hoverActive) or a back request from
     * handlePopupInput is pending; isBlocking adds open popups to this.
     */
    static final boolean isBusy()
    {
        return GameState.hoverActive || GameState.cancelRequested;
    }

    /**
     * Copies rectangle 0 of the unit's current sprite frame into rect and moves it by the unit's
     * position, first passing the position through viewToWorldX/Y when offsetRelative is set. With
     * rectOnly the result is corners x0, y0, x1, y1; without it only the origin moves and the rect
     * keeps whatever the sprite's getRect put in slots 2 and 3. Returns false and leaves rect as
     * it was when the frame has no rectangles. Example with rectOnly: frame rect {-8, -20, 16, 20}
     * at position (100, 200) gives {92, 180, 108, 200}.
     */
    public static boolean fillBounds(BattleUnit u, int[] rect, boolean rectOnly,
                                      boolean offsetRelative)
    {
        if (GameState.sprites[u.spriteId].getRectCount(u.frame) > 0)
        {
            GameState.sprites[u.spriteId].getRect(u.frame, 0, rect, 0);

            int xoff, yoff;
            if (offsetRelative)
            {
                xoff = GameHelper.viewToWorldX(u.posX);
                yoff = GameHelper.viewToWorldY(u.posY);
            }
            else
            {
                xoff = u.posX;
                yoff = u.posY;
            }

            if (rectOnly)
            {
                // The far corner must be built before rect[0] and rect[1] are moved, since it adds
                // the frame's own x and y offsets as they were read.
                rect[2] += xoff;
                rect[2] += rect[0];
                rect[3] += yoff;
                rect[3] += rect[1];
            }
            rect[0] += xoff;
            rect[1] += yoff;

            return true;
        }
        return false;
    }


    /**
     * Walks a table of packed longs, rewardTimers when map is true and linkedTiles otherwise,
     * skipping entries equal to -1. Each entry packs a cell column and row, a sprite id and a
     * frame; cells outside the camera's margin are skipped before any sprite lookup. The frame's
     * bounds are taken at the cell's position and the marker is drawn only when they overlap the
     * rectangle px, py, pw, ph.
     */
    public static final void drawMarkers(Graphics g, int px, int py, int pw, int ph,
                                          boolean map)
    {
        long[] maps = map ? GameState.rewardTimers : GameState.linkedTiles;
        long marker;
        int col, row, mid, lo;
        int tx, ty;

        for (int i = 0; i < maps.length; i++)
        {
            if ((marker = maps[i]) != -1)
            {
                // The word getters read the fields of entry i: top word the column, high word the
                // row, mid word the sprite id, low word the frame.
                col = SceneController.getTopWord(maps, i);
                row = SceneController.getHighWord(maps, i);

                if (!isCellVisible(col, row))
                {
                    continue;
                }

                mid = SceneController.getMidWord(maps, i);
                lo = SceneController.getLowWord(maps, i);
                // With g set the marker goes to the cell's screen position from gridToScreen; with
                // g null it goes to the cached layer and uses the pixel position from
                // gridToPixelX/Y.
                if (g != null)
                {
                    GameHelper.gridToScreen(col, row, GameState.tempRect);
                    tx = GameState.tempRect[0];
                    ty = GameState.tempRect[1];
                }
                else
                {
                    tx = GameHelper.gridToPixelX(col, row);
                    ty = GameHelper.gridToPixelY(col, row);
                }

                // A failing bounds lookup is logged with the sprite id and the loop goes on with
                // whatever unitBounds then holds.
                try
                {
                    GameState.sprites[mid].getBounds(SceneEngine.unitBounds, lo, tx, ty, 0);
                }
                catch (Exception e)
                {
                    Platform.log(mid + "");
                }

                // An x0 of Integer.MAX_VALUE is taken as no bounds, and the marker is not drawn.
                if (SceneEngine.unitBounds[0] == Integer.MAX_VALUE)
                {
                    continue;
                }


                // Both rectangles are given as corners; the view rectangle runs from (px, py) to
                // (px + pw, py + ph).
                if (Platform.rectsOverlap(SceneEngine.unitBounds[0], SceneEngine.unitBounds[1], SceneEngine.unitBounds[2],
                                    SceneEngine.unitBounds[3], px, py, px + pw, py + ph))
                {
                    drawElement(g, mid, lo, tx, ty, 0);
                }
            }
        }
    }


    /**
     * Re-sorts the unit list by depth when dirty flag 3 is set, then draws every unit that is not
     * layered plus layered units in state 22, in list order so units with larger depth keys come
     * later. On the screen pass it then draws the cursor unit with the selection and the hover
     * tile.
     */
    static final void drawObjects(Graphics g)
    {
        if (MenuController.isDirty(3))
        {
            // The flag is cleared before sorting, so one sort serves until something sets flag 3
            // again.
            MenuController.clearDirty(3);
            sortElements(GameState.units);
        }

        BattleUnit u;

        for (int i = 0; i < GameState.units.size(); i++)
        {
            u = (BattleUnit) GameState.units.elementAt(i);

            if (u.isLayered() && u.state != 22)
            {
                continue;
            }

            GameState.drawingUnit = u;
            // && binds tighter than ||, so a unit is drawn when it is neither covered nor behind,
            // or when ShopMenu.isSpecialItem accepts it whatever its cover.
            if (!SceneController.isCovered(u) && !SceneController.isBehind(u) || ShopMenu.isSpecialItem(u))
            {
                u.draw(g);
            }
            else if (g == null)
            {
                // With g null (the cached layer pass) covered and behind units are drawn too.
                u.draw(g);
            }
            GameState.drawingUnit = null;
        }

        if (g != null)
        {
            if (GameState.cursorUnit != null)
            {
                GameState.cursorUnit.drawOver(g, true);
                GameActions.paintSelection(g);
            }

            if (GameState.hoverTile != null)
            {
                // gridToScreen gets the tile's row first and column second, the same argument
                // order drawSelection and updatePopup use.
                GameHelper.gridToScreen(GameState.hoverTile.getRow(), GameState.hoverTile.getCol(), GameState.tempRect);
                int xhp = GameState.tempRect[0];
                int yhp = GameState.tempRect[1];
                GameState.hoverTile.draw(g, xhp, yhp);
                GameActions.updateTileHighlights();
            }
        }
    }


    /**
     * For each unit of kind 2 draws its effects and, while messageMode is 0 to 3, draws marker
     * scene 15 at its top marker (elements 0 and 1 visible) and at its bottom marker (both
     * hidden). In other message modes only the effects are drawn.
     */
    public static final void drawAllElements(Graphics g)
    {
        for (int i = 0; i < GameState.units.size(); i++)
        {
            BattleUnit u = (BattleUnit) GameState.units.elementAt(i);

            if (u.kind != 2)
            {
                continue;
            }

            u.drawEffects(g);

            switch (GameState.messageMode)
            {
            case 0:
            case 1:
            case 2:
            case 3:
                if (u.hasTopMarker())
                {
                    u.getBounds(GameState.tempRect);
                    // x is the left edge of the unit's cell, row times the tile width plus half a
                    // tile on odd columns, passed through viewToWorldX: tileWidth 32, row 3, col 5
                    // gives 96 + 16 = 112.
                    int xp = GameHelper.viewToWorldX(u.row *
                        GameState.tileWidth +
                        u.col % 2 * GameState.tileWidth / 2);
                    // deltaY is the cell's y less the height slot of the unit's bounds; below 11
                    // tile heights it is raised to exactly 11 tile heights. With tileHeight 8, col
                    // 12 and height 40: 96 - 40 = 56, which is under 88 and becomes 88.
                    int deltaY = u.col * GameState.tileHeight - GameState.tempRect[3];
                    if (deltaY < 11 * GameState.tileHeight)
                    {
                        deltaY += 11 * GameState.
                            tileHeight - deltaY;
                    }
                    int yp = GameHelper.viewToWorldY(deltaY);
                    int id = 15;
                    // Scene 15 is reused for every marker; setSize is given the marker point just
                    // before each drawScene, so each draw uses the values set here.
                    SceneEngine.setSize(id, xp, yp);
                    SceneEngine.setElementVisible(id, 1, true);
                    SceneEngine.setElementVisible(id, 0, true);

                    SceneEngine.drawScene(g, id, 0, 0);
                }

                if (u.hasBottomMarker())
                {
                    u.getMarkerBounds(GameState.tempRect);
                    // The bottom marker sits at the horizontal centre of the marker bounds and one
                    // bounds height above their y; the point is converted with toWorldUnits,
                    // unlike the top marker's viewToWorld conversion.
                    int xp = GameState.tempRect[0] + GameState.tempRect[2] / 2;
                    int yp = GameState.tempRect[1] - GameState.tempRect[3];
                    int id = 15;
                    xp = MenuController.toWorldUnits(xp);
                    yp = MenuController.toWorldUnits(yp);
                    SceneEngine.setSize(id, xp, yp);
                    SceneEngine.setElementVisible(id, 1, false);
                    SceneEngine.setElementVisible(id, 0, false);

                    SceneEngine.drawScene(g, id, 0, 0);
                }

                break;

            default:
                break;
            }
        }
    }

    /**
     * Packs the pointer's offset from the press point plus the anchor into GameState.direction:
     * the high byte is 1 when the pointer is past it in x, 2 when short of it, 0 when level; the
     * low byte does the same in y. Example: pointer 10 right of and 5 above that point gives h 1,
     * v 2, so direction 0x0102 = 258.
     */
    static void updateDirection()
    {
        int h = 0;
        int v = 0;
        if (Platform.pointerX < Platform.pressX + GameState.anchorX)
        {
            h = 2;
        }
        if (Platform.pointerX > Platform.pressX + GameState.anchorX)
        {
            h = 1;
        }
        if (Platform.pointerY < Platform.pressY + GameState.anchorY)
        {
            v = 2;
        }
        if (Platform.pointerY > Platform.pressY + GameState.anchorY)
        {
            v = 1;
        }

        GameState.direction = (h << 8) | v;
    }

    /**
     * Only popup 9 with a selected tile draws anything: frame 2 of sprite 69 at the tile's screen
     * spot, after which that frame's bounds are centred on the spot and moved into world
     * coordinates. Every map unit overlapping that box is then redrawn over it inside the
     * intersection clip, as drawCommandPanel does for command units.
     */
    public static void drawSelection(Graphics g)
    {
        if (GameState.popupId == -1)
        {
            return;
        }

      switch(GameState.popupId) {
      default:
      break;

          case 9:
            if (GameState.selectedTile != null)
            {
                GameHelper.gridToScreen(GameState.selectedTile.getRow(), GameState.selectedTile.getCol(), SceneEngine.selectBounds);
                int x = SceneEngine.selectBounds[0];
                int y = SceneEngine.selectBounds[1];
                drawElement(g, 69, 2, x, y, 0);
                // getFrameBounds refills selectBounds as corners of frame 2 placed at (x, y),
                // replacing the screen position gridToScreen wrote there.
                GameState.sprites[69].getFrameBounds(SceneEngine.selectBounds, 2, x, y, 0);

                // The box is recentred on the spot and moved to world coordinates by adding the
                // camera: x 100, camera x 40 and width 30 give x0 125 and x1 155.
                int hw = SceneEngine.selectBounds[2] - SceneEngine.selectBounds[0];
                int hh = SceneEngine.selectBounds[3] - SceneEngine.selectBounds[1];
                SceneEngine.selectBounds[0] = x + GameState.cameraX - hw / 2;
                SceneEngine.selectBounds[1] = y + GameState.cameraY - hh / 2;
                SceneEngine.selectBounds[2] = SceneEngine.selectBounds[0] + hw;
                SceneEngine.selectBounds[3] = SceneEngine.selectBounds[1] + hh;

                BattleUnit u;

                for (int i = 0; i < GameState.units.size(); i++)
                {
                    u = (BattleUnit) GameState.units.elementAt(i);

                    if (fillBounds(u, SceneEngine.unitBounds, true, false) &&
                        Platform.intersects(SceneEngine.selectBounds, SceneEngine.unitBounds))
                    {
                        SceneController.saveClipState();

                        // The camera is taken off again to get back to screen units for the clip,
                        // with the same cut at the HUD band as in drawCommandPanel.
                        int y0 = MenuController.toScreenUnits(SceneEngine.selectBounds[1] -
                                                GameState.cameraY);
                        int h = MenuController.toScreenUnits(SceneEngine.selectBounds[3] -
                                               SceneEngine.selectBounds[1]);
                        if (y0 < 20)
                        {
                            h -= 20 - y0;
                            y0 = 20;
                        }
                        Platform.setClip(
                            MenuController.toScreenUnits(SceneEngine.selectBounds[0] -
                                            GameState.cameraX), y0,
                            MenuController.toScreenUnits(SceneEngine.selectBounds[2] -
                                           SceneEngine.selectBounds[0]), h);
                        Platform.clipRect(MenuController.toScreenUnits(SceneEngine.unitBounds[0] -
                                                GameState.cameraX),
                                        MenuController.toScreenUnits(SceneEngine.unitBounds[1] -
                            GameState.cameraY),
                                        MenuController.toScreenUnits(SceneEngine.unitBounds[2] -
                            SceneEngine.unitBounds[0]),
                                        MenuController.toScreenUnits(SceneEngine.unitBounds[3] -
                            SceneEngine.unitBounds[1]));

                        GameState.drawingUnit = u;
                        u.drawOver(g, true);
                        GameState.drawingUnit = null;

                        SceneController.pushClip();
                    }
                }
            }
        }
    }


    /**
     * Bubble sort of the units by a depth key: col times twice the tile height, less size times
     * tile height when the vertical size is over 1, with kind 6 units counted as size 8. Larger
     * keys move toward the end and are drawn later; equal keys never swap, so their order holds.
     * With tileHeight 8, col 10 size 2 gives 160 - 16 = 144 and col 9 size 1 gives 144, so they
     * stay as they are. The offset differs from canPrecede's, which takes 24 for size 2.
     */
    static void sortElements(ObjectList units)
    {
        for (int i = units.size() - 1; i > 0; i--)
        {
            for (int j = 0; j < i; j++)
            {
                BattleUnit ia = (BattleUnit) units.elementAt(j);
                BattleUnit ib = (BattleUnit) units.elementAt(j + 1);
                int deltaRowIndex = GameState.tileHeight << 1;
                int v0 = ia.kind == 6 ? 8 : ia.getSize(1);
                int v1 = ib.kind == 6 ? 8 : ib.getSize(1);
                int a = ia.col * deltaRowIndex;
                if (v0 > 1)
                {
                    a -= (v0 * GameState.tileHeight);
                }
                int b = ib.col * deltaRowIndex;
                if (v1 > 1)
                {
                    b -= (v1 * GameState.tileHeight);
                }
                boolean changeCount = (a > b);
                if (changeCount)
                {
                    units.setElementAt(ia, j + 1);
                    units.setElementAt(ib, j);
                }
            }
        }
    }


    /**
     * Ids index the table directly and must lie below the size given to initCounters.
     */
    public static boolean isFlagSet(int id)
    {
        return GameState.flags[id];
    }

    public static void setFlag(int id, boolean state)
    {
        GameState.flags[id] = state;
    }

    /**
     * Replaces both tables with new zeroed arrays of the given size, so each scene starts in state
     * 0 with no flags and every flag false, and sets statesReady.
     */
    public static void initCounters(int size)
    {
        GameState.elementStates = new int[size];
        GameState.flags = new boolean[size];
        GameState.statesReady = true;
    }

    /**
     * Requires initCounters to have created the flag table.
     */
    public static void setAllFlags(boolean state)
    {
        for (int i = 0; i < GameState.flags.length; i++)
        {
            setFlag(i, state);
        }
    }



    /**
     * Stores a state in the low half of a scene's entry and keeps the flag half. Request 2 is
     * stored as 3 and, for scenes 89 and 90, first resets element 0's vertical position to panelY
     * and updates its range when panelRange is nonzero; request 5 is stored as 7 and sets
     * stateChanged. A stored 0 or 8 releases the scene's slots. Example: entry 0x00020004 with
     * request 5 becomes 0x00020007.
     */
    public static void setElementState(int itemId, int state)
    {
        switch (state)
        {
        case 2:
            switch (itemId)
            {
             case 89:
                 SceneEngine.setPosY(89, 0, GameState.panelY);
                 if (GameState.panelRange != 0)
                 {
                     BattleScreen.updateRange(89, 0, 9, GameState.panelRange);
                 }
                 break;

             case 90:
                 SceneEngine.setPosY(90, 0, GameState.panelY);
                 if (GameState.panelRange != 0)
                 {
                     BattleScreen.updateRange(90, 0, 9, GameState.panelRange);
                 }
                 break;

             default:
                 break;
            }
            // Only scenes 89 and 90 get the panel reset; every scene asked for state 2 is stored
            // as 3, which update later moves to 4 once SceneEngine reports it ready.
            state = 3;

            break;

        case 5:
            state = 7;
            GameState.stateChanged = true;
            break;
        }

        // The state must fit in 16 bits, otherwise the OR would carry it into the flag half.
        GameState.elementStates[itemId] = (getStateHigh(itemId) << 16) | state;

        switch (state)
        {
        case 0:
        case 8:
            SceneEngine.releaseSlots(itemId);
            break;
        }
    }

    public static int getStateHigh(int itemId)
    {
        // The flag half, as set by setFlagBits; markElementDone and isElementDone test it for 0
        // and 2.
        return (GameState.elementStates[itemId] >> 16) & 0xffff;
    }

    public static int getStateLow(int itemId)
    {
        // The state half: 0, 3, 4, 7 or 8 for scenes driven through this class.
        return GameState.elementStates[itemId] & 0xffff;
    }

    public static void setFlagBits(int itemId, int flags)
    {
        // Bits are ORed in and never removed here; setElementState keeps them when it rewrites the
        // state half.
        GameState.elementStates[itemId] |= (flags << 16);
    }

    /**
     * Returns the lowest index for which checkElement accepts the given flag test and SceneEngine
     * reports the scene ready, or -1 when none does.
     */
    public static int findFlaggedIndex(boolean state)
    {
        for (int i = 0; i < GameState.elementStates.length; i++)
        {
            if (GameState.checkElement(i, state))
            {
                if (SceneEngine.isElementReady(i))
                {
                    return i;
                }
            }
        }
        return -1;
    }



    /**
     * With g null the frame goes into SpriteEngine's target 0, the cached layer, 20 units higher
     * than asked, the height of the HUD band: y 120 lands at 100 there. With g set it is drawn
     * straight to the screen at (x, y).
     */
    public static void drawElement(Graphics g, int spriteId, int frameId, int x, int y, int mode)
    {
        if (g == null)
        {
            SpriteEngine.drawSprite(0, GameState.sprites[spriteId], frameId, x, y - 20,
                                mode, false);
            return;
        }

        GameState.sprites[spriteId].drawFrame(g, frameId, x, y, mode);
    }

    /**
     * Panels open through GameState.openScene with 4 as its second argument, the value this class
     * uses as the open state.
     */
    public static void openPanel(int id)
    {
        GameState.openScene(id, 4);
    }

    /**
     * Each entry of rect is four shorts x, y, w, h, so entry index sits at index times 4: index 2
     * reads rect[8] to rect[11]. The four helpers below differ only in the kind passed to
     * Platform.checkTouch: 3 here, 1 for isTouchDown, 2 for isTouchUp and 4 for isTouchInside.
     */
    public static final boolean isTouchMoved(short[] rect, int index)
    {
        int offset = index << 2;
        return Platform.checkTouch(3, rect[offset], rect[offset + 1], rect[offset + 2], rect[offset + 3]);
    }

    public static final boolean isTouchDown(short[] rect, int index)
    {
        int offset = index << 2;
        return Platform.checkTouch(1, rect[offset], rect[offset + 1], rect[offset + 2], rect[offset + 3]);
    }

    public static final boolean isTouchUp(short[] rect, int index)
    {
        int offset = index << 2;
        return Platform.checkTouch(2, rect[offset], rect[offset + 1], rect[offset + 2], rect[offset + 3]);
    }

    public static final boolean isTouchInside(short[] rect, int index)
    {
        int offset = index << 2;
        return Platform.checkTouch(4, rect[offset], rect[offset + 1], rect[offset + 2], rect[offset + 3]);
    }

    /**
     * Mode 0 slides the side items out when they are shown, shows element 4 of scene 80 only in
     * game state 6 and opens scene 80 with 2. Mode 1 shows scene 80, measures the slide distance
     * on first use and slides the items back in when hidden. Mode 6 shows scenes 27 and 80, opens
     * 29 or 30 by layout and returns early. Every other mode, 0 and 1 included, ends by bringing
     * up the top bar: HUD panel 8 when layerRender is set, else panel 27 or 28 by layout.
     */
    public static void setMenuMode(int mode)
    {
        switch (mode)
        {
        case 0:
            GameState.menuMode = 0;
            if (GameState.itemsShown)
            {
                // slideItems flips itemsShown and itemsHidden, so each branch runs only when the
                // items are on the other side; two slides the same way in a row would double the
                // shift.
                slideItems(true);
            }
            if (GameState.state != 6)
            {
                SceneEngine.setElementVisible(80, 4, false);
            }
            else
            {
                SceneEngine.setElementVisible(80, 4, true);
            }
            GameState.openScene(80, 2);
            break;

        case 1:
            GameState.menuMode = 1;
            showScreen(80);
            // The slide distance is measured once from the layout records
            if (GameState.isPrimaryLayout())
            {
                if (GameState.slideOffset == -1)
                {
                    SceneEngine.seekRecord(27, 25);
                    int startX = SceneEngine.recX;
                    SceneEngine.seekRecord(27, 20);
                    // slideOffset is the x of one layout element less another's: element 25 at x
                    // 200 and element 20 at x 260 give 60. -1 means not measured yet.
                    GameState.slideOffset = SceneEngine.recX - startX;
                }
            }
            else if (GameState.slideOffset == -1)
            {
                SceneEngine.seekRecord(28, 22);
                int startX = SceneEngine.recX;
                SceneEngine.seekRecord(28, 18);
                GameState.slideOffset = SceneEngine.recX - startX;
            }
            if (GameState.itemsHidden)
            {
                slideItems(false);
            }
            break;

        case 6:
            GameState.menuMode = 6;
            showScreen(27);
            showScreen(80);
            if (GameState.isPrimaryLayout())
            {
                GameState.openScene(29, 2);
            }
            else
            {
                GameState.openScene(30, 2);
            }
            return;

        default:
            break;
        }

        if (GameState.layerRender)
        {
            HudOverlay.showPanel(8);
        }
        else if (GameState.isPrimaryLayout())
        {
            openPanel(27);
        }
        else
        {
            openPanel(28);
        }
    }

    /**
     * Converts the view size to world units, takes the 20-unit HUD band off the height and draws
     * the tiles before the markers, so markers sit over the ground.
     */
    public static final void drawMap(Graphics g, int px, int py, int pw, int ph, boolean map)
    {
        int sw = MenuController.toWorldUnits(pw);
        int sh = MenuController.toWorldUnits(ph);
        sh -= 20;
        drawTiles(g, GameState.tiles, px, py, sw, sh, map);
        drawMarkers(g, px, py, sw, sh, map);
    }

    public static final void highlightElement(int scene, int element)
    {
        SceneEngine.setHighlight(scene, element, true);
    }

    /**
     * Passes false as formatTime's second argument; updatePopup's popup 6 timer passes true.
     */
    static String formatDuration(int seconds)
    {
        return GameState.formatTime(seconds, false);
    }

    /**
     * Pads a single character with a leading zero: 7 gives "07" and 12 stays "12". -5 has two
     * characters and stays "-5"; three or more digits pass unchanged.
     */
    static String padTwoDigits(int value)
    {
        String s = "" + value;
        if (s.length() == 1)
        {
            s = "0" + s;
        }
        return s;
    }

    /**
     * Writes entry layout x, y, w, h at offset; each value is cast to short, so values outside
     * -32768 to 32767 wrap.
     */
    public static final void setRect(short[] rect, int offset, int x, int y, int w, int h)
    {
        rect[offset] = (short) x;
        rect[offset + 1] = (short) y;
        rect[offset + 2] = (short) w;
        rect[offset + 3] = (short) h;
    }

    /**
     * Scans the scene's elements from last to first and stops at the first one that handles a
     * press or release, so a higher index wins over a lower one. Only records that are enabled,
     * active and visible take part. A touch down, touch move or held key bound to the record
     * selects that element and holds the hover. A touch up, leaving the element or releasing its
     * key while it is hovered drops the hover, except for the listed scenes.
     */
    public static final void updateHover(int scene)
    {
        for (int element = SceneEngine.getElementCount(scene) - 1; element >= 0; element--)
        {
            // A failing seek is logged with the scene and element, its stack trace printed and the
            // platform state dumped, and the scan goes on with whatever record is current.
            try
            {
                SceneEngine.seekRecord(scene, element);
            }
            catch (Exception ex)
            {
                Platform.log("scene = " + scene + " element = " + element);
                ex.printStackTrace();
                Platform.dumpState();
            }

            if (SceneEngine.recEnabled && SceneEngine.recActive && SceneEngine.recVisible)
            {
                getElementBounds(scene, element, GameState.elementBounds, 0, 0);

                if (isTouchDown(GameState.elementBounds, 0) || isTouchMoved(GameState.elementBounds, 0)
                        || SceneEngine.recKey != -1 && Platform.isKeyHeld(SceneEngine.recKey))
                {
                    // A press is ignored when that element is already hovered, while placing, when
                    // scene 101 is shown, and while any script runs, except script 83 and script
                    // 85 at steps 2, 4 or 5.
                    if (GameState.hoverScene == scene && GameState.hoverElement == element || GameState.isScriptRunning()
                            && (!GameState.isScriptRunning() || GameState.scriptId != 85
                                || GameState.scriptStep != 4 && GameState.scriptStep != 5 && GameState.scriptStep != 2)
                            && (!GameState.isScriptRunning() || GameState.scriptId != 83)
                            || BuildController.isPlacing() || isElementDone(101))
                    {
                        return;
                    }
                    // The old highlight is cleared before the new selection, since selectElement
                    // only sets.
                    clearHighlight(GameState.hoverScene, GameState.hoverElement);
                    selectElement(scene, element);
                    GameState.hoverActive = true;
                    GameState.popupShown = true;
                    GameState.hoverPressed = true;
                    return;
                }

                if (GameState.hoverScene == scene && GameState.hoverElement == element
                        && (isTouchUp(GameState.elementBounds, 0) || !isTouchInside(GameState.elementBounds, 0)
                            || SceneEngine.recKey != -1 && Platform.isKeyReleased(SceneEngine.recKey)))
                {
                    // The release time is stamped on every release of the hovered element, even
                    // when the hover is kept below.
                    GameState.lastReleaseTime = System.currentTimeMillis();
                    int sel = GameState.selectedScene;
                    // For the listed selected scenes the hover stays after a touch release or
                    // pointer exit; a key release after a press clears it in every case.
                    if (sel != 2 && sel != 76 && sel != 58 && sel != 41 && sel != 105 && sel != 102 && sel != 103
                            && sel != 104 && sel != 112 && sel != 106 && sel != 42 && sel != 113 && sel != 45
                            && sel != 20 && sel != 101 && sel != 72 && sel != 46 && sel != 38 && sel != 61
                            && sel != 53 && sel != 83 && sel != 84 && sel != 86 && sel != 35 && sel != 85
                            || SceneEngine.recKey != -1 && Platform.isKeyReleased(SceneEngine.recKey)
                               && GameState.hoverPressed)
                    {
                        clearHighlight(GameState.selectedScene, GameState.selectedElement);
                        GameState.popupShown = false;
                        GameState.hoverScene = -1;
                        GameState.hoverElement = -1;
                        return;
                    }
                }
            }
        }
    }

    /**
     * -1 in either id means nothing is highlighted, so nothing is cleared.
     */
    public static final void clearHighlight(int scene, int element)
    {
        if (scene != -1 && element != -1)
        {
            SceneEngine.setHighlight(scene, element, false);
        }
    }

    /**
     * Takes the cell range under the view rectangle widened by 200 / scale cells on each side and
     * clamped to the map, and draws each tile present whose type is not 18 in the pass that
     * matches its flag 0, map true being the flagged pass. A tile is drawn only when its drawn
     * position passes GameHelper.isOnScreen. Example with tileWidth 32 and scale 4: px 0 and
     * camera x 640 give 20 - 50, clamped to column 0.
     */
    public static final void drawTiles(Graphics g, Tile[][] tiles, int px, int py, int pw, int ph, boolean map)
    {
        // drawn to the screen (g set), the rectangle is a screen one: the cells under it lie a
        // camera away
        int ox = g != null ? GameState.cameraX : 0;
        int oy = g != null ? GameState.cameraY : 0;
        int c0 = (px + ox) / GameState.tileWidth - 200 / GameState.scale;
        int r0 = (py + oy + 20 - 20) / GameState.tileHeight - 200 / GameState.scale;
        int c1 = (px + ox + pw) / GameState.tileWidth + 200 / GameState.scale;
        int r1 = (py + oy + ph + 20) / GameState.tileHeight + 200 / GameState.scale;
        if (c0 < 0)
        {
            c0 = 0;
        }
        if (r0 < 0)
        {
            r0 = 0;
        }
        if (c1 > GameState.mapWidth)
        {
            c1 = GameState.mapWidth;
        }
        if (r1 > GameState.mapHeight)
        {
            r1 = GameState.mapHeight;
        }

        for (int r = r0; r < r1; r++)
        {
            for (int c = c0; c < c1; c++)
            {
                // The table is indexed [r][c] here, rows up to mapHeight and columns up to
                // mapWidth.
                Tile t = tiles[r][c];
                if (t != null && t.getType() != 18)
                {
                    boolean flagged = t.hasFlag(0);
                    // Flagged tiles belong to the foreground pass and are never drawn off-screen
                    if (map == flagged && (g != null || !flagged))
                    {
                        int tx;
                        int ty;
                        if (g != null)
                        {
                            GameHelper.gridToScreen(r, c, GameState.tempRect);
                            tx = GameState.tempRect[0];
                            ty = GameState.tempRect[1];
                        }
                        else
                        {
                            tx = GameHelper.gridToPixelX(r, c);
                            ty = GameHelper.gridToPixelY(r, c);
                        }
                        if (GameHelper.isOnScreen(tx, ty, px, py, pw, ph))
                        {
                            t.draw(g, tx, ty);
                        }
                    }
                }
            }
        }
    }

    /**
     * Highlights the element and stores it as both the selected and the hovered pair; an earlier
     * highlight is not cleared here, which callers such as updateHover do first.
     */
    public static final void selectElement(int scene, int element)
    {
        highlightElement(scene, element);
        GameState.selectedScene = scene;
        GameState.selectedElement = element;
        GameState.hoverScene = scene;
        GameState.hoverElement = element;
    }

    /**
     * Lets go of the pressed entry when the pointer is released, or when it is dragged and the
     * drag no longer counts as a move over that entry of pressedBounds.
     */
    public static final void updatePress()
    {
        if (GameState.pressedIndex != -1 && (Platform.isPointerReleased()
                || Platform.isPointerDragged() && !isTouchMoved(GameState.pressedBounds, GameState.pressedIndex)))
        {
            GameState.pressedIndex = -1;
        }
    }

    /**
     * Seeks the record and returns its box as x, y, w, h shifted by dx, dy, in bounds or in a new
     * array when bounds is null. Types 1 and 15 use the record's width and height; types 12 and 17
     * use their sprite frame, its first rectangle when it has one, else the frame's offset and
     * size. Any other type gets zero width and height at the record's position.
     */
    public static final short[] getElementBounds(int scene, int element, short[] bounds, int dx, int dy)
    {
        short[] rect = bounds;
        if (rect == null)
        {
            rect = new short[4];
        }
        SceneEngine.seekRecord(scene, element);
        int h = 0;
        int w = 0;
        if (SceneEngine.recType != 1 && SceneEngine.recType != 15)
        {
            if (SceneEngine.recType == 12 || SceneEngine.recType == 17)
            {
                int frame = SceneEngine.recFrame;
                // Frame -1 returns an all-zero box at once, without the dx and dy shift.
                if (frame == -1)
                {
                    rect[0] = 0;
                    rect[1] = 0;
                    rect[2] = 0;
                    rect[3] = 0;
                    return rect;
                }
                if (GameState.sprites[SceneEngine.recSprite].getRectCount(frame) > 0)
                {
                    GameState.sprites[SceneEngine.recSprite].getRect(frame, 0, GameState.tempRect, 0);
                    w = GameState.tempRect[2];
                    h = GameState.tempRect[3];
                    // The frame offset is added to SceneEngine.recX and recY themselves, so the
                    // current record reads as shifted until the next seek.
                    SceneEngine.recX += GameState.tempRect[0];
                    SceneEngine.recY += GameState.tempRect[1];
                }
                else
                {
                    SceneEngine.recX += GameState.sprites[SceneEngine.recSprite].getOffsetX(frame);
                    SceneEngine.recY += GameState.sprites[SceneEngine.recSprite].getOffsetY(frame);
                    h = GameState.sprites[SceneEngine.recSprite].getHeight(frame);
                    w = GameState.sprites[SceneEngine.recSprite].getWidth(frame);
                }
            }
        }
        else
        {
            h = SceneEngine.recHeight;
            w = SceneEngine.recWidth;
        }
        setRect(rect, 0, SceneEngine.recX + dx, SceneEngine.recY + dy, w, h);
        return rect;
    }

    /**
     * Does nothing while input is locked or a script runs. The back request clears the hover
     * highlight and sets cancelRequested; key 19 closes the popup through
     * BuildController.setPopup(-1). Otherwise it disables elements 0 and 1 of scene 88, hides the
     * stock, forces the selection into the popup's own set, moves it on keys 14 or 2 and 8 or 1,
     * and hands the result to MenuController.
     */
    public static void handlePopupInput()
    {
        if (!GameState.inputLocked && !GameState.isScriptRunning())
        {
            if (MenuController.isBackRequested())
            {
                clearHighlight(GameState.hoverScene, GameState.hoverElement);
                GameState.cancelRequested = true;
                return;
            }
            if (Platform.isKeyPressed(19))
            {
                BuildController.setPopup(-1);
                return;
            }
            SceneEngine.setElementEnabled(88, 1, false);
            SceneEngine.setElementEnabled(88, 0, false);
            // given back once the popup is closed, as after a held piece (BuildController.updateFrame)
            GameState.stockHidden = true;

            switch (GameState.popupId)
            {
            case 5:
                // Popup 5 cycles through three elements: keys 14 or 2 go 7, 5, 6 and back to 7;
                // keys 8 or 1 go the other way.
                if (GameState.selectedElement != 7 && GameState.selectedElement != 5 && GameState.selectedElement != 6)
                {
                    GameState.selectedElement = 7;
                }
                if (Platform.isKeyPressed(14) || Platform.isKeyPressed(2))
                {
                    if (GameState.selectedElement == 7)
                    {
                        GameState.selectedElement = 5;
                    }
                    else if (GameState.selectedElement == 5)
                    {
                        GameState.selectedElement = 6;
                    }
                    else
                    {
                        GameState.selectedElement = 7;
                    }
                    // Sound 91 plays on each change of selection.
                    Sound.play(91);
                }
                else if (Platform.isKeyPressed(8) || Platform.isKeyPressed(1))
                {
                    if (GameState.selectedElement == 6)
                    {
                        GameState.selectedElement = 5;
                    }
                    else if (GameState.selectedElement == 5)
                    {
                        GameState.selectedElement = 7;
                    }
                    else
                    {
                        GameState.selectedElement = 6;
                    }
                    Sound.play(91);
                }
                break;

            case 6:
                if (GameState.selectedElement != 4 && GameState.selectedElement != 8)
                {
                    GameState.selectedElement = 4;
                }
                if (Platform.isKeyPressed(14) || Platform.isKeyPressed(2) || Platform.isKeyPressed(8)
                        || Platform.isKeyPressed(1))
                {
                    GameState.selectedElement = GameState.selectedElement == 4 ? 8 : 4;
                    Sound.play(91);
                }
                // After the toggle, element 4 is skipped when its record is not visible, so popup
                // 6 falls to 8.
                SceneEngine.seekRecord(6, 4);
                if (!SceneEngine.recVisible && GameState.selectedElement == 4)
                {
                    GameState.selectedElement = 8;
                }
                break;

            case 7:
                if (GameState.selectedElement != 7 && GameState.selectedElement != 10)
                {
                    GameState.selectedElement = 7;
                }
                if (Platform.isKeyPressed(14) || Platform.isKeyPressed(2) || Platform.isKeyPressed(8)
                        || Platform.isKeyPressed(1))
                {
                    GameState.selectedElement = GameState.selectedElement == 7 ? 10 : 7;
                    Sound.play(91);
                }
                break;

            case 8:
                if (GameState.selectedElement != 3 && GameState.selectedElement != 9)
                {
                    GameState.selectedElement = 3;
                }
                if (Platform.isKeyPressed(14) || Platform.isKeyPressed(2) || Platform.isKeyPressed(8)
                        || Platform.isKeyPressed(1))
                {
                    Sound.play(91);
                    GameState.selectedElement = GameState.selectedElement == 3 ? 9 : 3;
                }
                break;

            case 9:
                if (GameState.selectedElement != 4 && GameState.selectedElement != 5 && GameState.selectedElement != 8)
                {
                    GameState.selectedElement = 4;
                }
                // On the primary layout popup 9 cycles three elements, 4, 5, 8 forward and 4, 8, 5
                // backward; the other layout toggles between 4 and 8 only. The two key checks here
                // are separate ifs, so each can move the selection in the same call.
                if (GameState.isPrimaryLayout())
                {
                    if (Platform.isKeyPressed(14) || Platform.isKeyPressed(2))
                    {
                        if (GameState.selectedElement == 4)
                        {
                            GameState.selectedElement = 5;
                        }
                        else if (GameState.selectedElement == 5)
                        {
                            GameState.selectedElement = 8;
                        }
                        else
                        {
                            GameState.selectedElement = 4;
                        }
                        Sound.play(91);
                    }
                    if (Platform.isKeyPressed(8) || Platform.isKeyPressed(1))
                    {
                        if (GameState.selectedElement == 4)
                        {
                            GameState.selectedElement = 8;
                        }
                        else if (GameState.selectedElement == 5)
                        {
                            GameState.selectedElement = 4;
                        }
                        else
                        {
                            GameState.selectedElement = 5;
                        }
                        Sound.play(91);
                    }
                    break;
                }
                if (Platform.isKeyPressed(14) || Platform.isKeyPressed(2) || Platform.isKeyPressed(8)
                        || Platform.isKeyPressed(1))
                {
                    GameState.selectedElement = GameState.selectedElement == 4 ? 8 : 4;
                    Sound.play(91);
                }
                break;

            case 11:
                // Popup 11 only has its selection forced to 4 or 8; keys do not move it.
                if (GameState.selectedElement != 4 && GameState.selectedElement != 8)
                {
                    GameState.selectedElement = 4;
                }
                break;

            default:
                break;
            }

            MenuController.updatePopupSelection(GameState.popupId, GameState.selectedElement);
        }
    }

    public static final void refreshAll()
    {
        GameState.refresh(true, true);
    }

    /**
     * Counts frames until at least 1000 of frame time have passed, then writes the count plus one,
     * with a floor of 6 before the addition, and starts over: 29 frames counted show "FPS: 30", 3
     * show "FPS: 7". The text is drawn each call once font 0 is loaded, at (160, 230).
     */
    public static void updateFps()
    {
        if (GameState.showFps)
        {
            if (GameState.fpsTime < 1000)
            {
                GameState.fpsFrames++;
                GameState.fpsTime += Platform.frameTime;
            }
            else
            {
                if (GameState.fpsFrames < 6)
                {
                    GameState.fpsFrames = 6;
                }
                GameState.fpsText.setLength(0);
                GameState.fpsText.append("FPS: ").append(GameState.fpsFrames + 1);
                GameState.fpsTime = 0;
                GameState.fpsFrames = 0;
            }
            if (GameState.fonts != null && GameState.fonts[0] != null)
            {
                SceneEngine.drawString(0, GameState.fpsText.toString(), 160, 230, 33);
            }
        }
    }

    public static final void resetElements()
    {
        SceneEngine.resetElements();
    }

    /**
     * Does nothing without a popup. A closing popup clears the hover highlight, is closed through
     * setPopup(-1) and the calling thread then sleeps 500 ms. Otherwise it runs handlePopupInput,
     * works out an anchor point and the timer or upgrade text for the popup, writes those texts
     * into their slots and places the popup scene at the anchor in screen units. Popup 9 is not
     * placed here; drawSelection draws its marker at the tile itself.
     */
    public static void updatePopup()
    {
        if (GameState.popupId == -1)
        {
            return;
        }
        if (GameState.popupClosing)
        {
            clearHighlight(GameState.hoverScene, GameState.hoverElement);
            BuildController.setPopup(-1);
            try
            {
                Thread.sleep(500L);
            }
            catch (Exception e)
            {
            }
            return;
        }

        handlePopupInput();

        int x = 0;
        int y = 0;
        int timeSlot = -1;
        int upgradeSlot = -1;
        String time = "";
        String upgradeText = "";

        switch (GameState.popupId)
        {
        case 5:
        case 7:
        case 8:
        case 11:
        {
            GameState.focusedUnit.getScreenBounds(GameState.tempRect);
            x = GameState.tempRect[0];
            int size = GameState.focusedUnit.getSize(1);
            // The popup sits at the top of the unit's bounds for columns up to 11 + (size - 2) * 2
            // and one bounds height above that otherwise: size 2 allows columns to 11, size 3 to
            // 13.
            if (GameState.focusedUnit.col <= 11 + (size - 2) * 2)
            {
                y = GameState.tempRect[1];
            }
            else
            {
                // Here tempRect[3] - tempRect[1] serves as the bounds height, so the popup is
                // raised by one full height.
                y = GameState.tempRect[1] - (GameState.tempRect[3] - GameState.tempRect[1]);
            }
            if (GameState.popupId == 8)
            {
                timeSlot = 7;
                // getTimeLeft is divided by 1000 and truncated before formatting.
                time = ShopMenu.formatTimer(GameState.focusedUnit.getTimeLeft() / 1000);
                SceneEngine.setText(8, 8,
                        BuildController.getString(2072) + " "
                        + GameState.formatAmount(GameState.focusedUnit.getValue(), false)
                        + BuildController.getString(GameState.isPrimaryLayout() ? 359 : 358));
            }
            if (GameState.popupId == 5)
            {
                timeSlot = 8;
                time = ShopMenu.formatTimer(GameState.focusedUnit.getTimeLeft() / 1000);
                // the yield of the job a building carries; a building without one shows none
                if (GameState.focusedUnit.getOwner() != null)
                SceneEngine.setText(5, 14,
                        BuildController.getString(2072) + " "
                        + GameState.formatAmount(GameState.focusedUnit.getOwner().getValueOf(GameState.focusedUnit), false)
                        + BuildController.getString(GameState.isPrimaryLayout() ? 359 : 358));
            }
            if (GameState.popupId == 7)
            {
                SceneEngine.seekRecord(7, 0);
                timeSlot = 5;
                time = ShopMenu.formatTimer(GameState.focusedUnit.getTimeLeft() / 1000);
                SceneEngine.setText(7, 8,
                        BuildController.getString(2072) + " "
                        + GameState.formatAmount(GameState.getUnitAmount(GameState.focusedUnit), false)
                        + BuildController.getString(GameState.isPrimaryLayout() ? 359 : 358));
            }
            break;
        }

        case 6:
            if (GameState.selectedTile != null)
            {
                // The anchor is the tile's column times the tile width through viewToWorldX plus
                // half a tile, and 8 tile heights above the row's top through viewToWorldY.
                x = GameHelper.viewToWorldX(GameState.selectedTile.getCol() * GameState.tileWidth) + GameState.tileWidth / 2;
                y = GameHelper.viewToWorldY(GameState.selectedTile.getRow() * GameState.tileHeight) - 8 * GameState.tileHeight;
                BattleUnit u = BuildController.getUnitAt(GameState.selectedTile);
                timeSlot = 6;
                time = GameState.formatTime(u.getTimeLeft() / 1000, true);
                SceneEngine.setText(6, 7,
                        BuildController.getString(2071) + " "
                        + GameState.formatAmount(u.getCost(), false)
                        + BuildController.getString(GameState.isPrimaryLayout() ? 359 : 358));
                // With a selected tile this break leaves the case, so the upgrade text below is
                // built only when no tile is selected.
                break;
            }
            if (GameState.focusedUnit != null && GameState.focusedUnit.canUpgrade())
            {
                upgradeSlot = 7;
                upgradeText = BuildController.getString(2335) + " "
                        + GameState.formatAmount(GameState.focusedUnit.getUpgradeValue(), false)
                        + BuildController.getString(GameState.isPrimaryLayout() ? 359 : 358);
                GameState.focusedUnit.getScreenBounds(GameState.tempRect);
                x = GameState.tempRect[0];
                // As for popups 5, 7, 8 and 11 on high columns, the anchor is one bounds height
                // above the unit.
                y = GameState.tempRect[1] - (GameState.tempRect[3] - GameState.tempRect[1]);
            }
            break;

        case 9:
            if (GameState.selectedTile != null)
            {
                GameHelper.gridToScreen(GameState.selectedTile.getRow(), GameState.selectedTile.getCol(), SceneEngine.selectBounds);
                int sx = SceneEngine.selectBounds[0];
                int sy = SceneEngine.selectBounds[1];
                GameState.sprites[69].getFrameBounds(SceneEngine.selectBounds, 2, sx, sy, 0);
                int w = SceneEngine.selectBounds[2] - SceneEngine.selectBounds[0];
                int h = SceneEngine.selectBounds[3] - SceneEngine.selectBounds[1];
                // The anchor is the centre of frame 2 of sprite 69 at the tile.
                x = SceneEngine.selectBounds[0] + w / 2;
                y = SceneEngine.selectBounds[1] + h / 2;
            }
            break;

        default:
            break;
        }

        // -1 means the popup has no such slot this frame, so nothing is written.
        if (timeSlot != -1)
        {
            SceneEngine.setText(GameState.popupId, timeSlot, time);
        }
        if (upgradeSlot != -1)
        {
            SceneEngine.setText(GameState.popupId, upgradeSlot, upgradeText);
        }
        if (GameState.popupId != 9)
        {
            SceneEngine.setSize(GameState.popupId, MenuController.toScreenUnits(x),
                    MenuController.toScreenUnits(y));
        }
    }



    /**
     * Draws the top HUD scene, 27 on the primary layout and 28 otherwise, with the clip opened to
     * the full 320 x 240 screen and restored after. Skipped while state 6 is still loading and in
     * state 10.
     */
    public static final void drawTitle(Graphics g)
    {
        if (GameState.loadProgress < 1 && GameState.state == 6)
        {
            return;
        }


        if (GameState.state == 10)
        {
            return;
        }

        SceneController.saveClipState();
        Platform.setClip(0, 0, 320, 240);
        if (GameState.isPrimaryLayout())
        {

            SceneEngine.drawScene(g, 27, 0, 0);
        }
        else
        {
            SceneEngine.drawScene(g, 28, 0, 0);
        }
        SceneController.pushClip();
    }




    /**
     * Takes the four cross neighbours, in which entries 0 and 1 and entries 2 and 3 are opposite
     * pairs. The first pass looks at each walkable neighbour and returns the cell opposite it when
     * that one is free; the second returns the first free neighbour of the four. Returns null when
     * none is free. Example: sel[2] walkable and sel[3] free returns sel[3].
     */
    public static Tile findReachableCell(int col, int row)
    {
        Tile[] sel = new Tile[4];
        pickCrossCells(col, row, sel);
        Tile first = null;

        for (int i = 0; i < sel.length; i++)
        {
            if (sel[i].isWalkable())
            {
                // i % 2 == 0 ? i + 1 : i - 1 maps 0 to 1, 1 to 0, 2 to 3 and 3 to 2.
                first = sel[i % 2 == 0 ? i + 1 : i - 1];
                if (GameActions.isTileFree(first.getRow(), first.getCol()))
                {
                    return first;
                }
            }
        }

        for (int i = 0; i < sel.length; i++)
        {
            if (GameActions.isTileFree(sel[i].getRow(), sel[i].getCol()))
            {
                return sel[i];
            }
        }
        return null;
    }


    /**
     * In game state 6 the clip starts below the 20-unit HUD band; other states get the whole 320 x
     * 240 screen.
     */
    public static final void setClipRegion()
    {
        if (GameState.state == 6)
        {
            Platform.setClip(0, 20, 320, 220);
        }
        else
        {
            Platform.setClip(0, 0, 320, 240);
        }
    }


    /**
     * Paints one map frame inside a single saved clip. Each pass draws over the ones before it, so
     * their order is the depth order on screen; moving a call changes what covers what.
     */
    public static final void renderFrame(Graphics g)
    {

        SceneController.saveClipState();

        setClipRegion();

        // With layerRender the cached map layer is blitted at y 20; otherwise the ground pass of
        // the tiles and markers is drawn directly.
        if (GameState.layerRender)
        {
            SpriteEngine.drawLayer(g, 0, 20, 0);
        }
        else
        {
            drawMap(g, 0, 20, 320, 240, false);
        }


        // The selection marker goes down before the units, and drawSelection redraws overlapping
        // units over it itself.
        drawSelection(g);

        drawObjects(g);
        // Layered units in state 23 come right after the sorted units, then state 22, the command
        // units and the kind-2 markers; state 21 follows those and so sits over all of them.
        drawRowElements(g, 0, 20, 320, 240, 23);

        drawRowElements(g, 0, 20, 320, 240, 22);
        drawCommandPanel(g, 0, 20, 320, 240);
        drawAllElements(g);

        drawRowElements(g, 0, 20, 320, 240, 21);
        drawOverlays(g);

        // The HUD, unit paint, sprites, tooltips and messages are drawn last, over the whole map.
        GameState.drawHud(g);
        GameActions.paintAllUnits(g);
        GameHelper.paintSprites(g);

        HudOverlay.drawTooltips();
        HudOverlay.drawMessages();

        SceneController.pushClip();


    }

    public static final void requestRedraw()
    {
        GameState.redrawRequested = true;
    }

    /**
     * Puts the scene in state 4 and, when it has no flags yet, sets flag bits 2, the value
     * isElementDone checks: entry 0 becomes 0x00020004. A scene whose flag half already holds
     * another value keeps it.
     */
    public static void markElementDone(int itemId)
    {
        setElementState(itemId, 4);

        if (getStateHigh(itemId) == 0)
        {
            setFlagBits(itemId, 2);
        }
    }

    /**
     * Linear scan of listedIds; true at the first equal value.
     */
    static final boolean containsValue(int value)
    {
        for (int i = 0; i < GameState.listedIds.length; i++)
        {
            if (GameState.listedIds[i] == value)
            {
                return true;
            }
        }
        return false;
    }

    public static void showScreen(int n)
    {
        // showScene gets false here; show and openScreen below pass true.
        GameState.showScene(n, false);
    }



    public static void hideOverlay()
    {
        GameState.showOverlay(false);
    }

    public static boolean isTurnActive()
    {
        // Returns popupShown, which openPopup and updateHover set and the touch release in
        // updateHover clears.
        return GameState.popupShown;
    }

    /**
     * Overlay units are drawn in list order, each named in GameState.drawingUnit only while it
     * draws.
     */
    public static final void drawOverlays(Graphics g)
    {
        BattleUnit u;
        for (int i = 0; i < GameState.overlayUnits.size(); i++)
        {
            u = (BattleUnit) GameState.overlayUnits.elementAt(i);
            GameState.drawingUnit = u;
            u.draw(g);
            GameState.drawingUnit = null;
        }
    }

    /**
     * Converts the cell to its pixel position and then to whole tiles, and asks
     * BuildController.inRect whether it lies in the camera's view widened by 5 tiles on each side
     * and clamped to the map. The view size comes from Platform.screenWidth and screenHeight.
     */
    public static final boolean isCellVisible(int col, int row)
    {
        int x = GameHelper.gridToPixelX(col, row) / GameState.tileWidth;
        int y = GameHelper.gridToPixelY(col, row) / GameState.tileHeight;

        int c0, r0, c2, r2;
        int delta = 5;
        c0 = GameState.cameraX / GameState.tileWidth - delta;
        r0 = (GameState.cameraY + 20 - 20) / GameState.tileHeight - delta;
        c2 = (GameState.cameraX + Platform.screenWidth) / GameState.tileWidth + delta;
        r2 = (GameState.cameraY + Platform.screenHeight) / GameState.tileHeight + delta;
        if (c0 < 0)
        {
            c0 = 0;
        }
        if (r0 < 0)
        {
            r0 = 0;
        }
        if (c2 > GameState.mapWidth)
        {
            c2 = GameState.mapWidth;
        }
        if (r2 > GameState.mapHeight)
        {
            r2 = GameState.mapHeight;
        }
        return BuildController.inRect(c0, r0, c2, r2, x, y);
    }

    /**
     * Records which side the items are on, then shifts the layout's listed elements of scene 27 or
     * 28 and the first 3 or 1 elements of scene 31 or 32 by slideOffset: plus when hiding, minus
     * when showing. Requires setMenuMode's mode 1 to have measured slideOffset; a -1 would shift
     * by one unit.
     */
    static void slideItems(boolean hideOffscreen)
    {
        GameState.itemsShown = !hideOffscreen;
        GameState.itemsHidden = hideOffscreen;

        int[] list = null;
        int slot0 = 0;
        int slot1 = 0;
        int size1 = 0;

        if (GameState.isPrimaryLayout())
        {
            list = GameState.primarySlideItems;
            slot0 = 27;
            slot1 = 31;
            size1 = 3;
        }
        else
        {
            list = GameState.secondarySlideItems;
            slot0 = 28;
            slot1 = 32;
            size1 = 1;
        }

        for (int i = 0; i < list.length; i++)
        {
            // seekRecord loads the element's current x into recX, so each shift is relative to
            // where it stands now.
            SceneEngine.seekRecord(slot0, list[i]);
            SceneEngine.setPosX(slot0, list[i],
                               SceneEngine.recX +
                               (hideOffscreen ? GameState.slideOffset : -GameState.slideOffset));
        }

        for (int i = 0; i < size1; i++)
        {
            SceneEngine.seekRecord(slot1, i);
            SceneEngine.setPosX(slot1, i,
                               SceneEngine.recX +
                               (hideOffscreen ? GameState.slideOffset : -GameState.slideOffset));
        }
    }

    /**
     * Clears flag 1 on every map tile, the flag drawRowElements reads to pick frame 16 for
     * state-22 units.
     */
    static void clearHighlights()
    {
        for (int r = 0; r < GameState.mapHeight; r++)
        {
            for (int c = 0; c < GameState.mapWidth; c++)
            {
                Tile t = GameHelper.getTile(r, c);
                if (t.hasFlag(1))
                {
                    t.setFlag(1, false);
                }
            }
        }
    }

    /**
     * Refuses a fixed list of ordered sprite pairs and allows every other pair. Order matters:
     * (35, 16) is refused but (16, 35) is allowed.
     */
    static boolean isAllowedPair(int spriteId0, int spriteId1)
    {
        if (spriteId0 == 35 && spriteId1 == 16)
        {
            return false;
        }
        if (spriteId0 == 34 && spriteId1 == 17)
        {
            return false;
        }
        if (spriteId0 == 63 && spriteId1 == 32)
        {
            return false;
        }
        if (spriteId0 == 62 && spriteId1 == 33)
        {
            return false;
        }
        if (spriteId0 == 25 && spriteId1 == 46)
        {
            return false;
        }
        if (spriteId0 == 24 && spriteId1 == 47)
        {
            return false;
        }
        if (spriteId0 == 72 && spriteId1 == 42)
        {
            return false;
        }
        if (spriteId0 == 73 && spriteId1 == 42)
        {
            return false;
        }
        if (spriteId0 == 98 && spriteId1 == 42)
        {
            return false;
        }
        if (spriteId0 == 97 && spriteId1 == 42)
        {
            return false;
        }
        if (spriteId0 == 96 && spriteId1 == 43)
        {
            return false;
        }

        return true;
    }


    /**
     * Keeps four of the eight neighbours, in order cells 2, 6, 4 and 0, so sel[0] and sel[1] are
     * opposite each other, as are sel[2] and sel[3].
     */
    public static final void pickCrossCells(int row, int col, Tile[] sel)
    {
        Tile[] cells = new Tile[8];
        getNeighbours8(row, col, cells);
        sel[0] = cells[2];
        sel[1] = cells[6];
        sel[2] = cells[4];
        sel[3] = cells[0];
    }


    /**
     * Fills the eight neighbours of a cell in a staggered grid where the column of the diagonal
     * neighbours depends on row parity: even rows use col - 1, odd rows use col + 1. Entries 1 and
     * 5 are two rows away in the same column and entries 3 and 7 are the same row one column to
     * each side.
     */
    public static final void getNeighbours8(int row, int col, Tile[] cells)
    {
        int i = 0;
        if (row % 2 == 0)
        {
            cells[i++] = GameHelper.getTile(row + 1, col);
            cells[i++] = GameHelper.getTile(row + 2, col);
            cells[i++] = GameHelper.getTile(row + 1, col - 1);
            cells[i++] = GameHelper.getTile(row, col - 1);
            cells[i++] = GameHelper.getTile(row - 1, col - 1);
            cells[i++] = GameHelper.getTile(row - 2, col);
            cells[i++] = GameHelper.getTile(row - 1, col);
            cells[i++] = GameHelper.getTile(row, col + 1);
        }
        else
        {
            cells[i++] = GameHelper.getTile(row + 1, col + 1);
            cells[i++] = GameHelper.getTile(row + 2, col);
            cells[i++] = GameHelper.getTile(row + 1, col);
            cells[i++] = GameHelper.getTile(row, col - 1);
            cells[i++] = GameHelper.getTile(row - 1, col);
            cells[i++] = GameHelper.getTile(row - 2, col);
            cells[i++] = GameHelper.getTile(row - 1, col + 1);
            cells[i++] = GameHelper.getTile(row, col + 1);
        }
    }

    /**
     * Gathers the four cross neighbours and the centre cell and tests them against 16 five-value
     * patterns. In each, the first four values cover one of the 16 combinations of -1 and 0 for
     * the neighbours, and matchesPattern also tests the centre against the fifth value, so a
     * centre of terrain 2 matches exactly one pattern and gets its fifth value as shape. Any other
     * centre matches none and keeps its shape.
     */
    public static void updateAreaMask(int row, int col)
    {
        Tile[] map = new Tile[5];
        Tile[] cells = new Tile[4];
        pickCrossCells(row, col, cells);
        // map takes the cross cells in the order sel[0], sel[2], sel[1], sel[3], so opposite cells
        // are no longer next to each other in it.
        map[0] = cells[0];
        map[1] = cells[2];
        map[2] = cells[1];
        map[3] = cells[3];
        map[4] = GameHelper.getTile(row, col);

        byte[][] maps = new byte[16][5];
        int i = 0;
        maps[i++] = new byte[]
            {-1, 0, -1, 0, 0};
        maps[i++] = new byte[]
            {-1, -1, -1, -1, 4};
        maps[i++] = new byte[]
            {0, 0, 0, 0, 4};
        maps[i++] = new byte[]
            {-1, -1, 0, 0, 5};
        maps[i++] = new byte[]
            {0, -1, 0, 0, 6};
        maps[i++] = new byte[]
            {0, 0, -1, 0, 7};
        maps[i++] = new byte[]
            {-1, 0, 0, 0, 8};
        maps[i++] = new byte[]
            {0, 0, 0, -1, 9};
        maps[i++] = new byte[]
            {0, 0, -1, -1, 10};
        maps[i++] = new byte[]
            {0, -1, -1, 0, 11};
        maps[i++] = new byte[]
            {0, -1, 0, -1, 12};
        maps[i++] = new byte[]
            {-1, 0, 0, -1, 14};
        maps[i++] = new byte[]
            {-1, -1, -1, 0, 30};
        maps[i++] = new byte[]
            {0, -1, -1, -1, 31};
        maps[i++] = new byte[]
            {-1, 0, -1, -1, 32};
        maps[i++] = new byte[]
            {-1, -1, 0, -1, 33};

        for (i = 0; i < maps.length; i++)
        {
            if (matchesPattern(map, maps[i]))
            {
                applyPattern(map, maps[i]);
            }
        }
    }

    /**
     * Tests all five entries, the centre included: -1 requires a terrain other than 2 and any
     * other value requires terrain 2. Stops at the first mismatch.
     */
    public static boolean matchesPattern(Tile[] map, byte[] mask)
    {
        boolean ok = true;
        outer:
        for (int i = 0; i < map.length; i++)
        {
            if ((mask[i] == -1 && map[i].getTerrain() == 2) ||
                        (mask[i] != -1 && map[i].getTerrain() !=
                         2))
            {
                ok = false;
                break outer;
            }
        }
        return ok;
    }

    /**
     * Only the centre cell changes; the neighbours are only read.
     */
    public static void applyPattern(Tile[] map, byte[] mask)
    {
        map[4].setShape(mask[4]);
    }

    /**
     * Recomputes the shape of the cell and then of each walkable one of its eight neighbours,
     * since a change to one cell can change the patterns around it.
     */
    public static void markAreaAround(Tile t)
    {
        updateAreaMask(t.getRow(), t.getCol());
        Tile[] cells = new Tile[8];
        getNeighbours8(t.getRow(), t.getCol(), cells);
        for (int i = 0; i < cells.length; i++)
        {
            if (cells[i].isWalkable())
            {
                updateAreaMask(cells[i].getRow(), cells[i].getCol());
            }
        }
    }

    static final void notifyIfListed(int fi, String cd)
    {
        if (containsValue(fi))
        {
        }
    }

    public static final void restartGame()
    {
        // Re-enters the state the game is already in.
        GameState.enterState(GameState.state);
    }

    /**
     * Drops path data, resets the HUD overlay, calls BattleScreen.hideLog with false and unselects
     * the command, so drawCommandPanel no longer moves the marker.
     */
    static void clearSelection()
    {
        GameState.pathData = null;
      HudOverlay.reset();
      BattleScreen.hideLog(false);
        GameState.selectedCommand = -1;
    }

    /**
     * On each layout the clip runs from one element's x to the right edge of another (its x plus
     * width), at the first element's y and height: element 21 at x 10 and element 23 at x 200 with
     * width 50 give a clip 240 wide. Each of the two saveClipState calls is matched by one
     * pushClip.
     */
    public static final void drawLoadingScreen(Graphics g)
    {
        SceneController.saveClipState();
        Platform.setClip(0, 0, 320, 240);

        if (GameState.isPrimaryLayout())
        {
            SceneController.saveClipState();
            SceneEngine.seekRecord(27, 23);
            int pLeftX = SceneEngine.recX;
            int pRightX1 = SceneEngine.recWidth;
            SceneEngine.seekRecord(27, 21);
            Platform.setClip(SceneEngine.recX,
                             SceneEngine.recY, pLeftX -
                             SceneEngine.recX + pRightX1,
                             SceneEngine.recHeight + 0);
            SceneEngine.drawScene(g, 27, 0, 0);
            SceneController.pushClip();
        }
        else
        {

            SceneController.saveClipState();
            SceneEngine.seekRecord(28, 20);
            int pLeftX = SceneEngine.recX;
            int pRightX = SceneEngine.recWidth;
            SceneEngine.seekRecord(28, 19);
            Platform.setClip(SceneEngine.recX,
                             SceneEngine.recY, pLeftX -
                             SceneEngine.recX + pRightX,
                             SceneEngine.recHeight + 0);
            SceneEngine.drawScene(g, 28, 0, 0);
            SceneController.pushClip();
        }
        SceneController.pushClip();

    }

    // ---- GUI scene states under the names other classes use ----

    /** Sizes the per-scene state and flag tables (all scenes closed). */
    static void initScene(int count)
    {
        // initCounters both sizes the tables and sets statesReady.
        initCounters(count);
    }

    /** True while scene id is shown. */
    static boolean isVisible(int id)
    {
        // Shown means isElementDone is true, that is, the scene's flag half holds the value
        // markElementDone sets.
        return isElementDone(id);
    }

    static boolean isScreenOpen(int id)
    {
        // The same test as isVisible.
        return isElementDone(id);
    }

    /** Opens scene id at once. */
    static void show(int id)
    {
        // showScene is passed true here, unlike showScreen, which passes false.
        GameState.showScene(id, true);
    }

    static void openScreen(int id)
    {
        GameState.showScene(id, true);
    }

    /** Starts closing scene id; update() closes it once its animations end. */
    static void hide(int id)
    {
        // Only a shown scene is sent request 5, which setElementState stores as 7 for update to
        // close.
        if (isElementDone(id))
        {
            setElementState(id, 5);
        }
    }

    static void closeScreen(int id)
    {
        hide(id);
    }

    static void closeAllScreens()
    {
        // Closed scenes fail isElementDone and are left alone by hide.
        for (int i = 0; i < GameState.elementStates.length; i++)
        {
            hide(i);
        }
    }

    /** Opens panel id at once. */
    static void setPanelState(int id)
    {
        openPanel(id);
    }

    static void setPanelState(int id, int state)
    {
        // The state passes through setElementState's rules, so 2 is stored as 3 and 5 as 7.
        setElementState(id, state);
    }

    /** Menu-bar mode 0, 1 or 6 (see setMenuMode). */
    static void onMenuAction(int mode)
    {
        setMenuMode(mode);
    }

    /** Background image (draw flag 8) on or off. */
    static void setBackground(int on)
    {
        if (on != 0)
        {
            // Turning on goes through SceneController.setFlags; turning off clears bit 8 of
            // drawFlags directly.
            SceneController.setFlags(8);
        }
        else
        {
            GameState.drawFlags &= ~8;
        }
    }

    /**
     * Per frame: runs the animations of the shown scenes and finishes their transitions: a
     * closing scene (7) closes (0), an opening one (3) is open (4) once its animations are done.
     */
    static void update()
    {
        if (GameState.elementStates == null)
        {
            return;
        }
        for (int id = 0; id < GameState.elementStates.length; id++)
        {
            int state = getStateLow(id);
            if (state == 3 || state == 4 || state == 7)
            {
                SceneEngine.updateAnimSlots(id, GameState.frameDelta);
                // A closing scene gets one animation step and is set to 0 in the same call, which
                // also releases its slots; an opening scene stays at 3 until SceneEngine reports
                // it ready.
                if (state == 7)
                {
                    setElementState(id, 0);
                }
                else if (state == 3 && SceneEngine.isElementReady(id))
                {
                    setElementState(id, 4);
                }
            }
        }
    }

    /** Per frame: the drag direction of the pointer. */
    static void updateEffects()
    {
        updateDirection();
    }

    /**
     * The map's back key (SceneController.handleUserInput) keeps out while a build menu is open:
     * the menu takes the key itself later in the frame (handlePopupInput) and closes alone.
     */
    static boolean isBlocking()
    {
        // Any set popup blocks, whether or not it has taken a key yet.
        return isBusy() || GameState.popupId != -1;
    }

    // ---- selection under other names ----

    /** Lets go of an element: its highlight, and the hold that keeps the map from taking input. */
    static void release(int scene, int element)
    {
        clearHighlight(scene, element);
        // The hover pair is cleared only when it names this element, so releasing another element
        // leaves the current hover in place.
        if (GameState.hoverScene == scene && GameState.hoverElement == element)
        {
            GameState.hoverScene = -1;
            GameState.hoverElement = -1;
        }
    }

    static void releaseElement(int scene, int element)
    {
        release(scene, element);
    }

    static void selectAndStore(int scene, int element)
    {
        selectElement(scene, element);
    }

    static void selectFallback(int scene, int element)
    {
        selectElement(scene, element);
    }

    /** Selects the element unless one of the two ids is -1 (nothing to select). */
    static void selectCellIfValid(int scene, int element)
    {
        if (scene != -1 && element != -1)
        {
            selectElement(scene, element);
        }
    }

    static void clearPendingTarget()
    {
        GameState.pendingTarget = -1;
    }

    /** A tile was replaced on the map: drop the references to the old one. */
    static void removeTile(Tile tile)
    {
        // Tiles are compared by reference.
        if (GameState.hoverTile == tile)
        {
            GameState.hoverTile = null;
        }
        if (GameState.selectedTile == tile)
        {
            GameState.selectedTile = null;
        }
    }

    static void refreshView()
    {
        requestRedraw();
    }

    /** The currency shown in the HUD changed. */
    static void refreshBalance()
    {
        requestRedraw();
    }

    /** Cached texts and the cached screen are dropped. */
    static void clearCache()
    {
        refreshAll();
    }

    static String formatTime(int seconds)
    {
        return formatDuration(seconds);
    }

    static short[] fillAreaRect(int scene, int element, short[] rect, int dx, int dy)
    {
        // Same as getElementBounds, including its shift of recX and recY.
        return getElementBounds(scene, element, rect, dx, dy);
    }

    static boolean isKindOne(short[] rect, int index)
    {
        return isTouchDown(rect, index);
    }

    static boolean isKindThree(short[] rect, int index)
    {
        return isTouchMoved(rect, index);
    }

    // ---- drawing ----

    static void drawSprite(Graphics g, int spriteId, int frameId, int x, int y, int mode)
    {
        // g null sends the frame to the cached layer, as in drawElement.
        drawElement(g, spriteId, frameId, x, y, mode);
    }

    /** The first frame after loading: the part of the HUD that is ready. */
    static void drawIntro(Graphics g)
    {
        drawLoadingScreen(g);
    }

    static void drawHud(Graphics g)
    {
        GameState.drawHud(g);
    }

    static void paintHud(Graphics g)
    {
        GameState.drawHud(g);
    }

    /** The base map under the GUI. */
    static void paintBackground(Graphics g)
    {
        renderFrame(g);
    }

    static void paintOverlay(Graphics g)
    {
        drawOverlays(g);
    }

    static void paintScreens(Graphics g)
    {
        // Every shown scene is drawn with the clip opened to the full screen.
        drawAll(g, true);
    }

    /**
     * Draws every shown GUI scene in id order, except the marker scene 15, the top HUD 27/28 and
     * the overlay scene, which have their own painters. fullScreen first opens the clip to the whole screen.
     */
    static void drawAll(Graphics g, boolean fullScreen)
    {
        if (GameState.elementStates == null)
        {
            return;
        }
        SceneController.saveClipState();
        if (fullScreen)
        {
            Platform.setClip(0, 0, 320, 240);
        }
        for (int id = 0; id < GameState.elementStates.length; id++)
        {
            // Lower ids are drawn first, so a higher id covers a lower one where they overlap.
            if (id != 15 && id != 27 && id != 28 && id != GameState.overlaySceneId && isElementDone(id))
            {
                SceneEngine.drawScene(g, id, 0, 0);
            }
        }
        SceneController.pushClip();
    }

    /**
     * Redraws a screen region of the cached map layer (g null), the ground pass and then the
     * foreground pass; y is in screen units, 20 below the HUD bar.
     */
    static void repaintRegion(Graphics g, int x, int y, int w, int h, boolean foreground)
    {
        // drawMap gets y less the 20-unit band; the height arrives unchanged and drawMap takes 20
        // off it as well after converting it to world units.
        drawMap(g, x, y - 20, w, h, foreground);
    }

    /** The map layer's dirty regions are drawn: forget them. */
    static void flushRegions(Graphics g)
    {
        // Clears SpriteEngine's dirty regions for layer 0.
        SpriteEngine.resetDirtyRects(0);
    }
}
