package com.galnovo.background;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.util.List;
import java.util.Locale;

public class LocationUtils {

    /**
     * The address at a position, looked up with the platform Geocoder; null when none can be had.
     */
    public static List<Address> reverseGeocode(Context context, double lat, double lng) {
        try {
            if (!Geocoder.isPresent())
                return null;
            return new Geocoder(context, Locale.getDefault()).getFromLocation(lat, lng, 1);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
