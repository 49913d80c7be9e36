package unnamed;

import java.util.Locale;

import org.apache.catalina.util.CharsetMapper;

/**
 * The charset of a locale, as Tomcat maps it; ISO-8859-1 where it maps none.
 */
public final class CharsetLookup
{
    public CharsetMapper mapper = new CharsetMapper();

    public final String getCharsetName(Locale locale)
    {
        String charset = mapper.getCharset(locale);
        return charset == null ? "ISO-8859-1" : charset;
    }
}
