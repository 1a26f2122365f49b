/*
 * Draws a divider drawable between the visible children of a linear layout, in either orientation.
 * While measuring, measureChildWithMargins gives each child that qualifies a leading margin as
 * thick as the divider. onDraw then paints the divider into that gap. Both use the same
 * hasDividerBeforeChild rule, so the space and the drawing stay matched. setDividerDrawable caches
 * the divider's intrinsic size and turns drawing on or off, and only the SHOW_DIVIDER_MIDDLE bit
 * of showDividers is consulted.
 */
package com.velrodor.droid.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A {@link LinearLayout} that draws a divider drawable between its visible children.
 */
final class DividerLinearLayout extends LinearLayout {
    private Drawable divider;
    /**
     * Cached intrinsic size of the divider, 0 when there is none; the width is the gap used
     * horizontally and the height the gap used vertically.
     */
    private int dividerWidth;
    private int dividerHeight;
    private int showDividers;
    /**
     * Inset from both ends of each divider along the cross axis, added on top of the view's own
     * padding.
     */
    private int dividerPadding;

    /**
     * The attribute order fixes the TypedArray indices read in the constructor: 0 divider, 1
     * showDividers, 2 dividerPadding.
     */
    private static final int[] dividerAttrs = {
            android.R.attr.divider,
            android.R.attr.showDividers,
            android.R.attr.dividerPadding
    };

    public DividerLinearLayout(Context context, int defStyle) {
        super(context);
        TypedArray a = context.obtainStyledAttributes(null, dividerAttrs, defStyle, 0);
        // Goes through setDividerDrawable so the cached size and the will-not-draw flag come from
        // the styled drawable.
        setDividerDrawable(a.getDrawable(0));
        dividerPadding = a.getDimensionPixelSize(2, 0);
        showDividers = a.getInteger(1, 0);
        a.recycle();
    }

    @Override
    public final void setDividerDrawable(Drawable divider) {
        // Passing the drawable already set returns early and skips the layout request; null
        // followed by null also stops here.
        if (divider == this.divider) return;
        this.divider = divider;
        if (divider != null) {
            dividerWidth = divider.getIntrinsicWidth();
            dividerHeight = divider.getIntrinsicHeight();
        } else {
            dividerWidth = 0;
            dividerHeight = 0;
        }
        // With no divider the view is marked as not drawing, so onDraw is skipped.
        setWillNotDraw(divider == null);
        requestLayout();
    }

    @Override
    protected final void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        // The gap is written into the child's own layout params, and onDraw reads it back from
        // there to place the divider.
        int index = indexOfChild(child);
        int orientation = getOrientation();
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
        if (hasDividerBeforeChild(index)) {
            if (orientation == VERTICAL) {
                params.topMargin = dividerHeight;
            } else {
                params.leftMargin = dividerWidth;
            }
        }

        final int count = getChildCount();
        if (index == count - 1 && hasDividerBeforeChild(count)) {
            if (orientation == VERTICAL) {
                params.bottomMargin = dividerHeight;
            } else {
                params.rightMargin = dividerWidth;
            }
        }

        super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed);
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        if (divider != null) {
            int orientation = getOrientation();
            if (orientation == VERTICAL) {
                final int count = getChildCount();
                for (int i = 0; i < count; i++) {
                    final View child = getChildAt(i);
                    if (child != null && child.getVisibility() != GONE) {
                        if (hasDividerBeforeChild(i)) {
                            final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) child
                                    .getLayoutParams();
                            // The divider starts at the top of the margin gap: a child whose top
                            // is 120, with dividerHeight 2, gets its divider drawn from 118 to
                            // 120.
                            final int top = child.getTop() - lp.topMargin;
                            drawHorizontalDivider(canvas, top);
                        }
                    }
                }
                final int count2 = getChildCount();
                if (hasDividerBeforeChild(count2)) {
                    final View child = getChildAt(count2 - 1);
                    int bottom = 0;
                    if (child == null) {
                        bottom = getHeight() - getPaddingBottom() - dividerHeight;
                    } else {
                        bottom = child.getBottom();
                    }
                    drawHorizontalDivider(canvas, bottom);
                }
            } else {
                final int count = getChildCount();
                for (int i = 0; i < count; i++) {
                    final View child = getChildAt(i);
                    if (child != null && child.getVisibility() != GONE) {
                        if (hasDividerBeforeChild(i)) {
                            final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) child
                                    .getLayoutParams();
                            final int left = child.getLeft() - lp.leftMargin;
                            drawVerticalDivider(canvas, left);
                        }
                    }
                }
                final int count2 = getChildCount();
                if (hasDividerBeforeChild(count2)) {
                    final View child = getChildAt(count2 - 1);
                    int right = 0;
                    if (child == null) {
                        right = getWidth() - getPaddingRight() - dividerWidth;
                    } else {
                        right = child.getRight();
                    }
                    drawVerticalDivider(canvas, right);
                }
            }

        }

        super.onDraw(canvas);
    }

    private void drawHorizontalDivider(Canvas canvas, int top) {
        // Spans the width inside the padding, narrowed by dividerPadding on each side: width 300,
        // paddings 10 and dividerPadding 8 give bounds from 18 to 282.
        divider.setBounds(getPaddingLeft() + dividerPadding, top,
                getWidth() - getPaddingRight() - dividerPadding, top + dividerHeight);
        divider.draw(canvas);
    }

    private void drawVerticalDivider(Canvas canvas, int left) {
        // Spans the height inside the padding, narrowed by dividerPadding at the top and bottom,
        // and is dividerWidth wide starting at left.
        divider.setBounds(left, getPaddingTop() + dividerPadding, left + dividerWidth, getHeight()
                - getPaddingBottom() - dividerPadding);
        divider.draw(canvas);
    }

    private boolean hasDividerBeforeChild(int childIndex) {
        // Index 0 has nothing before it, and an index equal to the child count lies past the last
        // child, so neither gets a divider.
        if (childIndex == 0 || childIndex == getChildCount()) {
            return false;
        }
        // A child gets a divider only when some earlier child is not GONE: with [A GONE, B, C],
        // index 1 gives false and index 2 gives true.
        if ((showDividers & SHOW_DIVIDER_MIDDLE) != 0) {
            boolean hasVisibleViewBefore = false;
            for (int i = childIndex - 1; i >= 0; i--) {
                if (getChildAt(i).getVisibility() != GONE) {
                    hasVisibleViewBefore = true;
                    break;
                }
            }
            return hasVisibleViewBefore;
        }
        return false;
    }
}
