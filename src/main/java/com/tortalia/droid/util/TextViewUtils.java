/*
 * Two TextView helpers: one tints a drawable resource and makes it the view's only compound
 * drawable, and the other colours and restyles a substring within a SpannableStringBuilder.
 */
package com.tortalia.droid.util;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.TextView;

public class TextViewUtils {

    // 1 -> Left, 2 -> Top, 3 -> Right, 4 -> Bottom
    public static void changeCompoundDrawableColorWith(int color, int location, int drawable, TextView textView) {
        final Drawable tellDrawable = ContextCompat.getDrawable(textView.getContext(), drawable);
        // SRC_ATOP paints the colour over the drawable's opaque pixels and keeps its transparency,
        // so the shape stays the same and only its colour changes.
        tellDrawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
        // Fills one slot and clears the other three, which removes any compound drawables set
        // earlier; a location outside 1 to 4 leaves all four empty.
        textView.setCompoundDrawablesWithIntrinsicBounds(location == 1 ? tellDrawable : null,
                location == 2 ? tellDrawable : null,
                location == 3 ? tellDrawable : null,
                location == 4 ? tellDrawable : null);
    }

    public static void spanText(int color, int style, SpannableStringBuilder builder,
                          String pattern) {
        // Only the first occurrence is spanned: in "Call now, now" with pattern "now" the range is
        // 5 to 8. style takes a Typeface style constant such as bold.
        final int wordToSpanPos = builder.toString().indexOf(pattern);
        int endPos = wordToSpanPos + pattern.length();
        builder.setSpan(new ForegroundColorSpan(color), wordToSpanPos,
                endPos,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new StyleSpan(style), wordToSpanPos,
                endPos,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
