package unnamed;

/**
 * Converts strings between the UTF-8 text of the pages and the ISO-8859-1 columns of the
 * databases, and escapes them for SQL string literals. Every method returns null for null.
 */
public final class SqlEscaper {

    /** Reads the ISO-8859-1 chars of a database value as the UTF-8 bytes they hold. */
    public static String toUtf8(String s) {
        return convert(s, "ISO8859_1", "UTF-8");
    }

    /** Stores the UTF-8 bytes of a string as ISO-8859-1 chars for a database column. */
    public static String toIso(String s) {
        return convert(s, "UTF-8", "ISO8859_1");
    }

    /** Doubles quotes and backslashes for a quoted SQL literal. */
    public static String escape(String s) {
        if (s == null) return null;
        return s.replace("\\", "\\\\").replace("'", "''");
    }

    private static String convert(String s, String from, String to) {
        if (s == null) return null;
        try {
            return new String(s.getBytes(from), to);
        } catch (java.io.UnsupportedEncodingException e) {
            return s;
        }
    }
}
