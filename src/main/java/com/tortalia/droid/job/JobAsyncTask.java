package com.tortalia.droid.job;

import android.os.AsyncTask;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The task that runs one parallel job on an executor. Beside AsyncTask's own THREAD_POOL_EXECUTOR
 * it offers fixed pools of two, three and four threads, one per parallel width.
 */
abstract class JobAsyncTask extends AsyncTask<Object, Void, Object> {

	public static final Executor DUAL_THREAD_EXECUTOR = Executors.newFixedThreadPool(2);
	public static final Executor TRIPLE_THREAD_EXECUTOR = Executors.newFixedThreadPool(3);
	public static final Executor QUAD_THREAD_EXECUTOR = Executors.newFixedThreadPool(4);

	private Looper mHandlerLooper;

	/**
	 * Names the looper of the dispatcher that owns the task. The job reports its own end to that
	 * dispatcher's handler, so the task delivers nothing there itself.
	 */
	final void setHandlerWith(Looper looper) {
		mHandlerLooper = looper;
	}
}
