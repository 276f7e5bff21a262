/**
 * Percent-encodes a string for request parameters: each of the thirteen reserved characters
 * becomes % and its hex code, and every other character passes through unchanged. The other static
 * fields hold shared settings and a list of category names.
 */
public class ParamEncoder {
    public static final String placeholder = null;
    static final String placeholderTwo = null;
    static final String[] categories = {
        "message", "asset", "auth", "leaderboard", "social",
        "storage", "lobby", "matchmaker", "gllive", "bridge", "config",
        "chat", ""
    };
    static int maxWaitMs = 10000;
    static int chunkSize = 200;
    static int retryLimit = 5;
    static char[] reservedChars = {
        ' ', '{', '}', ':', '*', ',', '|', '"', '+',
        '-', '/', '$', '='
    };
    static String pathPrefix = "";
    static int lastStatus = -1;

    /**
     * Integer.toHexString adds no leading zero, but every reserved character is at least 0x20, so
     * the code always has two digits. Space becomes %20 and '=' becomes %3d, in lower case.
     */
    static String escapeChar(char c) {
        for (int i = 0; i < reservedChars.length; i++) {
            if (reservedChars[i] == c) {
                return new StringBuffer().append("%").append(
                        Integer.toHexString(c)).toString();
            }
        }
        return String.valueOf(c);
    }

    /**
     * input must not be null. An empty string gives an empty result, and characters outside
     * reservedChars, such as '&', are copied as they are.
     */
    public static String escape(String input) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < input.length(); i++) {
            sb.append(escapeChar(input.charAt(i)));
        }
        return sb.toString();
    }
}
