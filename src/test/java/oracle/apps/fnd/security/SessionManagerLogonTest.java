/*
 * Tests logon through SessionManager.validateLogin. A success sets the context's user and writes
 * an FND_LOGINS row, failures are counted per user, and the user is end-dated at the failure
 * limit. Logon with a responsibility resolves the application and responsibility by name or by
 * ids. The sql and rootMessage helpers here are imported statically by the password and user
 * tests. The plumbing test covers borrowing and returning connections, the guest connection, and
 * setting user and responsibility on the context or on a given connection.
 */
package oracle.apps.fnd.security;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.apps.fnd.common.AppsContext;
import oracle.apps.fnd.common.Message;
import oracle.apps.fnd.common.StandIn;
import org.junit.jupiter.api.Test;

/** Logon (J11) and the session manager's plumbing (J15). */
public class SessionManagerLogonTest {

    /** Runs one statement on a connection of the context and gives the first value it reads. */
    static Object sql(AppsContext ctx, String sql, Object... params) throws SQLException {
        // Uses the context's connection each time. An update yields null because execute returns
        // false, and a query yields the first column of the first row, or null when no row comes
        // back.
        try (PreparedStatement ps = ctx.getJDBCConnection().prepareStatement(sql)) {
            // JDBC parameters are 1-based, hence i + 1.
            for (int i = 0; i < params.length; i++)
                ps.setObject(i + 1, params[i]);
            if (!ps.execute())
                return null;
            try (ResultSet rs = ps.getResultSet()) {
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }

    /** The oldest message of the context's error stack (null when none); the stack is emptied. */
    static String rootMessage(AppsContext ctx) {
        // The message is peeked before the clear, so it is still readable while the next step
        // starts with an empty stack.
        Message m = ctx.getErrorStack().peekRootMessageObject();
        ctx.getErrorStack().clear();
        return m == null ? null : m.toString();
    }

    @Test
    void logonRecordsFailuresAndLocksTheUserOutAtTheLimit() throws Exception {
        AppsContext ctx = new AppsContext(StandIn.dbcFile("STANDIN_SM_LOGON"));
        SessionManager sm = ctx.getSessionManager();
        assertTrue(sm.validateLogin("SYSADMIN", "WELCOME"));
        assertTrue(sm.getStatus());
        assertEquals(1001, ctx.getUserId());
        assertFalse(sm.passwordExpired());
        // LOGIN_ID in FND_GLOBAL equals the newest FND_LOGINS row, the one this logon wrote.
        assertEquals(String.valueOf(sql(ctx, "SELECT MAX(LOGIN_ID) FROM FND_LOGINS")), ctx.getFNDGlobal("LOGIN_ID"));

        // The lower-case user name still finds SYSADMIN, so this counts as that user's failure:
        // status turns false and one FND_UNSUCCESSFUL_LOGINS row appears.
        assertFalse(sm.validateLogin("sysadmin", "WRONG"));
        assertFalse(sm.getStatus());
        assertTrue(rootMessage(ctx).contains("SECURITY_APPL_LOGIN_FAILED"));
        assertEquals(1, ((Number)sql(ctx, "SELECT COUNT(*) FROM FND_UNSUCCESSFUL_LOGINS WHERE USER_ID = 1001")).intValue());

        // a password past its lifespan still logs on, and says so
        sql(ctx, "UPDATE FND_USER SET PASSWORD_LIFESPAN_DAYS = 5, PASSWORD_DATE = SYSDATE - 10 WHERE USER_ID = 1001");
        // The combined "user/password" form goes in the first argument with a null password.
        assertTrue(sm.validateLogin("SYSADMIN/WELCOME", null));
        assertTrue(sm.passwordExpired());

        // the limit (SIGNON_PASSWORD_FAILURE_LIMIT, 5) counts failures since the last logon
        assertTrue(sm.createUser("LOCKME", "PWD01", new StringBuffer()));
        assertTrue(sm.validateLogin("LOCKME", "PWD01"));
        // Four failures after a good logon leave END_DATE null. The fifth reaches the limit of 5
        // and end-dates the user, so even the right password then fails with USERID_INVALID.
        for (int i = 0; i < 4; i++)
            assertFalse(sm.validateLogin("LOCKME", "BAD" + i));
        assertNull(sql(ctx, "SELECT END_DATE FROM FND_USER WHERE USER_NAME = 'LOCKME'"));
        assertFalse(sm.validateLogin("LOCKME", "BAD4"));
        ctx.getErrorStack().clear();
        assertFalse(sm.validateLogin("LOCKME", "PWD01"));
        assertTrue(rootMessage(ctx).contains("SECURITY_APPL_USERID_INVALID"));
        // A null user name is refused as invalid arguments.
        assertFalse(sm.validateLogin(null, "PWD01"));
        assertTrue(rootMessage(ctx).contains("SYSTEM-INVALID ARGS"));
    }

    @Test
    void logonWithAResponsibilityGoesThroughItsDataGroupSchema() throws Exception {
        AppsContext ctx = new AppsContext(StandIn.dbcFile("STANDIN_SM_RESP"));
        SessionManager sm = ctx.getSessionManager();
        // The application short name matches regardless of case, and the responsibility is given
        // by its key.
        assertTrue(sm.validateLogin("SYSADMIN", "WELCOME", "sysadmin", "SYSTEM_ADMINISTRATOR"));
        assertEquals(1001, ctx.getUserId());
        assertEquals(1, ctx.getRespApplId());
        assertEquals(20420, ctx.getRespId());
        // by ids, in "user/password" and "application/responsibility" form
        assertTrue(sm.validateLogin("sysadmin/welcome", null, "#178/20872", null));
        assertEquals(178, ctx.getRespApplId());
        assertEquals(20872, ctx.getRespId());

        ctx.getErrorStack().clear();
        // An unknown responsibility key and an unknown application name each give their own
        // message.
        assertFalse(sm.validateLogin("SYSADMIN", "WELCOME", "SYSADMIN", "NO_SUCH_RESP"));
        assertTrue(rootMessage(ctx).contains("CONC-INVALID RESP NAME"));
        assertFalse(sm.validateLogin("SYSADMIN", "WELCOME", "NOAPP", "SYSTEM_ADMINISTRATOR"));
        assertTrue(rootMessage(ctx).contains("CONC-INVALID RESP APPLSNAME"));
        // a responsibility the user does not have
        sql(ctx, "DELETE FROM FND_USER_RESP_GROUPS WHERE USER_ID = 1001 AND RESPONSIBILITY_ID = 20872");
        // ICX/PREFERENCES is responsibility 20872, just unassigned from user 1001, so the logon
        // fails on the pair.
        assertFalse(sm.validateLogin("SYSADMIN", "WELCOME", "ICX", "PREFERENCES"));
        assertTrue(rootMessage(ctx).contains("CONC-INVALID APPL/RESP"));
        // a wrong password is the failed logon of that user
        String failures = "SELECT COUNT(*) FROM FND_UNSUCCESSFUL_LOGINS WHERE USER_ID = 1001";
        int before = ((Number)sql(ctx, failures)).intValue();
        // A wrong password fails before the responsibility is used, and it still adds one failed
        // logon for the user.
        assertFalse(sm.validateLogin("SYSADMIN", "WRONG", "SYSADMIN", "SYSTEM_ADMINISTRATOR"));
        assertTrue(rootMessage(ctx).contains("SECURITY_APPL_LOGIN_FAILED"));
        assertEquals(before + 1, ((Number)sql(ctx, failures)).intValue());
    }

    @Test
    void plumbing() throws Exception {
        AppsContext ctx = new AppsContext(StandIn.dbcFile("STANDIN_SM_PLUMB"));
        SessionManager sm = ctx.getSessionManager();
        DBConnectionObj borrowed = sm.borrowConnection(this, "SM_PLUMB");
        Connection c = borrowed.getConnection();
        assertNotNull(c);
        // The connection is returned under the key it was borrowed with, and the next borrow with
        // that key gets the same connection.
        sm.returnConnection(c, "SM_PLUMB");
        assertSame(c, sm.borrowConnection(this, "SM_PLUMB").getConnection());

        Connection guest = sm.makeGuestConnection();
        assertEquals("APPS", guest.getMetaData().getUserName());
        guest.close();
        assertTrue(sm.getDBIdentifier().endsWith("STANDIN_SM_PLUMB"));

        // With arguments user, application, responsibility, this sets user 1001 with
        // responsibility 20420 under application 1 on the context.
        sm.setUser(1001, 1, 20420);
        assertEquals(1001, ctx.getUserId());
        assertEquals(20420, ctx.getRespId());
        // With arguments application, responsibility, security group, this gives application 178,
        // responsibility 20872 and security group 1.
        sm.setResp(178, 20872, 1);
        assertEquals(178, ctx.getRespApplId());
        assertEquals(1, ctx.getSecurityGroupID());
        Connection conn = ctx.getJDBCConnection();
        // The five-argument form sets FND_GLOBAL on the connection given and returns true; with a
        // null connection it returns false.
        assertTrue(sm.setUser(6, 1, 20420, 0, conn));
        assertEquals("6", ctx.getFNDGlobal("USER_ID"));
        assertEquals("20420", ctx.getFNDGlobal("RESP_ID"));
        assertFalse(sm.setUser(6, 1, 20420, 0, null));
    }
}
