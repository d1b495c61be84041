/*
 * Stand-in for FND_MESSAGE.GET_MESSAGE_INTERNAL of the application database (see stubs/ in the
 * README); this is what DBResourceStore sends to read a message. Text:
 *   BEGIN FND_MESSAGE.GET_MESSAGE_INTERNAL(:1,:2,:3,:4,:5,:6,:7,:8,:9,:10); END;
 *     IN :1 application short name, :2 message name, :3 language code, :4 auto-log flag
 *     (ignored); OUT :5 text, :6 number, :7 type, :8 maximum length, :9 category, :10 severity
 *     of the FND_NEW_MESSAGES row in that language, else in US. Fails with ORA-01403 (no data
 *     found) when the application or the message is unknown.
 */
package standin.blocks;

import java.sql.SQLException;

import standin.Binds;
import standin.Block;
import standin.Plsql;
import standin.StandInSession;

public class MessageText implements Block
{
    public boolean run(StandInSession s, String sql, Binds b) throws SQLException
    {
        String st = Plsql.single(sql);
        String[] a = st == null ? null : Plsql.call(st, "fnd_message.get_message_internal");
        if (a == null)
            return false;
        if (a.length != 10)
            throw new SQLException("ORA-06550: PLS-00306: wrong number or types of arguments in call "
                                   + "to 'GET_MESSAGE_INTERNAL'", "65000", 6550);
        Object[] r = s.row(
            "SELECT M.MESSAGE_TEXT, M.MESSAGE_NUMBER, M.TYPE, M.MAX_LENGTH, M.CATEGORY, M.SEVERITY "
            + "FROM FND_NEW_MESSAGES M, FND_APPLICATION A WHERE A.APPLICATION_SHORT_NAME = ? "
            + "AND M.APPLICATION_ID = A.APPLICATION_ID AND M.MESSAGE_NAME = ? "
            + "AND M.LANGUAGE_CODE IN (?, 'US') ORDER BY CASE M.LANGUAGE_CODE WHEN 'US' THEN 1 ELSE 0 END",
            b.stringValue(a[0]), b.stringValue(a[1]), b.stringValue(a[2]));
        if (r == null)
            throw new SQLException("ORA-01403: no data found", "02000", 1403);
        for (int i = 0; i < 6; i++)
            b.outTo(a[4 + i], i == 1 || i == 3 ? StandInSession.toInteger(r[i]) : r[i]);
        return true;
    }
}
