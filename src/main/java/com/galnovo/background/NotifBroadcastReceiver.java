/*
 * Acts on a notification action broadcast: cancels the notification whose id arrives in the
 * intent, then acts on a job or message record only if the shared GlobalScope slot still belongs
 * to that notification. The record is found in GlobalScope.garminDataList by the first message id
 * held in garminDataStr[0]. The intent's jobNotification or msgNotification extra picks the
 * action, and nothing runs while GlobalScope.drawerAct is null. The actions write the id and new
 * status into garminDataStr, then queue UpdateDB and GeofenceManager work or call updateWorkStatus
 * directly and update the local record on a Success reply.
 */
package com.galnovo.background;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.galnovo.geofence_api.GeofenceManager;
import com.galnovo.object.GarminData;
import com.galnovo.webservice.WebService;

import insight.streeteagle.utility.GlobalScope;

import org.ksoap2.serialization.SoapObject;

public class NotifBroadcastReceiver extends BroadcastReceiver {

    /**
     * Set at the start of each onReceive and read by both helper methods for intents, toasts and
     * starting navigation, so those helpers rely on onReceive having run first.
     */
    Context myContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        int id = intent.getIntExtra("notificationId", 0);
        myContext = context;
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(id);
        }catch (Exception e){
            e.printStackTrace();
        }
        // The shared slot garminDataStr[0] holds this notification's job only while currentNotifID
        // still names the notification; a screen that takes the slot over sets it to -1.
        boolean slotIsOurs = GlobalScope.currentNotifID == id;
        // Clearing the id makes the check one-shot: a second delivery for the same id, say 7, then
        // finds currentNotifID at -1 and stops at the ownership test.
        GlobalScope.currentNotifID = -1;
        String updateStatus = intent.getStringExtra("updateStatus");
        // An intent carrying updateStatus ends here whatever its value, before the ownership test
        // and the record lookup.
        if(updateStatus!=null){
            if(updateStatus.equals("yes")){

            }else{

            }
            return;
        }
        if (!slotIsOurs)
            return;
        GarminData tempGarminData = null;
        for (GarminData garminData : GlobalScope.garminDataList) {
            // The slot may hold one id, such as "12", or a comma list such as "12,15" left by
            // UpdateDB; only the first id, 12, is matched. When the list is not empty, a
            // non-numeric slot makes parseInt throw out of onReceive, and no match leaves
            // tempGarminData null so no action runs.
            if(GlobalScope.garminDataStr[0].contains(",")){
                if(garminData.getMessageID()==Integer.parseInt(GlobalScope.garminDataStr[0].split(",")[0])){
                    tempGarminData = garminData;
                    break;
                }
            }else {
                if (garminData.getMessageID() == Integer.parseInt(GlobalScope.garminDataStr[0])) {
                    tempGarminData = garminData;
                    break;
                }
            }
        }
        if (GlobalScope.drawerAct != null) {
            String jobNotification = intent.getStringExtra("jobNotification");
            if (jobNotification != null) {
                if(tempGarminData != null) {
                    jobNotification(tempGarminData, jobNotification);
                }
            } else {
                String msgNotification = intent.getStringExtra("msgNotification");
                if (msgNotification != null) {
                    if(tempGarminData != null) {
                        msgNotification(tempGarminData, msgNotification);
                    }
                }
            }
        }
    }

    private void jobNotification(GarminData garminData, String choice) {
        if (choice.equals("go")) {
            //mark the job as en-route
            Intent intentEnRoute = new Intent(myContext, UpdateDB.class);
            intentEnRoute.putExtra("choice", "Transit");
            intentEnRoute.putExtra("type", "W");

            // The slot must be set before UpdateDB runs, because for choice "Transit" UpdateDB
            // keeps garminDataStr[0] as it finds it and sends that id.
            GlobalScope.garminDataStr[0] = "" + garminData.getMessageID();

            UpdateDB.enqueueWork(myContext, intentEnRoute);

            Intent geoFencingIntent = new Intent(myContext, GeofenceManager.class);
            geoFencingIntent.putExtra("shouldAdd", true);
            GeofenceManager.enqueueWork(myContext, geoFencingIntent);

            // Builds a "lat,lng" query, e.g. 40.1 and -75.2 give google.navigation:q=40.1,-75.2;
            // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's Context is not an Activity.
            String coord = garminData.getlatitude() + "," + garminData.getlongitude();
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse("google.navigation:q=" + coord));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            myContext.startActivity(intent);
        } else if (choice.equals("done") || choice.equals("delete")) {
            GlobalScope.garminDataStr[0] = "" + garminData.getMessageID();
            if (choice.equals("done")) {
                GlobalScope.garminDataStr[1] = "Completed";
            }else{
                GlobalScope.garminDataStr[1] = "Deleted";
            }

            Intent geoFencingIntent = new Intent(myContext, GeofenceManager.class);
            geoFencingIntent.putExtra("shouldAdd", false);
            GeofenceManager.enqueueWork(myContext, geoFencingIntent);

            // The request is built from the shared slot just filled, so both entries must stay set
            // until InvokeMethod; GlobalScope.currentLocation must be non-null here.
            WebService.setExtra(GlobalScope.garminDataStr[0], GlobalScope.garminDataStr[1], GlobalScope.getCurrentUTC(), GlobalScope.currentLocation.getLatitude(), GlobalScope.currentLocation.getLongitude());
            SoapObject reply = WebService.InvokeMethod("updateWorkStatus");
            if (reply != null) {
                String status = reply.getProperty("updateWorkStatusResult").toString();
                // Only a result starting with "Success" changes the local record's status; any
                // other reply, or a null one, leaves it as it was and shows no message.
                if (status.startsWith("Success")) {
                    Toast.makeText(myContext,"Success",Toast.LENGTH_SHORT).show();
                    garminData.setjobStatus(GlobalScope.garminDataStr[1]);
                }
            }
        }
    }

    private void msgNotification(GarminData garminData, String choice) {
        if (choice.equals("reply")) {

        } else if (choice.equals("read") || choice.equals("delete")) {
            GlobalScope.garminDataStr[0] = "" + garminData.getMessageID();
            if (choice.equals("read")) {
                GlobalScope.garminDataStr[1] = "Read";
            } else {
                GlobalScope.garminDataStr[1] = "Deleted";
            }

            WebService.setExtra(GlobalScope.garminDataStr[0], GlobalScope.garminDataStr[1], GlobalScope.getCurrentUTC(), GlobalScope.currentLocation.getLatitude(), GlobalScope.currentLocation.getLongitude());
            SoapObject reply = WebService.InvokeMethod("updateWorkStatus");
            if (reply != null) {
                // The result is taken as the reply's first property by index, where the job path
                // asks for updateWorkStatusResult by name.
                String status = reply.getProperty(0).toString();
                if (status.startsWith("Success")) {
                    Toast.makeText(myContext, "Success!", Toast.LENGTH_SHORT).show();
                    // On success a read message keeps its record with status "Read", while a
                    // deleted one is removed from garminDataList; a failure status is shown in a
                    // toast exactly as the server sent it.
                    if (choice.equals("read")) {
                        garminData.setjobStatus(GlobalScope.garminDataStr[1]);
                    }else{
                        GlobalScope.garminDataList.remove(garminData);
                    }
                } else {
                    Toast.makeText(myContext, status, Toast.LENGTH_SHORT).show();
                }
            }

        }
    }

}
