package oracle.apps.fnd.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The environment store of an AppsContext. It takes its settings from a DBC file, and marks the
 * values that belong to the current security context so they can be dropped when that changes.
 *
 * <p>A DBC file holds one KEY=VALUE setting a line. Blank lines and lines starting with '#' are
 * skipped; key and value are trimmed. Every setting goes into the store, and the file's path is
 * kept under DBC_FILE_PATH.</p>
 */
public class AppsEnvironmentStore extends GenericEnvironmentStore implements AOLCloneable
{
    private AppsContext mCtx;
    /** Names whose values depend on the security context. */
    private Hashtable mScDependent = new Hashtable();
    /** The settings of the DBC file last loaded; callers may add to it. */
    private Hashtable mDbcProperties = new Hashtable();

    public AppsEnvironmentStore(AppsContext pCtx)
    {
        mCtx = pCtx;
    }

    /**
     * @param pDbcFile path of the DBC file to load
     * @throws InitializationException when the file cannot be read
     */
    public AppsEnvironmentStore(AppsContext pCtx, String pDbcFile)
    {
        this(pCtx);
        loadDbcFile(pDbcFile);
    }

    public void setEnv(String pName, String pValue)
    {
        setEnv(pName, pValue, false);
    }

    /**
     * @param pDependsOnSecurityContext true when the value must be dropped by
     *   clearScDependencies once the user, responsibility or security group changes
     */
    public void setEnv(String pName, String pValue, boolean pDependsOnSecurityContext)
    {
        if (pName == null)
            return;
        super.setEnv(pName, pValue);
        if (pDependsOnSecurityContext && pValue != null)
            mScDependent.put(pName, Boolean.TRUE);
        else
            mScDependent.remove(pName);
    }

    /**
     * @return the value as a number; -1 when it is unset or not a number
     */
    public int getInt(String pName)
    {
        String value = getEnv(pName);
        if (value == null)
            return -1;
        try {
            return Integer.parseInt(value.trim());
        }
        catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Removes the values that depend on the security context.
     */
    public void clearScDependencies()
    {
        Object[] names = mScDependent.keySet().toArray();
        for (int i = 0; i < names.length; i++)
            reset((String)names[i]);
    }

    public void reset(String pName)
    {
        super.reset(pName);
        if (pName != null)
            mScDependent.remove(pName);
    }

    public void clear()
    {
        super.clear();
        mScDependent.clear();
    }

    /**
     * Reads a DBC file into this store.
     *
     * @throws InitializationException when the file cannot be read; the context's error stack
     *   then holds the reason
     */
    public void loadDbcFile(String pPath)
    {
        File file = new File(String.valueOf(pPath));
        Hashtable settings = new Hashtable();
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null)
            {
                line = line.trim();
                int eq = line.indexOf('=');
                if (line.length() == 0 || line.charAt(0) == '#' || eq <= 0)
                    continue;
                settings.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        catch (IOException e) {
            if (mCtx != null)
            {
                ErrorStack es = mCtx.getErrorStack();
                es.addMessage("FND", "AOLJ_JAVA_EXCEPTION");
                es.addToken("MESSAGE", "Can not read DBC file " + file.getPath() + ": " + e);
                es.addStackTrace(e);
            }
            throw new InitializationException(e);
        }
        finally {
            try { if (in != null) in.close(); } catch (IOException e) {}
        }

        mDbcProperties = settings;
        Enumeration names = settings.keys();
        while (names.hasMoreElements())
        {
            String name = (String)names.nextElement();
            setEnv(name, (String)settings.get(name));
        }
        setEnv(Const.DBC_FILE_PATH, file.getAbsolutePath());
    }

    /**
     * The path of the DBC file of a host and database context.
     *
     * @param pHost host name; the file is named after its first label, in lower case
     * @param pContextName database context name (ORACLE_SID)
     * @param pDbcFileName a file name, which is used as is; or a directory, which then holds
     *   the file &lt;host&gt;_&lt;context&gt;.dbc; or null for that file in FND_TOP/secure
     *   (the current directory when FND_TOP is not set)
     */
    public String generateDBCPath(String pHost, String pContextName, String pDbcFileName)
    {
        File dir = (Const.FND_TOP != null) ? new File(Const.FND_TOP, "secure") : null;
        if (pDbcFileName != null)
        {
            File given = new File(pDbcFileName);
            if (!given.isDirectory())
                return (given.isAbsolute() || dir == null)
                    ? given.getPath() : new File(dir, pDbcFileName).getPath();
            dir = given;
        }

        StringBuffer name = new StringBuffer();
        if (pHost != null)
        {
            int dot = pHost.indexOf('.');
            name.append(((dot > 0) ? pHost.substring(0, dot) : pHost).toLowerCase());
        }
        if (pContextName != null)
        {
            if (name.length() > 0)
                name.append('_');
            name.append(pContextName);
        }
        name.append(".dbc");
        return new File(dir, name.toString()).getPath();
    }

    /**
     * @return the settings of the DBC file last loaded (empty when none was); the table is
     *   the store's own, so what a caller puts in it is kept
     */
    public Hashtable getDBCProperties()
    {
        return mDbcProperties;
    }

    public Object clone(Context pNewOwner)
    {
        AppsEnvironmentStore copy = (AppsEnvironmentStore)super.clone();
        copy.mCtx = (pNewOwner instanceof AppsContext) ? (AppsContext)pNewOwner : mCtx;
        copy.mScDependent = (Hashtable)mScDependent.clone();
        copy.mDbcProperties = (Hashtable)mDbcProperties.clone();
        return copy;
    }
}
