/*
 * Stand-in for the FND_GLOBAL package of the application database (see stubs/ in the README).
 * Texts:
 *   BEGIN :1:=FND_GLOBAL.USER_ID; :2:=FND_GLOBAL.RESP_ID; ... END;   (any number of reads)
 *     USER_ID, RESP_ID, RESP_APPL_ID, SECURITY_GROUP_ID, LOGIN_ID, SERVER_ID, ORG_ID: the
 *     session's values; USER_NAME, RESP_NAME, APPLICATION_SHORT_NAME, LANGUAGE_CODE: looked up
 *     from them; any other name fails.
 *   BEGIN FND_GLOBAL.APPS_INITIALIZE(user_id=>:1, resp_id=>:2, resp_appl_id=>:3,
 *         security_group_id=>:4, server_id=>:5); END;   (or positional)
 *     sets the session's ids (a NULL group means 0; a missing server id -1) and ORG_ID from the
 *     ORG_ID profile for that user and responsibility.
 *   begin fnd_global.apps_initialize(-1,-1,-1,:1); end;
 *     as any APPS_INITIALIZE: no user, responsibility or application (-1), the group :1.
 */
package standin.blocks;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import standin.Binds;
import standin.Block;
import standin.Plsql;
import standin.StandInSession;

public class FndGlobal implements Block
{
    private static final String[] INIT_PARAMS =
        { "user_id", "resp_id", "resp_appl_id", "security_group_id", "server_id" };

    public boolean run(StandInSession s, String sql, Binds b) throws SQLException
    {
        List<String> statements = Plsql.statements(sql);
        if (statements == null || statements.isEmpty())
            return false;
        String single = statements.size() == 1 ? statements.get(0) : null;
        String[] init = single == null ? null : Plsql.call(single, "fnd_global.apps_initialize");
        if (init != null) {
            appsInitialize(s, b, init);
            return true;
        }

        // reads only: every statement is ":n := fnd_global.NAME"
        int[] targets = new int[statements.size()];
        String[] names = new String[statements.size()];
        for (int i = 0; i < targets.length; i++) {
            String[] a = Plsql.assignment(statements.get(i));
            if (a == null || !a[1].matches("(?i)fnd_global\\.\\w+"))
                return false;
            targets[i] = Integer.parseInt(a[0]);
            names[i] = a[1].substring(a[1].indexOf('.') + 1).toUpperCase();
        }
        for (int i = 0; i < targets.length; i++)
            b.out(targets[i], value(s, names[i]));
        return true;
    }

    /** FND_GLOBAL.name in this session. */
    static Object value(StandInSession s, String name) throws SQLException
    {
        if (s.hasGlobal(name))
            return s.getGlobal(name);
        Object[] row;
        switch (name) {
        case "USER_NAME":
            row = s.row("SELECT USER_NAME FROM FND_USER WHERE USER_ID = ?", s.getGlobal("USER_ID"));
            break;
        case "RESP_NAME":
            row = s.row("SELECT RESPONSIBILITY_NAME FROM FND_RESPONSIBILITY_VL "
                        + "WHERE RESPONSIBILITY_ID = ? AND APPLICATION_ID = ?",
                        s.getGlobal("RESP_ID"), s.getGlobal("RESP_APPL_ID"));
            break;
        case "APPLICATION_SHORT_NAME":
            row = s.row("SELECT APPLICATION_SHORT_NAME FROM FND_APPLICATION WHERE APPLICATION_ID = ?",
                        s.getGlobal("RESP_APPL_ID"));
            break;
        case "LANGUAGE_CODE":
            row = s.row("SELECT LANGUAGE_CODE FROM FND_LANGUAGES WHERE NLS_LANGUAGE = ?",
                        s.getNls("NLS_LANGUAGE"));
            break;
        default:
            throw new SQLException("ORA-06550: PLS-00302: component '" + name + "' must be declared",
                                   "65000", 6550);
        }
        return row == null ? null : row[0];
    }

    private void appsInitialize(StandInSession s, Binds b, String[] arguments) throws SQLException
    {
        Map<String, String> a = Plsql.args(arguments, INIT_PARAMS);
        if (!a.containsKey("user_id") || !a.containsKey("resp_id") || !a.containsKey("resp_appl_id"))
            throw new SQLException("ORA-06550: PLS-00306: wrong number or types of arguments in call "
                                   + "to 'APPS_INITIALIZE'", "65000", 6550);
        Integer user = b.integerValue(a.get("user_id"));
        Integer resp = b.integerValue(a.get("resp_id"));
        Integer appl = b.integerValue(a.get("resp_appl_id"));
        Integer group = a.containsKey("security_group_id") ? b.integerValue(a.get("security_group_id")) : null;
        Integer server = a.containsKey("server_id") ? b.integerValue(a.get("server_id")) : null;
        s.setGlobal("USER_ID", user);
        s.setGlobal("RESP_ID", resp);
        s.setGlobal("RESP_APPL_ID", appl);
        s.setGlobal("SECURITY_GROUP_ID", group == null ? 0 : group);
        s.setGlobal("SERVER_ID", server == null ? -1 : server);
        String org = ProfileValue.lookup(s, "ORG_ID", user, resp, appl);
        try {
            s.setGlobal("ORG_ID", org == null ? null : StandInSession.toInteger(org));
        }
        catch (NumberFormatException e) {
            s.setGlobal("ORG_ID", null);
        }
    }
}
