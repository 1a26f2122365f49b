/*
 * Helpers for a tracking map. animateMarker turns location DTOs into parallel lists of positions,
 * speeds and accuracies. It hands them to one MarkerAnimator per id, and those animators live in a
 * static map shared across calls. interpolate supplies the great-circle position that each
 * animator draws on every frame. The geocoding, camera-bounds, centroid, pixel-scale and
 * static-map URL helpers do not depend on each other or on the animation state. In debug builds
 * they also print intermediate results to standard output.
 */
package com.velrodor.falcontrack.droid.util;

import android.content.Context;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.tortalia.core.IStringUtils;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.datatype.IStringBuilder;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.location.IPolyline;
import com.tortalia.mobile.location.VanilaLocation;
import com.velrodor.falcontrack.sync.dtos.StaticMapOutDTO;
import com.velrodor.falcontrack.util.LocationUtil;
import com.velrodor.messenger.sync.dtos.LocationDTO;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MapUtils {

    /**
     * Keyed by the caller's id and holding the latest animator for each marker, completed ones
     * included. A later call checks it to decide whether to queue points or start over, and to
     * reuse the completed animator's Handler. Entries are replaced but never removed here.
     */
    private static HashMap<String, MarkerAnimator> animators = new HashMap<>();

    /**
     * Starts from the marker's current position and walks through points in order. If this id's
     * animator is still running, the points are queued into it and it keeps its own pace;
     * otherwise a fresh animator is created and posted.
     */
    public static void animateMarker(String id,
                                     Marker marker,
                                     IGenericList<LocationDTO> points,
                                     LatLng finalPosition,
                                     IPolyline polyline,
                                     Circle circle,
                                     MarkerAnimator.IDeltaLatLngChangeListener listener) {

        LatLng currentPosition = marker.getPosition();
        final ArrayList<LatLng> latLngs = new ArrayList<>();
        final ArrayList<Double> speeds = new ArrayList<>();
        final ArrayList<Double> accuracies = new ArrayList<>();

        // The three lists are filled in step, so index i of each describes the same fix;
        // MarkerAnimator relies on that alignment for per-segment timing and circle radius.
        for (LocationDTO locationDTO : points) {
            latLngs.add(new LatLng(locationDTO.latitude, locationDTO.longitude));
            speeds.add(locationDTO.speed);
            accuracies.add(locationDTO.accuracy);
        }


        MarkerAnimator animator = animators.get(id);
        if (animator != null && !animator.isCompleted()) {
            animator.update(latLngs, speeds, currentPosition, marker, polyline, circle, accuracies, listener);
        } else {
            Handler handler;

            // Reusing the old Handler keeps the animation on the looper it already ran on. new
            // Handler() binds to the calling thread's looper, so the first call for an id has to
            // come from a looper thread.
            if (animator!= null && animator.isCompleted()) {
                handler = animator.handler;
            } else {
                handler = new Handler();
            }

            animator = new MarkerAnimator(latLngs, speeds, currentPosition, handler, marker, polyline, circle, accuracies, listener);
            animators.put(id, animator);
            // Posting runs the first frame on the handler's thread, and the animator reschedules
            // itself from then on.
            handler.post(animator);
        }
    }

    /**
     * Spherical linear interpolation along the great circle from a to b, where fraction 0 gives a
     * and 1 gives b. Example: a=(0,0) and b=(0,90) give ad=π/2, so fraction 0.5 gives A=B≈0.707,
     * x1=y1≈0.707 and z1=0, which is latitude 0 and longitude atan2(0.707,0.707)=45°.
     */
    public static LatLng interpolate(float fraction, LatLng a, LatLng b) {
        double lat1 = Math.toRadians(a.latitude);
        double long1 = Math.toRadians(a.longitude);
        double lat2 = Math.toRadians(b.latitude);
        double long2 = Math.toRadians(b.longitude);
        double cosLat1 = Math.cos(lat1);
        double cosLat2 = Math.cos(lat2);
        double cosLat1cosLat2 = Math.cos(lat1) * Math.cos(lat2);
        double sinLat1 = Math.sin(lat1);
        double sinLat2 = Math.sin(lat2);
        // Angular distance between the two points (haversine formula).
        double ad = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin((lat1 - lat2) / 2), 2)
                + cosLat1cosLat2 * Math.pow(Math.sin((long1 - long2) / 2), 2)));

        // Points are practically the same, nothing to interpolate.
        if (Math.sin(ad) < 1e-06) {
            // sin(ad) is also near zero when the points are nearly opposite (ad near π), so those
            // return a as well; returning here keeps the divisions by sin(ad) below away from
            // zero.
            return a;
        }

        double A = Math.sin((1 - fraction) * ad) / Math.sin(ad);
        double B = Math.sin(fraction * ad) / Math.sin(ad);
        // Both points become 3D unit vectors, are blended with weights A and B, and the blend is
        // converted back to latitude and longitude.
        double x1 = A * cosLat1 * Math.cos(long1) + B * cosLat2 * Math.cos(long2);
        double y1 = A * cosLat1 * Math.sin(long1) + B * cosLat2 * Math.sin(long2);
        double z1 = A * sinLat1 + B * sinLat2;
        double latN = Math.atan2(z1, Math.sqrt(Math.pow(x1, 2) + Math.pow(y1, 2)));
        double longN = Math.atan2(y1, x1);

        return new LatLng(Math.toDegrees(latN), Math.toDegrees(longN));
    }

    /**
     * Asks the platform Geocoder for one result, a call that can block on network I/O, and joins
     * all of its address lines with ", ". Example: a max index of 2 with lines X, Y, Z gives "X,
     * Y, Z". Returns an empty string when there is no result or when anything throws.
     */
    public static String getGeoAddress(Context context, double latitude, double longitude) {
        String addressString = "";
        Geocoder geoCoder = new Geocoder(context, Locale.getDefault());
        try {

            List<Address> addresses = geoCoder.getFromLocation(
                    latitude,
                    longitude,
                    1);

            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);

                StringBuilder stringBuilder = new StringBuilder("");
                int maxAddressLine = address.getMaxAddressLineIndex();
                // A max index of 0 means a single line, which is appended without a separator.
                if (maxAddressLine > 0) {
                    int finalLine = maxAddressLine;
                    for (int i = 0; i <= maxAddressLine; i++) {
                        stringBuilder.append(address.getAddressLine(i));
                        if (i < finalLine) {
                            stringBuilder.append(", ");
                        }
                    }
                } else {
                    stringBuilder.append(address.getAddressLine(0));
                }

                addressString = stringBuilder.toString();

                Log.i("GeoCoder", "" + stringBuilder.toString());

                if (MobilePlatformFactoryLocator.getMobilePlatformFactory().getBuildInfo().isDebugBuild()) {
                    System.out.println("GeoCoder : " + stringBuilder.toString());
                }
            } else {
                Log.i("GeoCoder", "No Address returned!");
            }
        } catch (Exception ioException) {
            // Catch network or other I/O problems.
            ioException.printStackTrace();

            Log.e("GeoCoder", "Canont get Address!");
        }
        return addressString;
    }

    /**
     * Formats the first result as the feature name, or the first address line when the name is
     * empty, followed by ", " and the locality. An empty result list makes list.get(0) throw
     * IndexOutOfBoundsException. That case and an IOException both yield "lat/lng : [lat,lng]"
     * instead.
     */
    public static String getGeoAddress2(Context context, double LATITUDE, double LONGITUDE) {
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        StringBuilder sb = new StringBuilder();
        try {
            List<Address> list = geocoder.getFromLocation(
                    LATITUDE, LONGITUDE, 1);
            String address = list.get(0).getAddressLine(0);
            String city = list.get(0).getLocality();
            String name = list.get(0).getFeatureName();
            if (TextUtils.isEmpty(name)) {
                name = address;
            }
            sb.append(name).append(", ").append(city);


            if (MobilePlatformFactoryLocator.getMobilePlatformFactory().getBuildInfo().isDebugBuild()) {
                System.out.println("GeoCoder : " + sb.toString());
            }

        } catch (IOException | IndexOutOfBoundsException e) {
            e.printStackTrace();
            sb.append("lat/lng : [").append(LATITUDE).append(",").append(LONGITUDE).append("]");
        }
        return sb.toString();
    }

    /**
     * Returns a square bounds centred on location, reaching offsetInMeters north, south, east and
     * west. Without usable view bounds that half-side is 177 m. Otherwise it is the smallest of
     * location's distance to each corner and half the view diagonal, multiplied by paddingFactor.
     * Example: a location at the centre of a view with a 2000 m diagonal gives min(1000, 1000,
     * 1000) × 0.7089 ≈ 709 m. LocationUtil.distanceBetween is called with longitude before
     * latitude for each point.
     */
    public static LatLngBounds createBoundsWithMinDiagonal(VanilaLocation location,
                                                           LatLngBounds currentViewBounds) {
        double paddingFactor = 0.7089134627120712;
        // Offset bounds in Meters.
        double offsetInMeters = 177.0;
        if (currentViewBounds != null) {
            if (currentViewBounds.northeast != null
                    && currentViewBounds.southwest != null) {
                // Calculate max offset distance with current bounds extents.
                double distanceToNortheast = LocationUtil.distanceBetween(currentViewBounds.northeast.longitude,
                        currentViewBounds.northeast.latitude, location.longitude,
                        location.latitude);
                double distanceToSouthwest = LocationUtil.distanceBetween(currentViewBounds.southwest.longitude,
                        currentViewBounds.southwest.latitude, location.longitude,
                        location.latitude);
                // Taking absolute values makes only the magnitude of each distance count in the
                // minima below.
                distanceToNortheast = Math.abs(distanceToNortheast);
                distanceToSouthwest = Math.abs(distanceToSouthwest);
                offsetInMeters = Math.min(distanceToNortheast, distanceToSouthwest);
                double diag = LocationUtil.distanceBetween(currentViewBounds.northeast.longitude,
                        currentViewBounds.northeast.latitude, currentViewBounds.southwest.longitude,
                        currentViewBounds.southwest.latitude);
                offsetInMeters = Math.min(offsetInMeters, (diag / 2d));

                offsetInMeters = offsetInMeters * paddingFactor;
            }
        }

        LatLngBounds bounds;
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        // The first build holds only location, so its centre is location itself and both corners
        // are offset from it.
        LatLng current = new LatLng(location.latitude, location.longitude);
        boundsBuilder.include(current);
        bounds = boundsBuilder.build();
        LatLng northEast = offsetLatLng(bounds.getCenter(), offsetInMeters, offsetInMeters);
        LatLng southWest = offsetLatLng(bounds.getCenter(), -offsetInMeters, -offsetInMeters);
        boundsBuilder.include(southWest);
        boundsBuilder.include(northEast);
        // Rebuilding after including both corners yields a bounds spanning them, with location
        // lying between them.
        bounds = boundsBuilder.build();

        // Print Diagonal of Bounds.
        double diagonal = LocationUtil.distanceBetween(northEast.longitude, northEast.latitude,
                southWest.longitude, southWest.latitude);
        // These two side lengths and the diagonal feed only the debug print below.
        double lengthSide = LocationUtil.distanceBetween(northEast.longitude, northEast.latitude,
                bounds.getCenter().longitude, bounds.getCenter().latitude);
        double lengthSide2 = LocationUtil.distanceBetween(southWest.longitude, southWest.latitude,
                bounds.getCenter().longitude, bounds.getCenter().latitude);

        if (MobilePlatformFactoryLocator.getMobilePlatformFactory().getBuildInfo().isDebugBuild()) {
            System.out.println("LatLngDebug : diagonal " + diagonal + " d1 = "
                    + lengthSide + ", d2 = " + lengthSide2);
        }
        return bounds;
    }

    /**
     * Converts metre offsets to degrees with a flat approximation around point. North-south uses
     * the radius directly, while east-west also divides by cos(latitude) because meridians
     * converge. Example: 177 m is 177/6366198 rad ≈ 0.00159° of latitude, and at 60° latitude
     * about 0.00319° of longitude.
     */
    private static LatLng offsetLatLng(LatLng point, double offsetYMeters,
                                       double offsetXMeters) {
        double EARTH_RADIUS = 6.366198E06;
        // Offsets in degrees.
        double offsetX = Math.toDegrees(offsetXMeters / (Math.cos(Math.toRadians(point.latitude)) * EARTH_RADIUS));
        double offsetY = Math.toDegrees(offsetYMeters / EARTH_RADIUS);
        return new LatLng(point.latitude + offsetY, point.longitude + offsetX);
    }


    /**
     * Returns a list with the mean latitude, the mean longitude and, when the built string is
     * non-empty, the points as "lat,lng" pairs separated by "|" and passed through
     * removeLastOccurenceOfYInX with "|". The means are plain arithmetic averages, so (10,20) and
     * (12,22) give (11,21). Expects at least one point, since points.get(0) is read
     * unconditionally and the means divide by the count.
     */
    public static IGenericList<Object> computeCentroid(IGenericList<VanilaLocation> points) {
        int noOfLocations = points.size();
        double latitude = 0;
        double longitude = 0;

        IStringBuilder sb = MobilePlatformFactoryLocator.getMobilePlatformFactory().newStringBuilder();

        IGenericList<Object> return_array = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();

        for (VanilaLocation vanilaLocation : points) {
            latitude += vanilaLocation.latitude;
            longitude += vanilaLocation.longitude;

            sb.appendDouble(vanilaLocation.latitude).appendString(",").appendDouble(vanilaLocation.longitude).appendString("|");
        }

        // The first point is appended again after the loop, so points A and B give A|B|A| before
        // the removeLastOccurenceOfYInX call.
        if (points.get(0) != null) {
            sb.appendDouble(points.get(0).latitude).appendString(",").appendDouble(points.get(0).longitude).appendString("|");
        }

        return_array.add(latitude / noOfLocations);
        return_array.add(longitude / noOfLocations);

        IStringUtils stringUtils = MobilePlatformFactoryLocator.getMobilePlatformFactory().getStringUtils();

        String locationString = sb.toString();
        if (!stringUtils.isNullOrEmpty(locationString)) {
            return_array.add(stringUtils.removeLastOccurenceOfYInX("|", locationString));
        }
        return return_array;
    }

    /**
     * A tile is 256 dp, scaled to pixels by densityDpi/160, and the world is 2^zoom tiles wide.
     * Dividing the scaled tile width by the metres one tile covers along the parallel at latitude
     * gives pixels per metre. Example: densityDpi 320, latitude 0 and zoom 10 give 512 px over
     * about 40,075,017/1024 ≈ 39,136 m, which is ≈ 0.0131 px/m.
     */
    public static double getPixelsPerMeter(double latitude, double zoom,
                                           Resources resources) {
        int TILE_SIZE_PIXELS = 256;
        double EARTH_RADIUS_METERS = 6.378137E06;
        double tileSizeScaled = resources.getDisplayMetrics().densityDpi / 160d * TILE_SIZE_PIXELS;
        double zoomScale = Math.pow(2, zoom);
        return tileSizeScaled / (Math.cos(Math.toRadians(latitude)) * 2 * Math.PI * EARTH_RADIUS_METERS / zoomScale);
    }


    /**
     * Only the center and the path points are URL-encoded; size, zoom and the path style go in as
     * they are. If encoding throws, the URL is returned ending at "&center=" with no center value.
     */
    public static String getEncodedUrl(StaticMapOutDTO staticMapOutDTO) {
        String cmd;

        cmd = "http://maps.googleapis.com/maps/api/staticmap?size=" + staticMapOutDTO.width + "x" + staticMapOutDTO.height + "&zoom=" + staticMapOutDTO.zoomLevel + "&center=";
        StringBuilder center = new StringBuilder();
        center.append(staticMapOutDTO.centerLatitude);
        center.append(",");
        center.append(staticMapOutDTO.centerLongitude);


        try {
            // Path points take precedence over radius. A positive radius adds only the path style,
            // with no points, and with neither only the centre is appended.
            if (staticMapOutDTO.locationPoints != null && staticMapOutDTO.locationPoints.length() > 0) {
                // The style's "|" separators are appended unencoded, while the point list after
                // them goes through URLEncoder.
                StringBuilder sensor = new StringBuilder().append("&sensor=false&path=color:0x00A68B|weight:6|");
                cmd += URLEncoder.encode(center.toString(), "UTF-8")
                        + sensor.toString() + URLEncoder.encode(staticMapOutDTO.locationPoints,
                        "UTF-8");
            } else if (staticMapOutDTO.radius > 0) {
                StringBuilder sensor = new StringBuilder().append("&sensor=false&path=color:0x00A68B|weight:6");
                cmd += URLEncoder.encode(center.toString(), "UTF-8") + sensor.toString();
            } else {
                cmd += URLEncoder.encode(center.toString(), "UTF-8");
            }

            if (MobilePlatformFactoryLocator.getMobilePlatformFactory().getBuildInfo().isDebugBuild()) {
                System.out.println(": STATIC_MAP_URL --> " + cmd);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return cmd;
    }


}
