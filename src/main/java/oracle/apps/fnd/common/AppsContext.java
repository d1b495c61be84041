/*
 * Builds the applications runtime context: a Context subclass that keeps user, responsibility,
 * security group and NLS settings in an environment store and hands out pooled JDBC connections
 * prepared with them. The constructors that take arguments set up the environment store; init then
 * creates the resource, preference and profile stores, the lookup caches and the file and URL
 * helpers, and initLog refreshes the log once a session manager exists. Connection requests funnel
 * through the five-argument getJDBCConnection into getPrivateConnectionFinal, which borrows from
 * the pool and, when the pool flags it, reapplies the security group and pushes profile and NLS
 * settings through setDBEnv. When built around a caller's Connection, that connection is returned
 * instead, and the pool listener, release-level and extra-connection calls do nothing. Application
 * and language rows are cached per instance, and valid security group IDs in a static cache shared
 * by all instances.
 */
package oracle.apps.fnd.common;

import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import oracle.apps.fnd.common.pool.event.PoolHarvestListener;
import oracle.apps.fnd.common.pool.event.PoolHarvestNotifier;
import oracle.apps.fnd.common.pool.event.PoolListener;
import oracle.apps.fnd.security.AppsConnectionManager;
import oracle.apps.fnd.security.ConnectionManager;
import oracle.apps.fnd.security.DBConnObjPool;
import oracle.apps.fnd.security.DBConnectionObj;
import oracle.apps.fnd.security.ServerEnvironmentStore;
import oracle.apps.fnd.security.SessionManager;
import oracle.apps.fnd.util.PLSQL;
import oracle.jdbc.driver.OracleCallableStatement;
import oracle.jdbc.driver.OraclePreparedStatement;

/**
 * Cloneable so that clone can produce a copy with its own caches and helpers; the fields below add
 * application and language caches and the connection-mode flags to what Context keeps.
 */
public class AppsContext extends Context implements Cloneable {

    public static final String RCS_ID = "$Header: AppsContext.java 115.158 2004/08/04 13:38:07 devuser ship $";
    /**
     * The header string and this class are passed to VersionInfo.recordVersion when the class
     * initializes, and whatever it returns is kept in this public constant.
     */
    public static final String RCS_ID_RECORDED =
        VersionInfo.recordVersion(RCS_ID, AppsContext.class);
    
    static {
        try {
            // Default the JTF DBC file property to the DBC file property
            // when it has not been set.
            if (System.getProperty(Const.JTFDBCFILE) == null) {
                String dbcFileName =
                    System.getProperty(Const.DBCFILE);
                if (dbcFileName != null) {
                    // The DBC value is copied only when the JTF property is absent, so an
                    // explicitly set JTF DBC file is never overridden; any exception, such as a
                    // SecurityException from property access, is swallowed.
                    System.getProperties().put(Const.JTFDBCFILE,
                                               dbcFileName);
                }
            }
        } catch (Exception e) {
            // Ignore all errors in attempting to set up the system property.
        }
        try {
            // The extended profile store is looked up by name, so this class needs no compile-time
            // link to it; if the class or its AppsContext constructor is missing,
            // s_constructorExtendedProfileStore stays null and instantiateProfileStore falls back
            // to NativeProfileStore.
            Class psClass =
                Class.forName("oracle.apps.fnd.profiles.ExtendedProfileStore");
            s_constructorExtendedProfileStore =
                psClass.getConstructor(new Class[] {AppsContext.class});
        } catch (Exception e) {
            // Ignore all errors in attempting to load the extended profile
            // store.  Defaults will be used instead.
        }
    }
    
    /**
     * Per-instance cache of AppInfo keyed by Integer application ID, filled lazily by
     * getAppInfo(int) and copied rather than shared by clone.
     */
    protected Hashtable         mAppIdInfoList;
    /**
     * Per-instance cache of AppInfo keyed by application short name, kept apart from the ID cache:
     * a lookup by one key never fills the other.
     */
    protected Hashtable         mAppShtNameInfoList;
    /**
     * Static, so shared by every AppsContext in the class loader: maps an NLS language name to the
     * sorted int array from getValidSecurityGroupIDs; entries are never removed.
     */
    private static Hashtable    mSecGpIDCache = new Hashtable(10);
    /**
     * Language info keyed by language code; getLangInfo fills this map and mNLSLangInfoList
     * together from the same row.
     */
    protected Hashtable         mLangCodeInfoList;
    protected Hashtable         mNLSLangInfoList;
    protected GenericFileManager m_genericFileManager;
    protected URLUtils          m_urlUtils;
    /**
     * Set only by the Connection constructor; when non-null, getPrivateConnectionFinal returns it
     * instead of borrowing, and pool listener, release-level and extra-connection calls are
     * skipped.
     */
    private Connection          mInternalConn;
    /**
     * When true, the connection this context holds is not lent to other contexts on the same
     * thread: getJDBCConnection and getPrivateConnectionFinal clear its borrowing thread. Toggled
     * through the dedicated context property.
     */
    protected boolean           mIsDedicated = false;

    // Instantiation parameters
    private static Constructor s_constructorExtendedProfileStore;

    /**
     * Negative IDs are excluded and rows come in ascending order, so the array built from this
     * query is sorted and every element is zero or more.
     */
    private final static String SQL_FND_SECURITY_GROUPS_VL_Id =
        ("select security_group_id "+
         "  from fnd_security_groups_vl "+
         " where security_group_id >= 0 "+
         " order by security_group_id");

    /**
     * setSecurityGroup binds the key upper-cased, so a key differing only in case finds the same
     * row.
     */
    private final static String SQL_FND_SECURITY_GROUPS_VL_Key =
        ("select security_group_id "+
         "  from fnd_security_groups_vl "+
         " where security_group_key = :1");
    
    /**
     * Ends with a bare WHERE; selectLangInfo uses it only as the starting value of its statement
     * variable and replaces it with one of the two keyed queries before preparing.
     */
    private final static String SQL_FND_LANGUAGES_VL =
        ("SELECT LANGUAGE_CODE, NLS_LANGUAGE, NLS_TERRITORY, "+
         "       NLS_CODESET, DESCRIPTION, INSTALLED_FLAG "+
         "  FROM FND_LANGUAGES_VL WHERE ");

    /**
     * Column order matches the LangInfo constructor call in selectLangInfo, which also fixes each
     * column's type and width by position, so reordering columns means changing both places.
     */
    private final static String SQL_FND_LANGUAGES_VL_LangCode =
        ("SELECT LANGUAGE_CODE, NLS_LANGUAGE, NLS_TERRITORY, "+
         "       NLS_CODESET, DESCRIPTION, INSTALLED_FLAG "+
         "  FROM FND_LANGUAGES_VL WHERE LANGUAGE_CODE=:1");

    private final static String SQL_FND_LANGUAGES_VL_NLSLang =
        ("SELECT LANGUAGE_CODE, NLS_LANGUAGE, NLS_TERRITORY, "+
         "       NLS_CODESET, DESCRIPTION, INSTALLED_FLAG "+
         "  FROM FND_LANGUAGES_VL WHERE NLS_LANGUAGE=:1");

    /**
     * Ends with a bare WHERE; selectAppInfo uses it only as the starting value of its statement
     * variable and swaps in a keyed query before preparing.
     */
    private final static String SQL_FND_APPLICATION_VL =
        ("SELECT APPLICATION_ID,APPLICATION_SHORT_NAME,"+
         "       APPLICATION_NAME,BASEPATH "+
         "  FROM FND_APPLICATION_VL WHERE ");

    /**
     * Column order matches the AppInfo constructor call in selectAppInfo, which also defines each
     * column's type by position.
     */
    private final static String SQL_FND_APPLICATION_VL_AppId =
        ("SELECT APPLICATION_ID,APPLICATION_SHORT_NAME,"+
         "       APPLICATION_NAME,BASEPATH "+
         "  FROM FND_APPLICATION_VL WHERE APPLICATION_ID=:1");

    private final static String SQL_FND_APPLICATION_VL_AppShortName =
        ("SELECT APPLICATION_ID,APPLICATION_SHORT_NAME,"+
         "       APPLICATION_NAME,BASEPATH "+
         "  FROM FND_APPLICATION_VL WHERE APPLICATION_SHORT_NAME=:1");


    /**
     * Builds a context from gateway credentials and database identifiers: the values go straight
     * into a fresh environment store, then the connection and session managers are created, and
     * only after that init and initLog run, so the stores created in init and the log refresh see
     * those settings.
     */
    public AppsContext(String pGwyuid,
                       String pTwoTask,
                       String pFndnam,
                       String pApplServerId)
    {
        setLog();
        final String methodName = "AppsContext";

        if (isLoggingEnabled(Log.PROCEDURE)) {
            // The gateway user id carries credentials, so it is masked.
            Object[] params = {"*****", pTwoTask, pFndnam, pApplServerId};
            logWrite(methodName, params, "BEGIN", Log.PROCEDURE);
        }

        EnvironmentStore store = setEnvironmentStore();
        store.setEnv(Const.GWYUID, pGwyuid);
        store.setEnv(Const.TWO_TASK, pTwoTask);
        store.setEnv(Const.FNDNAM, pFndnam);
        store.setEnv(Const.APPL_SERVER_ID, pApplServerId);

        setConnectionManager();
        mSessionManager = new SessionManager(this);

        init();
        initLog();

        if (isLoggingEnabled(Log.PROCEDURE)) {
            logWrite(methodName, "END", Log.PROCEDURE);
        }
    }

    /**
     * Builds a context from one configuration string handed to AppsEnvironmentStore. If building
     * the store or the managers throws, the exception is swallowed and mSessionManager is left
     * null, so initLog skips refreshing the log; init still runs either way.
     */
    public AppsContext(String pConfStr)
    {
        setLog();
        final String methodName = "AppsContext";

        if (isLoggingEnabled(Log.PROCEDURE)) {
            Object[] params = {pConfStr};
            logWrite(methodName, params, "BEGIN", Log.PROCEDURE);
        }

        try {
            setAppsEnvironmentStore(new Object[] {pConfStr});
            setConnectionManager();
            mSessionManager = new SessionManager(this);
        } catch (Exception e) {
            mSessionManager = null;
        }

        init();
        initLog();

        if (isLoggingEnabled(Log.PROCEDURE)) {
            logWrite(methodName, "END", Log.PROCEDURE);
        }
    }

    /**
     * Retrieves this {@link AppsContext} instance's local
     * {@link Connection} reference.
     *
     * This method is used internally and is not intended for public
     * usage.
     *
     * @return the locally contained {@link Connection} reference
     */
    protected Connection getInternalConnection() {
        return mInternalConn;
    }

    /**
     * Wraps a caller's open connection. mConn and mInternalConn are set before anything else so
     * every later step, including init and the FND_GLOBAL query, uses this connection rather than
     * the pool. Failures are put on the error stack instead of thrown, so the context can come
     * back only partly set up; the statement is always closed, the connection is not.
     */
    public AppsContext(Connection pConn)
    {
        if (pConn == null) {
            throw new NullPointerException(
                      "pConn must not be null."
                  );
        }
        mConn = pConn;
        mInternalConn = pConn;

        setLog();
        final String methodName = "AppsContext";
        if (isLoggingEnabled(Log.PROCEDURE)) {
            Object[] params = {pConn};
            logWrite(methodName, params, "BEGIN", Log.PROCEDURE);
        }

        OracleCallableStatement cstmt = null;
        try {
            EnvironmentStore store = setEnvironmentStore();
            init();
            // The JDBC URL from the connection's metadata is recorded as the environment's
            // APPS_JDBC_URL.
            DatabaseMetaData dbMetaData = pConn.getMetaData();
            store.setEnv(Const.APPS_JDBC_URL,
                         dbMetaData.getURL());

            mSessionManager = new SessionManager(this);
            
            // This first initLog runs before the IDs are known; the second call after they are
            // stored lets the log pick up the user.
            initLog();

            // Reads the user, responsibility, responsibility application and login IDs already set
            // in the database session, so the context mirrors whatever the caller's session was
            // initialized with.
            String sqlStmt =
                "BEGIN"+
                "  :1:=FND_GLOBAL.USER_ID;"+
                "  :2:=FND_GLOBAL.RESP_ID;"+
                "  :3:=FND_GLOBAL.RESP_APPL_ID;" +
                "  :4:=FND_GLOBAL.LOGIN_ID;" +
                "END;";

            cstmt = (OracleCallableStatement)pConn.prepareCall(sqlStmt);
            cstmt.registerOutParameter(1, java.sql.Types.INTEGER);
            cstmt.registerOutParameter(2, java.sql.Types.INTEGER);
            cstmt.registerOutParameter(3, java.sql.Types.INTEGER);
            cstmt.registerOutParameter(4, java.sql.Types.INTEGER);
            cstmt.execute();
            // The IDs are stored as strings; getID later reads them back as ints through
            // AppsEnvironmentStore.getInt.
            store.setEnv(Const.USER_ID, String.valueOf(cstmt.getInt(1)));
            store.setEnv(Const.RESP_ID, String.valueOf(cstmt.getInt(2)));
            store.setEnv(Const.RESP_APPL_ID,
                         String.valueOf(cstmt.getInt(3)));
            store.setEnv(Const.LOGIN_ID, String.valueOf(cstmt.getInt(4)));

            initLog();

            // setNLSInDB pushes this context's locale into the session and copies back the
            // session's values; setConnectionManager is reached only when nothing earlier in the
            // try threw, and a false result from setNLSInDB does not stop it.
            setNLSInDB(pConn);
            setConnectionManager();

        } catch (SQLException sqle) {
            ErrorStack es = getErrorStack();
            es.addMessage("FND", "SQL_PLSQL_ERROR");
            es.addToken("ERRNO", sqle.getErrorCode());
            es.addToken("REASON", sqle.toString());
            es.addToken("ROUTINE", "AppsContext");
            es.addStackTrace(sqle);
        } catch (Throwable t) {
            ErrorStack es = getErrorStack();
            es.addMessage("FND", "AOLJ_JAVA_EXCEPTION");
            es.addToken("MESSAGE", t.getMessage());
            es.addStackTrace(t);
        } finally {
            close(cstmt);
        }

        if (isLoggingEnabled(Log.PROCEDURE)) {
            logWrite(methodName, "END", Log.PROCEDURE);
        }
    }

    /**
     * Only sets up the log: no environment store, caches, helpers or managers are created here.
     */
    public AppsContext() {
        setLog();
        final String methodName = "AppsContext()";
        if (isLoggingEnabled(Log.PROCEDURE)) {
            logWrite(methodName, "BEGIN/END", Log.PROCEDURE);
        }
        
    }
    
    /**
     * Every property goes to Context first; dedicated is handled only for pooled contexts. Any
     * value other than a case-insensitive true turns dedicated off. The pool's borrowing thread
     * changes only when a connection is held and the flag actually flips: e.g. setting dedicated
     * to TRUE while it is false and a connection is held calls setBorrowingThread(conn, null),
     * while repeating the same value does nothing.
     */
    public Context setContextProperty(String pPropName, String pPropValue) {
        super.setContextProperty(pPropName, pPropValue);

        // Only handle Dedicated property if the AppsContext is not a
        // wrapper around an external JDBC connection.
        if ((getInternalConnection() == null)
            && ("dedicated".equalsIgnoreCase(pPropName))) {
            // Process the dedicated property for the connection
            boolean prevDedicated = mIsDedicated;
            mIsDedicated =
                "true".equalsIgnoreCase(pPropValue);

            // Check for a change in the dedicated state and if needed,
            // update the existing connection in the AppsContext if it
            // is set.
            Connection conn = getConn();
            if ((conn != null) && (prevDedicated != mIsDedicated)) {
                if (mIsDedicated) {
                    // Just turned ON dedicated.  Stop borrowing using
                    // this thread.
                    DBConnObjPool.getInstance().setBorrowingThread(conn, null);
                } else {
                    // Just turned OFF dedicated.  Start borrowing using
                    // this thread.
                    DBConnObjPool.getInstance().
                        setBorrowingThread(conn, Thread.currentThread());
                }
            }
        }
        
        return this;
    }

    /**
     * The cast holds as long as the store came from makeEnvironmentStore, which here only creates
     * AppsEnvironmentStore instances.
     */
    public AppsEnvironmentStore getAppsEnvironmentStore() {
        return (AppsEnvironmentStore)getEnvironmentStore();
    }

    protected AppsEnvironmentStore createEnvironmentStore() {
        return (AppsEnvironmentStore)makeEnvironmentStore(null);
    }
    
    /**
     * With parameters, the first element is turned into text with String.valueOf, so a null
     * element becomes the string null, and is used as the configuration string; with no parameters
     * a default store bound to this context is created.
     */
    protected EnvironmentStore makeEnvironmentStore(Object instParams[]) {
        if (instParams != null) {
            return new AppsEnvironmentStore(this, String.valueOf(instParams[0]));
        }
        return new AppsEnvironmentStore(this);
    }
    
    protected final AppsEnvironmentStore
        setAppsEnvironmentStore(Object instParams[])
    {
        return (AppsEnvironmentStore)setEnvironmentStore(instParams);
    }

    protected ResourceStore makeResourceStore(Object instParams[]) {
        return new DBResourceStore(this);
    }
    
    protected ProfileStore makeProfileStore(Object instParams[]) {
        // Delegates to instantiateProfileStore, which prefers the extended store found in the
        // static initializer.
        return instantiateProfileStore();
    }
    
    protected PreferenceStore makePreferenceStore(Object instParams[]) {
        return new DBPreferenceStore(this);
    }
    
    protected Log makeLog(Object instParams[]) {
        return new AppsLog();
    }

    public AppsConnectionManager getAppsConnectionManager() {
        return (AppsConnectionManager)super.getConnectionManager();
    }
    
    /**
     * Asks Context's factory for an AppsConnectionManager, which getAppsConnectionManager relies
     * on when it casts.
     */
    protected ConnectionManager makeConnectionManager(Object instParams[]) {
        return super.makeConnectionManager(AppsConnectionManager.class,
                                           instParams);
    }

    protected void initLog() {
        final String methodName = "initLog()";
        if (isLoggingEnabled(Log.PROCEDURE)) {
            logWrite(methodName, "BEGIN", Log.PROCEDURE);
        }
        
        // We call reInitialize() only once the session manager exists
        // since calls to Log.getID() and Log.getLoggedInUserName()
        // may cause a database call.
        if (mSessionManager != null) {
            // getAppsLog yields null when the log is not an AppsLog, and then nothing is
            // reinitialized.
            AppsLog appsLog = getAppsLog();
            if (appsLog != null) {
                appsLog.reInitialize(this);
            }
        }
        
        if (isLoggingEnabled(Log.PROCEDURE)) {
            logWrite(methodName, "END", Log.PROCEDURE);
        }
    }

    /**
     * Creates the resource, preference and profile stores, replaces all four lookup caches with
     * empty tables and builds new file and URL helpers bound to this context. Because the caches
     * are replaced, calling init again drops any cached application and language rows.
     */
    private void init() {
        final String methodName = "init()";

        if (isLoggingEnabled(Log.PROCEDURE)) {
            logWrite(methodName, "BEGIN", Log.PROCEDURE);
        }
        
        setResourceStore();
        setPreferenceStore();
        setProfileStore();

        mAppIdInfoList = new Hashtable();
        mAppShtNameInfoList = new Hashtable();
        mLangCodeInfoList = new Hashtable();
        mNLSLangInfoList = new Hashtable();

        m_genericFileManager = new GenericFileManager(this);
        m_urlUtils = new URLUtils(this);

        if (isLoggingEnabled(Log.STATEMENT)) {
            logWrite(methodName, String.valueOf(m_urlUtils), Log.STATEMENT);
        }

        if (isLoggingEnabled(Log.PROCEDURE)) {
            logWrite(methodName, "END", Log.PROCEDURE);
        }

        // Set the initial security group to default as soon as the
        // Environment Store is initialized
        if (mEnvStore != null) {
            // Security group 0 is the starting value, so setSecurityGroupID(Connection) has a
            // non-negative group to apply to freshly borrowed sessions; the null check covers a
            // context whose environment store was never set.
            mEnvStore.setEnv(Const.SECURITY_GROUP_ID, "0");
        }
    }

    /**
     * Returns a value from the environment store, falling back to the database function
     * FND_GLOBAL.name only when the store has none and the name passes PLSQL.isIdentifier, which
     * limits what is spliced into the PL/SQL block. The result is cached back: the five ID keys
     * through plain setEnv, anything else through the three-argument AppsEnvironmentStore setEnv.
     * A failed call puts the error on the error stack and returns null.
     */
    public String getFNDGlobal(String pDBWebConst) {
        final String methodName = "getFNDGlobal()";
        
        if (isLoggingEnabled(Log.PROCEDURE)) {
            logWrite(methodName, "BEGIN", Log.PROCEDURE);
        }

        String val = mEnvStore.getEnv(pDBWebConst);

        if ((val == null) && (PLSQL.isIdentifier(pDBWebConst))) {
            final String sqlStmt =
                "BEGIN :1:=FND_GLOBAL."+pDBWebConst+"; END;";

            // A local connection is used; releaseLocalJDBCConnection in the finally returns it to
            // the pool only if it is not the context's held connection.
            Connection conn = getLocalJDBCConnection("AppsContext.getFNDGlobal");

            if (conn != null) {
                OracleCallableStatement cstmt = null;
                try {
                    cstmt = (OracleCallableStatement)
                        conn.prepareCall(sqlStmt);
                    // The out parameter is registered as VARCHAR with a maximum length of 255.
                    cstmt.registerOutParameter(1, java.sql.Types.VARCHAR, 
                                 0, 255);
                    cstmt.execute();
                    val = cstmt.getString(1);

                    // Set the value into the environment store
                    if (pDBWebConst.equals(Const.USER_ID) ||
                        pDBWebConst.equals(Const.RESP_ID) ||
                        pDBWebConst.equals(Const.RESP_APPL_ID) ||
                        pDBWebConst.equals(Const.SECURITY_GROUP_ID) ||
                        pDBWebConst.equals(Const.LOGIN_ID)) {
                        mEnvStore.setEnv(pDBWebConst, val);
                    } else {
                        getAppsEnvironmentStore().setEnv(pDBWebConst, val,
                                                         true);
                    }
                } catch (SQLException sqle) {
                    ErrorStack es = getErrorStack();
                    es.addMessage("FND", "SQL_PLSQL_ERROR");
                    es.addToken("ERRNO", sqle.getErrorCode());
                    es.addToken("REASON", sqle.toString());
                    es.addToken("ROUTINE", "AppsContext.getFNDGlobal");
                    es.addStackTrace(sqle);
                } finally {
                    close(cstmt);
                    releaseLocalJDBCConnection(conn);
                }
            }
        }

        if (isLoggingEnabled(Log.PROCEDURE)) {
            logWrite(methodName, "END", Log.PROCEDURE);
        }

        return val;
    }

    /**
     * Returns all non-negative security group IDs in ascending order, cached statically per NLS
     * language name, with AMERICAN as the key when the locale has none. An empty result or a SQL
     * error is not cached and yields null, so the next call queries again. A cache hit returns the
     * cached array instance itself.
     */
    public int[] getValidSecurityGroupIDs() {
        String val = getNLSLocale().getNLSLanguage();
        if (val == null) {
            val = "AMERICAN";
        }
        int[] retVal = (int[])mSecGpIDCache.get(val);
        if (retVal != null) {
            return retVal;
        }

        Connection conn = getJDBCConnection("AppsContext.getValidSecurityGroupIDs");

        if (conn != null) {
            OraclePreparedStatement pstmt = null;
            try {
                pstmt = (OraclePreparedStatement)conn.prepareStatement(
                           SQL_FND_SECURITY_GROUPS_VL_Id);
                pstmt.defineColumnType(1, java.sql.Types.NUMERIC);
                ResultSet rs = pstmt.executeQuery();
                
                // IDs go into a Vector first because the row count is unknown until the result set
                // is exhausted, then into an int array of exact size; e.g. rows 0, 2, 5 give {0,
                // 2, 5}.
                Vector ids = new Vector(20);
                Integer id;
                while (rs.next()) {
                    id = Integer.valueOf(rs.getInt(1));
                    ids.addElement(id);
                }
                close(rs);

                if (ids.size() > 0) {

                    retVal = new int[ids.size()];
                    int i = 0;
                    Enumeration idEnum = ids.elements();
                    
                    while (idEnum.hasMoreElements()) {
                        id = (Integer)idEnum.nextElement();
                        retVal[i++] = id.intValue();
                    }

                    mSecGpIDCache.put(val, retVal);

                }

            } catch (SQLException sqle) {
                ErrorStack es = getErrorStack();
                es.addMessage("FND", "SQL_PLSQL_ERROR");
                es.addToken("ERRNO", sqle.getErrorCode());
                es.addToken("REASON", sqle.toString());
                es.addToken("ROUTINE", "AppsContext.getValidSecurityGroupIDs");
                es.addStackTrace(sqle);
            } finally {
                close(pstmt);
                releaseJDBCConnection(conn, getSessionId());
            }
        }

        return retVal;
    }
    
    /**
     * Resolves a security group key to its ID and applies it through setSecurityGroupID(int). A
     * null key, an unknown key, no connection or a SQL error all return false; only the first
     * matching row is used.
     */
    public boolean setSecurityGroup(String pSecurityGroupKey)
    {
        if (pSecurityGroupKey == null) {
            return false;
        }

        Connection conn = getJDBCConnection("AppsContext.setSecurityGroup");

        if (conn != null) {
            OraclePreparedStatement pstmt = null;
            ResultSet rs = null;
            boolean retFlag = false;
            try {

                pstmt = (OraclePreparedStatement)conn.prepareStatement(
                            SQL_FND_SECURITY_GROUPS_VL_Key);
                pstmt.defineColumnType(1, java.sql.Types.NUMERIC);
                // The key is upper-cased before binding, so standard and STANDARD find the same
                // row.
                pstmt.setString(1, pSecurityGroupKey.toUpperCase());

                rs = pstmt.executeQuery();
                if (rs.next()) {
                    retFlag = setSecurityGroupID(rs.getInt(1));
                }
        
            } catch (SQLException sqle) {
                ErrorStack es = getErrorStack();
                es.addMessage("FND", "SQL_PLSQL_ERROR");
                es.addToken("ERRNO", sqle.getErrorCode());
                es.addToken("REASON", sqle.toString());
                es.addToken("ROUTINE", "AppsContext.setSecurityGroup");
                es.addStackTrace(sqle);
            } finally {
                close(pstmt, rs);
                releaseJDBCConnection(conn, getSessionId());
            }

            return retFlag;
        }

        return false;
    }

    /**
     * Negative IDs are rejected without touching the store; otherwise the ID is stored, the held
     * connection released, and true returned without any database call here.
     */
    public boolean setSecurityGroupID(int pSecurityGroupID)
    {
        // Do no pass in negative security groups
        if (pSecurityGroupID < 0) {
            return false;
        }
        mEnvStore.setEnv(Const.SECURITY_GROUP_ID,
                         String.valueOf(pSecurityGroupID));

        // The new security group must be set in the pooled database
        // session.
        releaseJDBCConnection();
        return true;
    }

    /**
     * Reads SECURITY_GROUP_ID from the store and applies it to the given borrowed session. Null,
     * empty or non-numeric values become -1, which the two-argument overload rejects; e.g. a
     * stored value of abc makes this return false, so getPrivateConnectionFinal leaves the
     * connection flagged as needing application init.
     */
    private boolean setSecurityGroupID(Connection conn) {
        // Default to no security group
        int securityGroupID = -1;

        // Use the explicit value if it is set
        String securityGroup =
            mEnvStore.getEnv(Const.SECURITY_GROUP_ID);
        if ((securityGroup != null) && (!"".equals(securityGroup))) {
            try {
                securityGroupID = Integer.parseInt(securityGroup);
            } catch (Exception e) {
                securityGroupID = -1;
            }
        }

        return setSecurityGroupID(securityGroupID, conn);
    }

    /**
     * Runs fnd_global.apps_initialize on the given connection with only the security group set.
     * Returns false for a negative ID, a null connection or a SQL error, and true only after the
     * call and the store update both succeed. The connection is neither closed nor released here;
     * the caller keeps it.
     */
    private boolean setSecurityGroupID(int pSecurityGroupID, Connection conn){

        // Do no pass in negative security groups
        if (pSecurityGroupID < 0) {
            return false;
        }

        // The new security group must be set in the pooled database
        // session.
        if (conn != null) {
            OraclePreparedStatement pstmt = null;
            try {
                // Passes -1 for user, responsibility and application, so the pooled session is
                // left with no user and the given security group.
                pstmt = (OracleCallableStatement) conn.prepareCall(
                    "begin fnd_global.apps_initialize(-1,-1,-1,:1); end;");
                pstmt.setInt(1, pSecurityGroupID);
                pstmt.execute();

                // Records the id in the environment store as the public overload does, without
                // releasing the connection that is being borrowed.
                mEnvStore.setEnv(Const.SECURITY_GROUP_ID, String.valueOf(pSecurityGroupID));
                return true;
            } catch (SQLException sqle) {
                ErrorStack es = getErrorStack();
                es.addMessage("FND", "SQL_PLSQL_ERROR");
                es.addToken("ERRNO", sqle.getErrorCode());
                es.addToken("REASON", sqle.toString());
                es.addToken("ROUTINE", "AppsContext.setSecurityGroupID");
                es.addStackTrace(sqle);
            } finally {
                close(pstmt);
            }
        }

        return false;
    }

    public int getSecurityGroupID() {
        return getID(Const.SECURITY_GROUP_ID);
    }


    /**
     * Initializes the database session for a user, responsibility, application and security group
     * through AppsConnectionManager.appsInitialize, on the caller's connection or, when pConn is
     * null, on a local connection released afterward. Only on success does the Java side change:
     * cached profiles are cleared, security-context dependents in the store are cleared, the four
     * IDs are stored, ORG_ID is copied from the profile and the log is reinitialized. On failure
     * the stored IDs stay as they were.
     */
    public boolean
        setSecurityContext(int userId, int respId,
                           int respApplId, int securityGroupId, Connection pConn)
    {
        final String methodName = "setSecurityContext()";
        if (isLoggingEnabled(Log.PROCEDURE)) {
            logWrite(methodName, "BEGIN", Log.PROCEDURE);
        }

        boolean retFlag = false;
        if (pConn == null) {
            Connection conn =
                getLocalJDBCConnection("AppsContext.setSecurityContext");
            if (conn != null) {
                try {
                    retFlag =
                        getAppsConnectionManager().
                            appsInitialize(userId, respId, respApplId,
                                           securityGroupId, conn);
                } finally {
                    releaseLocalJDBCConnection(conn);
                }                
            }
        } else {
            retFlag =
                getAppsConnectionManager().
                    appsInitialize(userId, respId, respApplId,
                                   securityGroupId, pConn);
        }

        // Clear the profile store and set ID values if the call
        // to the database was successful
        if (retFlag) {
            // Clear the Profile Store
            getProfileStore().clear();
            
            // Set the ID values
            AppsEnvironmentStore store = getAppsEnvironmentStore();
            // clearScDependencies runs before the new IDs are written, so it cannot wipe the
            // values set just below.
            store.clearScDependencies();
            store.setEnv(Const.USER_ID, String.valueOf(userId));
            store.setEnv(Const.RESP_ID, String.valueOf(respId));
            store.setEnv(Const.RESP_APPL_ID,
                         String.valueOf(respApplId));
            store.setEnv(Const.SECURITY_GROUP_ID,
                         String.valueOf(securityGroupId));
            
            setOrgID();

            // Reinitialize the logger since it writes User ID and
            // Login Name to the session file and log file
            AppsLog appsLog = getAppsLog();
            if (appsLog != null) {
                appsLog.reInitialize();
            }                
            
        } else {
            if (isLoggingEnabled(Log.EXCEPTION)) {
                logWrite(methodName, "appsInitialize() failed",
                         Log.EXCEPTION);
            }
        }

        if (isLoggingEnabled(Log.PROCEDURE)) {
            logWrite(methodName, "END", Log.PROCEDURE);
        }
        
        return retFlag;
    }

    /**
     * Validates the NLS settings on a throwaway locale, pushes them to the database session, and
     * only on success applies them to this context's own locale. setNLSInDB overwrites the
     * throwaway locale with the values the session returns, but this context receives the caller's
     * original arguments, not those returned values.
     */
    public boolean setLanguageContext(String nlsLanguage, String nlsDateFormat,
                                      String nlsDateLanguage,
                                      String nlsNumericCharacters,
                                      String nlsSort, String nlsTerritory,
                                      Connection pConn)
    {
        final String methodName = "setLanguageContext()";
        if (isLoggingEnabled(Log.PROCEDURE)) {
            logWrite(methodName, "BEGIN", Log.PROCEDURE);
        }

        boolean retFlag = false;

        // A GenericEnvironmentStore backs the temporary locale, so validating does not write into
        // this context's environment store.
        NLSLocale nlsLoc = new NLSLocaleImpl(new GenericEnvironmentStore());
        // Setting NLS Context on the temporary locale object will validate
        // the NLS settings.
        nlsLoc.setNLSContext(nlsLanguage, nlsDateFormat, nlsDateLanguage,
                             nlsNumericCharacters, nlsSort, nlsTerritory);

        if (pConn == null) {
            Connection conn =
                getLocalJDBCConnection("AppsContext.setLanguageContext");
            if (conn != null) {
                try {
                    retFlag = setNLSInDB(conn, nlsLoc);
                } finally {
                    releaseLocalJDBCConnection(conn);
                }
            }
        } else {
            retFlag = setNLSInDB(pConn, nlsLoc);
        }

        if (retFlag) {
            setNLSContext(nlsLanguage, nlsDateFormat, nlsDateLanguage,
                          nlsNumericCharacters, nlsSort, nlsTerritory);
        } else {
            if (isLoggingEnabled(Log.EXCEPTION)) {
                logWrite(methodName, "setNLSInDB() failed", Log.EXCEPTION);
            }
        }

        if (isLoggingEnabled(Log.PROCEDURE)) {
            logWrite(methodName, "END", Log.PROCEDURE);
        }
     
       return retFlag;
    }
    
    /**
     * Sets all six NLS values on the locale, then, for a non-null language, maps it to a language
     * code and stores that code both as the display language and as LANG_CODE. If the language is
     * unknown, those two entries keep their old values.
     */
    public void setNLSContext(String nlsLanguage, String nlsDateFormat,
                              String nlsDateLanguage,
                              String nlsNumericCharacters,
                              String nlsSort, String nlsTerritory)
    {
        getNLSLocale().setNLSContext(nlsLanguage, nlsDateFormat,
                                     nlsDateLanguage, nlsNumericCharacters,
                                     nlsSort, nlsTerritory);

        // Set the language code used to indicate the display language.
        if (nlsLanguage != null) {
            // A local connection is borrowed even when the language is already cached, since
            // getLangInfo decides whether a query is needed; it is released right after.
            Connection conn = getLocalJDBCConnection();
            LangInfo langInfo = getLangInfo(null, nlsLanguage, conn);
            releaseLocalJDBCConnection(conn);
            if (langInfo != null) {
                setDisplayLanguage(langInfo.getLangCode());
                mEnvStore.setEnv(Const.LANG_CODE, langInfo.getLangCode());
            }
        }
    }

    public NLSLocale getNLSLocale() {
        return (NLSLocale)getLocaleInstance();
    }
    
    /**
     * A null code is ignored, so the previous display language stays.
     */
    public void setDisplayLanguage(String languageCode) {
        if (languageCode != null) {
            mEnvStore.setEnv(Const.DISPLAY_LANGUAGE, languageCode);
        }
    }
    
    public void setNumericCharacters(String nlsNumericCharacters) {
        getNLSLocale().setNLSNumericCharacters(nlsNumericCharacters);
    }
    
    public void setDateFormat(String nlsDateFormat) {
        getNLSLocale().setNLSDateFormat(nlsDateFormat);
    }

    public void setDateLanguage(String nlsDateLanguage) {
        getNLSLocale().setNLSDateLanguage(nlsDateLanguage);
    }

    public String getNLSLang() {
        return getNLSLocale().getNLSLang();
    }

    public String getNLSLanguage() {
        return getNLSLocale().getNLSLanguage();
    }

    public String getNLSDateFormat() {
        return getNLSLocale().getNLSDateFormat();
    }

    public int getRespApplId() {
        return getID(Const.RESP_APPL_ID);
    }

    public int getRespId() {
        return getID(Const.RESP_ID);
    }

    public int getUserId() {
        return getID(Const.USER_ID);
    }

    public int getLoginId() {
        return getID(Const.LOGIN_ID);
    }

    /**
     * Reads through AppsEnvironmentStore.getInt; all five public ID getters, including
     * getSecurityGroupID, go through here.
     */
    private int getID(String key) {
        return getAppsEnvironmentStore().getInt(key);
    }
    
    /**
     * Public entry that never asks for a dedicated connection; pReuse decides whether a held
     * connection stops being lent to other contexts on this thread.
     */
    public Connection getJDBCConnection(Object pApplicant,
                                        String pSessionId,
                                        boolean pReuse) {
        final String methodName = "getJDBCConnection";

        if (isLoggingEnabled(Log.PROCEDURE)) {
            Object[] params = {pApplicant, pSessionId,
                                   Boolean.valueOf(pReuse)};
            logWrite(methodName, params, "BEGIN/END", Log.PROCEDURE);
        }
        return getJDBCConnection(pApplicant, pSessionId, pReuse, false);
    }

    /**
     * Same as the three-argument form with reuse off.
     */
    public Connection getJDBCConnection(Object pApplicant,
                                        String pSessionId) {
        final String methodName = "getJDBCConnection";

        if (isLoggingEnabled(Log.PROCEDURE)) {
            Object[] params = {pApplicant, pSessionId};
            logWrite(methodName, params, "BEGIN/END", Log.PROCEDURE);
        }
        return getJDBCConnection(pApplicant, pSessionId, false);
    }

    /**
     * For a context wrapping a caller's connection nothing is registered and null is returned;
     * otherwise DBConnObjPool.addListener ties the listener to this context and the given
     * connection.
     */
    public PoolListener addPoolListener(PoolListener pListener,
                                        Connection pJdbcConn) {
        // Do not add listeners if the local Connection is set.
        if (getInternalConnection() != null) {
            return null;
        } else {
            return DBConnObjPool.addListener(pListener, this, pJdbcConn);
        }
    }

    public PoolListener removePoolListener(PoolListener pListener,
                                           Connection pJdbcConn) {
        // Do not remove listeners if the local Connection is set.
        if (getInternalConnection() != null) {
            return null;
        } else {
            return DBConnObjPool.removeListener(pListener, pJdbcConn);
        }
    }

    /**
     * For a wrapped connection this returns without effect; otherwise the level is passed to the
     * pool for the given connection.
     */
    public void setReleaseLevel(Connection pJdbcConn, int pRelLevel) {
        // Do not set release level if the local Connection is set.
        if (getInternalConnection() != null) {
            return;
        }

        // Pass through to connection pool to set release level
        DBConnObjPool.getInstance().setReleaseLevel(pJdbcConn, pRelLevel);
    }
    
    /**
     * Get a JDBC Connection.
     * @param pApplicant    Object which would like to do some work
     *                      on a JDBC connection.
     * @param pSessionId    Session Identifier string used to determine
     *                      if the connection in the thread can be re-used.
     * @param pReuse        Turns on connection reuse.  If set, this 
     *                      connection can then be reused by other
     *                      AppsContext objects in the same thread
     *                      with the same sessionId.
     * @param pDedicated    Reuse connection in the current thread first.
     *                      Used if pReuse is set to false and the
     *                      AppsContext is not already Dedicated.
     * @return a Connection object
     */
    private Connection getJDBCConnection(Object pApplicant,
                                         String pSessionId,
                                         boolean pReuse,
                                         boolean pDedicated) {
        final String methodName = "getJDBCConnection";
        
        if (isLoggingEnabled(Log.PROCEDURE)) {
            Object[] params = {pApplicant, pSessionId,
                               Boolean.valueOf(pReuse), Boolean.valueOf(pDedicated)};
            logWrite(methodName, params, "BEGIN", Log.PROCEDURE);
        }
        
        // Asks for a session connection, not an environment-only one.
        return getJDBCConnection(pApplicant, pSessionId,
                                 pReuse, pDedicated, false);
    }

    /**
     * Get a JDBC Connection.
     * @param pApplicant    Object which would like to do some work
     *                      on a JDBC connection.
     * @param pSessionId    Session Identifier string used to determine
     *                      if the connection in the thread can be re-used.
     * @param pReuse        Turns on connection reuse.  If set, this 
     *                      connection can then be reused by other
     *                      AppsContext objects in the same thread
     *                      with the same sessionId.
     * @param pDedicated    Reuse connection in the current thread first.
     *                      Used if pReuse is set to false and the
     *                      AppsContext is not already Dedicated.
     * @param pEnvOnly      Get just the Environment connection.  The
     *                      caller should use another method to get
     *                      any needed session connection.
     * @return a Connection object
     */

    private Connection getJDBCConnection(Object pApplicant,
                                         String pSessionId,
                                         boolean pReuse,
                                         boolean pDedicated,
                                         boolean pEnvOnly) {
        final String methodName = "getJDBCConnection";
        
        if (isLoggingEnabled(Log.PROCEDURE)) {
            Object[] params = {pApplicant, pSessionId, Boolean.valueOf(pReuse),
                               Boolean.valueOf(pDedicated), Boolean.valueOf(pEnvOnly)};
            logWrite(methodName, params, "BEGIN", Log.PROCEDURE);
        }


        // The held connection is checked without locking first so the common case, a live held
        // connection, costs no synchronization; a closed one, or one whose isClosed throws, counts
        // as absent.
        Connection conn = getConn();

        // Check to see if mConn is closed.
        try {
            if ((conn != null) && (conn.isClosed())) {
                conn = null;
            }
        } catch (SQLException sqle) {
            // If there is an error, just set the conn to null.
            conn = null;
        }
                
        if (conn == null) {
            // Locking on this and checking again keeps two threads sharing this context from both
            // borrowing and storing a connection.
            synchronized (this) {
                conn = getConn();
                
                // Check to see if mConn is closed.
                try {
                    if ((conn != null) && (conn.isClosed())) {
                        conn = null;
                    }
                } catch (SQLException sqle) {
                    // If there is an error, just set the conn to null.
                    conn = null;
                }
                
                if (conn == null) {
                    // For session requests useAltSession stays true, so the borrowed connection
                    // gets the full profile and NLS setup and is kept as mConn.
                    boolean useAltSession = true;
                    // Whether the retrieved Connection is kept for
                    // environment use.
                    boolean useForEnv = false;
                    if (pEnvOnly) {
                        // The session is only initialized, and the
                        // connection kept, when the user and
                        // responsibility are known.
                        String userId = mEnvStore.getEnv(Const.USER_ID);
                        String respId = mEnvStore.getEnv(Const.RESP_ID);
                        // For environment-only requests, unless both USER_ID and RESP_ID are set
                        // the borrowed connection skips setDBEnv and is not stored, so it is a
                        // one-off that releaseLocalJDBCConnection returns to the pool; e.g.
                        // USER_ID set but RESP_ID null gives useAltSession false.
                        useAltSession = (userId != null) && (respId != null);
                        useForEnv = useAltSession;
                        // We do not need to release the connection
                        // back into the cache so ignore reuse request.
                        pReuse = false;
                    }
                    
                    conn = getPrivateConnection(pApplicant, pSessionId,
                                                useAltSession, pReuse,
                                                pDedicated);

                    if (pEnvOnly) {
                        // Save the connection for Environment Store
                        // use.
                        if ((useForEnv) && (conn != null)) {
                            mConn = conn;
                        }
                    } else {
                        // Save the connection for session use.
                        if ((useAltSession) && (conn != null)) {
                            mConn = conn;
                        }
                        
                        // If the applicant is a listener, add the
                        // listener to the local Connection list.
                        if (pApplicant instanceof PoolListener) {
                            // Listeners are registered only for session requests, never for
                            // environment-only ones.
                            addPoolListener((PoolListener)pApplicant, conn);
                        }
                    }
                }
            }
        }
        // Retrieved the pooled Connection.  Assuming this was not
        // just retrieved, it may need to be reused or reserved for
        // exclusive use.
        else {
            // If reuse or dedicated has been set,
            // borrowing of the Connection under a thread needs to
            // be turned off.
            if (pReuse || mIsDedicated) {
                // An already held connection is not prepared again; only its lending is turned off
                // when reuse is asked for or the context is dedicated.
                DBConnObjPool.getInstance().setBorrowingThread(conn, null);
            }
        }

        if (isLoggingEnabled(Log.PROCEDURE)) {
            String exitStr = "END: returning "+conn;
            logWrite(methodName, exitStr, Log.PROCEDURE);
        }
        
        return conn;
    }

    
    private Connection getPrivateConnection(Object  pApplicant,
                                            String  pSessionId,
                                            boolean pUseAltSession,
                                            boolean pReuse) {
        return getPrivateConnection(pApplicant, pSessionId,
                                    pUseAltSession, pReuse, false);
    }

    private Connection getPrivateConnection(Object  pApplicant,
                                            String  pSessionId,
                                            boolean pUseAltSession,
                                            boolean pReuse,
                                            boolean pDedicated) {
        final String methodName = "getPrivateConnection";

        if (isLoggingEnabled(Log.PROCEDURE)) {
            Object[] params = {pApplicant, pSessionId,
                                   Boolean.valueOf(pUseAltSession),
                                   Boolean.valueOf(pReuse),
                                   Boolean.valueOf(pDedicated)};
            logWrite(methodName, params, "BEGIN", Log.PROCEDURE);
        }
        
        // Checks the held connection once more so a live one is returned without borrowing; when
        // reached from getJDBCConnection the caller already holds this object's lock.
        Connection conn = getConn();

        // Check to see if mConn is closed.
        try {
            if ((conn != null) && (conn.isClosed())) {
                conn = null;
            }
        } catch (SQLException sqle) {
            // If there is an error, just set the conn to null.
            conn = null;
        }
                
        if (conn == null) {
            conn =
                getPrivateConnectionFinal(pApplicant, pSessionId, 
                                          pUseAltSession, pReuse, pDedicated);
        }

        if (isLoggingEnabled(Log.PROCEDURE)) {
            logWrite(methodName, "END", Log.PROCEDURE);
        }        
        
        return conn;
    }
    
    /**
     * Borrows a fresh pooled connection, unless the context wraps a caller's connection, and
     * prepares it: reapplies the security group when the pool flags the object as needing
     * application init, turns off lending for reuse or dedicated use, registers harvest listeners,
     * and runs setDBEnv when pInitialize is set and the pool flags an alternate session as needed.
     * Each flag is cleared only when its step succeeds, so a failed step leaves it set. A null or
     * non-DBConnectionObj container yields null.
     */
    private Connection getPrivateConnectionFinal(Object pApplicant,
                                                 String pSessionId,
                                                 boolean pInitialize,
                                                 boolean pReuse,
                                                 boolean pDedicated)
    {
        final String methodName = "getPrivateConnectionFinal";

        if (isLoggingEnabled(Log.PROCEDURE)) {
            Object[] params = {pApplicant, pSessionId,
                                   Boolean.valueOf(pInitialize),
                                   Boolean.valueOf(pReuse),
                                   Boolean.valueOf(pDedicated)};
            logWrite(methodName, params, "BEGIN", Log.PROCEDURE);
        }

        // A wrapped external connection is always used as is.
        Connection conn = getInternalConnection();
        if (conn != null) {
            return conn;
        }

        /* Try to borrow a connection from the pool */
        ConnectionContainer  connContainer =
            borrowConnection(pApplicant, pSessionId, pDedicated);
        
        // At this time the connObj may have been ejected from the
        // pool.  So we must check before using it.
    
        if (connContainer != null)
        {
            if (connContainer instanceof DBConnectionObj) {
                // Yes this is the JDBC specific connection manager.
                DBConnectionObj connObj =
                    (DBConnectionObj)connContainer;

                conn = connObj.getConnection();

                // If this connection is coming back from the pool, we
                // need to make sure that we re-initialize the security
                // group id.
                if (connObj.needAppInit()) {
                    if (setSecurityGroupID(conn)) {
                        connObj.setNeedAppInit(false);
                    }
                }
            
                // Prevent other AppsContext borrowing from this Context's
                // thread if this Context wants a dedicated Connection.
                if (connObj instanceof Poolable) {
                    Poolable poolable = (Poolable)connObj;
                    if (pReuse || mIsDedicated) {
                        poolable.setBorrowingThread(null);
                    }
                }

                if ((pApplicant instanceof PoolHarvestListener) &&
                    (connObj instanceof PoolHarvestNotifier)) {
                    PoolHarvestNotifier listenableObj =
                        (PoolHarvestNotifier)connObj;
                    listenableObj.addListener(this,
                                              (PoolListener)pApplicant);
                }
            
                // pInitialize is false for environment-only borrows made without a user and
                // responsibility, so those connections skip the profile and NLS push.
                if ((pInitialize) && (connObj.needAltSession())) {
                    if (setDBEnv(conn))
                        connObj.setNeedAltSession(false);
                }

                // If logging is enabled, log a message stating
                // that a Connection has been borrowed from the pool.
                if ((conn != null) && isLoggingEnabled(Log.STATEMENT)) {
                    StringBuffer logMsg =
                        new StringBuffer("Class ");
                    logMsg.append(pApplicant);
                    logMsg.append(" with session_id ");
                    logMsg.append(pSessionId);
                    logMsg.append(" borrowed a Connection from the pool.");
                    logWrite(methodName, logMsg.toString(), Log.STATEMENT);
                }
            }
        }

        if (isLoggingEnabled(Log.PROCEDURE)) {
            logWrite(methodName, "END", Log.PROCEDURE);
        }

        return conn;
    }

    /**
     * Get a Local JDBC Connection for the current session.
     * @return a Connection object
     */
    Connection getLocalJDBCConnection() {
        final String methodName = "getLocalJDBCConnection()";

        if (isLoggingEnabled(Log.PROCEDURE)) {
            logWrite(methodName, "BEGIN", Log.PROCEDURE);
        }

        // Every local variant ends in the environment-only five-argument getJDBCConnection with
        // reuse off, using this context's session ID when none is given.
        return getLocalJDBCConnection(null, getSessionId());
    }


    /**
     * Get a Local JDBC Connection for the current session.
     * @param pApplicant    Object which would like to do some work
     *                      on a JDBC connection.
     * @return a Connection object
     */
    Connection getLocalJDBCConnection(Object pApplicant) {
        final String methodName = "getLocalJDBCConnection";

        if (isLoggingEnabled(Log.PROCEDURE)) {
            Object[] params = {pApplicant};
            logWrite(methodName, params, "BEGIN/END", Log.PROCEDURE);
        }

        return getLocalJDBCConnection(pApplicant, getSessionId());
    }

    /**
     * Get a Local JDBC Connection.
     * @param pApplicant    Object which would like to do some work
     *                      on a JDBC connection.
     * @param pSessionId    Session Identifier string used to determine
     *                      if the connection in the thread can be re-used.
     * @return a Connection object
     */
    Connection getLocalJDBCConnection(Object pApplicant, String pSessionId) {
        final String methodName = "getLocalJDBCConnection";

        if (isLoggingEnabled(Log.PROCEDURE)) {
            Object[] params = {pApplicant, pSessionId};
            logWrite(methodName, params, "BEGIN/END", Log.PROCEDURE);
        }

        return getLocalJDBCConnection(pApplicant, pSessionId, false);
    }

    /**
     * Get a Local JDBC Connection.
     * @param pApplicant    Object which would like to do some work
     *                      on a JDBC connection.
     * @param pSessionId    Session Identifier string used to determine
     *                      if the connection in the thread can be re-used.
     * @param pDedicated    Reuse connection in the current thread first.
     * @return a Connection object
     */
    Connection getLocalJDBCConnection(Object pApplicant,
                                      String pSessionId,
                                      boolean pDedicated) {
        final String methodName = "getLocalJDBCConnection";

        if (isLoggingEnabled(Log.PROCEDURE)) {
            Object[] params = {pApplicant, pSessionId, Boolean.valueOf(pDedicated)};
            logWrite(methodName, params, "BEGIN    ", Log.PROCEDURE);
        }

        // With pEnvOnly set, the connection is kept as mConn only when USER_ID and RESP_ID are
        // both set; otherwise it is a temporary one the caller must hand back with
        // releaseLocalJDBCConnection.
        return getJDBCConnection(pApplicant, pSessionId, false, pDedicated,
                                 true);
    }

    /**
     * Release a Local JDBC Connection borrowed with
     * getLocalJDBCConnection.
     * @param pConn         Connection to release.
     */
    void releaseLocalJDBCConnection(Connection pConn) {
        final String methodName = "releaseLocalJDBCConnection";

        if (isLoggingEnabled(Log.PROCEDURE)) {
            Object[] params = {pConn};
            logWrite(methodName, params, "BEGIN", Log.PROCEDURE);
        }

        // The comparison is by reference: the held connection is left in place, and any other
        // value, a null pConn included, is passed to releaseJDBCConnection with the current
        // session ID.
        Connection existingConn = getConn();

        // Never release the connection stored in the AppsContext
        // by accident.
        if ((existingConn == null) || (existingConn != pConn)) {
            if (isLoggingEnabled(Log.STATEMENT)) {
                StringBuffer logMsg =
                    new StringBuffer("Returning ");
                logMsg.append(pConn);
                logMsg.append(" to the pool.");
                logWrite(methodName, logMsg.toString(), Log.STATEMENT);
            }
            
            releaseJDBCConnection(pConn);
        }

        if (isLoggingEnabled(Log.PROCEDURE)) {
            logWrite(methodName, "END", Log.PROCEDURE);
        }        
    }
    
    /**
     * Borrows an extra pooled connection beside the held one, initialized and dedicated; it is
     * never stored in mConn, so the caller must return it with releaseExtraJDBCConnection.
     */
    public Connection getExtraJDBCConnection(Object pApplicant,
                                             String pSessionId)
    {
        final String methodName = "getExtraJDBCConnection";
            
        if (isLoggingEnabled(Log.PROCEDURE)) {
            Object[] params = {pApplicant, pSessionId};
            logWrite(methodName, params, "BEGIN/END", Log.PROCEDURE);
        }
            
        return getExtraJDBCConnection(pApplicant, pSessionId, true, true);
    }

    public Connection getExtraJDBCConnection(PoolListener pListener,
                                             String pSessionId)
    {
        final String methodName = "getExtraJDBCConnection";
            
        if (isLoggingEnabled(Log.PROCEDURE)) {
            Object[] params = {pListener, pSessionId};
            logWrite(methodName, params, "BEGIN", Log.PROCEDURE);
        }
            
        Connection conn =
            getExtraJDBCConnection(pListener, pSessionId, true, true);

        // The listener is registered after borrowing; for a wrapped connection the borrow returns
        // null and addPoolListener also does nothing.
        addPoolListener(pListener, conn);

        if (isLoggingEnabled(Log.PROCEDURE)) {
            String exitStr = "END: returning "+conn;
            logWrite(methodName, exitStr, Log.PROCEDURE);
        }
            
        return conn;
    }

    /**
     * Goes straight to getPrivateConnectionFinal, bypassing the held-connection checks, so each
     * call borrows a new connection; reuse is passed as false.
     */
    private Connection getExtraJDBCConnection(Object pApplicant,
                                              String pSessionId,
                                              boolean pInitialize,
                                              boolean pDedicated) {
        final String methodName = "getExtraJDBCConnection";

        if (isLoggingEnabled(Log.PROCEDURE)) {
            Object[] params = {pApplicant, pSessionId,
                                   Boolean.valueOf(pInitialize),
                                   Boolean.valueOf(pDedicated)};
            logWrite(methodName, params, "BEGIN", Log.PROCEDURE);
        }

        if (getInternalConnection() != null) {
            // We should not check out pooled connections if we
            // wrapped around an existing JDBC connection.
            return null;
        }

        // A null session ID falls back to this context's own.
        if (pSessionId == null)
            pSessionId = getSessionId();

        Connection conn = getPrivateConnectionFinal(pApplicant, pSessionId,
                                                    pInitialize, false,
                                                    pDedicated);
        if (isLoggingEnabled(Log.PROCEDURE)) {
            logWrite(methodName, "END", Log.PROCEDURE);
        }

        return conn;
    }

    public void releaseExtraJDBCConnection(Connection pJDBCConnection)
    {
        releaseJDBCConnection(pJDBCConnection);
    }
            
    private void releaseJDBCConnection(Connection pJDBCConnection)
    {
        releaseJDBCConnection(pJDBCConnection, getSessionId());
    }

    /**
     * Warms the pool by borrowing up to pNumberToStock extra connections and then returning every
     * one borrowed. Borrowing stops at the first null and the number of successes is returned;
     * e.g. asking for 3 when the second borrow fails borrows and releases one and returns 1. Zero
     * or negative counts allocate an empty array and return 0.
     */
    public int stockJDBCConnectionPool(Object pApplicant, String pSessionId,
                                       int pNumberToStock)
    {
        final String methodName = "stockJDBCConnectionPool";

        if (isLoggingEnabled(Log.PROCEDURE)) {
            Object[] params = {pApplicant, pSessionId, Integer.valueOf(pNumberToStock)};
            logWrite(methodName, params, "BEGIN", Log.PROCEDURE);
        }
            
        Connection conns[] = new Connection[pNumberToStock > 0? pNumberToStock: 0];
        int success = 0;
        for (int i = 0; i < pNumberToStock; i++) {
            conns[i] = getExtraJDBCConnection(pApplicant, pSessionId);
            if (conns[i] != null)
                success++;
            else
                break;
        }
        for (int i = 0; i < success; i++) {
            releaseExtraJDBCConnection(conns[i]);
        }
        if (isLoggingEnabled(Log.PROCEDURE)) {
           String exitStr = "END: returning "+success;
           logWrite(methodName, exitStr, Log.PROCEDURE);
           }
        
        return success;
    }

    /**
     * Uses FND_JDBC_BUFFER_MIN as the count; when it is missing or not a number,
     * getFndJdbcBufferMin gives -1 and nothing is stocked.
     */
    public int stockJDBCConnectionPool(Object pApplicant, String pSessionId) {
        return stockJDBCConnectionPool(pApplicant, pSessionId,
                                       getFndJdbcBufferMin());
    }
    
    public GenericFileManager getGenericFileManager() {
        return m_genericFileManager;
    }

    public URLUtils getURLUtils() {
        return m_urlUtils;
    }

    /**
     * Pushes this context's own locale, so on success that locale takes the values the database
     * returns.
     */
    protected boolean setNLSInDB(Connection conn) {
        return setNLSInDB(conn, getNLSLocale());
    }

    /**
     * Calls FND_AOLJ_UTIL.SET_NLS_CONTEXT with six NLS inputs in binds 1 to 6 and reads seven
     * outputs in binds 7 to 13: the six values as the session applied them, then the character
     * set, all written back into nlsLoc. Null inputs are bound as SQL NULL except the date format,
     * which gets a default. On a SQL error the session's actual values are read back through
     * syncNLSContext and false is returned.
     */
    private boolean setNLSInDB(Connection conn, NLSLocale nlsLoc) {
        final String methodName = "setNLSInDB";

        if (isLoggingEnabled(Log.PROCEDURE)) {
            Object[] params = {conn, nlsLoc};
            logWrite(methodName, params, "BEGIN", Log.PROCEDURE);
        }
    
        boolean retFlag = false;
        
        OracleCallableStatement cstmt = null;

        String nlsLanguage = nlsLoc.getNLSLanguage();
        String nlsNumericCharacters = nlsLoc.getNLSNumericCharacters();
        String nlsDateFormat  = nlsLoc.getNLSDateFormat();
        String nlsDateLanguage = nlsLoc.getNLSDateLanguage();
        String nlsSort = nlsLoc.getNLSSort();
        String nlsTerritory = nlsLoc.getNLSTerritory();
        try {
            if (isLoggingEnabled(Log.STATEMENT)) {
                StringBuffer mesg =
                    new StringBuffer("Executing fnd_aolj_util.set_nls_context:");
                mesg.append(" nlsLanguage = ");
                mesg.append(nlsLanguage);
                mesg.append(", nlsNumChar = ");
                mesg.append(nlsNumericCharacters);
                mesg.append(", nlsDateLang = ");
                mesg.append(nlsDateLanguage);
                mesg.append(", nlsTerritory = ");
                mesg.append(nlsTerritory);
                mesg.append(", nlsDateFormat = ");
                mesg.append(nlsDateFormat);
                mesg.append(", nlsSort = ");
                mesg.append(nlsSort);
                logWrite(methodName, mesg.toString(), Log.STATEMENT);
            }
            
            String nlsFunCall =
                "BEGIN"+
                "  FND_AOLJ_UTIL.SET_NLS_CONTEXT("+
                "       :1,:2,:3,:4,:5,:6,:7,:8,:9,:10,:11,:12,:13"+
                ");"+
                "END;";

            cstmt = (OracleCallableStatement) conn.prepareCall(nlsFunCall);

            if (nlsLanguage != null) {
                cstmt.setString(1, nlsLanguage);
            } else {
                cstmt.setNull(1, java.sql.Types.VARCHAR);
            }
            // For a null date format, the value bound is what nlsLoc.setNLSDateFormat returns when
            // given Const.S_DEFAULT_NLS_DATE_FORMAT.
            if (nlsDateFormat!= null) {
                cstmt.setString(2, nlsDateFormat);
            } else {
                // Since we are using a NLSLocale, we should not
                // get a null date format.  Set the default.
                cstmt.setString(2, nlsLoc.setNLSDateFormat(Const.S_DEFAULT_NLS_DATE_FORMAT));
            }
            if (nlsDateLanguage != null) {
                cstmt.setString(3, nlsDateLanguage);
            } else {
                cstmt.setNull(3, java.sql.Types.VARCHAR);
            }
            if (nlsNumericCharacters != null) {
                cstmt.setString(4, nlsNumericCharacters);
            } else {
                cstmt.setNull(4, java.sql.Types.VARCHAR);
            }
            if (nlsSort != null) {
                cstmt.setString(5, nlsSort);
            } else {
                cstmt.setNull(5, java.sql.Types.VARCHAR);
            }
            if (nlsTerritory != null) {
                cstmt.setString(6, nlsTerritory);
            } else {
                cstmt.setNull(6, java.sql.Types.VARCHAR);
            }

            // Register the 64 character output parameters
            cstmt.registerOutParameter(7, java.sql.Types.VARCHAR, 0, 64);
            cstmt.registerOutParameter(8, java.sql.Types.VARCHAR, 0, 64);
            cstmt.registerOutParameter(9, java.sql.Types.VARCHAR, 0, 64);
            cstmt.registerOutParameter(10, java.sql.Types.VARCHAR, 0, 64);
            cstmt.registerOutParameter(11, java.sql.Types.VARCHAR, 0, 64);
            cstmt.registerOutParameter(12, java.sql.Types.VARCHAR, 0, 64);
            cstmt.registerOutParameter(13, java.sql.Types.VARCHAR, 0, 64);
            // Outputs 7 to 12 are read back in the same order as inputs 1 to 6 (language, date
            // format, date language, numeric characters, sort, territory), matching
            // setNLSContext's parameter order; output 13 is the character set.
            cstmt.execute();

            if (isLoggingEnabled(Log.STATEMENT)) {
                logWrite(methodName, "Executed SET_NLS_CONTEXT succesfully.",
                         Log.STATEMENT);
            }

            // We set the NLS Context, so set the retFlag to true
            retFlag = true;

            // Set the local values from the DB.
            nlsLoc.setNLSContext(cstmt.getString(7), cstmt.getString(8), cstmt.getString(9),
                                 cstmt.getString(10), cstmt.getString(11), cstmt.getString(12));
            
            // Set the character set in the locale
            nlsLoc.setNLSCharacterSet(cstmt.getString(13));

        } catch (SQLException sqle) {
            ErrorStack es = getErrorStack();
            es.addMessage("FND", "SQL_PLSQL_ERROR");
            es.addToken("ERRNO", sqle.getErrorCode());
            es.addToken("REASON", sqle.toString());
            es.addToken("ROUTINE", "AppsContext.setDBEnv");
            es.addStackTrace(sqle);

            // syncNLSContext runs on the same connection after the failure so the Java-side NLS
            // values follow what the session actually has; it updates this context's locale even
            // when nlsLoc is a temporary one.
            syncNLSContext(conn);
            
            // Set to false in case some of the values were set 
            // before the error.
            retFlag= false;
        } finally {
            close(cstmt);
        }  

        if (isLoggingEnabled(Log.PROCEDURE)) {
            String exitStr = "END: returning "+retFlag;
            logWrite(methodName, exitStr, Log.PROCEDURE);
        }

        return retFlag;
    }

    
    /**
     * Reads the session's NLS values through a ServerEnvironmentStore built on the connection,
     * looks up the language code for its NLS language, and applies all of it to this context.
     * Returns false, changing nothing, when the store cannot be built or the language is unknown.
     */
    private boolean syncNLSContext(Connection pConn) {
        ServerEnvironmentStore envStore = null;
        try {
            envStore = new ServerEnvironmentStore(pConn);
        } catch (SQLException sqle) {
            ErrorStack es = getErrorStack();
            es.addMessage("FND", "SQL_PLSQL_ERROR");
            es.addToken("ERRNO", sqle.getErrorCode());
            es.addToken("REASON", sqle.toString());
            es.addToken("ROUTINE", "AppsContext.syncNLS");
            es.addStackTrace(sqle);
            return false;
        }

        // Set the language code used to indicate the display language.
        String nlsLanguage = envStore.getEnv(Const.NLS_LANGUAGE);
        LangInfo langInfo = getLangInfo(null, nlsLanguage, pConn);
        if (langInfo == null) {
            return false;
        } 
        envStore.setEnv(Const.LANG_CODE, langInfo.getLangCode());

        setNLSContext(envStore);

        return true;
    }

    /**
     * The public setNLSContext already sets the display language and LANG_CODE when the language
     * is known; setCurrLang then writes both again from the store's LANG_CODE.
     */
    private void setNLSContext(EnvironmentStore pEnvStore) {
        this.setNLSContext(pEnvStore.getEnv(Const.NLS_LANGUAGE),
                           pEnvStore.getEnv(Const.NLS_DATE_FORMAT),
                           pEnvStore.getEnv(Const.NLS_DATE_LANGUAGE),
                           pEnvStore.getEnv(Const.NLS_NUMERIC_CHARACTERS),
                           pEnvStore.getEnv(Const.NLS_SORT),
                           pEnvStore.getEnv(Const.NLS_TERRITORY)
                           );
        this.setCurrLang(pEnvStore.getEnv(Const.LANG_CODE)); 
    }

    /**
     * Prepares a freshly borrowed session: maps the stored NLS language to a display language
     * code, lets setProfileValues push profile settings, and only if that succeeds pushes NLS
     * settings. Returns false for a null connection or a failure in either step, and
     * getPrivateConnectionFinal then leaves the connection flagged as needing this setup.
     */
    public boolean setDBEnv(Connection conn) {
        final String methodName = "setDBEnv";
        if (isLoggingEnabled(Log.PROCEDURE)) {
            Object[] params = {conn};
            logWrite(methodName, params, "BEGIN", Log.PROCEDURE);
        }

        boolean retFlag = false;
        if (conn != null) {
            EnvironmentStore store = getEnvironmentStore();
            
            // Set the language code used to indicate the display
            // language.
            String nlsLanguage = store.getEnv(Const.NLS_LANGUAGE);
            LangInfo langInfo = getLangInfo(null, nlsLanguage, conn);
            if (langInfo != null) {
                store.setEnv(Const.DISPLAY_LANGUAGE, langInfo.getLangCode());
            }
        
            if (setProfileValues(conn)) {
                retFlag = setNLSInDB(conn);
            }
        }
        
        if (isLoggingEnabled(Log.PROCEDURE)) {
            String exitStr = "END: returning "+retFlag;
            logWrite(methodName, exitStr, Log.PROCEDURE);
        }
        
        return retFlag;
    }

    /**
     * Hook for subclasses; returning false here makes setDBEnv skip the NLS push and report
     * failure.
     */
    protected boolean setProfileValues(Connection pConn)
    {
        // No profile values are set at this level.
        return true;
    }
    

    /**
     * Checks the ID cache, then queries on a miss. Misses are not cached, so an unknown ID queries
     * the database on every call; a found row is cached only under its ID.
     */
    public AppInfo getAppInfo(int appId) {
        AppInfo info = (AppInfo)mAppIdInfoList.get(Integer.valueOf(appId));
        if (info == null) {
            Connection conn =
                getLocalJDBCConnection("AppsContext.getAppInfo");
            info = selectAppInfo(null, Integer.valueOf(appId), conn);
            releaseLocalJDBCConnection(conn);
            if (info != null)
                mAppIdInfoList.put(Integer.valueOf(appId), info);
        }
        return info;
    }

    /**
     * Same pattern keyed by short name, matched exactly as given; a found row is cached only in
     * the short-name cache.
     */
    public AppInfo getAppInfo(String appShtName) {
        AppInfo info = (AppInfo)mAppShtNameInfoList.get(appShtName);
        if (info == null) {
            Connection conn =
                getLocalJDBCConnection("AppsContext.getAppInfo");
            info = selectAppInfo(appShtName, null, conn);
            releaseLocalJDBCConnection(conn);
            if (info != null)
                mAppShtNameInfoList.put(appShtName, info);
        }
        return info;
    }

    /**
     * -1 stands for an unknown short name or a failed lookup.
     */
    public int getAppId(String appShtName) {
        int appId = -1;
        AppInfo appInfo = getAppInfo(appShtName);
        if (appInfo != null)
            appId = appInfo.getId();
        return appId;
    }

    /**
     * Reads only the cache: returns null without querying when the display language's row has not
     * been loaded by an earlier getLangInfo.
     */
    public LangInfo getCurrLangInfo() {
        LangInfo info = null;

        if (getCurrLangCode() != null){
            info = (LangInfo)mLangCodeInfoList.get(getCurrLangCode());
        }       
        return info;
    }

    public String getCurrLangCode(){
        return mEnvStore.getEnv(Const.DISPLAY_LANGUAGE);
    }

    /**
     * LANG_CODE and DISPLAY_LANGUAGE both receive the argument unchanged, null included.
     */
    public void setCurrLang(String currLang) {
        // Set the NLS Language Code
        mEnvStore.setEnv(Const.LANG_CODE, currLang);
        // Also set the Display Language
        mEnvStore.setEnv(Const.DISPLAY_LANGUAGE, currLang);
    }
        
    /**
     * A language code takes precedence over an NLS language when both are given. On a cache miss
     * selectLangInfo queries with the same precedence, and a found row is stored in both caches
     * under its own code and NLS language, so a lookup by NLS language also makes a later lookup
     * by code a hit. With both keys null, null is returned without a query; a null connection also
     * means no query.
     */
    public LangInfo getLangInfo(String langCode,
                                String nlsLanguage,
                                Connection conn) {
        final String methodName = "getLangInfo";

        if (isLoggingEnabled(Log.PROCEDURE)) {
            Object[] params = {langCode, nlsLanguage, conn};
            logWrite(methodName, params, "BEGIN", Log.PROCEDURE);
        }

        LangInfo info = null;
        if (langCode != null)
            info = (LangInfo)mLangCodeInfoList.get(langCode);
        else if (nlsLanguage != null)
            info = (LangInfo)mNLSLangInfoList.get(nlsLanguage);
        if ((info == null) && ((langCode != null) || (nlsLanguage != null))) {
            info = selectLangInfo(langCode, nlsLanguage, conn);
            if (info != null) {
                mNLSLangInfoList.put(info.getNLSLanguage(), info);
                mLangCodeInfoList.put(info.getLangCode(), info);
            }
        }

        if (isLoggingEnabled(Log.PROCEDURE)) {
            String exitStr = "END: returning "+info;
            logWrite(methodName, exitStr, Log.PROCEDURE);
        }

        return info;
    }

    /**
     * Return the language code that corresponds to the specified
     * NLS_LANGUAGE (industry standard value).
     *
     * @param nlsLanguage
     *      The NLS_LANGUAGE to convert to a language code
     * @return
     *      The language code or null if not found
     */
    public String getLangCode(String nlsLanguage) {
        // Borrows and releases a local connection around the lookup even on a cache hit.
        Connection conn = getLocalJDBCConnection("AppsContext.getLangCode");
        LangInfo langInfo = getLangInfo(null, nlsLanguage, conn);
        releaseLocalJDBCConnection(conn);
        if (langInfo == null) {
            return null;
        }
        return langInfo.getLangCode();
    }

    /**
     * Return the NLS_LANGUAGE (industry standard value) for the
     * specified language code.
     *
     * @param langCode
     *      The language code to find the corresponding NLS_LANGUAGE value for
     * @return
     *      The language's NLS language or null if not found
     */
    public String getNLSLanguage(String langCode) {
        Connection conn = getLocalJDBCConnection("AppsContext.getNLSLanguage");
        LangInfo langInfo = getLangInfo(langCode, null, conn);
        releaseLocalJDBCConnection(conn);
        if (langInfo == null) {
            return null;
        }
        return langInfo.getNLSLanguage();
    }
    
    /**
     * Parses FND_JDBC_BUFFER_MIN; a missing or non-numeric value returns -1, the latter logged at
     * ERROR level; e.g. 5 gives 5, five gives -1.
     */
    public int getFndJdbcBufferMin() {
        String env = mEnvStore.getEnv(Const.FND_JDBC_BUFFER_MIN);
        int val = -1;
        if (env != null) {
            try {
                val = Integer.parseInt(env);
            } catch (NumberFormatException nfe) {
                if (isLoggingEnabled(Log.ERROR)) {
                    String logVal = nfe.getMessage()+" : "+env;
                    logWrite("getFndJdbcBufferMin()", logVal, Log.ERROR);
                }
            }
        }
        return val;
    }

    /**
     * Clears the environment, profile and preference values before releasing the held connection;
     * the cached application and language rows are kept.
     */
    public void logOut() {
        // Empty the stores and release the connection
        mEnvStore.clear();
        mProfsStore.clear();
        mPrefsStore.clear();
        releaseJDBCConnection();
    }

    /**
     * Queries FND_LANGUAGES_VL by code when given, otherwise by NLS language, and builds a
     * LangInfo from the first row only. Column types and widths are defined with defineColumnType
     * before executing. A SQL error returns null and is put on the error stack.
     */
    private LangInfo selectLangInfo(String langCode,
                                    String nlsLanguage,
                                    Connection conn) {
        if ((conn == null) || ((langCode == null) && (nlsLanguage == null))) {
            return null;
        }

        final String methodName = "selectLangInfo";

        if (isLoggingEnabled(Log.PROCEDURE)) {
            Object[] params = {langCode, nlsLanguage, conn};
            logWrite(methodName, params, "BEGIN", Log.PROCEDURE);
        }

        LangInfo languageInfo = null;
        if (conn != null) {
            OraclePreparedStatement pstmt = null;
            ResultSet rs = null;
            try {
                String sqlStmt = SQL_FND_LANGUAGES_VL;
                if (langCode != null) {
                    sqlStmt = SQL_FND_LANGUAGES_VL_LangCode;
                    pstmt = (OraclePreparedStatement) 
                        conn.prepareStatement(sqlStmt);
                    pstmt.setString(1, langCode);
                } else if (nlsLanguage != null) {
                    sqlStmt = SQL_FND_LANGUAGES_VL_NLSLang;
                    pstmt = (OraclePreparedStatement) 
                        conn.prepareStatement(sqlStmt);
                    pstmt.setString(1, nlsLanguage);
                }
                pstmt.defineColumnType(1, java.sql.Types.VARCHAR, 4);
                pstmt.defineColumnType(2, java.sql.Types.VARCHAR, 30);
                pstmt.defineColumnType(3, java.sql.Types.VARCHAR, 30);
                pstmt.defineColumnType(4, java.sql.Types.VARCHAR, 30);
                pstmt.defineColumnType(5, java.sql.Types.VARCHAR, 255);
                pstmt.defineColumnType(6, java.sql.Types.VARCHAR, 1);

                rs = pstmt.executeQuery();
                if (rs.next()) {
                    languageInfo = new LangInfo(rs.getString(1), rs.getString(2),
                                                rs.getString(3), rs.getString(4),
                                                rs.getString(5), rs.getString(6)
                                                );
                }
            } catch (SQLException sqle) {
                languageInfo = null;
                ErrorStack es = getErrorStack();
                es.addMessage("FND", "SQL_PLSQL_ERROR");
                es.addToken("ERRNO", sqle.getErrorCode());
                es.addToken("REASON", sqle.toString());
                es.addToken("ROUTINE", "AppsContext.selectLangInfo");
                es.addStackTrace(sqle);
            } finally {
                close(pstmt, rs);
            }
        }
        if (isLoggingEnabled(Log.PROCEDURE)) {
            logWrite(methodName, "END", Log.PROCEDURE);
        }

        return languageInfo;
    }

    
    /**
     * Queries by application ID when given, otherwise by short name, and builds an AppInfo from
     * the first row. Unlike selectLangInfo, a SQL error is only logged at EXCEPTION level, not put
     * on the error stack, and null is returned.
     */
    private AppInfo selectAppInfo(String appShtName, Integer appId,
                                  Connection conn) {
        if ((conn == null) || ((appShtName == null) && (appId == null))) {
            return null;
        }

        final String methodName = "selectAppInfo";

        if (isLoggingEnabled(Log.PROCEDURE)) {
            Object[] params = {appShtName, appId, conn};
            logWrite(methodName, params, "BEGIN", Log.PROCEDURE);
        }

        AppInfo applInfo = null;
        if (conn != null) {
            OraclePreparedStatement pstmt = null;
            ResultSet rs = null;
            try {
                String sqlStmt = SQL_FND_APPLICATION_VL;
                if (appId != null) {
                    sqlStmt = SQL_FND_APPLICATION_VL_AppId;
                    pstmt = (OraclePreparedStatement) 
                        conn.prepareStatement(sqlStmt);
                    pstmt.setInt(1, appId.intValue());
                } else {
                    sqlStmt = SQL_FND_APPLICATION_VL_AppShortName;
                    pstmt = (OraclePreparedStatement) 
                        conn.prepareStatement(sqlStmt);
                    pstmt.setString(1, appShtName);
                }
                pstmt.defineColumnType(1, java.sql.Types.NUMERIC);
                pstmt.defineColumnType(2, java.sql.Types.VARCHAR, 50);
                pstmt.defineColumnType(3, java.sql.Types.VARCHAR, 240);
                pstmt.defineColumnType(4, java.sql.Types.VARCHAR, 20);

                rs = pstmt.executeQuery();

                if (rs.next()) {
                    applInfo = new AppInfo(rs.getInt(1), rs.getString(2),
                                           rs.getString(3), rs.getString(4));
                }
            } catch (SQLException sqle) {
                applInfo = null;
                if (isLoggingEnabled(Log.EXCEPTION)) {
                    logWrite(methodName, sqle.toString(), Log.EXCEPTION);
                }
            } finally {
                close(pstmt, rs);
            }
        }

        if (isLoggingEnabled(Log.PROCEDURE)) {
            logWrite(methodName, "END", Log.PROCEDURE);
        }

        return applInfo;
    }

    public String getURL(String urlContext, String urlParam) {
        return getURLUtils().getURL(urlContext, urlParam);
    }

    public String getURL(String urlContext, String urlParam, boolean encoded,
                         String encoding) {
        return getURLUtils().getURL(urlContext, urlParam, encoded, encoding);
    }

    /**
     * Starts from Context's clone, then gives the copy its own cache tables, so entries added
     * later on either side stay separate, though the AppInfo and LangInfo values inside are
     * shared. The file manager and URL helper are cloned through AOLCloneableUtils with the new
     * context, and the static security group cache stays shared.
     */
    public Object clone() {
        final String methodName = "AppsContext";
        if (isLoggingEnabled(Log.PROCEDURE)) {
            logWrite(methodName, "BEGIN", Log.PROCEDURE);
        }
        
        AppsContext clone = (AppsContext)super.clone();
        clone.mAppIdInfoList = (Hashtable)mAppIdInfoList.clone();
        clone.mAppShtNameInfoList = (Hashtable)mAppShtNameInfoList.clone();
        clone.mLangCodeInfoList = (Hashtable)mLangCodeInfoList.clone();
        clone.mNLSLangInfoList = (Hashtable)mNLSLangInfoList.clone();
        clone.m_genericFileManager =
            (GenericFileManager)
                AOLCloneableUtils.clone(clone, m_genericFileManager);
        clone.m_urlUtils = (URLUtils)AOLCloneableUtils.clone(clone, m_urlUtils);
        // The clone's new log takes its level from the clone's settings.
        clone.initLog();
        
        if (isLoggingEnabled(Log.PROCEDURE)) {
            logWrite(methodName, "END", Log.PROCEDURE);
        }
        
        return clone;
    }
    
    // **************************************************************************
    // ******** Set the Org ID
    // **************************************************************************

    public void setOrgID()
    {
        // Copies the ORG_ID profile into the environment store; when the profile is null or
        // reading it throws, the stored ORG_ID is left unchanged.
        try{
            // If org_id does not exist for that user, exit
            // the ProfileStore is responsible for set this up

            String orgId = mProfsStore.getProfile(Const.ORG_ID);

            if (orgId == null)
                return;

            mEnvStore.setEnv(Const.ORG_ID, orgId);

        }catch(Exception e){

        }
    }
    
    // **************************************************************************
    // ******** Get the Database ID
    // **************************************************************************
    private void setDBID() {
        // Caches the database ID under DB_ID: it is queried only when the store has none and
        // stored only when the query returns a value, so a failed query is tried again on a later
        // call.
        if (mEnvStore == null) {
            return;
        }
        String dbid = mEnvStore.getEnv(Const.DB_ID);

        if (dbid == null) {
            Connection conn = getLocalJDBCConnection(this);
            if (conn != null) {
                dbid = queryDBID(conn);
                releaseLocalJDBCConnection(conn);
            }

            if (dbid != null) {
                mEnvStore.setEnv(Const.DB_ID, dbid);
            }
        }
    }

        
    /**
     * Builds the extended profile store through the reflected constructor when it was found,
     * passing this context; any failure is logged and, like a missing constructor, leads to a
     * NativeProfileStore.
     */
    protected NativeProfileStore instantiateProfileStore()
    {
        NativeProfileStore ps = null;
        try
            {
                if (isLoggingEnabled(Log.STATEMENT)) {
                    logWrite("instantiateProfileStore()",
                             "s_constructorExtendedProfileStore="+s_constructorExtendedProfileStore,
                             Log.STATEMENT);
                }
                if (s_constructorExtendedProfileStore != null) {
                    // Found the class and constructor, so try to create a
                    // new profile store instance
                    ps = (NativeProfileStore)
                        s_constructorExtendedProfileStore.newInstance(new Object[] {this});
                }
            }
        catch (Exception e)
            {
                if (isLoggingEnabled(Log.EXCEPTION)) {
                    logWrite("instantiateProfileStore()",
                             e.toString(), Log.EXCEPTION);
                }
            }

        if (ps == null)
            ps = new NativeProfileStore(this);
        return ps;
    }


    /**
     * Returns the first row's value, or null when there is no row or a SQL error occurs; errors
     * are swallowed.
     */
    private String queryDBID(Connection conn)
    {
        String id = null;
        String selectDBID =
          "select fnd_web_config.database_id from dual";
        OraclePreparedStatement pstmt = null;
        ResultSet rs = null;
        try
            {
                pstmt = (OraclePreparedStatement) 
                  conn.prepareStatement(selectDBID);
                pstmt.defineColumnType(1, java.sql.Types.VARCHAR, 255);
                rs = pstmt.executeQuery();
                if (rs.next())
                    {
                        id = rs.getString(1);
                    }
            }
        catch (SQLException sqle) {}
        finally
            {
                close(pstmt, rs);
            }
        return id;
    }

    /**
     * Retrieves this context's associated {@link AppsLog} instance
     * if the {@link Log} instance returned by {@link #getLog()} is so
     * typed.  Otherwise returns <code>null</code>.
     *
     * @return this context's associated {@link AppsLog} instance
     */
    public AppsLog getAppsLog() {
        Log log = getLog();
        return (log instanceof AppsLog) ? ((AppsLog)log) : null;
    }

    /**
     * Returns a String representation of this AppsContext.
     *
     * @return a String representation of this AppsContext
     */
    public String toString() {
        // Wraps Context's text as [AppsContext@hash extends ... {isDedicated=...}]; the finally
        // adds the closing brace even if appending the flag failed.
        String superString = super.toString();
        StringBuffer ret =
            new StringBuffer(73 + superString.length());
        ret.append("[");
        ret.append(AppsContext.class.getName());
        ret.append("@");
        ret.append(Integer.toHexString(this.hashCode()));
        ret.append(" extends ");
        ret.append(superString);
        try {
            ret.append(" {");
            ret.append("isDedicated=").append(mIsDedicated);
        } catch (Exception ignore) {
        } finally {
            ret.append("}");
        }
        ret.append("]");
        return ret.toString();
    }
}
