/*
 * Turns taps on RecyclerView rows into item-click callbacks. onInterceptTouchEvent finds the child
 * under each event, and when the gesture detector recognises a single tap it reports that child
 * and its layout position to the listener.
 */
package com.velrodor.falcontrack.droid.util;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class RecyclerItemTouchListener implements RecyclerView.OnItemTouchListener {

    private OnItemClickListener itemClickListener;

    private GestureDetector gestureDetector;

    public RecyclerItemTouchListener(Context c, final OnItemClickListener listener) {
        itemClickListener = listener;
        // Only onSingleTapUp returns true, so the detector's onTouchEvent reports true on the up
        // event of a tap and false for drags or long presses.
        gestureDetector = new GestureDetector(c, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent event) {
        View childView = view.findChildViewUnder(event.getX(),event.getY());
        // A null listener, or an event that lands on no child, lets the event pass on uncaught.
        if(childView!=null && itemClickListener != null && gestureDetector.onTouchEvent(event)){
            this.itemClickListener.onItemClick(childView,view.getChildLayoutPosition(childView));
            return true;
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }
}
