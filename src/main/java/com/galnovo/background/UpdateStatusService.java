/*
 * Background job, queued through enqueueWork under job id 1010, that reports one status for one
 * message id to updateWorkStatus and only logs the result. Unlike UpdateDB it reads no shared id
 * slot and changes no local record.
 */
package com.galnovo.background;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.galnovo.webservice.WebService;

import insight.streeteagle.utility.GlobalScope;

import org.ksoap2.serialization.SoapObject;

public class UpdateStatusService extends JobIntentService {

    private static final int JOB_ID = 1010;
    private static final String TAG = "UpdateStatusService";

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, UpdateStatusService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        String msgId = intent.getStringExtra("msgId");
        String statusType = intent.getStringExtra("statusType");

        // Without a known location nothing is sent and the work is dropped, not retried.
        if (GlobalScope.currentLocation != null) {
            WebService.setExtra(msgId, statusType, GlobalScope.getCurrentUTC(), GlobalScope.currentLocation.getLatitude(), GlobalScope.currentLocation.getLongitude());
            SoapObject reply = WebService.InvokeMethod("updateWorkStatus");
            if (reply != null) {
                String status = reply.getProperty("updateWorkStatusResult").toString();
                Log.i("SE - Update Status:",status);
            }
        }
    }
}
