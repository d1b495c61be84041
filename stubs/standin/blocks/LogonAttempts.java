/*
 * Stand-in for the block SessionManager.checkLogonAttempts sends to the application database
 * (see stubs/ in the README), recognised by its whole text:
 *   DECLARE l_failures number; ... BEGIN select count(*) into l_failures from
 *   fnd_unsuccessful_logins ul, fnd_user usr where usr.user_name = :1 and ... attempt_time >
 *   usr.last_logon_date; if l_failures >= :2 then fnd_user_pkg.DisableUser(:1); end if;
 *   :3 := l_failures; END;
 *     counts the failed logons of user :1 since its last logon, disables the user (as
 *     fnd_user_pkg.DisableUser) when they reach :2, and gives the count in :3.
 */
package standin.blocks;

import java.sql.SQLException;

import standin.Binds;
import standin.Block;
import standin.Plsql;
import standin.StandInSession;

public class LogonAttempts implements Block
{
    private static final String TEXT = Plsql.normalize(
        "DECLARE  l_failures number;  l_user_name fnd_user.user_name%type;BEGIN select count(*)   into l_failures   from fnd_unsuccessful_logins ul,        fnd_user usr  where usr.user_name = :1    and ul.user_id = usr.user_id    and ul.attempt_time > usr.last_logon_date;  if l_failures >= :2 then     fnd_user_pkg.DisableUser(:1);  end if;  :3 := l_failures;END;");

    public boolean run(StandInSession s, String sql, Binds b) throws SQLException
    {
        if (!Plsql.normalize(sql).equals(TEXT))
            return false;
        String user = b.string(1);
        Integer limit = b.integer(2);
        Integer failures = StandInSession.toInteger(s.row(
            "SELECT COUNT(*) FROM FND_UNSUCCESSFUL_LOGINS UL, FND_USER USR WHERE USR.USER_NAME = ? "
            + "AND UL.USER_ID = USR.USER_ID AND UL.ATTEMPT_TIME > USR.LAST_LOGON_DATE", user)[0]);
        if (limit != null && failures >= limit)
            FndUserPkg.disableUser(s, user);
        b.out(3, failures);
        return true;
    }
}
