/**
 * Runs the battle between the player side (index 0) and the enemy side (index 1), keeping all of
 * its state in static GameState fields that every method reads and writes. Each side has an HP
 * pool, a unit count and a death point (HP per unit). changeArmyHp moves the pool, and applyDamage
 * turns the loss into dead units. Effect units in activeUnits are attached to fighters or float
 * free; they supply timed damage, power-ups and the modifiers that tryAttack and resolveAttack
 * sum. runPhase drives each frame: PHASE_WAITING advances input, effects, camera, bullets and the
 * turn state machine in updateBattleState, and PHASE_DRAW paints in a fixed back-to-front order
 * from a ten-slot bullet pool that allocateBullets must create first.
 */
public class BattleLogic {

    /**
     * Picks a random entry from the shared availableUnits buffer that collectLivingUnits fills.
     * The index comes from Platform.random(0, size), and elementAt needs that index to stay below
     * size. With remove true the entry leaves the buffer, so repeated calls (as in spawnWave)
     * return distinct units. An empty buffer gives null.
     */
    public static BattleUnit takeRandomUnit(boolean remove) {
        if (GameState.availableUnits.size() == 0)
            return null;

        int index = Platform.random(0, GameState.availableUnits.size());
        BattleUnit unit = (BattleUnit) GameState.availableUnits.elementAt(index);
        if (remove)
            GameState.availableUnits.removeElementAt(index);

        return unit;
    }

    /**
     * Integer percentage of part in total, truncated toward zero: part 30 of total 120 gives 25. A
     * total of zero makes the division throw ArithmeticException, so callers need a nonzero
     * maximum HP.
     */
    public static int toPercent(int total, int part) {
        return 100 * part / total;
    }

    /**
     * Returns false when the given unit carries a still-chasing effect of kind 9, 21 or 33 (stat
     * 32) that belongs to the other side. resolveAttack then makes the unit lose its turn. Only
     * active units whose owner is exactly this unit are checked, so effects on other units of the
     * same army have no influence.
     */
    public static final boolean isPathClear(BattleUnit unit) {
       for (int i = 0; i < GameState.activeUnits.size(); i++) {
           BattleUnit b = (BattleUnit)GameState.activeUnits.elementAt(i);
           if (!b.isChasing())
               continue;
           if (b.owner != unit)
               continue;
           if (b.isEnemy() == unit.isEnemy())
               continue;

           switch (b.getStat(32)) {
               case 9:
               case 21:
               case 33:
                   return false;
           }
       }

       return true;
    }

    /**
     * Draws the scrolling border bars in mirrored pairs: each bar has a partner at 320 minus x or
     * at 240 minus y, the screen size that runPhase clips to. pos is how many of the 11 segments
     * still fit before scrollLimit. When fewer fit, the missing segments (left = 11 - pos) are
     * drawn by a second pair of bars placed from the background offset.
     */
    public static void drawBorders() {
		int pos;
        // Example: scrollLimit 30 and scroll 25 give pos 5, so the main bars draw 5 segments and
        // the second pair draws 6. With scroll 11 and the same limit, pos is 11 and the method
        // returns after the first pair.
        pos = Platform.min(11, GameState.scrollLimit - GameState.scroll);
        GameState.drawBar(GameState.borderX - GameState.camX, 240 - GameState.borderY + GameState.camY - 15, GameState.scroll, pos, 1);
        GameState.drawBar(320 - GameState.borderX + GameState.camX, GameState.borderY - GameState.camY - 15, GameState.scrollEnd - GameState.scroll, pos, -1);
        if (pos >= 11)
            return;

        int left = 11 - pos;
        // t and l place the second pair: the border position plus the background offset (11 map
        // sizes, set in initBattleArea), minus the camera and minus one map size.
        int t = GameState.borderY + GameState.bgOffsetY - GameState.camY - GameState.mapH;
        int l = GameState.borderX + GameState.bgOffsetX - GameState.camX - GameState.mapW;
        GameState.drawBar(l, 240 - t - 15, 22 - pos - 1, left, -1);
        GameState.drawBar(320 - l, t - 15, GameState.scrollEnd - 11 - 11 + pos + 1, left, 1);
    }

    static int getKillCount(int side) {
        return GameState.killCounts[side];
    }

    /**
     * Detaches an effect unit from the fighter it rides on. The owner is deselected, its
     * parentSlot is handed back through GameState.freeSlot and then set to -1. With removeFromList
     * false the unit stays in activeUnits, for callers that remove it themselves.
     */
    public static final void removeUnit(BattleUnit unit, boolean removeFromList) {
        if (unit.owner != null) {
            unit.owner.setSelected(false);
            GameState.freeSlot(unit.owner.parentSlot);
            unit.owner.parentSlot = -1;
        }

        if (removeFromList)
            GameState.activeUnits.removeElement(unit);
    }

    /**
     * Attaches a copy of the given unit as an effect to every living unit of one side,
     * replacing an effect with the same sprite that is already attached there.
     */
    public static final void assignTargets(BattleUnit unit, int effectId, int frame, boolean enemySide) {
        // enemySide picks which army receives the copies. Only units whose canMove is true get
        // one, so dead fighters are skipped.
        ObjectList array = enemySide ? GameState.enemyUnits : GameState.playerUnits;
        for (int i = 0; i < array.size(); i++) {
            BattleUnit target = (BattleUnit) array.elementAt(i);
            if (target.canMove()) {
                // Only the first effect on this target with the same sprite is removed before the
                // break. As long as effects are attached through here, a target therefore holds at
                // most one effect of each sprite.
                for (int j = 0; j < GameState.activeUnits.size(); j++) {
                    BattleUnit active = (BattleUnit) GameState.activeUnits.elementAt(j);
                    if (active.owner == target && active.spriteId == effectId) {
                        removeUnit(active, true);
                        break;
                    }
                }
                // Each target gets its own copy. The target is passed as placeAt's last argument,
                // which is the owner the removal check above compares against.
                BattleUnit clone = unit.copy();
                clone.placeAt(-1, -1, -1, -1, effectId, frame, -1, 0, target);
                GameState.activeUnits.addElement(clone);
            }
        }
    }

    public static boolean isAutoBattle() {
        return GameState.autoBattle;
    }

    /**
     * Take random living unit of a side without removing it from available
     */
    public static BattleUnit findNextUnit(int enemy) {
        // enemy equal to 1 selects the enemy army, and any other value selects the player army.
        // The living units are first gathered into the shared availableUnits buffer, so each call
        // discards whatever an earlier caller left there. The result is null when the side has no
        // unit that can move.
        collectLivingUnits(enemy == 1 ? GameState.enemyUnits : GameState.playerUnits);
        return takeRandomUnit(false);
    }

    /**
     * Calculate total strength for enemy or player
     */
    public static int totalStrength(int whose) {
        // Player strength sums stat 28 and enemy strength sums stat 29, so the two sides are
        // measured by different stats. Any value of whose other than 1 counts as the player.
        int strength = 0;
        ObjectList array = (whose == 1) ? GameState.enemyUnits : GameState.playerUnits;
        for (int i = 0; i < array.size(); i++)
            strength += ((BattleUnit)array.elementAt(i)).getStat(whose == 1 ? 29 : 28);

        return strength;
    }

     /**
      * Moves the camera along a leg of 300 dt units from (0, 0) toward (targetX, targetY). It
      * leaves the per-frame movement in camDX/camDY, which moveArmies applies to both armies in
      * opposite directions. At the end of a leg the scroll counter advances by one and wraps back
      * to 11 at scrollLimit.
      */
     public static final void updateCamera(int dt) {
        // camera timeout
        if (GameState.camTimer >= 300) {
            // On the frame a leg ends, camDX/camDY take the signed distance still left to the
            // target. The absolute-step update below is skipped while camTimer is 0, so this value
            // is the one moveArmies sees on that frame.
            GameState.camDX = GameState.targetX - GameState.camX;
            GameState.camDY = GameState.targetY - GameState.camY;
            GameState.camTimer = 0;
            GameState.scroll++;
            if (GameState.scroll >= GameState.scrollLimit)
                GameState.scroll = 11;
        }
        int x = GameHelper.interpolate(0, GameState.targetX, GameState.camTimer, 300, false);
        int y = GameHelper.interpolate(0, GameState.targetY, GameState.camTimer, 300, false);
        // On every other frame camDX/camDY become the absolute step since the previous frame; for
        // example, x moving from 40 to 46 gives camDX 6.
        if (GameState.camTimer != 0) {
            GameState.camDX = Platform.abs(x - GameState.camX);
            GameState.camDY = Platform.abs(y - GameState.camY);
        }
        GameState.camX = x;
        GameState.camY = y;
        // dt is added after interpolating, so this frame's position uses the time from before the
        // frame.
        GameState.camTimer += dt;
    }

    /**
     * The four values runPhase accepts. PHASE_BEGIN sets up the HUD, PHASE_READY pauses turns,
     * PHASE_WAITING runs one frame of logic and PHASE_DRAW paints.
     */
    static final int PHASE_BEGIN    = 0;
    static final int PHASE_READY    = 1;
    static final int PHASE_WAITING  = 2;
    static final int PHASE_DRAW  = 3;

    /**
     * Battle music may be queued only once this much time has passed since PHASE_BEGIN stored
     * startTime.
     */
    static final int TIME_FIRST_MUSIC = 1000; // in millis

    /**
     * Dispatches one step of the battle screen; an unknown phase does nothing. PHASE_BEGIN resets
     * the HUD and music flags for the battle, while PHASE_WAITING and PHASE_DRAW run every frame.
     */
    public static final void runPhase(int phase) {
        switch (phase) {

            case PHASE_BEGIN: {
				GameState.suppressDraw = true;
                // Coming back from state 23 does not re-arm the music, so the track is queued
                // again only when the battle is entered from any other state.
                if (GameState.lastState != 23) {
                    GameState.musicPending = true;
                }
                GameState.startTime = System.currentTimeMillis();
                GameState.musicAllowed = true;
                SceneHelper.hideOverlay();

                GameState.hideHud = false;
                if (GameState.hideHud) {
                    MissionMenu.paintScreen(22);
                }
				GameState.setStatus(37, 16);
                updateArmyHud();
                // The frame of element 16 reflects half mode, and elements 19 and 20 show the
                // scaled count and the deploy cost read from levelData.
                SceneEngine.setFrame(37, 16, BattleScreen.isHalfMode() ? 1 : 0);
				SceneEngine.setText(37, 19, String.valueOf(MenuScreen.getScaledCount()));
                if (GameState.missionType == 1) {
                    SceneEngine.setText(37, 20, String.valueOf(getDeployCost()));
                } else {
                    SceneEngine.setText(37, 20, String.valueOf(getDeployCost()));
                }
                // The side buttons are enabled only while both armies still count units;
                // checkBattleEnd disables them again.
                BattleScreen.setSideButtons(bothArmiesAlive());
                refreshUnitFlags();

				GameState.turnPaused = false;

				// Element 36 is shown only outside isRetreat mode. retreatFromBattle hides it and
				// cancelRetreat shows it again.
				SceneEngine.setVisible(37, 36, GameState.isRetreat == false);
            }
            break;

            case PHASE_READY:
                // turnPaused is cleared again by PHASE_BEGIN and by usePowerUp.
                GameState.turnPaused = true;
                break;

            // Nothing is painted while element 101 is done, the state in which handleInput runs
            // form 101. Otherwise the layers go back to front: screen 36, borders, moving units,
            // fighters, bullets, effect units, actions, sprites and the foreground of screen 37.
            // Changing the order changes what covers what.
            case PHASE_DRAW: {
				if (SceneHelper.isElementDone(101)){
					break;
				}

				// The clip is widened to the full 320 by 240 screen for the battle, and the
				// caller's clip is restored at the end.
				SceneController.saveClipState();
				Platform.setClip(0,0,320,240);
				if (!GameState.hideHud) {
					SceneEngine.drawScreen(Platform.graphics, 36, 0, 0);
                }

                drawBorders();

                if (GameState.isRetreat == false)
                    BattleScreen.drawMovingUnits();

                drawUnitSprites();

                drawBullets();
                // Drawing effects over bullets
                drawUnits();

                GameActions.paintAllUnits(Platform.graphics);
				GameHelper.paintSprites(Platform.graphics);

				SceneEngine.drawScreenForeground(Platform.graphics, 37, 0, 0);
				SceneController.restoreClipState();
            }
            break;

            case PHASE_WAITING: {
				// musicAllowed is recomputed every frame. It is true only when neither sound unit
				// 3 nor 4 is playing, element 101 is not done and music is still pending.
				boolean a = SoundPlayer.hasUnit(3);
                boolean b = SoundPlayer.hasUnit(4);
				if (!a && !b && !SceneHelper.isElementDone(101) && GameState.musicPending) {
					GameState.musicAllowed = true;
                } else {
                    GameState.musicAllowed = false;
                }

				// Queues the first track only after TIME_FIRST_MUSIC and never when coming from
				// state 23 or 3, or while retreating. Clearing both flags makes this happen at
				// most once per PHASE_BEGIN.
				if (GameState.lastState != 23 && GameState.lastState != 3 && GameState.musicAllowed && (System.currentTimeMillis() - GameState.startTime > TIME_FIRST_MUSIC) && !isRetreating()) {
                    SoundPlayer.queueUnitAt(3, 4);
                    GameState.musicAllowed = false;
                    GameState.musicPending = false;
				}

                if (!SceneHelper.isElementDone(101)) {
                    updateArmyButtons();
                }

				// Everything below runs only while neither element 103 nor element 102 is done;
				// otherwise the frame ends here.
				if (!SceneHelper.isElementDone(103) && !SceneHelper.isElementDone(102)) {
					// With autoRetreat set, the battle opens the retreat form by itself as soon as
					// it runs with both armies alive, and skips the rest of this frame.
					if (GameState.autoRetreat && !GameState.isRetreat && bothArmiesAlive()) {
						retreatFromBattle();
						break;
					}

	                if (bothArmiesAlive() && !SceneHelper.isElementDone(101)) {
	                    // A pending tap on screen 37 is handled only while both armies live and
	                    // form 101 is not showing. 35 plays a sound and shows text 2553. 36
	                    // retreats. 37 switches to state 23 while both sides count units. 38 uses
	                    // the selected item.
	                    switch (MenuScreen.getPendingSelection(37)) {
							case 35:
								SoundPlayer.playSound(90);
								SoundPlayer.resetResourceCache();

								GameState.drawLabelAt(15, 17, BuildController.getText(2553));
								break;

							case 36:
								retreatFromBattle();
								break;

							case 37:
								if (GameState.unitCount[0] > 0 && GameState.unitCount[1] > 0) {
									SoundPlayer.playSound(90);
									MenuController.changeState(23);
								}
								break;
							case 38:
								SoundPlayer.playSound(90);
								if (GameState.selectedItem != null) {
	                                // lv is the army's maximum HP per current player unit; for
	                                // example, maxHp 600 with 4 units gives 150. The copy of item
	                                // 175 joins the army, and the army heals by that share, capped
	                                // at maxHp by changeArmyHp. The division needs at least one
	                                // player unit.
	                                int lv = GameState.maxHp[0] / GameState.playerUnits.size();
									BattleUnit unit = MenuScreen.findItemById(175).copy();
	                                unit.prepareSpawn();
	                                BattleScreen.queueItem(GameState.playerUnits, unit, 6, false);
	                                unit.resetState();

	                                GameState.unitCount[0]++;
	                                changeArmyHp(0, lv);
	                                showBattleInfo();
	                                BattleScreen.clearPendingUi();
									SceneEngine.setVisible(37, 38, false);
									// Counter 19 grows by one and its available slots are unlocked
									// after each use.
									MenuScreen.addToCounter(19, 1);
									MenuScreen.unlockAvailableSlots(19);
								}
								break;
						}
					}

	                // handleInput returns at once unless element 101 is done, so form keys act
	                // only while the form shows.
	                handleInput();

	                // Effect turns run only outside auto battle and pause. While retreating they
	                // run with dt 0, so effects are checked but their timers do not advance.
	                if (!isAutoBattle() && !GameState.isPaused()) {
	                    BattleScreen.processQueue();
	                    processUnitTurn(GameState.retreating ? 0 : GameState.frameDelta);
	                }

	                // From here on nothing advances while retreating: camera, bullets, armies, the
	                // turn state machine and the log timer stay frozen.
	                if (isRetreating())
	                    break;

	                BattleScreen.updateMovingUnits(GameState.frameDelta);
	                updateCamera(GameState.frameDelta);
	                tickBullets(GameState.frameDelta);
	                moveArmies(GameState.frameDelta);
	                updateBattleState();
	                tickTimer();

	                // New units are spawned only outside isRetreat mode and while both armies
	                // still count units.
	                if (!GameState.isRetreat && GameState.unitCount[1] > 0 && GameState.unitCount[0] > 0) {
	                    BattleScreen.spawnRandomUnit();
	                    BattleScreen.spawnReinforcements();
	                }

					GameActions.updateAllUnits(GameState.frameDelta);
	                GameActions.runPendingActions();
	                // touchEvent is cleared after every consumer above has seen this frame's
	                // touch.
	                GameState.touchEvent = false;
	                GameHelper.updateUnits(GameState.frameDelta);
				}
                break;
            }
        }
    }

    /**
     * Tests the unit counts, not the HP pools. checkBattleEnd, the menu handler and the power-ups
     * use it as the test that the battle is still running.
     */
    public static boolean bothArmiesAlive() {
        return GameState.unitCount[0] > 0 && GameState.unitCount[1] > 0;
    }

    /**
     * Apply damage to a side and count how many of its units died
     */
    public static final int applyDamage(int enemy, int power) {

        Platform.log(((enemy == 0) ? "Player" : "Enemy") + " hitted");

        // changeArmyHp clamps the pool to the range from 0 to maxHp. It leaves the pool unchanged
        // when either army already has zero HP.
        changeArmyHp(enemy, -power);

        // check how many units are already dead
        int unitsKilled = 0;
        // Units die while the remaining HP fits into one unit fewer. Example: count 5, diePoint
        // 20, HP after damage 55. 4*20=80 ≥ 55 gives count 4; 3*20=60 ≥ 55 gives count 3; 2*20=40
        // < 55 stops, so 2 units died. A negative power heals through changeArmyHp and kills no
        // one.
        while ((GameState.unitCount[enemy] - 1) * GameState.diePoint[enemy] >= GameState.hp[enemy]) {
            GameState.unitCount[enemy]--;
            unitsKilled++;
        }

        Platform.log("unitsKilled=" + unitsKilled + " " +
                   "UnitCount=" + GameState.unitCount[enemy] + " " +
                   "Strength=" + GameState.hp[enemy] + " " +
                   "DiePoint=" + GameState.diePoint[enemy]);

        // The end is checked after every damage, so the state switches to 4 on the hit that
        // empties an army.
        checkBattleEnd();

        return unitsKilled;
    }

    /**
     * Reads column 3 of the levelTable row for the given 1-based level, XORed with a fixed mask.
     * Level 0 would index row -1 and throw. computeCooldownBonus divides by the result, so it must
     * not be zero.
     */
    static int getUnitSpeed(int unit) {
        return GameState.levelTable[unit - 1][3] ^ 0xFFFFFFEF;
    }

    /*
     * Fill list of units, which can move
     */
    public static final int collectLivingUnits(ObjectList array) {
        // Creates availableUnits with capacity maxUnits on first use and clears it on later calls.
        // The buffer is reused, so its previous content is always lost.
        if (GameState.availableUnits == null)
            GameState.availableUnits = new ObjectList(GameState.maxUnits);
        else
            GameState.availableUnits.removeAllElements();

        for (int i = 0; i < array.size(); i++) {
            BattleUnit e = (BattleUnit) array.elementAt(i);
            if (e.canMove())
                GameState.availableUnits.addElement(e);
        }

        // Returns how many units can move; spawnWave uses this to cap a wave.
        return GameState.availableUnits.size();
    }

    /**
     * Adds the cooldown bonus for effects 2, 5 and 7 and the random speed damage for every effect,
     * both only when aoe is true; with aoe false the result is 0. sensX is passed where
     * computeCooldownBonus takes its timer argument.
     */
    public static int computeAttackBonus(int effect, boolean aoe, int soldierSlots, int timer, int sensX, int sensY) {
        int bonus = 0;
        switch (effect) {
            case 2:
            case 5:
            case 7:
                if (aoe) {
                    bonus += computeCooldownBonus(soldierSlots, sensX, sensY);
                }
                break;
        }
        if (aoe) {
            bonus += computeSpeedDamage(soldierSlots, timer);
        }

        return bonus;
    }

    /**
     * Refreshes the two army bars on screen 37 from the HP pools; element 21 gives the full bar
     * width. The player bar (element 23) is shifted right so only its right part shows, and the
     * enemy bar (element 25) is narrowed. Example: width 100 with the player at 40% puts element
     * 23 at x + 60.
     */
    public static void updateArmyHud() {
        int AmmoPercent = toPercent(GameState.maxHp[0], GameState.hp[0]);
        int RatingPercent = toPercent(GameState.maxHp[1], GameState.hp[1]);

		SceneEngine.findElement(37, 21);
		int x = SceneEngine.elementX;
		int width = GameState.sprites[SceneEngine.elementSprite].getFrameWidth(SceneEngine.elementFrame);
		SceneEngine.setElementX(37, 23, x + width - (width * AmmoPercent) / 100);
		SceneEngine.setElementWidth(37, 25, (width * RatingPercent) / 100);

        // The && chain short-circuits. checkBattleEnd, which can end the battle as a side effect,
        // therefore runs only outside isRetreat mode, below 51% player HP and while not
        // retreating. Element 41 is shown under exactly that rule.
        boolean showAutoBattle = !GameState.isRetreat && AmmoPercent < 51 && !GameState.retreating && !checkBattleEnd();
		SceneEngine.setVisible(37, 41, showAutoBattle);
    }

    /**
     * Draws every bullet slot whose remaining time [0] is above zero. A bullet flies two legs:
     * from (5,6) to (9,10) during leg time [1], then from (11,12) to (7,8) during leg time [2].
     */
    public static final void drawBullets() {
        for (int i = 0; i < 10; i++) {
            if (GameState.bullets[i][0] > 0) {

                int sid = GameState.bullets[i][3];
                int frame = GameState.bullets[i][4];
                // elapsed time of the bullet
                int k = GameState.bullets[i][1] + GameState.bullets[i][2] - GameState.bullets[i][0];

                short fromX;
                short fromY;
                short toX;
                short toY;

                short total;
                if (k < GameState.bullets[i][1]) {
                    fromX = GameState.bullets[i][5];
                    fromY = GameState.bullets[i][6];
                    toX = GameState.bullets[i][9];
                    toY = GameState.bullets[i][10];
                    total = GameState.bullets[i][1];
                } else {
                    fromX = GameState.bullets[i][11];
                    fromY = GameState.bullets[i][12];
                    toX = GameState.bullets[i][7];
                    toY = GameState.bullets[i][8];
                    k -= GameState.bullets[i][1];
                    total = GameState.bullets[i][2];
                }
                int x = GameHelper.interpolate(fromX, toX, k, total, false);
                int y = GameHelper.interpolate(fromY, toY, k, total, false);

                // Slot [3] is the sprite index and slot [4] the frame within it.
                GameState.sprites[sid].drawFrame(Platform.graphics, frame, x, y, 0);
            }
        }
    }

    /**
     * Writes every player unit back through SaveData.applyUnit, but only after needsUpdate was
     * set. Clearing the flag makes later calls do nothing until something sets it again.
     */
    public static final void updateAllUnits() {
        if (!GameState.needsUpdate)
            return;
        for (int i = 0; i < GameState.playerUnits.size(); i++)
            SaveData.applyUnit((BattleUnit)GameState.playerUnits.elementAt(i));

        GameState.needsUpdate = false;
    }

     /**
     * Recalculate death point necessary for calculation of losses
     */
    public static final void recalcDeathPoint(int enemy) {
        // Example: HP 103 over 4 units gives 25, with the remainder lost to truncation. With no
        // units left, the old death point stays.
        if (GameState.unitCount[enemy] > 0) {
            GameState.diePoint[enemy] = (short) (GameState.hp[enemy] / GameState.unitCount[enemy]);
        }
    }

    public static boolean isRetreating() {
        return GameState.retreating;
    }

    /**
     * Empties the three unit lists and drops the per-side arrays and the current attacker and
     * target. Afterwards, methods that index hp, unitCount or diePoint throw NullPointerException
     * until a new battle sets these fields again.
     */
    public static final void destroyBattle() {
        Platform.log("######################           DestroyBattle");

        GameState.playerUnits.removeAllElements();
        GameState.enemyUnits.removeAllElements();
        GameState.activeUnits.removeAllElements();
        GameHelper.clearUnitArrays();

        GameState.maxHp = null;
        GameState.hp = null;
        GameState.unitCount = null;
        GameState.diePoint = null;
        GameState.missChance = null;

        GameState.attacker = null;
        GameState.target = null;

        if (GameState.availableUnits != null) {
            GameState.availableUnits.removeAllElements();
            GameState.availableUnits = null;
        }
    }

    /**
     * While element 92 is done, counts logTimer down by frameDelta and re-shows screen 92 every
     * 3000 units. The timer is reset to 3000 rather than topped up, so any overshoot is dropped.
     */
    static void tickTimer() {
		  if (SceneHelper.isElementDone(92)) {
			  GameState.logTimer -= GameState.frameDelta;
			  if (GameState.logTimer <= 0) {
				  SceneHelper.showScreen(92);
				  GameState.logTimer = 3000;
			  }
		  }
    }

    /**
     * The enemy counts as defeated when it has no units left or forceFinish is set;
     * updateBattleState stores this as battleResult 0.
     */
    public static boolean isEnemyDefeated() {
        return GameState.unitCount[1] == 0 || GameState.forceFinish;
    }

    /**
     * Returns copies of the kind-1 units whose SceneController.isBlockTwo test equals half, so
     * changes to the returned units leave allUnits untouched.
     */
    static ObjectList getAvailableUnits(boolean half) {
        ObjectList items = new ObjectList();
        for (int i = 0; i < GameState.allUnits.size(); i++) {
            BattleUnit unit = (BattleUnit) GameState.allUnits.elementAt(i);
            if ( (unit.kind == 1) && (SceneController.isBlockTwo(unit) == half)) {
                items.addElement(unit.copy());
            }
        }

        return items;
    }

/**
 * True only when no unit of this unit's own army is attacking; an empty army counts as unblocked.
 * updateBattleState checks this before giving the attacker a 10% chance to skip its turn.
 */
static boolean isUnblocked(BattleUnit unit) {
    ObjectList array = unit.isEnemy() ? GameState.enemyUnits : GameState.playerUnits;
    // if at least one unit is in attack state, return false
    for (int i = 0; i < array.size(); i++) {
        BattleUnit ui = (BattleUnit) array.elementAt(i);
        if (ui.isAttacking()) {
            return false;
        }
    }

    return true;
}

    /**
     * Runs once per frame over the effect units. First the unit at unitIndex is examined. A
     * retreating enemy effect of the listed kinds, free or riding a selected owner, gets an extra
     * update and can be spent with key 12. Any other unit just moves unitIndex on, wrapping to 0.
     * Then every effect is updated, timed damage is applied, card 4 and the cursor follow
     * retreating enemy effects, and spent effects are removed.
     */
    public static void processUnitTurn( int dt ) {
        BattleUnit unit;
        // With no effects, cards 4 and 5 are parked at -99, -99.
        if (GameState.activeUnits.size() == 0) {
			MenuController.setCard(5, -99, -99, 0);
			MenuController.setCard(4, -99, -99, 0);
        } else {
            // unitIndex must lie inside the list; it is lowered after a removal so the next step
            // lands on the unit that moved into its place.
            unit = (BattleUnit)GameState.activeUnits.elementAt( GameState.unitIndex );
            if ( unit != null && unit.isRetreating() && unit.isEnemy() && (unit.owner == null || unit.owner.isSelected()) ) {
                switch (unit.getStat( 32 ))
                {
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
                        unit.update( dt );
                        if ( Platform.isKeyPressed( 12 ) && !BattleScreen.hasQueued() && GameState.isRetreat == false && unit != null) {
                            Platform.log("POWER UP ATTACH UNIT ++++++++");
                            if (usePowerUp(unit)) {
                                removeUnit( unit, true /*removeFromList*/ );
                                //restore index after removing unit from list
                                GameState.unitIndex--;
                            }
                        }
                        break;
                }
            } else {
                // Round robin: unitIndex advances by one, and after the last index it goes back to
                // 0.
                if ( GameState.unitIndex < GameState.activeUnits.size() - 1 ) {
                    GameState.unitIndex++;
                } else {
                    if ( GameState.unitIndex != 0 ) {
                        GameState.unitIndex = 0;
                    }
                }
            }
        }
        for (int i = 0; i < GameState.activeUnits.size(); i++) {
            unit = (BattleUnit)GameState.activeUnits.elementAt(i);
            unit.update(dt);
            int effect = unit.getStat( 32 );
            switch (effect) {
                case 4:
                case 20:
                // Kinds 4, 20 and 31 damage the opposite army only while attached to an owner that
                // can still move; kinds 8, 17 and 28 only while unattached.
                case 31: {
                    if (unit.isChasing() && unit.owner != null && unit.owner.canMove())
                        damageTarget( unit, unit.isEnemy() ? 0 : 1, dt);
					}
				break;

                case 8:
                case 17:
                case 28: {
                    if (unit.isChasing() && unit.owner == null) {
						damageTarget( unit, unit.isEnemy() ? 0 : 1, dt);
						// An unattached enemy effect of these kinds also hides card 4 and resets
						// the cursor every frame it deals damage.
						if (unit.isEnemy()) {
							MenuController.setCard(4, -99, -99, 0);
							MenuController.resetCursor();
						}
                    }
					}
				break;

            }
            // For a retreating enemy effect, kinds outside the listed set place card 4 at the
            // effect's position (outside isRetreat mode) and move the cursor there when the card
            // is active. The listed kinds hide card 4 and reset the cursor instead.
            if ( unit.isRetreating() &&
                 unit.isEnemy() &&
                 (unit.owner == null || unit.owner.isSelected()) ) {
                boolean flag = true;
                switch (effect) {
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
                        flag = false;
                        break;
                }

                if ( unit != null && flag ) {
                    if ( unit.owner == null || unit.owner.isSelected() == false ) {
						MenuController.setCard(5, -99, -99, 0);
                        unit.getPosition(GameState.tmpPoint);
                        if (GameState.isRetreat == false) {
							MenuController.setCard(4, GameState.tmpPoint[0], GameState.tmpPoint[1], 1);
                        }
						if (MenuController.isCardActive(4, unit.isEnemy())) {
							MenuController.moveCursor(GameState.tmpPoint[0], GameState.tmpPoint[1]);
                        }
                    }
                } else {
                    MenuController.setCard(4, -99, -99, 0);
                    MenuController.resetCursor();
                }
            }

            // Retreating, visible enemy effects are spent through usePowerUp. Idle effects, and
            // effects whose owner can no longer move, go through applyPowerUpEffect. Either way, a
            // removal makes i step back so the loop does not skip the unit that moved into its
            // place.
            if ( unit.isRetreating() &&
                 unit.isEnemy() &&
                 unit.isVisibleToPlayer() &&
                 (unit.owner == null || unit.owner.isSelected()) ) {
                if ( unit != null ) {
                    if ( usePowerUp(unit) ) {
						MenuController.setCard(4, -99, -99, 0);
						MenuController.resetCursor();
                        removeUnit( unit, true /*removeFromList*/ );
                        //restore index after removing unit from list
                        i--;
                    }
                }
            } else if ( unit.isIdle() || (unit.owner != null && unit.owner.canMove() != true) ) {
                if ( applyPowerUpEffect(unit) ) {
					MenuController.setCard(4, -99, -99, 0);
					MenuController.resetCursor();
                    removeUnit( unit, true /*removeFromList*/ );
                    i--;
                }
            }
        }
    }

    /**
     * Acts only while element 101 is done. It first moves the form selection, then on key 5 or 11
     * runs the chosen button: 6 and 7 turn the form page down and up, and 8 closes the retreat
     * form. Each path clears inputHandled and calls Platform.resetKeys so the press is consumed.
     */
    static void handleInput() {
        if (!SceneHelper.isElementDone(101)) {
            return;
        }

        updateSelection();
		if (Platform.isKeyPressed(5) ||
			Platform.isKeyPressed(11)) {
			switch (MenuScreen.getPendingSelection(101)) {
							case 6:
								SoundPlayer.playSound(90);
								// formPage changes before setupFormPage runs. updateSelection
								// keeps the selection off item 0 at page 0 and off item 1 at page
								// 3 and up.
								setupFormPage(--GameState.formPage);
                GameState.inputHandled = false;
								Platform.resetKeys();
							break;
							case 7:
                SoundPlayer.playSound(90);
                setupFormPage(++GameState.formPage);
                GameState.inputHandled = false;
								Platform.resetKeys();
							break;

							case 8:
                GameState.retreatPending = false;
                SoundPlayer.playSound(89);
                cancelRetreat();
                GameState.inputHandled = false;
								Platform.resetKeys();
							break;
            }
        }
    }

    /**
     * Puts a unit's effect into play. A copy is made, marked enemy exactly when init is true, and
     * given the placement, sounds and screen effect of its kind (stat 32). With init false the
     * unit is added to upgrades, its kind's kill count and losses grow, event 26 is logged and its
     * adjusted value is added to earnedScore. With init true, event 56 is logged instead.
     * spawnCount grows on every call.
     */
    public static void spawnUnit(BattleUnit unit, boolean init) {
        BattleUnit ptr = unit.copy();
        if (!init) {
            // add to upgrades and count the loss
            MenuScreen.addUpgrade(unit, -1);

            incrementKillCount(unit.getStat(32));

            UnitRecords.recordLoss(unit);
            GameState.deathCount++;
            GameState.logEvent(new int[]{
                26, ptr.getStat(32)
            });
        }
        ptr.setEnemy(init);

        if (!init) {
            SoundPlayer.queueSecondary(100, 2);
        }
        int effect = ptr.getStat(32);
        int effectId = -1;
        int frame = 0;
        int targetX = -1;
        int targetY = -1;
        int destX = -1;
        int sound = -1;
        int soundCount = 1;
        // The anchor element on screen 37 where the copy starts: 13 for init and 14 otherwise,
        // swapped for the transform kinds.
        int anchor = init ? 13 : 14;
        int transformSound = -1;
        boolean transformEffect = false;

        switch (effect) {
            case 0:
            case 6:
            case 7:
            case 10:
            case 12:
            case 16:
            case 18:
            case 22:
            case 24:
            case 29:
            case 32:
            case 34:
                transformEffect = true;
                transformSound = 56;
                effectId = 115;
                frame = 0;
                anchor = init ? 14 : 13;
                GameState.spawnDelay = -1;
            break;

            // Kinds 8, 17 and 28 set target values and a transform sound, then fall through into
            // the placement of kinds 1, 13 and 25.
            case 8:
            case 17:
            case 28:
                targetX = 16;
                targetY = 0;
                destX = 1;
                transformSound = 98;
                // falls through
            case 1:
            case 13:
            case 25:
                soundCount = 2;
                effectId = 77;
                frame = init ? 1 : 0;
                SoundPlayer.queueSecondary(105, 4);
            break;

            // Wave kinds let spawnWave place copies on two or three random units of the other
            // army. effectId stays -1, so no copy is placed at the anchor.
            case 2:
            case 15:
            case 27:
                spawnWave(ptr, 2, 3, 116, 1, 117, 0, 1, true);
                SoundPlayer.queueSecondary(70, 3);
            break;

            case 3:
            case 14:
            case 26:
                transformEffect = true;
                transformSound = 98;
                spawnWave(ptr, 2, 3, 123, ptr.isEnemy() ? 0 : 1, -1, -1, 0, false);
                GameState.spawnDelay = 24;
            break;

            case 4:
            case 20:
            case 31:
                spawnWave(ptr, 2, 3, 116, 0, 117, 0, 0, true);
                SoundPlayer.queueSecondary(70, 3);
            break;

            case 5:
            case 19:
            case 30:
                sound = 31;
                soundCount = 1;
                spawnWave(ptr, 2, 3, 123, ptr.isEnemy() ? 2 : 3, -1, -1, 0, false);
            break;

            case 9:
            case 21:
            case 33:
                sound = 62;
                soundCount = 3;
                effectId = 124;
                frame = 4;
            break;

            case 11:
            case 23:
            case 35:
                transformEffect = true;
                transformSound = 98;
                effectId = 121;
                GameState.spawnDelay = 24;
            break;
        }

        // Only kinds that set effectId get the single copy at the anchor element. The others are
        // either placed by spawnWave or not placed at all.
        if (effectId != -1) {
			SceneEngine.findElement(37, anchor);
            ptr.placeAt(SceneEngine.elementX, SceneEngine.elementY, effectId, frame, targetX, targetY, destX, 0, null);
            GameState.activeUnits.addElement(ptr);
        }

        // Transform kinds play their sound twice and show effect 127 at the screen centre (160,
        // 120), with a frame that depends on the side.
        if (transformEffect) {
            SoundPlayer.queueSecondary(transformSound, 2);
            GameState.spawnEffect(127, 0, ptr.isEnemy() ? 0 : 1, 160, 120, 1, 65, 10);
        }

        if (sound != -1) {
            SoundPlayer.queueSecondary(sound, soundCount);
        }
        if (!init) {
			MenuScreen.addToCounterField(11, 1);
			GameState.earnedScore += GameMenuScreen.getAdjustedValue(unit, false, false);
        } else {
            GameState.logEvent(new int[]{56, effect});
        }
        GameState.spawnCount++;
    }

    /**
     * Gives terrainBonus to a shooting unit of effect 5 on terrain 7 outside special mode; every
     * other case gives 0. getHighGroundBonus and getCoverBonus follow the same pattern with
     * terrain 1 (special mode only) and terrain 8.
     */
    static int getFlankBonus(int effect, boolean isShooting) {
        int bonus = 0;
        if (isShooting) {
            switch (effect) {
                case 5:
                    if (GameState.terrain == 7 && !GameState.isSpecialMode()) {
                        bonus += GameState.terrainBonus;
                    }
					break;
            }
        }

        return bonus;
    }

/**
 * Resolves one attack. Outside quick battles, a blocking effect on the attacker (isPathClear
 * false) costs it the turn. Otherwise a roll against missChance plus the attacker's kind-5 effects
 * decides the hit, and forceHit skips the roll. A hit applies damage through tryAttack and stops
 * the target's special. The attack animation plays only outside quick battles, and the hit
 * animation only when units died.
 */
public static void resolveAttack(
    BattleUnit attacker,
    BattleUnit target,
    int extraStat,
    boolean forceHit, boolean redirect)
{

    if ( !GameState.quickBattle && !isPathClear(attacker) ) {
        //Swap sides
        GameState.turnSide = 1 - GameState.turnSide;
        //Skip turn
        finishRound(false);
        return;
    }

    // Example: missChance 20 plus 10 points of kind-5 effects gives 30. A roll of 45 hits, and a
    // roll of 30 or less misses. A total of 100 or more can never hit without forceHit.
    int  totalSt = GameState.missChance[attacker.isEnemy() ? 1 : 0] + sumBulletDamage( attacker, 5 );
    boolean yeah = ( Platform.random( 0, 100 ) > totalSt );
    if ( forceHit ) {
        yeah = true;
    }

    int extraDamage = GameState.attackValue;
    // Once attackCount passes attackLimit, outside isRetreat mode, the base damage doubles; for
    // example, attackValue 15 becomes 30. updateBattleState increments attackCount at every turn
    // start.
    if ( GameState.isRetreat == false && GameState.attackCount > GameState.attackLimit ) {
        extraDamage = 2 * GameState.attackValue;
    }

    boolean yeeeaaahhh = false;
    if ( yeah ) {
        yeeeaaahhh =
            tryAttack(
                attacker, target,
                extraDamage + extraStat
            );
        target.stopSpecial();
    }
    if ( GameState.quickBattle ) {
        if (yeeeaaahhh) {
            target.playHitFast();
        }
    } else {
        attacker.attack(target, yeah, redirect);
        if (yeeeaaahhh) {
            target.playHit();
        }
    }

    // State 2 makes updateBattleState wait for the animations to settle before swapping sides.
    // boostedShot is cleared for the next shot.
    MenuController.setBattleState( 2 );
    BattleUnit.boostedShot = false;
}

    /**
     * Stores a two-leg projectile in the first free slot of the ten-slot pool; a slot is free when
     * its remaining time [0] is 0 or less. With every slot busy, the bullet is dropped with a log
     * line and bulletSlot stays -1. Every value is cast to short, so coordinates or times beyond
     * the short range wrap, the total time1 + time2 included.
     */
    public static final void addBullet(
        int weapon, int  bulletFrame, int fromX, int fromY, int fromX2, int fromY2,
        int toX, int toY, int toX2, int toY2, int time1, int time2
    ) {
        GameState.bulletSlot = -1;
        for (int i = 0; i < 10; i++) {
            if (GameState.bullets[i][0] <= 0) {
                GameState.bulletSlot = i;
                break;
            }
        }
        if (GameState.bulletSlot == -1) {
            Platform.log("No free slots for bullet. Try to increase BATTLE_MAX_BULLETS");
            return;
        }
        GameState.bullets[GameState.bulletSlot][3] = (short) weapon;
        GameState.bullets[GameState.bulletSlot][4] = (short) bulletFrame;
        GameState.bullets[GameState.bulletSlot][5] = (short) fromX;
        GameState.bullets[GameState.bulletSlot][6] = (short) fromY;
        GameState.bullets[GameState.bulletSlot][7] = (short) fromX2;
        GameState.bullets[GameState.bulletSlot][8] = (short) fromY2;
        GameState.bullets[GameState.bulletSlot][9] = (short) toX;
        GameState.bullets[GameState.bulletSlot][10] = (short) toY;
        GameState.bullets[GameState.bulletSlot][11] = (short) toX2;
        GameState.bullets[GameState.bulletSlot][12] = (short) toY2;
        // The remaining time starts at the sum of both legs, so drawBullets can derive the elapsed
        // time and the current leg from the three values.
        GameState.bullets[GameState.bulletSlot][0] = (short) (time1 + time2);
        GameState.bullets[GameState.bulletSlot][1] = (short) time1;
        GameState.bullets[GameState.bulletSlot][2] = (short) time2;
    }

   /**
    * Scans the 176 unit ids and keeps, in ascending order, those SaveData counts for the mode in
    * typeIdx, then returns how many there are. findStrongestUnit and updateBattleMenu read typeIdx
    * afterwards, so this must run first.
    */
   static int collectAvailableTypes(boolean half) {
        int[] tmp = new int[176];
        int c = 0;
        for (int i = 0; i < 176; i++) {
            if (SaveData.countUnitsByMode(half, i) > 0) {
                tmp[c] = i;
                c++;
            }
        }
        GameState.typeIdx = new int[c];
        System.arraycopy(tmp, 0, GameState.typeIdx, 0, c);
        tmp = null;

        return c;
    }

    /**
     * Moves the three-item selection of form 101, with two key codes per direction. Codes 1/8 go
     * to item 0, or to item 1 when item 0 is disabled. Codes 2/14 go to item 2. Codes 3/10 and
     * 4/12 step between items 0 and 1 when the target is enabled. Codes 5/11 activate the current
     * item and return. Afterwards the selection is moved off item 0 at page 0 and off item 1 at
     * page 3 and up.
     */
    static void updateSelection() {
        GameState.menuTouched = false;
        switch (Platform.getKeyCode()) {
			case 1:
			case 8:
                if (GameState.menuSel != 0 && GameState.menuSel != 1) {
                    SoundPlayer.playSound(91);
                    if (SceneEngine.isEnabled(101, GameState.menuIds[0])) {
                        GameState.menuSel = 0;
                    } else {
						GameState.menuSel = 1;
                    }
					MenuController.select(101, GameState.menuIds[GameState.menuSel]);
                }
                break;
			case 2:
			case 14:
                if (GameState.menuSel != 2) {
                    SoundPlayer.playSound(91);
                    GameState.menuSel = 2;
                    MenuController.select(101, GameState.menuIds[GameState.menuSel]);
                }
                break;
			case 3:
			case 10:
                if (GameState.menuSel == 1 && SceneEngine.isEnabled(101, GameState.menuIds[GameState.menuSel - 1])) {
                    SoundPlayer.playSound(91);
                    GameState.menuSel--;
                    MenuController.select(101, GameState.menuIds[GameState.menuSel]);
                }
                break;
			case 4:
			case 12:
                if (GameState.menuSel == 0 && SceneEngine.isEnabled(101, GameState.menuIds[GameState.menuSel + 1])) {
                    SoundPlayer.playSound(91);
                    GameState.menuSel++;
                    MenuController.select(101, GameState.menuIds[GameState.menuSel]);
                }
                break;
			case 5:
			case 11:
				if (SceneEngine.isEnabled(101, GameState.menuIds[GameState.menuSel])) {
					MenuController.activate(101, GameState.menuIds[GameState.menuSel]);
				}
                return;
        }
        if (GameState.formPage <= 0 && GameState.menuSel == 0) {
            GameState.menuSel = 1;
			MenuController.select(101, GameState.menuIds[GameState.menuSel]);
        } else if (GameState.formPage >= 3 && GameState.menuSel == 1) {
            GameState.menuSel = 0;
			MenuController.select(101, GameState.menuIds[GameState.menuSel]);
        }
    }

    /**
     * Plays a sound and shows the selected item on screen 92. Field 2, parsed as an integer and
     * passed through doubleOrCap, picks the frame of element 1; field 0 plus a colon labels
     * element 2. A non-numeric field 2 throws NumberFormatException.
     */
    static void showBattleInfo() {
        SoundPlayer.playSound(99);
        SceneEngine.setFrameId(92, 1,
			MenuScreen.doubleOrCap(Integer.parseInt(GameState.selectedItem[2])));
        SceneEngine.setString(92, 2, GameState.selectedItem[0] + ":");

        GameState.setStatus(92, 2);
    }

   /**
    * Ends a turn. Outside quick battles it starts timer 0 with a random delay from 100 upward,
    * which state 0 of updateBattleState waits for, then sets battle state 0. With resetStats true,
    * every unit of both armies gets resetState.
    */
   public static final void finishRound(boolean resetStats) {
        if (!GameState.quickBattle) {
            MissionMenu.startTimer(0, Platform.random(100, 300));
        }

        MenuController.setBattleState(0);

        if (resetStats == true) {
            for (int i = 0; i < GameState.playerUnits.size(); i++) {
                ((BattleUnit)GameState.playerUnits.elementAt(i)).resetState();
            }
            for (int i = 0; i < GameState.enemyUnits.size(); i++) {

                BattleUnit u = (BattleUnit)GameState.enemyUnits.elementAt(i);
                u.resetState();
            }
        }
    }

    /**
     * Unlike bothArmiesAlive, this tests the HP pools rather than the unit counts; changeArmyHp
     * does nothing once either pool is 0.
     */
    static boolean bothArmiesHaveHp() {
        // return true if both armies aren't empty
        return GameState.hp[0] > 0 && GameState.hp[1] > 0;
    }

    /**
     * Apply the damage dealt so far by a unit to a side
     * @param unit attacker
     * @param enemy side taking the damage
     */
    public static final void damageTarget(BattleUnit unit, int enemy, int dt) {
        // Timed damage. total is the effect's duration (stat 33 times 1000) and timeLeft the time
        // elapsed so far. curDamage is the share of the rating due by now. dec is the share
        // already applied: rating minus stat 28, which this method lowers by each applied amount.
        // Example: rating and stat 28 both 100. At half time curDamage is 50 and dec 0, so 50 is
        // applied and stat 28 drops to 50. At 80% curDamage is 80 and dec 50, so 30 is applied.
        int total = unit.getStat(33)*1000;
        int timeLeft = total - unit.getCountdownValue();
        int ammo = unit.getStat(28);

        int curDamage = GameHelper.interpolate(0, unit.getRating(), timeLeft, total, false);
        int dec = unit.getRating() - ammo;
        if (curDamage > dec) {
            curDamage -= dec;
            unit.setStat(28, ammo - curDamage);

            BattleUnit owner = unit.owner;
            // an attached unit can kill at most one enemy unit
            if (owner != null) {
                curDamage = Platform.min(curDamage , GameState.diePoint[enemy]);
            }
            int unitsKilled = applyDamage(enemy, curDamage);
            if (owner != null) {
                if (unitsKilled > 0) {
                    owner.kill();
                }
            } else {
                // Free effects kill one randomly picked living unit of the hit army per death.
                // findNextUnit refills availableUnits on each call.
                for (int i = 0; i < unitsKilled; i++) {
                    findNextUnit(enemy).kill();
                }
            }
            updateArmyHud();
        }
    }

   public static final void setAutoBattle(boolean autoBattle) {
        GameState.autoBattle = autoBattle;
    }

			/**
			 * Opens the retreat form unless already retreating. It plays a sound unless
			 * autoRetreat is set, shows form 101, sets retreating and auto battle, pauses
			 * BuildController, shows page 0, refreshes the HUD and hides element 36. The selection
			 * moves to item 2 and inputHandled is cleared even on a repeated call.
			 */
			static void retreatFromBattle() {
				if (!isRetreating()) {
					SoundPlayer.resetResourceCache();

					if (!GameState.autoRetreat) {
									SoundPlayer.playSound(90);
					}

					GameState.setStatus(101, 2);
					setRetreating(true);
					setAutoBattle(true);
					BuildController.pauseUpdates();
					GameState.formPage = 0;
					setupFormPage(0);
					updateArmyHud();
					SceneEngine.setVisible(37, 36, false);
				}
				GameState.menuSel = 2;
				GameState.inputHandled = false;
				MenuController.select(101, GameState.menuIds[GameState.menuSel]);
			}

    /**
     * Maps the attacker's class to the class it targets: 0 to 2, 1 to 0, 2 to 1, anything else to
     * 3. Returns the first unit of that class, in list order, that can move, or null.
     * updateBattleState then falls back to a random target without the bonus.
     */
    public static BattleUnit findUnitByClass(int enemy, int effect) {
        int ptr = 3;
        // choose class type
        switch (effect) {
            case 0:
                ptr = 2;
                break;

            case 1:
                ptr = 0;
                break;

            case 2:
                ptr = 1;
                break;
        }

        ObjectList array = (enemy == 1) ? GameState.enemyUnits : GameState.playerUnits;
        for (int i = 0; i < array.size(); i++) {
            BattleUnit unit = (BattleUnit)array.elementAt(i);
            if (unit.canMove() && unit.getStat(25) == ptr) {
                return unit;
            }
        }
        return null;
    }

   /**
    * Draws every effect unit; PHASE_DRAW calls this after drawBullets, so effects cover
    * projectiles.
    */
   public static void drawUnits() {

        for (int i = 0; i < GameState.activeUnits.size(); i++) {
            BattleUnit unit = (BattleUnit)GameState.activeUnits.elementAt(i);
            unit.drawEffect();
        }
    }

	/**
	 * Among the types in typeIdx (collectAvailableTypes must have run) that still have units,
	 * returns the catalogue unit with the highest stat 28 when ammo is true, else stat 29. Because
	 * maxUnit starts null, the first candidate is taken even with a value of 0 or less. On equal
	 * values the earlier type stays. Returns null when no type qualifies.
	 */
	public static final BattleUnit findStrongestUnit(boolean half, boolean ammo) {
        int maxStrength = 0;
        BattleUnit maxUnit = null;
        for (int ut = 0; ut < GameState.typeIdx.length; ut++) {
            if (SaveData.countUnitsByMode(half, GameState.typeIdx[ut]) > 0) {
                BattleUnit tmp = MenuScreen.findItemById(GameState.typeIdx[ut]);
                int val = tmp.getStat(ammo ? 28 : 29);
                if (val > maxStrength || maxUnit == null) {
                    maxUnit = tmp;
                    maxStrength = val;
                }
            }
        }

        return maxUnit;
    }

   public static final void releaseBullets() {

        // After this, drawBullets, tickBullets and addBullet need allocateBullets to run again;
        // isEffectRunning treats a null pool as no bullet in flight.
        GameState.freeBullets(GameState.bullets);
        GameState.bullets = null;
    }

    /**
     * Fires a projectile from (fromX, fromY) at the target. Elements 17 and 18 of screen 37 mark
     * the two ends of a line. The first leg flies from the shooter to a point near that line. The
     * second leg runs from a point near the line to the target's parentUnit, shifted by the offset
     * between the shooter and the target. parentUnit must be set, and the two ends must differ,
     * since len divides.
     */
    public static final void fireBulletAt( int fromX, int fromY, BattleUnit target ) {
        int diffX = fromX - target.posX;
        int diffY = fromY - target.posY;

		SceneEngine.findElement(37, 17);
		int mapPosX = SceneEngine.elementX;
		int mapPosY = SceneEngine.elementY;

		SceneEngine.findElement(37, 18);
		int fggNX = SceneEngine.elementX;
		int fggNY = SceneEngine.elementY;

        // sprId is used as the frame of sprite 16 (addBullet's weapon argument). It is chosen by
        // whether the target's stat 3 is 0, by the target's side and by boostedShot.
        int sprId;
        if (target.getStat(3) == 0) {
            if (target.isEnemy()) {
                sprId = BattleUnit.boostedShot ? 59 : 21;
            } else {
                sprId = BattleUnit.boostedShot ? 61 : 23;
            }
        } else {
            if (target.isEnemy()) {
                sprId = BattleUnit.boostedShot ? 63 : 51;
            } else {
                sprId = BattleUnit.boostedShot ? 64 : 52;
            }
        }

        // stepDirection is -1 for enemy targets and +1 otherwise. The shot point is the shooter's
        // projection onto the line, moved along the line's direction by half its distance from the
        // line.
        int stepDirection = target.isEnemy() ? -1 : 1;
        GameHelper.projectOntoSegment(GameState.tmpPoint, fromX, fromY, mapPosX, mapPosY, fggNX, fggNY);
        int shootFromX = GameState.tmpPoint[0];
        int shootFromY = GameState.tmpPoint[1];

        int dist = Platform.abs(Platform.fromFixed(Platform.lineDistance(mapPosX, mapPosY, fggNX, fggNY, fromX, fromY) >> 1));
		int len = Platform.sqrt((fggNX - mapPosX) * (fggNX - mapPosX) + (fggNY - mapPosY) * (fggNY - mapPosY));
		int shootToX = shootFromX + stepDirection * (fggNX - mapPosX) * dist / len;
		int shootToY = shootFromY + stepDirection * (fggNY - mapPosY) * dist / len;

        BattleUnit fierce2 = target.parentUnit;
        GameHelper.projectOntoSegment(GameState.tmpPoint, fierce2.posX, fierce2.posY, mapPosX, mapPosY, fggNX, fggNY);
        int attackTargetX = GameState.tmpPoint[0];
        int attackTargetY = GameState.tmpPoint[1];
		dist = Platform.abs(Platform.fromFixed(Platform.lineDistance(mapPosX, mapPosY, fggNX, fggNY, fierce2.posX, fierce2.posY) >> 1));
        // calculate projectile coordinates for target
        int attackToX = attackTargetX - stepDirection * (fggNX - mapPosX) * dist / len;
        int attackToY = attackTargetY - stepDirection * (fggNY - mapPosY) * dist / len;

        // Each leg time equals the leg length in pixels, so both legs travel at one pixel per unit
        // of dt as tickBullets counts down.
        int tickFly = Platform.sqrt((shootToX - fromX) * (shootToX - fromX) + (shootToY - fromY) * (shootToY - fromY));
        int tickEff = Platform.sqrt((attackToX - fierce2.posX) * (attackToX - fierce2.posX) + (attackToY - fierce2.posY) * (attackToY - fierce2.posY));

        addBullet(16,
                  sprId,
                  fromX, fromY,
                  fierce2.posX + diffX, fierce2.posY + diffY,
                  shootToX, shootToY,
                  attackToX + diffX, attackToY + diffY,
                  tickFly, tickEff);
    }

    /**
     * Copies kind-1 units whose stat 3 is not 2 and whose required level (stat 12) is set (not -1)
     * and no higher than GameActions.getLevelCount().
     */
    static ObjectList getReadyUnits() {
        ObjectList enabled2 = new ObjectList();
        int build = GameActions.getLevelCount();
        for (int i = 0; i < GameState.allUnits.size(); i++) {
            BattleUnit current = (BattleUnit) GameState.allUnits.elementAt(i);
            int req = current.getStat(12);
            if ( (current.kind == 1) && (current.getStat(3) != 2) && (req != -1) && (req <= build)) {
                enabled2.addElement(current.copy());
            }
        }
        return enabled2;
    }

    /**
     * Places one copy of ptr on each of a random number of distinct living units of the other
     * army. The count is drawn from min to max and capped by the number of living units, so an
     * empty army gets none. exact true passes -1 coordinates; otherwise the victim's position is
     * used. unitIndex is reset so processUnitTurn starts from the first effect.
     */
    public static final void spawnWave(BattleUnit ptr, int min, int max, int startX, int startY, int destX, int destY, int pathID, boolean exact) {
        int ammo = collectLivingUnits(ptr.isEnemy() ? GameState.playerUnits : GameState.enemyUnits);
        int wave = Platform.random(min, max + 1);
        wave = Platform.min(ammo, wave);
        BattleUnit clone, next;
        GameState.unitIndex = 0;
        for (int i = 0; i < wave; i++) {
            next = takeRandomUnit(true);
            clone = ptr.copy();
            clone.placeAt(exact ? -1 : next.posX, exact ? -1 : next.posY, startX, startY, destX, destY, -1, pathID, next);
            GameState.activeUnits.addElement(clone);
        }
    }

 /**
  * Leaves the retreat form and undoes retreatFromBattle: it shows screen 101, resets state, clears
  * retreating and auto battle, resumes BuildController, refreshes the HUD and shows element 36.
  */
 static void cancelRetreat() {
        SceneHelper.showScreen(101);
        GameState.resetState(0, 0);
        setRetreating(false);
        setAutoBattle(false);
        BuildController.resumeUpdates();
        updateArmyHud();
        SceneEngine.setVisible(37, 36, true);
    }

 /**
  * The turn state machine, stepped once per frame from PHASE_WAITING; battleState changes through
  * MenuController.setBattleState. State 0 waits for timer 0. State 1 picks the attacker and target
  * and resolves the attack. State 2 waits for animations, then swaps sides. State 4 waits for
  * every unit to settle after the end. State 3 stores the result and switches to state 16,
  * returning true only on that frame.
  */
 public static final boolean updateBattleState() {
        MenuController.tick();

        switch (GameState.battleState) {
            case 0: {
                if (GameState.quickBattle || MissionMenu.isReady(0)) {
                    MenuController.setBattleState(1);
                }
            }
            break;

            case 1: {
                int oppositeArmy = 1 - GameState.turnSide;

                // The attacker comes from findNextUnit and is used without a null check.
                GameState.attacker = findNextUnit(GameState.turnSide);
                int effectAttacker = GameState.attacker.getStat(25);

                // Targeting a unit of the matching class gives 20% of attackValue as bonus; for
                // example, 50 gives 10. Class 3 attackers always pick a random target and keep the
                // bonus.
                int damageBonus = GameState.attackValue * 20 / 100;
                if (effectAttacker == 3) {
                    GameState.target = findNextUnit(oppositeArmy);
                } else {
                    GameState.target = findUnitByClass(oppositeArmy, effectAttacker);
                    if (GameState.target == null) {
                        // no unit of the matching class: take any unit of the other side
                        damageBonus = 0;
                        GameState.target = findNextUnit(oppositeArmy);
                    }
                }

                if (!GameState.attacker.isAttacking()) {
                    // Outside isRetreat and quick battles, an attacker whose own army has no unit
                    // attacking has a 10% chance to skip. A target that is still attacking makes
                    // the turn pass with no attack.
                    if (!GameState.isRetreat && !GameState.quickBattle && isUnblocked(GameState.attacker) && 10 > Platform.random(0, 100)) {
                        GameState.attacker.skipTurn();
                    } else if ( !GameState.target.isAttacking() ) {
                        resolveAttack(GameState.attacker, GameState.target, damageBonus, false, false);
                    } else {
                        GameState.turnSide = 1 - GameState.turnSide;
                        finishRound(false);
                    }
                    // attackCount grows at every turn start, skips included; resolveAttack doubles
                    // the damage once it passes attackLimit.
                    GameState.attackCount++;
                    break;
                }
            }
            // falls through while the attacker is still attacking

            case 2: {
                //Swap sides and get ready for another turn
                if (!GameState.quickBattle) {
                    // Outside quick battles, the swap waits while the attacker is blocked or the
                    // target is locked; a quick battle swaps at once.
                    if (GameState.attacker.isBlocked()) {
                        break;
                    }

                    if (GameState.target != null && GameState.target.isLocked2()) {
                        break;
                    }

                    updateArmyHud();
                }
                // When checkBattleEnd reports the end, it has already moved the machine to state
                // 4, so no swap happens.
                if (!checkBattleEnd()) {
                    GameState.turnSide = 1 - GameState.turnSide;
                    finishRound(false);
                    GameState.roundCount++;
                }
            }
            break;

            case 3: {
                // Leaves only after timer 0 is ready, in a quick battle, or when forceFinish is
                // set.
                if (GameState.quickBattle || MissionMenu.isReady(0) || GameState.forceFinish) {

                    GameState.battleResult = isEnemyDefeated() ? 0 : 1;

                    if (GameState.quickBattle) {
                        // In quick battles, each dead player unit adds one to counter field 9.
                        for (int i = 0; i < GameState.playerUnits.size(); i++) {
                            BattleUnit unit = (BattleUnit)GameState.playerUnits.elementAt(i);
                            if (!unit.isAlive()) {
								MenuScreen.addToCounterField(9, 1);
                            }
                        }
                    }

                    MenuController.changeState(16);
                    if (!GameState.quickBattle) {
                        MissionMenu.clearSlots(false);
                        // Outside quick battles, the mission slots are cleared and all six cards
                        // parked at -99, -99.
                        for (int i = 0; i < 6; i++) {
							MenuController.setCard(i, -99, -99, 0);
                        }
                    }

                    return true;
                }
            }
            break;

            case 4:
                if (GameState.quickBattle) {
                    MenuController.setBattleState(3);
                } else {
                    // Both armies must be settled before the 500 delay starts and state 3 follows.
                    if (allUnitsSettled(GameState.playerUnits) && allUnitsSettled(GameState.enemyUnits)) {
                        MissionMenu.startTimer(0, 500L);
                        MenuController.setBattleState(3);
                    }
                }
                break;
        }

        return false;
    }

    /**
     * Two parts, each capped at 20: timer*2/speed and sensY*4/(60*speed), with speed from
     * getUnitSpeed. Example: speed 5, timer 30 and sensY 1500 give 12 and 20, so 32.
     */
    static int computeCooldownBonus(int soldierSlots, int timer, int sensY) {
        int ownerCooldown = getUnitSpeed(soldierSlots);

        return Platform.min((timer * 2) / ownerCooldown, 20) +
               Platform.min((sensY * 4) / (60 * ownerCooldown), 20);
    }

    public static final void assignUnitTargets() {
        // Skipped in isRetreat mode or with assignMode 0. Otherwise each player unit resolves its
        // item, and needsUpdate is set so updateAllUnits writes the units back.
        if (GameState.isRetreat || GameState.assignMode == 0) return;

        for (int i = 0; i < GameState.playerUnits.size(); i++) {
            BattleUnit u = (BattleUnit)GameState.playerUnits.elementAt(i);
            GameState.resolveItem(u, u.getItem());

            GameState.needsUpdate = true;
        }
    }

    /**
     * Resets elements 0 to 22 of form 101 to visible with the default frames and label 2638, then
     * applies the frames of pages 0 to 3; any other page keeps only the defaults. Page 3 also
     * hides element 19 and uses label 2639.
     */
    static void setupFormPage(int page) {
		SceneEngine.setElementsVisible(101, 0, 22, true);
		SceneEngine.setFrameId(101, 17, 19);
		SceneEngine.setFrameId(101, 14, 21);
		SceneEngine.setFrameId(101, 15, 20);
		SceneEngine.setFrameId(101, 16, 22);

		SceneEngine.setLabel(101, 20, 2638);

    switch (page) {
			case 0:
				SceneEngine.setVisible(101, 6, false); // left arrow is not available
				SceneEngine.setFrameId(101, 17, 38);
				SceneEngine.setFrameId(101, 14, 40);
				SceneEngine.setFrameId(101, 18, 19);
				SceneEngine.setFrameId(101, 19, 21);
			break;
			case 1:
				SceneEngine.setFrameId(101, 14, 40);
				SceneEngine.setFrameId(101, 15, 39);
				SceneEngine.setFrameId(101, 18, 21);
				SceneEngine.setFrameId(101, 19, 20);
			break;
			case 2:
				SceneEngine.setFrameId(101, 15, 39);
				SceneEngine.setFrameId(101, 17, 38);
				SceneEngine.setFrameId(101, 18, 20);
				SceneEngine.setFrameId(101, 19, 19);
			break;
			case 3:
				SceneEngine.setVisible(101, 7, false); // right arrow is not available
				SceneEngine.setVisible(101, 19, false);
				SceneEngine.setFrameId(101, 14, 40);
				SceneEngine.setFrameId(101, 17, 38);
				SceneEngine.setFrameId(101, 15, 39);
				SceneEngine.setFrameId(101, 16, 41);
				SceneEngine.setFrameId(101, 18, 22);

				SceneEngine.setLabel(101, 20, 2639);
			break;
        }
    }

    public static int getHighGroundBonus(int effect, boolean isShooting) {
        int bonus = 0;
        if (isShooting) {
            switch (effect) {
                case 5: {
                    if (GameState.terrain == 1 && GameState.isSpecialMode()) {
                        bonus += GameState.terrainBonus;
                    }
						}
					break;
                }
            }

        return bonus;
    }

    /**
     * For each of the six unit flags, keeps the button sound running while the flag is set and the
     * game state is 10 or 11. The sound is started only when findUnitIndex reports no slot, and
     * released otherwise.
     */
    static void updateArmyButtons() {
        for (int i = 0; i < 6; i++) {
            int slot = SoundPlayer.findUnitIndex(GameState.buttonSounds[i]);
            if (GameState.unitFlags[i] == true &&
                (GameState.state == 10 ||
                 GameState.state == 11)) {
                if (slot == -1) {
                    GameState.setSlot(GameState.buttonSounds[i], 0, 4);
                }
            } else {
                if (slot != -1) {
                    SoundPlayer.releaseUnit(slot);
                }
            }
        }
    }

    public static void refreshUnitFlags() {
        // pre-reset
        for (int i = 0; i < 6; i++) {
            // All flags are cleared before the scan, so a flag set by a unit that has since died
            // or become busy goes away.
            GameState.unitFlags[i] = false;
        }
        for (int i = 0; i < GameState.playerUnits.size(); i++) {
            BattleUnit unit = (BattleUnit)GameState.playerUnits.elementAt(i);
            updateUnitFlag(unit);
        }
        for (int i = 0; i < GameState.enemyUnits.size(); i++) {
            BattleUnit unit = (BattleUnit)GameState.enemyUnits.elementAt(i);
            updateUnitFlag(unit);
        }
    }

    /**
     * Busy or dead units set nothing. Class 0 sets flag 3 when targetable. Class 1 sets flag 2
     * when it can attack, otherwise flags 4 and 5. Class 2 sets flag 1 when it can be targeted,
     * otherwise flag 0. Other classes set nothing.
     */
    static void updateUnitFlag(BattleUnit unit) {
        if (unit.isBusy() || !unit.isAlive()) {
            return;
        }

        switch (unit.getStat(3)) {
            case 0: {
                if (BuildController.isTargetable(unit)) {
                    GameState.unitFlags[3] = true;
                }
            }
            break;

            case 1: {
                if (BuildController.canAttack(unit)) {
                    GameState.unitFlags[2] = true;
                    break;
                }
                GameState.unitFlags[4] = true;
                GameState.unitFlags[5] = true;
            }
            break;

            case 2: {
                if (BuildController.canBeTargeted(unit)) {
                    GameState.unitFlags[1] = true;
                    break;
                }
                GameState.unitFlags[0] = true;
            }
            break;
        }
    }

    /** Apply healing/damage to specified army
     */
    public static final void changeArmyHp(int enemy, int dec) {
        // return if some army is empty
        if (!bothArmiesHaveHp()) {
            return;
        }

        short oldHp = GameState.hp[enemy];

        // hp is a short array, so the compound addition narrows the sum to short before the clamp;
        // a sum outside the short range wraps.
        GameState.hp[enemy] += dec;
        // army won't go out of range
        GameState.hp[enemy] =
            (short) Platform.clamp( 0,
                GameState.maxHp[enemy],
                GameState.hp[enemy] );
        // healing - we need recalc death point
        if (dec > 0) {
            // Only healing recalculates the death point; damage keeps it fixed so applyDamage
            // counts losses against a stable share. Example: HP 100 over 4 units gives 25, and
            // healing 20 makes it 120/4 = 30.
            recalcDeathPoint(enemy);
            updateArmyHud();
        }

        Platform.log( ( (enemy == 0) ? "Player" : "Enemy") + " army update hp, old:" + oldHp + ", new:" + GameState.hp[enemy] );
        Platform.log(" ");
    }

    /**
     * Resets camera and scroll at battle start. The camera targets one map size (mapW, mapH) from
     * the origin, and scroll starts at 11. scrollEnd is half the tile grid's first dimension plus
     * its second, and scrollLimit stays 11 below it. The background offset is 11 map sizes,
     * matching the 11 segments drawBorders uses. tileGrid must have at least one row.
     */
    public static final void initBattleArea() {

        GameState.camTimer = 0;

        // CAMERA
        GameState.camX = 0;
        GameState.targetY = 0;
        GameState.targetX = GameState.mapW;
        GameState.targetY = GameState.mapH;
        GameState.borderX = 0;
        GameState.borderY = 0;

        GameState.scroll = 11;

        GameState.scrollEnd = GameState.tileGrid.length / 2 + GameState.tileGrid[0].length;

        GameState.scrollLimit = GameState.scrollEnd - 11;
        GameState.bgOffsetX = 11 * GameState.mapW;
        GameState.bgOffsetY = 11 * GameState.mapH;
    }

    static int getCoverBonus(int effect, boolean isShooting) {
        int bonus = 0;
        if (isShooting) {
            switch (effect) {
                case 5: {
                    if (GameState.terrain == 8 && !GameState.isSpecialMode()) {
                        bonus += GameState.terrainBonus;
                    }
						}
					break;
                }
            }

        return bonus;
    }

    /**
     * killCounts is indexed by the effect kind, so it must be longer than the largest kind passed
     * here.
     */
    static void incrementKillCount(int effect) {
        GameState.killCounts[effect]++;
    }

       /**
        * half true searches the enemy army. Returns the first living unit with that slot, or null.
        */
       public static final BattleUnit findUnitWithId(boolean half, int slot) {
        ObjectList array = half ? GameState.enemyUnits : GameState.playerUnits;
        for (int i = 0; i < array.size(); i++) {
            BattleUnit unit = (BattleUnit)array.elementAt(i);
            if (unit.canMove()) {
                if (unit.getSlot() == slot)
                    return unit;
            }
        }

        return null;
    }

   /**
    * Returns the living unit nearest to item by Euclidean distance through Platform.sqrt. The
    * strict comparison keeps the earlier unit on ties, and the result is null when none can move.
    */
   public static BattleUnit findNearestEnemy(BattleUnit item, boolean half) {
        ObjectList array = half ? GameState.enemyUnits : GameState.playerUnits;
        int minDistance = Integer.MAX_VALUE;
        BattleUnit minUnit = null;
        for (int i = 0; i < array.size(); i++) {
            BattleUnit current = (BattleUnit)array.elementAt(i);
            if (current.canMove()) {
                int dist = Platform.sqrt((current.posX - item.posX) * (current.posX - item.posX) + (current.posY - item.posY) * (current.posY - item.posY));
                if (dist < minDistance) {
                    minDistance = dist;
                    minUnit = current;
                }
            }
        }
        return minUnit;
    }

   /**
    * An empty list counts as settled.
    */
   public static final boolean allUnitsSettled(ObjectList array) {
        // check if all units are in idle state
        for (int i = 0; i < array.size(); i++) {
            BattleUnit item = (BattleUnit)array.elementAt(i);
            if (item.isBusy() || item.isLocked2() || item.isBlocked())
                return false;
        }

        return true;
    }

 /**
  * Starts a forced attack from ptr outside the turn order. turnSide becomes ptr's side, the target
  * is chosen as in state 1 of updateBattleState, and resolveAttack runs with forceHit, redirect
  * and an extra half of attackValue. boostedShot is set after resolveAttack cleared it, so it
  * stays on until the next resolveAttack. Without a target, ptr stops its special. Exceptions are
  * printed and not rethrown.
  */
 public static void initiateAttack(BattleUnit ptr) {
        try {
            GameState.turnSide = ptr.isEnemy() ? 1 : 0;
            int oppositeArmy = 1 - GameState.turnSide;
            int effectAttacker = ptr.getStat(25);

            int damageBonus = GameState.attackValue * 20 / 100;

            if (effectAttacker == 3) {
                GameState.target = findNextUnit(oppositeArmy);
            } else {
                GameState.target = findUnitByClass(oppositeArmy, effectAttacker);
                if (GameState.target == null) {
                    // no unit of the matching class: take any unit of the other side
                    damageBonus = 0;
                    GameState.target = findNextUnit(oppositeArmy);
                }
            }

            if (GameState.target != null) {
                resolveAttack(ptr, GameState.target, damageBonus + GameState.attackValue / 2, true, true );
                BattleUnit.boostedShot = true;
            } else {
                ptr.stopSpecial();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

     // find the first empty slot
     // or the first occupied one
   public  static int findUnitSlot(boolean half, boolean cmpEmpty) {

        // Checks slots from the middle outward: 2, 3, 1, 4, 0, 5. cmpEmpty true returns the first
        // empty slot, false the first occupied one, and -1 means none matched.
        for (int i = 0; i < 3; i++) {
            int slot = 2 - i;
            BattleUnit ptr = findUnitWithId(half, slot);
            if (ptr == null && cmpEmpty || (ptr != null && !cmpEmpty)) {
                return slot;
            }

            slot = 3 + i;
            ptr = findUnitWithId(half, slot);
            if (ptr == null && cmpEmpty || (ptr != null && !cmpEmpty)) {
                return slot;
            }
        }
        return -1;
    }

/**
 * Once either army has no units, parks all six cards, stops spawning, disables the side buttons
 * and enters state 4, returning true. It is called after every damage and HUD update, so these
 * steps repeat on each later call.
 */
public static boolean checkBattleEnd() {
    if (!bothArmiesAlive()) {
        for (int i = 0; i < 6; i++)
			MenuController.setCard(i, -99, -99, 0);
        BattleScreen.stopSpawning();
        clearUnitLists();
        BattleScreen.setSideButtons(false);
        MenuController.setBattleState(4);
        return true;
    }
    return false;
}

    /**
     * Returns a randomized share. diceRoll is the larger value times a factor from 120 downward
     * (120 at roll 0, 100 at roll 500), scaled by the smaller value's ratio to the larger, and at
     * least 1. Example: damage 50, def 25, roll 500 gives diceRoll 5000 and a result of 25*5000/50
     * = 2500.
     */
    static int rollAttackDamage(int damage, int def)
    {
        int diceRoll = Platform.max(damage, def) * (100 + 20 - 2 * Platform.random(0, 1000) * 20 / 1000);
        int resfactorRandom;
        if (damage > def) {
            resfactorRandom = Platform.max(def * diceRoll / damage, 1);
        } else {
            resfactorRandom = Platform.max(damage * diceRoll / def, 1);
        }

        return resfactorRandom;
    }

    /**
     * Turns an attack into HP loss for fierce2's army. stat is extraStat plus fierce's kind-1
     * effects and kind-3 percentage of extraStat, minus fierce2's kind-2 effects and kind-4
     * percentage. Example: extraStat 10, kind 1 = 5, kind 3 = 50, kind 2 = 3, kind 4 = 20 gives 10
     * + (5 + 5 - (3 + 2)) = 15. The loss is capped at the death point, and Integer.MAX_VALUE means
     * exactly one death point. A negative stat heals through applyDamage.
     */
    public static final boolean tryAttack(BattleUnit fierce, BattleUnit fierce2, int extraStat) {
        int who = fierce2.isEnemy() ? 1 : 0;
        int enemyAmmoLoss;

        if (extraStat != Integer.MAX_VALUE) {
            int stat = extraStat + (sumBulletDamage(fierce, 1) + extraStat * sumBulletDamage(fierce, 3) / 100
                    - (sumBulletDamage(fierce2, 2) + extraStat * sumBulletDamage(fierce2, 4) / 100));
            enemyAmmoLoss = Platform.min(GameState.diePoint[who], stat);
        } else {
            enemyAmmoLoss = GameState.diePoint[who];
        }

        int unitsKilled = applyDamage(who, enemyAmmoLoss);
        return unitsKilled > 0;
    }

 static void clearUnitLists() {
        ObjectList array = GameState.playerUnits;
        for (int i = 0; i < array.size(); i++) {
            BattleUnit u = (BattleUnit)array.elementAt(i);
        }
        array = GameState.enemyUnits;
        for (int i = 0; i < array.size(); i++) {
            BattleUnit u = (BattleUnit)array.elementAt(i);
        }
    }

/**
 * Draws each army in two passes: units that cannot move first, then living ones on top, and the
 * player army before the enemy army. drawingUnit is set only for the duration of each draw call.
 */
public static void drawUnitSprites() {

        // units that cannot move are drawn first
        for (int i = 0; i < GameState.playerUnits.size(); i++) {
            BattleUnit unit = (BattleUnit)GameState.playerUnits.elementAt(i);
            if (unit.canMove() != true) {
                GameState.drawingUnit = unit;
                unit.draw(Platform.graphics);
                GameState.drawingUnit = null;
            }
        }
        // then the living units on top of them
        for (int i = 0; i < GameState.playerUnits.size(); i++) {
            BattleUnit unit = (BattleUnit)GameState.playerUnits.elementAt(i);
            if (unit.canMove()) {
                GameState.drawingUnit = unit;
                unit.draw(Platform.graphics);
                GameState.drawingUnit = null;
            }
        }
        for (int i = 0; i < GameState.enemyUnits.size(); i++) {
            BattleUnit unit = (BattleUnit)GameState.enemyUnits.elementAt(i);
            if (unit.canMove() != true) {
                GameState.drawingUnit = unit;
                unit.draw(Platform.graphics);
                GameState.drawingUnit = null;
            }
        }
        for (int i = 0; i < GameState.enemyUnits.size(); i++) {
            BattleUnit unit = (BattleUnit)GameState.enemyUnits.elementAt(i);
            if (unit.canMove()) {
                GameState.drawingUnit = unit;
                unit.draw(Platform.graphics);
                GameState.drawingUnit = null;
            }
        }
    }

    /**
     * Unattached effects of kinds 8, 17 and 28 spread effect 16 (frame 24) onto every living unit
     * of the army opposite them.
     */
    public static final void retreatUnit(BattleUnit ptr) {
        int effect = ptr.getStat(32);
        switch (effect) {

            case 8:
            case 17:
            case 28: {
                    if (ptr.owner == null)
                        assignTargets(ptr, 16, 24, !ptr.isEnemy());
                }
				break;
            }
        }

    /**
     * Spends an effect. It refuses (false) only in isRetreat mode with spawnCount 1 while not
     * retreating. Otherwise it unpauses turns, counts the power-up, logs event 14 and frees the
     * owner's slot. Kinds 3, 5, 14, 19, 26 and 30 stay in play (false) and send the owner
     * wandering. Kinds 9, 21 and 33 spawn effect 124, and the rest effect 16 at their position;
     * these return true so the caller removes them.
     */
    public static final boolean usePowerUp(BattleUnit ptr) {
        if (!GameState.retreating && GameState.isRetreat && GameState.spawnCount == 1) {
            return false;
        }
        GameState.turnPaused = false;
        GameState.powerUpCount++;
        // log event
        GameState.logEvent(new int[] {
									14,
									ptr.getStat(32)
								});
        // free the unit it is attached to
        if (ptr.owner != null) {
            ptr.owner.setSelected(false);
            GameState.freeSlot(ptr.owner.parentSlot);
            ptr.owner.parentSlot = -1;
            GameState.unitIndex++;
        }

        boolean removeUnit = true;

        switch  (ptr.getStat(32)) {
            case 3:
            case 5:
            case 14:
            case 19:
            case 26:
            case 30:
                removeUnit = false;
                if (ptr.owner != null) {
                    ptr.owner.startWander(ptr.owner.posX - 40, ptr.owner.posY + 30, 3000);
                    ptr.owner = null;
                }
            break;

            case 9:
            case 21:
            case 33: {
                    GameState.spawnEffect(124, 0, 1, ptr.posX, ptr.posY, 1, 1, 10);
            }
            break;

            default: {
                    ptr.getPosition(GameState.tmpPoint);
					GameState.spawnEffect(16, 0, 0, GameState.tmpPoint[0], GameState.tmpPoint[1], 1, 1, 10);
            }
            break;
        }

        return removeUnit;
    }

    public static final void explodePowerUp(BattleUnit ptr, int enemy, int basePower) {
        Platform.log("BattleExplodePowerUp 1");
        // side is the army that takes the damage. For each death, the unit nearest to ptr in the
        // army opposite ptr is killed.
        int unitsKilled = applyDamage(enemy, basePower);
        for (int i = 0; i < unitsKilled; i++) {
            findNearestEnemy(ptr, !ptr.isEnemy()).kill();
        }
        updateArmyHud();
    }

    static void saveKillCounts() {
        BuildController.fillFromBuffer(GameState.killCounts);
    }

  /**
   * Pays the battle loot once per battle, guarded by the spawned flag. expA and expB come from the
   * bonus formulas, or from levelData counts for mission types 1 and 4. expB is split over
   * splitCount pickups with the remainder on the last: 23 over 4 gives 5, 5, 5 and 8. Each pickup
   * lands up to jitter away from the effect's position.
   */
  public static void spawnBattleEffects(BattleUnit effect) {
        if (GameState.spawned == false) {
            GameState.spawned = true;
            if (GameState.missionType != 1 && GameState.missionType != 4) {
                GameState.expA = computeAttackBonus(GameState.missionType, true, GameActions.getLevelCount(), BattleScreen.getMissionLevel(), GameState.maxHp[1], GameState.earnedScore);
                GameState.expB = computeDefenseBonus(GameState.missionType, true, GameActions.getLevelCount(), BattleScreen.getMissionLevel());
            } else {
                GameState.expA = GameState.countOf(GameState.levelData, 7);
                GameState.expB = GameState.countOf(GameState.levelData, 6);
            }
            // The pickups below fly in screen space, and GameActions.destroyUnit pays only map
            // pickups: the loot is paid here.
            GameActions.addCoins(GameState.expB);
            MenuScreen.advanceDay(GameState.expA);

            if (GameState.expB > 0) {
                int singleHp = GameState.expB / GameState.splitCount;
                int lastHP = GameState.expB % GameState.splitCount;

                for (int i = 0; i < GameState.splitCount; i++) {
                    // for last item add remainder
                    int curHp = i == (GameState.splitCount - 1) ? singleHp + lastHP : singleHp;
                    GameActions.spawnObject(
						0, curHp,
                        (effect.posX + Platform.random(0, 2 * GameState.jitter + 1) -
                         GameState.jitter),
                        (effect.posY + Platform.random(0, 2 * GameState.jitter + 1) -
                         GameState.jitter), true
                    );
                }
            }
            if (GameState.expA > 0) {
                GameActions.spawnObject(
                    1, GameState.expA,
                    (effect.posX + Platform.random(0, 2 * GameState.jitter + 1) -
                     GameState.jitter),
                    (effect.posY + Platform.random(0, 2 * GameState.jitter + 1) -
                     GameState.jitter), true
                );
            }
        }
    }

    public static final void setRetreating(boolean enabled) {
        GameState.retreating = enabled;
    }

    /**
     * True when the catalogue unit with this id has stat 3 equal to 2; unknown ids give false.
     */
    static boolean isSupportUnit(int id) {
        BattleUnit item = MenuScreen.findItemById(id);

        if (item == null)
            return false;

        return item.getStat(3) == 2;
    }

    /**
     * Fires an effect's payload and always returns true, so the caller removes it. side is the
     * army opposite the effect and takes damage; healing goes to the effect's own army. Most kinds
     * then spawn a visual at the effect's position, flagged 1 plus 4 or 8 by side, queue a sound,
     * refresh the HUD and check for the end. Unknown kinds return at once with no effect.
     */
    public static boolean applyPowerUpEffect(BattleUnit ptr) {
        boolean removeUnit = true;

        int side = ptr.isEnemy() ? 0 : 1;
        int owner = side == 0 ? 4 : 8;
        int effectId = -1;
        int frame = 0;
        int extraEffectSound = -1;
        int strength = ptr.getStat(28);
        int effect = ptr.getStat(32);
        boolean showExtraEffect = false;

        switch (effect) {
            case 0:
            case 12:
            case 24: {
                int healed = ptr.isEnemy() ? 1 : 0;
                Platform.log("First Aid for " + (healed == 0 ? "player" : "enemy"));
                if (bothArmiesAlive()) {
                    changeArmyHp(healed, strength);
                }
                showExtraEffect = true;
                effectId = 110;
            }
            break;

            case 1:
            case 13:
            case 25:
                if (GameState.isRetreat) {
                    // In isRetreat mode, blasts are multiplied by 4 for enemy effects and by 7 for
                    // player effects; for example, strength 10 from the player becomes 70.
                    strength *= ptr.isEnemy() ? 4 : 7;
                }
                if (bothArmiesAlive()) {
                    explodePowerUp(ptr, side, strength);
                }
                effectId = 16;
                frame = 0;
                extraEffectSound = 23;
                break;

            case 2:
            case 4:
            case 15:
            case 20:
            case 27:
            case 31:
                extraEffectSound = -1;
                break;

            case 3:
            case 5:
            case 14:
            case 19:
            case 26:
            case 30:
                if (ptr.owner != null && bothArmiesAlive()) {
                    GameState.applyHit(ptr, ptr.owner, strength);
                }
                effectId = 16;
                frame = 0;
                extraEffectSound = 23;
                break;

            case 6:
            case 18:
            case 32:
                showExtraEffect = true;
                if (ptr.owner == null && bothArmiesAlive()) {
                    assignTargets(ptr, 120, 0, ptr.isEnemy());
                }
                break;

            case 7:
            case 16:
            case 29:
                if (ptr.owner == null) {
                    assignTargets(ptr, 118, ptr.isEnemy() ? 1 : 2, ptr.isEnemy());
                }
                showExtraEffect = true;
                break;

            case 9:
            case 21:
            case 33:
                if (ptr.owner == null && bothArmiesAlive()) {
                    extraEffectSound = -1;
                    effectId = 124;
                    frame = 3;
                    owner = 0;
                    assignTargets(ptr, 124, 0, !ptr.isEnemy());
                }
                break;

            case 10:
            case 22:
            case 34:
                if (ptr.owner == null) {
                    assignTargets(ptr, 119, 0, ptr.isEnemy());
                }
                showExtraEffect = true;
                break;

            case 11:
            case 23:
            case 35:
                if (bothArmiesAlive()) {
                    explodePowerUp(ptr, side, strength);
                }
                effectId = 78;
                extraEffectSound = 96;
                break;

            default:
                return removeUnit;
        }

        // showExtraEffect overrides the side flag and sound and adds effect 115 with sound 60 on
        // top of any effectId visual.
        if ( showExtraEffect ) {
            owner = ptr.isEnemy() ? 8 : 4;
            extraEffectSound = 60;
            GameState.spawnEffect(115, 0, 1, ptr.posX, ptr.posY, 1, 1 | owner, 10);
        }

        if ( effectId != -1 ) {
            GameState.spawnEffect(effectId, 0, frame, ptr.posX, ptr.posY, 1, 1 | owner, 10);
        }

        if ( extraEffectSound != -1 ) {
                SoundPlayer.queueSecondary(extraEffectSound, 1);
        }

        updateArmyHud();
        checkBattleEnd();

        return removeUnit;
    }

    /**
     * Updates every unit and shifts it by the camera step, mirrored between the armies: player
     * units move by (-camDX, camDY), enemy units by (camDX, -camDY).
     */
    public static void moveArmies(int dt) {

        for ( int i = 0; i < GameState.playerUnits.size(); i++) {
            BattleUnit u = (BattleUnit) GameState.playerUnits.elementAt( i );
            u.update( dt );
            u.move( -GameState.camDX, GameState.camDY );
        }
        for ( int i = 0; i < GameState.enemyUnits.size(); i++ ) {
            BattleUnit u = (BattleUnit) GameState.enemyUnits.elementAt( i );
            u.update( dt );
            u.move( GameState.camDX, -GameState.camDY );
        }
    }

    /**
     * Sums stat 28 of every active effect that is chasing, attached to target and of the given
     * kind (stat 31). Kinds 1 to 5 feed tryAttack's damage and defence and resolveAttack's miss
     * chance.
     */
    public static final int sumBulletDamage( BattleUnit target, int effect ) {
        int shootDamage = 0;
        for ( int i = 0; i < GameState.activeUnits.size(); i++ ) {
            BattleUnit bullet = (BattleUnit) GameState.activeUnits.elementAt( i );
            // check for active target
            if ( !bullet.isChasing() ) {
                continue;
            }
            // check for owner
            if ( bullet.owner != target ) {
                continue;
            }
            if ( bullet.getStat( 31 ) != effect ) {
                continue;
            }
            shootDamage += bullet.getStat( 28 );
        }

        return shootDamage;
    }

	/**
	 * Like rollAttackDamage, but with a factor from 133 downward and a division by 300. Example:
	 * 60 and 30 with roll 500 give factor 100, diceRoll 20 and a result of 30*20/60 = 10, never
	 * below 1.
	 */
	static int computeSpeedDamage( int ss_mound, int ss_const ) {
    int diceRoll = Platform.max(ss_mound, ss_const) * (100 + 33 - 2 * Platform.random(0, 1000) * 33 / 1000) / 300;

    int disabling;
    if (ss_mound > ss_const) {
        disabling = Platform.max(ss_const * diceRoll / ss_mound, 1);
    } else {
        disabling = Platform.max(ss_mound * diceRoll / ss_const, 1);
    }

    return disabling;
    }

    static int getDeployCost() {
        return GameState.countOf(GameState.levelData, 9);
    }

   /**
    * Ten slots of thirteen shorts: [0] remaining time, [1] and [2] leg times, [3] sprite, [4]
    * frame, [5] to [12] four points. The bullet loops hard-code ten slots.
    */
   public static final void allocateBullets() {

        GameState.bullets = new short[10][13];
    }

    /**
     * Pulls the chosen army toward the middle of the slot row. Each first-half unit moves up into
     * an empty slot above it, scanned from the middle down so a chain can shift in one call. Each
     * second-half unit moves down into an empty slot below it. Returns whether anything moved.
     */
    public static final boolean repositionUnits(boolean half) {
        boolean notEmpty = false;
        // move the units of the first half one slot up and those of the second half one slot down into free slots
        for (int i = GameState.maxUnits / 2 - 1; i >= 0; i--) {
            BattleUnit ptr = findUnitWithId(half, i + 1);
            if (ptr == null) {
                ptr = findUnitWithId(half, i);
                if (ptr != null) {
                    ptr.moveToSlot(i + 1);
                    notEmpty = true;
                }
            }
        }
        for (int i = GameState.maxUnits / 2; i < GameState.maxUnits; i++) {
            BattleUnit ptr = findUnitWithId(half, i - 1);
            if (ptr == null) {
                ptr = findUnitWithId(half, i);
                if (ptr != null) {
                    ptr.moveToSlot(i - 1);
                    notEmpty = true;
                }
            }
        }

        return notEmpty;
    }

/**
 * Builds the unit list on screen 38 from the types available in the current mode. The arrays are
 * sized by collectAvailableTypes, but rows whose stat 3 does not fit the mode are skipped, so
 * trailing entries keep zero or null. When no type is available or the army is full, pending state
 * 2 is set.
 */
public static final void updateBattleMenu() {
    SceneEngine.setEnabled(38, 13, GameState.playerUnits.size() != GameState.maxUnits);

	SceneEngine.setVisible(40, 16, false);
	SceneEngine.setVisible(40, 15, false);

    boolean half = BattleScreen.isHalfMode();
    int columns = collectAvailableTypes(half);
    GameState.battleItems = new short[columns];
    short[] spoints = new short[columns];
    short[] x1 = new short[columns];
    String[] x2 = new String[columns];
    short[] x3 = new short[columns];
    String[] x4 = new String[columns];
    String[] x5 = new String[columns];
    short[] x6 = new short[columns];
    short[] x7 = new short[columns];
    String[] x8 = new String[columns];
    short[] x9 = new short[columns];
    short[] x10 = new short[columns];
    short[] x11 = new short[columns];
    short[] x12 = new short[columns];
    short[] x13 = new short[columns];
    short[] x14 = new short[columns];
    short[] x15 = new short[columns];

    int idx = 0;
    for (int i = 0; i < 176; i++) {
        int count = SaveData.countUnitsByMode(half, i);
        if (count > 0) {
            // store row id
        GameState.battleItems[idx] = (short) i;
        BattleUnit ptr = GameHelper.findItem(1, 0, i, false);
            boolean valid = false;
            int type = ptr.getStat(3);
            // Half mode accepts only class 2 units, and normal mode every other class.
            if (half && type == 2 || !half && type != 2) {
                valid = true;
            }

            if (valid) {
                spoints[idx] = (short) ptr.spriteId;
                x1[idx] = (short) ptr.nameId;
                x2[idx] = String.valueOf(count);
                x3[idx] = (short) ptr.getStat(54);
                x4[idx] = String.valueOf(ptr.getStat(28));
                x5[idx] = String.valueOf(ptr.getStat(29));
                x6[idx] = (short) GameMenuScreen.getMenuVariant(ptr, false);
                x7[idx] = 1;
                // production cost
                x9[idx] = (short) ptr.getStat(56);
                x13[idx] = 1;

                // Sprites 60 pixels wide or wider are listed at 80, the others at 100.
                if (GameState.sprites[ptr.spriteId].getFrameWidth(ptr.frame) >= 60) {
                    x15[idx] = 80;
                } else {
                    x15[idx] = 100;
                }
                int scaledSlots = GameHelper.getScaledValue(GameHelper.findMaxSlot(ptr.getKind()));
                x8[idx] = String.valueOf(scaledSlots);
                x12[idx] = scaledSlots > 0 ? (short) 0 /* enabled*/ : (short) 1 /* disabled*/;
                // In isRetreat mode only the first row can be bought, and only while no unit was
                // bought yet and the army has room.
                if (GameState.isRetreat) {
                    // only the first item is for sale
                        if (!GameState.unitBought && GameState.playerUnits.size() != GameState.maxUnits) {
                        x7[idx] = (idx == 0) ? (short) 1 : (short) 0;
                    } else {
                        x7[idx] = 0;
                    }
                } else {
                        x7[idx] = (GameState.playerUnits.size() == GameState.maxUnits) ? (short) 0 : (short) 1;
                }
                x10[idx] = 0;
                x11[idx] = 1;
                idx++;
            }
        }
    }

	SceneEngine.setupList(38, 14, 40, 2, x7, 4, false, false);
	SceneEngine.setShortValues(5, 2, x1);
	SceneEngine.setStringValues(12, 6, x2);
	SceneEngine.setShortValues(3, 9, spoints);
	SceneEngine.setShortValues(3, 10, x3);
	SceneEngine.setShortValues(3, 12, x15);
	SceneEngine.setShortValues(8, 0, x6);
	SceneEngine.setStringValues(13, 6, x4);
	SceneEngine.setStringValues(14, 6, x5);
	SceneEngine.setStringValues(16, 6, x8);
	SceneEngine.setShortValues(3, 8, x9); // price
	SceneEngine.setShortValues(16, 8, x12);
	SceneEngine.setShortValues(3, 5, x11);
	SceneEngine.setShortValues(7, 5, x11);
	SceneEngine.setShortValues(8, 5, x10);
	SceneEngine.setShortValues(9, 5, x10);
	SceneEngine.setShortValues(10, 5, x10);
	SceneEngine.setShortValues(11, 5, x10);
	SceneEngine.setShortValues(12, 5, x10);
	SceneEngine.setShortValues(13, 5, x10);
	SceneEngine.setShortValues(14, 5, x10);
	SceneEngine.setShortValues(15, 5, x10);
	SceneEngine.setShortValues(16, 5, x10);
    GameState.screenUpdated = true;

	SceneEngine.setShortValues(5, 13, x14);
	SceneEngine.setShortValues(5, 14, x13);

	SceneEngine.setString(38, 21, String.valueOf(MissionMenu.getCount(0)));

    int cnt = collectAvailableTypes(BattleScreen.isHalfMode());

    BattleScreen.setFlags(cnt > 0 && GameState.playerUnits.size() < GameState.maxUnits);

    if (cnt <= 0 || GameState.playerUnits.size() >= GameState.maxUnits) {
        BattleScreen.setPendingState(2);
    }
    SceneEngine.setVisible(38, 11, GameState.playerUnits.size() > 0);
}

    /**
     * Integer average of stat 30 over one army; the division needs at least one unit in the list.
     */
    static int averageMorale(int enemy) {
        ObjectList array = (enemy == 1) ? GameState.enemyUnits : GameState.playerUnits;
        int morale = 0;
        for (int i = 0; i < array.size(); i++)
            morale += ((BattleUnit)array.elementAt(i)).getStat(30);

        return morale / array.size();
    }

    /**
     * Update the remaining time of all active bullets
     */
    public static final void tickBullets(int dt) {
        for (int i = 0; i < 10; i++) {
            if (GameState.bullets[i][0] > 0) {
                // Slots at 0 or below are left alone, which is how addBullet finds free ones; the
                // last tick can take a value below zero.
                GameState.bullets[i][0] -= dt;
            }
        }
    }

    /**
     * Adds a random roll for effects 2, 3, 6 and 7 and terrainBonus for effect 5 on terrain 0,
     * both only when aoe is true.
     */
    public static int computeDefenseBonus( int effect, boolean aoe, int soldierSlots, int ss_const ) {
        int bonus = 0;
        switch (effect) {
            case 2:
            case 3:
            case 6:
            case 7:
                    if (aoe)
                    bonus += rollAttackDamage( soldierSlots, ss_const);
                    break;
                }

        if (aoe && effect == 5 && GameState.terrain == 0) {
            bonus += GameState.terrainBonus;
        }

        return bonus;
    }

    // ---- the names other screens call these by ----

    /** Back key in battle: open the pause overlay. */
    static void cancelAllUnitsAndBack() {
        retreatFromBattle();
    }

    /**
     * Leaving the result screen: the player's surviving formation units go back to the stock
     * with the level they have now (SaveData.applyUnit), then the battle is torn down with its
     * pickups and effects (their sprite sheets go with the next load).
     */
    static void clearPending() {
        // needsUpdate is forced so the write-back runs. It has to come before destroyBattle, which
        // empties playerUnits.
        GameState.needsUpdate = true;
        updateAllUnits();
        destroyBattle();
        releaseBullets();
        GameActions.cancelAllUnits();
        GameState.releaseEffects(10);
    }

    static void drawBackground() {
        drawBorders();
    }

    static void drawFighters() {
        drawUnitSprites();
    }

    static void drawEffects() {
        drawUnits();
    }

    static ObjectList getAllPlayers() {
        return getReadyUnits();
    }

    static ObjectList getEnemyList(boolean half) {
        return getAvailableUnits(half);
    }

    static int getEnergy(boolean half) {
        return collectAvailableTypes(half);
    }

    static int getQuestProgress(int side) {
        return totalStrength(side);
    }

    static int getSpawnPosition(boolean half, boolean empty) {
        return findUnitSlot(half, empty);
    }

    static boolean isAlive(BattleUnit unit) {
        // A null unit counts as not alive.
        return unit != null && unit.canMove();
    }

    /** True while a projectile is still flying. */
    static boolean isEffectRunning() {
        if (GameState.bullets == null) {
            return false;
        }
        for (int i = 0; i < 10; i++) {
            if (GameState.bullets[i][0] > 0) {
                return true;
            }
        }
        return false;
    }

    static boolean isQueueIdle(ObjectList army) {
        return allUnitsSettled(army);
    }

    static void paintBattle() {
        // Painting goes through PHASE_DRAW, so it is skipped while element 101 is done.
        runPhase(PHASE_DRAW);
    }

    static BattleUnit pickFighter(int side) {
        // Refills the shared availableUnits buffer, like findNextUnit.
        return findNextUnit(side);
    }

    static BattleUnit pickFighterAt(int side, int unitClass) {
        return findUnitByClass(side, unitClass);
    }

    static boolean dealDamage(BattleUnit attacker, BattleUnit target, int extraStat) {
        return tryAttack(attacker, target, extraStat);
    }

    /** The spin battle's armies are in place: their strength, HP and the projectile pool. */
    static void prepareBattle() {
        BattleScreen.initBattleStats();
        allocateBullets();
    }

    /** The spin battle's ground and projectile pool. */
    static void recalculatePower() {
        initBattleArea();
        allocateBullets();
    }

    static void refreshInventory() {
        updateAllUnits();
    }

    static void resetFighters() {
        refreshUnitFlags();
    }

    static void resetTurn(boolean reset) {
        finishRound(reset);
    }

    /** The spin's per-frame battle work besides its own turns: the armies' ambient sounds. */
    static void updateBattle() {
        updateArmyButtons();
    }

    /** Freezes the fight (true) while a choice or dialog is shown, resumes it with false. */
    static void showChoiceButtons(boolean frozen) {
        setRetreating(frozen);
    }

    static void updateUnits(int dt) {
        moveArmies(dt);
    }

    static void updateProjectiles(int dt) {
        tickBullets(dt);
    }

    static void updateEffects(int dt) {
        processUnitTurn(dt);
    }

    /** An effect unit started its follow-up animation: attach it to its targets. */
    static void registerEffect(BattleUnit unit) {
        retreatUnit(unit);
    }

    static void resolveLastStand(BattleUnit unit) {
        initiateAttack(unit);
    }

    static BattleUnit unitInSlot(boolean enemy, int slot) {
        return findUnitWithId(enemy, slot);
    }
}
