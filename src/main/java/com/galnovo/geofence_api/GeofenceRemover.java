/*
 * Removes proximity alerts registered with a PendingIntent. The static removeGeofences does the
 * removal for any Context. The instance method wraps it with a class-wide flag so two removals
 * through it cannot overlap.
 */
package com.galnovo.geofence_api;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.location.LocationManager;

/**
 * Removes the geofences registered with a PendingIntent.
 */
public class GeofenceRemover {

    /**
     * Shared by all instances and read or written only under the class lock.
     */
    private static boolean inProgress = false;

    private final Activity activity;

    public GeofenceRemover(Activity activity) {
        this.activity = activity;
    }

    /**
     * @throws UnsupportedOperationException when a removal is already under way
     */
    public void removeGeofencesByIntent(PendingIntent requestIntent) {
        // The check and the set happen under one lock, so two threads cannot both find the flag
        // false.
        synchronized (GeofenceRemover.class) {
            if (inProgress)
                throw new UnsupportedOperationException("A geofence removal is already in progress");
            inProgress = true;
        }
        try {
            removeGeofences(activity, requestIntent);
        } finally {
            synchronized (GeofenceRemover.class) {
                inProgress = false;
            }
        }
    }

    /**
     * GeofenceManager calls this directly, without the in-progress flag.
     */
    static void removeGeofences(Context context, PendingIntent requestIntent) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager != null)
            manager.removeProximityAlert(requestIntent);
    }
}
