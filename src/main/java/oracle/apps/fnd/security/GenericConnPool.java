/*
 * Lends database connections to plain contexts, grouped by login and database. A GenericConnObj is
 * built from a borrower's attributes: the connection manager opens the connection with the
 * user/password, and the database id and environment are copied from it. The base pool lends that
 * object again only to a borrower whose initialize call finds the same user/password and database
 * id. On return, the caller hands back only the Connection, and returnObject(Hashtable) finds the
 * lent object that holds it. Before a connection is lent again, isReusable rolls back pending
 * work, and isUsable checks that the database still answers a ping.
 */
package oracle.apps.fnd.security;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

import oracle.apps.fnd.common.ConnectionContainer;
import oracle.apps.fnd.common.Const;
import oracle.apps.fnd.common.Pool;
import oracle.apps.fnd.common.PoolException;
import oracle.apps.fnd.common.Poolable;

/**
 * Pool of the plain Context: connections logged on as the user/password of the attributes
 * (Const.USER_PWD) by the ConnectionManager of the attributes. A connection is lent again only
 * for the same user and database (Const.DB_ID).
 */
public class GenericConnPool extends Pool
{
    public GenericConnPool()
    {
        // The policy is set in the constructor, before anything is borrowed; initializationCost
        // below only answers 0 or -1.
        setSelectionPolicy(BINARY);
    }

    public Class getPoolableClass()
    {
        return GenericConnObj.class;
    }

    /**
     * Takes back the borrowed object that holds the connection of the attributes
     * (Const.CONNECTION). A connection this pool did not lend is ignored.
     */
    public void returnObject(Hashtable pAttributes)
    {
        // Without a CONNECTION attribute, conn is null, the loop condition stops the search at
        // once, and nothing is returned.
        Connection conn = (Connection)pAttributes.get(Const.CONNECTION);
        Poolable borrowed = null;
        // The pool's lock keeps the locked list steady while it is scanned; the base returnObject
        // call runs after the lock is released.
        synchronized (this)
        {
            Vector locked = getLockedObjects();
            for (int i = 0; conn != null && i < locked.size(); i++)
            {
                // Identity comparison: only the very Connection object that was lent matches, not
                // another connection to the same database.
                if (((ConnectionContainer)locked.elementAt(i)).getConnection() == conn)
                {
                    borrowed = (Poolable)locked.elementAt(i);
                    break;
                }
            }
        }
        if (borrowed != null)
            returnObject(borrowed);
    }

    /**
     * A connection of the pool, made by <CODE>ConnectionManager.dbConnect(user/password)</CODE>.
     */
    public static class GenericConnObj extends DBConnectionObj implements Poolable
    {
        /**
         * The login the connection was opened with; later borrowers must present the same text.
         */
        private final String mUserPwd;
        private Thread mBorrowingThread;

        public GenericConnObj(Hashtable pAttributes) throws PoolException
        {
            // The connection does not exist yet; the one-argument super constructor stores null
            // and does not call setEnvVars, so both are done below.
            super(null);
            ConnectionManager connMgr =
                (ConnectionManager)pAttributes.get(Const.CONNECTION_MANAGER);
            mUserPwd = (String)pAttributes.get(Const.USER_PWD);
            // Both values are checked before connecting, so a missing one gives a PoolException
            // rather than a NullPointerException.
            if (connMgr == null || mUserPwd == null)
                throw new PoolException("CONNECTION_MANAGER and USER_PWD are needed " +
                    "to create a database connection.");
            mConn = connMgr.dbConnect(mUserPwd);
            // dbConnect signals failure with null; the manager's error stack text goes into the
            // exception message.
            if (mConn == null)
                throw new PoolException("Not able to create new database connection: " +
                    connMgr.getErrorStack());
            // The database id comes from the manager, not from the DB_ID attribute, so a later
            // borrower's DB_ID is compared with the database actually connected.
            mDBIdentifier = connMgr.getDatabaseId();
            mEnv = connMgr.getEnvironmentStore();
            setEnvVars();
            mSessionId = (String)pAttributes.get(Const.SESSION_ID);
            mOwner = (String)pAttributes.get(Const.OWNER);
            mTime = System.currentTimeMillis();
        }

        /**
         * Case-sensitive match: an object made for "APPS/APPS" is refused to a borrower asking for
         * "apps/apps". A null database id, or a missing DB_ID attribute, also refuses.
         */
        private boolean initializable(Hashtable pAttributes)
        {
            return mUserPwd.equals(pAttributes.get(Const.USER_PWD)) &&
                mDBIdentifier != null && mDBIdentifier.equals(pAttributes.get(Const.DB_ID));
        }

        /**
         * Only the bookkeeping is renewed; the database session is left as the previous borrower
         * had it.
         */
        public boolean initialize(Hashtable pAttributes)
        {
            if (!initializable(pAttributes))
                return false;
            mSessionId = (String)pAttributes.get(Const.SESSION_ID);
            mOwner = (String)pAttributes.get(Const.OWNER);
            mTime = System.currentTimeMillis();
            return true;
        }

        public int initializationCost(Hashtable pAttributes)
        {
            return initializable(pAttributes) ? 0 : -1;
        }

        public boolean isUsable()
        {
            try
            {
                return mConn != null && !mConn.isClosed() &&
                    ConnectionManager.pingDatabase(mConn);
            }
            catch (SQLException e)
            {
                return false;
            }
        }

        /**
         * Uncommitted work of the borrower is rolled back, so the next borrower does not
         * commit it.
         */
        public boolean isReusable()
        {
            try
            {
                if (mConn == null || mConn.isClosed())
                    return false;
                // Only a connection left in manual-commit mode needs this. Rolling back, then
                // restoring auto-commit, means the next borrower starts in auto-commit mode.
                if (!mConn.getAutoCommit())
                {
                    mConn.rollback();
                    mConn.setAutoCommit(true);
                }
                // Warnings from the previous borrower are cleared so the next one does not see
                // them.
                mConn.clearWarnings();
                return true;
            }
            catch (SQLException e)
            {
                // Any failure during the reset marks the object as not reusable.
                return false;
            }
        }

        public void dispose()
        {
            try
            {
                // Errors from closing are swallowed, because the object is being discarded anyway.
                if (mConn != null)
                    mConn.close();
            }
            catch (SQLException e)
            {
                // already unusable
            }
        }

        public void setBorrowingThread(Thread pThread)
        {
            mBorrowingThread = pThread;
        }

        public Thread getBorrowingThread()
        {
            return mBorrowingThread;
        }
    }
}
