/*
 * Stand-in for com.google.android.gms.maps.model.LatLngBounds (Google Maps Android API): a box from its south-west
 * to its north-east corner. When southwest.longitude > northeast.longitude the box crosses the 180th meridian.
 */
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    /**
     * Takes null corners and a south latitude above the north one, while the library's constructor
     * rejects both, the latter with IllegalArgumentException.
     */
    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public LatLng getCenter() {
        double east = northeast.longitude;
        if (southwest.longitude > east) {
            east += 360d;
        }
        return new LatLng((southwest.latitude + northeast.latitude) / 2d, (southwest.longitude + east) / 2d);
    }

    public boolean contains(LatLng point) {
        return southwest.latitude <= point.latitude && point.latitude <= northeast.latitude
                && containsLongitude(southwest.longitude, northeast.longitude, point.longitude);
    }

    static boolean containsLongitude(double west, double east, double longitude) {
        return west <= east ? (west <= longitude && longitude <= east) : (longitude >= west || longitude <= east);
    }

    /** Grows a box point by point, widening it east or west, whichever way is shorter. */
    public static final class Builder {
        private double south = Double.POSITIVE_INFINITY;
        private double north = Double.NEGATIVE_INFINITY;
        private double west = Double.NaN;
        private double east = Double.NaN;

        public Builder include(LatLng point) {
            south = Math.min(south, point.latitude);
            north = Math.max(north, point.latitude);
            double longitude = point.longitude;
            if (Double.isNaN(west)) {
                west = longitude;
                east = longitude;
            } else if (!containsLongitude(west, east, longitude)) {
                double westward = ((west - longitude) % 360d + 360d) % 360d;
                double eastward = ((longitude - east) % 360d + 360d) % 360d;
                if (westward < eastward) {
                    west = longitude;
                } else {
                    east = longitude;
                }
            }
            return this;
        }

        public LatLngBounds build() {
            if (Double.isNaN(west)) {
                throw new IllegalStateException("no included points");
            }
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
