/*
 * Starts a new, separate thread for every task, with no reuse and no limit on their number. close
 * only makes later start calls throw. Threads already running are neither stopped nor joined.
 */
package com.dravivik.util.thread;

public class DummyThreadPool implements ThreadPool {

    private String namePrefix;
    private int threadPriority;
    private boolean daemon;
    private ClassLoader contextLoader;
    private volatile boolean closed;

    private long nextId = 1;

    /**
     * Serves as its own Work handle. isAlive, join, isDaemon and getPriority come straight from
     * Thread.
     */
    protected class Worker extends Thread implements Work {

        private Throwable error;

        public Worker(Runnable target, String name) {
            super(target, name);
        }

        public void run() {
            try {
                // Thread.run calls the target given to the constructor, and any Throwable it
                // throws is kept for getException instead of reaching the thread's uncaught
                // handler.
                super.run();
            } catch (Throwable e) {
                this.error = e;
            }
        }

        public Throwable getException() {
            return error;
        }
    }

    public DummyThreadPool(String namePrefix, int threadPriority, boolean daemon, ClassLoader contextLoader) {
        this.namePrefix = namePrefix;
        this.threadPriority = threadPriority;
        this.daemon = daemon;
        this.contextLoader = contextLoader;
    }

    public Work start(Runnable target) throws InterruptedException {
        long id;
        synchronized (this) {
            if (closed) {
                throw new IllegalStateException("Thread pool is closed!");
            }
            id = nextId++;
        }
        Worker worker = new Worker(target, namePrefix + id);
        if (contextLoader != null) {
            worker.setContextClassLoader(contextLoader);
        }
        worker.setDaemon(daemon);
        worker.setPriority(threadPriority);
        worker.start();
        return worker;
    }

    public Thread getThread(Work work) {
        // Throws ClassCastException for a Work that this pool did not create.
        return (Worker) work;
    }

    public synchronized void close() throws InterruptedException {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }
}
