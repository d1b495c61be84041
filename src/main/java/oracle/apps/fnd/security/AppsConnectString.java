package oracle.apps.fnd.security;

import oracle.apps.fnd.common.Const;
import oracle.apps.fnd.common.EnvironmentStore;

/**
 * Connect string built from the DBC settings: APPS_JDBC_URL if set, else host, port and
 * database name (DB_HOST, DB_PORT, DB_NAME), else TWO_TASK. A URL built from the parts is
 * stored under APPS_JDBC_URL, where the connection manager finds the database id.
 */
public class AppsConnectString extends ConnectString
{
    public AppsConnectString(EnvironmentStore pEnv)
    {
        super(makeURL(pEnv));
    }

    private static String makeURL(EnvironmentStore pEnv)
    {
        String url = pEnv.getEnv(Const.APPS_JDBC_URL);
        if (url != null)
            return url;
        String host = pEnv.getEnv(Const.DB_HOST);
        String port = pEnv.getEnv(Const.DB_PORT);
        String name = pEnv.getEnv(Const.DB_NAME);
        if (host != null && port != null && name != null)
            url = toURL(host + ":" + port + ":" + name);
        else
            url = toURL(pEnv.getEnv(Const.TWO_TASK));
        if (url != null)
            pEnv.setEnv(Const.APPS_JDBC_URL, url);
        return url;
    }
}
