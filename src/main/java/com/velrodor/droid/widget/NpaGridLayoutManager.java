package com.velrodor.droid.widget;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/**
 * A {@link GridLayoutManager} with no predictive item animations, as {@link NpaLinearLayoutManager}.
 */
public class NpaGridLayoutManager extends GridLayoutManager {

    public NpaGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
