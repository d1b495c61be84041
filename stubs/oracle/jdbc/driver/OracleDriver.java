/*
 * Stand-in for the database driver (see stubs/ in the README): a java.sql.Driver for
 * "jdbc:oracle:" URLs that contacts no host. It logs on to the stand-in database named by the
 * URL's last part (the SID after the last ':', the service after the last '/', or SID= /
 * SERVICE_NAME= of a descriptor), an in-memory H2 database created on first use, and checks
 * user/password against that database's accounts.
 */
package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInConnection;

public class OracleDriver implements Driver
{
    private static final String PREFIX = "jdbc:oracle:";
    private static final Pattern DESCRIPTOR_NAME = Pattern.compile("(?i)\\((?:SID|SERVICE_NAME)\\s*=\\s*([^)\\s]+)\\s*\\)");
    private static final Pattern USER_IN_URL = Pattern.compile("^jdbc:oracle:\\w+:([^/@]+)/([^@]*)@.*$");

    static {
        try {
            DriverManager.registerDriver(new OracleDriver());
        }
        catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public OracleDriver()
    {
    }

    public boolean acceptsURL(String url)
    {
        return url != null && url.startsWith(PREFIX);
    }

    public Connection connect(String url, Properties info) throws SQLException
    {
        if (!acceptsURL(url))
            return null;
        String user = info == null ? null : info.getProperty("user");
        String password = info == null ? null : info.getProperty("password");
        Matcher inUrl = USER_IN_URL.matcher(url);
        if (user == null && inUrl.matches()) {
            user = inUrl.group(1);
            password = inUrl.group(2);
        }
        return StandInConnection.open(url, databaseName(url), user, password);
    }

    /** The SID or service name that names the stand-in database. */
    static String databaseName(String url) throws SQLException
    {
        Matcher d = DESCRIPTOR_NAME.matcher(url);
        String name;
        if (d.find()) {
            name = d.group(1);
        }
        else {
            String rest = url.substring(url.indexOf('@') + 1);
            name = rest.substring(Math.max(rest.lastIndexOf(':'), rest.lastIndexOf('/')) + 1);
        }
        if (!name.matches("[A-Za-z][A-Za-z0-9_$#.]*"))
            throw new SQLException("ORA-12505: no database known by the name in " + url, "08006", 12505);
        return name.toUpperCase();
    }

    /** There is no server-side session outside the database. */
    public Connection defaultConnection() throws SQLException
    {
        throw new SQLException("stand-in: no default connection outside the database", "08003", 17002);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
    {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion()
    {
        return 1;
    }

    public int getMinorVersion()
    {
        return 0;
    }

    public boolean jdbcCompliant()
    {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException("stand-in: no logger");
    }
}
