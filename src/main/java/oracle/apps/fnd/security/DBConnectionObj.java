package oracle.apps.fnd.security;

import java.sql.Connection;

import oracle.apps.fnd.common.ConnectionContainer;
import oracle.apps.fnd.common.Const;
import oracle.apps.fnd.common.EnvironmentStore;

/**
 * A database connection with what is known about its session: who borrowed it, the database
 * it belongs to, the environment it was set up for and whether the session still has to be
 * initialized. Two objects are equal when they hold the same connection, so a pool finds the
 * object it lent from a new wrapper of the returned connection.
 */
public abstract class DBConnectionObj implements ConnectionContainer
{
    protected Connection mConn;
    protected String mSessionId;
    protected String mOwner;
    protected long mTime;
    protected String mDBIdentifier;
    protected EnvironmentStore mEnv;

    /** Set until the first initialization of a newly made connection. */
    protected boolean mNew;
    protected boolean mNeedAltSession;
    protected boolean mNeedAppInit;

    // Values of mEnv the session was set up with, see setEnvVars
    protected String mLang;
    protected String mDate;
    protected String mDateLang;
    protected String mUser;
    protected String mResp;
    protected String mNumericChar;

    protected DBConnectionObj(Connection pConn)
    {
        mConn = pConn;
    }

    /**
     * @param pConn database connection
     * @param pSessionId session id
     * @param pTime time at which the object was made
     * @param pOwner owner of the object
     * @param pEnv environment of the connection
     */
    protected DBConnectionObj(Connection pConn, String pSessionId, long pTime, String pOwner,
                              EnvironmentStore pEnv)
    {
        mConn = pConn;
        mSessionId = pSessionId;
        mTime = pTime;
        mOwner = pOwner;
        mEnv = pEnv;
        setEnvVars();
    }

    public Connection getConnection()
    {
        return mConn;
    }

    /**
     * Copies the language, date, user, responsibility and number settings of the environment
     * store, to compare them with those of later borrowers.
     */
    protected void setEnvVars()
    {
        if (mEnv == null)
            return;
        mLang = mEnv.getEnv(Const.NLS_LANGUAGE);
        mDate = mEnv.getEnv(Const.NLS_DATE_FORMAT);
        mDateLang = mEnv.getEnv(Const.NLS_DATE_LANGUAGE);
        mUser = mEnv.getEnv(Const.USER_ID);
        mResp = mEnv.getEnv(Const.RESP_ID);
        mNumericChar = mEnv.getEnv(Const.NLS_NUMERIC_CHARACTERS);
    }

    /** @return true if the session still needs the application initialization */
    public boolean needAppInit()
    {
        return mNeedAppInit;
    }

    public void setNeedAppInit(boolean pNeedAppInit)
    {
        mNeedAppInit = pNeedAppInit;
    }

    /** @return true if the session's language and date settings still have to be set */
    public boolean needAltSession()
    {
        return mNeedAltSession;
    }

    public void setNeedAltSession(boolean pNeedAltSession)
    {
        mNeedAltSession = pNeedAltSession;
    }

    public boolean equals(Object pOther)
    {
        if (this == pOther)
            return true;
        if (mConn == null || !(pOther instanceof DBConnectionObj))
            return false;
        return mConn == ((DBConnectionObj)pOther).mConn;
    }

    public int hashCode()
    {
        return (mConn != null) ? System.identityHashCode(mConn) : super.hashCode();
    }

    public String toString()
    {
        return "[" + DBConnectionObj.class.getName() + " {" + mSessionId + "," + mOwner + ","
            + mTime + "," + mDBIdentifier + "}]";
    }
}
