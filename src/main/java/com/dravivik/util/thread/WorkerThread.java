/*
 * State a pool thread reports: still running, and waiting idle.
 */
package com.dravivik.util.thread;

public interface WorkerThread {

    public boolean isRunning();

    public boolean isIdle();
}
