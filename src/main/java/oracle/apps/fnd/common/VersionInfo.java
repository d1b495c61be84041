package oracle.apps.fnd.common;

import java.util.Hashtable;

/**
 * Register of the version headers of the classes and packages that have been loaded.
 */
public class VersionInfo
{
    private static final Hashtable sVersions = new Hashtable();

    /**
     * Records the header under the class name and gives the header back, so it can be used
     * in a field initializer.
     */
    public static String recordVersion(String header, Class c)
    {
        if (header != null && c != null)
            sVersions.put(c.getName(), header);
        return header;
    }

    /**
     * Records the header under the package name; true when it was recorded.
     */
    public static boolean recordClassVersion(String header, String pkg)
    {
        if (header == null || pkg == null)
            return false;
        sVersions.put(pkg + ":" + header, header);
        return true;
    }

}
