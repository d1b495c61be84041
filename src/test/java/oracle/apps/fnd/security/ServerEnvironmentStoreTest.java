/*
 * Initializes a database session directly through FND_GLOBAL.APPS_INITIALIZE and
 * dbms_session.set_nls. It then checks that a ServerEnvironmentStore built on that connection
 * reads the ids and the NLS language back as strings. Clearing the NLS settings or resetting one
 * key removes only those values.
 */
package oracle.apps.fnd.security;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import org.junit.jupiter.api.Test;

class ServerEnvironmentStoreTest {

    private static final String URL = "jdbc:oracle:thin:@localhost:1521:STANDIN_J29";

    @Test
    void holdsTheSessionsIdsAndNlsValues() throws Exception {
        try (Connection conn = DriverManager.getConnection(URL, "APPS", "APPS")) {
            CallableStatement init = conn.prepareCall("BEGIN FND_GLOBAL.APPS_INITIALIZE(user_id=>:1"
                + ",resp_id=>:2,resp_appl_id=>:3,security_group_id=>:4,server_id=>:5);END;");
            init.setInt(1, 1001);
            init.setInt(2, 20420);
            init.setInt(3, 1);
            // Security group and server id are passed as SQL NULL, and the store then reports the
            // security group as "0".
            init.setNull(4, java.sql.Types.INTEGER);
            init.setNull(5, java.sql.Types.INTEGER);
            init.execute();
            CallableStatement nls = conn.prepareCall("begin dbms_session.set_nls(:1,:2); end;");
            nls.setString(1, "NLS_LANGUAGE");
            // The value carries its own quotes, and the store reads it back as GERMAN without
            // them.
            nls.setString(2, "'GERMAN'");
            nls.execute();
            ServerEnvironmentStore env = new ServerEnvironmentStore(conn);
            assertEquals("1001", env.getEnv("USER_ID"));
            assertEquals("20420", env.getEnv("RESP_ID"));
            assertEquals("1", env.getEnv("RESP_APPL_ID"));
            assertEquals("0", env.getEnv("SECURITY_GROUP_ID"));
            assertEquals("GERMAN", env.getEnv("NLS_LANGUAGE"));
            env.clearNLSSetting();
            // Clearing the NLS settings leaves the application ids in place, as the next assertion
            // checks.
            assertNull(env.getEnv("NLS_LANGUAGE"));
            assertEquals("1001", env.getEnv("USER_ID"));
            env.reset("USER_ID");
            assertNull(env.getEnv("USER_ID"));
        }
    }

    @Test
    void wrongPasswordIsRefused() {
        // The driver refuses a wrong password with an SQLException.
        assertThrows(SQLException.class, () -> DriverManager.getConnection(URL, "APPS", "WRONG"));
    }
}
