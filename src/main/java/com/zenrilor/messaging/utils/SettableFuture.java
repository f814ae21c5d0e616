/*
 * Holds one result that one thread sets once and others wait for, either by blocking in get or by
 * registering listeners. The monitor guards completed, canceled, result and the listener list. set
 * and cancel wake blocked readers with notifyAll. Listener callbacks are made outside the monitor.
 */
package com.zenrilor.messaging.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A ListenableFuture completed by hand: set() hands the result to get() and to every listener,
 * those added before completion and those added after it.
 */
public class SettableFuture<T> implements ListenableFuture<T> {

    private final List<Listener<T>> listeners = new ArrayList<>();

    /**
     * A flag rather than a null check, because null is a legal result.
     */
    private boolean completed;
    private boolean canceled;
    private T result;

    @Override
    public synchronized boolean cancel(boolean mayInterruptIfRunning) {
        if (completed || canceled) return false;
        canceled = true;
        notifyAll();
        return true;
    }

    @Override
    public synchronized boolean isCancelled() {
        return canceled;
    }

    @Override
    public synchronized boolean isDone() {
        return completed;
    }

    public boolean set(T result) {
        List<Listener<T>> toNotify;
        synchronized (this) {
            if (completed || canceled) return false;
            this.result = result;
            this.completed = true;
            notifyAll();
            // The copy is taken under the lock, so a concurrently added listener is either in it
            // or sees completed and is called by addListener. Each listener therefore gets exactly
            // one onSuccess, and listener code runs without holding this monitor.
            toNotify = new ArrayList<>(listeners);
        }
        for (Listener<T> listener : toNotify) listener.onSuccess(result);
        return true;
    }

    @Override
    public synchronized T get() throws InterruptedException {
        while (!completed) {
            // The notifyAll in cancel wakes waiters here, and they then throw
            // CancellationException.
            if (canceled) throw new CancellationException();
            wait();
        }
        return result;
    }

    @Override
    public synchronized T get(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
        // The deadline is fixed once, and each wake-up waits only the time left, so early wake-ups
        // do not stretch the total. With 2 seconds given and 500 ms spent, the next wait is 1500
        // ms.
        long deadline = System.currentTimeMillis() + unit.toMillis(timeout);
        while (!completed) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) throw new TimeoutException();
            wait(left);
        }
        return result;
    }

    @Override
    public void addListener(Listener<T> listener) {
        synchronized (this) {
            listeners.add(listener);
            if (!completed) return;
        }
        // When the future is already completed, the listener runs right away on the caller's
        // thread.
        listener.onSuccess(result);
    }
}
