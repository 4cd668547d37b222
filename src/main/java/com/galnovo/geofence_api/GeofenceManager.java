/*
 * Queued work that adds or clears the job proximity alert. Adding reads the message id from
 * GlobalScope.garminDataStr[0], finds the first job with that id in GlobalScope.garminDataList,
 * and registers an alert with GeofenceRequester's PendingIntent. Removing hands that same
 * PendingIntent to GeofenceRemover. Errors, such as a slot that is not a number, are only logged.
 */
package com.galnovo.geofence_api;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.core.content.ContextCompat;

import com.galnovo.object.GarminData;

import insight.streeteagle.utility.GlobalScope;

/**
 * Extra "shouldAdd" true: puts a geofence (proximity alert) around the job in
 * GlobalScope.garminDataStr[0] once it is in transit. false: removes the job geofences.
 */
public class GeofenceManager extends JobIntentService {

    private static final String TAG = GeofenceManager.class.getSimpleName();

    private static final int JOB_ID = 1013;
    private static final float RADIUS_METERS = 150;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, so an alert expires after one day.
     */
    private static final long EXPIRATION_MILLIS = 24 * 60 * 60 * 1000L;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, GeofenceManager.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        try {
            if (intent.getBooleanExtra("shouldAdd", false)) {
                addGeofence();
            } else {
                // The PendingIntent is the same for every caller, so this clears the alert
                // registered by addGeofence.
                GeofenceRemover.removeGeofences(this, GeofenceRequester.createRequestPendingIntent(this));
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    private void addGeofence() {
        // Without fine-location permission nothing is registered and nothing is reported.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;
        // the slot holds the message id, or a comma list starting with it
        long messageID = Long.parseLong(GlobalScope.garminDataStr[0].split(",")[0].trim());
        for (GarminData job : GlobalScope.garminDataList) {
            if (job.getMessageID() == messageID) {
                // A job at 0,0 is taken as having no position, so no alert is added.
                if (job.getlatitude() == 0 && job.getlongitude() == 0)
                    return;
                LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                manager.addProximityAlert(job.getlatitude(), job.getlongitude(), RADIUS_METERS, EXPIRATION_MILLIS,
                        GeofenceRequester.createRequestPendingIntent(this));
                return;
            }
        }
    }
}
