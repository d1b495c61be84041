package oracle.apps.fnd.common.pool.event;

import oracle.apps.fnd.common.AppsContext;

/**
 * A pooled object that notifies the listeners registered with it.
 */
public interface PoolNotifier
{
    /**
     * Registers a listener together with the context that is handed back to it in events.
     * @return the listener
     */
    public PoolListener addListener(AppsContext pContext, PoolListener pListener);

    /**
     * @return the listener
     */
    public PoolListener removeListener(PoolListener pListener);

    public int listenerCount();

    /**
     * Notifies the listeners at the given level.
     * @return the number of listeners notified
     */
    public int notifyListeners(int pLevel);
}
