/*
 * Keeps a floating panel placed on the map just above the currently selected member marker, and
 * fills it with that member's quick info. The constructor registers the panel for global layout
 * callbacks, which cache the panel's half-width and height. bindMap must run before any marker is
 * shown, because showForMarker uses the quick-info view and updatePosition uses the map's
 * projection. Selecting a marker registers this object as the marker's callback and places the
 * panel. Each later updatePosition converts the marker's LatLng to a screen point and writes it
 * into the AbsoluteLayout params. unregisterLayoutListener removes the layout callback.
 */
package com.velrodor.falcontrack.droid.ui.track;

import android.graphics.Point;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsoluteLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.velrodor.falcontrack.controllers.HomeController;
import com.velrodor.falcontrack.domain.track.TrackMemberModel;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.droid.ui.home.HomeActivity;
import com.velrodor.falcontrack.droid.ui.home.MemberQuickInfoView;

/**
 * Positions the info window container manually above the selected marker on the map.
 */
final class MapMarkerInfoWindow implements ViewTreeObserver.OnGlobalLayoutListener{
    private MemberQuickInfoView quickInfoView;
    private AbsoluteLayout.LayoutParams layoutParams;

    private View infoWindowContainer;
    private int windowHalfWidth,windowHeight;
    private int verticalOffset;
    /**
     * MIN_VALUE sentinels make the first updatePosition always lay out. They are not reset by
     * clearSelection, so a panel reshown at the same screen point keeps its earlier params.
     */
    private int lastX = Integer.MIN_VALUE;
    private int lastY = Integer.MIN_VALUE;
    private MemberMarker selectedMarker;
    private GoogleMap map=null;
    private boolean pinned;
    private View quickInfoLayout;

    MapMarkerInfoWindow(View rootView){
        this.infoWindowContainer=rootView.findViewById(R.id.map_marker_info_window_container);
        infoWindowContainer.getViewTreeObserver().addOnGlobalLayoutListener(this);
        layoutParams= (AbsoluteLayout.LayoutParams)this.infoWindowContainer.getLayoutParams();
        // 100dp converted to pixels, e.g. density 2.0 gives 200px of gap between the panel and the
        // marker point.
        this.verticalOffset=(int) (100 * rootView.getResources().getDisplayMetrics().density);
        this.quickInfoLayout = rootView.findViewById(R.id.member_quick_info_layout);
    }

    final void bindMap(GoogleMap googleMap,HomeActivity activity){
        this.map=googleMap;
        this.quickInfoView = new MemberQuickInfoView(quickInfoLayout, activity,(HomeController)activity.getController(),true);
        quickInfoView.fixCardViewLayoutParams();
    }

    final void toggleMarker(final MemberMarker marker){
        if(selectedMarker !=null) {
            // The previous marker stops reporting to this window both when it is deselected and
            // when another marker takes its place.
            selectedMarker.clearCallback();
            // Tapping the selected marker again closes the panel instead of re-showing it.
            if(selectedMarker.equals(marker)){
                clearSelection();
                return;
            }
        }

        showForMarker(marker);
    }

    final void clearSelection(){
        selectedMarker =null;
        if(this.quickInfoView!=null)quickInfoView.hideMe();
        this.infoWindowContainer.setVisibility(View.INVISIBLE);
    }

    final void showForMarker(final MemberMarker marker ){
        if(marker==null)return;
        selectedMarker =marker;
        this.quickInfoView.showMe(((TrackMemberModel)marker.getTag()).member);

        marker.setCallback(this);

        infoWindowContainer.setVisibility(View.VISIBLE);
        updatePosition(marker.marker.getPosition());
    }

    final LatLng getInfoWindowAnchor(MemberMarker marker){
        LatLng pos=marker.marker.getPosition();
        Projection projection=this.map.getProjection();
        Point p=  projection.toScreenLocation(pos);
        // Moves the anchor up by half the panel height, e.g. a marker at screen y=500 with a 300px
        // panel anchors at y=350, then converts back to LatLng.
        p.y-=(this.windowHeight/2);
        return projection.fromScreenLocation(p);
    }

    final void updatePosition(final LatLng pos){
        // Nothing is moved while the panel is hidden.
        if(pos!=null && infoWindowContainer.getVisibility()==View.VISIBLE) {
            Projection projection = this.map.getProjection();
            Point p = projection.toScreenLocation(pos);
            // only relayout when the marker's screen position has changed
            if (this.lastX != p.x || this.lastY != p.y) {
                layoutParams.x = p.x - this.windowHalfWidth;
                // Example: point (400,900), half-width 150, height 300, offset 200 gives x=250 and
                // y=900-300-200+8=408, centring the panel horizontally over the marker.
                layoutParams.y = p.y - this.windowHeight - this.verticalOffset + 8;
                infoWindowContainer.setLayoutParams(layoutParams);
                this.lastX = p.x;
                this.lastY = p.y;
            }
        }
    }

    @Override
    public void onGlobalLayout() {
        // Both sizes stay 0 until the first layout pass, so earlier placements put the panel's
        // left edge at the marker's x.
        this.windowHalfWidth = infoWindowContainer.getWidth()/2;
        this.windowHeight=infoWindowContainer.getHeight();
    }

    final void unregisterLayoutListener(){
        // API 16 and up uses removeOnGlobalLayoutListener; older levels only have the
        // removeGlobalOnLayoutListener name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)infoWindowContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        else infoWindowContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
    }

    final void refresh(){
        if(selectedMarker==null)return;
        TrackMemberModel memberModel=  (TrackMemberModel)selectedMarker.getTag();
        if(memberModel==null)return;
        // Rebinds the member data and re-places the panel. It does nothing if no marker is
        // selected or the marker has no tag.
        this.quickInfoView.onBind(memberModel.member);
        updatePosition(selectedMarker.marker.getPosition());
    }
    final void setPinned(boolean pinned){
        this.pinned=pinned;
    }
    final boolean isPinned(){
        return this.pinned;
    }

    public boolean isShowing(){
        return this.quickInfoView.isShown();
    }
    /**
     * Unlike clearSelection, this keeps selectedMarker and its callback, so redraw can bring the
     * same panel back.
     */
    final void dismiss(){
        this.quickInfoView.hideMe();
        this.infoWindowContainer.setVisibility(View.INVISIBLE);
    }

    final void redraw(){
        // showForMarker returns at once when nothing is selected.
        showForMarker(this.selectedMarker);
    }
}
