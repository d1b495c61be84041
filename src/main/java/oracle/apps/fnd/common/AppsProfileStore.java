package oracle.apps.fnd.common;

import java.sql.Connection;

/**
 * A profile store whose values can also be set by the context.
 */
public abstract class AppsProfileStore implements ProfileStore
{
    /**
     * Sets the value the store gives for the name under the context's current user,
     * responsibility and application.
     *
     * @param pConn the connection of the database session the value belongs to
     */
    public abstract void setProfile(String pName, String pValue, Connection pConn);
}
