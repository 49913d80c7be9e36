package unnamed;

/**
 * Provides the default home directory path.
 */
public final class DefaultPaths
{

    public static String defaultDir = "wvhome/default/";
}
