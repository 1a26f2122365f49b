package com.velrodor.droid.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * A {@link LinearLayoutManager} with no predictive item animations: lists whose adapter changes
 * between layout passes then avoid RecyclerView's "Inconsistency detected" crash.
 */
public class NpaLinearLayoutManager extends LinearLayoutManager {

    public NpaLinearLayoutManager(Context context) {
        super(context);
    }

    public NpaLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
