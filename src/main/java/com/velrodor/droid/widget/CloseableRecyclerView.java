/*
 * Adds no behaviour of its own: each of the three constructors passes its arguments unchanged to
 * the RecyclerView constructor.
 */
package com.velrodor.droid.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * The {@link RecyclerView} the app's layouts inflate for their lists.
 */
public class CloseableRecyclerView extends RecyclerView {

    public CloseableRecyclerView(Context context) {
        super(context);
    }

    /**
     * Inflation from XML uses this constructor; attrs may be null.
     */
    public CloseableRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CloseableRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
