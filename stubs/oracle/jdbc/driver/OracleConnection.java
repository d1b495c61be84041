/*
 * Stand-in for the database driver API, which cannot be had here (see stubs/ in the README).
 * Only the members the library calls; the stand-in connection in oracle.jdbc.driver implements it.
 */
package oracle.jdbc.driver;

import java.sql.SQLException;

public interface OracleConnection extends oracle.jdbc.OracleConnection
{
    public void setStatementCacheSize(int size) throws SQLException;

    public void setImplicitCachingEnabled(boolean enabled) throws SQLException;

    public Object setClientData(Object key, Object value);
}
