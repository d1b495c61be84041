package oracle.apps.fnd.common.pool;

import java.sql.Connection;

import oracle.apps.fnd.common.Const;
import oracle.apps.fnd.security.ConnectionManager;

/**
 * Attributes that go with a connection handed back to a pool; the setters are those of
 * SelectionAttributes. A null value removes the attribute.
 */
public class ConnectionAttributes extends SelectionAttributes
{
    public ConnectionAttributes(Connection pConnection)
    {
        set(Const.CONNECTION, pConnection);
    }

    public ConnectionAttributes(ConnectionManager pConnMgr, Connection pConnection)
    {
        this(pConnection);
        set(Const.CONNECTION_MANAGER, pConnMgr);
    }
}
