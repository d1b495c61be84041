/*
 * Lets subclasses read, write and clear named values in one EnvironmentStore fixed at
 * construction; a null store is rejected up front, so later calls never check it. get and remove
 * treat a null name as a no-op returning null, while set passes the name straight through.
 */
package oracle.apps.fnd.common;

/**
 * This class provides basic wrapper methods on top of an EnvironmentStore
 *
 */
public abstract class EnvironmentStoreWrapper
{
  public static final String RCS_ID="$Header: EnvironmentStoreWrapper.java 115.1 2003/10/02 21:23:21 devuser noship $";
  public static final String RCS_ID_RECORDED=VersionInfo.recordVersion(RCS_ID, EnvironmentStoreWrapper.class);

  private EnvironmentStore mEnvStore;

  public EnvironmentStoreWrapper(EnvironmentStore envStore)
  {
    if (envStore == null) throw new NullPointerException("null EnvironmentStore parameter");

    mEnvStore = envStore;
  }

  protected final String get(String name)
  {
    return (name == null) ? null : mEnvStore.getEnv(name);
  }

  protected final String set(String name, String value)
  {
    mEnvStore.setEnv(name, value);
    return value;
  }

  protected final String remove(String name)
  {
    String old = null;
    if (name != null) {
      // The old value is read before reset so the caller receives what was cleared.
      old = get(name);
      mEnvStore.reset(name);
    }
    return old;
  }
}
