/*
 * Stand-in for the PL/SQL engine of the application database (see stubs/ in the README): the
 * one list of the block implementations (standin.Block) the stand-in knows, tried in order on
 * each block (text starting with BEGIN or DECLARE) a statement executes.
 * To add a routine: write a class in standin/blocks/ implementing Block and add it here.
 */
package standin;

import java.sql.SQLException;
import java.util.regex.Pattern;

import standin.blocks.AoljUtilNls;
import standin.blocks.DbmsSession;
import standin.blocks.FndGlobal;
import standin.blocks.FndSignon;
import standin.blocks.FndUserPkg;
import standin.blocks.FndWebSec;
import standin.blocks.LogonAttempts;
import standin.blocks.MessagePending;
import standin.blocks.MessageText;
import standin.blocks.SecurityPkg;
import standin.blocks.SessionGlobals;
import standin.blocks.UserRespGroupsApi;
import standin.blocks.WebSessionValues;
import standin.blocks.WebSessions;
import standin.blocks.WebTransactions;
import standin.blocks.WebUrls;

public final class Blocks
{
    private static final Block[] ALL = {
        new FndGlobal(),
        new FndUserPkg(),
        new UserRespGroupsApi(),
        new FndWebSec(),
        new FndSignon(),
        new LogonAttempts(),
        new DbmsSession(),
        new AoljUtilNls(),
        new SecurityPkg(),
        new SessionGlobals(),
        new MessagePending(),
        new MessageText(),
        new WebSessions(),
        new WebSessionValues(),
        new WebTransactions(),
        new WebUrls(),
    };

    private static final Pattern BLOCK = Pattern.compile("(?is)^\\s*(begin|declare)\\b.*");

    private Blocks()
    {
    }

    /** Whether the text is a PL/SQL block rather than plain SQL. */
    public static boolean isBlock(String sql)
    {
        return sql != null && BLOCK.matcher(sql).matches();
    }

    static void run(StandInSession s, String sql, Binds b) throws SQLException
    {
        for (Block block : ALL) {
            if (block.run(s, sql, b))
                return;
        }
        throw new SQLException("ORA-06550: PLS-00201: the stand-in knows no such block: " + sql, "65000", 6550);
    }
}
