package oracle.apps.fnd.common.pool;

import oracle.apps.fnd.common.AppsLog;
import oracle.apps.fnd.common.Attributes;
import oracle.apps.fnd.common.Const;
import oracle.apps.fnd.common.EnvironmentStore;
import oracle.apps.fnd.common.ErrorStack;
import oracle.apps.fnd.security.ConnectionManager;

/**
 * Attributes a borrower hands to a pool to select a connection. A null value removes the
 * attribute.
 */
public class SelectionAttributes extends Attributes
{
    public SelectionAttributes()
    {
    }

    /**
     * Attributes for a connection of this manager: the manager itself, its database id,
     * environment store, error stack and log.
     */
    public SelectionAttributes(ConnectionManager pConnMgr)
    {
        if (pConnMgr != null)
        {
            set(Const.CONNECTION_MANAGER, pConnMgr);
            setDatabaseId(pConnMgr.getDatabaseId());
            setEnvironmentStore(pConnMgr.getEnvironmentStore());
            setErrorStack(pConnMgr.getErrorStack());
            setLog((AppsLog)pConnMgr.getLog());
        }
    }

    public SelectionAttributes setSessionId(String pSessionId)
    {
        set(Const.SESSION_ID, pSessionId);
        return this;
    }

    public SelectionAttributes setDatabaseId(String pDatabaseId)
    {
        set(Const.DB_ID, pDatabaseId);
        return this;
    }

    public SelectionAttributes setEnvironmentStore(EnvironmentStore pEnvStore)
    {
        set(Const.ENVIRONMENT_STORE, pEnvStore);
        return this;
    }

    public SelectionAttributes setLog(AppsLog pLog)
    {
        set(Const.APPS_LOG, pLog);
        return this;
    }

    public SelectionAttributes setErrorStack(ErrorStack pErrorStack)
    {
        set(Const.ERROR_STACK, pErrorStack);
        return this;
    }
}
