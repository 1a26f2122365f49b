/*
 * Prints the stack trace of each uncaught exception, then passes it to the handler given at
 * construction; the application reference is only stored here.
 */
package com.tortalia.droid.core;

import com.tortalia.mobile.core.IApplication;

public class VanilaExceptionHandler<T extends IApplication> implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler defaultHandler;
    protected T mApplication;

    public VanilaExceptionHandler(Thread.UncaughtExceptionHandler handler, T application) {
        defaultHandler = handler;
        mApplication = application;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        e.printStackTrace();
        // The handler given at construction must be non-null, or this call throws a
        // NullPointerException.
        defaultHandler.uncaughtException(t, e);
    }
}
