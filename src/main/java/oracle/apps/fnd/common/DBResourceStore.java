package oracle.apps.fnd.common;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Hashtable;
import java.util.Vector;

import oracle.jdbc.driver.OracleCallableStatement;
import oracle.jdbc.driver.OraclePreparedStatement;

/**
 * ResourceStore that loads messages from the database through FND_MESSAGE.
 *
 * <P>Requested Resource objects are cached in memory. Caching is based upon
 * the application short name, resource name, language code and security group combination.</p>
 *
 */
public class DBResourceStore implements ResourceStore, AOLCloneable
{
  public static final String RCS_ID="$Header: DBResourceStore.java 115.43 2004/03/26 15:52:16 devuser ship $";
  public static final boolean RCS_ID_RECORDED=VersionInfo.recordClassVersion(RCS_ID, "oracle.apps.fnd.common");


  /**
   * Shared by every store built with the public constructor. Cloned stores hold a separate table
   * instead.
   */
  static volatile Hashtable mStCache;
  Hashtable mCache;
  AppsContext mCtx;
  private static final Object DB_RESOURCE_STORE_LOCK = new Object();

  /**
   * Creates a store that shares the process-wide resource cache.
   */
  public DBResourceStore(AppsContext ctx)
  {
    mCtx = ctx;
    // The shared table is created once, under the lock. Every later store from this constructor
    // uses that same table.
    if (mStCache == null) {
      synchronized (DB_RESOURCE_STORE_LOCK) {
        if (mStCache == null) {
          mStCache = new Hashtable();
        }
      }
    }
    mCache = mStCache;
  }

  /**
   * Constructor used to clone; the new store gets a copy of the parent's cache.
   */
  protected DBResourceStore(AppsContext ctx, DBResourceStore parent)
  {
    mCtx = ctx;
    // Hashtable.clone copies the table but not its entries. Entries added later to either table
    // are not seen by the other, while cached ResObjects already present are the same objects in
    // both.
    mCache = (Hashtable) parent.mCache.clone();
  }

  /**
   *
   *@return AppsContext this store belongs to
   */
  public AppsContext getAppsContext(){

      return mCtx;
  }

  /**
   * Returns specified Resource object tied to the specified ResourceStore
   *
   * @param   applicationShortName Application Short Name
   * @param   resourceName Resource Name
   *
   * @return ResObject Resource object requested
   */
  public ResObject getResource(String applicationShortName, String resourceName)
  {
    return getResource(applicationShortName, resourceName, null);
  }
  private ResObject getResource(String applicationShortName, String resourceName, String langCode)
  {
    // The language falls back first to the context's current language, then to "US".
    if (langCode == null) langCode = mCtx.getCurrLangCode();
    if (langCode == null) langCode = "US";

    // The key includes the current security group. The same message under another group is looked
    // up and cached separately.
    ResObject resource = (ResObject)mCache.get(buildKey(applicationShortName, resourceName, langCode));
    if (resource != null) {
      return resource;
    }
    else {
      Connection localDBConnection = mCtx.getLocalJDBCConnection();
      // This gives null when there is no connection or the call fails. Nothing is cached then, so
      // the next request queries again.
      resource = queryResourceFromDB(applicationShortName, resourceName, langCode, localDBConnection);
      mCtx.releaseLocalJDBCConnection(localDBConnection);
      return resource;
    }
  }

  /**
   * Returns message text in current language, or the resource name
   * if the resource cannot be found.
   *
   * @param   applicationShortName Application Short Name
   * @param   resourceName Resource Name
   *
   * @return String Resource text
   */
  public String getResourceText(String applicationShortName, String resourceName)
  {
    String      resourceText;
    ResObject   resource;

    resource = getResource(applicationShortName, resourceName);

    if(resource != null) {
        resourceText = resource.mResText;
    }
    else {
        // When the resource is not found, the resource name itself is returned as the text.
        resourceText = resourceName;
    }

    return resourceText;
  }


  /**
    * Get the resource identifier, or -1 if the resource cannot be found.
    *
    * @param applicationShortName Application Short NAme
    * @param resourceName Resource Name
    * @return int resourceID
    */
   public int getResourceID(String applicationShortName,
                            String resourceName)
   {
      ResObject   resource = getResource(applicationShortName, resourceName);
      int resourceID = -1;

      if(resource != null) {
         // mResID holds OUT parameter 6 as a string. getInt returns 0 for SQL NULL, so that case
         // gives 0 here, not -1.
         resourceID = Integer.parseInt(resource.mResID);
      }
      return resourceID;
   }

  /**
   * Loads the given resource into the cache if it is not cached yet.
   */
  public void loadResource(String applicationShortName, String resourceName)
  {
    loadResource(applicationShortName, resourceName, null);
  }
  private void loadResource(String applicationShortName, String resourceName, String langCode)
  {
    if (langCode == null) langCode = mCtx.getCurrLangCode();
    if (langCode == null) langCode = "US";

    // Only queries when the key is absent, so an already cached entry is never refreshed here.
    if (mCache.get(buildKey(applicationShortName, resourceName, langCode)) == null) {
      Connection localDBConnection = mCtx.getLocalJDBCConnection();
      queryResourceFromDB(applicationShortName, resourceName, langCode, localDBConnection);
      mCtx.releaseLocalJDBCConnection(localDBConnection);
    }
  }

  /**
   * Add these resources to cache, stopping at the first null entry
   */
  public void loadResources(Resource[] resources)
  {
    loadResources(resources, null);
  }
  private void loadResources(Resource[] resources, String langCode)
  {
    int i = 0;
    Resource r = null;
    // Stops at the first null element. Entries after it are not loaded, and a null array throws
    // NullPointerException.
    for ( ; i < resources.length && (r = resources[i]) != null ; i++) {
      loadResource(r.getAppShortName(), r.getResourceName(), langCode);
    }
  }


 /**
  * Query the database for this resource
  */
 private ResObject queryResourceFromDB(String applicationShortName, String resourceName, String langCode, Connection localConnection)
 {
   // Binds 1 to 4 are IN values; binds 5 to 10 are OUT values read back after execute.
   String sqlStmt = "BEGIN"
                  + " FND_MESSAGE.GET_MESSAGE_INTERNAL(:1,:2,:3,:4,:5,:6,:7,:8,:9,:10);"
                  + " END;";

   OracleCallableStatement statement = null;
   ResObject resource = null;
   Log log = mCtx.getLog();
   try {
     if (localConnection != null) {
       // Prepare SQL statement
       statement = (OracleCallableStatement)localConnection.prepareCall(sqlStmt);
       statement.setString(1, applicationShortName);
       statement.setString(2, resourceName);
       statement.setString(3, langCode);
       statement.setString(4, "N");

       // Register OUT parameters
       statement.registerOutParameter(5, Types.VARCHAR, 0, 2000);
       statement.registerOutParameter(6, Types.INTEGER);
       statement.registerOutParameter(7, Types.VARCHAR, 0, 30);
       statement.registerOutParameter(8, Types.INTEGER);
       statement.registerOutParameter(9, Types.VARCHAR, 0, 10);
       statement.registerOutParameter(10, Types.VARCHAR, 0, 10);

       // After execute, OUT positions 5 to 10 go to ResObject in that order. Position 6 is
       // converted to a string.
       statement.execute();

       // Retrieve results
       resource = new ResObject(
                      statement.getString(5),
                      String.valueOf(statement.getInt(6)),
                      statement.getString(7),
                      statement.getInt(8),
                      statement.getString(9),
                      statement.getString(10)
                   );

       if (langCode == null) langCode = mCtx.getCurrLangCode();
       if (langCode != null) {
         // Cached under the same key that getResource and loadResource look up, so later requests
         // skip the database.
         mCache.put(buildKey(applicationShortName, resourceName, langCode), resource);
         if (log.test(this, Log.STATEMENT)) {
           log.write(this, new StringBuffer("Added to Cache: ").append(resource).toString(), Log.STATEMENT);
         }
       }
     }
   }
   catch (SQLException e) {
     // SQL errors are only logged, at level 4. The method then returns null and nothing is cached.
     if (log.test(this, Log.EXCEPTION)) {
       log.write(this, e.getMessage(), Log.EXCEPTION);
     }
   }
   finally {
     // Only the statement is closed here; the caller still has to release the connection.
     try {if (statement != null) statement.close();} catch (SQLException e2) {}
   }
   return resource;
 }

 /**
  * Loads into cache messages that match the specified pattern
  *
  * @param applicationShortName  Application Short Name
  * @param resourceNamePattern Resource Name Pattern
  * @param langCode Language Code
  * @return boolean true if successful, false if unsuccessful.
  */
  public boolean loadMatchingResources
   (String applicationShortName,
    String resourceNamePattern,
    String langCode)
    {
      // "unique" returns each message name once. The pattern follows LIKE rules, so % and _ are
      // wildcards.
      String selectStmt =
        "select unique message_name " +
        "from fnd_new_messages " +
        "where application_id = :1 " +
        "and message_name like :2";

      OraclePreparedStatement selectStatement = null;
      ResultSet resultSet = null;

      Connection conn = mCtx.getLocalJDBCConnection(this);
      if (conn == null)
        return false;
      AppsContext ctx = mCtx;
      // An unknown application short name returns false, after the connection is released.
      AppInfo ai = ctx.getAppInfo(applicationShortName);
      if(ai==null) {
        ctx.releaseLocalJDBCConnection(conn);
        return false;
      }

      // A null pattern becomes "%", which matches every message of the application.
      if (resourceNamePattern==null) resourceNamePattern = "%";
      int appId = ai.getId();
      try{

        selectStatement = (OraclePreparedStatement)conn.prepareStatement(selectStmt);
        selectStatement.defineColumnType(1, Types.VARCHAR,30);
        selectStatement.setInt(1,appId);
        selectStatement.setString(2,resourceNamePattern);
        resultSet = selectStatement.executeQuery();

        Vector rsv = new Vector();
        String rn;

        while (resultSet.next()) {
          rn = resultSet.getString(1);
          rsv.addElement(new Resource(applicationShortName,rn));
        }

        if (rsv.size()>0) {
          Resource[] resources = new Resource[rsv.size()];
          for (int rsi=0;rsi<resources.length;rsi++) {
            resources[rsi] = ((Resource)rsv.elementAt(rsi));
          }
          // A null langCode makes each load use the context's current language, falling back to
          // "US".
          loadResources(resources,langCode);
        }
        // Returns true even when no message matched.
        return (true);
      }
      catch(SQLException e){
        catchSQLException(e,"DBResourceStore.loadMatchingResources");
        return (false);
      }
      catch(Exception e){
        // Other exceptions return false without adding anything to the error stack.
        return (false);
      }
      finally{

        try{
          closeSQL(resultSet,selectStatement);
          if (conn != null) ctx.releaseLocalJDBCConnection(conn);
        }catch(Exception e){
        }

      }
    }

 /**
  * Adds the FND SQL_PLSQL_ERROR message for the given SQLException to the error stack.
  * Adds the SQL error number and description into the tokens "ERRNO" and "REASON".
  * Adds the routine name that encountered the SQLException into the token "ROUTINE".
  */
  private void catchSQLException(SQLException e, String routineName)
  {
      getES().addMessage("FND", "SQL_PLSQL_ERROR");
      getES().addToken("ERRNO",e.getErrorCode());
      getES().addToken("REASON",e.toString());
      getES().addToken("ROUTINE",routineName);
      getES().addStackTrace(e);
  }


 /**
  * Closes the specified result set and sql statement.
  */
  private void closeSQL(ResultSet resultSet, Statement selectStatement)
  {
      try{
          if(resultSet != null){
              resultSet.close();
          }
          if(selectStatement == null){
              return;
          }
          selectStatement.close();
      }catch(SQLException ex1){
      }
  }

  /**
   * Return a Fnd ErrorStack.
   */
  private ErrorStack getES(){
        return mCtx.getErrorStack();
  }

  private String buildKey(String appShortName, String resName, String lang)
  {
    // If the environment lookup throws, the group part of the key stays empty.
    String secGrpId = "";
    try {secGrpId = String.valueOf(mCtx.getEnvStore().getEnv(Const.SECURITY_GROUP_ID));} catch (Exception e) {}

    // Null parts become the text "null", so the key length computation below never dereferences
    // null.
    if (appShortName == null) appShortName = "null";
    if (resName == null) resName = "null";
    if (lang == null) lang = "null";

    // Fields are joined with tabs. For example, "FND", "ERR", "US" and group "0" give
    // "FND\tERR\tUS\t0", with capacity 3+3+2+1+3 = 12.
    return new StringBuffer(appShortName.length() + resName.length() + lang.length() + secGrpId.length() + 3).
      append(appShortName).
      append('\t').
      append(resName).
      append('\t').
      append(lang).
      append('\t').
      append(secGrpId).
      toString();
  }

  public Object clone(Context ctx)
  {
    // Returns null for a null context or this store's own context. A non-null result is a new
    // store bound to the given context.
    return (ctx == null || ctx == mCtx) ? null : new DBResourceStore((AppsContext)ctx, this);
  }

  /**
   * Return a string type dynamic value defined in a message
   *
   */
  public String getDynamicValue(String sqlStmt){

      // Returns "" when there is no connection or the statement fails.
      String rval = "";

      OraclePreparedStatement stmt = null;
      ResultSet rs = null;

      Connection conn = mCtx.getLocalJDBCConnection(this);
      if (conn == null){
          return "";
      }
      try{

          stmt = (OraclePreparedStatement)conn.prepareStatement(sqlStmt);

          /*
          **   Setting ReturnType avoids mismatch exception
          **   if VARCHAR2 size is bigger than what is in implicit cursor type.
          */

          stmt.defineColumnType(1, Types.VARCHAR,4000);

          rs = stmt.executeQuery();

          // The result of next() is not checked. Only the first column of the first row is read.
          rs.next();

          rval  = rs.getString(1);

      }catch(SQLException e){

          catchSQLException(e,"DBResourceStore.getDynamicValue");

      }finally{

          try{
              closeSQL(rs,stmt);
              if (conn != null) mCtx.releaseLocalJDBCConnection(conn);
          }catch(Exception e){
          }
      }
      return  rval;

  }

}
