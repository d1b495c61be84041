/*
 * Opens Oracle JDBC connections for one application context and keeps shared static state about
 * the driver and the running environment. The static initializers register the Oracle driver once,
 * record whether the code runs inside the database, and look up the driver's ping method by
 * reflection. The constructor reads the environment store, log and error stack from the context,
 * then builds a connect string and statement cache settings. dbConnect uses those settings to open
 * a connection, tune its statement cache and record the session id and logon time. Failures go to
 * the error stack or the log rather than being thrown.
 */
package oracle.apps.fnd.security;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Hashtable;
import java.util.Properties;

import oracle.apps.fnd.common.AppsLog;
import oracle.apps.fnd.common.ConnectionContainer;
import oracle.apps.fnd.common.Const;
import oracle.apps.fnd.common.Context;
import oracle.apps.fnd.common.EnvironmentStore;
import oracle.apps.fnd.common.ErrorStack;
import oracle.apps.fnd.common.Log;
import oracle.apps.fnd.common.PoolException;
import oracle.apps.fnd.common.VersionInfo;
import oracle.apps.fnd.common.pool.PoolManager;
import oracle.jdbc.driver.OracleConnection;
import oracle.jdbc.driver.OracleDriver;
import oracle.jdbc.driver.OraclePreparedStatement;

/**
 * Description: Manages JDBC DB connections using the PoolManager interface.
 *
 */

public class ConnectionManager extends PoolManager
{

  public static final String RCS_ID =
  "$Header: ConnectionManager.java 115.9 2004/10/25 22:46:28 devuser noship $";

  public static final String RCS_ID_RECORDED =
  VersionInfo.recordVersion(RCS_ID, ConnectionManager.class);

  /**
   * Order matters: getDatabaseId takes the first of these keys that has a value in the environment
   * store.
   */
  private static final String[] s_DBIdNames = new String[] {
    Const.DB_ID,
    Const.APPS_JDBC_URL,
    Const.JDBC_URL
  };

  public static final boolean s_insideDB;
  static
  {
    String serverVer = System.getProperty("oracle.server.version");
    // True only when the oracle.server.version system property is present and non-empty.
    s_insideDB = (serverVer != null && !serverVer.equals(""));
  }

  private static boolean s_driverRegisteredFlag;

  /**
   * Runs once during class initialization; a non-null value is the throwable from driver
   * registration, which every constructor later reports.
   */
  private static Throwable s_loadFailure = loadDriver();

  private static Hashtable s_pools = new Hashtable(4);

  private               String           mDatabaseId;
  private               int              mStmtCacheSize       = 200;
  private               String           mStmtCacheFreeMem    = "true";
  private               EnvironmentStore mEnvStore;
  private               Log              mLog;
  private               ErrorStack       mErrorStack;
  private               ConnectString    mConnStr;
  private               String           mSID;
  private               Timestamp        mLogonTime;

  private static Method s_methodPingDatabase;
  private static final Object[] s_methodPingDatabaseParam = new Object[] {
    new Integer (0)
  };

  // session id and logon time query
  private static final String  SQL_SESSION  =
    "select userenv('SESSIONID'), sysdate from dual";

  private static  int   DATABASE_OK;

  /**
   * If the reflective lookup fails, s_methodPingDatabase stays null and pingDatabase reports every
   * connection as alive. If only the field lookup fails, DATABASE_OK keeps its default of 0.
   */
  static
  {
    try
    {
      s_methodPingDatabase =
        oracle.jdbc.OracleConnection.class.getDeclaredMethod
            ("pingDatabase", new Class[] { Integer.TYPE } );

      DATABASE_OK = oracle.jdbc.OracleConnection.class.getField
            ("DATABASE_OK").getInt(null);
    }
    catch (Exception e)
    {
      // Do nothing, if ping isn't available
    }
  }

  /*
   * This one Constructor makes use of the setEnvironmentStore method,
   * the setLog, and the setErrorStack methods.
   *
   * A driver load failure is reported on the ErrorStack.
   *
   */
  public ConnectionManager(Context ctx)
  {
    // The environment store must be set first, because setConnectString builds the ConnectString
    // from it.
    setEnvironmentStore(ctx.getEnvStore());
    setLog(ctx.getLog());
    setErrorStack(ctx.getErrorStack());
    setConnectString();

    final EnvironmentStore env = getEnvironmentStore();

    // try for use of stmt cache parm
    try
    {
      // A missing setting also lands in the catch, since Integer.parseInt(null) throws
      // NumberFormatException, so the size stays 200.
      mStmtCacheSize = Integer.parseInt(env.getEnv(Const.FND_JDBC_STMT_CACHE_SIZE));
    }
    catch (NumberFormatException e)
    {
      // defaults for this
      if (isLoggingEnabled(Log.EXCEPTION))
      {
        log("ConnectionManager(Context):FND_JDBC_STMT_CACHE_SIZE", e);
      }
    }

    // try for use of cache memory parm; anything but "false" means "true"
    mStmtCacheFreeMem = env.getEnv(Const.FND_JDBC_STMT_CACHE_FREE_MEM);
    // For example, a null or "yes" setting becomes "true", while "FALSE" passes through unchanged
    // as "FALSE".
    if (!"false".equalsIgnoreCase(mStmtCacheFreeMem))
    {
      mStmtCacheFreeMem = "true";
    }

    // Called after the cache settings are read, so an override can use them; the base version does
    // nothing.
    initDBCache();

    // Every instance reports the same static failure, so each new manager adds the message to its
    // own error stack.
    if (s_loadFailure != null)
    {
      if (isLoggingEnabled(Log.EXCEPTION))
      {
        log("ConnectionManager(Context)", s_loadFailure);
      }
      ErrorStack errStack = getErrorStack();
      errStack.addMessage("FND", "AOLJ_JAVA_EXCEPTION");
      errStack.addToken("MESSAGE", s_loadFailure.getMessage());
      errStack.addStackTrace(s_loadFailure);
    }

  } // end of ctor

  protected Class getPoolClass()
  {
    return GenericConnPool.class;
  }

  private static Throwable loadDriver()
  {
    synchronized (ConnectionManager.class)
    {
      // Registration is tried at most once; after a failure the stored throwable is returned again
      // without retrying.
      if (s_driverRegisteredFlag || (s_loadFailure != null))
      {
        return s_loadFailure;
      }
      else
      {
        try
        {
          // Register the Oracle JDBC driver
          DriverManager.registerDriver(new OracleDriver());
          s_driverRegisteredFlag = true;
        }
        catch (Throwable t)
        {
          return t;
        }
      }
    }
    return null;
  }

  public static boolean pingDatabase(Connection conn)
  {
    return pingDatabase(conn, s_methodPingDatabaseParam);
  }

  public static boolean pingDatabase(Connection conn, int timeoutInMilliseconds)
  {
    // A null connection counts as alive. A timeout of 0 takes the shared default parameter array,
    // which also holds 0.
    if (conn == null) return true;
    if (timeoutInMilliseconds == 0)
    {
      return pingDatabase(conn);
    }
    else
    {
      // For example, 500 gives a fresh array holding Integer 500, passed to the driver's
      // pingDatabase(int) through reflection.
      return pingDatabase(conn,
                   new Object[] { new Integer (timeoutInMilliseconds) });
    }
  }

  private static boolean pingDatabase(Connection conn, Object[] params)
  {
    if (params != null && conn != null && s_methodPingDatabase != null)
    {
      try
      {
        int status = ((Integer) s_methodPingDatabase.
          invoke(conn, params)).intValue();
        // Only a successful call whose status differs from DATABASE_OK gives false.
        if (status != DATABASE_OK) {
          return false;
        }
      }
      catch (Exception ex)
      {
        // a failing ping call counts as alive
      }
    }
    return true;
  }

  /*
   * getDatabaseId
   */
  public final String getDatabaseId()
  {
    // The id is cached once found. A null result is not cached, so the lookup runs again on the
    // next call.
    if (mDatabaseId == null && mEnvStore != null)
    {
      String sig = "getDatabaseId()";
      for(int i=0;
          i < s_DBIdNames.length && mDatabaseId == null; i++)
      {
        // find first occurrence
        mDatabaseId = mEnvStore.getEnv(s_DBIdNames[i]);
        if (isLoggingEnabled(Log.STATEMENT))
        {
          log(sig,
            s_DBIdNames[i] + " = " + mDatabaseId,
            Log.STATEMENT);
        }
      }
      if (mDatabaseId != null)
      {
        // The found value is written back under DB_ID. For example, if only APPS_JDBC_URL is set,
        // its URL becomes the DB_ID entry, and later lookups stop at the first key.
        mEnvStore.setEnv(Const.DB_ID, mDatabaseId); // always track
      }
      else
      {
        // only reported when running outside the database
        if (!insideOracleDB() && isLoggingEnabled(Log.UNEXPECTED))
        {
          log(sig,"There is no DB_ID available!!", Log.UNEXPECTED);
        }
      }
    }
    return mDatabaseId;
  }

  //
  // These are set by dbConnect
  //
  public String getSID()
  {
    return mSID;
  }

  public Timestamp getLogonTime()
  {
    return mLogonTime;
  }

  //
  // ConnectString
  //
  public ConnectString getConnectString()
  {
    return mConnStr;
  }

  protected final ConnectString setConnectString()
  {
    return setConnectString(makeConnectString());
  }

  protected final ConnectString setConnectString(ConnectString conn)
  {
    return mConnStr = conn;
  }

  protected final ConnectString makeConnectString()
  {
    return makeConnectString(getEnvironmentStore());
  }

  protected ConnectString makeConnectString(EnvironmentStore env)
  {
    return new ConnectString(env);
  }

  //
  // EnvironmentStore
  //
  public EnvironmentStore getEnvironmentStore()
  {
    return mEnvStore;
  }

  protected EnvironmentStore setEnvironmentStore(EnvironmentStore env)
  {
    return mEnvStore = env;
  }

  //
  // Log
  //
  public Log getLog()
  {
    // Any other log, null included, is replaced by a new AppsLog that is stored, so as defined
    // here this always returns an AppsLog.
    if (mLog instanceof AppsLog)
    {
      return mLog;
    }
    else
    {
      // fall back to a new AppsLog
      return mLog = new AppsLog();
    }
  }

  protected Log setLog(Log log)
  {
    return mLog = log;
  }

  //
  // ErrorStack
  //
  public ErrorStack getErrorStack()
  {
    return mErrorStack;
  }

  protected ErrorStack setErrorStack(ErrorStack es)
  {
    return mErrorStack = es;
  }

  //
  // tells whether we run inside the Oracle database
  //
  public static final boolean insideOracleDB()
  {
    return s_insideDB;
  }

  public ConnectionContainer borrowConnection(Hashtable constraint)
    throws PoolException
  {
    // The result is cast to ConnectionContainer, so the pool must hand out objects of that type.
    return (ConnectionContainer) getPool().borrowObject(constraint);
  }

  public void returnConnection(Hashtable constraint)
  {
    getPool().returnObject(constraint);
  }

  Connection dbConnect(String userName)
  {
    return this.dbConnect(new UserPwd(userName));
  }

  Connection dbConnect(UserPwd up)
  {
    return this.dbConnect(up.getUsername(), up.getPassword());
  }

  Connection dbConnect(String userName, String password)
  {

    String sig = "dbConnect(String,String)";
    if (isLoggingEnabled(Log.PROCEDURE))
    {
      log(sig, "BEGIN", Log.PROCEDURE);
    }

    Properties logonProps = createSecureConnectionProperties();
    // Credentials are added after the encryption settings, so they replace any entries with the
    // same names.
    logonProps.put("user", userName);
    logonProps.put("password", password);
    logonProps.put("dataSizeUnits", "ServerBytes");
    logonProps.put("oracle.jdbc.internal.permitBindDateDefineTimestampMismatch",
      "true");
    if (Const.S_CLIENT_PROCESSID != null)
      logonProps.put("v$session.process", Const.S_CLIENT_PROCESSID);
    logonProps.put("oracle.jdbc.FreeMemoryOnEnterImplicitCache",
      mStmtCacheFreeMem);
    Connection conn = null;
    String url = getConnectString().toString();
    try
    {
      // On failure conn stays null, and callers get null with the cause on the error stack instead
      // of an exception.
      conn = DriverManager.getConnection(url, logonProps);
    }
    catch (Exception e)
    {
      if (isLoggingEnabled(Log.UNEXPECTED))
      {
        log(sig, e);
        log(sig, "jdbcURL: " + url +
                        "; user: " + userName,
                        Log.UNEXPECTED);
      }

      ErrorStack errStack = getErrorStack();
      errStack.addMessage("FND", "SYSTEM-ERROR");
      errStack.addToken("MESSAGE", e.getMessage());
      errStack.addStackTrace(e);
    }

    if (conn != null)
    {
      OracleConnection oraConn = (OracleConnection) conn;

      if (mStmtCacheSize > 0)
      {
        try
        {
          oraConn.setStatementCacheSize(mStmtCacheSize);
          oraConn.setImplicitCachingEnabled(true);
        }
        catch (Exception e)
        {
          if (isLoggingEnabled(Log.EXCEPTION))
          {
            log(sig, e);
          }
          // Setting the size to 0 makes later dbConnect calls on this manager skip statement
          // caching.
          mStmtCacheSize = 0;
        }
      }

      // record the session id and logon time on the connection
      OraclePreparedStatement sesnStmt = null;
      ResultSet rs = null;
      try
      {
        sesnStmt = (OraclePreparedStatement)
          oraConn.prepareStatement(SQL_SESSION);
        // Column types are defined before execution so the driver fetches the session id as an
        // integer and sysdate as a timestamp.
        sesnStmt.defineColumnType(1, Types.INTEGER);
        sesnStmt.defineColumnType(2, Types.TIMESTAMP);
        rs = sesnStmt.executeQuery();
        if (rs.next())
        {
          // These fields belong to the manager, so each call overwrites them and they hold the
          // values of the most recently opened connection.
          mSID = String.valueOf(rs.getInt(1));
          mLogonTime = rs.getTimestamp(2);
          // The same values are attached to the connection as client data, so they stay with that
          // connection after later dbConnect calls change the fields.
          oraConn.setClientData("SID", mSID);
          oraConn.setClientData("LOGON_TIME", mLogonTime);
        }

      }
      catch (SQLException exc)
      {
        if (isLoggingEnabled(Log.EXCEPTION))
        {
          log(sig, exc);
        }
      }
      finally { close(sesnStmt, rs); }
    }

    if (isLoggingEnabled(Log.PROCEDURE))
    {
      log(sig, "END", Log.PROCEDURE);
    }

    return conn;

  } // end dbConnect(String, String)

  Properties createSecureConnectionProperties()
  {
    // For encryption and crypto checksum
    Properties p = new Properties();
    String encryptionClient =
      mEnvStore.getEnv(Const.ENCRYPTION_CLIENT);
    String encryptionTypesClient =
      mEnvStore.getEnv(Const.ENCRYPTION_TYPES_CLIENT);
    String cryptoChecksumClient =
      mEnvStore.getEnv(Const.CRYPTO_CHECKSUM_CLIENT);
    String cryptoChecksumTypesClient =
      mEnvStore.getEnv(Const.CRYPTO_CHECKSUM_TYPES_CLIENT);

    // Only settings present in the environment are copied, so absent keys leave the driver's own
    // defaults in effect.
    if (encryptionClient != null)
    {
      p.put("oracle.net.encryption_client", encryptionClient);
    }
    if (encryptionTypesClient != null)
    {
      p.put("oracle.net.encryption_types_client", encryptionTypesClient);
    }
    if (cryptoChecksumClient != null)
    {
      p.put("oracle.net.crypto_checksum_client", cryptoChecksumClient);
    }
    if (cryptoChecksumTypesClient != null)
    {
      p.put("oracle.net.crypto_checksum_types_client", cryptoChecksumTypesClient);
    }
    return p;
  } // end createSecureConnectionProperties

  //
  // close the connection if there is one
  //
  void closeConnection(Connection conn)
  {
    try
    {
      // A null connection is ignored and a failure while closing is discarded, so this never
      // throws SQLException.
      if (conn == null) return;
      conn.close();
    }
    catch (SQLException e)
    {
      // swallow
    }
  }

  /*****************************************************
   ** JDBC UTILITIES **
   ****************************************************/

  public static void close(Statement stmt)
  {
    if (stmt != null)
    {
      try
      {
        stmt.close();
      }
      catch (SQLException e)
      {
        // swallow
      }
    }
  }

  public static void close(Statement stmt, ResultSet rs)
  {
    if (stmt != null)
    {
      try
      {
        // The result set is closed before its statement, and only when a statement is given.
        if (rs != null) rs.close();
        stmt.close();
      }
      catch (SQLException e)
      {
        // swallow
      }
    }
  }

  public static void close(ResultSet rs)
  {
    if (rs != null)
    {
      try
      {
        rs.close();
      }
      catch (SQLException e)
      {
        // swallow
      }
    }
  }

  protected void initDBCache()
  {
    // hook for subclasses
  }

  public EnvironmentStore getEnvStore()
  {
    return getEnvironmentStore();
  }

  protected void log(String sig, String msg, int level)
  {
    if (sig == null) return;
    // The message is written as "sig: msg"; a null sig writes nothing.
    getLog().write(this,
        (new StringBuffer(sig)).append(": "
      ).append(msg).toString(), level);
  }


  protected void log(String sig, Throwable t)
  {
    // The cast relies on getLog always returning an AppsLog. The prefix comes from the runtime
    // class, so a subclass logs under its own name.
    if (sig == null) return;
    ((AppsLog)getLog()).write(
        (new StringBuffer(getClass().getName())).append("."
      ).append(sig).toString(), t);
  }


  protected boolean isLoggingEnabled(int level)
  {
    Log log = getLog();

    // Callers check this before building log text, to avoid string work when the level is
    // disabled.
    return log instanceof AppsLog &&
      ((AppsLog)log).isEnabled(level);
  }

  public String toString()
  {
    StringBuffer buff = new StringBuffer();
    buff.append("["
      ).append(ConnectionManager.class.getName()
      ).append("@"
      ).append(Integer.toHexString(hashCode()));

    // Any exception while appending, for example from getPool, is dropped; the text built so far
    // is kept and closed with " ]".
    try
    {
      buff.append(" {"
        ).append(s_insideDB
        ).append(","
        ).append(getPool() != null
        ).append(","
        ).append(s_loadFailure
        ).append(","
        ).append(mConnStr
        ).append(","
        ).append(mEnvStore
        ).append(","
        ).append(mErrorStack
        ).append(","
        ).append(mLog
        ).append("} ");
    }
    catch (Exception e)
    {}

    buff.append(" ]");
    return buff.toString();
  }


} // end of class ConnectionManager
