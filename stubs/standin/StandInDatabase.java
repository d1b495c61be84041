/*
 * Stand-in for the application database server (see stubs/ in the README): one in-memory H2
 * database per SID or service name, created on first use from standin/schema.sql and
 * standin/seed.sql, with its logon accounts in STANDIN_ACCOUNTS. Rows holding encrypted
 * passwords are computed here with the project's AolSecurity, as a database running the
 * library's Java would.
 */
package standin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.apps.fnd.security.AolSecurity;

public final class StandInDatabase
{
    private static final Set<String> s_created = new HashSet<String>();

    private final String mName;

    private StandInDatabase(String name)
    {
        mName = name;
    }

    /** The database of that name, created and seeded on first use. */
    public static StandInDatabase open(String name) throws SQLException
    {
        synchronized (s_created) {
            StandInDatabase db = new StandInDatabase(name);
            if (!s_created.contains(name)) {
                try (Connection c = db.h2()) {
                    runScript(c, "standin/schema.sql");
                    runScript(c, "standin/seed.sql");
                    encryptSeedPasswords(c);
                }
                s_created.add(name);
            }
            return db;
        }
    }

    public String getName()
    {
        return mName;
    }

    /** A new session of the underlying H2 database. */
    public Connection h2() throws SQLException
    {
        return DriverManager.getConnection(
            "jdbc:h2:mem:" + mName + ";MODE=Oracle;DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE", "SA", "");
    }

    /** Fails as a refused logon unless user/password is an account (both case-insensitive). */
    public void checkLogon(Connection c, String user, String password) throws SQLException
    {
        List<Object[]> r = user == null ? null
            : StandInSession.query(c, "SELECT PASSWORD FROM STANDIN_ACCOUNTS WHERE ACCOUNT_NAME = UPPER(?)", user);
        String stored = r == null || r.isEmpty() ? null : (String)r.get(0)[0];
        if (stored == null || password == null || !stored.equalsIgnoreCase(password))
            throw new SQLException("ORA-01017: invalid username/password; logon denied", "72000", 1017);
    }

    private static void runScript(Connection c, String resource) throws SQLException
    {
        InputStream in = StandInDatabase.class.getClassLoader().getResourceAsStream(resource);
        if (in == null)
            throw new SQLException("stand-in: " + resource + " is not on the class path");
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            org.h2.tools.RunScript.execute(c, r);
        }
        catch (java.io.IOException e) {
            throw new SQLException("stand-in: cannot read " + resource, e);
        }
    }

    /**
     * FND_USER: ENCRYPTED_FOUNDATION_PASSWORD = the application schema's password under
     * "USER/PASSWORD", ENCRYPTED_USER_PASSWORD = the user's password under the application
     * schema's password. FND_ORACLE_USERID: each schema's password under the application
     * schema's password. All in upper case, as the library reads them.
     */
    private static void encryptSeedPasswords(Connection c) throws SQLException
    {
        List<Object[]> apps = StandInSession.query(c,
            "SELECT A.PASSWORD FROM STANDIN_ACCOUNTS A, FND_ORACLE_USERID O "
            + "WHERE A.ACCOUNT_NAME = O.ORACLE_USERNAME AND O.READ_ONLY_FLAG = 'U'");
        if (apps.isEmpty())
            throw new SQLException("stand-in seed: no application schema account");
        String appsPwd = ((String)apps.get(0)[0]).toUpperCase();

        for (Object[] row : StandInSession.query(c, "SELECT USER_NAME, PASSWORD FROM STANDIN_SEED_PASSWORDS")) {
            String user = ((String)row[0]).toUpperCase();
            String pwd = ((String)row[1]).toUpperCase();
            StandInSession.update(c, "UPDATE FND_USER SET ENCRYPTED_FOUNDATION_PASSWORD = ?, ENCRYPTED_USER_PASSWORD = ? "
                                  + "WHERE USER_NAME = ?",
                                  encrypt(user + "/" + pwd, appsPwd),
                                  encrypt(appsPwd, pwd),
                                  user);
        }
        for (Object[] row : StandInSession.query(c, "SELECT O.ORACLE_USERNAME, A.PASSWORD FROM FND_ORACLE_USERID O, "
                                                    + "STANDIN_ACCOUNTS A WHERE A.ACCOUNT_NAME = O.ORACLE_USERNAME")) {
            StandInSession.update(c, "UPDATE FND_ORACLE_USERID SET ENCRYPTED_ORACLE_PASSWORD = ? WHERE ORACLE_USERNAME = ?",
                                  encrypt(appsPwd, ((String)row[1]).toUpperCase()), row[0]);
        }
        StandInSession.update(c, "DROP TABLE STANDIN_SEED_PASSWORDS");
    }

    /** data encrypted under key (key first, as the library's callers pass them). */
    public static String encrypt(String key, String data) throws SQLException
    {
        String cipher = new AolSecurity().encrypt(key, data);
        if (cipher == null || cipher.startsWith("ZG_ENCRYPT_FAILED"))
            throw new SQLException("stand-in: encryption failed: " + cipher);
        return cipher;
    }
}
