/*
 * Reads display names from a fixed local file and caches each in a static field after the first
 * read. Each name is stored on two consecutive lines, each hex-encoded against a different key;
 * the name is accepted only if both lines decode to the same text, and any mismatch or exception
 * falls back to a built-in default.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public final class PropLoader {

    /**
     * Order in which the 40 hex pairs of an encoded line are read; every value is below 40, so a
     * line needs at least 80 characters.
     */
    public static int[] indexMap = {35, 24, 16, 23, 15, 38, 2, 14, 37, 26, 28, 39, 1, 30, 17, 33, 29, 32, 18, 12, 5, 13, 27, 10, 3, 20, 25, 34, 8, 31, 22, 36, 7, 0, 19, 4, 21, 6, 9, 11};

    public static String cachedName = "";
    public static String cachedEMeetingName = "";

    //  * * * * * *   P R I V A T E   M E T H O D S   * * * * * *
    private static String decodeValue(String key, String encoded) {
        int val;
        int keyLength = key.length();
        int keyPos = 0;
        int[] keyCodes = new int[40];
        // The key repeats cyclically to give one code per position, e.g. a 12-character key fills
        // positions 0-11, 12-23, 24-35 and 36-39.
        for (int j = 0; j < 40; j++) {
            if (keyPos >= keyLength) keyPos = 0;
            keyCodes[j] = key.charAt(keyPos++);
        }
        byte[] pair = {'a', 'b'};
        char[] chars = new char[256];
        // stays empty unless a terminating zero char is decoded
        int length = 0;
        int i = 0;
        for (; i < 40; i++) {
            pair[0] = (byte) encoded.charAt(indexMap[i] * 2);
            pair[1] = (byte) encoded.charAt(indexMap[i] * 2 + 1);
            val = Integer.parseInt(new String(pair), 16);
            // Subtraction modulo 256: hex 10 (16) against key code 100 becomes 16+256-100 = 172,
            // while hex 7A (122) against the same code gives 22.
            if (val < keyCodes[i]) val += 256;
            chars[i] = (char) (val - keyCodes[i]);
            // A decoded zero ends the text, and its position becomes the returned length.
            if (chars[i] == 0) {
                length = i;
                break;
            }
        }
        return new String(chars, 0, length);
    }

    //  * * * * * *   P U B L I C   M E T H O D S   * * * * * *
    public static String getName() {
        // An empty decoded name leaves the cache empty, so the file is read again on the next
        // call.
        if(cachedName.length() != 0) return cachedName;
        try {
        BufferedReader reader = new BufferedReader(new FileReader(new File("wvhome/local/prop.ini")));
        String keyA = "Wi6mk80nmd56";
        String keyB = "d8foe0c9sad3";
        String line1 = reader.readLine();
        String line2 = reader.readLine();
        String decoded = PropLoader.decodeValue(keyA, line1);
        cachedName = decoded.equals(PropLoader.decodeValue(keyB, line2)) ? decoded : "BlueHeron";
        reader.close();
        }catch(Exception e) {
            cachedName = "BlueHeron";
        }
        return cachedName;
    }

    public static String getEMeetingName() {
        if(cachedEMeetingName.length() != 0) return cachedEMeetingName;
        try {
        BufferedReader reader = new BufferedReader(new FileReader(new File("wvhome/local/prop.ini")));
        String keyA = "Wi6mk80nmd56";
        String keyB = "d8foe0c9sad3";
        reader.readLine();
        reader.readLine();
        String line3 = reader.readLine();
        String line4 = reader.readLine();
        String decoded = PropLoader.decodeValue(keyA, line3);
        cachedEMeetingName = decoded.equals(PropLoader.decodeValue(keyB, line4)) ? decoded : "BlueHeron eMeeting";
        reader.close();
        }catch(Exception e) {
            cachedEMeetingName = "BlueHeron eMeeting";
        }
        return cachedEMeetingName;
    }
}
