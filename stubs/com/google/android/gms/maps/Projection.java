/*
 * Stand-in for com.google.android.gms.maps.Projection (Google Maps Android API): turns points of the earth into
 * pixels of the map's view and back, for the camera of the moment it was taken. Web Mercator: the world is a
 * square of 256 dp times 2^zoom, the camera target at the centre of the view inside the map's padding (bearing
 * and tilt are not drawn, so not counted).
 */
package com.google.android.gms.maps;

import android.graphics.Point;
import android.graphics.Rect;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final double worldSize;
    private final double centerX;
    private final double centerY;
    private final double screenX;
    private final double screenY;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, double tileSize, int width, int height, Rect padding) {
        this.worldSize = tileSize * Math.pow(2d, camera.zoom);
        this.centerX = worldX(camera.target.longitude);
        this.centerY = worldY(camera.target.latitude);
        this.screenX = padding.left + (width - padding.left - padding.right) / 2d;
        this.screenY = padding.top + (height - padding.top - padding.bottom) / 2d;
        this.width = width;
        this.height = height;
    }

    /** The nearest copy of the point, east or west of the target. */
    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location.longitude) - centerX;
        dx -= Math.rint(dx);
        double dy = worldY(location.latitude) - centerY;
        return new Point((int) Math.round(screenX + dx * worldSize), (int) Math.round(screenY + dy * worldSize));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = centerX + (point.x - screenX) / worldSize;
        double y = centerY + (point.y - screenY) / worldSize;
        return new LatLng(latitude(y), x * 360d - 180d);
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(fromScreenLocation(new Point(0, height)),
                fromScreenLocation(new Point(width, 0))));
    }

    /** 0 at 180° west, 1 at 180° east. */
    static double worldX(double longitude) {
        return (longitude + 180d) / 360d;
    }

    /** 0 at the top of the Mercator square (about 85° north), 1 at its bottom. */
    static double worldY(double latitude) {
        double sin = Math.max(-0.9999d, Math.min(0.9999d, Math.sin(Math.toRadians(latitude))));
        return 0.5d - Math.log((1d + sin) / (1d - sin)) / (4d * Math.PI);
    }

    static double latitude(double worldY) {
        return Math.toDegrees(2d * Math.atan(Math.exp((0.5d - worldY) * 2d * Math.PI)) - Math.PI / 2d);
    }
}
