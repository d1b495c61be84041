package oracle.apps.fnd.common;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Hashtable;
import java.util.StringTokenizer;

import oracle.apps.fnd.security.ConnectionManager;

/**
 * Reads profile option values from the database and keeps them. A value is taken from the most
 * specific level set: user (10004), responsibility (10003), application (10002), site (10001).
 * The context's ids are USER_ID, RESP_ID and RESP_APPL_ID of its environment store.
 */
public class NativeProfileStore extends AppsProfileStore implements AOLCloneable
{
    /**
     * Binds: 1 profile option name, 2 user id, 3 responsibility id, 4 and 5 the application
     * id (of the responsibility, and for the application level); a null id matches no row of
     * its level. The first row is the value.
     */
    static final String SQL_PROFILE_VALUE =
        "select v.profile_option_value " +
        "  from fnd_profile_options o, fnd_profile_option_values v " +
        " where o.profile_option_name = :1 " +
        "   and v.application_id = o.application_id " +
        "   and v.profile_option_id = o.profile_option_id " +
        "   and v.profile_option_value is not null " +
        "   and ((v.level_id = 10004 and v.level_value = :2) " +
        "     or (v.level_id = 10003 and v.level_value = :3 " +
        "         and v.level_value_application_id = :4) " +
        "     or (v.level_id = 10002 and v.level_value = :5) " +
        "     or v.level_id = 10001) " +
        " order by v.level_id desc";

    /** Cached in place of a value that is not set. */
    private static final Object NOT_SET = new Object();

    protected AppsContext mCtx;
    private Hashtable mCache = new Hashtable();
    /** The connection given by setDBEnvBegin, for each thread. */
    private final ThreadLocal mDBEnvConn = new ThreadLocal();

    public NativeProfileStore(AppsContext pCtx)
    {
        mCtx = pCtx;
    }

    public String getProfile(String pName)
    {
        EnvironmentStore env = mCtx.getEnvironmentStore();
        return getSpecificProfile(pName, env.getEnv(Const.USER_ID),
                                  env.getEnv(Const.RESP_APPL_ID), env.getEnv(Const.RESP_ID));
    }

    public String getSpecificProfile(String pName, String pUserId, String pRespApplId,
                                     String pRespId)
    {
        if (pName == null)
            return null;
        String key = key(pName, pUserId, pRespApplId, pRespId);
        Object value = mCache.get(key);
        if (value != null)
            return (value == NOT_SET) ? null : (String)value;

        Connection conn = (Connection)mDBEnvConn.get();
        boolean borrowed = (conn == null);
        if (borrowed)
            conn = mCtx.getLocalJDBCConnection("NativeProfileStore.getSpecificProfile");
        if (conn == null)
            return null;
        try {
            String read = readProfile(pName, pUserId, pRespApplId, pRespId, conn);
            mCache.put(key, (read != null) ? read : NOT_SET);
            return read;
        }
        catch (SQLException e) {
            addError(e, "NativeProfileStore.getSpecificProfile");
            return null;
        }
        finally {
            if (borrowed)
                mCtx.releaseLocalJDBCConnection(conn);
        }
    }

    /**
     * Until setDBEnvEnd, values are read on pConn (the connection being set up) on this
     * thread, instead of on a connection of the context.
     */
    public void setDBEnvBegin(Connection pConn)
    {
        mDBEnvConn.set(pConn);
    }

    public void setDBEnvEnd()
    {
        mDBEnvConn.remove();
    }

    /**
     * Reads several values on pConn, without the cache.
     *
     * @param pCount the number of names to read
     * @param pNames the names, each followed by ';'
     * @return each value followed by ';', an empty value for one that is not set
     */
    public String getMultiSpecificProfileFromDB(int pCount, String pNames, String pUserId,
                                                String pRespApplId, String pRespId,
                                                Connection pConn)
    {
        StringBuffer values = new StringBuffer();
        StringTokenizer names = new StringTokenizer((pNames != null) ? pNames : "", ";");
        for (int i = 0; i < pCount && names.hasMoreTokens(); i++)
        {
            String name = names.nextToken();
            String value = null;
            try {
                if (pConn != null)
                    value = readProfile(name, pUserId, pRespApplId, pRespId, pConn);
            }
            catch (SQLException e) {
                addError(e, "NativeProfileStore.getMultiSpecificProfileFromDB");
            }
            if (value != null)
                values.append(value);
            values.append(';');
        }
        return values.toString();
    }

    public void setProfile(String pName, String pValue, Connection pConn)
    {
        if (pName == null)
            return;
        EnvironmentStore env = mCtx.getEnvironmentStore();
        mCache.put(key(pName, env.getEnv(Const.USER_ID), env.getEnv(Const.RESP_APPL_ID),
                       env.getEnv(Const.RESP_ID)),
                   (pValue != null) ? pValue : NOT_SET);
    }

    public void clear()
    {
        mCache.clear();
    }

    public Object clone(Context pNewOwner)
    {
        if (pNewOwner == null || pNewOwner == mCtx || !(pNewOwner instanceof AppsContext))
            return null;
        NativeProfileStore copy = new NativeProfileStore((AppsContext)pNewOwner);
        copy.mCache = (Hashtable)mCache.clone();
        return copy;
    }

    /**
     * The value of profile pName at the most specific level set for the ids given (null ids
     * match only the site level), read on pConn; null when it is not set.
     */
    public static String readProfile(String pName, String pUserId, String pRespApplId,
                                      String pRespId, Connection pConn)
        throws SQLException
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = pConn.prepareStatement(SQL_PROFILE_VALUE);
            ps.setString(1, pName.toUpperCase());
            setId(ps, 2, pUserId);
            setId(ps, 3, pRespId);
            setId(ps, 4, pRespApplId);
            setId(ps, 5, pRespApplId);
            rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        }
        finally {
            ConnectionManager.close(ps, rs);
        }
    }

    private static void setId(PreparedStatement pStmt, int pIndex, String pId)
        throws SQLException
    {
        try {
            if (pId != null)
            {
                pStmt.setInt(pIndex, Integer.parseInt(pId.trim()));
                return;
            }
        }
        catch (NumberFormatException e) {
        }
        pStmt.setNull(pIndex, Types.INTEGER);
    }

    private static String key(String pName, String pUserId, String pRespApplId, String pRespId)
    {
        return new StringBuffer(pName.toUpperCase())
            .append('\t').append(pUserId)
            .append('\t').append(pRespApplId)
            .append('\t').append(pRespId)
            .toString();
    }

    private void addError(SQLException e, String pRoutine)
    {
        ErrorStack es = mCtx.getErrorStack();
        es.addMessage("FND", "SQL_PLSQL_ERROR");
        es.addToken("ERRNO", e.getErrorCode());
        es.addToken("REASON", e.toString());
        es.addToken("ROUTINE", pRoutine);
        es.addStackTrace(e);
    }
}
