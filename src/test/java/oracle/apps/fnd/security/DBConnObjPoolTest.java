/*
 * Tests the process-wide pool of database connection objects. It checks that a released connection
 * is lent again, that a borrow with nothing pooled opens an APPS connection, and how harvesting
 * behaves when the pool is full. Harvesting asks a connection's listener to give it back, and the
 * release level set through the context decides whether the pool may ask. Tests that shrink the
 * pool's limits restore them in finally blocks, because POOL is shared. The last test checks one
 * DBConnObj's usability, reuse, selection cost and dispose.
 */
package oracle.apps.fnd.security;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import oracle.apps.fnd.common.AppsContext;
import oracle.apps.fnd.common.Const;
import oracle.apps.fnd.common.GenericEnvironmentStore;
import oracle.apps.fnd.common.PoolEventCodes;
import oracle.apps.fnd.common.StandIn;
import oracle.apps.fnd.common.pool.SelectionAttributes;
import oracle.apps.fnd.common.pool.event.PoolHarvestEvent;
import oracle.apps.fnd.common.pool.event.PoolHarvestListener;
import oracle.jdbc.OracleConnection;
import org.junit.jupiter.api.Test;

class DBConnObjPoolTest {

    /**
     * One instance for the whole JVM, so every limit changed on it here is seen by later tests
     * unless set back.
     */
    private static final DBConnObjPool POOL = DBConnObjPool.getInstance();

    /** Gives a harvested connection back to the context it was lent to. */
    static class Giver implements PoolHarvestListener {
        /**
         * Every harvest request is recorded, so tests can count how often the pool asked.
         */
        final List<PoolHarvestEvent> events = new ArrayList<>();

        public void releaseConnection(PoolHarvestEvent e) {
            events.add(e);
            // Releasing through the event's own context puts the connection back in the pool,
            // which is what lets the blocked borrow go on.
            e.getContext().releaseExtraJDBCConnection(e.getConnection());
        }
    }

    @Test
    void returnedConnectionIsLentAgainAsDBConnObj() throws Exception {
        AppsContext ctx = new AppsContext(StandIn.dbcFile("STANDIN_DBCO"));
        Connection c = ctx.getExtraJDBCConnection();
        String dbId = ctx.getDatabaseId();
        ctx.releaseExtraJDBCConnection(c);
        // The connection released just above is the one lent out again, now wrapped as a
        // DBConnObj.
        DBConnObj o = POOL.borrowDBConnObj(ctx, null, ctx.getSessionManager(), dbId);
        assertSame(c, o.getConnection());
        POOL.setBorrowingThread(c, null);
        assertNull(POOL.getBorrowingThread(c));
        // After this return, the context's next getExtraJDBCConnection hands back the very same
        // connection.
        POOL.returnDBConnObj(c, null, dbId, ctx.getEnvStore());
        assertSame(c, ctx.getExtraJDBCConnection());
    }

    @Test
    void borrowDBConnObjOpensAnAppsConnectionWhenNoneIsPooled() throws Exception {
        AppsContext ctx = new AppsContext(StandIn.dbcFile("STANDIN_DBCO_NEW"));
        DBConnObj o = POOL.borrowDBConnObj(ctx, "AMERICAN", ctx.getSessionManager(), ctx.getDatabaseId());
        assertEquals("APPS", o.getConnection().getMetaData().getUserName());
        POOL.returnDBConnObj(o.getConnection(), "AMERICAN", ctx.getDatabaseId(), ctx.getEnvStore());
    }

    @Test
    void harvestedConnectionIsHandedBackThroughItsListenerAndLentOnce() throws Exception {
        AppsContext holder = new AppsContext(StandIn.dbcFile("STANDIN_HARVEST"));
        Giver giver = new Giver();
        Connection c = holder.getExtraJDBCConnection(giver, null);
        // Level 3 is not taken, and the pool still reports 0; level 1 is taken.
        holder.setReleaseLevel(c, 3);
        assertEquals(0, POOL.getReleaseLevel(c));
        holder.setReleaseLevel(c, 1);
        assertEquals(1, POOL.getReleaseLevel(c));
        int max = POOL.getMaxNumberObjects();
        Connection again;
        try {
            // Capping the maximum at the current pool size leaves the next borrow no free slot.
            // The pool then harvests by asking the Giver, which releases c, so the borrow receives
            // c itself.
            POOL.setMaxNumberObjects(POOL.getStatistics()[PoolEventCodes.POOL_SIZE]);
            again = holder.getExtraJDBCConnection();
        } finally {
            POOL.setMaxNumberObjects(max);
        }
        assertEquals(1, giver.events.size());
        assertSame(holder, giver.events.get(0).getContext());
        assertEquals(1, giver.events.get(0).getReleaseLevel());
        assertSame(c, again);
        // c is lent to holder again, so a further borrow gets a different connection.
        assertNotSame(c, holder.getExtraJDBCConnection());
        // without listeners the connection leaves the harvest levels: a full pool no longer asks
        // its listener for it
        holder.addPoolListener(giver, again);
        holder.setReleaseLevel(again, 2);
        holder.removePoolListener(giver, again);
        POOL.setMaxNumberObjects(POOL.getStatistics()[PoolEventCodes.POOL_SIZE]);
        POOL.setMaxWaitTime(200);
        try {
            holder.getExtraJDBCConnection();
        } finally {
            POOL.setMaxNumberObjects(max);
            // The wait time is put back to 10000 here rather than to a value read beforehand.
            POOL.setMaxWaitTime(10000);
        }
        assertEquals(1, giver.events.size());
    }

    @Test
    void aHarvestThatFreesNothingEndsTheResize() throws Exception {
        AppsContext holder = new AppsContext(StandIn.dbcFile("STANDIN_HARVEST_KEPT"));
        List<PoolHarvestEvent> asked = new ArrayList<>();
        // keeps the connection when first asked; gives it back when asked again
        PoolHarvestListener keeper = e -> {
            asked.add(e);
            if (asked.size() == 1)
                throw new IllegalStateException("still in use");
            e.getContext().releaseExtraJDBCConnection(e.getConnection());
        };
        Connection c = holder.getExtraJDBCConnection(keeper, null);
        holder.setReleaseLevel(c, 1);
        int max = POOL.getMaxNumberObjects();
        int min = POOL.getBufferMin();
        try {
            int[] size = POOL.getPoolSize();
            // The maximum becomes the sum of the two counts from getPoolSize, and the buffer
            // minimum is one above the first count, so resize has to try to free a connection. The
            // keeper refuses once and resize stops there rather than asking again, as the single
            // recorded request shows.
            POOL.setMaxNumberObjects(size[0] + size[1]);
            POOL.setBufferMin(size[0] + 1);
            POOL.resize(false, false, 0, 0, 0, null);
        } finally {
            POOL.setMaxNumberObjects(max);
            POOL.setBufferMin(min);
        }
        assertEquals(1, asked.size());
        // The keeper never gave c up, so it is still lent and must be released here.
        holder.releaseExtraJDBCConnection(c);
    }

    @Test
    void dbConnObjChecksUsableReusableAndContext() throws Exception {
        Connection c = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521:STANDIN_DBCO2", "APPS", "APPS");
        GenericEnvironmentStore env = new GenericEnvironmentStore();
        env.setEnv(Const.USER_ID, "1001");
        // The object's environment holds only USER_ID 1001.
        DBConnObj o = new DBConnObj(c, "1", System.currentTimeMillis(), "owner", env);
        o.mDBIdentifier = "DB";
        // The counter is read first, so the asserts measure only the increase. The first
        // isReusable adds one context mismatch, and a second call adds none.
        int mismatches = POOL.getStatistics()[DbcoPoolEventCodes.CONTEXT_MISMATCH];
        assertTrue(o.isUsable());
        assertTrue(o.isReusable());
        assertEquals(mismatches + 1, POOL.getStatistics()[DbcoPoolEventCodes.CONTEXT_MISMATCH]);
        assertTrue(o.isReusable());
        assertEquals(mismatches + 1, POOL.getStatistics()[DbcoPoolEventCodes.CONTEXT_MISMATCH]);
        ServerEnvironmentStore req = new ServerEnvironmentStore(c);
        // A request store read from the same connection costs 0 against database "DB". Setting
        // user 6 and language GERMAN on it costs 33, and a different database id gives -1.
        assertEquals(0, o.initializationCost(new SelectionAttributes().setDatabaseId("DB").setEnvironmentStore(req)));
        req.setEnv(Const.USER_ID, "6");
        req.setEnv(Const.NLS_LANGUAGE, "GERMAN");
        assertEquals(33, o.initializationCost(new SelectionAttributes().setDatabaseId("DB").setEnvironmentStore(req)));
        assertEquals(-1, o.initializationCost(new SelectionAttributes().setDatabaseId("OTHER").setEnvironmentStore(req)));
        c.close();
        // Once the connection is closed, the object is neither usable nor reusable.
        assertFalse(o.isUsable());
        assertFalse(o.isReusable());

        // a connection whose session no longer answers the ping is still closed on dispose
        boolean[] closed = {false};
        // The proxy answers pingDatabase with -1 and every other call with null, noting whether
        // close was called; dispose must still close it.
        Connection dead = (Connection)Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {OracleConnection.class}, (p, m, a) -> {
                closed[0] |= m.getName().equals("close");
                return m.getName().equals("pingDatabase") ? -1 : null;
            });
        new DBConnObj(dead, "1", System.currentTimeMillis(), "owner", env).dispose();
        assertTrue(closed[0]);
    }
}
