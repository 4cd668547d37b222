/*
 * Runs as queued background work that fetches the latest asset records from the web service, turns
 * each SOAP record into an AssetInfo, and publishes the list through GlobalScope.assetList. A
 * non-empty result is handed to DatabaseIntent with database "Asset" and action "Add". A failed
 * call keeps any earlier list, or leaves an empty one so readers need not test for null. When the
 * caller set "fromMap", the map screen in front gets dataAvailable on its UI thread, whether or
 * not the fetch succeeded.
 */
package com.galnovo.background;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.galnovo.object.AssetInfo;
import com.galnovo.webservice.WebService;

import insight.streeteagle.utility.GlobalScope;
import insight.streeteagle.utility.Map_Screen;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.ksoap2.serialization.SoapObject;

/**
 * Loads the customer's assets with their last known positions (getLatestAsset) into
 * GlobalScope.assetList and stores them for offline lookups. With extra "fromMap" the waiting map
 * screen is told when they are there.
 */
public class GetAVLSdata extends JobIntentService {

    private static final String TAG = GetAVLSdata.class.getSimpleName();

    /**
     * All work for this class is enqueued under this id; GeofenceManager uses 1013.
     */
    private static final int JOB_ID = 1012;

    /**
     * Callers queue work through this rather than starting the service directly.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, GetAVLSdata.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        List<AssetInfo> assets = getLatestAssets();
        // null means the call failed; an empty list is a successful call with no assets and still
        // replaces the old list.
        if (assets != null) {
            GlobalScope.assetList = assets;
            // The database work is queued only when there is something to add.
            if (assets.size() > 0) {
                Intent assetIntent = new Intent(this, DatabaseIntent.class);
                assetIntent.putExtra("database", "Asset");
                assetIntent.putExtra("action", "Add");
                DatabaseIntent.enqueueWork(this, assetIntent);
            }
        } else if (GlobalScope.assetList == null) {
            GlobalScope.assetList = new ArrayList<>();
        }

        if (intent.getBooleanExtra("fromMap", false)) {
            // currentAct is read once into a final local so the Runnable uses the same activity
            // the instanceof check passed.
            final Activity act = GlobalScope.currentAct;
            if (act instanceof Map_Screen) {
                // onHandleWork runs on a worker thread, and dataAvailable belongs to the activity,
                // so it is posted to the UI thread.
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((Map_Screen) act).dataAvailable();
                    }
                });
            }
        }
    }

    /**
     * One record per asset, its values by position: assetID, assetName, assetType, latitude,
     * longitude, lastVehicle, lastScan (yyyy-MM-ddTHH:mm:ss), serviceOptions. null when the call
     * fails.
     */
    private List<AssetInfo> getLatestAssets() {
        SoapObject result = WebService.InvokeMethod("getLatestAsset");
        if (result == null)
            return null;
        List<AssetInfo> assets = new ArrayList<>();
        // The server separates date and time with "T"; the record's text has it replaced by a
        // space before parsing so this pattern matches. The time is read in the device's default
        // zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Each top-level property of the reply is one asset record.
        for (int x = 0; x < result.getPropertyCount(); x++) {
            // Any failure inside a record (a failed cast, a missing property, non-numeric latitude
            // or longitude) drops only that record.
            try {
                SoapObject record = (SoapObject) result.getProperty(x);
                AssetInfo asset = new AssetInfo();
                asset.setassetID(record.getProperty(0).toString());
                asset.setassetName(record.getProperty(1).toString());
                asset.setassetType(record.getProperty(2).toString());
                asset.setlatitude(Double.parseDouble(record.getProperty(3).toString()));
                asset.setlongitude(Double.parseDouble(record.getProperty(4).toString()));
                asset.setlastVehicle(record.getProperty(5).toString());
                // A lastScan that does not parse is stored as null instead of dropping the asset.
                Date lastScan = null;
                try {
                    lastScan = format.parse(record.getProperty(6).toString().replace("T", " "));
                } catch (Exception e) {
                    Log.w(TAG, "last scan: " + e.getMessage());
                }
                asset.setlastScan(lastScan);
                asset.setserviceOptions(record.getProperty(7).toString());
                assets.add(asset);
            } catch (Exception e) {
                // a record that cannot be read is left out
                Log.w(TAG, "asset record " + x + ": " + e.getMessage());
            }
        }
        // May be empty when every record failed, which the caller treats as a successful fetch.
        return assets;
    }
}
