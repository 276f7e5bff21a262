/*
 * Runs the campaign mission screens (the mission list, the per-mission submission table, the quest
 * tabs and the item shop), plus the timer, overlay-buffer and map-panel helpers those screens
 * share. Every method is static and keeps its state in GameState and SceneEngine fields. Missions
 * are stored flat: mission m owns the SubmissionCount consecutive entries from m*5, and per-entry
 * progress is a run of bits in flag set 62 that countSubmissions reads. handleMissionListState and
 * handleStateAction follow an enter (0), leave (1), per-frame (2) protocol and call the table
 * builders, navigation, shop and quest code from there. The timer helpers share the timerValues,
 * timerActive, timerExpired and timerScenes arrays, which updateTimers advances at most once per
 * frame. The overlay, dirty-rectangle and pointer-arrow code all use GameState.tempRect as scratch
 * space, so each caller reads it right after filling it.
 */
import javax.microedition.lcdui.Graphics;

public class MissionMenu {
	// number of submissions per mission
	static final int SubmissionCount = 5;

	/**
	 * The -1 third argument is passed to GameState.setTimer unchanged; the slot then counts down
	 * in updateTimers.
	 */
	public static final void startTimer(int timerID, long timeLimit) {
		GameState.setTimer(timerID, timeLimit, -1);
	}
	/**
	 * Nulls the shop's per-row arrays so loadItemTable allocates fresh ones. refreshItemLists and
	 * purchaseItem dereference them, so neither may run after this until loadItemTable has run
	 * again.
	 */
	static void resetLists() {
		SceneEngine.clearTableData();
		GameState.itemPriceLabels=null;
		GameState.itemPurchasableFlags=null;
		GameState.itemIconIds=null;
		GameState.itemPurchasable=null;
	}
	/**
	 * Walks scoreThresholds from the last row down and returns the 1-based row whose column 1 the
	 * score reaches first. With column-1 values 100, 250 and 500, score "300" fails row 2 and
	 * matches row 1, giving "2". Text that does not parse, or a score below every threshold, gives
	 * "0".
	 */
	public static String scoreToLevel(String score) {
		int s=0;
		try{
			s=Integer.parseInt(score);
		}catch (Exception e) {
			return "0";
		}
		for(int i=GameState.scoreThresholds.length-1;i>=0;i--)
			if(s>=GameState.scoreThresholds[i][1])
				return String.valueOf(i+1);
		return "0";
	}
	public static final void updateOffscreenPointer() {
		
		// The arrow is only needed while a panel is selected and panels are shown; otherwise
		// control falls through to the removal at the end.
		if (GameState.selectedPanel != -1 && GameState.panelVisible) {
			int x = GameHelper.toViewX(GameState.panelPosX[GameState.selectedPanel]);
			int y = GameHelper.toViewY(GameState.panelPosY[GameState.selectedPanel]);
			x = MenuController.toScreen(x);
			y= MenuController.toScreen(y);
			
			SpriteEngine sp = GameState.panelSprites[GameState.selectedPanel];
			
			// Frame bounds come back as two corners, so the absolute differences give the frame's
			// width and height whichever corner comes first.
			sp.getSpriteSet().getFrameBounds(GameState.tempRect, sp.getFrame(), 0, 0, 0, 0);
			int mw = Math.abs(GameState.tempRect[0] - GameState.tempRect[2]);
			int mh = Math.abs(GameState.tempRect[1] - GameState.tempRect[3]);
			// Inside this band the panel is treated as visible: half a frame of slack on the left
			// and right, rows from 20 down to 240 plus a full frame height. Visible panels skip
			// the arrow code and reach the removal below.
			if (x >= -(mw/2) && x <= 320+(mw/2) && y >= 20 && y <= 240+(mh)) {
			} else {
				// The arrow effect is created only once and its id is kept across frames; each
				// later frame only moves and turns it.
				if (GameState.pointerArrowId == -1) {
					GameState.pointerArrowId = GameState.createEffect(8,0,0,x,y,-1, 1, 0,20,320,220, 6);
				}
				// point the arrow to the screen edge crossed by the line from the centre
				int pDir = -1;
				// Each test checks the segment from the screen centre (160,120) to the panel
				// against one border. The order is left, right, bottom, top, and the first edge
				// that matches sets the direction. When no edge matches, pDir stays -1 and the
				// arrow keeps its last pose.
				if (Platform.intersect(160,120,x,y,0,0+20,0,240) == 1) {
					pDir = 7;
				} else if (Platform.intersect(160,120,x,y,320,0+20,320,240) == 1) {
					pDir = 6;
				} else if (Platform.intersect(160,120,x,y,0,240,320,240) == 1) {
					pDir = 4;
				} else if (Platform.intersect(160,120,x,y,0,0+20,320,0+20) == 1) {
					pDir = 5;
				}
				if (pDir != -1) {
					BuildController.setEffectDirection(GameState.pointerArrowId, pDir, -1);
					// Reads Platform.hitX/hitY right after the intersect test that matched, so
					// nothing may run between the test and this call.
					BuildController.setEffectPosition(GameState.pointerArrowId, Platform.hitX, Platform.hitY);
				}
			
				// Returns so the removal below does not run while the panel is off screen.
				return;
				
			}
			
		}
		// Reached when no panel is selected, panels are hidden or the panel is in view. Resetting
		// the id to -1 makes the next off-screen frame create a new arrow.
		if (GameState.pointerArrowId != -1) {
			GameState.removeEffect(GameState.pointerArrowId);
			GameState.pointerArrowId = -1;
		}
		
	}
	public static void updateMusicToggle() {
		// Pushes GameState.optionEnabled to the display of option 2; call it after each change of
		// optionEnabled.
		MenuController.showOption(2, GameState.optionEnabled);
	}
	public static final void openPanel(int number, int y, boolean isLeft, int platX,int platY,int platZ) {
		// The trailing false is the only thing this wrapper adds to GameState.openPanel.
		GameState.openPanel(number,y,isLeft,platX,platY,platZ,false);
	}
	public static final void closeCurrentPanel() {
		GameState.closePanel(GameState.selectedPanel);
	}
	public static final void layoutBounds(BattleUnit unit) {
		// Fills tempRect with the unit's bounds. For the selected unit the first two entries move
		// back by 3 and the last two grow by 6, which pads a position-and-size rectangle by 3
		// pixels on every side.
		unit.getBounds(GameState.tempRect);
		if (unit == GameState.selectedUnit) {
			GameState.tempRect[0] -= 3;
			GameState.tempRect[1] -= 3;
			GameState.tempRect[2] += 6;
			GameState.tempRect[3] += 6;
		}
		// Subtracts 20 from y; paintOverlay adds the same 20 back when it repaints dirty areas, so
		// dirty rectangles sit 20 pixels above screen coordinates.
		SpriteEngine.addDirtyRect(0, GameState.tempRect[0], GameState.tempRect[1]-20, GameState.tempRect[2], GameState.tempRect[3]);
	}
	
	public static final void paintOverlay(boolean fillScreen) {
		if (fillScreen) {
			// A full repaint drops every pending rectangle and marks the whole overlay buffer plus
			// a 15-pixel margin as dirty.
			SpriteEngine.resetDirtyRects(0);
			SpriteEngine.addDirtyRect(0, GameState.overlayX-15, GameState.overlayY-15, GameState.overlayBuffer.getWidth()+15,GameState.overlayBuffer.getHeight()+15);
		}
		// Integer.MIN_VALUE is a sentinel: if getDirtyBounds leaves it unchanged, nothing is dirty
		// and no repaint is done.
		GameState.tempRect[0] = Integer.MIN_VALUE;
		SpriteEngine.getDirtyBounds(0, GameState.tempRect);
		
		if (GameState.tempRect[0] != Integer.MIN_VALUE) {
			// tempRect is read as two corners here. Bounds (10,5)-(110,45) repaint x 10, y 25,
			// width 100, height 60, with 20 added to both y and height. The same region is painted
			// with false and then true before a single flush.
			SceneHelper.repaintRegion(null,GameState.tempRect[0], GameState.tempRect[1]+20, GameState.tempRect[2] - GameState.tempRect[0], GameState.tempRect[3] - GameState.tempRect[1]+20, false);
			SceneHelper.repaintRegion(null,GameState.tempRect[0], GameState.tempRect[1]+20, GameState.tempRect[2] - GameState.tempRect[0], GameState.tempRect[3] - GameState.tempRect[1]+20, true);
			SceneHelper.flushRegions(null);
		}
		
	}
	public static final void resetCooldown(int slotID) {
		// Clears the countdown and stops it, so isReady turns true at once. timerExpired is
		// untouched until the next updateTimers tick clears it.
		GameState.timerValues[slotID] = 0;
		GameState.timerActive[slotID] = false;
	}

	public static final boolean hasItem(int missionID, int subID) {
		// Reads the missionValues entry at flat index missionID*5+subID; any nonzero value counts
		// as present.
		return getMissionValue(missionID,subID) !=0;
	}
	public static boolean isMissionComplete(int missionIndex) {
		// Checks the flat entries missionIndex*5 up to missionIndex*5+4, so mission 2 checks 10 to
		// 14. Each entry counts as done once countSubmissions finds its first bit set.
		for (int i=missionIndex*SubmissionCount;i<missionIndex*SubmissionCount+SubmissionCount;i++) {
			if (countSubmissions(i)==0)
				return false;
		}
		return true;
	}
	public static final void createBuffer() {
		// The buffer must exist before fillBuffer and getBuffer are called. The fill starts 15
		// pixels in and uses a fixed colour constant.
		SpriteEngine.initBuffer(320,220);
		SpriteEngine.fillBuffer(0, 15, 15, 320,220, -3483955);
		
		// paintOverlay and paintScreen draw through this reference.
		GameState.overlayBuffer = SpriteEngine.getBuffer(0);
	}
	public static boolean isReady(int slot) {
		// Also true for slots that were never started, since their value is 0.
		return GameState.timerValues[slot] <=0;
	}
	public static void drawMissionList(int n) {
		
		// selectedMission must be set first; the rest of the method reads it back.
		GameState.selectedMission=n;
		
		// Each mission uses two consecutive string ids, 6489+2n and 6490+2n, so mission 3 uses
		// 6495 and 6496.
		SceneEngine.setElementText(18, 79, 6490-1+GameState.selectedMission*2);
		SceneEngine.setElementText(18, 78, 6490+GameState.selectedMission*2);
		
		SceneEngine.setElementColor(18, 47+GameState.selectedMission, 10);
		// Moves element 26 to whatever position SceneEngine.elemX/elemY last held; this method
		// does not query it first.
		SceneEngine.moveElement(18, 26, SceneEngine.elemX, SceneEngine.elemY);
		
		// Goes through all 15 mission buttons. The current one gets colour 22 if its bit in
		// missionFlags is set and 10 if not; all others get 8. Marker element 62+i shows only for
		// the current mission.
		for (int i=0;i<15;i++) {
			boolean isCurrent = (i==GameState.selectedMission);
			if (GameState.isBitSet(GameState.missionFlags, i)) {
				SceneEngine.setElementColor(18, 47+i, isCurrent?22:8);
				SceneEngine.setElementVisible(18, 62+i, isCurrent);
			} else {
				SceneEngine.setElementColor(18, 47+i, isCurrent?10:8);
				SceneEngine.setElementVisible(18, 62+i, isCurrent);
			}
		}
		// Colour 24 or 19 marks whether the selected mission's flag bit is set.
		SceneEngine.setElementColor(18, 96, GameState.isBitSet(GameState.missionFlags, GameState.selectedMission)?24:19);
		
		// Places elements 96 and 95 at the selected mission's button (element 80+n), using the
		// position this query loads.
		SceneEngine.queryElement(18, 80+GameState.selectedMission);
		SceneEngine.moveElement(18, 96, SceneEngine.elemX, SceneEngine.elemY);
		
		SceneEngine.moveElement(18, 95, SceneEngine.elemX, SceneEngine.elemY);
		
		// The query must come before the width is read, because elemSpriteSet and elemFrame
		// describe element 96 only after it.
		SceneEngine.queryElement(18, 96);
		// Scales the frame width by completed steps out of 25 (5 entries of 5 steps). With a frame
		// 50 wide and 10 steps done, the fill is 20 pixels.
		int g = GameState.spriteSets[SceneEngine.elemSpriteSet].getFrameWidth(SceneEngine.elemFrame)*((countCompletedTotal(GameState.selectedMission))) / 25;
		SceneEngine.setElementWidth(18, 95,g);
		
	}
	public static final void shiftMissionList(int value, boolean isSmooth) {
		// Scrolls the whole screen, then puts five elements back at the x values saveLayoutFields
		// stored, so they stay where they were. saveLayoutFields must have run before the first
		// shift.
		SceneEngine.setScreenX(18, SceneEngine.getScreenX(18) + value);
		SceneEngine.setElementX(18, 79,GameState.layoutPos79);
		SceneEngine.setElementX(18, 17,GameState.layoutPos17);
		SceneEngine.setElementX(18, 78,GameState.layoutPos78);
		SceneEngine.setElementX(18, 18,GameState.layoutPos18);
		SceneEngine.setElementX(18, 19,GameState.layoutPos19);
		// Only smooth shifts refresh the layout; leaving the screen shifts back without a refresh.
		if (isSmooth) {
			SceneEngine.refreshLayout();
		}
	}
	public static void selectQuest(int questID) {
		// Set before drawQuestTabs, which disables the selected tab.
		GameState.selectedQuest =questID;
		
		SceneController.highlightTab(questID, 67, 1,20);
		drawQuestTabs();
		
		// Tab ids start at 1 but the quests vector starts at 0, hence questID-1. An id outside
		// 1..quests.size() throws.
		LotteryScene.showQuestDetails((short[])GameState.quests.elementAt(questID-1));
	}
	
	public static final boolean isSubmissionUnlocked(int mIndex, int sIndex) {
		// Bit mIndex*5+sIndex of flag set 62, the same bit markSubmitted sets.
		return GameHelper.readBit(62, mIndex*SubmissionCount+sIndex);
	}
	public static void drawQuestTabs() {
		// The bar's extent is read once before the loop, because every later query overwrites
		// elemX.
		SceneEngine.queryElement(67, 0);
		int c_minX1 = SceneEngine.elemX;
		int c_maxX1 = SceneEngine.elemX+SceneEngine.elemW;
		
		for (int i = 1;i<=20;i++) {
			SceneEngine.queryElement(67, i);
			int c_minX2 = SceneEngine.elemX;
			int c_minY2 = SceneEngine.elemY;
			SceneHelper.getElementBounds(67, i, GameState.tempBounds, c_minX2, c_minY2);
			// only tabs that lie mostly inside the tab bar stay enabled
			if(c_minX2+GameState.tempBounds[2]/3>=c_minX1&&c_minX2+GameState.tempBounds[2]/3*2<=c_maxX1) {
				SceneEngine.setElementEnabled(67, i, true);
			}else {
				SceneEngine.setElementEnabled(67, i, false);
			}
			}
		// Runs after the loop so the selected tab stays disabled even when it lies inside the bar.
		if(GameState.selectedQuest!=-1) {
			SceneEngine.setElementEnabled(67, GameState.selectedQuest, false);
			}
	}
	public static void handleNavigation() {
		// Each guard means another layer owns input this frame: the bar menu, a battle, a
		// transition, a dialog or a busy build controller.
		if(SceneHelper.isScreenOpen(76))
			return;
		if(BattleScreen.isActive())
			return;
		if(GameState.isTransitioning())
			return;
		if(GameState.dialogOpen)
			return;
		if(BuildController.isBusy())
			return;
		
		// Keys 14 and 2 move forward only while focus is below the last available mission. A
		// locked input is swallowed only after that bounds check.
		if ((Platform.isKeyPressed(14) || Platform.isKeyPressed(2)) && GameState.focusedMission < GameState.availableMissionCount -1) {
			if (GameState.inputLocked) {
				return;
			}
			GameState.focusedMission++;
			MenuController.selectElement(18, GameState.focusedMission+47);
			// Element 53 is mission index 6. Reaching it shifts the list 80 pixels left, and
			// stepping back to 52 (index 5) shifts it right again, so the list pages between
			// indices 5 and 6.
			if (GameState.focusedMission+47 == 53) {
				shiftMissionList(-80,true);
				
			}
		} else if ((Platform.isKeyPressed(8) || Platform.isKeyPressed(1)) && GameState.focusedMission > 0) {
			if (GameState.inputLocked) {
				return;
			}
			GameState.focusedMission--;
			MenuController.selectElement(18, GameState.focusedMission+47);
			if (GameState.focusedMission+47 == 52) {
				shiftMissionList(80,true);
			}
			
		} else if (MenuController.isConfirmPressed()) {
			
			// Confirm only selects the focused button again; handleMissionListState then reads
			// that selection.
			MenuController.selectElement(18, GameState.focusedMission+47);
		
		}
	}
	public static final void submitMission(int mIndex, int sIndex) {
		// The flag bit is set before unlockAvailableMissions runs, so that check already sees this
		// entry.
		markSubmitted(mIndex,sIndex);
		Platform.log("missionID: "+(mIndex/SubmissionCount)+" submissionID: "+ (mIndex% SubmissionCount));
		// The event carries mIndex split by 5, so mIndex 12 gives 2 and 2; sIndex is not included.
		GameState.queueEvent(new int[]{10, (mIndex/SubmissionCount),(mIndex% SubmissionCount)});
		unlockAvailableMissions();
	}
	
	public static void buildMissionTable(int n) {
		
		short[] strIDs=new short[SubmissionCount];
		short[] select=new short[SubmissionCount];
		short[] unselect=new short[SubmissionCount];
		String[] lockStates=new String[SubmissionCount];
		String[] submissions=new String[SubmissionCount];
		String[] attributValues=new String[SubmissionCount];
		String[] pointValues=new String[SubmissionCount];
		String[] rewardTime=new String[SubmissionCount];
		short[] progressValues=new short[SubmissionCount];
		short[] colorStrIDsEasy=new short[SubmissionCount];
		short[] colorStrIDsHard=new short[SubmissionCount];
		
		// Fresh row arrays on each build. rowOffsets stays all zero because new short arrays start
		// at 0.
		GameState.rowOffsets=new short[SubmissionCount];
		GameState.rowHeights=new short[SubmissionCount];
		
		SceneEngine.queryElement(50, 10);
		// Every row gets the row height of element 10 on screen 50.
		int h=SceneEngine.rowHeight;
		for (int i=0;i<SubmissionCount;i++) {
			// subIndex is the flat entry n*5+i, so mission 2 row 3 is entry 13.
			int subIndex=toIndex(n,i);
			int countSubs=countSubmissions(subIndex);
			boolean isComplete=GameState.isSubmissionDone(subIndex);
			
			// The row label id is 6536+subIndex.
			strIDs[i]=(short) (6535+subIndex+1);
			select[i]=(short) (isComplete?1:0);
			// unselect is always the opposite 0/1 of select, and the two drive column visibility
			// for completed and open rows.
			unselect[i]=(short) (1-select[i]);
			// The lock reason is checked in order: points, then the previous entry, then the
			// attribute. If none blocks, lockStates[i] stays null.
			if (!isComplete) {
				boolean needLastMission=GameState.getMissionData(subIndex, 2)>0;
				int neededPoints=GameState.getMissionData(subIndex, 1);
				int neededAttribut=GameState.getMissionData(subIndex, 3);
				
				// Example: with 300 points and 500 needed, the text is format 336 filled with
				// "500".
				if (GameActions.getPoints()<neededPoints) {
					lockStates[i]=GameState.formatText(336,String.valueOf(neededPoints));
					
				} else if (needLastMission&&subIndex>0&&countSubmissions(subIndex-1)==0) {
					lockStates[i]=BuildController.getString(2663);
					
				} else if (neededAttribut != -1 && !GameState.hasAttribute(neededAttribut)){
					// Attribute 4221 selects string 401; any other attribute uses 402.
					lockStates[i]=BuildController.getString(neededAttribut == 4221?401:402);
				}
			}
			
			// A full run of 5 shows two joined strings; anything less shows a "k/5" count such as
			// "3/5".
			submissions[i]=(countSubs==SubmissionCount?new StringBuffer().append(BuildController.getString(360)).append(BuildController.getString(2189)).toString():new StringBuffer().append(countSubs).append("/").append(SubmissionCount).toString());
			attributValues[i]=GameState.formatNumber(GameState.getMissionData(subIndex, 6), false);
			pointValues[i]=String.valueOf(GameState.getMissionData(subIndex, 7));
			rewardTime[i]=String.valueOf(GameState.getMissionData(subIndex, 5));
			
			// The colour id is 2477 plus the 0..2 rating from countSubmissionsValue; demo mode
			// always uses rating 2.
			colorStrIDsEasy[i]=(short) (2477+(GameConfig.demoMode?2:countSubmissionsValue(n,i)));
			colorStrIDsHard[i]=(short) (GameState.getMissionData(subIndex, 8)==0?20:22);
			// The bar width is frame 32's width times steps done over 5, so 3 of 5 on a 60-wide
			// frame gives 36.
			progressValues[i]=(short) (GameState.spriteSets[71].getFrameWidth(32)*countSubs/SubmissionCount);
			GameState.rowHeights[i]=(short)h;
		}
		// The table is bound with select as its row data before the columns are attached.
		SceneEngine.bindTable(46, 7, 50, 11, select, 1, false, false);
		SceneEngine.bindColumn(10, 2,strIDs);
		SceneEngine.bindTextColumn(20, 6,lockStates);
		SceneEngine.bindTextColumn(19, 6,attributValues);
		SceneEngine.bindTextColumn(18, 6,pointValues);
		SceneEngine.bindTextColumn(21, 6,rewardTime);
		SceneEngine.bindTextColumn(16, 6,submissions);
		SceneEngine.bindColumn(4, 3, progressValues);
		SceneEngine.bindColumn(17, 2,colorStrIDsEasy);
		SceneEngine.bindColumn(2, 0,colorStrIDsHard);
		
		// Every column below gets select in field 5; the group after it gets unselect, so the two
		// sets show for opposite rows.
		SceneEngine.bindColumn(7, 5,select);
		SceneEngine.bindColumn(8, 5,select);
		SceneEngine.bindColumn(2, 5,select);
		SceneEngine.bindColumn(16, 5,select);
		SceneEngine.bindColumn(15, 5,select);
		SceneEngine.bindColumn(3, 5,select);
		SceneEngine.bindColumn(5, 5,select);
		SceneEngine.bindColumn(19, 5,select);
		SceneEngine.bindColumn(18, 5,select);
		SceneEngine.bindColumn(21, 5,select);
		SceneEngine.bindColumn(24, 5,select);
		SceneEngine.bindColumn(22, 5,select);
		SceneEngine.bindColumn(23, 5,select);
		SceneEngine.bindColumn(17, 5,select);
		SceneEngine.bindColumn(12, 5,unselect);
		SceneEngine.bindColumn(13, 5,unselect);
		SceneEngine.bindColumn(14, 5,unselect);
		SceneEngine.bindColumn(20, 5,unselect);
		SceneEngine.bindColumn(9, 5,unselect);
		
		// Rows share one height, and both offset columns read the same all-zero array.
		SceneEngine.bindColumn(10, 14,GameState.rowHeights);
		SceneEngine.bindColumn(10, 13,GameState.rowOffsets);
		SceneEngine.bindColumn(10, 17,GameState.rowOffsets);
	}
	static int computeTotal(boolean useCorrect,boolean particleResults) {
		// The first argument reaches sumRewards as isEasy and the second as sumCorrect. The second
		// also picks the bonus: primary when true, secondary otherwise. Example: rewards 120 plus
		// a primary bonus of 30 returns 150.
		int total = sumRewards(useCorrect,particleResults);
		int space = (particleResults)?GameActions.getPrimaryBonus():GameActions.getSecondaryBonus();
		return total+space;
	}
	public static final void collectRewards(int m, int index) {
		// The list is cleared first, so each call holds only the rows of this run.
		GameState.pendingRewards.removeAllElements();
		// index is inclusive: index 2 adds rows m*5, m*5+1 and m*5+2. Rows whose first entry is -1
		// are skipped.
		for (int i=0;i<=index;i++) {
			short[] rewardd = GameState.rewardTable[m*SubmissionCount+i];
			if (rewardd[0] != -1)
				GameState.addRewards(rewardd,false);
			
		}
	}
	public static final void enableSlot(int slot) {
		// Only marks the slot active; the stored value is kept, so a paused countdown resumes
		// where it stopped.
		GameState.timerActive[slot] = true;
	}
	public static void handleMissionMenu() { 
		if(GameState.isTransitioning())
			return;
		
		if(GameState.dialogOpen)
			return;
		
		// menuFlag2 means focus is on the top option rather than in the table; in any other case
		// nothing happens here.
		if (GameState.menuFlag2) {
			if (MenuController.isConfirmPressed()) {
				MenuController.selectElement(46, 8);
				
				updateMusicToggle();
			} else if (!(Platform.isKeyPressed(2)|| Platform.isKeyPressed(14))) {
				if (GameState.selectedScene != 46 || GameState.selectedElement != 8) MenuController.focusElement(46, 8);
				} else {
				// A down key moves out of the option. Unlocked input rebuilds the table and drops
				// focus; locked input also clears menuFlag2 and restores the saved scroll
				// position.
				SoundPlayer.play(90);
				if (!GameState.inputLocked) {
					buildMissionTable(GameState.selectedMission);
					BattleScreen.resetTable();
					SceneHelper.releaseElement(GameState.selectedScene, GameState.selectedElement);
					GameState.selectedScene = -1;
					GameState.selectedElement = -1;
				} else {
					SceneHelper.releaseElement(GameState.selectedScene, GameState.selectedElement);
					GameState.selectedScene = -1;
					GameState.selectedElement = -1;
					GameState.menuFlag2 = false;
					SceneEngine.scrollPos = GameState.savedScroll;
				}
				
				// A negative scrollLimit means the rows overflow, so the scroll hint (element 14)
				// is shown.
				if (SceneEngine.scrollLimit < 0 && !GameState.inputLocked) {
					SceneEngine.setElementVisible(46, 14, true);
					SceneEngine.setElementVisible(46, 15, false);
				}
			}
		}
	}

	public static final void createSlotWidgets() {
		// There are 19 looping sprites on sheet 3. Indices 0..16 get animations 0..16 and the last
		// two get 17 and 18 through s, so widget i always plays animation i.
		GameState.slotWidgets = new SpriteEngine[19];
		int s = 0;
		for (int i=0;i<GameState.slotWidgets.length;i++) {
			GameState.slotWidgets[i] = new SpriteEngine(GameState.spriteSets[3], 0,0);
			if (i < 17) {
				GameState.slotWidgets[i].setAnimation(0+i,-1,true);
			} else {
				GameState.slotWidgets[i].setAnimation(17+s,-1,true);
				s++;
			}
		}

	}
	public static final void hideEvent(int slot) {
		// Stops the countdown but keeps its value, so enableSlot can resume it.
		GameState.timerActive[slot] = false;
	}
	static void enterQuestState() {
		// The demo hint flag is cleared only outside demo mode.
		if(!GameConfig.demoMode)GameState.demoHint=false;
		GameState.menuFlag2=true;
		GameState.currentTab=1+(GameState.initialTab-1);
		GameState.visibleTabCount=0;
		// Counts the enabled tabs; handleBackKey uses the count to stop moving right at the last
		// one.
		for(int i=1;i<=20;i++) {
			if(SceneEngine.isElementEnabled(67,  i)) {
				GameState.visibleTabCount++;
			}
		}
		Platform.log ("\n-------STATE_INGAME_QUESTS:--------- ");
		Platform.log ("-------numberQuestTabButton:---------  "+ GameState.visibleTabCount);
		// If the start tab lies past the first page, the bar scrolls by the tab pitch (tab 2's x
		// minus tab 1's x) times the overflow. Example: tabsPerPage 4 and tab 6 give -(5-3)
		// pitches.
		if (GameState.currentTab-1>=GameState.tabsPerPage-1) {
			SceneEngine.queryElement(67, 1);
			int x=SceneEngine.elemX;
			SceneEngine.queryElement(67, 2);
			GameState.scrollTabs( -(GameState.currentTab-1-(GameState.tabsPerPage-1)) * (SceneEngine.elemX-x));
		}
	}
	
	static int getCount(int questID) {
		switch (questID) {
		case 0:
			// Quest 0 is the quest progress plus the primary bonus.
			return BattleLogic.getQuestProgress(questID)+GameActions.getPrimaryBonus();
		case 1:
			// Quest 1 uses live progress in mission types 4 and 1 or in state 11; otherwise it
			// parses stats[13], which throws if that text is not a number. Every other id gives 0.
			if (GameState.missionType == 4 || GameState.missionType == 1 || GameState.state == 11) {
				return BattleLogic.getQuestProgress(questID);
			} else {
				return Integer.parseInt(GameState.stats[13]);
			}
		default:
			return 0;
		}	
	}
	static void purchaseItem(int itemID) {
		// 0 in itemPurchasable marks a row that is already bought.
		if (GameState.itemPurchasable[itemID] == 0)
			return;
		else {
			// The price is recomputed from the row at each use: for the funds check, the deduction
			// and the error message.
			if (BuildController.hasResources(7,BattleScreen.computeValue(GameState.shownRows, itemID))) {
				SoundPlayer.play(109);
			
			// Column 7 of the row holds the code that getSlotType maps to an equipment slot.
			int slotID = BattleScreen.getSlotType(Integer.parseInt(GameState.shownRows[itemID][7]));
			// The price comes out of gems or coins, whichever currency usesGems selects.
			if (GameState.usesGems()) {
				GameActions.addGems(-BattleScreen.computeValue(GameState.shownRows, itemID));
			} else {
				GameActions.addCoins(-BattleScreen.computeValue(GameState.shownRows, itemID));
			}
			int s = 0;
			switch (itemID) {
			case 0:
				s = 0x9f70;
				break;
			case 1:
				s = 0x9f71;
				break;
			case 2:
				s = 0xa59c;
				break;
			case 3:
				s = 0xa59d;
				break;
			}
			// Column 5 is parsed as the installed item's id. The row is then marked bought and the
			// display arrays are rebuilt from it.
			BattleScreen.installItem(slotID,Short.parseShort(GameState.shownRows[itemID][5]));
			GameState.itemPurchasable[itemID] = 0;
			refreshItemLists();
			} else {
				// Not enough funds shows error 1 with the price instead of buying.
				ShopMenu.showError(1, BattleScreen.computeValue(GameState.shownRows, itemID), 41);
			}
		}
	}
	static boolean handleShopInput() {
		// Returns false while shop screen 93 is closed, so the caller goes on with its own input.
		if (!SceneHelper.isScreenOpen(93)) {
			return false;
		}
		switch (MenuScreen.getPendingSelection(93)) {
		// Selection 5 closes the shop. If screen 54 is also open, the current state is saved as
		// the return screen before changing to state 25.
		case 5:
			SoundPlayer.play(89);
			resetMenuState();
			if (SceneHelper.isScreenOpen(54)) {
				GameState.returnScreen = GameState.state;
				MenuController.changeState(25);
			}
			return true;
		default:
			BattleScreen.updateTable();
			// A row is bought on pointer release, or on confirm or key 18 while menuFlag2 is off,
			// but never during a drag. The selection is cleared afterwards so one press buys once.
			if (SceneEngine.selectedEntry != -1 && (Platform.isPointerReleased() || ((MenuController.isConfirmPressed() || Platform.isKeyPressed(18)) && !GameState.menuFlag2)) && !Platform.isDragging()) {
				purchaseItem(SceneEngine.selectedEntry);
				SceneEngine.selectedEntry = -1;
				SceneEngine.tappedEntry = -1;
			}
			// True means the shop used this frame's input; the caller returns right away.
			return true;
		}
	}
	public static final void handleStateAction(int state) {
		switch (state) {
		
		case 0:
			// Entering the detail screen: all screens are closed before screen 46 opens over
			// background 1.
			SceneHelper.closeAllScreens();
			SceneHelper.setBackground(1);
			SceneHelper.openScreen(46);
			
			// The header text id is 6521 plus the mission index.
			SceneEngine.setElementText(46, 5, 6521+GameState.selectedMission);
			
			buildMissionTable(GameState.selectedMission);
			BattleScreen.resetTable();
			
			// Both scroll hints start hidden; element 14 comes back only when the rows overflow.
			SceneEngine.setElementVisible(46, 14, false);
			SceneEngine.setElementVisible(46, 15, false);
			if (SceneEngine.scrollLimit < 0) {
				SceneEngine.setElementVisible(46, 14, true);
				SceneEngine.setElementVisible(46, 15, false);
			}
			// optionEnabled is loaded from the saved option 2 here, on every entry.
			GameState.optionEnabled = MenuController.getOption(2);
			if (!GameConfig.demoMode) {
			updateMusicToggle();
			}
			break;
		case 1:
			SceneEngine.clearTableData();
			break;
		case 2:
			// Locked input hides both scroll hints every frame.
			if (GameState.inputLocked) {
				SceneEngine.setElementVisible(46, 14, false);
				SceneEngine.setElementVisible(46, 15, false);
			}
			handleMissionMenu();
			
			switch (MenuScreen.getPendingSelection(46)) {
			case 8:
				SoundPlayer.play(57);
				// Toggles the option, saves it back to option 2 and refreshes its display.
				GameState.optionEnabled=!GameState.optionEnabled;
				MenuController.setOption(2,GameState.optionEnabled);
				updateMusicToggle();
				
				break;
			// Selection 13 leaves to state 7, unlocks input and releases the button.
			case 13:
				SoundPlayer.play(89);
				MenuController.changeState(7);
				
				GameState.inputLocked = false;
				
				SceneHelper.releaseElement(46, 13);
				break;
			}
			BattleScreen.updateTable();
			
			// A row acts on pointer release, or on confirm or key 18 while focus is not on the top
			// option.
			if (SceneEngine.selectedEntry != -1  && (Platform.isPointerReleased() || ((MenuController.isConfirmPressed() || Platform.isKeyPressed(18))&& !GameState.menuFlag2))) {
					
					// Only rows whose entry is marked done by isSubmissionDone can be played; any
					// other row only clears the selection below.
					if (isSubmitted(GameState.selectedMission,SceneEngine.selectedEntry)) {
						GameState.inputLocked =false;
						// Field 8 chooses the energy pool (1 or not 1) and, below, which
						// out-of-energy message appears.
						int x=getSubmissionField(GameState.selectedMission,SceneEngine.selectedEntry,8);
						if (BattleLogic.getEnergy(x==1)>0) {
							GameState.currentLevel=toIndex(GameState.selectedMission,SceneEngine.selectedEntry);
							// The stage is the steps done, capped at 4, so a fully done entry
							// replays its last stage.
							GameState.currentSubLevel=Platform.min(countSubmissions(GameState.currentLevel),4);
							
							if (SaveData.isUnlocked(GameState.currentLevel)) {
								
								short[][] afp=GameState.findQuestParts(GameState.questData,GameState.questMeta, GameState.currentLevel);

								SoundPlayer.play(90);
								
								// The story event runs only on a first stage with quest parts
								// present: stage 1 for entry 0, stage 0 for any other entry. Every
								// other case starts the mission directly.
								if (afp!=null && afp[0] !=null && ((GameState.currentLevel == 0 && GameState.currentSubLevel == 1)||(GameState.currentLevel != 0 && GameState.currentSubLevel == 0)))	{
									GameState.queueEvent(new int[]{45, GameState.selectedMission, GameState.currentLevel}, true);
									MenuController.changeState(7);
									
								} else {
									BattleScreen.startMission(1,GameState.optionEnabled, true);
								}
								
							} else {
								// Error 3 shows what SaveData.getRequirement returns for this
								// entry.
								ShopMenu.showError(3, SaveData.getRequirement(GameState.currentLevel),41);
							}
						} else {
							SoundPlayer.play(91);
							// Field 8 value 0 gives message 6 and value 1 gives message 8; any
							// other value only plays the sound. The same text is stored in
							// dialogTexts[2] and shown before the change to state 41.
							switch (x) {
							case 0:
								GameState.dialogTexts[2] = LotteryScene.composeMessage(6,ShopMenu.getCurrencyLabel(1));
								ShopMenu.showDialog(LotteryScene.composeMessage(6,ShopMenu.getCurrencyLabel(1)),2,false);
								MenuController.changeState(41);
								break;
							case 1:
								GameState.dialogTexts[2] = LotteryScene.composeMessage(8,ShopMenu.getCurrencyLabel(1));
								ShopMenu.showDialog(LotteryScene.composeMessage(8,ShopMenu.getCurrencyLabel(1)),2,false);
								MenuController.changeState(41);
								break;

							}
						}
						BattleScreen.clearSelection();
				}					
				// Cleared on every path, so one release or press acts only once.
				SceneEngine.selectedEntry = -1;
				SceneEngine.tappedEntry = -1;
				
			}
			break;
		}
		
	}
	static void handleGridInput() {
		int selectIndex;
		
		// menuFlag2 means the quest tab bar has focus; handleBackKey handles input then.
		if(GameState.menuFlag2) {
			return;
		}else if(GameState.isTransitioning()) {
			return;
		}
		else if(GameState.dialogOpen) {
			return;
		}
		else if(SceneHelper.isScreenOpen(59)&&!GameState.menuFlag2) {
			// selectIndex is the focused element's position in gridLayout, which lists the grid
			// elements three per row.
			selectIndex=MenuController.indexOf(GameState.selectedElement, GameState.gridLayout);
			// Elements 2, 10 and 18 are outside the grid and have their own up/down routes.
			if(GameState.selectedElement==2||GameState.selectedElement==10||GameState.selectedElement==18) {
				if((Platform.isKeyPressed(8)|| Platform.isKeyPressed(1))) {
					// Up from element 2 hands focus to the tab bar: the scroll hints are hidden
					// and menuFlag2 is set.
					if (GameState.selectedElement == 2) {
						SceneEngine.setElementVisible(58, 23, false);
						SceneEngine.setElementVisible(58, 24, false);
						SceneHelper.releaseElement(GameState.selectedScene, GameState.selectedElement);
						GameState.menuFlag2=true;
						SoundPlayer.play(90);
					}
					// Up from 18 goes to 30 if bonus slot 30 shows, else to 11 if enabled, else to
					// the fallback 10.
					if (GameState.selectedElement == 18) {
						if(GameState.bonusSlot30Visible) {
							MenuController.focusElement(59, 30);
							SoundPlayer.play(91);
						}else {
							if(SceneEngine.isElementEnabled(59, 11)) {
								MenuController.focusElement(59, 11);
								SoundPlayer.play(91);
							}else {
								SceneHelper.selectFallback(59, 10);
								SoundPlayer.play(91);
							}
						}
						updateScroll();
					} else if (GameState.selectedElement==10) {
						if (GameState.bonusSlot29Visible) {
							MenuController.focusElement(59, 29);
							SoundPlayer.play(91);
						} else {
							if (SceneEngine.isElementEnabled(59, 3)) {
								MenuController.focusElement(59, 3);
								SoundPlayer.play(91);
							} else {
								MenuController.focusElement(59, 2);
								SoundPlayer.play(91);
							}
						}
						updateScroll();
					}
					GameState.lastFocused=GameState.selectedElement;
				}else if((Platform.isKeyPressed(14)|| Platform.isKeyPressed(2))) {
					// Down from 2 tries 30, 11, then 10; down from 10 tries 31, 19, then 18. Down
					// from 18 has no target.
					if (GameState.selectedElement == 2) {
						if (GameState.bonusSlot30Visible) {
							MenuController.focusElement(59, 30);
							SoundPlayer.play(91);
						} else if (SceneEngine.isElementEnabled(59, 11)) {
							MenuController.focusElement(59, 11);
							SoundPlayer.play(91);
						} else if (SceneEngine.isElementEnabled(59, 10)) {
							MenuController.focusElement(59, 10);
							SoundPlayer.play(91);
						}
					} else if (GameState.selectedElement == 10) {
						if (GameState.bonusSlot31Visible) {
							MenuController.focusElement(59, 31);
							SoundPlayer.play(91);
						} else if (SceneEngine.isElementEnabled(59, 19)) {
							MenuController.focusElement(59, 19);
							SoundPlayer.play(91);
						} else if (SceneEngine.isElementEnabled(59, 18)) {
							MenuController.focusElement(59, 18);
							SoundPlayer.play(91);
						}
					}
					GameState.lastFocused=GameState.selectedElement;
					updateScroll();
					
				}
				// Focus is put back on lastFocused every frame, so a key with no target leaves
				// focus where it was.
				MenuController.focusElement(59, GameState.lastFocused);
			} else {
				// grid navigation, three elements per row
				if ((Platform.isKeyPressed(14) || Platform.isKeyPressed(2)) && (selectIndex<6)) {
					if (SceneEngine.isElementEnabled(59, GameState.gridLayout[selectIndex+3])) {
						MenuController.focusElement(GameState.selectedScene,GameState.selectedElement=GameState.gridLayout[selectIndex+3]);SoundPlayer.play(91);
					} else if(selectIndex<3&&SceneEngine.isElementEnabled(59, 10)) {
						MenuController.focusElement(GameState.selectedScene,10);SoundPlayer.play(91);
					}else if (SceneEngine.isElementEnabled(59, 18)) {
						MenuController.focusElement(GameState.selectedScene,18);SoundPlayer.play(91);
					}
					GameState.lastFocused=GameState.selectedElement;
					
					updateScroll();
				} else if (Platform.isKeyPressed(8) || Platform.isKeyPressed(1)) {
			// Up from rows two and three targets the cell three places back, falling back to 10
			// from row three or to 2. Up from the first row hands focus to the tab bar.
			if(selectIndex>2) {
					if (SceneEngine.isElementEnabled(59, GameState.gridLayout[selectIndex-3])) {
						MenuController.focusElement(GameState.selectedScene,GameState.selectedElement=GameState.gridLayout[selectIndex-3]);SoundPlayer.play(91);
					} else if(selectIndex>5&&SceneEngine.isElementEnabled(59, 10)) {
						MenuController.focusElement(GameState.selectedScene,10);SoundPlayer.play(91);
					}else if (SceneEngine.isElementEnabled(59, 2)) {
						MenuController.focusElement(GameState.selectedScene,2);SoundPlayer.play(91);
					}
					updateScroll();
			} else {
				SceneEngine.setElementVisible(58, 23, false);
				SceneEngine.setElementVisible(58, 24, false);
				SceneHelper.releaseElement(GameState.selectedScene, GameState.selectedElement);
				GameState.menuFlag2=true;
				SoundPlayer.play(90);
			}
					GameState.lastFocused=GameState.selectedElement;
				} else if ((Platform.isKeyPressed(10)|| Platform.isKeyPressed(3))&&(selectIndex%3!=0)) {
					if (SceneEngine.isElementEnabled(59, GameState.gridLayout[selectIndex-1])) {
						MenuController.focusElement(GameState.selectedScene,GameState.selectedElement=GameState.gridLayout[selectIndex-1]);SoundPlayer.play(91);
					} else if (selectIndex>=2&&SceneEngine.isElementEnabled(59, GameState.gridLayout[selectIndex-2])&&(selectIndex-1)%3!=0) {
						MenuController.focusElement(GameState.selectedScene,GameState.selectedElement=GameState.gridLayout[selectIndex-2]);SoundPlayer.play(91);
					}
					GameState.lastFocused=GameState.selectedElement;
				} else if ((Platform.isKeyPressed(12)|| Platform.isKeyPressed(4))&&(selectIndex%3!=2)) {
					if (SceneEngine.isElementEnabled(59, GameState.gridLayout[selectIndex+1])) {
						MenuController.focusElement(GameState.selectedScene,GameState.selectedElement=GameState.gridLayout[selectIndex+1]);SoundPlayer.play(91);
					} else if ((selectIndex+2)%3!=0&&SceneEngine.isElementEnabled(59, GameState.gridLayout[selectIndex+2])) {
						MenuController.focusElement(GameState.selectedScene,GameState.selectedElement=GameState.gridLayout[selectIndex+2]);SoundPlayer.play(91);
					} 
					GameState.lastFocused=GameState.selectedElement;
				} else if(MenuController.isConfirmPressed()) {
					// Confirm sets selectionConfirmed and returns before the refocus and the
					// highlight hiding.
					SceneHelper.releaseElement(GameState.selectedScene, GameState.selectedElement);
					GameState.selectionConfirmed=true;
					return;
				}
				MenuController.focusElement(59, GameState.lastFocused);
			}
		} else if(SceneHelper.isScreenOpen(58)&&!GameState.menuFlag2) {
			// On screen 58, up hands focus back to the tab bar, the same way as up from element 2.
			if (Platform.isKeyPressed(8) || Platform.isKeyPressed(1)) {
				SceneEngine.setElementVisible(58, 23, false);
				SceneEngine.setElementVisible(58, 24, false);
				SceneHelper.releaseElement(GameState.selectedScene, GameState.selectedElement);
				GameState.menuFlag2=true;
				SoundPlayer.play(90);
			}else {
				if(MenuController.isConfirmPressed()) {
					SceneHelper.releaseElement(GameState.selectedScene, GameState.selectedElement);
					GameState.selectionConfirmed=true;
				}
			}
		}
		// The tab highlight stays hidden while the content has focus; handleBackKey shows it
		// again.
		SceneEngine.setElementVisible(67, 21, false);
		
	}
	public static final int getMissionValue(int mIndex, int sIndex) {
		// Same flat index m*5+s as toIndex.
		return GameState.missionValues[mIndex*SubmissionCount+sIndex];
	}
	public static boolean isModeTwo() {
		return GameState.gameMode == 2;
	}
	static int countCompletedTotal(int m) {
		// Adds the steps done in the mission's five entries, so the total runs from 0 to 25;
		// drawMissionList scales its bar by it.
		int s=0;
		int subIndex = toIndex(m, 0);
		for (int i=0;i<SubmissionCount;i++)
			{s+=countSubmissions(subIndex+i);}
		return s;
				
	}
	public static final void refreshWidgets(int slot) {
		// Every widget gets the same variant.
		for (int i=0;i<GameState.slotWidgets.length;i++)
			GameState.slotWidgets[i].setVariant(slot);
	}
	public static final boolean isAllComplete(int m) {
		int subIndex = toIndex(m, 0);
		for (int i=0;i<SubmissionCount;i++) {
			// True only when each of the five entries has all 5 bits; an entry with 4 is enough to
			// return false.
			if (countSubmissions(subIndex+i)!=SubmissionCount)
				return false;
		}
		return true;
	}
	public static final int getSubmissionField(int m,int s,int fieldID) {
		// The callers use field 1 as the points needed (isAvailable) and field 8 to pick the
		// energy pool and bonus.
		return GameState.submissionData[toIndex(m,s)][fieldID];
	}
	static int sumRewards(boolean isEasy,boolean sumCorrect) {
		int sum = 0;
		ObjectList rewardList = LotteryScene.buildItemList(isEasy);
		// Picks up to maxRewardCount rewards and stops early if the list runs out. Each pick is
		// removed so it is not counted twice. The sum uses stat 28 when sumCorrect is true and
		// stat 29 otherwise.
		for(int i=0;rewardList.size()>0&& i<GameState.maxRewardCount;i++) {
			BattleUnit r = GameState.pickReward(rewardList,sumCorrect);
			int rewardValue = sumCorrect?r.getStat(28):r.getStat(29);
			sum+=rewardValue;
			rewardList.removeElement(r);
		}
		return sum;
	}
	public static final void clearSlots(boolean exSetSlots) {
		// panelsCleared starts true and is also true when no panel array exists yet.
		GameState.panelsCleared = true;
		if (GameState.panelSprites == null) return;
		
		for (int i=0;i<GameState.panelSprites.length;i++) {
			// With exSetSlots set, slots that are empty or still animating are kept and
			// panelsCleared turns false. Only finished sprites are removed. Without it every slot
			// is emptied.
			if ((exSetSlots && (GameState.panelSprites[i]==null || !GameState.panelSprites[i].isFinished()))) {
				GameState.panelsCleared = false;
			} else {
				removePanelSprite(i);
			}
		}
	}
	public static final void removePanelSprite(int slot) {
		GameState.panelSprites[slot] = null;
	}
	public static boolean checkReadyFlag() {
		return GameState.isLoaded(false);
	}
	static void refreshItemLists() {
		// Rebuilds the display arrays from itemPurchasable (1 open, 0 bought). The arrays must
		// already exist, as loadItemTable creates them.
		for (int i=0; i<GameState.itemPurchasable.length; i++) {
			GameState.itemPurchasableFlags[i]=GameState.itemPurchasable[i];
			// The sold flag is the inverse; colour 4 marks an open row and 2 a bought one.
			GameState.itemSoldFlags[i]=(short)(GameState.itemPurchasable[i]==1?0:1);
			GameState.itemColorIds[i]=(short)(GameState.itemPurchasable[i]==1?4:2);
			// An open row shows its price and currency word, e.g. "150 " followed by string 359
			// when gems are used; a bought row shows column 3 text.
			GameState.itemPriceLabels[i]=GameState.itemPurchasable[i]==1?new StringBuffer().append(BattleScreen.computeValue(GameState.shownRows, i)).append(" ").append(BuildController.getString(GameState.usesGems()?359:358)).toString():GameState.shownRows[i][3];
			GameState.itemIconIds[i]=(short)(GameState.itemPurchasable[i]==0?47:46);
			int slotID = BattleScreen.getSlotType(Integer.parseInt(GameState.shownRows[i][7]));
			GameState.itemSlotLabels[i]=""+BattleScreen.getSlotName(slotID);
		}
	}
	public static boolean isModeThree() {
		return GameState.gameMode == 3;
	}
	static void beginQuest(boolean isEasy,int n,String[] m) {
		// Difficulty 0 is easy and 1 is hard.
		BattleScreen.setDifficulty(isEasy?0:1);
		GameState.startQuest(n,m);
		
		// Both computeCost calls run before addPoints, so the counter shows exactly the cost that
		// is taken.
		MenuScreen.setCounter(3, MenuScreen.computeCost(GameActions.getPoints()));
		GameActions.addPoints(-MenuScreen.computeCost(GameActions.getPoints()));
		MenuScreen.setCounterStep(7, 1);
		MenuScreen.startCounter(7);
		
	}
	
	public static int toIndex(int m,int s) {
		// Example: mission 2, submission 3 gives 13.
		return m*SubmissionCount+s;
	}
	
	public static final int countSubmissions(int mIndex) {
		int count=0;
		while (count <SubmissionCount &&isSubmissionUnlocked(mIndex,count)) count++;
		return count;
	}
	public static final void saveLayoutFields() {
		// Each query overwrites elemX, so each value is stored before the next query;
		// shiftMissionList restores these five values.
		SceneEngine.queryElement(18, 79);
		GameState.layoutPos79=SceneEngine.elemX;
		SceneEngine.queryElement(18, 17);
		GameState.layoutPos17=SceneEngine.elemX;
		SceneEngine.queryElement(18, 78);
		GameState.layoutPos78=SceneEngine.elemX;
		SceneEngine.queryElement(18, 18);
		GameState.layoutPos18=SceneEngine.elemX;
		SceneEngine.queryElement(18, 19);
		GameState.layoutPos19=SceneEngine.elemX;
	}
	public static final void updateWidget(int slot, int x, int y) {
		// A load that reloads sheet 3 gives it a new Clock: the widgets are made anew on it.
		if (GameState.slotWidgets[slot].getSpriteSet() != GameState.spriteSets[3]) createSlotWidgets();
		// The position is set before update so this frame's update runs at the new place.
		GameState.slotWidgets[slot].setPosition(x, y);
		GameState.slotWidgets[slot].update();
	}
	public static final void unlockMission(int mIndex) {
		// Sets bit mIndex in flag set 52.
		GameHelper.setFlag(52, mIndex, true);
	}
	public static boolean isModeOne() {
		return GameState.gameMode == 1;
	}
	public static final void handleMissionListState(int state) {
		switch (state) {
		
		case 0:
			// Coming back from states 45, 25 or 41 skips the delayed intro music; every other
			// entry restarts its timer.
			if (GameState.lastState != 45 && GameState.lastState != 25 && GameState.lastState != 41) {
				GameState.enterTime = System.currentTimeMillis();
				GameState.introPending = true;
			}
	
			MenuController.prepareMenu();
			// A battle started from here comes back here (SceneController's route out of state 16).
			MenuController.setState(1);
			SceneHelper.closeAllScreens();
			SceneHelper.setBackground(0);
			SceneHelper.openScreen(18);
			
			// The bar menu's state is saved before four buttons are hidden; leaving restores it.
			GameMenuScreen.saveState();
			GameMenuScreen.hideButton(11);
			GameMenuScreen.hideButton(12);
			GameMenuScreen.hideButton(4);
			GameMenuScreen.hideButton(6);
		
			// The count is rebuilt by the loop below and bounds handleNavigation.
			GameState.availableMissionCount=0;
			GameState.focusedMission=GameState.selectedMission;
			
			saveLayoutFields();
			// A focus on the second page (index 6 or more) starts with the list shifted. Leaving
			// shifts it back with the same test.
			if (GameState.focusedMission +47 >= 53 && !GameState.inputLocked) {
				shiftMissionList(-80,true);
				
			}
			// Goes through all 15 missions: available ones get their number label and a visible
			// button. Frame 1 marks fully done missions, 2 open ones and 0 locked ones.
			for (int i=0;i<15;i++) {
				boolean isUnlocked=isAvailable(i);
				SceneEngine.setElementString(18, 32+i,isUnlocked?String.valueOf(i+1):"");
				SceneEngine.setElementVisible(18, 47+i, isUnlocked);
				if (isUnlocked) {
					GameState.availableMissionCount++;
					if (isAllComplete(i)) {
						SceneEngine.setElementFrame(18, 1 + i, 1);
					} else {
						SceneEngine.setElementFrame(18, 1 + i, 2);
					}
				
				} else {
					SceneEngine.setElementFrame(18, 1 + i, 0);

				}
			}
			
			drawMissionList(GameState.selectedMission);
			
			// With focus on index 8 or higher, only the left-page hint (element 23) shows.
			if (GameState.focusedMission-1>6) {
				SceneEngine.setElementVisible(18, 23, true);
				SceneEngine.setElementVisible(18, 24, false);
			}
			MenuController.finishMenu();
			break;
		case 1:
			GameMenuScreen.restoreState();
			// Closes any open shop and drops its lists.
			resetMenuState();
			
			GameState.inputLocked = false;
			if (GameState.focusedMission +47 >= 53) {
				// Undoes the entry shift without a refresh, so saved positions line up on the next
				// entry.
				shiftMissionList(80,false);
			}
			break;
		case 2:
			
			// The music starts only once more than 1000 ms have passed since entry.
			if (GameState.introPending && System.currentTimeMillis() - GameState.enterTime > 1000) {
				SoundPlayer.playMusic(20);
				GameState.introPending = false;
			}
			// Paging hints only matter when more than 7 missions are available; the hint shown
			// depends on which side of index 6 focus is.
			if (GameState.availableMissionCount -1 > 6) {
				SceneEngine.setElementVisible(18, 24, GameState.focusedMission>=6);
				SceneEngine.setElementVisible(18, 23, GameState.focusedMission<6);
			}
			
			handleNavigation();
			
			MenuController.updateMenu();
			GameState.runBarMenus();
			
			// While GameActions reports a block, the rest of this frame's input is skipped.
			if (GameActions.isBlocked()) {
			break;
			}
			
			if (handleShopInput()) {
				
				return;
			}
			BattleScreen.updateInput();
			
			int selected = MenuScreen.getPendingSelection(18);
			switch (selected) {
			case -1:
				break;
			case 23:
				
				SoundPlayer.play(90);
				break;
			case 24:
				
				SoundPlayer.play(90);
				break;
			default:
				// Buttons 47..61 map to missions 0..14. The first press selects the mission; a
				// second press on the same mission opens state 24.
				int selectID=selected-47;
				if (GameState.selectedMission != selectID) {
					SoundPlayer.play(91);
					drawMissionList(selectID);
				} else {
					SoundPlayer.play(90);
					MenuController.changeState(24);
					
				}
				break;
			}
			
			// Handles the bar menu (screen 76) buttons: pause, a dialog leading to state 40, state
			// 25 and the shop.
			switch (MenuScreen.getPendingSelection(76)) {
			
			case 4:
				
				SoundPlayer.play(90);
				
				MenuController.openPauseMenu();
				break;
			
			case 11:
				SoundPlayer.play(90);
				
				GameState.dialogTexts[2] = LotteryScene.composeMessage(11,ShopMenu.getCurrencyLabel(1));
				ShopMenu.showDialog(LotteryScene.composeMessage(11,ShopMenu.getCurrencyLabel(1)),2,false);
				MenuController.setReturnState(40);
				MenuController.changeState(41);
				
				break;
			case 6:
				SoundPlayer.play(90);
				GameState.returnScreen = GameState.state;
				MenuController.changeState(25);
				
				break;
			case 12:
				SoundPlayer.play(90);
				openShop();
				break;
				
			}
			break;
		}
		
	}
	public static final void unlockAvailableMissions() { 
		
		int availablePoints=GameActions.getPoints();
		
		// Goes over all 75 flat entries (15 missions of 5), skipping done ones.
		for (int i=0;i<75;i++) {
			if (GameState.isSubmissionDone(i))
				continue;
			// Returns at the first open entry needing more points than are owned, so later entries
			// are not checked this call.
			if (GameState.getMissionData(i,1)>availablePoints)
				return;
			boolean needLastMission=GameState.getMissionData(i,2)>0;
			int neededAttribut=GameState.getMissionData(i,3);
			// Unlocks when no previous entry is needed or the previous one has a step, and when
			// any needed attribute is owned.
			if ((!needLastMission || (i==0||(countSubmissions(i-1)>0))) 
					&& (neededAttribut == -1 || GameState.hasAttribute(neededAttribut))) 
				unlockMission(i);
		}
	}
	public static final boolean isAvailable(int mIndex) {
		// Mission 0 is always available. Others need the points of their first entry's field 1 and
		// a completed previous mission; unlockAll opens everything.
		return (mIndex==0 || ((GameActions.getPoints()>=getSubmissionField(mIndex,0,1)&&isMissionComplete(mIndex-1)))
				||  GameConfig.unlockAll);
	}
	static void initScrollBar() {
		
		int helpscroll=0;
		GameState.helpScroll = helpscroll;
		SceneEngine.setScreenY(59, 0);
		// -1 marks the scroll window as not yet measured. It is read from element 0 once and kept,
		// and updateScroll compares against it.
		if (GameState.scrollTop ==-1) {
			SceneEngine.queryElement(59, 0);
			GameState.scrollTop =SceneEngine.elemY;
			GameState.scrollHeight=SceneEngine.elemH;
		}
		// Puts element 0 back at its first y after any earlier scrolling.
		SceneEngine.setElementY(59, 0, GameState.scrollTop);
		
	}
	static void resetMenuState() {
		
		SceneHelper.closeScreen(93);
		resetLists();
		// Re-enables element 78, which openShop disables.
		SceneEngine.setElementActive(18, 78, true);
		GameState.shopOpen = false;
	}
	public static final void dismissTooltip() {
		
		if (GameState.pointerArrowId != -1) {
			// Hides the arrow but keeps its id, so updateOffscreenPointer reuses the same effect.
			BuildController.hideEffect(GameState.pointerArrowId);
		}
	}
	
	public static final void markSubmitted(int mIndex, int sIndex) {
		
		// Sets the bit that isSubmissionUnlocked and countSubmissions read.
		GameHelper.setFlag(62, mIndex*SubmissionCount+sIndex, true);
	}
	
	public static final void dismissPanel() {
		if (GameState.selectedPanel != -1 && GameState.panelVisible) {
			// selectedPanel is passed as the effect id to hide.
			BuildController.hideEffect(GameState.selectedPanel);
		} 
		
	}
	public static void updateTimers(int timeDelta) {
		// The core loop and the town both call this; the timers advance once per frame (a frame
		// with the same counter has no time to add).
		if (GameState.timerFrame == Platform.frameCounter) {
			return;
		}
		// The frame is recorded before the loop, so a second call in the same frame returns at
		// once.
		GameState.timerFrame = Platform.frameCounter;
		
		for (int i=0;i<21;i++) {
			// Expired flags are cleared on every tick, so isExpired reports true only for the
			// frame a slot reached zero.
			GameState.timerExpired[i] = false;
			// A slot counts down only in its own scene (or any scene when the scene is -1), only
			// while active, and only while it has time left.
			if ((GameState.timerScenes[i]==GameState.state || GameState.timerScenes[i] == -1) && GameState.timerActive[i] &&  GameState.timerValues[i] > 0) {
				GameState.timerValues[i] -= timeDelta;
				if (GameState.timerValues[i] <= 0) {
					GameState.timerExpired[i] = true;
					// Overshoot is clamped: 100 left and a delta of 150 give 0 with expired set.
					GameState.timerValues[i] = 0;
				}
			}
		}
	}
	public static long getCooldown(int slot) {
		return GameState.timerValues[slot];
	}
	public static final boolean isSubmitted(int mIndex,int sIndex) {
		return GameState.isSubmissionDone(toIndex(mIndex,sIndex));
	}
	
	static void handleQuestStartInput(String[] inputs){
			// A press outside popup element 8 closes screen 74.
			if(Platform.isPointerPressed()) {
				SceneEngine.queryElement(74, 8);
				if(!BuildController.inRect(SceneEngine.elemX, SceneEngine.elemY, SceneEngine.elemW, SceneEngine.elemH,Platform.pointerX,Platform.pointerY)) {
					if(SceneHelper.isScreenOpen(74)) {
						SceneHelper.closeScreen(74);
					}
				}
			}
			switch (MenuScreen.getPendingSelection(74)) {
			case 4:
				SoundPlayer.play(90);
				// Field 6 of inputs must read "true" for easy mode (field 7 for hard mode). Then
				// energy in that pool is checked before the quest begins; otherwise the popup
				// closes with a message.
				if (inputs[6].equals(String.valueOf(true)) ) {
					if (BattleLogic.getEnergy(true)>0) {
					beginQuest(true,GameState.questId,inputs);
					}else {
						SceneHelper.closeScreen(74);
						GameState.showMessage(23, GameState.composeText(2340,2321),2418,2073,false);
					}
				} else {
					SceneHelper.closeScreen(74);
					GameState.showNotice(BuildController.getString(2574));
				}
				
				break;
			case 5:
				SoundPlayer.play(90);
				
				if (inputs[7].equals(String.valueOf(true))) {
					if (BattleLogic.getEnergy(false)>0) {
					beginQuest(false,GameState.questId,inputs);
					} else {
						SceneHelper.closeScreen(74);
						GameState.showMessage(22, GameState.composeText(2340,2319),2418,2073,false);
					}
				} else {
					SceneHelper.closeScreen(74);
					GameState.showNotice(BuildController.getString(2574));
				}
				break;
			}
		}
	public static final void initArrays() {
		
		GameState.panelsLocked = false;
		GameState.panelsCleared = true;
		GameState.panelCount = 0;
		
		// Room for 210 panels; panelBounds holds four shorts per panel.
		GameState.panelSprites = new SpriteEngine[210];
		GameState.panelTypes = new byte[210];
		GameState.panelPosX = new short[210];
		GameState.panelPosY = new short[210];
		GameState.panelBounds = new short[210*4];
		GameState.panelStates = new byte[210];
		GameState.panelIds = new short[210];
	}
	
	public static final void paintScreen(int type) {
		
		if (!GameState.bufferEnabled) {
			return;
		}
		
		// Types -1 and 0 draw nothing.
		if (type != -1) {
			if (type != 0) {
				// draw into the overlay buffer, then restore the previous target
				Graphics cg = Platform.graphics;
				Platform.setGraphics(GameState.overlayBuffer.getGraphics());

				switch (type) {
				case 4:
					// bufferEnabled is turned off while the scene is painted, so nested
					// paintScreen calls return at once. It is restored before the scene is dimmed.
					boolean b2 = GameState.bufferEnabled;
					GameState.bufferEnabled = false;
					SceneHelper.paintBackground(Platform.graphics);
					SceneHelper.paintScreens(Platform.graphics);
					
					GameState.bufferEnabled=b2;
					Platform.setAlphaColor(Integer.MIN_VALUE);
					Platform.fillAlphaRect(Platform.graphics, 0, 0, 320, 240);
					break;
				case 5:
					// Type 5 nests type 4. That call saves and restores the overlay target itself,
					// so the screens here paint on top of the dimmed scene.
					paintScreen(4);
					SceneHelper.paintScreens(Platform.graphics);
					break;
				case 8:
					SceneHelper.paintScreens(Platform.graphics);
					break;
				case 0xe:
					GameState.spriteSets[107].paint(Platform.graphics,0, 0, 0, 0);
					Platform.setAlphaColor(Integer.MIN_VALUE);
					Platform.fillAlphaRect(Platform.graphics, 0, 0, 320, 240);
					break;
				case 0x11:
					Platform.setColor(0);
					Platform.fillRect(0, 0, 320,240);
					break;
				case 0x15:
					BattleLogic.paintBattle();
					SceneHelper.paintScreens(Platform.graphics);
					break;
				case 0x16:
					SceneEngine.paintLayout(Platform.graphics, 36, 0, 0);
					break;
				}
				
				// bufferMode records the last type drawn into the buffer.
				GameState.bufferMode = type;
				
				Platform.setGraphics(cg);
			}
		}
	}
	static void loadItemTable() {
		SceneEngine.clearTableData();
		// With no rows the table stays cleared and the old arrays are kept.
		if (GameState.shownRows == null) return;
		GameState.itemPurchasable=new short[GameState.shownRows.length];
		// The table is bound to itemPurchasable before the loop fills it.
		SceneEngine.bindTable(93, 3, 94, 11, GameState.itemPurchasable, 1, true, false);

		String[] names=new String[GameState.shownRows.length];
		String[] descriptions=new String[GameState.shownRows.length];
		short[] valueIDs=new short[GameState.shownRows.length];
		GameState.itemPriceLabels=new String[GameState.shownRows.length];
		String[] costs=new String[GameState.shownRows.length];
		GameState.itemSlotLabels=new String[GameState.shownRows.length];
		GameState.itemPurchasableFlags=new short[GameState.shownRows.length];
		GameState.itemSoldFlags=new short[GameState.shownRows.length];
		GameState.itemColorIds=new short[GameState.shownRows.length];
		GameState.itemIconIds=new short[GameState.shownRows.length];
		
		for (int i=0; i<GameState.itemPurchasable.length; i++) {
			// Row columns: 0 name, 2 value id, 3 description, 5 cost text, 6 status ("0" means
			// open) and 7 slot code.
			int slot = BattleScreen.getSlotType(Integer.parseInt(GameState.shownRows[i][7]));
			GameState.itemPurchasable[i]=(short) (GameState.shownRows[i][6].equals("0")?1:0);
			names[i]=GameState.shownRows[i][0];
			valueIDs[i]=MenuScreen.doubleOrCap(Short.parseShort(GameState.shownRows[i][2]));
			descriptions[i]=GameState.shownRows[i][3];
			GameState.itemSlotLabels[i]=""+BattleScreen.getSlotName(slot);
			costs[i]=GameState.formatText(2527,(GameState.shownRows[i][5]));
		
		}
		
		// Runs after the loop because it reads the itemPurchasable values just set.
		refreshItemLists();
		
		BattleScreen.resetTable();
		SceneEngine.bindTextColumn(4, 6,descriptions);
		SceneEngine.bindTextColumn(5, 6,names);
		SceneEngine.bindColumn(2, 0,valueIDs);
		SceneEngine.bindColumn(12, 0,valueIDs);
		SceneEngine.bindTextColumn(6, 6,costs);
		SceneEngine.bindTextColumn(8, 6,GameState.itemPriceLabels);
		SceneEngine.bindColumn(0, 0,GameState.itemIconIds);
		SceneEngine.bindColumn(2, 5,GameState.itemPurchasableFlags);
		SceneEngine.bindColumn(3, 5,GameState.itemPurchasableFlags);
		SceneEngine.bindColumn(4, 5,GameState.itemPurchasableFlags);
		SceneEngine.bindColumn(6, 5,GameState.itemPurchasableFlags);
		SceneEngine.bindColumn(7, 5,GameState.itemPurchasableFlags);
		SceneEngine.bindColumn(12, 5,GameState.itemSoldFlags);
		SceneEngine.bindColumn(13, 5,GameState.itemSoldFlags);
		SceneEngine.bindColumn(13, 0,GameState.itemColorIds);
		SceneEngine.bindColumn(9, 5,GameState.itemSoldFlags);
		SceneEngine.bindColumn(10, 5,GameState.itemSoldFlags);
		SceneEngine.bindTextColumn(10, 6,GameState.itemSlotLabels);
	}
	public static void updateScroll() {
		SceneEngine.queryElement(59, GameState.selectedElement);
		int y = SceneEngine.elemY;
		// If the focused element is below the window, the list scrolls down with hint 23 shown; if
		// it is above, it scrolls up with hint 24 shown.
		if (y > GameState.scrollTop +GameState.scrollHeight) {
			SceneEngine.setElementVisible(58, 23, true);
			SceneEngine.setElementVisible(58, 24, false);
			GameState.scrollList(true);
		} else if (y < GameState.scrollTop ) {
			SceneEngine.setElementVisible(58, 23, false);
			SceneEngine.setElementVisible(58, 24, true);

			GameState.scrollList(false);
		}
	}
	public static void resetQuestTabs() {
		GameState.selectedQuest = -1;
		for(int i=1;i<=20;i++) {
			SceneEngine.setElementEnabled(67, i, true);
			SceneEngine.setElementSelected(67, i, false);
		}
		// The bar starts unscrolled.
		GameState.tabOffset=0;
		int minX,maxX;
		int helpVar=0;
		int count=0;
		SceneEngine.queryElement(67, 0);
		maxX = SceneEngine.elemW;
		GameState.tabScrollRange=maxX;
		
		// -1 marks the bar's home x as not yet read; it is read once and used to reset the bar.
		if (GameState.tabStartX==-1)
			GameState.tabStartX = SceneEngine.elemX;
		
		SceneEngine.queryElement(67, 1);
		count=GameState.quests.size();
		helpVar = count;
		SceneEngine.queryElement(67, 1);
		int x1 = SceneEngine.elemX;
		SceneEngine.queryElement(67, 2);
		// delta is the gap between tabs, the pitch minus one tab frame width.
		int delta = SceneEngine.elemX-x1;
		delta -= GameState.spriteSets[SceneEngine.elemSpriteSet].getFrameWidth(39);
		minX=helpVar-delta;
		maxX=minX+(helpVar*(GameState.spriteSets[SceneEngine.elemSpriteSet].getFrameWidth(39)));

		// Example: a bar 200 wide with 5 quests, frame 50 and pitch 55 gives delta 5, minX 0, maxX
		// 250, so the range is -50. Content that fits gives a range of 0.
		if (maxX<=GameState.tabScrollRange) {
			GameState.tabScrollRange=0;
			}else {GameState.tabScrollRange-=maxX;}
		SceneEngine.setScreenX(67, 0);
		SceneEngine.setElementX(67, 0,GameState.tabStartX);
	}
	// rates the collected reward points against the expected total (within +/-20%)
	static int countSubmissionsValue(int mIndex,int sIndex) {
		int rightQuestionID=0;
		// The number of stages to sum is the steps done, capped at 4; the loop below is inclusive.
		int countQuestions=Platform.min(countSubmissions(mIndex*SubmissionCount+sIndex), 4);
	
		for (int i=0;i<=countQuestions;i++) {
			// Reward rows are indexed as (flat entry*5)+stage, and rows whose first entry is -1
			// are skipped.
			short[] rewardd = GameState.rewardTable[(mIndex*SubmissionCount+sIndex)*5+i];
			if (rewardd[0] != -1) {
				for (int j=0;j<rewardd.length;j++)
					rightQuestionID+=GameHelper.findItem(1,0,rewardd[j],true).getStat(29);
				}
		}
		int maxCorrectValue=computeTotal(getSubmissionField(mIndex, sIndex, 8) == 1,true);
		// Example: an expected 100 gives a band of 80..120; a sum of 90 rates 1, 80 or less rates
		// 0 and 120 or more rates 2.
		int min=(maxCorrectValue-(maxCorrectValue*20/100));
		int max=(maxCorrectValue+(maxCorrectValue*20/100));
		
		if (rightQuestionID<=min) return 0;
		if (rightQuestionID>=max) return 2;
		return 1;
	}
	
	static void openShop() {
		GameState.shopOpen = true;
		
		SceneHelper.closeScreen(76);
				
		if (!SceneHelper.isScreenOpen(93)) {
			GameState.openScene(93, 2);
		}
		
		// A new array of the same row references, so sorting reorders shownRows without changing
		// catalogRows.
		GameState.shownRows=new String[GameState.catalogRows.length][];
		System.arraycopy(GameState.catalogRows, 0, GameState.shownRows, 0, GameState.shownRows.length);
		BattleScreen.sortRows(GameState.shownRows);
		loadItemTable();
		
		// Disables element 78 while the shop is open; resetMenuState enables it again.
		SceneEngine.setElementActive(18, 78, false);
		
	}
	public static final boolean isExpired(int slot) {
		// Valid only until the next updateTimers tick clears it.
		return GameState.timerExpired[slot];
	}
	static void handleBackKey() {
		// Acts only while the tab bar has focus.
		if(!GameState.menuFlag2) {
			return;
		}
		int keyCode=Platform.getKeyCode();
		if(keyCode!=-1) {
		switch(keyCode) {
		// Keys 1 and 8 (up) do nothing on the tab bar and skip the highlight update.
		case 1:
		case 8:
			return;
		case 2:
		case 5:
		case 11:
		case 14:
			// A down key hands focus back to the content. resetKeys stops handleGridInput from
			// handling the same press.
			GameState.menuFlag2=false;
			GameState.selectionConfirmed =false;
			
			SoundPlayer.play(90);
			Platform.resetKeys();
		
			break;
		case 3:
		case 10:
				// Left stops at tab 1 and scrolls back by one pitch once past the first page.
				if(GameState.currentTab==1)return;
				GameState.currentTab--;
			SoundPlayer.play(91);
			if (GameState.currentTab-1>=GameState.tabsPerPage-1) {
				SceneEngine.queryElement(67, 1);
				int x=SceneEngine.elemX;
				SceneEngine.queryElement(67, 2);
				GameState.scrollTabs( -(x-SceneEngine.elemX));
			}
				break;
		case 4:
		case 12:
				// Right stops at visibleTabCount and scrolls forward one pitch when leaving the
				// page.
				if(GameState.currentTab==1+GameState.visibleTabCount-1)return;
				GameState.currentTab++;
			SoundPlayer.play(91);
			if (GameState.currentTab-1>GameState.tabsPerPage-1) {
				SceneEngine.queryElement(67, 1);
				int x=SceneEngine.elemX;
				SceneEngine.queryElement(67, 2);
				GameState.scrollTabs( -(SceneEngine.elemX-x));
			
			}
				break;
		case 6:
		case 18:
			return;
		default:
			break;
				
		}
		// Every key that reaches here selects currentTab again; with no key pressed this is
		// skipped.
		selectQuest(GameState.currentTab);
		}
		// The highlight (element 21) is moved under currentTab and shown; the matching element on
		// screen 58 is hidden.
		SceneEngine.queryElement(67, GameState.currentTab);
		SceneEngine.setElementX(67, 21, SceneEngine.elemX);
		SceneEngine.setElementVisible(67, 21, true);
		SceneEngine.setElementVisible(58, 21, false);
		
	}

	/** The town's per-frame timer tick (GameActions); the same once-a-frame tick as updateTimers. */
	static void updateCooldowns(int timeDelta) {
		updateTimers(timeDelta);
	}

	/** True in the normal town mode (game mode 0); modes 1 to 3 are tested by isModeOne..Three. */
	static boolean checkReady() {
		return GameState.gameMode == 0;
	}

	/** True while mission input is locked. */
	static boolean isLocked() {
		return GameState.inputLocked;
	}

	/** Shows or hides the map panels for this frame. */
	static void setFlags(boolean visible) {
		GameState.panelVisible = visible;
	}

	/**
	 * Counts the finished tasks of every accepted quest (progress at its target); a newly finished
	 * task marks the quests as changed.
	 */
	static void checkCompleted() {
		for (int i = 0; i < GameState.quests.size(); i++) {
			short[] info = (short[]) GameState.quests.elementAt(i);
			// Only quests whose info[13] is 1 are counted.
			if (info[13] != 1) {
				continue;
			}
			int done = 0;
			for (int t = 0; t < 3; t++) {
				// Task t uses info[4+3t] and info[5+3t] as its id and target, and info[17+t] as
				// its progress; for t=1 those are 7, 8 and 18. A -1 in either field skips the
				// task.
				if (info[4 + t * 3] != -1 && info[5 + t * 3] != -1 && info[17 + t] >= info[5 + t * 3]) {
					done++;
				}
			}
			// The count only goes up, so a higher stored value is never lowered.
			if (done > info[14]) {
				info[14] = (short) done;
				GameState.questChanged = true;
			}
		}
	}

	/**
	 * Draws the map panels at their view positions (unless hidden) and the UI effects in their
	 * clip rectangles, then moves the off-screen arrow. Finished effects are removed.
	 */
	static void renderPanel(boolean hidePanels) {
		Graphics g = Platform.screenGraphics;
		if (GameState.panelSprites != null && GameState.panelVisible && !hidePanels) {
			for (int i = 0; i < GameState.panelSprites.length; i++) {
				SpriteEngine sp = GameState.panelSprites[i];
				if (sp != null) {
					// Positions are recomputed every frame from map coordinates through the view.
					sp.setPosition(MenuController.toScreen(GameHelper.toViewX(GameState.panelPosX[i])),
							MenuController.toScreen(GameHelper.toViewY(GameState.panelPosY[i])));
					sp.advanceFrame(GameState.frameDelta);
					sp.drawCurrentFrame();
				}
			}
		}
		for (int i = 0; i < GameState.effectSprites.length; i++) {
			SpriteEngine sp = GameState.effectSprites[i];
			if (sp == null) {
				continue;
			}
			int[] c = GameState.effectClips[i];
			// Each effect draws in its own clip rectangle.
			g.setClip(c[0], c[1], c[2], c[3]);
			sp.advanceFrame(GameState.frameDelta);
			sp.drawCurrentFrame();
			if (sp.isAnimDone()) {
				// Finished effects are removed during the loop, freeing their slot.
				GameState.removeEffect(i);
			}
		}
		// The full-screen clip is restored before the arrow update and any later drawing.
		g.setClip(0, 0, 320, 240);
		updateOffscreenPointer();
	}

	/**
	 * Builds the enemy army of stage subLevel of campaign submission level: the pairs (unit type,
	 * count) of its row in GameState.enemyArmies, placed in the enemy slots in order.
	 */
	static void loadSubmissionList(int level, int subLevel) {
		// The list is cleared first, so an invalid row leaves an empty army.
		GameState.enemyUnits.removeAllElements();
		int row = level * SubmissionCount + subLevel;
		if (GameState.enemyArmies == null || row < 0 || row >= GameState.enemyArmies.length
				|| GameState.enemyArmies[row] == null) {
			return;
		}
		short[] army = GameState.enemyArmies[row];
		int slot = 0;
		// army holds pairs of unit type and count, and the slot number runs on across pairs:
		// {3,2,5,1} puts type 3 in slots 0 and 1 and type 5 in slot 2. An odd trailing entry is
		// ignored.
		for (int i = 0; i + 1 < army.length; i += 2) {
			for (int n = 0; n < army[i + 1]; n++) {
				BattleScreen.addEnemy(GameState.enemyUnits, army[i], slot++, false);
			}
		}
	}
}
