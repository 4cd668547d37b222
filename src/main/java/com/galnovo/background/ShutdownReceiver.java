/*
 * Queues a powering-off event and, when not in offline mode and the user's sendLogDetails flag is
 * set, drains GlobalScope.submitEventQueue on the spot, sending each entry as a web service call.
 * Errors outside a single send are logged and stop the handling.
 */
package com.galnovo.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galnovo.webservice.WebService;

import insight.streeteagle.utility.GlobalScope;

public class ShutdownReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try{
            Log.d(GlobalScope.DEBUG_TAG, "Device Powering off");
            String powerEvent = "eld_info±powering off";
            GlobalScope.submitEventToQueue(powerEvent);
            if (!GlobalScope.offlineMode && GlobalScope.userInfo.sendLogDetails) {
                // Each entry has the form method~payload, e.g. "m~p" calls m with extra p, and
                // text after a second "~" is dropped. The entry is polled before sending, so one
                // that fails, or has no "~", is lost rather than retried.
                while (GlobalScope.submitEventQueue.peek() != null) {
                    try {
                        String currentEvent = GlobalScope.submitEventQueue.poll();
                        String methodName = currentEvent.split("~")[0];
                        WebService.setExtra(currentEvent.split("~")[1]);
                        WebService.InvokeMethod(methodName);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            Log.d(GlobalScope.DEBUG_TAG, "Device Powering off after events");
        }catch (Exception e){
            Log.d(GlobalScope.DEBUG_TAG,"Err: "+e.getMessage());
            e.printStackTrace();
        }
    }
}
