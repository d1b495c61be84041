package oracle.apps.fnd.common;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import org.junit.jupiter.api.Test;

class ContextTest {

    /**
     * The session's account name shows which user the connection logged on as.
     */
    private static String account(Connection c) throws Exception {
        return c.getMetaData().getUserName();
    }

    @Test
    void appsContextFromDbcFileLendsPooledAppsConnections() throws Exception {
        AppsContext ctx = new AppsContext(StandIn.dbcFile("STANDIN_CTX"));
        Connection c = ctx.getJDBCConnection();
        assertEquals("APPS", account(c));
        // The context keeps its connection: asking twice gives the same object.
        assertSame(c, ctx.getJDBCConnection());
        Connection local = ctx.getLocalJDBCConnection();
        // The local connection is the context's own, and releasing it leaves the context's
        // connection in place.
        assertSame(c, local);
        ctx.releaseLocalJDBCConnection(local);
        assertSame(c, ctx.getJDBCConnection());
        ctx.releaseJDBCConnection();
        // After release, the pool lends the same connection back to this context.
        assertSame(c, ctx.getJDBCConnection());
        ctx.free();
        Connection extra = ctx.getExtraJDBCConnection();
        assertEquals("APPS", account(extra));
        // After free, the extra connection is the one the context held before, and the context's
        // next connection is a different one.
        assertSame(c, extra);
        assertNotSame(c, ctx.getJDBCConnection());
        ctx.releaseExtraJDBCConnection(extra);
        // Stocking three connections reports three.
        assertEquals(3, ctx.stockJDBCConnectionPool(null, null, 3));
        ctx.logOut();
        // Logging out clears the gateway user from the environment.
        assertNull(ctx.getEnvStore().getEnv(Const.GWYUID));
    }

    @Test
    void aHeldConnectionStaysWithItsContextAndAReleasedUserLeavesThePooledSession() throws Exception {
        String dbc = StandIn.dbcFile("STANDIN_HELD");
        AppsContext ctx = new AppsContext(dbc);
        Connection held = ctx.getJDBCConnection();
        // While the context holds a connection, an extra connection is a different one.
        assertNotSame(held, ctx.getExtraJDBCConnection());
        assertEquals(5, ctx.stockJDBCConnectionPool(null, null, 5));
        // Another context on the same dbc file cannot get the held connection.
        assertNotSame(held, new AppsContext(dbc).getJDBCConnection());
        assertSame(held, ctx.getJDBCConnection());

        String other = StandIn.dbcFile("STANDIN_HELD_USER");
        AppsContext user = new AppsContext(other);
        assertTrue(user.setSecurityContext(6, 20420, 1, 0, null));
        user.releaseJDBCConnection();
        // After user 6's connection is released, a fresh context on the same file reads USER_ID
        // -1, so the pooled session no longer carries that user.
        assertEquals("-1", new AppsContext(other).getFNDGlobal("USER_ID"));
    }

    @Test
    void webAppsContextFromHostAndSidFindsItsDbcFile() throws Exception {
        Path dir = Files.createTempDirectory("dbc");
        Path dbc = dir.resolve("apphost_STANDIN_WEB.dbc");
        // The dbc file is renamed to the lowercased first host label, an underscore and the sid,
        // so the context must find it from the host and sid alone.
        Files.move(new File(StandIn.dbcFile("STANDIN_WEB")).toPath(), dbc);
        dbc.toFile().deleteOnExit();
        dir.toFile().deleteOnExit();
        WebAppsContext ctx = new WebAppsContext("AppHost.example.com", "STANDIN_WEB", dir.toString());
        assertEquals(dbc.toFile().getAbsolutePath(), ctx.getEnvStore().getEnv(Const.DBC_FILE_PATH));
        Connection c = ctx.getJDBCConnection();
        assertEquals("APPS", account(c));
        ctx.releaseJDBCConnection();
        assertSame(c, new WebAppsContext(dbc.toString()).getJDBCConnection());
        // A host with a dot gives dir/h_SID.dbc; a third argument already ending in ".dbc" is
        // returned unchanged.
        assertEquals(new File(dir.toFile(), "h_SID.dbc").getPath(), ctx.generateDBCPath("h.x", "SID", dir.toString()));
        assertEquals("/a/b.dbc", ctx.generateDBCPath("h", "SID", "/a/b.dbc"));
    }

    @Test
    void appsContextFromExplicitSettingsReadsTheGuestUserFromItsProfile() throws Exception {
        // The connect string has no "jdbc:" prefix, so the thin-driver prefix must be added.
        AppsContext ctx = new AppsContext("APPLSYSPUB/PUB", "localhost:1521:STANDIN_EXPLICIT", "APPS",
                                          "STANDIN_SERVER_1");
        Connection c = ctx.getJDBCConnection();
        assertEquals("APPS", account(c));
        // The guest user/password is read from the profile, not from the arguments.
        assertEquals("GUEST/ORACLE", ctx.getSessionManager().getGuestUserPwd());
        ctx.releaseJDBCConnection();
        assertSame(c, ctx.getJDBCConnection());
    }

    @Test
    void contextsOnACallersConnectionReadItsIds() throws Exception {
        Connection conn = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521:STANDIN_OWN", "APPS", "APPS");
        // ids set by the caller on the session
        java.sql.CallableStatement cs = conn.prepareCall("BEGIN FND_GLOBAL.APPS_INITIALIZE(user_id=>:1,resp_id=>:2,"
            + "resp_appl_id=>:3,security_group_id=>:4,server_id=>:5);END;");
        cs.setInt(1, 1001);
        cs.setInt(2, 20420);
        cs.setInt(3, 1);
        cs.setInt(4, 0);
        // The server id is passed as SQL NULL.
        cs.setNull(5, java.sql.Types.INTEGER);
        cs.execute();
        AppsContext ctx = new AppsContext(conn);
        assertEquals(1001, ctx.getUserId());
        assertEquals(20420, ctx.getRespId());
        assertEquals(1, ctx.getRespApplId());
        assertSame(conn, ctx.getJDBCConnection());
        // A context on a caller's connection has no extra connection to lend.
        assertNull(ctx.getExtraJDBCConnection());
        ctx.releaseJDBCConnection();
        // Releasing must not close the caller's connection.
        assertFalse(conn.isClosed());
        WebAppsContext web = new WebAppsContext(conn);
        assertEquals(1001, web.getUserId());
        assertEquals(20420, web.getRespId());
    }

    @Test
    void plainContextLendsPooledConnectionAsItsUser() throws Exception {
        Context ctx = new Context("applsys/apps", "jdbc:oracle:thin:@localhost:1521:STANDIN_PLAIN");
        Connection c = ctx.getJDBCConnection();
        assertEquals("APPLSYS", account(c));
        ctx.releaseJDBCConnection();
        assertSame(c, ctx.getJDBCConnection());
        Context wrong = new Context("applsys/wrong", "jdbc:oracle:thin:@localhost:1521:STANDIN_PLAIN");
        // A wrong password gives null instead of an exception.
        assertNull(wrong.getJDBCConnection());
    }

    @Test
    void appsLogWritesEnabledMessagesToStandardErrorAtTheContextsLevel() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Standard error is captured and is restored in the finally block, even when an assertion
        // fails.
        System.setErr(new PrintStream(out, true));
        try {
            AppsContext quiet = new AppsContext(StandIn.dbcFile("STANDIN_LOG"));
            quiet.getJDBCConnection();
            // A context without APPS_LOG writes nothing.
            assertEquals("", out.toString());
            AppsContext loud = new AppsContext(StandIn.dbcFile("STANDIN_LOG", "APPS_LOG=PROCEDURE"));
            assertTrue(loud.getAppsLog().isEnabled(Log.PROCEDURE));
            assertFalse(loud.getAppsLog().isEnabled(Log.STATEMENT));
            loud.getJDBCConnection();
            // With level PROCEDURE, procedure messages appear and statement ones are disabled.
            assertTrue(out.toString().contains("[PROCEDURE] "), out.toString());
        } finally {
            System.setErr(err);
        }
    }
}
