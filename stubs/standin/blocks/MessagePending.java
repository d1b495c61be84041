/*
 * Stand-in for reading the pending message of FND_MESSAGE in the application database (see
 * stubs/ in the README); this is what ErrorStack.retrievePLSQLError sends. Text:
 *   begin fnd_message.parse_encoded(fnd_message.get_encoded, :1, :2); end;
 *     OUT :1 the application short name and OUT :2 the name of the message a failed routine
 *     left pending in this session (both NULL when none is pending). Reading it clears it, as
 *     does dbms_session.reset_package.
 */
package standin.blocks;

import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.Binds;
import standin.Block;
import standin.Plsql;
import standin.StandInSession;

public class MessagePending implements Block
{
    private static final Pattern TEXT = Pattern.compile(
        "(?is)^fnd_message\\.parse_encoded\\s*\\(\\s*fnd_message\\.get_encoded\\s*,\\s*(:\\s*\\d+)\\s*,\\s*(:\\s*\\d+)\\s*\\)$");

    public boolean run(StandInSession s, String sql, Binds b) throws SQLException
    {
        String st = Plsql.single(sql);
        Matcher m = st == null ? null : TEXT.matcher(st);
        if (m == null || !m.matches())
            return false;
        String[] pending = s.takePendingMessage();
        b.outTo(m.group(1), pending[0]);
        b.outTo(m.group(2), pending[1]);
        return true;
    }
}
