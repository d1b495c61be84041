/*
 * Exercises the generic Pool through ItemPool, which holds at most a given number of Item objects
 * and waits 100 ms for one. Item records its borrowing thread, the most recently constructed
 * instance and whether it was disposed. It reports itself reusable until marked broken, so the
 * tests can see when the pool creates, lends, reuses and disposes objects. The first test walks
 * through borrowing, the size limit, returns, shutdown and restart; the second drives resize and
 * the dynamic buffer maximum.
 */
package oracle.apps.fnd.common;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Hashtable;
import org.junit.jupiter.api.Test;

class PoolTest {

    /** A pooled object; reusable unless marked broken. */
    public static class Item implements Poolable {
        boolean broken;
        boolean disposed;
        Thread borrower;

        static Item lastMade;

        public Item(Hashtable pAttributes) {
            // This is kept so a test can reach an object the pool built on its own, which the test
            // has no other handle on.
            lastMade = this;
        }

        public void setBorrowingThread(Thread pThread) { borrower = pThread; }
        public Thread getBorrowingThread() { return borrower; }
        public boolean initialize(Hashtable pAttributes) { return true; }
        public int initializationCost(Hashtable pAttributes) { return 0; }
        public boolean isUsable() { return true; }
        public boolean isReusable() { return !broken; }
        public void dispose() { disposed = true; }
    }

    static class ItemPool extends Pool {
        ItemPool(int max) {
            setMaxNumberObjects(max);
            setMaxWaitTime(100);
        }

        public Class getPoolableClass() {
            return Item.class;
        }
    }

    @Test
    void lendsReusesAndRefusesPastTheMaximum() throws Exception {
        ItemPool pool = new ItemPool(2);
        Hashtable attrs = new Hashtable();
        Item a = (Item)pool.borrowObject(attrs);
        assertSame(Thread.currentThread(), a.getBorrowingThread());
        pool.returnObject(a);
        // After one borrow and one return the pool holds one object and lends none, reported as
        // {1, 0}; the next borrow then hands back that same object.
        assertArrayEquals(new int[] {1, 0}, pool.getPoolSize());
        assertSame(a, pool.borrowObject(attrs));
        Item b = (Item)pool.borrowObject(attrs);
        assertNotSame(a, b);
        // With both slots lent, a third borrow waits the 100 ms set in ItemPool and gives null.
        // That wait is counted as one REQUEST_TIMED_OUT.
        assertNull(pool.borrowObject(attrs));
        int[] stats = pool.getStatistics();
        assertEquals(2, stats[PoolEventCodes.CREATED]);
        assertEquals(1, stats[PoolEventCodes.REQUEST_TIMED_OUT]);
        assertEquals(2, stats[PoolEventCodes.POOL_SIZE]);
        // a broken object is disposed on return, which frees its slot
        b.broken = true;
        pool.returnObject(b);
        assertTrue(b.disposed);
        // Returning b a second time changes nothing: the pool size stays at 1, down from 2,
        // because the broken object's slot was freed only once.
        pool.returnObject(b);
        assertEquals(1, pool.getStatistics()[PoolEventCodes.POOL_SIZE]);
        // shutdown(false) throws while a is still on loan. Once a is returned the same call
        // succeeds and disposes it.
        assertThrows(PoolException.class, () -> pool.shutdown(false));
        pool.returnObject(a);
        pool.returnObject(attrs); // a new object that stands for none lent is disposed
        assertTrue(Item.lastMade.disposed);
        pool.shutdown(false);
        assertTrue(a.disposed);
        // After shutdown(false) the pool lends nothing, and shutdown(true) leaves it lending
        // again, as the last borrow shows.
        assertNull(pool.borrowObject(attrs));
        pool.shutdown(true);
        assertNotNull(pool.borrowObject(attrs));
    }

    @Test
    void resizeFillsToTheBufferMinimumAndDecays() throws Exception {
        ItemPool pool = new ItemPool(3);
        pool.setBufferMin(50);
        Hashtable attrs = new Hashtable();
        // With a maximum of 3 and a buffer minimum of 50, a resize asked for 5 fills only up to
        // the maximum and reports 3. The next two decay calls each report -1 and the third reports
        // 0.
        assertEquals(3, pool.resize(true, false, 5, 5, 1, attrs));
        assertArrayEquals(new int[] {3, 0}, pool.getPoolSize());
        assertEquals(-1, pool.resize(false, true, 0, 1, 1, null));
        assertEquals(-1, pool.resize(false, true, 0, 1, 1, null));
        assertEquals(0, pool.resize(false, true, 0, 1, 1, null));
        assertEquals(7, pool.getDynamicBufferMax(5, 50, 4));
    }
}
