package oracle.apps.fnd.common;

/**
 * User preferences of a context.
 */
public interface PreferenceStore
{
    /**
     * Forgets the preferences read so far.
     */
    public void clear();
}
