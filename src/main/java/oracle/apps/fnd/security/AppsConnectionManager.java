package oracle.apps.fnd.security;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Hashtable;

import oracle.apps.fnd.common.ConnectionContainer;
import oracle.apps.fnd.common.Const;
import oracle.apps.fnd.common.Context;
import oracle.apps.fnd.common.EnvironmentStore;
import oracle.apps.fnd.common.ErrorStack;
import oracle.apps.fnd.common.Log;
import oracle.apps.fnd.common.NativeProfileStore;
import oracle.apps.fnd.common.PoolException;
import oracle.apps.fnd.common.VersionInfo;
import oracle.apps.fnd.common.pool.ConnectionAttributes;
import oracle.apps.fnd.common.pool.SelectionAttributes;
import oracle.jdbc.driver.OracleCallableStatement;
import oracle.jdbc.driver.OracleDriver;
import oracle.jdbc.driver.OraclePreparedStatement;

/**
  <code>AppsConnectionManager</code> borrows pooled connections, runs the
  Apps initialization on them and creates the guest and gateway
  connections used by Oracle Applications.

  @see      oracle.apps.fnd.security.ConnectionManager
*/
public class AppsConnectionManager extends ConnectionManager
{
   /**
     Version header of this file.
   */
   public static final String RCS_ID =
   "$Header: AppsConnectionManager.java 115.8 2004/05/12 22:46:01 devuser noship $";

   /**
    * Evaluated when the class is initialized, recording RCS_ID for this class.
    */
   public static final String RCS_ID_RECORDED = 
   VersionInfo.recordVersion(RCS_ID, AppsConnectionManager.class);

   /**
     Applications Datamodel Gateway username/password pair
    */
   private UserPwd          mGwyuid;

   /**
     Apps Guest User username/password pair
    */
   private UserPwd          mGuestUsrPwd;

   /**
     Cache of node IDs keyed by application server ID.
    */
   private static          Hashtable s_serverTable =
                                     new Hashtable();

   /**
     Constructor
    */
   public AppsConnectionManager(Context pContext)
   {
      super(pContext);
      EnvironmentStore store = getEnvironmentStore();

      //retrieve the Gwyuid
      String gwyuid = store.getEnv(Const.GWYUID);
      // A missing GWYUID or GUEST_USER_PWD leaves the field null; getGuestUserPwd then reads the
      // guest user from the database.
      if (gwyuid != null)
      {
         mGwyuid = new UserPwd(gwyuid);
      }

      //retrieve and store the Guest user password
      String sGuest = store.getEnv(Const.GUEST_USER_PWD);
      if (sGuest != null)
      {
         mGuestUsrPwd = new UserPwd(sGuest);
      }
   }

   /**
     Uses the resource pool to borrow a connection matching the given
     owner, session identifier and protection status.

     @param  pOwner Owner responsible for the connection
     @param  pSessionId session identifier to which the connection must
             belong.
     @param  pIsProtected flag indicating whether or not the connection must
             have a protected status.
     @exception  PoolException if a connection cannot be returned
             for any reason.
     @see    #returnConnection(Connection,String)
  */
   public ConnectionContainer borrowConnection(Object pOwner,
                                               String pSessionId,
                                               boolean pIsProtected)
      throws PoolException
   {
      // Owner and protection status travel in the selection attributes. String.valueOf turns a
      // null owner into "null".
      SelectionAttributes selectionAttr = new SelectionAttributes(this);

      //set session Id
      selectionAttr.setSessionId(pSessionId);

      //set isProtected
      selectionAttr.set(Const.IS_PROTECTED, Boolean.valueOf(pIsProtected));

      //set owner
      selectionAttr.set(Const.OWNER, String.valueOf(pOwner));

      return borrowConnection(selectionAttr);
   }

   /**
     Uses the resource pool to borrow a connection matching the given
     selection attributes.  The session globals are initialized for a
     positive session identifier, and the Apps initialization is run when
     the pooled connection object still needs it.

     @param  pConnInfo Hash Table containing values for connection
     @return the borrowed connection object, or <code>null</code> if the
             Apps initialization could not be run.
     @exception  PoolException if a connection cannot be returned
             for any reason.
     @see    #returnConnection(Connection,String)
  */
   public ConnectionContainer borrowConnection(Hashtable pConnInfo)
      throws PoolException
   {
      final String METHOD_NAME = "borrowConnection(Hashtable)";
      if (isLoggingEnabled(Log.PROCEDURE))
      {
         log(METHOD_NAME, "BEGIN", Log.PROCEDURE);
      }

      // A null from borrowObject skips all initialization and is returned as is.
      DBConnectionObj connObj = (DBConnectionObj) getPool().borrowObject(pConnInfo);
      if (connObj != null)
      {
         Connection connection = connObj.getConnection();

         String strSessionId = (String) pConnInfo.get(Const.SESSION_ID);
         if(strSessionId != null)
         {
            int sessionId = -1;
            try
            {
               // A non-numeric session id is swallowed by the catch below, and the borrow
               // continues without session initialization.
               sessionId = Integer.parseInt(strSessionId);
               if (isLoggingEnabled(Log.STATEMENT))
               {
                  log(METHOD_NAME,
                      new StringBuffer("SESSION_ID=").append
                      (strSessionId).append("; sessiondId=").append
                      (sessionId).toString(),
                      Log.STATEMENT);
               }

               // Only a positive id other than Integer.MAX_VALUE initializes the session globals.
               // 0, negative values and Integer.MAX_VALUE skip it, so "-1" or "2147483647" leave
               // the connection as the pool handed it out.
               if(sessionId > 0 && sessionId != Integer.MAX_VALUE)
               {
                  appsInitialize(sessionId, connection);
               }
            }
            catch (NumberFormatException e)
            {
               //ignore silently
            }

         }

         // needAppInit belongs to the pooled object. After one successful APPS_INITIALIZE it is
         // cleared, so later borrows of the same object skip this block.
         if (connObj.needAppInit())
         {
            EnvironmentStore env = getEnvironmentStore();
            String strUserId = env.getEnv(Const.USER_ID);
            String strRespId = env.getEnv(Const.RESP_ID);
            String strRespApplId = env.getEnv(Const.RESP_APPL_ID);

            if (isLoggingEnabled(Log.STATEMENT))
            {
               log(METHOD_NAME,
                   new StringBuffer("USER_ID=").append
                   (strUserId).append("; RESP_ID=").append
                   (strRespId).append(
                   "; RESP_APPL_ID=").append
                   (strRespApplId).append(
                   "; ConnObj=").append
                   (connObj).toString(),
                   Log.STATEMENT);
            }

            // If any of the three ids is missing, the connection is returned uninitialized and the
            // flag stays set, so a later borrow tries again.
            if (strUserId != null && strRespId != null && strRespApplId != null)
            {

               int userId = -1;
               int respId = -1;
               int respApplId = -1;
               int securityGroupId = -1;

               //Now call Apps_Initialize with userId, respId and respApplId
               try
               {
                  // Any non-numeric id ends the borrow in the catch below with a null return.
                  userId = Integer.parseInt(strUserId);
                  respId = Integer.parseInt(strRespId);
                  respApplId = Integer.parseInt(strRespApplId);
                  String strSecurityGroupId = env.getEnv(Const.SECURITY_GROUP_ID);
                  // The security group is optional. It stays -1 when absent, and appsInitialize
                  // binds -1 as NULL.
                  if (strSecurityGroupId != null) securityGroupId = Integer.parseInt(strSecurityGroupId);
               }
               catch (NumberFormatException e)
               {
                  ErrorStack stack = getErrorStack();
                  stack.addMessage("FND", "SYSTEM-INVALID ARGS");
                  stack.addToken("ROUTINE", "AppsConnectionManager.borrowConnection(Hashtable)");
                  stack.addStackTrace(e);
                  if (isLoggingEnabled(Log.UNEXPECTED))
                  {
                     log(METHOD_NAME, e);
                     log(METHOD_NAME, String.valueOf(getEnvironmentStore()), Log.UNEXPECTED);
                  }
                  //Invalid integer values in the environment store; the
                  //error is reported on the error stack and the connection
                  //goes back to the pool.
                  returnConnection(connection,
                                   (String)pConnInfo.get(Const.SESSION_ID));
                  return null;
               }

               if (appsInitialize(userId, respId, respApplId,
                                  securityGroupId,
                                  connection))
               {
                  connObj.setNeedAppInit(false); //successful appsInitialize
               }
               else
               {
                  //Failure in appsInitialize, give the connection back
                  //and return null.
                  returnConnection(connection,
                                   (String)pConnInfo.get(Const.SESSION_ID));
                  // The connection was just handed back to the pool under the same session id, so
                  // it must not also reach the caller.
                  connObj = null;
               }
            }
         }
      }

      if (isLoggingEnabled(Log.PROCEDURE))
      {
         log(METHOD_NAME, "END", Log.PROCEDURE);
      }

      // This may be null when there is no pooled object, an id fails to parse, or APPS_INITIALIZE
      // fails.
      return connObj;
   }

   /**
     Gives this connection back to the pool.

     @param  pConnection the Connection to return.
     @param  pSessionId session identifier to which the connection
             belongs.  If pSessionId is null, the string form of this
             manager is used instead.
     @see   #borrowConnection(Object,String,boolean)
   */
   public void returnConnection(Connection pConnection,
                                String pSessionId)
   {
      String sessionId = pSessionId;
      if (sessionId == null)
      {
         // With no session id, this manager's toString() is used. Changing toString therefore
         // changes the session id these returns carry.
         sessionId = toString();
      }

      // A null connection is ignored.
      if (pConnection != null)
      {
         ConnectionAttributes connAttr = new ConnectionAttributes(this,
                                                                  pConnection);

         connAttr.setSessionId(sessionId);

         returnConnection(connAttr);
      }
   }

   /**
     appsInitialize() - initializes the session globals for a session ID.

     @param  pSessionId  session identifier.
     @param  pConnection database connection to use.
     @return boolean indicating success or failure of this routine where
             true==success.
    */
   public boolean appsInitialize(int pSessionId,
                                 Connection pConnection)
   {
      final String METHOD_NAME = "appsInitialize(int,Connection)";

      if (isLoggingEnabled(Log.PROCEDURE))
        log(METHOD_NAME, "BEGIN", Log.PROCEDURE);

      boolean          sessionInit = true;
      PreparedStatement appsInit   = null;

      try
      {
        String plsql = "begin fnd_session_management.InitializeSSWAGlobals(:1); end;";
        appsInit = pConnection.prepareCall(plsql);
        appsInit.setInt(1, pSessionId);
        appsInit.execute();
      }
      catch (SQLException exception)
      {
        // Failures are reported on the error stack and as a false return; nothing is thrown to the
        // caller.
        sessionInit = false;

        ErrorStack stack = getErrorStack();
        stack.addMessage("FND", "SQL_PLSQL_ERROR");
        stack.addToken("ERRNO", exception.getErrorCode());
        stack.addToken("REASON", exception.toString());
        String routine = new StringBuffer(40).
                             append("AppsConnectionManager.").append
                             (METHOD_NAME).append(":").append
                             (pSessionId).append(",").append
                             (pConnection).toString();
        stack.addToken("ROUTINE", routine);
        stack.addStackTrace(exception);

        if (isLoggingEnabled(Log.UNEXPECTED))
        {
           StringBuffer msgBuffer = new StringBuffer(60);
           msgBuffer.append("appsInitialize(").append(pSessionId).
           append(",").append(pConnection).append(
           ") failed");

           log(METHOD_NAME, msgBuffer.toString(), Log.UNEXPECTED);
        }
      }
      finally
      {
         // This runs on success and on failure alike, so the statement is closed even when execute
         // throws.
         close(appsInit);

        if (isLoggingEnabled(Log.PROCEDURE))
          log(METHOD_NAME, "END", Log.PROCEDURE);
      }

      return sessionInit;
   }

   /**
     appsInitialize()

     @param  pUserId     User identifier to use in application initialization.
     @param  pRespId     Responsibility identifier to use in initialization.
     @param  pRespApplId Application identifier to use in initialization.
     @param  pSecGrpId   Security Group indentifier to use in initialization;
             -1 passes a null value.
     @param  pConnection database connection to use.
     @return boolean indicating success or failure of this routine where
             true==success.
     @see    #appsInitialize(int,Connection)
   */
   public boolean appsInitialize(int pUserId,
                                 int pRespId,
                                 int pRespApplId,
                                 int pSecGrpId,
                                 Connection pConnection)
   {
      final String METHOD_NAME = "appsInitialize(int,int,int,int,Connection)";

      if (isLoggingEnabled(Log.PROCEDURE))
        log(METHOD_NAME, "BEGIN", Log.PROCEDURE);

      boolean          usrInit   = true;
      PreparedStatement appsInit = null;

      try
      {
        String plsql =
            "BEGIN "
          + "  FND_GLOBAL.APPS_INITIALIZE("
          + "    user_id=>:1"
          + "    ,resp_id=>:2"
          + "    ,resp_appl_id=>:3"
          + "    ,security_group_id=>:4"
          + "    ,server_id=>:5"
          + ");"
          + "END;";

        appsInit = pConnection.prepareCall(plsql);
        appsInit.setInt(1,pUserId);
        appsInit.setInt(2,pRespId);
        appsInit.setInt(3,pRespApplId);
        // -1 is the sentinel for no security group and is bound as SQL NULL. Any other value,
        // including other negatives, is passed through unchanged.
        if (pSecGrpId != -1)
        {
           appsInit.setInt(4, pSecGrpId);
        }
        else
        {
           appsInit.setNull(4, Types.INTEGER);
        }
        // getNodeID yields -1 when no server id is set or no fnd_nodes row matches, and that -1 is
        // bound as server_id.
        appsInit.setInt(5, getNodeID(pConnection));
        appsInit.execute();
      }
      catch (SQLException exception)
      {
        // As in the session variant, a failure only shows as false plus an error stack entry.
        usrInit = false;

        ErrorStack stack = getErrorStack();
        stack.addMessage("FND", "SQL_PLSQL_ERROR");
        stack.addToken("ERRNO", exception.getErrorCode());
        stack.addToken("REASON", exception.toString());
        String routine = new StringBuffer(100).
                             append("AppsConnectionManager.").append
                             (METHOD_NAME).append(":").append
                             (pUserId).append
                             (",").append
                             (pRespId).append
                             (",").append
                             (pRespApplId).append
                             (",").append
                             (pSecGrpId).append
                             (",").append
                             (pConnection).toString();
        stack.addToken("ROUTINE", routine);
        stack.addStackTrace(exception);

        if (isLoggingEnabled(Log.UNEXPECTED))
        {
           StringBuffer msgBuffer = new StringBuffer(80);
           msgBuffer.append("appsInitialize(").
                     append(pUserId).
                     append(",").
                     append(pRespId).
                     append(",").
                     append(pRespApplId).
                     append(",").
                     append(pSecGrpId).
                     append(",").
                     append(pConnection).
                     append(") failed");

           log(METHOD_NAME, msgBuffer.toString(), Log.UNEXPECTED);
        }
      }
      finally
      {
         close(appsInit);

        if (isLoggingEnabled(Log.PROCEDURE))
          log(METHOD_NAME, "END", Log.PROCEDURE);
      }

      return usrInit;
   }

   /**
     Getter method for the GuestUserPwd field of a AppsConnectionManager.

     @return <code>UserPwd</code> the username/password information required
             to establish a Guest connection.
   */
   public UserPwd getGuestUserPwd()
   {
      // Without GUEST_USER_PWD in the settings (no DBC file), it is the site profile of that
      // name, read through the gateway connection and kept in the settings for the others.
      Connection gwyuidConn = (mGuestUsrPwd == null) ? getGwyuidConn() : null;
      if (gwyuidConn != null)
      {
         try
         {
            String guestUserPwd = NativeProfileStore.readProfile(Const.GUEST_USER_PWD, null,
                                                                 null, null, gwyuidConn);
            if (guestUserPwd != null)
            {
               mGuestUsrPwd = new UserPwd(guestUserPwd);
               getEnvironmentStore().setEnv(Const.GUEST_USER_PWD, guestUserPwd);
            }
         }
         catch (SQLException e)
         {
            if (isLoggingEnabled(Log.EXCEPTION))
               log("getGuestUserPwd()", e);
         }
      }
      return mGuestUsrPwd;
   }

   /**
     Returns <code>DBConnObjPool</code> class.

     @return <code>Class<code> the class type of a DBConnObjPool instance.
   */
   protected Class getPoolClass()
   {
      // Other methods cast getPool() to DBConnObjPool, so the pool must be of this class or a
      // subclass.
      return DBConnObjPool.class;
   }

   /**
     Makes an <code>AppsConnectString</code> from the
     <code>EnvironmentStore</code> passed to this method.

     @param  pEnvironment environment store to use in creating the
             connection string.
     @return ConnectString the database connection string.
    */
   protected ConnectString makeConnectString(EnvironmentStore pEnvironment)
   {
      return new AppsConnectString(pEnvironment);
   }

   /**
     Makes a guest connection.

     @return Connection the created guest connection when successful;
             <code>null</code> otherwise.
   */
   public Connection makeGuestConnection()
   {
      final String METHOD_NAME = "makeGuestConnection()";
      Connection gConn         = null;

      try
      {
        if (isLoggingEnabled(Log.PROCEDURE))
          log(METHOD_NAME, "BEGIN", Log.PROCEDURE);

        Connection gwyuidConn = getGwyuidConn();

        if (gwyuidConn != null)
        {
           // The guest credentials are checked through the gateway connection. A null result is
           // reported as a bad GUEST_USER_PWD in the DBC file.
           gConn = localAppsConnect(getGuestUserPwd(), gwyuidConn);

           if (gConn == null)
           {
              ErrorStack stack = getErrorStack();
              stack.addMessage("FND", "SECURITY_INVALID_DBC_PARAMETER");
              stack.addToken("PARAMETER", Const.GUEST_USER_PWD);
              stack.addToken("FILE", getEnvironmentStore().getEnv(Const.DBC_FILE_PATH));
              stack.addToken("ROUTINE", "AppsConnectionManager.makeGuestConnection");
           }
        }
      }
      finally
      {
         if (gConn == null)
         {
            if (isLoggingEnabled(Log.PROCEDURE))
                log(METHOD_NAME, "returning null", Log.PROCEDURE);
         }

         if (isLoggingEnabled(Log.PROCEDURE))
           log(METHOD_NAME, "END", Log.PROCEDURE);
      }

      return gConn;
   }

   /**
     makeGwyuidConn() - Establishes a gateway user connection and stores it
     in the pool for the current database ID.
     @return Connection the created gwyuid connection if successful,
             <code>null</code> otherwise.
   */
   Connection makeGwyuidConn()
   {
      final String METHOD_NAME = "makeGwyuidConn()";
      Connection gwyuidConn    = null;

      try
      {
         if (isLoggingEnabled(Log.PROCEDURE))
            log(METHOD_NAME, "BEGIN", Log.PROCEDURE);

         // makeGwyuidConn and getGwyuidConn lock the same monitor. Java monitors are reentrant, so
         // the call from inside getGwyuidConn's synchronized block does not block, and its
         // check-then-create is one step per manager.
         synchronized (this)
         {
            //attempt to establish the appropriate DB connection
            gwyuidConn = dbConnect(mGwyuid);
            if (gwyuidConn != null)
            {
               DBConnObjPool dbConnPool = (DBConnObjPool) getPool();
               // Saved under the current database id so that getGwyuidConn finds it on later
               // calls.
               dbConnPool.setGwyuidConn(gwyuidConn, getDatabaseId());
            }
         }
      }
      catch (Exception e)
      {
        // Any exception, not only SQLException, ends as a null return with
        // SECURITY_INVALID_DBC_PARAMETER for GWYUID.
        if (isLoggingEnabled(Log.EXCEPTION))
           log(METHOD_NAME, e);

        ErrorStack stack = getErrorStack();
        stack.addMessage("FND", "SECURITY_INVALID_DBC_PARAMETER");
        stack.addToken("PARAMETER", Const.GWYUID);
        stack.addToken("FILE", getEnvironmentStore().getEnv(Const.DBC_FILE_PATH));
        stack.addToken("ROUTINE", "AppsConnectionManager.makeGuestConnection");
      }
      finally
      {
         if (gwyuidConn == null)
         {
            if (isLoggingEnabled(Log.PROCEDURE))
               log(METHOD_NAME, "returning null", Log.PROCEDURE);
         }

         if (isLoggingEnabled(Log.PROCEDURE))
            log(METHOD_NAME, "END", Log.PROCEDURE);
      }

      return gwyuidConn;
   }

   /**
     getGwyuidConn() - Returns a gwyuid connection for AppsConnectionManager
     If no database ID is set and the code runs inside the database, this is
     the defaultConnection. Otherwise, this is the saved instance of the
     gwyuid connection; if none is saved yet, one is made with dbConnect and
     saved for future use.

     @return Connection the created gwyuid connection if successful,
             <code>null</code> otherwise.
   */
   Connection getGwyuidConn()
   {
      final String METHOD_NAME = "getGwyuidConn()";
      Connection gConn         = null;

      try
      {
         if (isLoggingEnabled(Log.PROCEDURE))
            log(METHOD_NAME, "BEGIN", Log.PROCEDURE);

         String sDbId = getDatabaseId();
         if (sDbId != null)
         {
            synchronized (this)
            {
               //attempt to get an already defined gateway connection for the
               //particular DB_ID
               DBConnObjPool dbPool =  (DBConnObjPool) getPool();
               // Reuses the connection saved for this database id; a new one is made only on a
               // miss.
               gConn = dbPool.getGwyuidConn(sDbId);

               if (gConn == null)
               {
                  gConn = makeGwyuidConn();
               }
            }
         }
         else
         {
            //Without a databaseId, use the default connection when running
            //inside the database.
            if (insideOracleDB())
            {
               try
               {
                  // Without a database id, the server-side driver's default connection is used,
                  // which exists only inside the database.
                  gConn =
                    new OracleDriver().defaultConnection();
               }
               catch (SQLException e)
               {
                  if (isLoggingEnabled(Log.EXCEPTION))
                     log(METHOD_NAME, e);

                  ErrorStack stack = getErrorStack();
                  stack.addMessage("FND", "SQL_PLSQL_ERROR");
                  stack.addToken("ERRNO", e.getErrorCode());
                  stack.addToken("REASON", e.toString());
                  stack.addToken("ROUTINE",
                                 "AppsConnectionManager.getGwyuidConn");
                  stack.addStackTrace(e);
               }
            }
            else
            {
               //Not in Oracle Database and no databaseId set
               if (isLoggingEnabled(Log.UNEXPECTED))
                  log(METHOD_NAME,
                      "DB_ID is null but not running inside Oracle DB.",
                      Log.UNEXPECTED);
            }
         }

         //no Gwyuid connection is available at this point
         if (gConn == null)
         {
            ErrorStack stack      = getErrorStack();
            // This Exception is never thrown; it only captures the current stack for the error
            // stack.
            Exception  exception  = new Exception();

            stack.addMessage("FND", "SECURITY-No gateway reconnect");
            stack.addStackTrace(exception);
         }
      }
      finally
      {
         if (gConn == null)
         {
            if (isLoggingEnabled(Log.PROCEDURE))
                log(METHOD_NAME, "returning null", Log.PROCEDURE);
         }

         if (isLoggingEnabled(Log.PROCEDURE))
            log(METHOD_NAME, "END", Log.PROCEDURE);
      }

      return gConn;
   }

   /**
    * Returns the node id for the APPL_SERVER_ID in the environment store, or -1 when it cannot be
    * found.
    */
   int getNodeID(Connection pConnection)
   {
      EnvironmentStore env = getEnvironmentStore();
      String serverId = env.getEnv(Const.APPL_SERVER_ID);

      if (serverId == null)
      {
         // Without APPL_SERVER_ID the result is -1, which appsInitialize passes as server_id;
         // nothing is cached.
         return -1;
      }

      // s_serverTable is static, so all managers share the cache, and this class never removes
      // entries. Two threads missing the same server id may both query; the last put wins.
      Integer nodeIdObj = (Integer)s_serverTable.get(serverId);

      if (nodeIdObj != null)
      {
         // Auto-unboxing; a cached -1 is returned here too.
         return nodeIdObj;
      }

      // A null connection gives -1 without caching, so a later call that has a connection still
      // queries.
      if (pConnection == null)
      {
         return -1;
      }

      //Not found in cache. Query the database.
      String cmd = "select node_id from fnd_nodes where server_id = :1";

      OraclePreparedStatement nodeRowStmt     = null;
      ResultSet               nodeRowRS       = null;
      int                     nodeId          = -1;

      try
      {
         nodeRowStmt = (OraclePreparedStatement) pConnection.prepareStatement(cmd);
         nodeRowStmt.setString(1, serverId);
         nodeRowRS = nodeRowStmt.executeQuery();
         if (nodeRowRS.next())
         {
            //retrieve node id
            nodeId = nodeRowRS.getInt(1);
         }
         // A missing row caches -1, and later calls for that server id return -1 without querying
         // again.
         //cache the result, -1 included
         s_serverTable.put(serverId, Integer.valueOf(nodeId));
      }
      catch (SQLException e)
      {
         //ignore silently; nothing is cached, so a later call queries again
      }
      finally
      {
         close(nodeRowStmt, nodeRowRS);
      }

      //returns -1 in case nodeId was not found in the database.
      return nodeId;
   }

   /**
     localAppsConnect()

     @param  pUserPwd connect information to use in the local Apps connect.
     @param  pConnection database connection to use in the local Apps connect.
     @return Connection the created local Apps connection if successful,
             <code>null</code> otherwise.
   */
   Connection localAppsConnect(UserPwd pUserPwd,
                               Connection pConnection)
   {
      // The decoded password goes into a buffer the caller never sees.
      return localAppsConnect(pUserPwd,
                              pConnection,
                              new StringBuffer(60));
   }

   /**
     localAppsConnect()

     @param  pUserPwd connect information to use in the local Apps connect.
     @param  pConnection database connection to use in the local Apps connect.
     @param  pDecodedPwd receives the decoded password.
     @return Connection the created local Apps connection if successful,
             <code>null</code> otherwise.
   */
   Connection localAppsConnect(UserPwd pUserPwd,
                               Connection pConnection,
                               StringBuffer pDecodedPwd)
   {
      // Fresh buffers are passed, so the applsys user name is discarded.
      return localAppsConnect(pUserPwd.getUsername(),
                              pUserPwd.getPassword(),
                              pConnection,
                              pDecodedPwd,
                              new StringBuffer(60));
   }

   /**
     localAppsConnect()

     @param  pUser current user name
     @param  pPwd current user password
     @param  pConnection database connection to use in the local Apps connect.
     @return Connection the created local Apps connection if successful,
             <code>null</code> otherwise.
   */
   Connection localAppsConnect(String pUser,
                               String pPwd,
                               Connection pConnection)
   {
      // Both out-buffers are fresh and discarded; only the connection is returned.
      return localAppsConnect(pUser,
                              pPwd,
                              pConnection,
                              new StringBuffer(60),
                              new StringBuffer(60));
   }

   /**
     localAppsConnect()

     @param  pUser current user name
     @param  pPwd current user password
     @param  pGwyuidConn database connection to use in the local Apps connect.
     @param  pDecodedPwd receives the decoded password.
     @param  pApplsysUser receives the applsys user name
     @return Connection the created local Apps connection if successful,
             <code>null</code> otherwise.
   */
   Connection localAppsConnect(String pUser,
                               String pPwd,
                               Connection pGwyuidConn,
                               StringBuffer pDecodedPwd,
                               StringBuffer pApplsysUser)
   {
      final String METHOD_NAME = "localAppsConnect(String,String,Connection,StringBuffer)";

      if (isLoggingEnabled(Log.PROCEDURE))
         log(METHOD_NAME, "BEGIN", Log.PROCEDURE);

      Connection appsConn        = null;
      AolSecurity security       = null;

      try
      {
         EnvironmentStore env = getEnvironmentStore();

         security = new AolSecurity();
         String decodedPwd;
         // The 10.7 branch decodes from the guest user password and GUEST_USER_INFO. pUser, pPwd
         // and pGwyuidConn are not used there, and pApplsysUser stays untouched.
         if ("10.7".equals(env.getEnv(Const.APPL_VERSION)))
         {
            decodedPwd =
              security.decryptAolUser(mGuestUsrPwd.getUsername() + "/" + mGuestUsrPwd.getPassword(),
                env.getEnv(Const.GUEST_USER_INFO));
         }
         else
         {
            // Other versions need the gateway connection to fetch the encrypted applsys password.
            if (pGwyuidConn == null)
            {
               if (isLoggingEnabled(Log.STATEMENT))
                  log(METHOD_NAME, "pGwyuidConn==null", Log.STATEMENT);

               return null;
            }

            if (isLoggingEnabled(Log.STATEMENT))
               log(METHOD_NAME, "Got GWYUID Connection", Log.STATEMENT);

            //Get the encrypted applsys password for the specified user
            UserPwd applsysUserPwd = getEncApplsysPwd(pUser, pGwyuidConn);

            if (applsysUserPwd == null)
            {
                if(isLoggingEnabled(Log.PROCEDURE))
                    log(METHOD_NAME, "getEncApplsysPwd(pUser,pGwyuidConn)==null", Log.PROCEDURE);
                return null;
            }
            // pApplsysUser and pDecodedPwd are appended to, not replaced, so callers pass empty
            // buffers. The user name is appended before decryption and stays even if decryption
            // fails. The decryption key is user/password, e.g. "u1/p1"; String.valueOf turns a
            // null user into "null".
            pApplsysUser.append(applsysUserPwd.getUsername());
            //decrypt the encrypted applsys password with user/password
            decodedPwd = security.decryptAolUser(
              (String.valueOf(pUser) + "/" + pPwd),
               applsysUserPwd.getPassword());
         }
         // A failed decryption stops before any database connect.
         if (decodedPwd == null)
         {
            ErrorStack stack = getErrorStack();
            stack.addMessage("FND", "SECURITY_APPL_LOGIN_FAILED");
            return null;
         }
         pDecodedPwd.append(decodedPwd);

         // The Apps connection is made as the FNDNAM schema with the decoded password, not as
         // pUser.
         appsConn = dbConnect(env.getEnv(Const.FNDNAM), decodedPwd);
         if (appsConn == null)
         {
            ErrorStack stack = getErrorStack();
            stack.addMessage("FND", "SECURITY_APPL_LOGIN_FAILED");
            return null;
         }
      }
      finally
      {
         // The early returns in the try block also pass through here.
         if (appsConn == null && isLoggingEnabled(Log.PROCEDURE))
            log(METHOD_NAME, "returning null", Log.PROCEDURE);

         if (isLoggingEnabled(Log.PROCEDURE))
            log(METHOD_NAME, "END", Log.PROCEDURE);
      }

      return appsConn;
   }

   /**
     getEncApplsysPwd() - Get the encrypted applsys password for the specified user.
     @param  pUser current user name
     @param  pConnection gwyuid connection
     @return UserPwd applsys user name and encrypted password, or
             <code>null</code> on failure
   */
   public UserPwd getEncApplsysPwd(String pUser, Connection pConnection)
   {
      final String METHOD_NAME  = "getEncApplsysPwd(String,Connection)";
      OracleCallableStatement   stmt         = null;
      UserPwd pwd               = null;

      String plsql =
          "BEGIN fnd_security_pkg.fnd_encrypted_pwd(:1,:2,:3,:4,:5); END;";

      try
      {
        stmt = (OracleCallableStatement)pConnection.prepareCall(plsql);
      }
      catch (SQLException e)
      {
            if(isLoggingEnabled(Log.EXCEPTION))
                log(METHOD_NAME, e);

            // If the statement cannot be prepared, the given connection is closed and replaced by
            // a new gateway connection from makeGwyuidConn, which also saves it in the pool. The
            // caller's connection is unusable afterwards.
            closeConnection(pConnection);

            pConnection = makeGwyuidConn();
            if (pConnection == null)
            {
               ErrorStack stack      = getErrorStack();
               Exception  exception  = new Exception();

               stack.addMessage("FND", "SECURITY-No gateway reconnect");
               stack.addStackTrace(exception);
               return null;
            }
      }

      try
      {
         // stmt is still null only after the reconnect above, so it is prepared on the new
         // connection.
         if(stmt==null)
             stmt = (OracleCallableStatement)pConnection.prepareCall(plsql);

         stmt.setString(1, pUser);

         EnvironmentStore env = getEnvironmentStore();
         String sServerId = env.getEnv(Const.APPL_SERVER_ID);
         if (sServerId != null)
         {
            stmt.setString(2, sServerId);
         }
         else
         {
            // Without APPL_SERVER_ID the server id is sent as a VARCHAR NULL.
            stmt.setNull(2, Types.VARCHAR);
         }
         // Parameters 3 and 4 are bound as null and registered as outputs, making them IN OUT.
         // They return the applsys user name and the encrypted password.
         stmt.setString(3, null);
         stmt.setString(4, null);

         stmt.setString(5, "SESSIONMANAGER");

         // The last two arguments are scale and maximum length: up to 15 characters for the user
         // name and 100 for the password.
         stmt.registerOutParameter(3, Types.VARCHAR, 0, 15);
         stmt.registerOutParameter(4, Types.VARCHAR, 0, 100);

         stmt.execute();
         pwd = new UserPwd(stmt.getString(3), stmt.getString(4));
      }
      catch (SQLException e)
      {
         if (isLoggingEnabled(Log.EXCEPTION))
            log(METHOD_NAME, e);

         ErrorStack stack = getErrorStack();

         //use the PL/SQL error message if there is one
         String plsqlError = stack.retrievePLSQLError(pConnection);
         // A PL/SQL error name found on the connection replaces the generic SQL_PLSQL_ERROR
         // message.
         if (plsqlError != null)
         {
            stack.addMessage("FND", plsqlError);
         }
         else
         {
            stack.addMessage("FND", "SQL_PLSQL_ERROR");
            stack.addToken("ERRNO", e.getErrorCode());
            stack.addToken("REASON", e.toString());
            stack.addToken("ROUTINE", METHOD_NAME);
            stack.addStackTrace(e);
         }
         //pwd will be the default null here
      }
      finally
      {
         close(stmt);
      }

      return pwd;
   }

   /**
     Initializes the Object Pool used in this ConnecionManager from the
     parameters in the environment store, then stores the effective values
     back in the environment store.
   */
   protected void initDBCache()
   {
      final String METHOD_NAME = "initDBCache()";

      EnvironmentStore env = getEnvironmentStore();
      String max_jdbc_connections = env.getEnv(Const.FND_MAX_JDBC_CONNECTIONS);
      String jdbc_usable_check = env.getEnv(Const.FND_JDBC_USABLE_CHECK);
      String jdbc_context_check = env.getEnv(Const.FND_JDBC_CONTEXT_CHECK);
      String jdbc_plsql_reset = env.getEnv(Const.FND_JDBC_PLSQL_RESET);
      String jdbc_buffer_min = env.getEnv(Const.FND_JDBC_BUFFER_MIN);
      String jdbc_buffer_max = env.getEnv(Const.FND_JDBC_BUFFER_MAX);
      String jdbc_buffer_decay_size = env.getEnv(Const.FND_JDBC_BUFFER_DECAY_SIZE);
      String jdbc_buffer_decay_interval = env.getEnv(Const.FND_JDBC_BUFFER_DECAY_INTERVAL);
      int buffer_min = 0;
      int buffer_decay_interval = 0;

      DBConnObjPool pool = (DBConnObjPool)getPool();

      if ( max_jdbc_connections != null )
      {
         try
         {
            // An unparsable value is logged and the pool default kept; nothing is thrown.
            pool.setMaxNumberObjects(Integer.parseInt(max_jdbc_connections));
         }
         catch(NumberFormatException nfe)
         {
            if (isLoggingEnabled(Log.EXCEPTION))
               log(METHOD_NAME, nfe);
            // Keep the pool default. Do Not Throw Exception.
         }
      }

      if ( jdbc_usable_check != null )
      {
         // Only "true" or "false", in any case, change the setting; any other value leaves the
         // pool as it is.
         if ("true".equalsIgnoreCase(jdbc_usable_check))
            pool.setUsableCheck(true);
         else if ("false".equalsIgnoreCase(jdbc_usable_check))
            pool.setUsableCheck(false);
      }

      if ( jdbc_context_check != null )
      {
         if ("true".equalsIgnoreCase(jdbc_context_check))
            pool.setContextCheck(true);
         else if ("false".equalsIgnoreCase(jdbc_context_check))
            pool.setContextCheck(false);
      }

      if ( jdbc_plsql_reset != null )
      {
         if ("true".equalsIgnoreCase(jdbc_plsql_reset))
            pool.setPlsqlReset(true);
         else if ("false".equalsIgnoreCase(jdbc_plsql_reset))
            pool.setPlsqlReset(false);
      }

      if ( jdbc_buffer_min != null )
      {
         try
         {
            buffer_min = Integer.parseInt(jdbc_buffer_min);
            // buffer_min is passed on without a sign check.
            pool.setBufferMin(buffer_min);
         }
         catch(NumberFormatException nfe)
         {
            if (isLoggingEnabled(Log.EXCEPTION))
               log(METHOD_NAME, nfe);
         }
      }

      if ( jdbc_buffer_max != null )
      {
         try
         {
            // The raw string goes to the pool for parsing. IllegalArgumentException also covers
            // NumberFormatException.
            pool.setBufferMax(jdbc_buffer_max);
         }
         catch(IllegalArgumentException iae)
         {
            if (isLoggingEnabled(Log.EXCEPTION))
               log(METHOD_NAME, iae);
         }
      }

      if ( jdbc_buffer_decay_size != null )
      {
         try
         {
            pool.setBufferDecaySize(Integer.parseInt(jdbc_buffer_decay_size));
         }
         catch(NumberFormatException nfe)
         {
            if (isLoggingEnabled(Log.EXCEPTION))
               log(METHOD_NAME, nfe);
         }
      }

      if ( jdbc_buffer_decay_interval != null )
      {
         try
         {
            // A negative interval is ignored and the pool default kept.
            buffer_decay_interval = Integer.parseInt(jdbc_buffer_decay_interval);

            //Check that value is not negative
            if ( buffer_decay_interval >= 0 )
               pool.setBufferDecayInterval(buffer_decay_interval);
         }
         catch(NumberFormatException nfe)
         {
            if (isLoggingEnabled(Log.EXCEPTION))
               log(METHOD_NAME, nfe);
         }
      }

      // Store the effective values
      env.setEnv(Const.FND_MAX_JDBC_CONNECTIONS, String.valueOf(pool.getMaxNumberObjects()));
      // With the line above, every key is rewritten from the pool, so later readers see the values
      // in use. For example, FND_JDBC_USABLE_CHECK "yes" is replaced by the pool's current
      // boolean, and "TRUE" becomes "true".
      env.setEnv(Const.FND_JDBC_USABLE_CHECK, String.valueOf(pool.getUsableCheck()));
      env.setEnv(Const.FND_JDBC_CONTEXT_CHECK, String.valueOf(pool.getContextCheck()));
      env.setEnv(Const.FND_JDBC_PLSQL_RESET, String.valueOf(pool.getPlsqlReset()));
      env.setEnv(Const.FND_JDBC_BUFFER_MIN, String.valueOf(pool.getBufferMin()));
      env.setEnv(Const.FND_JDBC_BUFFER_MAX, String.valueOf(pool.getBufferMax()));
      env.setEnv(Const.FND_JDBC_BUFFER_DECAY_SIZE, String.valueOf(pool.getBufferDecaySize()));
      env.setEnv(Const.FND_JDBC_BUFFER_DECAY_INTERVAL, String.valueOf(pool.getBufferDecayInterval()));

   }

   /**
     Object-to-String method.

     @return String String representation of instance information for this
             AppsConnectionManager object.
   */
   public String toString()
   {
      String sGwyuid       = String.valueOf(mGwyuid);
      String sGuestUsrPwd  = String.valueOf(mGuestUsrPwd);
      String sSuper        = super.toString();
      // Initial capacity only; the buffer grows if 80 extra characters are not enough.
      int    iLength       = 80  +      // main object fixed overhead
                             sGwyuid.length() +
                             sGuestUsrPwd.length() +
                             sSuper.length();

      StringBuffer buff =
      new StringBuffer(iLength).append("[").
      append(AppsConnectionManager.class.getName())
          .append("@")
          .append(Integer.toHexString(hashCode()))
          .append(" extends ").append(sSuper);

      try
      {
        buff.append(" {").append(sGwyuid).
        append(",").append(sGuestUsrPwd).
        append("}");
      }
      catch (Exception e)
      {
         //ignore
      }

      return buff.append("]").toString();
   }
}
