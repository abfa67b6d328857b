/*
 * start succeeds only when an idle worker is already listed. Otherwise it throws
 * InterruptedException, after starting one more worker if below maxThreadCount.
 */
package com.dravivik.util.thread;

import com.dravivik.util.ThreadManager;

public class LimitedThreadPool extends DefaultThreadPool {

    public LimitedThreadPool(ThreadManager threadManager, String namePrefix, int priority, boolean daemon, ClassLoader contextLoader, int minThreadCount, int maxThreadCount, long idleTimeout) throws InterruptedException {
        super(threadManager, namePrefix, priority, daemon, contextLoader, minThreadCount, maxThreadCount, idleTimeout);
    }

    @Override
    protected void waitPool() throws InterruptedException {
        throw new InterruptedException("Thread pool is full.");
    }
}
