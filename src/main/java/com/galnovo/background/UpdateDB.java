/*
 * Background job, queued through enqueueWork under job id 1011, that sends a status change for
 * dispatch records to updateWorkStatus. It fills GlobalScope.garminDataStr with the message ids
 * and the intent's choice, calls the service on the worker thread, and on a Success reply to a
 * "Deleted" choice removes the sent records from GlobalScope.garminDataList. Any exception is
 * printed and the work ends.
 */
package com.galnovo.background;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.galnovo.object.GarminData;
import com.galnovo.webservice.WebService;

import insight.streeteagle.utility.GlobalScope;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class UpdateDB extends JobIntentService {

    private static final int JOB_ID = 1011;
    private static final String TAG = "UpdateDB";

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, UpdateDB.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        try {
            String choice = intent.getStringExtra("choice");
            String type = intent.getStringExtra("type");
            // Types are matched with contains, so the default accepts records typed "W", "T-in" or
            // "T-out", and also any other substring of that text.
            if (type == null) {
                type = "W,T-in,T-out";
            }

            List<GarminData> tempGarminDataList = new ArrayList<>();
            if (GlobalScope.garminDataList.size() > 0) {
                // For "Transit" the id list is not rebuilt; the caller must already have put the
                // id in garminDataStr[0].
                if(!choice.equals("Transit")) {
                    String tempGarminDataStr = "";
                    for (GarminData garminData : GlobalScope.garminDataList) {
                        // Wrapping both sides in commas stops partial matches and skips repeats:
                        // ids 5, 7, 5 give ",5,7", since ",5,7," already holds ",5,".
                        if (type.contains(garminData.getmsgType()) && !(tempGarminDataStr + ",").contains("," + garminData.getMessageID() + ",")) {
                            tempGarminDataStr += "," + garminData.getMessageID();
                            tempGarminDataList.add(garminData);
                        }
                    }
                    // Drops the leading comma; if no record matched, the string is empty,
                    // substring throws, and nothing is sent.
                    tempGarminDataStr = tempGarminDataStr.substring(1);
                    GlobalScope.garminDataStr[0] = tempGarminDataStr;
                }
                GlobalScope.garminDataStr[1] = choice;
                WebService.setExtra(GlobalScope.garminDataStr[0], GlobalScope.garminDataStr[1], GlobalScope.getCurrentUTC(), GlobalScope.currentLocation.getLatitude(), GlobalScope.currentLocation.getLongitude());

                SoapObject reply = WebService.InvokeMethod("updateWorkStatus");
                if (reply != null) {
                    String status = reply.getProperty("updateWorkStatusResult").toString();

                    Log.i("SE - Update Status:",status);

                    if (status.startsWith("Success")) {
                        if(choice.equals("Deleted")) {
                            GlobalScope.garminDataList.removeAll(tempGarminDataList);
                        }
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
