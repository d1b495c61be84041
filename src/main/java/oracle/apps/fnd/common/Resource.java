/*
 * Carries an application short name and a resource name, fixed at construction; the getters and
 * toString only read them.
 */
package oracle.apps.fnd.common;

/**
 * The name of a resource (a message) and its application.
 */
public class Resource
{
    private final String mAppShortName;
    private final String mResourceName;

    public Resource(String pAppShortName, String pResourceName)
    {
        mAppShortName = pAppShortName;
        mResourceName = pResourceName;
    }

    public String getAppShortName()
    {
        return mAppShortName;
    }

    public String getResourceName()
    {
        return mResourceName;
    }

    /**
     * A null part prints as "null", so (null, X) gives null:X.
     */
    public String toString()
    {
        return mAppShortName + ":" + mResourceName;
    }
}
