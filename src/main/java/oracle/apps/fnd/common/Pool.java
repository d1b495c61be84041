package oracle.apps.fnd.common;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

/*
 *  The pool class manages a cache of objects that implement the Poolable
 *  interface and their creation. Subclasses contain objects that share
 *  common attributes.
 *  <P>
 *  The method <CODE>getPoolableClass</CODE> specifies what type of object
 *  a subclass will manage. New objects are created through the public
 *  constructor of that class that takes a <CODE>Hashtable</CODE> of
 *  attributes.
 *  <P>
 *  A daemon maintenance thread periodically calls <CODE>resize</CODE> to keep
 *  the number of available objects between the buffer-minimum and the
 *  buffer-maximum.
 */
public abstract class Pool implements Runnable
{
    public static final String RCS_ID = "$Header: Pool.java 115.24 2003/10/01 19:52:19 jdoe ship $";
    public static final String RCS_ID_RECORDED = VersionInfo.recordVersion(RCS_ID, Pool.class);

    // Cache of Poolable constructors keyed by Poolable class
    private static Hashtable sPoolables = new Hashtable();
    private static final Class [] sParameterTypes = new Class[]{Hashtable.class};

    private Vector abandonedObjects;
    private Vector availableObjects;
    private Vector lockedObjects;
    /**
     * Counts available objects, locked objects and slots reserved for objects still being created.
     * It is raised before a creation starts and lowered on failure or destruction.
     */
    private int poolSizeCounter; // managed in new/destroy

    // Control parameters/counters for pool thread
    private int bufferEmptyCounter;
    private Hashtable recentObjectAttributes;

    // Control parameters
    private boolean shutDown;
    private int maxNumberObjects;
    private int initNumberObjects;
    private int bufferMin;
    private int bufferMax;
    private boolean usingDynamicBufferMax;
    private long maxWaitTime;
    private int selectionPolicy;

    // Policy constants
    public static final int USERDEFINED = 0;// calls userdefinedSelection();
    public static final int SIMPLE = 1;     // calls firstAvailableObject()
    public static final int BINARY = 2;     // calls firstInitializableObject()
    public static final int COST = 3;       // calls costBasedSelection()

    private boolean usePoolThread = true;

    // Messages
    private static final Message POOL$SHUTDOWN =
        new Message("FND", "POOL-SHUTDOWN");
    private static final Message POOL$NO_AVAILABLE_OBJECTS =
        new Message("FND", "POOL-NO AVAILABLE OBJECTS");
    // Records who shut the pool down without restarting it
    private Exception m_shutdownStack;

    // Pool thread control parameters
    private int bufferDecayInterval;
    private int bufferDecaySize;
    private Thread poolThread;
    private Object poolThreadMonitor;
    private boolean poolThreadStarted = false; // keeps pool thread idle until
        // the pool first reaches its buffer-minimum

    // Pool control parameters set within pool
    private int restartCounter;
    private Vector waitingThreads;
    private int logLevel;
    private AppsLog mLog = new AppsLog();

    // time stamps
    private long creationTime;
    private long restartTime;

    private PoolEventCodes eventCodes;
    private Statistics statistics;

    protected Pool()
    {
        mLog.write(this, "Construct new Pool()", Log.PROCEDURE);
        setShutDown(false);
        selectionPolicy = SIMPLE;
        abandonedObjects = new Vector();
        availableObjects = new Vector();
        lockedObjects = new Vector();
        poolSizeCounter = 0;
        restartCounter = 0;
        eventCodes = createEventCodes();
        statistics = createStatistics(eventCodes);
        waitingThreads = new Vector();
        setMaxWaitTime(60000L);
        setMaxNumberObjects(20);
        bufferMin = 5;
        // With the dynamic setting on, the default bufferMax of 50 means 50 percent of the pool
        // size plus bufferMin.
        usingDynamicBufferMax = true;
        bufferMax = 50;
        bufferDecaySize = 1;
        bufferDecayInterval = 60;
        creationTime = System.currentTimeMillis();
        restartTime = creationTime;
        // The thread starts at once but idles on its monitor until poolThreadStarted is set, which
        // happens when the pool first reaches bufferMin.
        startPoolThread();
    }

    // Control methods:
    public abstract Class getPoolableClass() throws ClassNotFoundException;

    public void shutdown(boolean pRestart) throws PoolException
    {
        String methodName = "shutdown()";
        writeToLog(methodName, "START: pRestart = "+pRestart, Log.PROCEDURE);
        boolean waitingThreadsExist = true;
        synchronized (this)
        {
            // Locked objects whose borrowing threads have died are reclaimed first, so they do not
            // block the shutdown below.
            recoverAbandonedObjects();
            if (lockedObjects.size() > 0)
            {
                throw new PoolException("Cannot shut down pool because it " +
                    "contains locked objects");
            }
            // Empty the available objects buffer
            try
            {
                // Each call removes element 0, so the loop ends when the buffer is empty.
                while (availableObjects.size() > 0)
                {
                    destroyAvailableObject((Poolable)
                        availableObjects.elementAt(0));
                }
            }
            catch (ArrayIndexOutOfBoundsException e)
            {
                e.printStackTrace(System.err);
                throw new PoolException("Exception destroying available objects", e);
            }
            // Set under the lock and before notifyAll, so every woken borrower sees the pool as
            // shut down and returns null instead of waiting again.
            setShutDown(true); // set before notify and from synchronized block
            notifyAll();
            // A stack is recorded only for a shutdown without restart, and only the first one is
            // kept. The pool thread drops it once the pool runs again.
            if (!pRestart && m_shutdownStack == null) // keep only the first shutdown stack
                m_shutdownStack = new PoolException("Here's the stack for who shutdown the Pool.");
        }
        // Wait until no waiting borrower thread is alive
        while (waitingThreadsExist)
        {
            // Polls with yield, outside the lock, until no thread still listed as waiting in
            // borrowObject is alive. Waiters need the lock to remove themselves from the list.
            waitingThreadsExist = false;
            synchronized (this)
            {
                try
                {
                    for (int i = 0; i < waitingThreads.size(); i++)
                    {
                        if (((Thread)waitingThreads.elementAt(i)).isAlive())
                        {
                            waitingThreadsExist = true;
                            break;
                        }
                    }
                }
                catch (ArrayIndexOutOfBoundsException e)
                {
                    e.printStackTrace(System.err);
                    throw new PoolException("Exception checking for waitingThreads", e);
                }
            }
            Thread.yield();
        }
        if (pRestart)
        {
            synchronized (this)
            {
                poolSizeCounter = 0; // No locked objects to count anymore
                // Creations begun before the restart still hold the old value, so they are
                // recognised and disposed instead of being added.
                restartCounter++;
                statistics.reInitialize();
                restartTime = System.currentTimeMillis();
                setShutDown(false);

            }
            // The pool thread idles while shut down and needs this wake-up.
            if (poolThread != null)
                notifyPoolThread();
        }
        writeToLog(methodName, "END: pRestart = "+pRestart+"; Restart "+restartCounter+".", Log.PROCEDURE);
    }

    /**
     *  Return an initialized object from the pool, creating a new one if the
     *  pool has not reached its maximum size.
     *  Return a null reference if the pool is shutdown or waiting for an
     *  object was not successful after pool's <CODE>maxWaitTime</CODE>
     *  milliseconds elapses.
     */
    public Poolable borrowObject(Hashtable pAttributes) throws PoolException
    {
        String methodName = "borrowObject()";
        writeToLog(methodName, "START", Log.PROCEDURE);
        int borrowRequests = 0;
        long borrowRequestStartMillis = System.currentTimeMillis();
        Poolable poolable = null;
        int availableObjectCount = 0;
        boolean createPoolable = false;
        boolean bufferMinAlreadySatisfied = true;
        boolean startPoolThread = false;
        int tempRestartCounter = 0;
        while ((getMaxWaitTime() - (System.currentTimeMillis() -
            borrowRequestStartMillis)) > 0) // time left before timeout
        {
            poolable = selectObject(pAttributes);
            if (poolable != null)
                break;
            synchronized (this)
            {
                // Pass the turn on to another waiting thread
                if (borrowRequests > 0)
                {
                    // This thread has waited before and may have used up the only notify. Passing
                    // it on lets another waiter recheck the pool before this one waits again.
                    notify();
                }
                if (poolSizeCounter >= getMaxNumberObjects())
                {
                    // A harvested object whose listener handed it back is no longer locked: select
                    // (or create) anew, so the object is lent once, from the available list.
                    poolable = harvestObject();
                    if (poolable != null && !lockedObjects.contains(poolable))
                    {
                        continue;
                    }
                    poolable = null;
                    // If objects are available but none could be selected for these attributes,
                    // one of them may be removed to free a slot. With none available the borrower
                    // must wait. MAXIMUM_LOCKED is recorded only on the first pass, so each
                    // request counts once.
                    bufferMinAlreadySatisfied = false;
                    if (availableObjects.size() > 0)
                        bufferMinAlreadySatisfied = true;
                    else if (borrowRequests == 0)
                        newEvent(PoolEventCodes.MAXIMUM_LOCKED);
                }
                else
                {
                    // The slot is reserved under the lock and the object is built outside it, so a
                    // slow constructor does not block other borrowers. The counter still keeps the
                    // total within getMaxNumberObjects().
                    createPoolable = true; // Below maximum so create
                    poolSizeCounter++;
                    newEvent(PoolEventCodes.BEING_CREATED);
                    availableObjectCount = availableObjects.size();
                    // Snapshot of restartCounter. If a restart happens while the object is built,
                    // the two values differ and the object is disposed instead of locked.
                    tempRestartCounter = restartCounter;
                    // Start the pool thread once the pool reaches its buffer minimum
                    if ((!poolThreadStarted) && (poolSizeCounter >= bufferMin))
                    {
                        poolThreadStarted = true;
                        startPoolThread = true;
                    }
                }
            }
            if (startPoolThread)
            {
                startPoolThread = false;
                notifyPoolThread();
                writeToLog(methodName, "Started pool thread.", Log.EVENT);
            }
            if (!createPoolable)
            {
                // Removing an abandoned locked object or the least recently used available one
                // frees a slot, so the request starts over. The recursive call starts a new
                // timeout.
                if ((recoverLastAbandonedObject() ||
                    (bufferMinAlreadySatisfied &&
                    removeLeastRecentlyUsedObject())))
                {
                    return borrowObject(pAttributes); // Try again
                } // else wait below
            }
            else
            {
                writeToLog(methodName, (availableObjectCount == 0) ?
                    "Buffer is empty: "+(++bufferEmptyCounter) :
                    availableObjectCount+" available objects not usable.", Log.EVENT);
                try
                {
                    poolable = createObject(pAttributes);
                }
                catch (PoolException e)
                {
                    synchronized (this)
                    {
                        // The reserved slot is released only while the pool is running. A restart
                        // sets the counter to zero itself.
                        if (!isShutDown())
                        {
                            poolSizeCounter--;  // New object not created.
                            newEvent(PoolEventCodes.BEING_CREATED, false);
                            newEvent(PoolEventCodes.REQUEST);
                            newEvent(PoolEventCodes.CREATE_FAILED);
                            // Wakes one waiting borrower so it can try the freed slot.
                            notify();
                        }
                    }
                    throw e;
                }
                synchronized (this)
                {
                    // Object is invalid if the pool was shut down or restarted
                    // while it was being created
                    if (isShutDown() || (tempRestartCounter !=
                                        restartCounter))
                    {
                        createPoolable = false;
                    }
                    else
                    {
                        lockedObjects.addElement(poolable);
                        poolable.setBorrowingThread(Thread.currentThread());
                        newEvent(PoolEventCodes.CREATED);
                        newEvent(PoolEventCodes.BEING_CREATED, false);
                    }
                }
                // An object built while the pool was shut down or restarted is disposed, and the
                // request fails with a shutdown message.
                if (!createPoolable)
                {
                    poolable.dispose();
                    putErrorStackMessage(pAttributes, POOL$SHUTDOWN);
                    return null;
                }
                logObjectStat(poolable, "borrowed");
                logPoolSize();
                break;
            }
            // Wait for an object to be returned
            if (!createPoolable)
            {
                synchronized(this)
                {
                    if (!isShutDown())
                    {
                        try
                        {
                            // The remaining time is recomputed on every pass, so repeated waits
                            // never add up to more than maxWaitTime. A notify ends the wait early,
                            // which only means another pass.
                            long remainingWaitTime = getMaxWaitTime() - (System.currentTimeMillis() - borrowRequestStartMillis);
                            if (remainingWaitTime > 0)
                            {
                                // Registered so that shutdown can wait for this thread. It is
                                // removed again after waking or being interrupted.
                                waitingThreads.addElement(Thread.currentThread());
                                borrowRequests++;
                                wait(remainingWaitTime);
                                waitingThreads.removeElement(Thread.currentThread());
                            }
                        }
                        catch (InterruptedException e)
                        {
                            waitingThreads.removeElement(Thread.currentThread());
                        }
                    }
                    else
                    {
                        putErrorStackMessage(pAttributes, POOL$SHUTDOWN);
                        return null;
                    }
                }
            }
        } // End borrow retry
        // An object that is no longer usable is destroyed and the whole request is retried with a
        // fresh timeout.
        if ((poolable != null) && (!poolable.isUsable()))
        {
            destroyLockedObject(poolable);
            poolable = null;
            return borrowObject(pAttributes);
        }
        synchronized (this)
        {
          // Requests that reach this point record REQUEST plus exactly one of REQUEST_SUCCESSFUL
          // or REQUEST_TIMED_OUT.
          newEvent(PoolEventCodes.REQUEST);
          if (poolable != null)
          {
        newEvent(PoolEventCodes.REQUEST_SUCCESSFUL);
          }
            else
              {
              newEvent(PoolEventCodes.REQUEST_TIMED_OUT);
                }
        }
        // pAttributes must not be null here. The POOLDATA token carries toString(), so the message
        // shows the pool's counters.
        if (poolable == null)
        {
            ErrorStack stack =
                putErrorStackMessage(pAttributes, POOL$NO_AVAILABLE_OBJECTS);
            if (stack != null)
            {
                stack.addToken("POOLDATA", this.toString());
            }
        }
        writeToLog(methodName, "END", Log.PROCEDURE);
        return poolable;
    }

    /**
     *  Create a new object with the given attributes and hand it to
     *  <CODE>returnObject(Poolable)</CODE>; one that stands for no object on the locked list is
     *  disposed. Creation failures are logged.
     */
    public void returnObject(Hashtable pAttributes)
    {
        try
        {
            Poolable poolable = createObject(pAttributes);
            if (lockedObjects.contains(poolable))
                returnObject(poolable);
            else
                poolable.dispose();
        }
        catch (PoolException e)
        {
            writeToLog("returnObject(Hashtable)", e.getWrappedException().getMessage(), Log.UNEXPECTED);
        }
    }

    /**
     *  Put a borrowed object back so that it is available for other callers.
     *  The operation is ignored if the pool is shut down or the object is not
     *  on the locked objects list. An object that is not reusable is disposed.
     */
    public void returnObject(Poolable pPoolable)
    {
        String methodName = "returnObject()";
        writeToLog(methodName, "START", Log.PROCEDURE);
        if (pPoolable != null && !isShutDown())
        {
            // Only an object this pool handed out and has not yet taken back is buffered. A second
            // return of the same object is logged and ignored.
            boolean okToBufferObj = lockedObjects.removeElement(pPoolable);
            if (okToBufferObj)
            {
                if (pPoolable.isReusable())
                {
                    synchronized (this)
                    {
                        // Returned objects go to the front. SIMPLE selection reuses the most
                        // recently returned one, while removal takes from the end, the least
                        // recently used.
                        availableObjects.insertElementAt(pPoolable, 0);
                        notify();
                    }
                    logObjectStat(pPoolable, "returned");
                }
                else // Object is in bad state
                {
                    synchronized (this)
                    {
                        // The slot is released and a waiter is woken so it can create a
                        // replacement. dispose runs after the lock is released.
                        poolSizeCounter--;
                        newEvent(PoolEventCodes.DESTROYED);
                        notify(); // Wake up another thread to perform request
                    }
                    pPoolable.dispose();
                    logObjectStat(pPoolable, "disposed");
                }
                logPoolSize();
            }
            else writeToLog(methodName, "Object not on locked list; object not returned", Log.STATEMENT);
        }
        writeToLog(methodName, "END", Log.PROCEDURE);
    }

    /**
     *  Make an instance of this sub class's poolable class by calling
     *  the constructor of the class returned by <CODE>getPoolableClass()</CODE>
     *  that takes a <CODE>Hashtable</CODE> of attributes.
     */
    private Poolable createObject(Hashtable pAttributes) throws PoolException
    {
        String methodName = "createObject()";
        writeToLog(methodName, "START", Log.PROCEDURE);
        Poolable poolable = null;
        try
        {
            // Constructors are cached in a static table shared by all pools, keyed by class. Two
            // threads racing here only look the constructor up twice.
            Class poolableClass = getPoolableClass();
            Constructor constructor =
                (Constructor)sPoolables.get(poolableClass);
            if (constructor == null)
            {
                constructor = poolableClass.getConstructor(sParameterTypes);
                sPoolables.put(poolableClass, constructor);
            }
            writeToLog(methodName, String.valueOf(constructor), Log.STATEMENT);
            poolable = (Poolable)constructor.newInstance(pAttributes);
        }
        catch (InvocationTargetException e)
        {
            // A PoolException thrown by the constructor is rethrown as is. Any other cause is
            // wrapped.
            if (e.getTargetException() instanceof PoolException)
            {
                throw (PoolException)e.getTargetException();
            }
            throw new PoolException("Exception creating new Poolable object.", e.getTargetException());
        }
        catch (Exception e)
        {
            throw new PoolException("Exception creating new Poolable object.", e);
        }
        if (poolable == null)
        {
            throw new PoolException("Newly created Poolable object is null.");
        }
        logObjectStat(poolable, "created");
        // Kept for resize calls made without attributes.
        recentObjectAttributes = pAttributes;
        writeToLog(methodName, "END: "+poolable, Log.PROCEDURE);
        return poolable;
    }

    /**
     *  Destroy an available object by removing it from the available
     *  objects vector and calling the objects <CODE>dispose()</CODE>
     *  method.
     *  No operation is performed if the object is not in the buffer.
     */
    private void destroyAvailableObject(Poolable pPoolable)
    {
        String methodName = "destroyAvailableObject()";
        writeToLog(methodName, "START", Log.PROCEDURE);
        boolean doDisposal = false;
        synchronized (this)
        {
            // Only an object still in the buffer is counted down and disposed, so a second call
            // for the same object does nothing. Disposal runs outside the lock.
            if (availableObjects.removeElement(pPoolable))
            {
                doDisposal = true;
                poolSizeCounter--;
                newEvent(PoolEventCodes.DESTROYED);
            }
        }
        if (doDisposal)
        {
            pPoolable.dispose();
            logObjectStat(pPoolable, "destroyed");
            logPoolSize();
        }
        writeToLog(methodName, "END", Log.PROCEDURE);
    }

    /**
     *  Remove <CODE>pPoolable</CODE> from the locked objects vector and,
     *  if it was there, decrement the pool size counter and call its
     *  <CODE>dispose()</CODE> method.
     */
    private void destroyLockedObject(Poolable pPoolable)
    {
        String methodName = "destroyLockedObject()";
        writeToLog(methodName, "START", Log.PROCEDURE);
        boolean doDispose = false;
        synchronized (this)
        {
            // Only an object still on the locked list is counted down and disposed, so repeated
            // calls are harmless. Disposal runs outside the lock.
            if (lockedObjects.removeElement(pPoolable))
            {
                doDispose = true;
                poolSizeCounter--;
                newEvent(PoolEventCodes.DESTROYED);
            }
        }
        if (doDispose)
        {
            pPoolable.dispose();
            logObjectStat(pPoolable, "destroyed");
            logPoolSize();
        }
        writeToLog(methodName, "END", Log.PROCEDURE);
    }

    /**
     *  Pool maintenance method that removes the least recently used
     *  available object, decrements the pool size counter and calls the
     *  object's <CODE>dispose()</CODE> method.
     *  @return <tt>true</tt> if an object was removed
     */
    private boolean removeLeastRecentlyUsedObject()
    {
        String methodName = "removeLeastRecentlyUsedObject()";
        writeToLog(methodName, "START", Log.PROCEDURE);
        Poolable poolObj = null;
        boolean doDisposal = false;
        synchronized (this)
        {
            try
                {
                    // last element is the least recently used
                    poolObj = (Poolable)availableObjects.lastElement();
                    availableObjects.removeElementAt(availableObjects.size()-1);
                    poolSizeCounter--;
                    newEvent(PoolEventCodes.DESTROYED);
                    // Removals by the pool thread and by borrowers are recorded as different
                    // events.
                    if (Thread.currentThread() == poolThread)
                    {
                        newEvent(PoolEventCodes.DESTROYED_BY_THREAD);
                    }
                    else newEvent(PoolEventCodes.AVAILABLE_REMOVED);
                    doDisposal = true;
                }
            catch (NoSuchElementException e)
            {
                    // An empty buffer makes lastElement throw, which yields false instead of an
                    // error.
                    doDisposal = false;
                }
            catch (ArrayIndexOutOfBoundsException e)
                {
                    doDisposal = false;
                }
        }
        if (doDisposal)
        {
            if (poolObj != null)
                poolObj.dispose();
            else
                writeToLog(methodName, "Removed null object from available list.", Log.ERROR);
            logObjectStat(poolObj, "destroyed");
            logPoolSize();
        }
        writeToLog(methodName, "END: returning "+doDisposal, Log.PROCEDURE);
        return doDisposal;
    }

    /**
     *  Hook for subclasses, called at the start of <CODE>resize</CODE>.
     *  @return zero by default
     */
    protected int harvestObjects()
    {
        return 0;
    }

    /**
     *  Hook for subclasses to have a locked object handed back when the pool
     *  is at its maximum size; once back, the borrower selects anew.
     *  @return the harvested object, null by default
     */
    protected Poolable harvestObject()
    {
        return null;
    }

    /**
     *  Scan the pool's locked objects list for objects whose borrowing threads
     *  are no longer alive. These objects are removed and disposed.
     *  @return the number of locked objects that have been recovered.
     */
    private int recoverAbandonedObjects() throws PoolException
    {
        String methodName = "recoverAbandonedObjects()";
        writeToLog(methodName, "START", Log.PROCEDURE);
        Poolable poolable = null;
        int recovered = 0;
        Vector abandonedVector = new Vector();
        ArrayIndexOutOfBoundsException e = null;
            synchronized(this)
       {
            try
            {
                // Only objects whose recorded borrowing thread has died count as abandoned. A null
                // borrowing thread never does.
                for (int i = 0; i < lockedObjects.size(); i++)
                {
                    poolable = (Poolable)lockedObjects.elementAt(i);
                    Thread borrowingThread = poolable.getBorrowingThread();
                    if ((borrowingThread != null) &&
                        !(borrowingThread.isAlive()))
                    {
                        lockedObjects.removeElementAt(i);
                        poolSizeCounter--;
                        newEvent(PoolEventCodes.DESTROYED);
                        newEvent(PoolEventCodes.ABANDONED);
                        abandonedVector.addElement(poolable);
                        addAbandonedObject(poolable);
                        // Steps back so the element that shifted into index i after the removal is
                        // examined too.
                        i--;
                        recovered++;
                    }
                }
            }
            catch (ArrayIndexOutOfBoundsException iobException)
            {
                e = iobException;
            }
        }
        if (e != null)
        {
            writeToLog(methodName, e.toString(), Log.ERROR);
            e.printStackTrace(System.err);
        }
        ArrayIndexOutOfBoundsException f = null;
        // Disposal happens after the lock is released. An exception from one dispose is logged and
        // the remaining objects are still disposed.
        try
        {
            // Dispose of recovered objects
            for (int i = 0; i < abandonedVector.size(); i++)
            {
                poolable = (Poolable)abandonedVector.elementAt(i);
                try
                {
                    poolable.dispose();
                }
                catch (Exception exception)
                {
                    writeToLog(methodName, "Attempting to dispose of "+
                        "object "+poolable+" threw the "+
                        "exception "+exception.toString(), Log.ERROR);
                    exception.printStackTrace(System.err);
                }
                logObjectStat(poolable, "removed because abandoned");
            }
        }
        catch (ArrayIndexOutOfBoundsException iobException)
        {
            f = iobException;
        }
        if (f != null )
        {
            writeToLog(methodName, f.toString(), Log.ERROR);
            f.printStackTrace(System.err);
        }
        writeToLog(methodName, "END", Log.PROCEDURE);
        return recovered;
    }

    /**
     *  Scan the pool's locked objects list from the end for the first object
     *  whose borrowing thread is no longer alive, then remove and dispose it.
     *  @return <tt>true</tt> if such an object was recovered
     */
    private boolean recoverLastAbandonedObject() throws PoolException
    {
        String methodName = "recoverLastAbandonedObject()";
        writeToLog(methodName, "START", Log.PROCEDURE);
        boolean recovered = false; // result to be returned
        Poolable poolable = null;

        ArrayIndexOutOfBoundsException e = null;
        synchronized(this)
        {
            try
            {
                // Scans from the most recently locked object to the oldest and reclaims at most
                // one.
                for (int i = lockedObjects.size()-1; i >= 0; i--)
                {
                    poolable = (Poolable)lockedObjects.elementAt(i);
                    Thread borrowingThread = poolable.getBorrowingThread();
                    if (borrowingThread!=null && !borrowingThread.isAlive())
                    {
                        lockedObjects.removeElementAt(i);
                        poolSizeCounter--;
                        newEvent(PoolEventCodes.DESTROYED);
                        newEvent(PoolEventCodes.ABANDONED);
                        addAbandonedObject(poolable);
                        recovered = true;
                        break;
                    }
                }
            }
            catch (ArrayIndexOutOfBoundsException iobException)
            {
                e = iobException;
            }
        }

        if (e != null)
        {
            writeToLog(methodName, e.toString(), Log.ERROR);
            e.printStackTrace(System.err);
        }

        if (recovered && poolable != null)
        {
            logObjectStat(poolable, "removed because abandoned");
            logPoolSize();
            poolable.dispose();
        }

        writeToLog(methodName, "END: returning "+recovered, Log.PROCEDURE);
        return recovered;
    }

    /** Selects an available object according to the selection policy and
     *  initializes it with the attributes.
     *
     *  @return null reference if the pool is shut down or no object was selected
     */
    private Poolable selectObject(Hashtable pAttributes) throws PoolException
    {
        Poolable poolable = null;
        boolean availableObjectsExist = false;
        synchronized (this)
        {
            // Shutdown is checked here and again in each selection method, because the state can
            // change between the two locks.
            if (isShutDown())
            {
                putErrorStackMessage(pAttributes, POOL$SHUTDOWN);
                return null;
            }
            availableObjectsExist = (availableObjects.size() > 0);

        }
        if (availableObjectsExist)
        {
            switch (this.getSelectionPolicy())
            {
                case (USERDEFINED) :
                        poolable = userdefinedSelection(pAttributes);
                        break;
                case (SIMPLE):
                        poolable = firstAvailableObject(pAttributes);
                    break;
                case (BINARY) :
                        poolable = firstInitializableObject(pAttributes);
                    break;
                case (COST) :
                        poolable = costBasedSelection(pAttributes);
                    break;
                // An unknown policy is detected only when objects are available.
                default:
                    throw new PoolException("Selection policy is not valid.");
            }
            if (poolable != null)
            {
                // An object that fails initialize goes back to the end of the buffer, where it is
                // the first candidate for removal, and the caller gets a PoolException. A waiter
                // is woken because the object is free again.
                if (!poolable.initialize(pAttributes))
                {
                    synchronized (this)
                    {
                        lockedObjects.removeElement(poolable);
                        availableObjects.addElement(poolable);
                        notify();
                    }
                    throw new PoolException("Object initialization failed.");
                }
                logObjectStat(poolable, "borrowed");
                logPoolSize();
            }
        }
        return poolable;
    }

    /**
     *  Selection used for the <CODE>USERDEFINED</CODE> policy. Subclasses may
     *  override it; by default it returns the first available object.
     */
    protected Poolable userdefinedSelection(Hashtable pAttributes) throws PoolException
    {
        return firstAvailableObject(pAttributes);
    }

  /**
   *  Return the first object in the available objects buffer and lock it,
   *  or return null if the buffer is empty or the pool is shut down.
   */
  private Poolable firstAvailableObject(Hashtable pAttributes) throws PoolException
  {
    Poolable poolable = null;
    boolean startPoolThread = false;
    try
    {
      synchronized (this)
      {
        if (!isShutDown())
        {
          if (availableObjects.size() > 0)
          {
            // Index 0 holds the most recently returned object.
            poolable = (Poolable)availableObjects.elementAt(0);
            availableObjects.removeElement(poolable);
            lockedObjects.addElement(poolable);
            // Decided under the lock, but the pool thread is woken only after the lock is
            // released, once the buffer has dropped below bufferMin.
            startPoolThread = isBelowBufferMin();
            poolable.setBorrowingThread(Thread.currentThread());
          }
        }
        else
        {
          putErrorStackMessage(pAttributes, POOL$SHUTDOWN);
        }
      }
    } catch (ArrayIndexOutOfBoundsException e)
    {
      e.printStackTrace(System.err);
      throw new PoolException("Exception getting first available object.", e);
    }
    if (startPoolThread) notifyPoolThread();
    return poolable;
  }//end firstAvailableObject(pAttributes)

  /**
   *  Return the first available object whose initialization cost for the
   *  attributes is not negative and lock it, or return null if there is
   *  none or the pool is shut down.
   */
  @SuppressWarnings("ReturnOfNull")
  private Poolable firstInitializableObject(Hashtable pAttributes) throws PoolException
  {
    Poolable poolable = null;
    boolean startPoolThread = false;
    try
    {
      synchronized (this)
      {
        if (isShutDown())
        {
          putErrorStackMessage(pAttributes, POOL$SHUTDOWN);
          return null;
        }
        int tempSize = availableObjects.size();
        for (int i = 0; i < tempSize; i++)
        {
          poolable = (Poolable)availableObjects.elementAt(i);
          int cost = poolable.initializationCost(pAttributes);
          // A negative cost means the object cannot take these attributes, so the next one is
          // tried.
          if (cost < 0)
          {
            // keep walking thru available obj till exhausted
            poolable = null;
          }
          else
          {
            availableObjects.removeElement(poolable);
            lockedObjects.addElement(poolable);
            startPoolThread = isBelowBufferMin();
            poolable.setBorrowingThread(Thread.currentThread());
            break;
          }
        }
      }
    } catch (ArrayIndexOutOfBoundsException e)
    {
      e.printStackTrace(System.err);
      throw new PoolException("Exception getting first initializable object", e);
    }
    if (startPoolThread) notifyPoolThread();
    return poolable;
  } //end firstInitializableObject

  /** Selection used for the <CODE>COST</CODE> policy.
   *  Selects the object with the lowest positive initialization cost or the
   *  first object with zero cost, whichever comes first.
   */
  @SuppressWarnings("ReturnOfNull")
  private Poolable costBasedSelection(Hashtable pAttributes) throws PoolException
  {
    String methodName = "costBasedSelection()";
    Poolable poolable = null;
    Poolable tempPoolable = null;
    int cost = Integer.MAX_VALUE;
    boolean startPoolThread = false;
    try
    {
      synchronized (this)
      {
        if (isShutDown())
        {
          putErrorStackMessage(pAttributes, POOL$SHUTDOWN);
          return null;
        }
        // Example: costs 5, -1, 3, 3 select the first 3, and costs 4, 0, 1 select the 0 at once.
        // Negative costs are skipped, and an object whose cost is Integer.MAX_VALUE is never
        // chosen.
        for (int i = 0; i < availableObjects.size(); i++)
        {
          tempPoolable = (Poolable)availableObjects.elementAt(i);
          int tempCost = tempPoolable.initializationCost(pAttributes);
          if (tempCost == 0)
          {
            //found object with zero cost
            poolable = tempPoolable;
            break;
          }
          if (tempCost > 0 && tempCost < cost)
          {
            //found object with cheaper initialization cost
            poolable = tempPoolable;

            cost = tempCost;
          }
        }
        if (poolable != null)
        {
          availableObjects.removeElement(poolable);
          lockedObjects.addElement(poolable);
          startPoolThread = isBelowBufferMin();
          poolable.setBorrowingThread(Thread.currentThread());
        }
      }
    } catch (ArrayIndexOutOfBoundsException e)
    {
      e.printStackTrace(System.err);
      writeToLog(methodName, "Exception getting lowest-cost object: "+e.toString(), Log.ERROR);
      if (poolable != null)
      {
        synchronized (this)
        {
          availableObjects.removeElement(poolable);
          lockedObjects.addElement(poolable);
          startPoolThread = isBelowBufferMin();
          poolable.setBorrowingThread(Thread.currentThread());
        }
      }
    }
    if (startPoolThread) notifyPoolThread();
    return poolable;
  } //end costBasedSelection


  /**
   *  Create and start the daemon pool maintenance thread.
   */
  private void startPoolThread()
  {
    String methodName = "startPoolThread()";
    writeToLog(methodName, "BEGIN", Log.PROCEDURE);
    poolThread = new Thread(this);
    try
    {
      // Daemon, so the maintenance thread never keeps the JVM alive. A SecurityException here is
      // only logged and the thread is still started.
      poolThread.setDaemon(true);
      poolThread.setPriority(Thread.MIN_PRIORITY);
    }
    catch (SecurityException e)
    {
      System.err.println("SecurityException starting pool thread.");
      e.printStackTrace(System.err);
    }
      // Assigned before start() because run() synchronizes on this monitor right away.
      poolThreadMonitor = new Object();
      poolThread.start();
  }


  /**
   *  The <CODE>Runnable</CODE> method used for the Pool thread that repeatedly
   *  calls the <CODE>resize</CODE> method and waits
   *  <CODE>bufferDecayInterval</CODE> seconds between calls. While the pool
   *  is shut down or not yet started it waits until notified.
   */
  public void run()
  {
    String methodName = "run()";
    writeToLog(methodName, "BEGIN", Log.PROCEDURE);
    while (true)
    {
      // Waits without a timeout. notifyPoolThread, called from borrowing, restart and selections
      // that drop below bufferMin, wakes it.
      if (isShutDown() || !poolThreadStarted)
      {
        synchronized(poolThreadMonitor)
        {
          try
          {
            writeToLog(methodName, "Waiting until notified.", Log.STATEMENT);
            poolThreadMonitor.wait();
            writeToLog(methodName, "Notified to continue.", Log.STATEMENT);
          }
           catch (InterruptedException e)
             {
              writeToLog(methodName, "END", Log.PROCEDURE);
             }
        } // end synch block
        continue;
      } // end shutdownstate check
      if (m_shutdownStack != null)
      {
        m_shutdownStack = null;
      }
      int bufferInfStart = bufferMin;
      // Example with bufferMin 5, bufferMax 50% and 20 objects in the pool: the upper limit is
      // 50*20/100 + 5 = 15 available objects.
      int bufferSupStart = usingDynamicBufferMax ?
                           getDynamicBufferMax(bufferMin, bufferMax, poolSizeCounter) :
                           bufferMax;
      int localBuffDecaySize = bufferDecaySize;

      resize(true, true, bufferInfStart, bufferSupStart,
             localBuffDecaySize, null);
      try
      {
        writeToLog(methodName, "Waiting for "+bufferDecayInterval+" seconds.", Log.STATEMENT);
        synchronized(poolThreadMonitor)
          {
            // An interval of 0 gives wait(0), which waits until notified. The product is in int
            // milliseconds, so the interval must stay at most 2147483 seconds.
            poolThreadMonitor.wait(bufferDecayInterval * 1000);
          }
      }
      catch (InterruptedException e)
      {
        writeToLog(methodName, "END", Log.PROCEDURE);
      }
      writeToLog(methodName, "Continuing.", Log.STATEMENT);

    } // end while
  }

  /**
   *  Return the buffer-maximum computed as <CODE>pMax</CODE> percent of
   *  <CODE>pBuffCount</CODE> plus <CODE>pMin</CODE>.
   */
  public final int getDynamicBufferMax(int pMin, int pMax, int pBuffCount)
  {
    // Float division, then truncation: pMax 50 and pBuffCount 3 give 1.5, truncated to 1, plus
    // pMin 5 gives 6.
    return (int)(pMax*pBuffCount /100.0F) + pMin;
  }

  /**
   *  Bring the number of available objects towards the range given by
   *  <CODE>pMin</CODE> and <CODE>pMax</CODE>. Nothing is done if any of
   *  the limits is negative.
   * @param pExpand   if the buffer should be allowed to expand
   * @param pReduce   if the buffer should be allowed to reduce
   * @param pMin      buffer-minimum to expand to
   * @param pMax      buffer-maximum to reduce to
   * @param excessObjectDecaySize   maximum number of objects removed in
   *      one call
   * @param pAttributes   attributes for created objects; if null the
   *      attributes of the most recently created object are used
   * @return the change in the number of available objects
   */
  public int resize(boolean pExpand, boolean pReduce, int pMin,
      int pMax, int excessObjectDecaySize, Hashtable pAttributes)
  {
    String methodName = "resize()";
    writeToLog(methodName, "BEGIN", Log.PROCEDURE);

    Hashtable bufferAttributes = pAttributes;

    // The differences are taken once from the size on entry. continueResizeLoop rereads the live
    // size on every step. Only one direction acts per call, and reduction wins when both apply.
    int availableSize = availableObjects.size();
    int bufferMinDiff = availableSize - pMin;
    int bufferMaxDiff = availableSize - pMax;
    int change = 0;
    writeToLog(methodName, "Buffer size = "+availableSize, Log.STATEMENT);

    // Runs after the size snapshot, so objects it adds or removes are not reflected in the
    // differences. Its return value is ignored.
    harvestObjects();
    if (pMin >= 0 && pMax >= 0 && excessObjectDecaySize >= 0)
    {
      if (pReduce && (bufferMaxDiff > 0))
      {
        // At most excessObjectDecaySize objects go per call, and the loop also stops when the
        // buffer empties or reaches pMax. Example: 9 available, pMax 6, decay size 1 removes one
        // per cycle, so the pool thread needs three cycles.
        int min = Math.min(bufferMaxDiff, excessObjectDecaySize);
        for (int i = 0; i < min && removeLeastRecentlyUsedObject(); i ++)
        {
          writeToLog(methodName, "Deleted available object.", Log.STATEMENT);
          change--;
          if (!continueResizeLoop(bufferMaxDiff, pMax))
            break;
        }
      }
      else if (pExpand && (bufferMinDiff < 0))
      {
        // Without attributes, those of the most recently created object are reused. If none are
        // known, createAvailableObject returns false and nothing is created.
        if (bufferAttributes == null)
        {
          bufferAttributes = recentObjectAttributes;
        }
        // The do-while creates at least one object. It stops when the buffer reaches pMin, the
        // pool is full or creation fails. Example: 2 available and pMin 5 creates up to 3.
        do
        {
          try
          {
            boolean success = createAvailableObject(bufferAttributes);
            if (success)
            {
              writeToLog(methodName, "Created available object.", Log.STATEMENT);
              change ++;
            }
            else
              break;
          }
          catch (PoolException e)
          {
            // Cleared so later cycles do not retry the failing attributes until createObject
            // succeeds again elsewhere.
            recentObjectAttributes = null;
            break;
          }
        }
        while (continueResizeLoop(bufferMinDiff, pMin));
      }
    }
    writeToLog(methodName, "END: returning "+change, Log.PROCEDURE);
    return change;
  }

  /**
   *  Return <CODE>true</CODE> while the available objects buffer has not yet
   *  reached <CODE>pLimit</CODE> from the side indicated by
   *  <CODE>pBufferSizeDifference</CODE>, and <CODE>false</CODE> otherwise.
   */
  private boolean continueResizeLoop(int pBufferSizeDifference, int pLimit)
    {
        // Stops once the live size reaches pLimit or has crossed it from the side the resize
        // started on. Example: starting 3 below pMin (difference -3), it stops at pMin or above.
        int availableSize = availableObjects.size();
        int diff = availableSize - pLimit;
        if (diff == 0) return false;
        if ((diff > 0) && (pBufferSizeDifference < 0))
            return false;
        if ((diff < 0) && (pBufferSizeDifference > 0))
            return false;
        return true;
   }


  /**
   *  Return <CODE>true</CODE> if the size of the available objects buffer is
   *  less than the buffer-minimum.
   */
  public final boolean isBelowBufferMin()
  {
    // The selection methods call this with the pool lock held.
    return availableObjects.size() < bufferMin;
  }

/** Wake up the pool thread.
 */
  private final void notifyPoolThread()
  {
      synchronized (poolThreadMonitor)
      {
          poolThreadMonitor.notify();
      }
  }

/**
 * Make a new object initialized with the attributes passed in and add it to
 * the available objects buffer.
 * @return <CODE>true</CODE> if the object was added to the available
 * objects buffer.
 */
  private boolean createAvailableObject(Hashtable pAttributes)
    throws PoolException
  {
    writeToLog("createAvailableObject()", "BEGIN", Log.STATEMENT);
    boolean buffer = false;
    Poolable poolable = null;
    int tempRestartCounter = 0;
    // Null attributes create nothing and return false.
    if (pAttributes != null)
    {
      // At the maximum, abandoned locked objects are reclaimed first so their slots can hold
      // buffer objects. This check runs without the lock; the decision is made again under the
      // lock below.
      if (poolSizeCounter == getMaxNumberObjects())
      {
        recoverAbandonedObjects();
      }
      synchronized (this)
      {
        if (poolSizeCounter < getMaxNumberObjects())
        {
          buffer = true;
          poolSizeCounter++;
          newEvent(PoolEventCodes.BEING_CREATED);
          tempRestartCounter = restartCounter;
        }
      }
      if (buffer)
      {
          try
          {
            poolable = createObject(pAttributes);
          }
          catch (PoolException e)
          {
            synchronized (this)
            {
              if (!isShutDown())
              {
                poolSizeCounter--;
                newEvent(PoolEventCodes.BEING_CREATED, false);
                if (Thread.currentThread() == poolThread)
                {
                  newEvent(PoolEventCodes.CREATE_FAILED_BY_THREAD);
                }
                notify();
              }
            }
            throw e;
          }
          synchronized (this)
          {

            // Same discard rule as in borrowObject: an object built across a shutdown or restart
            // is disposed, not buffered.
            if (isShutDown() || (tempRestartCounter !=
                restartCounter))
            {
              buffer = false;
            }
            else
            {
              availableObjects.addElement(poolable);
              newEvent(PoolEventCodes.BEING_CREATED, false);
              newEvent(PoolEventCodes.CREATED);
              if (Thread.currentThread() == poolThread)
                {
                newEvent(PoolEventCodes.CREATED_BY_THREAD);
                }
              // Wakes one borrower waiting in borrowObject for the new object.
              notify();
            }
          }
          if (!buffer)
          {
            poolable.dispose();
          }
      }
    }
    return buffer;
  }

  /**
   *  Log an operation performed on a pool object.
   */
  protected void logObjectStat(Poolable pPoolable, String pOp)
  {
    if (mLog.test(this, Log.STATEMENT))
      writeToLog("logObjectStat()", "Pool object "+pPoolable+" "+pOp, Log.STATEMENT);
  }

  protected void logPoolSize()
  {
    if (mLog.test(this, Log.STATEMENT))
    {
      int[] tempNum = getPoolSize();
      writeToLog("logPoolSize()", "Number of available objects: "+tempNum[0]+"; "+
                 "Number of locked objects: "+tempNum[1]+".", Log.STATEMENT);
    }
  }

  /**
   *  Set the pool log level.
   */
  protected void setLogLevel(int pLogLevel)
  {
    logLevel = pLogLevel;
  }


  protected int getLogLevel()
  {
    return logLevel;
  }

  /**
   * Called only from the constructor and from shutdown() with the pool lock held.
   */
  private void setShutDown(boolean pShutDown)
  {
    shutDown = pShutDown;
  }

  public synchronized boolean isShutDown()
  {
    return shutDown;
  }

  /**
   *  Set the maximum number of objects that are created by this
   *  pool.
   */
  public void setMaxNumberObjects(int pMaxNumberObjects)
  {
    maxNumberObjects = pMaxNumberObjects;
  }

  /**
   *  Return maximum number of objects created by the pool.
   */
  public int getMaxNumberObjects()
  {
    return maxNumberObjects;
  }

  /**
   *  Set the minimum number of available objects kept by the maintenance
   *  thread for this pool.
   */
  public void setBufferMin(int pBufferMin)
  {
    bufferMin = pBufferMin;
  }

  /**
   *  @return buffer-min for the pool
   */
  public int getBufferMin()
  {
    return bufferMin;
  }

  /** Set the maximum number of available objects kept by the pool, either
   *  as a number or, if it ends with "%", as a percentage of the pool size.
   */
  public void setBufferMax(String pBufferMax) throws IllegalArgumentException
  {
    // "50%" makes the maximum 50 percent of the pool size plus bufferMin, and "12" makes it a
    // fixed 12. Any other text that is not an integer throws.
    if (pBufferMax == null) throw new IllegalArgumentException("pBufferMax is null");
    int bufferMaxTemp;
    boolean bufferMaxDynamic = false;
    String bufferMaxString = pBufferMax;
    if (pBufferMax.endsWith("%"))
    {
      bufferMaxDynamic = true;
      bufferMaxString = pBufferMax.substring(0,
        pBufferMax.lastIndexOf("%"));
    }
    try
    {
      bufferMaxTemp = Integer.parseInt(bufferMaxString);
    }
    catch (NumberFormatException n)
    {
      throw new IllegalArgumentException("pBufferMax: "+pBufferMax);
    }
    bufferMax = bufferMaxTemp;
    usingDynamicBufferMax = bufferMaxDynamic;
  }

  /**
   *  Return if the maximum buffer number of available objects is
   *  computed as a percentage of the pool size.
   */
  public boolean getUsingDynamicBufferMax()
  {
    return usingDynamicBufferMax;
  }

  /**
   *  Return a string representation of the maximum number of available objects
   *  in the buffer or the percentage of the pool size that the pool
   *  maintenance thread will keep available.
   */
  public String getBufferMax()
  {
    return bufferMax+(usingDynamicBufferMax ? "%" : "");
  }

  /**
   *  Retrieve current maximum buffer number
   */
  public synchronized int getBufferMaxNow()
  {
    if (!getUsingDynamicBufferMax())
    {
      return bufferMax;
    }
    else
    {
      return getDynamicBufferMax(bufferMin, bufferMax, poolSizeCounter);
    }
  }

  /**
   *  Set the maximum number of available objects removed in each
   *  maintenance cycle.
   */
  public void setBufferDecaySize(int pBufferDecay)
  {
    bufferDecaySize = pBufferDecay;
  }

  /**
   *  Return the number of objects removed in each maintenance cycle.
   */
  public int getBufferDecaySize()
  {
    return bufferDecaySize;
  }

   /**
   *  Set the repeat interval in seconds for the buffer maintenance.
   *  @throws IllegalArgumentException
   *     if a negative value is used.
   */
  public void setBufferDecayInterval(int pInterval)
  {
    // Zero is allowed and makes the pool thread wait until notified.
    if (pInterval < 0) throw new IllegalArgumentException("pBufferDecayInterval value is negative.");
    bufferDecayInterval = pInterval;
  }

   /**
   *  Return the pool maintenance interval in seconds.
   */
  public int getBufferDecayInterval()
  {
    return bufferDecayInterval;
  }

  /**
   *  Set the maximum number of milliseconds <CODE>borrowObject()</CODE>
   *  will wait to borrow an object from the pool.
   */
  public synchronized void setMaxWaitTime(long pMax)
  {
    maxWaitTime = pMax;
  }

  /**
   *  Return the maximum number of milliseconds it may take for a
   *  request to be given a valid object.
   */
  public synchronized long getMaxWaitTime()
  {
    return maxWaitTime;
  }

  /**
   *  Set the policy to determine how the pool selects objects.
   */
  public void setSelectionPolicy(int pPolicy)
  {
    selectionPolicy = pPolicy;
  }

  /**
   *  Return the policy that determines how the pool selects objects.
   *  @return selection policy
   */
  public int getSelectionPolicy()
  {
    return selectionPolicy;
  }

  /**
   *  @return Creation time
   */
  public long getCreationTime()
  {
    return creationTime;
  }

  /**
   * @return time of the last restart, or the creation time if never restarted
   */
  public long getRestartTime()
  {
    return restartTime;
  }

  /**
   * @return the number of objects currently available to be borrowed
   */
  public synchronized int numberOfAvailableObjects()
  {
    return availableObjects.size();
  }

  /**
   * @return the number of objects currently borrowed
   */
  public synchronized int numberOfLockedObjects()
  {
     return lockedObjects.size();
  }

  /**
   *  Get the pool's current size statistics.
   *  @return an integer array consisting of {number of available objects,
   *   number of locked objects}
   */
  public synchronized int[] getPoolSize()
  {
    return new int[] {availableObjects.size(), lockedObjects.size()};
  }

  /**
   *  Return statistic about pool events. See
   *  the <CODE>Statistics.get</CODE> method.
   */
  public synchronized int[] getStatistics()
  {
    int[] stats = statistics.get();
    // Live counts overwrite the matching slots of the recorded statistics.
    stats[PoolEventCodes.NUMBER_AVAILABLE] = availableObjects.size();
    stats[PoolEventCodes.NUMBER_LOCKED] = lockedObjects.size();
    stats[PoolEventCodes.POOL_SIZE] = poolSizeCounter;
    stats[PoolEventCodes.CLIENT_WAITING] = numberOfAliveWaitingThreads();
    stats[PoolEventCodes.BUFFER_EMPTY] = bufferEmptyCounter;
    stats[PoolEventCodes.RESTART] = restartCounter;

    return stats;
  }

  protected PoolEventCodes createEventCodes()
  {
    return new PoolEventCodes();
  }

  public PoolEventCodes getEventCodes()
  {
    return eventCodes;
  }

  protected Statistics createStatistics(PoolEventCodes pEventCodes)
  {
    return new Statistics(pEventCodes);
  }

  protected synchronized void newEvent(int pEvent, boolean pTrack)
  {
    statistics.record(pEvent, pTrack);
  }

  protected synchronized void newEvent(int pEvent)
  {
    statistics.record(pEvent);
  }

  /** Count the threads waiting in <CODE>borrowObject</CODE> that are
   *  still alive.
   */
  public synchronized int numberOfAliveWaitingThreads()
     {
      Thread clientThread = null;
          int countOfClientsWaiting = 0;
          try
          {
              for (int i = 0; i < waitingThreads.size(); i++)
              {
                  clientThread = (Thread)waitingThreads.elementAt(i);
                  if (clientThread.isAlive())
                  {
            countOfClientsWaiting++;
                  }
              }
      }
          catch (ArrayIndexOutOfBoundsException e)
       {
              e.printStackTrace(System.err);
       }
          return countOfClientsWaiting;
      }

  public void setLog(AppsLog pLog)
  {
    mLog = pLog;
  }

  public AppsLog getLog()
  {
    return mLog;
  }

  /**
   *  Write a message prefixed with "Pool." and the method name to the
   *  pool log, if the log is enabled.
   *
   *  @param pPlacement method that writes the message
   *  @param pMessage provides additional troubleshooting info
   *  @param pLevelOfDiagnostic log level
   */
  private void writeToLog(String pPlacement, String pMessage, int pLevelOfDiagnostic)

  {
    if (mLog != null)
    {
      // Returns early when logging is switched off.
      if (!mLog.isEnabled())
      {
        return;
      }
      mLog.write(this, "Pool."+pPlacement+": "+pMessage, pLevelOfDiagnostic);
    }
  }

  private ErrorStack putErrorStackMessage(Hashtable pAttributes, Message pMessage)
  {
    // pAttributes must not be null. A message is added only when the caller stored an ErrorStack
    // under Const.ERROR_STACK.
    ErrorStack stack =
      (ErrorStack)pAttributes.get(Const.ERROR_STACK);
    if (stack != null)
    {
      stack.addMessage(pMessage);
    }
    return stack;
  }

  public String toString()
  {
    StringBuffer buff = new StringBuffer();

    buff.append('[');
    buff.append(Pool.class.getName());
    buff.append('@');
    buff.append(Integer.toHexString(hashCode()));
    buff.append(" {");
    // Any exception while appending ends the field list early instead of propagating.
    try{
    buff.append(shutDown);
    buff.append(",");
    buff.append(usePoolThread);
    buff.append(",");
    buff.append(creationTime);
    buff.append(",");
    buff.append(restartCounter);
    buff.append(",");
    buff.append(restartTime);
    buff.append(",");
    buff.append(logLevel);
    buff.append(",");
    buff.append(usingDynamicBufferMax);
    buff.append(",");
    buff.append(bufferDecayInterval);
    buff.append(",");
    buff.append(bufferDecaySize);
    buff.append(",");
    buff.append(bufferEmptyCounter);
    buff.append(",");
    buff.append(poolSizeCounter);
    buff.append(",");
    buff.append(maxNumberObjects);
    buff.append(",");
    buff.append(initNumberObjects);
    buff.append(",");
    buff.append(bufferMin);
    buff.append(",");
    buff.append(bufferMax);
    buff.append(",");
    buff.append(maxWaitTime);
    buff.append(",");
    buff.append(selectionPolicy);
    buff.append(",");
    buff.append(availableObjects.size());
    buff.append(",");
    buff.append(lockedObjects.size());
    }
    catch (Exception e) {}
    buff.append("}]");

    return buff.toString();
  }

  /**
   * Return the list of the most recently recovered abandoned objects
   * (at most 100).
   */
  protected Vector getAbandonedObjects()
  {
    return abandonedObjects;
  }

  protected Vector getAvailableObjects()
  {
    return availableObjects;
  }

  protected Vector getLockedObjects()
  {
    return lockedObjects;
  }

  private void addAbandonedObject(Object pPoolable)
  {
    abandonedObjects.addElement(pPoolable);
    // Called with the pool lock held. Only the 100 most recent abandoned objects are kept, and the
    // oldest are dropped first.
    if (abandonedObjects.size() > 100)
    {
      abandonedObjects.removeElementAt(0);
    }
  }
}
