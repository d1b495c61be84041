/*
 * Stand-in for FND_WEB_SEC of the application database (see stubs/ in the README). Texts
 * (SessionManager):
 *   BEGIN FND_WEB_SEC.UNSUCCESSFUL_LOGIN(:1); END;
 *     records a failed logon of user id :1 (-1 when unknown) in FND_UNSUCCESSFUL_LOGINS, now.
 *   BEGIN :1 := FND_WEB_SEC.validate_password(:2, :3); END;
 *     'Y' when user :2 may take password :3; 'N' with FND PASSWORD-REUSED left pending when that
 *     password is in the user's FND_PASSWORD_HISTORY within the last SIGNON_PASSWORD_NO_REUSE
 *     days (profile for that user; none or 0: no rule), or FND SECURITY_APPL_USERID_INVALID
 *     pending for an unknown user.
 *   BEGIN :1 := FND_WEB_SEC.update_no_reuse(:2, :3); END;
 *     adds password :3 of user :2 to FND_PASSWORD_HISTORY (now) and gives 'Y'; 'N' with FND
 *     SECURITY_APPL_USERID_INVALID pending for an unknown user.
 *   Passwords are compared in upper case, through their AolSecurity hash.
 */
package standin.blocks;

import java.sql.SQLException;

import oracle.apps.fnd.security.AolSecurity;
import standin.Binds;
import standin.Block;
import standin.Plsql;
import standin.StandInSession;

public class FndWebSec implements Block
{
    public boolean run(StandInSession s, String sql, Binds b) throws SQLException
    {
        String st = Plsql.single(sql);
        if (st == null)
            return false;
        String[] a = Plsql.call(st, "FND_WEB_SEC.UNSUCCESSFUL_LOGIN");
        if (a != null && a.length == 1) {
            Integer user = b.integerValue(a[0]);
            s.update("INSERT INTO FND_UNSUCCESSFUL_LOGINS (USER_ID, LOGIN_NAME, ATTEMPT_TIME) "
                     + "VALUES (?, (SELECT USER_NAME FROM FND_USER WHERE USER_ID = ?), LOCALTIMESTAMP)", user, user);
            return true;
        }
        String[] assign = Plsql.assignment(st);
        if (assign == null)
            return false;
        boolean validate = (a = Plsql.call(assign[1], "FND_WEB_SEC.validate_password")) != null;
        if (!validate && (a = Plsql.call(assign[1], "FND_WEB_SEC.update_no_reuse")) == null)
            return false;
        if (a.length != 2)
            throw new SQLException("ORA-06550: PLS-00306: wrong number or types of arguments", "65000", 6550);
        String name = b.stringValue(a[0]);
        String pwd = b.stringValue(a[1]);
        Object[] user = name == null ? null : s.row("SELECT USER_ID FROM FND_USER WHERE USER_NAME = UPPER(?)", name);
        String ok = "Y";
        if (user == null || pwd == null) {
            s.fail("FND", "SECURITY_APPL_USERID_INVALID");
            ok = "N";
        }
        else if (validate) {
            Integer id = StandInSession.toInteger(user[0]);
            String days = ProfileValue.lookup(s, "SIGNON_PASSWORD_NO_REUSE", id, null, null);
            if (days != null && Integer.parseInt(days) > 0
                && s.row("SELECT 1 FROM FND_PASSWORD_HISTORY WHERE USER_ID = ? AND PASSWORD_HASH = ? "
                         + "AND PASSWORD_DATE > SYSDATE - CAST(? AS INTEGER)", id, hash(pwd), Integer.parseInt(days)) != null) {
                s.fail("FND", "PASSWORD-REUSED");
                ok = "N";
            }
        }
        else {
            s.update("INSERT INTO FND_PASSWORD_HISTORY (USER_ID, PASSWORD_HASH, PASSWORD_DATE) VALUES (?, ?, SYSDATE)",
                     user[0], hash(pwd));
        }
        b.out(Integer.parseInt(assign[0]), ok);
        return true;
    }

    private static String hash(String pwd)
    {
        return new AolSecurity().hash(pwd.toUpperCase());
    }
}
