import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

/**
 * The byte/bit stream that stage data ("/3") and saves are read and written through, the record
 * stores of the map ("trg", "gdt", "iadt") and the main save ("udt"), and the saved army's slot
 * queries.
 *
 * Stream: one buffer and a cursor, for reading and writing alike (loadFromBytes). s16/u16/int32
 * are big-endian; a varint is 7-bit groups, lowest group first, top bit set when another byte
 * follows. Bits are packed from bit 0 of a byte up; any byte-sized read or write first moves on
 * to the next whole byte, as alignBitPosition does. Arrays: byte[] = s16 length (-1 = null) +
 * bytes; short[] = s16 length (-1 = null) + s16 values; int[][] = s16 rows (-1 = null), per row s16
 * length (-1 = null) + int32 values.
 *
 * Records (written before a load replaces the map and on exit, put back by loadConfig after the
 * map is parsed):
 * "trg" (encrypted): the map's units, varint n + n x BattleUnit.save(false).
 * "gdt": u8 version 1; varint n + n x UTF selected-area keys ("x|y"); varint n + n x (int32 high,
 *        int32 low) linkedTiles; the same for rewardTimers.
 */
class SaveData {
    static final String UDT_KEY = "SECRET_KEY_PLACEHOLDER";
    static final String TRIGGER_KEY = "YOUR_TRIGGER_KEY";

    static byte[] buffer;
    static int pos;
    /** Bits already used in buffer[pos] (0 = none). */
    static int bitPos;

    /** The "gdt" record as read at start-up, applied to the map once it is parsed. */
    static byte[] gameData;
    /** The "iadt" record as read at start-up. */
    static byte[] iapData;

    /** Time of the last save made by handleAction. */
    static long lastAutoSave;

    static final int AUTOSAVE_MS = 60000;

    // ---- stream ----

    /** Reads and writes from now on go to data, from its start. */
    static void loadFromBytes(byte[] data) {
        buffer = data;
        pos = 0;
        bitPos = 0;
    }

    static void clearBuffer() {
        buffer = null;
        pos = 0;
        bitPos = 0;
    }

    /** Moves on to the next whole byte when bits of the current one are used. */
    static void alignBitPosition() {
        // A partly used byte is skipped whole, so byte reads after bits start on a fresh byte.
        if (bitPos != 0) {
            pos++;
            bitPos = 0;
        }
    }

    static void skipBytes(int n) {
        alignBitPosition();
        pos += n;
    }

    static int readUnsignedByte() {
        alignBitPosition();
        return buffer[pos++] & 0xFF;
    }

    static byte readByte() {
        alignBitPosition();
        return buffer[pos++];
    }

    static int readUnsignedShort() {
        int hi = readUnsignedByte();
        // The high byte is read first, so bytes 01 02 give 258.
        return (hi << 8) | readUnsignedByte();
    }

    static short readShort() {
        // 0xFFFF casts to -1, the null marker of the array formats.
        return (short) readUnsignedShort();
    }

    static int readInt() {
        int hi = readUnsignedShort();
        // The low half is unsigned and is not sign-extended: FF FF FF FE reads as -2.
        return (hi << 16) | readUnsignedShort();
    }

    static int readVarInt() {
        int value = 0;
        int shift = 0;
        int b;
        do {
            b = readUnsignedByte();
            // Example: bytes AC 02 give 0x2C plus 0x02 shifted by 7, which is 300.
            value |= (b & 0x7F) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);
        return value;
    }

    static boolean readBit() {
        // Bits do not align first: they continue in the current byte until its eighth bit moves
        // pos on.
        boolean bit = (buffer[pos] >> bitPos & 1) != 0;
        if (++bitPos == 8) {
            pos++;
            bitPos = 0;
        }
        return bit;
    }

    static byte[] readByteArray() {
        int n = readShort();
        if (n < 0) {
            return null;
        }
        byte[] out = new byte[n];
        // A length past the buffer's end throws a RuntimeException, which loadConfig and
        // loadStringArray catch.
        System.arraycopy(buffer, pos, out, 0, n);
        pos += n;
        return out;
    }

    static short[] readShortArray() {
        int n = readShort();
        if (n < 0) {
            return null;
        }
        short[] out = new short[n];
        for (int i = 0; i < n; i++) {
            out[i] = (short) readShort();
        }
        return out;
    }

    static int[][] readIntGrid() {
        int rows = readShort();
        if (rows < 0) {
            return null;
        }
        int[][] out = new int[rows][];
        for (int r = 0; r < rows; r++) {
            int n = readShort();
            if (n < 0) {
                // A null row stays null in the returned grid.
                continue;
            }
            out[r] = new int[n];
            for (int i = 0; i < n; i++) {
                out[r][i] = readInt();
            }
        }
        return out;
    }

    static String readUTF() {
        // The length is unsigned (up to 65535) and counts plain UTF-8 bytes, not DataInput's
        // modified UTF-8.
        int n = readUnsignedShort();
        String s;
        try {
            s = new String(buffer, pos, n, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            // Without UTF-8 support, the platform's default encoding is used for both reading and
            // writing.
            s = new String(buffer, pos, n);
        }
        pos += n;
        return s;
    }

    /** Grows the buffer when a write would run past its end (only for buffers made here). */
    private static void ensure(int n) {
        // Aligning first means a byte write after bits starts on the next whole byte.
        alignBitPosition();
        if (pos + n > buffer.length) {
            // Growth replaces buffer, so an array given to loadFromBytes does not see later
            // writes. Example: 256 bytes, pos 250, n 10 gives max(512, 324) = 512.
            byte[] bigger = new byte[Math.max(buffer.length * 2, pos + n + 64)];
            System.arraycopy(buffer, 0, bigger, 0, pos);
            buffer = bigger;
        }
    }

    static void writeByte(int v) {
        ensure(1);
        buffer[pos++] = (byte) v;
    }

    static void writeShort(int v) {
        // writeByte keeps only the low 8 bits, so writeShort(-1) writes FF FF, which reads back as
        // the null marker.
        writeByte(v >> 8);
        writeByte(v);
    }

    static void writeInt(int v) {
        writeShort(v >> 16);
        writeShort(v);
    }

    static void writeVarInt(int v) {
        while ((v & ~0x7F) != 0) {
            writeByte((v & 0x7F) | 0x80);
            // The unsigned shift makes negatives end: -1 is written as FF FF FF FF 0F.
            v >>>= 7;
        }
        writeByte(v);
    }

    static void writeBit(boolean bit) {
        if (bitPos == 0) {
            ensure(1);
            // The byte is cleared first so the ORs below start from zero even in a reused buffer.
            buffer[pos] = 0;
        }
        if (bit) {
            buffer[pos] |= (byte) (1 << bitPos);
        }
        if (++bitPos == 8) {
            pos++;
            bitPos = 0;
        }
    }

    static void writeBytes(byte[] data) {
        if (data == null) {
            writeShort(-1);
            return;
        }
        // Lengths must stay below 32768, because readByteArray reads the length as signed and
        // would take a larger one as null.
        writeShort(data.length);
        ensure(data.length);
        System.arraycopy(data, 0, buffer, pos, data.length);
        pos += data.length;
    }

    static void writeShortArray(short[] data) {
        if (data == null) {
            writeShort(-1);
            return;
        }
        writeShort(data.length);
        for (int i = 0; i < data.length; i++) {
            writeShort(data[i]);
        }
    }

    static void writeIntGrid(int[][] grid) {
        if (grid == null) {
            writeShort(-1);
            return;
        }
        writeShort(grid.length);
        for (int r = 0; r < grid.length; r++) {
            if (grid[r] == null) {
                writeShort(-1);
                continue;
            }
            writeShort(grid[r].length);
            for (int i = 0; i < grid[r].length; i++) {
                writeInt(grid[r][i]);
            }
        }
    }

    static void writeUTF(String s) {
        byte[] b;
        try {
            b = s.getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            b = s.getBytes();
        }
        writeShort(b.length);
        ensure(b.length);
        System.arraycopy(b, 0, buffer, pos, b.length);
        pos += b.length;
    }

    /** Starts writing into a new buffer that grows as needed. */
    private static void beginWrite() {
        loadFromBytes(new byte[256]);
    }

    /** Ends a write started by beginWrite and returns the bytes written. */
    private static byte[] endWrite() {
        // A partly filled bit byte counts as written.
        alignBitPosition();
        byte[] out = new byte[pos];
        System.arraycopy(buffer, 0, out, 0, pos);
        // The stream is dropped, so later reads cannot touch the finished bytes.
        clearBuffer();
        return out;
    }

    // ---- the main save "udt" ----

    /** Makes buf the save buffer every GameHelper accessor reads; buf is not read here. */
    static void setUdtData(byte[] buf) {
        GameState.dataBuffer = buf;
    }

    static void saveUdtRecord() {
        // With no buffer nothing is written and the stored record stays as it was; a store failure
        // is only printed.
        if (GameState.udtBuffer == null) {
            return;
        }
        try {
            Platform.writeEncrypted("udt", GameState.udtBuffer, UDT_KEY);
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /** Takes the version the "RMSHeader" record is compared with from the MIDlet's properties. */
    static void readMidletVersion() {
        String v = Platform.getProperty("MIDlet-Version");
        if (v != null && v.length() > 0) {
            GameState.versionString = v;
        }
    }

    /** Before the save is loaded: makes sure the version the header is written with is known. */
    static void loadRmsHeader() {
        readMidletVersion();
    }

    /** Per frame in the map game: saves the records once a minute. */
    static void handleAction() {
        long now = System.currentTimeMillis();
        if (lastAutoSave == 0L) {
            // The first frame only starts the clock, so the first save comes a full minute later.
            lastAutoSave = now;
            return;
        }
        if (now - lastAutoSave < AUTOSAVE_MS) {
            return;
        }
        // The clock restarts before saving, so a failing store is retried a minute later, not
        // every frame.
        lastAutoSave = now;
        saveTriggersRecord();
        saveGdtRecord();
        saveUdtRecord();
        GameHelper.saveMapData();
    }

    // ---- the map's state: its units "trg" and its marker tables and selection "gdt" ----

    /** The saved units of the map as last read or written ("trg"). */
    static byte[] triggerData;

    /**
     * Saves the map's units; nothing while no map is loaded, so that a saved map is never
     * emptied.
     */
    static void saveTriggersRecord() {
        if (GameState.tiles == null || GameState.units == null) {
            return;
        }
        beginWrite();
        // walkers (kind 4) and the flyover (5) are not kept: each start sends out new ones
        int n = 0;
        for (int i = 0; i < GameState.units.size(); i++) {
            int kind = ((BattleUnit) GameState.units.elementAt(i)).kind;
            n += kind == 4 || kind == 5 ? 0 : 1;
        }
        writeVarInt(n);
        for (int i = 0; i < GameState.units.size(); i++) {
            BattleUnit u = (BattleUnit) GameState.units.elementAt(i);
            if (u.kind != 4 && u.kind != 5) {
                // save writes into the stream that beginWrite opened, so nothing may start another
                // write before endWrite.
                u.save(false);
            }
        }
        triggerData = endWrite();
        try {
            Platform.writeEncrypted("trg", triggerData, TRIGGER_KEY);
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /** Keeps the saved units (null = none saved) for loadConfig to put on the parsed map. */
    static void loadTriggers(byte[] data) {
        triggerData = data;
    }

    static void saveGdtRecord() {
        if (GameState.tiles == null) {
            return;
        }
        beginWrite();
        // The version byte is skipped unread by loadConfig and loadStringArray.
        writeByte(1);
        boolean selected = GameState.selectionKey != null && GameState.selectionList != null && GameState.selectionList.size() > 0;
        // At most one key is written, and only while the selection list is non-empty.
        writeVarInt(selected ? 1 : 0);
        if (selected) {
            writeUTF(GameState.selectionKey);
        }
        writeLongs(GameState.linkedTiles);
        writeLongs(GameState.rewardTimers);
        gameData = endWrite();
        try {
            Platform.writeRecord("gdt", gameData);
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    private static void writeLongs(long[] values) {
        // A null table is written as count 0 and reads back as an empty array, not null.
        int n = values == null ? 0 : values.length;
        writeVarInt(n);
        for (int i = 0; i < n; i++) {
            writeInt((int) (values[i] >> 32));
            writeInt((int) values[i]);
        }
    }

    private static long[] readLongs() {
        long[] out = new long[readVarInt()];
        for (int i = 0; i < out.length; i++) {
            long hi = readInt();
            // The low half is masked: hi 1 with lo -1 gives 0x1FFFFFFFF, whereas sign extension
            // would give -1.
            out[i] = (hi << 32) | (readInt() & 0xFFFFFFFFL);
        }
        return out;
    }

    /** At start-up: reads the "gdt" record. */
    static void loadMapRecord() {
        gameData = Platform.readRecord("gdt");
    }

    /** At start-up: reads the "iadt" record (in-app purchase data) for the billing code. */
    static void loadIadtRecord() {
        iapData = Platform.readRecord("iadt");
    }

    /**
     * After a map is parsed from the stage data: puts the saved units and marker tables in place
     * of the map's own, when a save exists.
     */
    static void loadConfig() {
        if (triggerData != null && triggerData.length > 0) {
            // Units are parsed into a local list, so a broken record leaves the map's own units in
            // place.
            Vector units = new Vector();
            loadFromBytes(triggerData);
            try {
                int n = readVarInt();
                for (int i = 0; i < n; i++) {
                    BattleUnit unit = new BattleUnit();
                    unit.readState();
                    unit.posX = GameHelper.gridToPixelX(unit.col, unit.row);
                    unit.posY = GameHelper.gridToPixelY(unit.col, unit.row);
                    units.addElement(unit);
                }
                GameState.units.removeAllElements();
                for (int i = 0; i < units.size(); i++) {
                    GameState.units.addElement(units.elementAt(i));
                }
                // kept in their saved states: not reset when the map's units are placed
                GameState.restoringGame = true;
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            clearBuffer();
        }
        if (gameData != null && gameData.length > 0) {
            loadFromBytes(gameData);
            try {
                readUnsignedByte();
                int keys = readVarInt();
                for (int i = 0; i < keys; i++) {
                    // Keys are skipped here; loadStringArray hands them out.
                    readUTF();
                }
                GameState.linkedTiles = readLongs();
                // If this read fails, linkedTiles is already replaced and rewardTimers keeps the
                // map's table.
                GameState.rewardTimers = readLongs();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            clearBuffer();
        }
    }

    /** The saved selected-area keys, or null; with once set they are forgotten after this read. */
    static String[] loadStringArray(boolean once) {
        if (gameData == null || gameData.length == 0) {
            return null;
        }
        String[] keys = null;
        int rest = 0;
        loadFromBytes(gameData);
        try {
            readUnsignedByte();
            keys = new String[readVarInt()];
            for (int i = 0; i < keys.length; i++) {
                keys[i] = readUTF();
            }
            // rest is the offset of the tables that follow the keys.
            rest = pos;
        } catch (RuntimeException e) {
            e.printStackTrace();
            keys = null;
        }
        clearBuffer();
        if (once && keys != null && keys.length > 0) {
            // the record's copy in memory keeps everything but the keys
            byte[] old = gameData;
            // Example: [1][2][key][key][tables] becomes [1][0][tables]. The stored record is not
            // rewritten here, and the stream was cleared above, so beginWrite loses nothing.
            beginWrite();
            writeByte(1);
            writeVarInt(0);
            ensure(old.length - rest);
            System.arraycopy(old, rest, buffer, pos, old.length - rest);
            pos += old.length - rest;
            gameData = endWrite();
        }
        return keys;
    }

    // ---- the saved army (GameState.slotData: a signed byte per owned unit, < 0 = free) ----

    /** Field of the campaign table holding a level's supplies cost. */
    static final int LEVEL_COST_FIELD = 1;

    /** Field of a submission's row holding its token price. */
    static final int TOKEN_FIELD = 6;

    /** Owned units of the type usable in the battle mode (half = class-2 units only). */
    static int countUnitsByMode(boolean half, int type) {
        BattleUnit template = GameHelper.findItem(1, 0, type, false);
        // Returns 0 when there is no template, or when its class-2 test differs from half.
        if (template == null || (template.getStat(3) == 2) != half) {
            return 0;
        }
        int count = GameState.countOfKind(type);
        int offset = GameHelper.getSlotOffset(type);
        int owned = 0;
        // The loop stops at the end of slotData even when the type's range runs past it.
        for (int i = offset; i < offset + count && i < GameState.slotData.length; i++) {
            if (GameState.slotData[i] >= 0) {
                owned++;
            }
        }
        return owned;
    }

    /** Mission level of a campaign level: the table's, but no higher than the player's level. */
    static int countUnitsByMode(int playerLevel, int level) {
        // At least 1: player level 3 with table value 5 gives 3, and table value 0 gives 1.
        return Math.max(1, Math.min(playerLevel, GameState.getMissionData(level, 0)));
    }

    /** Supplies cost of a campaign level. */
    static int getLevelCost(int level) {
        return GameState.getMissionData(level, LEVEL_COST_FIELD);
    }

    /** Tokens a submission needs. */
    static int getRequirement(int submission) {
        return GameState.getMissionData(submission, TOKEN_FIELD);
    }

    /** Whether the player holds the tokens the submission needs. */
    static boolean isUnlocked(int submission) {
        return Player.tokens() >= getRequirement(submission);
    }

    /**
     * Writes a player unit of the battle back to the saved army: a unit still standing in the
     * formation goes back to the stock of its type with its level, as on leaving the result screen.
     */
    static void applyUnit(BattleUnit unit) {
        // Only units that can still move and sit in a slot below maxUnits return to the stock.
        if (unit.canMove() && unit.getSlot() < GameState.maxUnits) {
            GameState.insertItem(unit, unit.getLevelByte());
        }
    }

    /** Frees one owned slot of the type. */
    static void clearSlot(int type) {
        int count = GameState.countOfKind(type);
        int offset = GameHelper.getSlotOffset(type);
        for (int i = offset; i < offset + count && i < GameState.slotData.length; i++) {
            // Only the first owned slot in the type's range is freed; with none owned, nothing
            // changes.
            if (GameState.slotData[i] >= 0) {
                GameState.slotData[i] = -1;
                return;
            }
        }
    }

    /** On exit: the army's units are written back (BattleLogic.updateAllUnits). */
    static void updateAllUnits() {
        BattleLogic.updateAllUnits();
    }
}
