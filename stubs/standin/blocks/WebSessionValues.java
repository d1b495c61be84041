/*
 * Stand-in for the routines of the application database that read and write values of a web
 * session (see stubs/ in the README), on ICX_SESSIONS, ICX_SESSION_ATTRIBUTES and
 * ICX_TRANSACTIONS. Texts (WebAppsContext):
 *   declare val varchar2(256);begin :1 := fnd_session_management.GETSESSIONATTRIBUTEVALUE(:2,:3);end;
 *     :1 the value of attribute :2 of session :3 (NULL when unset).
 *   begin fnd_session_management.PUTSESSIONATTRIBUTEVALUE(:1,:2,:3);end;   sets attribute :1 of
 *     session :3 to :2.
 *   begin :1 := fnd_session_management.GETID(:2,:3);end;   the value of session :3 named by the
 *     enum :2 (the PV_ values below); NULL for another enum or session.
 *   the getUserFromSession block: :2 the PV_USERNAME of the session whose XSID is :1.
 *   begin fnd_session_management.updateSessionContext(p_function_id=>:1,p_application_id=>:2,
 *         p_responsibility_id=>:3,p_security_group_id=>:4,p_session_id=>:5,p_transaction_id=>:6); end;
 *     the function, responsibility (and application) and security group stored on the session and,
 *     when :6 is not NULL, on that transaction, which becomes the session's.
 *   begin fnd_session_management.set_session_nls(:1, :2, :3, :4, :5, :6, :7, :8);end;
 *     on session :1: NLS language :2, date format :3, language code :4, date language :5,
 *     numeric characters :6, sort :7, territory :8.
 */
package standin.blocks;

import java.sql.SQLException;
import java.util.Map;

import standin.Binds;
import standin.Block;
import standin.Plsql;
import standin.StandInSession;

public class WebSessionValues implements Block
{
    /** fnd_session_management.PV_* enum values and the ICX_SESSIONS columns they name. */
    static final String[][] PV = {
        { "PV_SESSION_ID", "SESSION_ID" }, { "PV_USER_ID", "USER_ID" }, { "PV_USERNAME", null },
        { "PV_RESPONSIBILITY_ID", "RESPONSIBILITY_ID" }, { "PV_RESP_APPL_ID", "RESPONSIBILITY_APPLICATION_ID" },
        { "PV_SECURITY_GROUP_ID", "SECURITY_GROUP_ID" }, { "PV_FUNCTION_ID", "FUNCTION_ID" },
        { "PV_LANGUAGE_CODE", "LANGUAGE_CODE" }, { "PV_SESSION_MODE", "MODE_CODE" } };

    private static final String GET_ATTRIBUTE = "declare val varchar2(256);"
        + "begin :1 := fnd_session_management.GETSESSIONATTRIBUTEVALUE(:2,:3);end;";
    private static final String USER_FROM_SESSION = "DECLARE username varchar2(100); l_session_id number; "
        + "BEGIN  l_session_id := fnd_session_utilities.XSID_to_SessionID(:1); "
        + "username := fnd_session_management.getid(fnd_session_management.PV_USERNAME, l_session_id); "
        + ":2 := username;END; ";
    private static final String[] CONTEXT_PARAMS = { "p_function_id", "p_application_id", "p_responsibility_id",
        "p_security_group_id", "p_session_id", "p_transaction_id" };

    public boolean run(StandInSession s, String sql, Binds b) throws SQLException
    {
        String text = Plsql.normalize(sql);
        if (text.equals(Plsql.normalize(GET_ATTRIBUTE))) {
            Object[] r = s.row("SELECT VALUE FROM ICX_SESSION_ATTRIBUTES WHERE SESSION_ID = ? AND NAME = ?",
                               b.integer(3), b.string(2));
            b.out(1, r == null ? null : r[0]);
            return true;
        }
        if (text.equals(Plsql.normalize(USER_FROM_SESSION))) {
            b.out(2, value(s, 3, WebSessions.sessionOf(s, b.string(1))));
            return true;
        }
        String st = Plsql.single(sql);
        if (st == null)
            return false;
        String[] assign = Plsql.assignment(st);
        String[] a;
        if (assign != null && (a = Plsql.call(assign[1], "fnd_session_management.getid")) != null && a.length == 2) {
            b.out(Integer.parseInt(assign[0]), value(s, b.integerValue(a[0]), b.integerValue(a[1])));
        }
        else if ((a = Plsql.call(st, "fnd_session_management.putsessionattributevalue")) != null && a.length == 3) {
            Integer id = b.integerValue(a[2]);
            String name = b.stringValue(a[0]);
            s.update("DELETE FROM ICX_SESSION_ATTRIBUTES WHERE SESSION_ID = ? AND NAME = ?", id, name);
            s.update("INSERT INTO ICX_SESSION_ATTRIBUTES (SESSION_ID, NAME, VALUE) VALUES (?, ?, ?)",
                     id, name, b.stringValue(a[1]));
        }
        else if ((a = Plsql.call(st, "fnd_session_management.updatesessioncontext")) != null) {
            Map<String, String> p = Plsql.args(a, CONTEXT_PARAMS);
            Object[] v = new Object[CONTEXT_PARAMS.length];
            for (int i = 0; i < v.length; i++)
                v[i] = p.containsKey(CONTEXT_PARAMS[i]) ? b.integerValue(p.get(CONTEXT_PARAMS[i])) : null;
            s.update("UPDATE ICX_SESSIONS SET FUNCTION_ID = ?, RESPONSIBILITY_APPLICATION_ID = ?, "
                     + "RESPONSIBILITY_ID = ?, SECURITY_GROUP_ID = ?, TRANSACTION_ID = NVL(?, TRANSACTION_ID), "
                     + "LAST_UPDATE_DATE = SYSDATE WHERE SESSION_ID = ?", v[0], v[1], v[2], v[3], v[5], v[4]);
            s.update("UPDATE ICX_TRANSACTIONS SET FUNCTION_ID = ?, RESPONSIBILITY_APPLICATION_ID = ?, "
                     + "RESPONSIBILITY_ID = ?, SECURITY_GROUP_ID = ?, LAST_CONNECT = SYSDATE "
                     + "WHERE TRANSACTION_ID = ? AND SESSION_ID = ?", v[0], v[1], v[2], v[3], v[5], v[4]);
        }
        else if ((a = Plsql.call(st, "fnd_session_management.set_session_nls")) != null && a.length == 8) {
            s.update("UPDATE ICX_SESSIONS SET NLS_LANGUAGE = ?, DATE_FORMAT_MASK = ?, LANGUAGE_CODE = ?, "
                     + "NLS_DATE_LANGUAGE = ?, NLS_NUMERIC_CHARACTERS = ?, NLS_SORT = ?, NLS_TERRITORY = ?, "
                     + "LAST_UPDATE_DATE = SYSDATE WHERE SESSION_ID = ?", b.stringValue(a[1]), b.stringValue(a[2]),
                     b.stringValue(a[3]), b.stringValue(a[4]), b.stringValue(a[5]), b.stringValue(a[6]),
                     b.stringValue(a[7]), b.integerValue(a[0]));
        }
        else {
            return false;
        }
        return true;
    }

    /** fnd_session_management.getid: the value the enum (1-based index of PV) names. */
    static String value(StandInSession s, Integer pv, Integer sessionId) throws SQLException
    {
        if (pv == null || pv < 1 || pv > PV.length || sessionId == null)
            return null;
        String column = PV[pv - 1][1];
        Object[] r = column == null
            ? s.row("SELECT U.USER_NAME FROM ICX_SESSIONS I, FND_USER U WHERE I.SESSION_ID = ? "
                    + "AND U.USER_ID = I.USER_ID", sessionId)
            : s.row("SELECT " + column + " FROM ICX_SESSIONS WHERE SESSION_ID = ?", sessionId);
        return r == null || r[0] == null ? null : r[0].toString();
    }
}
