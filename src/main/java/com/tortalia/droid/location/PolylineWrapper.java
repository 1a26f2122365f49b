/*
 * Pairs a polyline drawn on the map with its params. remove and setVisible act on the live line,
 * while the params and tag are held only by this wrapper.
 */
package com.tortalia.droid.location;

import com.google.android.gms.maps.model.Polyline;
import com.tortalia.mobile.location.IPolyline;
import com.tortalia.mobile.location.PolylineParams;

public class PolylineWrapper implements IPolyline {
    public Polyline mPolyline;
    private PolylineParams params;
    private Object tag;
    public PolylineWrapper(Polyline polyline,
                           PolylineParams params) {
        this.mPolyline = polyline;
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
    public PolylineParams getPolylineParams() {
        return this.params;
    }

    @Override
    public void remove() {
        mPolyline.remove();
    }

    @Override
    public void setVisible(boolean isVisible) {
       // The visibility change is not written back into the stored params.
       mPolyline.setVisible(isVisible);
    }
}
