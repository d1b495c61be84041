/*
 * Checks that cloning a context gives an independent copy. The copy has its own connection
 * manager, wired into its own session manager, and its own date language, log and environment
 * store. It also gets its own JDBC connection logged on as the same account, while the original
 * keeps its connection.
 */
package oracle.apps.fnd.common;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.sql.Connection;
import oracle.apps.fnd.security.SessionManager;
import org.junit.jupiter.api.Test;

class CloneTest {

    /**
     * Reads the session manager's private connection-manager field by reflection, to check which
     * manager it holds.
     */
    private static Object connectionManagerOf(SessionManager sm) throws Exception {
        Field f = SessionManager.class.getDeclaredField("mAppsConnMgr");
        f.setAccessible(true);
        return f.get(sm);
    }

    @Test
    void changesOnAnAppsContextCloneLeaveTheOriginal() throws Exception {
        AppsContext orig = new AppsContext(StandIn.dbcFile("STANDIN_CLONE"));
        orig.setDateLanguage("AMERICAN");
        // The connection is taken before cloning, so the last assertions show that the copy gets a
        // different one and the original still has this one.
        Connection c = orig.getJDBCConnection();
        AppsContext copy = (AppsContext)orig.clone();

        assertNotSame(orig.getConnectionManager(), copy.getConnectionManager());
        assertSame(copy.getConnectionManager(), connectionManagerOf(copy.getSessionManager()));
        assertSame(orig.getConnectionManager(), connectionManagerOf(orig.getSessionManager()));

        copy.setDateLanguage("GERMAN");
        assertEquals("GERMAN", copy.getNLSLocale().getNLSDateLanguage());
        assertEquals("AMERICAN", orig.getNLSLocale().getNLSDateLanguage());

        assertNotSame(orig.getLog(), copy.getLog());
        copy.setContextProperty(Const.APPS_LOG, "ERROR");
        // The log level is changed on the copy only; after re-initializing, ERROR is enabled there
        // and still disabled on the original.
        copy.getAppsLog().reInitialize();
        assertTrue(copy.getAppsLog().isEnabled(Log.ERROR));
        assertFalse(orig.getAppsLog().isEnabled(Log.ERROR));

        Connection cc = copy.getJDBCConnection();
        assertEquals("APPS", cc.getMetaData().getUserName());
        assertNotSame(c, cc);
        assertSame(c, orig.getJDBCConnection());
    }

    @Test
    void webCopyAndPlainCloneKeepTheirOwnStores() throws Exception {
        WebAppsContext web = new WebAppsContext(StandIn.dbcFile("STANDIN_CLONE_WEB"));
        WebAppsContext copy = web.copy();
        assertTrue(copy.isLoaded());
        // A USER_ID set in the copy's store must not appear in the original's store.
        copy.getEnvStore().setEnv(Const.USER_ID, "6");
        assertNull(web.getEnvStore().getEnv(Const.USER_ID));
        assertSame(copy.getConnectionManager(), connectionManagerOf(copy.getSessionManager()));

        Context plain = new Context("APPS/APPS", "jdbc:oracle:thin:@localhost:1521:STANDIN_CLONE_PLAIN");
        Connection c = plain.getJDBCConnection();
        Context twin = (Context)plain.clone();
        assertEquals("APPS", twin.getUserPwd().getPassword());
        twin.setContextProperty("X", "1");
        // The property set on the twin must be absent from the original's properties.
        assertNull(plain.mProperties.getProperty("X"));
        Connection tc = twin.getJDBCConnection();
        assertNotSame(c, tc);
        assertEquals("APPS", tc.getMetaData().getUserName());
    }
}
