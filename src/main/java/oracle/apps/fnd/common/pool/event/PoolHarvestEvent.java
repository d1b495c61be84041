package oracle.apps.fnd.common.pool.event;

import java.sql.Connection;

import oracle.apps.fnd.common.AppsContext;

/**
 * Tells a PoolHarvestListener which connection the pool wants back, for which context and at
 * which release level.
 */
public class PoolHarvestEvent
{
    private final AppsContext mContext;
    private final Connection mConnection;
    private final int mReleaseLevel;

    public PoolHarvestEvent(AppsContext pContext, Connection pConnection, int pReleaseLevel)
    {
        mContext = pContext;
        mConnection = pConnection;
        mReleaseLevel = pReleaseLevel;
    }

    /** @return the context the listener was registered with */
    public AppsContext getContext()
    {
        return mContext;
    }

    /** @return the connection to give back */
    public Connection getConnection()
    {
        return mConnection;
    }

    public int getReleaseLevel()
    {
        return mReleaseLevel;
    }
}
