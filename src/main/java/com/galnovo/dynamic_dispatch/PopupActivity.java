/*
 * Shows one dialog for a message or job taken from the shared list, picked by the "popupType"
 * extra, and sends the user's choice to the web service. onCreate finds the matching record by the
 * id held in the first shared slot, then lists either job statuses or the message's allowed
 * replies. A chosen status is posted with the current time and location, after which geofences are
 * removed and, when Play services is available, the activity closes. A chosen reply is posted and
 * marks the record. The shared id and status slots are written before each call, and the geofence
 * helpers must be set up before a status can be chosen.
 */
package com.galnovo.dynamic_dispatch;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.galnovo.geofence_api.GeofenceRemover;
import com.galnovo.geofence_api.GeofenceRequester;
import com.galnovo.object.GarminData;
import com.galnovo.webservice.WebService;

import insight.streeteagle.utility.GlobalScope;
import insight.streeteagle.utility.R;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class PopupActivity extends AppCompatActivity {
    private GeofenceRequester mGeofenceRequester;
    private GeofenceRemover mGeofenceRemover;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this extra nothing else happens here and no dialog is shown.
        String popupType = getIntent().getStringExtra("popupType");
        if (popupType != null) {
            GarminData md = null;
            // The record is matched by message id; md stays null when the list is empty or no id
            // matches, and both handlers below cope with null.
            for (GarminData data : GlobalScope.garminDataList) {
                // The first slot may hold a lone id or a comma-joined value whose first field is
                // the id, e.g. "57,abc" gives 57; a non-numeric id makes Integer.parseInt throw.
                if (GlobalScope.garminDataStr[0].contains(",")) {
                    if (data.getMessageID() == Integer.parseInt(GlobalScope.garminDataStr[0].split(",")[0])) {
                        md = data;
                        break;
                    }
                }
                else if (data.getMessageID() == Integer.parseInt(GlobalScope.garminDataStr[0])) {
                    md = data;
                    break;
                }
            }
            // Any other popupType value opens no dialog.
            if (popupType.equals("jobStatus")) {
                // The geofence fields must exist before statusOptions, because choosing a status
                // ends in removeAllGeofences, which uses both.
                initGeofenceFields();
                statusOptions(md);
            } else if (popupType.equals("msgReply")) {
                msgReply(md);
            }
        }
    }

    /**
     * A null, empty or "NONE" response list, or a message not in the list (md null), falls back
     * to offering a new message instead.
     */
    private void msgReply(GarminData md) {
        int j;
        if (md != null && md.getmsgResponse() != null) {
            if (!md.getmsgResponse().equals("") && !md.getmsgResponse().equals("NONE")) {
                // Replies may be separated by "/" or ","; for "Y/N" the stored text becomes "Y,N",
                // and this rewrite is kept on the shared record.
                if (md.getmsgResponse().contains("/"))
                    md.setmsgResponse(md.getmsgResponse().replace("/", ","));
                final String[] listItems = md.getmsgResponse().split(",");
                // Single-letter answers are shown in words, so "Y,N,Later" lists Yes, No, Later;
                // the callback maps them back before sending.
                for (j = 0; j < listItems.length; j++) {
                    if (listItems[j].equals("Y"))
                        listItems[j] = "Yes";
                    else if (listItems[j].equals("N"))
                        listItems[j] = "No";
                }
                new MaterialDialog.Builder(this)
                        .title("Responses")
                        .items(listItems)
                        .itemsCallback((dialog, view, which, text) -> {
                            // The bound check and the -1 test keep an index outside listItems from
                            // being read.
                            if (listItems.length > which) {
                                if (which == -1) {
                                } else {
                                    String response = listItems[which];
                                    if (response.equals("Yes"))
                                        response = "Y";
                                    else if (response.equals("No"))
                                        response = "N";
                                    // The reply text becomes the call's extra, and the message id
                                    // replaces the shared first slot, dropping any comma-joined
                                    // part, before sendMsgResponse is invoked.
                                    WebService.setExtra(response);
                                    GlobalScope.garminDataStr[0] = "" + md.getMessageID();
                                    SoapObject reply = WebService.InvokeMethod("sendMsgResponse");
                                    if (reply != null) {
                                        // A result containing "Successfully" sets the record's job
                                        // status to "Response Undelivered"; the toast below shows
                                        // for any non-null reply, whatever its text.
                                        if (reply.getProperty("sendMsgResponseResult").toString().contains("Successfully")) {
                                            md.setjobStatus("Response Undelivered");
                                        }
                                        Toast.makeText(this, "Successfully responded", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        })
                        .show();
            } else {
                // Reached when the record has a response list that is empty or "NONE"; it offers
                // the compose screen instead.
                new MaterialDialog.Builder(this)
                        .content("No responses available. Would you like to send a message back?")
                        .positiveText("YES")
                        .negativeText("NO")
                        .negativeColorRes(R.color.theme_color)
                        .autoDismiss(false)
                        .onAny((dialog, which) -> {
                            // autoDismiss(false) keeps the dialog open after a button press, so
                            // each branch dismisses it itself.
                            if (which.equals(DialogAction.POSITIVE)) {
                                try {
                                    // Opening the compose screen also finishes this activity, so
                                    // going back from it does not return to the popup.
                                    Intent intent = new Intent(this, Compose_Msg.class);
                                    startActivity(intent);
                                    finish();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    // dismiss runs in finally so the dialog closes even when
                                    // starting the compose screen throws.
                                    dialog.dismiss();
                                }
                            } else if (which.equals(DialogAction.NEGATIVE)) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        } else {
            // Same offer when the record is missing or has no response text at all.
            new MaterialDialog.Builder(this)
                    .content("No responses available. Would you like to send a message back?")
                    .positiveText("YES")
                    .negativeText("NO")
                    .negativeColorRes(R.color.theme_color)
                    .autoDismiss(false)
                    .onAny((dialog, which) -> {
                        if (which.equals(DialogAction.POSITIVE)) {
                            try {
                                Intent intent = new Intent(this, Compose_Msg.class);
                                startActivity(intent);
                                finish();
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                dialog.dismiss();
                            }
                        } else if (which.equals(DialogAction.NEGATIVE)) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    /**
     * Lists the statuses and, on a pick, posts the chosen one for this job and then removes
     * geofences.
     */
    public void statusOptions(final GarminData myJob) {
        int i;
        List<String> statuses = new ArrayList<>();
        // Both branches add the entry, so the list is a copy of every status in its stored order,
        // "Completed" included.
        for (i = 0; i < GlobalScope.jobStatus.length; i++) {
            if (!GlobalScope.jobStatus[i].equals("Completed")) {
                statuses.add(GlobalScope.jobStatus[i]);
        }
            else {
                statuses.add(GlobalScope.jobStatus[i]);
            }
        }

        final String[] itemArr = statuses.toArray(new String[statuses.size()]);
        // The id the popup was opened for, also when its job is not in the list (myJob null).
        final String jobId = GlobalScope.garminDataStr[0].split(",")[0];


        new MaterialDialog.Builder(this)
                .title("Statuses")
                .items(itemArr)
                .cancelable(true)
                .keyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Back closes the dialog and the activity together; returning false leaves
                        // the key event unconsumed.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            finish();
                            dialog.dismiss();
                        }
                        return false;
                    }
                })
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        // The status fills the second shared slot and the id the first, so with
                        // myJob null the id captured when the dialog was built is sent.
                        String status = itemArr[which];
                        GlobalScope.garminDataStr[1] = status;
                        GlobalScope.garminDataStr[0] = myJob != null ? "" + myJob.getMessageID() : jobId;
                        // Sends id, status, the current UTC time and the latitude and longitude of
                        // GlobalScope.currentLocation, which must be set by this point.
                        WebService.setExtra(GlobalScope.garminDataStr[0], GlobalScope.garminDataStr[1], GlobalScope.getCurrentUTC(), GlobalScope.currentLocation.getLatitude(), GlobalScope.currentLocation.getLongitude());
                        SoapObject result = WebService.InvokeMethod("updateWorkStatus");

                        if (result != null) {
                            // The result is matched case-insensitively, so "Success" and "SUCCESS"
                            // both show the toast.
                            if (result.getProperty("updateWorkStatusResult").toString().toLowerCase().startsWith("success")) {
                                Toast.makeText(PopupActivity.this, "Success", Toast.LENGTH_SHORT).show();
                            }
                        }
                        // Geofences are removed whatever the result, also when the reply was null.
                        removeAllGeofences();

                    }
                })
                .show();


    }

    /**
     * Creates the geofence requester and remover that removeAllGeofences relies on, so it must run
     * before a status is chosen.
     */
    public void initGeofenceFields() {
        // Instantiate a Geofence requester
        mGeofenceRequester = new GeofenceRequester(this);

        // Instantiate a Geofence remover
        mGeofenceRemover = new GeofenceRemover(this);

        // Create an intent filter for geofence broadcasts
        IntentFilter intentFilter = new IntentFilter();

        // Action for broadcast Intents that report successful addition of geofences
        intentFilter.addAction("com.example.android.geofence.ACTION_GEOFENCES_ADDED");

        // Action for broadcast Intents that report successful removal of geofences
        intentFilter.addAction("com.example.android.geofence.ACTION_GEOFENCES_DELETED");

        // Action for broadcast Intents containing various types of geofencing errors
        intentFilter.addAction("com.example.android.geofence.ACTION_GEOFENCES_ERROR");

        intentFilter.addCategory("com.example.android.geofence.CATEGORY_LOCATION_SERVICES");
    }

    /**
     * Runs only when Play services is available; otherwise no geofences are removed and the
     * activity is not finished, so the popup stays open.
     */
    private void removeAllGeofences() {
        // If Google Play services is available
        if (servicesConnected()) {
            try {
                // Removes the geofences tied to the requester's pending intent.
                mGeofenceRemover.removeGeofencesByIntent(mGeofenceRequester.getRequestPendingIntent());
            } catch (UnsupportedOperationException e) {
                // An UnsupportedOperationException is shown as a long toast; finish still runs
                // after it.
                Toast.makeText(this, R.string.remove_geofences_already_requested_error, Toast.LENGTH_LONG).show();
            }
            finish();
        }
    }

    /**
     * Verify that Google Play services is available before making a request.
     *
     * @return true if Google Play services is available, otherwise false
     */
    private boolean servicesConnected() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
    }

}
