/*
 * Receives broadcasts but does nothing with them; onReceive returns at once without reading the
 * intent.
 */
package com.galnovo.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PowerConnectionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
