/*
 * Stand-in for the web transaction routines of the application database (see stubs/ in the
 * README), on ICX_TRANSACTIONS. Texts (WebAppsContext):
 *   begin :1 := fnd_session_management.CREATETRANSACTION(:2);end;
 *     a new transaction of active session :2 (its context copied from the session), which becomes
 *     the session's transaction; :1 its id. An unknown or disabled session fails with ICX
 *     ICX_SESSION_FAILED.
 *   the verifyTransaction block (cursor c1 on icx_transactions ... :3 := new_tranx_id):
 *     :3 is :2 when that transaction belongs to the session whose XSID is :1, else a new one as
 *     CREATETRANSACTION makes.
 */
package standin.blocks;

import java.sql.SQLException;

import standin.Binds;
import standin.Block;
import standin.Plsql;
import standin.StandInSession;

public class WebTransactions implements Block
{
    private static final String VERIFY = "DECLARE   sess_id  number;  tranx_id number;  new_tranx_id number;"
        + "  cursor c1 is    select transaction_id      from icx_transactions     where session_id = sess_id"
        + "       and transaction_id = tranx_id;BEGIN  sess_id := fnd_session_utilities.XSID_to_SessionID(:1);"
        + "  tranx_id := :2;  open c1;  fetch c1 into new_tranx_id;  if c1%notfound then"
        + "    new_tranx_id := fnd_session_management.CREATETRANSACTION(sess_id);  end if;"
        + "  :3 := new_tranx_id;END;";

    public boolean run(StandInSession s, String sql, Binds b) throws SQLException
    {
        if (Plsql.normalize(sql).equals(Plsql.normalize(VERIFY))) {
            Integer session = WebSessions.sessionOf(s, b.string(1));
            Object[] r = s.row("SELECT TRANSACTION_ID FROM ICX_TRANSACTIONS WHERE SESSION_ID = ? "
                               + "AND TRANSACTION_ID = ?", session, b.integer(2));
            b.out(3, r != null ? r[0] : create(s, session));
            return true;
        }
        String st = Plsql.single(sql);
        String[] assign = st == null ? null : Plsql.assignment(st);
        String[] a = assign == null ? null : Plsql.call(assign[1], "fnd_session_management.createtransaction");
        if (a == null || a.length != 1)
            return false;
        b.out(Integer.parseInt(assign[0]), create(s, b.integerValue(a[0])));
        return true;
    }

    private static Integer create(StandInSession s, Integer session) throws SQLException
    {
        if (s.row("SELECT 1 FROM ICX_SESSIONS WHERE SESSION_ID = ? "
                  + "AND (DISABLED_FLAG IS NULL OR DISABLED_FLAG <> 'Y')", session) == null)
            throw s.fail("ICX", "ICX_SESSION_FAILED");
        Integer id = StandInSession.toInteger(s.row("SELECT ICX_TRANSACTIONS_S.NEXTVAL FROM DUAL")[0]);
        s.update("INSERT INTO ICX_TRANSACTIONS (TRANSACTION_ID, SESSION_ID, RESPONSIBILITY_APPLICATION_ID, "
                 + "RESPONSIBILITY_ID, SECURITY_GROUP_ID, FUNCTION_ID, DISABLED_FLAG, FIRST_CONNECT, LAST_CONNECT, "
                 + "CREATION_DATE) SELECT ?, SESSION_ID, RESPONSIBILITY_APPLICATION_ID, RESPONSIBILITY_ID, "
                 + "SECURITY_GROUP_ID, FUNCTION_ID, 'N', SYSDATE, SYSDATE, SYSDATE FROM ICX_SESSIONS "
                 + "WHERE SESSION_ID = ?", id, session);
        s.update("UPDATE ICX_SESSIONS SET TRANSACTION_ID = ? WHERE SESSION_ID = ?", id, session);
        return id;
    }
}
