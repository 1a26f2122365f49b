/*
 * Stand-in for the AWS Mobile SDK's TransferObserver (see TransferUtility here): one transfer, its state and
 * the listener that its state changes, progress and errors go to.
 */
package com.amazonaws.mobileconnectors.s3.transferutility;

import java.io.File;

public class TransferObserver {

    final int id;
    final String bucket;
    final String key;
    final File file;
    final boolean upload;
    // each start (upload, download, resume) and each cancel begins a new run; a worker reports only for its own run
    int run;
    volatile TransferState state = TransferState.WAITING;
    volatile TransferListener listener;

    TransferObserver(int id, String bucket, String key, File file, boolean upload) {
        this.id = id;
        this.bucket = bucket;
        this.key = key;
        this.file = file;
        this.upload = upload;
    }

    public int getId() {
        return id;
    }

    public TransferState getState() {
        return state;
    }

    public void setTransferListener(TransferListener listener) {
        this.listener = listener;
    }

    /** The real one reloads the transfer's record from its database; here the state is always current. */
    public void refresh() {
    }
}
