import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/**
 * Writes the resource packs "/0".."/8" into src/main/resources from the plain specs in
 * tools/packs/N.txt. Run from the checkout: java tools/PackWriter.java
 *
 * Pack file: int count; int offset[count+1]; data (big-endian; offsets into the data area).
 * A spec is a list of lines; '#' starts a comment. Commands:
 *   entries N            the pack has N entries (all empty unless written)
 *   entry I              the tokens on the following lines are appended to entry I
 *       tokens: u8:N (one byte, also for s8), be16:N, le16:N, i32:N, v:N (varint: 7-bit groups,
 *       lowest first, top bit = more), utf:WORD (writeUTF; '_' stands for a space)
 *   table I TYPE         typed table for Platform.loadTable: TYPE is byte, short, int (one row)
 *                        or byte2, short2, int2 (one row a line); rows follow, up to "end";
 *                        "N* row" repeats a row N times, "A..B" stands for A, A+1, .., B;
 *                        "table I TYPE mask" stores every value XOR -17, "mask=2,3" only
 *                        those columns
 *   text I FIRST COUNT   text block with ids FIRST..FIRST+COUNT-1, each "T<id>" unless a
 *                        following line "ID text..." gives it; the block ends at "end"
 *   scene I              UI layout: one record a line, "op tag x y field..." in the record
 *                        format SceneEngine reads (little-endian), up to "end"; fields are
 *                        given in order or as name=value, the rest take the defaults of
 *                        SCENE_FIELDS; "N* record" repeats a record N times, and x y given
 *                        as "_ _" place it on a plain grid of the 320x240 screen
 *   sprite I[-J] KEY=V.. sprites in Clock's format as flat rectangles (see SpriteSpec)
 *   units I / tiles I / map I W H TYPE FRAME / battlemap I W H TERRAIN FRAME
 *                        stage data of "/3" in SaveData's stream format (see StageSpec), up
 *                        to "end"
 *   chars I FIRST LAST   int table of pairs {char, frame}: chars FIRST..LAST on frames 0..
 *   sounds               every empty entry becomes a short silent WAV clip
 *   say ID text          replaces the text of id ID in every text block that holds it
 *
 * Fragments: after N.txt the writer reads every tools/packs/N-*.txt, sorted by name, as if
 * appended. An entry written by "scene", "table", "text", "sprite", "chars", "tiles", "map" or
 * "battlemap" replaces what was written to it before; "units" rows are added to the catalogue,
 * and a row of the same kind and stat 0 as an earlier one updates it (its sprite, frame, name
 * and the stats it names; the other stats stay); "say" changes one text.
 * It also writes /icon_softkey.png, a flat grey sheet the size DeviceCanvas cuts its icons from.
 */
public class PackWriter {

    // payload fields per scene opcode: name:size:default (size in bytes; colours one byte a channel)
    static final String[] SCENE_FIELDS = {
        "sprite:1:0 frame:2:0 vis:1:1 pal:1:-1 anim:1:-1 loops:1:-1 palId:1:-1 scale:1:100",  // 0 sprite
        "w:2:0 h:2:0",                                                                     // 1 area
        "",                                                                                // 2 marker
        "font:1:0 text:2:-1 vis:1:1 alt:1:0 alignH:1:4 alignV:1:16 pal:1:0 altPal:1:0 fontId:1:0", // 3 text
        "w:2:0 h:2:0 colour:1:-1 font:1:0 text:2:-1 vis:1:1 alt:1:0 alignH:1:4 alignV:1:16 pal:1:0"
            + " altPal:1:0 fontId:1:0 first:2:0 lines:2:0 spacing:2:0 fit:1:-1 wrap:1:1",   // 4 text box
        "vis:1:1 w:2:0 h:2:0 a:1:255 r:1:64 g:1:64 b:1:64 outline:1:0",                   // 5 rectangle
        "vis:1:1 w:2:0 h:2:0 a:1:255 r:1:0 g:1:0 b:1:0 a2:1:255 r2:1:64 g2:1:64 b2:1:64 mode:1:0 step:1:0", // 6
        "vis:2:1 scene:2:-1",                                                              // 7 sub-scene
        "x1:2:0 y1:2:0 x2:2:0 y2:2:0 x3:2:0 y3:2:0 a:2:255 r:2:0 g:2:0 b:2:0 vis:2:1",      // 8 triangle
        "x1:2:0 y1:2:0 x2:2:0 y2:2:0 a:1:255 r:1:0 g:1:0 b:1:0 width:1:1 dir:1:0 vis:1:1",  // 9 line
        "w:2:0 h:2:0 abs:1:0 replace:1:0",                                                 // 10 clip
        "on:1:0",                                                                          // 11 cache split
        "sprite:1:3 frame:2:0 vis:1:1 pal:1:0 anim:1:-1 touch:1:1 altPal:1:-1 link:2:-1 offX:2:0"
            + " offY:2:0 useAlt:1:0 pressed:1:0 enabled:1:1 hasAlt:1:0 key:2:-1",          // 12 button
        "w:2:0 h:2:0 r:1:0 g:1:0 b:1:0 start:2:0 arc:2:360 vis:1:1",                       // 13 arc
        "",                                                                                // 14 marker
        "w:2:0 h:2:0",                                                                     // 15 list slot
        "x1:2:0 y1:2:0 x2:2:0 y2:2:0 a:1:255 r:1:0 g:1:0 b:1:0 core:1:1 a2:1:255 r2:1:0 g2:1:0 b2:1:0"
            + " a3:1:255 r3:1:0 g3:1:0 b3:1:0 width:1:3 dir:1:0 vis:1:1",                  // 16 shaded line
        "sprite:1:3 frame:2:0 vis:1:1 mirror:1:0 pal:1:0 anim:1:-1 touch:1:1 altPal:1:-1 link:2:-1"
            + " offX:2:0 offY:2:0 useAlt:1:0 pressed:1:0 enabled:1:1 hasAlt:1:0 key:2:-1", // 17 button
        "w:2:0 h:2:0 font:1:0 text:2:-1 vis:1:1 pal:1:0 step:1:1 pos:2:0 loop:1:0 scroll:1:0", // 18 marquee
        "w:2:0 h:2:0",                                                                     // 19 area
    };

    public static void main(String[] args) throws IOException {
        // The optional arguments are the spec folder and the output folder.
        File dir = new File(args.length > 0 ? args[0] : "tools/packs");
        File out = new File(args.length > 1 ? args[1] : "src/main/resources");
        out.mkdirs();
        for (int pack = 0; pack <= 8; pack++) {
            File spec = new File(dir, pack + ".txt");
            // A pack with no spec is skipped, and any file already written for it stays as it was.
            if (!spec.exists()) {
                continue;
            }
            List<String> lines = new ArrayList<>(Files.readAllLines(spec.toPath(), StandardCharsets.UTF_8));
            String prefix = pack + "-";
            // The trailing dash keeps "1-" from matching files such as "10-…". Fragments are
            // appended in name order, so a later name overrides an earlier one.
            File[] parts = dir.listFiles((d, name) -> name.startsWith(prefix) && name.endsWith(".txt"));
            Arrays.sort(parts);
            for (File part : parts) {
                lines.addAll(Files.readAllLines(part.toPath(), StandardCharsets.UTF_8));
            }
            byte[][] entries = build(lines);
            writePack(new File(out, String.valueOf(pack)), entries);
            System.out.println("/" + pack + ": " + entries.length + " entries");
        }
        // A flat grey sheet, 64 x 128.
        BufferedImage icons = new BufferedImage(64, 128, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = icons.createGraphics();
        g.setColor(Color.GRAY);
        g.fillRect(0, 0, 64, 128);
        g.dispose();
        ImageIO.write(icons, "png", new File(out, "icon_softkey.png"));
    }

    static byte[][] build(List<String> lines) throws IOException {
        List<ByteArrayOutputStream> entries = new ArrayList<>();
        // unit catalogues and text blocks are written at the end: later lines change them
        Map<Integer, Map<String, String>> units = new TreeMap<>();
        Map<Integer, Object[]> texts = new TreeMap<>();
        boolean sounds = false;
        ByteArrayOutputStream cur = null;
        for (int n = 0; n < lines.size(); n++) {
            String line = strip(lines.get(n));
            if (line.isEmpty()) {
                continue;
            }
            String[] w = line.split("\\s+");
            switch (w[0]) {
                case "entries":
                    // This only grows the pack. A smaller count never drops entries already there.
                    while (entries.size() < Integer.parseInt(w[1])) {
                        entries.add(new ByteArrayOutputStream());
                    }
                    break;
                case "entry":
                    // cur stays on this entry until the next "entry" line, so token lines after a
                    // table or scene still go to it.
                    cur = at(entries, Integer.parseInt(w[1]));
                    break;
                case "sounds":
                    sounds = true;
                    break;
                case "table": {
                    List<String> rows = new ArrayList<>();
                    // A block with no "end" runs past the last line and throws.
                    while (!strip(lines.get(++n)).equals("end")) {
                        if (!strip(lines.get(n)).isEmpty()) {
                            rows.add(strip(lines.get(n)));
                        }
                    }
                    // A table replaces whatever the entry held before.
                    at(entries, Integer.parseInt(w[1])).reset();
                    writeTable(at(entries, Integer.parseInt(w[1])), w[2], w.length > 3 ? w[3] : "", rows);
                    break;
                }
                case "text": {
                    int first = Integer.parseInt(w[2]);
                    String[] block = new String[Integer.parseInt(w[3])];
                    for (int i = 0; i < block.length; i++) {
                        block[i] = "T" + (first + i);
                    }
                    while (!strip(lines.get(++n)).equals("end")) {
                        // Text lines are only trimmed, not stripped, so a '#' inside a text is
                        // kept. Only the "end" check strips comments.
                        String t = lines.get(n).trim();
                        if (!t.isEmpty()) {
                            int sp = t.indexOf(' ');
                            // An id outside FIRST..FIRST+COUNT-1 throws.
                            block[Integer.parseInt(t.substring(0, sp)) - first] = t.substring(sp + 1);
                        }
                    }
                    texts.put(Integer.parseInt(w[1]), new Object[] {first, block});
                    // The block itself is written after all lines have been read. Token bytes
                    // given to this entry later come before it.
                    at(entries, Integer.parseInt(w[1])).reset();
                    break;
                }
                case "say": {
                    // Cuts "say" off the raw line, so a '#' in the text is kept. What is left is
                    // "ID text…".
                    String t = lines.get(n).trim().substring(4).trim();
                    int id = Integer.parseInt(w[1]);
                    // Only blocks read before this line change. A later "text" line for the same
                    // ids brings back "T<id>" and the texts it gives.
                    for (Object[] b : texts.values()) {
                        int first = (Integer) b[0];
                        String[] block = (String[]) b[1];
                        if (id >= first && id < first + block.length) {
                            // A line with no text after the id stores the id itself as the text.
                            block[id - first] = t.substring(t.indexOf(' ') + 1);
                        }
                    }
                    break;
                }
                case "scene": {
                    ByteArrayOutputStream e = at(entries, Integer.parseInt(w[1]));
                    e.reset();
                    // Counts every record of the scene, repeats included, to give the next grid
                    // cell.
                    int rec = 0;
                    while (!strip(lines.get(++n)).equals("end")) {
                        String l = strip(lines.get(n));
                        if (l.isEmpty()) {
                            continue;
                        }
                        int star = l.indexOf('*');
                        int times = star < 0 ? 1 : Integer.parseInt(l.substring(0, star).trim());
                        String[] r = l.substring(star + 1).trim().split("\\s+");
                        for (int i = 0; i < times; i++, rec++) {
                            // Each copy starts from the unplaced row. Otherwise the first copy's
                            // position would replace the "_" and the repeats would all land on one
                            // cell.
                            String[] c = r.clone();
                            if (c[2].equals("_")) {
                                // 12 x 8 cells of 26 px from 4,26: no two buttons overlap
                                c[2] = String.valueOf(4 + rec % 12 * 26);
                                c[3] = String.valueOf(26 + rec / 12 % 8 * 26);
                            }
                            writeRecord(e, c);
                        }
                    }
                    break;
                }
                case "chars": {
                    at(entries, Integer.parseInt(w[1])).reset();
                    DataOutputStream d = new DataOutputStream(at(entries, Integer.parseInt(w[1])));
                    int from = Integer.parseInt(w[2]);
                    int to = Integer.parseInt(w[3]);
                    // Type 3 is an int table, as in writeTable. Chars 65..67 give 6 ints: 65, 0,
                    // 66, 1, 67, 2.
                    d.writeByte(3);
                    d.writeInt((to - from + 1) * 2);
                    for (int c = from; c <= to; c++) {
                        d.writeInt(c);
                        d.writeInt(c - from);
                    }
                    break;
                }
                case "units":
                case "tiles":
                case "map":
                case "battlemap": {
                    List<String> rows = new ArrayList<>();
                    while (!strip(lines.get(++n)).equals("end")) {
                        if (!strip(lines.get(n)).isEmpty()) {
                            rows.add(strip(lines.get(n)));
                        }
                    }
                    int e = Integer.parseInt(w[1]);
                    if (w[0].equals("units")) {
                        // rows are added; a row of the same kind and stat 0 replaces the earlier one
                        Map<String, String> cat = units.computeIfAbsent(e, k -> new LinkedHashMap<>());
                        for (String r : rows) {
                            String[] t = r.split("\\s+");
                            String key = r;
                            // A row with a "0:" stat is keyed by its kind and that stat, and the
                            // last such stat counts. Any other row is keyed by its whole text, so
                            // only an identical row merges with it.
                            for (int i = 4; i < t.length; i++) {
                                if (t[i].startsWith("0:")) {
                                    key = t[0] + " " + t[i];
                                }
                            }
                            String before = cat.get(key);
                            if (before != null) {
                                // the later row's fields win; stats it does not name are kept
                                Map<String, String> st = new LinkedHashMap<>();
                                // Later tokens win by stat number, in the place the first one had.
                                // For example, "5 1 2 3 0:7 1:10" then "5 4 0 3 0:7 2:9" give "5 4
                                // 0 3 0:7 1:10 2:9".
                                for (String tok : (before + " " + r).split("\\s+")) {
                                    if (tok.contains(":")) {
                                        st.put(tok.substring(0, tok.indexOf(':')), tok);
                                    }
                                }
                                r = t[0] + " " + t[1] + " " + t[2] + " " + t[3] + " " + String.join(" ", st.values());
                            }
                            cat.put(key, r);
                        }
                        // The catalogue is written after all lines, after any token bytes given to
                        // the entry in the meantime.
                        at(entries, e).reset();
                    } else {
                        at(entries, e).reset();
                        StageSpec.write(at(entries, e), w, rows);
                    }
                    break;
                }
                case "sprite":
                    SpriteSpec.write(entries, w);
                    break;
                default:
                    if (cur == null) {
                        // Token data before any "entry" line has nowhere to go.
                        throw new IOException("line " + (n + 1) + ": data outside an entry");
                    }
                    for (String tok : w) {
                        token(cur, tok);
                    }
            }
        }
        for (Map.Entry<Integer, Map<String, String>> e : units.entrySet()) {
            // Each catalogue is written once, with its merged rows in first-seen order.
            StageSpec.write(at(entries, e.getKey()), new String[] {"units"}, new ArrayList<>(e.getValue().values()));
        }
        for (Map.Entry<Integer, Object[]> e : texts.entrySet()) {
            DataOutputStream d = new DataOutputStream(at(entries, e.getKey()));
            String[] block = (String[]) e.getValue()[1];
            d.writeInt((Integer) e.getValue()[0]);
            d.writeInt(block.length);
            for (String t : block) {
                d.writeUTF(t);
            }
        }
        byte[][] res = new byte[entries.size()][];
        for (int i = 0; i < res.length; i++) {
            res[i] = entries.get(i).toByteArray();
            // Every entry still empty at the end becomes a clip, including an entry a block reset
            // and left empty.
            if (sounds && res[i].length == 0) {
                res[i] = silentWav();
            }
        }
        return res;
    }

    static String strip(String s) {
        int c = s.indexOf('#');
        // Cuts at the first '#', even in the middle of a token.
        return (c >= 0 ? s.substring(0, c) : s).trim();
    }

    static ByteArrayOutputStream at(List<ByteArrayOutputStream> entries, int i) {
        // Writing to an index past the count lengthens the pack.
        while (entries.size() <= i) {
            entries.add(new ByteArrayOutputStream());
        }
        return entries.get(i);
    }

    static void token(ByteArrayOutputStream o, String tok) throws IOException {
        int c = tok.indexOf(':');
        // A token with no ':' throws here.
        String t = tok.substring(0, c);
        String v = tok.substring(c + 1);
        DataOutputStream d = new DataOutputStream(o);
        switch (t) {
            // writeByte keeps the low 8 bits, so -1 and 255 give the same byte.
            case "u8": d.writeByte(Integer.parseInt(v)); break;
            case "be16": d.writeShort(Integer.parseInt(v)); break;
            case "le16": le16(o, Integer.parseInt(v)); break;
            case "i32": d.writeInt(Integer.parseInt(v)); break;
            case "v": varint(o, Integer.parseInt(v)); break;
            // '_' stands for a space because spec lines are split on whitespace.
            case "utf": d.writeUTF(v.replace('_', ' ')); break;
            default: throw new IOException("unknown token " + tok);
        }
    }

    static void le16(ByteArrayOutputStream o, int v) {
        o.write(v & 255);
        o.write((v >> 8) & 255);
    }

    static void varint(ByteArrayOutputStream o, int v) {
        // For example, 300 gives 0xAC 0x02. A negative v skips the loop and writes only its low
        // byte.
        while (v >= 0x80) {
            o.write((v & 0x7f) | 0x80);
            v >>>= 7;
        }
        o.write(v);
    }

    /**
     * One scene record: 7-byte header (op, tag, x, y), then the opcode's fields: given in order,
     * or as name=value, the rest at their defaults (see SCENE_FIELDS).
     */
    static void writeRecord(ByteArrayOutputStream o, String[] w) throws IOException {
        int op = Integer.parseInt(w[0]);
        o.write(op);
        // The header is the op byte, then tag, x and y as 16-bit little-endian values: 7 bytes.
        le16(o, Integer.parseInt(w[1]));
        le16(o, Integer.parseInt(w[2]));
        le16(o, Integer.parseInt(w[3]));
        String[] f = SCENE_FIELDS[op].isEmpty() ? new String[0] : SCENE_FIELDS[op].split(" ");
        int[] v = new int[f.length];
        for (int i = 0; i < f.length; i++) {
            v[i] = Integer.parseInt(f[i].split(":")[2]);
        }
        for (int i = 4; i < w.length; i++) {
            int eq = w[i].indexOf('=');
            // A bare value fills the field at its position after the header words.
            int k = i - 4;
            if (eq >= 0) {
                k = -1;
                for (int j = 0; j < f.length; j++) {
                    // Matches the exact name. An unknown name leaves k at -1 and is rejected
                    // below.
                    if (f[j].startsWith(w[i].substring(0, eq) + ":")) {
                        k = j;
                    }
                }
            }
            if (k < 0 || k >= f.length) {
                throw new IOException("bad field for opcode " + op + ": " + String.join(" ", w));
            }
            // With no '=', eq is -1 and the whole token is the value.
            v[k] = Integer.parseInt(w[i].substring(eq + 1));
        }
        for (int i = 0; i < f.length; i++) {
            // One-byte fields keep the low byte, so a default of -1 is written as 255.
            if (f[i].split(":")[1].equals("1")) {
                o.write(v[i] & 255);
            } else {
                le16(o, v[i]);
            }
        }
    }

    static void writeTable(ByteArrayOutputStream o, String type, String mask, List<String> rows) throws IOException {
        DataOutputStream d = new DataOutputStream(o);
        boolean two = type.endsWith("2");
        String base = two ? type.substring(0, type.length() - 1) : type;
        // Any other type name is read as int. Two-row types add 3: byte2 is 4, short2 is 5, int2
        // is 6.
        int kind = base.equals("byte") ? 1 : base.equals("short") ? 2 : 3;
        d.writeByte(two ? kind + 3 : kind);
        List<String> all = new ArrayList<>();
        for (String row : rows) {
            int star = row.indexOf('*');
            int times = star < 0 ? 1 : Integer.parseInt(row.substring(0, star).trim());
            for (int i = 0; i < times; i++) {
                all.add(row.substring(star + 1).trim());
            }
        }
        // Only row tables carry a row count. A one-row table starts with its value count.
        if (two) {
            d.writeInt(all.size());
        }
        for (String row : all) {
            List<String> v = new ArrayList<>();
            for (String t : row.split("[\\s,]+")) {
                int dots = t.indexOf("..");
                // dots > 0, so "-2..2" is a range but a token starting with ".." is not. For
                // example, "3..6" gives 3, 4, 5, 6.
                if (dots > 0) {
                    for (int x = Integer.parseInt(t.substring(0, dots)); x <= Integer.parseInt(t.substring(dots + 2)); x++) {
                        v.add(String.valueOf(x));
                    }
                } else if (!t.isEmpty()) {
                    v.add(t);
                }
            }
            d.writeInt(v.size());
            for (int c = 0; c < v.size(); c++) {
                int x = Integer.parseInt(v.get(c));
                // The column list is wrapped in commas, so "mask=2,3" matches columns 2 and 3 but
                // not 23.
                if (mask.equals("mask") || mask.startsWith("mask=") && ("," + mask.substring(5) + ",").contains("," + c + ",")) {
                    // Flips every bit but bit 4, and a second XOR restores the value. For example,
                    // 5 is stored as -22.
                    x ^= -17;
                }
                if (kind == 1) {
                    d.writeByte(x);
                } else if (kind == 2) {
                    d.writeShort(x);
                } else {
                    d.writeInt(x);
                }
            }
            if (!two) {
                // A one-row type writes only its first row; the others are dropped.
                break;
            }
        }
    }

    /** 0.1 s of 8 kHz 8-bit mono silence as a WAV file. */
    static byte[] silentWav() throws IOException {
        // 800 samples at 8000 Hz make 0.1 s.
        int n = 800;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write("RIFF".getBytes(StandardCharsets.US_ASCII));
        // The RIFF size counts what follows it: "WAVE" (4), the fmt chunk (24), the data header
        // (8) and the samples.
        le32(o, 36 + n);
        o.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        le32(o, 16);
        le16(o, 1);
        le16(o, 1);
        le32(o, 8000);
        // Byte rate = 8000 samples × 1 channel × 1 byte.
        le32(o, 8000);
        le16(o, 1);
        le16(o, 8);
        o.write("data".getBytes(StandardCharsets.US_ASCII));
        le32(o, n);
        for (int i = 0; i < n; i++) {
            // 128 is the zero level of unsigned 8-bit PCM.
            o.write(128);
        }
        return o.toByteArray();
    }

    static void le32(ByteArrayOutputStream o, int v) {
        le16(o, v & 0xffff);
        le16(o, v >>> 16);
    }

    static void writePack(File f, byte[][] entries) throws IOException {
        try (DataOutputStream d = new DataOutputStream(new FileOutputStream(f))) {
            // Offsets are relative to the data area, and the last one is its length. For example,
            // entries of 3, 0 and 5 bytes give 0, 3, 3, 8.
            d.writeInt(entries.length);
            int off = 0;
            for (byte[] e : entries) {
                d.writeInt(off);
                off += e.length;
            }
            d.writeInt(off);
            for (byte[] e : entries) {
                d.write(e);
            }
        }
    }

    /**
     * Sprites in Clock's byte format (see Clock.java), as flat rectangles: each frame places one
     * filled module of its size at its top left, bounding rect 0,0,w,h. Spec line:
     *   sprite I[-J] key=value...   (entries I..J; a later line for an entry replaces it)
     *   frames=N (1)  anims=N (0: anim a shows frame a mod N)  size=WxH (16x16)
     *   fA[-B]=WxH    frames A..B of another size        colour=RRGGBB (one per sprite id)
     *   rect          each frame gets its bounds as collision rect 0
     *   point=X,Y     each frame gets anchor point 0 at X,Y
     *   tiles=N       no frames, N modules of the size (a tile set drawn module by module)
     *   font=LH,LS,CS,SW   font block: line height, line spacing, char spacing, space width;
     *                 the glyph rectangle leaves a one-pixel gap right and top
     */
    static class SpriteSpec {
        static void write(List<ByteArrayOutputStream> entries, String[] w) throws IOException {
            String[] range = w[1].split("-");
            int first = Integer.parseInt(range[0]);
            // "4" alone gives first = last = 4.
            int last = Integer.parseInt(range[range.length - 1]);
            for (int i = first; i <= last; i++) {
                ByteArrayOutputStream o = at(entries, i);
                o.reset();
                // Each id gets its own build, so each gets its own default colour.
                o.write(build(w, i));
            }
        }

        static int[] size(String v) {
            String[] p = v.split("x");
            return new int[] {Integer.parseInt(p[0]), Integer.parseInt(p[1])};
        }

        static byte[] build(String[] w, int id) throws IOException {
            int frames = 1;
            int anims = 0;
            int tiles = 0;
            // a colour of its own for each sprite, so that the flat rectangles tell them apart
            int colour = Color.HSBtoRGB(id * 0.618f % 1, 0.45f, 0.85f);
            boolean rect = false;
            int[] point = null;
            int[] font = null;
            int[] def = {16, 16};
            List<int[]> sizes = new ArrayList<>();   // {from, to, w, h}
            for (int i = 2; i < w.length; i++) {
                int eq = w[i].indexOf('=');
                String k = eq < 0 ? w[i] : w[i].substring(0, eq);
                String v = eq < 0 ? "" : w[i].substring(eq + 1);
                if (k.equals("frames")) {
                    frames = Integer.parseInt(v);
                } else if (k.equals("anims")) {
                    anims = Integer.parseInt(v);
                } else if (k.equals("tiles")) {
                    tiles = Integer.parseInt(v);
                    // The order of keys matters: a "frames" key after "tiles" gives frames back.
                    frames = 0;
                } else if (k.equals("size")) {
                    def = size(v);
                } else if (k.equals("colour")) {
                    colour = 0xFF000000 | Integer.parseInt(v, 16);
                } else if (k.equals("rect")) {
                    rect = true;
                } else if (k.equals("point")) {
                    String[] p = v.split(",");
                    point = new int[] {Integer.parseInt(p[0]), Integer.parseInt(p[1])};
                } else if (k.equals("font")) {
                    String[] p = v.split(",");
                    font = new int[4];
                    for (int j = 0; j < 4; j++) {
                        font[j] = Integer.parseInt(p[j]);
                    }
                } else if (k.startsWith("f")) {
                    String[] r = k.substring(1).split("-");
                    int[] sz = size(v);
                    // Where ranges overlap, the later rule wins, since the loop below keeps the
                    // last match.
                    sizes.add(new int[] {Integer.parseInt(r[0]), Integer.parseInt(r[r.length - 1]), sz[0], sz[1]});
                } else {
                    throw new IOException("unknown sprite key " + w[i]);
                }
            }
            // size of each frame, and one module per distinct size
            int[][] fs = new int[frames][];
            List<Long> modules = new ArrayList<>();
            int[] fm = new int[frames];
            for (int f = 0; f < frames; f++) {
                fs[f] = def;
                for (int[] s : sizes) {
                    if (f >= s[0] && f <= s[1]) {
                        fs[f] = new int[] {s[2], s[3]};
                    }
                }
                // Width and height packed into one key, e.g. 16x8 gives 0x100008. Frames of the
                // same size share a module.
                long key = ((long) fs[f][0] << 16) | fs[f][1];
                if (!modules.contains(key)) {
                    modules.add(key);
                }
                fm[f] = modules.indexOf(key);
            }
            if (tiles > 0) {
                for (int t = 0; t < tiles; t++) {
                    // Tile modules follow any frame modules. With no frames, tile t is module t.
                    modules.add(((long) def[0] << 16) | def[1]);
                }
            }
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(o);
            d.writeByte(1);
            d.writeByte(1);
            d.writeByte(2);
            d.writeInt(0);
            d.writeInt(colour);
            d.writeShort(modules.size());
            for (long m : modules) {
                int mw = (int) (m >> 16);
                int mh = (int) (m & 0xffff);
                if (font != null) {
                    // The frame keeps its full size while the module shrinks by one pixel, never
                    // below 1, leaving the glyph's gap.
                    mw = Math.max(1, mw - 1);
                    mh = Math.max(1, mh - 1);
                }
                d.writeByte(0);
                d.writeShort(mw);
                d.writeShort(mh);
                d.writeByte(1);
            }
            d.writeShort(frames);
            for (int f = 0; f < frames; f++) {
                d.writeByte(1);
                d.writeShort(fm[f]);
                d.writeShort(0);
                d.writeShort(font != null ? 1 : 0);
                d.writeByte(0);
                d.writeShort(0);
                d.writeShort(0);
                d.writeShort(fs[f][0]);
                d.writeShort(fs[f][1]);
                d.writeByte(rect ? 1 : 0);
                if (rect) {
                    d.writeShort(0);
                    d.writeShort(0);
                    d.writeShort(fs[f][0]);
                    d.writeShort(fs[f][1]);
                }
                d.writeByte(point != null ? 1 : 0);
                if (point != null) {
                    d.writeShort(point[0]);
                    d.writeShort(point[1]);
                }
            }
            d.writeShort(anims);
            for (int a = 0; a < anims; a++) {
                d.writeByte(1);
                // With no frames, every animation points at frame 0.
                d.writeShort(frames > 0 ? a % frames : 0);
                d.writeByte(2);
                d.writeShort(0);
                d.writeShort(0);
            }
            d.writeByte(font != null ? 1 : 0);
            if (font != null) {
                for (int j = 0; j < 4; j++) {
                    d.writeByte(font[j]);
                }
            }
            return o.toByteArray();
        }
    }

    /**
     * Stage data of "/3", big-endian with SaveData's varint (v). One line per item:
     *   units: unit templates (SceneController.loadSpriteList): v count, then per line
     *     "kind sprite frame name key:value..." as u8, s16, s16, v, u8 n, n x (u8 key, s16 value)
     *   tiles: tile definitions (SceneController.loadLevelData): v count, then per line
     *     "terrain sheet flag:value..." as v, v, s16 0, u8 n, n x (u8 flag, s16 value)
     *   map W H TYPE FRAME: the main map (SoundPlayer.parseMap): u8 W, u8 H, W x H cells of
     *     (u8 type, u8 frame, u8 flag), x outer; lines "cells x y w h type frame flag" change a
     *     rectangle of them;
     *     "unit col row kind sprite frame name key:value..." (u8, u8, u8, v, v, v, u8 n,
     *     n x (u8 key, s32 value)); "a x y c d" / "b x y c d" entries of the two packed tables
     *     (u8, u8, v, u8); "mark x y"
     *   battlemap W H TERRAIN FRAME: a battle map (BattleScreen.loadMap): u8 W, u8 H, H x W
     *     cells of (u8 terrain, u8 frame, u8 flag), 2 bytes, v n, lines "a x y c d"; "cells" as above
     */
    static class StageSpec {

        static void write(ByteArrayOutputStream o, String[] w, List<String> rows) throws IOException {
            DataOutputStream d = new DataOutputStream(o);
            if (w[0].equals("units") || w[0].equals("tiles")) {
                varint(o, rows.size());
                for (String r : rows) {
                    String[] t = r.split("\\s+");
                    // Templates have 4 fixed tokens and tiles have 2. The rest are key:value
                    // pairs.
                    int fixed = w[0].equals("units") ? 4 : 2;
                    if (fixed == 4) {
                        d.writeByte(Integer.parseInt(t[0]));
                        d.writeShort(Integer.parseInt(t[1]));
                        d.writeShort(Integer.parseInt(t[2]));
                        varint(o, Integer.parseInt(t[3]));
                    } else {
                        varint(o, Integer.parseInt(t[0]));
                        varint(o, Integer.parseInt(t[1]));
                        d.writeShort(0);
                    }
                    // The pair count is one byte, so at most 255 pairs.
                    d.writeByte(t.length - fixed);
                    for (int i = fixed; i < t.length; i++) {
                        String[] kv = t[i].split(":");
                        d.writeByte(Integer.parseInt(kv[0]));
                        d.writeShort(Integer.parseInt(kv[1]));
                    }
                }
                return;
            }
            int mw = Integer.parseInt(w[2]);
            int mh = Integer.parseInt(w[3]);
            int[][][] cells = new int[mw][mh][];
            for (int x = 0; x < mw; x++) {
                for (int y = 0; y < mh; y++) {
                    // Every cell starts as the header's TYPE and FRAME, with flag 0.
                    cells[x][y] = new int[] {Integer.parseInt(w[4]), Integer.parseInt(w[5]), 0};
                }
            }
            List<String[]> units = new ArrayList<>();
            List<String[]> a = new ArrayList<>();
            List<String[]> b = new ArrayList<>();
            List<String[]> marks = new ArrayList<>();
            for (String r : rows) {
                String[] t = r.split("\\s+");
                if (t[0].equals("cells")) {
                    int x0 = Integer.parseInt(t[1]);
                    int y0 = Integer.parseInt(t[2]);
                    // A rectangle reaching past the map throws.
                    for (int x = x0; x < x0 + Integer.parseInt(t[3]); x++) {
                        for (int y = y0; y < y0 + Integer.parseInt(t[4]); y++) {
                            cells[x][y] = new int[] {
                                Integer.parseInt(t[5]), Integer.parseInt(t[6]), Integer.parseInt(t[7])};
                        }
                    }
                } else {
                    (t[0].equals("unit") ? units : t[0].equals("a") ? a : t[0].equals("b") ? b : marks).add(t);
                }
            }
            d.writeByte(mw);
            d.writeByte(mh);
            boolean battle = w[0].equals("battlemap");
            // the main map is x outer, a battle map y outer
            for (int i = 0; i < (battle ? mh : mw); i++) {
                for (int j = 0; j < (battle ? mw : mh); j++) {
                    int[] c = battle ? cells[j][i] : cells[i][j];
                    d.writeByte(c[0]);
                    d.writeByte(c[1]);
                    d.writeByte(c[2]);
                }
            }
            if (battle) {
                // A battle map keeps only its "a" rows. Unit, "b" and mark rows are dropped.
                d.writeShort(0);
                longs(o, a);
                return;
            }
            varint(o, units.size());
            for (String[] t : units) {
                d.writeByte(Integer.parseInt(t[1]));
                d.writeByte(Integer.parseInt(t[2]));
                d.writeByte(Integer.parseInt(t[3]));
                varint(o, Integer.parseInt(t[4]));
                varint(o, Integer.parseInt(t[5]));
                varint(o, Integer.parseInt(t[6]));
                d.writeByte(t.length - 7);
                for (int i = 7; i < t.length; i++) {
                    String[] kv = t[i].split(":");
                    d.writeByte(Integer.parseInt(kv[0]));
                    // Map units store values as 32-bit, unlike templates, which store 16-bit.
                    d.writeInt(Integer.parseInt(kv[1]));
                }
            }
            longs(o, a);
            longs(o, b);
            varint(o, marks.size());
            for (String[] t : marks) {
                d.writeByte(Integer.parseInt(t[1]));
                d.writeByte(Integer.parseInt(t[2]));
            }
        }

        static void longs(ByteArrayOutputStream o, List<String[]> rows) {
            varint(o, rows.size());
            for (String[] t : rows) {
                // x, y and d keep their low byte, and c is a varint.
                o.write(Integer.parseInt(t[1]));
                o.write(Integer.parseInt(t[2]));
                varint(o, Integer.parseInt(t[3]));
                o.write(Integer.parseInt(t[4]));
            }
        }
    }
}
