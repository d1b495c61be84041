package oracle.apps.fnd.common;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Statement;
import org.junit.jupiter.api.Test;

/** J8 profiles, J9 messages. */
class LookupProfileMessageTest {

    /** A context of SYSADMIN as System Administrator on the stand-in database sid. */
    static AppsContext sysadmin(String sid) throws Exception {
        // The security context must be accepted, or the test fails here instead of in a later
        // lookup.
        AppsContext ctx = new AppsContext(StandIn.dbcFile(sid));
        assertTrue(ctx.setSecurityContext(1001, 20420, 1, 0, null));
        return ctx;
    }

    @Test
    void theMostSpecificProfileLevelWins() throws Exception {
        ProfileStore ps = sysadmin("STANDIN_LOOKUP_PROFMSG").getProfileStore();
        assertEquals("GERMAN", ps.getProfile("ICX_LANGUAGE"));
        assertEquals("101", ps.getProfile("ORG_ID"));
        assertEquals("http://standin.invalid:8000/pls/STANDIN", ps.getProfile("apps_web_agent"));
        // With explicit level values, ORG_ID is 458 given only "178" as third argument, and 204
        // given only "6" as second.
        assertEquals("458", ps.getSpecificProfile("ORG_ID", null, "178", null));
        assertEquals("204", ps.getSpecificProfile("ORG_ID", "6", null, null));
        assertEquals("AMERICAN", ps.getSpecificProfile("ICX_LANGUAGE", "6", "1", "20420"));
        // An unknown profile gives null.
        assertNull(ps.getProfile("NO_SUCH_PROFILE"));
    }

    @Test
    void profileValuesAreKeptUntilCleared() throws Exception {
        // its own database: the test changes a profile value
        AppsContext ctx = sysadmin("STANDIN_LOOKUP_PROFCLEAR");
        ProfileStore ps = ctx.getProfileStore();
        assertEquals("101", ps.getProfile("ORG_ID"));
        try (Statement st = ctx.getJDBCConnection().createStatement()) {
            st.executeUpdate("update fnd_profile_option_values set profile_option_value = '102'"
                             + " where profile_option_id = 17 and level_id = 10003");
        }
        // The table now holds 102, but the store still answers 101 from its cache until clear is
        // called.
        assertEquals("101", ps.getProfile("ORG_ID"));
        ps.clear();
        assertEquals("102", ps.getProfile("ORG_ID"));
    }

    @Test
    void messagesHaveTextAndNumber() throws Exception {
        AppsContext ctx = sysadmin("STANDIN_LOOKUP_PROFMSG");
        DBResourceStore rs = (DBResourceStore) ctx.getResourceStore();
        assertEquals("The user name or password is not valid.", rs.getResourceText("FND", "SECURITY_APPL_LOGIN_FAILED"));
        assertEquals(1004, rs.getResourceID("FND", "SECURITY_APPL_LOGIN_FAILED"));
        // An unknown message gives its own name as text and -1 as its number.
        assertEquals("NO_SUCH_MESSAGE", rs.getResourceText("FND", "NO_SUCH_MESSAGE"));
        assertEquals(-1, rs.getResourceID("FND", "NO_SUCH_MESSAGE"));

        ErrorStack es = ctx.getErrorStack();
        es.addMessage("FND", "PASSWORD-LONGER");
        es.addToken("LENGTH", 8);
        // The LENGTH token is replaced by 8 in the message text.
        assertEquals("The password must be at least 8 characters long.", es.toString());

        ctx.setCurrLang("D");
        assertEquals("Der Benutzername oder das Kennwort ist nicht gültig.",
                     rs.getResourceText("FND", "SECURITY_APPL_LOGIN_FAILED"));
        ctx.logOut();
        // The error stack's text is unchanged after logging out.
        assertEquals("The password must be at least 8 characters long.", es.toString());
    }

    @Test
    void matchingMessagesAreLoadedAndDynamicValuesRead() throws Exception {
        // its own database: the test deletes messages
        AppsContext ctx = sysadmin("STANDIN_LOOKUP_MSGLOAD");
        DBResourceStore rs = (DBResourceStore) ctx.getResourceStore();
        assertTrue(rs.loadMatchingResources("ICX", "ICX_SESSION%", null));
        assertFalse(rs.loadMatchingResources("NO_SUCH_APP", "%", null));
        try (Statement st = ctx.getJDBCConnection().createStatement()) {
            st.executeUpdate("delete from fnd_new_messages where application_id = 178");
        }
        // The messages were loaded before their rows were deleted, so the text still comes from
        // the store.
        assertEquals("The web session has expired.", rs.getResourceText("ICX", "ICX_SESSION_EXPIRED"));

        assertEquals("GUEST", rs.getDynamicValue("select user_name from fnd_user where user_id = 6"));
        assertEquals("", rs.getDynamicValue("select no_such_column from fnd_user"));
        // A failing query gives an empty string and puts a message naming getDynamicValue on the
        // error stack.
        assertTrue(ctx.getErrorStack().toString().startsWith("Routine DBResourceStore.getDynamicValue failed"));
    }
}
