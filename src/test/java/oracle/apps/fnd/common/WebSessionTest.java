/*
 * Checks WebAppsContext's web sessions against their icx_sessions rows. It covers creating a
 * session by user name or id, validating it from another context by cookie or by session id, and
 * status as VALID, INVALID or EXPIRED. It also covers disabling a session, session attributes, ID
 * values and transactions. Each test builds fresh contexts over a new DBC file for the same
 * database, so only database rows carry state between contexts. The sql helper reads rows back
 * directly and is shared with WebContextTest.
 */
package oracle.apps.fnd.common;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

/** Web sessions (J16), their attributes and values (J17) and transactions (J18). */
class WebSessionTest {

    private static WebAppsContext context() throws Exception {
        return new WebAppsContext(StandIn.dbcFile("STANDIN_WEB_SESSION"));
    }

    /** Runs SQL with its parameters on a connection of the context; the first row, its columns joined by '/'. */
    static String sql(WebAppsContext ctx, String sql, Object... params) throws Exception {
        // The connection comes from the context, so finally hands it back whether the statement
        // runs, returns early or throws.
        Connection c = ctx.getJDBCConnection();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++)
                ps.setObject(i + 1, params[i]);
            // An update gives its row count as text, for example "1", and a query with no row
            // gives null.
            if (!ps.execute())
                return String.valueOf(ps.getUpdateCount());
            try (ResultSet rs = ps.getResultSet()) {
                if (!rs.next())
                    return null;
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    Object v = rs.getObject(i);
                    // Numeric columns come back as BigDecimal and are printed with toPlainString,
                    // so 1001 never reads in exponent form. Columns are joined as a/b/c, and a
                    // null column appears as the text null.
                    row.append(i > 1 ? "/" : "").append(v instanceof BigDecimal ? ((BigDecimal)v).toPlainString() : v);
                }
                return row.toString();
            }
        } finally {
            ctx.releaseJDBCConnection();
        }
    }

    @Test
    void sessionCreatedValidatedByCookieAndByIdThenDisabled() throws Exception {
        WebAppsContext ctx = context();
        assertTrue(ctx.createSession("SYSADMIN"));
        int id = ctx.getCurrentSessionId();
        String cookie = ctx.getSessionCookieValue();
        assertEquals("STANDIN", ctx.getSessionCookieName());
        assertEquals(".standin.invalid", ctx.getSessionCookieDomain());

        WebAppsContext byCookie = context();
        assertTrue(byCookie.validateSession(cookie));
        assertEquals(1001, byCookie.getUserId());
        assertEquals(id, byCookie.getCurrentSessionId());
        assertEquals("VALID", byCookie.checkSession(cookie));
        assertEquals("SYSADMIN", byCookie.getUserFromSession(cookie));
        assertFalse(byCookie.isSSOSession(cookie));
        WebAppsContext byId = context();
        // Passing false skips the expiry check, as sessionRules shows; the xsid column holds the
        // cookie value.
        assertTrue(byId.validateSession(id, false));
        assertEquals(cookie, sql(byId, "select xsid from icx_sessions where session_id = :1", id));

        // After disableUserSession, fresh contexts read the session as INVALID, and validation
        // with the expiry check fails.
        assertTrue(byCookie.disableUserSession(cookie));
        assertEquals("INVALID", context().checkSession(id));
        assertFalse(context().validateSession(id, true));
    }

    @Test
    void sessionRules() throws Exception {
        WebAppsContext ctx = context();
        // An unknown user name and a negative user id are both refused. Without a session,
        // validateSession gives false and checkSession gives null.
        assertFalse(ctx.createSession("NOBODY"));
        assertFalse(ctx.createSession(-5));
        assertFalse(ctx.validateSession());        // no session yet
        assertNull(ctx.checkSession());

        assertTrue(ctx.createAnonymousSession());
        assertEquals(6, ctx.getUserId());
        String cookie = ctx.getSessionCookieValue();
        // Converting the anonymous session of user 6 accepts the name in lower case and stores it
        // as SYSADMIN. An unknown name leaves the session as it was.
        assertTrue(ctx.convertSession(cookie, "sysadmin"));
        assertEquals("SYSADMIN", ctx.getUserFromSession(cookie));
        assertFalse(ctx.convertSession(cookie, "NOBODY"));
        assertEquals("SYSADMIN", ctx.getUserFromSession(cookie));

        // idle past the 30 minutes of ICX_PARAMETERS
        int id = ctx.getCurrentSessionId();
        // 31 * 60000 ms is one minute past the limit, so checkSession from another context reports
        // EXPIRED.
        sql(ctx, "update icx_sessions set last_connect = :1 where session_id = :2",
            new Timestamp(System.currentTimeMillis() - 31 * 60000L), id);
        WebAppsContext other = context();
        assertEquals("EXPIRED", other.checkSession(id));
        // Expiry fails both the default and the checked validation, but the session's context is
        // still loaded. Skipping the check succeeds without reviving the session, which still
        // reads EXPIRED.
        assertFalse(other.validateSession(cookie, true));
        assertEquals(1001, other.getUserId()); // an expired session still gives its context
        assertFalse(other.validateSession(cookie));
        assertTrue(other.validateSession(cookie, false));   // the expiry is not checked
        assertEquals("EXPIRED", context().checkSession(id));
        assertFalse(other.validateSession("NO-SUCH-COOKIE"));
        assertFalse(other.disableUserSession("NO-SUCH-COOKIE"));
    }

    @Test
    void attributesValuesAndTransactions() throws Exception {
        WebAppsContext ctx = context();
        // The one-argument getter gives back the attribute name when there is no session or the
        // attribute is unset; passing true gives null instead.
        assertEquals("COLOR", ctx.getSessionAttribute("COLOR"));   // no session: the name
        assertNull(ctx.getSessionAttribute("COLOR", true));
        assertEquals("2", ctx.getID(2));
        assertTrue(ctx.createSession(1001));
        int id = ctx.getCurrentSessionId();
        assertEquals("COLOR", ctx.getSessionAttribute("COLOR"));   // unset: the name
        ctx.setSessionAttribute("COLOR", "blue");
        // A second set for the same name overwrites the first, so the read by session id sees red.
        ctx.setSessionAttribute("COLOR", "red");
        assertEquals("red", ctx.getSessionAttribute("COLOR", id));
        assertEquals("SYSADMIN", ctx.getID(3));  // the stand-in's PV_USERNAME
        assertEquals("1001", ctx.getID(2, id));  // PV_USER_ID

        String cookie = ctx.getSessionCookieValue();
        int t = ctx.createTransaction(id);
        assertTrue(t > 0);
        // A known transaction id verifies as itself. An unknown one gives a new id larger than t
        // instead of failing.
        assertEquals(t, ctx.verifyTransaction(cookie, t));
        int t2 = ctx.verifyTransaction(cookie, t + 1000);
        assertTrue(t2 > t);
        WebAppsContext other = context();
        // Validating with a transaction id puts it into the environment as ICX_TRANSACTION_ID.
        // With the expiry check on, an unknown transaction id fails. A negative session id gives
        // -1 from createTransaction.
        assertTrue(other.validateSession(cookie, String.valueOf(t)));
        assertEquals(String.valueOf(t), other.getEnvStore().getEnv(Const.ICX_TRANSACTION_ID));
        assertTrue(other.validateSession(id, false, t2));
        assertFalse(other.validateSession(id, true, t2 + 1000));
        assertEquals(-1, other.createTransaction(-7));
    }
}
