package com.tortalia.droid.job;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.Process;

import com.tortalia.core.PlatformFactoryLocator;

import java.util.concurrent.atomic.AtomicBoolean;

class LooperThread extends HandlerThread implements Handler.Callback, MessageQueue.IdleHandler {
    protected Handler handler;
    protected AtomicBoolean ready;

    public LooperThread(String tag) {
        // Background priority. The subclass calls start() once its own fields are set, so
        // onLooperPrepared and onReady, which run on the new thread, see them.
        super(tag, Process.THREAD_PRIORITY_BACKGROUND);

        this.ready = new AtomicBoolean(false);
    }

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();

        this.handler = new Handler(getLooper(), this);

        Looper.myQueue().addIdleHandler(this);

        ready.set(true);

        onReady();
    }

    @Override
    public boolean queueIdle() {
        if (PlatformFactoryLocator.getPlatformFactory().getBuildInfo().isDebugBuild()) {
            System.out.println(getName() + " Q is idle");
        }

        // Returning true keeps this idle handler registered, so it fires every time the queue goes
        // idle.
        return true;
    }

    @Override
    public boolean quit() {
        releaseHandler();
        return super.quit();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public boolean quitSafely() {
        releaseHandler();
        return super.quitSafely();
    }

    /**
     * Drops the handler and calls onQuit on whichever thread called quit or quitSafely, before the
     * looper is told to stop.
     */
    private void releaseHandler() {
        handler = null;

        if (PlatformFactoryLocator.getPlatformFactory().getBuildInfo().isDebugBuild()) {
            System.out.println(getName() + " Q is dead");
        }

        onQuit();
    }

    // called on the looper thread once it is prepared
    protected void onReady() {
    }

    // called when the thread quits
    protected void onQuit() {
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returning false leaves messages to the Handler itself; this thread handles none here.
        return false;
    }
}
