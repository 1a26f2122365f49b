package com.velrodor.messenger.droid.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.StyleRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.content.res.AppCompatResources;
import android.widget.TextView;

/**
 * Static helpers that tint drawables and compound drawables the same way on every API level.
 * In the compound drawable helpers a colour of -1 leaves that side as it is.
 */
public final class ViewCompatUtil {

    private ViewCompatUtil() {
    }

    /**
     * Tints the drawable with the colour resource; the drawable is changed in place.
     */
    public static void setDrawableTintByFix(Drawable drawable, Context context, @ColorRes int colorRes) {
        setDrawableTintByFix(drawable, ContextCompat.getColor(context, colorRes));
    }

    /**
     * Tints the drawable with the colour and returns the tinted drawable (the wrapped one before
     * API 23). The drawable is mutated first, so others sharing its state keep their colour.
     */
    public static Drawable setDrawableTintByFix(Drawable drawable, @ColorInt int color) {
        if (drawable == null) return null;
        Drawable wrapped = DrawableCompat.wrap(drawable).mutate();
        DrawableCompat.setTint(wrapped, color);
        return wrapped;
    }

    /**
     * Tints the text view's left, top, right and bottom drawables with colours and sets them back.
     */
    public static void setCompoundDrawablesWithIntrinsicBounds(TextView textView, @ColorInt int left, @ColorInt int top, @ColorInt int right, @ColorInt int bottom) {
        setCompoundDrawableTints(textView, tintOf(left), tintOf(top), tintOf(right), tintOf(bottom));
    }

    /**
     * As {@link #setCompoundDrawablesWithIntrinsicBounds(TextView, int, int, int, int)} with colour
     * resources.
     */
    public static void setCompoundDrawablesWithIntrinsicBounds(Context context, TextView textView, @ColorRes int left, @ColorRes int top, @ColorRes int right, @ColorRes int bottom) {
        setCompoundDrawableTints(textView, tintOf(context, left, false), tintOf(context, top, false),
                tintOf(context, right, false), tintOf(context, bottom, false));
    }

    /**
     * Gives the text view's compound drawables the tint lists of the colour resources, so their
     * colour follows the view's state.
     */
    public static void setTintListForCompoundDrawablesWithIntrinsicBounds(Context context, TextView textView, @ColorRes int left, @ColorRes int top, @ColorRes int right, @ColorRes int bottom) {
        setCompoundDrawableTints(textView, tintOf(context, left, true), tintOf(context, top, true),
                tintOf(context, right, true), tintOf(context, bottom, true));
    }

    public static void setTextAppearance(TextView textView, @StyleRes int styleRes) {
        TextViewCompat.setTextAppearance(textView, styleRes);
    }

    /**
     * A null tint leaves that side's drawable as it is.
     */
    private static void setCompoundDrawableTints(TextView textView, ColorStateList... tints) {
        Drawable[] drawables = textView.getCompoundDrawables();
        for (int i = 0; i < drawables.length; i++) {
            if (tints[i] != null && drawables[i] != null) {
                drawables[i] = DrawableCompat.wrap(drawables[i]).mutate();
                DrawableCompat.setTintList(drawables[i], tints[i]);
            }
        }
        textView.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], drawables[3]);
    }

    private static ColorStateList tintOf(@ColorInt int color) {
        return color == -1 ? null : ColorStateList.valueOf(color);
    }

    private static ColorStateList tintOf(Context context, @ColorRes int colorRes, boolean stateful) {
        if (colorRes == -1) return null;
        return stateful ? AppCompatResources.getColorStateList(context, colorRes)
                : ColorStateList.valueOf(ContextCompat.getColor(context, colorRes));
    }
}
