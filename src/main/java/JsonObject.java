/**
 * Writes JSON-like text from parallel key and value arrays filled up to size. toString writes each
 * pair in array order, expands Object array values into bracketed lists, and quotes only plain
 * strings that are not all digits and do not start with a brace or bracket.
 */
public class JsonObject {
    String[] keys;
    Object[] values;
    int size = 0;
    boolean ordered;

    public JsonObject() {
        this.keys = new String[10];
        this.values = new Object[10];
        this.ordered = true;
    }

    /**
     * Returns true only for a nonempty run of digits. "42" is written bare, while "-5" and "1.5"
     * fail the test and get quoted.
     */
    static boolean isNumeric(Object o) {
        String s = o.toString();
        if (s.length() == 0) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    void appendValue(StringBuffer sb, Object o) {
        // o.toString().equals(o) holds for a String, since its toString is itself, so objects such
        // as Integer are written bare. A String starting with { or [ is taken as already encoded
        // and is also left unquoted.
        boolean quote = o.toString().equals(o)
                && !isNumeric(o)
                && !o.toString().startsWith("{")
                && !o.toString().startsWith("[");
        if (quote) {
            sb.append("\"");
        }
        String s = o.toString();
        for (int i = 0; i < s.length(); i++) {
            // A quote or backslash inside quoted text is escaped with a backslash.
            if (quote && (s.charAt(i) == '"' || s.charAt(i) == '\\')) {
                sb.append('\\');
            }
            sb.append(s.charAt(i));
        }
        if (quote) {
            sb.append("\"");
        }
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("{");
        for (int i = 0; i < this.size; i++) {
            appendValue(sb, this.keys[i]);
            sb.append(": ");
            Object val = this.values[i];
            // Each value must not be null, because getClass would throw. Array values must be
            // Object arrays, because the cast throws ClassCastException for a primitive array.
            if (val.getClass().isArray()) {
                Object[] arr = (Object[]) val;
                sb.append("[");
                for (int k = 0; k < arr.length; k++) {
                    appendValue(sb, arr[k]);
                    if (k < arr.length - 1) {
                        sb.append(", ");
                    }
                }
                sb.append("]");
            } else {
                appendValue(sb, val);
            }
            if (i < this.size - 1) {
                sb.append(", ");
            }
        }
        sb.append("}");
        return sb.toString();
    }
}
