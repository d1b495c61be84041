package oracle.apps.fnd.security;

import oracle.apps.fnd.common.PoolEventCodes;

/**
 * Event codes of the connection pool: those of every pool and the connection checks of
 * DBConnObj.
 */
public class DbcoPoolEventCodes extends PoolEventCodes
{
    /** A connection failed the usable check. */
    public static final int CONNECTION_NOT_USABLE = NUMBER_OF_CODES;
    /** A returned connection was closed. */
    public static final int CLOSED_CONNECTION = NUMBER_OF_CODES + 1;
    /** The session of a returned connection did not match the context it was lent for. */
    public static final int CONTEXT_MISMATCH = NUMBER_OF_CODES + 2;

    public DbcoPoolEventCodes()
    {
    }

    public int getNumberOfCodes()
    {
        return NUMBER_OF_CODES + 3;
    }
}
