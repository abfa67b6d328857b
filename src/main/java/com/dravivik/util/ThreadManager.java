package com.dravivik.util;

/**
 * Told of each pooled worker thread: registerThread as the thread starts, unregisterThread as it
 * ends. Both are called on that thread itself.
 */
public interface ThreadManager {
    public void registerThread(Thread thread);

    public void unregisterThread(Thread thread);
}
