/*
 * Keeps the ids, key and name of a responsibility and of its security group, each set once by a
 * constructor; only the version can change later, and only toString shows every field.
 */
package oracle.apps.fnd.common;

/**
 * A responsibility of a user, with its security group when one is known.
 */
public class RespInfo
{
    private final int mAppId;
    private final int mRespId;
    private final String mRespKey;
    private final String mRespName;
    private final int mSecurityGroupId;
    private final String mSecurityGroupKey;
    /**
     * Neither constructor sets it, so it stays null, and prints as null, until setVersion is
     * called.
     */
    private String mVersion;

    public RespInfo(int pAppId, int pRespId, String pRespKey, String pRespName,
                    int pSecurityGroupId, String pSecurityGroupKey)
    {
        mAppId = pAppId;
        mRespId = pRespId;
        mRespKey = pRespKey;
        mRespName = pRespName;
        mSecurityGroupId = pSecurityGroupId;
        mSecurityGroupKey = pSecurityGroupKey;
    }

    /**
     * A responsibility without a security group (its id is -1).
     */
    public RespInfo(int pAppId, int pRespId, String pRespKey, String pRespName)
    {
        // The security group key is null, so toString shows -1, null for the group.
        this(pAppId, pRespId, pRespKey, pRespName, -1, null);
    }

    public void setVersion(String pVersion)
    {
        mVersion = pVersion;
    }

    public int getAppId()
    {
        return mAppId;
    }

    public int getRespId()
    {
        return mRespId;
    }

    public String toString()
    {
        return "[RespInfo " + mAppId + ", " + mRespId + ", " + mRespKey + ", " + mRespName
            + ", " + mSecurityGroupId + ", " + mSecurityGroupKey + ", " + mVersion + "]";
    }
}
