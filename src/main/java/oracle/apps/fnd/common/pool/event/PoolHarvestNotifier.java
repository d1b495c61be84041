package oracle.apps.fnd.common.pool.event;

/**
 * A pooled object that can be harvested: its release level says how readily its borrower
 * gives it back (1 released, 2 abandoned; 0 not to be harvested).
 */
public interface PoolHarvestNotifier extends PoolNotifier
{
    public int getReleaseLevel();

    public void setReleaseLevel(int pLevel);
}
