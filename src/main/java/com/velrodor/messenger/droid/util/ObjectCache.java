/*
 * Wraps a RAM-and-disk DualCache with a batching transaction. Between startTransaction and the
 * commit, put and remove go to an in-memory map and a removed-key set instead of the cache.
 * commitTransaction posts a job that, after a 60-second delay, writes the buffered entries and
 * deletions to the dual cache and ends the transaction. While that flush runs, put and remove
 * block on a shared lock until flushing clears; clear cancels all of this and wakes any blocked
 * caller.
 */
package com.velrodor.messenger.droid.util;

import android.content.Context;

import com.tortalia.mobile.job.BgAsyncJob;
import com.velrodor.messenger.domain.IObjectCache;
import com.vincentbrison.openlibraries.android.dualcache.Builder;
import com.vincentbrison.openlibraries.android.dualcache.DualCache;

import java.lang.reflect.Type;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

public class ObjectCache<T, ParamType> implements IObjectCache<T> {
    private DualCache<T> dualCache;
    private String cacheName;
    private AtomicBoolean inTransaction;
    private AtomicBoolean commitPending;
    private AtomicBoolean flushing;
    private AtomicBoolean waiting;
    private ConcurrentHashMap<String, T> transactionMap;
    private CopyOnWriteArraySet<String> removedKeys;
    private final Object lock = new Object();
    private CommitJob commitJob;

    public ObjectCache(Context context, Type type, String cacheName, int memorySize, int diskSize, int version) {
        this.cacheName = cacheName;
        // One serializer serves both RAM and disk. The id joins the package name and cacheName,
        // for example "com.example.topics".
        GenericListSerializer<T> listSerializer = new GenericListSerializer(type);
        String uniqueId = context.getPackageName() + "." + cacheName;
        dualCache = new Builder<T>(uniqueId,
                version).enableLog()
                .useSerializerInRam(memorySize, listSerializer)
                .useSerializerInDisk(diskSize, true, listSerializer, context.getApplicationContext()).build();
        inTransaction = new AtomicBoolean(false);
        flushing = new AtomicBoolean(false);
        commitPending = new AtomicBoolean(false);
        waiting = new AtomicBoolean(false);
    }

    @Override
    public void startTransaction(String user) {
        // A nested start is a no-op, so entries already buffered survive.
        if (inTransaction.get()) {
            return;
        }
        commitPending.set(false);
        if (commitJob != null)
            commitJob.cancel();
        transactionMap = new ConcurrentHashMap<>();
        removedKeys = new CopyOnWriteArraySet<>();
        inTransaction.set(true);
    }

    @Override
    public void commitTransaction(String user) {
        // A second commit while one is pending is ignored, so only one flush job is tracked at a
        // time.
        if (!inTransaction.get() || commitPending.get()) {
            return;
        }
        commitPending.set(true);
        commitJob = new CommitJob();
        commitJob.post();
    }

    @Override
    public boolean isTransactionInProgress() {
        return inTransaction.get();
    }

    @Override
    public void put(String key, T value) {
        awaitFlush();
        // Dropping the key from removedKeys makes a put after a remove in the same transaction
        // win, so the commit stores the value instead of deleting it.
        if (inTransaction.get()) {
            removedKeys.remove(key);
            transactionMap.put(key, value);
            return;
        }
        dualCache.put(key, value);
    }

    /**
     * Sets waiting so that notifyWaiters takes the lock only when a caller may be blocked. The
     * loop re-checks flushing after every wake-up, and an interruption ends the wait and lets the
     * write go ahead.
     */
    private void awaitFlush() {
        if (flushing.get()) {
            waiting.set(true);
            synchronized (lock) {
                try {
                    while (flushing.get()) {
                        lock.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public T get(String key) {
        // During a transaction only the buffer is read, so a key held only in the dual cache
        // returns null until the commit lands.
        if (inTransaction.get()) {
            return transactionMap.get(key);
        }
        return dualCache.get(key);
    }

    @Override
    public void remove(String key) {
        awaitFlush();
        if (inTransaction.get()) {
            // Discards any buffered put and records the deletion for the commit.
            if (transactionMap.containsKey(key)) {
                transactionMap.remove(key);
            }
            removedKeys.add(key);
            return;
        }
        dualCache.delete(key);
    }

    @Override
    public void clear() {
        // Clears flushing and notifies before wiping the data, so writers blocked in awaitFlush
        // are released instead of waiting on a cancelled flush.
        if (commitJob != null)
            commitJob.cancel();
        inTransaction.set(false);
        commitPending.set(false);
        flushing.set(false);
        notifyWaiters();
        waiting.set(false);
        if (transactionMap != null) {
            transactionMap.clear();
        }
        if (removedKeys != null) {
            removedKeys.clear();
        }
        if (dualCache != null) {
            dualCache.invalidate();
        }

    }

    private void notifyWaiters() {
        if (!waiting.get()) {
            return;
        }
        synchronized (lock) {
            try {
                lock.notifyAll();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private final class CommitJob extends BgAsyncJob {

        CommitJob() {
            setCanExecuteInParallel(false);
            // Jobs run one at a time, each after a 60000 ms (60 × 1000) delay.
            setDelay(60 * 1000);
        }

        @Override
        public void execute() {
            // Without a pending commit, and with no transaction open, the job posts a fresh copy
            // of itself, which keeps repeating every delay until a transaction starts.
            if (commitPending.get()) {
                flushing.set(true);

                for (String key : transactionMap.keySet()) {
                    dualCache.put(key, transactionMap.get(key));
                }
                for (String key : removedKeys) {
                    dualCache.delete(key);
                }
                // The flags and buffers are reset before flushing clears, so writers that wake up
                // see no transaction and write straight to the dual cache.
                inTransaction.set(false);
                commitPending.set(false);
                transactionMap.clear();
                removedKeys.clear();
                flushing.set(false);

                notifyWaiters();
            } else {
                if (!inTransaction.get()) {
                    commitJob = new CommitJob();
                    commitJob.post();
                }
            }
        }
    }
}
