/*
 * Stand-in for the DBMS_SESSION package of the database (see stubs/ in the README). Texts:
 *   begin dbms_session.set_nls(:1,:2); dbms_session.set_nls(:3,:4); ... end;
 *     sets each NLS parameter of the session (name, value; enclosing quotes stripped).
 *   begin dbms_session.reset_package; end;
 *     clears the session's package state (FND_GLOBAL values, session keys, pending message).
 */
package standin.blocks;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import standin.Binds;
import standin.Block;
import standin.Plsql;
import standin.StandInSession;

public class DbmsSession implements Block
{
    public boolean run(StandInSession s, String sql, Binds b) throws SQLException
    {
        List<String> statements = Plsql.statements(sql);
        if (statements == null || statements.isEmpty())
            return false;
        if (statements.size() == 1 && Plsql.call(statements.get(0), "dbms_session.reset_package") != null) {
            s.resetPackage();
            return true;
        }
        List<String[]> calls = new ArrayList<String[]>();
        for (String st : statements) {
            String[] a = Plsql.call(st, "dbms_session.set_nls");
            if (a == null || a.length != 2)
                return false;
            calls.add(a);
        }
        for (String[] a : calls)
            s.setNls(b.stringValue(a[0]), b.stringValue(a[1]));
        return true;
    }
}
