/*
 * Percent-encodes text for URLs: encode turns the string into bytes of the locale's charset, and
 * encodeChars keeps the characters in safeChars and writes every other byte as % plus two
 * uppercase hex digits.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.BitSet;
import java.util.Locale;

/**
 * Provides methods to encode URL strings of any language.
 */
public final class UrlEncoder
{

    /**
     * The safe set is the ASCII letters and digits plus - _ . and *; everything else, space
     * included, is encoded.
     */
    public static BitSet safeChars = new BitSet(256);
    static
    {
        for (int i = 'a'; i <= 'z'; i++)
        {
            safeChars.set(i);
        }
        for (int i = 'A'; i <= 'Z'; i++)
        {
            safeChars.set(i);
        }
        for (int i = '0'; i <= '9'; i++)
        {
            safeChars.set(i);
        }
        safeChars.set('-');
        safeChars.set('_');
        safeChars.set('.');
        safeChars.set('*');
    }

    public static String encode(String url, Locale locale)
    {
        String charset = new CharsetLookup().getCharsetName(locale);
        try
        {
            // Decoding the bytes as ISO-8859-1 gives one char per byte with values 0 to 255, so
            // encodeChars works on raw bytes.
            String tmp = new String(url.getBytes(charset), "ISO-8859-1");
            return encodeChars(tmp); 
        }
        catch (UnsupportedEncodingException uee)
        {
            uee.printStackTrace();
            // An unknown charset name returns the input unencoded.
            return url;
        }
    }

    private static String encodeChars(String s)
    {
        StringBuffer result = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char ch = s.charAt(i);
            if (safeChars.get(ch))
            {
                result.append(ch);
            }
            else
            {
                result.append('%');
                // forDigit yields lowercase letters, and subtracting 32 makes them uppercase. For
                // byte 0xE4 the digits e and 4 give %E4; a space gives %20, not +.
                char highDigit = Character.forDigit((ch >> 4) & 0xf, 16);
                if (Character.isLetter(highDigit))
                {
                    highDigit -= 32;
                }
                result.append(highDigit);
                char lowDigit = Character.forDigit(ch & 0xf, 16);
                if (Character.isLetter(lowDigit))
                {
                    lowDigit -= 32;
                }
                result.append(lowDigit);
            }
        }
        return result.toString();
    }
}
