/*
 * Stand-in for the bind variables of a PL/SQL block sent to the application database (see
 * stubs/ in the README): IN values set by position (setString, setInt, setNull ...), OUT
 * positions registered by registerOutParameter, OUT values set by the block and read back with
 * getString, getInt, getBytes ... An IN OUT position the block leaves alone gives its IN value
 * back.
 */
package standin;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public final class Binds
{
    private final Map<Integer, Object> mIn = new HashMap<Integer, Object>();
    private final Map<Integer, Integer> mOutTypes = new HashMap<Integer, Integer>();
    private final Map<Integer, Object> mOut = new HashMap<Integer, Object>();

    // ---- for the statement ----------------------------------------------------------------

    void setIn(int index, Object value)
    {
        mIn.put(index, value);
    }

    void registerOut(int index, int sqlType)
    {
        mOutTypes.put(index, sqlType);
    }

    void clearIn()
    {
        mIn.clear();
    }

    void clearOut()
    {
        mOut.clear();
    }

    /** The value read back at that position after execution. */
    Object result(int index) throws SQLException
    {
        if (!mOutTypes.containsKey(index))
            throw new SQLException("stand-in: bind " + index + " is not an OUT parameter", "07009", 17041);
        if (mOut.containsKey(index))
            return mOut.get(index);
        return mIn.get(index);
    }

    // ---- for blocks -----------------------------------------------------------------------

    /** The IN value at a position (null when NULL or never set). */
    public Object in(int index)
    {
        return mIn.get(index);
    }

    public String string(int index)
    {
        Object v = mIn.get(index);
        return v == null ? null : v.toString();
    }

    public Integer integer(int index) throws SQLException
    {
        try {
            return StandInSession.toInteger(mIn.get(index));
        }
        catch (NumberFormatException e) {
            throw new SQLException("ORA-06502: PL/SQL: numeric or value error at bind " + index, "22000", 6502);
        }
    }

    /** Sets the OUT value at a position; it must have been registered as OUT. */
    public void out(int index, Object value) throws SQLException
    {
        if (!mOutTypes.containsKey(index))
            throw new SQLException("stand-in: bind " + index + " is not registered as OUT", "07009", 17041);
        mOut.put(index, value);
    }

    /**
     * The value of an argument as written in the block: a bind ":n", NULL, TRUE/FALSE, a
     * 'quoted' text or a number.
     */
    public Object value(String token) throws SQLException
    {
        String t = token.trim();
        if (t.startsWith(":"))
            return mIn.get(bindIndex(t));
        if (t.equalsIgnoreCase("NULL"))
            return null;
        if (t.equalsIgnoreCase("TRUE") || t.equalsIgnoreCase("FALSE"))
            return Boolean.valueOf(t);
        if (t.length() >= 2 && t.startsWith("'") && t.endsWith("'"))
            return t.substring(1, t.length() - 1).replace("''", "'");
        try {
            return new BigDecimal(t);
        }
        catch (NumberFormatException e) {
            throw new SQLException("stand-in: cannot evaluate argument " + t, "42000", 6550);
        }
    }

    public String stringValue(String token) throws SQLException
    {
        Object v = value(token);
        return v == null ? null : v.toString();
    }

    public Integer integerValue(String token) throws SQLException
    {
        try {
            return StandInSession.toInteger(value(token));
        }
        catch (NumberFormatException e) {
            throw new SQLException("ORA-06502: PL/SQL: numeric or value error: " + token, "22000", 6502);
        }
    }

    /** Sets the OUT value of an argument written as a bind ":n"; other arguments are left alone. */
    public void outTo(String token, Object value) throws SQLException
    {
        String t = token.trim();
        if (t.startsWith(":"))
            out(bindIndex(t), value);
    }

    /** n of ":n". */
    public static int bindIndex(String token) throws SQLException
    {
        try {
            return Integer.parseInt(token.trim().substring(1).trim());
        }
        catch (NumberFormatException e) {
            throw new SQLException("stand-in: not a bind: " + token, "42000", 6550);
        }
    }
}
