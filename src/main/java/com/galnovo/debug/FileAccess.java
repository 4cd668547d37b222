/*
 * A short-lived started service that shares the app log when the start intent asks for it, then
 * stops itself for that start. The log file is exposed as a content URI from FileProvider with a
 * read grant and offered through a chooser. A missing log gives a toast instead.
 */
package com.galnovo.debug;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import insight.streeteagle.utility.ApplicationLogs;

import java.io.File;

/**
 * Debug helper started from Settings. Extra debugOption "share": offers the app log file
 * (ApplicationLogs) to any app that can send it (ACTION_SEND through the FileProvider).
 */
public class FileAccess extends Service {

    private static final String TAG = FileAccess.class.getSimpleName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Failures while sharing are only logged, so stopSelf below still runs.
        try {
            if (intent != null && "share".equals(intent.getStringExtra("debugOption")))
                shareLogs();
        } catch (Exception e) {
            Log.e(TAG, "share: " + e.getMessage());
        }
        // Stops the service only if no later start has arrived since this one.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void shareLogs() {
        File log = ApplicationLogs.getLogFile(this);
        if (log == null || !log.exists()) {
            Toast.makeText(this, "There is no log to share yet.", Toast.LENGTH_SHORT).show();
            return;
        }
        // getUriForFile throws when the file lies outside the provider's configured paths; that
        // exception is caught and logged in onStartCommand.
        Uri uri = FileProvider.getUriForFile(this, "insight.streeteagle.utility.provider", log);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, log.getName());
        send.putExtra(Intent.EXTRA_STREAM, uri);
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(send, "Share log:");
        // A Service is not an Activity context, so the chooser needs a new task to start.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(chooser);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }
}
