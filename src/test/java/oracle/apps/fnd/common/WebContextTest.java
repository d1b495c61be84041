/*
 * Checks the security and NLS context that WebAppsContext writes to the icx_sessions and
 * icx_transactions rows, and that another context gets back by validating the same session cookie.
 * The sql helper from WebSessionTest reads those rows directly, joining columns with '/'. The
 * second test covers the URLs, client encoding and feature flags derived from the session. It also
 * covers how copy and clone share or separate session state, keys and MACs.
 */
package oracle.apps.fnd.common;

import static oracle.apps.fnd.common.WebSessionTest.sql;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The security and NLS context stored on the web session (J19); web URLs, flags and copies (J20). */
class WebContextTest {

    private static WebAppsContext context() throws Exception {
        return new WebAppsContext(StandIn.dbcFile("STANDIN_WEB_CONTEXT"));
    }

    @Test
    void securityAndNlsContextStoredOnTheSession() throws Exception {
        WebAppsContext ctx = context();
        assertTrue(ctx.createSession("SYSADMIN"));
        int id = ctx.getCurrentSessionId();
        int t = ctx.createTransaction(id);
        // The arguments run function, user, responsibility, application, group, transaction and
        // connection. So the session row gets 1002/1/20420/0/t and the transaction row gets
        // 1002/20420.
        assertTrue(ctx.setSecurityContext(1002, 1001, 20420, 1, 0, t, null));
        assertEquals("1002/1/20420/0/" + t, sql(ctx, "select function_id, responsibility_application_id, "
            + "responsibility_id, security_group_id, transaction_id from icx_sessions where session_id = :1", id));
        assertEquals("1002/20420", sql(ctx, "select function_id, responsibility_id from icx_transactions "
            + "where transaction_id = :1", t));
        // updateSessionContext takes application, responsibility and group in that order, as the
        // row 178/20872/1 shows, and it also updates the responsibility held in memory.
        assertTrue(ctx.updateSessionContext(178, 20872, 1));
        assertEquals("178/20872/1", sql(ctx, "select responsibility_application_id, responsibility_id, "
            + "security_group_id from icx_sessions where session_id = :1", id));
        assertEquals(20872, ctx.getRespId());

        // every NLS value in its own place, in the context, on the session and back through validation
        assertTrue(ctx.setNLSContext(null, "FRENCH", "FRANCE", "DD/MM/RRRR", "GERMAN", ", ", "FRENCH"));
        assertEquals("FRANCE", ctx.getNLSLocale().getNLSTerritory());
        // With a null first argument the language code F is derived from FRENCH, and each of the
        // other six values lands in its own column.
        assertEquals("F/FRENCH/FRANCE/DD/MM/RRRR/GERMAN/, /FRENCH", sql(ctx, "select language_code, nls_language"
            + ", nls_territory, date_format_mask, nls_date_language, nls_numeric_characters, "
            + "nls_sort from icx_sessions where session_id = :1", id));
        WebAppsContext other = context();
        assertTrue(other.validateSession(ctx.getSessionCookieValue()));
        NLSLocale nls = other.getNLSLocale();
        assertEquals("FRENCH/FRANCE/DD/MM/RRRR/GERMAN/, /FRENCH", nls.getNLSLanguage() + "/" + nls.getNLSTerritory()
            + "/" + nls.getNLSDateFormat() + "/" + nls.getNLSDateLanguage() + "/" + nls.getNLSNumericCharacters()
            + "/" + nls.getNLSSort());
        // An unknown language code XX is refused even when all the other values are valid.
        assertFalse(ctx.setNLSContext("XX", null, "FRANCE", "DD/MM/RRRR", "GERMAN", ",.", "FRENCH"));
        assertFalse(context().setNLSContext("D", null, "GERMANY", "DD.MM.RRRR", "GERMAN", ",.", "BINARY")); // no session

        // setLanguageContext takes the values in AppsContext's order
        assertTrue(ctx.setLanguageContext("GERMAN", "DD.MM.RRRR", "GERMAN", ",.", "BINARY", "GERMANY", null));
        // GERMAN gives code D and GERMANY lands in the territory column, which shows that the
        // reordered arguments reach the right columns.
        assertEquals("D/GERMAN/GERMANY/DD.MM.RRRR", sql(ctx, "select language_code, nls_language, "
            + "nls_territory, date_format_mask from icx_sessions where session_id = :1", id));
    }

    @Test
    void urlsFlagsAndCopies() throws Exception {
        WebAppsContext ctx = context();
        assertTrue(ctx.createSession("SYSADMIN"));
        // Function 1001 under application 178, responsibility 20872 and group 0 becomes an RF.jsp
        // link carrying those ids as parameters. An unknown function 999 gives null.
        assertEquals("http://standin.invalid:8000/OA_HTML/RF.jsp?function_id=1001&resp_id=20872&resp_appl_id=178"
            + "&security_group_id=0", ctx.getURL(1001, 178, 20872, 0));
        assertNull(ctx.getURL(999, 178, 20872, 0));
        assertTrue(ctx.getRecreateURL(ctx.getSessionCookieValue())
            .startsWith("http://standin.invalid:8000/OA_HTML/AppsLogin?requestUrl="));
        assertEquals("http://standin.invalid:8000/OA_HTML/AppsLogin", ctx.getHomeURL());
        assertNull(ctx.getLoginURL());           // no SSO manager in the build
        assertEquals("UTF-8", ctx.getClientEncoding());
        assertFalse(ctx.isPortalEnabled());
        assertFalse(ctx.isSSOEnabled());
        assertFalse(ctx.isHosted());
        assertTrue(ctx.isLoaded());

        // copy starts on the same session and MAC key, so their MACs match. Once the copy creates
        // its own session for GUEST its MAC changes, while the original keeps both its MAC and
        // user 1001.
        WebAppsContext copy = ctx.copy();
        assertEquals(ctx.getCurrentSessionId(), copy.getCurrentSessionId());
        assertArrayEquals(ctx.getMacKey(), copy.getMacKey());
        String mac = ctx.computeMAC("payload");
        assertEquals(mac, copy.computeMAC("payload"));
        assertTrue(copy.createSession("GUEST"));
        assertEquals(mac, ctx.computeMAC("payload"));
        assertNotEquals(mac, copy.computeMAC("payload"));
        assertEquals(1001, ctx.getUserId());
        assertNotEquals(ctx.getCurrentSessionId(), copy.getCurrentSessionId());
        // clone shares the session cookie, yet freeing the clone leaves the original's session
        // VALID.
        WebAppsContext clone = (WebAppsContext)ctx.clone();
        assertEquals(ctx.getSessionCookieValue(), clone.getSessionCookieValue());
        clone.freeWebAppsContext();
        assertEquals("VALID", ctx.checkSession(ctx.getSessionCookieValue()));
    }
}
