/*
 * Stand-in for FND_USER_PKG of the application database (see stubs/ in the README). Texts
 * (SessionManager):
 *   BEGIN :1 := fnd_user_pkg.CreateUserId(x_user_name=>:2, x_owner=>null, x_unencrypted_password=>:3); END;
 *     a new active FND_USER row (id from FND_USER_S) with its passwords encrypted as
 *     SessionManager.validateIcxLogin reads them: ENCRYPTED_FOUNDATION_PASSWORD the application
 *     schema's password under "USER/PASSWORD", ENCRYPTED_USER_PASSWORD the password under the
 *     application schema's password (names and passwords in upper case). OUT :1 its USER_ID.
 *     Fails with FND SECURITY-DUPLICATE USER for a name in use, FND PASSWORD-INVALID for none.
 *   BEGIN fnd_user_pkg.DisableUser(:1); END;
 *     end-dates that user now; fails with FND SECURITY_APPL_USERID_INVALID for an unknown one.
 *   BEGIN if fnd_user_pkg.ChangePassword(:1,:2) then :3 := 'Y'; else :3 := 'N'; end if; END;
 *     re-encrypts the active user :1 with password :2 (PASSWORD_DATE now); :3 'Y', or 'N' for an
 *     unknown or inactive user or no password.
 */
package standin.blocks;

import java.sql.SQLException;
import java.util.Map;

import standin.Binds;
import standin.Block;
import standin.Plsql;
import standin.StandInDatabase;
import standin.StandInSession;

public class FndUserPkg implements Block
{
    private static final String CHANGE_PASSWORD = Plsql.normalize(
        "BEGIN  if fnd_user_pkg.ChangePassword(:1,:2) then    :3 := 'Y'; else :3 := 'N';  end if;END;");

    public boolean run(StandInSession s, String sql, Binds b) throws SQLException
    {
        if (Plsql.normalize(sql).equals(CHANGE_PASSWORD)) {
            b.out(3, changePassword(s, b.string(1), b.string(2)) ? "Y" : "N");
            return true;
        }
        String st = Plsql.single(sql);
        if (st == null)
            return false;
        String[] a = Plsql.call(st, "fnd_user_pkg.DisableUser");
        if (a != null && a.length == 1) {
            disableUser(s, b.stringValue(a[0]));
            return true;
        }
        String[] assign = Plsql.assignment(st);
        a = assign == null ? null : Plsql.call(assign[1], "fnd_user_pkg.CreateUserId");
        if (a == null)
            return false;
        Map<String, String> args = Plsql.args(a, "x_user_name", "x_owner", "x_unencrypted_password");
        String user = args.containsKey("x_user_name") ? b.stringValue(args.get("x_user_name")) : null;
        String pwd = args.containsKey("x_unencrypted_password") ? b.stringValue(args.get("x_unencrypted_password")) : null;
        if (user == null || pwd == null || pwd.length() == 0)
            throw s.fail("FND", "PASSWORD-INVALID");
        if (s.row("SELECT USER_ID FROM FND_USER WHERE USER_NAME = UPPER(?)", user) != null)
            throw s.fail("FND", "SECURITY-DUPLICATE USER");
        Integer id = StandInSession.toInteger(s.row("SELECT FND_USER_S.NEXTVAL FROM DUAL")[0]);
        String[] enc = encrypt(s, user, pwd);
        s.update("INSERT INTO FND_USER (USER_ID, USER_NAME, START_DATE, ENCRYPTED_FOUNDATION_PASSWORD, "
                 + "ENCRYPTED_USER_PASSWORD, PASSWORD_DATE, CREATION_DATE, CREATED_BY, LAST_UPDATE_DATE, "
                 + "LAST_UPDATED_BY) VALUES (?, UPPER(?), SYSDATE, ?, ?, SYSDATE, SYSDATE, ?, SYSDATE, ?)",
                 id, user, enc[0], enc[1], s.getGlobal("USER_ID"), s.getGlobal("USER_ID"));
        b.out(Integer.parseInt(assign[0]), id);
        return true;
    }

    /** End-dates the user named (any case) now. */
    static void disableUser(StandInSession s, String user) throws SQLException
    {
        if (user == null || s.update("UPDATE FND_USER SET END_DATE = SYSDATE, LAST_UPDATE_DATE = SYSDATE "
                                     + "WHERE USER_NAME = UPPER(?)", user) == 0)
            throw s.fail("FND", "SECURITY_APPL_USERID_INVALID");
    }

    private static boolean changePassword(StandInSession s, String user, String pwd) throws SQLException
    {
        if (user == null || pwd == null || pwd.length() == 0)
            return false;
        String[] enc = encrypt(s, user, pwd);
        return s.update("UPDATE FND_USER SET ENCRYPTED_FOUNDATION_PASSWORD = ?, ENCRYPTED_USER_PASSWORD = ?, "
                        + "PASSWORD_DATE = SYSDATE, LAST_UPDATE_DATE = SYSDATE WHERE USER_NAME = UPPER(?) "
                        + "AND START_DATE <= SYSDATE AND (END_DATE IS NULL OR END_DATE > SYSDATE)",
                        enc[0], enc[1], user) > 0;
    }

    /** {ENCRYPTED_FOUNDATION_PASSWORD, ENCRYPTED_USER_PASSWORD} of that user with that password. */
    private static String[] encrypt(StandInSession s, String user, String pwd) throws SQLException
    {
        String apps = ((String)s.row("SELECT A.PASSWORD FROM STANDIN_ACCOUNTS A, FND_ORACLE_USERID O "
                                     + "WHERE A.ACCOUNT_NAME = O.ORACLE_USERNAME AND O.READ_ONLY_FLAG = 'U'")[0])
                      .toUpperCase();
        String u = user.toUpperCase();
        String p = pwd.toUpperCase();
        return new String[] { StandInDatabase.encrypt(u + "/" + p, apps), StandInDatabase.encrypt(apps, p) };
    }
}
