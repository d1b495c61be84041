/*
 * Stand-in for the database driver API, which cannot be had here (see stubs/ in the README).
 * Only the members the library calls; the stand-in connection in oracle.jdbc.driver implements it.
 */
package oracle.jdbc.driver;

public interface OracleCallableStatement extends oracle.jdbc.OracleCallableStatement, OraclePreparedStatement
{
}
