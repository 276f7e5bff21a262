import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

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
 *                        or byte2, short2, int2 (one row a line); rows follow, up to "end"
 *   text I FIRST COUNT   text block with ids FIRST..FIRST+COUNT-1, each "T<id>" unless a
 *                        following line "ID text..." gives it; the block ends at "end"
 *   scene I              UI layout: one record a line, "op tag x y field..." in the record
 *                        format SceneEngine reads (little-endian), up to "end"
 *   sprite I SPEC        sprite in Clock's format (see Clock.java), from a compact spec
 *   sounds               every empty entry becomes a short silent WAV clip
 */
public class PackWriter {

    // payload field sizes per scene opcode, in bytes (colours are one byte a channel)
    static final int[][] SCENE_FIELDS = {
        {1, 2, 1, 1, 1, 1, 1, 1},                          // 0 sprite
        {2, 2},                                            // 1 area
        {},                                                // 2 marker
        {1, 2, 1, 1, 1, 1, 1, 1, 1},                       // 3 text
        {2, 2, 1, 1, 2, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 1, 1}, // 4 text box
        {1, 2, 2, 1, 1, 1, 1, 1},                          // 5 rectangle
        {1, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1},           // 6 gradient
        {2, 2},                                            // 7 sub-scene
        {2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2},                 // 8 triangle
        {2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1},                 // 9 line
        {2, 2, 1, 1},                                      // 10 clip
        {1},                                               // 11 cache split
        {1, 2, 1, 1, 1, 1, 1, 2, 2, 2, 1, 1, 1, 1, 2},     // 12 button
        {2, 2, 1, 1, 1, 2, 2, 1},                          // 13 arc
        {},                                                // 14 marker
        {2, 2},                                            // 15 list slot
        {2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1},       // 16 shaded line
        {1, 2, 1, 1, 1, 1, 1, 1, 2, 2, 2, 1, 1, 1, 1, 2},  // 17 button, two alternates
        {2, 2, 1, 2, 1, 1, 1, 2, 1, 1},                    // 18 marquee
        {2, 2},                                            // 19 area
    };

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "tools/packs");
        File out = new File(args.length > 1 ? args[1] : "src/main/resources");
        out.mkdirs();
        for (int pack = 0; pack <= 8; pack++) {
            File spec = new File(dir, pack + ".txt");
            if (!spec.exists()) {
                continue;
            }
            byte[][] entries = build(Files.readAllLines(spec.toPath(), StandardCharsets.UTF_8));
            writePack(new File(out, String.valueOf(pack)), entries);
            System.out.println("/" + pack + ": " + entries.length + " entries");
        }
    }

    static byte[][] build(List<String> lines) throws IOException {
        List<ByteArrayOutputStream> entries = new ArrayList<>();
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
                    while (entries.size() < Integer.parseInt(w[1])) {
                        entries.add(new ByteArrayOutputStream());
                    }
                    break;
                case "entry":
                    cur = at(entries, Integer.parseInt(w[1]));
                    break;
                case "sounds":
                    sounds = true;
                    break;
                case "table": {
                    List<String> rows = new ArrayList<>();
                    while (!strip(lines.get(++n)).equals("end")) {
                        if (!strip(lines.get(n)).isEmpty()) {
                            rows.add(strip(lines.get(n)));
                        }
                    }
                    writeTable(at(entries, Integer.parseInt(w[1])), w[2], rows);
                    break;
                }
                case "text": {
                    int first = Integer.parseInt(w[2]);
                    String[] texts = new String[Integer.parseInt(w[3])];
                    while (!strip(lines.get(++n)).equals("end")) {
                        String t = lines.get(n).trim();
                        if (!t.isEmpty()) {
                            int sp = t.indexOf(' ');
                            texts[Integer.parseInt(t.substring(0, sp)) - first] = t.substring(sp + 1);
                        }
                    }
                    DataOutputStream d = new DataOutputStream(at(entries, Integer.parseInt(w[1])));
                    d.writeInt(first);
                    d.writeInt(texts.length);
                    for (int i = 0; i < texts.length; i++) {
                        d.writeUTF(texts[i] != null ? texts[i] : "T" + (first + i));
                    }
                    break;
                }
                case "scene": {
                    ByteArrayOutputStream e = at(entries, Integer.parseInt(w[1]));
                    while (!strip(lines.get(++n)).equals("end")) {
                        if (!strip(lines.get(n)).isEmpty()) {
                            writeRecord(e, strip(lines.get(n)).split("\\s+"));
                        }
                    }
                    break;
                }
                case "sprite":
                    SpriteSpec.write(at(entries, Integer.parseInt(w[1])), w);
                    break;
                default:
                    if (cur == null) {
                        throw new IOException("line " + (n + 1) + ": data outside an entry");
                    }
                    for (String tok : w) {
                        token(cur, tok);
                    }
            }
        }
        byte[][] res = new byte[entries.size()][];
        for (int i = 0; i < res.length; i++) {
            res[i] = entries.get(i).toByteArray();
            if (sounds && res[i].length == 0) {
                res[i] = silentWav();
            }
        }
        return res;
    }

    static String strip(String s) {
        int c = s.indexOf('#');
        return (c >= 0 ? s.substring(0, c) : s).trim();
    }

    static ByteArrayOutputStream at(List<ByteArrayOutputStream> entries, int i) {
        while (entries.size() <= i) {
            entries.add(new ByteArrayOutputStream());
        }
        return entries.get(i);
    }

    static void token(ByteArrayOutputStream o, String tok) throws IOException {
        int c = tok.indexOf(':');
        String t = tok.substring(0, c);
        String v = tok.substring(c + 1);
        DataOutputStream d = new DataOutputStream(o);
        switch (t) {
            case "u8": d.writeByte(Integer.parseInt(v)); break;
            case "be16": d.writeShort(Integer.parseInt(v)); break;
            case "le16": le16(o, Integer.parseInt(v)); break;
            case "i32": d.writeInt(Integer.parseInt(v)); break;
            case "v": varint(o, Integer.parseInt(v)); break;
            case "utf": d.writeUTF(v.replace('_', ' ')); break;
            default: throw new IOException("unknown token " + tok);
        }
    }

    static void le16(ByteArrayOutputStream o, int v) {
        o.write(v & 255);
        o.write((v >> 8) & 255);
    }

    static void varint(ByteArrayOutputStream o, int v) {
        while (v >= 0x80) {
            o.write((v & 0x7f) | 0x80);
            v >>>= 7;
        }
        o.write(v);
    }

    /** One scene record: 7-byte header (op, tag, x, y), then the opcode's fields (missing ones 0). */
    static void writeRecord(ByteArrayOutputStream o, String[] w) throws IOException {
        int op = Integer.parseInt(w[0]);
        o.write(op);
        le16(o, Integer.parseInt(w[1]));
        le16(o, Integer.parseInt(w[2]));
        le16(o, Integer.parseInt(w[3]));
        int[] f = SCENE_FIELDS[op];
        if (w.length - 4 > f.length) {
            throw new IOException("too many fields for opcode " + op + ": " + String.join(" ", w));
        }
        for (int i = 0; i < f.length; i++) {
            int v = 4 + i < w.length ? Integer.parseInt(w[4 + i]) : 0;
            if (f[i] == 1) {
                o.write(v & 255);
            } else {
                le16(o, v);
            }
        }
    }

    static void writeTable(ByteArrayOutputStream o, String type, List<String> rows) throws IOException {
        DataOutputStream d = new DataOutputStream(o);
        boolean two = type.endsWith("2");
        String base = two ? type.substring(0, type.length() - 1) : type;
        int kind = base.equals("byte") ? 1 : base.equals("short") ? 2 : 3;
        d.writeByte(two ? kind + 3 : kind);
        if (two) {
            d.writeInt(rows.size());
        }
        for (String row : rows) {
            String[] v = row.split("[\\s,]+");
            d.writeInt(v.length);
            for (String s : v) {
                int x = Integer.parseInt(s);
                if (kind == 1) {
                    d.writeByte(x);
                } else if (kind == 2) {
                    d.writeShort(x);
                } else {
                    d.writeInt(x);
                }
            }
            if (!two) {
                break;
            }
        }
    }

    /** 0.1 s of 8 kHz 8-bit mono silence as a WAV file. */
    static byte[] silentWav() throws IOException {
        int n = 800;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write("RIFF".getBytes(StandardCharsets.US_ASCII));
        le32(o, 36 + n);
        o.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        le32(o, 16);
        le16(o, 1);
        le16(o, 1);
        le32(o, 8000);
        le32(o, 8000);
        le16(o, 1);
        le16(o, 8);
        o.write("data".getBytes(StandardCharsets.US_ASCII));
        le32(o, n);
        for (int i = 0; i < n; i++) {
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

    /** Sprites in Clock's byte format; filled in once that format is fixed. */
    static class SpriteSpec {
        static void write(ByteArrayOutputStream o, String[] w) throws IOException {
            throw new IOException("sprite format not yet fixed");
        }
    }
}
