/*
 * Behaves as a LinearLayoutManager except that an IndexOutOfBoundsException thrown while laying
 * out children is caught and printed instead of propagating, so that layout pass ends early
 * without the exception reaching the RecyclerView.
 */
package com.velrodor.droid.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class LinearLayoutManagerExt extends LinearLayoutManager {

    public LinearLayoutManagerExt(Context context) {
        super(context);
    }

    public LinearLayoutManagerExt(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public LinearLayoutManagerExt(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            // The exception is only logged, and whatever layout the superclass finished before
            // throwing is left as it is.
            e.printStackTrace();
        }
    }
}
