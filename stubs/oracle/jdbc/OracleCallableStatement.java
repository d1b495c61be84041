/*
 * Stand-in for the database driver API, which cannot be had here (see stubs/ in the README).
 * Only the members the library calls; the stand-in connection in oracle.jdbc.driver implements it.
 */
package oracle.jdbc;

import java.sql.SQLException;

public interface OracleCallableStatement extends java.sql.CallableStatement, OraclePreparedStatement
{
    public void registerOutParameter(int index, int type, int scale, int maxLength) throws SQLException;
}
