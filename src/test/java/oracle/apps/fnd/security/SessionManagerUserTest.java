/*
 * Tests creating and deleting users and reading and assigning responsibilities through
 * SessionManager. createUser writes the new id, or "-1" for a duplicate, into the StringBuffer it
 * is given. getResponsibilities returns null, not an empty array, when nothing is visible. The
 * trust-level test shows that responsibilities whose level is below the node's are left out.
 */
package oracle.apps.fnd.security;

import static oracle.apps.fnd.security.SessionManagerLogonTest.rootMessage;
import static oracle.apps.fnd.security.SessionManagerLogonTest.sql;
import static org.junit.jupiter.api.Assertions.*;

import oracle.apps.fnd.common.AppsContext;
import oracle.apps.fnd.common.RespInfo;
import oracle.apps.fnd.common.StandIn;
import org.junit.jupiter.api.Test;

/** Users (J13) and their responsibilities (J12). */
public class SessionManagerUserTest {

    @Test
    void createdUserLogsOnUntilDeleted() throws Exception {
        AppsContext ctx = new AppsContext(StandIn.dbcFile("STANDIN_SM_USER"));
        SessionManager sm = ctx.getSessionManager();
        StringBuffer id = new StringBuffer();
        // The name is given in lower case, and the logon with the upper-case name and password
        // succeeds.
        assertTrue(sm.createUser("newuser", "Secret1", id));
        assertTrue(Integer.parseInt(id.toString()) > 0);
        assertTrue(sm.validateLogin("NEWUSER", "SECRET1"));
        assertEquals(Integer.parseInt(id.toString()), ctx.getUserId());

        StringBuffer again = new StringBuffer();
        ctx.getErrorStack().clear();
        // The same name in upper case is a duplicate: false, "-1" in the buffer, and a
        // duplicate-user message.
        assertFalse(sm.createUser("NEWUSER", "OTHER1", again));
        assertEquals("-1", again.toString());
        assertTrue(rootMessage(ctx).contains("SECURITY-DUPLICATE USER"));

        assertTrue(sm.deleteUser("newuser"));
        // After deletion the same credentials no longer log on; deleting an unknown user returns
        // false.
        assertFalse(sm.validateLogin("NEWUSER", "SECRET1"));
        assertFalse(sm.deleteUser("NO_SUCH_USER"));
    }

    @Test
    void responsibilitiesAndAssignments() throws Exception {
        AppsContext ctx = new AppsContext(StandIn.dbcFile("STANDIN_SM_USER"));
        SessionManager sm = ctx.getSessionManager();
        assertTrue(sm.validateLogin("SYSADMIN", "WELCOME"));
        // The no-argument form lists the logged-on user's responsibilities, here two, with
        // application 1, responsibility 20420 first.
        RespInfo[] all = sm.getResponsibilities();
        assertEquals(2, all.length);
        assertEquals(1, all[0].getAppId());
        assertEquals(20420, all[0].getRespId());
        // Limited to application 178, only responsibility 20872 remains.
        RespInfo[] icx = sm.getResponsibilities(1001, 178);
        assertEquals(1, icx.length);
        assertEquals(20872, icx[0].getRespId());

        StringBuffer id = new StringBuffer();
        assertTrue(sm.createUser("RESPUSER", "SECRET1", id));
        int user = Integer.parseInt(id.toString());
        // A new user with no assignments gives null.
        assertNull(sm.getResponsibilities(user));
        assertTrue(sm.assignResponsibility(178, 20872, user));
        RespInfo[] got = sm.getResponsibilities(user);
        assertEquals(1, got.length);
        assertEquals(178, got[0].getAppId());
        assertEquals(20872, got[0].getRespId());
        ctx.getErrorStack().clear();
        // Assigning the same pair twice fails with a PL/SQL error message, and responsibility
        // 20420 under application 178 is refused too.
        assertFalse(sm.assignResponsibility(178, 20872, user));
        assertTrue(rootMessage(ctx).contains("SQL_PLSQL_ERROR"));
        assertFalse(sm.assignResponsibility(178, 20420, user));
    }

    @Test
    void trustLevelHidesResponsibilitiesBelowTheNode() throws Exception {
        AppsContext ctx = new AppsContext(StandIn.dbcFile("STANDIN_SM_TRUST"));
        SessionManager sm = ctx.getSessionManager();
        // node at 2; the preferences responsibility at 2, the administrator at the site's 1
        sql(ctx, "UPDATE FND_PROFILE_OPTION_VALUES SET PROFILE_OPTION_VALUE = '2' WHERE PROFILE_OPTION_ID = 18");
        sql(ctx, "INSERT INTO FND_PROFILE_OPTION_VALUES VALUES (0, 19, 10003, 20872, 178, '2', SYSDATE, 1)");
        RespInfo[] seen = sm.getResponsibilities(1001);
        assertEquals(1, seen.length);
        assertEquals(20872, seen[0].getRespId());
        assertEquals(1, sm.getResponsibilities(1001, 178).length);
        // Under application 1 nothing is visible, so the result is null.
        assertNull(sm.getResponsibilities(1001, 1));
        // an unknown level counts as 1
        sql(ctx, "UPDATE FND_PROFILE_OPTION_VALUES SET PROFILE_OPTION_VALUE = 'X' WHERE PROFILE_OPTION_ID = 18");
        ctx.getProfileStore().clear();
        // With the level read as 1, both responsibilities show again.
        assertEquals(2, sm.getResponsibilities(1001).length);
    }
}
