/*
 * Stand-in for FND_SECURITY_PKG.FND_ENCRYPTED_PWD of the application database (see stubs/ in
 * the README). Text (AppsConnectionManager.getEncApplsysPwd):
 *   BEGIN fnd_security_pkg.fnd_encrypted_pwd(:1,:2,:3,:4,:5); END;
 *     :1 user name, :2 application server id (NULL allowed; otherwise it must be a SERVER_ID of
 *     FND_NODES), :3 IN OUT: the USER_ID of that active user (the callers use it as the user
 *     id), :4 IN OUT: its ENCRYPTED_FOUNDATION_PASSWORD, :5 the caller's name.
 *     Fails with FND SECURITY_APPL_USERID_INVALID for an unknown, inactive or password-less
 *     user and FND SECURITY-INVALID SERVER ID for an unknown server id.
 */
package standin.blocks;

import java.sql.SQLException;

import standin.Binds;
import standin.Block;
import standin.Plsql;
import standin.StandInSession;

public class SecurityPkg implements Block
{
    public boolean run(StandInSession s, String sql, Binds b) throws SQLException
    {
        String st = Plsql.single(sql);
        String[] a = st == null ? null : Plsql.call(st, "fnd_security_pkg.fnd_encrypted_pwd");
        if (a == null)
            return false;
        if (a.length != 5)
            throw new SQLException("ORA-06550: PLS-00306: wrong number or types of arguments in call "
                                   + "to 'FND_ENCRYPTED_PWD'", "65000", 6550);
        String user = b.stringValue(a[0]);
        String server = b.stringValue(a[1]);
        if (server != null && s.row("SELECT NODE_ID FROM FND_NODES WHERE SERVER_ID = ?", server) == null)
            throw s.fail("FND", "SECURITY-INVALID SERVER ID");
        Object[] row = user == null ? null : s.row(
            "SELECT USER_ID, ENCRYPTED_FOUNDATION_PASSWORD FROM FND_USER WHERE USER_NAME = UPPER(?) "
            + "AND START_DATE <= SYSDATE AND (END_DATE IS NULL OR END_DATE > SYSDATE)", user);
        if (row == null || row[1] == null)
            throw s.fail("FND", "SECURITY_APPL_USERID_INVALID");
        b.outTo(a[2], String.valueOf(StandInSession.toInteger(row[0])));
        b.outTo(a[3], row[1]);
        return true;
    }
}
