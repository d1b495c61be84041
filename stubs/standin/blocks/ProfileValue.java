/*
 * Stand-in for FND_PROFILE.VALUE_SPECIFIC of the application database (see stubs/ in the
 * README); AppsConnectionManager.getGuestUserPwd sends it to read a profile. Text:
 *   begin :1 := fnd_profile.value_specific(name=>:2, user_id=>:3, responsibility_id=>:4, application_id=>:5); end;
 *     (the arguments may also be given by position in that order)
 *     OUT :1 the value of the active profile option named :2 (upper case) at the most specific
 *     level that has one: user :3 (10004), responsibility :4 of application :5 (10003),
 *     application :5 (10002), site (10001). A NULL id skips its level. NULL when no level has a
 *     value or the option is unknown.
 */
package standin.blocks;

import java.sql.SQLException;
import java.util.Map;

import standin.Binds;
import standin.Block;
import standin.Plsql;
import standin.StandInSession;

public class ProfileValue implements Block
{
    private static final String[] PARAMS = { "name", "user_id", "responsibility_id", "application_id" };

    public boolean run(StandInSession s, String sql, Binds b) throws SQLException
    {
        String st = Plsql.single(sql);
        String[] assign = st == null ? null : Plsql.assignment(st);
        String[] a = assign == null ? null : Plsql.call(assign[1], "fnd_profile.value_specific");
        if (a == null)
            return false;
        Map<String, String> args = Plsql.args(a, PARAMS);
        if (!args.containsKey("name"))
            throw new SQLException("ORA-06550: PLS-00306: wrong number or types of arguments in call "
                                   + "to 'VALUE_SPECIFIC'", "65000", 6550);
        String value = lookup(s, b.stringValue(args.get("name")),
                              args.containsKey("user_id") ? b.integerValue(args.get("user_id")) : null,
                              args.containsKey("responsibility_id") ? b.integerValue(args.get("responsibility_id")) : null,
                              args.containsKey("application_id") ? b.integerValue(args.get("application_id")) : null);
        b.out(Integer.parseInt(assign[0]), value);
        return true;
    }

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
