/*
 * Tests password handling in SessionManager: changing a password with and without the old one,
 * upgrading a web password under profile-driven rules, and encryption through the guest account.
 * Rules are switched on by writing FND_PROFILE_OPTION_VALUES rows and then clearing the context's
 * profile store so the new values are read. Each failure is checked through the root message on
 * the error stack, and rootMessage clears the stack for the next step.
 */
package oracle.apps.fnd.security;

import static oracle.apps.fnd.security.SessionManagerLogonTest.rootMessage;
import static oracle.apps.fnd.security.SessionManagerLogonTest.sql;
import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;

import oracle.apps.fnd.common.AppsContext;
import oracle.apps.fnd.common.StandIn;
import org.junit.jupiter.api.Test;

/** Passwords (J14). */
public class SessionManagerPasswordTest {

    /** The custom rule named by SIGNON_PASSWORD_CUSTOM in the test: no '9' in a password. */
    public static class NoNines implements PasswordValidation {
        /**
         * Refuses any password that contains '9'; the two names are what the error stack reports
         * on refusal.
         */
        public boolean validate(String user, String pwd) { return pwd.indexOf('9') < 0; }
        public String getErrorStackApplicationName() { return "FND"; }
        public String getErrorStackMessageName() { return "TEST-NO-NINES"; }
    }

    @Test
    void changedPasswordLogsOnAndTheOldOneDoesNot() throws Exception {
        AppsContext ctx = new AppsContext(StandIn.dbcFile("STANDIN_SM_PWD"));
        SessionManager sm = ctx.getSessionManager();
        assertTrue(sm.createUser("CHGUSER", "FIRST1", new StringBuffer()));
        // The two-argument form needs no old password. The lower-case name and password are given
        // here, and the logon below uses upper case.
        assertTrue(sm.changePassword("chguser", "second2"));
        assertTrue(sm.validateLogin("CHGUSER", "SECOND2"));
        assertFalse(sm.validateLogin("CHGUSER", "FIRST1"));
        assertFalse(sm.changePassword("NO_SUCH_USER", "X1234"));

        // Old password, new password and confirmation; the confirmation differs from the new
        // password only in case and is accepted.
        assertTrue(sm.changePassword("chguser", "second2", "third3", "THIRD3"));
        assertTrue(sm.validateLogin("CHGUSER", "THIRD3"));
        assertFalse(sm.validateLogin("CHGUSER", "SECOND2"));
        // A wrong old password, a new password equal to the old one apart from case, and a
        // confirmation that does not match each fail with their own message. THIRD3 stays valid
        // after all three.
        assertFalse(sm.changePassword("CHGUSER", "WRONG", "FOURTH4", "FOURTH4"));
        assertTrue(rootMessage(ctx).contains("PASSWORD-INCORRECT"));
        assertFalse(sm.changePassword("CHGUSER", "THIRD3", "third3", "third3"));
        assertTrue(rootMessage(ctx).contains("PASSWORD-DIFFERENT"));
        assertFalse(sm.changePassword("CHGUSER", "THIRD3", "FOURTH4", "FIFTH5"));
        assertTrue(rootMessage(ctx).contains("PASSWORD-VERIFY FAILED"));
        assertTrue(sm.validateLogin("CHGUSER", "THIRD3"));
    }

    @Test
    void upgradeWebPasswordKeepsTheRules() throws Exception {
        AppsContext ctx = new AppsContext(StandIn.dbcFile("STANDIN_SM_PWD"));
        SessionManager sm = ctx.getSessionManager();
        assertTrue(sm.createUser("WEBUSER", "START1", new StringBuffer()));
        // The web password is written directly into FND_USER.
        sql(ctx, "UPDATE FND_USER SET WEB_PASSWORD = 'WEBPW' WHERE USER_NAME = 'WEBUSER'");
        ctx.getErrorStack().clear();

        assertFalse(sm.upgradeWebPassword("WEBUSER", "WEBPW", "AB1"));
        String tooShort = rootMessage(ctx);
        assertTrue(tooShort.contains("PASSWORD-LONGER"));
        // The message names the rule but does not echo the rejected password.
        assertFalse(tooShort.contains("AB1"));
        // Profile option 21 set to 'Y' makes ABCDEFG fail as hard to guess. Profile option 24
        // names a class that cannot be found, which makes NEWPW1 fail the custom check.
        sql(ctx, "UPDATE FND_PROFILE_OPTION_VALUES SET PROFILE_OPTION_VALUE = 'Y' WHERE PROFILE_OPTION_ID = 21");
        sql(ctx, "INSERT INTO FND_PROFILE_OPTION_VALUES VALUES (0, 24, 10001, 0, NULL, 'no.such.Rule', SYSDATE, 1)");
        ctx.getProfileStore().clear();
        assertFalse(sm.upgradeWebPassword("WEBUSER", "WEBPW", "ABCDEFG"));
        assertTrue(rootMessage(ctx).contains("PASSWORD-INVALID-HARD-TO-GUESS"));
        assertFalse(sm.upgradeWebPassword("WEBUSER", "WEBPW", "NEWPW1"));
        assertTrue(rootMessage(ctx).contains("PASSWORD-INVALID-CUSTOM"));
        // Option 24 now names NoNines by its binary name, so a password with a '9' fails with that
        // class's message.
        sql(ctx, "UPDATE FND_PROFILE_OPTION_VALUES SET PROFILE_OPTION_VALUE = :1 WHERE PROFILE_OPTION_ID = 24",
            NoNines.class.getName());
        ctx.getProfileStore().clear();
        assertFalse(sm.upgradeWebPassword("WEBUSER", "WEBPW", "NEWPW9"));
        assertTrue(rootMessage(ctx).contains("TEST-NO-NINES"));
        assertFalse(sm.upgradeWebPassword("WEBUSER", "WRONG", "NEWPW1"));
        assertTrue(rootMessage(ctx).contains("PASSWORD-INCORRECT"));

        // A successful upgrade clears WEB_PASSWORD. The new password logs on, and the old
        // application password no longer does.
        assertTrue(sm.upgradeWebPassword("WEBUSER", "WEBPW", "NEWPW1"));
        assertNull(sql(ctx, "SELECT WEB_PASSWORD FROM FND_USER WHERE USER_NAME = 'WEBUSER'"));
        assertTrue(sm.validateLogin("WEBUSER", "NEWPW1"));
        assertFalse(sm.validateLogin("WEBUSER", "START1"));

        // no reuse within SIGNON_PASSWORD_NO_REUSE days
        sql(ctx, "UPDATE FND_PROFILE_OPTION_VALUES SET PROFILE_OPTION_VALUE = '30' WHERE PROFILE_OPTION_ID = 23");
        sql(ctx, "UPDATE FND_USER SET WEB_PASSWORD = 'WEBPW' WHERE USER_NAME = 'WEBUSER'");
        ctx.getProfileStore().clear();
        ctx.getErrorStack().clear();
        // "newpw1" differs from the password set above only in case, yet counts as a reuse within
        // the 30 days; NEWPW2 is accepted.
        assertFalse(sm.upgradeWebPassword("WEBUSER", "WEBPW", "newpw1"));
        assertTrue(rootMessage(ctx).contains("PASSWORD-REUSED"));
        assertTrue(sm.upgradeWebPassword("WEBUSER", "WEBPW", "NEWPW2"));

        // an end-dated user has no application password to upgrade
        sql(ctx, "UPDATE FND_USER SET USER_NAME = 'ENDW', WEB_PASSWORD = 'wpend', END_DATE = SYSDATE - 1 "
            + "WHERE USER_NAME = 'WEBUSER'");
        // The renamed user is end-dated, so the upgrade fails as an invalid user and leaves status
        // false.
        assertFalse(sm.upgradeWebPassword("ENDW", "wpend", "NEWPW3"));
        assertTrue(rootMessage(ctx).contains("SECURITY_APPL_USERID_INVALID"));
        assertFalse(sm.getStatus());
    }

    @Test
    void guestEncryption() throws Exception {
        AppsContext ctx = new AppsContext(StandIn.dbcFile("STANDIN_SM_PWD"));
        SessionManager sm = ctx.getSessionManager();
        // The guest setting is returned in its "user/password" form.
        assertEquals("GUEST/ORACLE", sm.getGuestUserPwd());
        Connection conn = ctx.getJDBCConnection();
        UserPwd guest = sm.getEncApplsysPwd("GUEST", conn);
        assertEquals("6", guest.getUsername());
        AolSecurity sec = new AolSecurity();
        assertEquals("APPS", sec.decrypt("GUEST/ORACLE", guest.getPassword()));
        String enc = sm.encOraclePwdUsingGuest("Schema1", conn);
        // The schema password is encrypted under the key "APPS", so decrypting with that key gives
        // it back.
        assertEquals("Schema1", sec.decrypt("APPS", enc));
        assertNull(sm.getEncApplsysPwd("NO_SUCH_USER", conn));

        AppsContext wrong = new AppsContext(StandIn.dbcFile("STANDIN_SM_PWD", "GUEST_USER_PWD=GUEST/WRONG"));
        Connection gateway = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521:STANDIN_SM_PWD",
                                                         "APPLSYSPUB", "PUB");
        // With the wrong guest password and a gateway connection, the call gives null and leaves a
        // message on the error stack.
        assertNull(wrong.getSessionManager().encOraclePwdUsingGuest("Schema99", gateway));
        assertNotNull(wrong.getErrorStack().peekRootMessageObject());
    }
}
