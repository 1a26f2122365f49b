/*
 * Handles markers that sit on the same spot. It groups markers whose positions are equal or whose
 * LocationUtil distance is below 1, and it removes markers with status 0 from the map where they
 * share a spot with others. It then rotates each remaining group's markers so they fan out.
 * markers and status are parallel lists indexed together. A marker joins at most one group, the
 * first earlier unvisited marker it matches, and it is compared only with that group's first
 * marker, not with the other members.
 */
package com.velrodor.falcontrack.viewmodel;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.location.IMarker;
import com.tortalia.mobile.location.VanilaLocation;
import com.velrodor.falcontrack.util.LocationUtil;

public class MarkerOverlappingFixAlgorithm {

    public static void findAndRotateOverlappingKidMarkers(IGenericList<? extends IMarker> markers, IGenericList<Integer> status) {

        IGenericList<IGenericList<IMarker>> markerList = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();
        // A value of 1 marks a marker already placed in an earlier group; index i needs no mark
        // because the outer loop never returns to it.
        int[] isVisitedArr = new int[markers.size()];

        for(int i = 0; i < markers.size(); i++) {

            if(isVisitedArr[i] == 1)
                continue;

            IMarker selectedMarker = markers.get(i);
            VanilaLocation selectedLocation = selectedMarker.getPosition();

            IGenericList<IMarker> overlapped = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();
            IGenericList<IMarker> offlineList = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();

            overlapped.add(selectedMarker);

            if (status.get(i) == 0)
                offlineList.add(selectedMarker);

            for(int j = i+1; j < markers.size(); j++) {
                if(isVisitedArr[j] == 1)
                    continue;

                IMarker latLng2Marker = markers.get(j);
                if(latLng2Marker != null) {
                    VanilaLocation latLng2Location = latLng2Marker.getPosition();

                    double distanceBetween = LocationUtil.distanceBetween(selectedLocation.latitude, selectedLocation.longitude, latLng2Location.latitude, latLng2Location.longitude);

                    if (latLng2Location.equals(selectedLocation) || distanceBetween < (1)) {
                        overlapped.add(latLng2Marker);
                        isVisitedArr[j] = 1;
                        if (status.get(j) == 0)
                            offlineList.add(latLng2Marker);
                    }
                }
            }

            // Example: for the group [A status 0, B status 1, C status 0], two of three are
            // offline, so A and C are removed and the group keeps only B.
            if(offlineList.size() > 1) {
                // When every member has status 0, the first stays on the map and the rest are
                // removed, leaving a one-marker group that gets no rotation.
                if(offlineList.size() == overlapped.size()) {
                    int markerIndex = 0;
                    for (IMarker marker : overlapped) {
                        if(markerIndex == 0) {
                            markerIndex++;
                            continue;
                        }
                        marker.remove();
                        markerIndex++;
                    }
                    overlapped = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();
                    overlapped.add(offlineList.get(0));
                } else {
                    for (IMarker o : offlineList) {
                        overlapped.remove(o);
                        o.remove();
                    }
                }
            } else if(offlineList.size() == 1 && overlapped.size() > 1) {
                // A lone offline marker is dropped only when another marker shares its spot; a
                // single offline marker with no neighbours stays.
                overlapped.remove(offlineList.get(0));
                offlineList.get(0).remove();
            }
            markerList.add(overlapped);
        }

        for (IGenericList<IMarker> iMarkers : markerList) {
            int index = 0;
            for (IMarker o : iMarkers) {
                float rotation;
                // Two markers get -20 and 20 degrees; a one-marker group keeps 0.
                if(iMarkers.size() == 2) {
                    if(index == 0)
                        rotation = -20;
                    else if(index == 1)
                        rotation = 20;
                    else
                        rotation = 0;
                } else if(iMarkers.size() > 2) {
                    // For groups larger than 2, entries before mid tilt left in growing steps and
                    // entries after it tilt right; with 5 markers mid is 2 and the angles are -45,
                    // -90, 0, 45, 90.
                    int mid = iMarkers.size()/2;

                    if (index < mid)
                        rotation = -(index+1)*45;
                    else if(index > mid)
                        rotation = (index-mid)*45;
                    else
                        rotation = 0;
                } else
                    rotation = 0;
                o.setRotation(rotation);
                index++;
            }
        }
    }
}
