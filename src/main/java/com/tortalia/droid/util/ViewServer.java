package com.tortalia.droid.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * Registry of the windows an app shows, for a view-hierarchy inspector: each activity adds its
 * decor view on creation, marks it focused on resume and removes it on destroy. No socket is
 * opened for an inspector to connect to; the registry alone is kept. Views are held weakly, so a
 * window that is never removed does not leak its activity.
 */
public class ViewServer {

	private static ViewServer sServer;

	private final WeakHashMap<View, String> mWindows = new WeakHashMap<View, String>();
	private WeakReference<View> mFocusedWindow;

	private ViewServer() {
	}

	/**
	 * One server per process; the context is not kept.
	 */
	public static synchronized ViewServer get(Context context) {
		if (sServer == null) {
			sServer = new ViewServer();
		}
		return sServer;
	}

	public synchronized void addWindow(Activity activity) {
		String name = activity.getTitle() == null ? activity.getClass().getName()
				: activity.getTitle().toString();
		mWindows.put(activity.getWindow().getDecorView(), name);
	}

	public synchronized void removeWindow(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		mWindows.remove(decor);
		if (mFocusedWindow != null && mFocusedWindow.get() == decor) {
			mFocusedWindow = null;
		}
	}

	public synchronized void setFocusedWindow(Activity activity) {
		mFocusedWindow = new WeakReference<View>(activity.getWindow().getDecorView());
	}
}
