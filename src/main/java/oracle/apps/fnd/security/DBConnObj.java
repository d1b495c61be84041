package oracle.apps.fnd.security;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

import oracle.apps.fnd.common.AppsContext;
import oracle.apps.fnd.common.AppsLog;
import oracle.apps.fnd.common.Const;
import oracle.apps.fnd.common.EnvironmentStore;
import oracle.apps.fnd.common.ErrorStack;
import oracle.apps.fnd.common.Log;
import oracle.apps.fnd.common.Message;
import oracle.apps.fnd.common.PoolException;
import oracle.apps.fnd.common.Poolable;
import oracle.apps.fnd.common.VersionInfo;
import oracle.apps.fnd.common.pool.event.PoolHarvestEvent;
import oracle.apps.fnd.common.pool.event.PoolHarvestListener;
import oracle.apps.fnd.common.pool.event.PoolHarvestNotifier;
import oracle.apps.fnd.common.pool.event.PoolListener;

/**
 * Encapsulation of a database connection and EnvironmentStore.
 */
public class DBConnObj extends DBConnectionObj
	implements Poolable, PoolHarvestNotifier
{
	public	static final String RCS_ID =
		VersionInfo.recordVersion ("$Header: DBConnObj.java 115.28 2004/03/12 17:24:48 devuser ship $",
		DBConnObj.class);

	/*
	 * Variables related to PoolHarvestNotifier functionality.
	 */

	private Thread mBorrowingThread;
	/**
	 * One pool instance shared by all objects. Its reset, usable and context-check flags are read
	 * on every call.
	 */
	private	static	final
	DBConnObjPool		mPool = DBConnObjPool.getInstance();
	private	Hashtable	mListeners;
	private	int		mReleaseLevel = 0;
	/**
	 * Starts at construction time until setReleaseLevel updates it.
	 */
	private	long		mLastAccessMillis = System.currentTimeMillis();

	private	AppsLog	mLog;

	//Thread tracing: time and call stack of creation or last borrowing.
	private long m_timeStamp;
	private Throwable m_throwable;

	//RESERVED
	private Hashtable mSavedAttributes;

	/**
	 * Constructor which will create an initialized DBConnObj if the
	 * provided ConnectionManager is able to create a database connection.
	 *
	 * <p> <b> Note: </b> will not apply the client-supplied AppsContext.
	 * @param savedAttributes  A Hashtable containing a
	 *			   reference to a ConnectionManager to
	 *			   use to create the database connection.
	 */
	public DBConnObj (Hashtable savedAttributes)
		throws PoolException
	{
		// The connection is not known yet. mConn is set below from the connection manager.
		super (null);

		mSavedAttributes = savedAttributes;

		AppsConnectionManager connman = (AppsConnectionManager)
			savedAttributes.get (Const.CONNECTION_MANAGER);

		if (connman == null)
		{
			// Fails before any logging or connection attempt.
			throw new NullPointerException ("null CONNECTION_MANAGER attribute");
		}

		mLog = (AppsLog) connman.getLog();
		// Falls back to a fresh AppsLog so writeToLog always has a log object.
		if (mLog == null)
		{
			mLog = new AppsLog();
		}

		writeToLog ("DBConnObj(Hashtable)", "Constructed new DBConnObj", Log.PROCEDURE);

		listenerInit();

		mConn = connman.makeGuestConnection ();
		if (mConn == null)
		{
			// The PoolException carries the root cause when the error stack has one, otherwise its
			// message text, otherwise a generic text.
			ErrorStack errs = connman.getErrorStack();
			if (errs != null)			{
				Message msg = null;
				if ((msg = errs.peekRootMessageObject()) != null)
				{
					Throwable exception = msg.getException();
					if (exception != null)
						throw new PoolException ("Not able to " +
							"create new database connection.",
							exception);
					else
						throw new PoolException ("Not able " +
							"to create new database connection: "
							+ msg.getMessageText (null));
				}
			}

			throw new PoolException ("Not able to create new " +
				"database connection.");
		}

		mSessionId = (String) savedAttributes.get
			(Const.SESSION_ID);
		mOwner = (String) savedAttributes.get (Const.OWNER);
		mTime = System.currentTimeMillis();
		mDBIdentifier = connman.getDatabaseId();
		mEnv = connman.getEnvironmentStore();
		setEnvVars();
		// mNew makes the first initialize call force full session setup.
		mNew = true;
		mNeedAltSession = true;
		mNeedAppInit = true;

		m_timeStamp = System.currentTimeMillis();
		// The Throwable is never thrown. It only records the call stack of creation for
		// getStackTrace.
		m_throwable = new Throwable();
	}

	/**
	 * Constructor wrapping an existing database connection.
	 *
	 * @param conn database connection
	 * @param sessionId session id
	 * @param time time at which object was created
	 * @param owner user id which owns the object
	 * @param store environment of the connection
	 */
	public DBConnObj (Connection conn, String sessionId, long time,
		String owner, EnvironmentStore store)
	{
		super (conn, sessionId, time, owner, store);
		mLog = mPool.getLog();

		listenerInit();

		m_timeStamp = System.currentTimeMillis();
		m_throwable = new Throwable();

		writeToLog ("DBConnObj(Connection, String, long, String, EnvironmentStore)",
			"Constructed new DBConnObj", Log.PROCEDURE);
	}

	/**
	 * Prepares a pooled object for reuse: sets the owner and access
	 * time and decides whether the database session has to be
	 * re-initialized.
	 * @param savedAttributes  A Hashtable with the requested database id,
	 *			   owner and environment.
	 * @return false if the object cannot be initialized for the request.
	 */
	public boolean initialize (Hashtable savedAttributes)
	{
		String thisMethod = "initialize()";

		writeToLog (thisMethod, "BEGIN", Log.PROCEDURE);

		if (!initializable (savedAttributes)) {
			return false;
		}

		// Discards listeners registered during the previous borrowing.
		listenerInit();
		mTime = System.currentTimeMillis();

		String owner = (String) savedAttributes.get (Const.OWNER);
		if (owner != null) {
			mOwner = owner;
		}

		// Newly created DBConnObjs always need full session
		// initialization.

		if (mNew) {
			setNeedAppInit (true);
			setNeedAltSession (true);
			mNew = false;
			return true;
		} else {
			setNeedAppInit (false);
			setNeedAltSession (false);
		}

		// Check whether objects to be stored by DBConnObj have changed.

		ConnectionManager conman = (AppsConnectionManager)
			savedAttributes.get (Const.CONNECTION_MANAGER);

		// One of CONNECTION_MANAGER or ENVIRONMENT_STORE must be present, otherwise newEnv is null
		// and the getEnv calls below throw.
		EnvironmentStore newEnv;
		if (conman != null){
			newEnv = conman.getEnvironmentStore();
		} else {
			newEnv = (EnvironmentStore) savedAttributes.get
				(Const.ENVIRONMENT_STORE);
		}

		String tLang = newEnv.getEnv (Const.NLS_LANGUAGE);
		String tUser = newEnv.getEnv (Const.USER_ID);
		String tResp = newEnv.getEnv (Const.RESP_ID);
		String tDate = newEnv.getEnv (Const.NLS_DATE_FORMAT);
		String tDateLang = newEnv.getEnv (Const.NLS_DATE_LANGUAGE);
		writeToLog (thisMethod, "tLang = " + tLang + "; mLang = " +
			mLang + "; tDate = " + tDate + "; mDate = " + mDate +
			"; tDateLang = " + tDateLang + "; mDateLang = " +
			mDateLang, Log.STATEMENT);

		//	If the security group has changed, re-initialize session.
		String tSecurityGroup = newEnv.getEnv(Const.SECURITY_GROUP_ID);
		String mSecurityGroup = mEnv.getEnv(Const.SECURITY_GROUP_ID);
		// A null security group in the request leaves the session as it is.
		if ((tSecurityGroup != null) && !tSecurityGroup.equals(mSecurityGroup))
		{
			setNeedAppInit (true);
			setNeedAltSession (true);
		}

		//	If language or date format values have changed,
		//	alter the session.
		if ((tLang != null && !tLang.equals (mLang)) ||
		    (tDate != null && !tDate.equals (mDate)) ||
		    (tDateLang != null && !tDateLang.equals (mDateLang))) {
			setNeedAltSession (true);
			writeToLog (thisMethod, "Setting mNeedAltSession to " +
				"true.", Log.STATEMENT);
		}

		//	Check for updated values of UserId and ResponsibilityId.
		writeToLog (thisMethod, "tUser = " + tUser + "; mUser = " +
			mUser, Log.STATEMENT);
		writeToLog (thisMethod, "tResp = " + tResp + "; mResp = " +
			mResp, Log.STATEMENT);
		// A null request user still forces init when the stored user is set and is not "-1". A
		// stored "-1" counts as matching a null request. The same rule applies to the
		// responsibility below.
		if ((tUser != null && !tUser.equals (mUser)) ||
		    (tUser == null && mUser != null &&
			!mUser.equals ("-1"))) {
			setNeedAppInit (true);
			writeToLog (thisMethod, "Setting mNeedAppInit to " +
				"true.", Log.STATEMENT);
			setNeedAltSession (true);
			writeToLog (thisMethod, "Setting mNeedAltSession to " +
				"true.", Log.STATEMENT);
		}

		if ((tResp != null && !tResp.equals (mResp)) ||
		    (tResp == null && mResp != null &&
			!mResp.equals ("-1"))) {
			setNeedAppInit (true);
			writeToLog (thisMethod, "Setting mNeedAppInit to " +
				"true.", Log.STATEMENT);
		}

		//	Check whether plsqlReset has been set.
		if (mPool.getPlsqlReset()) {
			setNeedAppInit (true);
		}

		writeToLog (thisMethod, "mNeedAppInit set to " + needAppInit(), Log.STATEMENT);
		writeToLog (thisMethod, "mNeedAltSession set to " +
			needAltSession(), Log.STATEMENT);
		return true;
	} //initialize

	/**
	 * Checks whether the object is usable. The connection must be
	 * non-null and answer a ping. If the pool's usable check is on
	 * (and PL/SQL reset is off), a dummy SQL statement is executed; if
	 * PL/SQL reset is on, the package state of the session is reset.
	 * @return true if the connection can be used
	 * @see java.sql.Connection
	 */
	public boolean isUsable()
	{
		String thisMethod = "isUsable()";
		writeToLog (thisMethod, "BEGIN", Log.PROCEDURE);
		Connection conn = mConn;
		boolean checkSql = mPool.getUsableCheck();
		boolean checkPlsql = mPool.getPlsqlReset();

		if (conn == null) {
			writeToLog (thisMethod, "Returning false: Connection " +
				conn + " is null.", Log.STATEMENT);
			return false;
		} else if (!ConnectionManager.pingDatabase (conn)) {
			writeToLog (thisMethod, "Returning false: Connection " +
				conn + " is not OK.", Log.STATEMENT);
			return false;
		}

		// Skipped when PL/SQL reset is on, because the reset call already makes a round trip.
		if (checkSql && !checkPlsql) {
			PreparedStatement pstmt = null;
			try {
				// The rowid = null predicate is never true, so the query returns no rows but still
				// needs a full round trip to the server.
				pstmt = conn.prepareStatement ("select 1 from" +
					" sys.dual where rowid = null");
				pstmt.executeQuery();
			} catch (SQLException exc) {
				writeToLog (thisMethod, "Returning false: " +
					"Attempt to execute sql with Connection " +
					conn + " threw SQLException: " +
					exc.toString() + ".",
					Log.EXCEPTION);
				mPool.newEvent (DbcoPoolEventCodes.CONNECTION_NOT_USABLE);
				return false;
			} finally {
				try {
					if (pstmt != null) {
						pstmt.close();
					}
				} catch (SQLException exc) {}
			}
		}

		if (checkPlsql) {
			CallableStatement cstmt = null;
			try {
				cstmt = conn.prepareCall ("begin " +
					"dbms_session.reset_package; end;");
				cstmt.execute();
			} catch (SQLException exc) {
				writeToLog (thisMethod, "Returning false: " +
					"Attempt to free pl/sql state of " +
					"Connection " + conn + " threw " +
					"SQLException: " + exc.toString() + ".",
					Log.EXCEPTION);
					return false;
			} finally {
				try {
					if (cstmt != null) {
						cstmt.close();
					}
				} catch (SQLException exc) {}
			}
		}

		writeToLog (thisMethod, "END: Returning true.", Log.PROCEDURE);
		return true;
	}

	/**
	 * Checks whether this DBConnObj belongs to the database with the
	 * requested database identifier.
	 * @param savedAttributes Hashtable containing an initialization request
	 *			to be checked against.
	 * @return true if the DBConnObj can be initialized according to the
	 *		Hashtable.
	 */

	public boolean initializable (Hashtable savedAttributes) {
         	String dbid = (String) savedAttributes.get (Const.DB_ID);
	 	// A request without DB_ID is never initializable.
	 	return (dbid != null) && dbid.equals (mDBIdentifier);
	}

	/**
	 * Default costs are chosen so each row outweighs all cheaper rows together: 32 > 16+8+3+2+1 =
	 * 30, 16 > 14, 8 > 6. Overriding a cost through its system property can break that order.
	 */
	private static final Object [][]
	mCosts = {
			/* Object [i][1] is cost of changing semantic value of
			 * object [i][0]. */

			{Const.NLS_LANGUAGE,
			 Integer.getInteger
			 (Const.FND_POOL_COST_NLS, 32),
			 Boolean.FALSE,
			 Boolean.FALSE},

			{Const.SECURITY_GROUP_ID,
			 Integer.getInteger
			 (Const.FND_POOL_COST_SECGRP_ID, 16),
			 Boolean.FALSE,
			 Boolean.FALSE},

			{Const.APPLICATION_ID,
			 Integer.getInteger
			 (Const.FND_POOL_COST_APP_ID, 8),
			 Boolean.FALSE,
			 Boolean.TRUE},

			{Const.RESP_APPL_ID,
			 Integer.getInteger
			 (Const.FND_POOL_COST_RESPAPPL_ID, 3),
			 Boolean.TRUE,
			 Boolean.FALSE},

			{Const.RESP_ID,
			 Integer.getInteger
			 (Const.FND_POOL_COST_RESP_ID, 2),
			 Boolean.TRUE,
			 Boolean.FALSE},

			{Const.USER_ID,
			 Integer.getInteger
			 (Const.FND_POOL_COST_USER_ID, 1),
			 Boolean.TRUE,
			 Boolean.FALSE}};

	/**
	 * Determines how much effort it would take to re-initialize this
	 * object given a particular set of settings.
	 *
	 * @param save attribute hashtable containing user identification
	 *	and session preferences
	 * @return -1 if the Poolable cannot be initialized with
	 *	the provided user identification and session preferences,
	 *	otherwise the sum of the costs of all differing settings,
	 *	0 if the database session can be reused in toto.
	 */
	public int initializationCost (Hashtable save) {
		if (!initializable (save))
		{
			return -1;
		}

		// The request must carry ENVIRONMENT_STORE, or the first getEnv below throws
		// NullPointerException.
		EnvironmentStore newContext = (EnvironmentStore)
			save.get (Const.ENVIRONMENT_STORE);

		int result = 0;

		boolean resetPool = mPool.getPlsqlReset();
		for (int i = 0; i < mCosts.length; i++) {
			String envName = (String) mCosts [i][0];
			// Only APPLICATION_ID ignores a missing request value. For every other row, a request
			// value of null against a stored value still counts as a change.
			boolean ignoreNull = ((Boolean) mCosts [i][3]).booleanValue();

			String newValue = newContext.getEnv (envName);
			if (ignoreNull && newValue == null) {
				continue;
			}

			String oldValue = mEnv.getEnv (envName);

			// && binds tighter than ||, so rows whose third column is TRUE (RESP_APPL_ID, RESP_ID,
			// USER_ID) are charged whenever the pool resets PL/SQL state, even if the values
			// match. Example: with reset on and nothing differing, the cost is 3 + 2 + 1 = 6. With
			// reset off and only language and user differing, it is 32 + 1 = 33.
			if (((Boolean) mCosts [i][2]).booleanValue() &&
			    resetPool ||
			    (oldValue == null && newValue != null) ||
			    oldValue != null && newValue == null ||
			    newValue != null && !newValue.equals (oldValue)) {
				result += ((Integer) mCosts [i][1]).intValue();
			}
		}

		return result;
	}

	/**
	 * Checks whether this DBConnObj can be reused.
	 * @return true if this DBConnObj can be reused
	 */
	public boolean isReusable() {
		String thisMethod = "isReusable()";
		writeToLog (thisMethod, "BEGIN", Log.PROCEDURE);

		boolean checkContexts = mPool.getContextCheck();

		Connection conn = mConn;

		try {
			if (conn == null) {
				writeToLog (thisMethod, "END: Returning false: " +
					"Connection was null.", Log.EVENT);
				return false;
			} else if (conn.isClosed()) {
				writeToLog (thisMethod, "END: Returning false: " +
					"Connection was closed.", Log.EVENT);
				mPool.newEvent (DbcoPoolEventCodes.CLOSED_CONNECTION);
				// The pool is told about the closed connection so it can deal with it. The object
				// itself just reports false.
				mPool.addClosedConnection (this);
				return false;
			}

			// Uncommitted work of the previous borrower is rolled back before auto-commit is
			// restored, so it is never committed by the next borrower.
			if (!conn.getAutoCommit()) {
				conn.rollback();
				conn.setAutoCommit (true);
			}

			conn.clearWarnings();

			if (checkContexts) {
				// Reads the values actually set in the database session.
				EnvironmentStore newEnv =
					new ServerEnvironmentStore (conn);

				// Report a mismatch between the stored and the session values.
				if (!contextsMatch (mEnv, newEnv)) {
					mPool.newEvent (DbcoPoolEventCodes.CONTEXT_MISMATCH);
				}

				// The session values replace the stored ones even on mismatch, so later cost and
				// init checks compare against the real session.
				mEnv = newEnv;
				setEnvVars();
			}

			writeToLog (thisMethod, "mUser: " + mUser +
				"; mResp: " + mResp + "; mLang: " + mLang +
				"; mDate: " + mDate + "; mDateLang: " +
				mDateLang + "; mNumericChar: " + mNumericChar,
				Log.STATEMENT);
		} catch (SQLException exc) {
			writeToLog (thisMethod, "END: Returning false: " +
				"SQLException was thrown.", Log.EXCEPTION);
			return false;
		}

		writeToLog (thisMethod, "END: Returning true.", Log.PROCEDURE);
		return true;
	}

	private boolean contextsMatch
		(EnvironmentStore client,
		 EnvironmentStore server)
	{
		boolean result = true;

		// &= rather than && so every differing value is logged, not only the first.
		result &= match (Const.USER_ID, client, server);
		result &= match (Const.RESP_ID, client, server);
		result &= match (Const.SECURITY_GROUP_ID, client, server);
		result &= match (Const.NLS_LANGUAGE, client, server);
		result &= match (Const.NLS_DATE_FORMAT, client, server);
		result &= match (Const.NLS_DATE_LANGUAGE, client, server);
		result &= match (Const.NLS_NUMERIC_CHARACTERS, client, server);

		return result;
	}

	private boolean match
		(String name,
		 EnvironmentStore client,
		 EnvironmentStore server)
	{
		String clientValue = client.getEnv (name);
		String serverValue = server.getEnv (name);

		boolean result = false;

		// A null java-tier value matches a database value that is null or "-1". A non-null
		// java-tier value must be equal.
		if (clientValue != null && clientValue.equals (serverValue) ||
		    clientValue == null &&
		   (serverValue == null ||
		    serverValue.equals ("-1")))
		{
			result = true;
		}
		else
		{
			String msg = name + " differs:" +
				" java-tier = \"" + clientValue + "\";" +
				" database session = \"" + serverValue + "\".";
			writeToLog ("match()", msg, Log.EVENT);
		}

		return result;
	} //match

	/**
	 * Disconnect the underlying connection.
	 */
	public void dispose() {
		writeToLog ("dispose()", "BEGIN", Log.PROCEDURE);
		Connection con = mConn;
		// A connection whose session no longer answers is closed too, to free its driver
		// resources. Errors from close are dropped.
		if (con != null) {
			try {
				con.close();
			} catch (SQLException exc) {}
		}
	}

	/**
	 * @return null
	 * @see #primaryKey(Hashtable)
	 */
	public Object primaryKey() {
		writeToLog ("primaryKey()", "BEGIN", Log.PROCEDURE);
		return null;
	}

	/**
	 * DBConnObjs have no content-free primary keys. This returns
	 * null.
	 * @param environment the environment one might use to search for DBConnObjs
	 * @return null
	 */
	public Object primaryKey (Hashtable environment) {
		writeToLog ("primaryKey(Hashtable)", "BEGIN", Log.PROCEDURE);
		return null;
	}

	/* The DBConnObj is the thing which implements the PoolHarvestNotifier
	 * functionality. The methods which follow are the basics of that
	 * facility.
	 */

	/**
	 * Records the thread which borrows the object, together with the
	 * time and call stack of the borrowing.
	 */
	public void setBorrowingThread (Thread pThread) {
		mBorrowingThread = pThread;
		m_timeStamp = System.currentTimeMillis();
		// Replaces the creation stack with the stack of this borrowing.
		m_throwable = new Throwable();
	}

	/**
	 * return Thread object identifying the current
	 * thread of execution (or owner).
	 * @return Thread object that owns the DBConnObj - null
	 * if the DBConnObj is not currently part of someone else's
	 * working set.
	 */
	public Thread getBorrowingThread() {
		return mBorrowingThread;
	}

	private void listenerInit() {
		mListeners = new Hashtable<PoolListener, AppsContext> (5);
	}

	/**
	 * return int indicating level, if any, at which the DBConnObj
	 * should be recovered.
	 */
	public int getReleaseLevel() {
		return mReleaseLevel;
	}

	/**
	 * Sets the release level passed to listeners on notification
	 * and updates the last access time.
	 *
	 * @param level int indicating level that should be recovered
	 */
	public void setReleaseLevel (int level) {
		mReleaseLevel = level;
		// Changing the release level also counts as an access.
		setLastAccessMillis();
	}

	/**
	 * Returns the last update time of the DBConnObj as a long identifying
	 * the number of milliseconds since the epoch.
	 * @return last update time
	 */
	public long getLastAccessMillis() {
		return mLastAccessMillis;
	}

	private void setLastAccessMillis() {
		mLastAccessMillis = System.currentTimeMillis();
	}

	/**
	 * Registers a listener together with the context which is passed
	 * back to it in harvest events.
	 */
	public PoolListener addListener
		(AppsContext aContext,
		 PoolListener aListener)
	{
		// Hashtable rejects null keys and values, so a null context or listener throws
		// NullPointerException. Re-adding a listener replaces its context.
		mListeners.put (aListener, aContext);
		return aListener;
	}

	/**
	 * Unregisters a listener, see addListener.
	 */
	public PoolListener removeListener (PoolListener aListener) {
		mListeners.remove (aListener);
		return aListener;
	}

	/**
	 * Notifies all listeners registered with the DBConnObj. The method returns
	 * an int identifying the number of successfully dispatched events.
	 * Other condition indicated by Exception.
	 *
	 * @return number of events that were successfully dispatched to
	 * the PoolHarvestNotifier's listeners
	 */
	public int notifyListeners() {
		return notifyListeners (mReleaseLevel);
	}

	/**
	 * Notifies all registered PoolHarvestListeners with the given
	 * release level. Returns number of events delivered.
	 *
	 * @param level release level to be supplied to the
	 * PoolHarvestEvent.
	 * @see #notifyListeners()
	 * @return int indicating number of PoolHarvestListeners notified.
	 */
	public int notifyListeners (int level)
	{
		int result = 0;
		try {
			writeToLog ("notifyListeners()", "BEGIN", Log.PROCEDURE);
			Enumeration en = mListeners.keys();
			for (; en.hasMoreElements();) {
				Object cur = en.nextElement();
				// Listeners that are not PoolHarvestListeners stay registered but are neither
				// notified nor counted.
				if (cur instanceof PoolHarvestListener) {
					PoolHarvestListener listener =
						(PoolHarvestListener) cur;
					// Each listener gets back the context it was registered with.
					AppsContext context = (AppsContext)
						mListeners.get (listener);
					listener.releaseConnection
						(new PoolHarvestEvent
						 (context, mConn, level));

					result++;
				}

			}
		} finally {
			writeToLog ("notifyListeners()", "END", Log.PROCEDURE);
		}

		return result;
	}

	/**
	 * Number of listeners registered with the DBConnObj.
	 *
	 * @return int with count of listeners
	 */
	public int listenerCount() {
		return mListeners.size();
	}

	private void writeToLog (String methodName, String msg, int severity) {
		if (mLog != null)
		{
			// Nothing is formatted or written while the AppsLog is disabled.
			if (!mLog.isEnabled())
			{
				return;
			}

			String message = "DBConnObj." + methodName + ": " + msg;
			mLog.write (this, message, severity);
		}
	}

	/**
	 * Returns a String representation of the processing object.
	 * It will return the values of the connection object
	 * as well.
	 */
	public String toString() {
		StringBuffer stringRep = new StringBuffer();
		stringRep.append ("[");
		stringRep.append (DBConnObj.class.getName());
		stringRep.append ("@");
		stringRep.append (Integer.toHexString (hashCode()));
		stringRep.append ("extends ");
		stringRep.append (super.toString());

		try {
			// Failure while rendering the connection is ignored so toString always returns.
			stringRep.append (" {").append (mConn).append ("}");
		} catch (Exception excep) {}

		stringRep.append ("]");
		return stringRep.toString();
	}

	/**
	 * Returns the call stack recorded at creation or the last borrowing.
	 */
	public String getStackTrace ()
	{
		return generateStackTrace (m_throwable);
	}

	public long getTimeStamp ()
	{
		return m_timeStamp;
	}

	private String generateStackTrace (Throwable t)
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter (sw);
		t.printStackTrace (pw);
		try
		{
			// Closing the writers does not discard the text already held by the StringWriter.
			pw.close();
			sw.close();
		}
		catch (Exception excep) {}
		return sw.toString();
	}
}
