/*
 * Gathers process-wide settings and string key names into one interface. A few fields are filled
 * once, when the interface is initialized, from JVM system properties through the nested Property
 * helper, which turns a security-manager denial into null or false instead of an exception. The
 * rest are fixed key names, each a freshly allocated String, used to name entries such as
 * environment-store values and connection settings. None of these fields is a compile-time
 * constant, so reading any of them initializes the interface. That initialization also runs every
 * property read and records the header with VersionInfo.
 */
package oracle.apps.fnd.common;

/**
 *
 * Consolidates various programming constants.
 */

public interface Const
{
    public static final String RCS_ID = "$Header: Const.java 115.10 2004/10/25 22:46:04 devuser noship $";
    /**
     * The call runs once, while the interface's fields are initialized, and registers the header
     * text under the package name; the boolean it returns is only held here.
     */
    public static final boolean RCS_ID_RECORDED = VersionInfo.recordClassVersion(RCS_ID, "oracle.apps.fnd.common");


    /*
    **
    ** Values read from system properties.
    **
    */

    public static final String
        FND_TOP =
        Property.getProperty("FND_TOP"),

        S_CLIENT_PROCESSID =
        Property.getProperty("CLIENT_PROCESSID"),

        S_OCI_LEVEL =
        Property.getProperty("OCI_LEVEL",
                             Property.getProperty("APPS_OCI_LEVEL", "8")),

        S_DEFAULT_NLS_DATE_FORMAT =
        Property.getProperty("APPS_DEFAULT_NLS_DATE_FORMAT",
                             "DD-MON-RR");

    /**
     * Boolean.getBoolean makes this true only when the LONG_RUNNING_JVM system property exists and
     * equals "true" ignoring case; an absent, other-valued or denied property gives false.
     */
    public static final boolean
        S_LONG_RUNNING_JVM =
        Property.getBoolean("LONG_RUNNING_JVM");


    /*
    ***** Property keys *********************************************************
    */

    public static final String BEGIN = new String("BEGIN");

    /**
     * This and each following key is built with new String, so it is a distinct object from the
     * equal literal: compare with equals, not ==. Each read also goes through this interface
     * rather than being inlined into the calling class.
     */
    public static final String END = new String("END");

    public static final String APPLICATION_ID = new String("APPLICATION_ID");

    public static final String APPL_SERVER_ID = new String("APPL_SERVER_ID");

    public static final String APPL_SERVER_TRUST_LEVEL = new String("APPL_SERVER_TRUST_LEVEL");

    public static final String APPL_VERSION = new String("APPL_VERSION");

    public static final String APPS_JDBC_DRIVER_TYPE = new String("APPS_JDBC_DRIVER_TYPE");

    public static final String APPS_JDBC_URL = new String("APPS_JDBC_URL");

    public static final String APPS_LOG = new String("APPS_LOG");

    /**
     * Same text as the system property that S_OCI_LEVEL falls back to when OCI_LEVEL is unset;
     * this field is only the key name, while S_OCI_LEVEL holds the value read at initialization.
     */
    public static final String APPS_OCI_LEVEL = new String("APPS_OCI_LEVEL");

    public static final String CONNECTION = new String("CONNECTION");

    public static final String CONNECTION_MANAGER = new String("CONNECTION_MANAGER");

    public static final String CRYPTO_CHECKSUM_CLIENT = new String("CRYPTO_CHECKSUM_CLIENT");

    public static final String CRYPTO_CHECKSUM_TYPES_CLIENT = new String("CRYPTO_CHECKSUM_TYPES_CLIENT");

    public static final String DBCFILE = new String("DBCFILE");

    public static final String DBC_FILE_PATH = new String("DBC_FILE_PATH");

    public static final String DB_HOST = new String("DB_HOST");

    public static final String DB_ID = new String("DB_ID");

    public static final String DB_NAME = new String("DB_NAME");

    public static final String DB_PORT = new String("DB_PORT");

    public static final String DISPLAY_LANGUAGE = new String("DISPLAY_LANGUAGE");

    public static final String ENCRYPTION_CLIENT = new String("ENCRYPTION_CLIENT");

    public static final String ENCRYPTION_TYPES_CLIENT = new String("ENCRYPTION_TYPES_CLIENT");

    public static final String ENVIRONMENT_STORE = new String("ENVIRONMENT_STORE");

    public static final String ERROR_STACK = new String("ERROR_STACK");

    public static final String FNDNAM = new String("FNDNAM");

    public static final String GUEST_USER_INFO = new String("GUEST_USER_INFO");

    public static final String GUEST_USER_PWD = new String("GUEST_USER_PWD");

    public static final String GWYUID = new String("GWYUID");

    public static final String IS_PROTECTED = new String("IS_PROTECTED");

    public static final String JDBC_DRIVER_TYPE = new String("JDBC_DRIVER_TYPE");

    public static final String JDBC_URL = new String("JDBC_URL");

    public static final String JTFDBCFILE = new String("JTFDBCFILE");

    public static final String LANG_CODE = new String("LANG_CODE");

    public static final String LOGIN_ID = new String("LOGIN_ID");

    public static final String NLS_CHARACTERSET = new String("NLS_CHARACTERSET");

    public static final String NLS_DATE_FORMAT = new String("NLS_DATE_FORMAT");

    public static final String NLS_DATE_LANGUAGE = new String("NLS_DATE_LANGUAGE");

    public static final String NLS_LANG = new String("NLS_LANG");

    public static final String NLS_LANGUAGE = new String("NLS_LANGUAGE");

    /**
     * NLS_NUM_CHAR below is assigned this very object, so the two fields are equal even under ==.
     */
    public static final String NLS_NUMERIC_CHARACTERS = new String("NLS_NUMERIC_CHARACTERS");


    /**
    * Same as NLS_NUMERIC_CHARACTERS.
    */

    public static final String NLS_NUM_CHAR = NLS_NUMERIC_CHARACTERS;


    public static final String NLS_SORT = new String("NLS_SORT");

    public static final String NLS_TERRITORY = new String("NLS_TERRITORY");

    public static final String NODE_TRUST_LEVEL = new String("NODE_TRUST_LEVEL");

    public static final String OCI_LEVEL = new String("OCI_LEVEL");

    public static final String ORG_ID = new String("ORG_ID");

    public static final String OWNER = new String("OWNER");

    public static final String RESP_APPL_ID = new String("RESP_APPL_ID");

    public static final String RESP_ID = new String("RESP_ID");

    /**
     * DBResourceStore appends the environment value stored under this key to every cache key, so
     * the same message is cached separately per security group; if that lookup throws, the
     * security-group part of the key is left empty.
     */
    public static final String SECURITY_GROUP_ID = new String("SECURITY_GROUP_ID");

    public static final String SESSION_ID = new String("SESSION_ID");

    public static final String SIGNON_PASSWORD_CUSTOM = new String("SIGNON_PASSWORD_CUSTOM");

    public static final String SIGNON_PASSWORD_FAILURE_LIMIT = new String("SIGNON_PASSWORD_FAILURE_LIMIT");

    public static final String SIGNON_PASSWORD_HARD_TO_GUESS = new String("SIGNON_PASSWORD_HARD_TO_GUESS");

    public static final String SIGNON_PASSWORD_LENGTH = new String("SIGNON_PASSWORD_LENGTH");

    public static final String TWO_TASK = new String("TWO_TASK");

    public static final String USER_ID = new String("USER_ID");

    public static final String USER_PWD = new String("USER_PWD");

    public static final String ICX_DATE_FORMAT_MASK = new String("ICX_DATE_FORMAT_MASK");

    public static final String ICX_DATE_LANGUAGE = new String("ICX_DATE_LANGUAGE");

    public static final String ICX_ENC_TRANSACTION_ID = new String("ICX_ENC_TRANSACTION_ID");

    public static final String ICX_LANGUAGE = new String("ICX_LANGUAGE");

    public static final String ICX_NLS_SORT = new String("ICX_NLS_SORT");

    public static final String ICX_NUMERIC_CHARACTERS = new String("ICX_NUMERIC_CHARACTERS");

    public static final String ICX_PV_SESSION_MODE = new String("ICX_PV_SESSION_MODE");

    public static final String ICX_SESSION_COOKIE_VALUE = new String("ICX_SESSION_COOKIE_VALUE");

    public static final String ICX_SESSION_ID = new String("ICX_SESSION_ID");

    public static final String ICX_TERRITORY = new String("ICX_TERRITORY");

    public static final String ICX_TRANSACTION_ID = new String("ICX_TRANSACTION_ID");

    public static final String FND_POOL_COST_APP_ID = new String("FND_POOL_COST_APP_ID");

    public static final String FND_POOL_COST_NLS = new String("FND_POOL_COST_NLS");

    public static final String FND_POOL_COST_RESPAPPL_ID = new String("FND_POOL_COST_RESPAPPL_ID");

    public static final String FND_POOL_COST_RESP_ID = new String("FND_POOL_COST_RESP_ID");

    public static final String FND_POOL_COST_SECGRP_ID = new String("FND_POOL_COST_SECGRP_ID");

    public static final String FND_POOL_COST_USER_ID = new String("FND_POOL_COST_USER_ID");

    public static final String FND_IN_USE_CONNECTION_TIMEOUT = new String("FND_IN_USE_CONNECTION_TIMEOUT");

    public static final String FND_JDBC_BUFFER_DECAY_INTERVAL = new String("FND_JDBC_BUFFER_DECAY_INTERVAL");

    public static final String FND_JDBC_BUFFER_DECAY_SIZE = new String("FND_JDBC_BUFFER_DECAY_SIZE");

    public static final String FND_JDBC_BUFFER_MAX = new String("FND_JDBC_BUFFER_MAX");

    public static final String FND_JDBC_BUFFER_MIN = new String("FND_JDBC_BUFFER_MIN");

    public static final String FND_JDBC_CONTEXT_CHECK = new String("FND_JDBC_CONTEXT_CHECK");

    public static final String FND_JDBC_PLSQL_RESET = new String("FND_JDBC_PLSQL_RESET");


    public static final String FND_JDBC_STMT_CACHE_SIZE = new String("FND_JDBC_STMT_CACHE_SIZE");


    public static final String FND_JDBC_STMT_CACHE_FREE_MEM = new String("FND_JDBC_STMT_CACHE_FREE_MEM");


    public static final String FND_JDBC_USABLE_CHECK = new String("FND_JDBC_USABLE_CHECK");


    /**
     * The key text uses a dot before HIGH while the field name uses an underscore, so refer to it
     * through the field rather than retyping the name.
     */
    public static final String FND_JDBC_IDLE_THRESHOLD_HIGH = new String("FND_JDBC_IDLE_THRESHOLD.HIGH");


    /**
     * Same dotted form as the HIGH key.
     */
    public static final String FND_JDBC_IDLE_THRESHOLD_LOW = new String("FND_JDBC_IDLE_THRESHOLD.LOW");


    public static final String FND_MAX_JDBC_CONNECTIONS = new String("FND_MAX_JDBC_CONNECTIONS");


    public static final String FND_UNUSED_CONNECTION_TIMEOUT = new String("FND_UNUSED_CONNECTION_TIMEOUT");

    /**
     * System property access that yields null/false when a security manager denies it.
     */
    static class Property
    {
        /**
         * Passing a null default means an unset property and a denied one both come back as null.
         */
        public static final String getProperty(String key)
        {
            return getProperty(key, null);
        }

        /**
         * Shared by every String property field above; the default applies only when the property
         * can be read.
         */
        public static final String getProperty(String key, String defaultValue)
        {
            try
            {
                // System.getProperty returns defaultValue when the key is unset, but throws on a
                // null or empty key, and those exceptions are not caught here.
                return System.getProperty(key, defaultValue);
            }
            catch (SecurityException e)
            {
                // A denial discards defaultValue too: under a manager that blocks reads,
                // S_DEFAULT_NLS_DATE_FORMAT would be null rather than DD-MON-RR, and S_OCI_LEVEL
                // null rather than 8.
                return null;
            }
        }

        public static final boolean getBoolean(String key)
        {
            try
            {
                // Boolean.getBoolean reads the system property itself, so it is subject to the
                // same security check as getProperty.
                return Boolean.getBoolean(key);
            }
            catch (SecurityException e)
            {
                // Because an unset property also yields false, callers cannot tell a denial from
                // an absent property.
                return false;
            }
        }
    }

}
