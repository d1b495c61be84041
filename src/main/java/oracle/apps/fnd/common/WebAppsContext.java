package oracle.apps.fnd.common;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Hashtable;
import java.util.StringTokenizer;

import oracle.apps.fnd.security.CryptoKey;
import oracle.apps.fnd.security.HMAC;
import oracle.apps.fnd.security.HTTPData;
import oracle.apps.fnd.security.PrivateKey;
import oracle.apps.fnd.security.SessionKey;
import oracle.apps.fnd.security.SessionManager;
import oracle.apps.fnd.security.Utils;
import oracle.apps.fnd.security.crypto.CryptoContext;
import oracle.jdbc.driver.OracleCallableStatement;
import oracle.jdbc.driver.OraclePreparedStatement;

/**
 * Holds all of the application session information about a Web user.
 *
 * Extends the functionality of AppsContext to encapsulate even more information about
 * the currently connected user.
 *
 * @rep:scope public
 * @rep:product FND
 * @rep:displayname Web Application Context
 *
 */
public class WebAppsContext extends AppsContext
implements Cloneable
{
	public static final String RCS_ID = "$Header: WebAppsContext.java 115.148 2004/06/14 19:47:30 devuser ship $";
	public static final String RCS_ID_RECORDED = VersionInfo.recordVersion(RCS_ID, WebAppsContext.class);

	private String m_encryptedSessionId;

	/**
	* Constructor that reads in the specified DBC file and initializes the context.
	*/
	public WebAppsContext(String dbcFile)
	{
		String logHead = "WebAppsContext.WebAppsContext";
		if (isLoggingEnabled(Log.PROCEDURE)) {
			logWrite(logHead, new Object[] {dbcFile}, "BEGIN", Log.PROCEDURE);
		}
		load(dbcFile);
		init();
		if (isLoggingEnabled(Log.PROCEDURE)) {
			logWrite(logHead, "END", Log.PROCEDURE);
		}
	}

	/**
	* Constructor that reads in the DBC file defined by <CODE>hostname</CODE>,
	* <CODE>ORACLE_SID</CODE> and <CODE>dbcFileName</CODE>.
	*/
	public WebAppsContext(String hostname, String ORACLE_SID, String dbcFileName)
	{
		String logHead = "WebAppsContext.WebAppsContext";
		if (isLoggingEnabled(Log.PROCEDURE)) {
			logWrite(logHead, new Object[] {hostname, ORACLE_SID, dbcFileName}, "BEGIN", Log.PROCEDURE);
		}
		load(hostname, ORACLE_SID, dbcFileName);
		init();
		if (isLoggingEnabled(Log.PROCEDURE)) {
			logWrite(logHead, "END", Log.PROCEDURE);
		}
	}


	/**
	* Constructor that reads in the DBC file defined by <CODE>hostname</CODE>,
	* <CODE>ORACLE_SID</CODE> and <CODE>dbcFileName</CODE>. Sets m_encryptedSessionId to sessionCookie.
	*/
	public WebAppsContext(String hostname, String ORACLE_SID, String dbcFileName, String sessionCookie)
	{
		 this(hostname, ORACLE_SID, dbcFileName);
		 m_encryptedSessionId = sessionCookie;
	}


	/**
	* Private constructor.
	*/
	private WebAppsContext() {
		String logHead = "WebAppsContext.WebAppsContext";
		if (isLoggingEnabled(Log.PROCEDURE)) {
			logWrite(logHead, "BEGIN/END", Log.PROCEDURE);
		}
	}

	/**
	* Constructor that initializes the context with just a connection.
	*/
	public WebAppsContext(Connection conn) {
		super(conn);
		String logHead = "WebAppsContext.WebAppsContext";
		if (isLoggingEnabled(Log.PROCEDURE)) {
			logWrite(logHead, new Object[] {conn}, "BEGIN/END", Log.PROCEDURE);
		}
	}


	/**
	* Check if existing session is still valid.
	*
	* This does not extend the session.
	*
	* @return The session status returned by FND_SESSION_MANAGEMENT.CHECK_SESSION.
	* Returns null if there is no session ID or if there is an error.
	*/
	public String checkSession()
	{
		int sessionId;
		try
		{
			sessionId = Integer.parseInt(getEnvStore().getEnv(Const.ICX_SESSION_ID));
		}
		catch (Exception ex)
		{
			return null;
		}
		return checkSession(sessionId);
	}


	/**
	* Check if passed-in session is still valid.
	*
	* This does not extend the session.
	*
	* @return The session status returned by FND_SESSION_MANAGEMENT.CHECK_SESSION.
	* Returns null if there is an error.
	*/
	public String checkSession(String encryptedSessionCookie)
	{
		int sessionId = decryptSessionCookie(encryptedSessionCookie);
		return checkSession(sessionId);
	}


	/**
	 * The most recently checked valid session ID.
	 * @see CHECK_SESSION_INTERVAL
	 */
	private int m_cachedCheckSessionID;
	/**
	 * The time (in the System.currentTimeMillis() format) that the session ID was checked.
	 * @see m_cachedCheckSessionID
	 */
	private long m_cachedCheckSessionTime;

	/**
	 * The time in milliseconds during which the most recently checked valid session ID
	 * is considered valid without a database call.
	 * After this interval the session ID is checked on the database again.
	 */
	private static final long CHECK_SESSION_INTERVAL = 60*5*1000;// in millisecond

	/**
	 * Object for synchronizing session operation
	 */
	private static final Object SESSION = new Object();

	/**
	* For the checkSession() call that takes one argument.
	*
	* @param theSessionId  Which session to check.
	*
	* @return The session status returned by FND_SESSION_MANAGEMENT.CHECK_SESSION.
	* Returns null if there is an error.
	*/
	public String checkSession(int theSessionId)
	{
	    if (theSessionId == m_cachedCheckSessionID && (System.currentTimeMillis() - m_cachedCheckSessionTime) < CHECK_SESSION_INTERVAL) {
			// The same ID was checked recently, so skip the database call.
			return "VALID";
		}
		Connection conn = getLocalJDBCConnection();
		if (conn == null)
		{
			return null;
		}

		OracleCallableStatement statement = null;
		String result = null;

		final String SQL_checkSession = "begin :1 := FND_SESSION_MANAGEMENT.CHECK_SESSION(:2); end;";
		try
		{
			statement = (OracleCallableStatement) conn.prepareCall(
				SQL_checkSession);

			statement.setInt(2, theSessionId);
			statement.registerOutParameter(1, Types.VARCHAR, 0, 20);
			statement.execute();

			String tmpResult = statement.getString(1);
			if ("VALID".equals(tmpResult)) {
				// Only a valid session is cached.
				synchronized (SESSION) {
					m_cachedCheckSessionID = theSessionId;
					m_cachedCheckSessionTime = System.currentTimeMillis();
				}
			}
			else {
				// The session is no longer valid: clear the cached profile values.
				mProfsStore.clear();
			}

			result = tmpResult;
		}
		catch (SQLException ex)
		{
			 ErrorStack es = getErrorStack();
			 es.addMessage("FND", "SQL_PLSQL_ERROR");
			 es.addToken("ERRNO", ex.getErrorCode());
			 es.addToken("REASON", ex.toString());
			 es.addToken("ROUTINE", "FND_SESSION_MANAGEMENT.CHECK_SESSION");
			 es.addStackTrace(ex);
		}
		finally
		{
			close(statement);
			releaseLocalJDBCConnection(conn);
		}

		return result;
	}

	/**
	 * Validate session through FND_AOLJ_UTIL.is_Valid_ICX and load the returned
	 * session context into the environment store.
	 * @param sessionID The session ID, encrypted or plain text as given by isEncrypted.
	 * @param updateCounter Whether to check the session expiry.
	 */
	private boolean doValidateSession(
			  String sessionID
			, boolean updateCounter
			, String encryptedTransactionID
			, boolean isEncrypted
	) {
		int oldSessionID = getSessionIdAsInt();

		String logHead = "WebAppsContext.doValidateSession";
		if (isLoggingEnabled(Log.PROCEDURE)) {
			logWrite(logHead, new Object[] {sessionID, Boolean.valueOf(updateCounter), encryptedTransactionID, Boolean.valueOf(isEncrypted)}, "BEGIN", Log.PROCEDURE);
		}

		boolean isOK = false;
		Connection conn = getJDBCConnection(this);

		if (conn == null)
		{
			if (isLoggingEnabled(Log.PROCEDURE)) {
				logWrite(logHead, "END: returning false, no LocalJDBC", Log.PROCEDURE);
			}
			ErrorStack errorStack = getErrorStack();
			errorStack.addMessage("FND", "NO CONNECTION");
			errorStack.addToken("ROUTINE", logHead);
			errorStack.addMessage("FND", "GETLOCALJDBCCONNECTION FAILED");
			return false;
		}

		final String SQL_isValidICX = "BEGIN " +
			":1 := FND_AOLJ_UTIL.is_Valid_ICX(" +
			":2,NULL,'Y',TRUE,TRUE,NULL,NULL,NULL,NULL,:3,:4,:5,:6,:7,:8,:9,:10,"+
			":11,:12,:13,:14,:15,:16,:17,:18,"+
			(isEncrypted ? "TRUE" : "FALSE")+");"+
			":19 := fnd_session_management.g_enc_key;"+
			":20 := fnd_session_management.g_mac_key;"+
			"END;";

		OracleCallableStatement statement = null;

		try
		{
			statement = (OracleCallableStatement) conn.prepareCall(
				SQL_isValidICX);

			statement.registerOutParameter(1, Types.VARCHAR, 0, 30);
			statement.setString(2, sessionID);

			if (updateCounter)
			{
				statement.setString(3, "Y");
			}
			else
			{
				statement.setString(3, "N");
			}
			if (encryptedTransactionID == null)
				statement.setNull(4, Types.VARCHAR);
			else
				statement.setString(4, encryptedTransactionID);

			statement.registerOutParameter(5, Types.INTEGER);
			statement.registerOutParameter(6, Types.INTEGER);
			statement.registerOutParameter(7, Types.INTEGER);
			statement.registerOutParameter(8, Types.INTEGER);
			statement.registerOutParameter(9, Types.INTEGER);
			statement.registerOutParameter(10, Types.INTEGER);

			statement.registerOutParameter(11, Types.VARCHAR, 0, 30);
			statement.registerOutParameter(12, Types.VARCHAR, 0, 30);
			statement.registerOutParameter(13, Types.VARCHAR, 0, 100);
			statement.registerOutParameter(14, Types.VARCHAR, 0, 30);
			statement.registerOutParameter(15, Types.VARCHAR, 0, 30);
			statement.registerOutParameter(16, Types.VARCHAR, 0, 30);
			statement.registerOutParameter(17, Types.VARCHAR, 0, 30);
			statement.registerOutParameter(18, Types.INTEGER);
			statement.registerOutParameter(19, Types.BINARY, 0, 32);
			statement.registerOutParameter(20, Types.BINARY, 0, 32);

			statement.execute();

			String tmpResult = statement.getString(1);
			if (isLoggingEnabled(Log.STATEMENT)) {
				logWrite(logHead, "result from PL/SQL FND_AOLJ_UTIL.is_Valid_ICX: "+tmpResult, Log.STATEMENT);
			}
			isOK = "T".equals(tmpResult) || "VALID".equals(tmpResult);
			if (!isOK)
			{
				ErrorStack errorStack = getErrorStack();
				errorStack.addMessage("ICX", "ICX_SESSION_FAILED"
					+ ", SessionId=" + sessionID
					+ ", pCheckExpiry=" + updateCounter
					+ ", pTranxId=" + encryptedTransactionID
					+ ", pIsEncrypted=" + isEncrypted
				);

				// Other failure results still load the returned session context.
				if ("INVALID".equals(tmpResult)
					|| "F".equals(tmpResult)) {
					return false;
				}
			}

			int theSessionID = statement.getInt(5);
			int theTranxID = statement.getInt(6);
         int theUserID = statement.getInt(7);

			int theRespID = statement.getInt(8);
			if ( statement.wasNull() ) theRespID = -1;

			int theRespApplID = statement.getInt(9);
			if ( statement.wasNull() ) theRespApplID = -1;

			int theSecGrp = statement.getInt(10);
			if ( statement.wasNull() ) theSecGrp = -1;

			String theLangCode = statement.getString(11);
			String theNLSLanguage = statement.getString(12);
			String theNLSTerritory = statement.getString(13);
			String theNLSDateFormat = statement.getString(14);
			String theNLSDateLang = statement.getString(15);
			String theNLSNumChars = statement.getString(16);
			String theNLSSort = statement.getString(17);
			int theLoginID = statement.getInt(18);

			// Clear the session dependent context before setting the new values.
			getAppsEnvironmentStore().clearScDependencies();

			// Keep the NLS context in mEnvStore consistent with the database session.
			setNLSContext(theNLSLanguage, theNLSDateFormat,
								  theNLSDateLang, theNLSNumChars,
								  theNLSSort, theNLSTerritory);

			mEnvStore.setEnv(Const.DISPLAY_LANGUAGE, String.valueOf(theLangCode));

			mEnvStore.setEnv(Const.USER_ID, String.valueOf(theUserID));
			mEnvStore.setEnv(Const.RESP_APPL_ID, String.valueOf(theRespApplID));
			mEnvStore.setEnv(Const.RESP_ID, String.valueOf(theRespID));
			mEnvStore.setEnv(Const.LOGIN_ID, String.valueOf(theLoginID));
			mEnvStore.setEnv(Const.SECURITY_GROUP_ID, String.valueOf(theSecGrp));
			mEnvStore.setEnv(Const.ICX_SESSION_ID, String.valueOf(theSessionID));
			mEnvStore.setEnv(Const.ICX_TRANSACTION_ID, String.valueOf(theTranxID));

			if (isEncrypted) {
				mEnvStore.setEnv(Const.ICX_SESSION_COOKIE_VALUE, sessionID);
				mEnvStore.setEnv(Const.ICX_ENC_TRANSACTION_ID, encryptedTransactionID);
			}
			setCryptoContext(statement.getBytes(19), statement.getBytes(20));

			// If the session changed, or there is no session, the cached profiles
			// belong to another environment and are cleared.
			int newSessionID = getSessionIdAsInt();

			if (newSessionID != oldSessionID || newSessionID==-1) {
				mProfsStore.clear();
			}

			if (mLog instanceof AppsLog) {
				((AppsLog)mLog).reInitialize();
			}

		}
		catch (SQLException ex)
		{
			ErrorStack errorStack = getErrorStack();
			errorStack.addMessage("FND", "SQL_PLSQL_ERROR");
			errorStack.addToken("ERRNO", ex.getErrorCode());
			errorStack.addToken("REASON", ex.toString());
			errorStack.addToken("ROUTINE", "FND_AOLJ_UTIL.is_Valid_ICX");
			errorStack.addStackTrace(ex);
			isOK = false;
		}
		finally
		{
			close(statement);
		}

		if (isOK) setOrgID();

		if (isLoggingEnabled(Log.PROCEDURE)) {
			logWrite(logHead, "END: returning " + isOK, Log.PROCEDURE);
		}
		return isOK;
	}

	/**
	* Validate the encrypted session.
	*
	* @param encryptedSessionID	Which session to validate.
	* @param updateCounter		Whether to check the session expiry.
	*
	* @return true if the session is valid, false otherwise.
	*/
	public boolean validateSession(String encryptedSessionID, boolean updateCounter)
	{
		String logHead = "WebAppsContext.validateSession";
		if (isLoggingEnabled(Log.PROCEDURE)) {
			logWrite(logHead, new Object[] {encryptedSessionID, Boolean.valueOf(updateCounter)}, "BEGIN", Log.PROCEDURE);
		}
		boolean result = doValidateSession(encryptedSessionID, updateCounter, null, true);
		if (isLoggingEnabled(Log.PROCEDURE)) {
			logWrite(logHead, "END: returning " + result, Log.PROCEDURE);
		}
		return result;
	}

	/**
	* Validate the encrypted session with an encrypted transaction ID.
	* @param encryptedSessionID	Which session to validate.
	*/
	public boolean validateSession(String encryptedSessionID, boolean updateCounter, String encryptedTransactionID)
	{
		String logHead = "WebAppsContext.validateSession";
		if (isLoggingEnabled(Log.PROCEDURE)) {
			logWrite(logHead, new Object[] {encryptedSessionID, Boolean.valueOf(updateCounter), encryptedTransactionID}, "BEGIN", Log.PROCEDURE);
		}
		boolean result = doValidateSession(encryptedSessionID, updateCounter, encryptedTransactionID, true);
		if (isLoggingEnabled(Log.PROCEDURE)) {
			logWrite(logHead, "END: returning " + result, Log.PROCEDURE);
		}
		return result;
	}

	/**
	* Validate the encrypted session, checking the session expiry.
	* @param encryptedSessionID	Which session to validate.
	*/
	public boolean validateSession(String encryptedSessionID)
	{
		String logHead = "WebAppsContext.validateSession";
		if (isLoggingEnabled(Log.PROCEDURE)) {
			logWrite(logHead, new Object[] {encryptedSessionID}, "BEGIN", Log.PROCEDURE);
		}
		boolean result = doValidateSession(encryptedSessionID, true, null, true);
		if (isLoggingEnabled(Log.PROCEDURE)) {
			logWrite(logHead, "END: returning " + result, Log.PROCEDURE);
		}
		return result;
	}

	/**
	* Validate the encrypted session with an encrypted transaction ID, checking the session expiry.
	* @param encryptedSessionID	Which session to validate.
	*/
	public boolean validateSession(String encryptedSessionID, String encryptedTransactionID)
	{
		String logHead = "WebAppsContext.validateSession";
		if (isLoggingEnabled(Log.PROCEDURE)) {
			logWrite(logHead, new Object[] {encryptedSessionID, encryptedTransactionID}, "BEGIN", Log.PROCEDURE);
		}
		boolean result = doValidateSession(encryptedSessionID, true, encryptedTransactionID, true);
		if (isLoggingEnabled(Log.PROCEDURE)) {
			logWrite(logHead, "END: returning " + result, Log.PROCEDURE);
		}
		return result;
	}

	/**
	* Validate a plain text session.
	*
	* @param sessionID		Which session to validate.
	* @param updateCounter		Whether to check the session expiry.
	*
	* @return true if the session is valid, false otherwise.
	*/
	public boolean validateSession(int sessionID, boolean updateCounter)
	{
		String logHead = "WebAppsContext.validateSession";
		if (isLoggingEnabled(Log.PROCEDURE)) {
			logWrite(logHead, new Object[] {Integer.valueOf(sessionID), Boolean.valueOf(updateCounter)}, "BEGIN", Log.PROCEDURE);
		}
		boolean result = doValidateSession(String.valueOf(sessionID), updateCounter, null, false);
		if (isLoggingEnabled(Log.PROCEDURE)) {
			logWrite(logHead, "END: returning " + result, Log.PROCEDURE);
		}
		return result;
	}

	/**
	* Validate a plain text session with a plain text transaction ID.
	* @param sessionID	Which session to validate.
	*/
	public boolean validateSession(int sessionID, boolean updateCounter, int transactionID)
	{
		String logHead = "WebAppsContext.validateSession";
		if (isLoggingEnabled(Log.PROCEDURE)) {
			logWrite(logHead, new Object[] {Integer.valueOf(sessionID), Boolean.valueOf(updateCounter), Integer.valueOf(transactionID)}, "BEGIN", Log.PROCEDURE);
		}
		boolean result = doValidateSession(String.valueOf(sessionID), updateCounter, String.valueOf(transactionID), false);
		if (isLoggingEnabled(Log.PROCEDURE)) {
			logWrite(logHead, "END: returning " + result, Log.PROCEDURE);
		}
		return result;
	}


	/**
	 * Validate this web apps context, using the session ID from <code>getCurrentSessionId()</code>.
	 *
	 * @return true if this context is valid (has an active session) and false otherwise
	 */
	public boolean validateSession()
	{
		String logHead = "WebAppsContext.validateSession()";
		if (isLoggingEnabled(Log.PROCEDURE)) {
			logWrite(logHead, "BEGIN", Log.PROCEDURE);
		}
		int sessionID = getCurrentSessionId();
		if (sessionID == -1) {
			if (isLoggingEnabled(Log.PROCEDURE)) {
				logWrite(logHead, "END: returning NO valid session ID", Log.PROCEDURE);
			}
			return false;
		}

		boolean result = doValidateSession(String.valueOf(sessionID), true, null, false);
		if (isLoggingEnabled(Log.PROCEDURE)) {
			logWrite(logHead, "END: returning " + result, Log.PROCEDURE);
		}
		return result;
	}

	/**
	 * Return the current session ID (as an integer) for this WebAppsContext.
	 *
	 * @return the current session ID for this WebAppsContext<br>
	 * -1 if there is an error (should be accompanied by an error).
	 */
	public int getCurrentSessionId()
	{
		String logHead = "WebAppsContext.getCurrentSessionId()";
		if (isLoggingEnabled(Log.PROCEDURE)) {
			logWrite(logHead, "BEGIN", Log.PROCEDURE);
		}

		String cookieValue = mEnvStore.getEnv(Const.ICX_SESSION_ID);
		if (cookieValue != null) {
			if (isLoggingEnabled(Log.PROCEDURE)) {
				logWrite(logHead, "END", Log.PROCEDURE);
			}
			return Integer.parseInt(cookieValue);
		}

		if (m_encryptedSessionId != null) {
			int sessionID = decryptSessionCookie(m_encryptedSessionId);
			mEnvStore.setEnv(Const.ICX_SESSION_ID, String.valueOf(sessionID));

			if (isLoggingEnabled(Log.PROCEDURE)) {
				logWrite(logHead, "END", Log.PROCEDURE);
			}
			return sessionID;
		}

		getErrorStack().addMessage("FND", "getCurrentSessionId failed.");
		if (isLoggingEnabled(Log.PROCEDURE)) {
			logWrite(logHead, "END: returning -1", Log.PROCEDURE);
		}
		return -1;
	}
	/**
	 * Returns whether the context is loaded.
	 * @return boolean
	 */
	public boolean isLoaded()
	{
		return mLoaded;
	}

	/**
	 * Copies this WebAppsContext, including the encrypted session ID and the
	 * cached session check. The copy gets its own HMAC under the same MAC key.
	 */
	public WebAppsContext copy()
	{
		String logHead = "WebAppsContext.copy()";
		if (isLoggingEnabled(Log.PROCEDURE)) {
			logWrite(logHead, "BEGIN", Log.PROCEDURE);
		}
		WebAppsContext waCopy = (WebAppsContext)super.clone();

		waCopy.m_encryptedSessionId = m_encryptedSessionId;
		waCopy.mLoaded = true;
		waCopy.m_cachedCheckSessionID = m_cachedCheckSessionID;
		waCopy.m_cachedCheckSessionTime = m_cachedCheckSessionTime;
		waCopy.m_hmac = new HMAC(HMAC.HMAC_MD5);
		if (m_macKey != null) waCopy.setSessionMACKey(getMacKey());
		if (isLoggingEnabled(Log.PROCEDURE)) {
			logWrite(logHead, "END", Log.PROCEDURE);
		}
		return waCopy;
	}

	public Object clone()
	{
		return copy();
	}

	/**
	* Generate path for a DBC from the supplied context strings.
	*/
	public String generateDBCPath(String hostname, String contextName, String dbcFileName)
	{
		String logHead = "WebAppsContext.generateDBCPath";
		if (isLoggingEnabled(Log.PROCEDURE)) {
			logWrite(logHead, new Object[] {hostname, contextName, dbcFileName}, "BEGIN/END", Log.PROCEDURE);
		}
	    return getAppsEnvironmentStore().generateDBCPath(hostname, contextName, dbcFileName);
	}


	/**
	 * Get a named session attribute of the current session.
	 *
	 * @param attributeName Name of the attribute
	 *
	 * @return current value of the attribute, or the attribute name if it has no value
	 *
	 * @see #setSessionAttribute(String, String, int)
	 * @see #getCurrentSessionId()
	 */
	public String getSessionAttribute (String attributeName)
	{
		return getSessionAttribute(attributeName, false);
	}

	/**
	 * Get a named session attribute of the current session.
	 * If there is no current session, returns null when newSession is true,
	 * the attribute name otherwise.
	 */
	public String getSessionAttribute (String attributeName, boolean newSession)
	{
		String sessionID = mEnvStore.getEnv(Const.ICX_SESSION_ID);
		if (sessionID != null) {
			return getSessionAttribute(attributeName, Integer.parseInt(sessionID));
		}
			
		getErrorStack().addMessage("ICX", "ICX_SESSION_FAILED");
		return newSession? null : attributeName;
	}

	/**
	 * Get an attribute value of the given session through
	 * fnd_session_management.GETSESSIONATTRIBUTEVALUE.
	 *
	 * @param attributeName
	 * 		Name of the attribute.
	 * @param sessionID
	 * 		Session ID that the session attribute applies.
	 *
	 * @return Session Attribute Value, or the attribute name if it has no value
	 *
	 * @see #setSessionAttribute(String, String, int)
	 * @see #getCurrentSessionId()
	 */
	public String getSessionAttribute (String attributeName, int sessionID)
	{
		final String LOGHEAD = "WebAppsContext.getSessionAttribute";
		if (isLoggingEnabled(Log.PROCEDURE)) {
			logWrite(LOGHEAD, new Object[] {attributeName, Integer.valueOf(sessionID)}, "BEGIN", Log.PROCEDURE);
		}

		final String SQL_getSessionAttribute = "declare val varchar2(256);"
			+ "begin :1 := fnd_session_management.GETSESSIONATTRIBUTEVALUE(:2,:3);"
			+ "end;";

		String value = attributeName;
		Connection conn = getLocalJDBCConnection(LOGHEAD);
		OracleCallableStatement statement = null;

		if (conn != null) {
		try
		{
			statement = (OracleCallableStatement) conn.prepareCall(SQL_getSessionAttribute);
			statement.setString(2, attributeName);
			statement.setInt(3, sessionID);
			statement.registerOutParameter(1, Types.VARCHAR, 0, 4000);
			statement.execute();

			String tmpStr = statement.getString(1);
			if (tmpStr != null)
			{
				value = tmpStr;
			}
		}
		catch (SQLException ex)
		{
			ErrorStack es = getErrorStack();
			es.addMessage("FND", "SQL_PLSQL_ERROR");
			es.addToken("ERRNO", ex.getErrorCode());
			es.addToken("REASON", ex.toString());
			es.addToken("ROUTINE", LOGHEAD);
			es.addStackTrace(ex);

			value = attributeName;
		}
		finally
		{
			close(statement);
			releaseLocalJDBCConnection(conn);
		}
		}

		if (isLoggingEnabled(Log.PROCEDURE)) {
			logWrite(LOGHEAD, "END", Log.PROCEDURE);
		}
		return value;
	}


	/**
	 * Set an attribute value of the current session.
	 * Does nothing if there is no current session.
	 *
	 * @param attributeName
	 * 		Name of the attribute.
	 * @param attributeValue
	 * 		Value of the attribute.
	 *
	 * @see #setSessionAttribute(String, String, int)
	 * @see #getCurrentSessionId()
	 */
	public void setSessionAttribute (String attributeName, String attributeValue)
	{
		final String LOGHEAD = "WebAppsContext.setSessionAttribute";
		if (isLoggingEnabled(Log.PROCEDURE)) {
			logWrite(LOGHEAD, new Object[] {attributeName, attributeValue }, "BEGIN", Log.PROCEDURE);
		}
		String sessionID = mEnvStore.getEnv(Const.ICX_SESSION_ID);
		if (sessionID != null)
			setSessionAttribute(attributeName, attributeValue, Integer.parseInt(sessionID));

		if (isLoggingEnabled(Log.PROCEDURE)) {
			logWrite(LOGHEAD, "END", Log.PROCEDURE);
		}
	}


	/**
	 * Set an attribute value of the given session through
	 * fnd_session_management.PUTSESSIONATTRIBUTEVALUE.
	 *
	 * @param attributeName
	 * 		Name of the attribute.
	 * @param attributeValue
	 * 		Value of the attribute.
	 * @param sessionID
	 * 		Session ID that the session attribute applies.
	 *
	 * @see #setSessionAttribute(String, String)
	 * @see #getCurrentSessionId()
	 */
	public void setSessionAttribute (String attributeName, String attributeValue, int sessionID)
	{
		final String LOGHEAD = "WebAppsContext.setSessionAttribute";
		if (isLoggingEnabled(Log.PROCEDURE)) {
			logWrite(LOGHEAD, new Object[] {attributeName, attributeValue , Integer.valueOf(sessionID)}, "BEGIN", Log.PROCEDURE);
		}

		final String SQL_setSessionAttribute =
			"begin "	+
			"  fnd_session_management.PUTSESSIONATTRIBUTEVALUE(:1,:2,:3);"	+
			"end;";

		Connection conn = getLocalJDBCConnection(LOGHEAD);
		PreparedStatement statement = null;

		if (conn != null) {
		try
		{
			statement = conn.prepareStatement(SQL_setSessionAttribute);
			statement.setString(1, attributeName);
			statement.setString(2, attributeValue);
			statement.setInt(3, sessionID);

			statement.execute();
		}
		catch (SQLException ex)
		{
			ErrorStack es = getErrorStack();
			es.addMessage("FND", "SQL_PLSQL_ERROR");
			es.addToken("ERRNO", ex.getErrorCode());
			es.addToken("REASON", ex.toString());
			es.addToken("ROUTINE", LOGHEAD);
			es.addStackTrace(ex);
		}
		finally
		{
			close(statement);
			releaseLocalJDBCConnection(conn);
		}
		}
		if (isLoggingEnabled(Log.PROCEDURE)) {
			logWrite(LOGHEAD, "END", Log.PROCEDURE);
		}
	}


	/**
	 * Disables the session identified by the encrypted session ID.
	 * @return TRUE, if the disable was successful, FALSE if it was not.
	 *
	 * @see #getCurrentSessionId()
	 * @see #checkSession()
	 * @see #validateSession()
	 */
	public boolean disableUserSession (String encryptedSessionID)
	{
		int sessionID = decryptSessionCookie(encryptedSessionID);
		if (sessionID == -1) return false;
		mEnvStore.setEnv(Const.ICX_SESSION_COOKIE_VALUE, encryptedSessionID);

		return disableUserSession(sessionID);
	}

	/**
	* For the plain text session case:
	*   disableUserSession() call that takes no arguments.
	*/
	public boolean disableUserSession()
	{
		try {
			return disableUserSession(Integer.parseInt(mEnvStore.getEnv(Const.ICX_SESSION_ID)));
		}
		catch (NumberFormatException ex) {
			return false;
		}
	}

	private boolean disableUserSession(int sessionID)
	{
		final String LOGHEAD = "WebAppsContext.disableUserSession";

		final String SQL_disableUserSession =
			"declare "	+
			"  retbol boolean;"	+
			"  retstr varchar2(1);"	+
			"begin "	+
			"  retbol:=fnd_session_management.DISABLEUSERSESSION(:1);" +
			"  if (retbol=true) "	+
			"  then retstr:='Y'; "	+
			"  else retstr:='N'; "	+
			"  end if; "	+
			"  :2:=retstr;"	+
			"end;";

		Connection conn = getLocalJDBCConnection(LOGHEAD);
		OracleCallableStatement stmt = null;
		String isSuccess = "";

		if (conn != null) {
		try
		{
			stmt = (OracleCallableStatement) conn.prepareCall(SQL_disableUserSession);
			stmt.setInt(1, sessionID);
			stmt.registerOutParameter(2, Types.VARCHAR,0,1);
			stmt.execute();

			isSuccess = stmt.getString(2);
			return isSuccess.equals("Y");
		}
		catch (SQLException ex)
		{
			ErrorStack es = getErrorStack();
			es.addMessage("FND", "SQL_PLSQL_ERROR");
			es.addToken("ERRNO", ex.getErrorCode());
			es.addToken("REASON", ex.toString());
			es.addToken("ROUTINE", LOGHEAD);
			es.addStackTrace(ex);
			return false;
		}
		finally
		{
			close(stmt);
			releaseLocalJDBCConnection(conn);
		}
		}

		return false;
	}


	/**
	 * Retrieves a value of the given session through fnd_session_management.GETID.
	 *
	 * @param enumID Identifies which session value to retrieve.
	 * @param sessionID The session to read.
	 *
	 * @return String containing the value of the session variable, or null on error.
	 */
	public String getID(int enumID, int sessionID)
	{
		final String LOGHEAD = "WebAppsContext.getID";

		final String SQL_getID =
			"begin "	+
			":1 := fnd_session_management.GETID(:2,:3);"	+
			"end;";

		Connection conn = getLocalJDBCConnection(LOGHEAD);
		String id = null;
		OracleCallableStatement stmt = null;

		if (conn != null) {
		try
		{
			stmt = (OracleCallableStatement) conn.prepareCall(SQL_getID);
			stmt.setInt(2, enumID);
         stmt.setInt(3, sessionID);
			stmt.registerOutParameter(1, Types.VARCHAR, 0, 110);
			stmt.execute();

			id = stmt.getString(1);
		}
		catch (SQLException ex)
		{
			ErrorStack es = getErrorStack();
			es.addMessage("FND", "SQL_PLSQL_ERROR");
			es.addToken("ERRNO", ex.getErrorCode());
			es.addToken("REASON", ex.toString());
			es.addToken("ROUTINE", LOGHEAD);
			es.addStackTrace(ex);
			id = null;
		}
		finally
		{
			close(stmt);
			releaseLocalJDBCConnection(conn);
		}
		}

		return id;
	}

	/**
	 * Retrieves a value of the current session.
	 *
	 * @param enumID Identifies which session value to retrieve.
	 *
	 * @return String containing the value of the session variable,
	 * or enumID as a string if there is no current session.
	 */
	public String getID(int enumID)
	{
		String sid = mEnvStore.getEnv(Const.ICX_SESSION_ID);
		return (sid != null)? getID(enumID, Integer.parseInt(sid)) : String.valueOf(enumID);
	}


	/**
	 * Create a session for the user, given a userID.  This is done inside PL/SQL
	 * using the fnd_session_management.createSession() method.
	 *
	 * @param userID ID of the user to create the session for.
	 *
	 * @return False the session could not be created.
	 */
	public boolean createSession(int userID)
	{
		final String LOGHEAD = "WebAppsContext.createSession";
		Connection conn = getLocalJDBCConnection(LOGHEAD);

		if (conn == null) {
			ErrorStack es = getErrorStack();
			es.addMessage("FND", "NO CONNECTION");
			es.addToken("ROUTINE", LOGHEAD);
			es.addMessage("FND", "GETLOCALJDBCCONNECTION FAILED");
			return false;
		}

		try
		{
		OraclePreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			String uCheckSql = "select USER_ID "+
							  "  from FND_USER "+
							  " where USER_ID = :1 " +
							  "   and (END_DATE is NULL or END_DATE > sysdate)";
			stmt = (OraclePreparedStatement) conn.prepareCall(uCheckSql);
			stmt.defineColumnType(1, Types.NUMERIC);
			stmt.setInt(1, userID);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				getErrorStack().addMessage("FND", "SECURITY_APPL_USERID_INVALID");
				return false;
			}
		}
		catch (SQLException ex) {
			ErrorStack es = getErrorStack();
			es.addMessage("FND", "SQL_PLSQL_ERROR");
			es.addToken("ERRNO", ex.getErrorCode());
			es.addToken("REASON", ex.toString());
			es.addToken("ROUTINE", LOGHEAD+"(userId="+userID+")");
			es.addMessage("ICX", "ICX_SESSION_FAILED");
			es.addStackTrace(ex);

			return false;
		}
		finally
		{
			close(stmt, rs);
		}

		String sessionMode = mEnvStore.getEnv(Const.ICX_PV_SESSION_MODE);
		if (sessionMode == null) {
			String appsSSO = getProfileStore().getSpecificProfile("APPS_SSO", String.valueOf(userID), null, null);
			if (appsSSO == null || "SSWA".equals(appsSSO)) {
				sessionMode = "115P";
			}
			else if ("SSWA_SSO".equals(appsSSO)) {
				sessionMode = "115J";
			}
			else {
				sessionMode = "115X";
			}
			mEnvStore.setEnv(Const.ICX_PV_SESSION_MODE, sessionMode);
		}

		// Create the session and fetch its keys, then its session cookie value.
		{
			int sessionID = -1;
			OracleCallableStatement statement = null;
			final String sql = "declare"+
							   "  sid number;"+
							   "  l_enc_key icx_sessions.enc_key%type := null;"+
							   "  l_mac_key icx_sessions.mac_key%type := null;"+
							   "begin"+
							   "  sid := fnd_session_management.createSession("+
							   "          p_user_id   => :1,"+
							   "          c_mode_code => :2,"+
							   "          p_server_id => :3);"+
							   "  if sid > -1 then"+
							   "    select enc_key, mac_key"+
							   "      into l_enc_key, l_mac_key"+
							   "      from icx_sessions"+
							   "     where session_id = sid;"+
							   "  end if;"+
							   "  :4 := sid;"+
							   "  :5 := l_enc_key;"+
							   "  :6 := l_mac_key;"+
							   "end;";
			try
			{
				statement = (OracleCallableStatement) conn.prepareCall(sql);
				statement.setInt(1, userID);
				statement.setString(2, sessionMode);
				statement.setString(3, getApplServerID());
				statement.registerOutParameter(4, Types.INTEGER);
				statement.registerOutParameter(5, Types.BINARY, 0, 32);
				statement.registerOutParameter(6, Types.BINARY, 0, 32);
				statement.execute();
				sessionID = statement.getInt(4);
				if (sessionID == -1) throw new SQLException("-1 SessionId");

				mEnvStore.setEnv(Const.ICX_SESSION_ID, String.valueOf(sessionID));
				setCryptoContext(statement.getBytes(5), statement.getBytes(6));
			}
			catch (SQLException ex)
			{
				ErrorStack es = getErrorStack();
				es.addMessage("FND", "SQL_PLSQL_ERROR");
				es.addToken("ERRNO", ex.getErrorCode());
				es.addToken("REASON", ex.toString());
				es.addToken("ROUTINE", LOGHEAD+"(userId="+userID+",sessionMode='"+sessionMode+"','"+getApplServerID()+"')");
				es.addMessage("ICX", "ICX_SESSION_FAILED");
				es.addStackTrace(ex);
				return false;
			}
			finally
			{
				close(statement);
			}

			try
			{
				statement = (OracleCallableStatement) conn.prepareCall(
					"begin :1 := fnd_session_utilities.SessionID_to_XSID(:2);end;");
				statement.setInt(2, sessionID);
				statement.registerOutParameter(1, Types.VARCHAR, 0, 2048);
				statement.execute();
				mEnvStore.setEnv(Const.ICX_SESSION_COOKIE_VALUE, statement.getString(1));
			}
			catch (SQLException ex)
			{
				ErrorStack es = getErrorStack();
				es.addMessage("FND", "SQL_PLSQL_ERROR");
				es.addToken("ERRNO", ex.getErrorCode());
				es.addToken("REASON", ex.toString());
				es.addToken("ROUTINE", LOGHEAD+"(sessionId="+sessionID+")");
				es.addMessage("ICX", "ICX_SESSION_FAILED");
				es.addStackTrace(ex);
				return false;
			}
			finally
			{
				close(statement);
			}
			mEnvStore.setEnv(Const.USER_ID, String.valueOf(userID));
			return true;
		}
		}
		finally
		{
			releaseLocalJDBCConnection(conn);
		}
	}

	/**
	 * Create a session for the user, given a username.  This is done inside PL/SQL
	 * using the fnd_session_management.createSession() method.
	 *
	 * @param username Username to create session for.
	 *
	 * @return False the session could not be created.
	 */
	public boolean createSession(String username)
	{
		int userID = getUserIdFromName(username);
		if (userID != -1)
		{
			return createSession(userID);
		}
		else
		{
			ErrorStack es = getErrorStack();
			es.addMessage("FND", "No such user exists");
			es.addToken("ROUTINE", "WebAppsContext.createSession");
			return false;
		}
	}

	/**
	* This method creates a transaction id for the given session.
	*
	* @param aSessionId Session to create it with.
	*
	* @return Integer transaction id or -1 if creation fails.
	*/
	public int createTransaction(int aSessionId)
	{
		final String LOGHEAD = "WebAppsContext.createTransaction";

		OracleCallableStatement stmt = null;
		int transaction_Id = -1;
		Connection conn = getLocalJDBCConnection(LOGHEAD);

		if (conn != null) {
		try
		{
			stmt = (OracleCallableStatement)conn.prepareCall(
				"begin :1 := fnd_session_management.CREATETRANSACTION(:2);end;");
			stmt.setInt(2, aSessionId);
			stmt.registerOutParameter(1, Types.INTEGER);
         stmt.execute();

			transaction_Id = stmt.getInt(1);
			mEnvStore.setEnv(Const.ICX_TRANSACTION_ID, String.valueOf(transaction_Id));
         mEnvStore.setEnv(Const.ICX_ENC_TRANSACTION_ID, String.valueOf(transaction_Id));
		}
		catch (SQLException ex)
		{
			ErrorStack es = getErrorStack();
			es.addMessage("FND", "SQL_PLSQL_ERROR");
			es.addToken("ERRNO", ex.getErrorCode());
			es.addToken("REASON", ex.toString());
			es.addToken("ROUTINE", LOGHEAD);
			es.addMessage("ICX", "ICX_CREATE_TRANSACTION_FAILED");
			es.addStackTrace(ex);
			transaction_Id = -1;
		}
		finally
		{
			close(stmt);
			releaseLocalJDBCConnection(conn);
		}
		}
		else {
			ErrorStack es = getErrorStack();
			es.addMessage("FND", "NO CONNECTION");
			es.addToken("ROUTINE", LOGHEAD);
			es.addMessage("FND", "GETLOCALJDBCCONNECTION FAILED");
			return -1;
		}

		return transaction_Id;
	}


	/**
	 * This method verifies that the given session still has the given transaction id, and if it does not,
	 * it creates a new transaction.
	 *
	 * @return Integer transaction id or -1 if creation fails.
	 */
	public int verifyTransaction(String p_enc_session_cookie, int p_transaction_Id)
	{
		final String LOGHEAD = "WebAppsContext.verifyTransaction";

		OracleCallableStatement stmt = null;
		int transaction_Id = -1;
		Connection conn = getLocalJDBCConnection(LOGHEAD);

		if (conn != null) {
		try
		{
			stmt = (OracleCallableStatement)conn.prepareCall(
				"DECLARE "+
				"  sess_id  number;"+
				"  tranx_id number;"+
				"  new_tranx_id number;"+
				"  cursor c1 is"+
				"    select transaction_id"+
				"      from icx_transactions"+
				"     where session_id = sess_id"+
				"       and transaction_id = tranx_id;"+
				"BEGIN"+
				"  sess_id := fnd_session_utilities.XSID_to_SessionID(:1);"+
				"  tranx_id := :2;"+
				"  open c1;"+
				"  fetch c1 into new_tranx_id;"+
				"  if c1%notfound then"+
				"    new_tranx_id := fnd_session_management.CREATETRANSACTION(sess_id);"+
				"  end if;"+
				"  :3 := new_tranx_id;"+
				"END;");

			stmt.setString(1, p_enc_session_cookie);
			stmt.setInt(2, p_transaction_Id);
			stmt.registerOutParameter(3, Types.INTEGER);
         stmt.execute();

			transaction_Id = stmt.getInt(3);
			mEnvStore.setEnv(Const.ICX_TRANSACTION_ID, String.valueOf(transaction_Id));

		}
		catch (SQLException ex)
		{
			mErrorStack.addMessage("FND", "SQL_PLSQL_ERROR");
			mErrorStack.addToken("ERRNO", ex.getErrorCode());
			mErrorStack.addToken("REASON", ex.toString());
			mErrorStack.addToken("ROUTINE", LOGHEAD);
			mErrorStack.addStackTrace(ex);
			transaction_Id = -1;
		}
		finally
		{
			close(stmt);
			releaseLocalJDBCConnection(conn);
		}
		}
		else {
			mErrorStack.addMessage("FND", "NO CONNECTION");
			mErrorStack.addToken("ROUTINE", LOGHEAD);
			mErrorStack.addMessage("FND", "GETLOCALJDBCCONNECTION FAILED");
			return -1;
		}

		return transaction_Id;
	}


	//-- Now a utility method to convert userName to userId
	private int getUserIdFromName(String username)
	{
		final String LOGHEAD = "WebAppsContext.getUserIdFromName";

		int userID = -1;
		Connection conn = getLocalJDBCConnection(LOGHEAD);
		String sql =
			"select USER_ID "+
			"  from FND_USER"+
			" where USER_NAME = :1 " +
			"   and (END_DATE is NULL or END_DATE > sysdate)";

		OraclePreparedStatement stmt = null;
		ResultSet rs = null;

		if (conn != null) {
		try
		{
			stmt = (OraclePreparedStatement)conn.prepareCall(sql);
			stmt.defineColumnType(1, Types.NUMERIC);
			stmt.setString(1, username);
			rs = stmt.executeQuery();

			if ( rs.next() )
			{
				userID = rs.getInt(1);
			}
			else
			{
				getErrorStack().addMessage("FND", "SECURITY_APPL_USERID_INVALID");
				userID = -1;
			}
		}
		catch (SQLException ex)
		{
			ErrorStack es = getErrorStack();
			es.addMessage("FND", "SQL_PLSQL_ERROR");
			es.addToken("ERRNO", ex.getErrorCode());
			es.addToken("REASON", ex.toString());
			es.addToken("ROUTINE", LOGHEAD);
			es.addStackTrace(ex);
			userID = -1;
		}
		finally
		{
			close(stmt, rs);
			releaseLocalJDBCConnection(conn);
		}
		}
		else {
			ErrorStack es = getErrorStack();
			es.addMessage("FND", "NO CONNECTION");
			es.addToken("ROUTINE", LOGHEAD);
			es.addMessage("FND", "GETLOCALJDBCCONNECTION FAILED");
			return -1;
		}

		return userID;
	}



	/**
	* Returns the name of the cookie that will contain the session ID.
	* @return String name of the cookie/parameter to set.
	*/
	public String getSessionCookieName()
	{
		String LOGHEAD = "WebAppsContext.getSessionCookieName";
		String sessionCookieName = null;

		// Use the cookie name cached in the DBC properties, if any.
		Hashtable dbcProperties = getAppsEnvironmentStore().getDBCProperties();
		if (dbcProperties != null)
		{
			sessionCookieName = (String)dbcProperties.get("ICX_COOKIE_NAME");
			if (sessionCookieName != null)
				return sessionCookieName;
		}

		Connection conn = getLocalJDBCConnection(LOGHEAD);

		if (conn != null) {
		OracleCallableStatement st = null;
		try
		{
			st = (OracleCallableStatement)conn.prepareCall(
				"begin"+
				"  :1 := FND_SESSION_MANAGEMENT.getsessioncookiename;"+
				"end;");
			st.registerOutParameter(1, Types.VARCHAR,0,81);
			st.execute();

			sessionCookieName = st.getString(1);
		}
		catch (SQLException ex)
		{
			ErrorStack es = getErrorStack();
			es.addMessage("FND", "SQL_PLSQL_ERROR");
			es.addToken("ERRNO", ex.getErrorCode());
			es.addToken("REASON", ex.toString());
			es.addToken("ROUTINE", LOGHEAD);
			es.addStackTrace(ex);
		}
		finally
		{
			close(st);
			releaseLocalJDBCConnection(conn);
		}
		}

		if (dbcProperties != null && sessionCookieName != null)
		{
			dbcProperties.put("ICX_COOKIE_NAME", sessionCookieName);
		}
		return sessionCookieName;
	}

	/**
	* Returns the domain of the session cookie from ICX_PARAMETERS.
	* @return String domain of the session cookie, or null.
	*/
	public String getSessionCookieDomain()
	{
		String domain = null;
		String LOGHEAD = "WebAppsContext.getSessionCookieDomain";
		Connection conn = getLocalJDBCConnection(LOGHEAD);

		if (conn != null) {
		OraclePreparedStatement st = null;
		ResultSet rs = null;
		try
		{
			st = (OraclePreparedStatement) conn.prepareCall("select SESSION_COOKIE_DOMAIN "+"  from ICX_PARAMETERS");
			st.defineColumnType(1, Types.VARCHAR,30);
			rs = st.executeQuery();
			if (rs.next()) {domain = rs.getString(1);}
		}
		catch (SQLException ex)
		{
			ErrorStack es = getErrorStack();
			es.addMessage("FND", "SQL_PLSQL_ERROR");
			es.addToken("ERRNO", ex.getErrorCode());
			es.addToken("REASON", ex.toString());
			es.addToken("ROUTINE", LOGHEAD);
			es.addStackTrace(ex);
		}
		finally
		{
			close(st, rs);
			releaseLocalJDBCConnection(conn);
		}
		}
		else {
			ErrorStack es = getErrorStack();
			es.addMessage("FND", "NO CONNECTION");
			es.addToken("ROUTINE", LOGHEAD);
			es.addMessage("FND", "GETLOCALJDBCCONNECTION FAILED");
		}
		return domain;
	}

	/**
	* Returns the value of the cookie that will contain the session ID.
	* @return String value of the session cookie.
	*/
	public String getSessionCookieValue() {
		return mEnvStore.getEnv(Const.ICX_SESSION_COOKIE_VALUE);
	}


	private PrivateKey m_encKey, m_macKey;
	private CryptoContext m_cryptoContext;
	private HMAC m_hmac = new HMAC(HMAC.HMAC_MD5);
	static boolean mLoaded = true;

	private CryptoContext setCryptoContext(byte[] enckeyBytes, byte[] mackeyBytes)
	{
		if (enckeyBytes != null) setSessionEncKey(enckeyBytes);
		if (mackeyBytes != null) setSessionMACKey(mackeyBytes);

		if (enckeyBytes != null && mackeyBytes != null) {
		  m_cryptoContext = new CryptoContext(enckeyBytes, mackeyBytes);
		  return m_cryptoContext;
		} else {
		  m_cryptoContext = null;
		  return null;
		}
	}


	  private synchronized SessionKey setSessionEncKey(byte[] enckeyBytes)
	  {
		if (enckeyBytes == null) {
		  m_encKey = null;
		  return null;
		} else {
		  return m_encKey = new PrivateKey(enckeyBytes, true);
		}
	  }

	  public SessionKey getSessionEncKey()
	  {
		return (m_encKey);
	  }

	  public byte[] getEncKey()
	  {
		CryptoKey k = getSessionEncKey();
		if (k != null) {
		  return k.getBytes();

		} else {
		  return null;
		}
	  }


	private synchronized SessionKey setSessionMACKey(byte[] mackeyBytes)
	{
		m_hmac.setKey(mackeyBytes);
		if (mackeyBytes == null) {
		  m_macKey = null;
		  return null;
		} else {
		  return m_macKey = new PrivateKey(mackeyBytes, true);
		}
	}
	public SessionKey getSessionMACKey()
	{
		return (m_macKey);
	}

	public HMAC getSessionMAC()
	{
		if (m_macKey == null) {
		  return null;
		} else {
		  return m_hmac ;
		}
	}
	public byte[] getMacKey()
	{
		CryptoKey k = getSessionMACKey();
		if (k != null) {
		  return k.getBytes();

		} else {
		  return null;
		}
	}


  public CryptoContext getCryptoContext()
  {
	return (m_cryptoContext);
  }


	/**
	 * Destroys this context and all references to other objects inside this
	 * context.
	 */
	public void freeWebAppsContext()
	{
		free();
	}


	public String getSessionId()
	{
		mSessionId = mEnvStore.getEnv(Const.ICX_SESSION_ID);
		if (mSessionId == null) mSessionId = super.getSessionId();
		return mSessionId;
	}

	public int getSessionIdAsInt()
	{
		String sid = getSessionId();
		int id = -1;
		if (sid != null) {
			try {
				id = Integer.parseInt(sid);
			} catch (NumberFormatException ex) {
			}
		}
		return id;
	}


	public boolean updateSessionContext(int applicationId, int responsibilityId, int securityGroupId)
	{
		return setSecurityContext(-1, getUserId(), responsibilityId, applicationId, securityGroupId, -1, null);
	}

	private boolean updateIcxSessionContext(int p_function_id, int p_responsibility_id, int p_application_id, int p_security_group_id, int p_tranx_id, Connection conn)
	{
		String logHead = "updateIcxSessionContext()";
		if (isLoggingEnabled(Log.PROCEDURE)) {
			logWrite(logHead, "BEGIN", Log.PROCEDURE);
		}
		boolean ret = false;
		if (conn == null)
		{
			conn = getLocalJDBCConnection("WebAppsContext.updateIcxSessionContext");
			if (conn != null)
			{
				try{
					ret = updateIcxSessionContextPrivate(p_function_id, p_responsibility_id, p_application_id, p_security_group_id, p_tranx_id, conn);
				}finally{
					releaseLocalJDBCConnection(conn);
				}
			}
		}
		else
		{
			ret = updateIcxSessionContextPrivate(p_function_id, p_responsibility_id, p_application_id, p_security_group_id, p_tranx_id, conn);
		}
		if (!ret && isLoggingEnabled(Log.EXCEPTION)) {
			logWrite(logHead, "updateIcxSessionContext() failed", Log.EXCEPTION);
		}
		if (isLoggingEnabled(Log.PROCEDURE)) {
			logWrite(logHead, "END", Log.PROCEDURE);
		}
		return ret;
	}

	private boolean updateIcxSessionContextPrivate(int p_function_id, int p_responsibility_id, int p_application_id, int p_security_group_id, int p_tranx_id, Connection conn)
	{
		boolean ret = false;
		String plSql =
			"begin fnd_session_management.updateSessionContext(p_function_id=>:1"+
			",p_application_id=>:2,p_responsibility_id=>:3,p_security_group_id=>:4"+
			",p_session_id=>:5,p_transaction_id=>:6); end;";
		OracleCallableStatement call = null;

		try{
			call = (OracleCallableStatement)conn.prepareCall(plSql);
			if (p_function_id == -1)
				call.setNull(1, Types.NUMERIC);
			else
				call.setInt(1, p_function_id);

			call.setInt(2, p_application_id);
			call.setInt(3, p_responsibility_id);
			call.setInt(4, p_security_group_id);
			call.setInt(5, getSessionIdAsInt());

			if (p_tranx_id == -1)
				call.setNull(6, Types.NUMERIC);
			else
				call.setInt(6, p_tranx_id);

			call.execute();
			ret = true;
		}catch(SQLException se){
			ErrorStack es = getErrorStack();
			es.addMessage("FND", "SQL_PLSQL_ERROR");
			es.addToken("ERRNO", se.getErrorCode());
			es.addToken("REASON", se.toString());
			es.addToken("ROUTINE", "fnd_session_management.updateSessionContext" );
			es.addStackTrace(se);
		}finally {
			try {
				if (call != null) call.close();
			} catch (SQLException ex) {
			}
		}
		return ret;
	}

	/**
	* Sets the user's context information based on the values passed into the function and
	* updates the ICX session context with the function and transaction as well.
	*
	* @param p_function_id The function id of the function to create context for.
	* @param p_user_id The ID of the user to create the context in.
	* @param p_responsibility_id The responsibility to create the context in.
	* @param p_application_id The application ID to associate with the context.
	* @param p_security_group_id The security group ID to associate with the context.
	* @param p_transaction_id The transaction ID to associate with the context.
	*
	* @return True if the context was created.  False if it was not.
	*/
	public boolean setSecurityContext(int p_function_id, int p_user_id, int p_responsibility_id, int p_application_id,
									int p_security_group_id, int p_transaction_id, Connection conn)
	{
		boolean ret = super.setSecurityContext(p_user_id, p_responsibility_id, p_application_id, p_security_group_id, conn);
		if (ret)
		{
			updateIcxSessionContext( p_function_id,	p_responsibility_id, p_application_id, p_security_group_id, p_transaction_id, conn);
		}
		return ret;
	}


	/**
	* Returns the URL to run a function in the given responsibility context.
	* @param p_function_id The ID of the function.
	* @param p_resp_appl_id The responsibility application ID.
	* @param p_resp_id The responsibility ID.
	* @param p_security_group_id The security group ID.
	*
	* @return the run function URL or null if there was a problem.
	*/
	public String getURL(int p_function_id, int p_resp_appl_id,
							   int p_resp_id, int p_security_group_id)
	{
		Connection conn = getLocalJDBCConnection("WebAppsContext.getURL");

		if (conn == null) {
			ErrorStack es = getErrorStack();
			es.addMessage("FND", "NO CONNECTION");
			es.addToken("ROUTINE", "WebAppsContext.getURL");
			es.addMessage("FND", "GETLOCALJDBCCONNECTION FAILED");
			return null;
		}
		getCurrentSessionId();
		String retValue = "";

		final String sql = "begin :1 := FND_RUN_FUNCTION.get_run_function_url("+
						   "   p_function_id       => :2,"+
						   "   p_resp_appl_id    => :3,"+
						   "   p_resp_id => :4,"+
						   "   p_security_group_id => :5);"+
						   "end;";

		OracleCallableStatement stmt = null;
		try
		{
			stmt = (OracleCallableStatement)conn.prepareCall(sql);

			stmt.setInt(2, p_function_id);
			stmt.setInt(3, p_resp_appl_id);
			stmt.setInt(4, p_resp_id);
			stmt.setInt(5, p_security_group_id);
			stmt.registerOutParameter(1, Types.VARCHAR,0,2000);
			stmt.execute();

			retValue = stmt.getString(1);
		}
		catch (SQLException ex)
		{
			ErrorStack es = getErrorStack();
			es.addMessage("FND", "SQL_PLSQL_ERROR");
			es.addToken("ERRNO", ex.getErrorCode());
			es.addToken("REASON", ex.toString());
			es.addToken("ROUTINE", "FND_RUN_FUNCTION.get_run_function_url");
			es.addStackTrace(ex);
			retValue = null;
		}
		finally
		{
			close(stmt);
			releaseLocalJDBCConnection(conn);
		}

		return retValue;
	}// END getURL()


	public String getRecreateURL (String encryptedSessionId)
	{

		Connection conn = getLocalJDBCConnection("WebAppsContext.getRecreateURL");

		if (conn != null) {

		OracleCallableStatement stmt = null;
		int sessionId = decryptSessionCookie(encryptedSessionId);
		String closeUrl = getURLUtils().jspAgent() + "jsp/fnd/close.jsp";
		String sql = "DECLARE "+
			  "  username varchar2(100);"+
			  "  session_id number; " +
			  "BEGIN "+
			  "  session_id := :1;"+
			  "  username := fnd_session_management.getid(fnd_session_management.PV_USERNAME, null);"+
			  "  :2 := fnd_sso_manager.getLoginUrl(:3);"+
			  "END; ";

		try
		{
			stmt = (OracleCallableStatement)conn.prepareCall(sql);
			stmt.setInt(1, sessionId);
			stmt.setString(3, closeUrl);
			stmt.registerOutParameter(2, Types.VARCHAR,0,600);
			stmt.execute();
			return stmt.getString(2);

		}
		catch (SQLException ex)
		{
			ErrorStack es = getErrorStack();
			es.addMessage("FND", "SQL_PLSQL_ERROR");
			es.addToken("ERRNO", ex.getErrorCode());
			es.addToken("REASON", ex.toString());
			es.addToken("ROUTINE", "FND_SSO_MANAGER.GETLOGINURL");
			es.addStackTrace(ex);

			return ("ERROR - " + ex);
		}
		finally
		{
			close(stmt);
			releaseLocalJDBCConnection(conn);
		}

		}

		return "ERROR - Unable to get JDBC connection!";
	}

	public String getLoginURL()
	{
		try {
			// invoke oracle.apps.fnd.sso.SSOManager.getLoginUrl()
			Class c = Class.forName("oracle.apps.fnd.sso.SSOManager");
			Method m = c.getMethod("getLoginUrl", null);
			return (String)m.invoke(null, null);
		} catch (Exception e) {
			return null;
		}
	}


	public String getClientEncoding()
	{
		return getProfileStore().getProfile("ICX_CLIENT_IANA_ENCODING");
	}

	public boolean isPortalEnabled()
	{
		String isportal = getProfileStore().getProfile("APPS_PORTAL");
		return isportal != null;
	}

	/**
	* Returns whether the session is a SSO session
	* @param sessionID - session Id
	*/
	public boolean isSSOSession(int sessionID)
	{
		final String LOGHEAD = "WebAppsContext.isSSOSession";

		Connection conn = getLocalJDBCConnection(LOGHEAD);

		if (conn != null) {
		OraclePreparedStatement st = null;
		ResultSet rs = null;
		try{
			st = (OraclePreparedStatement) conn.prepareStatement("select mode_code from icx_sessions where session_id = :1");
			st.defineColumnType(1, Types.VARCHAR,30);
			st.setInt(1, sessionID);
			rs = st.executeQuery();
			String modecode = null;
			if (rs.next()) {
				modecode = rs.getString(1);
			}
			return modecode != null && modecode.equals("115X");
		}
		catch (SQLException ex)
		{
			ErrorStack es = getErrorStack();
			es.addMessage("FND", "SQL_PLSQL_ERROR");
			es.addToken("ERRNO", ex.getErrorCode());
			es.addToken("REASON", ex.toString());
			es.addToken("ROUTINE", LOGHEAD);
			es.addStackTrace(ex);
		}
		finally
		{
			close(st, rs);
			releaseLocalJDBCConnection(conn);
		}
		}
		else {
			ErrorStack es = getErrorStack();
			es.addMessage("FND", "NO CONNECTION");
			es.addToken("ROUTINE", LOGHEAD);
			es.addMessage("FND", "GETLOCALJDBCCONNECTION FAILED");
			return false;
		}

		return false;
	}


	/**
	* Returns whether the session identified by the encrypted session ID is a SSO session.
	* @param encryptedSessionID - encrypted session ID.
	*/
	public boolean isSSOSession(String encryptedSessionID)
	{
		int sessionID = decryptSessionCookie(encryptedSessionID);
		return isSSOSession(sessionID);
	}

	/**
	* Set up the NLS infomation.
	* If nlsLanguage is not null, the language code is taken from it;
	* otherwise nlsLanguage is looked up from langCode.
	* The icx_sessions table is updated as well when the NLS context is set.
	*/
	public boolean setNLSContext(String
		langCode, String nlsLanguage, String nlsTerritory,
		String nlsDateFormat, String nlsDateLang,
		String nlsNumChars, String nlsSort)
	{
		final String LOGHEAD = "WebAppsContext.setNLSContext";

		if (isLoggingEnabled(Log.PROCEDURE)) {
			logWrite(LOGHEAD, new Object[] {langCode, nlsLanguage, nlsTerritory, nlsDateFormat, nlsDateLang, nlsNumChars, nlsSort}, "BEGIN", Log.PROCEDURE);
		}

		int sessionID = getSessionIdAsInt();
		if (sessionID == -1) {
			if (isLoggingEnabled(Log.ERROR)) {
				logWrite(LOGHEAD, "Session ID is null.", Log.ERROR);
			}
			return false;
		}

		boolean ret = false;
		Connection conn = getLocalJDBCConnection();

		if (conn == null) {
			if (isLoggingEnabled(Log.ERROR)) {
				logWrite(LOGHEAD, "Connection is null.", Log.ERROR);
			}
		}
		else {
			setNls: {
				if (nlsLanguage != null) {
					LangInfo t = getLangInfo(null, nlsLanguage, conn);
					if (t == null) {
						if (isLoggingEnabled(Log.ERROR)) {
							logWrite(LOGHEAD, "pNlsLanguage might be invalid.", Log.ERROR);
						}
						ret = false;
						break setNls;
					}
					langCode = t.getLangCode();
				}
				if (nlsLanguage == null && langCode != null) {
					LangInfo t = getLangInfo(langCode, null, conn);
					if (t == null) {
						if (isLoggingEnabled(Log.ERROR)) {
							logWrite(LOGHEAD, "pLanguageCode might be invalid.", Log.ERROR);
						}
						ret = false;
						break setNls;
					}
					nlsLanguage = t.getNLSLanguage();
				}

				setNLSContext(nlsLanguage, nlsDateFormat, nlsDateLang, nlsNumChars, nlsSort, nlsTerritory);
				this.setCurrLang(langCode);

				// Update the NLS information in db.
				ret = setNLSInDB(conn);

				// Then update the icx_sessions table.
				if (ret)	{
					ret = updateIcxNlsContext(conn, sessionID);
				}
			}
		}
		releaseLocalJDBCConnection(conn);

		if (isLoggingEnabled(Log.PROCEDURE)) {
			logWrite(LOGHEAD, "END: returning " + ret, Log.PROCEDURE);
		}
		return ret;
	}


	/**
	 * Set the language context and update the icx_sessions table accordingly.
	 *
	 * @param nlsLanguage - The NLS language to set.
	 * @param nlsTerritory - The territory to set.
	 * @param nlsDateFormat - A date format mask to set
	 * @param nlsDateLang - the NLS language to set the date for
	 * @param nlsNumChars - the number format to set (decimals and group separators)
	 * @param nlsSort - the sort order to use
	 * @return boolean indicating success/failure
	 */
	public boolean setLanguageContext(String nlsLanguage, String nlsTerritory,
		String nlsDateFormat, String nlsDateLang,
		String nlsNumChars, String nlsSort, Connection conn)
	{
		String LOGHEAD = "setLanguageContext()";
		if (isLoggingEnabled(Log.PROCEDURE)) {
			logWrite(LOGHEAD, "BEGIN", Log.PROCEDURE);
		}

		boolean retval = false;

		if (conn == null)
		{
			conn = getLocalJDBCConnection("WebAppsContext.setLanguageContext");
			if (conn != null)
			{
				try{
					retval = setLanguageContextInternal(nlsLanguage, nlsTerritory,
													  nlsDateFormat, nlsDateLang,
													  nlsNumChars, nlsSort, conn);
				}
				finally{
					releaseLocalJDBCConnection(conn);
				}
			}
		}
		else
		{
			retval = setLanguageContextInternal(nlsLanguage, nlsTerritory,
													  nlsDateFormat, nlsDateLang,
													  nlsNumChars, nlsSort, conn);
		}
		if (isLoggingEnabled(Log.PROCEDURE)) {
			logWrite(LOGHEAD, "END", Log.PROCEDURE);
		}
		return retval;
	}

	private boolean setLanguageContextInternal(String nlsLanguage, String nlsTerritory,
		String nlsDateFormat, String nlsDateLang,
		String nlsNumChars, String nlsSort, Connection conn)
	{
		if (nlsLanguage != null)
		{
			// set the mCurrLang
			LangInfo t = getLangInfo(null, nlsLanguage, conn);
			if (t != null)
			{
				this.setCurrLang(t.getLangCode()); // get lang info code
			}
		}

		if (super.setLanguageContext(nlsLanguage, nlsTerritory,
								   nlsDateFormat, nlsDateLang,
								   nlsNumChars, nlsSort,
								   conn))
		{
			return updateIcxNlsContext(conn, getSessionIdAsInt());
		}

		return false;
	}

	private boolean updateIcxNlsContext(Connection conn, int sessionID)
	{
		try{
			return updateIcxNlsContext(conn, sessionID,
	  				mEnvStore.getEnv(Const.LANG_CODE),
	  				mEnvStore.getEnv(Const.NLS_LANGUAGE),
	  				mEnvStore.getEnv(Const.NLS_DATE_FORMAT),
	  				mEnvStore.getEnv(Const.NLS_DATE_LANGUAGE),
	  				mEnvStore.getEnv(Const.NLS_NUMERIC_CHARACTERS),
	  				mEnvStore.getEnv(Const.NLS_SORT),
	  				mEnvStore.getEnv(Const.NLS_TERRITORY));
		}catch(IllegalArgumentException e){
			return false;
		}
	}

	/**
	* Updates the NLS context of the given session in the database
	* through fnd_session_management.set_session_nls.
	* Throws IllegalArgumentException if any argument is null.
	*/
	private boolean updateIcxNlsContext(Connection conn, int sessionID, String langCode,
		String nlsLanguage, String nlsDateFormat, String nlsDateLang,
		String nlsNumChars, String nlsSort, String nlsTerritory) throws IllegalArgumentException
	{
		String logHead = "WebAppsContext.updateIcxNlsContext";
		if (isLoggingEnabled(Log.PROCEDURE))
		{
			logWrite (logHead, new Object[] {conn, Integer.valueOf(sessionID), langCode,
				nlsLanguage, nlsDateFormat, nlsDateLang, nlsNumChars, nlsSort, nlsTerritory}, "BEGIN", Log.PROCEDURE);
		}

		if (conn == null || langCode == null || nlsLanguage == null || nlsDateFormat == null
			|| nlsDateLang == null || nlsNumChars == null || nlsSort == null || nlsTerritory == null)
		{
			throw new IllegalArgumentException();
		}

		if (isLoggingEnabled(Log.EVENT)) {
			logWrite(logHead, "calling fnd_session_management.set_session_nls("
						+ sessionID + ", " + nlsLanguage+ ", " + nlsDateFormat
						+ ", " + langCode	+", " + nlsDateLang + ", " + nlsNumChars
						+ ", " + nlsSort + ", " + nlsTerritory + ")", Log.EVENT);
		}

		final String SQL_Set_NLS = "begin fnd_session_management.set_session_nls(:1, :2, :3, :4, :5, :6, :7, :8);end;";

		OraclePreparedStatement stmt = null;
		try{
			stmt = (OracleCallableStatement) conn.prepareCall(SQL_Set_NLS);
			stmt.setInt(1, sessionID);
			stmt.setString(2, nlsLanguage);
			stmt.setString(3, nlsDateFormat);
			stmt.setString(4, langCode);
			stmt.setString(5, nlsDateLang);
			stmt.setString(6, nlsNumChars);
			stmt.setString(7, nlsSort);
			stmt.setString(8, nlsTerritory);
			stmt.execute();
		}
		catch (SQLException ex)
		{
			ErrorStack es = getErrorStack();
			es.addMessage("FND", "SQL_PLSQL_ERROR");
			es.addToken("ERRNO", ex.getErrorCode());
			es.addToken("REASON", ex.toString());
			es.addToken("ROUTINE", logHead);
			es.addStackTrace(ex);

			return false;
		}finally {
			close(stmt);
  	    }

		return true;
	}


	/**
	* Decrypt session id Returns session id if cookie is valid, otherwise return -1.
	*/
	private int decryptSessionCookie(String encryptedSessionID)
	{
		final String LOGHEAD = "WebAppsContext.decryptSessionCookie";
		final String SQL_decryptSessionCookie = "begin :1 := fnd_session_utilities.XSID_to_SessionID(:2);end;";
		int sessionID = -1;
		OracleCallableStatement stmt = null;
		Connection conn = getLocalJDBCConnection(LOGHEAD);

		if (conn != null)
		{
			try
			{
				stmt = (OracleCallableStatement)conn.prepareCall(SQL_decryptSessionCookie);
				stmt.setString(2, encryptedSessionID);
				stmt.registerOutParameter(1, Types.INTEGER);
				stmt.execute();
				sessionID = stmt.getInt(1);
			}
			catch (SQLException ex)
			{
				ErrorStack es = getErrorStack();
				es.addMessage("FND", "SQL_PLSQL_ERROR");
				es.addToken("ERRNO", ex.getErrorCode());
				es.addToken("REASON", ex.toString());
				es.addToken("ROUTINE", LOGHEAD);
				es.addStackTrace(ex);
				sessionID = -1;
			}
			finally
			{
				close(stmt);
				releaseLocalJDBCConnection(conn);
			}
		}
		else {
			ErrorStack es = getErrorStack();
			es.addMessage("FND", "NO CONNECTION");
			es.addToken("ROUTINE", LOGHEAD);
			es.addMessage("FND", "GETLOCALJDBCCONNECTION FAILED");
			return -1;
		}

		return sessionID;
	}

	/**
	* Loads the DBC File, generating its path when a hostname or ORACLE_SID is given.
	*/
	private void load(String hostname, String ORACLE_SID, String dbcFileName)
	{
		if (hostname != null || ORACLE_SID != null)
		{
			dbcFileName = generateDBCPath(hostname, ORACLE_SID, dbcFileName);
		}

		load(dbcFileName);
	}

	private void load(String dbcFileName)
	{
		getAppsEnvironmentStore().loadDbcFile(dbcFileName);
		setConnectionManager();
	}

	/**
	* Initializes the object.
	*/
	private void init()
	{
		String logHead = "WebAppsContext.init()";
		if (isLoggingEnabled(Log.PROCEDURE)) {
			logWrite(logHead, "BEGIN", Log.PROCEDURE);
		}

		setResourceStore();
		mSessionManager = new SessionManager(this);
		setProfileStore();
		setPreferenceStore();

		initLog();
		m_genericFileManager = new GenericFileManager(this);

		m_urlUtils = new URLUtils(this);

		mAppIdInfoList = mStAppIdInfoList;
		mAppShtNameInfoList = mStAppShtNameInfoList;
		mLangCodeInfoList = mStLangCodeInfoList;
		mNLSLangInfoList = mStNLSLangInfoList;

		if (isLoggingEnabled(Log.PROCEDURE)) {
			logWrite(logHead, "END", Log.PROCEDURE);
		}

		if (mEnvStore != null)
		{
			// Set Default Security Group
			mEnvStore.setEnv(Const.SECURITY_GROUP_ID, "0");
		}
	}


	private static Hashtable mStAppIdInfoList = new Hashtable();
	private static Hashtable mStAppShtNameInfoList = new Hashtable();
	private static Hashtable mStLangCodeInfoList = new Hashtable();
	private static Hashtable mStNLSLangInfoList = new Hashtable();


	/**
	 * Loads the NLS profile values missing from the environment store and
	 * sets them in the profile store and the environment store.
	 */
	protected boolean setProfileValues(Connection conn)
	{

		if (conn == null) return false;

		String misProfileNames = "";

		EnvironmentStore es = getEnvironmentStore();

		String NLSLang = es.getEnv(Const.NLS_LANGUAGE);
		String NLSNumChars = es.getEnv(Const.NLS_NUMERIC_CHARACTERS);
		String NLSDateFormat = es.getEnv(Const.NLS_DATE_FORMAT);
		String NLSDateLang = es.getEnv(Const.NLS_DATE_LANGUAGE);
		String NLSSort = es.getEnv(Const.NLS_SORT);
		String NLSTerritory = es.getEnv(Const.NLS_TERRITORY);

		int numProfiles = 0;

		if (NLSLang == null)
		{
			misProfileNames += "ICX_LANGUAGE;";
			numProfiles += 1;
		}
		if (NLSNumChars == null)
		{
			misProfileNames += "ICX_NUMERIC_CHARACTERS;";
			numProfiles += 1;
		}
		if (NLSDateFormat == null)
		{
			misProfileNames += "ICX_DATE_FORMAT_MASK;";
			numProfiles += 1;
		}
		if (NLSDateLang == null)
		{
			misProfileNames += "ICX_DATE_LANGUAGE;";
			numProfiles += 1;
		}
		if (NLSTerritory == null)
		{
			misProfileNames += "ICX_TERRITORY;";
			numProfiles += 1;
		}
		if (NLSSort == null)
		{
			misProfileNames += "ICX_NLS_SORT;";
			numProfiles += 1;
		}



		NativeProfileStore tempProStore = (NativeProfileStore) getProfileStore();

		String UserID = es.getEnv(Const.USER_ID);
		String RespID = es.getEnv(Const.RESP_ID);
		String RespApplID = es.getEnv(Const.RESP_APPL_ID);

		tempProStore.setDBEnvBegin(conn);
		String profileValues = tempProStore.getMultiSpecificProfileFromDB(numProfiles, misProfileNames, UserID, RespApplID, RespID, conn);
		tempProStore.setDBEnvEnd();

		StringTokenizer st = new StringTokenizer(misProfileNames, ";");

		try
		{
			for (int i = 1; i <= numProfiles; i++)
			{

				// A leading ';' marks a null profile value.
				if (!profileValues.startsWith(";"))
				{
					int position = profileValues.indexOf(";");
					String profileValue = profileValues.substring(0, position);
					if (i != numProfiles)
						profileValues = profileValues.substring(position+1);
					String profileName = st.nextToken();
					tempProStore.setProfile(profileName, profileValue, conn);

					// Update the environment store accordingly
					if (profileName.equals("ICX_DATE_FORMAT_MASK"))
							es.setEnv(Const.NLS_DATE_FORMAT, profileValue);
					else if (profileName.equals("ICX_NLS_SORT"))
							es.setEnv(Const.NLS_SORT, profileValue);
					else
							es.setEnv("NLS" + profileName.substring(3), profileValue);
				}
				else
				{
					profileValues = profileValues.substring(1);
					st.nextToken();
				}
			}

			return true;

		}
		catch (Exception e)
		{
			return false;
		}

	}

	/*
	** Gets the employee id of the user and the user name and sets
	* it in the EnvironmentStore.
	*/
	private Integer getEmployeeID(int userID, Connection conn)
	{
		String SQL_getEmployeeID = "select EMPLOYEE_ID, USER_NAME" + "  from FND_USER" + " where USER_ID = :1 ";

		OraclePreparedStatement stmt = null;
		ResultSet rs = null;
		Integer value = null;

		try
		{
			stmt = (OraclePreparedStatement)conn.prepareCall(SQL_getEmployeeID);
			stmt.defineColumnType(1, Types.NUMERIC);
			stmt.defineColumnType(2, Types.VARCHAR,100);

			stmt.setInt(1, userID);
			rs = stmt.executeQuery();

			if ( rs.next() )
			{
				int employeeId = rs.getInt(1);
				String tmpUserName = rs.getString(2);
				EnvironmentStore es = getEnvironmentStore();
				es.setEnv("EMPLOYEE_ID", String.valueOf(employeeId));
				es.setEnv("USER_NAME", tmpUserName);
				value = Integer.valueOf(employeeId);
			}
			else
			{
				ErrorStack es = getErrorStack();
				es.addMessage("FND", "SECURITY_APPL_USERID_INVALID");
			}
		}
		catch (SQLException ex)
		{
			ErrorStack es = getErrorStack();
			es.addMessage("FND", "SQL_PLSQL_ERROR");
			es.addToken("ERRNO", ex.getErrorCode());
			es.addToken("REASON", ex.toString());
			es.addToken("ROUTINE", "WebAppsContext.getEmployeeID");
			es.addMessage("ICX", "ICX_SESSION_FAILED");
			es.addStackTrace(ex);
		}
		finally
		{
			close(stmt, rs);
		}

		return value;
	}


	public boolean createAnonymousSession()
	{
		String guestPwd = getEnvStore().getEnv(Const.GUEST_USER_PWD);
		if (guestPwd != null)
		{
			int index = guestPwd.indexOf("/");
			if (index >= 0)
			{
				return createSession(guestPwd.substring(0, index).toUpperCase());
			}
		}
		ErrorStack es = getErrorStack();
		es.addMessage("FND", "FND_INVALID_GUEST_PROFILE");
		es.addToken("VALUE", guestPwd);
		return false;
	}


	public boolean convertSession(String oldSessionId, String userName)
	{
		String logHead =  "convertSession";
		String SQL_convertSession =
			"declare " +
			"  l_userid number; " +
			"begin " +
			"  select user_id into l_userid " +
			"    from fnd_user " +
			"   where user_name = upper(:1) " +
			"     and (end_date is null or end_date > sysdate); " +
			"" +
			"  update icx_sessions " +
			"     set user_id = l_userid, " +
			"         last_connect = sysdate, " +
			"         first_connect = sysdate, " +
			"         counter = 1 " +
			"   where session_id = fnd_session_utilities.XSID_to_SessionID(:2); " +
			"end;";

		Connection conn = getLocalJDBCConnection(logHead);

		if (conn != null)
		{
			boolean ret = true;
			PreparedStatement stmt = null;
			try
			{
				stmt = conn.prepareCall(SQL_convertSession);
				stmt.setString(1, userName);
				stmt.setString(2, oldSessionId);
				stmt.execute();
			}
			catch (SQLException ex)
			{
				ErrorStack es = getErrorStack();
				es.addMessage("FND", "SQL_PLSQL_ERROR");
				es.addToken("ERRNO", ex.getErrorCode());
				es.addToken("REASON", ex.toString());
				es.addToken("ROUTINE", "WebAppsContext.convertSession");
				es.addStackTrace(ex);
				ret = false;
			}
			finally
			{
				close(stmt);
				releaseLocalJDBCConnection(conn);
			}
			return ret;
		}
		return false;
	}

	/**
	 * Get the user name associate with the validated session
	 *
	 * @param encryptedSessionId session Id
	 * @return the user name associated with the session id
	 */
	String getUserFromSession(String encryptedSessionId)
	{
		String logHead =  "getUserFromSession";
		String SQL_getUserFromSession =
          "DECLARE "+
		  "username varchar2(100); "+
		  "l_session_id number; "+
		  "BEGIN "+
		  " l_session_id := fnd_session_utilities.XSID_to_SessionID(:1); "+
		  "username := fnd_session_management.getid(fnd_session_management.PV_USERNAME, l_session_id); "+
		  ":2 := username;"+
		  "END; ";

		String username = null;
		Connection conn = getLocalJDBCConnection(logHead);

		if (conn != null) {

		OracleCallableStatement stmt = null;
		try
		{
			stmt = (OracleCallableStatement)conn.prepareCall(SQL_getUserFromSession);
			stmt.setString(1, encryptedSessionId);
			stmt.registerOutParameter(2, Types.VARCHAR,0,100);
			stmt.execute();

			username = stmt.getString(2);
		}
		catch (SQLException ex)
		{
			ErrorStack es = getErrorStack();
			es.addMessage("FND", "SQL_PLSQL_ERROR");
			es.addToken("ERRNO", ex.getErrorCode());
			es.addToken("REASON", ex.toString());
			es.addToken("ROUTINE", "WebAppsContext.getUserFromSession");
			es.addStackTrace(ex);
			return null;
		}
		finally
		{
			close(stmt);
			releaseLocalJDBCConnection(conn);
		}

		}

		return username;
	}

	
	/**
	 * Get the HOME URL from the ICX_PARAMETERS table
	 *
	 * @return the HOME URL, or null
	 */
	public String getHomeURL()
	{
	    String homeURL=null;
		String logHead =  "getHomeURL";
		String SQL_getHomeURL = "select home_url from icx_parameters";
		Connection conn = getLocalJDBCConnection(logHead);
		PreparedStatement stmt = null;
		ResultSet rs = null;

		if (conn == null)
		{
			return null;
		}

		try
		{
			stmt = conn.prepareCall(SQL_getHomeURL);
						
			rs = stmt.executeQuery();
				if(rs.next()){
					homeURL=rs.getString(1);
				}		

		}
		catch (SQLException ex)
		{
			ErrorStack es = getErrorStack();
			es.addMessage("FND", "SQL_PLSQL_ERROR");
			es.addToken("ERRNO", ex.getErrorCode());
			es.addToken("REASON", ex.toString());
			es.addToken("ROUTINE", "WebAppsContext.getHomeURL");
			es.addStackTrace(ex);			
		}
		finally
		{
			close(stmt, rs);
			releaseLocalJDBCConnection(conn);
		}

		return homeURL;
	}

	public boolean isSSOEnabled()
	{
		String appsSSO = getProfileStore().getProfile("APPS_SSO");
		return appsSSO != null
				&& (appsSSO.equals("SSO_SDK") || appsSSO.equals("SSWA_SSO"));
	}

	public boolean isHosted()
	{
		String esg = getProfileStore().getProfile("ENABLE_SECURITY_GROUPS");
		return "HOSTED".equals(esg);
	}

	private String getApplServerID()
	{
		String sid = mEnvStore.getEnv(Const.APPL_SERVER_ID);
		if (sid == null) {
			return "-1";
		}
		return sid;
	}

	public String computeMAC(String data)
	{
		if (m_hmac == null) return null;
		return m_hmac.getHMAC(data, Utils.BASE64);
	}

	public String computeMACInLine(String data)
	{
		if (data == null) return null;
		return data+computeMAC(data);
	}

	public boolean validateMAC(String data, String mac)
	{
		if (mac == null || data == null) return false;
		return MessageDigest.isEqual(mac.getBytes(), computeMAC(data).getBytes());
	}

	public boolean validateMACInLine(String data)
	{
		if (data == null) return false;
		int total = data.length();
		// The MAC is the trailing 24 characters.
		int macStart = total - 24;
		if (macStart < 0) return false;
		String message = data.substring(0, macStart);
		String mac = data.substring(macStart);
		return MessageDigest.isEqual(mac.getBytes(), computeMAC(message).getBytes());
	}

	public String encrypt(String clearText)
	throws Exception
	{
		if (clearText == null) return null;
		HTTPData data = new HTTPData(clearText);
		return data
			.encrypt(getSessionEncKey())
			.encodeBase64()
			.translateBase64(true)
			.toString();
	}

	public byte[] encrypt(byte[] clearText)
	throws Exception
	{
		if (clearText == null) return null;
		HTTPData data = new HTTPData(clearText);
		return data
			.encrypt(getSessionEncKey())
			.encodeBase64()
			.translateBase64(true)
			.getBytes();
	}

	public String decrypt(String cipherText)
	throws Exception
	{
		if (cipherText == null) return null;
		HTTPData data = new HTTPData(cipherText);
		return data
			.untranslateBase64()
			.decodeBase64()
			.decrypt(getSessionEncKey())
			.toString();
	}

	public byte[] decrypt(byte[] cipherText)
	throws Exception
	{
		if (cipherText == null) return null;
		HTTPData data = new HTTPData(cipherText);
		return data
			.untranslateBase64()
			.decodeBase64()
			.decrypt(getSessionEncKey())
			.getBytes();
	}


	public String toString()
	{
		String fields []= {
			String.valueOf(m_encryptedSessionId),
			String.valueOf(m_cachedCheckSessionID),
			String.valueOf(m_cachedCheckSessionTime),
			super.toString()
		};

		int leng = 10;
		for (int i=0; i< fields.length; i++) {
			leng += fields[i].length();
		}
		StringBuffer buf = new StringBuffer(leng)
			.append('[').append(WebAppsContext.class.getName())
			.append('@').append(Integer.toHexString(hashCode()))
			.append(" extends ").append(fields[fields.length-1]);
		try {
			buf.append(" {");
			buf.append(m_encKey!=null).append(',')
			.append(m_macKey!=null).append(',')
			 .append(fields[0]).append(',')
			 .append(fields[1]).append(',')
			 .append(fields[2]);
		} catch (Exception ignored) {
		} finally {
			buf.append('}');
		}

		return buf.append(']').toString();
	}
}
