/*
 * Options made from PolylineParams by ILocationApi.newPolylineOptions and passed to
 * IVanilaMap.addPolyline.
 */
package com.tortalia.mobile.location;

public interface IPolylineOptions {
    void build();

    PolylineParams getParams();
}
