/*
 * Holds one application's id, short name, name and base path, all fixed at construction. Only the
 * id has a getter; toString shows all four, in bracketed form.
 */
package oracle.apps.fnd.common;

/**
 * An application (a row of FND_APPLICATION_VL).
 */
public class AppInfo
{
    private final int mId;
    private final String mShortName;
    private final String mName;
    private final String mBasePath;

    public AppInfo(int pId, String pShortName, String pName, String pBasePath)
    {
        mId = pId;
        mShortName = pShortName;
        mName = pName;
        mBasePath = pBasePath;
    }

    public int getId()
    {
        return mId;
    }

    public String toString()
    {
        return "[AppInfo " + mId + ", " + mShortName + ", " + mName + ", " + mBasePath + "]";
    }
}
