package com.dravivik.util.thread;

import com.dravivik.util.ThreadManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;

import static org.junit.Assert.*;

public class ThreadPoolTest {

    static class Recorder implements ThreadManager {
        final List<Thread> registered = Collections.synchronizedList(new ArrayList<Thread>());
        final List<Thread> unregistered = Collections.synchronizedList(new ArrayList<Thread>());
        final Semaphore started = new Semaphore(0);
        final Semaphore ended = new Semaphore(0);

        public void registerThread(Thread thread) {
            registered.add(thread);
            started.release();
        }

        public void unregisterThread(Thread thread) {
            unregistered.add(thread);
            ended.release();
        }
    }

    static final Runnable NOOP = () -> { };

    static Runnable await(CountDownLatch running, CountDownLatch release) {
        return () -> {
            running.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        };
    }

    static void awaitIdle(Thread worker) throws InterruptedException {
        while (!((WorkerThread) worker).isIdle()) {
            Thread.sleep(1);
        }
    }

    static DefaultThreadPool pool(ThreadManager tm, int min, int max, long idleTimeout) throws InterruptedException {
        return new DefaultThreadPool(tm, "t-", Thread.NORM_PRIORITY, true, min, max, idleTimeout);
    }

    @Test(timeout = 10000)
    public void runsTasksOnPrestartedWorkersAndReusesThem() throws Exception {
        DefaultThreadPool pool = pool(null, 2, 2, 0);
        assertEquals(2, pool.getThreadCount());
        Set<String> names = Collections.synchronizedSet(new HashSet<String>());
        for (int i = 0; i < 6; i++) {
            pool.start(() -> names.add(Thread.currentThread().getName())).join();
        }
        assertTrue(new HashSet<String>(Arrays.asList("t-1", "t-2")).containsAll(names));
        assertEquals(2, pool.getThreadCount());
        pool.close();
    }

    @Test(timeout = 10000)
    public void growsToMaximumThenStartBlocksUntilAWorkerIsFree() throws Exception {
        DefaultThreadPool pool = pool(null, 1, 2, 0);
        CountDownLatch running = new CountDownLatch(2);
        CountDownLatch release = new CountDownLatch(1);
        Work a = pool.start(await(running, release));
        Work b = pool.start(await(running, release));
        running.await();
        assertEquals(2, pool.getThreadCount());
        assertNotSame(pool.getThread(a), pool.getThread(b));

        AtomicReference<Work> third = new AtomicReference<Work>();
        Thread starter = new Thread(() -> {
            try {
                third.set(pool.start(NOOP));
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        starter.start();
        starter.join(200);
        assertNull(third.get());
        assertEquals(2, pool.getThreadCount());
        release.countDown();
        starter.join();
        third.get().join();
        assertEquals(2, pool.getThreadCount());
        pool.close();
    }

    @Test(timeout = 10000)
    public void workHandleReportsOutcomeAndBoundsItsWaits() throws Exception {
        DefaultThreadPool pool = pool(null, 1, 1, 0);
        RuntimeException boom = new RuntimeException("boom");
        Work failed = pool.start(() -> { throw boom; });
        failed.join();
        assertFalse(failed.isAlive());
        assertSame(boom, failed.getException());
        Work next = pool.start(NOOP);
        next.join();
        assertNull(next.getException());

        CountDownLatch running = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        Work slow = pool.start(await(running, release));
        running.await();
        slow.join(50);
        assertTrue(slow.isAlive());
        release.countDown();
        slow.join(0, 0);
        assertFalse(slow.isAlive());
        assertThrows(IllegalArgumentException.class, () -> slow.join(-1, 0));
        assertThrows(IllegalArgumentException.class, () -> slow.join(0, -1));
        assertThrows(IllegalArgumentException.class, () -> slow.join(0, 1000000));

        // Polling alone sees a task end and its worker come back idle
        Work parked = pool.start(() -> LockSupport.parkNanos(200000000L));
        while (parked.isAlive()) {
        }
        WorkerThread worker = (WorkerThread) pool.getThread(pool.start(() -> LockSupport.parkNanos(200000000L)));
        while (!worker.isIdle()) {
        }
        pool.close();
    }

    @Test(timeout = 10000)
    public void idleWorkersAboveTheMinimumRetire() throws Exception {
        Recorder tm = new Recorder();
        DefaultThreadPool pool = pool(tm, 1, 3, 50);
        CountDownLatch running = new CountDownLatch(3);
        CountDownLatch release = new CountDownLatch(1);
        for (int i = 0; i < 3; i++) {
            pool.start(await(running, release));
        }
        running.await();
        assertEquals(3, pool.getThreadCount());
        release.countDown();
        tm.ended.acquire(2);
        Thread.sleep(300);
        assertEquals(1, pool.getThreadCount());
        pool.close();
    }

    @Test(timeout = 10000)
    public void renamesAndReprioritisesIdleWorkers() throws Exception {
        Recorder tm = new Recorder();
        DefaultThreadPool pool = pool(tm, 2, 2, 1);
        tm.started.acquire(2);
        for (Thread t : tm.registered) {
            awaitIdle(t);
        }
        // The workers' 1 ms idle timeouts keep firing while they are renamed for 200 ms
        long end = System.currentTimeMillis() + 200;
        for (int i = 0; System.currentTimeMillis() < end; i++) {
            pool.setNamePrefix("p" + i + "-");
        }
        pool.setNamePrefix("n-");
        pool.setPriority(Thread.MIN_PRIORITY);
        pool.checkConsistency();
        for (Thread t : tm.registered) {
            assertEquals("n-" + ((DefaultThreadPool.Worker) t).id, t.getName());
            assertEquals(Thread.MIN_PRIORITY, t.getPriority());
        }
        pool.close();
    }

    @Test(timeout = 10000)
    public void threadManagerIsToldOfEachWorkerStartAndEnd() throws Exception {
        Recorder tm = new Recorder();
        DefaultThreadPool pool = pool(tm, 2, 2, 0);
        Work work = pool.start(NOOP);
        work.join();
        pool.close();
        assertEquals(2, tm.registered.size());
        assertTrue(tm.registered.contains(pool.getThread(work)));
        assertEquals(new HashSet<Thread>(tm.registered), new HashSet<Thread>(tm.unregistered));
    }

    @Test(timeout = 10000)
    public void closeWaitsForRunningTasksAndFailsWaitingStart() throws Exception {
        DefaultThreadPool pool = pool(null, 1, 2, 300);
        CountDownLatch running = new CountDownLatch(2);
        Runnable sleeper = () -> {
            running.countDown();
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        };
        Work a = pool.start(sleeper);
        Work b = pool.start(sleeper);
        running.await();
        AtomicReference<Throwable> refused = new AtomicReference<Throwable>();
        Thread starter = new Thread(() -> {
            try {
                pool.start(NOOP);
            } catch (Throwable e) {
                refused.set(e);
            }
        });
        starter.start();
        while (starter.getState() != Thread.State.WAITING) {
            Thread.sleep(1);
        }
        pool.close();
        assertFalse(a.isAlive());
        assertFalse(b.isAlive());
        starter.join();
        assertTrue(refused.get() instanceof IllegalStateException);
        assertEquals(0, pool.getThreadCount());
        assertThrows(IllegalStateException.class, () -> pool.start(NOOP));
        pool.close();

        // Closed while two threads keep starting tasks: every Work that start returned finishes
        for (int i = 0; i < 300; i++) {
            DefaultThreadPool racing = pool(null, 2, 2, 0);
            List<Work> works = Collections.synchronizedList(new ArrayList<Work>());
            Runnable starting = () -> {
                try {
                    for (;;) {
                        works.add(racing.start(NOOP));
                    }
                } catch (Exception closed) {
                }
            };
            Thread s1 = new Thread(starting);
            Thread s2 = new Thread(starting);
            s1.start();
            s2.start();
            while (works.isEmpty()) {
                Thread.yield();
            }
            racing.close();
            s1.join();
            s2.join();
            synchronized (works) {
                for (Work work : works) {
                    assertFalse(work.isAlive());
                }
            }
        }
    }

    @Test(timeout = 10000)
    public void closeStopsWorkersWhoseIdleTimeoutFires() throws Exception {
        // Closed at once, often before the workers run, so that closing then must still stop them
        for (int i = 0; i < 200; i++) {
            DefaultThreadPool pool = pool(null, 4, 4, 1);
            pool.close();
            assertEquals(0, pool.getThreadCount());
        }
    }

    @Test(timeout = 10000)
    public void raisingTheMinimumStartsWorkers() throws Exception {
        Recorder tm = new Recorder();
        DefaultThreadPool pool = pool(tm, 1, 2, 0);
        pool.setMinThreadCount(2);
        assertEquals(2, pool.getThreadCount());
        tm.started.acquire(2);
        CountDownLatch running = new CountDownLatch(2);
        CountDownLatch release = new CountDownLatch(1);
        Work a = pool.start(await(running, release));
        Work b = pool.start(await(running, release));
        running.await();
        assertEquals(new HashSet<Thread>(tm.registered),
                new HashSet<Thread>(Arrays.asList(pool.getThread(a), pool.getThread(b))));
        release.countDown();
        pool.close();
        // A closed pool starts no more workers
        pool.setMinThreadCount(3);
        assertEquals(0, pool.getThreadCount());
    }

    @Test(timeout = 10000)
    public void limitedPoolThrowsWhenFullAndServesOnceFree() throws Exception {
        Recorder tm = new Recorder();
        LimitedThreadPool pool = new LimitedThreadPool(tm, "l-", Thread.NORM_PRIORITY, true, null, 1, 1, 0);
        tm.started.acquire();
        awaitIdle(tm.registered.get(0));
        CountDownLatch running = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        Work busy = pool.start(await(running, release));
        running.await();
        InterruptedException full = assertThrows(InterruptedException.class, () -> pool.start(NOOP));
        assertEquals("Thread pool is full.", full.getMessage());
        release.countDown();
        awaitIdle(pool.getThread(busy));
        Work next = pool.start(NOOP);
        next.join();
        assertSame(pool.getThread(busy), pool.getThread(next));
        pool.close();
    }

    @Test(timeout = 10000)
    public void dummyPoolGivesEachTaskItsOwnThread() throws Exception {
        DummyThreadPool pool = new DummyThreadPool("d-", Thread.NORM_PRIORITY, true, null);
        AtomicReference<Thread> ran = new AtomicReference<Thread>();
        Work a = pool.start(() -> ran.set(Thread.currentThread()));
        a.join();
        assertSame(pool.getThread(a), ran.get());
        assertEquals("d-1", ran.get().getName());
        RuntimeException boom = new RuntimeException("boom");
        Work b = pool.start(() -> { throw boom; });
        b.join();
        assertNotSame(pool.getThread(a), pool.getThread(b));
        assertSame(boom, b.getException());
        pool.close();
        assertThrows(IllegalStateException.class, () -> pool.start(NOOP));
    }
}
