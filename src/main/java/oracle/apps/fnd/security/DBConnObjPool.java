package oracle.apps.fnd.security;

import java.sql.Connection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import oracle.apps.fnd.common.AppsContext;
import oracle.apps.fnd.common.AppsLog;
import oracle.apps.fnd.common.ConnectionContainer;
import oracle.apps.fnd.common.Const;
import oracle.apps.fnd.common.EnvironmentStore;
import oracle.apps.fnd.common.Log;
import oracle.apps.fnd.common.Pool;
import oracle.apps.fnd.common.PoolEventCodes;
import oracle.apps.fnd.common.PoolException;
import oracle.apps.fnd.common.Poolable;
import oracle.apps.fnd.common.VersionInfo;
import oracle.apps.fnd.common.pool.ConnectionAttributes;
import oracle.apps.fnd.common.pool.SelectionAttributes;
import oracle.apps.fnd.common.pool.event.PoolHarvestNotifier;
import oracle.apps.fnd.common.pool.event.PoolListener;
import oracle.apps.fnd.common.pool.event.PoolNotifier;
import oracle.jdbc.OracleConnection;

/**
 * Pool of DBConnObj wrappers around JDBC connections, used through a single instance. Besides the
 * Pool bookkeeping, it maps each borrowed Connection to its DBConnObj, so callers holding only the
 * Connection can set release levels, listeners and borrowing threads.
 */
public class DBConnObjPool extends Pool

{
   public final static String RCS_ID=VersionInfo.recordVersion("$Header: DBConnObjPool.java 115.21 2004/03/12 17:24:59 adev ship $", DBConnObjPool.class);

   // Maximum number of closed connections kept in memory.
   private final static int MAX_CLOSED_CACHE_SIZE = 100;


   /**
    * Maps a gwyuid to a Connection. Guarded by mGwyuidConnLock, not by the pool's own monitor.
    */
   private final Hashtable mGwyuidConn = new Hashtable();
   private final Object mGwyuidConnLock = new Object();



   /**
    * Private: use getInstance(). The maximum comes from the system property
    * FND_DEFAULT_POOL_MAX_OBJECTS, and a missing or non-integer value gives 100.
    */
   private DBConnObjPool()
   {
      writeToLog("DBConnObjPool()", "BEGIN", Log.PROCEDURE);
      setSelectionPolicy(COST);
      setMaxWaitTime(10000);
      setMaxNumberObjects(Integer.getInteger("FND_DEFAULT_POOL_MAX_OBJECTS", 100).intValue());
   }



   // Change the usable check flag
   private boolean mUsableCheck = true;
   public void setUsableCheck(boolean usableCheckFlag)
   {
      mUsableCheck = usableCheckFlag;
   }



   // Determine if it is necessary to check if the pooled connection
   // seems to be usable before returning it to the caller.
   public boolean getUsableCheck()
   {
      return (mUsableCheck);
   }



   // Change the context check flag
   private boolean mContextCheck = true;
   public void setContextCheck(boolean contextCheckFlag)
   {
      mContextCheck = contextCheckFlag;
   }



   // Determine whether the connection pool should be checked for context.
   public boolean getContextCheck()
   {
      return (mContextCheck);
   }



   // Change the plsql reset flag
   private boolean mPlsqlReset = false;
   public void setPlsqlReset(boolean plsqlResetFlag)
   {
      mPlsqlReset = plsqlResetFlag;
   }



   // Determine whether the connection pool should be checked for plsql reset.
   public boolean getPlsqlReset()
   {
      return (mPlsqlReset);
   }



   public Class getPoolableClass()
      throws ClassNotFoundException
   {
      return(DBConnObj.class);
   }



   // Make this class a singleton for easy access.
   private final static DBConnObjPool instance = new DBConnObjPool();



   // Access to this singleton.
   public static DBConnObjPool getInstance()
   {
      return(instance);
   }



   // Use a Hashtable as well to easily reference the DBConnObj instance
   private final static Hashtable mConnections = new Hashtable();

   // Maintain some levels of references to the DBConnObj.
   // Level 1 for "normal priority" ("released") DBConnObj (good), and
   // level 2 for "low priority" ("abandoned") DBConnObj (not-so-good).
   private final static Vector[] mDBConnObjLevels = { null, new Vector(100), new Vector(100) };



   // Closed connections kept for debugging.
   private final Vector m_closedConnections = new Vector();

   /**
    * Returns null for a null Connection, or for one not borrowed through borrowObject or already
    * returned.
    */
   private DBConnObj lookupDBConnObj(Connection aConnection)
   {
      final String methodName = "lookupDBConnObj()";
      DBConnObj tempDBConnObj = null;

      writeToLog(methodName, "BEGIN", Log.PROCEDURE);
      try {
      if (aConnection != null)
         tempDBConnObj = (DBConnObj) mConnections.get(aConnection);
      } finally {
         writeToLog(methodName, "END", Log.PROCEDURE);
      } // try
      return tempDBConnObj;
   }



   /**
    * -1 means the connection is unknown to the pool or its DBConnObj does not track release
    * levels.
    */
   public int getReleaseLevel(Connection aConnection)
   {
      final PoolHarvestNotifier phn = getPoolHarvestNotifier(aConnection);
      if (phn == null)
         return -1;
      else
         return phn.getReleaseLevel();
   }



   private PoolHarvestNotifier getPoolHarvestNotifier(Connection aConnection)
   {
      final String methodName = "getPoolHarvestNotifier(Connection)";
      PoolHarvestNotifier poolHarvestNotifier = null;
      writeToLog(methodName, "BEGIN", Log.PROCEDURE);
      try {
         final DBConnObj tempDBConnObj = DBConnObjPool.getInstance().lookupDBConnObj(aConnection);
         if (tempDBConnObj instanceof PoolHarvestNotifier) {
            poolHarvestNotifier = tempDBConnObj;
         } // if
      } finally {
         writeToLog(methodName, "END", Log.PROCEDURE);
      } // try
      return poolHarvestNotifier;
   }



   public void setReleaseLevel(Connection aConnection, int aReleaseLevel)
   {
      writeToLog("setReleaseLevel(...)", "BEGIN", Log.PROCEDURE);
      try {
         // Only 0..2 index mDBConnObjLevels; other values are ignored. Level 0 has no vector, so
         // moving to 0 only takes the object out of the harvest levels.
         if (aReleaseLevel < 0 || aReleaseLevel > 2)
            return;

         PoolHarvestNotifier poolHarvestNotifier = getPoolHarvestNotifier(aConnection);
         if (poolHarvestNotifier == null)
            return;

         int oldReleaseLevel = poolHarvestNotifier.getReleaseLevel();

         // Is this indeed a change?
         if (oldReleaseLevel != aReleaseLevel) {
            // The vector move and the notifier's level change happen under the same lock that
            // harvestObject and removeFromDBConnObjCache use. Those methods therefore never see
            // the object in two levels at once.
            synchronized (mDBConnObjLevels) {
               // Read again under the lock: another thread may have moved it since.
               oldReleaseLevel = poolHarvestNotifier.getReleaseLevel();
               // Remove from the current level
               Vector oldLevel = mDBConnObjLevels[oldReleaseLevel];
               if (oldLevel != null)
                  oldLevel.removeElement(poolHarvestNotifier);
               // Add to the new level (unless removal)
               Vector newLevel = mDBConnObjLevels[aReleaseLevel];
               if (newLevel != null) {
                  if (aReleaseLevel != 0)
                     newLevel.addElement(poolHarvestNotifier);
               } // if
               poolHarvestNotifier.setReleaseLevel(aReleaseLevel);
            } // synchronized
         } // if
      } finally {
         writeToLog("setReleaseLevel(...)", "END", Log.PROCEDURE);
      } // try
   }



   /**
    * Returns null when the connection has no DBConnObj or its DBConnObj is not a PoolNotifier.
    */
   public static PoolListener addListener(PoolListener aPoolListener, AppsContext anAppsContext, Connection aConnection)
   {
      PoolNotifier poolNotifier;
      DBConnObj tempDBConnObj = getInstance().lookupDBConnObj(aConnection);

      if (tempDBConnObj instanceof PoolNotifier) {
         poolNotifier = tempDBConnObj;
         return poolNotifier.addListener(anAppsContext, aPoolListener);
      } // if
      return null;
   }



   public static PoolListener removeListener(PoolListener aPoolListener, Connection aConnection)
   {
      PoolNotifier poolNotifier;
      DBConnObjPool instance = getInstance();
      DBConnObj tempDBConnObj = instance.lookupDBConnObj(aConnection);

      if (tempDBConnObj instanceof PoolNotifier) {
         poolNotifier = tempDBConnObj;
         PoolListener result = poolNotifier.removeListener(aPoolListener);
         // When the last listener is removed, the object leaves the harvest levels and
         // harvestObject no longer picks it.
         if (poolNotifier.listenerCount() == 0)
            instance.removeFromDBConnObjCache(tempDBConnObj);
         return result;
      } // if
      return null;
   }



   // Please consult the description in PoolObject.
   public void setBorrowingThread(Connection aConnection, Thread aThread)
   {
      if (aConnection != null) {
         Poolable tempPoolObject = lookupDBConnObj(aConnection);
         if (tempPoolObject != null)
         {
            tempPoolObject.setBorrowingThread(aThread);
         }
      }
   }



   // Please consult the description in PoolObject.
   public Thread getBorrowingThread(Connection aConnection)
   {
      if (aConnection != null) {
         Poolable tempPoolObject = lookupDBConnObj(aConnection);
         if (tempPoolObject != null)
         {
            return(tempPoolObject.getBorrowingThread());
         }
         else
         {
            return(null);
         }
      }
      else
      {
         return(null);
      }
   }



   /************************************************************
    * The methods below provide the Connection interface to Pool.
    ************************************************************/



   public Connection borrowConnection(Hashtable h)
      throws PoolException
   {
      // This calls the overridden borrowObject, so the connection is also registered in
      // mConnections. Returns null when the pooled object is not a ConnectionContainer.
      Poolable tempPoolObject = borrowObject(h);
      if (tempPoolObject instanceof ConnectionContainer) {
         ConnectionContainer cc = (ConnectionContainer) tempPoolObject;
         return cc.getConnection();
      } // if
      return(null);
   }



   public DBConnObj borrowDBConnObj(Object appsContext,
                                    String NLS_LANG,
                                    SessionManager sessionManager,
                                    String dbId)
      throws PoolException
   {
      return(borrowDBConnObj(appsContext,
                             NLS_LANG,
                             sessionManager, dbId, false, null));
   }



   public DBConnObj borrowDBConnObj(Object appsContext,
                                    String NLS_LANG,
                                    SessionManager sessionManager,
                                    String dbId,
                                    boolean isProtected,
                                    AppsLog diagnosticsLog)
      throws PoolException
   {
      Hashtable h = new  SelectionAttributes();
      h = ((SelectionAttributes) h).setSessionId(NLS_LANG);
      h = ((SelectionAttributes) h).setDatabaseId(dbId);

      h = ((SelectionAttributes) h).set(Const.CONNECTION_MANAGER, sessionManager.mAppsConnMgr);
      h = ((SelectionAttributes) h).setEnvironmentStore(sessionManager.getEnvStore() );
      h = ((SelectionAttributes) h).setLog(diagnosticsLog );
      h = ((SelectionAttributes) h).setErrorStack( sessionManager.getES() );
      h = ((SelectionAttributes) h).set(Const.IS_PROTECTED, Boolean.valueOf(isProtected));
      // OWNER holds String.valueOf(appsContext), so a null context is stored as the text "null".
      h = ((SelectionAttributes) h).set(Const.OWNER, String.valueOf(appsContext));
      return (DBConnObj) borrowObject(h);
   }



   public Poolable borrowObject(Hashtable h)
      throws PoolException
   {
      final String methodName = "borrowObject(Hashtable)";
      writeToLog(methodName, "BEGIN", Log.PROCEDURE);
      try {
         DBConnObj dbco = (DBConnObj) super.borrowObject(h);

         // Registering the connection is what lets the Connection-keyed methods find this
         // DBConnObj until it is returned.
         if (dbco != null)
            mConnections.put(dbco.getConnection(), dbco);
         return(dbco);
      } finally {
         writeToLog(methodName, "END", Log.PROCEDURE);
      } // try
   }



   public void returnConnection(Hashtable h)
   {
      returnObject(h);
   }



   public void returnDBConnObj(Connection p_connection,
                               String NLS_LANG,
                               String dbId,
                               EnvironmentStore envStore)
   {
      returnDBConnObj(p_connection, NLS_LANG, dbId, envStore, null);
   }



   public void returnDBConnObj(Connection p_connection,
                               String NLS_LANG,
                               String dbId,
                               EnvironmentStore envStore,
                               AppsLog diagnosticsLog)
   {
      returnObject(new ConnectionAttributes(p_connection).setSessionId(NLS_LANG).setDatabaseId(dbId).
                   setEnvironmentStore(envStore).setLog(diagnosticsLog));
   }



   /************************************************************
    * The methods below are still valid methods to access objects
    * from the Pool class. This means that one can use either
    * dbco = (DBConnObj) borrowObject( h ); or
    * borrowConnection( h ) depending on which interface level one needs
    * for the pooled objects.
    ************************************************************/



   public void returnObject(Hashtable h)
   {
      // The log tag names returnDBConnObj because both returnDBConnObj overloads end up here.
      writeToLog("returnDBConnObj(...)", "BEGIN", Log.PROCEDURE);
      Connection p_connection = (Connection) h.get(Const.CONNECTION);
      // A hashtable without a CONNECTION entry is ignored.
      if (p_connection != null) {
         DBConnObj tempDBConnObj = lookupDBConnObj(p_connection);
         // The old wrapper is dropped from the harvest levels and the connection map before
         // re-pooling. The connection goes back in a fresh DBConnObj whose release time is now.
         removeFromDBConnObjCache(tempDBConnObj);
         mConnections.remove(p_connection);

         ConnectionManager connectionManager =
            (ConnectionManager) h.get(Const.CONNECTION_MANAGER);
         // A supplied ConnectionManager overrides any DB_ID and ENVIRONMENT_STORE already in h.
         // The caller's hashtable is modified in place.
         if (connectionManager != null) {
            h.put(Const.DB_ID, connectionManager.getDatabaseId());
            h.put(Const.ENVIRONMENT_STORE, connectionManager.getEnvironmentStore());
         } // if
         String sessionId = (String) h.get(Const.SESSION_ID);
         long release = System.currentTimeMillis();
         String dbId = (String) h.get(Const.DB_ID);
         EnvironmentStore envStore = (EnvironmentStore) h.get(Const.ENVIRONMENT_STORE);
         DBConnObj dbc = new DBConnObj(p_connection, sessionId, release, dbId, envStore);
         dbc.mDBIdentifier = dbId;
         returnObject(dbc);
      } // if
   }



   protected Poolable harvestObject()
   {
      final String methodName = "harvestObject(...)";
      writeToLog(methodName, "BEGIN", Log.PROCEDURE);
      try {
         DBConnObj tempDBConnObj = null;
         // Level 2 ("abandoned") is scanned before level 1 ("released"), and the oldest entry
         // (index 0) of the first non-empty level is taken. Returns null when both levels are
         // empty.
         int level = 2;
         synchronized (mDBConnObjLevels) {
            for (; level >= 1; level--)
               if ((mDBConnObjLevels[level] != null) &&
                   (mDBConnObjLevels[level].size() != 0)) {
                  tempDBConnObj = (DBConnObj) mDBConnObjLevels[level].elementAt(0);
                  break;
               } // if
         } // synchronized
         // Listeners run after the level lock is released, so slow callbacks do not hold up other
         // level updates.
         if (tempDBConnObj instanceof PoolNotifier) {
            // The listeners are only to be notified up to this level.
            try {
               //
               // notifyListeners() executes callbacks to PoolListener objects.
               // A misbehaving listener can cause a runtime exception. It is
               // important to guard the pool against these exceptional objects.
               //
               tempDBConnObj.notifyListeners(level);
            }
            catch (Exception ex) {
               // A failing listener is only logged at level 6. The object is still returned as
               // harvested.
               writeToLog(methodName, ex.getMessage(), Log.UNEXPECTED);
            } // try
         } // if
         return(tempDBConnObj);
      } finally {
         writeToLog(methodName, "END", Log.PROCEDURE);
      } // try
   }



   /**
    * Harvests only while the pool is at its maximum size and fewer than getBufferMin() objects are
    * available. With max 100, size 100, 3 available and buffer min 5, it harvests until 5 are
    * available, the size drops below 100, or a harvest frees no locked object. Returns the number
    * harvested.
    */
   protected int harvestObjects()
   {
      final String methodName = "harvestObjects(...)";
      writeToLog(methodName, "BEGIN", Log.PROCEDURE);
      try {
         int count = 0;
         int scheduledPoolSize = getBufferMin();
         getBufferMaxNow();
         int maximumPoolSize = getMaxNumberObjects();

         int pool_size[] = getPoolSize();
         int available = pool_size[0];
         int size = pool_size[0] + pool_size[1];
         boolean no_connections_removed = false;


         // Make sure not to exceed the number of total objects in the pool.
         while ((size == maximumPoolSize) &&
                // Do not harvest more than needed.
                (available < scheduledPoolSize) &&
                // Do not loop forever if abandoning connections keeps failing.
                (! no_connections_removed) ) {
            // A harvest counts only when an object left the locked list.
            if (harvestObject() != null && getPoolSize()[1] < pool_size[1]) {
               ++count;
               // Sizes are read again after each harvest, because what actually gets freed depends
               // on the listeners.
               pool_size = getPoolSize();
               available = pool_size[0];
               size = pool_size[0] + pool_size[1];
            } // if
            else {
               // This could happen when a notifier is unable to free up
               // space in some timely fashion.
               no_connections_removed = true;
            } // if
         } // while
         return(count);
      } finally {
         writeToLog(methodName, "END", Log.PROCEDURE);
      } // try
   }



   private void removeFromDBConnObjCache(DBConnObj aConnection)
   {
      if (aConnection != null) {
         synchronized (mDBConnObjLevels) {
            for (int i=2; i>=1; i--) {
               if (mDBConnObjLevels[i] != null)
                  mDBConnObjLevels[i].removeElement(aConnection);
            } // for
         } // synchronized
      } // if
   }



   /**
    * A later call with the same gwyuid replaces the earlier connection. Hashtable throws
    * NullPointerException for a null gwyuid or connection.
    */
   void setGwyuidConn(Connection conn, String gwyuid)
   {
      synchronized (mGwyuidConnLock) {
         mGwyuidConn.put(gwyuid, conn);
      }
   }



   Connection getGwyuidConn(String gwyuid)
   {
      synchronized (mGwyuidConnLock) {
         // The stored connection must be an OracleConnection, or the cast throws
         // ClassCastException. Only a connection that passes pingDatabase is returned, and one
         // that fails the ping stays in the map.
         OracleConnection fcon = (OracleConnection) mGwyuidConn.get(gwyuid);
         if (fcon != null && ConnectionManager.pingDatabase(fcon)) {
             return fcon;
         }
         else {
             if (fcon != null) {
                writeToLog("getGwyuidConn()",
                           "Connection " + fcon + " is not OK.", Log.STATEMENT);
             }
              // No point in returning a dead connection; the caller
              // creates a new one.
              return null;
         }
      }
   }



   /**
    * Synchronized on the pool instance, so event recording is serialized.
    */
   protected synchronized void newEvent(int pEvent, boolean pTrack)
   {
      super.newEvent(pEvent, pTrack);
   }



   protected synchronized void newEvent(int e)
   {
      super.newEvent(e);
   }



   protected PoolEventCodes createEventCodes()
   {
      return(new DbcoPoolEventCodes());
   }



   private void writeToLog(String methodName, String message, int logLevel)
   {
      AppsLog log = getLog();
      if (log != null) {
         log.write
            (this, "DBConnObjPool." + methodName + ": " + message, logLevel);
      } // if
   }



   /**
    * A log that is given but disabled writes nothing. A null log falls back to the pool's own log.
    */
   private void writeToLog
      (String methodName, String message, int logLevel, AppsLog log)
   {
      if (log != null) {
         // Includes a log check to minimize concatenation overhead.
         if (! log.isEnabled()) {
            return;
         } // if
         log.write(this, "DBConnObjPool." + methodName + ": " + message, logLevel);
      }
      else {
         writeToLog(methodName, message, logLevel);
      } // if
   }



   public String toString()
   {
      // Includes the class name and identity hash in the output.
      StringBuffer s = new StringBuffer();
      s.append("[");
      s.append(DBConnObjPool.class.getName());
      s.append("@");
      s.append(Integer.toHexString(hashCode()));
      s.append(" extends ");
      s.append(super.toString());
      // Exceptions while appending the fields are swallowed so the closing bracket is still
      // written. The levels array prints as an array identity, not its contents.
      try {
         s.append(" {");
         s.append(mUsableCheck);
         s.append(",");
         s.append(mContextCheck);
         s.append(",");
         s.append(mPlsqlReset);
         s.append(",");
         s.append(mConnections);
         s.append(",");
         s.append(mDBConnObjLevels);
         s.append("}");
      } catch (Exception e) { } // try
      s.append("]");
      return(s.toString());
   }



   /**
    * At most MAX_CLOSED_CACHE_SIZE (100) entries are kept; adding the 101st drops the oldest.
    */
   void addClosedConnection(DBConnObj aConnection)
   {
      m_closedConnections.addElement(aConnection);
      // Limit the number of closed connections cached in memory
      if (m_closedConnections.size() > MAX_CLOSED_CACHE_SIZE)
      {
        m_closedConnections.removeElementAt(0);
      }

   } // addClosed




   public Enumeration getAbandonedConnections()
   {
     return getAbandonedObjects().elements();
   }



   public Enumeration getAvailableConnections()
   {
     return getAvailableObjects().elements();
   }



   public Enumeration getClosedConnections()
   {
     // Enumerates the live Vector, not a snapshot.
     return m_closedConnections.elements();
   }



   public Enumeration getLockedConnections()
   {
     return getLockedObjects().elements();
   }


} // DBConnObjPool
