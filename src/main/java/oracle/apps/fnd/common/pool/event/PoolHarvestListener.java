package oracle.apps.fnd.common.pool.event;

/**
 * A borrower that gives its connection back when the pool harvests it.
 */
public interface PoolHarvestListener extends PoolListener
{
    /**
     * Called when the pool harvests the connection of the event; the listener stops using it
     * and gives it back.
     */
    public void releaseConnection(PoolHarvestEvent pEvent);
}
