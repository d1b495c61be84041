package oracle.apps.fnd.common;

import java.sql.Connection;

/**
 * Something that holds a database connection, such as a pooled connection object.
 */
public interface ConnectionContainer
{
    public Connection getConnection();
}
