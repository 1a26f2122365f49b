/*
 * Stand-in for the AWS Mobile SDK's TransferUtility: S3 can't be had here, so each transfer runs on a
 * background thread through the AmazonS3Client stand-in (objects kept by the back-end stand-in). As with the
 * real one, listeners hear on the main thread: IN_PROGRESS, then progress and COMPLETED, or the error and
 * FAILED; a cancelled transfer reports CANCELED and nothing after it. Transfers are kept in memory only.
 */
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.s3.AmazonS3Client;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class TransferUtility {

    private final AmazonS3Client s3Client;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<Integer, TransferObserver> transfers = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final ExecutorService executor = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "TransferUtility");
            thread.setDaemon(true);
            return thread;
        }
    });

    public TransferUtility(AmazonS3Client s3Client, Context context) {
        this.s3Client = s3Client;
    }

    public TransferObserver upload(String bucket, String key, File file) {
        return start(new TransferObserver(nextId.getAndIncrement(), bucket, key, file, true));
    }

    public TransferObserver download(String bucket, String key, File file) {
        return start(new TransferObserver(nextId.getAndIncrement(), bucket, key, file, false));
    }

    public TransferObserver getTransferById(int id) {
        return transfers.get(id);
    }

    /** Starts a transfer again unless it is running or done; false when there is nothing to resume. */
    public boolean resume(int id) {
        TransferObserver transfer = transfers.get(id);
        if (transfer == null || transfer.state == TransferState.IN_PROGRESS
                || transfer.state == TransferState.COMPLETED) {
            return false;
        }
        start(transfer);
        return true;
    }

    public boolean cancel(int id) {
        TransferObserver transfer = transfers.get(id);
        if (transfer == null) {
            return false;
        }
        synchronized (transfer) {
            if (transfer.state == TransferState.COMPLETED || transfer.state == TransferState.CANCELED) {
                return false;
            }
            transfer.run++;
            transfer.state = TransferState.CANCELED;
        }
        notifyState(transfer, TransferState.CANCELED);
        return true;
    }

    public boolean deleteTransferRecord(int id) {
        cancel(id);
        return transfers.remove(id) != null;
    }

    private TransferObserver start(final TransferObserver transfer) {
        final int run;
        synchronized (transfer) {
            run = ++transfer.run;
            transfer.state = TransferState.WAITING;
        }
        transfers.put(transfer.id, transfer);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!report(transfer, run, TransferState.IN_PROGRESS, null)) {
                    return;
                }
                try {
                    if (transfer.upload) {
                        s3Client.putObject(transfer.bucket, transfer.key, transfer.file);
                    } else {
                        s3Client.getObject(transfer.bucket, transfer.key, transfer.file);
                    }
                } catch (AmazonClientException e) {
                    report(transfer, run, TransferState.FAILED, e);
                    return;
                }
                report(transfer, run, TransferState.COMPLETED, null);
            }
        });
        return transfer;
    }

    // sets and reports the state (after the error, or after the bytes moved on COMPLETED) if the run is still
    // the transfer's current one
    private boolean report(final TransferObserver transfer, int run, TransferState state, final Exception error) {
        synchronized (transfer) {
            if (transfer.run != run) {
                return false;
            }
            transfer.state = state;
            final long bytes = state == TransferState.COMPLETED ? transfer.file.length() : -1;
            if (error != null || bytes >= 0) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        TransferListener listener = transfer.listener;
                        if (listener != null && error != null) {
                            listener.onError(transfer.id, error);
                        } else if (listener != null) {
                            listener.onProgressChanged(transfer.id, bytes, bytes);
                        }
                    }
                });
            }
            notifyState(transfer, state);
        }
        return true;
    }

    private void notifyState(final TransferObserver transfer, final TransferState state) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                TransferListener listener = transfer.listener;
                if (listener != null) {
                    listener.onStateChanged(transfer.id, state);
                }
            }
        });
    }
}
