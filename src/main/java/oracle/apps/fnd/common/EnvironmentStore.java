package oracle.apps.fnd.common;

import java.util.Enumeration;

/**
 * A store of named environment values (settings, ids, NLS values).
 */
public interface EnvironmentStore
{
    public void setEnv(String name, String value);

    public String getEnv(String name);

    public Enumeration getEnvNames();

    public void clear();

    /** Removes every NLS value. */
    public void clearNLSSetting();

    /** Removes one value. */
    public void reset(String name);
}
