/*
 * Stand-in for FND_SIGNON.NEW_AOLJ_SESSION of the application database (see stubs/ in the
 * README). Text (SessionManager.recordSuccess):
 *   BEGIN FND_SIGNON.NEW_AOLJ_SESSION(:1,:2,:3);END;
 *     :1 user id. A new FND_LOGINS row; the user's LAST_LOGON_DATE becomes now and its
 *     PASSWORD_ACCESSES_LEFT, when set, one less; the session's LOGIN_ID is the new id.
 *     OUT :2 the login id (-1 for an unknown user), OUT :3 'Y' when the password has expired
 *     (PASSWORD_DATE more than PASSWORD_LIFESPAN_DAYS ago, or no PASSWORD_ACCESSES_LEFT of a
 *     PASSWORD_LIFESPAN_ACCESSES), else 'N'.
 */
package standin.blocks;

import java.sql.SQLException;

import standin.Binds;
import standin.Block;
import standin.Plsql;
import standin.StandInSession;

public class FndSignon implements Block
{
    public boolean run(StandInSession s, String sql, Binds b) throws SQLException
    {
        String st = Plsql.single(sql);
        String[] a = st == null ? null : Plsql.call(st, "FND_SIGNON.NEW_AOLJ_SESSION");
        if (a == null)
            return false;
        if (a.length != 3)
            throw new SQLException("ORA-06550: PLS-00306: wrong number or types of arguments in call "
                                   + "to 'NEW_AOLJ_SESSION'", "65000", 6550);
        Integer user = b.integerValue(a[0]);
        Object[] row = s.row("SELECT USER_NAME FROM FND_USER WHERE USER_ID = ?", user);
        if (row == null) {
            b.outTo(a[1], -1);
            b.outTo(a[2], "N");
            return true;
        }
        Integer login = StandInSession.toInteger(s.row("SELECT FND_LOGINS_S.NEXTVAL FROM DUAL")[0]);
        s.update("INSERT INTO FND_LOGINS (LOGIN_ID, USER_ID, START_TIME, LOGIN_TYPE, LOGIN_NAME) "
                 + "VALUES (?, ?, SYSDATE, 'AOLJ', ?)", login, user, row[0]);
        s.update("UPDATE FND_USER SET LAST_LOGON_DATE = LOCALTIMESTAMP, "
                 + "PASSWORD_ACCESSES_LEFT = PASSWORD_ACCESSES_LEFT - 1 WHERE USER_ID = ?", user);
        Object[] expired = s.row("SELECT 1 FROM FND_USER WHERE USER_ID = ? AND "
                                 + "(PASSWORD_DATE + PASSWORD_LIFESPAN_DAYS <= SYSDATE "
                                 + " OR (PASSWORD_LIFESPAN_ACCESSES IS NOT NULL AND PASSWORD_ACCESSES_LEFT < 0))", user);
        s.setGlobal("LOGIN_ID", login);
        b.outTo(a[1], login);
        b.outTo(a[2], expired == null ? "N" : "Y");
        return true;
    }
}
