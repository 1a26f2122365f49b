/*
 * Stand-in for com.google.android.gms.maps.MapView (Google Maps Android API): a FrameLayout that holds a stand-in
 * GoogleMap (which draws nothing) and hands it the touches that reach the view. The host's lifecycle calls have
 * nothing to start or stop but onDestroy, which drops the map's pending events.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final GoogleMap map;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.map = new GoogleMap(this);
    }

    /** The map comes on the next turn of the main looper; its first camera idle follows. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        map.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
                map.showFirstTime();
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return map.onTouchEvent(event);
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        map.destroy();
    }
}
