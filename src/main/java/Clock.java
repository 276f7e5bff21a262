import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet or a bitmap font: one entry of pack "/4" (sprites) or "/2" (fonts), built by
 * load(). It holds palettes, modules, frames (placed modules with a bounding rect, collision
 * rects and anchor points) and animations, and draws them onto a Graphics.
 *
 * Byte format of one entry (big-endian; u = unsigned, s = signed):
 * <pre>
 *   u8  version                          always 1
 *   u8  P  palette count (at least 1)
 *   u8  C  colours per palette
 *   P x C  s32 colour 0xAARRGGBB          palettes[p][c]; alpha 0 = transparent (not drawn)
 *   u16 M  module count
 *   M x module:
 *       u8  type                          0 filled rectangle, 1 indexed pixels, 2 PNG image
 *       u16 width, u16 height
 *       type 0: u8 colour index c         filled with palettes[current][c]
 *       type 1: width*height u8           colour index per pixel, row by row; 255 = transparent
 *       type 2: s32 n, n bytes            a PNG file (not affected by the palette)
 *   u16 F  frame count (0 = a tile set: its modules are drawn one by one as cells)
 *   F x frame:
 *       u8  n placed modules, n x (u16 module, s16 x, s16 y, u8 flags)
 *       s16 x, s16 y, u16 w, u16 h        bounding rect, relative to the draw point
 *       u8  n collision rects, n x (s16 x, s16 y, u16 w, u16 h)
 *       u8  n anchor points,   n x (s16 x, s16 y)
 *   u16 A  animation count
 *   A x animation:
 *       u8  n frames, n x (u16 frame, u8 time, s16 dx, s16 dy)    time in player ticks
 *   u8  font flag                         0 = a plain sprite, 1 = a font block follows:
 *       u8 line height, u8 line spacing, s8 char spacing, u8 space width
 * </pre>
 * Flip flags (of a placed module and of a draw): 1 flip X, 2 flip Y, 4 rotate 90 degrees
 * clockwise after the flips (a rect x,y,w,h becomes -y-h,x,h,w). A module of a frame keeps its
 * own flags, combined with those of the draw. Filled modules follow Platform's sprite scaling
 * (setScaled/setScale) and render flags 9 (greyed) and 18 (renderValue percent opacity).
 *
 * A placed module's x,y is its top-left corner after its own flags. The current palette
 * (setPalette) colours filled and pixel modules; setPaletteId/setTint >= 0 overrides it.
 *
 * Fonts: a font's glyphs are its frames. A glyph is drawn with its bounding rect's left at the
 * pen and its draw point at the line's top, and advances the pen by its width plus the char
 * spacing; a space without a glyph advances by the space width. setFontColor(c >= 0) fills the
 * glyphs' filled modules with colour c of the palette. Which glyph a character uses comes from a
 * separate int table (pack "/2" entry slot+5, through setFrameData): pairs {char code, frame}.
 * The same table on the inline-icon sprite (UI sprite 4) maps icon characters to its frames;
 * fonts draw those characters with that sprite (setCharSet). Lines break at '\n' and at the
 * character given to sendCommand.
 */
class Clock {
    /** Width of the text measured or drawn last, by any font. */
    static int textWidth;

    /** Size of the drawing area: frames wholly outside 0,0..w,h are skipped; 0 = no limit. */
    static int clipWidth;
    static int clipHeight;

    /** Right-to-left text: each line is laid out from its right end. */
    static boolean rightToLeft;

    /** A character that breaks a line like '\n' does (0 = none). */
    static char lineBreak;

    static int[] intBuffer;

    /** Width of the text this font measured or drew last. */
    int lastWidth;

    int[][] palettes;
    int paletteCount;
    int palette;
    int tint = -1;
    int fontColor = -1;
    boolean highlighted;
    boolean frozen;

    int moduleCount;
    byte[] moduleType;
    short[] moduleW;
    short[] moduleH;
    /** Colour index of a filled module. */
    byte[] moduleColor;
    /** Pixel indices (type 1) or PNG bytes (type 2); dropped once an image is built. */
    byte[][] moduleData;
    /** Built image of a module, per palette (a PNG module uses row 0 only). */
    Image[][] moduleImages;

    int frameCount;
    short[][] frameParts;
    /** Bounding rect per frame: x, y, w, h. */
    short[][] frameRect;
    short[][] frameRects;
    short[][] framePoints;

    int animCount;
    short[][] anims;

    boolean isFont;
    int lineHeight;
    int lineSpacing;
    int charSpacing;
    int spaceWidth;

    int[] frameData;
    short[] glyphLow;
    Hashtable glyphHigh;
    char[] iconChars;
    int[] iconPos;

    private byte[] buf;
    private int pos;

    Clock() {
    }

    // ---- loading ----

    /** Builds the sprite from one pack entry that starts at offset. */
    void load(byte[] data, int offset) {
        buf = data;
        pos = offset;
        // The version byte is skipped without a check.
        u8();
        paletteCount = u8();
        int colours = u8();
        palettes = new int[paletteCount][colours];
        for (int p = 0; p < paletteCount; p++) {
            for (int c = 0; c < colours; c++) {
                palettes[p][c] = s32();
            }
        }
        moduleCount = u16();
        moduleType = new byte[moduleCount];
        moduleW = new short[moduleCount];
        moduleH = new short[moduleCount];
        moduleColor = new byte[moduleCount];
        moduleData = new byte[moduleCount][];
        moduleImages = new Image[moduleCount][];
        for (int m = 0; m < moduleCount; m++) {
            int type = u8();
            moduleType[m] = (byte) type;
            moduleW[m] = (short) u16();
            moduleH[m] = (short) u16();
            if (type == 0) {
                moduleColor[m] = (byte) u8();
            } else {
                // A pixel module stores one byte per pixel, so its length is width*height; a PNG
                // module carries its own s32 length.
                int n = type == 1 ? moduleW[m] * moduleH[m] : s32();
                moduleData[m] = new byte[n];
                // Copied out so that buf can be let go once loading ends.
                System.arraycopy(buf, pos, moduleData[m], 0, n);
                pos += n;
            }
        }
        frameCount = u16();
        frameParts = new short[frameCount][];
        frameRect = new short[frameCount][];
        frameRects = new short[frameCount][];
        framePoints = new short[frameCount][];
        for (int f = 0; f < frameCount; f++) {
            // A part record is 4 shorts (module, x, y, flags); the bounding rect is a single
            // 4-short record.
            frameParts[f] = readShorts(u8(), 4, true);
            frameRect[f] = readShorts(1, 4, false);
            frameRects[f] = readShorts(u8(), 4, false);
            framePoints[f] = readShorts(u8(), 2, false);
        }
        animCount = u16();
        anims = new short[animCount][];
        for (int a = 0; a < animCount; a++) {
            int n = u8();
            short[] anim = new short[n * 4];
            for (int i = 0; i < n; i++) {
                anim[i * 4] = (short) u16();
                anim[i * 4 + 1] = (short) u8();
                anim[i * 4 + 2] = (short) s16();
                anim[i * 4 + 3] = (short) s16();
            }
            anims[a] = anim;
        }
        // The length check lets an entry that ends at the array's end leave out the font flag; it
        // then loads as a plain sprite.
        isFont = pos < buf.length && u8() == 1;
        if (isFont) {
            lineHeight = u8();
            lineSpacing = u8();
            // The (byte) cast makes the char spacing signed: 0xFE gives -2.
            charSpacing = (byte) u8();
            spaceWidth = u8();
        } else {
            for (int f = 0; f < frameCount; f++) {
                // A plain sprite's line height is its tallest frame and a space is a third of
                // that: frames 12 and 18 tall give 18 and 6.
                lineHeight = Math.max(lineHeight, frameRect[f][3]);
            }
            spaceWidth = lineHeight / 3;
        }
        // Only the reference to the pack array is dropped; module data was copied out above.
        buf = null;
    }

    /** n records of k s16 values; placed modules (parts) are u16 module, s16 x, s16 y, u8 flags. */
    private short[] readShorts(int n, int k, boolean parts) {
        short[] out = new short[n * k];
        for (int i = 0; i < n; i++) {
            int o = i * k;
            if (parts) {
                out[o] = (short) u16();
                out[o + 1] = (short) s16();
                out[o + 2] = (short) s16();
                out[o + 3] = (short) u8();
            } else {
                for (int j = 0; j < k; j++) {
                    out[o + j] = (short) s16();
                }
            }
        }
        return out;
    }

    private int u8() {
        return buf[pos++] & 0xFF;
    }

    private int u16() {
        // Big-endian: the first byte is the high one.
        return (u8() << 8) | u8();
    }

    private int s16() {
        return (short) u16();
    }

    private int s32() {
        // The high half shifted by 16 fills bit 31, so 0xFF000000 reads as a negative int.
        return (u16() << 16) | u16();
    }

    /** Frees images and data. */
    void release() {
        palettes = null;
        moduleData = null;
        moduleImages = null;
        frameParts = null;
        frameRect = null;
        frameRects = null;
        framePoints = null;
        anims = null;
        frameData = null;
        glyphLow = null;
        glyphHigh = null;
        moduleCount = frameCount = animCount = 0;
    }

    /** True once release dropped the sheet's data. */
    boolean isReleased() {
        // Also true for a sprite that was never loaded.
        return anims == null;
    }

    void dispose() {
        release();
    }

    /** Drops the source pixels of modules whose image is already built. */
    void clearSpriteCache() {
        for (int m = 0; m < moduleCount; m++) {
            // Source pixels go once any palette's image exists; buildImage then falls back to that
            // image for the other palettes.
            if (moduleData[m] != null && moduleImages[m] != null) {
                for (int p = 0; p < moduleImages[m].length; p++) {
                    if (moduleImages[m][p] != null) {
                        moduleData[m] = null;
                        break;
                    }
                }
            }
        }
    }

    /** A frozen sprite builds no module images as it draws: its pixel modules are drawn each time. */
    void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }

    /** A highlighted sprite draws a white outline around every frame it paints. */
    void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    /** Builds the images of every module of frame `frame` in palette pal. */
    void addX(int pal, int frame) {
        if (frame < 0 || frame >= frameCount) {
            return;
        }
        short[] parts = frameParts[frame];
        for (int i = 0; i < parts.length; i += 4) {
            buildImage(parts[i], pal);
        }
    }

    /** Builds the images of every frame of animation anim in palette pal. */
    void addY(int pal, int anim) {
        if (anim < 0 || anim >= animCount) {
            return;
        }
        for (int i = 0; i < anims[anim].length; i += 4) {
            addX(pal, anims[anim][i]);
        }
    }

    /** Builds the images of modules first..last (-1 = the last one) in palette pal. */
    void setRect(int pal, int first, int last, int unused) {
        if (last < 0 || last >= moduleCount) {
            // A last of -1, or one past the end, means through the last module.
            last = moduleCount - 1;
        }
        for (int m = Math.max(0, first); m <= last; m++) {
            buildImage(m, pal);
        }
    }

    /** Ends the build steps: the built modules drop their source pixels. */
    void finish() {
        clearSpriteCache();
    }

    // ---- palettes ----

    int getPalette() {
        return palette;
    }

    /** Font view of the palette: the text colour. */
    int getItemCount() {
        return palette;
    }

    void setPalette(int pal) {
        palette = pal;
    }

    void setPaletteIndex(int pal) {
        palette = pal;
    }

    void setTextColor(int pal) {
        palette = pal;
    }

    /** A palette that overrides the current one while set; -1 = none. */
    void setPaletteId(int pal) {
        tint = pal;
    }

    void setTint(int pal) {
        tint = pal;
    }

    /** Colour index that every glyph of this font is filled with; -1 = the glyphs' own. */
    void setFontColor(int colour) {
        fontColor = colour;
    }

    private int drawPalette() {
        int p = tint >= 0 ? tint : palette;
        // An override or palette out of range falls back to palette 0.
        return p >= 0 && p < paletteCount ? p : 0;
    }

    private int colour(int pal, int index) {
        int[] row = palettes[pal];
        // A colour index past the palette gives 0, whose alpha 0 is transparent.
        return index < row.length ? row[index] : 0;
    }

    // ---- animations ----

    int getAnimCount() {
        return animCount;
    }

    int getAnimLength(int anim) {
        return anims[anim].length / 4;
    }

    int getAnimFrame(int anim, int aframe) {
        return anims[anim][aframe * 4];
    }

    int getAnimFrameIndex(int anim, int aframe) {
        return getAnimFrame(anim, aframe);
    }

    int getAnimIndex(int anim, int aframe) {
        return getAnimFrame(anim, aframe);
    }

    int getAnimFrameTime(int anim, int aframe) {
        return anims[anim][aframe * 4 + 1];
    }

    /** X offset of an animation frame. */
    int getOffsetX(int anim, int aframe) {
        return anims[anim][aframe * 4 + 2];
    }

    int getOffsetY(int anim, int aframe) {
        return anims[anim][aframe * 4 + 3];
    }

    void paintAnimFrame(Graphics g, int anim, int aframe, int x, int y, int flags) {
        int[] d = offset(anim, aframe, flags);
        paintFrame(g, getAnimFrame(anim, aframe), x + d[0], y + d[1], flags);
    }

    /** The animation frame's offset with the draw flags applied. */
    private int[] offset(int anim, int aframe, int flags) {
        int[] d = tmpRect;
        d[0] = getOffsetX(anim, aframe);
        d[1] = getOffsetY(anim, aframe);
        d[2] = 0;
        d[3] = 0;
        transform(d, flags);
        // Returns a fresh array because tmpRect is reused by getFrameBounds and getRect, which
        // callers run right after this.
        return new int[] {d[0], d[1]};
    }

    /** Bounds {left, top, right, bottom} of the animation frame drawn at x,y. */
    void getAnimBounds(int[] out, int anim, int aframe, int x, int y, int flags) {
        int[] d = offset(anim, aframe, flags);
        getFrameBounds(out, getAnimFrame(anim, aframe), x + d[0], y + d[1], flags);
    }

    void getBounds(int[] out, int anim, int aframe, int x, int y, int flags) {
        getAnimBounds(out, anim, aframe, x, y, flags);
    }

    void getFrameBounds(int[] out, int anim, int aframe, int x, int y, int flags) {
        getAnimBounds(out, anim, aframe, x, y, flags);
    }

    /** Collision rect idx {x, y, w, h} of the animation frame, with its offset. */
    void getAnimPoint(int anim, int aframe, int idx, int[] out, int flags) {
        int[] d = offset(anim, aframe, flags);
        getRect(getAnimFrame(anim, aframe), idx, out, flags);
        // The offset is added after the flags turned it, so a frame flipped in X moves to the
        // other side.
        out[0] += d[0];
        out[1] += d[1];
    }

    void getFrameRect(int anim, int aframe, int idx, int[] out, int flags) {
        getAnimPoint(anim, aframe, idx, out, flags);
    }

    // ---- frames and modules ----

    int getFrameCount() {
        return frameCount;
    }

    /** Number of modules placed in the frame. */
    int getModuleCount(int frame) {
        return frameParts[frame].length / 4;
    }

    /** Left of the frame's bounding rect relative to the draw point. */
    int getFrameX(int frame) {
        return frameRect[frame][0];
    }

    int getFrameY(int frame) {
        return frameRect[frame][1];
    }

    int getOffsetX(int frame) {
        return getFrameX(frame);
    }

    int getOffsetY(int frame) {
        return getFrameY(frame);
    }

    int currentFrame(int frame) {
        return getFrameX(frame);
    }

    int getFrameWidth(int frame) {
        return frameRect[frame][2];
    }

    int getWidth(int frame) {
        return getFrameWidth(frame);
    }

    int frameWidth(int frame) {
        return getFrameWidth(frame);
    }

    int getSize(int frame) {
        return getFrameWidth(frame);
    }

    int getFrameHeight(int frame) {
        return frameRect[frame][3];
    }

    int getHeight(int frame) {
        return getFrameHeight(frame);
    }

    int getFrameDuration(int frame) {
        return getFrameHeight(frame);
    }

    /** Bounds {left, top, right, bottom} of the frame drawn at x,y; flags below 0 count as 0. */
    void getFrameBounds(int[] out, int frame, int x, int y, int flags) {
        short[] r = frameRect[frame];
        int[] t = tmpRect;
        t[0] = r[0];
        t[1] = r[1];
        t[2] = r[2];
        t[3] = r[3];
        transform(t, flags);
        out[0] = x + t[0];
        out[1] = y + t[1];
        // Right is left plus width after the transform: rect x -4 w 10 flipped in X gives x -6, so
        // the bounds are x-6..x+4.
        out[2] = x + t[0] + t[2];
        out[3] = y + t[1] + t[3];
    }

    void getBounds(int[] out, int frame, int x, int y, int flags) {
        getFrameBounds(out, frame, x, y, flags);
    }

    int getRectCount(int frame) {
        return frameRects[frame].length / 4;
    }

    int getPointCount(int frame) {
        return getRectCount(frame);
    }

    int frameCount(int frame) {
        return getRectCount(frame);
    }

    /** Collision rect idx {x, y, w, h} of the frame, with the flags applied. */
    void getRect(int frame, int idx, int[] out, int flags) {
        short[] r = frameRects[frame];
        int o = idx * 4;
        // An index past the frame's rects gives an empty rect at 0,0 instead of an exception.
        if (o + 4 > r.length) {
            out[0] = out[1] = out[2] = out[3] = 0;
            return;
        }
        out[0] = r[o];
        out[1] = r[o + 1];
        out[2] = r[o + 2];
        out[3] = r[o + 3];
        transform(out, flags);
    }

    void getFramePoint(int frame, int idx, int[] out, int flags) {
        getRect(frame, idx, out, flags);
    }

    /** Anchor point idx of the frame into out[0], out[1]; 0,0 when the frame has fewer points. */
    void getAnchor(int frame, int idx, int[] out) {
        short[] p = framePoints[frame];
        boolean has = idx * 2 + 2 <= p.length;
        out[0] = has ? p[idx * 2] : 0;
        out[1] = has ? p[idx * 2 + 1] : 0;
    }

    int getFrameOffsetX(int frame, int idx) {
        short[] p = framePoints[frame];
        return idx * 2 + 2 <= p.length ? p[idx * 2] : 0;
    }

    int getFrameOffsetY(int frame, int idx) {
        short[] p = framePoints[frame];
        return idx * 2 + 2 <= p.length ? p[idx * 2 + 1] : 0;
    }

    private final int[] tmpRect = new int[4];

    /** Applies draw flags to a rect {x, y, w, h} in place. */
    static void transform(int[] r, int flags) {
        // Flags of 0 or less leave the rect as it is, so -1 means no transform.
        if (flags <= 0) {
            return;
        }
        if ((flags & 1) != 0) {
            // Mirrors around the draw point: the right edge becomes the left one.
            r[0] = -r[0] - r[2];
        }
        if ((flags & 2) != 0) {
            r[1] = -r[1] - r[3];
        }
        // The turn comes after the flips, as the flag rule says: 2,3,4,5 becomes -8,2,5,4.
        if ((flags & 4) != 0) {
            int x = r[0];
            r[0] = -r[1] - r[3];
            r[1] = x;
            int w = r[2];
            r[2] = r[3];
            r[3] = w;
        }
    }

    /**
     * The flags of a placed module drawn with the draw flags: first the module's own flips and
     * turn, then the draw's.
     */
    static int combine(int inner, int outer) {
        // each flag set is the matrix R^r * F; multiply outer * inner and read the result back
        int[] a = matrix(outer);
        int[] b = matrix(inner);
        int m00 = a[0] * b[0] + a[1] * b[2];
        int m01 = a[0] * b[1] + a[1] * b[3];
        int m10 = a[2] * b[0] + a[3] * b[2];
        int m11 = a[2] * b[1] + a[3] * b[3];
        // A non-zero m00 means the result has no turn, and the diagonal's signs are the flips. Two
        // X flips give 0; two turns give 3.
        if (m00 != 0) {
            return (m00 < 0 ? 1 : 0) | (m11 < 0 ? 2 : 0);
        }
        // The result has a turn: per matrix(), m10 holds fx and m01 holds -fy.
        return 4 | (m10 < 0 ? 1 : 0) | (m01 > 0 ? 2 : 0);
    }

    private static int[] matrix(int flags) {
        int fx = (flags & 1) != 0 ? -1 : 1;
        int fy = (flags & 2) != 0 ? -1 : 1;
        if ((flags & 4) == 0) {
            return new int[] {fx, 0, 0, fy};
        }
        // rotation x' = -y, y' = x after the flips
        return new int[] {0, -fy, fx, 0};
    }

    /** MIDP drawRegion transform for the flags. */
    private static final int[] TRANSFORMS = {0, 2, 1, 3, 5, 7, 4, 6};

    // ---- drawing ----

    void paintFrame(Graphics g, int frame, int x, int y, int flags) {
        if (clipWidth > 0 && clipHeight > 0) {
            int[] b = tmpBounds;
            getFrameBounds(b, frame, x, y, flags);
            if (b[2] < 0 || b[3] < 0 || b[0] > clipWidth || b[1] > clipHeight) {
                return;
            }
        }
        paintFrameDirect(g, frame, x, y, flags);
    }

    private final int[] tmpBounds = new int[4];

    void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        paintFrame(g, frame, x, y, flags);
    }

    void paint(Graphics g, int frame, int x, int y, int flags) {
        paintFrame(g, frame, x, y, flags);
    }

    void handleFrame(Graphics g, int frame, int x, int y, int flags) {
        paintFrame(g, frame, x, y, flags);
    }

    /** Draws the frame with no culling, e.g. into an off-screen buffer. */
    void paintFrameDirect(Graphics g, int frame, int x, int y, int flags) {
        if (g == null || frame < 0 || frame >= frameCount) {
            return;
        }
        if (flags < 0) {
            flags = 0;
        }
        // Part positions and filled modules scale; pixel and PNG modules keep their size. At 150
        // percent a part at x 10 lands 15 from the draw point.
        int scale = Platform.scaled ? Platform.scalePercent : 100;
        short[] parts = frameParts[frame];
        int[] r = tmpRect;
        for (int i = 0; i < parts.length; i += 4) {
            int m = parts[i];
            r[0] = parts[i + 1];
            r[1] = parts[i + 2];
            int own = parts[i + 3];
            boolean turned = (own & 4) != 0;
            // A turned module covers h x w, so the sizes swap before the frame flags move the
            // rect.
            r[2] = turned ? moduleH[m] : moduleW[m];
            r[3] = turned ? moduleW[m] : moduleH[m];
            transform(r, flags);
            drawModule(g, m, x + r[0] * scale / 100, y + r[1] * scale / 100, combine(own, flags), -1, scale);
        }
        if (highlighted) {
            int[] b = tmpBounds;
            getFrameBounds(b, frame, x, y, flags);
            int c = g.getColor();
            g.setColor(0xFFFFFF);
            // drawRect covers x..x+w, so the outline lies one pixel outside the frame on every
            // side.
            g.drawRect(b[0] - 1, b[1] - 1, b[2] - b[0] + 1, b[3] - b[1] + 1);
            // Restores the caller's colour.
            g.setColor(c);
        }
    }

    /** Draws module m as a tile of a w x h cell at x,y, flipped inside the cell. */
    void paintModule(Graphics g, int module, int x, int y, int flags, int w, int h) {
        if (g == null || module < 0 || module >= moduleCount) {
            return;
        }
        if (flags < 0) {
            flags = 0;
        }
        int mw = (flags & 4) != 0 ? moduleH[module] : moduleW[module];
        int mh = (flags & 4) != 0 ? moduleW[module] : moduleH[module];
        // A flip puts the module against the cell's far edge: a 16-wide module flipped in a
        // 24-wide cell starts at x+8.
        int dx = (flags & 1) != 0 ? w - mw : 0;
        int dy = (flags & 2) != 0 ? h - mh : 0;
        drawModule(g, module, x + dx, y + dy, flags, -1, 100);
    }

    /**
     * Draws module m with its top-left corner (after the flags) at x,y; colourIndex >= 0
     * replaces the fill colour index. A filled module is drawn at scale percent of its size.
     */
    private void drawModule(Graphics g, int m, int x, int y, int flags, int colourIndex, int scale) {
        int w = moduleW[m];
        int h = moduleH[m];
        boolean turned = (flags & 4) != 0;
        int pal = drawPalette();
        int type = moduleType[m];
        if (type == 0) {
            // The & 0xFF reads the stored byte as an index 0..255.
            int c = colour(pal, colourIndex >= 0 ? colourIndex : moduleColor[m] & 0xFF);
            int dw = (turned ? h : w) * scale / 100;
            int dh = (turned ? w : h) * scale / 100;
            fill(g, c, x, y, dw, dh);
            return;
        }
        // A frozen sprite with source pixels caches no image and draws a fresh one below; once the
        // pixels are gone it uses whatever image was built.
        Image img = type == 2 ? buildImage(m, 0) : frozen && moduleData[m] != null ? null : buildImage(m, pal);
        // flags & 7 picks the Sprite transform: 1 (flip X) is TRANS_MIRROR, 3 is TRANS_ROT180, 4
        // is TRANS_ROT90.
        int transform = TRANSFORMS[flags & 7];
        if (img != null) {
            g.drawRegion(img, 0, 0, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
        } else if (type == 1 && moduleData[m] != null) {
            Image once = pixelImage(m, pal);
            g.drawRegion(once, 0, 0, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Fills a rectangle with colour 0xAARRGGBB, honouring Platform's render flags 9 (greyed) and
     * 18 (drawn at renderValue percent opacity).
     */
    private static void fill(Graphics g, int argb, int x, int y, int w, int h) {
        int alpha = argb >>> 24;
        int rgb = argb & 0xFFFFFF;
        if ((Platform.renderFlags & (1 << 9)) != 0) {
            // Grey by luma weights of 30/59/11 percent: white stays 255, pure red becomes 76.
            int l = (((rgb >> 16) & 0xFF) * 30 + ((rgb >> 8) & 0xFF) * 59 + (rgb & 0xFF) * 11) / 100;
            rgb = (l << 16) | (l << 8) | l;
        }
        if ((Platform.renderFlags & (1 << 18)) != 0 && Platform.renderValue < 100) {
            // renderValue 50 halves the alpha (255 becomes 127); values below 0 count as 0.
            alpha = alpha * Math.max(0, Platform.renderValue) / 100;
        }
        if (alpha == 0 || w <= 0 || h <= 0) {
            return;
        }
        // Fully opaque colour takes fillRect; partial alpha needs an RGB image, since setColor has
        // no alpha.
        if (alpha == 255) {
            int saved = g.getColor();
            g.setColor(rgb);
            g.fillRect(x, y, w, h);
            g.setColor(saved);
            return;
        }
        int[] line = new int[w];
        int c = (alpha << 24) | rgb;
        for (int i = 0; i < w; i++) {
            line[i] = c;
        }
        // One translucent row is drawn h times, rather than building a w*h pixel array.
        Image row = Image.createRGBImage(line, w, 1, true);
        for (int i = 0; i < h; i++) {
            g.drawImage(row, x, y + i, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** The module's image in palette pal, built on first use; null for a filled module. */
    private Image buildImage(int m, int pal) {
        if (m < 0 || m >= moduleCount || moduleType[m] == 0) {
            return null;
        }
        // PNG modules ignore the palette and keep a single image.
        if (pal < 0 || pal >= paletteCount || moduleType[m] == 2) {
            pal = 0;
        }
        Image[] row = moduleImages[m];
        if (row == null) {
            row = moduleImages[m] = new Image[moduleType[m] == 2 ? 1 : paletteCount];
        }
        if (row[pal] == null && moduleData[m] != null) {
            byte[] d = moduleData[m];
            row[pal] = moduleType[m] == 2 ? Image.createImage(d, 0, d.length) : pixelImage(m, pal);
        }
        if (row[pal] == null) {
            // the source pixels are gone: fall back to any palette already built
            for (int p = 0; p < row.length; p++) {
                if (row[p] != null) {
                    return row[p];
                }
            }
        }
        return row[pal];
    }

    private Image pixelImage(int m, int pal) {
        byte[] d = moduleData[m];
        int[] argb = new int[d.length];
        for (int i = 0; i < d.length; i++) {
            int c = d[i] & 0xFF;
            // Index 255 is transparent; any other takes the palette colour, alpha included.
            argb[i] = c == 255 ? 0 : colour(pal, c);
        }
        return Image.createRGBImage(argb, moduleW[m], moduleH[m], true);
    }

    // ---- text ----

    /** Attaches the font's table: pairs {char code, frame}. */
    void setFrameData(int[] data) {
        frameData = data;
        // Dropping the lookup makes the next glyph() call rebuild it from the new table.
        glyphLow = null;
    }

    /** Builds the character lookup from the table given to setFrameData. */
    void buildFrames() {
        glyphLow = new short[256];
        for (int i = 0; i < 256; i++) {
            glyphLow[i] = -1;
        }
        glyphHigh = new Hashtable();
        if (frameData == null) {
            return;
        }
        for (int i = 0; i + 1 < frameData.length; i += 2) {
            int c = frameData[i];
            // Codes 0..255 go to the array and others to the Hashtable. A code that repeats keeps
            // its last pair's frame.
            if (c >= 0 && c < 256) {
                glyphLow[c] = (short) frameData[i + 1];
            } else {
                glyphHigh.put(new Integer(c), new Integer(frameData[i + 1]));
            }
        }
    }

    /** Frame of character c, or -1. */
    int glyph(char c) {
        if (glyphLow == null) {
            buildFrames();
        }
        if (c < 256) {
            // -1 in the array marks a character with no glyph.
            return glyphLow[c];
        }
        Integer g = (Integer) glyphHigh.get(new Integer(c));
        return g == null ? -1 : g.intValue();
    }

    /** The table as rows {char code (0 = unused), frame}. */
    int[][] getTextEntries() {
        int n = frameData == null ? 0 : frameData.length / 2;
        int[][] out = new int[n][2];
        for (int i = 0; i < n; i++) {
            out[i][0] = frameData[i * 2];
            out[i][1] = frameData[i * 2 + 1];
        }
        return out;
    }

    /** Advance of icon frame `frame` in a line of text: its width plus pad. */
    int getCharX(int frame, int pad) {
        return getFrameWidth(frame) + pad;
    }

    /** What to add to a line's top so that icon frame `frame` has its top there. */
    int getCharY(int frame) {
        return -getFrameY(frame);
    }

    /**
     * Characters this font draws as icons of UI sprite 4: chars[n] advances pos[2n] and is drawn
     * pos[2n+1] below the line's top.
     */
    void setCharSet(char[] chars, int[] pos) {
        iconChars = chars;
        iconPos = pos;
    }

    private int iconIndex(char c) {
        if (iconChars != null) {
            for (int i = 0; i < iconChars.length; i++) {
                if (iconChars[i] == c) {
                    return i;
                }
            }
        }
        return -1;
    }

    private boolean isBreak(char c) {
        return c == '\n' || (lineBreak != 0 && c == lineBreak);
    }

    /** Pen advance of character c. */
    int advance(char c) {
        int icon = iconIndex(c);
        if (icon >= 0) {
            // Icon characters advance by the even entries of iconPos.
            return iconPos[icon * 2];
        }
        int g = glyph(c);
        if (g < 0 || g >= frameCount) {
            // A space with no glyph advances by spaceWidth; any other unmapped character takes no
            // room and is not drawn.
            return c == ' ' ? spaceWidth : 0;
        }
        return getFrameWidth(g) + charSpacing;
    }

    /** Width of s[from..to) on one line. */
    int lineWidth(String s, int from, int to) {
        int w = 0;
        for (int i = from; i < to; i++) {
            w += advance(s.charAt(i));
        }
        return w;
    }

    /** Measures s (the widest of its lines) into textWidth and lastWidth. */
    void measureText(String s) {
        int widest = 0;
        if (s != null) {
            int start = 0;
            // i runs up to the length so the last line is measured too: "a\nbcd" measures "a" and
            // "bcd".
            for (int i = 0; i <= s.length(); i++) {
                if (i == s.length() || isBreak(s.charAt(i))) {
                    widest = Math.max(widest, lineWidth(s, start, i));
                    start = i + 1;
                }
            }
        }
        lastWidth = widest;
        textWidth = widest;
    }

    void measure(String s) {
        measureText(s);
    }

    void setName(String s) {
        measureText(s);
    }

    static int getTicks() {
        return textWidth;
    }

    int getLineHeight() {
        return lineHeight;
    }

    int getHeight() {
        return lineHeight;
    }

    int getLineSpacing() {
        return lineSpacing;
    }

    int getWidth() {
        return lineSpacing;
    }

    /** Height of n lines with the spacing between them. */
    int getLinesHeight(int lines) {
        return lines <= 0 ? 0 : lines * lineHeight + (lines - 1) * lineSpacing;
    }

    /** The gap between a label and an icon after it: a space. */
    int getCursorX() {
        return advance(' ');
    }

    /** Draws s (lines split at '\n' and the line-break character) at x,y by the anchor. */
    void drawString(Graphics g, String s, int x, int y, int anchor) {
        if (s == null) {
            textWidth = lastWidth = 0;
            return;
        }
        // An unlimited width splits lines only at the break characters.
        short[] lines = wrapText(s, Integer.MAX_VALUE, -1, false);
        drawWrappedString(g, s, lines, x, y, 0, lines[0], anchor, -1);
    }

    /**
     * Splits s into lines no wider than width: result[0] = line count, then start and end (end
     * exclusive) of each line. Lines break at '\n' and the line-break character, else at the last
     * space that fits; with anyChar set, or in a word wider than the line, at any character.
     * height is not used: callers fit the lines themselves.
     */
    short[] wrapText(String s, int width, int height, boolean anyChar) {
        if (s == null) {
            return new short[] {0};
        }
        // Room for one line per character plus a trailing empty one after a final break.
        short[] out = new short[1 + 2 * (s.length() + 1)];
        int n = 0;
        int start = 0;
        int len = s.length();
        while (start <= len) {
            int w = 0;
            int end = start;
            int lastSpace = -1;
            boolean hardBreak = false;
            while (end < len) {
                char c = s.charAt(end);
                if (isBreak(c)) {
                    hardBreak = true;
                    break;
                }
                int a = advance(c);
                // end > start keeps at least one character per line, so a glyph wider than the
                // width still moves on.
                if (w + a > width && end > start) {
                    break;
                }
                if (c == ' ') {
                    lastSpace = end;
                }
                w += a;
                end++;
            }
            int next;
            if (hardBreak || end >= len) {
                // next skips the break character; at the end of s it goes past len, which ends the
                // loop.
                next = end + 1;
            } else if (s.charAt(end) == ' ') {
                // A soft break at a space drops that space from both lines.
                next = end + 1;
            } else if (!anyChar && lastSpace > start) {
                end = lastSpace;
                next = lastSpace + 1;
            } else {
                // A break inside a word: the next line starts at the character that did not fit.
                next = end;
            }
            out[1 + 2 * n] = (short) start;
            out[2 + 2 * n] = (short) end;
            n++;
            start = next;
            if (start == len && !hardBreak) {
                break;
            }
        }
        out[0] = (short) n;
        // The result is trimmed to the lines actually found.
        short[] result = new short[1 + 2 * n];
        System.arraycopy(out, 0, result, 0, result.length);
        return result;
    }

    short[] drawText(String s, int width, int height) {
        return wrapText(s, width, height, false);
    }

    /**
     * Draws lines firstLine.. of a wrapText result, lineCount of them (0 or less = all the rest),
     * spacing pixels apart (-1 = the font's). The anchor places the block of lines and each line
     * in it; textWidth is the widest line drawn.
     */
    void drawWrappedString(Graphics g, String s, short[] wrap, int x, int y, int firstLine, int lineCount, int anchor, int spacing) {
        int total = wrap[0];
        if (firstLine < 0) {
            firstLine = 0;
        }
        // A lineCount of 0 or less means every line from firstLine on.
        int last = lineCount <= 0 ? total : Math.min(total, firstLine + lineCount);
        int shown = Math.max(0, last - firstLine);
        if (spacing < 0) {
            spacing = lineSpacing;
        }
        int blockHeight = shown <= 0 ? 0 : shown * lineHeight + (shown - 1) * spacing;
        // VCENTER centres the block on y; BOTTOM and BASELINE both put its bottom there.
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= blockHeight / 2;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= blockHeight;
        }
        int widest = 0;
        for (int line = firstLine; line < last; line++) {
            int from = wrap[1 + 2 * line];
            int to = wrap[2 + 2 * line];
            int w = lineWidth(s, from, to);
            widest = Math.max(widest, w);
            int left = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                left -= w / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                left -= w;
            }
            drawLine(g, s, from, to, left, y, w);
            y += lineHeight + spacing;
        }
        lastWidth = widest;
        textWidth = widest;
    }

    /** Draws s[from..to) with its left edge at x and its top at y; w is its width. */
    private void drawLine(Graphics g, String s, int from, int to, int x, int y, int w) {
        if (g == null) {
            return;
        }
        // Right to left, the pen starts at the line's right end and each character is drawn at the
        // pen minus its advance.
        int pen = rightToLeft ? x + w : x;
        for (int i = from; i < to; i++) {
            char c = s.charAt(i);
            int a = advance(c);
            int at = rightToLeft ? pen - a : pen;
            int icon = iconIndex(c);
            if (icon >= 0) {
                // Icons are frames of UI sprite 4, found through that sprite's own glyph table.
                Clock icons = GameState.spritesUi == null ? null : GameState.spritesUi[4];
                int f = icons == null ? -1 : icons.glyph(c);
                if (f >= 0 && f < icons.frameCount) {
                    // Subtracting getFrameX puts the icon's left bounding edge at the pen.
                    icons.paintFrameDirect(g, f, at - icons.getFrameX(f), y + iconPos[icon * 2 + 1], 0);
                }
            } else {
                int f = glyph(c);
                if (f >= 0 && f < frameCount) {
                    drawGlyph(g, f, at, y);
                }
            }
            pen = rightToLeft ? pen - a : pen + a;
        }
    }

    /** Draws a glyph frame in the font colour (when set) with its pen position at x, top at y. */
    private void drawGlyph(Graphics g, int frame, int x, int y) {
        short[] parts = frameParts[frame];
        // Puts the glyph's left bounding edge at the pen.
        x -= getFrameX(frame);
        for (int i = 0; i < parts.length; i += 4) {
            int m = parts[i];
            // The font colour replaces only the colour of filled modules; pixel and PNG modules
            // keep theirs.
            drawModule(g, m, x + parts[i + 1], y + parts[i + 2], parts[i + 3], moduleType[m] == 0 ? fontColor : -1, 100);
        }
    }

    // ---- statics ----

    static void setClipSize(int w, int h) {
        clipWidth = w;
        clipHeight = h;
    }

    /** A shared scratch int[] for the record offsets of one scene. */
    static int[] getIntBuffer(int[] ignored) {
        if (intBuffer == null) {
            // Allocated once with 4096 ints and shared by every caller.
            intBuffer = new int[4096];
        }
        return intBuffer;
    }

    static void setPaused(boolean rtl) {
        rightToLeft = rtl;
    }

    static void sendCommand(char c) {
        lineBreak = c;
    }
}
