/*
 * Stand-in for a driver connection to the application database (see stubs/ in the README): a
 * proxy implementing oracle.jdbc.driver.OracleConnection over one H2 session of the stand-in
 * database. Statements of every kind are StandInStatement proxies; the driver extras
 * (pingDatabase, statement cache settings, client data) are answered here; all other methods
 * go to the H2 connection.
 */
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import oracle.jdbc.driver.OracleConnection;

public final class StandInConnection implements InvocationHandler
{
    private final StandInSession mSession;
    private final Connection mH2;
    private final String mUrl;
    private final Map<Object, Object> mClientData = new HashMap<Object, Object>();
    private OracleConnection mProxy;

    private StandInConnection(StandInSession session, String url)
    {
        mSession = session;
        mH2 = session.h2();
        mUrl = url;
    }

    /**
     * Logs on to the stand-in database of that name as user/password; a wrong pair fails as
     * a refused logon would.
     */
    public static OracleConnection open(String url, String databaseName, String user, String password)
        throws SQLException
    {
        StandInDatabase db = StandInDatabase.open(databaseName);
        Connection h2 = db.h2();
        try {
            db.checkLogon(h2, user, password);
            StandInConnection handler = new StandInConnection(new StandInSession(db, h2, user), url);
            handler.mProxy = (OracleConnection)Proxy.newProxyInstance(
                OracleConnection.class.getClassLoader(), new Class<?>[] { OracleConnection.class }, handler);
            return handler.mProxy;
        }
        catch (SQLException e) {
            h2.close();
            throw e;
        }
    }

    StandInSession session()
    {
        return mSession;
    }

    Connection h2()
    {
        return mH2;
    }

    OracleConnection proxy()
    {
        return mProxy;
    }

    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable
    {
        String n = m.getName();
        switch (n) {
        case "toString":
            return "stand-in connection " + mSession.getAccount() + "@" + mSession.getDatabase().getName();
        case "hashCode":
            return System.identityHashCode(proxy);
        case "equals":
            return proxy == args[0];
        case "createStatement":
            return StandInStatement.create(this, null);
        case "prepareStatement":
        case "prepareCall":
            return StandInStatement.create(this, (String)args[0]);
        case "nativeSQL":
            return Blocks.isBlock((String)args[0]) ? args[0] : StandInSql.translate((String)args[0]).h2Sql;
        case "pingDatabase":
            return !mH2.isClosed() && mH2.isValid(0) ? OracleConnection.DATABASE_OK : -1;
        case "setStatementCacheSize":
        case "setImplicitCachingEnabled":
            return null;
        case "setClientData":
            return mClientData.put(args[0], args[1]);
        case "getMetaData":
            return metaData(mH2.getMetaData());
        case "unwrap":
            if (((Class<?>)args[0]).isInstance(proxy))
                return proxy;
            break;
        case "isWrapperFor":
            if (((Class<?>)args[0]).isInstance(proxy))
                return true;
            break;
        default:
            break;
        }
        return delegate(mH2, m, args);
    }

    /** The H2 metadata, except that URL, user and connection are the stand-in's. */
    private DatabaseMetaData metaData(final DatabaseMetaData h2)
    {
        return (DatabaseMetaData)Proxy.newProxyInstance(
            DatabaseMetaData.class.getClassLoader(), new Class<?>[] { DatabaseMetaData.class },
            new InvocationHandler() {
                public Object invoke(Object proxy, Method m, Object[] args) throws Throwable
                {
                    switch (m.getName()) {
                    case "getURL":
                        return mUrl;
                    case "getUserName":
                        return mSession.getAccount();
                    case "getConnection":
                        return mProxy;
                    default:
                        return delegate(h2, m, args);
                    }
                }
            });
    }

    /** Calls m on target, passing its exceptions on unwrapped. */
    static Object delegate(Object target, Method m, Object[] args) throws Throwable
    {
        try {
            return m.invoke(target, args);
        }
        catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
