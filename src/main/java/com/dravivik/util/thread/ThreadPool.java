/*
 * Contract for starting a Runnable on a pooled thread and closing the pool.
 */
package com.dravivik.util.thread;

public interface ThreadPool {
    public Work start(Runnable target) throws InterruptedException;

    public Thread getThread(Work work);

    public void close() throws InterruptedException;

    public boolean isClosed();
}
