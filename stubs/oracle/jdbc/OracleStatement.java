/*
 * Stand-in for the database driver API, which cannot be had here (see stubs/ in the README).
 * Only the members the library calls; the stand-in connection in oracle.jdbc.driver implements it.
 */
package oracle.jdbc;

import java.sql.SQLException;

public interface OracleStatement extends java.sql.Statement
{
    /** A hint of the column's type; it changes nothing in the stand-in. */
    public void defineColumnType(int column, int type) throws SQLException;

    public void defineColumnType(int column, int type, int size) throws SQLException;
}
