/*
 * Builds the asset tracking home screen: it sets up the action bar and wires the history, map and
 * lookup buttons to their activities. In offline mode, lookup first enqueues a database fetch and
 * shows a progress dialog. DatabaseReceiver then waits for the result broadcast and opens lookup
 * only when GlobalScope.assetList has entries. In online mode the stored "my_scans" array is
 * checked for pending scans, and the user is offered a one-time send; each delivered entry is
 * re-marked and the array is saved back. Afterwards a one-shot GlobalScope.defaultAction may open
 * a screen, and an online view also starts a background AVLS data request.
 */
package com.galnovo.asset_tracking;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.galnovo.background.DatabaseIntent;
import com.galnovo.background.GetAVLSdata;

import insight.streeteagle.utility.AppState;
import insight.streeteagle.utility.DrawerActivity;
import insight.streeteagle.utility.GlobalScope;
import insight.streeteagle.utility.Map_Screen;
import insight.streeteagle.utility.R;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class Asset_Fragment extends Fragment {
    /**
     * The four DEFAULT_ strings are the title, body and button labels of the install dialog built
     * in showDownloadDialog.
     */
    public static final String DEFAULT_TITLE = "Install Barcode Scanner?";
    public static final String DEFAULT_MESSAGE = "This application requires Barcode Scanner. Would you like to install it?";
    public static final String DEFAULT_YES = "Yes";
    public static final String DEFAULT_NO = "No";
    /**
     * BS_PACKAGE is also the id placed in the store link opened by showDownloadDialog.
     */
    private static final String BS_PACKAGE = "com.google.zxing.client.android";
    private static final String BSPLUS_PACKAGE = "com.srowen.bs.android";
    /**
     * mProgress is created by the offline lookup click and hidden by DatabaseReceiver; pb is the
     * separate scan-sending dialog, created on first use and reused afterwards.
     */
    private ProgressDialog mProgress;
    /**
     * Set from GlobalScope.drawerAct in onCreateView and used as the context for every intent,
     * dialog and background job here, so the handlers rely on it being assigned first.
     */
    AppCompatActivity me;
    ProgressDialog pb;
    private DatabaseReceiver myBroadcastReceiver;
    /**
     * findTargetAppPackage accepts a resolved activity only when its package is one of these
     * three.
     */
    Collection<String> targetApplications = list(BS_PACKAGE, BSPLUS_PACKAGE,
            "com.srowen.bs.android.simple");
    AppState mApplication;
    /**
     * Each entry is a record whose fields are separated by "±"; an entry containing "±saved" is
     * pending and one containing "±sent" has been delivered. It is loaded only in online mode.
     */
    String[] scanList;

    public static Asset_Fragment newInstance(){
        return new Asset_Fragment();
    }

    /**
     * The returned collection is a read-only view, so callers cannot add or remove packages.
     */
    private static Collection<String> list(String... values) {
        return Collections.unmodifiableCollection(Arrays.asList(values));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters from the application context, the same context used for registering, so
        // each view registers one receiver and removes it again; an exception, for example when
        // registration never happened, is only logged.
        try {
            if (getActivity() != null)
                getActivity().getApplicationContext().unregisterReceiver(myBroadcastReceiver);
        } catch (Exception e) {
            Log.e("UTILITY-APP", e.getMessage());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_asset,container,false);
        try{

            setHasOptionsMenu(true);
            // The cast to DrawerActivity below throws if the drawer activity is another type. The
            // outer catch then only logs, skipping the remaining setup while the view is still
            // returned.
            me = GlobalScope.drawerAct;
            mApplication = (AppState) me.getApplicationContext();
            ((DrawerActivity)me).navSpinner.setVisibility(View.GONE);
            if (me.getSupportActionBar() != null) {
                me.getSupportActionBar().setDisplayShowTitleEnabled(true);
                me.getSupportActionBar().setTitle("Asset Tracking");
            }

            // Registered on the application context and removed in onDestroyView; the offline lookup
            // path waits for this broadcast to close its progress dialog.
            myBroadcastReceiver = new DatabaseReceiver();
            IntentFilter intentFilter = new IntentFilter("com.galnovo.asset.RESULT");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            if (getActivity() != null)
                getActivity().getApplicationContext().registerReceiver(myBroadcastReceiver, intentFilter);

            rootView.findViewById(R.id.btnHistory).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent myIntent = new Intent(me, Asset_History.class);
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(myIntent);
                }
            });

            rootView.findViewById(R.id.btnMap).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent myIntent = new Intent(me, Map_Screen.class);
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(myIntent);
                }
            });

            // The map needs live data, so it is disabled offline.
            rootView.findViewById(R.id.btnMap).setEnabled(!GlobalScope.offlineMode);

            rootView.findViewById(R.id.btnLookup).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (!GlobalScope.offlineMode) {
                        Intent myIntent = new Intent(me, Lookup_Activity.class);
                        myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(myIntent);
                    }
                    else {        // offline mode - retrieve the asset list first
                        mProgress = new ProgressDialog(me);
                        mProgress.setTitle("Loading...");
                        mProgress.setMessage("Retrieving asset list");
                        mProgress.show();

                        // DatabaseIntent is asked to "Get" the "Asset" database; its completion
                        // arrives as the "com.galnovo.asset.RESULT" broadcast handled by
                        // DatabaseReceiver.
                        Intent myIntent = new Intent(me, DatabaseIntent.class);
                        myIntent.putExtra("database", "Asset");
                        myIntent.putExtra("action", "Get");
                        DatabaseIntent.enqueueWork(me, myIntent);
                    }
                }
            });

            // Lookup needs at least one input method, so the button is disabled when neither NFC
            // nor barcode support is present.
            if (!mApplication.nfcSupport && !mApplication.barcodeSupport)
                rootView.findViewById(R.id.btnLookup).setEnabled(false);

            if (!GlobalScope.offlineMode) {     // in online mode - check if user has scans pending
                scanList = GlobalScope.loadArray("my_scans", me);       // retrieve array

                int numScans = 0;
                // Counts pending entries; for example, one "±saved" entry among two "±sent" ones
                // gives numScans 1 and the singular " scan!" text.
                for (String s : scanList) {
                    if (s.contains("\u00b1saved"))
                        numScans++;
                }

                // promptUSer is set before the dialog is shown, so later view creations skip the
                // prompt for as long as the flag stays true.
                if (numScans > 0 && !GlobalScope.promptUSer) {
                    GlobalScope.promptUSer = true;

                    String msg = numScans == 1 ? " scan!" : " scans!";

                    new MaterialDialog.Builder(me)
                            .title(msg)
                            .positiveText("SEND")
                            .negativeText("CANCEL")
                            .negativeColorRes(R.color.theme_color)
                            .autoDismiss(false)
                            .onAny((dialog, which) -> {
                                if (which.equals(DialogAction.POSITIVE)) {
                                    // ctr counts every entry without "±sent" that is attempted,
                                    // and successCtr sums sendScan's return values, giving the two
                                    // numbers in the status message.
                                    int ctr = 0;
                                    int successCtr = 0;
                                    try {
                                        if (pb == null)
                                            pb = new ProgressDialog(me);
                                        pb.setMessage("Sending scans...");
                                        pb.show();

                                        // index is the position of the current entry. It starts at -1
                                        // and is advanced for every entry, sent or not, so
                                        // scanList[index] always matches sItem.
                                        int index = -1;
                                        for (String sItem : scanList) {
                                            if (sItem.contains("\u00b1sent")) {
                                                index++;
                                                continue;
                                            }
                                            ctr++;
                                            index++;
                                            int rtnValue = Asset_History.sendScan(scanList[index]);
                                            // sendScan returns 1 on success. Only then is the
                                            // entry marked sent and, if it has none, stamped with
                                            // the user name; a failed scan keeps the saved marker
                                            // and is counted again next time.
                                            successCtr += rtnValue;
                                            if (rtnValue == 1) {
                                                scanList[index] = scanList[index].replace("\u00b1saved", "\u00b1sent");
                                                // An entry split into exactly eight fields has no
                                                // user name yet. It gains the user name as a ninth
                                                // field, so an entry that already has nine fields is
                                                // never stamped twice.
                                                if (scanList[index].split("\u00b1").length == 8)
                                                    scanList[index] += "\u00b1" + GlobalScope.userInfo.username;
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        if (pb != null)
                                            pb.dismiss();

                                        GlobalScope.saveArray(scanList, "my_scans", me);
                                        dialog.dismiss();
                                        new MaterialDialog.Builder(me)
                                                .title("Status")
                                                .content("Successfully sent " + successCtr + " out of " + ctr + " scan(s)")
                                                .positiveText("OK")
                                                .show();
                                    }
                                } else if (which.equals(DialogAction.NEGATIVE)) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
            }

            // defaultAction lets the caller open one screen automatically. It is reset below so
            // that recreating the view does not open it again, although an exception earlier in
            // the try skips that reset.
            switch (GlobalScope.defaultAction) {
                case "scan": {
                    Intent myIntent = new Intent(me, Lookup_Activity.class);
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(myIntent);
                    break;
                }
                case "map":
                    Intent myIntent = new Intent(me, Map_Screen.class);
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(myIntent);
                    break;
                case "history":
                    Intent myIntent2 = new Intent(me, Asset_History.class);
                    myIntent2.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(myIntent2);
                    break;
                default:
                    break;
            }

            GlobalScope.defaultAction = "";
        }catch (Exception e) {
            Log.e("SE-UTILITY", e.getMessage());
        }

        // This sits outside the try, so the AVLS request is still enqueued when setup failed part
        // way, using whatever me holds.
        if (!GlobalScope.offlineMode) {
            Intent intent = new Intent(me, GetAVLSdata.class);      // request AVLS data
            // fromMap false marks this request as coming from this screen rather than the map.
            intent.putExtra("fromMap", false);
            GetAVLSdata.enqueueWork(me, intent);
        }

        return rootView;
    }

    /**
     * Queries the activities that handle the SCAN action and offers the download only when none of
     * them belongs to targetApplications.
     */
    private void checkForBarcodeScanner() {     // need this in case user does not have BarcodeScanner

        // Intent to check for ZXing app...
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Try out the handler
        String targetAppPackage = findTargetAppPackage(intent);
        if (targetAppPackage == null) {
           showDownloadDialog();     // offer user to download or not
        }
    }

    /**
     * Returns the first matching package in the order the package manager lists them, or null when
     * the list is null or has no accepted package.
     */
    private String findTargetAppPackage(Intent intent) {
        PackageManager pm = me.getPackageManager();
        List<ResolveInfo> availableApps = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (availableApps != null) {
            for (ResolveInfo availableApp : availableApps) {
                String packageName = availableApp.activityInfo.packageName;
                if (targetApplications.contains(packageName)) {
                    return packageName;
                }
            }
        }
        return null;
    }

    private void showDownloadDialog() {

        new MaterialDialog.Builder(me)
                .title(DEFAULT_TITLE)
                .content(DEFAULT_MESSAGE)
                .positiveText(DEFAULT_YES)
                .negativeText(DEFAULT_NO)
                .negativeColorRes(R.color.theme_color)
                .autoDismiss(false)
                .onAny(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        if (which.equals(DialogAction.POSITIVE)) {
                            // The Yes button opens the store page for BS_PACKAGE; if no app
                            // handles the market link, the exception is ignored and the dialog is
                            // still dismissed in finally.
                            Uri marketUri = Uri.parse("market://details?id=" + BS_PACKAGE);
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                            try {
                                me.startActivity(marketIntent);
                            }catch (ActivityNotFoundException ignored) {
                            } finally {
                                dialog.dismiss();
                            }
                        }
                        else if (which.equals(DialogAction.NEGATIVE)) {
                            dialog.dismiss();
                        }
                    }
                })
                .show();
    }

    /**
     * Inner class, so it reaches the fragment's me and mProgress; it is registered only while the
     * view exists.
     */
    private class DatabaseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            try{
                boolean result = true;

                // A null or empty asset list counts as no result.
                if (GlobalScope.assetList == null || GlobalScope.assetList.size() == 0)
                    result = false;

                if (mProgress != null)
                    mProgress.hide();

                if (result) {
                    Intent myIntent = new Intent(me, Lookup_Activity.class);
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(myIntent);
                } else
                    GlobalScope.displayMsg(me, "No assets found in offline mode.");

            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

}
