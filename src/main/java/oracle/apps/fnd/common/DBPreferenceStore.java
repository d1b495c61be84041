package oracle.apps.fnd.common;

/**
 * The preference store of an AppsContext. Preferences live in the database and none is kept
 * here, so clear has nothing to forget.
 */
public class DBPreferenceStore implements PreferenceStore, AOLCloneable
{
    private final AppsContext mCtx;

    public DBPreferenceStore(AppsContext pCtx)
    {
        mCtx = pCtx;
    }

    public void clear()
    {
    }

    public Object clone(Context pNewOwner)
    {
        if (pNewOwner == null || pNewOwner == mCtx || !(pNewOwner instanceof AppsContext))
            return null;
        return new DBPreferenceStore((AppsContext)pNewOwner);
    }
}
