/*
 * Runs submitted tasks on reusable worker threads and hands back a Work handle for waiting on each
 * one. Idle workers sit in a doubly linked list from first to last, guarded by this pool's
 * monitor. start takes the head of that list, or adds workers up to maxThreadCount and waits until
 * one links itself. A worker runs the task, reports the outcome to its WorkImpl, relinks itself
 * through pool, and leaves through timeout after idleTimeout if the count exceeds minThreadCount.
 * A worker holds its own monitor while calling pool or timeout, so code holding this pool's
 * monitor never takes a worker's.
 */
package com.dravivik.util.thread;

import com.dravivik.util.ThreadManager;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultThreadPool implements ThreadPool {

    private final static Logger logger = Logger.getLogger(DefaultThreadPool.class.getName());
    /**
     * When non-null, each worker registers its own thread on entering run and unregisters it in
     * run's finally block.
     */
    private final ThreadManager threadManager;

    private String namePrefix;
    private int priority;
    private boolean daemon;
    private ClassLoader contextLoader;
    private volatile boolean closed;

    /**
     * Worker ids count up from 1 and are appended to namePrefix, so prefix P names the workers P1,
     * P2, and so on.
     */
    private long nextId = 1;
    /**
     * Head of the idle list. pool pushes here and start takes from here, so the most recently
     * idled worker is reused first.
     */
    private Worker first;
    private Worker last;
    /**
     * Every worker not yet retired by timeout or taken by close, whether busy or idle.
     */
    private List workers;
    /**
     * Volatile so that getThreadCount can read it without the monitor. Every change happens
     * alongside a change to workers.
     */
    private volatile int threadCount;

    private int minThreadCount;
    private int maxThreadCount;
    /**
     * Zero or less makes idle workers wait without limit, so they never retire.
     */
    private long idleTimeout;

    /**
     * Completion record for one task. The worker sets error and clears alive under this object's
     * monitor and then calls notifyAll, which wakes the join methods.
     */
    protected class WorkImpl implements Work {

        Runnable target;
        Throwable error;
        volatile boolean alive;
        Thread thread;

        public WorkImpl(Runnable target, Thread thread) {
            this.target = target;
            this.thread = thread;
            alive = true;
        }

        /**
         * Reports the pool's current setting, not the running thread's priority.
         */
        public int getPriority() {
            return priority;
        }

        public boolean isDaemon() {
            return daemon;
        }

        public boolean isAlive() {
            return alive;
        }

        public Throwable getException() {
            return error;
        }

        /**
         * Loops on alive so that a spurious wakeup cannot end the wait early.
         */
        public synchronized void join() throws InterruptedException {
            while (alive) {
                wait(0);
            }
        }

        public synchronized void join(long millis) throws InterruptedException {
            // now is the time spent so far, so each wait covers only the rest. For example, with
            // millis 100, a wakeup after 30 ms leaves a delay of 70.
            long base = System.currentTimeMillis();
            long now = 0;
            if (millis < 0) {
                throw new IllegalArgumentException("timeout value is negative");
            }
            if (millis == 0) {
                while (alive) {
                    wait(0);
                }
                return;
            }
            while (alive) {
                long delay = millis - now;
                if (delay <= 0) {
                    break;
                }
                wait(delay);
                now = System.currentTimeMillis() - base;
            }
        }

        public void join(long millis, int nanos) throws InterruptedException {
            if (millis < 0) {
                throw new IllegalArgumentException("timeout value is negative");
            }
            if (nanos < 0 || nanos > 999999) {
                throw new IllegalArgumentException("nanosecond timeout value out of range");
            }
            // Rounds half a millisecond or more up, and lifts any nonzero nanos with millis 0 to 1
            // ms, so join(0, 1) becomes join(1) instead of an unbounded wait.
            if (nanos >= 500000 || (nanos != 0 && millis == 0)) {
                millis++;
            }
            join(millis);
        }
    }

    /**
     * A pooled thread that runs one WorkImpl at a time, handed to it through the work field under
     * its own monitor.
     */
    protected class Worker extends Thread implements WorkerThread {

        long id;
        Worker prev;
        Worker next;
        volatile boolean active = true;
        /**
         * True only while linked into the idle list. pool sets it, start clears it.
         */
        volatile boolean idle;
        /**
         * Set by start when it claims this worker and cleared by pool once the task ends. While it
         * is set, the worker keeps waiting for its task even after shutdown.
         */
        boolean used;
        private WorkImpl work;

        public Worker(long id, String name) {
            super(name);
            this.id = id;
        }

        public void run() {
            try {
                if (logger.isLoggable(Level.FINER)) {
                    logger.finer("Worker thread started: " + this);
                }
                if (threadManager != null) {
                    threadManager.registerThread(Thread.currentThread());
                }
                boolean worked = false;
                for (;;) {
                    WorkImpl w;
                    synchronized (this) {
                        w = work;
                        if (w == null) {
                            // Links this worker into the idle list before it sleeps. On later
                            // rounds, the idle or used checks in pool make the call return without
                            // relinking.
                            pool(this, worked);
                            worked = false;
                            try {
                                // A timed wait counts elapsed time from base, so wakeups do not
                                // restart the idle period. A waiting worker reads any new
                                // idleTimeout only when it wakes.
                                if (idleTimeout > 0) {
                                    long base = System.currentTimeMillis();
                                    long now = 0;
                                    while (work == null && (active || used)) {
                                        long delay = idleTimeout - now;
                                        if (delay <= 0) {
                                            break;
                                        }
                                        wait(delay);
                                        now = System.currentTimeMillis() - base;
                                    }
                                } else {
                                    while (work == null && (active || used)) {
                                        wait(0);
                                    }
                                }
                            } catch (InterruptedException ex) {
                            }
                            // An interrupt only ends the wait early, and the same work check
                            // follows either way.
                            w = work;
                            if (w == null) {
                                // No work arrived: let the pool decide whether this worker retires
                                if (active || used) {
                                    timeout(this);
                                    if (active || used) {
                                        continue;
                                    }
                                }
                                break;
                            }
                        }
                        // Cleared under the lock so that the next round waits for a new task
                        // instead of running this one again.
                        work = null;
                    }
                    // The task runs outside the worker's monitor, so start(w) and shutdown never
                    // block on a running task.
                    Runnable r = w.target;
                    Throwable x = null;
                    // A null target runs nothing, but the WorkImpl is still completed so that
                    // joins return.
                    if (r != null) {
                        try {
                            r.run();
                        } catch (Throwable e) {
                            x = e;
                        }
                    }
                    synchronized (w) {
                        w.error = x;
                        w.alive = false;
                        w.notifyAll();
                        worked = true;
                    }
                }
            } finally {
                // Runs when the thread ends for any reason, so isRunning reports false from then
                // on.
                active = false;
                if (logger.isLoggable(Level.FINER)) {
                    logger.finer("Worker thread stopped: " + this);
                }
                if (threadManager != null) {
                    threadManager.unregisterThread(Thread.currentThread());
                }
            }
        }

        /**
         * Wakes the wait loop in run, which takes this task on its next check.
         */
        protected synchronized void start(WorkImpl w) {
            this.work = w;
            notifyAll();
        }

        /**
         * A worker busy with a task, or claimed by start for one, stops only after that task
         * returns.
         */
        protected synchronized void shutdown() {
            active = false;
            notifyAll();
        }

        public boolean isRunning() {
            return active;
        }

        public boolean isIdle() {
            return idle;
        }
    }

    /**
     * Starts minThreadCount workers, or none when it is zero or negative. If starting one fails,
     * close stops and joins those already started before the exception propagates.
     */
    public DefaultThreadPool(ThreadManager threadManager, String namePrefix, int priority, boolean daemon, ClassLoader contextLoader, int minThreadCount, int maxThreadCount, long idleTimeout) throws InterruptedException {
        this.threadManager = threadManager;
        this.namePrefix = namePrefix;
        this.priority = priority;
        this.daemon = daemon;
        this.contextLoader = contextLoader;

        this.minThreadCount = minThreadCount;
        this.maxThreadCount = maxThreadCount;
        this.idleTimeout = idleTimeout;

        this.workers = new LinkedList();
        boolean success = false;
        try {
            for (int i = minThreadCount - 1; i >= 0; i--) {
                long id = nextId++;
                Worker worker = createWorker(id, namePrefix + id);
                workers.add(worker);
                threadCount++;
                worker.start();
            }
            success = true;
        } finally {
            if (!success) {
                close();
            }
        }
    }

    /**
     * Uses the system class loader as each worker's context loader.
     */
    public DefaultThreadPool(final ThreadManager threadManager, String namePrefix, int priority, boolean daemon, int minThreadCount, int maxThreadCount, long idleTimeout) throws InterruptedException {
        this(threadManager, namePrefix, priority, daemon, ClassLoader.getSystemClassLoader(), minThreadCount, maxThreadCount, idleTimeout);
    }

    /**
     * Blocks until an idle worker exists, growing the pool by one worker per pass while below
     * maxThreadCount. It throws IllegalStateException once the pool is closed.
     */
    public Work start(Runnable target) throws InterruptedException {
        Worker worker;
        synchronized (this) {
            while (first == null) {
                if (closed) {
                    throw new IllegalStateException("Thread pool is closed!");
                } else if (threadCount < maxThreadCount) {
                    long id = nextId++;
                    Worker newWorker = createWorker(id, namePrefix + id);
                    workers.add(newWorker);
                    threadCount++;
                    newWorker.start();
                }
                // Releases this pool's monitor until pool links a worker or close wakes all
                // waiters. The loop then checks both again.
                waitPool();
            }
            worker = first;
            first = worker.next;
            if (first == null) {
                last = null;
            } else {
                first.prev = null;
            }
            worker.next = null;
            worker.idle = false;
            // Set before the monitor is released, so the claimed worker neither relinks itself
            // through pool nor retires through timeout before its task arrives.
            worker.used = true;
        }
        WorkImpl work = new WorkImpl(target, worker);
        // Handed over outside this pool's monitor, because taking a worker's lock while holding it
        // could deadlock with a worker calling pool.
        worker.start(work);
        return work;
    }

    /**
     * Throws ClassCastException for a Work that this pool did not create.
     */
    public Thread getThread(Work work) {
        return ((WorkImpl) work).thread;
    }

    /**
     * Must be called while holding this pool's monitor. Subclasses may replace the wait.
     */
    protected void waitPool() throws InterruptedException {
        wait(0);
    }

    /**
     * Repeated calls return at once. Under this pool's monitor it clears the idle list, wakes a
     * waiting start so that it sees closed and throws, and takes every worker out of workers. Each
     * worker is then shut down and joined in turn outside the monitor, since a worker calls pool
     * or timeout before it ends, so this returns only after every worker thread has ended.
     */
    public void close() throws InterruptedException {
        List stopping = new LinkedList();
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            first = null;
            last = null;
            notifyAll();

            if (logger.isLoggable(Level.FINER)) {
                logger.finer("Stopping worker threads: " + this);
            }
            Iterator i = workers.iterator();
            while (i.hasNext()) {
                stopping.add(i.next());
                // Once a worker is removed here, timeout's workers.remove returns false for it, so
                // it is never counted down twice.
                i.remove();
                threadCount--;
            }
        }
        Iterator i = stopping.iterator();
        while (i.hasNext()) {
            Worker worker = (Worker) i.next();
            worker.shutdown();
            worker.join();
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Worker threads stopped: " + this);
        }
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Settings are applied before the thread starts. With a null contextLoader, the thread keeps
     * the context loader it inherits from its creator.
     */
    protected Worker createWorker(long id, String name) {
        Worker worker = new Worker(id, name);
        if (contextLoader != null) {
            worker.setContextClassLoader(contextLoader);
        }
        worker.setDaemon(daemon);
        worker.setPriority(priority);
        return worker;
    }

    /**
     * worked is true after a task has finished. The idle check keeps a worker from being linked
     * twice, and a closed pool links none, so a waiting start never gets an ending worker.
     */
    protected synchronized void pool(final Worker worker, final boolean worked) {
        if (worked) {
            worker.used = false;
            if (worker.idle) {
                return;
            }
        } else if (worker.idle || worker.used) {
            return;
        }
        if (closed) {
            return;
        }
        worker.idle = true;
        // Pushes at the head, so a worker that just finished is the next one handed out.
        worker.next = first;
        if (first == null) {
            last = worker;
        } else {
            first.prev = worker;
        }
        first = worker;
        notifyAll();
    }

    /**
     * Called by a worker that waited without getting a task. It retires the worker only when it is
     * idle, unclaimed, and threadCount is above minThreadCount.
     */
    protected synchronized void timeout(final Worker worker) {
        if (worker.idle) {
            if (threadCount > minThreadCount && !worker.used) {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest("Idle timeout: " + worker);
                }
                // Ends the run loop, which breaks once active and used are both false.
                worker.active = false;
                // Unlinks the worker from the middle or either end of the list. For A, B and C,
                // removing B sets A.next to C and C.prev to A.
                if (workers.remove(worker)) {
                    threadCount--;
                    if (worker == first) {
                        first = worker.next;
                        if (first != null) {
                            first.prev = null;
                        }
                    } else {
                        worker.prev.next = worker.next;
                    }
                    if (worker == last) {
                        last = worker.prev;
                        if (last != null) {
                            last.next = null;
                        }
                    } else {
                        worker.next.prev = worker.prev;
                    }
                    worker.prev = null;
                    worker.next = null;
                }
            }
        }
    }

    /**
     * Counts busy and idle workers together.
     */
    public int getThreadCount() {
        return threadCount;
    }

    public int getMinThreadCount() {
        return minThreadCount;
    }

    /**
     * timeout reads the new minimum when deciding whether an idle worker may retire. Raising it
     * on an open pool starts workers at once, as the constructor does, until the count reaches it.
     */
    public synchronized void setMinThreadCount(int minThreadCount) {
        if (this.minThreadCount == minThreadCount) {
            return;
        }
        this.minThreadCount = minThreadCount;
        while (!closed && threadCount < minThreadCount) {
            long id = nextId++;
            Worker worker = createWorker(id, namePrefix + id);
            workers.add(worker);
            threadCount++;
            worker.start();
        }
    }

    public int getMaxThreadCount() {
        return maxThreadCount;
    }

    /**
     * Only limits growth in start. Lowering it stops no worker, and a start already waiting sees
     * the new value only after its next wakeup.
     */
    public synchronized void setMaxThreadCount(int maxThreadCount) {
        if (this.maxThreadCount == maxThreadCount) {
            return;
        }
        this.maxThreadCount = maxThreadCount;
    }

    public long getIdleTimeout() {
        return idleTimeout;
    }

    /**
     * A worker in an untimed wait keeps waiting without limit until it is woken, even if a
     * positive value is set.
     */
    public void setIdleTimeout(long idleTimeout) {
        synchronized (this) {
            if (this.idleTimeout == idleTimeout) {
                return;
            }
            this.idleTimeout = idleTimeout;
        }
    }

    public String getNamePrefix() {
        return namePrefix;
    }

    /**
     * Compared by reference. Only idle workers are renamed now. Busy ones keep the old name, and
     * workers created later use the new prefix. The idle workers are renamed outside this pool's
     * monitor, since Thread.setName locks the worker, which holds that lock while calling pool or
     * timeout.
     */
    public void setNamePrefix(String namePrefix) {
        List idle = new LinkedList();
        synchronized (this) {
            if (this.namePrefix == namePrefix) {
                return;
            }
            this.namePrefix = namePrefix;
            Worker worker = first;
            while (worker != null) {
                idle.add(worker);
                worker = worker.next;
            }
        }
        Iterator i = idle.iterator();
        while (i.hasNext()) {
            Worker worker = (Worker) i.next();
            worker.setName(namePrefix + worker.id);
        }
    }

    public int getPriority() {
        return priority;
    }

    /**
     * Only idle workers are changed now. Busy workers keep their old priority, and workers created
     * later get the new one.
     */
    public synchronized void setPriority(int priority) {
        if (this.priority == priority) {
            return;
        }
        this.priority = priority;
        Worker worker = first;
        while (worker != null) {
            worker.setPriority(priority);
            worker = worker.next;
        }
    }

    /**
     * Walks the idle list and throws if a linked worker is not idle, a back link disagrees, or the
     * walk does not end at last.
     */
    protected synchronized void checkConsistency() {
        Worker worker = first;
        Worker prev = null;
        while (worker != null) {
            if (!worker.idle) {
                throw new IllegalStateException("worker=" + worker + ", not idle!");
            }
            if (worker.prev != prev) {
                throw new IllegalStateException("worker=" + worker + ", prev=" + worker.prev + " != " + prev);
            }
            prev = worker;
            worker = worker.next;
        }
        if (prev != last) {
            throw new IllegalStateException("last=" + prev + " != " + last);
        }
    }
}
