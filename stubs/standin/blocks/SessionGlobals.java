/*
 * Stand-in for FND_SESSION_MANAGEMENT.InitializeSSWAGlobals of the application database (see
 * stubs/ in the README). Text (AppsConnectionManager.appsInitialize(int, Connection)):
 *   begin fnd_session_management.InitializeSSWAGlobals(:1); end;
 *     :1 an ICX_SESSIONS id. The session's FND_GLOBAL values become that web session's user,
 *     responsibility, application, security group (NULL means 0), login and org; its NLS
 *     values (where set) become the session's; g_enc_key/g_mac_key become its keys.
 *     Fails with ICX ICX_SESSION_FAILED when there is no such web session or it is disabled.
 */
package standin.blocks;

import java.sql.SQLException;

import standin.Binds;
import standin.Block;
import standin.Plsql;
import standin.StandInSession;

public class SessionGlobals implements Block
{
    public boolean run(StandInSession s, String sql, Binds b) throws SQLException
    {
        String st = Plsql.single(sql);
        String[] a = st == null ? null : Plsql.call(st, "fnd_session_management.initializesswaglobals");
        if (a == null || a.length != 1)
            return false;
        Object[] r = s.row(
            "SELECT USER_ID, RESPONSIBILITY_ID, RESPONSIBILITY_APPLICATION_ID, SECURITY_GROUP_ID, LOGIN_ID, "
            + "ORG_ID, NLS_LANGUAGE, DATE_FORMAT_MASK, NLS_DATE_LANGUAGE, NLS_NUMERIC_CHARACTERS, NLS_SORT, "
            + "NLS_TERRITORY, ENC_KEY, MAC_KEY FROM ICX_SESSIONS WHERE SESSION_ID = ? "
            + "AND (DISABLED_FLAG IS NULL OR DISABLED_FLAG <> 'Y')", b.integerValue(a[0]));
        if (r == null)
            throw s.fail("ICX", "ICX_SESSION_FAILED");
        Integer user = StandInSession.toInteger(r[0]);
        Integer resp = StandInSession.toInteger(r[1]);
        Integer appl = StandInSession.toInteger(r[2]);
        Integer group = StandInSession.toInteger(r[3]);
        Integer login = StandInSession.toInteger(r[4]);
        s.setGlobal("USER_ID", user);
        s.setGlobal("RESP_ID", resp == null ? -1 : resp);
        s.setGlobal("RESP_APPL_ID", appl == null ? -1 : appl);
        s.setGlobal("SECURITY_GROUP_ID", group == null ? 0 : group);
        s.setGlobal("LOGIN_ID", login == null ? -1 : login);
        s.setGlobal("ORG_ID", StandInSession.toInteger(r[5]));
        String[] nls = { "NLS_LANGUAGE", "NLS_DATE_FORMAT", "NLS_DATE_LANGUAGE", "NLS_NUMERIC_CHARACTERS",
                         "NLS_SORT", "NLS_TERRITORY" };
        for (int i = 0; i < nls.length; i++) {
            if (r[6 + i] != null)
                s.setNls(nls[i], (String)r[6 + i]);
        }
        s.setKeys((byte[])r[12], (byte[])r[13]);
        return true;
    }
}
