/*
 * Shows the user's stored scan history, kept under "my_scans" as "±"-delimited strings, in a list
 * that switches between online and offline scans. When not in offline mode, onCreateView first
 * uploads each scan still marked saved through sendScan, marks the accepted ones sent and stores
 * the array again; it then reverses it for display and fills MyAdapter with the online entries.
 * The tab clicks re-filter that same array into the adapter. The floating button opens
 * Lookup_Activity after a camera permission check when online; offline it asks DatabaseIntent for
 * the asset list and waits for the broadcast handled by DatabaseReceiver, which is registered in
 * onCreateView and unregistered in onDestroyView.
 */
package com.galnovo.asset_tracking;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.galnovo.background.DatabaseIntent;
import com.galnovo.background.GetAVLSdata;
import com.galnovo.object.AssetInfo;
import com.galnovo.object.scanEvent;
import com.galnovo.webservice.WebService;

import insight.streeteagle.utility.AppState;
import insight.streeteagle.utility.DrawerActivity;
import insight.streeteagle.utility.GlobalScope;
import insight.streeteagle.utility.Map_Screen;
import insight.streeteagle.utility.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.ksoap2.serialization.SoapObject;

public class HistoryFragment extends Fragment implements View.OnClickListener {
    /**
     * Application state; its nfcSupport and barcodeSupport flags decide whether the scan button is
     * enabled.
     */
    AppState mApplication;
    /**
     * Stored scan records, split on "±" as date in GMT, asset ID, latitude, longitude, address,
     * status, scan mode, then an optional action and user name; after onCreateView it holds them
     * last-stored first.
     */
    String[] scanList;
    HashMap<String, List<String>> myMap;
    MyAdapter ad;
    ListView scans;
    private Button offLineTab, onlineTab;
    private FloatingActionButton scanFabBtn;
    String filterMode = "All";
    List<Integer> selectedViews = new ArrayList<>();
    View rootView;
    AppCompatActivity me;
    private ProgressDialog pb;
    /**
     * Shown while the offline asset list loads; DatabaseReceiver hides it when the result
     * broadcast arrives.
     */
    private ProgressDialog mProgress;
    /**
     * Kept so onDestroyView can unregister the same instance that onCreateView registered.
     */
    private DatabaseReceiver myBroadcastReceiver;

    public HistoryFragment() {
    }

    /**
     * Returns a new instance of this fragment.
     */
    public static HistoryFragment newInstance() {
        return new HistoryFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.history_fragment, container, false);

        try {

            this.setHasOptionsMenu(true);
            me = GlobalScope.drawerAct;
            // Read before the GlobalScope.offlineMode check so the upload loop and the list both
            // work on the stored array.
            scanList = GlobalScope.loadArray("my_scans", me);
            // Online, the scans saved while offline are sent now; each one the server takes is
            // marked sent (and given the user name if it has none), so it is sent only once.
            if (!GlobalScope.offlineMode) {
                for (int i = 0; i < scanList.length; i++) {
                    // Each entry has its own try, so a malformed record or a failed call skips
                    // only that scan and the rest are still sent.
                    try {
                        // The saved check comes first, so sendScan is only called for scans not
                        // yet uploaded.
                        if (scanList[i].contains("±saved") && sendScan(scanList[i]) == 1) {
                            scanList[i] = scanList[i].replace("±saved", "±sent");
                            // Exactly eight fields means an action but no user name; appending one
                            // makes nine, which getView shows as "action by user".
                            if (scanList[i].split("±").length == 8)
                                scanList[i] += "±" + GlobalScope.userInfo.username;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Saved before the reversal below, so storage keeps its original order and only
                // the status markers change.
                GlobalScope.saveArray(scanList, "my_scans", me);
            }

            mApplication = (AppState) me.getApplicationContext();
            myMap = new HashMap<String, List<String>>();

            // Hide the spinner nav options.
            ((DrawerActivity) me).navSpinner.setVisibility(View.GONE);

            // Show toolbar title.
            if (me.getSupportActionBar() != null) {
                me.getSupportActionBar().setDisplayShowTitleEnabled(true);
                me.getSupportActionBar().setTitle("Asset History");
            }

            // Listens for "com.galnovo.asset.RESULT", which answers the offline asset request made
            // by the scan button.
            myBroadcastReceiver = new DatabaseReceiver();
            //register the broadcast receiver with the intent filter object
            IntentFilter intentFilter = new IntentFilter("com.galnovo.asset.RESULT");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            if (getActivity() != null) {
                // Registered on the application context, so onDestroyView must unregister on that
                // same context.
                getActivity().getApplicationContext().registerReceiver(myBroadcastReceiver, intentFilter);
            }
            // Arrays.asList is backed by the array, so reversing the list reverses scanList in
            // place, putting the last stored scan first.
            Collections.reverse(Arrays.asList(scanList));
            scanList = Arrays.asList(scanList).toArray(new String[0]);
            scans = rootView.findViewById(R.id.scanList);

            onlineTab = rootView.findViewById(R.id.onilne_scan_tab);
            offLineTab = rootView.findViewById(R.id.offline_scan_tab);
            scanFabBtn = rootView.findViewById(R.id.fab);
            // The online tab starts highlighted in yellow, matching the online-only list the
            // adapter is given below.
            offLineTab.setTextColor(getResources().getColor(com.telerik.widget.list.R.color.white));
            onlineTab.setTextColor(getResources().getColor(R.color.clr_dark_yellow));
            List<String> listOnline = new ArrayList<>();
            for (String txt : scanList) {
                // Matching "±online" also keeps "±offline" records out, since that text does not
                // contain "±online".
                if (txt.contains("±online")) listOnline.add(txt);
            }
            String[] scanListOnline = new String[listOnline.size()];
            for (int i = 0; i < listOnline.size(); i++) {
                scanListOnline[i] = listOnline.get(i);
            }
            ad = new MyAdapter(me, scanListOnline);
            scans.setAdapter(ad);
            onlineTab.setOnClickListener(this);
            offLineTab.setOnClickListener(this);
            scanFabBtn.setOnClickListener(this);

            // Disable scan button if device feature is not available.
            if (!mApplication.nfcSupport && !mApplication.barcodeSupport) {
                scanFabBtn.setEnabled(false);
            }

            // Runs one second later on the thread that created the view, opening the map or the
            // lookup screen when GlobalScope.defaultAction asks for it.
            new Handler().postDelayed(() -> {
                switch (GlobalScope.defaultAction) {
                    case "map":
                        Intent mapIntent = new Intent(me, Map_Screen.class);
                        mapIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(mapIntent);
                        break;
                    case "scan":
                        Intent scanIntent = new Intent(me, Lookup_Activity.class);
                        scanIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(scanIntent);
                        break;
                }

                // Cleared after every check, so the default action fires once and is not repeated
                // when the view is rebuilt.
                GlobalScope.defaultAction = "";
            }, 1000);
        } catch (Exception ex) {
            // A failure anywhere above is only logged; the view is still returned, possibly with
            // no adapter or listeners.
            ex.printStackTrace();
        }
        // Outside the try, so the AVLS data request is queued even when setup failed; me has been
        // set by then unless that failure came earlier.
        if (!GlobalScope.offlineMode) {
            Intent driverStatIntent = new Intent(me, GetAVLSdata.class);
            driverStatIntent.putExtra("fromMap", false);
            GetAVLSdata.enqueueWork(me, driverStatIntent);
        }
        return rootView;
    }

    /**
     * Inflates the history menu options.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_history, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Opens the map when the map item is selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.scan_asset_map:
                final Intent myIntent = new Intent(me, Map_Screen.class);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(myIntent);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Uploads one stored scan and returns 1 if the server accepted it, else 0. It parses fields 0
     * to 3, so a record with fewer fields or a non-numeric coordinate throws to the caller instead
     * of returning 0.
     */
    public static int sendScan(String scan) {
        String[] values = scan.split("±");
        String dt = values[0];
        String aid = values[1];
        double lat = Double.parseDouble(values[2]);
        double lon = Double.parseDouble(values[3]);
        scanEvent se = new scanEvent();
        se.scanTime = dt;
        se.scanID = aid;
        se.scanLat = lat;
        se.scanLon = lon;
        se.driverID = GlobalScope.userInfo.driverID;
        se.myAsset = new AssetInfo();
        se.myAsset.setassetID(aid);
        se.notes = "offline";
        // The action is only copied when the record has at least eight fields.
        if (values.length > 7) se.scanAction = values[7];
        // After this branch index 0 always holds this event: a null list is created with it, a
        // non-empty list has slot 0 replaced, and an empty one gets it added.
        if (GlobalScope.myScans == null) {
            GlobalScope.myScans = new ArrayList<scanEvent>();
            GlobalScope.myScans.add(se);
        } else if (GlobalScope.myScans.size() > 0) {
            GlobalScope.myScans.set(0, se);
        } else {
            GlobalScope.myScans.add(se);
        }
        // InvokeMethod is given only the method name; the event has been placed in
        // GlobalScope.myScans before this call.
        SoapObject resultSO = WebService.InvokeMethod("saveAssetAction");        // Call data access proxy.

        // A null result, or a first property containing "Error", counts as a failure, so the scan
        // stays marked saved and is retried next time.
        if (resultSO != null && !resultSO.getProperty(0).toString().contains("Error")) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Re-filters from scanList, so the tab shows the same last-stored-first order as the
            // first load.
            case R.id.onilne_scan_tab: {
                offLineTab.setTextColor(getResources().getColor(com.telerik.widget.list.R.color.white));
                onlineTab.setTextColor(getResources().getColor(R.color.clr_dark_yellow));
                List<String> listOnline = new ArrayList<>();
                for (String txt : scanList) {
                    if (txt.contains("±online")) listOnline.add(txt);
                }
                String[] scanListOnline = new String[listOnline.size()];
                for (int i = 0; i < listOnline.size(); i++) {
                    scanListOnline[i] = listOnline.get(i);
                }
                // setList only swaps the array; the notify call that follows is what makes the
                // ListView redraw.
                ad.setList(scanListOnline);
                ad.notifyDataSetChanged();
                listOnline.clear();
            }
            break;
            case R.id.offline_scan_tab: {
                onlineTab.setTextColor(getResources().getColor(com.telerik.widget.list.R.color.white));
                offLineTab.setTextColor(getResources().getColor(R.color.clr_dark_yellow));
                List<String> listOffline = new ArrayList<>();
                for (String txt : scanList) {
                    if (txt.contains("±offline")) listOffline.add(txt);
                }
                String[] scanListOffline = new String[listOffline.size()];
                for (int i = 0; i < listOffline.size(); i++) {
                    scanListOffline[i] = listOffline.get(i);
                }
                ad.setList(scanListOffline);
                ad.notifyDataSetChanged();
                listOffline.clear();
            }
            break;
            // Online, the lookup screen needs the camera. Offline, the asset list is loaded from
            // the local database first, and DatabaseReceiver opens the lookup once the result
            // broadcast arrives.
            case R.id.fab:
                if (!GlobalScope.offlineMode) {
                    // Check camera permission.
                    boolean hasPermission = GlobalScope.checkForPermission(me, android.Manifest.permission.CAMERA);
                    if (hasPermission) {
                        final Intent myIntent = new Intent(me, Lookup_Activity.class);
                        myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(myIntent);
                    } else {
                        requestPermissions(new String[]{android.Manifest.permission.CAMERA}, CAMERA_PERMISSION_CODE);
                    }
                } else {
                    mProgress = new ProgressDialog(me);
                    mProgress.setTitle("Loading...");
                    mProgress.setMessage("Retrieving asset list");
                    mProgress.show();
                    Intent assetIntent = new Intent(me, DatabaseIntent.class);
                    assetIntent.putExtra("database", "Asset");
                    assetIntent.putExtra("action", "Get");
                    DatabaseIntent.enqueueWork(me, assetIntent);
                }
                break;
        }
    }

    /**
     * Request code matched in onRequestPermissionsResult to tell the camera request apart.
     */
    private final int CAMERA_PERMISSION_CODE = 100;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An interrupted request delivers empty results.
        if (requestCode == CAMERA_PERMISSION_CODE && grantResults.length > 0) {

            // Only the first result is read, since each request here asks for the camera alone.
            boolean granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;

            if (granted) {

                final Intent myIntent = new Intent(me, Lookup_Activity.class);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(myIntent);

            }

            // Asks for permission again if not granted.
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                // False after a denial generally means the system will not prompt again, so the
                // dialog sends the user to the app's settings page instead.
                boolean showRequestPermission = shouldShowRequestPermissionRationale(permissions[0]);

                if (!showRequestPermission) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(me);
                    builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + me.getPackageName()));
                        startActivity(intent);
                    });
                    AlertDialog dialog = builder.create();
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setMessage(getString(R.string.permission_warning));
                    dialog.show();

                } else {

                    // Asks again right away, so the prompt repeats until the user grants it or
                    // stops further prompts.
                    requestPermissions(
                            new String[]{android.Manifest.permission.CAMERA},
                            CAMERA_PERMISSION_CODE);

                }

            }

        }
    }

    /**
     * Binds the currently filtered scan strings to row cards; the fragment swaps the array with
     * setList on each tab change.
     */
    public class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;
        private String[] myList;
        private ViewHolder mHolder = null;

        public MyAdapter(Context c, String[] list) {
            this.mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.myList = list;
        }

        public void setList(String[] list) {
            this.myList = list;
        }

        @Override
        public int getCount() {
            return myList.length;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the scan string; nothing shown here reads the item.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled rows already carry their holder in the tag; new rows are inflated and get
            // one.
            if (convertView == null) {
                mHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.row, null);
                convertView.setTag(mHolder);

            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }
            mHolder.myCard = convertView.findViewById(R.id.card_view);
            mHolder.scanDate = convertView.findViewById(R.id.rowDate);
            mHolder.scanAsset = convertView.findViewById(R.id.rowAsset);
            mHolder.scanAddress = convertView.findViewById(R.id.rowAddress);
            mHolder.scanStatus = convertView.findViewById(R.id.rowStatus);
            mHolder.scanMode = convertView.findViewById(R.id.rowScanMode);
            mHolder.scanAction = convertView.findViewById(R.id.rowAction);

            String[] scanDetails = myList[position].split("±");

            // Only rows with more than three fields are filled; any other row keeps whatever text
            // its recycled view had.
            if (scanDetails.length > 3) {


                // Convert format from GMT time to phone's time zone.
                SimpleDateFormat sdfInput = new SimpleDateFormat("MM/dd/yyyy hh:mm aaa", Locale.US);
                // Parsed as GMT, then formatted with the same pattern in the device zone: "02:00
                // PM" GMT shows as "09:00 AM" in a zone five hours behind.
                sdfInput.setTimeZone(TimeZone.getTimeZone("GMT"));
                Date date = null;
                try {
                    date = sdfInput.parse(scanDetails[0]);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                sdfInput.setTimeZone(TimeZone.getDefault());
                String formattedDate = sdfInput.format(date);

                mHolder.scanDate.setText(formattedDate);
                mHolder.scanAsset.setText("Scanned ID: " + scanDetails[1]);

                String address = scanDetails[4];
                mHolder.scanAddress.setText(address);


                mHolder.scanStatus.setText("Scan Status: " + scanDetails[5]);

                String scanMethod;
                scanMethod = scanDetails[6];
                mHolder.scanMode.setText("Scan Mode: " + scanMethod);
                // Offline scans show their mode in red, and any other mode in green.
                if (scanMethod.equals("offline")) {
                    mHolder.scanMode.setTextColor(ContextCompat.getColor(me, android.R.color.holo_red_light));
                } else {
                    mHolder.scanMode.setTextColor(ContextCompat.getColor(me, android.R.color.holo_green_light));
                }

                // Nine fields give "action by user", eight give the action alone, and fewer clear
                // the text so a recycled row shows no stale action.
                if (scanDetails.length > 7) {
                    if (scanDetails.length == 9)
                        mHolder.scanAction.setText(scanDetails[7] + " by " + scanDetails[8]);
                    else
                        mHolder.scanAction.setText(scanDetails[7]);
                } else {
                    mHolder.scanAction.setText("");
                }
            }

            return convertView;
        }

        private final class ViewHolder {
            TextView scanDate = null;
            TextView scanAsset = null;
            TextView scanAddress = null;
            TextView scanStatus = null;
            TextView scanMode = null;
            TextView scanAction = null;
            CardView myCard = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // Unregister receiver.
            if (getActivity() != null) {
                // unregisterReceiver throws when the receiver was never registered, for example if
                // getActivity was null at creation; the catch only logs that.
                getActivity().getApplicationContext().unregisterReceiver(myBroadcastReceiver);
            }
        } catch (Exception ex) {
            Log.e("UTILITY-APP", ex.getMessage());
        }
    }

    /**
     * Handles the database result broadcast. It reads GlobalScope.assetList rather than the
     * intent, opening the lookup screen when assets are present and otherwise showing a message.
     */
    private class DatabaseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                boolean isLoaded = true;
                if (GlobalScope.assetList == null || GlobalScope.assetList.size() == 0) {
                    isLoaded = false;
                }

                if (mProgress != null) {
                    // Hidden before branching so the dialog closes whether or not any assets were
                    // found.
                    mProgress.hide();
                }

                if (isLoaded) {
                    Intent intent1 = new Intent(me, Lookup_Activity.class);
                    intent1.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent1);
                } else {
                    GlobalScope.displayMsg(me, "No assets found in offline mode.");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

}
