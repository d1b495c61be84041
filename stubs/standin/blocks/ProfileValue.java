/*
 * Stand-in for the profile lookup of the application database (FND_PROFILE; see stubs/ in the
 * README): the most specific value of a profile option, used by the stand-in's routines.
 */
package standin.blocks;

import java.sql.SQLException;

import standin.StandInSession;

public class ProfileValue
{
    /** The most specific value of the profile for that user, responsibility and application. */
    public static String lookup(StandInSession s, String name, Integer userId, Integer respId, Integer applId)
        throws SQLException
    {
        if (name == null)
            return null;
        Object[] r = s.row(
            "SELECT V.PROFILE_OPTION_VALUE FROM FND_PROFILE_OPTIONS O, FND_PROFILE_OPTION_VALUES V "
            + "WHERE O.PROFILE_OPTION_NAME = UPPER(?) "
            + "AND (O.START_DATE_ACTIVE IS NULL OR O.START_DATE_ACTIVE <= SYSDATE) "
            + "AND (O.END_DATE_ACTIVE IS NULL OR O.END_DATE_ACTIVE > SYSDATE) "
            + "AND V.APPLICATION_ID = O.APPLICATION_ID AND V.PROFILE_OPTION_ID = O.PROFILE_OPTION_ID "
            + "AND V.PROFILE_OPTION_VALUE IS NOT NULL "
            + "AND ((V.LEVEL_ID = 10004 AND V.LEVEL_VALUE = ?) "
            + "  OR (V.LEVEL_ID = 10003 AND V.LEVEL_VALUE = ? AND V.LEVEL_VALUE_APPLICATION_ID = ?) "
            + "  OR (V.LEVEL_ID = 10002 AND V.LEVEL_VALUE = ?) "
            + "  OR V.LEVEL_ID = 10001) "
            + "ORDER BY V.LEVEL_ID DESC",
            name, userId, respId, applId, applId);
        return r == null ? null : (String)r[0];
    }
}
