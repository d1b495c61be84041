package oracle.apps.fnd.common;

/**
 * Profile option values of a context.
 */
public interface ProfileStore
{
    /**
     * @return the value for the context's user, responsibility and application, or null
     */
    public String getProfile(String pName);

    /**
     * @param pUserId user id, or null to skip the user level
     * @param pRespApplId application id of the responsibility, or null to skip the
     *   application level
     * @param pRespId responsibility id, or null to skip the responsibility level
     * @return the value at the most specific level set for these ids, or null
     */
    public String getSpecificProfile(String pName, String pUserId, String pRespApplId,
                                     String pRespId);

    /**
     * Forgets the values read so far.
     */
    public void clear();
}
