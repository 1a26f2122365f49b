/*
 * Adjusts Android views: it centres a toolbar title, cross-fades two views for progress display,
 * tints a drawable placed at a TextView's end, styles the first match of a substring in a
 * SpannableStringBuilder, and makes a support PopupMenu show its item icons. Each method is a
 * static helper that keeps no state and is independent of the others.
 */
package com.velrodor.falcontrack.droid.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class ViewUtils {

    /**
     * Stretches the toolbar's title view to the toolbar's full width.
     *
     * @param toolbar the toolbar whose title view is adjusted
     */
    public static void centerToolbarTitle(@NonNull final Toolbar toolbar) {
        // The title view is found by its text: findViewsWithText matches views whose text contains
        // the toolbar's current title, ignoring case, and the first match is used.
        final CharSequence title = toolbar.getTitle();
        final ArrayList<View> outViews = new ArrayList<>(1);
        toolbar.findViewsWithText(outViews, title, View.FIND_VIEWS_WITH_TEXT);
        // When no view holds the title text, nothing is changed.
        if (!outViews.isEmpty()) {
            final TextView titleTextView = (TextView) outViews.get(0);
            titleTextView.setGravity(Gravity.CENTER);
            ((Toolbar.LayoutParams) titleTextView.getLayoutParams()).width = Toolbar.LayoutParams.MATCH_PARENT;
            // Needed so the changed width is measured and applied.
            toolbar.requestLayout();
        }
    }

    /**
     * Cross-fades two views. With show true, primaryView fades in and secondaryView fades out;
     * with show false, the reverse.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public static void showProgress(final boolean show, Resources res, final View primaryView, final View secondaryView) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which
        // allow for very easy animations. If available, use these APIs to
        // fade-in the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // Platform short animation duration in milliseconds, used for both fades.
            int shortAnimTime = res.getInteger(android.R.integer.config_shortAnimTime);

            // Made visible before fading so that a GONE view can actually fade in; its final
            // visibility is set when the animation ends.
            primaryView.setVisibility(View.VISIBLE);
            primaryView.animate()
                    .setDuration(shortAnimTime)
                    .alpha(show ? 1 : 0)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // A faded-out view becomes GONE so it no longer takes layout space.
                            primaryView.setVisibility(show ? View.VISIBLE : View.GONE);
                        }
                    });
            // secondaryView is optional; with null only primaryView changes.
            if(secondaryView != null) {
                secondaryView.setVisibility(View.VISIBLE);
                secondaryView.animate()
                        .setDuration(shortAnimTime)
                        .alpha(show ? 0 : 1)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                secondaryView.setVisibility(show ? View.GONE : View.VISIBLE);
                            }
                        });
            }

        }
        else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            primaryView.setVisibility(show ? View.VISIBLE : View.GONE);
            if(secondaryView != null) {
                secondaryView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        }
    }
    /**
     * Tints the drawable with SRC_ATOP, so the colour replaces the drawable's colours while
     * keeping its transparency, then sets it as the right compound drawable at its intrinsic size
     * and clears the left, top and bottom ones.
     */
    public static void setRightDrawableWith(int color, int drawableId, TextView textview){
        Drawable drawable = ContextCompat.getDrawable(textview.getContext(), drawableId);
        drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
        textview.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
    }

    /**
     * textToSpanned must occur in the builder; only its first occurrence gets both spans.
     * color is the foreground colour and style the StyleSpan style.
     */
    public static void spanText(int color,int style, SpannableStringBuilder spannableStringBuilder, String textToSpanned) {
        // indexOf gives the first occurrence. For "Hello Bob" and "Bob", start is 6 and end 9. If
        // the text is absent, start is -1 and setSpan rejects the range with an exception.
        int start = spannableStringBuilder.toString().indexOf(textToSpanned);
        int end = start + textToSpanned.length();
        // EXCLUSIVE_EXCLUSIVE keeps text later inserted at either edge outside the spans.
        spannableStringBuilder.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
        spannableStringBuilder.setSpan(new StyleSpan(style), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
    }

    /**
     * Reads PopupMenu's private mPopup field, then calls setForceShowIcon(true) on that helper
     * object so that menu item icons are drawn. Any reflection failure leaves the menu unchanged.
     */
    public static void showPopMenuIcons(PopupMenu popup) {
        try {
            Field mPopup = PopupMenu.class.getDeclaredField("mPopup");
            mPopup.setAccessible(true);
            Object menuPopupHelper = mPopup.get(popup);
            Class<?> classPopupHelper = menuPopupHelper.getClass();
            // getDeclaredMethod looks only at the helper's exact runtime class, not its
            // superclasses.
            Method setForceIcons = classPopupHelper.getDeclaredMethod("setForceShowIcon", boolean.class);
            setForceIcons.invoke(menuPopupHelper, true);
        } catch (Exception e) {
            // Showing icons is optional; reflection failures are ignored.
        }
    }
}
