/*
 * Rechecks server reachability whenever the broadcast arrives and sets GlobalScope.offlineMode
 * from the result. Each broadcast starts a NetworkUtil task, which runs the check on a background
 * thread because Android does not allow opening a socket on the main thread.
 */
package com.galnovo.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import insight.streeteagle.utility.CheckNetwork;
import insight.streeteagle.utility.GlobalScope;

import java.net.Socket;

public class ConnectionChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive( final Context context, final Intent intent ) {
        try {
            new NetworkUtil().execute(new Void[0]);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private class NetworkUtil extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected String doInBackground(Void... params) {
            if( GlobalScope.currentAct != null ) {
                if( ( new CheckNetwork( GlobalScope.currentAct ) ).isNetworkAvailable() ) {
                    try {
                        Socket socket = new Socket(CheckNetwork.host(), CheckNetwork.port());
                        socket.close();
                        GlobalScope.offlineMode = false;
                    } catch( Exception e ) {
                        GlobalScope.offlineMode = true;
                    }
                } else {
                    GlobalScope.offlineMode = true;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }
}
