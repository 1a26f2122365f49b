/*
 * Pairs a circle already drawn on the map with the params it was built from. Visibility and
 * removal go straight to the map circle. The tag lives only in this wrapper, and getCircleParams
 * returns the stored params, which setVisible does not update.
 */
package com.tortalia.droid.location;

import com.google.android.gms.maps.model.Circle;
import com.tortalia.mobile.location.CircleParams;
import com.tortalia.mobile.location.ICircle;

public class CircleWrapper implements ICircle {
    public final Circle mCircle;
    private final CircleParams params;
    public Object tag;

    public CircleWrapper(Circle circle,
                         CircleParams params) {
        this.mCircle = circle;
        this.params = params;
    }

    @Override
    public void setTag(Object tag) {
        this.tag = tag;
    }

    @Override
    public Object getTag() {
        return this.tag;
    }

    @Override
    public void setVisible(boolean isVisible) {
        mCircle.setVisible(isVisible);
    }

    @Override
    public CircleParams getCircleParams() {
        return this.params;
    }

    @Override
    public void remove() {
        mCircle.remove();
    }
}
