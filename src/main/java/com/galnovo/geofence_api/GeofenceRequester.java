package com.galnovo.geofence_api;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Gives the PendingIntent that the job geofences (LocationManager proximity alerts) are
 * registered with; the system fires it when the device enters or leaves a job's area.
 */
public class GeofenceRequester {

    static final String ACTION_GEOFENCE_TRANSITION = "com.example.android.geofence.ACTION_GEOFENCE_TRANSITION";
    static final String CATEGORY_LOCATION_SERVICES = "com.example.android.geofence.CATEGORY_LOCATION_SERVICES";

    private final Activity activity;

    public GeofenceRequester(Activity activity) {
        this.activity = activity;
    }

    public PendingIntent getRequestPendingIntent() {
        return createRequestPendingIntent(activity);
    }

    /**
     * The same PendingIntent for every caller, so one removal takes away every geofence. Mutable:
     * the system adds whether the area was entered.
     */
    static PendingIntent createRequestPendingIntent(Context context) {
        Intent intent = new Intent(ACTION_GEOFENCE_TRANSITION);
        intent.addCategory(CATEGORY_LOCATION_SERVICES);
        intent.setPackage(context.getPackageName());
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            flags |= PendingIntent.FLAG_MUTABLE;
        return PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, flags);
    }
}
