package com.tortalia.droid.diagnostics;

import android.os.Debug;

import com.tortalia.mobile.diagnostics.IAppHealthMonitor;

/**
 * Prints one line with the Java heap in use and its limit, the native heap and the number of live
 * threads, in KB.
 */
public class AppHealthMonitor implements IAppHealthMonitor {

	private static final long serialVersionUID = 1L;

	@Override
	public String getClassName() {
		return getClass().getName();
	}

	@Override
	public String stringify() {
		return toString();
	}

	@Override
	public void dumpAppHealthState() {
		Runtime runtime = Runtime.getRuntime();
		long usedKb = (runtime.totalMemory() - runtime.freeMemory()) / 1024;
		long maxKb = runtime.maxMemory() / 1024;
		long nativeKb = Debug.getNativeHeapAllocatedSize() / 1024;
		System.out.println("AppHealth : heap " + usedKb + "/" + maxKb + " KB, native "
				+ nativeKb + " KB, threads " + Thread.activeCount());
	}
}
