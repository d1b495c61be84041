/*
 * Stand-in for FND_AOLJ_UTIL.SET_NLS_CONTEXT of the application database (see stubs/ in the
 * README). Text:
 *   BEGIN FND_AOLJ_UTIL.SET_NLS_CONTEXT(:1,:2,:3,:4,:5,:6,:7,:8,:9,:10,:11,:12,:13); END;
 *     IN 1..6: NLS_LANGUAGE, NLS_DATE_FORMAT, NLS_DATE_LANGUAGE, NLS_NUMERIC_CHARACTERS,
 *     NLS_SORT, NLS_TERRITORY (NULL leaves that value as it is);
 *     OUT 7..12: the session's values of the same six after the change, 13: the database
 *     character set.
 */
package standin.blocks;

import java.sql.SQLException;

import standin.Binds;
import standin.Block;
import standin.Plsql;
import standin.StandInSession;

public class AoljUtilNls implements Block
{
    private static final String[] NLS = { "NLS_LANGUAGE", "NLS_DATE_FORMAT", "NLS_DATE_LANGUAGE",
                                          "NLS_NUMERIC_CHARACTERS", "NLS_SORT", "NLS_TERRITORY" };

    public boolean run(StandInSession s, String sql, Binds b) throws SQLException
    {
        String st = Plsql.single(sql);
        String[] a = st == null ? null : Plsql.call(st, "fnd_aolj_util.set_nls_context");
        if (a == null)
            return false;
        if (a.length != 13)
            throw new SQLException("ORA-06550: PLS-00306: wrong number or types of arguments in call "
                                   + "to 'SET_NLS_CONTEXT'", "65000", 6550);
        for (int i = 0; i < NLS.length; i++) {
            String v = b.stringValue(a[i]);
            if (v != null)
                s.setNls(NLS[i], v);
        }
        for (int i = 0; i < NLS.length; i++)
            b.outTo(a[6 + i], s.getNls(NLS[i]));
        b.outTo(a[12], s.getCharacterSet());
        return true;
    }
}
