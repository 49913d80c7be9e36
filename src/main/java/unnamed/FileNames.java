package unnamed;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Turns the names that clients send into the names that files have on disk and back:
 * a name on disk is the URL-encoded name shown to the users.
 */
public final class FileNames {

    /** Decodes a URL-encoded token of a request line. */
    public static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** The name shown for a file stored under the given name. */
    public static String decodeName(String s) {
        return decode(s);
    }

    /** The name shown for a file stored under the given name. */
    public static String convertName(String s) {
        return decode(s);
    }

    /** The name on disk of a file shown under the given name. */
    public static String sanitize(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** The name on disk of a file shown under the given name. */
    public static String sanitizeName(String s) {
        return sanitize(s);
    }
}
