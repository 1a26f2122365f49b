package com.velrodor.falcontrack.droid.util;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.velrodor.messenger.sync.dtos.LocationDTO;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * The bounding box of the country a location lies in, to keep place searches near the user. The
 * countries' outlines and boxes are data, in country_borders.txt beside this class; they are read
 * on first use.
 */
public final class CountryLatLngBounds {

    /**
     * The whole earth, for a location that lies in no known country.
     */
    public static final LatLngBounds BOUNDS_EARTH = new LatLngBounds(new LatLng(-90, -180), new LatLng(90, 179.999999));

    private static ArrayList<Country> countries;

    private CountryLatLngBounds() {
    }

    public static LatLngBounds getBoundsFor(LocationDTO location) {
        for (Country country : getCountries()) {
            if (country.contains(location.longitude, location.latitude)) {
                return country.bounds;
            }
        }
        return BOUNDS_EARTH;
    }

    private static synchronized ArrayList<Country> getCountries() {
        if (countries == null) {
            countries = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    CountryLatLngBounds.class.getResourceAsStream("country_borders.txt"), "UTF-8"))) {
                Country country = null;
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("#")) continue;
                    String[] fields = line.split(" ");
                    if (Character.isLetter(line.charAt(0))) {
                        country = new Country(new LatLngBounds(
                                new LatLng(Double.parseDouble(fields[1]), Double.parseDouble(fields[2])),
                                new LatLng(Double.parseDouble(fields[3]), Double.parseDouble(fields[4]))));
                        countries.add(country);
                    } else {
                        double[] outline = new double[fields.length * 2];
                        for (int i = 0; i < fields.length; i++) {
                            int comma = fields[i].indexOf(',');
                            outline[2 * i] = Double.parseDouble(fields[i].substring(0, comma));
                            outline[2 * i + 1] = Double.parseDouble(fields[i].substring(comma + 1));
                        }
                        country.outlines.add(outline);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return countries;
    }

    private static final class Country {
        final LatLngBounds bounds;
        final ArrayList<double[]> outlines = new ArrayList<>();

        Country(LatLngBounds bounds) {
            this.bounds = bounds;
        }

        /**
         * Even-odd test: a ray from the point crosses an outline's edges an odd number of times
         * when the point is inside it.
         */
        boolean contains(double lng, double lat) {
            for (double[] p : outlines) {
                boolean inside = false;
                for (int i = 0, j = p.length - 2; i < p.length; j = i, i += 2) {
                    if ((p[i + 1] > lat) != (p[j + 1] > lat)
                            && lng < (p[j] - p[i]) * (lat - p[i + 1]) / (p[j + 1] - p[i + 1]) + p[i]) {
                        inside = !inside;
                    }
                }
                if (inside) return true;
            }
            return false;
        }
    }
}
