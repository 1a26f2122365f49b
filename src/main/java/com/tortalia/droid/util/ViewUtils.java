package com.tortalia.droid.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;

/**
 * View helpers for screens: releasing a view tree when it is destroyed, the soft keyboard, a
 * snapshot of a view that is not on screen, and the progress cross-fade.
 */
public final class ViewUtils {

	private ViewUtils() {
	}

	/**
	 * Drops what a destroyed view tree holds on to: listeners, drawables (whose callbacks point at
	 * their views) and the adapters of lists. A null view is ignored.
	 */
	public static void unbindReferences(View view) {
		if (view == null) {
			return;
		}
		Drawable background = view.getBackground();
		if (background != null) {
			background.setCallback(null);
		}
		view.setOnTouchListener(null);
		if (view instanceof ImageView) {
			ImageView imageView = (ImageView) view;
			Drawable drawable = imageView.getDrawable();
			if (drawable != null) {
				drawable.setCallback(null);
			}
			imageView.setImageDrawable(null);
		}
		if (view instanceof AdapterView) {
			// AdapterView refuses click listeners, so only its adapter is dropped.
			((AdapterView<?>) view).setAdapter(null);
		} else {
			view.setOnClickListener(null);
			view.setOnLongClickListener(null);
		}
		if (view instanceof RecyclerView) {
			((RecyclerView) view).setAdapter(null);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				unbindReferences(group.getChildAt(i));
			}
		}
	}

	public static void hideVirtualKeyboard(Activity activity) {
		if (activity == null) {
			return;
		}
		View focused = activity.getCurrentFocus();
		View target = focused != null ? focused : activity.getWindow().getDecorView();
		InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.hideSoftInputFromWindow(target.getWindowToken(), 0);
	}

	/**
	 * Shows the keyboard for the focused view, so the caller requests focus first.
	 */
	public static void showVirtualKeyboard(Activity activity) {
		if (activity == null) {
			return;
		}
		View focused = activity.getCurrentFocus();
		InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (focused != null) {
			manager.showSoftInput(focused, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/**
	 * Measures and lays the view out at its wrapped size and draws it into a new bitmap; null when
	 * that size is empty.
	 */
	public static Bitmap getSnapshotOfInVisibleView(View view) {
		int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(unspecified, unspecified);
		int width = view.getMeasuredWidth();
		int height = view.getMeasuredHeight();
		if (width <= 0 || height <= 0) {
			return null;
		}
		view.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * Fades the progress view in and the content view out (or back), over the platform's short
	 * animation time. The content view may be null.
	 */
	public static void showProgress(final boolean show, Resources resources, final View progressView,
			final View contentView) {
		int duration = resources.getInteger(android.R.integer.config_shortAnimTime);
		if (contentView != null) {
			fade(contentView, !show, duration);
		}
		if (progressView != null) {
			fade(progressView, show, duration);
		}
	}

	private static void fade(final View view, final boolean visible, int duration) {
		if (visible) {
			view.setVisibility(View.VISIBLE);
		}
		view.animate().setDuration(duration).alpha(visible ? 1 : 0)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						view.setVisibility(visible ? View.VISIBLE : View.GONE);
					}
				});
	}
}
