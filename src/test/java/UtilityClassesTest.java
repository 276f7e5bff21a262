/*
 * Tests three utility classes, each built and filled directly in its own test with no shared
 * state: ObjectList's capacity growth, removal and lookup; ParamEncoder's escaping; and
 * JsonObject's text output, checked against literal expected strings.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class UtilityClassesTest {

    @Test
    public void objectListGrowsByOneStepAndRemovalShiftsTheRest() {
        ObjectList list = new ObjectList();
        for (int i = 0; i < 31; i++) {
            list.addElement(new Integer(i));
        }
        // The expected backing-array length after 31 additions is 60.
        assertEquals(60, list.data.length);
        list.removeElementAt(0);
        assertEquals(30, list.size());
        assertEquals(new Integer(1), list.elementAt(0));
        // Index 30 is past the 30 remaining elements, yet it reads as null instead of throwing.
        assertNull(list.elementAt(30));
        assertTrue(list.removeElement(new Integer(5)));
        assertFalse(list.removeElement(new Integer(99)));
        assertEquals(-1, list.indexOf(new Integer(5), 0));
        try {
            // An index equal to size() must throw, so setElementAt only replaces and never
            // appends.
            list.setElementAt("x", list.size());
            fail("appending through setElementAt must throw");
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void paramEncoderEscapesOnlyReservedCharacters() {
        assertEquals("a%20b%3dc%2fd.e", ParamEncoder.escape("a b=c/d.e"));
    }

    @Test
    public void jsonObjectQuotesOnlyNonNumericStrings() {
        JsonObject json = new JsonObject();
        json.keys[0] = "n";
        json.values[0] = "12";
        json.keys[1] = "s";
        json.values[1] = "-1";
        json.keys[2] = "a";
        json.values[2] = new Object[] {"x", "{}"};
        json.size = 3;
        // "12" comes out bare but "-1" quoted, and the nested "{}" string is written unquoted.
        assertEquals("{\"n\": 12, \"s\": \"-1\", \"a\": [\"x\", {}]}", json.toString());
    }
}
