/*
 * Stand-in for a driver statement on the application database (see stubs/ in the README): one
 * proxy class implementing oracle.jdbc.driver.OracleCallableStatement, made by createStatement,
 * prepareStatement and prepareCall alike. Plain SQL runs on H2 after StandInSql's translation,
 * with ':n' binds set by position; a PL/SQL block (BEGIN/DECLARE) is carried out by the block
 * that recognises it (Blocks), with its IN and OUT binds in a Binds. defineColumnType is a hint
 * and changes nothing.
 */
package standin;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;

import oracle.jdbc.driver.OracleCallableStatement;

final class StandInStatement implements java.lang.reflect.InvocationHandler
{
    private final StandInConnection mConn;
    private final String mSql;           // null for createStatement
    private final boolean mBlock;
    private final StandInSql mPlan;      // plain SQL of a prepared statement
    private final Statement mH2;         // H2 PreparedStatement, or Statement for createStatement
    private final Binds mBinds = new Binds();
    private ResultSet mAnswer;           // a result the stand-in computed itself
    private boolean mWasNull;
    private boolean mClosed;

    private StandInStatement(StandInConnection conn, String sql) throws SQLException
    {
        mConn = conn;
        mSql = sql;
        mBlock = Blocks.isBlock(sql);
        if (sql == null) {
            mPlan = null;
            mH2 = conn.h2().createStatement();
        }
        else if (mBlock) {
            mPlan = null;
            mH2 = null;
        }
        else {
            mPlan = StandInSql.translate(sql);
            mH2 = mPlan.answeredByStandIn() ? null : conn.h2().prepareStatement(mPlan.h2Sql);
        }
    }

    static OracleCallableStatement create(StandInConnection conn, String sql) throws SQLException
    {
        return (OracleCallableStatement)Proxy.newProxyInstance(
            OracleCallableStatement.class.getClassLoader(),
            new Class<?>[] { OracleCallableStatement.class }, new StandInStatement(conn, sql));
    }

    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable
    {
        String n = m.getName();
        int argc = args == null ? 0 : args.length;
        switch (n) {
        case "toString":
            return "stand-in statement: " + mSql;
        case "hashCode":
            return System.identityHashCode(proxy);
        case "equals":
            return proxy == args[0];
        case "defineColumnType":
            return null;
        case "getConnection":
            return mConn.proxy();
        case "isClosed":
            return mClosed;
        case "close":
            close();
            return null;
        case "unwrap":
            if (((Class<?>)args[0]).isInstance(proxy))
                return proxy;
            break;
        case "isWrapperFor":
            if (((Class<?>)args[0]).isInstance(proxy))
                return true;
            break;
        default:
            break;
        }
        if (mClosed)
            throw new SQLException("ORA-17009: Closed Statement", "08003", 17009);

        if (n.startsWith("execute") && argc >= 1 && args[0] instanceof String)
            return executeText(m, args);
        if (n.startsWith("execute") && argc == 0)
            return executePrepared(m);
        if (n.equals("getResultSet") && mAnswer != null)
            return mAnswer;

        if (n.startsWith("set") && argc >= 2 && m.getParameterTypes()[0] == int.class) {
            setParameter(m, args);
            return null;
        }
        if (mBlock) {
            switch (n) {
            case "registerOutParameter":
                if (!(args[0] instanceof Integer) || !(args[1] instanceof Integer))
                    throw new SQLFeatureNotSupportedException("stand-in: registerOutParameter by name");
                mBinds.registerOut((Integer)args[0], (Integer)args[1]);
                return null;
            case "clearParameters":
                mBinds.clearIn();
                return null;
            case "wasNull":
                return mWasNull;
            case "getUpdateCount":
                return -1;
            case "getMoreResults":
                return false;
            case "getResultSet":
            case "getWarnings":
                return null;
            default:
                break;
            }
            if (n.startsWith("get") && argc >= 1 && args[0] instanceof Integer
                && m.getDeclaringClass() == CallableStatement.class)
                return convert(mBinds.result((Integer)args[0]), m.getReturnType());
            if (n.startsWith("set") && argc >= 2)
                throw new SQLFeatureNotSupportedException("stand-in: " + n + " by name");
            if (m.getReturnType() == void.class)
                return null; // statement settings (timeouts, fetch size ...) mean nothing to a block
            throw new SQLFeatureNotSupportedException("stand-in: " + n + " on a PL/SQL block");
        }
        if (mH2 == null) {
            switch (n) {
            case "getUpdateCount":
                return -1;
            case "getMoreResults":
                return false;
            case "getWarnings":
                return null;
            default:
                if (m.getReturnType() == void.class)
                    return null;
                throw new SQLFeatureNotSupportedException("stand-in: " + n + " on " + mSql);
            }
        }
        if (!m.getDeclaringClass().isInstance(mH2))
            throw new SQLFeatureNotSupportedException("stand-in: " + n + " on plain SQL");
        return StandInConnection.delegate(mH2, m, args);
    }

    /** execute(sql), executeQuery(sql), executeUpdate(sql) ... with the text given now. */
    private Object executeText(Method m, Object[] args) throws Throwable
    {
        String sql = (String)args[0];
        closeAnswer();
        if (Blocks.isBlock(sql)) {
            Blocks.run(mConn.session(), sql, new Binds());
            return noRows(m);
        }
        StandInSql plan = StandInSql.translate(sql);
        if (plan.answeredByStandIn()) {
            mAnswer = plan.answer(mConn.session());
            return rows(m);
        }
        if (mH2 == null)
            throw new SQLException("stand-in: " + m.getName() + "(String) on a prepared statement", "42000", 17000);
        Object[] a = args.clone();
        a[0] = plan.h2Sql;
        return StandInConnection.delegate(mH2, m, a);
    }

    /** execute(), executeQuery(), executeUpdate() ... of the prepared text. */
    private Object executePrepared(Method m) throws Throwable
    {
        closeAnswer();
        if (mSql == null)
            throw new SQLException("stand-in: " + m.getName() + "() without SQL", "42000", 17000);
        if (mBlock) {
            mBinds.clearOut();
            Blocks.run(mConn.session(), mSql, mBinds);
            return noRows(m);
        }
        if (mPlan.answeredByStandIn()) {
            mAnswer = mPlan.answer(mConn.session());
            return rows(m);
        }
        return StandInConnection.delegate(mH2, m, null);
    }

    private Object noRows(Method m) throws SQLException
    {
        Class<?> rt = m.getReturnType();
        if (rt == boolean.class)
            return false;
        if (rt == int.class)
            return 0;
        if (rt == long.class)
            return 0L;
        throw new SQLException("ORA-17166: cannot " + m.getName() + " a PL/SQL block", "42000", 17166);
    }

    private Object rows(Method m) throws SQLException
    {
        Class<?> rt = m.getReturnType();
        if (rt == boolean.class)
            return true;
        if (ResultSet.class.isAssignableFrom(rt))
            return mAnswer;
        throw new SQLException("stand-in: " + m.getName() + " on a query", "42000", 17000);
    }

    /** setString(n, ...), setInt(n, ...), setNull(n, ...) ...: bind ':n'. */
    private void setParameter(Method m, Object[] args) throws Throwable
    {
        int index = (Integer)args[0];
        if (mBlock) {
            mBinds.setIn(index, m.getName().equals("setNull") ? null : args[1]);
            return;
        }
        if (mH2 == null || mPlan == null)
            throw new SQLException("ORA-17003: Invalid column index: " + index, "07009", 17003);
        boolean found = false;
        for (int i = 0; i < mPlan.bindOf.length; i++) {
            if (mPlan.bindOf[i] == index) {
                Object[] a = args.clone();
                a[0] = i + 1;
                StandInConnection.delegate(mH2, m, a);
                found = true;
            }
        }
        if (!found)
            throw new SQLException("ORA-17003: Invalid column index: " + index, "07009", 17003);
    }

    /** An OUT value in the form the getter returns. */
    private Object convert(Object v, Class<?> type) throws SQLException
    {
        mWasNull = v == null;
        try {
            if (type == Object.class)
                return v;
            if (type == String.class) {
                if (v == null)
                    return null;
                if (v instanceof byte[])
                    return hex((byte[])v);
                if (v instanceof BigDecimal)
                    return ((BigDecimal)v).toPlainString();
                return v.toString();
            }
            if (type == byte[].class) {
                if (v == null || v instanceof byte[])
                    return v;
                return v.toString().getBytes(StandardCharsets.UTF_8);
            }
            if (type == boolean.class) {
                if (v == null)
                    return false;
                if (v instanceof Boolean)
                    return v;
                return new BigDecimal(v.toString().trim()).signum() != 0;
            }
            BigDecimal d = v == null ? BigDecimal.ZERO
                         : v instanceof Boolean ? (((Boolean)v) ? BigDecimal.ONE : BigDecimal.ZERO)
                         : new BigDecimal(v.toString().trim());
            if (type == BigDecimal.class)
                return v == null ? null : d;
            if (type == int.class)
                return d.intValue();
            if (type == long.class)
                return d.longValue();
            if (type == short.class)
                return d.shortValue();
            if (type == byte.class)
                return d.byteValue();
            if (type == double.class)
                return d.doubleValue();
            if (type == float.class)
                return d.floatValue();
        }
        catch (NumberFormatException e) {
            throw new SQLException("ORA-17059: Fail to convert to internal representation: " + v, "22000", 17059);
        }
        if (v == null || type.isInstance(v))
            return v;
        throw new SQLFeatureNotSupportedException("stand-in: OUT value " + v + " as " + type.getName());
    }

    private static String hex(byte[] b)
    {
        StringBuilder s = new StringBuilder();
        for (byte x : b)
            s.append(String.format("%02X", x & 0xFF));
        return s.toString();
    }

    private void closeAnswer() throws SQLException
    {
        if (mAnswer != null)
            mAnswer.close();
        mAnswer = null;
    }

    private void close() throws SQLException
    {
        if (mClosed)
            return;
        mClosed = true;
        closeAnswer();
        if (mH2 != null)
            mH2.close();
    }
}
