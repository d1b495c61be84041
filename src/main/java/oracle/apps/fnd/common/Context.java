package oracle.apps.fnd.common;

import java.lang.reflect.InvocationTargetException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import oracle.apps.fnd.common.pool.ConnectionAttributes;
import oracle.apps.fnd.common.pool.SelectionAttributes;
import oracle.apps.fnd.security.ConnectString;
import oracle.apps.fnd.security.ConnectionManager;
import oracle.apps.fnd.security.SessionManager;
import oracle.apps.fnd.security.UserPwd;

/**
  *  This class provides context for other classes that need to know who the
  *  user is, what type of Jdbc connection to use, set context, etc.
  */
public class Context implements Cloneable
{
    public static final String RCS_ID="$Header: Context.java 115.36 2004/06/23 21:10:51 devuser ship $";
    public static final String RCS_ID_RECORDED = 
         VersionInfo.recordVersion(RCS_ID, Context.class);


   /**
     * This is the Error Stack field. Stores errors which occur in the
     * Oracle Application Object Library.
     *
     * @see #getErrorStack
     */

    // Error Stack
    protected ErrorStack mErrorStack;

   /**
     * This is the connection manager. Created on initialization or on first use.
     */

    private ConnectionManager mConnMgr;


   /**
     * This is the resource manager.
     */

    protected ResourceStore mResStore;


    /**
     * This is the prompt/prefs manager.
     */

    protected PreferenceStore mPrefsStore;
    /* Profiles manager */
    protected ProfileStore mProfsStore;

    /* LocaleInstance */
    private ILocale mLocale;
    /* EnvironmentStore */
    protected EnvironmentStore mEnvStore;
    /** DB connections. */
    protected Connection mConn;


    /** Log Manager */
    protected Log mLog;


   /**
     * Session ID, generated in getSessionId().  Used for connection release.
     */
    protected String mSessionId;


    /** SessionManager */
    protected SessionManager mSessionManager;


    protected Properties mProperties= new Properties();


    private UserPwd mUserPwd;

    /**
     * makeConnectionManager looks up the constructor by this signature. Any class passed there
     * must have a public constructor taking exactly one Context.
     */
    public final static Class[] s_paramsConnectionManager = {
        Context.class
    };


    /**
     * Creates an uninitialized context instance.
     *
     * The context must be initialized before any of its functionality
     * can be used.
     */
    protected Context()
    {
        // Only the error stack is created eagerly here; the other members stay null until
        // initialize() or the first getter creates them. An override of makeErrorStack runs here,
        // before the subclass's own field initializers.
        setErrorStack(makeErrorStack((Object[])null));
    }


    /**
     * Creates a context instance connected to JDBC URL.
     *
     * @param pUserPwd user name and password
     * @param pConnectString connection string
     */

    public Context(
                              UserPwd pUserPwd,
                              ConnectString pConnectString)
    {
        initialize(pUserPwd, pConnectString);
    }


    /**
     * Creates a context instance connected to JDBC URL.
     *
     * @param pUserPwd user name and password
     * @param pConnectString connection string
     */

    public Context(
                              String pUserPwd,
                              String pConnectString)
    {
        this(new UserPwd(pUserPwd), new ConnectString(pConnectString));
    }


    /**
     * Don't reorder these steps. The user/password must be set first, and the environment store
     * must exist before DB_ID and JDBC_URL are written into it. The log and error stack come
     * before the connection manager because makeConnectionManager logs, and on failure it writes
     * to the error stack. The connection manager is built last because its constructor receives
     * this context, which by then has everything else set.
     */
    protected final Context initialize(
                                                  final UserPwd pUserPwd,
                                                  final ConnectString pConnectString)
    {
        // Note: Don't change the sequence of calls
        setUserPwd(pUserPwd);
        setEnvironmentStore();
        // String.valueOf turns a null connect string into "null" instead of throwing. The same
        // text is stored under both DB_ID and JDBC_URL.
        String sDbId= String.valueOf(pConnectString);
        mEnvStore.setEnv("DB_ID", sDbId);
        mEnvStore.setEnv("JDBC_URL", sDbId);
        setLog();
        setErrorStack();
        setConnectionManager();
        return this;
    }


   /**
     * Sets context properties.
     *
     * @see #setContextProperty(String, String)
     */
    public final Context setContextProperties(
                                                  final Properties pProperties)
    {
        if(pProperties != null)
        {
            // propertyNames() also yields keys from the defaults chain, and getProperty resolves
            // them, so defaulted entries are copied too. A null argument leaves the context
            // unchanged.
            Properties oProp= (Properties)pProperties.clone();
            Enumeration oEnum= oProp.propertyNames();
            for(;oEnum.hasMoreElements();)
            {
                String sProperty= (String)oEnum.nextElement();
                setContextProperty(sProperty, oProp.getProperty(sProperty));
            }
        }
        return this;
    }


   /**
     * Sets context property. Properties are kept through the cloning
     * process. A null name or value is ignored.
     *
     * @param pProperty property name, key
     * @param pValue property value
     */
    public Context setContextProperty(
                                                final String pProperty,
                                                final String pValue)
    {
        // Properties is a Hashtable and rejects null keys and values. Nulls are therefore dropped
        // silently instead of throwing.
        if ((pProperty != null) && (pValue != null))
            mProperties.put(pProperty, pValue);

        return this;
    }


    public Context setContextProperty(
                                                final String pProperty,
                                                final boolean pValue)
    {
        // Stored as text: true becomes "true".
        return setContextProperty(pProperty, String.valueOf(pValue));
    }


    public Context setContextProperty(
                                                final String pProperty,
                                                final long pValue)
    {
        // Stored as text: 42L becomes "42".
        return setContextProperty(pProperty, String.valueOf(pValue));
    }


   /**
     * Gets user/password.
     *
     * @see oracle.apps.fnd.security.UserPwd
     */
    public final UserPwd getUserPwd()
    {
        return mUserPwd;
    }


   /**
     * Sets user/password.
     *
     * @see oracle.apps.fnd.security.UserPwd
     */
    protected final UserPwd setUserPwd(UserPwd pUserPwd)
    {
        return mUserPwd= pUserPwd;
    }


    /**
     * Gets the ConnectionManager instance
     */
    public ConnectionManager getConnectionManager()
    {
        // Built lazily on first use. A creation failure surfaces as InitializationException from
        // makeConnectionManager.
        if(mConnMgr == null)
            setConnectionManager();
        return mConnMgr;
    }

    /**
     * Sets ConnectionManager instance
     */
    protected ConnectionManager setConnectionManager(ConnectionManager pConnMgr)
    {
        return mConnMgr= pConnMgr;
    }


   /**
     * Makes a new <code>ConnectionManager</code> instance and sets it
     * ('this' is passed in to its constructor as argument).
     */
    protected final ConnectionManager setConnectionManager()
    {
        return setConnectionManager((Object[])null);
    }

    protected final ConnectionManager setConnectionManager(Object[] pParams)
    {
        return setConnectionManager(makeConnectionManager(pParams));
    }

    protected ConnectionManager makeConnectionManager(Object[] pParams)
    {
        return makeConnectionManager(ConnectionManager.class, pParams);
    }

    /**
     * Creates pManagerClass reflectively, passing this context. Any failure is recorded on the
     * error stack as AOLJ_JAVA_EXCEPTION and rethrown as InitializationException. This covers a
     * missing constructor, no access, or an exception thrown by the constructor. The finally block
     * logs END on both the success and failure paths.
     */
    protected final ConnectionManager makeConnectionManager(
        final Class pManagerClass, Object[] pParams)
    {
        final String sMethodName= "makeConnectionManager";
        if(isLoggingEnabled(Log.PROCEDURE))
            logWrite(sMethodName, new Object[] {pManagerClass}, "BEGIN",
                Log.PROCEDURE);
        try {
            return
            (ConnectionManager)pManagerClass
                .getConstructor(s_paramsConnectionManager)
                .newInstance(new Object[] {this});
        }
        catch (Exception e) {
            Throwable eRes= e;
            // Unwrap the reflective wrapper so the message and stack trace show the constructor's
            // own exception.
            if (e instanceof InvocationTargetException)
                eRes= ((InvocationTargetException)e).getTargetException();
            if(isLoggingEnabled(Log.EXCEPTION))
                logWrite(sMethodName, eRes.getMessage(), Log.EXCEPTION);
            ErrorStack oErrStack= getErrorStack();
            oErrStack.addMessage("FND", "AOLJ_JAVA_EXCEPTION");
            oErrStack.addToken("MESSAGE", new StringBuffer()
                        .append("Can not create ")
                        .append(pManagerClass.getName())
                        .append(": ")
                        .append(eRes.toString())
                        .toString());
            oErrStack.addStackTrace(eRes);
            throw new InitializationException(eRes);
        }
        finally {
            if(isLoggingEnabled(Log.PROCEDURE))
                logWrite(sMethodName, "END", Log.PROCEDURE);
        }
    }


   /**
     * Gets EnvironmentStore instance
     */
    public EnvironmentStore getEnvStore()
    {
        return getEnvironmentStore();
    }


   /**
     * Gets EnvironmentStore instance
     */
    public EnvironmentStore getEnvironmentStore()
    {
        if(mEnvStore == null)
            setEnvironmentStore();
        return mEnvStore;
    }


   /**
     * Sets EnvironmentStore instance
     */
    protected EnvironmentStore setEnvironmentStore(EnvironmentStore pEnvStore)
    {
        return mEnvStore= pEnvStore;
    }


   /**
     * Makes and sets an <code>EnvironmentStore</code> instance if none is set yet.
     */
    protected final EnvironmentStore setEnvironmentStore()
    {
        return setEnvironmentStore((Object[])null);
    }

    /**
     * The null check runs under the lock, so concurrent first calls create a single store. The
     * one-argument setter, by contrast, replaces the store unconditionally. The same pattern is
     * used for the error stack, profile, resource, preference and locale members.
     */
    protected final synchronized EnvironmentStore setEnvironmentStore(Object[] pParams)
    {
        if(mEnvStore == null)
            return setEnvironmentStore(makeEnvironmentStore(pParams));
        else
            return mEnvStore;
    }

    protected EnvironmentStore makeEnvironmentStore(Object[] pParams)
    {
        return new GenericEnvironmentStore();
    }


   /**
     * Gets ErrorStack instance
     */
    public ErrorStack getErrorStack()
    {
        if(mErrorStack == null)
            setErrorStack();
        return mErrorStack;
    }


   /**
     * Sets ErrorStack instance
     */
    protected ErrorStack setErrorStack(ErrorStack pErrStack)
    {
        return mErrorStack= pErrStack;
    }


   /**
     * Makes and sets an <code>ErrorStack</code> instance if none is set yet
     * ('this' is passed in to its constructor as argument).
     */
    protected final ErrorStack setErrorStack()
    {
        return setErrorStack((Object[])null);
    }

    protected final synchronized ErrorStack setErrorStack(Object[] pParams)
    {
        if(mErrorStack == null)
            return setErrorStack(makeErrorStack(pParams));
        else
            return mErrorStack;
    }

    protected ErrorStack makeErrorStack(Object[] pParams)
    {
        return new ErrorStack(this);
    }


   /**
     * Gets ProfileStore instance
     */
    public ProfileStore getProfileStore()
    {
        // The default makeProfileStore returns null. Unless a subclass overrides it, this getter
        // returns null and retries creation on every call. The resource and preference getters
        // behave the same way.
        if(mProfsStore == null)
            setProfileStore();
        return mProfsStore;
    }


   /**
     * Sets ProfileStore instance
     */
    protected ProfileStore setProfileStore(ProfileStore pProfStore)
    {
        return mProfsStore= pProfStore;
    }


   /**
     * Makes and sets a <code>ProfileStore</code> instance if none is set yet.
     */
    protected final ProfileStore setProfileStore()
    {
        return setProfileStore((Object[])null);
    }

    protected final synchronized ProfileStore setProfileStore(Object[] pParams)
    {
        if(mProfsStore == null)
            return setProfileStore(makeProfileStore(pParams));
        else
            return mProfsStore;
    }

    // No profile store by default; subclasses may provide one
    protected ProfileStore makeProfileStore(Object[] pParams)
    {
        return null;
    }


   /**
     * Gets Resource Handler instance
     */
    public ResourceStore getResourceStore()
    {
        if(mResStore == null)
            setResourceStore();
        return mResStore;
    }


   /**
     * Sets Resource Handler instance
     */
    public ResourceStore setResourceStore(ResourceStore pResStore)
    {
        return mResStore= pResStore;
    }


   /**
     * Makes and sets a <code>ResourceStore</code> instance if none is set yet.
     */
    protected final ResourceStore setResourceStore()
    {
        return setResourceStore((Object[])null);
    }

    protected final synchronized ResourceStore setResourceStore(Object[] pParams)
    {
        if(mResStore == null)
            return setResourceStore(makeResourceStore(pParams));
        else
            return mResStore;
    }

    // No resource store by default; subclasses may provide one
    protected ResourceStore makeResourceStore(Object[] pParams)
    {
        return null;
    }


   /**
     * Gets Preferences Handler instance
     */
    public PreferenceStore getPreferenceStore()
    {
        if(mPrefsStore == null)
            setPreferenceStore();
        return mPrefsStore;
    }


   /**
     * Sets Preferences Handler instance
     */
    public PreferenceStore setPreferenceStore(PreferenceStore pPrefsStore)
    {
        return mPrefsStore= pPrefsStore;
    }


   /**
     * Makes and sets a <code>PreferenceStore</code> instance if none is set yet.
     */
    protected final PreferenceStore setPreferenceStore()
    {
        return setPreferenceStore((Object[])null);
    }

    protected final synchronized PreferenceStore setPreferenceStore(Object[] pParams)
    {
        if(mPrefsStore == null)
            return setPreferenceStore(makePreferenceStore(pParams));
        else
            return mPrefsStore;
    }

    // No preference store by default; subclasses may provide one
    protected PreferenceStore makePreferenceStore(Object[] pParams)
    {
        return null;
    }


   /**
     * Gets an ILocale instance.
     *
     * @return ILocale instnce
     * @see oracle.apps.fnd.common.ILocale
     */
    public ILocale getLocaleInstance()
    {
        if(mLocale == null)
            setLocaleInstance();
        return mLocale;
    }


   /**
     * Sets an ILocale instance.
     */
    protected ILocale setLocaleInstance(ILocale pLocale)
    {
        return mLocale= pLocale;
    }


   /**
     * Makes and sets an <code>ILocale</code> instance if none is set yet.
     *
     * @see oracle.apps.fnd.common.ILocale
     */
    protected final ILocale setLocaleInstance()
    {
        return setLocaleInstance((Object[])null);
    }

    protected final synchronized ILocale setLocaleInstance(Object[] pParams)
    {
        if(mLocale == null)
            return setLocaleInstance(makeLocaleInstance(pParams));
        else
            return mLocale;
    }

    protected ILocale makeLocaleInstance(Object[] pParams)
    {
        // The locale works over the same environment store that setLanguageContext updates.
        return new NLSLocaleImpl(getEnvironmentStore());
    }


    /**
     * Sets all the NLS language related parameters at the oracle session level
     * and at the application server side level.
     * <p>
     * If no connection is passed in, the context's current connection is used;
     * if there is none either, nothing is set and false is returned.
     *
     * @param pNlsLanguage NLS language
     * @param pNlsDateFormat NLS date format
     * @param pNlsDateLanguage NLS date language
     * @param pNlsNumericChars NLS numeric characters
     * @param pNlsSort NLS sort
     * @param pNlsTerritory NLS territory
     * @param pConn optional db connection to use
     * @return true if the parameters were set
     */
    public boolean setLanguageContext(
                                                   String pNlsLanguage,
                                                   String pNlsDateFormat,
                                                   String pNlsDateLanguage,
                                                   String pNlsNumericChars,
                                                   String pNlsSort,
                                                   String pNlsTerritory,
                                                   Connection pConn)
    {
        final String sMethodName= "setLanguageContext()";
        if(isLoggingEnabled(Log.PROCEDURE))
            logWrite(sMethodName, "BEGIN", Log.PROCEDURE);

        boolean bRetFlag= false;
        if(pConn==null)
        {
            Connection oConn= getConn();
            if(oConn != null)
                bRetFlag= setLanguageContextPrivate(
                                            pNlsLanguage,
                                            pNlsDateFormat,
                                            pNlsDateLanguage,
                                            pNlsNumericChars,
                                            pNlsSort,
                                            pNlsTerritory,
                                            oConn
                                            );
        }
        else
            bRetFlag= setLanguageContextPrivate(
                                            pNlsLanguage,
                                            pNlsDateFormat,
                                            pNlsDateLanguage,
                                            pNlsNumericChars,
                                            pNlsSort,
                                            pNlsTerritory,
                                            pConn
                                        );
        if(!bRetFlag && isLoggingEnabled(Log.EXCEPTION))
                logWrite(sMethodName, "setLanguageContext() failed", Log.EXCEPTION);
        if(isLoggingEnabled(Log.PROCEDURE))
            logWrite(sMethodName, "END", Log.PROCEDURE);
        return bRetFlag;
    }

    private boolean setLanguageContextPrivate(
                                                   String pNlsLanguage,
                                                   String pNlsDateFormat,
                                                   String pNlsDateLanguage,
                                                   String pNlsNumericChars,
                                                   String pNlsSort,
                                                   String pNlsTerritory,
                                                   Connection pConn
                                                   )
    {
        // One anonymous PL/SQL block sets all six parameters in a single call. The binds are
        // (name, value) pairs in order: 1/2, 3/4, up to 11/12.
        String sSql=
            "begin dbms_session.set_nls(:1,:2); dbms_session.set_nls(:3,:4); "+
            "dbms_session.set_nls(:5,:6); dbms_session.set_nls(:7,:8); "+
            "dbms_session.set_nls(:9,:10); dbms_session.set_nls(:11,:12); "+
            "end;";
        CallableStatement oCs= null;
        try {
            oCs= pConn.prepareCall(sSql);

            oCs.setString(1, Const.NLS_LANGUAGE);
            oCs.setString(2, pNlsLanguage);

            oCs.setString(3, Const.NLS_DATE_FORMAT);
            // The format is sent wrapped in double quotes, e.g. DD-MON-RR is passed as
            // "DD-MON-RR".
            oCs.setString(4, '\"' + pNlsDateFormat + '\"');

            oCs.setString(5, Const.NLS_DATE_LANGUAGE);
            oCs.setString(6, pNlsDateLanguage);

            // NLS_NUMERIC_CHARACTERS is passed between double quotes as well
            oCs.setString(7, Const.NLS_NUMERIC_CHARACTERS);
            // Same quoting, e.g. ., becomes ".,".
            oCs.setString(8, '\"' + pNlsNumericChars + '\"');

            oCs.setString(9, Const.NLS_SORT);
            oCs.setString(10, pNlsSort);

            oCs.setString(11, Const.NLS_TERRITORY);
            oCs.setString(12, pNlsTerritory);
            // The environment store is updated only after the database call succeeds. A failed
            // execute leaves the Java-side values unchanged.
            oCs.execute();

            // Pass it on to get these in the env_store
            new NLSLocaleImpl(getEnvironmentStore())
                .setNLSContext(
                               pNlsLanguage,
                               pNlsDateFormat,
                               pNlsDateLanguage,
                               pNlsNumericChars,
                               pNlsSort,
                               pNlsTerritory
                               );
            return true;
        }
        catch(SQLException e)
        {
            // Failures are reported on the error stack, never thrown; the caller sees only false.
            // Two messages are added: the SQL error with its code, and a Java message listing all
            // six requested values.
            ErrorStack oErrStack= getErrorStack();
            oErrStack.addMessage("FND", "SQL_PLSQL_ERROR");
            oErrStack.addToken("ERRNO", e.getErrorCode());
            oErrStack.addToken("REASON", e.toString());
            oErrStack.addToken("ROUTINE", "dbms_session.set_nls()");
            oErrStack.addStackTrace(e);
            oErrStack.addMessage("FND", "AOLJ_JAVA_EXCEPTION");
            oErrStack.addToken("MESSAGE", new StringBuffer()
                    .append(Const.NLS_LANGUAGE)
                    .append("=").append(pNlsLanguage).append("; ")
                    .append(Const.NLS_DATE_FORMAT)
                    .append("=").append(pNlsDateFormat).append("; ")
                    .append(Const.NLS_DATE_LANGUAGE)
                    .append("=").append(pNlsDateLanguage).append("; ")
                    .append(Const.NLS_NUMERIC_CHARACTERS)
                    .append("=").append(pNlsNumericChars).append("; ")
                    .append(Const.NLS_SORT)
                    .append("=").append(pNlsSort).append("; ")
                    .append(Const.NLS_TERRITORY)
                    .append("=").append(pNlsTerritory)
                    .toString());
            oErrStack.addStackTrace(e);
            return false;
        }
        finally
        {
            // Close errors are swallowed so they cannot replace the method's return value or the
            // recorded SQL error.
            try{
                if(oCs != null)
                    oCs.close();
            }
            catch(SQLException e){}
        }
    }


   /**
     * Gets the log instance that is used by the context.
     */
    public Log getLog() {
        if(mLog == null)
            setLog();
        return mLog;
    }

    public void setLog(Log pLog) {
        mLog= pLog;
    }

    /**
     * Creates a log only if none is set; setLog(Log) replaces it unconditionally.
     */
    protected final void setLog()
    {
        setLog((Object[])null);
    }

    protected final synchronized void setLog(Object[] pParams)
    {
        if(mLog == null)
            setLog(makeLog(pParams));
    }

    protected Log makeLog(Object[] pParams)
    {
        return new AppsLog();
    }


    /**
     * Gets session manager instance
     */
    public SessionManager getSessionManager() {
        // This can be null; in this class only clone() sets the session manager.
        return mSessionManager;
    }

    /**
     * Sets session manager instance.
     */
    private SessionManager setSessionManager(SessionManager pSessionManager) {
        return mSessionManager= pSessionManager;
    }


   /**
     * Gets session Id.
     *
     * @return id based on the hash code of the object
     */
    public String getSessionId()
    {
        // The id is derived once, on first use, and then kept. super.clone copies this field, so a
        // clone made after the id was set keeps the same id.
        if(mSessionId == null)
            return setSessionId();
        return mSessionId;
    }


   /**
     * Sets session Id from the hash code of the object.
     *
     * @return session Id
     */
    private String setSessionId()
    {
        // A capacity of 18 is enough for "0x" plus up to eight hex digits. For example, a hashCode
        // of 1715004 gives "0x1a2b3c".
        return mSessionId= new StringBuffer(18)
            .append("0x")
            .append(Integer.toHexString(hashCode()))
            .toString();
    }


    public String getDatabaseId()
    {
        return getConnectionManager().getDatabaseId();
    }


    protected Connection getConn()
    {
        return mConn;
    }


    private Connection setConn(Connection pConn)
    {
        return mConn= pConn;
    }

    public Connection getJDBCConnection()
    {
        if(isLoggingEnabled(Log.PROCEDURE))
            logWrite("getJDBCConnection()", "BEGIN/END", Log.PROCEDURE);
        return getJDBCConnection(null, getSessionId());
    }


    public Connection getJDBCConnection(final Object pUserContext)
    {
        final String sMethodName= "getJDBCConnection";
        if(isLoggingEnabled(Log.PROCEDURE))
            logWrite(sMethodName, new Object[] {pUserContext}, "BEGIN/END",
                Log.PROCEDURE);
        return getJDBCConnection(pUserContext, getSessionId());
    }


    public Connection getJDBCConnection(
        final Object pUserContext, final String pSessionId)
    {
        final String sMethodName= "getJDBCConnection";
        if(isLoggingEnabled(Log.PROCEDURE))
            logWrite(sMethodName, new Object[] {pUserContext, pSessionId},
                "BEGIN/END", Log.PROCEDURE);

        // The stored connection is reused only while it is open. A closed connection, or one whose
        // isClosed() throws, is replaced by a newly borrowed one. The result is stored even when
        // it is null, after a pool failure.
        Connection oConn= getConn();
        try{
            if(oConn != null && oConn.isClosed())
                oConn= null;
        }
        catch(SQLException e) { oConn= null; }
        if(oConn == null)
            oConn= getConnection(pUserContext, pSessionId, false);
        return setConn(oConn);
    }


    public Connection getExtraJDBCConnection()
    {
        if(isLoggingEnabled(Log.PROCEDURE))
            logWrite("getExtraJDBCConnection()", "BEGIN/END", Log.PROCEDURE);
        // Owned by this context; borrowConnection records the owner through this object's
        // toString.
        return getExtraJDBCConnection(this);
    }


    public Connection getExtraJDBCConnection(final Object pUserContext)
    {
        final String sMethodName= "getExtraJDBCConnection";
        if(isLoggingEnabled(Log.PROCEDURE))
            logWrite(sMethodName, new Object[] {pUserContext}, "BEGIN/END",
                Log.PROCEDURE);
        return getExtraJDBCConnection(pUserContext, getSessionId());
    }


    public Connection getExtraJDBCConnection(final Object pUserContext, final String pSessionId)
    {
        final String sMethodName= "getExtraJDBCConnection";
        if(isLoggingEnabled(Log.PROCEDURE))
            logWrite(sMethodName, new Object[] {pUserContext, pSessionId},
                "BEGIN/END", Log.PROCEDURE);

        // A null session id falls back to this context's id. Extra connections are not stored in
        // mConn, so the caller must release each one itself.
        return getConnection(pUserContext,
            (pSessionId != null)?pSessionId :getSessionId(), false);
    }

    private Connection getConnection(final Object pUserContext, final String pSessionId,
        final boolean bIsProtected)
    {
        // A subclass that supplies an internal connection bypasses the pool completely. In that
        // case releaseJDBCConnection does nothing.
        Connection oConn= getInternalConnection();
        if(oConn != null)
            return oConn;
        ConnectionContainer oConnContainer= borrowConnection(pUserContext, pSessionId, bIsProtected);
        return (oConnContainer != null)?oConnContainer.getConnection():null;
    }

    protected Connection getInternalConnection()
    {
        return null;
    }

    protected ConnectionContainer borrowConnection(final Object pUserContext,
        final String pSessionId, final boolean bIsProtected)
    {
        final String sMethodName= "borrowConnection";
        if(isLoggingEnabled(Log.PROCEDURE))
            logWrite(sMethodName,
                new Object[]{pUserContext, pSessionId, Boolean.valueOf(bIsProtected)},
                "BEGIN", Log.PROCEDURE);

        // The owner is the string form of the user context, or of this context when none is given.
        // Without a user context it is this class's toString text. The user/password attribute is
        // added only when one is set.
        final Attributes oAttributes= new SelectionAttributes(getConnectionManager())
            .setSessionId(pSessionId)
            .set(Const.IS_PROTECTED, Boolean.valueOf(bIsProtected))
            .set(Const.OWNER, String.valueOf((pUserContext != null)?pUserContext :this))
            ;
        if(mUserPwd != null)
            oAttributes.set(Const.USER_PWD, mUserPwd.getUsername() + "/" + mUserPwd.getPassword());

        try {
            // Pool failures are recorded on the error stack and null is returned instead of an
            // exception. Callers of getJDBCConnection and getExtraJDBCConnection must check for
            // null.
            return getConnectionManager().borrowConnection(oAttributes);
        } catch (PoolException e) {
            final Throwable eRoot= e.getWrappedException();
            final ErrorStack oErrStack= getErrorStack();
            oErrStack.addMessage("FND", "AOLJ_JAVA_EXCEPTION");
            if(eRoot != null)
            {
                oErrStack.addToken("MESSAGE", new StringBuffer()
                        .append(e.getMessage())
                        .append(" Cause:").append(eRoot.toString())
                        .toString());
                oErrStack.addStackTrace(eRoot);
            }
            else
            {
                oErrStack.addToken("MESSAGE", e.getMessage());
                oErrStack.addStackTrace(e);
            }
            return null;
        }
        finally {
            if(isLoggingEnabled(Log.PROCEDURE))
                logWrite(sMethodName, "END", Log.PROCEDURE);
        }
    }


    public void releaseJDBCConnection()
    {
        if(isLoggingEnabled(Log.PROCEDURE))
            logWrite("releaseJDBCConnection()", "BEGIN/END", Log.PROCEDURE);
        releaseJDBCConnection(getConn());
    }


    private void releaseJDBCConnection(Connection pConn)
    {
        final String sMethodName= "releaseJDBCConnection";
        if(isLoggingEnabled(Log.PROCEDURE))
            logWrite(sMethodName, new Object[] {pConn}, "BEGIN/END",
                Log.PROCEDURE);
        releaseJDBCConnection(pConn, getSessionId());
    }


    public void releaseJDBCConnection(Connection pConn, String pSessionId)
    {
        // Mirrors getConnection. An internal connection never came from the pool, so it is not
        // returned to it.
        if(getInternalConnection() != null)
            return;

        final String sMethodName= "releaseJDBCConnection";
        if(isLoggingEnabled(Log.PROCEDURE))
            logWrite(sMethodName, new Object[] {pConn, pSessionId},
                "BEGIN/END", Log.PROCEDURE);
        if(pConn != null)
        {
            Hashtable oAttributes= new ConnectionAttributes(getConnectionManager(), pConn)
                .setSessionId(pSessionId);
            if(mUserPwd != null)
                oAttributes.put(Const.USER_PWD, mUserPwd.getUsername() + "/" + mUserPwd.getPassword());
            getConnectionManager().returnConnection(oAttributes);
            // mConn is cleared only when the released connection is the context's own. Releasing
            // an extra connection leaves the primary one in place.
            if(pConn == getConn())
                setConn(null);
        }
    }

    public void releaseExtraJDBCConnection(Connection pConn)
    {
        final String sMethodName= "releaseExtraJDBCConnection";
        if(isLoggingEnabled(Log.PROCEDURE))
            logWrite(sMethodName, new Object[] {pConn}, "BEGIN/END",
                Log.PROCEDURE);
        releaseJDBCConnection(pConn);
    }


   /**
     * Closes a results set object
     * and returns a reference to the context instance. This is method depends
     * heavily on JDBC.
     */
    protected Context close(ResultSet pResultSet)
    {
        if(pResultSet != null)
        {
            try{
                pResultSet.close();
            }
            catch(SQLException f){}
        }
        return this;
    }


   /**
     * Closes a statement object
     * and returns a reference to the context instance. This is method depends
     * heavily on JDBC.
     */
    protected Context close(Statement pStatement)
    {
        if(pStatement != null)
        {
            try{
                pStatement.close();
            }
            catch(SQLException f){}
        }
        return this;
    }


   /**
     * Closes a results set object and a statement
     * object and returns a reference to the context instance. This is method
     * depends heavily on JDBC.
     */
    protected Context close(Statement pSt, ResultSet pRs)
    {
        // The result set is closed before its statement.
        close(pRs);
        close(pSt);
        return this;
    }


    // Logging
    protected Context logWrite(
                                         final String pMethod,
                                         final String pMessage,
                                         final int pLogLevel)
    {
        // A null method name or message skips logging without error.
        if(pMethod == null || pMessage == null)
            return this;
        else if(isLoggingEnabled(pLogLevel))
            return logWrite(
                new StringBuffer
                    (getClass().getName())
                    .append(".")
                    .append(pMethod)
                    .append(": ")
                    .append(pMessage)
                    .toString(),
                pLogLevel);
        else
            return this;
    }

    protected Context logWrite(
                                         final String pMethod,
                                         final Object[] pParams,
                                         final String pMessage,
                                         final int pLogLevel)
    {
        if(pMethod == null || pMessage == null || ! isLoggingEnabled(pLogLevel))
            return this;
        else
        {
            // Parameters are joined with commas; for example {"a", null} gives the prefix
            // "m(a,null): ".
            StringBuffer oParamValues= new StringBuffer();
            if(pParams!= null)
                for(int i= 0; i < pParams.length; i++)
                    oParamValues.append((i == 0)?"" :",").append(String.valueOf(pParams[i]));

            return logWrite(
                new StringBuffer
                    (pMethod)
                    .append("(")
                    .append(oParamValues.toString())
                    .append("): ")
                    .toString(),
                pMessage,
                pLogLevel);
        }
    }

    protected Context logWrite(
                                         final String pMessage,
                                         final int pLogLevel)
    {
        if (pMessage != null && isLoggingEnabled(pLogLevel))
        {
            Log oLog= getLog();
            // Only AppsLog instances receive output. A log of any other type can be set, but
            // nothing is written to it.
            if(oLog instanceof AppsLog)
                oLog.write(this, pMessage, pLogLevel);
        }
        return this;
    }


    protected boolean isLoggingEnabled(final int pLogLevel)
    {
        Log oLog= getLog();
        // For a log that is not an AppsLog this is always false. Callers check it before building
        // message strings, so disabled levels cost no formatting.
        return (oLog instanceof AppsLog && ((AppsLog)oLog).isEnabled(pLogLevel));
    }


   /**
     * Clones Context
     *
     * @return new instance with cloned stores and no connection
     */
    public Object clone()
    {
        try {
            // super.clone copies every field shallowly, so the steps below replace the state the
            // clone must not share. The JDBC connection is cleared, the properties are copied, and
            // each store is cloned with the clone as its owner. The getters called on this context
            // create any missing store first, so cloning can also populate the source.
            Context oClone= (Context)super.clone();
            oClone.setConn(null);
            oClone.setUserPwd((mUserPwd != null) ? (UserPwd)mUserPwd.clone() : null);
            // The locale works over the store of its context: the clone makes its own on first use.
            oClone.mLocale= null;
            oClone.mProperties= (Properties)mProperties.clone();

            oClone.setEnvironmentStore((EnvironmentStore)
                AOLCloneableUtils.clone(oClone, getEnvironmentStore()));
            oClone.setErrorStack((ErrorStack)
                AOLCloneableUtils.clone(oClone, getErrorStack()));
            oClone.setResourceStore((ResourceStore)
                AOLCloneableUtils.clone(oClone, getResourceStore()));
            oClone.setPreferenceStore((PreferenceStore)
                AOLCloneableUtils.clone(oClone, getPreferenceStore()));
            oClone.setProfileStore((ProfileStore)
                AOLCloneableUtils.clone(oClone, getProfileStore()));
            // New context obtains new log
            oClone.setLog(oClone.makeLog((Object[])null));
            // This always builds a new connection manager whose constructor receives the clone, so
            // the clone never shares the source's manager. It comes before the session manager,
            // which takes the connection manager of its context.
            oClone.setConnectionManager();
            // clone SessionManager
            oClone.setSessionManager((SessionManager)
                AOLCloneableUtils.clone(oClone, getSessionManager()));

            return oClone;
        } catch (CloneNotSupportedException e) {
            // Context implements Cloneable, so super.clone() is not expected to throw here.
            throw new InternalError();
        }
    }

    // Should be Object.toString() analog
    public String toString()
    {
        // Reads the fields directly, so calling toString never creates a session id as a side
        // effect. The try guards the connection's own toString. If no id is set, the text shows
        // sessiodId=null.
        StringBuffer oRet= new StringBuffer(123)
            .append("[")
            .append(Context.class.getName())
            .append("@")
            .append(Integer.toHexString(hashCode()))
            ;
        try {
            oRet
                .append(" {")
                .append("sessiodId=")
                .append(mSessionId)
                .append(",conn=")
                .append(mConn)
                .append("}");
        } catch (Exception e) { }
        oRet.append("]");
        return oRet.toString();
    }


   /**
     * Releases the context's JDBC connection.
     */
    public void free()
    {
        // Only the primary connection held in mConn is released; extra connections are not tracked
        // here.
        releaseJDBCConnection();
    }


    protected void finalize()
        throws Throwable
    {
        // Releases the primary connection if the context is collected without free() having been
        // called.
        free();
    }
}
