/*
 * Keeps GUI scenes as byte arrays of packed records and draws, edits and animates them. Each
 * record has a 7-byte header (opcode, frame code, x, y) and then a payload whose length depends on
 * the opcode. Records are addressed by scene index and record index. seekRecord decodes one record
 * into the shared static fields, a setter changes one field, and seekWrite packs every field back
 * in place, so each edit must load the same record first. renderScene walks a scene's records in
 * stored order and draws each by opcode, recursing into linked scenes and the bound list grid. A
 * 60-slot animation pool and a list of redraw rectangles for a cached canvas are shared by all
 * scenes.
 */
import javax.microedition.lcdui.Graphics;

public class SceneEngine extends Platform {
    /**
     * Pending redraw rectangles, four shorts each (x, y, width, height). A width slot of -1 just
     * after the last rectangle ends the list. allocScene sizes it to 200 shorts, which is room for
     * 50 rectangles.
     */
    static short[] clipRects;
    /**
     * Short index where pushClip writes next. It is always a multiple of 4 and is reset to 0 by
     * clearClip.
     */
    static int clipCount;
    /**
     * Record count per scene. loadFrames counts it up from the 0 that allocScene leaves.
     */
    static int[] frameCounts;
    public static boolean animEnabled;
    /**
     * Sprite sets indexed by the spriteId of sprite records (0) and button records (12, 17).
     */
    public static Clock[] sprites;
    /**
     * Font sprites indexed by the spriteId of the text records 3, 4 and 18.
     */
    public static Clock[] textSprites;
    /**
     * Packed record bytes per scene. seekWrite edits these arrays in place, so a changed record
     * keeps its state until the scene is loaded again.
     */
    public static byte[][] sceneData;
    /**
     * Byte offset of each record's header, per scene, in stored order. The record index used
     * everywhere is the position in this array.
     */
    public static short[][] frameOffsets;
    /**
     * Low byte of each record's frame code, per scene. findTextIndex searches it to resolve button
     * tags.
     */
    public static byte[][] frameTypes;
    static int spriteSlotCount;
    /**
     * Payload length per opcode, header not included. scanScene and buildAnimSlots rely on it to
     * step over records they do not decode.
     */
    static int[] opcodeSizes;
    /**
     * Byte array of the scene last set by loadScene. Every read and write helper works on it at
     * dataPos.
     */
    static byte[] sceneBytes;
    static int sceneIndex;
    /**
     * Shared cursor into sceneBytes. Nested lookups save and restore it around their own walks.
     */
    static int dataPos;
    static int curOpcode;
    /**
     * Record index that the caller passed to readHeader. The stored bytes carry no index, so this
     * field is the only place it is kept.
     */
    static int curObjId;
    static int curFrameCode;
    /**
     * The fields from here down to skipFlag hold the decoded payload of the last record read. Each
     * opcode sets only its own subset, so the other fields keep values left by earlier records.
     */
    static boolean enabledFlag;
    /**
     * Stored hit count of a button record. copyRecordFields hands it on as recKey.
     */
    static int hitCount;
    static boolean visible;
    static boolean hitFlag;
    static boolean flipX;
    static boolean flipY;
    static int posX;
    static int posY;
    static int width;
    static int height;
    static int arcStart;
    static int arcEnd;
    static int boundLeft;
    static int boundTop;
    static int boundRight;
    static int boundBottom;
    static int boundZ;
    static int boundZ2;
    static int spriteId;
    static int frameId;
    static int paletteId;
    static int animId;
    static int animCount;
    static int soundId;
    static int alignH;
    static int alignV;
    static int textId;
    static int fontId;
    static int fontColor;
    static int lineCount;
    static int lineHeight;
    static int lineSpacing;
    static int wrapMode;
    /**
     * When set, a button also has the frames frameId+1 (pressed) and frameId+2 (mirrored); see
     * currentFrame.
     */
    static boolean hasAltFrame;
    static boolean flipped;
    static boolean mirrored;
    static boolean useAltFrame;
    static int paletteIndex;
    /**
     * Palette index that text and button records use in place of paletteIndex while useAltFrame is
     * set. -1 means the record has none.
     */
    static int altFrameId;
    static int colorValue;
    static int colorValue2;
    static int colorValue3;
    static int alphaValue;
    static boolean fillFlag;
    static boolean wrapFlag;
    /**
     * Either 4 or 16, decoded from a 0 or nonzero byte and passed on to Platform.fillGradient.
     */
    static int gradientMode;
    static int gradientStep;
    /**
     * Scene that an opcode 7 record draws at its position; -1 draws nothing.
     */
    static int linkedSceneId;
    /**
     * Frame code of the record linked to a button; -1 means no link. readRecord resets it for
     * every record.
     */
    static int tagX;
    static int offsetX;
    static int offsetY;
    /**
     * For line records 9 and 16, 0 spreads the thickness vertically and any other value spreads it
     * horizontally.
     */
    static int direction;
    /**
     * Scroll offset of an opcode 18 label. In ping-pong mode it is counted in quarter pixels.
     */
    static int scrollPos;
    static int scrollStep;
    /**
     * Set when a wrapping marquee has scrolled its text fully out. It is cleared at the start of
     * each draw of an opcode 18 record.
     */
    static boolean scrollDone;
    static boolean scrollWrap;
    static boolean skipFlag;
    /**
     * When lastFlag is set, the button at this scene and record index draws currentFrame()+1.
     */
    public static int lastSceneId;
    public static int lastObjId;
    public static boolean lastFlag;
    /**
     * Origin per scene: x at index 2n and y at 2n+1. Every header position is stored relative to
     * it.
     */
    public static short[] frameTable;
    /**
     * Origin of the scene last loaded. readHeader adds it and rewindHeader subtracts it, so the
     * shared posX and posY are absolute.
     */
    public static int originX;
    public static int originY;
    static String sceneName;
    static int sceneCount;
    /**
     * Scratch rectangles for frame bounds and clip reads. They are overwritten by each use.
     */
    public static int[] clipBuf;
    public static int[] clipBuf2;
    public static int[] clipBuf3;
    public static boolean debugFlag;
    /**
     * Pool of 60 sprite players for animated records. animSlotKeys holds one key per slot (scene
     * << 16 | record), and -1 marks a free slot.
     */
    static SpriteEngine[] animPool;
    static int[] animSlotKeys;
    /**
     * True while a cache canvas is set, which makes renderScene route a scene's early records to
     * it. Nested draws save and restore it.
     */
    static boolean inScene;
    /**
     * Cache canvas and its Graphics. Both are set only when GameState.useBackBuffer is on.
     */
    static GameImage canvas;
    static Graphics graphics;
    /**
     * Per scene: 0 means no enabled opcode 11 marker was found. Otherwise the magnitude is the
     * marker's record index and the sign is the cache state. A negative value means the records
     * before the marker must be drawn into the canvas; a positive value means they are already
     * there.
     */
    static byte[] sceneDirection;
    /**
     * Text per scene and record, filled lazily by getText or directly by setText.
     */
    static String[][] texts;
    /**
     * Scroll offset of the list grid. drawTable adds it along the scroll axis.
     */
    static int clipX;
    static int clipY;
    /**
     * Lowest useful grid scroll offset, computed by addTable. It is 0 when the content fits the
     * area.
     */
    static int scrollLimit;
    /**
     * Total length of the list content along the scroll axis, in pixels.
     */
    static int scrollSize;
    /**
     * Number of list items. It is taken from the length of the last column given to addTable.
     */
    static int textCount;
    /**
     * Items drawn as focused. They show the marker and full text, and focusIndex2 also gets the
     * pressed highlightObjId.
     */
    static int focusIndex;
    static int gridMarker;
    static int focusIndex2;
    /**
     * Record in the cell scene that is pressed while the focusIndex2 item is drawn; -1 means none.
     */
    static int highlightObjId;
    /**
     * List area record (gridSceneId, gridObjId), cell scene (gridSpriteId), marker record in it
     * (gridSpriteY, -1 for none) and the cell-size record (gridFrameId). The names stand as set by
     * startClip.
     */
    static int gridSceneId;
    static int gridObjId;
    static int gridSpriteId;
    static int gridSpriteY;
    static int gridFrameId;
    /**
     * Items per row (vertical list) or per column (horizontal list), and the number of rows or
     * columns visible in the area.
     */
    static int gridCols;
    static int gridRows;
    static boolean gridVertical;
    static boolean gridLoop;
    static boolean gridFlag;
    /**
     * Optional per-item array. An entry of 0 stops the menu callbacks for that item while
     * GameState.menuMode is not 0.
     */
    static short[] gridSpacing;
    /**
     * List columns, one row each: {int[]{record, kind}, values}, where values is a String[] for
     * kind 6 and a short[] otherwise. There are 100 rows.
     */
    static Object[][] tableData;
    static int tableSize;
    static boolean loadedFlag;
    /**
     * Set by drawTable for a focused item. It stops label shortening in opcode 18 and forces the
     * scroll flag of kind 17 columns.
     */
    public static boolean skipText;
    
    /**
     * Fills the opcode payload table. It must run before loadSceneSet, because scanScene and
     * buildAnimSlots skip payloads by these sizes and an unfilled entry is 0, which would leave
     * dataPos inside a payload.
     */
    public SceneEngine(Object obj, Object obj1) {
        super(obj, obj1);
        // With a back buffer this clears the canvas, the graphics and inScene, so scenes are drawn
        // straight to the target until setCanvas is given a canvas.
        setCanvas(null);
        // payload size of each record type, header not included
        SceneEngine.opcodeSizes[0] = 9;
        SceneEngine.opcodeSizes[1] = 4;
        SceneEngine.opcodeSizes[2] = 0;
        SceneEngine.opcodeSizes[3] = 10;
        SceneEngine.opcodeSizes[4] = 23;
        SceneEngine.opcodeSizes[5] = 10;
        SceneEngine.opcodeSizes[6] = 15;
        SceneEngine.opcodeSizes[7] = 4;
        SceneEngine.opcodeSizes[8] = 22;
        SceneEngine.opcodeSizes[9] = 15;
        SceneEngine.opcodeSizes[10] = 6;
        SceneEngine.opcodeSizes[11] = 1;
        SceneEngine.opcodeSizes[12] = 20;
        SceneEngine.opcodeSizes[17] = 21;
        SceneEngine.opcodeSizes[13] = 12;
        // Opcodes 2 and 14 have a header only; writeRecord writes nothing for them.
        SceneEngine.opcodeSizes[14] = 0;
        SceneEngine.opcodeSizes[15] = 4;
        SceneEngine.opcodeSizes[16] = 24;
        SceneEngine.opcodeSizes[19] = 4;
        SceneEngine.opcodeSizes[18] = 14;
    }
    
    /**
     * Signed byte at dataPos; the cursor advances by one.
     */
    static byte readByte() {
        return SceneEngine.sceneBytes[SceneEngine.dataPos++];
    }
    
    static int readUByte() {
        return SceneEngine.sceneBytes[SceneEngine.dataPos++] & 0xFF;
    }
    
    /**
     * Only the low 8 bits are kept, so 300 is stored as 44.
     */
    static void writeByte(final int n) {
        SceneEngine.sceneBytes[SceneEngine.dataPos++] = (byte)(n & 0xFF);
    }
    
    static void writeBool(final boolean b) {
        writeByte(b ? 1 : 0);
    }
    
    /**
     * Any nonzero byte reads as true; writeBool stores 1 or 0.
     */
    static boolean readBool() {
        return readUByte() != 0;
    }
    
    /**
     * Little-endian and signed: the bytes 0xFE 0xFF give 0xFFFE, which the short cast turns into
     * -2. readUShort gives 65534 for the same bytes.
     */
    static int readShort() {
        return (short)((SceneEngine.sceneBytes[SceneEngine.dataPos++] & 0xFF) | (SceneEngine.sceneBytes[SceneEngine.dataPos++] & 0xFF) << 8);
    }
    
    static int readUShort() {
        return (SceneEngine.sceneBytes[SceneEngine.dataPos++] & 0xFF) | (SceneEngine.sceneBytes[SceneEngine.dataPos++] & 0xFF) << 8;
    }
    
    /**
     * Low byte first, the order both readers expect. Values outside -32768..65535 lose their high
     * bits.
     */
    static void writeShort(final int n) {
        SceneEngine.sceneBytes[SceneEngine.dataPos++] = (byte)(n & 0xFF);
        SceneEngine.sceneBytes[SceneEngine.dataPos++] = (byte)(n >> 8 & 0xFF);
    }
    
    /**
     * Negative counts move back; rewindHeader uses -4.
     */
    public static void skipBytes(final int n) {
        SceneEngine.dataPos += n;
    }
    
    // rewrites the position part of the record header that was just read
    static void rewindHeader() {
        // readHeaderSkip leaves dataPos just past the header, so -4 lands on the stored x.
        // Positions go back relative to the origin: with originX 20 and posX 50, the value 30 is
        // written.
        skipBytes(-4);
        writeShort(SceneEngine.posX - SceneEngine.originX);
        writeShort(SceneEngine.posY - SceneEngine.originY);
    }
    
    /**
     * Mirror of readRecord: each opcode's fields are written in the same order and widths. The
     * payload therefore stays opcodeSizes[n] long, and the offsets of later records stay valid.
     * Opcodes 2, 14 and unknown values write nothing.
     */
    static void writeRecord(final int n) {
        switch (n) {
            case 0:
                writeByte(SceneEngine.spriteId);
                writeShort(SceneEngine.frameId);
                writeBool(SceneEngine.visible);
                writeByte(SceneEngine.paletteIndex);
                writeByte(SceneEngine.animId);
                writeByte(SceneEngine.animCount);
                writeByte(SceneEngine.paletteId);
                writeByte(SceneEngine.soundId);
                break;
            case 1:
            case 19:
                writeShort(SceneEngine.width);
                writeShort(SceneEngine.height);
                break;
            case 3:
                writeByte(SceneEngine.spriteId);
                writeShort(SceneEngine.textId);
                writeBool(SceneEngine.visible);
                writeBool(SceneEngine.useAltFrame);
                writeByte(SceneEngine.alignH);
                writeByte(SceneEngine.alignV);
                writeByte(SceneEngine.paletteIndex);
                writeByte(SceneEngine.altFrameId);
                writeByte(SceneEngine.fontId);
                break;
            case 4:
                writeShort(SceneEngine.width);
                writeShort(SceneEngine.height);
                writeByte(SceneEngine.fontColor);
                writeByte(SceneEngine.spriteId);
                writeShort(SceneEngine.textId);
                writeBool(SceneEngine.visible);
                writeBool(SceneEngine.useAltFrame);
                writeByte(SceneEngine.alignH);
                writeByte(SceneEngine.alignV);
                writeByte(SceneEngine.paletteIndex);
                writeByte(SceneEngine.altFrameId);
                writeByte(SceneEngine.fontId);
                writeShort(SceneEngine.lineCount);
                writeShort(SceneEngine.lineHeight);
                writeShort(SceneEngine.lineSpacing);
                writeByte(SceneEngine.wrapMode);
                writeBool(SceneEngine.wrapFlag);
                break;
            case 5: {
                writeBool(SceneEngine.visible);
                writeShort(SceneEngine.width);
                writeShort(SceneEngine.height);
                // colorValue is split alpha first, the order readRecord rebuilds it in.
                final int n10 = 0xFF & SceneEngine.colorValue >> 24;
                final int n11 = 0xFF & SceneEngine.colorValue >> 16;
                final int n12 = 0xFF & SceneEngine.colorValue >> 8;
                final int n13 = 0xFF & SceneEngine.colorValue;
                writeByte(n10);
                writeByte(n11);
                writeByte(n12);
                writeByte(n13);
                writeBool(SceneEngine.fillFlag);
                break;
            }
            case 6: {
                writeBool(SceneEngine.visible);
                writeShort(SceneEngine.width);
                writeShort(SceneEngine.height);
                final int n2 = 0xFF & SceneEngine.colorValue >> 24;
                final int n3 = 0xFF & SceneEngine.colorValue >> 16;
                final int n4 = 0xFF & SceneEngine.colorValue >> 8;
                final int n5 = 0xFF & SceneEngine.colorValue;
                writeByte(n2);
                writeByte(n3);
                writeByte(n4);
                writeByte(n5);
                final int n6 = 0xFF & SceneEngine.colorValue2 >> 24;
                final int n7 = 0xFF & SceneEngine.colorValue2 >> 16;
                final int n8 = 0xFF & SceneEngine.colorValue2 >> 8;
                final int n9 = 0xFF & SceneEngine.colorValue2;
                writeByte(n6);
                writeByte(n7);
                writeByte(n8);
                writeByte(n9);
                // Round trip with readRecord: a stored 0 reads as mode 4 and writes back as 0. Any
                // other stored byte reads as 16 and writes back as 1.
                writeByte((SceneEngine.gradientMode == 4) ? 0 : 1);
                writeByte(SceneEngine.gradientStep);
                break;
            }
            case 7:
                // Opcode 7 keeps visible as a 16-bit 1 or 0, and readRecord compares it with 1.
                writeShort(SceneEngine.visible ? 1 : 0);
                writeShort(SceneEngine.linkedSceneId);
                break;
            case 8: {
                writeShort(SceneEngine.boundLeft);
                writeShort(SceneEngine.boundTop);
                writeShort(SceneEngine.boundRight);
                writeShort(SceneEngine.boundBottom);
                writeShort(SceneEngine.boundZ);
                writeShort(SceneEngine.boundZ2);
                final int n30 = 0xFF & SceneEngine.colorValue >> 24;
                final int n31 = 0xFF & SceneEngine.colorValue >> 16;
                final int n32 = 0xFF & SceneEngine.colorValue >> 8;
                final int n33 = 0xFF & SceneEngine.colorValue;
                // Opcode 8 stores each colour channel as a 16-bit value, 2 bytes each, which keeps
                // its payload at 22 bytes.
                writeShort(n30);
                writeShort(n31);
                writeShort(n32);
                writeShort(n33);
                writeShort(SceneEngine.visible ? 1 : 0);
                break;
            }
            case 9: {
                writeShort(SceneEngine.boundLeft);
                writeShort(SceneEngine.boundTop);
                writeShort(SceneEngine.boundRight);
                writeShort(SceneEngine.boundBottom);
                final int n14 = 0xFF & SceneEngine.colorValue >> 24;
                final int n15 = 0xFF & SceneEngine.colorValue >> 16;
                final int n16 = 0xFF & SceneEngine.colorValue >> 8;
                final int n17 = 0xFF & SceneEngine.colorValue;
                writeByte(n14);
                writeByte(n15);
                writeByte(n16);
                writeByte(n17);
                // The line thickness is stored in one byte, so values above 255 lose their high
                // bits.
                writeByte(SceneEngine.width);
                writeByte(SceneEngine.direction);
                writeBool(SceneEngine.visible);
                break;
            }
            case 10:
                writeShort(SceneEngine.width);
                writeShort(SceneEngine.height);
                writeBool(SceneEngine.flipX);
                writeBool(SceneEngine.flipY);
                break;
            case 11:
                writeBool(SceneEngine.enabledFlag);
                break;
            case 12:
            case 17:
                writeByte(SceneEngine.spriteId);
                writeShort(SceneEngine.frameId);
                writeBool(SceneEngine.visible);
                // Only opcode 17 has the mirrored byte. That keeps the opcode 12 payload at 20
                // bytes and the opcode 17 payload at 21.
                if (n == 17) {
                    writeBool(SceneEngine.mirrored);
                }
                writeByte(SceneEngine.paletteIndex);
                writeByte(SceneEngine.animId);
                writeBool(SceneEngine.hitFlag);
                writeByte(SceneEngine.altFrameId);
                writeShort(SceneEngine.tagX);
                writeShort(SceneEngine.offsetX);
                writeShort(SceneEngine.offsetY);
                writeBool(SceneEngine.useAltFrame);
                writeBool(SceneEngine.flipped);
                writeBool(SceneEngine.enabledFlag);
                writeBool(SceneEngine.hasAltFrame);
                writeShort(SceneEngine.hitCount);
                break;
            case 13: {
                writeShort(SceneEngine.width);
                writeShort(SceneEngine.height);
                // Opcode 13 stores RGB only. The top byte of colorValue is dropped here and comes
                // back as 0.
                final int n34 = 0xFF & SceneEngine.colorValue >> 16;
                final int n35 = 0xFF & SceneEngine.colorValue >> 8;
                final int n36 = 0xFF & SceneEngine.colorValue;
                writeByte(n34);
                writeByte(n35);
                writeByte(n36);
                writeShort(SceneEngine.arcStart);
                writeShort(SceneEngine.arcEnd);
                writeBool(SceneEngine.visible);
                break;
            }
            case 15:
                writeShort(SceneEngine.width);
                writeShort(SceneEngine.height);
                break;
            case 16: {
                writeShort(SceneEngine.boundLeft);
                writeShort(SceneEngine.boundTop);
                writeShort(SceneEngine.boundRight);
                writeShort(SceneEngine.boundBottom);
                final int n18 = 0xFF & SceneEngine.colorValue >> 24;
                final int n19 = 0xFF & SceneEngine.colorValue >> 16;
                final int n20 = 0xFF & SceneEngine.colorValue >> 8;
                final int n21 = 0xFF & SceneEngine.colorValue;
                writeByte(n18);
                writeByte(n19);
                writeByte(n20);
                writeByte(n21);
                writeByte(SceneEngine.alphaValue);
                final int n22 = 0xFF & SceneEngine.colorValue2 >> 24;
                final int n23 = 0xFF & SceneEngine.colorValue2 >> 16;
                final int n24 = 0xFF & SceneEngine.colorValue2 >> 8;
                final int n25 = 0xFF & SceneEngine.colorValue2;
                writeByte(n22);
                writeByte(n23);
                writeByte(n24);
                writeByte(n25);
                final int n26 = 0xFF & SceneEngine.colorValue3 >> 24;
                final int n27 = 0xFF & SceneEngine.colorValue3 >> 16;
                final int n28 = 0xFF & SceneEngine.colorValue3 >> 8;
                final int n29 = 0xFF & SceneEngine.colorValue3;
                writeByte(n26);
                writeByte(n27);
                writeByte(n28);
                writeByte(n29);
                writeByte(SceneEngine.width);
                writeByte(SceneEngine.direction);
                writeBool(SceneEngine.visible);
                break;
            }
            case 18:
                writeShort(SceneEngine.width);
                writeShort(SceneEngine.height);
                writeByte(SceneEngine.spriteId);
                writeShort(SceneEngine.textId);
                writeBool(SceneEngine.visible);
                writeByte(SceneEngine.paletteIndex);
                writeByte(SceneEngine.scrollStep);
                writeShort(SceneEngine.scrollPos);
                writeBool(SceneEngine.scrollWrap);
                writeBool(SceneEngine.skipFlag);
                break;
            default:
                break;
        }
    }
    
    /**
     * Decodes the 7-byte header at dataPos. The record index n is stored as curObjId, because the
     * bytes do not carry it. Positions become absolute by adding the origin of the scene that
     * loadScene last set. Example: a stored x of 30 with originX 20 gives posX 50.
     */
    public static void readHeader(final int n) {
        SceneEngine.curOpcode = readByte();
        SceneEngine.curFrameCode = readUShort();
        SceneEngine.curObjId = n;
        SceneEngine.posX = readShort();
        SceneEngine.posY = readShort();
        SceneEngine.posX += SceneEngine.originX;
        SceneEngine.posY += SceneEngine.originY;
    }
    
    /**
     * Same header walk as readHeader, but posX and posY are left untouched. seekWrite relies on
     * this to keep the position a setter has just put there.
     */
    public static void readHeaderSkip(final int n) {
        SceneEngine.curOpcode = readByte();
        SceneEngine.curFrameCode = readUShort();
        SceneEngine.curObjId = n;
        skipBytes(2);
        skipBytes(2);
    }
    
    /**
     * Decodes the payload of opcode n into the shared fields; dataPos must be just past the
     * header. Fields that an opcode does not carry keep their old values. hitFlag and tagX are
     * reset first, because hasHitFlag and hasLinkedRecord read them after loading any record type.
     */
    public static void readRecord(final int n) {
        SceneEngine.hitFlag = false;
        SceneEngine.tagX = -1;
        switch (n) {
            case 0:
                SceneEngine.spriteId = readUByte();
                SceneEngine.frameId = readShort();
                SceneEngine.visible = readBool();
                SceneEngine.paletteIndex = readByte();
                SceneEngine.animId = readByte();
                SceneEngine.animCount = readByte();
                SceneEngine.paletteId = readByte();
                SceneEngine.soundId = readUByte();
                break;
            case 1:
            case 19:
                SceneEngine.width = readUShort();
                SceneEngine.height = readUShort();
                break;
            case 3:
                // A stored font slot of 2 is read as 0, so text records 3 and 4 draw with
                // textSprites[0] in that case.
                if ((SceneEngine.spriteId = readUByte()) == 2) {
                    SceneEngine.spriteId = 0;
                }
                SceneEngine.textId = readShort();
                SceneEngine.visible = readBool();
                SceneEngine.useAltFrame = readBool();
                SceneEngine.alignH = readUByte();
                SceneEngine.alignV = readUByte();
                SceneEngine.paletteIndex = readByte();
                SceneEngine.altFrameId = readByte();
                SceneEngine.fontId = readByte();
                break;
            case 4:
                SceneEngine.width = readUShort();
                SceneEngine.height = readUShort();
                SceneEngine.fontColor = readByte();
                if ((SceneEngine.spriteId = readUByte()) == 2) {
                    SceneEngine.spriteId = 0;
                }
                SceneEngine.textId = readShort();
                SceneEngine.visible = readBool();
                SceneEngine.useAltFrame = readBool();
                SceneEngine.alignH = readUByte();
                SceneEngine.alignV = readUByte();
                SceneEngine.paletteIndex = readByte();
                SceneEngine.altFrameId = readByte();
                SceneEngine.fontId = readByte();
                SceneEngine.lineCount = readShort();
                SceneEngine.lineHeight = readShort();
                SceneEngine.lineSpacing = readShort();
                SceneEngine.wrapMode = readByte();
                SceneEngine.wrapFlag = readBool();
                break;
            case 5:
                SceneEngine.visible = readBool();
                SceneEngine.width = readUShort();
                SceneEngine.height = readUShort();
                // Four bytes, alpha first: 0xFF, 0x33, 0x66, 0x99 give 0xFF336699.
                SceneEngine.colorValue = (readUByte() << 24 | readUByte() << 16 | readUByte() << 8 | readUByte());
                SceneEngine.fillFlag = readBool();
                break;
            case 6:
                SceneEngine.visible = readBool();
                SceneEngine.width = readUShort();
                SceneEngine.height = readUShort();
                SceneEngine.colorValue = (readUByte() << 24 | readUByte() << 16 | readUByte() << 8 | readUByte());
                SceneEngine.colorValue2 = (readUByte() << 24 | readUByte() << 16 | readUByte() << 8 | readUByte());
                // Only the choice zero/nonzero is kept; see the matching line in writeRecord.
                SceneEngine.gradientMode = ((readUByte() == 0) ? 4 : 16);
                SceneEngine.gradientStep = readUByte();
                break;
            case 7:
                SceneEngine.visible = (readUShort() == 1);
                SceneEngine.linkedSceneId = readShort();
                break;
            case 8:
                SceneEngine.boundLeft = readUShort();
                SceneEngine.boundTop = readUShort();
                SceneEngine.boundRight = readUShort();
                SceneEngine.boundBottom = readUShort();
                SceneEngine.boundZ = readUShort();
                SceneEngine.boundZ2 = readUShort();
                // Each channel comes from a 16-bit field shifted into place.
                SceneEngine.colorValue = (readUShort() << 24 | readUShort() << 16 | readUShort() << 8 | readUShort());
                SceneEngine.visible = (readUShort() == 1);
                break;
            case 9:
                SceneEngine.boundLeft = readUShort();
                SceneEngine.boundTop = readUShort();
                SceneEngine.boundRight = readUShort();
                SceneEngine.boundBottom = readUShort();
                SceneEngine.colorValue = (readUByte() << 24 | readUByte() << 16 | readUByte() << 8 | readUByte());
                SceneEngine.width = readUByte();
                SceneEngine.direction = readUByte();
                SceneEngine.visible = readBool();
                break;
            case 10:
                SceneEngine.width = readUShort();
                SceneEngine.height = readUShort();
                SceneEngine.flipX = readBool();
                SceneEngine.flipY = readBool();
                break;
            case 11:
                SceneEngine.enabledFlag = readBool();
                break;
            case 12:
            case 17:
                SceneEngine.spriteId = readUByte();
                SceneEngine.frameId = readShort();
                SceneEngine.visible = readBool();
                // Opcode 12 has no mirrored byte and always reads as not mirrored.
                SceneEngine.mirrored = ((n == 17) ? readBool() : false);
                SceneEngine.paletteIndex = readByte();
                SceneEngine.animId = readByte();
                SceneEngine.hitFlag = readBool();
                SceneEngine.altFrameId = readByte();
                SceneEngine.tagX = readShort();
                SceneEngine.offsetX = readShort();
                SceneEngine.offsetY = readShort();
                SceneEngine.useAltFrame = readBool();
                SceneEngine.flipped = readBool();
                SceneEngine.enabledFlag = readBool();
                SceneEngine.hasAltFrame = readBool();
                SceneEngine.hitCount = readShort();
                // On sprite set 2, a hitCount of -1 is replaced at load: frames 6 and 177 get 19
                // and frame 8 gets 18. The break skips the second test once the first has matched.
                if (SceneEngine.spriteId == 2 && (SceneEngine.frameId == 6 || SceneEngine.frameId == 177) && SceneEngine.hitCount == -1) {
                    SceneEngine.hitCount = 19;
                    break;
                }
                if (SceneEngine.spriteId == 2 && SceneEngine.frameId == 8 && SceneEngine.hitCount == -1) {
                    SceneEngine.hitCount = 18;
                }
                break;
            case 13:
                SceneEngine.width = readUShort();
                SceneEngine.height = readUShort();
                // Three bytes, with no alpha, so colorValue >> 24 is 0 for opcode 13.
                SceneEngine.colorValue = (readUByte() << 16 | readUByte() << 8 | readUByte());
                SceneEngine.arcStart = readShort();
                SceneEngine.arcEnd = readShort();
                SceneEngine.visible = readBool();
                break;
            case 15:
                SceneEngine.width = readUShort();
                SceneEngine.height = readUShort();
                break;
            case 16:
                SceneEngine.boundLeft = readUShort();
                SceneEngine.boundTop = readUShort();
                SceneEngine.boundRight = readUShort();
                SceneEngine.boundBottom = readUShort();
                SceneEngine.colorValue = (readUByte() << 24 | readUByte() << 16 | readUByte() << 8 | readUByte());
                SceneEngine.alphaValue = readUByte();
                SceneEngine.colorValue2 = (readUByte() << 24 | readUByte() << 16 | readUByte() << 8 | readUByte());
                SceneEngine.colorValue3 = (readUByte() << 24 | readUByte() << 16 | readUByte() << 8 | readUByte());
                SceneEngine.width = readUByte();
                SceneEngine.direction = readUByte();
                SceneEngine.visible = readBool();
                break;
            case 18:
                SceneEngine.width = readUShort();
                SceneEngine.height = readUShort();
                SceneEngine.spriteId = readUByte();
                SceneEngine.textId = readShort();
                SceneEngine.visible = readBool();
                SceneEngine.paletteIndex = readByte();
                SceneEngine.scrollStep = readByte();
                SceneEngine.scrollPos = readShort();
                SceneEngine.scrollWrap = readBool();
                SceneEngine.skipFlag = readBool();
                break;
            default:
                break;
        }
    }
    
    /**
     * Returns the first record of scene n whose stored frame-code byte equals n2, or -1 if none
     * does. frameTypes keeps only the low byte, so an n2 outside 0..255 finds nothing.
     */
    static int findTextIndex(final int n, final int n2) {
        for (int i = 0; i < SceneEngine.frameTypes[n].length; ++i) {
            if ((SceneEngine.frameTypes[n][i] & 0xFF) == n2) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Makes scene sceneIndex current by pointing sceneBytes at its array, rewinding dataPos and
     * loading its origin. It returns the byte length, which callers use as the end of their record
     * walk. For a missing scene or a bad index the exception is logged and 0 comes back, so those
     * loops do not run.
     */
    public static int loadScene(final int sceneIndex) {
        SceneEngine.sceneIndex = sceneIndex;
        try {
            SceneEngine.sceneBytes = SceneEngine.sceneData[sceneIndex];
            SceneEngine.dataPos = 0;
            SceneEngine.originX = SceneEngine.frameTable[(sceneIndex << 1) + 0];
            SceneEngine.originY = SceneEngine.frameTable[(sceneIndex << 1) + 1];
            return SceneEngine.sceneBytes.length;
        }
        catch (Exception ex) {
            Platform.log(" NULLLLLLLLLLLLLLLLLL   " + sceneIndex);
            ex.printStackTrace();
            return 0;
        }
    }
    
    /**
     * Loads record n2 of scene n into the shared fields and their aliases, then puts dataPos back.
     * sceneBytes, sceneIndex and the origin stay switched to scene n. A caller walking another
     * scene therefore has to loadScene it again, as renderScene does after its nested draws.
     */
    public static void seekRecord(final int n, final int n2) {
        final int dataPos = SceneEngine.dataPos;
        loadScene(n);
        SceneEngine.dataPos = SceneEngine.frameOffsets[n][n2];
        readHeader(n2);
        readRecord(SceneEngine.curOpcode);
        copyRecordFields();
        SceneEngine.dataPos = dataPos;
    }
    
    /**
     * Packs the shared fields back into record n2 of scene n and restores dataPos afterwards. The
     * opcode comes from the stored header and every other value from the fields. The same record
     * therefore has to be loaded by seekRecord first; otherwise the fields of another record are
     * written over it.
     */
    public static void seekWrite(final int n, final int n2) {
        final int dataPos = SceneEngine.dataPos;
        loadScene(n);
        SceneEngine.dataPos = SceneEngine.frameOffsets[n][n2];
        readHeaderSkip(n2);
        rewindHeader();
        writeRecord(SceneEngine.curOpcode);
        SceneEngine.dataPos = dataPos;
    }
    
    /**
     * Loads record id and, if it carries a tag, also loads the record whose frame code matches the
     * tag. Only button records 12 and 17 read a tag. On true, the fields and curObjId describe the
     * linked record, and setVisible, handleFrame and renderScene write to it through curObjId.
     */
    public static boolean hasLinkedRecord(final int n, final int id) {
        seekRecord(n, id);
        if (SceneEngine.tagX == -1) {
            return false;
        }
        final int dataPos = SceneEngine.dataPos;
        // A tag that matches no record links nothing.
        final int textIndex = findTextIndex(n, SceneEngine.tagX);
        // dataPos is restored after the second load, so a walk in progress over scene n can go on.
        if (textIndex != -1) seekRecord(n, textIndex);
        SceneEngine.dataPos = dataPos;
        return textIndex != -1;
    }
    
    /**
     * A changed id drops every animation slot of scene n. renderScene rebuilds them from the
     * records on its next pass, so all of the scene's animations restart, not only this one.
     */
    public static void setAnimId(final int n, final int n2, final int animId) {
        seekRecord(n, n2);
        if (SceneEngine.animId != animId) {
            releaseSlots(n);
        }
        SceneEngine.animId = animId;
        seekWrite(n, n2);
    }
    
    /**
     * Unlike setAnimId, this rebuilds the slots at once. buildAnimSlots does nothing while the
     * scene still holds a slot, so an unchanged count leaves running animations alone.
     */
    public static void setAnimCount(final int n, final int n2, final int animCount) {
        seekRecord(n, n2);
        if (SceneEngine.animCount != animCount) {
            releaseSlots(n);
        }
        SceneEngine.animCount = animCount;
        seekWrite(n, n2);
        buildAnimSlots(n);
    }
    
    /**
     * The change also applies to the record linked by tag. Afterwards n2 is loaded again, so the
     * fields describe n2 for the caller.
     */
    public static void setVisible(final int n, final int n2, final boolean visible) {
        seekRecord(n, n2);
        SceneEngine.visible = visible;
        seekWrite(n, n2);
        if (hasLinkedRecord(n, n2)) {
            SceneEngine.visible = visible;
            seekWrite(n, SceneEngine.curObjId);
            seekRecord(n, n2);
        }
    }
    
    public static boolean isVisible(final int n, final int n2) {
        seekRecord(n, n2);
        return SceneEngine.visible;
    }
    
    public static boolean isEnabled(final int n, final int n2) {
        seekRecord(n, n2);
        return SceneEngine.enabledFlag;
    }
    
    /**
     * Covers the inclusive range i..n2 and does nothing when i > n2. Records linked by tag are not
     * changed, unlike with setVisible.
     */
    public static void fillVisible(final int n, int i, final int n2, final boolean visible) {
        if (i > n2) {
            return;
        }
        while (i <= n2) {
            seekRecord(n, i);
            SceneEngine.visible = visible;
            seekWrite(n, i);
            ++i;
        }
    }
    
    public static void setSkipFlag(final int n, final int n2, final boolean skipFlag) {
        seekRecord(n, n2);
        SceneEngine.skipFlag = skipFlag;
        seekWrite(n, n2);
    }
    
    public static void setEnabled(final int n, final int n2, final boolean enabledFlag) {
        seekRecord(n, n2);
        SceneEngine.enabledFlag = enabledFlag;
        seekWrite(n, n2);
    }
    
    /**
     * Sets the pressed state of a button record. Records with other opcodes return before anything
     * is written. A pressed button shows an alternate palette, an animation one higher, or frame
     * frameId+1, depending on what the record has.
     */
    public static void handleFrame(final int n, final int id, final boolean flipped) {
        seekRecord(n, id);
        if (SceneEngine.curOpcode != 12 && SceneEngine.curOpcode != 17) {
            return;
        }
        if (SceneEngine.sprites[SceneEngine.spriteId] != null) {
            // union of the normal and the alternate frame bounds
            SceneEngine.sprites[SceneEngine.spriteId].getFrameBounds(SceneEngine.clipBuf, SceneEngine.frameId, SceneEngine.posX, SceneEngine.posY, 0);
            SceneEngine.sprites[SceneEngine.spriteId].getFrameBounds(SceneEngine.clipBuf2, SceneEngine.hasAltFrame ? (SceneEngine.frameId + 1) : SceneEngine.frameId, SceneEngine.posX, SceneEngine.posY, 0);
            final int n2 = Platform.min(SceneEngine.clipBuf[0], SceneEngine.clipBuf2[0]);
            final int n3 = Platform.min(SceneEngine.clipBuf[1], SceneEngine.clipBuf2[1]);
            final int n4 = Platform.max(SceneEngine.clipBuf[2], SceneEngine.clipBuf2[2]);
            final int n5 = Platform.max(SceneEngine.clipBuf[3], SceneEngine.clipBuf2[3]);
            SceneEngine.clipBuf[0] = n2;
            SceneEngine.clipBuf[1] = n3;
            // getFrameBounds fills left, top, right and bottom; this turns them into a width and
            // height. Example: left 10 and right 50 give width 40.
            SceneEngine.clipBuf[2] = n4 - n2;
            SceneEngine.clipBuf[3] = n5 - n3;
            // Only records below the scene's marker index are in the cached canvas. For such a
            // record its area is queued for redraw, and the scene is made negative so the next
            // clip pass paints the cached records again.
            if (id < Platform.abs(SceneEngine.sceneDirection[n])) {
                pushClipArr(SceneEngine.clipBuf);
                setActive(n, true);
            }
        }
        SceneEngine.flipped = flipped;
        // A button with an alternate palette shows the press through useAltFrame alone. An
        // animated button switches its slot to anim animId+1 while pressed.
        if (SceneEngine.altFrameId != -1) {
            SceneEngine.useAltFrame = flipped;
        }
        else if (SceneEngine.animId >= 0) {
            final int animSlot = findAnimSlot(n, SceneEngine.curObjId);
            if (animSlot >= 0) {
                SceneEngine.animPool[animSlot].playAnim(SceneEngine.animId + (flipped ? 1 : 0), -1);
            }
            // Dropping every slot of the scene makes the next draw rebuild them. buildAnimSlots
            // then picks animId+1 from the flipped flag that seekWrite stores below.
            releaseSlots(n);
        }
        seekWrite(n, id);
        // The linked text record gets the same pressed state, so it switches to its alternate
        // palette together with the button.
        if (hasLinkedRecord(n, id)) {
            SceneEngine.useAltFrame = flipped;
            SceneEngine.flipped = flipped;
            seekWrite(n, SceneEngine.curObjId);
        }
    }
    
    public static void setSpriteId(final int n, final int n2, final int spriteId) {
        seekRecord(n, n2);
        SceneEngine.spriteId = spriteId;
        seekWrite(n, n2);
    }
    
    /**
     * x is absolute, with the origin included; seekWrite stores it relative to the scene origin.
     */
    public static void setPosX(final int n, final int n2, final int posX) {
        seekRecord(n, n2);
        SceneEngine.posX = posX;
        seekWrite(n, n2);
    }
    
    /**
     * Gives each listed record the same x.
     */
    public static void setAllX(final int n, final int[] array, final int n2) {
        for (int i = 0; i < array.length; ++i) {
            setPosX(n, array[i], n2);
        }
    }
    
    /**
     * Both coordinates are absolute, as in setPosX.
     */
    public static void setPos(final int n, final int n2, final int posX, final int posY) {
        seekRecord(n, n2);
        SceneEngine.posX = posX;
        SceneEngine.posY = posY;
        seekWrite(n, n2);
    }
    
    public static void setPosY(final int n, final int n2, final int posY) {
        seekRecord(n, n2);
        SceneEngine.posY = posY;
        seekWrite(n, n2);
    }
    
    /**
     * Gives each listed record the same y.
     */
    public static void setAllY(final int n, final int[] array, final int n2) {
        for (int i = 0; i < array.length; ++i) {
            setPosY(n, array[i], n2);
        }
    }
    
    public static void setWidth(final int n, final int n2, final int width) {
        seekRecord(n, n2);
        SceneEngine.width = width;
        seekWrite(n, n2);
    }
    
    public static void setHeight(final int n, final int n2, final int height) {
        seekRecord(n, n2);
        SceneEngine.height = height;
        seekWrite(n, n2);
    }
    
    public static void setFrameId(final int n, final int n2, final int frameId) {
        seekRecord(n, n2);
        SceneEngine.frameId = frameId;
        seekWrite(n, n2);
    }
    
    public static void setPaletteId(final int n, final int n2, final int paletteId) {
        seekRecord(n, n2);
        SceneEngine.paletteId = paletteId;
        seekWrite(n, n2);
    }
    
    public static void setHitFlag(final int n, final int n2, final boolean hitFlag) {
        seekRecord(n, n2);
        SceneEngine.hitFlag = hitFlag;
        seekWrite(n, n2);
    }
    
    public static void setMirror(final int n, final int n2, final boolean mirrored) {
        seekRecord(n, n2);
        SceneEngine.mirrored = mirrored;
        seekWrite(n, n2);
    }
    
    public static void setPaletteIndex(final int n, final int n2, final int paletteIndex) {
        seekRecord(n, n2);
        SceneEngine.paletteIndex = paletteIndex;
        seekWrite(n, n2);
    }
    
    public static void setSound(final int n, final int n2, final int soundId) {
        seekRecord(n, n2);
        SceneEngine.soundId = soundId;
        seekWrite(n, n2);
    }
    
    public static void setScrollStep(final int n, final int n2, final int scrollStep) {
        seekRecord(n, n2);
        SceneEngine.scrollStep = scrollStep;
        seekWrite(n, n2);
    }
    
    public static void setScrollPos(final int n, final int n2, final int scrollPos) {
        seekRecord(n, n2);
        SceneEngine.scrollPos = scrollPos;
        seekWrite(n, n2);
    }
    
    public static void setAlignH(final int n, final int n2, final int alignH) {
        seekRecord(n, n2);
        SceneEngine.alignH = alignH;
        seekWrite(n, n2);
    }
    
    /**
     * Passes record n2's absolute rectangle to Platform.clipRect and leaves the record's fields
     * loaded. drawTable reads the area position and size from them right after.
     */
    public static void applyBounds(final int n, final int n2) {
        seekRecord(n, n2);
        Platform.clipRect(SceneEngine.posX, SceneEngine.posY, SceneEngine.width, SceneEngine.height);
    }
    
    /**
     * Drops the cached text, so getText fetches the new id, and restarts any scrolling from offset
     * 0.
     */
    public static void setTextId(final int n, final int n2, final int textId) {
        seekRecord(n, n2);
        SceneEngine.textId = textId;
        SceneEngine.texts[n][n2] = null;
        SceneEngine.scrollPos = 0;
        seekWrite(n, n2);
    }
    
    /**
     * Caches s as the record's text. getText returns it instead of the textId lookup until
     * setTextId or resetTexts drops it.
     */
    public static void setText(final int n, final int n2, final String s) {
        SceneEngine.texts[n][n2] = s;
    }
    
    /**
     * These write the scene origin in frameTable, not a size. The next loadScene of scene n picks
     * the origin up, and because records are stored relative to it the whole scene moves.
     */
    public static void setSize(final int n, final int n2, final int n3) {
        setWidthStored(n, n2);
        setHeightStored(n, n3);
    }
    
    public static void setWidthStored(final int n, final int n2) {
        SceneEngine.frameTable[(n << 1) + 0] = (short)n2;
    }
    
    public static void setHeightStored(final int n, final int n2) {
        SceneEngine.frameTable[(n << 1) + 1] = (short)n2;
    }
    
    /**
     * Returns the origin x of scene n; getHeight returns the origin y.
     */
    public static int getWidth(final int n) {
        return SceneEngine.frameTable[(n << 1) + 0];
    }
    
    public static int getHeight(final int n) {
        return SceneEngine.frameTable[(n << 1) + 1];
    }
    
    /**
     * Loads every scene of the pack sceneName and binds the sprite and font sets used to draw
     * them. Any data, texts and origins held from before are replaced.
     */
    public static void loadSceneSet(final String sceneName, final int sceneCount, final Clock[] sprites, final Clock[] textSprites) {
        SceneEngine.sceneName = sceneName;
        SceneEngine.sceneCount = sceneCount;
        SceneEngine.sprites = sprites;
        SceneEngine.textSprites = textSprites;
        allocScene(SceneEngine.sceneCount);
        Platform.openPack(SceneEngine.sceneName);
        // allocScene has just set every entry to null, so each scene is read. scanScene runs
        // before loadFrames while the scene's marker byte is still 0, which it needs in order to
        // run.
        for (int i = 0; i < SceneEngine.sceneCount; ++i) {
            if (SceneEngine.sceneData[i] == null) {
                SceneEngine.sceneData[i] = Platform.readPackEntry(i);
                prepareScene(i);
                loadFrames(i);
            }
        }
        Platform.closePack();
    }
    
    /**
     * Fresh text arrays make getText fetch every text again. The lengths come from frameCounts.
     */
    public static void resetTexts() {
        for (int i = 0; i < SceneEngine.sceneCount; ++i) {
            SceneEngine.texts[i] = new String[SceneEngine.frameCounts[i]];
        }
    }
    
    /**
     * The first walk counts the records and notes where each header starts. The second pass stores
     * the offsets as shorts, so records must start below byte 32768, together with the low byte of
     * each frame code. The seekRecord in that pass needs the offset that was just stored.
     */
    static void loadFrames(final int n) {
        final int scene = loadScene(n);
        int i = 0;
        // Scratch buffer for the offsets; its length bounds the number of records a scene may
        // have.
        final int[] offsets = Clock.getIntBuffer(null);
        int n2 = 0;
        while (SceneEngine.dataPos < scene) {
            offsets[i++] = SceneEngine.dataPos;
            readHeader(n2);
            readRecord(SceneEngine.curOpcode);
            final int[] frameCounts = SceneEngine.frameCounts;
            final int n3 = n;
            ++frameCounts[n3];
            ++n2;
        }
        SceneEngine.texts[n] = new String[SceneEngine.frameCounts[n]];
        SceneEngine.frameOffsets[n] = new short[SceneEngine.frameCounts[n]];
        SceneEngine.frameTypes[n] = new byte[SceneEngine.frameCounts[n]];
        for (int j = 0; j < SceneEngine.frameCounts[n]; ++j) {
            SceneEngine.frameOffsets[n][j] = (short)offsets[j];
            seekRecord(n, j);
            SceneEngine.frameTypes[n][j] = (byte)SceneEngine.curFrameCode;
        }
    }
    
    public static int getFrameCount(final int n) {
        return SceneEngine.frameCounts[n];
    }
    
    /**
     * Replaces all per-scene tables for n scenes. The 60-slot animation pool and its keys are made
     * once and kept across calls. The arrays sized by sceneCount assume n equals it, which
     * loadSceneSet ensures.
     */
    static void allocScene(final int n) {
        SceneEngine.sceneData = new byte[n][];
        SceneEngine.frameTable = new short[n << 1];
        SceneEngine.sceneDirection = new byte[n];
        SceneEngine.frameCounts = new int[n];
        SceneEngine.frameOffsets = new short[SceneEngine.sceneCount][];
        SceneEngine.frameTypes = new byte[SceneEngine.sceneCount][];
        SceneEngine.texts = new String[SceneEngine.sceneCount][];
        if (SceneEngine.animPool == null) {
            SceneEngine.animPool = new SpriteEngine[60];
            for (int i = 0; i < 60; ++i) {
                SceneEngine.animPool[i] = new SpriteEngine();
            }
        }
        if (SceneEngine.animSlotKeys == null) {
            SceneEngine.animSlotKeys = new int[60];
            for (int j = 0; j < 60; ++j) {
                SceneEngine.animSlotKeys[j] = -1;
            }
        }
        (SceneEngine.clipRects = new short[200])[2] = -1;
    }
    
    public static void drawScene(final Graphics graphics, final int n, final int n2, final int n3) {
        drawSceneFlags(graphics, n, n2, n3, false);
    }
    
    /**
     * With a back buffer and queued rectangles, only the cached canvas is repainted, once per
     * rectangle, and nothing is drawn to the passed graphics. A scene without a marker is skipped
     * entirely. Otherwise the scene is drawn straight to graphics.
     */
    public static void drawSceneFlags(final Graphics graphics, final int n, final int n2, final int n3, final boolean b) {
        if (GameState.useBackBuffer && hasClip()) {
            if (!isActive(n)) {
                return;
            }
            // readClip works in short indices, hence the step of 4. The loop ends at the -1 width
            // slot.
            for (int i = 0; readClip(SceneEngine.clipBuf, i); i += 4) {
                Platform.setGraphicsClip(SceneEngine.graphics, SceneEngine.clipBuf[0], SceneEngine.clipBuf[1], SceneEngine.clipBuf[2], SceneEngine.clipBuf[3], true);
                // Each pass needs the scene negative again, because the previous pass flipped it
                // positive on reaching the marker.
                setActive(n, true);
                renderScene(SceneEngine.graphics, n, n2, n3, b, true);
                Platform.setGraphicsClip(SceneEngine.graphics, 0, 0, SceneEngine.canvas.getWidth(), SceneEngine.canvas.getHeight(), false);
            }
            return;
        }
        renderScene(graphics, n, n2, n3, b, false);
    }
    
    public static void drawSceneBasic(final Graphics graphics, final int n, final int n2, final int n3) {
        renderScene(graphics, n, n2, n3, false, false);
    }
    
    /**
     * Draws scene n with its origin shifted by (n2, n3). b blits the cached canvas first. b2 marks
     * a clip-rectangle pass and is dropped when there is no back buffer. The clip state and
     * currentGraphics are saved and restored. An exception ends the walk and is logged, and the
     * clip is still pushed back.
     */
    public static void renderScene(final Graphics g, final int n, final int n2, final int n3, final boolean b, boolean b2) {
        if (GameState.useBackBuffer && b) {
            Platform.drawImage(g, SceneEngine.canvas, 0, 0, 20, false);
        }
        if (!GameState.useBackBuffer) {
            b2 = false;
        }
        SceneController.saveClipState();
        try {
            final int savedClipX = Platform.getClipX();
            final int savedClipY = Platform.getClipY();
            final int savedClipWidth = Platform.getClipWidth();
            final int savedClipHeight = Platform.getClipHeight();
            // Animation slots are built on the first draw, or again after releaseSlots emptied
            // them.
            if (!hasSlots(n)) {
                buildAnimSlots(n);
            }
            final Graphics savedGraphics = Platform.currentGraphics;
            final int scene = loadScene(n);
            final int n4 = n2;
            final int n5 = n3;
            int n6 = 0;
            // n6 counts records in stored order, so it matches the frameOffsets index and the slot
            // key of each record.
            while (SceneEngine.dataPos < scene) {
                boolean b4 = true;
                readHeader(n6);
                // posX already includes the scene origin, so adding the draw offset gives screen
                // coordinates.
                int n7 = n4 + SceneEngine.posX;
                int n8 = n5 + SceneEngine.posY;
                readRecord(SceneEngine.curOpcode);
                Platform.currentGraphics = g;
                // With a cache canvas, the sign of the scene byte picks the target. While it is
                // negative, the records before the marker go into the canvas, and reaching the
                // marker flips the sign to positive.
                if (SceneEngine.inScene) {
                    if (SceneEngine.sceneDirection[n] < 0) {
                        if (n6 < -SceneEngine.sceneDirection[n]) {
                            Platform.currentGraphics = SceneEngine.graphics;
                        }
                        else {
                            setActive(n, false);
                        }
                    }
                    // A positive scene skips the records up to the marker, since the canvas
                    // already holds them. In a clip pass every other record is skipped as well.
                    // Opcode 7 is kept, so nested scenes can still repaint.
                    if (SceneEngine.sceneDirection[n] > 0 && (n6 <= SceneEngine.sceneDirection[n] || b2) && SceneEngine.curOpcode != 7) {
                        Platform.currentGraphics = null;
                    }
                }
                if (Platform.currentGraphics != null) {
                    switch (SceneEngine.curOpcode) {
                        case 0: {
                            if (!SceneEngine.visible) {
                                break;
                            }
                            // A soundId of 100 leaves render flag 18 alone. Any other value is
                            // handed to the renderer for the duration of this draw.
                            if (SceneEngine.soundId != 100) {
                                Platform.setRenderFlag(18, true);
                                Platform.setRenderValue(SceneEngine.soundId);
                            }
                            // An exception in this block, for example from a missing sprite set or
                            // a record that got no animation slot, is dropped, so the rest of the
                            // scene still draws. The render flag below is cleared either way.
                            try {
                                SceneEngine.sprites[SceneEngine.spriteId].setPaletteId(SceneEngine.paletteId);
                                if (SceneEngine.paletteIndex >= 0) {
                                    SceneEngine.sprites[SceneEngine.spriteId].setPaletteIndex(SceneEngine.paletteIndex);
                                }
                                if (SceneEngine.animId >= 0) {
                                    // Animated records draw through their pooled player, which
                                    // keeps its own frame; frameId is used only for static
                                    // records.
                                    final int animSlot = findAnimSlot(n, SceneEngine.curObjId);
                                    final SpriteEngine spriteEngine = SceneEngine.animPool[animSlot];
                                    spriteEngine.setPosition(n7, n8);
                                    spriteEngine.drawCurrentFrame();
                                }
                                else {
                                    try {
                                        SceneEngine.sprites[SceneEngine.spriteId].drawFrame(g, SceneEngine.frameId, n7, n8, 0);
                                    }
                                    catch (Exception ex2) {
                                        Platform.log("m_nSceneSpriteID: " + SceneEngine.spriteId + " frame:" + SceneEngine.frameId);
                                        ex2.printStackTrace();
                                    }
                                }
                            }
                            catch (Exception ex3) {}
                            if (SceneEngine.soundId != 100) {
                                Platform.disableRenderFlag(18);
                            }
                            break;
                        }
                        case 3: {
                            if (!SceneEngine.visible) {
                                break;
                            }
                            final String text = getText(n, SceneEngine.curObjId);
                            // A set useAltFrame swaps in altFrameId as the palette index of the
                            // font.
                            SceneEngine.textSprites[SceneEngine.spriteId].setPaletteIndex(SceneEngine.useAltFrame ? SceneEngine.altFrameId : SceneEngine.paletteIndex);
                            // alignH and alignV are combined into one anchor value for the font's
                            // drawString.
                            drawText(SceneEngine.spriteId, text, n7, n8, SceneEngine.alignH | SceneEngine.alignV);
                            break;
                        }
                        case 4: {
                            if (!SceneEngine.visible) {
                                break;
                            }
                            final String text2;
                            if ((text2 = getText(n, SceneEngine.curObjId)) == null) {
                                break;
                            }
                            // A negative fontColor keeps whatever colour the font already has.
                            if (SceneEngine.fontColor >= 0) {
                                SceneEngine.textSprites[SceneEngine.spriteId].setFontColor(SceneEngine.fontColor);
                            }
                            SceneEngine.textSprites[SceneEngine.spriteId].setPaletteIndex(SceneEngine.useAltFrame ? SceneEngine.altFrameId : SceneEngine.paletteIndex);
                            final short[] a = SceneEngine.textSprites[SceneEngine.spriteId].wrapText(text2, SceneEngine.width, SceneEngine.height, SceneEngine.wrapFlag);
                            SceneEngine.alignH = adjustFlags(SceneEngine.alignH);
                            // The anchor point inside the box follows the Graphics anchor bits:
                            // the right edge for RIGHT (8), the middle for HCENTER (1), and
                            // likewise BOTTOM (32) and VCENTER (2) vertically.
                            if ((SceneEngine.alignH & 0x8) != 0x0) {
                                n7 += SceneEngine.width;
                            }
                            else if ((SceneEngine.alignH & 0x1) != 0x0) {
                                n7 += SceneEngine.width >> 1;
                            }
                            if ((SceneEngine.alignV & 0x20) != 0x0) {
                                n8 += SceneEngine.height;
                            }
                            else if ((SceneEngine.alignV & 0x2) != 0x0) {
                                n8 += SceneEngine.height >> 1;
                            }
                            if (SceneEngine.wrapMode != -1) {
                                final short n13 = a[0];
                                if (n13 > 1 && n13 * SceneEngine.textSprites[SceneEngine.spriteId].getLineHeight() + (n13 - 1) * SceneEngine.textSprites[SceneEngine.spriteId].getLineSpacing() > SceneEngine.height) {
                                    SceneEngine.lineHeight = SceneEngine.height / (SceneEngine.textSprites[SceneEngine.spriteId].getLineHeight() + SceneEngine.textSprites[SceneEngine.spriteId].getLineSpacing());
                                    SceneEngine.lineCount = ((SceneEngine.wrapMode == 0) ? 0 : (n13 - SceneEngine.lineHeight));
                                }
                            }
                            drawWrapped(SceneEngine.spriteId, text2, a, n7 - 2, n8, SceneEngine.lineCount, SceneEngine.lineHeight, SceneEngine.alignH | SceneEngine.alignV, SceneEngine.lineSpacing);
                            break;
                        }
                        case 5: {
                            // Drawn only when the alpha byte is 0xFF. 0xFF336699 >> 24 is -1 and
                            // is drawn; 0x80336699 gives -128 and is skipped. The same goes for
                            // zero or negative sizes.
                            if (SceneEngine.visible && SceneEngine.width > 0 && SceneEngine.height > 0 && SceneEngine.colorValue >> 24 == -1) {
                                Platform.setColor(SceneEngine.colorValue);
                                // A set fillFlag draws a rounded outline with corner arcs of 10; a
                                // clear one fills the rectangle.
                                if (SceneEngine.fillFlag) {
                                    Platform.drawRoundRect(n7, n8, SceneEngine.width - 1, SceneEngine.height - 1, 10, 10);
                                    break;
                                }
                                Platform.fillRect(n7, n8, SceneEngine.width, SceneEngine.height);
                            }
                            break;
                        }
                        case 6: {
                            if (SceneEngine.visible) {
                                Platform.fillGradient(n7, n8, SceneEngine.width, SceneEngine.height, SceneEngine.colorValue, SceneEngine.colorValue2, SceneEngine.gradientMode);
                            }
                            break;
                        }
                        case 7: {
                            if (!SceneEngine.visible || SceneEngine.linkedSceneId == -1) {
                                break;
                            }
                            // The nested renderScene reuses sceneBytes and dataPos, so this scene
                            // and its cursor are saved here and reloaded below.
                            final int dataPos = SceneEngine.dataPos;
                            final int sceneIndex = SceneEngine.sceneIndex;
                            // In a clip pass, an active linked scene is made negative so that its
                            // cached records repaint inside this rectangle too.
                            if (isActive(SceneEngine.linkedSceneId) && b2) {
                                setActive(SceneEngine.linkedSceneId, true);
                            }
                            final boolean b5 = SceneEngine.inScene;
                            // The linked scene uses the cache logic only if it has a marker of its
                            // own; the previous state comes back afterwards.
                            SceneEngine.inScene = isActive(SceneEngine.linkedSceneId);
                            if (b2) {
                                if (SceneEngine.inScene) {
                                    renderScene(Platform.currentGraphics, SceneEngine.linkedSceneId, n7, n8, false, true);
                                }
                            }
                            else {
                                renderScene(Platform.currentGraphics, SceneEngine.linkedSceneId, n7, n8, false, false);
                            }
                            SceneEngine.inScene = b5;
                            // loadScene rewinds dataPos, so the saved cursor has to be put back
                            // after it.
                            loadScene(sceneIndex);
                            SceneEngine.dataPos = dataPos;
                            break;
                        }
                        case 8: {
                            if (SceneEngine.visible) {
                                // Triangles ignore the header position: their three points are
                                // relative to the scene origin plus the draw offset.
                                final int n15 = SceneEngine.originX + n2;
                                final int n17 = SceneEngine.originY + n3;
                                Platform.setColor(SceneEngine.colorValue);
                                Platform.fillTriangle(SceneEngine.boundLeft + n15, SceneEngine.boundTop + n17, SceneEngine.boundRight + n15, SceneEngine.boundBottom + n17, SceneEngine.boundZ + n15, SceneEngine.boundZ2 + n17);
                            }
                            break;
                        }
                        case 9: {
                            if (!SceneEngine.visible) {
                                break;
                            }
                            // Lines also ignore the header position; they run from the first bound
                            // pair to the second, relative to the origin.
                            final int n18 = SceneEngine.originX + n2;
                            final int n19 = SceneEngine.originY + n3;
                            final int n20 = SceneEngine.boundLeft + n18;
                            final int n21 = SceneEngine.boundTop + n19;
                            final int n22 = SceneEngine.boundRight + n18;
                            final int n23 = SceneEngine.boundBottom + n19;
                            final boolean b6 = SceneEngine.colorValue >> 24 != -1;
                            Platform.setColor(SceneEngine.colorValue);
                            Platform.drawLine(n20, n21, n22, n23);
                            if (SceneEngine.width > 1) {
                                // extra lines alternate on both sides of the first one
                                final int n24 = (SceneEngine.direction == 0) ? 0 : 1;
                                final int n25 = 1 - n24;
                                // Extra lines alternate between the two sides of the first one,
                                // moving one pixel out every second line. With width 4 the offsets
                                // are 0, +1, -1 and +2.
                                int n26 = 1;
                                for (int i = 0; i < SceneEngine.width - 1; ++i) {
                                    final int n27 = n26 * n24;
                                    final int n28 = n26 * n25;
                                    Platform.drawLine(n20 + n27, n21 + n28, n22 + n27, n23 + n28);
                                    if (i % 2 != 0) {
                                        if (n26 > 0) {
                                            ++n26;
                                        }
                                        else {
                                            --n26;
                                        }
                                    }
                                    n26 = -n26;
                                }
                            }
                            break;
                        }
                        case 10: {
                            // Position relative to the scene origin, without the draw offset.
                            final int n27 = SceneEngine.posX - SceneEngine.originX;
                            final int n28 = SceneEngine.posY - SceneEngine.originY;
                            // flipX picks the screen-space rectangle and a clear flipX the
                            // origin-relative one. With flipY the clip is replaced and stays for
                            // the following records; otherwise it is intersected and then set back
                            // to the values saved at the top.
                            if (SceneEngine.flipX) {
                                if (SceneEngine.flipY) {
                                    Platform.setClip(n7, n8, SceneEngine.width, SceneEngine.height);
                                    break;
                                }
                                Platform.clipRect(n7, n8, SceneEngine.width, SceneEngine.height);
                                Platform.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
                                break;
                            }
                            if (SceneEngine.flipY) {
                                Platform.setClip(n27, n28, SceneEngine.width, SceneEngine.height);
                                break;
                            }
                            Platform.clipRect(n27, n28, SceneEngine.width, SceneEngine.height);
                            Platform.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
                            break;
                        }
                        case 12:
                        case 17: {
                            if (!SceneEngine.visible) {
                                break;
                            }
                            // A disabled button is drawn with render flag 9 set and cleared again
                            // after.
                            final boolean flagged = !SceneEngine.enabledFlag;
                            if (flagged) {
                                Platform.enableRenderFlag(9);
                            }
                            if (SceneEngine.paletteIndex >= 0) {
                                SceneEngine.sprites[SceneEngine.spriteId].setPaletteIndex(SceneEngine.useAltFrame ? SceneEngine.altFrameId : SceneEngine.paletteIndex);
                            }
                            // Buttons reset the palette id; only sprite records (0) set one.
                            SceneEngine.sprites[SceneEngine.spriteId].setPaletteId(-1);
                            if (SceneEngine.animId >= 0) {
                                final int animSlot2 = findAnimSlot(n, SceneEngine.curObjId);
                                final SpriteEngine spriteEngine = SceneEngine.animPool[animSlot2];
                                spriteEngine.setPosition(n7, n8);
                                spriteEngine.drawCurrentFrame();
                            }
                            else if (SceneEngine.lastFlag && n == SceneEngine.lastSceneId && n6 == SceneEngine.lastObjId) {
                                SceneEngine.sprites[SceneEngine.spriteId].drawFrame(Platform.currentGraphics, currentFrame() + 1, n7, n8, 0);
                            }
                            else {
                                SceneEngine.sprites[SceneEngine.spriteId].drawFrame(Platform.currentGraphics, currentFrame(), n7, n8, 0);
                            }
                            int n29;
                            int n30;
                            int n31;
                            int n32;
                            // The button's centre comes from the module bounds when the frame has
                            // modules, and from the plain frame rectangle otherwise.
                            if (SceneEngine.sprites[SceneEngine.spriteId].getModuleCount(SceneEngine.frameId) > 0) {
                                SceneEngine.sprites[SceneEngine.spriteId].getFrameBounds(SceneEngine.clipBuf, SceneEngine.frameId, 0, 0, 0);
                                n29 = SceneEngine.clipBuf[0];
                                n30 = SceneEngine.clipBuf[1];
                                n31 = SceneEngine.clipBuf[2] - n29;
                                n32 = SceneEngine.clipBuf[3] - n30;
                            }
                            else {
                                n29 = SceneEngine.sprites[SceneEngine.spriteId].getFrameX(SceneEngine.frameId);
                                n30 = SceneEngine.sprites[SceneEngine.spriteId].getFrameY(SceneEngine.frameId);
                                n31 = SceneEngine.sprites[SceneEngine.spriteId].getFrameWidth(SceneEngine.frameId);
                                n32 = SceneEngine.sprites[SceneEngine.spriteId].getFrameHeight(SceneEngine.frameId);
                            }
                            // Example: bounds -10..30 by -20..20 give a 40x40 box centred at (10,
                            // 0). With posX 100, posY 50 and offset (5, 0), the linked text is
                            // placed at (115, 50).
                            final int n33 = (n31 >> 1) + n29;
                            final int n34 = (n32 >> 1) + n30;
                            final int n35 = SceneEngine.posX + n33;
                            final int n36 = SceneEngine.posY + n34;
                            final int n37 = n35 + SceneEngine.offsetX;
                            final int n38 = n36 + SceneEngine.offsetY;
                            final boolean flipped = SceneEngine.flipped;
                            // a linked text record is moved to the frame centre
                            if (hasLinkedRecord(n, n6)) {
                                // Only text records 3 and 4 are moved. Other linked records are
                                // still written back, but with their own position.
                                if (SceneEngine.curOpcode == 4 || SceneEngine.curOpcode == 3) {
                                    SceneEngine.posX = n37;
                                    SceneEngine.posY = n38;
                                    if (SceneEngine.curOpcode == 4) {
                                        if ((SceneEngine.alignH & 0x8) != 0x0) {
                                            SceneEngine.posX += SceneEngine.width;
                                        }
                                        else if ((SceneEngine.alignH & 0x1) != 0x0) {
                                            SceneEngine.posX -= SceneEngine.width >> 1;
                                        }
                                        if ((SceneEngine.alignV & 0x20) != 0x0) {
                                            SceneEngine.posY += SceneEngine.height;
                                        }
                                        else if ((SceneEngine.alignV & 0x2) != 0x0) {
                                            SceneEngine.posY -= SceneEngine.height >> 1;
                                        }
                                    }
                                }
                                // The linked record's fields are loaded at this point, so this
                                // stores the new position on it. The walk goes on from the
                                // restored dataPos.
                                seekWrite(n, SceneEngine.curObjId);
                            }
                            if (flagged) {
                                Platform.disableRenderFlag(9);
                            }
                            break;
                        }
                        case 13: {
                            if (SceneEngine.visible) {
                                Platform.setColor(SceneEngine.colorValue);
                                // arcStart and arcEnd are passed on unchanged to Platform.fillArc.
                                Platform.fillArc(n7, n8, SceneEngine.width, SceneEngine.height, SceneEngine.arcStart, SceneEngine.arcEnd);
                            }
                            break;
                        }
                        case 15: {
                            // The list grid draws other scenes through seekRecord and drawScene,
                            // so this scene and cursor are saved and reloaded after. The grid is
                            // drawn without the cache logic.
                            final int sceneIndex2 = SceneEngine.sceneIndex;
                            final int dataPos2 = SceneEngine.dataPos;
                            final boolean inScene = SceneEngine.inScene;
                            SceneEngine.inScene = false;
                            drawTable();
                            SceneEngine.inScene = inScene;
                            loadScene(sceneIndex2);
                            SceneEngine.dataPos = dataPos2;
                            break;
                        }
                        case 16: {
                            if (!SceneEngine.visible) {
                                break;
                            }
                            final int n18 = SceneEngine.originX + n2;
                            final int n19 = SceneEngine.originY + n3;
                            final int n20 = SceneEngine.boundLeft + n18;
                            final int n21 = SceneEngine.boundTop + n19;
                            final int n22 = SceneEngine.boundRight + n18;
                            final int n23 = SceneEngine.boundBottom + n19;
                            // Lines are stacked across the thickness, one pixel apart, starting
                            // half the width before the given line.
                            final int stepX = (SceneEngine.direction == 0) ? 0 : 1;
                            final int stepY = 1 - stepX;
                            int shiftX = -stepX * (SceneEngine.width >> 1);
                            int shiftY = -stepY * (SceneEngine.width >> 1);
                            // lines outside the core band fade between the two edge colours
                            final int edge = SceneEngine.width - SceneEngine.alphaValue >> 1;
                            int edgeColor = SceneEngine.colorValue3;
                            // If the core fills the whole width, edge is 0 and every line is
                            // a core line, so no fade step is needed.
                            int colorStep = (edge == 0) ? 0 : (SceneEngine.colorValue2 - SceneEngine.colorValue3) / edge;
                            for (int i = 0; i < SceneEngine.width; ++i) {
                                final boolean inCore = i >= edge && i < SceneEngine.width - edge;
                                final int lineColor = inCore ? SceneEngine.colorValue : edgeColor;
                                if (lineColor >> 24 != -1) {
                                    Platform.setColor(lineColor);
                                    Platform.drawLine(n20 + shiftX, n21 + shiftY, n22 + shiftX, n23 + shiftY);
                                }
                                else {
                                    Platform.setColor(lineColor);
                                    Platform.drawLine(n20 + shiftX, n21 + shiftY, n22 + shiftX, n23 + shiftY);
                                }
                                // At the last line of the near band, the colour jumps to
                                // colorValue2 and the step reverses, so the far band fades the
                                // other way.
                                if (!inCore) {
                                    if (i == edge - 1) {
                                        edgeColor = SceneEngine.colorValue2;
                                        colorStep = -colorStep;
                                    }
                                    edgeColor += colorStep;
                                }
                                shiftX += stepX;
                                shiftY += stepY;
                            }
                            break;
                        }
                        case 18: {
                            if (!SceneEngine.visible) {
                                break;
                            }
                            // The drawing below can only set scrollDone again, from the wrapping
                            // marquee mode.
                            SceneEngine.scrollDone = false;
                            SceneController.saveClipState();
                            try {
                                // Text outside the record's box is cut off, which is what makes
                                // the scroll modes work.
                                Platform.setClip(n7, n8, SceneEngine.width, SceneEngine.height);
                                String text3 = getText(n, SceneEngine.curObjId);
                                // measureText leaves its result in Clock.textWidth; that is where
                                // cb is read from.
                                SceneEngine.textSprites[SceneEngine.spriteId].measureText(text3);
                                SceneEngine.textSprites[SceneEngine.spriteId].setPaletteIndex(SceneEngine.paletteIndex);
                                int cb = Clock.textWidth;
                                // long labels are shortened with ".." until they fit
                                if (text3 != null && !SceneEngine.skipText && text3.length() > 10 && cb > SceneEngine.width && SceneEngine.tableData[0][0] != null && !SceneEngine.skipFlag) {
                                    // Keeps 10 characters and adds "..", then fewer, until the
                                    // label fits. Example: "ABCDEFGHIJKL" first becomes
                                    // "ABCDEFGHIJ..". After one character the result stays even if
                                    // it is still too wide.
                                    for (int len = 10; len > 0; --len) {
                                        text3 = text3.substring(0, len).concat("..");
                                        SceneEngine.textSprites[SceneEngine.spriteId].measureText(text3);
                                        cb = Clock.textWidth;
                                        if (cb <= SceneEngine.width) {
                                            break;
                                        }
                                    }
                                }
                                // Record 19 of scene 35 alone wraps its text over several lines
                                // and scrolls vertically when the text is taller than the box.
                                // Every other opcode 18 record stays on one line.
                                if (n == 35 && SceneEngine.curObjId == 19) {
                                    final short[] a2 = SceneEngine.textSprites[SceneEngine.spriteId].wrapText(text3, SceneEngine.width, -1, false);
                                    final short lines = a2[0];
                                    final int ct = SceneEngine.textSprites[SceneEngine.spriteId].getLinesHeight(lines);
                                    if (ct <= SceneEngine.height) {
                                        SceneEngine.alignH = adjustFlags(SceneEngine.alignH);
                                        if ((SceneEngine.alignH & 0x8) != 0x0) {
                                            n7 += SceneEngine.width;
                                        }
                                        else if ((SceneEngine.alignH & 0x1) != 0x0) {
                                            n7 += SceneEngine.width >> 1;
                                        }
                                        if ((SceneEngine.alignV & 0x20) != 0x0) {
                                            n8 += SceneEngine.height;
                                        }
                                        else if ((SceneEngine.alignV & 0x2) != 0x0) {
                                            n8 += SceneEngine.height >> 1;
                                        }
                                        if (SceneEngine.wrapMode != -1 && lines > 1 && ct > SceneEngine.height) {
                                            SceneEngine.lineHeight = SceneEngine.height / (SceneEngine.textSprites[SceneEngine.spriteId].getLineHeight() + SceneEngine.textSprites[SceneEngine.spriteId].getLineSpacing());
                                            SceneEngine.lineCount = ((SceneEngine.wrapMode == 0) ? 0 : (lines - SceneEngine.lineHeight));
                                        }
                                        drawWrapped(SceneEngine.spriteId, text3, a2, n7, n8, SceneEngine.lineCount, SceneEngine.lineHeight, SceneEngine.alignH | SceneEngine.alignV, SceneEngine.lineSpacing);
                                    }
                                    else {
                                        // vertical scrolling of text that is taller than the box
                                        int textY;
                                        // With skipFlag clear the text stays at scrollPos below
                                        // the box, and the offset is not changed here.
                                        if (!SceneEngine.skipFlag) {
                                            textY = n8 + SceneEngine.height + SceneEngine.scrollPos;
                                        }
                                        else if (SceneEngine.scrollWrap) {
                                            textY = n8 + SceneEngine.height + SceneEngine.scrollPos;
                                            if (Platform.isPointerDown() && Platform.isPointerInRect(n7, n8, SceneEngine.width, SceneEngine.height)) {
                                                SceneEngine.scrollPos += Platform.getPointerY() - Platform.getPrevPointerY();
                                            }
                                            else if (GameState.getLanguage() == 17) {
                                                SceneEngine.scrollPos += SceneEngine.scrollStep;
                                            }
                                            else {
                                                SceneEngine.scrollPos -= ((SceneEngine.scrollPos > -(SceneEngine.height >> 1)) ? (SceneEngine.scrollStep << 1) : SceneEngine.scrollStep);
                                            }
                                            // Dragging past 0 jumps to the far end. Scrolling past
                                            // the full text height plus the box height marks the
                                            // run done and starts over at 0.
                                            if (SceneEngine.scrollPos > 0) {
                                                SceneEngine.scrollPos -= ct + SceneEngine.height;
                                            }
                                            else if (SceneEngine.scrollPos < -(ct + SceneEngine.height)) {
                                                SceneEngine.scrollDone = true;
                                                SceneEngine.scrollPos = 0;
                                            }
                                        }
                                        else {
                                            // Ping-pong mode: scrollPos counts quarter pixels and
                                            // reverses direction at either bound, so the text
                                            // moves back and forth slowly.
                                            SceneEngine.scrollPos += SceneEngine.scrollStep;
                                            final int minPos = -(ct - SceneEngine.height + 4) * 4;
                                            final int maxPos = 16;
                                            if (SceneEngine.scrollPos <= minPos || SceneEngine.scrollPos >= maxPos) {
                                                SceneEngine.scrollStep = -SceneEngine.scrollStep;
                                                SceneEngine.scrollPos = Platform.clamp(minPos, maxPos, SceneEngine.scrollPos);
                                            }
                                            textY = n8 + SceneEngine.scrollPos / 4;
                                        }
                                        final String text4;
                                        if (SceneEngine.visible && (text4 = getText(n, SceneEngine.curObjId)) != null) {
                                            if (SceneEngine.fontColor >= 0) {
                                                SceneEngine.textSprites[SceneEngine.spriteId].setFontColor(SceneEngine.fontColor);
                                            }
                                            SceneEngine.textSprites[SceneEngine.spriteId].setPaletteIndex(SceneEngine.useAltFrame ? SceneEngine.altFrameId : SceneEngine.paletteIndex);
                                            SceneEngine.alignH = adjustFlags(SceneEngine.alignH);
                                            if ((SceneEngine.alignH & 0x8) != 0x0) {
                                                n7 += SceneEngine.width;
                                            }
                                            else if ((SceneEngine.alignH & 0x1) != 0x0) {
                                                n7 += SceneEngine.width >> 1;
                                            }
                                            if ((SceneEngine.alignV & 0x20) != 0x0) {
                                                textY += SceneEngine.height;
                                            }
                                            else if ((SceneEngine.alignV & 0x2) != 0x0) {
                                                textY += SceneEngine.height >> 1;
                                            }
                                            if (SceneEngine.wrapMode != -1 && lines > 1 && ct > SceneEngine.height) {
                                                SceneEngine.lineHeight = SceneEngine.height / (SceneEngine.textSprites[SceneEngine.spriteId].getLineHeight() + SceneEngine.textSprites[SceneEngine.spriteId].getLineSpacing());
                                                SceneEngine.lineCount = ((SceneEngine.wrapMode == 0) ? 0 : (lines - SceneEngine.lineHeight));
                                            }
                                            drawWrapped(SceneEngine.spriteId, text4, a2, n7, textY, SceneEngine.lineCount, SceneEngine.lineHeight, SceneEngine.alignH | SceneEngine.alignV, SceneEngine.lineSpacing);
                                        }
                                        // Saves the moved scrollPos, and a scrollStep that may
                                        // have reversed, into the record for the next frame.
                                        seekWrite(n, SceneEngine.curObjId);
                                    }
                                }
                                else if (cb <= SceneEngine.width) {
                                    // A label that fits is centred in the box; anchor 3 is HCENTER
                                    // | VCENTER.
                                    drawText(SceneEngine.spriteId, text3, n7 + (SceneEngine.width >> 1), n8 + (SceneEngine.height >> 1), 3);
                                }
                                else {
                                    // horizontal scrolling of text that is wider than the box
                                    int textX;
                                    // Same three modes as the vertical case, with the width and
                                    // text width in place of the heights.
                                    if (!SceneEngine.skipFlag) {
                                        textX = n7 + SceneEngine.width + SceneEngine.scrollPos;
                                    }
                                    else if (SceneEngine.scrollWrap) {
                                        textX = n7 + SceneEngine.width + SceneEngine.scrollPos;
                                        if (Platform.isPointerDown() && Platform.isPointerInRect(n7, n8, SceneEngine.width, SceneEngine.height)) {
                                            SceneEngine.scrollPos += Platform.getPointerX() - Platform.getPrevPointerX();
                                        }
                                        else if (GameState.getLanguage() == 17) {
                                            SceneEngine.scrollPos += SceneEngine.scrollStep;
                                        }
                                        else {
                                            SceneEngine.scrollPos -= ((SceneEngine.scrollPos > -(SceneEngine.width >> 1)) ? (SceneEngine.scrollStep << 1) : SceneEngine.scrollStep);
                                        }
                                        if (SceneEngine.scrollPos > 0) {
                                            // Example with a 120 px text in a 100 px box: dragging
                                            // past 0 moves scrollPos back by 220. Scrolling below
                                            // -220 means the text has fully left the box, so
                                            // scrollDone is set and the run starts over.
                                            SceneEngine.scrollPos -= cb + SceneEngine.width;
                                        }
                                        else if (SceneEngine.scrollPos < -(cb + SceneEngine.width)) {
                                            SceneEngine.scrollDone = true;
                                            SceneEngine.scrollPos = 0;
                                        }
                                    }
                                    else {
                                        SceneEngine.scrollPos += SceneEngine.scrollStep;
                                        // Example with a 120 px text in a 100 px box: minPos is
                                        // -96, so textX runs from 24 px left of the box to 4 px
                                        // right (16 / 4). That is 4 px beyond the overflow at each
                                        // end.
                                        final int minPos = -(cb - SceneEngine.width + 4) * 4;
                                        final int maxPos = 16;
                                        if (SceneEngine.scrollPos <= minPos || SceneEngine.scrollPos >= maxPos) {
                                            SceneEngine.scrollStep = -SceneEngine.scrollStep;
                                            SceneEngine.scrollPos = Platform.clamp(minPos, maxPos, SceneEngine.scrollPos);
                                        }
                                        textX = n7 + SceneEngine.scrollPos / 4;
                                    }
                                    // Anchor 6 is VCENTER | LEFT: textX is the left end of the
                                    // text.
                                    drawText(SceneEngine.spriteId, text3, textX, n8 + (SceneEngine.height >> 1), 6);
                                    // Keeps the scroll state in the record across frames.
                                    seekWrite(n, SceneEngine.curObjId);
                                }
                            }
                            catch (Exception ex) {
                                Platform.logException(ex);
                            }
                            SceneController.pushClip();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                ++n6;
            }
            Platform.currentGraphics = savedGraphics;
        }
        catch (Exception ex4) {
            Platform.logException(ex4);
        }
        SceneController.pushClip();
    }
    
    /**
     * Frame for a button record. Example with frameId 40 and hasAltFrame: pressed gives 41,
     * mirrored but not pressed gives 42, and neither gives 40. Without hasAltFrame it is always
     * frameId.
     */
    static int currentFrame() {
        if (SceneEngine.hasAltFrame) {
            if (SceneEngine.flipped) {
                return SceneEngine.frameId + 1;
            }
            if (SceneEngine.mirrored) {
                return SceneEngine.frameId + 2;
            }
        }
        return SceneEngine.frameId;
    }
    
    /**
     * Returns the cached text of the record, or fetches it by the textId currently loaded, so the
     * record's fields must be loaded first. A failed lookup caches the literal "null". A record
     * with textId -1 and nothing cached returns null.
     */
    static String getText(final int n, final int n2) {
        String text = SceneEngine.texts[n][n2];
        if (text == null && SceneEngine.textId != -1) {
            text = BuildController.getText(SceneEngine.textId);
            if (text == null) {
                text = "null";
            }
            SceneEngine.texts[n][n2] = text;
        }
        return text;
    }
    
    /**
     * Gives each animated sprite (0) or button (12, 17) record of scene n a pooled player, unless
     * the scene already holds a slot. When the 60 slots run out, later records get none.
     */
    public static void buildAnimSlots(final int n) {
        if (!hasSlots(n)) {
            final int scene = loadScene(n);
            int n2 = 0;
            while (SceneEngine.dataPos < scene) {
                readHeader(n2);
                // Sprites (0) and buttons (12, 17) get a slot when they are animated.
                if (SceneEngine.curOpcode != 0 && SceneEngine.curOpcode != 12 && SceneEngine.curOpcode != 17) {
                    skipBytes(SceneEngine.opcodeSizes[SceneEngine.curOpcode]);
                }
                else {
                    readRecord(SceneEngine.curOpcode);
                    if (SceneEngine.animId != -1) {
                        final int freeSlot = freeSlot();
                        if (freeSlot != -1) {
                            SceneEngine.animSlotKeys[freeSlot] = makeSlotKey(n, SceneEngine.curObjId);
                            final SpriteEngine spriteEngine = SceneEngine.animPool[freeSlot];
                            spriteEngine.setSprite(SceneEngine.sprites[SceneEngine.spriteId]);
                            // Opcode 0 records do not carry a flipped byte, so the field could
                            // hold a value from an earlier record. The opcode test keeps it out of
                            // sprite records.
                            final int n3 = SceneEngine.animId + ((SceneEngine.curOpcode != 0 && SceneEngine.flipped) ? 1 : 0);
                            Platform.log(new StringBuffer().append("Sprite: ").append(SceneEngine.spriteId).append("SetAnim: ").append(n3).append(" count: ").append(SceneEngine.animCount).toString());
                            spriteEngine.playAnim(n3, SceneEngine.animCount);
                        }
                    }
                }
                ++n2;
            }
        }
    }
    
    /**
     * Linear search for the slot of record n2 in scene n; -1 when the record has no slot.
     */
    static final int findAnimSlot(final int n, final int n2) {
        final int key = makeSlotKey(n, n2);
        if (SceneEngine.animSlotKeys != null) {
            for (int i = 0; i < 60; ++i) {
                if (SceneEngine.animSlotKeys[i] == key) {
                    return i;
                }
            }
        }
        return -1;
    }
    
    /**
     * Scene half of a key. A free key (-1) yields 65535, so free slots match no scene index below
     * that.
     */
    static final int animSlotObj(final int n) {
        return n >> 16 & 0xFFFF;
    }
    
    // slot key: scene index in the high 16 bits, record index in the low 16 bits
    static final int makeSlotKey(final int n, final int n2) {
        // Example: scene 3, record 7 gives 0x30007, which is 196615. Record indices must stay
        // below 65536.
        return n << 16 | n2;
    }
    
    /**
     * Advances every player of scene n by n2, or by a fixed 20 while animEnabled is off.
     */
    public static void updateAnimSlots(final int n, final int n2) {
        for (int i = 0; i < 60; ++i) {
            if (animSlotObj(SceneEngine.animSlotKeys[i]) == n) {
                if (SceneEngine.animEnabled) {
                    SceneEngine.animPool[i].advanceFrame(n2);
                }
                else {
                    SceneEngine.animPool[i].advanceFrame(20);
                }
            }
        }
    }
    
    /**
     * Frees every slot of scene n: the key goes back to -1, and the player is stopped and detached
     * from its sprite.
     */
    public static void releaseSlots(final int n) {
        if (SceneEngine.animSlotKeys == null) {
            return;
        }
        for (int i = 0; i < 60; ++i) {
            if (animSlotObj(SceneEngine.animSlotKeys[i]) == n) {
                SceneEngine.animSlotKeys[i] = -1;
                SceneEngine.animPool[i].playAnim(-1, 1);
                SceneEngine.animPool[i].setSprite(null);
            }
        }
    }
    
    static int freeSlot() {
        for (int i = 0; i < 60; ++i) {
            if (SceneEngine.animSlotKeys[i] == -1) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * True if any slot belongs to scene n. renderScene and buildAnimSlots take this to mean that
     * the scene's slots are already built.
     */
    public static boolean hasSlots(final int n) {
        for (int i = 0; i < 60; ++i) {
            if (animSlotObj(SceneEngine.animSlotKeys[i]) == n) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * A record without a slot counts as done.
     */
    public static boolean isSlotDone(final int n, final int n2) {
        final int animSlot = findAnimSlot(n, n2);
        return animSlot == -1 || SceneEngine.animPool[animSlot].isAnimDone();
    }
    
    /**
     * Without a back buffer the call does nothing. Otherwise inScene is true exactly when canvas
     * is not null.
     */
    public static void setCanvas(final GameImage canvas) {
        if (GameState.useBackBuffer) {
            SceneEngine.canvas = canvas;
            SceneEngine.graphics = ((SceneEngine.inScene = (canvas != null)) ? canvas.getGraphics() : null);
        }
    }
    
    public static void prepareScene(final int n) {
        scanScene(n);
    }
    
    /**
     * Queues a full 320x240 redraw, so the next clip pass repaints the whole cached canvas.
     */
    public static void restoreClip() {
        if (SceneEngine.clipRects != null) {
            clearClip();
            pushClip(0, 0, 320, 240);
        }
    }
    
    /**
     * Finds the first opcode 11 record with its flag set and stores its index as the scene's
     * marker, made negative so the cached part gets drawn. Only scenes still at 0 are scanned. A
     * marker at record 0 leaves the byte at 0, which reads as no marker.
     */
    static void scanScene(final int n) {
        if (SceneEngine.sceneDirection[n] == 0) {
            final int scene = loadScene(n);
            int n2 = 0;
            while (SceneEngine.dataPos < scene) {
                readHeader(n2);
                if (SceneEngine.curOpcode == 11) {
                    readRecord(11);
                    if (SceneEngine.enabledFlag) {
                        SceneEngine.sceneDirection[SceneEngine.sceneIndex] = (byte)n2;
                        setActive(SceneEngine.sceneIndex, true);
                        return;
                    }
                }
                else {
                    // Records that are not opcode 11 are stepped over by their payload size alone.
                    skipBytes(SceneEngine.opcodeSizes[SceneEngine.curOpcode]);
                }
                ++n2;
            }
        }
    }
    
    public static boolean isActive(final int n) {
        return SceneEngine.sceneDirection[n] != 0;
    }
    
    /**
     * true makes the value negative and false makes it positive; 0 stays 0. Example: 5 with true
     * gives -5, -5 with true stays -5, and -5 with false gives 5.
     */
    public static void setActive(final int n, final boolean b) {
        if (b ? (SceneEngine.sceneDirection[n] > 0) : (SceneEngine.sceneDirection[n] < 0)) {
            final int n2 = n;
            SceneEngine.sceneDirection[n2] *= -1;
        }
    }
    
    public static boolean hasHitFlag(final int n, final int n2) {
        seekRecord(n, n2);
        return SceneEngine.hitFlag;
    }
    
    /**
     * Sets up a list grid through startClip with no per-item array.
     */
    public static final void addClipRect(final int n, final int n2, final int n3, final int n4, final int n5, final boolean b, final boolean b2) {
        startClip(n, n2, n3, n4, null, n5, b, b2);
    }
    
    /**
     * Binds a list: area record (gridSceneId, gridObjId), cell scene gridSpriteId drawn once per
     * item, marker record gridSpriteY in it, and gridFrameId, the cell-scene record whose size is
     * one cell. It clears focus, scroll offset and bound columns. Columns are bound afterwards
     * with addTable.
     */
    public static final void startClip(final int gridSceneId, final int gridObjId, final int gridSpriteId, final int gridSpriteY, final short[] gridSpacing, final int gridFrameId, final boolean gridVertical, final boolean gridLoop) {
        SceneEngine.highlightObjId = -1;
        SceneEngine.gridMarker = -1;
        SceneEngine.focusIndex = -1;
        SceneEngine.focusIndex2 = -1;
        SceneEngine.gridSceneId = gridSceneId;
        SceneEngine.gridObjId = gridObjId;
        SceneEngine.gridSpriteId = gridSpriteId;
        SceneEngine.gridSpriteY = gridSpriteY;
        SceneEngine.gridVertical = gridVertical;
        SceneEngine.gridLoop = gridLoop;
        SceneEngine.gridSpacing = gridSpacing;
        SceneEngine.gridFrameId = gridFrameId;
        gridOriginScreen = gridSceneId;
        gridOriginElement = gridObjId;
        SceneEngine.clipY = 0;
        SceneEngine.clipX = 0;
        SceneEngine.tableSize = 0;
        seekRecord(SceneEngine.gridSpriteId, SceneEngine.gridFrameId);
        final int width = SceneEngine.width;
        final int height = SceneEngine.height;
        seekRecord(SceneEngine.gridSceneId, SceneEngine.gridObjId);
        final int width2 = SceneEngine.width;
        final int height2 = SceneEngine.height;
        // Example: a 100x200 area with 30x40 cells gives 3 items per row and 5 visible rows in a
        // vertical list. In a horizontal list it gives 5 items per column and 3 visible columns.
        SceneEngine.gridCols = (SceneEngine.gridVertical ? (width2 / width) : (height2 / height));
        SceneEngine.gridRows = (SceneEngine.gridVertical ? (height2 / height) : (width2 / width));
        // addTable divides by gridCols; a cell larger than the area still lays out one item per
        // line.
        if (SceneEngine.gridCols == 0) {
            SceneEngine.gridCols = 1;
        }
    }
    
    /**
     * No grid is drawn until the next startClip, because drawTable returns while gridSceneId is
     * -1.
     */
    public static final void resetClip() {
        SceneEngine.focusIndex = -1;
        SceneEngine.focusIndex2 = -1;
        SceneEngine.gridSceneId = -1;
        clearTable();
    }
    
    /**
     * Returns the values bound to record n with column kind n2, the first matching row, or null.
     * All 100 rows are scanned.
     */
    public static final Object getTableValue(final int n, final int n2) {
        if (SceneEngine.tableData == null) {
            return null;
        }
        int[] array = null;
        for (int i = 0; i < SceneEngine.tableData.length; ++i) {
            array = (int[])SceneEngine.tableData[i][0];
            if (array != null && array[0] == n && array[1] == n2) {
                return SceneEngine.tableData[i][1];
            }
        }
        return null;
    }
    
    /**
     * Binds one column: for each list item, values[item] is applied to record n of the cell scene
     * through the setter chosen by kind n2 (see drawTable). Kind 6 takes a String[] and the other
     * kinds a short[]. The 101st column in a list throws.
     */
    public static final void addTable(final int n, final int n2, final Object o) {
        final int[] array = new int[2];
        array[0] = n;
        array[1] = n2;
        // The item count comes from the last column bound, so all columns of a list should be the
        // same length.
        SceneEngine.textCount = ((n2 == 6) ? ((String[])o).length : ((short[])o).length);
        SceneEngine.tableData[SceneEngine.tableSize][0] = array;
        SceneEngine.tableData[SceneEngine.tableSize][1] = o;
        ++SceneEngine.tableSize;
        seekRecord(SceneEngine.gridSpriteId, SceneEngine.gridFrameId);
        final int width = SceneEngine.width;
        final int height = SceneEngine.height;
        seekRecord(SceneEngine.gridSceneId, SceneEngine.gridObjId);
        final int width2 = SceneEngine.width;
        final int height2 = SceneEngine.height;
        // Example: 30x40 cells, 3 per row and 10 items need (10 + 2) / 3 = 4 rows, so 160 px. In a
        // 100 px high area the lowest scroll offset is -60.
        SceneEngine.scrollSize = (SceneEngine.gridVertical ? height : width) * ((SceneEngine.textCount + SceneEngine.gridCols - 1) / SceneEngine.gridCols);
        SceneEngine.scrollLimit = -(SceneEngine.scrollSize - (SceneEngine.gridVertical ? height2 : width2));
        SceneEngine.scrollLimit = Platform.min(SceneEngine.scrollLimit, 0);
    }
    
    public static final void clearTable() {
        SceneEngine.tableSize = 0;
        SceneEngine.tableData = new Object[100][2];
    }
    
    /**
     * Draws the bound list. For each item, the bound values are first applied to the shared cell
     * scene, which is then drawn at the item's cell. Cells outside the area along the scroll axis
     * skip both steps but still advance the layout. With gridLoop the items repeat until the area
     * is filled.
     */
    public static final void drawTable() {
        if (SceneEngine.gridSceneId == -1) {
            return;
        }
        SceneController.saveClipState();
        applyBounds(SceneEngine.gridSceneId, SceneEngine.gridObjId);
        int cellPosX = SceneEngine.posX;
        int cellPosY = SceneEngine.posY;
        final int areaX = SceneEngine.posX;
        final int areaY = SceneEngine.posY;
        final int width = SceneEngine.width;
        final int height = SceneEngine.height;
        // The scroll offset moves only the axis the list scrolls along.
        if (SceneEngine.gridVertical) {
            cellPosY += SceneEngine.clipX;
        }
        else {
            cellPosX += SceneEngine.clipX;
        }
        seekRecord(SceneEngine.gridSpriteId, SceneEngine.gridFrameId);
        final int cellWidth = SceneEngine.width;
        final int cellHeight = SceneEngine.height;
        int column = 0;
        do {
            for (int item = 0; item < SceneEngine.textCount; ++item) {
                // Focused items keep their full text and scroll it; see the label shortening in
                // renderScene.
                if (SceneEngine.focusIndex != item && SceneEngine.focusIndex2 != item) {
                    SceneEngine.skipText = false;
                }
                else {
                    SceneEngine.skipText = true;
                }
                // only cells inside the grid area are filled and drawn
                boolean b = true;
                // A cell is drawn only if it overlaps the area along the scroll axis; the other
                // axis is not tested.
                if ((SceneEngine.gridVertical && (cellPosY >= areaY + height || cellPosY + cellHeight <= areaY)) || (!SceneEngine.gridVertical && (cellPosX >= areaX + width || cellPosX + cellWidth <= areaX))) {
                    b = false;
                }
                if (b) {
                    // Each bound column gives this item's value to its record in the cell scene,
                    // so the shared cell scene shows the item when drawn below.
                    for (int i = 0; i < SceneEngine.tableSize; ++i) {
                        final int[] array = (int[])SceneEngine.tableData[i][0];
                        final int n8 = array[0];
                        final int n9 = array[1];
                        String s = null;
                        short n10 = 0;
                        final Object o = SceneEngine.tableData[i][1];
                        if (n9 == 6) {
                            s = ((String[])o)[item];
                        }
                        else {
                            n10 = ((short[])o)[item];
                        }
                        // Kind picks the setter: 0 frame, 1 animation, 2 text id, 3 width, 4
                        // height, 5 visible, 6 text, 7 pressed, 8 palette index, 9 sprite set, 10
                        // palette id, 11 enabled, 12 sound, 13 and 14 scroll state, 15 and 16
                        // position, 17 scroll flag.
                        switch (n9) {
                            case 0:
                                setFrameId(SceneEngine.gridSpriteId, n8, n10);
                                break;
                            case 1:
                                setAnimId(SceneEngine.gridSpriteId, n8, n10);
                                break;
                            case 2:
                                setTextId(SceneEngine.gridSpriteId, n8, n10);
                                break;
                            case 3:
                                setWidth(SceneEngine.gridSpriteId, n8, n10);
                                break;
                            case 4:
                                setHeight(SceneEngine.gridSpriteId, n8, n10);
                                break;
                            case 5:
                                setVisible(SceneEngine.gridSpriteId, n8, n10 != 0);
                                break;
                            case 6:
                                setText(SceneEngine.gridSpriteId, n8, s);
                                break;
                            case 7:
                                handleFrame(SceneEngine.gridSpriteId, n8, n10 != 0);
                                break;
                            case 8:
                                setPaletteIndex(SceneEngine.gridSpriteId, n8, n10);
                                break;
                            case 9:
                                setSpriteId(SceneEngine.gridSpriteId, n8, n10);
                                break;
                            case 10:
                                setPaletteId(SceneEngine.gridSpriteId, n8, n10);
                                break;
                            case 11:
                                setEnabled(SceneEngine.gridSpriteId, n8, n10 != 0);
                                break;
                            case 12:
                                setSound(SceneEngine.gridSpriteId, n8, n10);
                                break;
                            case 13:
                                setScrollPos(SceneEngine.gridSpriteId, n8, n10);
                                break;
                            case 14:
                                setScrollStep(SceneEngine.gridSpriteId, n8, n10);
                                break;
                            case 15:
                                setPosX(SceneEngine.gridSpriteId, n8, n10);
                                break;
                            case 16:
                                setPosY(SceneEngine.gridSpriteId, n8, n10);
                                break;
                            case 17:
                                // A focused item always scrolls its label, whatever the column
                                // holds.
                                setSkipFlag(SceneEngine.gridSpriteId, n8, SceneEngine.skipText || n10 != 0);
                                break;
                            default:
                                break;
                        }
                    }
                }
                // The marker record shows only on focused items. For a selectable focused item,
                // the listed GameState states refresh the shop menu buttons.
                if (SceneEngine.gridSpriteY != -1) {
                    boolean b2 = SceneEngine.focusIndex == item || SceneEngine.focusIndex2 == item;
                    b2 &= true;
                    setVisible(SceneEngine.gridSpriteId, SceneEngine.gridSpriteY, b2);
                    final boolean selectable = SceneEngine.gridSpacing == null || !(SceneEngine.gridSpacing[item] == 0 && GameState.menuMode != 0);
                    if (selectable && GameState.menuEnabled && (SceneEngine.focusIndex == item || SceneEngine.focusIndex2 == item)) {
                        switch (GameState.state) {
                            case 9:
                                ShopMenu.setupMenuButtons();
                                break;
                            case 21:
                            case 32:
                            case 33:
                                if (GameState.stateFlag) {
                                    ShopMenu.setupMenuButtons();
                                }
                                break;
                            case 22:
                            case 28:
                            case 41:
                                ShopMenu.updateButtonStates();
                                break;
                            default:
                                break;
                        }
                    }
                }
                int cellX;
                int cellY;
                // Cells step across a line until the next one would pass the area edge. The line
                // position then moves on by one cell, and the visibility test above uses it.
                if (SceneEngine.gridVertical) {
                    cellX = cellPosX + column * cellWidth;
                    cellY = cellPosY;
                    ++column;
                    // The wrap test looks one cell ahead. For example, with a 100 px area and
                    // 30 px cells, 3 cells fit per row.
                    if ((column + 1) * cellWidth > width) {
                        column = 0;
                        cellPosY += cellHeight;
                    }
                }
                else {
                    cellX = cellPosX;
                    cellY = cellPosY + column * cellHeight;
                    ++column;
                    if ((column + 1) * cellHeight > height) {
                        column = 0;
                        cellPosX += cellWidth;
                    }
                }
                if (b) {
                    // Only the focusIndex2 item shows highlightObjId pressed. The press is undone
                    // right after the draw, so the shared cell scene does not carry it over to the
                    // next item.
                    final boolean b3 = SceneEngine.focusIndex2 == item && SceneEngine.highlightObjId != -1;
                    if (b3) {
                        handleFrame(SceneEngine.gridSpriteId, SceneEngine.highlightObjId, true);
                    }
                    drawScene(Platform.currentGraphics, SceneEngine.gridSpriteId, SceneEngine.gridVertical ? cellX : cellX, SceneEngine.gridVertical ? cellY : cellY);
                    if (b3) {
                        handleFrame(SceneEngine.gridSpriteId, SceneEngine.highlightObjId, false);
                    }
                    // keep the scroll state of each cell's text
                    for (int j = 0; j < SceneEngine.tableSize; ++j) {
                        final int[] array2 = (int[])SceneEngine.tableData[j][0];
                        final int kind = array2[1];
                        final int objId = array2[0];
                        final Object o2 = SceneEngine.tableData[j][1];
                        switch (kind) {
                            // Each item's scroll position and direction are read back from the
                            // cell scene after its draw, so the next frame resumes every cell
                            // where it stopped.
                            case 13:
                                seekRecord(SceneEngine.gridSpriteId, objId);
                                ((short[])o2)[item] = (short)SceneEngine.scrollPos;
                                break;
                            case 14:
                                seekRecord(SceneEngine.gridSpriteId, objId);
                                ((short[])o2)[item] = (short)SceneEngine.scrollStep;
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        } while (continueLoop(cellPosX, cellPosY));
        // Restores the clip state saved before applyBounds narrowed it.
        SceneController.pushClip();
    }
    
    /**
     * Repeats the item pass while the current line position is still inside the area. This loads
     * the area record and overwrites the shared fields.
     */
    static boolean continueLoop(final int n, final int n2) {
        if (!SceneEngine.gridLoop) {
            return false;
        }
        seekRecord(SceneEngine.gridSceneId, SceneEngine.gridObjId);
        if (SceneEngine.gridVertical) {
            return n2 < SceneEngine.height + SceneEngine.posY;
        }
        return n < SceneEngine.width + SceneEngine.posX;
    }
    
    void tick() throws Exception {
    }
    
    static void pushClipArr(final int[] array) {
        pushClip(array[0], array[1], array[2], array[3]);
    }
    
    /**
     * Appends a rectangle and writes the -1 end mark after it while room is left. Coordinates are
     * cut to shorts. Once 50 rectangles are stored, the next push indexes past the array.
     */
    static void pushClip(final int n, final int n2, final int n3, final int n4) {
        final int clipCount = SceneEngine.clipCount;
        SceneEngine.clipRects[clipCount + 0] = (short)n;
        SceneEngine.clipRects[clipCount + 1] = (short)n2;
        SceneEngine.clipRects[clipCount + 2] = (short)n3;
        SceneEngine.clipRects[clipCount + 3] = (short)n4;
        final int clipCount2 = clipCount + 4;
        if (clipCount2 + 2 < SceneEngine.clipRects.length) {
            SceneEngine.clipRects[clipCount2 + 2] = -1;
        }
        SceneEngine.clipCount = clipCount2;
    }
    
    static void clearClip() {
        SceneEngine.clipCount = 0;
        SceneEngine.clipRects[2] = -1;
    }
    
    /**
     * The first width slot is -1 exactly when the list is empty.
     */
    static boolean hasClip() {
        return SceneEngine.clipRects != null && SceneEngine.clipRects[2] != -1;
    }
    
    /**
     * n is a short index (0, 4, 8, ...). It returns false at the end mark or at the end of the
     * array.
     */
    static boolean readClip(final int[] array, final int n) {
        if (n + 2 < SceneEngine.clipRects.length && SceneEngine.clipRects[n + 2] != -1) {
            array[0] = SceneEngine.clipRects[n + 0];
            array[1] = SceneEngine.clipRects[n + 1];
            array[2] = SceneEngine.clipRects[n + 2];
            array[3] = SceneEngine.clipRects[n + 3];
            return true;
        }
        return false;
    }
    
    /**
     * For GameState language 17, an anchor that is 0 or has LEFT (4) is turned to RIGHT (8).
     * Example: LEFT | TOP = 20 becomes 24, which is RIGHT | TOP.
     */
    static final int adjustFlags(int n) {
        if (GameState.getLanguage() == 17 && (n == 0 || (n & 0x4) != 0x0)) {
            n = ((n & ~(n & 0x4)) | 0x8);
        }
        return n;
    }
    
    static void drawText(final int n, final String s, final int n2, final int n3, final int n4) {
        // Draws on Platform.currentGraphics, which renderScene sets per record, not on a passed
        // Graphics.
        SceneEngine.textSprites[n].drawString(Platform.currentGraphics, s, n2, n3, n4);
    }
    
    static void drawWrapped(final int n, final String s, final short[] array, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
        SceneEngine.textSprites[n].drawWrappedString(Platform.currentGraphics, s, array, n2, n3, n4, n5, n6, n7);
    }
    
    static void drawWrappedDefault(final int n, final String s, final short[] array, final int n2, final int n3, final int n4, final int n5, final int n6) {
        // Same as drawWrapped with a spacing argument of -1.
        drawWrapped(n, s, array, n2, n3, n4, n5, n6, -1);
    }
    
    // ---- other names callers read the fields of the last seekRecord under ----
    static int recX;
    static int recY;
    static int recWidth;
    static int recHeight;
    static int recType;
    static int recFrame;
    static int recSprite;
    static boolean recVisible;
    static boolean recEnabled;
    static boolean recActive;
    static int recKey;
    static boolean recordEnabled;
    static int rowHeight;
    static int elemX;
    static int elemY;
    static int elemW;
    static int elemH;
    static int elemFrame;
    static int elemSpriteSet;
    static int elementX;
    static int elementY;
    static int elementFrame;
    static int elementSprite;
    static int elementType;

    // scratch rectangles for unit bounds, selection bounds and grid lookups
    static int[] unitBounds = new int[4];
    static int[] selectBounds = new int[4];
    static int[] ww = new int[4];

    // the list area of the last startClip, under the names BattleScreen reads
    static int gridOriginScreen = -1;
    static int gridOriginElement = -1;

    // list selection driven by BattleScreen: the chosen entry, the element tapped in it (-1 none)
    static int selectedEntry = -1;
    static int tappedEntry = -1;
    static int previousFocus = -1;
    static boolean selectionChanged;
    static boolean listHidden;

    /**
     * Copies the record just read into the other names of its fields. Only buttons (opcodes 12
     * and 17) carry an enabled flag and a hot key.
     */
    static void copyRecordFields() {
        final boolean button = SceneEngine.curOpcode == 12 || SceneEngine.curOpcode == 17;
        // Positions are absolute, with the scene origin included.
        recX = elemX = elementX = SceneEngine.posX;
        recY = elemY = elementY = SceneEngine.posY;
        recWidth = elemW = SceneEngine.width;
        recHeight = elemH = rowHeight = SceneEngine.height;
        recType = elementType = SceneEngine.curOpcode;
        recFrame = elemFrame = elementFrame = SceneEngine.frameId;
        recSprite = elemSpriteSet = elementSprite = SceneEngine.spriteId;
        recVisible = SceneEngine.visible;
        recEnabled = recordEnabled = button && SceneEngine.enabledFlag;
        recActive = SceneEngine.hitFlag;
        recKey = button ? SceneEngine.hitCount : -1;
    }

    /** True once every animation of scene n has finished (or it has none). */
    static boolean isElementReady(final int n) {
        // No pool yet means that no animations exist.
        if (SceneEngine.animSlotKeys == null) {
            return true;
        }
        for (int i = 0; i < 60; ++i) {
            if (animSlotObj(SceneEngine.animSlotKeys[i]) == n && !SceneEngine.animPool[i].isAnimDone()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Number records (for example counts in the battle HUD) take the value as text; sprite records
     * take it as the frame to show.
     */
    static void setText(final int n, final int n2, final int value) {
        seekRecord(n, n2);
        // 3, 4 and 18 are the text records. Example: value 12 becomes the text "12" there, while
        // on a sprite or button record it selects frame 12.
        if (SceneEngine.curOpcode == 3 || SceneEngine.curOpcode == 4 || SceneEngine.curOpcode == 18) {
            setText(n, n2, String.valueOf(value));
        }
        else {
            setFrameId(n, n2, value);
        }
    }

    /** Shows or hides one record. */
    static void fillVisible(final int n, final int n2, final boolean visible) {
        setVisible(n, n2, visible);
    }

    /**
     * Inclusive range first..last; linked records are not touched.
     */
    static void fillVisibleRange(final int n, final int first, final int last, final boolean visible) {
        fillVisible(n, first, last, visible);
    }

    /**
     * Inclusive range first..last, as in fillVisibleRange.
     */
    static void setElementsVisible(final int n, final int first, final int last, final boolean visible) {
        fillVisible(n, first, last, visible);
    }

    /** Hides records first..last (the label variants) before one is shown again. */
    static void layoutElement(final int n, final int first, final int last, final boolean visible) {
        fillVisible(n, first, last, visible);
    }

    /**
     * Loads the record into the shared fields and their rec, elem and element aliases.
     */
    static void queryElement(final int n, final int n2) {
        seekRecord(n, n2);
    }

    /**
     * Same load as queryElement.
     */
    static void findElement(final int n, final int n2) {
        seekRecord(n, n2);
    }

    static int getElementCount(final int n) {
        return getFrameCount(n);
    }

    static boolean isElementEnabled(final int n, final int n2) {
        return isEnabled(n, n2);
    }

    /** True once the animation of record n2 has finished. */
    static boolean isDisplayed(final int n, final int n2) {
        return isSlotDone(n, n2);
    }

    /**
     * n is the record index and kind the column kind given to addTable.
     */
    static Object getElementData(final int n, final int kind) {
        return getTableValue(n, kind);
    }

    // ---- record setters under other names ----

    static void setElementVisible(final int n, final int n2, final boolean visible) {
        setVisible(n, n2, visible);
    }

    static void showElement(final int n, final int n2, final boolean visible) {
        setVisible(n, n2, visible);
    }

    static void setFlagAt(final int n, final int n2, final boolean visible) {
        setVisible(n, n2, visible);
    }

    static void setFlagState(final int n, final int n2, final boolean visible) {
        setVisible(n, n2, visible);
    }

    static void setStateAt(final int n, final int n2, final boolean visible) {
        setVisible(n, n2, visible);
    }

    /** Hides record n2; its fields stay loaded for the caller. */
    static void clearFlag(final int n, final int n2) {
        // Also hides the record linked to it by tag.
        setVisible(n, n2, false);
    }

    static void setElementEnabled(final int n, final int n2, final boolean enabled) {
        setEnabled(n, n2, enabled);
    }

    static void setElementFlag(final int n, final int n2, final boolean enabled) {
        setEnabled(n, n2, enabled);
    }

    static void setElementActive(final int n, final int n2, final boolean enabled) {
        setEnabled(n, n2, enabled);
    }

    static void setActiveAt(final int n, final int n2, final boolean enabled) {
        setEnabled(n, n2, enabled);
    }

    static void setGlobalFlag(final int n, final int n2, final boolean enabled) {
        setEnabled(n, n2, enabled);
    }

    static void setFlagJ(final int n, final int n2, final boolean enabled) {
        setEnabled(n, n2, enabled);
    }

    static void setTableValue(final int n, final int n2, final boolean enabled) {
        setEnabled(n, n2, enabled);
    }

    /** The pressed look of a button; a tab its bar shows selected keeps it once the press ends. */
    static void setHighlight(final int n, final int n2, final boolean pressed) {
        // The tab test reads GameState.selectedTabs[n], so n must be a valid index into it.
        handleFrame(n, n2, pressed || GameState.selectedTabs[n] == n2);
    }

    static void setSelected(final int n, final int n2, final boolean pressed) {
        handleFrame(n, n2, pressed);
    }

    static void setElementSelected(final int n, final int n2, final boolean pressed) {
        handleFrame(n, n2, pressed);
    }

    static void setElementText(final int n, final int n2, final int textId) {
        setTextId(n, n2, textId);
    }

    static void setLabel(final int n, final int n2, final int textId) {
        setTextId(n, n2, textId);
    }

    static void setElementString(final int n, final int n2, final String s) {
        setText(n, n2, s);
    }

    static void setString(final int n, final int n2, final String s) {
        setText(n, n2, s);
    }

    static void setElementX(final int n, final int n2, final int x) {
        setPosX(n, n2, x);
    }

    static void setElementY(final int n, final int n2, final int y) {
        setPosY(n, n2, y);
    }

    static void moveElement(final int n, final int n2, final int x, final int y) {
        setPos(n, n2, x, y);
    }

    static void setElementWidth(final int n, final int n2, final int width) {
        setWidth(n, n2, width);
    }

    static void setElementFrame(final int n, final int n2, final int frameId) {
        setFrameId(n, n2, frameId);
    }

    static void setFrame(final int n, final int n2, final int frameId) {
        setFrameId(n, n2, frameId);
    }

    /** Sets the frame of a button and its pressed look. */
    static void setFrame(final int n, final int n2, final int frameId, final boolean pressed) {
        // The frame is stored first, so handleFrame reloads the record with it. The pressed look
        // then builds on the new frame.
        setFrameId(n, n2, frameId);
        handleFrame(n, n2, pressed);
    }

    static void setElementColor(final int n, final int n2, final int paletteIndex) {
        setPaletteIndex(n, n2, paletteIndex);
    }

    static void setAnimation(final int n, final int n2, final int animId) {
        setAnimId(n, n2, animId);
    }

    static void setAnimLoop(final int n, final int n2, final int animCount) {
        setAnimCount(n, n2, animCount);
    }

    /** Starts animation animId on record n2, looping (count -1) or played once. */
    static void playAnimation(final int n, final int n2, final int animId, final boolean loop) {
        // setAnimId only drops the scene's slots; setAnimCount then rebuilds them, so the new
        // animation starts at once.
        setAnimId(n, n2, animId);
        setAnimCount(n, n2, loop ? -1 : 1);
    }

    // ---- scene origin ----

    static void setScreenX(final int n, final int x) {
        // Sets the origin x of scene n, read by the next loadScene.
        setWidthStored(n, x);
    }

    /**
     * Sets the origin y of scene n.
     */
    static void setScreenY(final int n, final int y) {
        setHeightStored(n, y);
    }

    /**
     * Returns the origin x of scene n.
     */
    static int getScreenX(final int n) {
        return getWidth(n);
    }

    /** The scene moved: everything is redrawn. */
    static void refreshLayout() {
        restoreClip();
    }

    /** Texts of every scene are fetched again. */
    static void resetElements() {
        resetTexts();
    }

    // ---- drawing under other names ----

    static void drawScreen(final Graphics graphics, final int n, final int x, final int y) {
        drawScene(graphics, n, x, y);
    }

    static void paintLayout(final Graphics graphics, final int n, final int x, final int y) {
        drawScene(graphics, n, x, y);
    }

    static void drawScreenForeground(final Graphics graphics, final int n, final int x, final int y) {
        drawScene(graphics, n, x, y);
    }

    static void drawString(final int font, final String s, final int x, final int y, final int anchor) {
        drawText(font, s, x, y, anchor);
    }

    static void drawTextLayer() {
        drawTable();
    }

    // ---- lists and grids under other names ----

    static void bindList(final int scene, final int area, final int cellScene, final int marker, final short[] selectable, final int cellSize, final boolean vertical, final boolean loop) {
        // scene and area name the list area record, cellScene the scene drawn per item, marker its
        // marker record, and cellSize the cell-scene record that gives the cell size.
        startClip(scene, area, cellScene, marker, selectable, cellSize, vertical, loop);
    }

    static void bindTable(final int scene, final int area, final int cellScene, final int marker, final short[] selectable, final int cellSize, final boolean vertical, final boolean loop) {
        startClip(scene, area, cellScene, marker, selectable, cellSize, vertical, loop);
    }

    static void setupList(final int scene, final int area, final int cellScene, final int marker, final short[] selectable, final int cellSize, final boolean vertical, final boolean loop) {
        startClip(scene, area, cellScene, marker, selectable, cellSize, vertical, loop);
    }

    static void setupList(final int scene, final int area, final int cellScene, final int marker, final int cellSize, final boolean vertical, final boolean loop) {
        // Same setup with no per-item selectable array.
        addClipRect(scene, area, cellScene, marker, cellSize, vertical, loop);
    }

    static void addTextTable(final int rec, final int kind, final String[] values) {
        // Binds a String column; kind 6 is the one that reads a String[].
        addTable(rec, kind, values);
    }

    static void bindTextColumn(final int rec, final int kind, final String[] values) {
        addTable(rec, kind, values);
    }

    static void setColumnTexts(final int rec, final int kind, final String[] values) {
        addTable(rec, kind, values);
    }

    static void setStringValues(final int rec, final int kind, final String[] values) {
        addTable(rec, kind, values);
    }

    static void bindColumn(final int rec, final int kind, final short[] values) {
        // Binds a short column for any kind other than 6.
        addTable(rec, kind, values);
    }

    static void setColumnValues(final int rec, final int kind, final short[] values) {
        addTable(rec, kind, values);
    }

    static void setShortValues(final int rec, final int kind, final short[] values) {
        addTable(rec, kind, values);
    }

    /** The offscreen canvas the GUI scenes are cached in (a GameImage, or null for none). */
    static void applyScene(final Object canvas) {
        // canvas must be a GameImage or null, otherwise the cast throws.
        setCanvas((GameImage) canvas);
    }

    /** Drops the current list: no grid is drawn until the next startClip. */
    static void clearCurrent() {
        // Drops the list and its bound columns.
        resetClip();
    }

    static void clearTableData() {
        resetClip();
    }

    static {
        // The opcode table has one entry per opcode 0..19. A header with any other opcode throws
        // when scanScene or buildAnimSlots looks up its size.
        SceneEngine.spriteSlotCount = 20;
        SceneEngine.opcodeSizes = new int[SceneEngine.spriteSlotCount];
        SceneEngine.lastSceneId = -1;
        SceneEngine.lastObjId = -1;
        SceneEngine.lastFlag = false;
        SceneEngine.clipBuf = new int[4];
        SceneEngine.clipBuf2 = new int[4];
        SceneEngine.clipBuf3 = new int[4];
        SceneEngine.debugFlag = false;
        SceneEngine.highlightObjId = -1;
        SceneEngine.gridSceneId = -1;
        // 100 rows is the most columns one list can bind.
        SceneEngine.tableData = new Object[100][2];
        SceneEngine.loadedFlag = false;
        SceneEngine.skipText = false;
        // Animations advance by the caller's step unless this is turned off.
        SceneEngine.animEnabled = true;
    }
}
