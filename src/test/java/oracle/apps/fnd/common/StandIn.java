package oracle.apps.fnd.common;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * DBC files for the tests: each points at its own stand-in database (stubs/), named by a SID,
 * on this machine.
 */
public final class StandIn {

    private StandIn() {
    }

    /** Writes a DBC file for the stand-in database named sid and gives its path. */
    public static String dbcFile(String sid, String... extraLines) throws IOException {
        Path p = Files.createTempFile(sid, ".dbc");
        p.toFile().deleteOnExit();
        String[] lines = {"GWYUID=APPLSYSPUB/PUB", "FNDNAM=APPS", "GUEST_USER_PWD=GUEST/ORACLE",
            "APPL_SERVER_ID=STANDIN_SERVER_1", "DB_HOST=localhost", "DB_PORT=1521", "DB_NAME=" + sid,
            "APPS_JDBC_URL=jdbc:oracle:thin:@localhost:1521:" + sid};
        Files.write(p, Arrays.asList(lines));
        Files.write(p, Arrays.asList(extraLines), java.nio.file.StandardOpenOption.APPEND);
        return p.toString();
    }
}
