package oracle.apps.fnd.common;

/**
 * A member of a context that is copied with its context. The copy belongs to the new owner.
 */
public interface AOLCloneable
{
    /**
     * @param newOwner the context the copy belongs to
     * @return the copy, or null when no copy is made (for instance when newOwner is null or is
     *   the owner already)
     */
    public Object clone(Context newOwner);
}
