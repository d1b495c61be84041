package oracle.apps.fnd.common.pool.event;

/**
 * Something that listens to a pooled object through a PoolNotifier.
 */
public interface PoolListener
{
}
