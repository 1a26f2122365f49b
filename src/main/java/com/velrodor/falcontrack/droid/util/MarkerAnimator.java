/*
 * Moves a marker, its accuracy circle and an optional polyline through a list of positions by
 * reposting itself on a Handler every 16 ms. Each batch spends up to TOTAL_TIME across its
 * segments. initSegments splits that time per segment from the speeds, and run interpolates
 * between fromPosition and toPosition with MapUtils.interpolate, advancing segmentIndex as
 * segments finish. update only stores a pending batch, which run adopts when the current batch
 * ends.
 */
package com.velrodor.falcontrack.droid.util;

import android.os.Handler;
import android.os.SystemClock;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.tortalia.droid.location.PolylineWrapper;
import com.tortalia.mobile.location.IPolyline;

import java.util.ArrayList;
import java.util.List;


public class MarkerAnimator implements Runnable {
    /**
     * Time budget in milliseconds for one batch.
     */
    private static final long TOTAL_TIME = 8000;
    /**
     * Package-private so MapUtils can hand it to the next animator for the same id.
     */
    Handler handler;
    private IDeltaLatLngChangeListener listener;
    private ArrayList<LatLng> points;
    private ArrayList<Double> accuracies;
    /**
     * Pending batch filled by update. It becomes points when the current batch ends, and
     * initSegments then resets it to empty lists.
     */
    private ArrayList<Double> pendingSpeeds;
    private ArrayList<Double> pendingAccuracies;
    private ArrayList<LatLng> pendingPoints;
    /**
     * Index into points of the current target; toPosition is points.get(segmentIndex).
     */
    int segmentIndex;
    float segmentTime;
    LatLng fromPosition;
    LatLng toPosition;
    private Marker marker;
    long segmentStartTime;
    private IPolyline polyline;
    private Interpolator interpolator;
    private boolean completed;
    /**
     * Duration in milliseconds for each segment, with the same length as the batch.
     */
    private float[] segmentDurations;
    private Circle circle;

    MarkerAnimator(ArrayList<LatLng> latLngs,
                   ArrayList<Double> speeds,
                   LatLng currentPosition,
                   Handler handlerInst,
                   Marker markerObj,
                   IPolyline polyline,
                   Circle circleObj,
                   ArrayList<Double> accuraciesInst,
                   IDeltaLatLngChangeListener listenerInst) {

        this.points = latLngs;
        this.accuracies = accuraciesInst;
        interpolator = new LinearInterpolator();
        this.handler = handlerInst;
        this.marker = markerObj;
        this.circle = circleObj;

        this.polyline = polyline;
        this.listener = listenerInst;

        initSegments(latLngs, speeds, currentPosition);

    }

    /**
     * segmentTime is 8000 divided by the batch size, using long division. With no positive speed
     * every segment gets segmentTime. Otherwise a moving segment gets segmentTime ×
     * speed/maxSpeed, and zero-speed segments share whatever is left of 8000. Example: 4 points
     * with speeds 10, 5, 0, 0 give 2000, 1000, 2500, 2500 ms. Expects a non-empty latLngs and a
     * speeds list of the same length, as animateMarker builds them.
     */
    private void initSegments(ArrayList<LatLng> latLngs, ArrayList<Double> speeds, LatLng currentPosition) {
        segmentTime = TOTAL_TIME / latLngs.size();
        this.segmentDurations = new float[latLngs.size()];

        double maxSpeed = 0;

        for (Double speed : speeds) {
            maxSpeed = Math.max(maxSpeed, speed);
        }

        if (maxSpeed == 0) {
            // no speed information, assign same time for all points
            for (int i = 0; i < segmentDurations.length; i++) {
                segmentDurations[i] = segmentTime;
            }
        } else {
            int index = 0;

            double usedTime = 0;

            ArrayList<Integer> zeroSpeedsIndexes = new ArrayList<>();

            for (Double speed : speeds) {
                if (speed == 0) {
                    zeroSpeedsIndexes.add(index);
                    segmentDurations[index++] = 0;
                    continue;
                }

                double time = segmentTime * (speed / maxSpeed);

                segmentDurations[index++] = (float) time;
                usedTime += time;
            }

            // Zero-speed segments share the time left over.
            double remainingTime = (TOTAL_TIME - usedTime) / zeroSpeedsIndexes.size();

            for (Integer zeroSpeedsIndex : zeroSpeedsIndexes) {
                segmentDurations[zeroSpeedsIndex] = (float) remainingTime;
            }

        }

        segmentStartTime = SystemClock.uptimeMillis();

        this.segmentIndex = 0;

        // The first segment runs from where the marker is now to the first point of the batch.
        this.fromPosition = currentPosition;
        toPosition = latLngs.get(segmentIndex);

        pendingPoints = new ArrayList<>();
        pendingSpeeds = new ArrayList<>();
        pendingAccuracies = new ArrayList<>();
    }

    /**
     * Queues a batch without disturbing the one in progress. Points still pending from an earlier
     * update that are missing from the new batch are appended to it with their speed and accuracy,
     * so an unplayed batch is merged rather than dropped. The passed lists are modified and then
     * kept as the pending batch.
     */
    public void update(ArrayList<LatLng> latLngArrayList,
                       ArrayList<Double> speeds,
                       LatLng currentPosition,
                       Marker markerObj,
                       IPolyline polyline,
                       Circle circleObj, ArrayList<Double> accuracies, IDeltaLatLngChangeListener listenerInst) {

        // Carry over still pending points that are not in the new batch.
        int pendingIndex = 0;
        for (LatLng nextPoint : pendingPoints) {
            // LatLng equality compares coordinates, so a pending point already present in the new
            // batch is not added again.
            if (!latLngArrayList.contains(nextPoint)) {
                latLngArrayList.add(nextPoint);
                speeds.add(pendingSpeeds.get(pendingIndex));
                accuracies.add(pendingAccuracies.get(pendingIndex));
            }
            pendingIndex++;
        }


        this.pendingPoints = latLngArrayList;
        this.pendingSpeeds = speeds;
        this.pendingAccuracies = accuracies;


        this.listener = listenerInst;


    }


    @Override
    public void run() {
        long elapsed = SystemClock.uptimeMillis() - this.segmentStartTime;


        // Fraction of the current segment that has elapsed; with the linear interpolator v equals
        // t. A zero-duration segment gives Infinity once any time has passed, so it finishes on
        // the next frame.
        float t = elapsed / this.segmentDurations[this.segmentIndex];

        float v = interpolator.getInterpolation(t);

        LatLng fromPos = this.fromPosition;
        LatLng toPos = this.toPosition;
        // Uses this segment's accuracy, or the last one once segmentIndex runs past the accuracy
        // list.
        double radius = this.segmentIndex < this.accuracies.size()
                ? this.accuracies.get(this.segmentIndex)
                : this.accuracies.get(this.accuracies.size() - 1);

        LatLng position = MapUtils.interpolate(v, fromPos,
                toPos);


        this.marker.setPosition(position);


        this.circle.setCenter(position);
        this.circle.setRadius(radius);


        if (this.polyline != null) {
            // Casts to PolylineWrapper and edits the underlying map polyline directly, appending
            // each new position so the line grows behind the marker.
            PolylineWrapper polylineWrapper = (PolylineWrapper) this.polyline;
            Polyline mapPolyline = polylineWrapper.mPolyline;
            List<LatLng> points = mapPolyline.getPoints();

            if (!points.contains(position)) {
                points.add(position);
            }

            mapPolyline.setPoints(points);
        }

        if (this.listener != null) {
            this.listener.onDeltaChange(position, radius);
        }

        // At the end of a segment, the last segment switches to the pending batch or finishes; any
        // other segment advances to the next point.
        if (v >= 1) {
            if (segmentIndex >= this.points.size() - 1) {

                this.points = this.pendingPoints;
                this.accuracies = this.pendingAccuracies;

                if (this.points != null && this.points.size() > 0) {
                    // The next batch starts from the point just reached.
                    initSegments(this.pendingPoints, this.pendingSpeeds, this.toPosition);

                    this.segmentStartTime = SystemClock.uptimeMillis();

                    // Repeat once every 16 ms until the segment is complete.
                    this.handler.postDelayed(this, 16);

                } else {
                    // completed makes MapUtils start a new animator on its next call instead of
                    // queuing into this one.
                    this.completed = true;
                    if (this.listener != null) {
                        this.listener.onAnimationComplete();
                    }
                }

            } else {
                // There are still points to go so start a new segment.
                // The final position of this segment is the initial position of the next.
                this.fromPosition = this.toPosition;
                segmentIndex++;
                this.toPosition = this.points.get(this.segmentIndex);

                this.segmentStartTime = SystemClock.uptimeMillis();

                // Repeat once every 16 ms until the segment is complete.
                this.handler.postDelayed(this, 16);
            }

        } else if (v < 1) {
            this.handler.postDelayed(this, 16);
        } else {
            // Reached only when v is NaN, which happens when elapsed time and segment duration are
            // both 0. The animation then stops without calling onAnimationComplete.
            this.completed = true;
        }
    }


    public boolean isCompleted() {
        return completed;
    }


    /**
     * onDeltaChange fires on every frame with the drawn position and circle radius.
     * onAnimationComplete fires once a batch ends with nothing pending.
     */
    public interface IDeltaLatLngChangeListener {
        void onDeltaChange(LatLng position, double radius);

        void onAnimationComplete();
    }
}
