/*
 * Calls the Platform helpers directly: randomInt stays in a half-open range, clamp takes its
 * bounds in either order, touching edges count as overlap, and unionRect widens a rectangle in
 * place.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Rules of the Canvas base that the jobs rest on: random ranges, clamps, rectangle maths. */
public class PlatformRulesTest {

    @Test
    public void randomRangesClampsAndRectanglesFollowTheirRules() {
        for (int i = 0; i < 200; i++) {
            int r = Platform.randomInt(3, 6);
            assertTrue(r >= 3 && r < 6);
        }
        assertEquals("an empty range answers its low end", 4, Platform.randomInt(4, 4));
        assertEquals(10, Platform.clamp(0, 10, 15));
        assertEquals("bounds in either order", 0, Platform.clamp(10, 0, -5));
        assertTrue("edges touching overlap", Platform.rectsOverlap(0, 0, 10, 10, 10, 10, 20, 20));
        assertFalse(Platform.rectsOverlap(0, 0, 10, 10, 11, 0, 20, 10));
        int[] rect = {5, 5, 8, 8};
        // The rect holds corners x1,y1,x2,y2. The union takes the lower mins and the higher maxes:
        // min(5,2)=2, min(5,6)=5, max(8,7)=8, max(8,12)=12.
        Platform.unionRect(rect, 2, 6, 7, 12);
        assertArrayEquals(new int[] {2, 5, 8, 12}, rect);
    }
}
