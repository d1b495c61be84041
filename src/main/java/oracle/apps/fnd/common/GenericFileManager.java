package oracle.apps.fnd.common;

/**
 * The file manager of an AppsContext. It belongs to one context; a copy of the context gets
 * its own.
 */
public class GenericFileManager implements AOLCloneable
{
    private final AppsContext mCtx;

    public GenericFileManager(AppsContext pCtx)
    {
        mCtx = pCtx;
    }

    public Object clone(Context pNewOwner)
    {
        if (pNewOwner == null || pNewOwner == mCtx || !(pNewOwner instanceof AppsContext))
            return null;
        return new GenericFileManager((AppsContext)pNewOwner);
    }
}
