package unnamed;

import java.util.Hashtable;

/**
 * The header fields of an HTTP request, by name.
 */
public final class HeaderMap extends Hashtable
{
}
