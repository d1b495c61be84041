/*
 * Signs users on to the application database and keeps their session state: it checks credentials
 * against FND_USER rows or through a database login, records each success or failure, and stores
 * the user, responsibility and security group ids in the context's shared environment store. Most
 * database work goes to the AppsConnectionManager taken from the context. Errors are pushed onto
 * the context's error stack instead of being thrown. Many methods set the mStatus field as a side
 * effect, so getStatus reports whichever operation ran last. Password changes pass length,
 * hard-to-guess, custom-class and no-reuse checks before the encrypted values are written, and
 * responsibility lists are filtered by comparing node and responsibility trust levels.
 */
package oracle.apps.fnd.security;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;
import java.util.Vector;

import oracle.apps.fnd.common.AOLCloneable;
import oracle.apps.fnd.common.AppsContext;
import oracle.apps.fnd.common.AppsEnvironmentStore;
import oracle.apps.fnd.common.AppsLog;
import oracle.apps.fnd.common.Const;
import oracle.apps.fnd.common.Context;
import oracle.apps.fnd.common.EnvironmentStore;
import oracle.apps.fnd.common.ErrorStack;
import oracle.apps.fnd.common.Log;
import oracle.apps.fnd.common.PoolException;
import oracle.apps.fnd.common.RespInfo;
import oracle.apps.fnd.common.VersionInfo;
import oracle.apps.fnd.common.WebAppsContext;
import oracle.jdbc.driver.OracleCallableStatement;
import oracle.jdbc.driver.OraclePreparedStatement;

/**
 * Implements AOLCloneable so that a copied context can get a session manager bound to that new
 * context; see clone(Context).
 */
public class SessionManager implements AOLCloneable {

    public static final String RCS_ID = "$Header: SessionManager.java 115.165 2004/02/27 01:36:38 devuser ship $";
    /**
     * Passes the header string and this class to VersionInfo.recordVersion once, when the class is
     * initialized.
     */
    public static final String RCS_ID_RECORDED = VersionInfo.recordVersion(RCS_ID, SessionManager.class);

    // reference to main context
    private AppsContext mCtx;

	// envStore related fields
    private String mGwyuid;
    /**
     * These cached environment values are read once in the first constructor and copied as they
     * are by the copy constructor.
     */
    private String mFndnam;
    private String mGuestUsrPwd;
    private String mApplServerId;
	/**
	 * Outcome of the most recent operation. Many methods overwrite it, including helpers such as
	 * parseArguments, getAppRespIds and recordFailure, so read getStatus right after the call you
	 * care about.
	 */
	private boolean mStatus;
	private AppsEnvironmentStore mEnvStore;
	/**
	 * Set only by recordSuccess, from the third output of the new-session call, and exposed
	 * through passwordExpired.
	 */
	private boolean mPwdExpired;
	/**
	 * String form of the user id that the connection manager appends during localAppsConnect. It
	 * is overwritten on every such call, even a failed one.
	 */
	private String mUserId;

	// appConnMgr related fields
	AppsConnectionManager mAppsConnMgr;

    /**
     * Id of the FND_USER row being checked, kept as a string. recordFailure parses it and uses -1
     * when it is null or not a number.
     */
    private String mUserIdBeingValidated;

    /**
     * Validator created from the SIGNON_PASSWORD_CUSTOM profile, loaded on first use.
     */
    private PasswordValidation m_customPasswordValidation;

    /**
     * Positional binds: :1 receives the new numeric user id, :2 is the user name and :3 the
     * unencrypted password. The owner is passed as null.
     */
    private static final String SQL_FND_USER_PKG_CreateUserId = "BEGIN :1 := fnd_user_pkg.CreateUserId(  x_user_name=>:2  ,x_owner=>null  ,x_unencrypted_password=>:3);END;";
    /**
     * Called by deleteUser with the user name exactly as the caller gave it.
     */
    private static final String SQL_FND_USER_PKG_DisableUser = "BEGIN fnd_user_pkg.DisableUser(:1); END;";

    /**
     * Takes the user name and the new password, returns 'Y' or 'N' in :3.
     */
    private static final String SQL_FND_USER_PKG_ChangePassword = "BEGIN  if fnd_user_pkg.ChangePassword(:1,:2) then    :3 := 'Y'; else :3 := 'N';  end if;END;";

    /**
     * Counts failed attempts made after the user's last logon date. If the count reaches the limit
     * bound to :2, the same name in :1 is passed to DisableUser, and the count is returned in :3.
     * Example: limit 3 with 3 such failures disables the account and returns 3.
     */
    private static final String SQL_checkLogonAttempts = "DECLARE  l_failures number;  l_user_name fnd_user.user_name%type;BEGIN select count(*)   into l_failures   from fnd_unsuccessful_logins ul,        fnd_user usr  where usr.user_name = :1    and ul.user_id = usr.user_id    and ul.attempt_time > usr.last_logon_date;  if l_failures >= :2 then     fnd_user_pkg.DisableUser(:1);  end if;  :3 := l_failures;END;";



    /**
     * Finds the active assignments of user :1 to responsibilities of version W or 4, with both the
     * assignment and the responsibility date-effective. An assignment whose security group is -1
     * matches every security group with id 0 or more, so it yields one row per such group. Rows
     * are ordered by application id.
     */
    private static final String SQL_getResponsibilities_1 = "SELECT R.APPLICATION_ID,R.RESPONSIBILITY_ID,RESPONSIBILITY_KEY,       RESPONSIBILITY_NAME, U.SECURITY_GROUP_ID, S.SECURITY_GROUP_KEY,       R.VERSION  FROM FND_RESPONSIBILITY_VL R,        FND_USER_RESP_GROUPS U,       FND_SECURITY_GROUPS S WHERE USER_ID = :1 AND SYSDATE BETWEEN U.START_DATE   AND NVL(U.END_DATE, SYSDATE)   AND R.APPLICATION_ID = U.RESPONSIBILITY_APPLICATION_ID   AND R.RESPONSIBILITY_ID = U.RESPONSIBILITY_ID   AND R.VERSION IN ('W','4')   AND SYSDATE BETWEEN R.START_DATE   AND NVL(R.END_DATE, SYSDATE)   AND U.SECURITY_GROUP_ID IN (-1, S.SECURITY_GROUP_ID)   AND S.SECURITY_GROUP_ID >= 0 ORDER BY R.APPLICATION_ID";

    /**
     * Like the first query but without security group columns. :2 limits rows to one application,
     * because NVL keeps the column's own value when the bind is null. Rows are ordered by
     * responsibility name.
     */
    private static final String SQL_getResponsibilities_2 = "SELECT A.APPLICATION_ID,A.RESPONSIBILITY_ID,RESPONSIBILITY_KEY,        A.RESPONSIBILITY_NAME, A.VERSION   FROM FND_SECURITY_GROUPS_VL FSG,       FND_RESPONSIBILITY_VL A,       FND_USER_RESP_GROUPS B  WHERE B.USER_ID = :1    AND B.START_DATE <= SYSDATE    AND (B.END_DATE IS NULL OR B.END_DATE > SYSDATE)    AND B.RESPONSIBILITY_ID = A.RESPONSIBILITY_ID    AND B.RESPONSIBILITY_APPLICATION_ID = A.APPLICATION_ID    AND A.APPLICATION_ID = NVL(:2, A.APPLICATION_ID)    AND A.VERSION IN ('W','4')    AND A.START_DATE <= SYSDATE    AND (A.END_DATE IS NULL OR A.END_DATE > SYSDATE)    AND B.SECURITY_GROUP_ID = FSG.SECURITY_GROUP_ID  ORDER BY RESPONSIBILITY_NAME";

    /**
     * Returns the two encrypted password columns and the user id of an active user name.
     * validateIcxLogin then checks the password against these columns.
     */
    private static final String SQL_FND_USER_validateLogin = "SELECT ENCRYPTED_FOUNDATION_PASSWORD,ENCRYPTED_USER_PASSWORD,USER_ID   FROM FND_USER WHERE USER_NAME=:1    AND (START_DATE <= SYSDATE)    AND (END_DATE IS NULL OR END_DATE > SYSDATE)";


    /**
     * Writes both encrypted password columns, resets the remaining accesses to the lifespan,
     * stamps the password date and clears WEB_PASSWORD for the row whose USER_ID is :3.
     */
    private static final String SQL_upgradeWebPassword =  "UPDATE FND_USER   SET ENCRYPTED_FOUNDATION_PASSWORD=:1,       ENCRYPTED_USER_PASSWORD=:2,       PASSWORD_ACCESSES_LEFT=PASSWORD_LIFESPAN_ACCESSES,       PASSWORD_DATE=SYSDATE,       WEB_PASSWORD=NULL WHERE USER_ID=:3";

    /**
     * assignResponsibility binds :1 the responsibility application id, :2 the user id, :3 the
     * responsibility id and :4 the security group. The start date is sysdate and the last two
     * arguments are null.
     */
    private static final String SQL_assignResponsibility = "begin fnd_user_resp_groups_api.Insert_Assignment(:1,:2,:3,:4,sysdate,null,null); end;";

    /**
     * Resolves the database user name and encrypted password of the data group attached to
     * responsibility :2 of application :3. The user :1 must currently hold that responsibility and
     * it must be date-effective.
     */
    private static final String SQL_getOraUsrPwd = "SELECT OU.ORACLE_USERNAME,OU.ENCRYPTED_ORACLE_PASSWORD   FROM FND_USER_RESP_GROUPS UR,       FND_RESPONSIBILITY R, FND_APPLICATION A,       FND_DATA_GROUP_UNITS DGU,FND_ORACLE_USERID OU WHERE UR.USER_ID=:1   AND UR.RESPONSIBILITY_ID=R.RESPONSIBILITY_ID    AND UR.RESPONSIBILITY_APPLICATION_ID=R.APPLICATION_ID    AND SYSDATE BETWEEN UR.START_DATE AND NVL(UR.END_DATE,SYSDATE)   AND R.RESPONSIBILITY_ID=:2   AND A.APPLICATION_ID =:3   AND R.APPLICATION_ID = A.APPLICATION_ID    AND SYSDATE BETWEEN R.START_DATE AND NVL(R.END_DATE, SYSDATE)   AND R.DATA_GROUP_ID = DGU.DATA_GROUP_ID    AND R.DATA_GROUP_APPLICATION_ID = DGU.APPLICATION_ID    AND DGU.ORACLE_ID = OU.ORACLE_ID";


    /**
     * Caches four environment values at construction and starts with mStatus true. The casts
     * require the context's environment store and connection manager to be the Apps subclasses;
     * any other type throws ClassCastException here.
     */
    public SessionManager(AppsContext pCtx) {
        mCtx = pCtx;
		mEnvStore = (AppsEnvironmentStore)pCtx.getEnvStore();
		mAppsConnMgr = (AppsConnectionManager)pCtx.getConnectionManager();
        mGwyuid = mEnvStore.getEnv(Const.GWYUID);
        mFndnam = mEnvStore.getEnv(Const.FNDNAM);
        mGuestUsrPwd = mEnvStore.getEnv(Const.GUEST_USER_PWD);
        mApplServerId = mEnvStore.getEnv(Const.APPL_SERVER_ID);
        mStatus = true;
    }

    /**
     * Copies the cached values and flags from the source manager but takes the store and
     * connection manager from the new context, so later reads and writes affect only the new
     * context. The custom validator and the user id under validation are not copied and start as
     * null.
     */
    public SessionManager(AppsContext newCtx,SessionManager manager) {
        mCtx = newCtx;
        mGwyuid = manager.mGwyuid;
        mFndnam = manager.mFndnam;
        mGuestUsrPwd = manager.mGuestUsrPwd;
        mApplServerId = manager.mApplServerId;
        mStatus = manager.mStatus;
        mPwdExpired = manager.mPwdExpired;
        mUserId = manager.mUserId;
		mEnvStore = (AppsEnvironmentStore)newCtx.getEnvStore();
		mAppsConnMgr = (AppsConnectionManager)newCtx.getConnectionManager();
    }

    /**
     * Hands the connection back to the connection manager under the given owner label.
     */
    public void returnConnection(Connection conn, String owner){
        mAppsConnMgr.returnConnection(conn,owner);
    }

    /**
     * Logs the entry, then delegates with automatic recovery switched off.
     */
    public DBConnectionObj borrowConnection(Object objectOwner, String strConnectionClass)
    {
        writeToLog("borrowConnection(Object, String)", "BEGIN", Log.PROCEDURE);
        return borrowConnection(objectOwner,strConnectionClass,false);
    }

    /**
     * Borrow a connection object from the connection manager.
     * 
     * @param objectOwner the object to own the connection
     * @param strConnectionClass a String identifying what the connection is used for.
     * @param bAutomaticRecovery passed on to the connection manager.
     * @return the borrowed connection, or null if the pool failed
     */
    public DBConnectionObj borrowConnection(Object objectOwner, String strConnectionClass, boolean bAutomaticRecovery )
    {
        // Stays null when the pool throws, so callers must check for null. The failure details go
        // onto the error stack.
        DBConnectionObj conn = null;
        try {
            conn = (DBConnectionObj) mAppsConnMgr.borrowConnection(objectOwner,strConnectionClass,bAutomaticRecovery);
        }
        catch (PoolException e) {
            // When the PoolException wraps a cause, the message token becomes "<message>
            // Cause:<cause>" and the stack trace of the cause is recorded. Otherwise the
            // exception's own message and stack trace are recorded.
            Throwable throwable = e.getWrappedException();
            ErrorStack es = getES();
            es.addMessage("FND", "AOLJ_JAVA_EXCEPTION");
            if(throwable != null) {
                String s = (new StringBuffer()).append(e.getMessage())
                        .append(" Cause:").append(throwable.toString()).toString();
                es.addToken("MESSAGE",s);
                es.addStackTrace(throwable);
            }
            else {
                es.addToken("MESSAGE",e.getMessage());
                es.addStackTrace(e);
            }
        }

        return conn;
    }

    /**
     * Reports whichever result the last status-setting method stored.
     */
    public boolean getStatus() {
        return mStatus;
    }

    /**
     * Reloads the guest credentials from the environment store whenever the cached value is null.
     * This string is expected to hold a user name and password separated by "/".
     */
    public String getGuestUserPwd() {
		if (mGuestUsrPwd == null) {
			mGuestUsrPwd = mEnvStore.getEnv(Const.GUEST_USER_PWD);
		}
        return mGuestUsrPwd;
    }

    /**
     * Read from the store on every call; it is not cached.
     */
    String getTwoTask() {
		return mEnvStore.getEnv(Const.TWO_TASK);
    }

    /**
     * Asks the connection manager for its database identifier.
     */
    public String getDBIdentifier() {
        return mAppsConnMgr.getDatabaseId();
    }

    /**
     * USER_ID is rewritten only when the new id differs from the context's current user. For a
     * WebAppsContext the NLS settings are also cleared in that case. setResp always runs
     * afterwards and may release the context's JDBC connection.
     */
    public void setUser(int pUserId, int pRespApplId, int pRespId) {
        if (pUserId != mCtx.getUserId()){
            // User has changed, clear NLS setting.
			if (mCtx instanceof WebAppsContext)
				mEnvStore.clearNLSSetting();
			mEnvStore.setEnv(Const.USER_ID, String.valueOf(pUserId));
        }
        setResp(pRespApplId,pRespId);
    }

    /**
     * The security group is stored after setUser finishes, so it also overwrites any value that
     * setResp left in place.
     */
    public void setUser(int pUserId, int pRespApplId, int pRespId, int pSecurityGroupId){
        setUser(pUserId, pRespApplId, pRespId);
		mEnvStore.setEnv(Const.SECURITY_GROUP_ID, String.valueOf(pSecurityGroupId));
    }

    /**
     * Re-initializes the database session only when one of the four stored ids is missing or
     * differs. Example: with USER_ID "5", RESP_APPL_ID "0", RESP_ID "20" and SECURITY_GROUP_ID "0"
     * already stored, setUser(5, 0, 20, 0, conn) returns true without touching the database.
     */
    public boolean setUser(int pUserId, int pRespApplId,
                           int pRespId, int pSecurityGroupId,
                           Connection pJDBCConn)
    {
        // A null connection returns false and leaves the stored ids as they are.
        if (pJDBCConn == null)
        {
            return false;
        }

        // Need to check if anything has changed before calling appsInitialize
        boolean lStatus = true;

		String l_UserId = mEnvStore.getEnv(Const.USER_ID);
		String l_RespApplId = mEnvStore.getEnv(Const.RESP_APPL_ID);
		String l_RespId = mEnvStore.getEnv(Const.RESP_ID);
		String l_SecurityGroupId = mEnvStore.getEnv(Const.SECURITY_GROUP_ID);

        if ((l_UserId == null) || !(l_UserId.equals(String.valueOf(pUserId))) ||
            (l_RespApplId == null) || !(l_RespApplId.equals(String.valueOf(pRespApplId))) ||
            (l_RespId == null) || !(l_RespId.equals(String.valueOf(pRespId))) ||
            (l_SecurityGroupId == null) || !(l_SecurityGroupId.equals(String.valueOf(pSecurityGroupId))))
        {
            // The connection manager takes the responsibility id before the responsibility
            // application id, which is the reverse of this method's parameter order.
            lStatus = appsInitialize(pUserId, pRespId, pRespApplId, pSecurityGroupId, pJDBCConn);
            // Caches are cleared and ids stored only after a successful initialization. On failure
            // the old ids stay in place, so the next call compares against them and tries again.
            if (lStatus)
            {
                mCtx.getProfileStore().clear();
				mEnvStore.clearScDependencies();
				mEnvStore.setEnv(Const.USER_ID, String.valueOf(pUserId));
				mEnvStore.setEnv(Const.RESP_APPL_ID, String.valueOf(pRespApplId));
				mEnvStore.setEnv(Const.RESP_ID, String.valueOf(pRespId));
				mEnvStore.setEnv(Const.SECURITY_GROUP_ID, String.valueOf(pSecurityGroupId));
				// The org id and log are refreshed after the new ids are in the store.
				mCtx.setOrgID();
				if (mCtx.getLog() instanceof AppsLog) {
					((AppsLog)mCtx.getLog()).reInitialize();
				}
            }
        }

        return lStatus;
    }

    /**
    * This method sets the user and responsibility for the context, with
    * security group id -1.
    */
	public boolean setUser(int p_user_id, int p_responsibility_application_id,
                        int p_responsibility_id, Connection p_jdbc_conn) {
		// Same flow as the five-argument setUser, but the security group is fixed at -1 and
		// compared against the stored string "-1".
		if (p_jdbc_conn == null) return false;
		String l_UserId = mEnvStore.getEnv(Const.USER_ID);
		String l_RespApplId = mEnvStore.getEnv(Const.RESP_APPL_ID);
		String l_RespId = mEnvStore.getEnv(Const.RESP_ID);
		String l_SecurityGroupId = mEnvStore.getEnv(Const.SECURITY_GROUP_ID);
    	// Need to check if anything has changed before calling appsInitialize
		boolean lStatus = true;
  		if ((l_UserId == null) || !(l_UserId.equals(String.valueOf(p_user_id))) ||
						(l_RespApplId == null) || !(l_RespApplId.equals(String.valueOf(p_responsibility_application_id))) ||
						(l_RespId == null) || !(l_RespId.equals(String.valueOf(p_responsibility_id))) ||
						(l_SecurityGroupId == null) || !(l_SecurityGroupId.equals(String.valueOf(-1)))) {
			lStatus = appsInitialize(p_user_id, p_responsibility_id, p_responsibility_application_id, -1, p_jdbc_conn);
			if (lStatus)
			{
				mCtx.getProfileStore().clear();
				mEnvStore.clearScDependencies();
				mEnvStore.setEnv(Const.USER_ID, String.valueOf(p_user_id));
				mEnvStore.setEnv(Const.RESP_APPL_ID, String.valueOf(p_responsibility_application_id));
				mEnvStore.setEnv(Const.RESP_ID, String.valueOf(p_responsibility_id));
				mEnvStore.setEnv(Const.SECURITY_GROUP_ID, String.valueOf(-1));
				mCtx.setOrgID();
				if (mCtx.getLog() instanceof AppsLog) {
					((AppsLog)mCtx.getLog()).reInitialize();
				}
			}
		}
		return lStatus;
	}

    /**
    * Method to set the responsibility_application_id and responsibility_id.
    */
    public void setResp(int p_responsibility_application_id, int p_responsibility_id) {
		// When either responsibility id is missing or different, this releases the context's JDBC
		// connection and clears the profile cache and SC dependencies. The ids, org id and log are
		// refreshed on every call, even when nothing changed.
		if (mEnvStore.getEnv(Const.RESP_APPL_ID) == null ||
			!mEnvStore.getEnv(Const.RESP_APPL_ID).equals(String.valueOf(p_responsibility_application_id)) ||
			mEnvStore.getEnv(Const.RESP_ID) == null ||
			!mEnvStore.getEnv(Const.RESP_ID).equals(String.valueOf(p_responsibility_id))) {
			mCtx.releaseJDBCConnection();
			mCtx.getProfileStore().clear();
			mEnvStore.clearScDependencies();
		}
		mEnvStore.setEnv(Const.RESP_APPL_ID, String.valueOf(p_responsibility_application_id));
		mEnvStore.setEnv(Const.RESP_ID, String.valueOf(p_responsibility_id));
		mCtx.setOrgID();
		if (mCtx.getLog() instanceof AppsLog) {
			((AppsLog)mCtx.getLog()).reInitialize();
		}
	}

	/**
	 * The security group is written after setResp, so it replaces any previous value even if the
	 * responsibility stayed the same.
	 */
	public void setResp(int pRespApplId, int pRespId, int pSecurityGroupId) {
        setResp(pRespApplId,pRespId);
		mEnvStore.setEnv(Const.SECURITY_GROUP_ID, String.valueOf(pSecurityGroupId));
    }

	/**
	 * Delegates to the connection manager.
	 */
	public Connection makeGuestConnection() {
		return mAppsConnMgr.makeGuestConnection();
	}

    /**
     **  Persistent assingment of responsibilities.
     */
    public boolean assignResponsibility(int pRespApplId, int pRespId, int pUserId) {
        // Returns true only when the insert call runs without an SQLException. A null connection
        // returns false without adding any message. The security group comes from the context, not
        // from a parameter.
        boolean status = false;
        // The connection is obtained from the context and is not closed here; only the statement
        // is closed.
        Connection conn = mCtx.getJDBCConnection(this, mCtx.toString());
        OracleCallableStatement stmt = null;
        if (conn != null) {
            try {
                stmt = (OracleCallableStatement)conn.prepareCall(SQL_assignResponsibility);
                stmt.setInt(1,pRespApplId);
                stmt.setInt(2,pUserId);
                stmt.setInt(3,pRespId);
                stmt.setInt(4,mCtx.getSecurityGroupID());
                stmt.execute();
                status = true;
            }
            catch (SQLException Ex1) {
                ErrorStack es = getES();
                es.addMessage("FND","SQL_PLSQL_ERROR");
                es.addToken("ERRNO", Ex1.getErrorCode());
                es.addToken("REASON", Ex1.toString());
                es.addToken("ROUTINE", "SessionManager.assignResponsibility");
                es.addStackTrace(Ex1);
                status = false;
            }
            finally {
                try {
                    if (stmt != null)
                        stmt.close();
                }
                catch (SQLException Ex2) {
			    }
            }
        }
        return status;
    }

    /**
     * Uses the context's current user id.
     */
    public RespInfo[] getResponsibilities() {
        return getResponsibilities(mCtx.getUserId());
    }

    /**
     * Returns null rather than an empty array in four cases: no connection, no rows, every row
     * hidden by checkRespTrustLevel, or an SQLException. Callers must check for null.
     */
    public RespInfo[] getResponsibilities(int pUserId) {
        Vector vector = null;
        RespInfo[] resp = null;
        Connection conn = mCtx.getJDBCConnection(this, mCtx.toString());

        OraclePreparedStatement ps = null;
        ResultSet rs = null;
        try {
            if (conn == null) {
                  // Only this variant adds a message when the connection is missing. The
                  // two-argument variant returns null silently.
                  getES().addMessage("FND","getLocalJDBCConnection return null.");
                return resp;
            }

        if (conn != null) {
            vector = new Vector();

                ps = (OraclePreparedStatement)conn.prepareStatement(SQL_getResponsibilities_1);

                // Declares the type and maximum length of each of the seven selected columns in
                // select order, for the driver's fetch.
                ps.defineColumnType(1, Types.NUMERIC);
                ps.defineColumnType(2, Types.NUMERIC);
                ps.defineColumnType(3, Types.VARCHAR, 30);
                ps.defineColumnType(4, Types.VARCHAR, 100);
                ps.defineColumnType(5, Types.NUMERIC);
                ps.defineColumnType(6, Types.VARCHAR, 30);
                ps.defineColumnType(7, Types.VARCHAR, 1);

                ps.setInt(1, pUserId);

                rs = ps.executeQuery();
                while (rs.next()) {
                    int appId = rs.getInt(1);
                    int respId = rs.getInt(2);
                    String respKey = rs.getString(3);
                    String respName = rs.getString(4);
                    int sgId = rs.getInt(5);
                    String sgKey = rs.getString(6);

                    // Uses the six-argument RespInfo constructor, which carries the security group
                    // id and key of the row.
                    RespInfo ri = new RespInfo(appId,respId,respKey,respName,sgId,sgKey);

                    String ver = rs.getString(7);
                    ri.setVersion(ver);

                    // Rows whose trust level is lower than the node's are dropped before the array
                    // is built.
                    if (checkRespTrustLevel(ri)) vector.addElement(ri);
                }
                // The array is built only when at least one row survives the filter; otherwise
                // resp stays null.
                if (vector.size() > 0) {
                    resp = new RespInfo[vector.size()];
                    vector.copyInto(resp);
                }
            }
        }
        catch (SQLException sqlexception) {
            ErrorStack es = getES();
            es.addMessage("FND","SQL_PLSQL_ERROR");
            es.addToken("ERRNO", sqlexception.getErrorCode());
            es.addToken("REASON", sqlexception.toString());
            es.addToken("ROUTINE", "SessionManager.getResponsibilities");
            es.addStackTrace(sqlexception);
                resp = null;
            }
            finally {
                // Each close has its own try, so a failure closing the result set does not stop
                // the statement from being closed.
                try {if (rs != null) rs.close();} catch (SQLException sqlexception) {}
                try {if (ps != null) ps.close();} catch (SQLException sqlexception) {}
            }
        return resp;
    }

    /**
     * Filters by application as well as user, carries no security group data and orders rows by
     * name. It applies the same trust-level filter and returns null in the same cases.
     */
    public RespInfo[] getResponsibilities(int pUserId, int pApplId) {
        Vector vector = null;
        RespInfo[] resp = null;
        Connection conn = mCtx.getJDBCConnection(this, mCtx.toString());

        OraclePreparedStatement ps = null;
        ResultSet rs = null;
        try {
        if (conn != null) {
            vector = new Vector();
                ps = (OraclePreparedStatement)conn.prepareStatement(SQL_getResponsibilities_2);

                ps.defineColumnType(1, Types.NUMERIC);
                ps.defineColumnType(2, Types.NUMERIC);
                ps.defineColumnType(3, Types.VARCHAR, 30);
                ps.defineColumnType(4, Types.VARCHAR, 100);
                ps.defineColumnType(5, Types.VARCHAR, 1);

                ps.setInt(1, pUserId);
                // The application id is bound as an int, so this variant always passes a concrete
                // application to the query.
                ps.setInt(2, pApplId);

                rs = ps.executeQuery();
                while (rs.next()) {
                    int appId = rs.getInt(1);
                    int respId = rs.getInt(2);
                    String respKey = rs.getString(3);
                String respName = rs.getString(4);

                RespInfo ri = new RespInfo(appId,respId,respKey,respName);

                String ver = rs.getString(5);
                ri.setVersion(ver);

                if (checkRespTrustLevel(ri)) vector.addElement(ri);
                }
                if (vector.size() > 0) {
                    resp = new RespInfo[vector.size()];
                    vector.copyInto(resp);
                }
            }
        }
        catch (SQLException sqlexception) {
            ErrorStack es = getES();
            es.addMessage("FND","SQL_PLSQL_ERROR");
            es.addToken("ERRNO", sqlexception.getErrorCode());
            es.addToken("REASON", sqlexception.toString());
            es.addToken("ROUTINE", "SessionManager.getResponsibilities");
            es.addStackTrace(sqlexception);
        resp = null;
        }
        finally {
            try {if (rs != null) rs.close();} catch (SQLException sqlexception) {}
            try {if (ps != null) ps.close();} catch (SQLException sqlexception) {}
    }
    return resp;
}


    /**
     * Opens a connection with the guest credentials and closes it right away; only whether it
     * opened matters. As a side effect localAppsConnect overwrites mUserId.
     */
    boolean validateGuestUserPwd(Connection pJDBCConn) {
        Connection nlsConn = localAppsConnect(new UserPwd(getGuestUserPwd()), pJDBCConn, new StringBuffer());
        if (nlsConn == null) {
            return false;
        }
        closeConnection(nlsConn);
        return true;
    }

    /**
     * Validates the login on the context's connection and initializes the session.
     */
    public boolean validateLogin(String username, String password) {
        // Resets mStatus to false, checks the credentials on the context's connection, then
        // initializes the database session with the ids the context now holds. The result is true
        // only if both steps succeed. The initialization here goes through
        // mCtx.getAppsConnectionManager() rather than through the cached manager.
        final String CONST_MEMBER = "validateLogin(String, String)";
        writeToLog(CONST_MEMBER,"BEGIN",Log.PROCEDURE);
        Connection l_Conn;
        mStatus = false;

		// Uses the one-argument form of getJDBCConnection.
		l_Conn = mCtx.getJDBCConnection(this);
        if (l_Conn != null) {
            mStatus = validateLogin(username, password, l_Conn);
            if (mStatus) {
                mStatus = mCtx.getAppsConnectionManager().appsInitialize(mCtx.getUserId(), mCtx.getRespId(),
                                                             mCtx.getRespApplId(), mCtx.getSecurityGroupID(),
                                                             l_Conn);
            }
        }

        writeToLog(CONST_MEMBER,"END",Log.PROCEDURE);
        return mStatus;
    }

	/**
	 * Looks up the upper-cased name in FND_USER and checks the password against its encrypted
	 * columns. A failure records a failed attempt and may disable the account through
	 * checkLogonAttempts. A success starts a new session, clears the responsibility ids and
	 * profile cache, and reinitializes the log.
	 */
	boolean validateLogin(String name, String password, Connection gConn) {
        final String CONST_MEMBER = "validateLogin(String, String, Connection)";
        writeToLog(CONST_MEMBER,"BEGIN",Log.PROCEDURE);
        // Cleared first so that a failure before the row is found is recorded with user id -1.
        mUserIdBeingValidated = null;
        boolean result = false;
        OraclePreparedStatement ps = null;
        ResultSet rs = null;
        String[] nameAndPwd = null;
        try {
            // parseArguments upper-cases both parts and also accepts "name/password" in the name
            // argument. It returns null when the password is missing, and then no query runs and
            // the result is false.
            nameAndPwd = parseArguments(name, password, null, null);
            if (nameAndPwd != null) {
                ps = (OraclePreparedStatement)gConn.prepareStatement(SQL_FND_USER_validateLogin);

                ps.defineColumnType(1, Types.VARCHAR, 100);
                ps.defineColumnType(2, Types.VARCHAR, 100);
                ps.defineColumnType(3, Types.VARCHAR, 15);
                // The name is bound in upper case, so a row is found only if its USER_NAME is
                // stored in upper case, as createUser writes it.
                ps.setString(1, nameAndPwd[0]);
                rs = ps.executeQuery();
                if (rs.next()) {
                    // The id is captured before the password check, so a wrong password is still
                    // recorded against this user.
                    mUserIdBeingValidated = rs.getString(3);
                    // Passes the raw arguments; validateIcxLogin parses and upper-cases them again
                    // itself.
                    result = validateIcxLogin(name, password, rs.getString(1), rs.getString(2));
                    if (result)
						mEnvStore.setEnv(Const.USER_ID, rs.getString(3));
                } else {
                    ErrorStack es = getES();
                    es.addMessage("FND", "SECURITY_APPL_USERID_INVALID");
                }
            }
        } catch (SQLException ex) {
            ErrorStack es = getES();
            es.addMessage("FND","SQL_PLSQL_ERROR");
            es.addToken("ERRNO", ex.getErrorCode());
            es.addToken("REASON", ex.toString());
            es.addToken("ROUTINE", "SessionManager.validateLogin");
            es.addStackTrace(ex);
            result = false;
        } finally {
            try {
                if (rs != null) rs.close();
                if (ps != null) ps.close();
            } catch (SQLException ex) {}
        }
        writeToLog(CONST_MEMBER,"END",Log.PROCEDURE);
        if (!result) {
            // The failure is recorded first. The attempt check then counts it with the upper-cased
            // name, or gets null when parsing failed, in which case it returns false at once. Its
            // return value is not used here.
            recordFailure(gConn);
            checkLogonAttempts(gConn, nameAndPwd == null ? null : nameAndPwd[0]);
        } else {
            // USER_ID was stored just above, and recordSuccess takes the user id from the context
            // to open the session.
            recordSuccess(gConn);
			if (mCtx instanceof WebAppsContext)
				mEnvStore.clearNLSSetting();
			mEnvStore.clearScDependencies();
			// Clearing both responsibility ids makes the next setUser or setResp see a change and
			// re-initialize.
			mEnvStore.reset(Const.RESP_ID);
			mEnvStore.reset(Const.RESP_APPL_ID);
            mCtx.getProfileStore().clear();
			if (mCtx.getLog() instanceof AppsLog) {
				((AppsLog)mCtx.getLog()).reInitialize();
			}
        }
        return result;
    }

    /**
     * Logs in through the database with the gateway connection, resolves the application and
     * responsibility, then reads the data group's database user and its encrypted password. That
     * password is decrypted with text the login step wrote into ebuf, used to connect, and the
     * session is initialized with security group -1. The return value is mStatus, which on this
     * path only recordSuccess sets to true.
     */
    public boolean validateLogin(String uname, String userpwd, String applname, String respname) {
        final String CONST_MEMBER = "validateLogin(String, String, String, String)";
        writeToLog(CONST_MEMBER,"BEGIN",Log.PROCEDURE);
        mStatus = false;
        AolSecurity sec = new AolSecurity();
        // These stay -1 when getAppRespIds cannot resolve the names.
        int respApplId = -1;
        int respId = -1;
        // Accepts "user/password" in uname and "application/responsibility" in applname. The
        // resolved parts replace the raw arguments.
        String[] memArgs = parseArguments(uname, userpwd, applname, respname);
        if (memArgs != null) {
            String name = memArgs[0];
            String password = memArgs[1];
            applname = memArgs[2];
            respname = memArgs[3];
            // Connect using the Database Namespace
            StringBuffer ebuf = new StringBuffer();
            // The connection manager fills ebuf, and its text later serves as the key that
            // decrypts the data group password.
            Connection nlsConn = localAppsConnect(name, password, getGwyuidConn(), ebuf);
            // mUserId was just set by localAppsConnect, so a failed attempt is recorded against
            // that id.
            mUserIdBeingValidated = mUserId;
            if (nlsConn == null) {
                // The connection is null here, so recordFailure falls back to the gateway
                // connection.
                recordFailure(nlsConn);
            } else {
                // When resolution fails, ids is null and both ids stay -1. getOraUsrPwd then finds
                // no row and reports an invalid application and responsibility.
                int[] ids = getAppRespIds(applname, respname, nlsConn);
                if (ids != null) {
                    respApplId = ids[0];
                    respId = ids[1];
                }
                // USER_ID must be stored before mCtx.getUserId() is read on the next line.
                mEnvStore.setEnv(Const.USER_ID, mUserId);
                int userId = mCtx.getUserId();
                String[] orapwd = getOraUsrPwd(userId, respId, respApplId, nlsConn);
                // The login connection is closed before the data group connection is opened, so
                // only one is open at a time.
                closeConnection(nlsConn);
                if (orapwd != null) {
                    String pwd = sec.decryptAolUser(ebuf.toString(), orapwd[1]);
                    // Connects as the data group's database user with the decrypted password.
                    nlsConn = dbConnect(orapwd[0], pwd);
                    if (nlsConn == null) {
                        mStatus = false;
                        ErrorStack es = getES();
                        es.addMessage("FND", "CONC-INVALID APPL/RESP");
                        es.addToken("APPLID", applname);
                        es.addToken("RESPID", respname);
                        recordFailure(nlsConn);
                    } else if (appsInitialize(userId, respId, respApplId, -1, nlsConn)) {
                        recordSuccess(nlsConn);
                        closeConnection(nlsConn);
						// The responsibility ids are stored only after the session has been
						// recorded.
						mEnvStore.setEnv(Const.RESP_ID, String.valueOf(respId));
						mEnvStore.setEnv(Const.RESP_APPL_ID, String.valueOf(respApplId));
                    } else {
                        closeConnection(nlsConn);
                    }
                }
            }
        }
        writeToLog(CONST_MEMBER,"END",Log.PROCEDURE);
        return mStatus;
    }

    /**
     * Decrypts the foundation column with "NAME/PASSWORD" as the key to get an intermediate value,
     * then decrypts the user column with that value. The login is valid when the result equals the
     * upper-cased password. Example: user1 with pw1 uses the key "USER1/PW1" and must recover
     * "PW1". This is the reverse of how encPwdsUsingGuest builds the two columns.
     */
    boolean validateIcxLogin(String name, String password, String encFoundationPwd, String encUserPwd) {
        AolSecurity sec = new AolSecurity();
        boolean status = false;
        String[] memArgs = parseArguments(name, password, null, null);
        if (memArgs != null) {
            String memName = memArgs[0];
            String memPasswd = memArgs[1];
            StringBuffer buf = new StringBuffer();
            String cert = sec.decryptAolUser(buf.append(memName)
                                             .append("/")
                                             .append(memPasswd)
                                             .toString(), encFoundationPwd);
            if (cert != null) {
                String pwd = sec.decryptAolUser(cert, encUserPwd);
                if ((pwd != null) && pwd.equals(memPasswd)) {
                    status = true;
                }
            }
            if (!status) {
                getES().addMessage("FND",
                                 "SECURITY_APPL_LOGIN_FAILED");
            }

            // mStatus is set only after a successful parse. When parsing fails, parseArguments has
            // already set it to false, so the return is false.
            mStatus =status;
        }
        return mStatus;
    }

    /**
     * With a null connection, false is returned and oUserId is left unchanged.
     */
    public boolean createUser(String strUserName, String strPassword, StringBuffer oUserId) {
        Connection jdbcConn = mCtx.getJDBCConnection(this, mCtx.toString());
        if (jdbcConn != null) {
            mStatus = createUser(strUserName, strPassword, jdbcConn, oUserId);
        } else {
            mStatus = false;
        }
        return mStatus;
    }

    /**
     * Upper-cases the user name but passes the password unchanged. The finally block appends the
     * new id, or -1, to oUserId even when an exception escapes, and it appends rather than
     * replaces, so callers should pass an empty buffer.
     */
    boolean createUser(String strUserName, String strPassword, final Connection conn, StringBuffer oUserId) {
        int userId = -1;

        try {
            if (conn == null) {
                mStatus = false;
            } else {
            OracleCallableStatement stmt = null;
            try{
                stmt = (OracleCallableStatement)conn.prepareCall(SQL_FND_USER_PKG_CreateUserId);
                stmt.registerOutParameter(1, Types.NUMERIC);
                stmt.setString(2, strUserName.toUpperCase());
                stmt.setString(3, strPassword);
                stmt.execute();
                userId = stmt.getInt(1);
                mStatus = true;
            } catch (SQLException stmtSqlException) {
                // Asks the error stack to retrieve the error raised by the database procedure
                // instead of building a generic SQL message.
                getES().retrievePLSQLError();
                mStatus = false;
            } finally {
                try {
                    if (stmt != null)
                    stmt.close();
                } catch (SQLException closeSqlException) {} /* Ignore */
            }
        }
        } finally {
            if (oUserId != null) {
                oUserId.append(userId);
            }
        }
        return mStatus;
    }

    /**
     * The passwords INVALID and EXTERNAL are stored as they are; any other password is encrypted
     * with the guest key. The next sequence value becomes ORACLE_ID and is also bound to the three
     * audit columns. The buffer receives that id on success and -1 on any failure.
     */
    boolean createOracleUser(String username, String passwd, Connection gConn, StringBuffer userId) {
        int oracleId = -1;
        String pwd = "INVALID";
        if (gConn == null) {
            mStatus = false;
        } else {
            if (passwd.equals("INVALID")) {
                pwd = "INVALID";
            } else if (passwd.equals("EXTERNAL")) {
                pwd = "EXTERNAL";
            } else {
                // encrypt using guest take care of the bad case
                pwd = encOraclePwdUsingGuest(passwd, gConn);
                // When encryption fails, the method returns before taking a sequence value, so
                // none is consumed.
                if (pwd == null) {
                    mStatus = false;
                    if (userId != null) {
                        userId.append("-1");
                    }
                    return mStatus;
                }
            }
            String query = "SELECT FND_ORACLE_USERID_S.NEXTVAL FROM DUAL";
            OraclePreparedStatement ps = null;
            ResultSet rs = null;
            try {
                ps = (OraclePreparedStatement)gConn.prepareStatement(query);

                ps.defineColumnType(1, Types.NUMERIC);
                rs = ps.executeQuery();
                if (rs.next()) {
                    oracleId = rs.getInt(1);
                } else {
                    // An empty result is turned into an SQLException so it shares the error
                    // handling below.
                    throw new SQLException();
                }
            } catch (SQLException ex) {
                mStatus = false;
                ErrorStack es = getES();
                es.addMessage("FND", "SQL_PLSQL_ERROR");
                es.addToken("ERRNO", ex.getErrorCode());
                es.addToken("REASON", ex.toString());
                es.addToken("ROUTINE", "SessionManager.createOracleUser");
                es.addStackTrace(ex);
                // no id from the sequence, so the insert is skipped
                if (userId != null) {
                    userId.append("-1");
                }
                // Returns early so the insert never runs without a sequence id.
                return mStatus;
            } finally {
                try { if (ps != null) ps.close(); } catch (SQLException ex) {}
                try { if (rs != null) rs.close(); } catch (SQLException ex) {}
            }
            query =
            "INSERT INTO FND_ORACLE_USERID  (ORACLE_ID, ORACLE_USERNAME, LAST_UPDATE_DATE, LAST_UPDATED_BY, CREATION_DATE, CREATED_BY, LAST_UPDATE_LOGIN, ENCRYPTED_ORACLE_PASSWORD)VALUES (:1,:2,SYSDATE,:3,SYSDATE,:4,:5,:6)";
            try {
                ps = (OraclePreparedStatement)gConn.prepareStatement(query);
                ps.setInt(1, oracleId);
                // The database user name is stored in upper case.
                ps.setString(2, username.toUpperCase());
                ps.setInt(3, oracleId);
                ps.setInt(4, oracleId);
                ps.setInt(5, oracleId);
                ps.setString(6, pwd);
                ps.executeUpdate();
                mStatus = true;
            } catch (SQLException ex) {
                mStatus = false;
                ErrorStack es = getES();
                es.addMessage("FND","SECURITY-DUPLICATE ORACLE USER");
                es.addToken("ERRNO", ex.getErrorCode());
                es.addToken("REASON", ex.toString());
                es.addToken("ROUTINE", "SessionManager.createOracleUser");
                es.addStackTrace(ex);
            } finally {
                try {if (ps != null) ps.close();} catch (SQLException ex) {}
            }
        }
        // Reached after the insert attempt, or with mStatus false when no connection was given.
        if (userId != null) {
            if (mStatus)
                userId.append(oracleId);
            else
                userId.append("-1");
        }
        return mStatus;
    }


    /**
     * Disables the user through DisableUser rather than deleting a row. The name is passed without
     * upper-casing. Returns true when the call completes without an SQLException.
     */
    public boolean deleteUser(String strUserName) {
        OracleCallableStatement pst = null;
        try {
            pst = (OracleCallableStatement)mCtx.getJDBCConnection(this, mCtx.toString()).prepareCall(SQL_FND_USER_PKG_DisableUser);
            pst.setString(1, strUserName);
            pst.execute();
            return true;
        }
        catch (SQLException ex) {
        ErrorStack es = getES();
            es.addMessage("FND","SQL_PLSQL_ERROR");
        es.addToken("ERRNO", ex.getErrorCode());
        es.addToken("REASON", ex.toString());
        es.addToken("ROUTINE", "SessionManager.deleteUser");
        es.addStackTrace(ex);
            return false;
        }
        finally {
            try {if (pst != null) pst.close();}catch (SQLException ssx) {}
        }
    }

    /**
     * The database block reports 'Y' or 'N'. An 'N' is turned into an SQLException so that both
     * paths add PASSWORD-NOT CHANGED. Because Exception is caught, a null connection or name also
     * ends as false with that message.
     */
    boolean changePassword(String uname, String pwd, final Connection conn) {
        OracleCallableStatement stmt = null;
        try {
            stmt = (OracleCallableStatement)conn.prepareCall(
                      SQL_FND_USER_PKG_ChangePassword);
            stmt.setString(1, uname.toUpperCase());
            stmt.setString(2, pwd);
            // Registers a VARCHAR output with scale 0 and maximum length 1 for the one-character
            // flag.
            stmt.registerOutParameter(3, Types.VARCHAR, 0, 1);
            stmt.execute();
            mStatus = "Y".equals(stmt.getString(3));
            if (!mStatus)
                throw new SQLException();
        } catch (Exception ex1) {
            mStatus = false;
            getES().addMessage("FND",
                                          "PASSWORD-NOT CHANGED");
        } finally {
            try {if (stmt != null) stmt.close();} catch (SQLException ex2) {}
        }
        return mStatus;
    }

    /**
     * Uses the context's connection; without one it sets mStatus false and returns it without
     * adding a message.
     */
    public boolean changePassword(String strUserName, String strNewPassword) {
    Connection jdbcConn = mCtx.getJDBCConnection(this, mCtx.toString());
    if (jdbcConn == null) {
        mStatus = false;
    } else {
            mStatus = changePassword(strUserName, strNewPassword, jdbcConn);
    }
    return mStatus;
}


	/**
	 * All four strings are upper-cased before comparison, so the new password must differ from the
	 * old one ignoring case and must match the retyped one. Example: old "pw1" with new "PW1" is
	 * rejected with PASSWORD-DIFFERENT. The stored password is the upper-cased one.
	 */
	boolean changePassword(String pUser, String pOldPass, String pNewPass,
						   String pRetypeNewPass, Connection cn) {
		if (pUser == null || pOldPass == null || pNewPass == null || pRetypeNewPass == null) {
            ErrorStack es = getES();
			es.addMessage("FND", "SYSTEM-INVALID ARGS");
			es.addToken("ROUTINE", "SessionManager.changePassword");
	        mStatus = false;
			return mStatus;
		}

		String uname = pUser.toUpperCase();
		String oldPass = pOldPass.toUpperCase();
		String newPass = pNewPass.toUpperCase();
		String retypeNewPass = pRetypeNewPass.toUpperCase();

        if (oldPass.equals(newPass)) {
            getES().addMessage("FND",
                                          "PASSWORD-DIFFERENT");
			mStatus = false;
			return mStatus;
        }

		if (!newPass.equals(retypeNewPass)) {
            getES().addMessage("FND",
                                          "PASSWORD-VERIFY FAILED");
			mStatus = false;
			return mStatus;
		}

		mStatus = changePassword(uname, newPass, cn);

		return mStatus;

	}

    /**
     * Checks the old password by opening a gateway login with it, then changes the password on
     * that login's connection. closeConnection runs in both branches, even when gConn is null.
     */
    public boolean changePassword(String pUser, String pOldPass, String pNewPass,
                          String pRetypeNewPass) {
        Connection gConn = null;
        String [] args = parseArguments(pUser, pOldPass, null, null);
        if (args != null) {
            gConn = localAppsConnect(args[0], args[1], getGwyuidConn(), new StringBuffer());
        }

        if (gConn != null) {
            mStatus = changePassword(pUser, pOldPass, pNewPass,
                                             pRetypeNewPass, gConn);
        } else {
            ErrorStack es = getES();
            // Clearing first drops the parse or connect messages, so the caller sees only
            // PASSWORD-INCORRECT.
            es.clear();
            es.addMessage("FND",
                                          "PASSWORD-INCORRECT");
            mStatus = false;
        }
        closeConnection(gConn);
        return mStatus;
    }

    /**
     * Reflects only the last recordSuccess; it stays false until a session has been recorded.
     */
    public boolean passwordExpired() {
        return mPwdExpired;
    }

    /**
     * The profile is compared to "y" ignoring case; any other value, or none, skips the check and
     * returns true. When the check applies, an empty name or password fails at once, and otherwise
     * AppsPasswordValidation decides and supplies its own error message names.
     */
    boolean validateHardToGuess(String uname, String pwd) {
        boolean hardToGuessRequired = false;
        String hard2Guess = mCtx.getProfileStore().getProfile(
                Const.SIGNON_PASSWORD_HARD_TO_GUESS);
        if (hard2Guess != null) {
            hardToGuessRequired = hard2Guess.toLowerCase().compareTo("y") == 0;
        }
        if (hardToGuessRequired) {
            if (uname == null || uname.length() == 0 || pwd == null ||
                pwd.length() == 0) {
                getES().addMessage("FND",
                                              "PASSWORD-INVALID");
                return false;
            }
            // A new validator is created on every call, unlike the cached custom validator.
            PasswordValidation pv = new AppsPasswordValidation();
            if (!pv.validate(uname, pwd)) {
                String appName = pv.getErrorStackApplicationName();
                String messageName = pv.getErrorStackMessageName();
                getES().addMessage(appName, messageName);
                return false;
            }
        }
        return true;
    }


    /**
     * Applies only when the profile names a class. That class is loaded once and cached in
     * m_customPasswordValidation, and the cached instance is reused for the life of this manager
     * even if the profile later names another class.
     */
    boolean validateCustom(String pUser, String pPwd) {
		String customClass = mCtx.getProfileStore().getProfile(Const.SIGNON_PASSWORD_CUSTOM);

		if (customClass == null) {
			// applies only if the custom class is specified in the profile
			return true;
		}

		if (pUser == null || pUser.length() == 0 || pPwd == null || pPwd.length() == 0) {
			getES().addMessage("FND", "PASSWORD-INVALID");
			return false;
		}

		if (m_customPasswordValidation == null) {
			try {
				// The named class needs a public no-argument constructor and must implement
				// PasswordValidation. Otherwise the exception from loading, creating or casting it
				// is reported and false is returned.
				m_customPasswordValidation = (PasswordValidation)Class.forName(customClass).newInstance();
			} catch (Exception e) {
				ErrorStack es = getES();
				es.addMessage("FND", "PASSWORD-INVALID-CUSTOM");
				es.addToken("CLASS", customClass);
				es.addToken("OPTION", "SIGNON_PASSWORD_CUSTOM");
				es.addToken("INTERFACE", "oracle.apps.fnd.security.PasswordValidation");
				es.addStackTrace(e);
				return false;
			}
		}

		if (!m_customPasswordValidation.validate(pUser, pPwd)) {
			String appName = m_customPasswordValidation.getErrorStackApplicationName();
			String messageName = m_customPasswordValidation.getErrorStackMessageName();
			// Falls back to PASSWORD-INVALID when the validator gives no application or message
			// name.
			if (appName != null && messageName != null)
				getES().addMessage(appName, messageName);
			else
				getES().addMessage("FND", "PASSWORD-INVALID");
			return false;
		}

		return true;
    }



    /**
     * The database function returns 'Y' when the password may be used. Any other value, including
     * null, fails, and the database error name is added when one is available. A missing
     * connection returns false with no message.
     */
    boolean validateNoReuse(String pUser, String pPwd) {
        OracleCallableStatement cst = null;
        Connection jdbcConnObj = mCtx.getJDBCConnection(this, mCtx.toString());
        if (jdbcConnObj == null) {
            return false;
        }
        try {
            cst = (OracleCallableStatement)jdbcConnObj.
                  prepareCall("BEGIN :1 := FND_WEB_SEC.validate_password(:2, :3); END;");
            cst.registerOutParameter(1, Types.VARCHAR, 0, 1);
            cst.setString(2, pUser);
            cst.setString(3, pPwd);
            cst.execute();
            if (!"Y".equals(cst.getString(1))) {
                String plsqlError = getES().retrievePLSQLError(jdbcConnObj);
                if (plsqlError != null)
                    getES().addMessage("FND", plsqlError);
                return false;
            }
        } catch (SQLException sqle) {
            ErrorStack es = getES();
            es.addMessage("FND", "SQL_PLSQL_ERROR");
            es.addToken("ERRNO", sqle.getErrorCode());
            es.addToken("REASON", sqle.toString());
            es.addToken("ROUTINE", "SessionManager.validateNoReuse");
            es.addStackTrace(sqle);
            return false;
        } finally {
            try {
                if (cst != null)
                    cst.close();
            } catch (SQLException ssse) {
        }
        }
        return true;
    }


    /**
     * Records the new password in the no-reuse history through the same 'Y' convention as
     * validateNoReuse. upgradeWebPassword calls it after writing the new password.
     */
    boolean updateNoReuse(String pUser, String pPwd) {
        OracleCallableStatement cst = null;
        Connection jdbcConnObj = mCtx.getJDBCConnection(this, mCtx.toString());
        if (jdbcConnObj == null) {
            return false;
        }
        try {
            cst = (OracleCallableStatement)jdbcConnObj.
                  prepareCall("BEGIN :1 := FND_WEB_SEC.update_no_reuse(:2, :3); END;");
            cst.registerOutParameter(1, Types.VARCHAR, 0, 1);
            cst.setString(2, pUser);
            cst.setString(3, pPwd);
            cst.execute();
            if (!"Y".equals(cst.getString(1))) {
                String plsqlError = getES().retrievePLSQLError(jdbcConnObj);
                if (plsqlError != null)
                    getES().addMessage("FND", plsqlError);
                return false;
            }
        } catch (SQLException sqle) {
            ErrorStack es = getES();
            es.addMessage("FND", "SQL_PLSQL_ERROR");
            es.addToken("ERRNO", sqle.getErrorCode());
            es.addToken("REASON", sqle.toString());
            es.addToken("ROUTINE", "SessionManager.updateNoReuse");
            es.addStackTrace(sqle);
            return false;
        } finally {
            try {
                if (cst != null)
                    cst.close();
            } catch (SQLException ssse) {
        }
        }
        return true;
    }


    /**
     * Upgrades the web password using the context's JDBC connection.
     */
    public boolean upgradeWebPassword(final String strUserName,
                                      final String strWebPassword,
                                      final String strNewPassword) {
        // With a null connection, mStatus is set false and returned without adding a message.
        Connection jdbcConnObj = mCtx.getJDBCConnection(this, mCtx.toString());
        if (jdbcConnObj == null) {
            mStatus = false;
        } else {
        mStatus = upgradeWebPassword(strUserName, strWebPassword, strNewPassword,
                                     jdbcConnObj);
        }
        return mStatus;
    }

    /**
     * Replaces the web password with the encrypted passwords on the given connection.
     */
    public boolean upgradeWebPassword(final String pUser,
                                      final String pOldPass,
                                      final String pNewPass,
                                      final Connection c) {
        // The new password is encrypted first, which runs every policy check. The old password is
        // then compared with the stored WEB_PASSWORD exactly, case included. Finally the encrypted
        // values are written and the no-reuse history is updated. The result is that last update's
        // outcome, so it can be false even though the row was already changed.
        OraclePreparedStatement ps = null;
        ResultSet rs = null;
        try {
            if (pUser != null && pOldPass != null && pNewPass != null) {
                // Because encryption runs before the old password is compared, policy failures are
                // reported even when the old password is wrong.
                String[] encPwds = encPwdsUsingGuest(pUser, pNewPass, c);
                if (encPwds == null) {
                    mStatus = false;
                } else {
                    // The user name is bound as given, not upper-cased, unlike the lookup in
                    // validateLogin.
                    ps = (OraclePreparedStatement)c.prepareStatement("SELECT WEB_PASSWORD FROM FND_USER WHERE USER_NAME=:1");
                    ps.defineColumnType(1, Types.VARCHAR, 240);
                    ps.setString(1, pUser);
                    rs = ps.executeQuery();
                    if (rs.next()) {
                        // Plain equality: a null stored WEB_PASSWORD never matches.
                        if (!pOldPass.equals(rs.getString(1))) {
                            mStatus = false;
                            getES().addMessage("FND",
                                                         "PASSWORD-INCORRECT");
                        } else {
                            // get applsys pwd from guest to update fnd_user
                            UserPwd appsys =
                                getEncApplsysPwd(pUser, c);
                            mStatus = appsys != null;
                            if (appsys != null) {
                                // The select statement is closed before the variable is reused for
                                // the update. The result set stays open until the finally block.
                                ps.close();
                                ps = (OraclePreparedStatement)c.prepareStatement(SQL_upgradeWebPassword);
                                ps.setString(1, encPwds[0]);
                                ps.setString(2, encPwds[1]);
                                ps.setString(3, appsys.getUsername());
                                ps.executeUpdate();
                                mStatus = updateNoReuse(pUser, pNewPass);
                            }
                        }
                    } else {
                        mStatus = false;
                        getES().addMessage("FND", "SECURITY_APPL_USERID_INVALID");
                    }
                }
            } else {
                ErrorStack es = getES();
                es.addMessage("FND", "SYSTEM-INVALID ARGS");
                es.addToken("ROUTINE", "SessionManager.upgradeWebPassword");
                mStatus = false;
            }
        } catch (SQLException ex) {
            // Any SQL failure in the lookup or update is reported as PASSWORD-NOT CHANGED.
            mStatus = false;
            getES().addMessage("FND", "PASSWORD-NOT CHANGED");
        } finally {
            try {
                if (ps != null)
                    ps.close();
            } catch (SQLException tex1) {}
            try {
                if (rs != null)
                    rs.close();
            } catch (SQLException tex2) {}
        }
        return mStatus;

    }


    /**
     * return Error stack object from the main context.
     **/
    ErrorStack getES() {
        // All messages in this class go to the context's error stack, so callers read errors from
        // there.
        return mCtx.getErrorStack();
    }

    /*
     * private methods start here.
     */

    /**
     * create a connection to Gwyuid.
     **/
     private Connection makeGwyuidConn() {
     	// Asks the connection manager to create a new gateway connection.
     	return mAppsConnMgr.makeGwyuidConn();
     }

    /**
     * get the connection to Gwyuid from the connection manager.
     **/
    private Connection getGwyuidConn() {
        // Asks the connection manager for its gateway connection. Several methods use it when they
        // have no connection of their own.
        return mAppsConnMgr.getGwyuidConn();
    }


	/**
	 * get encrypted applsyspub password from applsyspub
	 */
	public UserPwd getEncApplsysPwd(String pUser, Connection conn) {
		// Delegates to the connection manager with the given user and connection.
		return mAppsConnMgr.getEncApplsysPwd(pUser, conn);
	}

    private Connection localAppsConnect(UserPwd username, Connection gConn, StringBuffer buf) {
        // Unpacks the UserPwd and uses the string overload, which also updates mUserId.
        return localAppsConnect(username.getUsername(), username.getPassword(), gConn, buf);
    }

    private Connection localAppsConnect(String pUser, String pPwd, Connection gConn, StringBuffer buf) {
        StringBuffer userId = new StringBuffer();
        // The connection manager appends the user id to a fresh buffer, and mUserId takes its
        // text. That text is empty when nothing was appended.
        Connection c = mAppsConnMgr.localAppsConnect(pUser, pPwd, gConn, buf, userId);
        mUserId = userId.toString();
        return c;
    }

    /*
     * Splits "user/password" and "application/responsibility" pairs, or takes
     * them from the separate arguments, all in upper case.
     *
     * Package protected method to retrieve the login info
     * Return non null if success.
     */
    String[] parseArguments(String pUser, String pPwd, String pApplName, String pRespName) {
        // Splits at the first "/": "user1/pw1" gives USER1 and PW1, while "a/b/c" gives A and B/C.
        // Without "/", the separate password is required. The application pair is optional, but
        // when a responsibility is given the application must be too. Any violation returns null,
        // sets mStatus false and adds SYSTEM-INVALID ARGS naming validateLogin, whichever method
        // called.
        String[] args = new String[4];
        final String CONST_INVALID_SEP = "/";
        int pos = -1;

        try {
            if (pUser != null) {
                pos = pUser.indexOf(CONST_INVALID_SEP);
                if (pos != -1) {
                    args[0] = pUser.substring(0, pos).toUpperCase();
                    args[1] = pUser.substring(pos + 1).toUpperCase();
                } else {
                    args[0] = pUser.toUpperCase();
                    if (pPwd != null) {
                        args[1] = pPwd.toUpperCase();
                    } else {
                        throw new IllegalArgumentException();
                    }
                }
            } else {
                throw new IllegalArgumentException();
            }
            // When both application arguments are null, slots 2 and 3 stay null and the result is
            // still valid.
            if (pRespName != null || pApplName != null) {
                if (pApplName != null) {
                    pos = pApplName.indexOf(CONST_INVALID_SEP);
                    if (pos != -1) {
                        args[2] = pApplName.substring(0, pos).toUpperCase();
                        args[3] = pApplName.substring(pos + 1).toUpperCase();
                    } else {
                        args[2] = pApplName.toUpperCase();
                        if (pRespName != null) {
                            args[3] = pRespName.toUpperCase();
                        } else {
                            throw new IllegalArgumentException();
                        }
                    }
                } else {
                    throw new IllegalArgumentException();
                }
            }
        } catch (IllegalArgumentException iae) {
            ErrorStack es = getES();
            es.addMessage("FND", "SYSTEM-INVALID ARGS");
            es.addToken("ROUTINE", "SessionManager.validateLogin");
            es.addStackTrace(iae);
            args = null;
            mStatus = false;
        }
        return args;
    }


    private Connection dbConnect(String pUser, String pPwd) {
		// Opens a direct database connection as the given user through the connection manager.
		return mAppsConnMgr.dbConnect(pUser, pPwd);
    }


    private Properties createSecureConnectionProperties() {
		// Delegates to the connection manager.
		return mAppsConnMgr.createSecureConnectionProperties();
    }


	/**
	 * Derives the guest key by decrypting the encrypted password returned by getEncApplsysPwd with
	 * "GUESTUSER/GUESTPWD" from the guest setting as the key. It then encrypts the new password
	 * with that key. Returns null and adds a message when the guest setting cannot be parsed, the
	 * key cannot be derived, or the encrypted result is missing or too short.
	 */
	public String encOraclePwdUsingGuest(String pNewPass, Connection gConn) {
		String encPwd = null;
		AolSecurity sec = new AolSecurity();

			// The password argument is null, so the guest setting must itself contain "/";
			// otherwise parsing fails.
			String[] guestArgs = parseArguments(getGuestUserPwd(), null, null, null);


			if (guestArgs == null) {
				ErrorStack es = getES();
				es.addMessage("FND", "SECURITY_INVALID_DBC_PARAMETER");
				es.addToken("PARAMETER", "GUEST_USER_PWD");
				es.addToken("FILE", mEnvStore.getEnv(Const.DBC_FILE_PATH));
				es.addToken("ROUTINE", "SessionManager.encOraclePwdUsingGuest");
			}
			else {

				UserPwd appsys = getEncApplsysPwd(guestArgs[0], gConn);
				String guestKey = sec.decryptAolUser(new StringBuffer().
												  append(guestArgs[0]).
				                                  append("/").
												  append(guestArgs[1]).
												  toString()
												  , appsys.getPassword());

				if (guestKey == null) {
					ErrorStack es = getES();
					es.addMessage("FND", "SECURITY_INVALID_DBC_PARAMETER");
					es.addToken("PARAMETER", "GUEST_USER_PWD");
					es.addToken("FILE", mEnvStore.getEnv(Const.DBC_FILE_PATH));
					es.addToken("ROUTINE", "SessionManager.encOraclePwdUsingGuest");
				}
				else {
					encPwd = sec.encrypt(guestKey, 100, pNewPass);
					if (encPwd == null) {
						mStatus = false;
						ErrorStack es1 = getES();
						es1.addMessage("FND", "SECURITY-Cannot encrypt");
						es1.addToken("RETURN", "NULL");
					} else if (encPwd.length() <= 30) {
						mStatus = false;
						ErrorStack es1 = getES();
						es1.addMessage("FND", "SECURITY-Cannot encrypt");
						es1.addToken("RETURN", encPwd);
						encPwd = null;
					}
				}
	        }
		return encPwd;
	}

    /**
     * Returns the two encrypted password values stored in FND_USER,
     * or null if the password is rejected or cannot be encrypted.
     */
    private String[] encPwdsUsingGuest(String pUser, String pPwd, Connection gConn) {
        // The minimum length comes from the profile, and 5 is used when the profile is unset or
        // not a number. The checks run in order: length, hard-to-guess, custom class, no-reuse;
        // the first failure stops with encPwds null. On success, slot 0 holds "NAME/PASSWORD"
        // encrypted with the guest key, and slot 1 holds the guest key encrypted with the
        // password. validateIcxLogin decrypts them in that same pairing.
        final String CONST_DEFAULT_PASSWORD_LENGTH = "5";
        final String CONST_INVALID_SEP = "/";
        int passwordLength;
        String memName = null;
        String memPasswd = null;
        String[] encPwds = null;
        String[] memArgs = parseArguments(pUser, pPwd, null, null);
        if (memArgs == null) {
            mStatus = false;
        } else {
            memName = memArgs[0];
            memPasswd = memArgs[1];
            String passwordLengthString =
                    mCtx.getProfileStore().getProfile(Const.SIGNON_PASSWORD_LENGTH);
            if (passwordLengthString == null) {
                passwordLengthString = CONST_DEFAULT_PASSWORD_LENGTH;
            }
            try {
                passwordLength = Integer.parseInt(passwordLengthString);
            } catch (NumberFormatException ex) {
                passwordLength = Integer.parseInt(CONST_DEFAULT_PASSWORD_LENGTH);
            }
            if (memPasswd.length() < passwordLength) {
                mStatus = false;
                ErrorStack es = getES();
                es.addMessage("FND", "PASSWORD-LONGER");
                es.addToken("LENGTH", passwordLength);
                // The password is masked with one asterisk per character. Example: "abc" with
                // length 5 gives LENGTH 5 and PWD "***".
                es.addToken("PWD", "*".repeat(memPasswd.length()));
            } else if (!validateHardToGuess(memName, memPasswd)) {
                mStatus = false;
            } else if (!validateCustom(memName, memPasswd)) {
                mStatus = false;
            } else if (!validateNoReuse(memName, memPasswd)) {
                mStatus = false;
            } else {
                AolSecurity sec = new AolSecurity();

					String[] memGuestPwd = parseArguments(getGuestUserPwd(), null, null, null);


					// parseArguments has already set mStatus false on this path, and encPwds stays
					// null.
					if (memGuestPwd == null) {
						ErrorStack es = getES();
						es.addMessage("FND", "SECURITY_INVALID_DBC_PARAMETER");
						es.addToken("PARAMETER", "GUEST_USER_PWD");
						es.addToken("FILE", mEnvStore.getEnv(Const.DBC_FILE_PATH));
						es.addToken("ROUTINE", "SessionManager.encPwdsUsingGuest");
					}
					else {

						UserPwd appsysCredentials = getEncApplsysPwd(memGuestPwd[0], gConn);
						String memGuestKey = sec.decryptAolUser(new StringBuffer().
																  append(memGuestPwd[0]).append("/").
																  append(memGuestPwd[1]).toString(), appsysCredentials.getPassword());
						String userCredentials = new StringBuffer().append(memName).append(CONST_INVALID_SEP).
								 append(memPasswd).toString();
						encPwds = new String[2];
						// Slot 0 fills ENCRYPTED_FOUNDATION_PASSWORD and slot 1 fills
						// ENCRYPTED_USER_PASSWORD in SQL_upgradeWebPassword.
						encPwds[0] = sec.encrypt(userCredentials, memGuestKey);
						encPwds[1] = sec.encrypt(memGuestKey, memPasswd);
						if (encPwds[0] == null || encPwds[1] == null) {
							mStatus = false;
							ErrorStack es1 = getES();
							es1.addMessage("FND", "SECURITY-Cannot encrypt");
							encPwds = null;
						}
					}
            }
        }

        return encPwds;
    }

    /**
     * Initializes the database session through the connection manager.
     */
    private boolean appsInitialize(int pUserId, int pRespId,
                              int pRespApplId, int pSecurityGroupId,
                              Connection pConn)
    {
        // The connection manager takes the responsibility id before the responsibility application
        // id; callers here pass them in that order.
        return mAppsConnMgr.appsInitialize(pUserId, pRespId, pRespApplId, pSecurityGroupId, pConn);
    }


    /**
     * A name starting with "#" or with a digit is taken as a numeric id, for example "#20" or
     * "20"; any other name is upper-cased and looked up as an application short name or
     * responsibility key. A missing application adds CONC-INVALID RESP APPLSNAME and returns null.
     * A missing key becomes CONC-INVALID RESP NAME, and bad digits become SYSTEM-INVALID ARGS;
     * both also return null.
     */
    private int[] getAppRespIds(String pApplName, String pRespName, Connection gConn) {
        String applShortName = null;
        String respKey = null;
        int applId = -1;
        int respId = -1;
        int[] ids = null;
        ResultSet rs = null;
        OraclePreparedStatement ps = null;
        try {
			// a leading '#' or a digit means the application is given by id
            if (pApplName.startsWith("#")) {
                applId = Integer.parseInt(pApplName.substring(1));
			} else if (Character.isDigit(pApplName.charAt(0))) {
					applId = Integer.parseInt(pApplName);
            } else {
                applShortName = pApplName.toUpperCase();
            }
			// a leading '#' or a digit means the responsibility is given by id
    		if (pRespName.startsWith("#")) {
                respId = Integer.parseInt(pRespName.substring(1));
			} else if (Character.isDigit(pRespName.charAt(0))) {
    	       	respId = Integer.parseInt(pRespName);
            } else {
                respKey = pRespName.toUpperCase();
            }
            // -1 marks an application that was not given as an id and must be looked up by short
            // name.
            if (applId == -1) {
                ps = (OraclePreparedStatement)gConn.prepareStatement("SELECT APPLICATION_ID FROM FND_APPLICATION WHERE APPLICATION_SHORT_NAME=:1");
                ps.defineColumnType(1, Types.NUMERIC);
                ps.setString(1, applShortName);
                rs = ps.executeQuery();
                if (rs.next()) {
                    applId = rs.getInt(1);
                } else {
                    mStatus = false;
                    ErrorStack es = getES();
                    es.addMessage("FND", "CONC-INVALID RESP APPLSNAME");
                    es.addToken("APPLSNAME", applShortName);
                    // Returns early; the finally block still closes the statement and result set.
                    return ids;
                }
                rs.close();
                rs = null;
            ps.close();
            ps = null;
            }
            if (respId == -1) {
                // The key lookup does not filter by the application found above, so the first row
                // returned for the key is used.
                ps = (OraclePreparedStatement)gConn.prepareStatement("SELECT RESPONSIBILITY_ID FROM FND_RESPONSIBILITY WHERE RESPONSIBILITY_KEY=:1");
                ps.setString(1, respKey);
                rs = ps.executeQuery();
                if (rs.next()) {
                    respId = rs.getInt(1);
				} else {
                    throw new SQLException();
                }
            }
            ids = new int[2];
            ids[0] = applId;
            ids[1] = respId;
        } catch (SQLException ex1) {
        mStatus = false;
            ErrorStack es = getES();
            es.addMessage("FND", "CONC-INVALID RESP NAME");
        es.addToken("RESPNAME", respKey);
        es.addStackTrace(ex1);
        } catch (NumberFormatException nfe) {
            mStatus = false;
            ErrorStack es = getES();
            es.addMessage("FND", "SYSTEM-INVALID ARGS");
            es.addToken("ROUTINE", "SessionManager.validateLogin");
            es.addStackTrace(nfe);
        } finally {
            try { if (rs != null) rs.close(); } catch (SQLException ex) {}
            try { if (ps != null) ps.close(); } catch( SQLException ex) {}
        }
        return ids;
    }

    private void closeConnection(Connection connection) {
        // Delegates closing to the connection manager; callers pass it null in some paths.
        mAppsConnMgr.closeConnection(connection);
    }

    /**
     * Returns {database user name, encrypted password} from the first matching row. When there is
     * no row, the same error path adds CONC-INVALID APPL/RESP, sets mStatus false and returns
     * null.
     */
    private String[] getOraUsrPwd(int pUserId, int pRespId, int pApplId, Connection gConn) {
        String[] usrPwd = new String[2];
        OraclePreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = (OraclePreparedStatement)gConn.prepareStatement(SQL_getOraUsrPwd);
            ps.defineColumnType(1, Types.VARCHAR, 30);
            ps.defineColumnType(2, Types.VARCHAR, 100);
            ps.setInt(1, pUserId);
            ps.setInt(2, pRespId);
            ps.setInt(3, pApplId);
            rs = ps.executeQuery();
            if (rs.next()) {
                usrPwd[0] = rs.getString(1);
                usrPwd[1] = rs.getString(2);
			} else {
                throw new SQLException();
            }
        } catch (SQLException ex1) {
            ErrorStack es = getES();
            es.addMessage("FND", "CONC-INVALID APPL/RESP");
            es.addToken("APPLID", pApplId);
            es.addToken("RESPID", pRespId);
            es.addStackTrace(ex1);
            mStatus = false;
            usrPwd = null;
        } finally {
            try {if (ps != null) ps.close();} catch (SQLException ex) {}
            try {if (rs != null) rs.close();} catch (SQLException ex) {}
        }
        return usrPwd;
    }

    /**
     * check the number of failed atempts to logon to the server.
     */
    private boolean checkLogonAttempts(Connection gConn, String pUser)  {
        // Returns true when no positive limit is configured or when no failures have been counted.
        // Otherwise it returns false, including for a null user and for a missing connection. When
        // the count reaches the limit, the database block disables the user. It falls back to the
        // gateway connection when none is given.
        final String CONST_SOURCE_MEMBER = "checkLogonAttempts(Connection, String)";
        writeToLog(CONST_SOURCE_MEMBER,"BEGIN",Log.PROCEDURE);
        try{
            if (pUser == null) {
                writeToLog(CONST_SOURCE_MEMBER,"pUser is null",Log.STATEMENT);
                return false;
            }
            int limit = 0;
            boolean result = false;
            String limitString = mCtx.getProfileStore().getProfile(Const.SIGNON_PASSWORD_FAILURE_LIMIT);
            // An empty or non-numeric limit leaves 0, which turns the check off.
            if (limitString != null && !"".equals(limitString)) {
                try {
                    limit = Integer.parseInt(limitString);
                } catch (NumberFormatException ex) {
                    writeToLog(CONST_SOURCE_MEMBER,"SIGNON_PASSWORD_FAILURE_LIMIT:"+ex.getMessage(),Log.STATEMENT);
                }
            }
            if (limit > 0) {
                Connection localConn = gConn;
                if (localConn == null) {
                    localConn = getGwyuidConn();
                }
                if (localConn != null) {
                    OracleCallableStatement cst = null;
                    try {
                        cst = (OracleCallableStatement)localConn.prepareCall(SQL_checkLogonAttempts);
                        cst.defineColumnType(1, Types.VARCHAR, 100);
                        cst.setString(1, pUser);
                        cst.setInt(2, limit);
                        cst.registerOutParameter(3, Types.INTEGER);
                        cst.execute();
                        writeToLog(CONST_SOURCE_MEMBER,"failure attempts: "+cst.getInt(3),Log.STATEMENT);
                        // Example: with limit 3 and 2 failures since the last logon, nothing is
                        // disabled and the result is false because the count is not 0.
                        result = (cst.getInt(3) == 0);
                    } catch (SQLException ses) {
                        ErrorStack es = getES();
                        es.addMessage("FND","SQL_PLSQL_ERROR");
                        es.addToken("ERRNO", ses.getErrorCode());
                        es.addToken("REASON", pUser+" : "+ses.toString());
                        es.addToken("ROUTINE", "SessionManager.checkLogonAttempts");
                        es.addStackTrace(ses);
                    } finally {
                        try { if (cst != null) cst.close(); } catch( SQLException ex) {}
                    }
                }else{
                    writeToLog(CONST_SOURCE_MEMBER,"gConn is null",Log.STATEMENT);
                }
            } else {
                result = true;
            }
            return result;
        }finally{
            writeToLog(CONST_SOURCE_MEMBER,"END",Log.PROCEDURE);
        }
    }


    /**
     * record the login failure through FND_WEB_SEC.UNSUCCESSFUL_LOGIN.
     */
    private void recordFailure(Connection gConn) {
        // Uses the gateway connection when none is given. The user id under validation is parsed,
        // and -1 is sent when it is unknown. mStatus becomes false only when the call succeeds; a
        // call failure adds an SQL error message instead.
        Connection localConn = gConn;
        if (localConn == null) {
            localConn = getGwyuidConn();
        }
        if (localConn != null) {
            PreparedStatement st = null;
    		int i;
    		try {
    			i = Integer.parseInt(mUserIdBeingValidated);
    		} catch (NumberFormatException e) {
    			i = -1;
    		}
    		try {
                st = localConn.prepareStatement("BEGIN FND_WEB_SEC.UNSUCCESSFUL_LOGIN(:1); END;");
                st.setInt(1,i);
    			st.execute();
                mStatus = false;
            } catch (SQLException ses) {
                ErrorStack es = getES();
                es.addMessage("FND","SQL_PLSQL_ERROR");
                es.addToken("ERRNO", ses.getErrorCode());
                es.addToken("REASON", ses.toString());
                es.addToken("ROUTINE", "SessionManager.recordFailure->FND_WEB_SEC.UNSUCCESSFUL_LOGIN");
                es.addStackTrace(ses);
            } finally {
                try { if (st != null) st.close(); } catch( SQLException ex) {}
            }
        }
    }

    /*
    **  start a new session for the logged in user.
    */
    private void recordSuccess(Connection gConn) {
		// A user id of -1 adds SECURITY_APPL_USERID_INVALID and returns without touching mStatus.
		// Otherwise it opens a session, stores the returned login id unless it is -1, and reads
		// the expired flag. setDBEnv and mStatus = true run even if the database call threw an
		// SQLException.
		int i = mCtx.getUserId();
        if (i == -1) {
            getES().addMessage("FND", "SECURITY_APPL_USERID_INVALID");
            return;
        }
        OracleCallableStatement cst = null;
        try {
            cst = (OracleCallableStatement)gConn.prepareCall("BEGIN FND_SIGNON.NEW_AOLJ_SESSION(:1,:2,:3);END;");
            cst.setInt(1, i);
            cst.registerOutParameter(2, Types.INTEGER);
            cst.registerOutParameter(3, Types.VARCHAR, 0, 1);
            cst.execute();
            int loginId = cst.getInt(2);
            if (loginId != -1) {
				mEnvStore.setEnv(Const.LOGIN_ID, String.valueOf(loginId));
            }
            // Only the exact value "Y" marks the password as expired.
            mPwdExpired = cst.getString(3).equals("Y");
        } catch (SQLException ses) {
            ErrorStack es = getES();
            es.addMessage("FND","SQL_PLSQL_ERROR");
            es.addToken("ERRNO", ses.getErrorCode());
            es.addToken("REASON", ses.toString());
            es.addToken("ROUTINE", "SessionManager.recordSuccess");
            es.addStackTrace(ses);
        } finally {
            try { if (cst != null) cst.close(); } catch( SQLException ex) {}
        }
	    mCtx.setDBEnv(gConn);
        mStatus = true;
    }


    public EnvironmentStore getEnvStore(){
        // Returns the store that the constructor cast from the context.
        return mEnvStore;
    }

    public Log getLog(){
        // Always returns the context's current log, so it follows any log change in the context.
        return mCtx.getLog();
    }

    /**
     * Skips writing when the log is an AppsLog that is not enabled. Messages are prefixed with
     * "SessionManager.<method>: ".
     */
    private void writeToLog(String pMethod,String pMessage,int pLogLevel) {
        Log l =  getLog();
        if(l!=null){
            if(l instanceof AppsLog && !((AppsLog)l).isEnabled()){
                return;
            }
            l.write(this,"SessionManager."+pMethod+": "+pMessage,pLogLevel);
        }
    }

    /**
     * Compare the node trust level to the one associated with the responsibility.
     * return true if you can see this responsibility.
     **/
    private boolean checkRespTrustLevel(RespInfo pRespInfo) {
        // Both levels map "1", "2" and "3" to their numbers, and anything else, including null, to
        // 1. The responsibility level is read for the responsibility's application and id. The
        // responsibility is visible when the node level is at most the responsibility level.
        // Example: node 2 with an unset responsibility level gives 2 <= 1, which is false, so it
        // is hidden; a node at level 1 sees every responsibility.
        String nodeTl = mCtx.getProfileStore().getProfile(Const.NODE_TRUST_LEVEL);
        int nodeTrustLevel;
        if (nodeTl == null) {
            nodeTrustLevel = 1;
        } else if (nodeTl.equals("1")) {
            nodeTrustLevel = 1;
        } else if (nodeTl.equals("2")) {
            nodeTrustLevel = 2;
        } else if (nodeTl.equals("3")) {
            nodeTrustLevel = 3;
        } else {
            nodeTrustLevel = 1;
        }

        String respTL = mCtx.getProfileStore().getSpecificProfile(Const.APPL_SERVER_TRUST_LEVEL,
        		null,
				String.valueOf(pRespInfo.getAppId()),
        		String.valueOf(pRespInfo.getRespId()));

        int respTrustLevel;
        if (respTL == null) {
            respTrustLevel = 1;
        } else if (respTL.equals("1")) {
            respTrustLevel = 1;
        } else if (respTL.equals("2")) {
            respTrustLevel = 2;
        } else if (respTL.equals("3")) {
            respTrustLevel = 3;
        } else {
            respTrustLevel = 1;
        }

        return nodeTrustLevel <= respTrustLevel;
    }


    /** cloneable interface implementation */
    public Object clone(Context newCtx) {
        // Returns null for a null context or the same context; otherwise it returns a new manager
        // bound to the new context through the copy constructor.
        if(newCtx == null || newCtx == mCtx)
            return null;
        return new SessionManager((AppsContext)newCtx, this);
    }


    private int getNodeID(Connection conn) {
		// Delegates to the connection manager with the given connection.
		return mAppsConnMgr.getNodeID(conn);
	}

}
