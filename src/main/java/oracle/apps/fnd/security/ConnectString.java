package oracle.apps.fnd.security;

import oracle.apps.fnd.common.Const;
import oracle.apps.fnd.common.EnvironmentStore;

/**
 * Where to connect: a JDBC URL, given as such or as the part after "@" of a thin driver URL
 * (host:port:sid, or a connect descriptor). <CODE>toString()</CODE> is the JDBC URL.
 */
public class ConnectString
{
    private static final String JDBC_PREFIX = "jdbc:";
    private static final String THIN_PREFIX = "jdbc:oracle:thin:@";

    private final String mURL;

    public ConnectString(String pConnectString)
    {
        mURL = toURL(pConnectString);
    }

    /**
     * The connect string stored under JDBC_URL.
     */
    public ConnectString(EnvironmentStore pEnv)
    {
        this(pEnv.getEnv(Const.JDBC_URL));
    }

    /**
     * @return the JDBC URL of a connect string, null for null
     */
    static String toURL(String pConnectString)
    {
        if (pConnectString == null || pConnectString.startsWith(JDBC_PREFIX))
            return pConnectString;
        return THIN_PREFIX + pConnectString;
    }

    public String toString()
    {
        return mURL;
    }
}
