/*
 * Stand-in for FND_USER_RESP_GROUPS_API.INSERT_ASSIGNMENT of the application database (see
 * stubs/ in the README). Text (SessionManager.assignResponsibility), arguments in the order the
 * caller binds them:
 *   begin fnd_user_resp_groups_api.Insert_Assignment(:1,:2,:3,:4,sysdate,null,null); end;
 *     :1 responsibility application id, :2 user id, :3 responsibility id, :4 security group id,
 *     then start date, end date, description: inserts that FND_USER_RESP_GROUPS row. Fails with
 *     FND SECURITY_APPL_USERID_INVALID for an unknown user and FND CONC-INVALID APPL/RESP for an
 *     unknown responsibility; a second assignment of the same row fails as a duplicate key.
 */
package standin.blocks;

import java.sql.SQLException;

import standin.Binds;
import standin.Block;
import standin.Plsql;
import standin.StandInSession;

public class UserRespGroupsApi implements Block
{
    public boolean run(StandInSession s, String sql, Binds b) throws SQLException
    {
        String st = Plsql.single(sql);
        String[] a = st == null ? null : Plsql.call(st, "fnd_user_resp_groups_api.Insert_Assignment");
        if (a == null)
            return false;
        if (a.length != 7)
            throw new SQLException("ORA-06550: PLS-00306: wrong number or types of arguments in call "
                                   + "to 'INSERT_ASSIGNMENT'", "65000", 6550);
        Integer appl = b.integerValue(a[0]);
        Integer user = b.integerValue(a[1]);
        Integer resp = b.integerValue(a[2]);
        Integer group = b.integerValue(a[3]);
        if (s.row("SELECT 1 FROM FND_USER WHERE USER_ID = ?", user) == null)
            throw s.fail("FND", "SECURITY_APPL_USERID_INVALID");
        if (s.row("SELECT 1 FROM FND_RESPONSIBILITY WHERE APPLICATION_ID = ? AND RESPONSIBILITY_ID = ?",
                  appl, resp) == null)
            throw s.fail("FND", "CONC-INVALID APPL/RESP");
        Object start = a[4].equalsIgnoreCase("sysdate") ? s.row("SELECT SYSDATE FROM DUAL")[0] : b.value(a[4]);
        s.update("INSERT INTO FND_USER_RESP_GROUPS (USER_ID, RESPONSIBILITY_ID, RESPONSIBILITY_APPLICATION_ID, "
                 + "SECURITY_GROUP_ID, START_DATE, END_DATE, DESCRIPTION, CREATED_BY, CREATION_DATE, "
                 + "LAST_UPDATED_BY, LAST_UPDATE_DATE) VALUES (?, ?, ?, ?, ?, ?, ?, ?, SYSDATE, ?, SYSDATE)",
                 user, resp, appl, group == null ? 0 : group, start, b.value(a[5]), b.value(a[6]),
                 s.getGlobal("USER_ID"), s.getGlobal("USER_ID"));
        return true;
    }
}
