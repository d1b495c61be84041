package oracle.apps.fnd.common;

import java.lang.reflect.Method;

/**
 * Copies the members of a context for a copy of that context.
 */
public class AOLCloneableUtils
{
    private AOLCloneableUtils()
    {
    }

    /**
     * Gives the copy of pMember that belongs to pNewOwner: null for null; the member's own
     * copy when it is an AOLCloneable; otherwise what its public clone() gives when it is
     * Cloneable; otherwise the member itself, which then is shared.
     */
    public static Object clone(Context pNewOwner, Object pMember)
    {
        if (pMember == null)
            return null;
        if (pMember instanceof AOLCloneable)
            return ((AOLCloneable)pMember).clone(pNewOwner);
        if (pMember instanceof Cloneable)
        {
            try {
                Method m = pMember.getClass().getMethod("clone", new Class[0]);
                return m.invoke(pMember, new Object[0]);
            }
            catch (Exception e) {
                // No public clone(): the member is shared
            }
        }
        return pMember;
    }
}
