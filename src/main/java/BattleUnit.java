import javax.microedition.lcdui.Graphics;

public class BattleUnit {
    static int[]          bounds             = new int[4];
    static int[]          bounds2            = new int[4];
    public int[]          lastRect           = new int[4];
    short[]               attributes         = null;
    SpriteEngine          sprite;
    int                   countdown;
    int                   maxCountdown       = 100;
    int                   row;
    int                   col;
    int                   posX;
    int                   posY;
    int                   frame;
    int                   nameId;
    int                   spareA;
    int                   spareB;
    int                   kind;
    int                   state;
    int                   nextState;
    int                   prevState;
    int                   prevSubState;
    int                   subState;
    int                   nextSubState;
    int                   spriteId;
    int                   animState;
    int                   animArg;
    public int            effectId;
    boolean               placedFlag         = false;
    boolean               flagged;
    boolean               used;
    boolean               isFrozen;
    boolean               isEnemy2;
    boolean               isFinished;
    boolean               counterFlag;
    boolean               isStrike;
    boolean               isWalking;
    boolean               blockedFlag;
    boolean               skipFlag;
    boolean               isDisabled         = false;
    int                   attackTime;
    int                   effectValue;
    boolean               isSelectedFlag;
    boolean               isMarked;
    ObjectList            attachedUnits      = null;
    public int            extraValue;
    int                   overrideFrame      = -1;
    int                   altSpriteA;
    int                   savedSpriteId;
    int                   savedFrame;
    int                   plantAnim;
    int                   altFrameB;
    int                   altFrameA;
    public int            score;
    int                   count;
    int                   spawnIndex;
    int                   pendingValue       = -1;
    public BattleUnit     carriedUnit;
    public byte           pendingByte        = -1;
    public static boolean boostedShot;
    boolean               isFleeing          = false;
    boolean               isLocked;
    boolean               isHidden;
    boolean               isLinked           = false;
    boolean               isActive2          = true;
    int                   targetIndex        = -1;
    int                   slot;
    int                   homeX;
    int                   homeY;
    int                   moveTargetX;
    int                   moveTargetY;
    int                   moveFromX;
    int                   moveFromY;
    int                   moveTimer;
    int                   waitTimer;
    public boolean        isSelectedUnit2;
    BattleUnit            parentUnit;
    boolean               isWaiting;
    boolean               isAutoBattle;
    int                   autoTimeout;
    int                   direction          = -1;
    int                   pathTargetCol;
    int                   pathTargetRow;
    int                   triedMask;
    int                   pathStartX;
    int                   pathEndX;
    int                   pathStartY;
    int                   pathEndY;
    public static byte[][] statTable;
    int rating;
    int spawnAnim;
    int spawnFrame;
    int spawnMode;
    int spawnSprite;
    int spawnArg;
    public BattleUnit owner;
    final int MAX_HP_INDEX = 1;
    final int MAX_LEVEL    = 10;
    final int MAX_SPEED    = 31;
    final int MAX_RANGE    = 50;
    int rolled;
    boolean forceVisible;
    static int offsetX = -35;
    static int offsetY = 50;
    boolean magnetActive;
    boolean soundCuePlayed;
    int targetCounter;
    boolean forceScore;
    public boolean specialPending;
    int retryCount;
    int level;
    int targetX;
    int targetY;
    int targetCol;
    int targetRow;
    boolean targetHit;
    boolean milestoneFlag;

    /** Returns the serialized size of this unit; the short form when readOnly is set. */
    public final int getDataSize(boolean readOnly) {
        int size;
        if(readOnly) {
            // Compact form: kind, col, row, the value byte and a byte of flag bits; type 37
            // workers add extraValue.
            if(kind == 2 && getStat(6) == 37) {
                return 6;
            }
            return 5;
        }
        // Full form: a length-prefixed attribute array of 4 bytes per entry, then the fixed fields
        // written by save(), then the kind-specific tail.
        size = 2 + attributes.length * 4;
        // Two ints, countdown and maxCountdown.
        size += 8;
        size += 2;
        // Thirteen single bytes: frame, row, col, kind, the six state fields, spriteId, animState
        // and animArg.
        size += 13;
        // The thirteen flag bits, counted here as two bytes.
        size += 2;
        switch(kind) {
        case 2:
            // The kind 2 tail: the attackTime int, six sprite and frame bytes, three shorts, the
            // carried kind byte, the optional carried stat short and extraValue. Keep these counts
            // in step with save() whenever a field is added.
            size += 4;
            size += 2 + 4;
            size += 6;
            size++;
            if(carriedUnit != null) {
                size += 2;
            }
            size++;
            break;
        case 6:
            size += 2;
            size += 2;
            break;
        default:
            break;
        }
        return size;
    }

    /** Writes the compact unit state. */
    public final void writeState() {
        SaveData.writeByte(kind);
        SaveData.writeByte(col);
        SaveData.writeByte(row);
        int value = 0;
        switch(kind) {
        case 2:
            value = getStat(6);
            break;
        case 8:
            value = getStat(37);
            break;
        case 9:
            value = getStat(39);
            break;
        default:
            break;
        }
        // Only kinds 2, 8 and 9 write a meaningful value here; every other kind writes 0.
        SaveData.writeByte(value);
        SaveData.writeBit(isLocked());
        SaveData.writeBit(isHidden());
        // Pad the two flag bits to a byte boundary so the optional extraValue byte starts aligned.
        SaveData.alignBitPosition();
        if(kind == 2 && getStat(6) == 37) {
            SaveData.writeByte(extraValue);
        }
    }

    /** Writes the unit state to save storage; the compact form when readOnly is set. */
    public final void save(boolean readOnly) {
        if(readOnly) {
            writeState();
            return;
        }
        // The field order here must match readState() exactly, because the stream carries no tags.
        Game.writeShortArray(attributes);
        SaveData.writeInt(countdown);
        SaveData.writeInt(maxCountdown);
        SaveData.writeShort(nameId);
        SaveData.writeByte(frame);
        SaveData.writeByte(row);
        SaveData.writeByte(col);
        SaveData.writeByte(kind);
        SaveData.writeByte(state);
        SaveData.writeByte(nextState);
        SaveData.writeByte(prevState);
        SaveData.writeByte(prevSubState);
        SaveData.writeByte(subState);
        SaveData.writeByte(nextSubState);
        SaveData.writeByte(spriteId);
        SaveData.writeByte(animState);
        SaveData.writeByte(animArg);
        SaveData.writeBit(isFrozen);
        SaveData.writeBit(isEnemy2);
        SaveData.writeBit(isFinished);
        SaveData.writeBit(isStrike);
        SaveData.writeBit(isWalking);
        SaveData.writeBit(isWaiting);
        SaveData.writeBit(isAutoBattle);
        SaveData.writeBit(blockedFlag);
        SaveData.writeBit(skipFlag);
        SaveData.writeBit(isLocked);
        SaveData.writeBit(isHidden);
        SaveData.writeBit(isLinked);
        SaveData.writeBit(isDisabled);
        switch(kind) {
        case 2:
            SaveData.writeInt(attackTime);
            SaveData.writeByte(altSpriteA);
            SaveData.writeByte(savedSpriteId);
            SaveData.writeByte(savedFrame);
            SaveData.writeByte(plantAnim);
            SaveData.writeByte(altFrameB);
            SaveData.writeByte(altFrameA);
            SaveData.writeShort(score);
            SaveData.writeShort(count);
            SaveData.writeShort(pendingValue);
            // -1 marks "no carried unit"; readState() uses it to decide whether a stat short
            // follows.
            SaveData.writeByte(carriedUnit == null? -1: carriedUnit.kind);
            if(carriedUnit != null) {
                // The carried unit is saved by its identifying stat (32 for kind 7, 39 for kind 9)
                // and looked up again on load. Other kinds fall back to stat 0.
                int subKind = 0;
                switch(carriedUnit.kind) {
                case 7:
                    subKind = 32;
                    break;
                case 9:
                    subKind = 39;
                    break;
                default:
                    break;
                }
                SaveData.writeShort(carriedUnit.getStat(subKind));
            }
            SaveData.writeByte(extraValue);
            break;
        case 6:
            SaveData.writeByte(plantAnim);
            SaveData.writeByte(spawnIndex);
            SaveData.writeShort(count);
            break;
        }
    }

    /** Returns true unless dead; when requireIdle is set, kind 6 and constructing units are excluded too. */
    public boolean canAttack(boolean requireIdle) {
        // With requireIdle set, kind 6 units and units still under construction cannot act.
        return !isDead() && (!requireIdle || kind != 6 && !isConstructing());
    }

    /** Reads full unit state from save storage. */
    public final void readState() {
        attributes = SaveData.readShortArray();
        countdown = SaveData.readInt();
        maxCountdown = SaveData.readInt();
        nameId = SaveData.readUnsignedShort();
        frame = SaveData.readUnsignedByte();
        row = SaveData.readUnsignedByte();
        col = SaveData.readUnsignedByte();
        // These fields are read as signed bytes so that -1 (unset state) survives the round trip.
        kind = Game.readByte();
        state = Game.readByte();
        nextState = Game.readByte();
        prevState = Game.readByte();
        prevSubState = Game.readByte();
        subState = Game.readByte();
        nextSubState = Game.readByte();
        spriteId = SaveData.readUnsignedByte();
        // Sprite 161 is read back as 79.
        if(spriteId == 161) {
            spriteId = 79;
        }
        animState = SaveData.readUnsignedByte();
        animArg = Game.readByte();
        isFrozen = SaveData.readBit();
        isEnemy2 = SaveData.readBit();
        isFinished = SaveData.readBit();
        isStrike = SaveData.readBit();
        isWalking = SaveData.readBit();
        isWaiting = SaveData.readBit();
        isAutoBattle = SaveData.readBit();
        blockedFlag = SaveData.readBit();
        skipFlag = SaveData.readBit();
        isLocked = SaveData.readBit();
        isHidden = SaveData.readBit();
        isLinked = SaveData.readBit();
        isDisabled = SaveData.readBit();
        switch(kind) {
        case 2:
            attackTime = SaveData.readInt();
            altSpriteA = SaveData.readUnsignedByte();
            savedSpriteId = SaveData.readUnsignedByte();
            savedFrame = SaveData.readUnsignedByte();
            plantAnim = Game.readByte();
            altFrameB = SaveData.readUnsignedByte();
            altFrameA = SaveData.readUnsignedByte();
            score = SaveData.readUnsignedShort();
            count = SaveData.readUnsignedShort();
            pendingValue = SaveData.readShort();
            // Signed read, so the -1 written for "no carried unit" compares equal here.
            byte carriedKind = Game.readByte();
            if(carriedKind != -1) {
                int subKind = 0;
                switch(carriedKind) {
                case 7:
                    subKind = 32;
                    break;
                case 9:
                    subKind = 39;
                    break;
                default:
                    break;
                }
                // The carried unit is found again by kind, identifying stat and saved value rather
                // than restored as a fresh object.
                carriedUnit = GameHelper.findItem(carriedKind, subKind, SaveData.readShort(), false);
            }
            extraValue = Game.readByte();
            break;
        case 6:
            plantAnim = Game.readByte();
            spawnIndex = SaveData.readUnsignedByte();
            count = SaveData.readUnsignedShort();
            break;
        default:
            break;
        }
    }

    /** Returns the dense stat slot for the given stat index, or -1 when unused. */
    public int statIndex(int stat) {
        // Rows of statTable are per kind; the last entry of a row holds the attribute array length
        // (see the constructor).
        return statTable[kind][stat];
    }

    /** Reads current stat value (decoded) for the given stat index. */
    public int getStat(int stat) {
        int index = statIndex(stat);
        if(attributes != null && index != -1) {
            // Attributes are stored XOR-masked, and setStat applies the same mask, so the pair
            // round-trips. A raw slot of 16 decodes to -1 (not set) after masking with 0xFFFFFFEF.
            return decodeValue(stat, (short) (attributes[index] ^ 0xFFFFFFEF));
        }
        return 0;
    }

    /** Returns the stored target index for this unit, or -1 when no target. */
    public int getTargetIndex() {
        return targetIndex;
    }

    /** Sets the stored target index for this unit. */
    public void setTargetIndex(int targetIndex) {
        this.targetIndex = targetIndex;
    }

    /** Encodes a stat value for storage (some stats store a scaled, offset value). */
    public short encodeValue(int stat, int value) {
        // Only stats 2, 14, 18 and 57-60 are scaled; -1 is always stored as is. Default scaling is
        // value/10 - 32700, so 70000 stores as -25700 and decodes back to 70000. Precision below
        // 10 is lost.
        if(stat != 2 && stat != 14 && stat != 18 && stat != 57 && stat != 58 && stat != 59 && stat != 60 || value == -1) {
            return (short) value;
        } else if(kind == 8 && getStat(37) == 0) {
            return (short) value;
        } else if(kind == 8 && getStat(37) == 20) {
            // For kind 8 items with stat 37 equal to 20 the scale is 1/100, so 12345 stores as 123
            // and reads back as 12300.
            return (short) (value / 100);
        } else {
            return (short) (value / 10 - 32700);
        }
    }

    /** Decodes a stored stat value back into its public numeric form. */
    public int decodeValue(int stat, int value) {
        if(stat != 2 && stat != 14 && stat != 18 && stat != 57 && stat != 58 && stat != 59 && stat != 60 || value == -1) {
            return value;
        } else if(kind == 8 && getStat(37) == 0) {
            return value;
        } else if(kind == 8 && getStat(37) == 20) {
            return value * 100;
        } else {
            return (value + 32700) * 10;
        }
    }

    /** Stores a stat value in its encoded form. */
    public void setStat(int stat, int value) {
        // Throws if the stat has no slot for this kind (index -1) or if attributes is null.
        attributes[statIndex(stat)] = (short) (encodeValue(stat, value) ^ 0xFFFFFFEF);
    }

    public BattleUnit() {
        magnetActive   = soundCuePlayed = false;
        specialPending = false;
        targetHit      = false;
        milestoneFlag  = false;
    }

    /** Creates a unit at grid coords with a given sprite and type. */
    public BattleUnit(int spriteId, int col, int row, int kind) {
        magnetActive   = soundCuePlayed = false;
        specialPending = false;
        targetHit      = false;
        milestoneFlag  = false;
        // The last entry of the kind's row is the number of attribute slots. A value of 0 leaves
        // attributes null, and getStat then returns 0 for every stat.
        byte lastStat = statTable[kind][statTable[kind].length - 1];
        if(lastStat > 0) {
            attributes = new short[lastStat];
            // Filling with 16 makes every stat read as -1 (not set) once the XOR mask is removed.
            Game.fillArray(attributes, (short)16);
        }
        this.spriteId = spriteId;
        posX = GameHelper.gridToPixelX(col, row);
        posY = GameHelper.gridToPixelY(col, row);
        this.row = row;
        this.col = col;
        this.kind = kind;
        // -1 is outside every handled state, so nothing runs until a real state is queued.
        subState = -1;
        state = -1;
    }

    /** Shallow, data-preserving copy of key fields (does not copy sprite/objects). */
    public BattleUnit copy() {
        BattleUnit copy = new BattleUnit(spriteId, col, row, kind);
        // This assumes both units have attribute arrays; kinds without stats would throw here.
        System.arraycopy(attributes, 0, copy.attributes, 0, attributes.length);
        copy.frame = frame;
        copy.nameId = nameId;
        copy.isEnemy2 = isEnemy2;
        copy.effectId = effectId;
        copy.posX = posX;
        copy.posY = posY;
        copy.spriteId = spriteId;
        copy.state = state;
        copy.subState = subState;
        copy.isLinked = isLinked;
        copy.isDisabled = isDisabled;
        return copy;
    }

    /** Starts construction with the building sprites, or finishes setup for units that need none. */
    public void beginDeploy() {
        Game.onUnitAction();
        if(kind != 8 && kind != 9 && !isDisabled) {
            setState(14);
            // Stat 18 is the build time in seconds; countdown values are in milliseconds.
            setCountdown(getStat(18) * 1000);
            savedSpriteId = spriteId;
            // Sprites 66 and 65 are the construction scaffold. The real sprite and frame are saved
            // and put back on completion.
            spriteId = 66;
            altSpriteA = 65;
            savedFrame = frame;
            // The scaffold frames depend on the footprint size in stat 1, from 2 to 5. Other sizes
            // keep the current frame.
            switch(getStat(1)) {
            case 2:
                frame = 0;
                altFrameB = 1;
                altFrameA = 6;
                break;
            case 3:
                frame = 1;
                altFrameB = 2;
                altFrameA = 7;
                break;
            case 4:
                frame = 2;
                altFrameB = 3;
                altFrameA = 8;
                break;
            case 5:
                frame = 3;
                altFrameB = 4;
                altFrameA = 9;
                break;
            }
        } else {
            if(kind == 2) {
                decideAction();
                BuildController.applyUnitState(this, false);
            }
            ShopMenu.refreshUnit(this);
        }
        SoundPlayer.applyUnitTiles(this);
    }

    /** Sets the fleeing flag. */
    public void setFleeing(boolean isFleeing) {
        this.isFleeing = isFleeing;
    }

    /** Refreshes the unit sprite binding and starts its base animation at a random frame. */
    public void updateSprite() {
        // Units under construction do not get an animated sprite while they show the scaffold.
        if(!isConstructing() && getStat(8) == 1 || kind == 6 || kind == 1 || kind == 4 || kind == 5) {
            if(sprite == null) {
                sprite = new SpriteEngine();
            }
            sprite.setSprite(Game.sprites[spriteId]);
            setAnimState(getStat(7), -1);
            // Starting at a random frame keeps identical units from animating in lockstep. The
            // upper bound is exclusive.
            int startFrame = sprite.getFrameCount() > 1? Platform.random(0, sprite.getFrameCount()): 0;
            sprite.setFrame(startFrame);
        }
        if(kind == 8 && ShopMenu.isPlaced(this)) {
            Game.sprites[spriteId].setHighlighted(true);
        }
    }

    /** Sets sprite and starts the base animation, offset by 4 in attack mode. */
    public void setAnimation(boolean attackMode) {
        if(sprite == null) {
            sprite = new SpriteEngine();
        }
        sprite.setSprite(Game.sprites[spriteId]);
        int baseAnim = getStat(7);
        // Attack animations sit 4 entries after the base animation of the same unit.
        setAnimState(attackMode? baseAnim + 4: baseAnim, -1);
    }

    /** Resets position and visuals; initializes timers for certain kinds. */
    public void reset() {
        posX = GameHelper.gridToPixelX(col, row);
        posY = GameHelper.gridToPixelY(col, row);
        updateSprite();
        isActive2 = true;
        effectId = -1;
        switch(kind) {
        case 1:
            setIdle();
            break;
        case 4:
            setCountdown(getStat(11));
            setState(1);
            isWaiting = false;
            break;
        }
    }

    /** Assigns a formation slot; enemies start at once, others after an entry delay. */
    public void enterSlot(int slot, boolean isEnemy) {
        this.slot = slot;
        // Formation slots map to scene elements 29 and up in group 37; the marker shares that
        // index.
        Game.loadElement(37, 29 + slot);
        posX = SceneEngine.elementX;
        posY = SceneEngine.elementY;
        setEnemy(isEnemy);
        if(isEnemy) {
            setState(18);
        } else {
            setCountdown(1200);
            // The marker stays visible until the entry delay of state 20 has run out.
            Game.setElementVisible(37, 29 + this.slot, !isEnemy);
            setState(20);
        }
    }

    /** Euclidean distance in pixels to another unit. */
    public int distanceTo(BattleUnit other) {
        // Squares are in int, so separations beyond about 46000 pixels on an axis would overflow.
        return Platform.sqrt((posX - other.posX) * (posX - other.posX) + (posY - other.posY) * (posY - other.posY));
    }

    /** Plays the finishing animation; optionally hides the slot marker. */
    public void endTurn(boolean hideMarker) {
        switch(animState) {
        case 0: // fall through
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
            SoundPlayer.queueSecondary(23, 1);
            setSpriteAnim(16, 23, 1);
            break;
        case 1: // fall through
        case 2:
            SoundPlayer.playSound(60);
            setAnimState(8, 1);
            break;
        }
        if(hideMarker) {
            Game.setElementVisible(37, 29 + slot, false);
        }
    }

    /** Executes an attack or area strike depending on current animation bucket. */
    public void attackTarget(BattleUnit target) {
        int reward = getStat(45);
        if(target == null) {
            switch(animState) {
            case 0: // fall through
            case 4:
                MenuController.showHint(42);
                int range = getStat(41) * Game.tileWidth;
                // Keep striking the nearest enemy in range while reward remains; each kill costs
                // killCost[1]. The loop stops once no target qualifies or the reward runs out.
                do {
                    BattleUnit nearest = BattleLogic.findNearestEnemy(this, true);
                    if(nearest != null && distanceTo(nearest) <= range && BattleLogic.tryAttack(this, nearest, reward)) {
                        nearest.die();
                        reward -= Game.killCost[1];
                        continue;
                    }
                    break;
                } while(reward > 0);
                BattleLogic.updateArmyHud();
                BattleLogic.checkBattleEnd();
                break;
            case 1: // fall through
            case 2: // fall through
            case 5:
            case 6:
                // Animation states 2 and 6 log event 43 with 0; states 1 and 5 log it with 1.
                if(animState != 2 && animState != 6) {
                    Game.recordEvent(new int[] {
                        43, 1
                    });
                } else {
                    Game.recordEvent(new int[] {
                        43, 0
                    });
                }
                Game.tapCount++;
                if(reward > 0 && !isEnemy()) {
                    Game.log("Tap reward for player");
                    BattleLogic.changeArmyHp(0, reward);
                    Game.playEffect(110, 0, 0, posX, posY, 1, 5, 10);
                }
                break;
            }

            int yOffset = 0;
            // Platform.random has an exclusive upper bound, hence the +1 so that stat 47 itself
            // can be rolled.
            int goldGain = Platform.random(getStat(46), getStat(47) + 1);
            if(goldGain > 0) {
                GameActions.addCoins(goldGain);
                Game.showFloatingText(Game.formatText(2305, Game.formatNumber(goldGain, false)), posX, posY, 3, 0, 10, true, 100);
                // Each popup shown pushes the next one down 30 pixels so they do not overlap.
                yOffset += 30;
            }

            int extraGain = getStat(42);
            if(extraGain > 0) {
                GameActions.addGems(extraGain);
                Game.showFloatingText(Game.formatText(2305, String.valueOf(extraGain)), posX, posY + yOffset, 3, 2, 10, true, 100);
                yOffset += 30;
            }

            int lastGain = Platform.random(getStat(43), getStat(44) + 1);
            if(lastGain > 0) {
                MenuScreen.advanceDay(lastGain);
                Game.showFloatingText(Game.formatText(2305, String.valueOf(lastGain)), posX, posY + yOffset, 3, 3, 10, true, 100);
            }
        } else {
            switch(animState) {
            case 1: // fall through
            case 2: // fall through
            case 5:
            case 6:
                if(reward > 0 && isEnemy()) {
                    Game.log("Tap reward for enemy");
                    BattleLogic.changeArmyHp(1, reward);
                    Game.playEffect(110, 0, 0, posX, posY, 1, 9, 10);
                }
                break;
            case 3: // fall through
            case 7:
                setSpriteAnim(16, 0, 1);
                if(BattleLogic.tryAttack(this, target, reward)) {
                    target.die();
                    BattleLogic.checkBattleEnd();
                }
                break;
            }
        }
        // Every attack ends with the finishing animation and expiry (state 19). The flying unit is
        // removed from the list only once that animation finishes.
        endTurn(false);
        setState(19);
    }

    /** Removes this unit from the flying unit list. */
    public void removeFromList() {
        Game.movingUnits.removeElement(this);
    }

    /** Chooses the unit's next state from its tool stat and current mode. */
    public void decideAction() {
        // In modes one and two units only idle.
        if(MissionMenu.isModeOne() || MissionMenu.isModeTwo()) {
            setIdle();
        } else {
            if(kind == 2) {
                if(hasStat(21)) {
                    switch(getStat(21)) {
                    case 0: // fall through
                    case 1:
                        // Type 38 units never start work; they go idle below.
                        if(getStat(6) != 38) {
                            finishAttack();
                        }
                        break;
                    default:
                        setIdle();
                    }
                }
                // This runs after the stat 21 switch and can override the state queued there.
                // Because states are only queued, the last call wins.
                if(getStat(6) == 38 || isRanged()) {
                    setIdle();
                }
            } else {
                setIdle();
            }
        }
    }

    /** Returns the active flag. */
    public boolean isActive() {
        return isActive2;
    }

    /** Sets the active flag. */
    public void setActive(boolean isActive2) {
        this.isActive2 = isActive2;
    }

    /** Returns true for kind 2 units whose stat 6 is 44 or 45. */
    public boolean isRanged() {
        if(kind != 2) {
            return false;
        } else {
            return getStat(6) == 45 || getStat(6) == 44;
        }
    }

    /** Returns true when the unit has the given stat slot defined. */
    public boolean hasStat(int stat) {
        return statIndex(stat) != -1;
    }

    /** Returns true if the unit's tool is free or the reserved amount fits the capacity. */
    public boolean canAfford() {
        // The second clause reduces to reserved >= 0 and does not depend on the unit.
        return getStat(21) == 0 || GameActions.getCapacity() - GameActions.getReserved() <= GameActions.getCapacity();
    }

    /** Sets the current animation state; safe-guards against sprite being null. */
    public void setAnimState(int animState, int animArg) {
        this.animState = animState;
        if(sprite != null) {
            // animArg is only stored while a sprite exists, so calls made before binding one keep
            // the old value.
            this.animArg = animArg;
            try {
                sprite.setAnimFrame(animState, animArg, true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /** Swaps sprite and immediately sets an animation state. */
    public void setSpriteAnim(int spriteId, int animState, int animArg) {
        this.spriteId = spriteId;
        // Requires sprite to be non-null; this has no guard, unlike setAnimState.
        sprite.setSprite(Game.sprites[this.spriteId]);
        setAnimState(animState, animArg);
    }

    /** Returns the stored rating value for this unit. */
    public int getRating() {
        return rating;
    }

    /** Starts a special effect unit at a position and links it to its owner unit. */
    public void placeAt(int posX, int posY, int spriteId, int spawnMode, int spriteId2, int spawnAnim, int spawnFrame, int spawnArg, BattleUnit owner) {
        this.owner = owner;
        spawnSprite = spriteId2;
        this.spawnAnim = spawnAnim;
        this.spawnFrame = spawnFrame;
        this.spawnArg = spawnArg;
        this.spawnMode = spawnMode;
        rating = getStat(28);
        this.posX = posX;
        this.posY = posY;
        sprite = new SpriteEngine();
        // A spriteId of -1 means there is no intro animation; the follow-up sprite is used
        // straight away.
        this.spriteId = spriteId != -1? spriteId: spriteId2;
        sprite.setSprite(Game.sprites[this.spriteId]);
        sprite.setPosition(posX, posY);
        setState(10);
        // Player-owned effects with an intro hold their owner selected for 1.5 s. Others start the
        // next tick (a countdown of 1).
        if(spriteId != -1 && this.owner != null && !this.owner.isEnemy()) {
            this.owner.setSelected(true);
            setCountdown(1500);
        } else {
            setCountdown(1);
        }
        if(spriteId == 115 && spawnMode == 0) {
            SoundPlayer.queueSecondary(97, 4);
        }
    }

    /** Marks this unit as selected. */
    public void setSelected(boolean isSelected) {
        isSelectedUnit2 = isSelected;
    }

    /** Returns true when the unit is currently marked as selected. */
    public boolean isSelected() {
        return isSelectedUnit2;
    }

    /** Tests the pointer release against the owner (for effect units) or this unit. */
    public boolean isVisibleToPlayer() {
        if(owner != null) {
            return owner.isInTargetView();
        } else {
            return isInTargetView();
        }
    }

    /** Returns true in state 10. */
    public boolean isRetreating() {
        return state == 10;
    }

    /** Returns true in state 11. */
    public boolean isChasing() {
        return state == 11;
    }

    /** Returns the finished flag. */
    public boolean isDone() {
        return isFinished;
    }

    /** Returns true when this instance is the currently selected unit. */
    public boolean isSelectedUnit() {
        return this == Game.selectedUnit;
    }

    /** Returns true when the current or next state is 0. */
    public boolean isIdle() {
        return state == 0 || nextState == 0;
    }

    /** Clears the finished flag and enters state 3. */
    public void finishAttack() {
        isFinished = false;
        setState(3);
    }

    /** Returns the carried object (if any) for this unit. */
    public BattleUnit getCarried() {
        return carriedUnit;
    }

    /** Sets the carried object and enters state 3. */
    public void assignCarried(BattleUnit carriedUnit) {
        this.carriedUnit = carriedUnit;
        finishAttack();
    }

    /** Returns true in state 3. */
    public boolean isCollecting() {
        return state == 3;
    }

    /** Starts the unit's action without the marked flag. */
    public void startAttack() {
        beginAction(false);
    }

    /** Starts the unit's action: state 4 or 5 with a fresh work time, or state 25 for ranged units. */
    public void beginAction(boolean retry) {
        isMarked = retry;
        if(!isRanged()) {
            attackTime = withBonus(getDelay());
            if(isRangedKind()) {
                setState(5);
            } else {
                setState(4);
            }
        } else {
            setState(25);
        }
    }

    /** Returns true when this unit is a valid attack target type. */
    public boolean canBeAttacked() {
        // Kind 8 items are targets while not dead. Other units qualify unless their type is 38,
        // 43, 44 or 45, they are in block nine, or they are dead.
        return kind == 8 && !isDead() || getStat(6) != 38 && getStat(6) != 44 && getStat(6) != 45 && getStat(6) != 43 && !SceneController.isBlockNine(this) && !isDead();
    }

    /** Runs the area sweep with effects applied. */
    public void beginSweep(boolean isBonus) {
        sweepAttack(isBonus, true);
    }

    /**
     * Sweeps the tiles around the unit, summing stat 38 of what it finds or
     * passing it on to the units hit.
     */
    public void sweepAttack(boolean isBonus, boolean applyEffects) {
        if(!canBeAttacked()) {
            return;
        }
        // Outside kind 8, a bonus sweep only clears the score.
        if(isBonus && kind != 8) {
            // The bonus totals are adjusted by the negative score before the field is reset, so
            // the totals stay consistent.
            adjustScore(-score);
            score = 0;
            return;
        }

        int extra1         = 0;
        int accumulated    = 0;
        // Mode 1 (items of kind 8) pushes stat 38 onto neighbours; mode 0 collects it from
        // neighbouring items.
        int sweepMode      = kind == 8? 1: 0;
        // Workers scan 4 rings; items scan as many rings as their size in stat 1.
        int rangeSteps     = sweepMode == 0? 4: getStat(1);
        int fieldCount     = 0;
        int stepCount      = 0;
        int gain           = 0;
        BattleUnit lastUnit = null;
        int extra8         = 0;

        Game.sweepHits.removeAllElements();

        // Must exist: mode 0 reads stat 38 from it for empty buildable tiles in the first ring.
        BattleUnit sweepRef = GameHelper.findItem(8, 37, 0, true);
        // Walk the rings of tiles around the unit.
        for(int step = 2; step <= rangeSteps * 2; step += 2) {
            stepCount++;
            GameHelper.getDirectionOffset(col + step, 3, bounds);
            int cellX = col + step + bounds[0];
            int cellY = row + bounds[1];

            for(int dir = 3; dir >= 0; dir--) {
                for(int k = 1; k < getStat(1) + step; k++) {
                    Tile cell = GameHelper.getTile(cellX, cellY);
                    if(sweepMode == 0 && stepCount == 1 && cell != null && cell.isWalkable() && cell.isBuildable()) {
                        gain += sweepRef.getStat(38);
                    }

                    if(cell != null && cell.tileGroup != null && cell.tileGroup.canBeAttacked()) {
                        // Each unit is counted once per sweep.
                        boolean alreadyListed;
                        if(lastUnit == null) {
                            lastUnit = cell.tileGroup;
                            Game.sweepHits.addElement(lastUnit);
                            alreadyListed = false;
                        } else {
                            alreadyListed = Game.listContains(Game.sweepHits, cell.tileGroup, 4);
                            if(!alreadyListed) {
                                lastUnit = cell.tileGroup;
                                Game.sweepHits.addElement(lastUnit);
                            }
                        }

                        if(!alreadyListed) {
                            // An item counts only if this worker lies within that item's own ring
                            // radius.
                            if(sweepMode == 0 && cell.tileGroup.kind == 8 && stepCount <= lastUnit.getStat(1)) {
                                gain += lastUnit.getStat(38);
                            }
                            // Units under construction or just finished are skipped so that the
                            // bonus is not counted twice.
                            if(sweepMode != 0 && lastUnit.kind != 8 && !lastUnit.isConstructing() && !lastUnit.isConstructionDone()) {
                                lastUnit.addScore(isBonus? -getStat(38): getStat(38), applyEffects);
                            }
                        }
                    }

                    // The walk does not step past the last tile of a side; the turn at the corner
                    // below does that step instead.
                    if(k < getStat(1) + step - 1) {
                        GameHelper.getDirectionOffset(cellX, dir, bounds);
                        cellX += bounds[0];
                        cellY += bounds[1];
                    }
                }
                if(dir > 0) {
                    GameHelper.getDirectionOffset(cellX, dir - 1, bounds);
                    cellX += bounds[0];
                    cellY += bounds[1];
                    GameHelper.getTile(cellX, cellY);
                }
            }
        }

        if(kind != 8) {
            if(applyEffects) {
                // The old yield is revoked before the score changes and the new one applied after,
                // so the global totals always match the score.
                revokeBonus();
            }
            score += gain;
            if(applyEffects) {
                applyBonus(gain);
            }
        }

        if(applyEffects) {
            SceneHelper.refreshView();
        }
    }

    /** Adds to the score with effects applied. */
    public void adjustScore(int amount) {
        addScore(amount, true);
    }

    /**
     * Adjusts the unit's score; when applyEffects is set, the tool-specific
     * totals are updated around the change.
     */
    public void addScore(int amount, boolean applyEffects) {
        if(applyEffects) {
            revokeBonus();
        }
        score += amount;
        if(applyEffects) {
            // applyBonus ignores amount and works from the current yield, which is why revokeBonus
            // must run before the score changes.
            applyBonus(amount);
        }
    }

    /** Removes the yield above stat 22 from the tool-specific totals. */
    void revokeBonus() {
        int diff = getYield() - getStat(22);
        switch(getStat(21)) {
        case 8:
            GameActions.addSlot28(-diff);
            GameActions.addMaterial(-diff);
            break;
        case 10:
            GameActions.addCapacity(-diff);
            break;
        }
    }

    /** Adds the yield above stat 22 to the tool-specific totals. */
    void applyBonus(int amount) {
        int stat22 = getStat(22);
        int diff = getYield() - stat22;
        switch(getStat(21)) {
        case 8:
            GameActions.addSlot28(diff);
            GameActions.addMaterial(diff);
            break;
        case 10:
            GameActions.addCapacity(diff);
            break;
        }
    }

    /** Returns the score unless constructing or just constructed without forceScore; otherwise 0. */
    public int getBonus() {
        // Returns 0 during construction and while the finished state waits, unless markCompleted
        // has set forceScore.
        if(!isConstructing() && (!isConstructionDone() || forceScore)) {
            return score;
        } else {
            return 0;
        }
    }

    /** Returns the attack time; kind 4 rolls a new random value. */
    public int getAttackTime() {
        if(kind == 4) {
            // Kind 4 rolls 1-10 again on every call; the last roll stays in rolled.
            rolled = Platform.random(1, 11);
            return rolled;
        } else {
            return attackTime;
        }
    }

    /** Returns the delay value used to set the next countdown (supports pending override). */
    public int getDelay() {
        int result = 0;
        // A pending value left by skipCountdown is used once, then cleared.
        if(pendingValue != -1) {
            int pending = pendingValue;
            pendingValue = -1;
            return pending;
        }
        int computed;
        if(kind == 2 && getStat(6) == 37) {
            computed = computeRemainingYield(0);
        } else {
            computed = getStat(22);
        }
        return computed;
    }

    /** Draws the unit when its bounds intersect the given rectangle. */
    public boolean isInRect(Graphics g, int originX, int originY, int w, int h) {
        if(g == null) {
            getCollisionRect(bounds);
        } else {
            getHitRect(bounds);
        }
        // rectsIntersect is given corner coordinates, but bounds holds width and height in slots 2
        // and 3, hence the additions.
        if(Platform.rectsIntersect(bounds[0], bounds[1], bounds[0] + bounds[2], bounds[1] + bounds[3], originX, originY, originX + w, originY + h)) {
            drawUnit(g, false);
            return true;
        } else {
            return false;
        }
    }

    /** Convenience wrapper for drawUnit(g, false). */
    public void render(Graphics g) {
        drawUnit(g, false);
    }

    /** Renders the unit or its special attachments using the appropriate path for this mode. */
    public void drawUnit(Graphics canvas, boolean paintOnly) {
        int posX           = this.posX;
        int posY           = this.posY;
        if(canvas != null) {
            int screenX = GameHelper.viewToWorldX(posX);
            int screenY = GameHelper.viewToWorldY(posY);
            if(state == 9) {
                return;
            }
            if(kind == 2 || ShopMenu.isPlaced(this)) {
                if(Game.clipEnabled && !paintOnly) {
                    // Without a stored rect (x of 0 or less) nothing is drawn in clip mode.
                    if(lastRect[0] > 0) {
                        SceneController.saveClipState();
                        Game.setClip(GameHelper.viewToWorldX(lastRect[0]), GameHelper.viewToWorldY(lastRect[1]), lastRect[2] - lastRect[0], lastRect[3] - lastRect[1]);
                        // Clip to the play area: 320x220 starting 20 pixels down, below the top
                        // bar.
                        Game.intersectClip(0, 20, 320, 220);
                        drawAt(canvas, screenX, screenY);
                        SceneController.pushClip();
                    }
                } else {
                    drawAt(canvas, screenX, screenY);
                }
            }
            if(sprite == null || state == 14 || state == 13 && spriteId == 66) {
                if(kind == 8 || kind == 9) {
                    SceneHelper.drawElement(canvas, spriteId, frame, screenX, screenY, 0);
                }
            } else {
                sprite.setPosition(screenX, screenY);
                sprite.drawCurrentFrame();
            }
            if(kind == 4 && targetIndex >= 0 && MissionMenu.checkReady()) {
                Game.sprites[spriteId].getAnchor(1, 2, bounds);
                drawStatIcon(canvas, screenX + bounds[0], screenY + bounds[1], -1, -1, 2);
                return;
            }
        } else {
            drawAt(canvas, posX, posY);
        }
    }


    /** Returns the waiting flag. */
    public boolean isTransient() {
        return isWaiting;
    }

    /** Maps a percentage to a sprite frame index for stat-6 type 37 units. */
    int frameForAnim(int itemTotal) {
        int index = -1;
        if(getStat(6) == 37) {
            index = itemTotal / 20;
        }
        // Percentages in 20-point steps give frames 0-4. From 100% up the index drops by one, so
        // 100 maps to 4 rather than 5.
        return index < 5? index: index - 1;
    }

    /** Draws the unit sprite at screen coordinates according to its state. */
    void drawAt(Graphics canvas, int left, int top) {
        int visibleFlag    = !isLocked() && !isHidden() && (!MissionMenu.isModeTwo() || !isLocked()) && Game.selectedUnit != this && !forceVisible? 0: 1;
        int frameIndex         = frame;
        if(getStat(6) == 37 && extraValue > 0) {
            // The progress percentage feeds frameForAnim; for example 3 of 10 items gives 30%,
            // which is frame 1.
            frameIndex = frameForAnim(extraValue * 100 / MenuScreen.getItemCount(GameActions.getLevelCount(), 4));
        }
        if(visibleFlag != 0) {
            Game.sprites[spriteId].getFrameBounds(bounds, frameIndex, left, top, 0);
            int boxX = bounds[0];
            int boxY = bounds[1] - 20;
            int width = bounds[2] - bounds[0];
            int height = bounds[3] - bounds[1];
            boxX -= 3;
            boxY -= 3;
        }
        switch(state) {
        case 14:
            SceneHelper.drawElement(canvas, spriteId, frameIndex, left, top, 0);
            break;
        case 15:
            if(!Game.quietMode) {
                SceneHelper.drawElement(canvas, altSpriteA, altFrameA, left, top, 0);
            }
            SceneHelper.drawElement(canvas, spriteId, frameIndex, left, top, 0);
            if(!Game.quietMode) {
                SceneHelper.drawElement(canvas, altSpriteA, altFrameB, left, top, 0);
            }
            break;
        default:
            SceneHelper.drawElement(canvas, spriteId, overrideFrame != -1? overrideFrame: frameIndex, left, top, 0);
            break;
        }
    }

    /** Draws state-specific overlays (icons and countdown bars). */
    public void drawOverlay(Graphics canvas) {
        int screenX = GameHelper.viewToWorldX(posX);
        int screenY = GameHelper.viewToWorldY(posY);
        int iconId = -1;
        int flag = 0;
        int stat6 = getStat(6);
        switch(state) {
        case 0:
            if(!MissionMenu.checkReady() && !MissionMenu.isModeThree()) {
                break;
            }
            if(isDone() && !isRanged() && !isLocked && !isHidden) {
                if(!isHighlighted()) {
                    if(stat6 != 37) {
                        drawStatIcon(canvas, screenX, screenY, 1, 0, getStat(21));
                    } else {
                        drawStatIcon(canvas, screenX, screenY, 1, 0, getStat(21));
                    }
                } else {
                    int iconIndex = getStat(21) == 0? 160: getStat(21) == 1? 161: -1;
                    if(iconIndex != -1) {
                        drawIcon(canvas, 3, iconIndex, screenX, screenY);
                    } else {
                        drawStatIcon(canvas, screenX, screenY, 1, 0, getStat(21));
                    }
                }
            }
            switch(stat6) {
            case 38:
                if(AdMenuHelper.isAvailable() && !Game.quietMode) {
                    drawIcon(canvas, 3, 186, screenX, screenY);
                }
                break;
            }
            break;

        case 2:
            switch(stat6) {
            default:
                iconId = 2061;
                break;
            }
            break;

        case 3:
            {
                // State 3 draws no overlay at all; the return skips the progress bar.
                int marker = 1;
                return;
            }

        case 4:
        case 25:
            iconId = 2056;
            break;

        case 6:
            flag = 1;
            iconId = 2060;
            break;

        case 15:
            drawIcon(canvas, 3, 5, screenX, screenY);
            break;

        case 24:
            drawStatIcon(canvas, screenX, screenY, 1, 0, stat6 != 45? 1: 0);
            break;
        }
        // Flagged overlays (state 6) appear only on the selected unit. Marked units never show a
        // bar.
        if(!isMarked && iconId != -1 && (flag == 0 || isSelectedUnit())) {
            drawProgressBar(canvas, screenX, screenY, maxCountdown, countdown, iconId);
        }
    }

    /** Enters or leaves the hover state for ranged units. */
    public void setHovered(boolean hovered) {
        if(!isRanged()) {
            return;
        }
        if(hovered) {
            setState(24);
        } else if(state != 25) {
            setIdle();
        }
    }

    /** Returns true in the hover state (24). */
    public boolean isHovered() {
        return state == 24;
    }

    /** Returns true in state 19. */
    public boolean isExpiring() {
        return state == 19;
    }

    /** Moves the unit by a pixel delta when it is down or gone, or for kind 11 outside state 20. */
    public void move(int dx, int dy) {
        // Moves apply only to units that are down or gone, or to kind 11 outside its entry delay.
        if(!isAlive() && !isDying() || kind == 11 && state != 20) {
            posX += dx;
            posY += dy;
            // The edge hint is shown once, the first time a lone flying unit leaves its slot while
            // both sides still have units.
            if(kind == 11 && state == 18 && Game.unitCount[0] > 0 && Game.unitCount[1] > 0 && Game.movingUnits.size() == 1 && Game.edgeHintPending && isAtScreenEdge()) {
                Game.edgeHintPending = false;
                MenuController.showHint(54);
            }
        }
    }

    /** Checks whether the unit has moved far enough away from its slot position. */
    public boolean isAtScreenEdge() {
        Game.loadElement(37, 29 + slot);
        int viewX = SceneEngine.elementX;
        int viewY = SceneEngine.elementY;
        if(isEnemy()) {
            if(viewY <= 120) {
                // The test edge depends on which half of the screen the slot marker is in. A unit
                // counts once it has covered a third of the way from the slot towards that edge.
                if(posY < viewY - viewY / 3) {
                    return true;
                }
            } else if(posX > viewX + (320 - viewX) / 3) {
                return true;
            }
        } else if(viewY <= 120) {
            if(posX < viewX - viewX / 3) {
                return true;
            }
        } else if(posY > viewY + (240 - viewY) / 3) {
            return true;
        }
        return false;
    }

    /** Renders the unit in battle with selection ring, badges and its effect. */
    public void drawBattle(Graphics canvas) {
        if(!isGone()) {
            if(isSelectedUnit2) {
                Game.sprites[5].drawFrame(canvas, 2, posX, posY, 0);
            }
            sprite.getAnimation().setPalette(getStat(56));
            if(getStat(3) == 0) {
                sprite.getAnimation().setTint(getStat(54));
            }
            sprite.setPosition(posX, posY);
            sprite.drawCurrentFrame();
            if(subState == 1) {
                // Badge icons beside the unit.
                Game.sprites[spriteId].getFrameBounds(bounds, frame, posX, posY, 0);
                int height = bounds[3] - bounds[1];
                int width = bounds[2] - bounds[0];
                int badgeX;
                int badgeY;
                if(isEnemy()) {
                    badgeX = posX + width / 2;
                    badgeY = posY - height + height / 3;
                } else {
                    badgeX = posX - width / 2;
                    badgeY = posY - height / 4;
                }
                Game.sprites[11].drawFrame(canvas, 15 + getStat(25), badgeX, badgeY, 0);
                int stat34 = getStat(34);
                if(stat34 > 1) {
                    // Badges start at frame 168 for stat 34 equal to 2; a value of 1 or less draws
                    // none.
                    Game.sprites[3].drawFrame(canvas, 168 + stat34 - 2, badgeX, badgeY + (height >> 1), 0);
                }
            }
        }
        if(effectId != -1) {
            if(BuildController.isEffectFinished(effectId)) {
                effectId = -1;
            } else if(isStrike) {
                // Strike effects stay at their own spot; the others follow the unit until it is
                // gone.
                Game.moveEffect(effectId, Game.effectX[effectId], Game.effectY[effectId]);
            } else if(!isGone()) {
                Game.moveEffect(effectId, posX, posY);
            }
        }
    }

    /** Draws the sprite at the unit position unless in state 20. */
    public void drawSimple(Graphics canvas) {
        if(state != 20) {
            sprite.setPosition(posX, posY);
            sprite.drawCurrentFrame();
        }
    }

    /** Draws an effect unit, following its owner when it has no position of its own. */
    public void drawEffect() {
        // A position of (-1, -1) tells the effect to follow its owner. Sprite 119 sits on top of
        // the owner's first frame.
        if(posX == -1 && posY == -1 && owner != null) {
            int posX = owner.posX;
            int posY = owner.posY;

            if(spriteId == 119) {
                posY -= Game.sprites[owner.spriteId].getFrameHeight(0);
            }

            sprite.setPosition(posX, posY);
        }

        if(isChasing()) {
            sprite.getAnimation().setPalette(spawnArg);
        }
        sprite.drawCurrentFrame();
    }

    /** Draws an icon anchored to the unit sprite's first anchor point. */
    final void drawIcon(Graphics g, int iconSprite, int iconFrame, int dx, int dy) {
        Game.sprites[spriteId].getAnchor(frame, 0, bounds);
        SceneHelper.drawElement(g, iconSprite, iconFrame, dx + bounds[0], dy + bounds[1], 0);
    }

    /** Tests the pointer against the unit's tool icon hit box. */
    public boolean isHitBox() {
        int frameIdx       = frame;
        int subFrame                = 0;
        if(kind == 2) {
            if(!isDone()) {
                return false;
            }
            frameIdx = frame;
            subFrame = 0;
        }
        if(kind == 4) {
            if(targetIndex < 0) {
                return false;
            }
            frameIdx = 1;
            subFrame = 2;
        }
        GameHelper.toViewCoords(posX, posY, bounds);
        int baseX = bounds[0];
        int baseY = bounds[1];
        Game.sprites[spriteId].getAnchor(frameIdx, subFrame, bounds);
        int hitX = baseX + bounds[0];
        int hitY = baseY + bounds[1];
        if(kind == 2) {
            Game.slotWidgets[getStat(21)].getAnimation().getBounds(bounds, Game.slotWidgets[getStat(21)].getAnimationId(), 0, hitX, hitY, 0);
        }
        if(kind == 4) {
            Game.slotWidgets[2].getAnimation().getBounds(bounds, Game.slotWidgets[2].getAnimationId(), 0, hitX, hitY, 0);
        }
        // Turn the corner bounds into width and height for isPointerIn.
        bounds[2] -= bounds[0];
        bounds[3] -= bounds[1];
        return Platform.isPointerIn(bounds);
    }

    /** Places the stat widget of the given type at the unit's anchor. */
    final void drawStatIcon(Graphics g, int dx, int dy, int unused1, int unused2, int type) {
        Game.sprites[spriteId].getAnchor(frame, 0, bounds);
        int iconPos = dx + bounds[0];
        int iconPos2 = dy + bounds[1];
        Game.loadElement(27, 1);
        int baseHeight = Game.sprites[Game.elementSprite].getFrameHeight(Game.elementFrame);
        Game.loadElement(80, 0);
        int totalHeight = baseHeight + Game.sprites[Game.elementSprite].getFrameHeight(Game.elementFrame);
        int size = getStat(1);
        // Units near the top columns, with the limit widening by footprint size, get the widget
        // pinned below the HUD so it is not cut off.
        if(col <= 11 + (size - 2) * 2) {
            iconPos2 = totalHeight + Game.sprites[3].getFrameHeight(6) - Game.cameraY;
        }
        MissionMenu.updateWidget(type, iconPos, iconPos2);
    }

    /** Draws the countdown bar above the unit. */
    final void drawProgressBar(Graphics g, int x, int y, int total, int remaining, int iconId) {
        Game.loadElement(75, 0);
        int width = MenuController.scale(Game.sprites[Game.elementSprite].getFrameWidth(Game.elementFrame));
        // total must be non-zero. A countdown of 250 of 1000 left gives 75%.
        int percent = 100 - 100 * remaining / total;
        int drawY = y - Game.sprites[spriteId].getFrameHeight(frame);
        int barWidth = width * percent / 100;
        // A minimum of 2 pixels keeps a just-started bar visible.
        if(barWidth < 2) {
            barWidth = 2;
        }
        Game.loadElement(75, 0);
        int elemX = Game.elementX;
        int elemY = Game.elementY;
        Game.loadElement(75, 1);
        Game.elementWidth = barWidth;
        Game.elementX = MenuController.scale(x + elemX);
        Game.elementY = MenuController.scale(drawY + elemY);
        Game.storeElement(75, 1);
        Game.drawElement(g, 75, x, drawY);
    }

    /** Returns true when the unit kind matches the other unit kind. */
    public boolean sameKind(BattleUnit troop) {
        if(troop == null) {
            return false;
        }
        if(getKind() == troop.getKind()) {
            return true;
        } else {
            return false;
        }
    }

    /** Returns the decoded kind id for this unit. */
    public int getKind() {
        return getStat(0);
    }

    /** Writes the centre point of the sprite on screen into rect[0] and rect[1]. */
    public void getScreenBounds(int[] rect) {
        int baseX;
        int baseY;

        if(kind == 7) {
            baseX = posX;
            baseY = posY;
        } else {
            baseX = GameHelper.viewToWorldX(posX);
            baseY = GameHelper.viewToWorldY(posY);
        }
        boolean wasNull = true;

        if(sprite != null && kind != 2 && kind != 8) {
            int frameIndex = Game.sprites[spriteId].getAnimFrameIndex(animState, sprite.getCurrentFrame());
            if(Game.sprites[spriteId].getPointCount(frameIndex) > 0) {
                wasNull = false;
                Game.sprites[spriteId].getAnimPoint(animState, sprite.getCurrentFrame(), 0, rect, 0);
                // A sprite point is turned into a centre point by adding half its size. Bounds are
                // centred below through wasNull.
                rect[0] += baseX + (rect[2] >> 1);
                rect[1] += baseY + (rect[3] >> 1);
            } else {
                Game.sprites[spriteId].getAnimBounds(rect, animState, sprite.getCurrentFrame(), baseX, baseY, 0);
            }
        } else {
            Game.sprites[spriteId].getFrameBounds(rect, frame, baseX, baseY, 0);
        }

        if(wasNull) {
            // Centre of a corner rectangle: for x from 10 to 30, rect[0] becomes 20.
            rect[0] += rect[2] - rect[0] >> 1;
            rect[1] += rect[3] - rect[1] >> 1;
        }
    }

    /** Writes the current sprite hitbox rectangle (converted to width/height) into rect. */
    public void getHitRect(int[] rect) {
        computeHitRect(rect, false);
    }

    public void setSpriteId(int spriteId) {
        this.spriteId = spriteId;
    }

    /**
     * Computes the sprite hitbox rectangle; unless keepCorners is set (or a kind-7
     * anchor point is used), the result is converted to width/height.
     */
    public void computeHitRect(int[] rect, boolean keepCorners) {
        int baseX = posX;
        int baseY = posY;

        // Kinds 7, 11 and 1 already live in screen coordinates and skip the world conversion.
        if(kind != 7 && kind != 11 && kind != 1) {
            Game.worldToScreen(posX, posY, bounds2, false);
            baseX = bounds2[0];
            baseY = bounds2[1];
        }
        Clock clock =  Game.sprites[spriteId];
        // The scaffold sprite (66) and sprite-less units use static frame bounds.
        if(sprite == null || spriteId == 66) {
            clock.getFrameBounds(rect, frame, baseX, baseY, 0);
        } else if(kind == 2) {
            clock.getAnimBounds(rect, animState, 0, baseX, baseY, 0);
            clock.getFrameBounds(bounds2, frame, baseX, baseY, 0);
            Platform.unionRect(rect, bounds2);
        } else if(kind == 7) {
            int frameIndex = clock.getAnimFrameIndex(animState, sprite.getCurrentFrame());
            if(clock.getPointCount(frameIndex) > 0) {
                clock.getAnimPoint(animState, sprite.getCurrentFrame(), 0, rect, 0);
                rect[0] += baseX;
                rect[1] += baseY;
                // A point gives no second corner to subtract, so width and height are left as they
                // are.
                keepCorners = true;
            } else {
                clock.getAnimBounds(rect, animState, sprite.getCurrentFrame(), baseX, baseY, 0);
            }
        } else {
            clock.getAnimBounds(rect, animState, sprite.getCurrentFrame(), baseX, baseY, 0);
        }

        if(!keepCorners) {
            rect[2] -= rect[0];
            rect[3] -= rect[1];
        }
    }

    /** Returns true when the pointer is pressed inside the unit's hit box. */
    public boolean isInView() {
        getHitRect(bounds);
        return Platform.isPointerPressed() && Platform.isPointerIn(bounds);
    }

    /** Returns true when the pointer is released or dragged inside the unit's hit box. */
    public boolean isInTargetView() {
        getHitRect(bounds);
        return (Platform.isPointerReleased() || Platform.isPointerDragged()) && Platform.isPointerIn(bounds);
    }

    /**
     * Computes the collision rectangle in world coordinates, including the
     * construction overlay frames once construction is done.
     */
    public void getCollisionRect(int[] rect) {
        boolean convertedToSize = true;
        if(sprite != null) {
            if(kind == 2 || kind == 8) {
                Game.sprites[spriteId].getAnimBounds(rect, animState, 0, posX, posY, 0);
                Game.sprites[spriteId].getFrameBounds(bounds2, frame, posX, posY, 0);
                Platform.unionRect(rect, bounds2);
            } else {
                Game.sprites[spriteId].getAnimBounds(rect, animState, sprite.getCurrentFrame(), posX, posY, 0);
            }
        } else if(kind == 8 && (getStat(37) == 7 || getStat(37) == 6) && Game.sprites[spriteId].getPointCount(frame) > 0) {
            Game.sprites[spriteId].getFramePoint(frame, 1, rect, 0);
            rect[0] += posX;
            rect[1] += posY;
            convertedToSize = false;
        } else {
            Game.sprites[spriteId].getFrameBounds(rect, frame, posX, posY, 0);
        }

        // Once construction has finished, the scaffold frames stay part of the hit area until
        // markCompleted.
        if(isConstructionDone()) {
            Game.sprites[altSpriteA].getFrameBounds(bounds2, altFrameA, posX, posY, 0);
            Platform.unionRect(rect, bounds2);
            Game.sprites[altSpriteA].getFrameBounds(bounds2, altFrameB, posX, posY, 0);
            Platform.unionRect(rect, bounds2);
        }
        if(convertedToSize) {
            rect[2] -= rect[0];
            rect[3] -= rect[1];
        }
    }

    /** Returns true when the tool stat (21) is between 2 and 6. */
    boolean isRangedKind() {
        switch(getStat(21)) {
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
            return true;
        }
        return false;
    }

    /** Returns true when the current or next state is 4. */
    public boolean isDeployed() {
        return state == 4 || nextState == 4;
    }

    /** Shows a "1" popup with the tool's icon above the unit. */
    void showIcon() {
        int iconDelay  = 3;
        int iconId    = -1;
        switch(getStat(21)) {
        case 2:
            iconId = 141;
            break;
        case 3:
            iconId = 165;
            break;
        case 4:
            iconId = 166;
            break;
        case 5:
            iconId = 167;
            break;
        }
        if(iconId != -1) {
            Game.sprites[spriteId].getAnchor(frame, 0, bounds);
            GameHelper.drawString(Game.formatText(2305, String.valueOf(1)), posX + bounds[0], posY + bounds[1], iconDelay, iconId, 3);
        }
    }

    /** Advances the unit state machine by the elapsed time. */
    public void update(int delta) {
        applyPendingState();
        if(sprite != null) {
            try {
                // A failure in frame advance must not stop the state machine below.
                sprite.advanceFrame(delta);
            } catch (Exception ex) {
                // Animation errors are ignored.
            }
        }
        switch(state) {
        case 1:
            walk(delta);
            break;

        case 3:
            if(subState == 0) {
                // On the first tick the countdown is armed; ticking starts the next frame, when
                // subState has moved to 1.
                setCountdown(getWorkTime());
                break;
            }
            if(canAfford() && !blockedFlag) {
                if(!isLocked && !isHidden) {
                    tickCountdown(delta);
                }
                if(countdown == 0) {
                    Game.needsRefresh = true;
                    finishHarvest();
                }
            }
            break;
        case 4:
            // Workers only progress while the game is in screen mode 6.
            if(Game.state != 6) {
                break;
            }
            if(subState == 0) {
                setCountdown(1500);
            }
            tickCountdown(delta);
            if(countdown <= 0) {
                showReward();
                finishAttack();
            }
            break;

        case 5:
            if(subState == 0) {
                // Hands over the carried unit by kind: kind 1 items are collected, kind 9 goes to
                // the shop and kind 7 becomes an upgrade. Assumes carriedUnit is not null.
                ShopMenu.releaseItem(carriedUnit);
                if(carriedUnit.kind == 1) {
                    Game.collectItem(carriedUnit, carriedUnit.getStatTier());
                    Game.recordEvent(new int[] {
                        16, carriedUnit.getKind(), carriedUnit.getStat(3)
                    });
                } else if(carriedUnit.kind == 9) {
                    ShopMenu.startTransaction(carriedUnit, false, false, false);
                } else if(carriedUnit.kind == 7) {
                    MenuScreen.addUpgrade(carriedUnit.copy(), 1);
                    Game.recordEvent(new int[] {
                        25, carriedUnit.getStat(32)
                    });
                }
                showIcon();
                showReward();
                carriedUnit = null;
                isFinished = false;
            }
            setIdle();
            break;

        case 7:
            updateBattle(delta);
            break;

        case 8:
            // A flyover moves at a third of real time, so the countdown set in startFlyover lasts
            // three times as long.
            stepAlongPath(delta / 3);
            if(!milestoneFlag && posX > Game.cameraX && posX < Game.cameraX + 320 && posY > Game.cameraY && posY < Game.cameraY + 240) {
                SoundPlayer.playSound(56);
                milestoneFlag = true;
            }

            if(!targetHit && posX >= targetX - Game.halfCellWidth && posX <= targetX + Game.halfCellWidth && posY >= targetY - Game.cellHeight && posY <= targetY + Game.cellHeight) {
                targetHit = true;
                Platform.log("TARGET");
                // Only every 15th pass over a target spawns a marker; targetCounter cycles 0-14.
                if(!GameActions.anyItemPending() && GameActions.canClearArea(targetCol, targetRow) && !Game.quietMode && targetCounter == 0) {
                    BattleUnit spawned = new BattleUnit(113, targetCol, targetRow, 8);
                    spawned.setStat(1, 1);
                    spawned.setStat(37, 68);
                    spawned.sprite = new SpriteEngine();
                    spawned.setSpriteAnim(115, 0, 1);
                    spawned.setState(21);
                    SoundPlayer.playSound(97);
                    Game.units.addElement(spawned);
                    SceneController.placeSprite(spawned);
                    Game.setSaveFlag(3, true);
                }
                targetCounter = (targetCounter + 1) % 15;
            }
            if(countdown == 0) {
                setState(9);
                setCountdown(Platform.random(5000, 15000));
            }
            break;

        case 9:
            tickCountdown(delta);
            if(countdown == 0) {
                clearPlacedFlag();
                respawn(true);
                setState(8);
            }
            break;

        case 10:
            if(countdown > 0) {
                tickCountdown(delta);
                // Once the intro delay runs out the intro animation starts, and it then needs to
                // finish before the follow-up.
                if(countdown != 0) {
                    break;
                }
                if(spawnMode == 0 || spawnMode == 1) {
                    magnetActive = false;
                }
                setSpriteAnim(spriteId, spawnMode, 1);
            }
            if(sprite.isFinished()) {
                if(spawnAnim != -1) {
                    setState(11);
                    setSpriteAnim(spawnSprite, spawnAnim, spawnFrame);
                    setCountdown(getStat(33) * 1000);
                    BattleLogic.registerEffect(this);
                } else {
                    setState(0);
                }
                if(owner != null) {
                    owner.setSelected(false);
                }
            } else if(spriteId == 116 && (spawnMode == 0 || spawnMode == 1)) {
                // The magnet cue fires once, from frame 3 of the intro, without doubling sounds
                // that are already queued.
                if(!magnetActive && owner != null && sprite.getCurrentFrame() >= 3) {
                    magnetActive = true;
                    if(!SoundPlayer.hasUnit(85)) {
                        Game.log("Magnet");
                        SoundPlayer.queueSecondary(85, 3);
                    }
                    if(!SoundPlayer.hasUnit(61)) {
                        SoundPlayer.queueSecondary(61, 1);
                    }
                }
            }
            break;

        case 11:
            tickCountdown(delta);
            if(countdown == 0) {
                setState(0);
            }
            if(!sprite.isFinished()) {
                if(spawnSprite == 16 && spawnAnim == 24) {
                    if(!SoundPlayer.hasUnit(68)) {
                        SoundPlayer.queueSecondary(68, 4);
                    }
                } else if(spawnSprite == 124 && spawnAnim == 0) {
                    if(!SoundPlayer.hasUnit(63)) {
                        SoundPlayer.queueSecondary(63, 1);
                    }
                } else if(!soundCuePlayed && spawnSprite == 117 && spawnAnim == 0) {
                    soundCuePlayed = true;
                    if(!SoundPlayer.hasUnit(71)) {
                        SoundPlayer.queueSecondary(71, 1);
                    }
                }
            }
            break;

        case 12:
            if(subState == 0) {
                // Pause for 5-9 seconds; the upper bound of random is exclusive.
                setCountdown(Platform.random(5, 10) * 1000);
                break;
            }
            tickCountdown(delta);
            if(countdown <= 0) {
                isAutoBattle = false;
                setState(1);
            }
            break;

        case 13:
            if(isFrozen) {
                // In state 13 the countdown only runs if the unit was frozen with the flag set.
                tickCountdown(delta);
            }
            break;

        case 14:
            if(!skipFlag) {
                tickCountdown(delta);
                if(countdown == 0) {
                    setState(15);
                }
            }
            break;

        case 15:
            if(subState == 0) {
                if(Game.quietMode) {
                    Game.recordEventSynced(new int[] {
                        7, getStat(6), getStat(22), getStat(21)
                    }, Game.quietMode);
                }
                SoundPlayer.playSound(48);
                if(Game.tutorialStep == 7) {
                    BuildController.switchState(-1);
                    if(Game.isDialogOpen() && Game.dialogType() == 5) {
                        Game.closeDialog();
                    }
                }
                // Put back the real sprite saved by beginDeploy.
                spriteId = savedSpriteId;
                frame = savedFrame;
                updateSprite();
                MissionMenu.layoutBounds(this);
                SoundPlayer.applyUnitTiles(this);
            }
            break;

        case 16:
            tickCountdown(delta);
            if(sprite.getCurrentFrame() == 0) {
                SoundPlayer.playSound(65);
            }
            if(countdown <= 0) {
                setState(17);
                setAnimState(1, -1);
                if(Game.tutorialStep == 6) {
                    if(Game.isDialogOpen() && Game.dialogType() == 5) {
                        Game.closeDialog();
                    }
                    BuildController.switchState(-1);
                }
            }
            break;

        case 18:
            if(isInTargetView()) {
                attackTarget(null);
                break;
            }
            // Flying units only hit targets while on screen (320x240). Once off screen they leave
            // the list.
            if(posX >= 0 && posX <= 320 && posY >= 0 && posY <= 240) {
                ObjectList list = isEnemy()? Game.enemyUnits: Game.playerUnits;
                for(int i = 0; i < list.size(); i++) {
                    BattleUnit other = (BattleUnit) list.elementAt(i);
                    other.computeHitRect(bounds, true);
                    // A point check against target corners; the rect is kept as corners for this.
                    if(Platform.rectsIntersect(posX, posY, posX, posY, bounds[0], bounds[1], bounds[2], bounds[3])) {
                        attackTarget(other);
                        return;
                    }
                }

                break;
            }
            removeFromList();
            break;

        case 19:
            if(sprite.isFinished()) {
                removeFromList();
            }
            break;

        case 20:
            tickCountdown(delta);
            if(countdown == 0) {
                Game.setElementVisible(37, 29 + slot, false);
                setState(18);
            }
            break;

        case 21:
            if(sprite.isFinished()) {
                sprite = null;
                spriteId = 113;
                frame = 0;
                setState(22);
            }
            break;

        case 23:
            if(sprite.isFinished()) {
                // The tile is freed and the unit is handed to the removal list; nothing else holds
                // it here.
                Game.tiles[col][row].tileGroup = null;
                Game.removedUnits.addElement(this);
            }
            break;

        case 25:
            if(subState == 0) {
                setCountdown(1500);
            }
            tickCountdown(delta);
            if(countdown <= 0) {
                setIdle();
            }
            break;
        }

    }

    /** Returns true for kind 2 units in state 3. */
    public boolean isWorking() {
        if(kind != 2) {
            return false;
        }
        return state == 3;
    }

    /** Returns true for kind 2 units in state 14 or 15. */
    public boolean isInConstructionPhase() {
        if(kind != 2) {
            return false;
        }
        return state == 14 || state == 15;
    }

    /** Enters the frozen state (13), remembering the current state for resume. */
    public void freeze(boolean isFrozen) {
        this.isFrozen = isFrozen;
        prevState = state;
        prevSubState = subState;
        setState(13);
    }

    /** Shows the reward popup for the current work. */
    void showReward() {
        showRewardAmount(-1);
    }

    /** Shows reward popups above the sprite; -1 uses the unit's own amount. */
    void showRewardAmount(int countValue) {
        int iconVar = -1;
        int resolved       = countValue;
        switch(getStat(21)) {
        case 0:
            iconVar = 0;
            if(resolved == -1) {
                resolved = getAttackTime();
            }
            break;
        case 1:
            iconVar = 2;
            if(resolved == -1) {
                resolved = GameActions.clampToCapacity(getAttackTime());
            }
            break;
        }
        if(iconVar != -1) {
            Game.sprites[spriteId].getAnchor(frame, 0, bounds);
            Game.showValuePopup(iconVar, resolved, posX + bounds[0], posY + bounds[1], getStat(6), false, isMarked());
        }
        if(getStat(20) > 0) {
            if(getStat(6) == 37 && getYield() != resolved) {
                return;
            }
            Game.sprites[spriteId].getAnchor(frame, 0, bounds);
            Game.showValuePopup(1, MenuScreen.convertAmount(getStat(20)), posX + bounds[0] + offsetX, posY + bounds[1] + offsetY, getStat(6), false, isMarked());
        }
    }

    /** Restores the state saved before a freeze. */
    public void unfreeze() {
        queueState(prevState, prevSubState);
    }

    /** Returns true while a kind 2 (state 14) or kind 6 (state 16) unit is under construction, frozen or not. */
    public boolean isConstructing() {
        switch(kind) {
        case 2:
            // A frozen unit (state 13) counts by the state it was in before freezing.
            int stateValue = state != 13? state: prevState;
            return stateValue == 14;

        case 6:
            int stateValue6 = state != 13? state: prevState;
            return stateValue6 == 16;
        }
        return false;
    }

    /** Returns true for the kind 8 item whose stat 37 is 68. */
    public boolean isDead() {
        // The kind 8 item with stat 37 equal to 68 is the marker spawned at flyover targets;
        // "dead" means this marker.
        return kind == 8 && getStat(37) == 68;
    }

    /** Returns true for that item once it is in state 22. */
    public boolean isDeadAndSettled() {
        return isDead() && state == 22;
    }

    /** Ends the countdown, storing the partial yield for type 37 units. */
    public void skipCountdown() {
        if(getStat(6) == 37) {
            // Stores the yield for the part done so far, so the next getDelay pays it out.
            pendingValue = computeRemainingYield(countdown);
        } else {
            pendingValue = -1;
        }
        countdown = 0;
    }

    /** Yield for the elapsed part of the work time. */
    public int computeRemainingYield(int remaining) {
        int cw = MenuScreen.getItemCount(GameActions.getLevelCount(), 2);
        // Yield goes up in 1% steps of the work time. For stat 2 of 60 s the step is 600 ms; with
        // 18000 ms left, 70 steps pass, so the result is cw*70/100. A stat 2 of 0 would divide by
        // zero.
        int step = getStat(2) * 1000 / 100;
        return cw * ((getStat(2) * 1000 - remaining) / step) / 100;
    }

    /** Finishes construction immediately. */
    public void completeConstruction() {
        countdown = 0;
        setState(15);
        spriteId = savedSpriteId;
        frame = savedFrame;
        MissionMenu.layoutBounds(this);
        SoundPlayer.applyUnitTiles(this);
        if(Game.quietMode) {
            Game.recordEventSynced(new int[] {
                7, getStat(6), getStat(22), getStat(21)
            }, Game.quietMode);
        }

    }

    /** Marks the construction as counted and returns to idle. */
    public void markCompleted() {
        forceScore = true;
        setState(0);
        ShopMenu.refreshUnit(this);
        if(GameActions.hasFlag4271() && !GameActions.anyItemActive()) {
            GameActions.selectNextReadyItem();
        }
    }

    /** Sets the countdown and its total; non-positive values are logged. */
    public void setCountdown(int value) {
        if(value <= 0) {
            Platform.log(new StringBuffer().append("Incorrect time value: ").append(value).toString());
        }
        // The total is kept so that progress bars and path interpolation can scale against it.
        maxCountdown = value;
        countdown = value;
    }

    /** Returns the remaining countdown. */
    public int getCountdown() {
        return countdown;
    }

    /** Decreases the countdown, stopping at zero. */
    public void tickCountdown(int delta) {
        // Clamped at zero, so states that test for zero stay triggered.
        countdown -= delta;
        if(countdown < 0) {
            countdown = 0;
        }
    }

    /** Returns true when the unit belongs to the enemy side. */
    public boolean isEnemy() {
        return isEnemy2;
    }

    /** Sets the enemy side flag. */
    public void setEnemy(boolean isEnemy2) {
        this.isEnemy2 = isEnemy2;
    }

    /** Returns true in battle sub-state 3. */
    public boolean isBeingHit() {
        return subState == 3;
    }

    /** Battle sub-state handler. */
    void updateBattle(int delta) {
        switch(subState) {
        case 2:
            updateFormation(delta);
            break;

        case 3:
            if(sprite.isFinished()) {
                if(isAlive()) {
                    enterStance(false);
                }
                // Requires parentUnit to be set, which startHitReaction does.
                if(parentUnit.isAlive()) {
                    parentUnit.reactTo(this, counterFlag);
                }
            }
            break;

        case 4:
            tickCountdown(delta);
            if(getStat(3) == 0 && sprite.isFinished()) {
                setAnimState(isEnemy()? 6: 7, -1);
            }
            if(countdown == 0) {
                markGone();
            }
            break;

        case 5:
            tickCountdown(delta);
            if(countdown == 0) {
                die();
            }
            break;

        case 7:
            if(isEnemy()? MissionMenu.isReady(16): MissionMenu.isReady(14)) {
                int effectDelay = 3;
                stopEffect();
                effectId = Game.startEffect(157, 0, 1, posX, posY, -1, effectDelay, 0, 0, 320, 240, 10);
                if(!isEnemy()) {
                    MenuController.showHint(58);
                }
                queueState(7, 8);
                MissionMenu.startTimer(isEnemy()? 17: 15, 1000L);
            }
            break;
        case 8:
            int markerId = isEnemy()? 3: 1;
            int effectDelay = 3;
            MenuController.setMarker(markerId, posX, posY, 1);
            if(isEnemy()? MissionMenu.isReady(17): MissionMenu.isReady(15)) {
                MenuController.setMarker(markerId, -99, -99, 0);
                MenuController.clearMarkers();
                stopEffect();
                SoundPlayer.queueSecondary(33, 3);
                if(isEnemy()) {
                    effectId = Game.startEffect(157, 0, 2, posX, posY, 1, effectDelay, 0, 0, 320, 240, 10);
                    BattleLogic.resolveLastStand(this);
                } else {
                    effectId = Game.startEffect(157, 0, 3, posX, posY, 1, effectDelay, 0, 0, 320, 240, 10);
                    enterStance(false);
                }
            }
            // Tapping the unit or the side's action ends the special early. Only a pending player
            // special still resolves the last stand.
            if(isInTargetView() || Game.isActionTriggered(10) && isEnemy() || Game.isActionTriggered(8) && !isEnemy()) {
                MenuController.setMarker(markerId, -99, -99, 0);
                MenuController.clearMarkers();
                stopEffect();
                if(isEnemy()) {
                    SoundPlayer.queueSecondary(33, 3);
                    effectId = Game.startEffect(157, 0, 3, posX, posY, 1, effectDelay, 0, 0, 320, 240, 10);
                    enterStance(false);
                } else if(specialPending) {
                    SoundPlayer.queueSecondary(34, 2);
                    effectId = Game.startEffect(157, 0, 2, posX, posY, 1, effectDelay, 0, 0, 320, 240, 10);
                    BattleLogic.resolveLastStand(this);
                }
                specialPending = false;
            }
            break;
        }

    }

    /** Starts the hit reaction against an attacker and plays the matching sound. */
    public void startHitReaction(BattleUnit attacker, boolean startTimer, boolean isMelee) {
        counterFlag = startTimer;
        int slotAnim             = 3;
        if(isEnemy()) {
            slotAnim--;
        }
        queueState(7, 3);
        setAnimState(slotAnim, 1);
        parentUnit = attacker;
        int stat3 = getStat(3);
        getKind();

        // Hit sounds are muted for the first second of a battle.
        if(stat3 == 1 && System.currentTimeMillis() - Game.startTime > 1000L) {
                if(BuildController.canUpgrade(this)) {
                    if(isMelee) {
                        SoundPlayer.queueSecondary(101, 1);
                    } else {
                        SoundPlayer.queueSecondary(103, 1);
                    }
                    } else if(BuildController.canMove(this)) {
                    if(isMelee) {
                        SoundPlayer.queueSecondary(81, 1);
                    } else {
                        SoundPlayer.queueSecondary(84, 1);
                    }
                    } else if(isMelee) {
                    SoundPlayer.queueSecondary(55, 1);
                    } else {
                    SoundPlayer.queueSecondary(112, 1);
                    }
        } else if(stat3 == 0 && System.currentTimeMillis() - Game.startTime > 1000L) {

                    if(isKindA() || isKindB()) {
                        if(isMelee) {
                            SoundPlayer.queueSecondary(101, 1);
                            } else {
                            SoundPlayer.queueSecondary(74, 1);
                        }
                    } else if(isMelee) {
                        SoundPlayer.queueSecondary(81, 1);
                    } else {
                        SoundPlayer.queueSecondary(83, 1);
                    }
        } else if(stat3 == 2) {
            if(BuildController.canAttack(this)) {
                if(isMelee) {
                    SoundPlayer.queueSecondary(81, 1);
                } else {
                    SoundPlayer.queueSecondary(82, 1);
                }
            } else if(isMelee) {
                SoundPlayer.queueSecondary(101, 1);
            } else {
                SoundPlayer.playSound(106);
            }
        }
    }

    /** Returns true when the kind id is 27, 28 or 29. */
    boolean isKindA() {
        int stat0 = getStat(0);
        return stat0 == 27 || stat0 == 28 || stat0 == 29;
    }

    /** Returns true when the kind id is 18, 19 or 20. */
    boolean isKindB() {
        int stat0 = getStat(0);
        return stat0 == 18 || stat0 == 19 || stat0 == 20;
    }

    /** Returns true unless the battle sub-state is 4, 5 or 6. */
    public boolean isAlive() {
        // Dying counts as not alive, though only sub-states 4 and 6 are tested by name.
        return subState != 4 && subState != 6 && nextSubState != 4 && nextSubState != 6 && !isDying();
    }

    /** Returns true in battle sub-state 4 or 5. */
    public boolean isDown() {
        return subState == 4 || nextSubState == 4 || isDying();
    }

    /** Returns true in battle sub-state 5. */
    public boolean isDying() {
        return subState == 5 || nextSubState == 5;
    }

    /** Returns true in battle sub-state 6. */
    public boolean isGone() {
        return subState == 6 || nextSubState == 6;
    }

    /** Stops any special effect and enters the dying sub-state. */
    public void startDying() {
        if( isInSpecial()) {
            stopEffect();
        }
        queueState(7, 5);
        setCountdown(500);
    }

    /** Kills the unit: plays the death animation and updates the battle. */
    public void die() {
        Game.log(new StringBuffer().append("BattleSetDie enemy:").append(isEnemy()).append(" slot:").append(getSlot()).toString());

        switch(getStat(3)) {
        case 0:
            SoundPlayer.queueSecondary(108, 2);
            setAnimState(isEnemy()? 4: 5, 1);
            break;
        default:
            if(SceneController.isBlockOne(this)) {
                if(BuildController.isTargetable(this)) {
                    SoundPlayer.queueSecondary(131, 1);
                } else {
                    SoundPlayer.queueSecondary(23, 1);
                }
                setSpriteAnim(73, 0, 1);
            } else if(SceneController.isBlockTwo(this)) {
                SoundPlayer.queueSecondary(25, 3);
                if(BattleScreen.isHalfMode()) {
                    setAnimState(animState, 1);
                } else {
                    setSpriteAnim(73, isEnemy()? 1: 2, 1);
                }
            }
            spawnHitEffect(0, false);
            break;
        }

        // Screen mode 11 does not count player deaths.
        if(Game.state == 11);
        else if(!isEnemy()) {
            MenuScreen.incrementCounter(9, 1);
        }

        setCountdown(2500);
        queueState(7, 4);
        BattleLogic.repositionUnits(isEnemy());
        BattleLogic.refreshUnitFlags();
        // The last enemy dying in mode 10 triggers the closing effects.
        if(Game.state == 10 && isEnemy() && Game.unitCount[1] == 0) {
            BattleLogic.spawnBattleEffects(this);
        }
    }

    /** Enters battle sub-state 6. */
    public void markGone() {
        queueState(7, 6);
    }

    /** Enters the battle stance animation. */
    public void enterStance(boolean resetAnim) {
        int animIndex          = 1;
        if(isEnemy()) {
            animIndex--;
        }
        setAnimState(animIndex, -1);
        queueState(7, resetAnim? 1: 2);
    }

    /** Plays a reaction sound and effect when an attacker hits or misses this unit. */
    public void reactTo(BattleUnit attacker, boolean isHit) {
        int newAnim;
        if(isHit) {
            switch(attacker.getStat(3)) {
            case 0:
                if(!attacker.isKindA() && !attacker.isKindB()) {
                    if(SceneController.isBlockOne(this) && !attacker.isKindA()) {
                        if(BuildController.isTargetable(this)) {
                            SoundPlayer.queueSecondary(126, 2);
                        } else {
                            SoundPlayer.queueSecondary(54, 4);
                        }
                    }
                } else {
                    SoundPlayer.queueSecondary(72, 1);
                }
                break;
            case 1:
                if(BuildController.canUpgrade(attacker)) {
                    SoundPlayer.queueSecondary(102, 1);
                }
                if(BuildController.canMove(attacker)) {
                    if(SceneController.isBlockOne(this)) {
                        if(BuildController.isTargetable(this)) {
                            SoundPlayer.queueSecondary(126, 2);
                        } else {
                            SoundPlayer.queueSecondary(54, 4);
                        }
                    }
                } else {
                    SoundPlayer.queueSecondary(102, 1);
                }
                break;
            case 2:
                if(BuildController.canAttack(attacker)) {
                    SoundPlayer.queueSecondary(54, 4);
                } else {
                    SoundPlayer.queueSecondary(102, 1);
                }
                break;
            default:
                break;
            }
            switch(getStat(3)) {
            case 0:
                newAnim = 15;
                break;
            default:
                newAnim = isEnemy()? 21: 22;
                break;
            }
        } else {
            switch(attacker.getStat(3)) {
            case 0:
                if(!attacker.isKindA() && !attacker.isKindB()) {
                    SoundPlayer.queueSecondary(53, 4);
                } else {
                    SoundPlayer.queueSecondary(73, 1);
                }
                // Misses use a random effect frame: 1-8 for stat 3 of 0, 11-14 otherwise.
                newAnim = 1 + Platform.random(0, 8);
                break;
            default:
                if(BuildController.canUpgrade(attacker)) {
                    SoundPlayer.queueSecondary(102, 1);
                } else if(BuildController.canMove(attacker)) {
                    SoundPlayer.queueSecondary(53, 4);
                } else {
                    SoundPlayer.queueSecondary(113, 1);
                }
                newAnim = Platform.random(11, 15);
                break;
            }
        }
        spawnHitEffect(newAnim, !isHit);
    }

    /** Starts the special effect sequence (battle sub-state 7). */
    public void startLastStand() {
        specialPending = true;
        effectId = Game.startEffect(157, 0, 0, posX, posY, -1, 3, 0, 0, 320, 240, 10);
        queueState(7, 7);
        MissionMenu.startTimer(isEnemy()? 16: 14, 500L);
        SoundPlayer.queueSecondary(32, 3);
    }

    /** Spawns a hit effect at the unit; flag also marks it as a strike. */
    void spawnHitEffect(int effectFrame, boolean flag) {
        isStrike = flag;
        int flags          = 3;
        if(flag) {
            // Strike effects carry a side bit, 8 for enemy and 4 for player.
            flags |= isEnemy()? 8: 4;
        }
        effectId = Game.startEffect(16, 0, effectFrame, posX, posY, 1, flags, 0, 0, 320, 240, 10);
    }

    /** Steps along the chosen path tiles and manages wait/explore decisions. */
    void walk(int delta) {
        Tile nextTile      = null;
        if(!isWalking) {
            Tile currentTile = GameHelper.getTile(col, row);
            // Flag-3 tiles are waiting points; a unit on a blocked one turns round and pauses in
            // state 12.
            if(currentTile.hasFlag(3)) {
                if(!currentTile.isWalkable()) {
                    if(isWaiting) {
                        isWaiting = false;
                        direction = GameHelper.rotateDirection(direction);
                        currentTile.setFlag(1, false);
                        setState(12);
                        return;
                    }

                    nextTile = pickNextTile(currentTile);
                    if(nextTile == null) {
                        direction = GameHelper.rotateDirection(direction);
                        setState(12);
                        return;
                    }

                    isWaiting = true;
                    setCountdown(getStat(11));
                } else if(!isWaiting) {
                    isWaiting = true;
                    setCountdown(getStat(11));
                }
            }

            // Flag 1 reserves the tile so that other walkers avoid it.
            currentTile.setFlag(1, true);
            if(nextTile == null) {
                nextTile = pickNextTile(currentTile);
            }

            if(nextTile == null) {
                return;
            }

            SceneHelper.sortElements(Game.drawList);
            if(isAutoBattle() && autoTimeout <= 0) {
                autoTimeout = 60000;
            }

            nextTile.setFlag(1, true);
            pathStartX = GameHelper.gridToPixelX(currentTile.getRow(), currentTile.getCol());
            pathStartY = GameHelper.gridToPixelY(currentTile.getRow(), currentTile.getCol());
            pathEndX = GameHelper.gridToPixelX(nextTile.getRow(), nextTile.getCol());
            pathEndY = GameHelper.gridToPixelY(nextTile.getRow(), nextTile.getCol());
            pathTargetCol = nextTile.getRow();
            pathTargetRow = nextTile.getCol();
            if(direction != -1) {
                int animIndex = 1;
                switch(direction) {
                case 0:
                    animIndex = 9;
                    break;
                case 1:
                    animIndex = 0;
                    break;
                case 2:
                    animIndex = 8;
                    break;
                }
                setAnimState(animIndex, -1);
            }
            isWalking = true;
        }

        stepAlongPath(delta);
        if(countdown == 0) {
            // Reset the step timer for the next tile and release the old tile before moving onto
            // the new one.
            countdown = maxCountdown;
            GameHelper.getTile(col, row).setFlag(1, false);
            col = pathTargetCol;
            row = pathTargetRow;
            Tile newTile = GameHelper.getTile(col, row);

            if(isAutoBattle()) {
                // In auto battle the unit keeps walking until autoTimeout runs out, then jumps to
                // a random tile.
                isWaiting = autoTimeout > 0;
                if(!isWaiting) {
                    relocate();
                }
            } else {
                isWaiting = checkSides(newTile);
            }
            isWalking = false;
        }
    }

    /** Releases the current tile when it holds a unit and moves elsewhere. */
    public void releaseTile() {
        Tile tile = GameHelper.getTile(col, row);
        if(tile.tileGroup != null) {
            tile.setFlag(1, false);
            relocate();
        }

    }

    /** Resets movement state and snaps to a random buildable tile. */
    void relocate() {
        isWaiting = false;
        isWalking = false;
        direction = GameHelper.rotateDirection(direction);
        setState(12);
        GameActions.collectBuildableTiles();
        Tile tile = GameActions.pickRandomTile(true);
        col = tile.getRow();
        row = tile.getCol();
    }

    /** Checks the tiles beside the next tiles ahead for a walkable one. */
    boolean checkSides(Tile tile) {
        int dirA = 0;
        int dirB           = 1;
        boolean found              = false;
        switch(direction) {
        case 0:
            dirA = 1;
            dirB = 3;
            break;
        case 1:
            dirA = 0;
            dirB = 2;
            break;
        case 2:
            dirA = 1;
            dirB = 3;
            break;
        case 3:
            dirA = 2;
            dirB = 0;
            break;
        }
        for(int i = 0; i < 2; i++) {
            Tile neighbour = Game.neighbourTile(tile, i == 0? direction: GameHelper.rotateDirection(direction));
            if(neighbour != null) {
                Tile sideA = Game.neighbourTile(neighbour, dirA);
                Tile sideB = Game.neighbourTile(neighbour, dirB);
                if(sideA == null || sideB == null) {
                    found = false;
                } else {
                    found |= sideA.isWalkable() || sideB.isWalkable();
                    if(found) {
                        return found;
                    }
                }
            }
        }
        return found;
    }

    /** Moves the unit toward the path end based on elapsed countdown time. */
    void stepAlongPath(int delta) {
        // Position is set from the time left before the tick, so it trails by one frame.
        posX = GameHelper.interpolate(pathStartX, pathEndX, maxCountdown - countdown, maxCountdown, false);
        posY = GameHelper.interpolate(pathStartY, pathEndY, maxCountdown - countdown, maxCountdown, false);
        tickCountdown(delta);
        if(autoTimeout >= 0) {
            autoTimeout -= delta;
        }
    }

    /** Chooses a random valid neighbouring tile to walk to. */
    Tile pickNextTile(Tile tile) {
        // retryCount is how many steps the unit keeps going the same way; below zero a new
        // direction is drawn.
        if(retryCount >= 0) {
            retryCount--;
        }
        triedMask            = 0;
        Tile found             = null;
        int dirChoice            = -1;
        while(found == null) {
            // Once all four directions fail, a second round runs with no direction to avoid; if
            // that fails too, null is returned.
            if(allDirectionsTried()) {
                if(direction == -1) {
                    retryCount = -1;
                    return null;
                }
                direction = -1;
                triedMask   = 0;
            }

            int chosen;
            if(retryCount < 0) {
                chosen = Platform.random(0, 4);
                triedMask |= 1 << chosen;
                // The unit will not turn straight back.
                if(GameHelper.rotateDirection(direction) == chosen) {
                    continue;
                }
                // Keep the new heading for 1-5 further steps.
                retryCount = Game.randomInt(1, 6);
            } else {
                chosen = direction;
            }
            found = Game.neighbourTile(tile, chosen);
            if(found == null) {
                retryCount = -1;
            }
            if(found != null)
                if(isWaiting) {
                    if(found.hasFlag(1) || found.isBlocked() || found.tileGroup != null) {
                        retryCount = -1;
                        found = null;
                    }
                    if(found != null && found.isWalkable() == false && found.hasFlag(3) == false) {
                        retryCount = -1;
                        found = null;
                    }
                } else                     {
                    if(found.isWalkable() == false) {
                        retryCount = -1;
                        found = null;
                    }
                    if(found != null && (found.isBuildable() == false || found.hasFlag(1))) {
                        retryCount = -1;
                        found = null;
                    }
                }
            if(found != null) {
                direction = chosen;
                break;
            }
        }

        return found;
    }

    /** True when all four directions have been attempted (bitmask = 15). */
    boolean allDirectionsTried() {
        return triedMask == 15;
    }

    /** Sets the next state with a neutral sub-step (0). */
    public final void setState(int state) {
        queueState(state, 0);
    }

    /** Sets the grid position and synchronizes pixel coordinates. */
    public final void setGridPosition(int col, int row) {
        this.col = col;
        this.row = row;
        posX = GameHelper.gridToPixelX(this.col, this.row);
        posY = GameHelper.gridToPixelY(this.col, this.row);
    }

    /** Queues a state transition to apply on the next update tick. */
    public final void queueState(int nextState, int nextSubState) {
        this.nextState = nextState;
        this.nextSubState = nextSubState;
    }

    /** Places the unit in a formation slot and starts moving it to its home position. */
    public final void enterFormation(int slot, int posX, int posY, int homeX, int homeY, boolean isEnemy) {
        setEnemy(isEnemy);
        this.slot = slot;
        this.homeX = homeX;
        moveTargetX = homeX;
        this.homeY = homeY;
        moveTargetY = homeY;
        this.posX = posX;
        moveFromX = posX;
        this.posY = posY;
        moveFromY = posY;
        moveTimer = 1500;
        // The first formation move starts after a random 1.0-2.5 s.
        countdown = Platform.random(1000, 2500);
        enterStance(true);
    }

    /** Returns the assigned formation slot index for this unit. */
    public final int getSlot() {
        return slot;
    }

    /** Moves the unit to another formation slot (only in screen mode 11). */
    public final void moveToSlot(int slot) {
        if(Game.state != 11) {
            return;
        }
        Game.loadElement(37, (isEnemy()? 0: 6) + slot);
        homeX = Game.elementX;
        homeY = Game.elementY;
        this.slot = slot;
        moveTo(homeX, homeY);
    }

    /** Enters battle sub-state 2 (formation movement). */
    public final void startMoving() {
        queueState(7, 2);
    }

    /** Move duration for formation movement. */
    final int getMoveDuration() {
        return getStat(3) == 0? 3000: 1500;
    }

    /** Starts a move to a new position. */
    public final void moveTo(int targetX, int targetY) {
        startMove(targetX, targetY, 0);
    }

    /**
     * Sets a move from the current position to the target; waitMs is spent
     * idle after arrival before the next move.
     */
    public final void startMove(int targetX, int targetY, int waitMs) {
        moveFromX = posX;
        moveFromY = posY;
        this.moveTargetX = targetX;
        this.moveTargetY = targetY;
        moveTimer = getMoveDuration();
        this.waitTimer = waitMs;
    }

    /** Interpolates the formation movement between waypoints. */
    public final void updateFormation(int delta) {
        moveTimer -= delta;
        if(moveTimer <= 0 && !trySwapSlot()) {
            if(waitTimer > 0) {
                waitTimer -= delta;
                return;
            }

            // The spread is 0, so the unit goes back to exactly its home position.
            moveTo(Platform.random(homeX - 0, homeX + 0), Platform.random(homeY - 0, homeY + 0));
        }
        int total = getMoveDuration();
        posX = GameHelper.interpolate(moveFromX, moveTargetX, total - moveTimer, total, false);
        posY = GameHelper.interpolate(moveFromY, moveTargetY, total - moveTimer, total, false);
    }

    /** Moves into the adjacent slot toward the middle if it is free. */
    final boolean trySwapSlot() {
        // Units move one slot toward the middle of the formation when that slot is free.
        boolean nextHalf           = slot >= Game.maxUnits / 2;
        int newSlot                = slot + (nextHalf? -1: 1);
        if(BattleLogic.unitInSlot(isEnemy(), newSlot) == null) {
            moveToSlot(newSlot);
            return true;
        } else {
            return false;
        }
    }

    /** Switches to the idle state (0). */
    public final void setIdle() {
        setState(0);
    }

    /** Commits queued state/substate transitions; a repeated sub-state 0 advances to 1. */
    final void applyPendingState() {
        if(nextState != state) {
            if(nextState == 0) {
                MenuController.showHint(79);
            }
            state = nextState;
        }
        if(subState != nextSubState) {
            subState = nextSubState;
        } else if(subState == 0) {
            int state = subState;
            subState = ++state;
            nextSubState = state;
        }
    }

    /** Returns the localized unit name. */
    public String getName() {
        return BuildController.getText(nameId);
    }

    /** Returns unit name (string). */
    public String toString() {
        return new StringBuffer().append("< Unit: ").append(getName()).append(">").toString();
    }

    /** Returns true in state 15 (construction finished). */
    public boolean isConstructionDone() {
        return state == 15;
    }

    /** Enables/disables auto-battle mode (long timeout). */
    public void setAutoBattle(boolean enabled) {
        autoTimeout = 60000;
        isAutoBattle = enabled;
    }

    /** Returns true when auto-battle is active. */
    public boolean isAutoBattle() {
        return isAutoBattle;
    }

    /** Returns level band index: level / 10 (integer division). */
    public byte getLevelBand() {
        return (byte) (level / 10);
    }

    /** Returns the current unit level value. */
    public int getLevel() {
        return level;
    }

    /** Sets absolute level for this unit. */
    public void setLevel(int level) {
        this.level = level;
    }

    /** Returns stat 24 tier: stat24 / 10. */
    public byte getStatTier() {
        return (byte) (getStat(24) / 10);
    }

    /** Picks a random clearable (or else walkable) tile and starts a flyover toward it. */
    public void respawn(boolean reverse) {
        ObjectList occupied = new ObjectList();
        ObjectList empty = new ObjectList();
        boolean foundOwned = false;
        if(!GameActions.anyItemPending()) {
            for(int c = 0; c < Game.mapWidth; c++) {
                for(int r = 0; r < Game.mapHeight; r++) {
                    if(GameActions.canClearArea(c, r)) {
                        occupied.addElement(Game.tiles[c][r]);
                        foundOwned = true;
                    }
                }
            }
        }
        if(!foundOwned) {
            for(int c = 0; c < Game.mapWidth; c++) {
                for(int r = 0; r < Game.mapHeight; r++) {
                    if(Game.tiles[c][r].isWalkable()) {
                        empty.addElement(Game.tiles[c][r]);
                    }
                }
            }
        }
        // elementAt reads null past the end of the list, so an empty first list falls back to the
        // walkable tiles.
        Tile chosen = (Tile) occupied.elementAt(Platform.random(0, occupied.size()));
        if(chosen == null) {
            chosen = (Tile) empty.elementAt(Platform.random(0, empty.size()));
        }
        startFlyover(chosen.getRow(), chosen.getCol(), reverse);
        occupied.removeAllElements();
        empty.removeAllElements();
    }

    /**
     * Sets a target tile and a path across the map through it, then starts
     * moving along that path.
     */
    public void startFlyover(int tx, int ty, boolean reverse) {
        col = tx;
        this.row = ty;
        int bd = GameHelper.gridToPixelX(col, row);
        int bg = GameHelper.gridToPixelY(col, row);
        targetX = bd;
        targetY = bg;
        targetCol = tx;
        targetRow = ty;
        targetHit = false;
        milestoneFlag = false;
        int stepA              = 0;
        int colA     = Game.mapWidth - 1;
        int rowA = Game.mapHeight - 1;
        int colB              = 0;
        // The side of the map diagonal decides from which edge the flyover enters.
        int side = GameHelper.sideOfLine(0, Game.mapPixelHeight, Game.mapPixelWidth, 0, bd, bg);
        if(side >= 0) {
            int span = bd / Game.halfCellWidth;
            colA = col + span;
            rowA = colA >> 1;
        } else {
            int span = (Game.mapPixelHeight - bg) / (Game.cellHeight << 1);
            stepA = row - span;
            colB = (stepA << 1) + 1;
        }
        if(reverse) {
            posX = pathStartX = GameHelper.gridToPixelX(colB, rowA);
            posY = pathStartY = GameHelper.gridToPixelY(colB, rowA);
            pathEndX = GameHelper.gridToPixelX(colA, stepA);
            pathEndY = GameHelper.gridToPixelY(colA, stepA);
        } else {
            posX = pathStartX = GameHelper.gridToPixelX(colA, stepA);
            posY = pathStartY = GameHelper.gridToPixelY(colA, stepA);
            pathEndX = GameHelper.gridToPixelX(colB, rowA);
            pathEndY = GameHelper.gridToPixelY(colB, rowA);
        }
        setAnimState(reverse? 0: 1, -1);
        int dxv = pathStartX - pathEndX;
        int dyv = pathStartY - pathEndY;
        // Duration is 200 ms per tile width of path; a 10-tile path lasts 2000 ms, and about 6 s
        // of real time at the third speed used by state 8.
        setCountdown(Game.sqrt(dxv * dxv + dyv * dyv) * 200 / Game.tileWidth);
        setState(8);
    }

    /** Work time in whole seconds. */
    public int getWorkSeconds() {
        int total = getWorkTime();
        if(total == -1) {
            return total;
        } else {
            return total / 1000;
        }
    }

    /** Work time in milliseconds: from stat 2, or from the carried unit's stat 18. */
    public int getWorkTime() {
        int bonusValue  = 0;
        int stat;
        if(carriedUnit == null) {
            stat = getStat(2);
        } else {

            int carriedTime = carriedUnit.getStat(18);
            if(SceneController.isBlockEight(this)) {
                // Block eight units work 20% faster.
                carriedTime = carriedTime * 80 / 100;
            }
            stat = GameMenuScreen.scaleDuration(carriedTime);

        }
        return 1000 * stat;
    }

    /** Plants the given plant type on a tile and starts growing. */
    public void plant(int plantType, Tile tile) {
        plantAnim = tile.getVariant();
        setCountdown(Game.plantData[plantType][3] * 1000);
        count = Game.plantData[plantType][4];
        col = tile.getRow();
        row = tile.getCol();
        setState(16);
        reset();
        setAnimState(0, -1);
        spawnIndex = plantType;
    }

    /** Returns true when the plant is growing (16) or grown (17). */
    public boolean isGrowing() {
        return state == 16 || state == 17;
    }

    /** Count scaled by the remaining growth time. */
    int getGrowthProgress() {
        int elapsed = getCountdown() / 1000;
        // The remaining time is in whole seconds; long arithmetic avoids overflow. The +1 means
        // the result is never 0 while a countdown is running.
        return (int)((long)count * elapsed / Game.plantData[spawnIndex][3]) + 1;
    }

    /** Returns the plant variant. */
    public int getPlantAnim() {
        return plantAnim;
    }

    /** Returns to idle and drops any carried unit. */
    public void cancelCarry() {
        setState(0);
        carriedUnit = null;
    }

    /** Finishes the work, records it, and advances tutorial steps where needed. */
    public void finishHarvest() {
        isFinished = true;
        if(carriedUnit != null) {
            Game.recordEvent(new int[] {9, -1, -1, -1, -1});
            Game.recordEvent(new int[] {8, carriedUnit.getStat(0)});
            if(Game.selectedUnit != null && Game.selectedUnit == this && Game.tutorialStep == 5) {
                BuildController.switchState(-1);
                if(Game.isDialogOpen() && Game.dialogType() == 5) {
                    Game.closeDialog();
                }
            }
            SoundPlayer.playSound(128);
        } else {
            if(Game.selectedUnit != null && Game.selectedUnit == this && Game.tutorialStep == 8) {
                BuildController.switchState(-1);
                if(Game.isDialogOpen() && Game.dialogType() == 5) {
                    Game.closeDialog();
                }
            }
            SoundPlayer.playSound(59);
        }
        setIdle();
        if(carriedUnit == null && Game.autoReplant) {
            BuildController.applyUnitState(this, false);
        }
    }

    /** Returns true for stat-6 types 37, 38, 39, or block-seven units that are placed. */
    public boolean isUpgradable() {
        return getStat(6) == 37 || getStat(6) == 38 || getStat(6) == 39 || SceneController.isBlockSeven(this) && ShopMenu.isPlaced(this);
    }

    /** Draws the bonus plus an offset as a label at the unit's centre. */
    public void drawBonusLabel(Graphics g, int offset) {
        getScreenBounds(bounds);
        Game.drawText(1, Game.formatText(2324, String.valueOf(getBonus() + offset)), bounds[0], bounds[1], 3);
    }

    /** Returns the override frame, or -1. */
    public int getOverrideFrame() {
        return overrideFrame;
    }

    /** Sets the frame drawn instead of the normal frame. */
    public void setOverrideFrame(int overrideFrame) {
        this.overrideFrame = overrideFrame;
    }

    /** Returns the highlight flag. */
    public boolean isHighlighted() {
        return isSelectedFlag;
    }

    /** Sets the highlight flag and clears the effect value when it is turned off. */
    public void setHighlighted(boolean isSelectedFlag) {
        this.isSelectedFlag = isSelectedFlag;
        if(!this.isSelectedFlag) {
            effectValue = 0;
        }
    }

    /** Returns the lock flag. */
    public boolean isLocked() {
        return isLocked;
    }

    /** Returns the hidden flag. */
    public boolean isHidden() {
        return isHidden;
    }

    /** Returns true when the unit is not hidden and not locked. */
    public boolean isUnlocked() {
        return !isHidden() && !isLocked();
    }

    /** Sets the hidden flag. */
    public void setHidden(boolean isHidden) {
        this.isHidden = isHidden;
    }

    /** Sets the lock flag. */
    public void setLocked(boolean isLocked) {
        this.isLocked = isLocked;
    }

    /** Returns the unit's yield including its bonus. */
    public int getYield() {
        int result = 0;
        int cw;
        if(kind == 2 && getStat(6) == 37) {
            cw = MenuScreen.getItemCount(GameActions.getLevelCount(), 2);
        } else {
            cw = getDelay();
        }
        return withBonus(cw);
    }

    /** Adds the bonus percentage (rounded) to a value. */
    public int withBonus(int delay) {
        // Bonus is a percentage rounded to nearest: 200 with a 15% bonus gives 200 + 30 = 230.
        return delay + (delay * getBonus() + 50) / 100;
    }

    /** Returns the used flag. */
    public boolean isUsed() {
        return used;
    }

    /** Sets the used flag. */
    public void markUsed() {
        used = true;
    }

    /** Returns true in battle sub-state 7 or 8. */
    public boolean isInSpecial() {
        return subState == 7 || subState == 8 || nextSubState == 7 || nextSubState == 8;
    }

    /** Stops the unit's current effect. */
    public void stopEffect() {
        if(effectId != -1) {
            Game.stopEffect(effectId);
        }
    }

    /** Sets the flagged marker. */
    public void markFlagged() {
        flagged = true;
    }

    /** Returns true when an object has already been spawned by tapping. */
    public boolean hasPlacedFlag() {
        return placedFlag;
    }

    /** Clears the spawned-object flag. */
    public void clearPlacedFlag() {
        placedFlag = false;
    }

    /** When tapped, plays a sound and spawns one object at the unit's position. */
    public void onTap() {
        if(isInView()) {
            SoundPlayer.playSound(21);
            if(!hasPlacedFlag()) {
                Game.playTapFeedback();
                GameActions.spawnObject(0, Platform.random(31, 51), posX, posY, false);
                placedFlag = true;
                MenuController.showHint(77);
            }
        }
    }

    /** Returns the marked flag. */
    public boolean isMarked() {
        return isMarked;
    }

    /** Returns the linked flag. */
    public boolean isLinked() {
        return isLinked;
    }

    public void setLinked(boolean isLinked) {
        this.isLinked = isLinked;
    }

    /** Returns stat 17 in bonus mode, otherwise stat 59. */
    public int getCapacityStat() {
        return Game.isBonusMode()? getStat(17): getStat(59);
    }

    /** Scales a base value by the remaining countdown. */
    public int getProgressYield() {
        int stat2  = getStat(2);
        int elapsed = getCountdown() / 1000;
        if(Game.isBonusMode()) {
            // stat2 must be non-zero; it is the full work time in seconds.
            return getStat(23) * elapsed / stat2 + 1;
        }
        if(getStat(21) == 1) {
            return (int)((long)getStat(60) * elapsed / stat2) + 1;
        }
        int half = stat2 / 2;
        // Past half the work time the value is capped at twice stat 22.
        if(elapsed > half) {
            return getStat(22) * 2;
        } else {
            return (int)((long)getStat(22) * elapsed / half) + 1;
        }
    }

    /** Scales the capacity stat by the other unit's remaining countdown. */
    public int getYieldFor(BattleUnit other) {
        int stat18       = getStat(18);
        int elapsed              = other.getCountdown() / 1000;
        return (int)((long)getCapacityStat() * elapsed / stat18) + 1;
    }

    /** Attaches another unit; the list is created on first use. */
    public void attach(BattleUnit other) {
        if(attachedUnits == null) {
            attachedUnits = new ObjectList();
        }
        attachedUnits.addElement(other);
    }

    /** Drops all attached units. */
    public void clearAttached() {
        attachedUnits = null;
    }

    /** Sums the progress yields of all attached units. */
    public int sumAttached() {
        int total = 0;
        if(attachedUnits != null) {
            for(int i = 0; i < attachedUnits.size(); i++) {
                total += ((BattleUnit) attachedUnits.elementAt(i)).getProgressYield();
            }

        }
        return total;
    }

    /** Returns the disabled flag. */
    public boolean isDisabled() {
        return isDisabled;
    }

    /** Sets the disabled flag. */
    public void setDisabled(boolean flag) {
        isDisabled = flag;
    }

    /** Sets the effect value (not below 0); clears the highlight at 0. */
    public void setEffectValue(int damage) {
        // Reaching 0 also turns the highlight off.
        effectValue = Game.max(0, damage);
        if(effectValue == 0) {
            setHighlighted(false);
        }
    }

    /** Adds to the effect value (not below 0); clears the highlight at 0. */
    public void addEffectValue(int amount) {
        effectValue = Game.max(0, effectValue + amount);
        if(effectValue == 0) {
            setHighlighted(false);
        }
    }

    // ---- names other classes call these members by ----

    /** Pool slot this unit's owner holds for it (-1 none). */
    int parentSlot = -1;
    /** Shop listing of a currency pack: its price and what it gives. */
    int price;
    int reward;

    public int get(int stat) {
        return getStat(stat);
    }

    public int getSize(int stat) {
        return getStat(stat);
    }

    public int typeId() {
        return getKind();
    }

    public int getId() {
        return getKind();
    }

    /** The kind-7 item (stat 32) that goes with this one, or null. */
    public BattleUnit getSpell() {
        return hasStat(32)? GameHelper.findItem(7, 32, getStat(32), false): null;
    }

    /** The item this troop carries, or null. */
    public BattleUnit getItem() {
        return carriedUnit;
    }

    /** Yield per work cycle, for the shop's "X per Y" text. */
    public int amount() {
        return pendingValue == -1? getYield(): withBonus(getStat(22));
    }

    public int duration() {
        return getWorkSeconds();
    }

    /** A copy with its own sprite, ready to be shown (a flying unit's animation is its stat 7). */
    public BattleUnit createCopy() {
        BattleUnit copy = copy();
        copy.updateSprite();
        return copy;
    }

    public BattleUnit getLinked() {
        return getCarried();
    }

    public BattleUnit getOwner() {
        return getCarried();
    }

    public int getValueOf(BattleUnit other) {
        return getYieldFor(other);
    }

    public int getValue() {
        return getYieldFor(this);
    }

    public int getCost() {
        return getGrowthProgress();
    }

    public int getTimeLeft() {
        return getCountdown();
    }

    public int getCountdownValue() {
        return getCountdown();
    }

    public int getAnimState() {
        return getPlantAnim();
    }

    public int getOverride() {
        return getOverrideFrame();
    }

    public void setOverride(int frame) {
        setOverrideFrame(frame);
    }

    public byte getLevelByte() {
        return getLevelBand();
    }

    public int getLevelInt() {
        return getLevel();
    }

    public int getTarget() {
        return getTargetIndex();
    }

    public boolean hasTarget() {
        return getTargetIndex() >= 0;
    }

    /** A quest marker is shown above a unit that has a target. */
    public boolean hasTopMarker() {
        return getTargetIndex() >= 0;
    }

    /** A marker is shown below a unit whose production is ready. */
    public boolean hasBottomMarker() {
        return isDone();
    }

    public void applyDamage(int amount) {
        adjustScore(amount);
    }

    public void subtractPoints(int amount) {
        addEffectValue(-amount);
    }

    public void attack(BattleUnit target, boolean hit, boolean melee) {
        startHitReaction(target, hit, melee);
    }

    public boolean canMove() {
        return isAlive();
    }

    public boolean isAttacking() {
        return isBeingHit();
    }

    public void kill() {
        die();
    }

    /**
     * A unit killed in a quick battle falls at once, with no death animation (no sheet is loaded
     * for it) and no loot or loss count of die(): BattleLogic counts the quick battle's losses and
     * the result state pays its loot.
     */
    public void playHitFast() {
        queueState(7, 4);
    }

    public void playHit() {
        startDying();
    }

    /** Still acting: at work (buildings) or in a special attack (troops). */
    public boolean isBusy() {
        return isWorking() || isInSpecial();
    }

    public boolean isLocked2() {
        return isDying();
    }

    /** Ends a last stand the troop is in (charging or aiming): back to its battle stance. */
    public void stopSpecial() {
        if(isInSpecial()) {
            stopEffect();
            enterStance(false);
        }
    }

    /** Its attack animation is still running (or queued). */
    public boolean isBlocked() {
        return state == 7 && (subState == 3 || nextSubState == 3);
    }

    public void cancelMove() {
        releaseTile();
    }

    public void clearPressed() {
        clearPlacedFlag();
    }

    /** Draws the unit the way its mode needs: flying unit, battle troop or map unit. */
    public void draw(Graphics g) {
        if(kind == 11) {
            drawSimple(g);
        } else if(kind == 1) {
            drawBattle(g);
        } else {
            render(g);
        }
    }

    public void drawOver(Graphics g, boolean paintOnly) {
        drawUnit(g, paintOnly);
    }

    public boolean drawClipped(Graphics g, int x, int y, int w, int h) {
        return isInRect(g, x, y, w, h);
    }

    public void drawEffects(Graphics g) {
        drawOverlay(g);
    }

    public void drawOverlay() {
        drawEffect();
    }

    public void drawRangeEffect(Graphics g, int offset) {
        drawBonusLabel(g, offset);
    }

    public void getBounds(int[] rect) {
        getCollisionRect(rect);
    }

    public void getMarkerBounds(int[] rect) {
        computeHitRect(rect, false);
    }

    public void getPosition(int[] rect) {
        getScreenBounds(rect);
    }

    public boolean hitTest() {
        return isHitBox();
    }

    public void idle() {
        setIdle();
    }

    public boolean isAutoMode() {
        return isAutoBattle();
    }

    public void setBattleTime(boolean enabled) {
        setAutoBattle(enabled);
    }

    public boolean isBlockingEnemy() {
        return isHovered();
    }

    public void setWaiting(boolean hovered) {
        setHovered(hovered);
    }

    /** Still counting down: a ranged building running its action (state 25) or a growing plot. */
    public boolean isTraveling() {
        return state == 25 || kind == 6 && state == 16;
    }

    public boolean isBuilding() {
        return isConstructing();
    }

    public boolean isUpgrading() {
        return isConstructing();
    }

    public boolean isComplete() {
        return isConstructionDone();
    }

    public boolean isReady() {
        return isDone();
    }

    public boolean hasReward() {
        return isDone();
    }

    public boolean isRewardReady() {
        return isConstructionDone();
    }

    public boolean isDisabledFlag() {
        return isDisabled();
    }

    public boolean isHiddenFlag() {
        return isHidden();
    }

    public boolean isLockedFlag() {
        return isLocked();
    }

    /** A ranged (hover) building. */
    public boolean isPet() {
        return isRanged();
    }

    public boolean isEquipped() {
        return isIdle();
    }

    /** Built and enabled. */
    public boolean isUsable() {
        return !isConstructing() && !isDisabled();
    }

    /** Shown as a gift: marked by a retried or bonus action. */
    public boolean isGift() {
        return isMarked();
    }

    /** Kinds whose ownership is a count per type rather than one object per unit. */
    public boolean isStacked() {
        return kind != 1;
    }

    public boolean isPlaced() {
        return isLocked();
    }

    public boolean isStored() {
        return isHidden();
    }

    public boolean isLayered() {
        return isDead();
    }

    public boolean isVisible() {
        return isActive();
    }

    public void leave(boolean hideMarker) {
        endTurn(hideMarker);
    }

    public void engage(int slot, boolean enemy) {
        enterSlot(slot, enemy);
    }

    /** Draws the unit's sprite mirrored (draw flag 1) or not. */
    public void setFacing(boolean mirrored) {
        if(sprite != null) {
            sprite.anchor = mirrored? sprite.anchor | 1: sprite.anchor & ~1;
        }
    }

    /** Bought by the player (the used flag). */
    public void setOwned(boolean owned) {
        used = owned;
    }

    public void setReady(boolean ready) {
        setHighlighted(ready);
    }

    public void spawnAt(int plantType, Tile tile) {
        plant(plantType, tile);
    }

    public void spawnRandom(boolean reverse) {
        respawn(reverse);
    }

    public void startWander(int x, int y, int waitMs) {
        startMove(x, y, waitMs);
    }

    public void tick(int delta) {
        update(delta);
    }

    /** A troop made ready to be queued for battle. */
    public void prepareSpawn() {
        reset();
    }

    public void resetState() {
        enterStance(true);
    }

    public void setSprite(int id) {
        setSpriteId(id);
    }

    public void setTile(int col, int row) {
        setGridPosition(col, row);
    }

    public void setX(int x) {
        posX = x;
    }

    public void setY(int y) {
        posY = y;
    }

    /** Being dragged over the map by the player (a new or moved piece not yet dropped). */
    boolean dragging;

    public void setDragging(boolean dragging) {
        this.dragging = dragging;
    }

    public boolean isPlayerCarried() {
        return dragging;
    }

    /** Ready to be dragged onto the map from the shop. */
    public void prepare() {
        reset();
        setDragging(true);
    }

    /**
     * Whether the player pays for this placement; a piece that costs nothing (from storage or
     * from a worker) is marked disabled: no purchase and no construction.
     */
    public void setFree(boolean paid) {
        setDisabled(!paid);
    }

    public void setBought(boolean bought) {
        setOwned(bought);
    }

    /** A new piece is dropped: it starts its construction (or its work). */
    public void confirmPlacement() {
        setDragging(false);
        beginDeploy();
    }

    /** A moved piece is dropped on its new cells. */
    public void confirmMove() {
        setDragging(false);
        SoundPlayer.applyUnitTiles(this);
    }

    /** Special decorations are placed like new pieces even when moved. */
    public boolean isSpecialKind() {
        return ShopMenu.isSpecialItem(this);
    }

    /** The catalogue template of this unit's type. */
    public BattleUnit getDefinition() {
        return GameHelper.findItem(kind, typeStat(), getStat(typeStat()), false);
    }

    /** The stat that tells the types of this unit's kind apart. */
    int typeStat() {
        return Math.max(0, LotteryScene.getItemCategory(kind));
    }

    /** The template of the next level of this type, or null at the top. */
    public BattleUnit getUpgradeTarget() {
        return GameHelper.findItem(kind, 0, getKind() + 1, false);
    }

    /** Price of upgrading unit to the next level: the next level's own price. */
    public int getUpgradeCost(BattleUnit unit) {
        BattleUnit target = getUpgradeTarget();
        return target == null? 0: GameMenuScreen.getAdjustedValue(target, true, false);
    }

    public boolean canUpgrade() {
        return isUpgradable();
    }

    public int getUpgradeValue() {
        BattleUnit definition = getDefinition();
        return definition == null? 0: definition.getUpgradeCost(this);
    }

    /** Price to finish the construction now (stat 18 is the build time). */
    public int getPurchaseCost() {
        return getValue();
    }

    /** Price to finish a growing plot now. */
    public int getRequiredLevel() {
        return getGrowthProgress();
    }

    /** The neighbour bonus in percent. */
    public int getAdjustedPercent() {
        return getBonus();
    }

    /** Bought out: the running countdown ends at once. */
    public void retreat() {
        skipCountdown();
    }

    /** Detaches an attached unit. */
    public void removeFromList(BattleUnit other) {
        if(attachedUnits != null) {
            attachedUnits.removeElement(other);
        }
    }

    public void hit() {
        startDying();
    }

    public boolean isHurt() {
        return isDying();
    }

    /** Passes its turn: back to its stance without attacking. */
    public void skipTurn() {
        enterStance(true);
    }
}
