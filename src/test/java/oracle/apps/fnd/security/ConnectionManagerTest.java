/*
 * Runs the apps connection manager against a database named in a dbc file. It covers the guest
 * connection chain, reading a user's encrypted APPLSYS password, initializing a session from ids
 * or from an ICX_SESSIONS row, and the static close and ping helpers. The first test runs these in
 * order on one guest connection, so each step relies on the session state the earlier ones leave.
 * The second test shows that wrong gateway or guest credentials give a null connection rather than
 * an exception.
 */
package oracle.apps.fnd.security;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import oracle.apps.fnd.common.AppsContext;
import oracle.apps.fnd.common.StandIn;
import org.junit.jupiter.api.Test;

class ConnectionManagerTest {

    private static final String URL = "jdbc:oracle:thin:@localhost:1521:STANDIN_CM";

    /**
     * Reads one FND_GLOBAL function through an anonymous PL/SQL block. The name is pasted into the
     * SQL, so it must be a function that takes no arguments, and its value is read back as an
     * integer out parameter.
     */
    private static int global(Connection c, String name) throws Exception {
        CallableStatement cs = c.prepareCall("BEGIN :1 := FND_GLOBAL." + name + "; END;");
        cs.registerOutParameter(1, Types.INTEGER);
        cs.execute();
        return cs.getInt(1);
    }

    @Test
    void appsConnectionManagerRunsTheGuestChainAndInitializesSessions() throws Exception {
        AppsContext ctx = new AppsContext(StandIn.dbcFile("STANDIN_CM"));
        AppsConnectionManager cm = ctx.getAppsConnectionManager();
        assertEquals(URL, cm.getDatabaseId());
        assertEquals("ORACLE", cm.getGuestUserPwd().getPassword());

        Connection guest = cm.makeGuestConnection();
        assertEquals("APPS", guest.getMetaData().getUserName());
        assertTrue(ConnectionManager.pingDatabase(guest));
        assertTrue(ConnectionManager.pingDatabase(guest, 1000));

        // The pair carries the user id as its username and the APPS password encrypted under the
        // guest "user/password" string, which is why decrypting with "GUEST/ORACLE" gives "APPS".
        UserPwd enc = cm.getEncApplsysPwd("GUEST", guest);
        assertEquals("6", enc.getUsername());
        assertEquals("APPS", new AolSecurity().decrypt("GUEST/ORACLE", enc.getPassword()));
        // An unknown user gives null and leaves a "not known" message on the context's error stack
        // instead of throwing.
        assertNull(cm.getEncApplsysPwd("NOBODY", guest));
        assertTrue(ctx.getErrorStack().toString().contains("not known"));

        // A security group of -1 still leaves FND_GLOBAL reporting 0, as the assertion two lines
        // down shows.
        assertTrue(cm.appsInitialize(1001, 20420, 1, -1, guest));
        assertEquals(1001, global(guest, "USER_ID"));
        assertEquals(0, global(guest, "SECURITY_GROUP_ID"));

        Statement st = guest.createStatement();
        st.executeUpdate("INSERT INTO ICX_SESSIONS (SESSION_ID, USER_ID, RESPONSIBILITY_ID, "
                         + "RESPONSIBILITY_APPLICATION_ID, SECURITY_GROUP_ID) VALUES (77, 1001, 20872, 178, 1)");
        // The one-argument form takes user, responsibility and security group from the
        // ICX_SESSIONS row just inserted. Session 78 has no row, so its call returns false.
        assertTrue(cm.appsInitialize(77, guest));
        assertEquals(20872, global(guest, "RESP_ID"));
        assertFalse(cm.appsInitialize(78, guest));
        // a borrow for a numeric session id initializes from that web session
        Connection c = ctx.getJDBCConnection(null, "77");
        assertEquals(178, global(c, "RESP_APPL_ID"));
        assertEquals(1, global(c, "SECURITY_GROUP_ID"));

        ResultSet rs = st.executeQuery("select 1 from dual");
        // One call closes both the result set and the statement, and both then report closed.
        ConnectionManager.close(st, rs);
        assertTrue(rs.isClosed() && st.isClosed());
        guest.close();
        // A closed connection pings false, while a null connection pings true.
        assertFalse(ConnectionManager.pingDatabase(guest));
        assertTrue(ConnectionManager.pingDatabase(null));
    }

    @Test
    void wrongGatewayOrGuestSettingsGiveNoConnection() throws Exception {
        AppsContext badGateway = new AppsContext(StandIn.dbcFile("STANDIN_CM2", "GWYUID=APPLSYSPUB/WRONG"));
        assertNull(badGateway.getAppsConnectionManager().makeGuestConnection());
        assertTrue(badGateway.getErrorStack().toString().contains("ORA-01017"));
        AppsContext badGuest = new AppsContext(StandIn.dbcFile("STANDIN_CM2", "GUEST_USER_PWD=GUEST/WRONG"));
        assertNull(badGuest.getAppsConnectionManager().makeGuestConnection());
        assertNull(badGuest.getJDBCConnection());
    }
}
