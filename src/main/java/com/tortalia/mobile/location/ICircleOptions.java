/*
 * Options made from CircleParams by ILocationApi.newCircleOptions and accepted by
 * IVanilaMap.addCircle.
 */
package com.tortalia.mobile.location;

public interface ICircleOptions {
    void build();

    CircleParams getParams();
}
