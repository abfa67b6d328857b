/*
 * Handle for one started task: wait for it, check its state, and read any Throwable it threw.
 */
package com.dravivik.util.thread;

public interface Work {
    public boolean isAlive();

    public boolean isDaemon();

    public int getPriority();

    public void join() throws InterruptedException;

    public void join(long millis) throws InterruptedException;

    public void join(long millis, int nanos) throws InterruptedException;

    public Throwable getException();
}
