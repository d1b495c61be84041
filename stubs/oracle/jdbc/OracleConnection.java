/*
 * Stand-in for the database driver API, which cannot be had here (see stubs/ in the README).
 * Only the members the library calls; the stand-in connection in oracle.jdbc.driver implements it.
 */
package oracle.jdbc;

import java.sql.SQLException;

public interface OracleConnection extends java.sql.Connection
{
    public static final int DATABASE_OK = 0;

    /** DATABASE_OK when the database answers within the timeout (seconds). */
    public int pingDatabase(int timeout) throws SQLException;
}
