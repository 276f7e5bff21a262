/*
 * Keeps static helpers over the shared GameState: a 66-slot table of floating labels held in
 * parallel arrays that updateUnits moves and expires and paintSprites draws, plus the save buffer,
 * read and written through XOR-masked big-endian accessors. It also holds record-store checks and
 * a byte table of per-kind slots. loadSaveData and loadMapData fill their buffers from encrypted
 * records, and verifyRecordStore compares the stored header and version records with the running
 * version, deleting stores when the version byte differs. The rest are staggered-grid coordinate
 * conversions, tile lookups, and small geometry and ARGB pixel routines. initUnitArrays must run
 * before removeUnit, whose loop indexes the label arrays without a null check.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameHelper
{

  /**
   * Draws the title when slot 0 holds a label outside states 16 and 10, or when a redraw is
   * requested. Then it draws each active label as text at its position and, when the label has an
   * effect sprite and frame, that sprite beside it. The sprite's x is the cursor x of
   * menuScreens[0] after the label name is set, plus the magnitude of a negative frame value, plus
   * the tick count when label flag 4 is set and half of it when flag 1 is set. For example, cursor
   * 20, frame value -6, ticks 10 and flags 5 give 20 + 6 + 10 + 5 = 41 past the label x.
   */
  public static final void paintSprites(Graphics graphics)
  {
    // Clearing needsRedraw here means a redraw requested while paused or before initUnitArrays is
    // dropped rather than held for later.
    if (GameState.unitNames == null || GameState.paused)
    {
      GameState.needsRedraw = false;
      return;
    }
    if ((GameState.unitNames[0] != null && GameState.state != 16 && GameState.state != 10)
        || GameState.needsRedraw)
    {
      SceneHelper.drawTitle(graphics);
      // With keepRedraw set, the title is redrawn on every call until it is cleared.
      if (!GameState.keepRedraw)
      {
        GameState.needsRedraw = false;
      }
    }
    for (int index = 0; index < 66; index++)
    {
      // Empty slots and labels whose start delay has not yet run out are not drawn.
      if (GameState.unitNames[index] == null || GameState.unitDelay[index] > 0)
      {
        continue;
      }
      int x = GameState.unitX[index];
      int y = GameState.unitY[index];
      // A label with unitFlag set is already in view coordinates; others are converted from world
      // coordinates through toViewCoords.
      if (!GameState.unitFlag[index])
      {
        toViewCoords(x, y, GameState.tmpPoint);
        x = GameState.tmpPoint[0];
        y = GameState.tmpPoint[1];
      }
      // The value read here is passed back to setTextColor after drawing, so the label's style
      // does not carry over to other text.
      int savedColor = GameState.menuScreens[0].getItemCount();
      GameState.menuScreens[0].setTextColor(GameState.unitStyle[index]);
      SceneEngine.drawText(0, GameState.unitNames[index], x, y, GameState.labelFlags[index]);
      GameState.menuScreens[0].setTextColor(savedColor);
      if (GameState.effectSprite[index] == -1 || GameState.effectFrame[index] == -1)
      {
        continue;
      }
      GameState.menuScreens[0].setName(GameState.unitNames[index]);
      int animFrame = Clock.getTicks();
      int baseX = GameState.menuScreens[0].getCursorX();
      int spriteX = GameState.scenes[GameState.effectSprite[index]]
          .currentFrame(GameState.effectFrame[index]);
      int drawX = baseX + (spriteX < 0 ? Platform.abs(spriteX) : 0);
      if ((GameState.labelFlags[index] & 4) == 4)
      {
        drawX += animFrame;
      }
      if ((GameState.labelFlags[index] & 1) == 1)
      {
        drawX += animFrame / 2;
      }
      SceneHelper.drawElement(graphics, GameState.effectSprite[index], GameState.effectFrame[index],
          x + drawX, y, 0);
    }
  }

  /**
   * Advances the labels by one step: delayed labels count their delay down by delta without
   * moving, and others rise 2 pixels per call. Once a label is more than 50 pixels from
   * unitTargetY, it loses 8 hp per call. At zero or below, it snaps back to the target when
   * unitRespawn is set, else it is removed. For example, a label starting at its target y of 100
   * is at 48 after 26 calls, 52 away, so from then on it loses 8 hp each call.
   */
  public static final void updateUnits(int delta)
  {
    if (GameState.unitNames == null || GameState.paused)
    {
      return;
    }
    for (int i = 0; i < 66; i++)
    {
      if (GameState.unitNames[i] == null)
      {
        continue;
      }
      if (GameState.unitDelay[i] > 0)
      {
        GameState.unitDelay[i] -= delta;
        continue;
      }
      GameState.unitY[i] -= 2;
      if (Platform.abs(GameState.unitY[i] - GameState.unitTargetY[i]) > 50)
      {
        GameState.unitHp[i] -= 8;
      }
      if (GameState.unitHp[i] <= 0)
      {
        if (GameState.unitRespawn[i])
        {
          GameState.unitY[i] = GameState.unitTargetY[i];
        }
        else
        {
          // removeUnit shifts later entries down, so the entry moved into slot i is not handled
          // until the next call.
          removeUnit(i);
        }
      }
    }
  }

  /**
   * With unitNames null, paintSprites and updateUnits return at once, so clearing the arrays stops
   * the labels without any other flag.
   */
  public static final void clearUnitArrays()
  {
    GameState.unitNames = null;
    GameState.unitX = null;
    GameState.unitAux = null;
    GameState.unitY = null;
    GameState.unitTargetY = null;
    GameState.unitHp = null;
    GameState.unitRespawn = null;
    GameState.labelFlags = null;
    GameState.unitStyle = null;
    GameState.unitDelay = null;
    GameState.effectSprite = null;
    GameState.effectFrame = null;
    GameState.unitFlag = null;
    GameState.labelCount = 0;
  }

  /**
   * Shifting every parallel array in the same loop keeps all fields of an entry at one index. Only
   * the name of slot 65 is cleared and its other fields keep old values, which is enough because a
   * null name is what marks a slot as empty for drawing and updating. An idx of 65 skips the loop.
   */
  public static final void removeUnit(int idx)
  {
    // Each entry above idx moves down one place and the last slot, 65, is emptied.
    for (int i = idx; i < 65; i++)
    {
      GameState.unitNames[i] = GameState.unitNames[i + 1];
      GameState.unitX[i] = GameState.unitX[i + 1];
      GameState.unitAux[i] = GameState.unitAux[i + 1];
      GameState.unitY[i] = GameState.unitY[i + 1];
      GameState.unitTargetY[i] = GameState.unitTargetY[i + 1];
      GameState.unitHp[i] = GameState.unitHp[i + 1];
      GameState.unitRespawn[i] = GameState.unitRespawn[i + 1];
      GameState.labelFlags[i] = GameState.labelFlags[i + 1];
      GameState.unitStyle[i] = GameState.unitStyle[i + 1];
      GameState.unitDelay[i] = GameState.unitDelay[i + 1];
      GameState.effectSprite[i] = GameState.effectSprite[i + 1];
      GameState.effectFrame[i] = GameState.effectFrame[i + 1];
      GameState.unitFlag[i] = GameState.unitFlag[i + 1];
    }
    GameState.unitNames[65] = null;
    GameState.labelCount--;
    // The count never goes below zero.
    if (GameState.labelCount < 0)
    {
      GameState.labelCount = 0;
    }
  }

  /**
   * True when value and mask share any set bit; for example, value 5 with mask 4 gives true, with
   * mask 2 false.
   */
  static boolean hasFlag(int value, int mask)
  {
    return (value & mask) != 0;
  }

  /**
   * Sizes every label array to 66, matching the loop bounds in paintSprites, updateUnits and
   * removeUnit, and unpauses the labels.
   */
  public static final void initUnitArrays()
  {
    GameState.unitNames = new String[66];
    GameState.unitX = new short[66];
    GameState.unitAux = new short[66];
    GameState.unitY = new short[66];
    GameState.unitTargetY = new short[66];
    GameState.unitHp = new short[66];
    GameState.unitRespawn = new boolean[66];
    GameState.labelFlags = new byte[66];
    GameState.unitStyle = new byte[66];
    GameState.unitDelay = new short[66];
    GameState.effectSprite = new short[66];
    GameState.effectFrame = new short[66];
    GameState.unitFlag = new boolean[66];
    GameState.labelCount = 0;
    GameState.paused = false;
  }

  /**
   * Loads the save buffer from the encrypted "udt" record. The buffer is created, handed to
   * SaveData and pre-filled before the read, so a buffer of udtSize exists whether or not the read
   * succeeds. A missing record, or one of the wrong length, sets saveFailed, writes defaults and
   * returns false. On success the bytes are copied in and the int at offset 0 is kept as
   * lastSaveValue.
   */
  public static final boolean loadSaveData()
  {
    SaveData.loadRmsHeader();
    byte[] slotData = null;
    GameState.udtBuffer = new byte[GameState.udtSize];
    SaveData.setUdtData(GameState.udtBuffer);
    for (int i = 0; i < GameState.udtSize; i++)
    {
      // -53 is the byte 0xcb that the accessors below XOR with, so a byte filled here unmasks to
      // zero.
      GameState.udtBuffer[i] = -53;
    }
    byte[] save = Platform.readEncrypted("udt", "SECRET_KEY_PLACEHOLDER");
    // The header record is rewritten from the current version string before the loaded data is
    // checked, so it is refreshed on failure as well as on success.
    saveRmsHeader();
    if (save == null || save.length != GameState.udtSize)
    {
      GameState.saveFailed = true;
      resetDefaults(true);
      return false;
    }
    System.arraycopy(save, 0, GameState.udtBuffer, 0, GameState.udtSize);
    GameState.lastSaveValue = readInt(0);
    // The time the game was left at is credited by the main screen as time away.
    if (readLong(GameState.pauseTimeKey) > 0L)
    {
      GameState.pauseTime = readLong(GameState.pauseTimeKey);
    }
    return true;
  }

  /**
   * Copies the "urd" record into a new slotData array and returns true. When nothing is read, it
   * leaves an empty table and returns false, so later slot methods see a table of length zero
   * rather than null.
   */
  public static final boolean loadMapData()
  {
    byte[] slotData = null;
    slotData = Platform.readEncrypted("urd", "SECRET_KEY_PLACEHOLDER");
    if (slotData != null)
    {
      int len = slotData.length;
      GameState.slotData = new byte[len];
      System.arraycopy(slotData, 0, GameState.slotData, 0, len);
      return true;
    }
    GameState.slotData = new byte[0];
    return false;
  }

  /**
   * Write failures are printed and otherwise ignored, so callers get no signal that the table was
   * not stored.
   */
  public static final void saveMapData()
  {
    try
    {
      Platform.writeEncrypted("urd", GameState.slotData, "SECRET_KEY_PLACEHOLDER");
    }
    catch (RecordStoreException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * verifyRecordStore treats a null result as no header stored.
   */
  public static final byte[] readRmsHeader()
  {
    byte[] data = null;
    data = Platform.readRecord("RMSHeader");
    return data;
  }

  /**
   * Returns the first byte of the "RMSVer" record, or -1 when readRecord gives null.
   */
  public static final int readRmsVersion()
  {
    byte data[] = null;
    byte ver = -1;
    data = Platform.readRecord("RMSVer");
    if (data != null)
    {
      ver = data[0];
    }
    return ver;
  }

  /**
   * Rewrites the header record when it is missing, has a length other than the four bytes
   * parseVersion gives, or differs in any byte. Then it checks the version byte. If it is missing,
   * 3 is written. If it is present but not 3, deletion of each store named in storeNames is
   * attempted before 3 is written, so old data is dropped before the store is marked current. A
   * failed delete is printed and the loop moves on to the next store.
   */
  public static final void verifyRecordStore()
  {
    byte header[] = readRmsHeader();
    if (header == null)
    {
      saveRmsHeader();
    }
    else
    {
      byte[] versionArray = parseVersion(GameState.versionString);
      if (versionArray.length == header.length)
      {
        for (int i = 0; i < versionArray.length; i++)
        {
          if (versionArray[i] != header[i])
          {
            saveRmsHeader();
            // One rewrite is enough, so the comparison stops at the first differing byte.
            break;
          }
        }
      }
      else
      {
        saveRmsHeader();
      }
    }
    int ver = readRmsVersion();
    if (ver == -1)
    {
      writeRmsVersion();
    }
    else if (ver != 3)
    {
      for (int i = 0; i < GameState.storeNames.length; i++)
      {
        try
        {
          Platform.deleteRecord(GameState.storeNames[i]);
        }
        catch (RecordStoreNotFoundException e)
        {
          e.printStackTrace();
        }
        catch (RecordStoreException e)
        {
          e.printStackTrace();
        }
      }
      writeRmsVersion();
    }
  }

  /**
   * Failures are printed and ignored.
   */
  public static final void saveRmsHeader()
  {
    byte[] data = parseVersion(GameState.versionString);
    try
    {
      Platform.writeRecord("RMSHeader", data);
    }
    catch (RecordStoreException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Stores 3 as the single version byte that verifyRecordStore checks against.
   */
  public static final void writeRmsVersion()
  {
    byte[] data = new byte[1];
    data[0] = 3;
    try
    {
      Platform.writeRecord("RMSVer", data);
    }
    catch (RecordStoreException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Turns "major.minor.patch" into four bytes with byte 0 left at zero; for example, "1.2.3" gives
   * {0, 1, 2, 3}. The string needs two dots and numeric parts. A missing dot makes indexOf return
   * -1 and substring throw, and a non-numeric part makes Integer.valueOf throw
   * NumberFormatException. Parts over 127 wrap when cast to byte.
   */
  public static final byte[] parseVersion(String s)
  {
    byte[] version = new byte[4];
    int offset = 0;
    int idx1 = s.indexOf(".", offset);
    String major = s.substring(offset, idx1);
    version[1] = (byte) (Integer.valueOf(major).intValue());
    offset = idx1;
    int idx2 = s.indexOf(".", offset + 1);
    String minor = s.substring(offset + 1, idx2);
    version[2] = (byte) (Integer.valueOf(minor).intValue());
    offset = idx2;
    String patch = s.substring(offset + 1);
    version[3] = (byte) (Integer.valueOf(patch).intValue());
    return version;
  }

  /**
   * Deletes one byte from the slot table after lowering the count of the kind that owns it, so
   * getSlotOffset results for later kinds move down by one. For example, table {5, 6, 7} with
   * index 1 becomes {5, 7}.
   */
  public static void removeByte(int index)
  {
    GameState.addSlotCount(GameState.slotTypeAt(index), -1);
    int len = GameState.slotData.length;
    byte[] temp = new byte[len];
    System.arraycopy(GameState.slotData, 0, temp, 0, len);
    GameState.slotData = new byte[len - 1];
    System.arraycopy(temp, 0, GameState.slotData, 0, index);
    System.arraycopy(temp, index + 1, GameState.slotData, index, (len - index - 1));
    temp = null;
  }

  /**
   * Inserts n copies of b at the start of the block for type, then raises that kind's count by n.
   * For example, table {5, 6, 7} with the block at offset 1, n 2 and b 9 becomes {5, 9, 9, 6, 7}.
   */
  public static void insertBytes(int type, byte b, int n)
  {
    int len = GameState.slotData.length;
    byte[] temp = new byte[len];
    int offset = getSlotOffset(type);
    System.arraycopy(GameState.slotData, 0, temp, 0, len);
    GameState.slotData = new byte[len + n];
    System.arraycopy(temp, 0, GameState.slotData, 0, offset);
    for (int i = 0; i < n; i++)
    {
      GameState.slotData[offset + i] = b;
    }
    System.arraycopy(temp, offset, GameState.slotData, offset + n, (len - offset));
    temp = null;
    GameState.addSlotCount(type, n);
  }

  /**
   * Returns the first slot in the type's block whose value is negative, or -1 when the kind has no
   * slots or none is negative. The x10 scale in getScaledValue does not change the sign test.
   */
  public static int findFreeSlot(int type)
  {
    int id = -1;
    int available = -1;
    int count = GameState.countOfKind(type);
    if (count <= 0)
    {
      return available;
    }
    int offset = getSlotOffset(type);
    for (id = offset; id < offset + count; id++)
    {
      if (getScaledValue(id) < 0)
      {
        available = id;
        break;
      }
    }
    return available;
  }

  /**
   * Returns the slot with the highest scaled value in the type's block, keeping the first on ties,
   * or -1 when the kind has no slots. Because max starts at -1, a block holding only negative
   * values returns its first slot. For example, bytes {-1, 3, 3} scale to {-10, 30, 30} and give
   * offset + 1.
   */
  public static int findMaxSlot(int type)
  {
    int id = -1;
    int bestId = -1;
    int max = -1;
    int count = GameState.countOfKind(type);
    if (count <= 0)
    {
      return bestId;
    }
    int offset = getSlotOffset(type);
    bestId = offset;
    for (id = offset; id < offset + count; id++)
    {
      int data = getScaledValue(id);
      if (data > max)
      {
        bestId = id;
        max = data;
      }
    }
    return bestId;
  }

  /**
   * Offsets follow the order of GameState.objects: each object with kind 1 adds the slot count of
   * its getKind() value, and the sum before the first match is the offset. For example, if the
   * kind-1 objects are A with 3 slots then B with 2, B's block starts at 3. When no object
   * matches, the total of all those counts is returned.
   */
  public static int getSlotOffset(int kind)
  {
    int offset = 0;
    for (int i = 0; i < GameState.objects.size(); i++)
    {
      BattleUnit obj = (BattleUnit) GameState.objects.elementAt(i);
      if (obj.kind == 1)
      {
        int objKind = obj.getKind();
        if (objKind == kind)
        {
          return offset;
        }
        offset += GameState.countOfKind(objKind);
      }
    }
    return offset;
  }

  /**
   * Returns the first object whose kind equals type and whose stat at attribute equals value. It
   * returns a copy when copy is set, else the instance held in objects, and null when none
   * matches.
   */
  public static final BattleUnit findItem(int type, int attribute, int value, boolean copy)
  {
    for (int i = 0; i < GameState.objects.size(); i++)
    {
      BattleUnit obj = (BattleUnit) GameState.objects.elementAt(i);
      if (obj.kind == type && obj.getStat(attribute) == value)
      {
        if (copy)
        {
          return obj.copy();
        }
        return obj;
      }
    }
    return null;
  }

  /**
   * Slot bytes are signed, so results run from -1280 to 1270 in steps of 10.
   */
  public static int getScaledValue(int slot)
  {
    return GameState.slotData[slot] * 10;
  }

  /**
   * Writes starting values into the save buffer: the music, sfx, hint and tutorial flags are
   * cleared, the lettered slots are set to -1 or 0, and fixed values go to offsets 4, 11, 20, 24,
   * 28, 32 and 40. Both volumes are set to 100. It then sets menu options, picks a random tab with
   * Platform.randomInt(0, 16), unlocks mission 0 and raises counter 24 by 1.
   */
  public static final void resetDefaults(boolean clearRecords)
  {
    setFlag(GameState.musicFlag, 0, false);
    setFlag(GameState.sfxFlag, 0, false);
    writeInt(GameState.timerSlot, -1);
    writeShort(GameState.scoreSlot, 0);
    writeInt(GameState.goldSlot, 0);
    writeShort(GameState.livesSlot, 0);
    writeShort(GameState.levelSlot, 0);
    setFlag(GameState.hintFlag, 0, false);
    setFlag(GameState.tutorialFlag, 0, false);
    writeInt(GameState.slotE, -1);
    writeInt(GameState.slotF, -1);
    writeInt(GameState.slotG, -1);
    writeInt(GameState.slotH, -1);
    writeInt(GameState.slotI, -1);
    writeInt(GameState.slotJ, -1);
    writeInt(GameState.slotK, -1);
    writeInt(GameState.slotO, 0);
    writeInt(GameState.slotP, 0);
    writeInt(11, 1000);
    writeInt(20, 8);
    writeShort(4, 1);
    writeInt(40, 10);
    writeInt(24, 15);
    writeInt(28, 120);
    writeInt(32, 140);
    writeByte(GameState.musicVolume, 100);
    writeByte(GameState.sfxVolume, 100);
    MenuController.setOption(0, true);
    MenuController.setOption(1, true);
    MenuController.setOption(2, false);
    MenuScreen.setSelectedTab(Platform.randomInt(0, 16));
    MissionMenu.unlockMission(0);
    MenuScreen.addToCounter(24, 1);

  }

  // Save data bytes are stored XOR-masked.
  public static final void writeByte(int offset, int value)
  {
    GameState.dataBuffer[offset] = (byte) ((byte) value ^ 0xffffffcb);
  }

  /**
   * Writes value big-endian as four masked bytes; for example, 258 becomes bytes 0, 0, 1, 2 before
   * masking.
   */
  public static final void writeInt(int offset, int value)
  {
    GameState.dataBuffer[offset++] = (byte) ((byte) ((value >> 24) & 0xFF) ^ 0xffffffcb);
    GameState.dataBuffer[offset++] = (byte) ((byte) ((value >> 16) & 0xFF) ^ 0xffffffcb);
    GameState.dataBuffer[offset++] = (byte) ((byte) ((value >> 8) & 0xFF) ^ 0xffffffcb);
    GameState.dataBuffer[offset] = (byte) ((byte) (value & 0xFF) ^ 0xffffffcb);
  }

  /**
   * Keeps only the low 16 bits, high byte first; readShort restores the sign, so -1 is stored as
   * 0xFFFF and reads back as -1.
   */
  public static final void writeShort(int offset, int value)
  {
    GameState.dataBuffer[offset++] = (byte) ((byte) ((value >> 8) & 0xFF) ^ 0xffffffcb);
    GameState.dataBuffer[offset] = (byte) ((byte) (value & 0xFF) ^ 0xffffffcb);
  }

  /**
   * The high word goes at offset and the low word at offset + 4; readLong reverses this.
   */
  public static final void writeLong(int offset, long value)
  {
    writeInt(offset, (int) ((value >> 32) & 0xFFFFFFFF));
    writeInt(offset + 4, (int) (value & 0xFFFFFFFF));
  }

  public static final void writeBoolean(int offset, boolean value)
  {
    GameState.dataBuffer[offset] = (byte) ((byte) (value ? 1 : 0) ^ 0xffffffcb);
  }

  /**
   * Returns the signed byte, so a stored 200 reads back as -56, while readUnsignedByte gives 200.
   */
  public static final byte readByte(int offset)
  {
    return (byte) (GameState.dataBuffer[offset] ^ 0xffffffcb);
  }

  public static final int readUnsignedByte(int offset)
  {
    return toUnsigned(GameState.dataBuffer[offset] ^ 0xffffffcb);
  }

  /**
   * Unmasks through the shared GameState.tmpBytes scratch array, whose contents each read
   * overwrites, then assembles the bytes high first.
   */
  public static final int readInt(int offset)
  {
    GameState.tmpBytes[0] = GameState.dataBuffer[offset++];
    GameState.tmpBytes[1] = GameState.dataBuffer[offset++];
    GameState.tmpBytes[2] = GameState.dataBuffer[offset++];
    GameState.tmpBytes[3] = GameState.dataBuffer[offset++];
    GameState.tmpBytes[0] ^= 0xffffffcb;
    GameState.tmpBytes[1] ^= 0xffffffcb;
    GameState.tmpBytes[2] ^= 0xffffffcb;
    GameState.tmpBytes[3] ^= 0xffffffcb;
    return (GameState.tmpBytes[0] & 0xFF) << 24 | (GameState.tmpBytes[1] & 0xFF) << 16
        | (GameState.tmpBytes[2] & 0xFF) << 8 | (GameState.tmpBytes[3] & 0xFF);
  }

  /**
   * Narrowing to short sign-extends bit 15, so 0xFFFF gives -1, while readUnsignedShort gives
   * 65535.
   */
  public static final int readShort(int offset)
  {
    return (short) readUnsignedShort(offset);
  }

  public static final int readUnsignedShort(int offset)
  {
    GameState.tmpBytes[0] = GameState.dataBuffer[offset++];
    GameState.tmpBytes[1] = GameState.dataBuffer[offset++];
    GameState.tmpBytes[0] ^= 0xffffffcb;
    GameState.tmpBytes[1] ^= 0xffffffcb;
    return (GameState.tmpBytes[0] & 0xFF) << 8 | (GameState.tmpBytes[1] & 0xFF);
  }

  /**
   * The low word is masked with 0xFFFFFFFFL so its sign bit does not spread into the high half.
   */
  public static final long readLong(int offset)
  {
    return ((long) (readInt(offset)) << 32) | (readInt(offset + 4) & 0xFFFFFFFFL);
  }

  /**
   * Any non-zero unmasked byte counts as true, not only the 1 that writeBoolean stores.
   */
  public static final boolean readBoolean(int offset)
  {
    return (GameState.dataBuffer[offset] ^ 0xffffffcb) != 0;
  }

  /**
   * Bit idx of the field at start lives in byte start + idx / 8, at bit idx % 8; for example, idx
   * 10 is bit 2 of byte start + 1. The byte is unmasked, changed and masked again, so the other
   * seven bits keep their values.
   */
  public static final void setFlag(int start, int idx, boolean isSet)
  {
    int index = start + (idx >> 3);
    int offset = idx % 8;
    byte b = (byte) (GameState.dataBuffer[index] ^ 0xffffffcb);
    if (isSet)
    {
      b = (byte) (b | (1 << offset));
    }
    else
    {
      b = (byte) (b & ~(1 << offset));
    }
    GameState.dataBuffer[index] = (byte) (b ^ 0xffffffcb);
  }

  public static final boolean readBit(int start, int idx)
  {
    int index = start + (idx >> 3);
    int offset = idx % 8;
    byte b = (byte) (GameState.dataBuffer[index] ^ 0xffffffcb);
    // The signed shift copies bit 7 into the high bits, but the & 1 keeps only the wanted bit.
    b = (byte) (b >> offset);
    return (int) (b & 1) != 0;
  }

  /**
   * Writes a masked length byte, then the string bytes in the platform default encoding. A len of
   * zero or less means the full string; otherwise the shorter of len and the byte length is used.
   * The characters are copied without the mask, as readString expects.
   */
  public static final void writeString(int offset, String str, int len)
  {
    byte strBytes[] = null;
    strBytes = str.getBytes();
    len = len <= 0 ? strBytes.length : Platform.min(len, strBytes.length);
    writeByte(offset++, len);
    System.arraycopy(strBytes, 0, GameState.dataBuffer, offset, len);
  }

  /**
   * readByte is signed, so a stored length above 127 reads as negative and, like zero, gives null.
   */
  public static final String readString(int offset)
  {
    int len = readByte(offset++);
    byte[] strBytes = null;
    String str = null;
    if (len > 0)
    {
      strBytes = new byte[len];
      System.arraycopy(GameState.dataBuffer, offset, strBytes, 0, len);
      str = new String(strBytes);
    }
    return str;
  }

  /**
   * Returns null for coordinates outside the grid or when tiles has not been built.
   */
  public static final Tile getTile(int tileX, int tileY)
  {
    if (isInBounds(tileX, tileY))
    {
      return GameState.tiles[tileX][tileY];
    }
    return null;
  }

  /**
   * Replaces the tile, carrying over the old tile's tileGroup and the grid position, then
   * refreshes view 6. There is no bounds check, so the coordinates must be inside the grid and
   * already hold a tile.
   */
  public static final void setTile(int tileX, int tileY, Tile tile)
  {
    tile.tileGroup = GameState.tiles[tileX][tileY].tileGroup;
    tile.setX(tileX);
    tile.setY(tileY);
    GameState.tiles[tileX][tileY] = tile;
    MenuController.refreshView(6);
  }

  /**
   * Checks the column length of tiles[tileX], so the grid may be ragged.
   */
  static boolean isInBounds(int tileX, int tileY)
  {
    return GameState.tiles != null && tileX >= 0 && tileX < GameState.tiles.length && tileY >= 0 && tileY < GameState.tiles[tileX].length;
  }

  /**
   * Builds a box around x, y reaching halfCellWidth to each side and cellHeight above and below,
   * and tests it against the rectangle given as corners.
   */
  public static final boolean hitsRect(int x, int y, int rectX, int rectY, int rectW, int rectH)
  {
    if (Platform.rectsOverlap(x - GameState.halfCellWidth, y - GameState.cellHeight, x + GameState.halfCellWidth,
        y + GameState.cellHeight, rectX, rectY, rectX + rectW, rectY + rectH))
    {
      return true;
    }
    return false;
  }

  /**
   * Writes the x and y step for a diagonal move in the staggered grid: directions 2 and 3 step x
   * by -1, others by +1. The y step depends on row parity. For 0 and 3 it is 0 on even rows and 1
   * on odd rows; for 1 and 2 it is -1 on even rows and 0 on odd rows. Any other dir gives (1, 0).
   */
  public static void getDirectionOffset(int rowParity, int dir, int xy[])
  {
    int xOff = 0;
    int yOff = 0;
    xOff = (dir == 2 || dir == 3) ? -1 : 1;
    switch (dir)
    {
    case 0:
    case 3:
      yOff = (rowParity % 2 == 0) ? 0 : 1;
      break;
    case 1:
    case 2:
      yOff = (rowParity % 2 == 0) ? -1 : 0;
      break;
    }
    xy[0] = xOff;
    xy[1] = yOff;
  }

  /**
   * Pairs 0 with 2 and 1 with 3, each mapped to the other; other values give -1.
   */
  public static int rotateDirection(int dir)
  {
    int newDir = -1;
    switch (dir)
    {
    case 0:
      newDir = 2;
      break;
    case 1:
      newDir = 3;
      break;
    case 2:
      newDir = 0;
      break;
    case 3:
      newDir = 1;
      break;
    }
    return newDir;
  }

  /**
   * Steps from startTile up to steps times and returns the tile reached. It returns null, not the
   * last valid tile, when a step leaves the grid; it also returns null when steps is zero or less.
   */
  public static Tile walkTile(Tile startTile, int dir, int steps)
  {
    Tile tile = null;
    Tile currentTile = startTile;
    for (int i = 0; i < steps; i++)
    {
      tile = GameState.stepTile(currentTile, dir);
      if (tile == null)
      {
        break;
      }
      currentTile = tile;
    }
    return tile;
  }

  static void toViewCoords(int worldX, int worldY, int result[])
  {
    GameState.computeTileCoords(worldX, worldY, result, false);
  }

  static void worldToScreen(int worldX, int worldY, int result[])
  {
    // Adds the camera offset, while gridToScreen and the view helpers subtract it.
    result[0] = worldX + GameState.cameraX;
    result[1] = worldY + GameState.cameraY;
  }

  /**
   * Gives the same result as gridToViewX and gridToViewY in one call.
   */
  static void gridToScreen(int row, int col, int result[])
  {
    result[0] = gridToPixelX(row, col) - GameState.cameraX;
    result[1] = gridToPixelY(row, col) - GameState.cameraY;
  }

  // Odd rows are shifted by half a tile.
  static int gridToPixelX(int row, int col)
  {
    // For example, with cellWidth 32, row 1 and col 2 give 16 + 64 = 80.
    return (GameState.cellWidth * (row % 2) >> 1) + (col * GameState.cellWidth);
  }

  static int gridToPixelY(int row, int col)
  {
    return row * GameState.cellHeight;
  }

  static int gridToViewX(int row, int col)
  {
    return gridToPixelX(row, col) - GameState.cameraX;
  }

  static int gridToViewY(int row, int col)
  {
    return gridToPixelY(row, col) - GameState.cameraY;
  }

  /**
   * Subtracts the camera offset; toViewX and toViewY reuse these.
   */
  static int viewToWorldX(int viewX)
  {
    return viewX - GameState.cameraX;
  }

  static int viewToWorldY(int viewY)
  {
    return viewY - GameState.cameraY;
  }

  // Picks the closer of two candidate cells in the staggered grid.
  static void findNearestCell(int screenX, int screenY, int cell[])
  {
    // The point is shifted by the camera; row then counts half-cell columns and col counts grid
    // rows. Two candidate cells, in grid rows col and col + 1, are picked by the parity of row +
    // col, and the one at the smaller Manhattan distance wins, the second on ties. For example,
    // with cellWidth 32, cellHeight 16 and no camera offset, point (40, 20) gives row 2, col 1 and
    // stride 20. The candidates (1, 1) at (48, 16) and (2, 1) at (32, 32) are 12 and 20 away, so
    // (1, 1) is chosen.
    int worldXY[] = {
      0, 0
    };
    worldToScreen(screenX, screenY, worldXY);
    int worldX = worldXY[0], worldY = worldXY[1];
    int row = (worldX * 2) / GameState.cellWidth;
    int col = worldY / GameState.cellHeight;
    // The distances below compare y values on the cellWidth/2 scale, so that both axes use the same
    // units.
    int stride = (worldY * (GameState.cellWidth >> 1)) / GameState.cellHeight;
    int row2 = 0, col2 = 0, row1 = 0, col1 = 0;
    if ((row + col) % 2 == 0)
    {
      row1 = col;
      col1 = ((col % 2 == 0) ? (row >> 1) : ((row - 1) >> 1));
      row2 = col + 1;
      col2 = ((col % 2 == 0) ? (row >> 1) : ((row + 1) >> 1));
    }
    else
    {
      row1 = col;
      col1 = ((col % 2 == 0) ? ((row + 1) >> 1) : (row >> 1));
      row2 = col + 1;
      col2 = ((col % 2 == 0) ? ((row - 1) >> 1) : (row >> 1));
    }
    int x1 = gridToPixelX(row1, col1);
    int y1 = row1 * GameState.cellWidth >> 1;
    int x2 = gridToPixelX(row2, col2);
    int y2 = row2 * GameState.cellWidth >> 1;
    int dist1 = Platform.abs(x1 - worldX) + Platform.abs(y1 - stride);
    int dist2 = Platform.abs(x2 - worldX) + Platform.abs(y2 - stride);
    if (dist1 < dist2)
    {
      cell[0] = row1;
      cell[1] = col1;
    }
    else
    {
      cell[0] = row2;
      cell[1] = col2;
    }
  }

  // Slides the previous window sum by one column when it is usable, else sums the whole window.
  static final int sumBrightness(int pixels[], int width, int height, int x, int y, int radius, int alphaThreshold,
      int initialSum)
  {
    // The window runs from centre - radius up to but not including centre + radius on both axes,
    // and pixels outside the image count as zero.
    int sum = 0;
    int startY = y - radius, endY = y + radius;
    int startX = x - radius, endX = x + radius;
    int radiusSq = radius * radius;
    int maxSum = 255 * radiusSq;
    // A centre pixel with alpha above the threshold short-cuts to the maximum. Since the full-sum
    // branch runs when initialSum is at or above maxSum, the call after this one sums its window
    // afresh.
    if (x >= 0 && x < width && y >= 0 && y < height && getAlpha(pixels[y * width + x]) > alphaThreshold)
    {
      return maxSum;
    }
    if (initialSum == -1 || initialSum >= maxSum)
    {
      for (int py = startY; py < endY; py++)
      {
        for (int px = startX; px < endX; px++)
        {
          if (py >= 0 && py < height && px >= 0 && px < width)
          {
            sum += getAlpha(pixels[py * width + px]);
          }
        }
      }
      return sum;
    }
    // The sliding path assumes the previous result was for x - 1 on the same row. For radius 2 and
    // x 5 the window is columns 3 to 6, so column 2 is subtracted and column 6 added. The result
    // is clamped to 0..maxSum.
    for (int py = startY; py < endY; py++)
    {
      int px = startX - 1;
      if (py >= 0 && py < height && px >= 0 && px < width)
      {
        initialSum -= getAlpha(pixels[py * width + px]);
      }
      px = endX - 1;
      if (py >= 0 && py < height && px >= 0 && px < width)
      {
        initialSum += getAlpha(pixels[py * width + px]);
      }
    }
    sum = initialSum;
    return Platform.min(Platform.max(sum, 0), maxSum);
  }

  /**
   * Projects the point onto the line through the two ends using a whole-percent parameter t, which
   * is not clamped, so points past either end land on the extended line. For example, segment (0,
   * 0) to (10, 0) and point (4, 7) give lenSq 100, t 40 and result (4, 0). A zero-length segment
   * returns its start. The products are multiplied by 100 in int, so large coordinates can
   * overflow.
   */
  public static final void projectOntoSegment(int result[], int pointX, int pointY, int x1, int y1, int x2, int y2)
  {
    int lenSq = (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
    if (lenSq == 0)
    {
      result[0] = x1;
      result[1] = y1;
      return;
    }
    int t = (100 * (pointX * (x2 - x1) - (x2 - x1) * x1 + pointY * (y2 - y1) - (y2 - y1) * y1)) / lenSq;
    result[0] = x1 + ((x2 - x1) * t) / 100;
    result[1] = y1 + ((y2 - y1) * t) / 100;
  }

  /**
   * Returns the negated sign of the cross product of (p2 - p1) and (p3 - p1): 1 when negative, -1
   * when positive, 0 when collinear. For (0, 0), (1, 0), (0, 1) the product is 1, so the result is
   * -1.
   */
  public static final int orientation(int x1, int y1, int x2, int y2, int x3, int y3)
  {
    int val = (x2 - x1) * (y3 - y1) - (y2 - y1) * (x3 - x1);
    if (val < 0)
    {
      return 1;
    }
    else if (val > 0)
    {
      return -1;
    }
    else
    {
      return 0;
    }
  }

  /**
   * The output is padded by radius on every side. The kernel array is reused as the output when it
   * holds at least the padded size, so callers passing a large enough buffer get that same array
   * back; otherwise a new one is allocated.
   */
  public static int[] convolve(int[] pixels, int width, int height, int radius, int divisor, int offset, int kernel[],
      boolean horizontal)
  {
    int paddedWidth = width + radius * 2;
    int paddedHeight = height + radius * 2;
    int totalSize = paddedWidth * paddedHeight;
    int[] output = (kernel != null && totalSize <= kernel.length) ? kernel : new int[totalSize];
    GameState.fillConvolution(output, paddedHeight, paddedWidth, horizontal, radius, divisor, pixels, width, height,
        offset);
    return output;
  }

  public static final void drawString(String text, int x, int y, int w, int h, int color)
  {
    GameState.showText(text, x, y, w, h, color, 255, 0, 100, false, false);
  }

  /**
   * Clamps components above 255 but not below 0; a negative component would set high bits over the
   * other channels, so callers must pass values of 0 or more.
   */
  public static final int packArgb(int a, int r, int g, int b)
  {
    if (a > 255)
    {
      a = 255;
    }
    if (r > 255)
    {
      r = 255;
    }
    if (g > 255)
    {
      g = 255;
    }
    if (b > 255)
    {
      b = 255;
    }
    return a << 24 | r << 16 | g << 8 | b;
  }

  /**
   * Shifting before masking keeps the result in 0..255 even for colours with the top bit set; the
   * two helpers below do the same for bits 16 to 23 and 8 to 15.
   */
  public static final int getAlpha(int ARGB)
  {
    return ARGB >> 24 & 0xFF;
  }

  public static final int extractByte2(int ARGB)
  {
    return ARGB >> 16 & 0xFF;
  }

  public static final int getByte1(int ARGB)
  {
    return ARGB >> 8 & 0xFF;
  }

  /**
   * Keeps the low 8 bits, so -53 becomes 203.
   */
  public static final int toUnsigned(int value)
  {
    return (value & 0x00000000000000FF);
  }

  /**
   * The writeble path does the same steps through Platform's add, subtract, multiply and divide.
   * Otherwise plain int maths truncates; for example, 10, 20, 1, 4 gives 10 + 10 * 1 / 4 = 12. A
   * denom of zero throws in the plain path.
   */
  static final int interpolate(int x1, int x2, int num, int denom, boolean writeble)
  {
    int dx = 0;
    if (writeble)
    {
      dx = Platform.add(x1, Platform.divide(Platform.multiply(Platform.subtract(x2, x1), num), denom));
    }
    else
    {
      dx = x1 + ((x2 - x1) * num / denom);
    }
    return dx;
  }

  /** Bit idx of the save bit field at start. */
  public static final boolean getFlag(int start, int idx)
  {
    return readBit(start, idx);
  }

  /** Slot index of the first owned (not negative) entry of troop type, or -1. */
  public static int findEntry(int type)
  {
    int count = GameState.countOfKind(type);
    int offset = getSlotOffset(type);
    // Unlike findFreeSlot, this looks for a non-negative value, and it also stops at the end of
    // slotData if the counts run past the table.
    for (int i = offset; i < offset + count && i < GameState.slotData.length; i++)
    {
      if (GameState.slotData[i] >= 0)
      {
        return i;
      }
    }
    return -1;
  }

  /** Deletes slot index from the slot table. */
  public static void removeEntry(int index)
  {
    // removeByte also lowers the count of the kind that owns the slot.
    removeByte(index);
  }

  /** Terrain of the cell (1 ground, 2 water, 4 lava), -1 off the map. */
  public static int getTileType(int tileX, int tileY)
  {
    Tile t = getTile(tileX, tileY);
    return t == null ? -1 : t.getTerrain();
  }

  /** 1 when a unit stands on the cell, 0 when not, -1 off the map. */
  public static int getTileData(int tileX, int tileY)
  {
    Tile t = getTile(tileX, tileY);
    return t == null ? -1 : (t.tileGroup != null ? 1 : 0);
  }

  /** A cell drawn at x, y touches the rectangle. */
  public static final boolean isOnScreen(int x, int y, int rectX, int rectY, int rectW, int rectH)
  {
    return hitsRect(x, y, rectX, rectY, rectW, rectH);
  }

  public static final int sideOfLine(int x1, int y1, int x2, int y2, int x3, int y3)
  {
    // Gives the same result as orientation, so a negative cross product yields 1.
    return orientation(x1, y1, x2, y2, x3, y3);
  }

  /** Map pixels to view pixels. */
  static int toViewX(int worldX)
  {
    // Subtracts the camera offset through viewToWorldX.
    return viewToWorldX(worldX);
  }

  static int toViewY(int worldY)
  {
    return viewToWorldY(worldY);
  }
}
