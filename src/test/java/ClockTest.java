/*
 * Checks the sprite class on a sprite built by hand and on the game's loaded font. sprite()
 * serializes a one-frame sprite, load parses it, and paintFrame draws it onto a white MIDP Image
 * whose pixels getRGB reads back. Both tests first bring the game to the city map, because the
 * font is held in the running game's GameState.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The sprite and font class on what the program loads: a sprite in the format, and its fonts. */
public class ClockTest {

    /** One palette {transparent, red}, two 4x3 red modules, one frame placing them side by side. */
    static byte[] sprite() throws Exception {
        // DataOutputStream writes each value big-endian at its exact width, so the order and width
        // of every write below is the layout that load reads.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(1);
        d.writeByte(1);
        d.writeByte(2);
        d.writeInt(0);
        d.writeInt(0xFFFF0000);
        d.writeShort(1);
        d.writeByte(0);
        d.writeShort(4);
        d.writeShort(3);
        d.writeByte(1);
        d.writeShort(1);
        d.writeByte(1);
        d.writeShort(0);
        d.writeShort(0);
        d.writeShort(0);
        d.writeByte(0);
        d.writeShort(0);
        d.writeShort(0);
        d.writeShort(4);
        d.writeShort(3);
        d.writeByte(1);
        d.writeShort(1);
        d.writeShort(1);
        d.writeShort(2);
        d.writeShort(2);
        d.writeByte(0);
        d.writeShort(0);
        d.writeByte(0);
        return b.toByteArray();
    }

    @Test
    public void aLoadedSpritePaintsItsFrameWithFlipsOntoAnImage() throws Exception {
        GameHarness.startToCity();
        Clock c = new Clock();
        c.load(sprite(), 0);
        assertEquals(1, c.getFrameCount());
        assertEquals(4, c.getFrameWidth(0));
        assertEquals(3, c.getFrameHeight(0));
        assertEquals(1, c.getRectCount(0));
        Image img = Image.createImage(20, 20);
        Graphics g = img.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 20, 20);
        // The frame is drawn twice at the same point, once unflipped and once with flag 1. Column
        // 14 lies just past the unflipped frame's columns 10 to 13, so it stays white.
        c.paintFrame(g, 0, 10, 10, 0);
        c.paintFrame(g, 0, 10, 10, 1);
        int[] px = new int[1];
        // The mask drops the alpha byte, so only the colour is compared.
        img.getRGB(px, 0, 1, 10, 10, 1, 1);
        assertEquals(0xFF0000, px[0] & 0xFFFFFF);
        img.getRGB(px, 0, 1, 7, 11, 1, 1);
        assertEquals("flip X mirrors the frame left of the draw point", 0xFF0000, px[0] & 0xFFFFFF);
        img.getRGB(px, 0, 1, 14, 10, 1, 1);
        assertEquals(0xFFFFFF, px[0] & 0xFFFFFF);
    }

    @Test
    public void theGameFontMeasuresAndWrapsText() {
        GameHarness.startToCity();
        Clock font = GameState.spritesUi[0];
        font.measureText("AB");
        assertEquals(font.advance('A') + font.advance('B'), Clock.getTicks());
        assertTrue(Clock.getTicks() > 0);
        int word = font.lineWidth("AAAA", 0, 4);
        // With a width of one "AAAA", each word takes its own line and the newline starts a third.
        // Element 0 is therefore 3, and 0, 4, 5 and 9 mark where the first two lines start and
        // end: the space sits at 4 and the newline at 9.
        short[] lines = font.wrapText("AAAA AAAA\nB", word, -1, false);
        assertEquals(3, lines[0]);
        assertEquals(0, lines[1]);
        assertEquals(4, lines[2]);
        assertEquals(5, lines[3]);
        assertEquals(9, lines[4]);
    }
}
