/*
 * Shows the vehicles a driver can be assigned to and assigns or unassigns one. onCreate starts a
 * background thread whose getVehicles fetches the list, from the web service or through a
 * DatabaseIntent job in offline mode. getVehiclesMethod parses the delimited text into three
 * parallel lists (names, IDs, EIDs) whose shared index ties a name to its ID and EID. A confirmed
 * tap on a row, or an auto-assign prompt for a detected IMEI, calls vehicleAssignment, which
 * updates GlobalScope, resets data transmission and Bluetooth, and reports to the web service.
 * fromStatus decides what happens after success, and a Bluetooth discovery menu item (visible only
 * when fromStatus is 2) colours the rows of nearby vehicles.
 */
package com.galnovo.mobile_timeclock;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.btwiz.library.BTWiz;
import com.btwiz.library.DeviceNotSupportBluetooth;
import com.btwiz.library.GetAllDevicesListener;
import com.btwiz.library.MarkCompletionListener;
import com.galnovo.background.DatabaseIntent;
import com.galnovo.webservice.WebService;

import insight.streeteagle.utility.AppState;
import insight.streeteagle.utility.GlobalScope;
import insight.streeteagle.utility.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class Vehicle_Assignment extends AppCompatActivity {

    /**
     * Search box; each text change refilters the vehicle names into array_sort.
     */
    private EditText et;
    /**
     * Shows the name of the assigned vehicle inside vehView. It is shadowed by a local of the same
     * name in the row click handler.
     */
    TextView myVeh;
    /**
     * Container for the current-vehicle row, visible only while currentVeh holds a vehicle ID.
     */
    LinearLayout vehView;
    /**
     * Vehicle IDs (fourth "±" field), index-aligned with vehList and vehEID.
     */
    private List<String> vehIDs = new ArrayList<String>();
    /**
     * Vehicle EIDs (third "±" field), index-aligned with vehList. It is static so the static
     * discovery code can match device IMEIs against it.
     */
    private static List<String> vehEID = new ArrayList<String>();
    /**
     * Filter result. When it is non-empty, list positions refer to it instead of vehList.
     */
    private ArrayList<String> array_sort = new ArrayList<String>();
    /*taking another list as to sort the detected one*/
    private ListView lv;
    /**
     * Vehicle names. The list object is shared with ad, so changing it and calling
     * notifyDataSetChanged updates the list view.
     */
    private static List<String> vehList;
    int textlength = 0;
    Thread thread;
    /**
     * ID of the assigned vehicle, or "-1" when none is assigned.
     */
    String currentVeh = "-1";
    /**
     * Caller mode taken from the intent extra: 1 refreshes the status fragment after a change, 2
     * restarts data transmission, and any other value only shows the server message.
     */
    int fromStatus = 0;
    static MyListAdapter ad;
    /**
     * Progress dialog for Bluetooth discovery. It is static so the static discoverNearbyDevices
     * can hide it.
     */
    static ProgressDialog myDialog;
    /**
     * Latest created instance, used by callbacks and by static code that has no this.
     */
    static AppCompatActivity me;
    /**
     * Once true, the adapter paints each row green or red by Bluetooth presence.
     */
    boolean isDiscovering = false;
    /**
     * Names of vehicles whose Bluetooth device was found during discovery.
     */
    private static List<String> bluetoothVehicles = new ArrayList<String>();
    /**
     * IMEI passed in the "usb_vehicle" extra. Once the list loads, a vehicle whose EID matches it
     * is offered for auto-assignment.
     */
    String detectedIMEI = "";

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fromStatus = getIntent().getIntExtra("fromStatus", 0);
        // A missing extra is turned into "" so the later equals checks cannot throw.
        detectedIMEI = getIntent().getStringExtra("usb_vehicle");
        if (detectedIMEI == null) {
            detectedIMEI = "";
        }
        setContentView(R.layout.vehicle_selection);
        // Set before any listener or thread below reads me.
        me = this;

        // Status bar colouring needs API 21 or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.theme_color_dark));
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(getString(R.string.vehicle_assignment));
        }
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        vehList = new ArrayList<String>();
        lv = (ListView) findViewById(R.id.vehList);
        vehView = (LinearLayout) findViewById(R.id.CurrentVehView);
        Button btnUnassign = (Button) findViewById(R.id.btnUnassign);
        if (btnUnassign != null) {
            // Unassign clears the global vehicle, stops transmission, closes Bluetooth and removes
            // the saved last-vehicle preferences before the web call. The local reset therefore
            // happens even when the call fails or returns null.
            btnUnassign.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    GlobalScope.currentVehicle[0] = "";
                    GlobalScope.userInfo.setcurrentVehicleEID("");
                    AppState.getInstance().stopDataTransmission();
                    // Close all open sockets.
                    BTWiz.closeAllOpenSockets();
                    BTWiz.cleanup(me);
                    AppState.getInstance().getSharedPreferences("UserPreferences", Context.MODE_PRIVATE).edit().remove("lastOdometer").remove("lastVeh").remove("lastVehEID").apply();
                    SoapObject soap = WebService.InvokeMethod("setDriverAssignment");
                    GlobalScope.isBTconnected = false;
                    GlobalScope.useSerial = false;

                    // The screen is updated only when the result contains "Success". Any other
                    // reply, or a null SoapObject, leaves the UI as it was.
                    if (soap != null) {
                        String myResult = soap.getProperty("setDriverAssignmentResult").toString();
                        if (myResult.contains("Success")) {
                            currentVeh = "-1";
                            vehView.setVisibility(View.GONE);
                            // Mode 1 casts GlobalScope.currentFrag to Status_Fragment to refresh
                            // it, so that fragment must be the current one.
                            if (fromStatus == 1) {
                                // update current vehicle and refresh status screen.
                                Toast.makeText(me, myResult, Toast.LENGTH_SHORT).show();

                                ((Status_Fragment) GlobalScope.currentFrag).updateFragment();
                                me.finish();
                            } else if (fromStatus == 2) {
                                me.finish();
                            } else {
                                GlobalScope.displayMsg(me, myResult);
                            }
                        }
                    }
                }
            });
        }
        myVeh = (TextView) findViewById(R.id.txtMyVeh);
        // The adapter wraps the same vehList object that getVehiclesMethod fills later.
        ad = new MyListAdapter(me.getBaseContext(), vehList);
        lv.setAdapter(ad);

        et = (EditText) findViewById(R.id.myVehicle);
        // Focus is enabled only once the box is tapped.
        et.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (et != null) {
                    et.setFocusable(true);
                    et.setFocusableInTouchMode(true);
                }
            }
        });
        // Case-insensitive prefix filter. For example, typing "tr" over ["Truck 1","Van","TR9"]
        // gives array_sort ["Truck 1","TR9"]. Empty text has length 0, so every name matches.
        et.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Nothing is filtered before vehicles have loaded.
                if (vehList.size() > 0) {
                    textlength = et.getText().length();
                    array_sort.clear();
                    for (int i = 0; i < vehList.size(); i++) {
                        // A name shorter than the typed text cannot match, and this check keeps
                        // subSequence within range.
                        if (textlength <= vehList.get(i).length()) {
                            // If your edit text doesn't have a string matching
                            // then it does not add the string to the temp array

                            if (et.getText().toString().equalsIgnoreCase((String) vehList.get(i).subSequence(0, textlength))) {
                                array_sort.add(vehList.get(i));
                            }
                        }
                    }
                    // From here on the list uses a plain ArrayAdapter over array_sort in place of
                    // ad, so discovery colours are not drawn.
                    lv.setAdapter(new ArrayAdapter<String>(me, R.layout.listview_item, array_sort));
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View clickedview, final int position, long id) {
                final int masterPos;
                String myVeh = "";
                // Maps the tapped row back to its master index. For example, with array_sort
                // ["TR9"], tapping position 0 finds "TR9" at index 2 of vehList. With duplicate
                // names, indexOf takes the first one.
                if (array_sort.size() == 0) {
                    myVeh = vehList.get(position);
                } else {
                    myVeh = array_sort.get(position);
                }
                masterPos = vehList.indexOf(myVeh);

                final String myVehicle = myVeh;
                new MaterialDialog.Builder(me)
                        .content("Are you sure you want to be assigned to " + myVeh + " ?")
                        .positiveText("YES")
                        .negativeText("NO")
                        .negativeColorRes(R.color.theme_color)
                        .autoDismiss(false)
                        .onAny(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                if (which.equals(DialogAction.POSITIVE)) {
                                    try {
                                        // Any exception is swallowed, and the finally block still
                                        // closes the dialog.
                                        vehicleAssignment(masterPos, myVehicle);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        dialog.dismiss();
                                    }
                                } else if (which.equals(DialogAction.NEGATIVE)) {
                                    try {
                                        // user cancels this action.
                                        GlobalScope.currentVehicle[0] = "";
                                        GlobalScope.currentVehicle[1] = "";
                                        dialog.dismiss();
                                    } catch (Exception e) {
                                        Log.e("SE-UTILITY", e.getMessage());
                                    }
                                    dialog.dismiss();
                                }
                            }
                        }).show();

            }
        });
        // In mode 2, when no vehicle EID is assigned, a thread waits about two seconds and then
        // stops transmission and releases Bluetooth.
        if (GlobalScope.userInfo != null && GlobalScope.userInfo.currentVehicleEID != null && GlobalScope.userInfo.currentVehicleEID.equals("")) {
            if (fromStatus == 2) {
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        long futureTime = System.currentTimeMillis() + 2000;
                        // Nothing notifies this monitor, so the wait simply times out. The loop
                        // waits again for the remaining time after any early wake-up.
                        while (System.currentTimeMillis() < futureTime) {
                            synchronized (this) {
                                try {
                                    wait(futureTime - System.currentTimeMillis());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        AppState.getInstance().stopDataTransmission();
                        // Close all open sockets.
                        BTWiz.closeAllOpenSockets();
                        BTWiz.cleanup(me);
                    }
                };
                new Thread(r).start();
            }
        }

        // thread is always null on a new instance, so the fetch starts once per creation, off the
        // UI thread.
        if (thread == null) {
            thread = new Thread(null, new Runnable() {
                @Override
                public void run() {
                    getVehicles();
                }
            }, "MagentoBackground");
        }
        thread.start();
    }

    /**
     * position must index vehIDs, vehEID and vehList alike. Any exception, such as an out-of-range
     * index, is printed and swallowed, leaving whatever global state was already set.
     */
    private void vehicleAssignment(int position, final String vehName) {
        try {
            String tempVeh = vehIDs.get(position);
            GlobalScope.currentVehicle[0] = vehName;
            GlobalScope.currentVehicle[1] = tempVeh;
            // The setter is called with "" and then the EID is written straight to the field.
            GlobalScope.userInfo.setcurrentVehicleEID("");
            GlobalScope.userInfo.currentVehicleEID = vehEID.get(position);
            GlobalScope.isBTconnected = false;
            AppState.getInstance().stopDataTransmission();
            BTWiz.cleanup(me);
            // Removes the saved last vehicle and odometer so the previous vehicle's values are not
            // reused.
            AppState.getInstance().getSharedPreferences("UserPreferences", Context.MODE_PRIVATE)
                    .edit().remove("lastOdometer").remove("lastVeh")
                    .remove("lastVehEID").apply();
            if (!GlobalScope.offlineMode) {
                SoapObject soap = WebService.InvokeMethod("setDriverAssignment");
                if (soap != null) {
                    // Success here is read from the first property and must contain "Successful".
                    // Unassign checks the named property for "Success".
                    String myResult = soap.getProperty(0).toString();
                    if (myResult.contains("Successful")) {
                        currentVeh = GlobalScope.currentVehicle[1];
                        vehView.setVisibility(View.VISIBLE);
                        // The displayed name is looked up again by ID. indexOf returns the first
                        // entry with that ID, or -1, in which case get throws.
                        int index = vehIDs.indexOf(currentVeh);
                        String tmpVeh = vehList.get(index);
                        myVeh.setText(tmpVeh);
                        GlobalScope.userInfo.currentVehicle = tmpVeh;
                        if (fromStatus == 1) {
                            Toast.makeText(me, myResult, Toast.LENGTH_SHORT).show();
                            ((Status_Fragment) GlobalScope.currentFrag).updateFragment();
                            me.finish();
                        } else if (fromStatus == 2) {
                            // Mode 2 sets the EID through the setter and restarts transmission
                            // before closing.
                            GlobalScope.userInfo.setcurrentVehicleEID(vehEID.get(index));
                            AppState.getInstance().startDataTransmission();
                            me.finish();
                        } else {
                            GlobalScope.displayMsg(me, myResult);
                        }
                    } else {
                        GlobalScope.displayMsg(me, myResult);
                    }
                }
            } else {
                currentVeh = GlobalScope.currentVehicle[1];
                vehView.setVisibility(View.VISIBLE);
                int index = vehIDs.indexOf(currentVeh);
                String tmpVeh = vehList.get(index);
                myVeh.setText(tmpVeh);
                GlobalScope.userInfo.currentVehicle = tmpVeh;
                GlobalScope.userInfo.setcurrentVehicleEID(vehEID.get(index));
                AppState.getInstance().startDataTransmission();
                me.finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds one "±" separated unit to vehList, vehIDs and vehEID. The three lists get one entry per
     * unit, so their indexes line up; a unit without exactly four fields has an empty ID and EID.
     */
    private void addVehicle(String unit) {
        // For example, "Car 7±x±123±55" gives name "Car 7", EID "123" and ID "55". The second
        // field is not stored.
        String[] data = unit.split("\u00B1");
        vehList.add(data[0]);
        if (data.length == 4) {
            vehIDs.add(data[3]);
            vehEID.add(data[2]);
        } else {
            vehIDs.add("");
            vehEID.add("");
        }
    }

    /**
     * Expected text is "currentID|unit¿unit…". For example, "55|Car 7±a±123±55¿Van±b±124±56" sets
     * currentVeh to "55" and adds two units. Text without "|" but containing "±" is one unit and
     * leaves currentVeh unchanged. Null or unrecognised text sets success to false.
     */
    public void getVehiclesMethod(String myResult) {
        boolean success = true;
        try {
            // All three lists are cleared together so their indexes stay aligned.
            vehList.clear();
            vehIDs.clear();
            vehEID.clear();

            if (myResult.contains("|")) {
                currentVeh = myResult.split("[\\|]")[0];
                // Offline data never marks a vehicle as assigned.
                if (GlobalScope.offlineMode) {
                    currentVeh = "-1";
                }
                String[] unitList = myResult.split("[\\|]")[1].split("\u00BF");
                for (String unit : unitList) {
                    addVehicle(unit);
                }
            } else if (myResult.contains("\u00B1")) {
                addVehicle(myResult);
            } else {
                success = false;
            }

        } catch (Exception ex) {
            success = false;
            ex.printStackTrace();
        }

        if (success) {
            try {
                ad.notifyDataSetChanged();
                // Rebuilds the options menu through onCreateOptionsMenu.
                me.invalidateOptionsMenu();

                if (!currentVeh.equals("-1")) {
                    vehView.setVisibility(View.VISIBLE);
                    // If no entry has currentVeh as its ID, get(-1) throws and the catch logs it,
                    // with vehView already made visible.
                    int index = vehIDs.indexOf(currentVeh);
                    myVeh.setText(vehList.get(index));
                    if (index >= 0 && index < lv.getCount()) {
                        lv.setSelection(index);
                    }
                } else {
                    vehView.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                Log.e("SE-UTILITY", e.getMessage());
            }
        }
        // Runs whether or not parsing succeeded. After a failure the lists may be empty, so
        // contains finds no match.
        if (!detectedIMEI.equals("")) {
            if (vehEID.contains(detectedIMEI)) {
                // indexOf gives the first vehicle with this EID, and the same index supplies its
                // name and ID.
                final int pos = vehEID.indexOf(detectedIMEI);
                final String vehName = vehList.get(pos);
                // The dialog is skipped when currentVeh equals the detected vehicle's ID.
                if (!currentVeh.equals(vehIDs.get(pos))) {
                    try {
                        new MaterialDialog.Builder(me).title(vehName + " detected. Auto-assigning to this vehicle.")
                                .positiveText("OK".toUpperCase())
                                .negativeText("".toUpperCase())
                                .negativeColorRes(R.color.theme_color)
                                .autoDismiss(false)
                                .onAny(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        if (which.equals(DialogAction.POSITIVE)) {
                                            // Assigns using the index into the parallel lists,
                                            // then closes the prompt.
                                            vehicleAssignment(pos, vehName);
                                            dialog.dismiss();
                                        } else if (which.equals(DialogAction.NEGATIVE)) {
                                            dialog.dismiss();
                                        }
                                    }
                                }).show();

                    } catch (Exception x) {
                        Log.e("UTILITY-APP", x.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Runs on the background thread started in onCreate.
     */
    private void getVehicles() {
        if (GlobalScope.offlineMode) {
            // Offline mode passes this activity to DatabaseIntent through
            // GlobalScope.databaseOjectList and queues a "Vehicle"/"get" job.
            GlobalScope.databaseOjectList = new ArrayList<>();
            GlobalScope.databaseOjectList.add(me);
            Intent dbIntent = new Intent(me, DatabaseIntent.class);
            dbIntent.putExtra("database", "Vehicle");
            dbIntent.putExtra("action", "get");
            DatabaseIntent.enqueueWork(me, dbIntent);
        } else {
            SoapObject result = WebService.InvokeMethod("GetVehiclesByCustID");
            // A null reply ends the fetch, and the list stays empty.
            if (result != null) {

                final String myResult = result.getProperty(0).toString();
                try {
                    // The raw result is queued for a "Vehicle"/"Add" database job before it is
                    // parsed.
                    GlobalScope.databaseOjectList = new ArrayList<>();
                    GlobalScope.databaseOjectList.add(myResult);
                    Intent dbIntent = new Intent(me, DatabaseIntent.class);
                    dbIntent.putExtra("database", "Vehicle");
                    dbIntent.putExtra("action", "Add");
                    DatabaseIntent.enqueueWork(me, dbIntent);

                    // Parsing touches views, so it is posted to the UI thread.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            getVehiclesMethod(myResult);

                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar up arrow behaves like back, which only finishes.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Draws vehicle names from the list it was given, colouring them during discovery.
     */
    private class MyListAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;
        /**
         * A single holder field shared by every getView call; it is reassigned on each call.
         */
        private ViewHolder mHolder = null;
        private List<String> myList;

        MyListAdapter(Context context, List<String> myList2) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            myList = myList2;
        }

        private final class ViewHolder {
            TextView myText = null;
        }


        @Override
        public int getCount() {
            return myList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the vehicle name.
            return position;
        }

        /**
         * Swaps the backing list without calling notifyDataSetChanged.
         */
        public void setList(List<String> myList2) {
            myList = myList2;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row only when no recycled view is offered, and keeps the holder in the
            // view tag.
            if (convertView == null) {
                mHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.listview_item, null);
                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }

            // The TextView is looked up on every call, recycled view or not.
            mHolder.myText = (TextView) convertView.findViewById(R.id.charRemaining);

            // A position past the end of the list leaves the view as it was.
            if (myList.size() > position) {
                String vehDet = myList.get(position);
                mHolder.myText.setText(vehDet);
                // Colours are set only once discovery has begun. Recycled rows keep the colour
                // from earlier use, but every shown row is repainted.
                if (isDiscovering) {
                    if (bluetoothVehicles.contains(vehDet)) {
                        mHolder.myText.setTextColor(Color.GREEN);
                    } else {
                        mHolder.myText.setTextColor(Color.RED);
                    }
                }
            }

            return convertView;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Reports the visible state to AppState. Errors are logged, not thrown.
            AppState.getInstance().activityResumed();
        } catch (Exception e) {
            Log.e("SE-UTILITY", e.getMessage());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            AppState.getInstance().activityPaused();
        } catch (Exception e) {
            Log.e("SE-UTILITY", e.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The first item of the send_msg menu is reused as the Bluetooth discovery action.
        menu.clear();
        getMenuInflater().inflate(R.menu.send_msg, menu);
        MenuItem refreshMenu = menu.getItem(0);
        refreshMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // Sets isDiscovering before the scan so that the refresh after it draws the
                // colours.
                isDiscovering = true;
                myDialog = ProgressDialog.show(me, "", "Searching for nearby vehicles...");
                discoverNearbyDevices(me);
                return true;
            }
        });
        refreshMenu.setTitle("Discover devices");
        refreshMenu.setIcon(R.drawable.ic_action_action_settings_bluetooth);
        // Discovery is offered only in mode 2.
        if (fromStatus != 2) {
            refreshMenu.setVisible(false);
        }
        return true;
    }

    /**
     * Static, and it depends on me, myDialog and ad having been set by an instance. Early exits
     * hide the progress dialog.
     */
    public static void discoverNearbyDevices(final Context context) {

        try {
            // Check bluetooth
            if (!BTWiz.isEnabled(context)) {
                Intent intent = BTWiz.enableBTIntent();
                // This flag is needed when startActivity is called from a non-activity Context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                // Discovery does not start here, so the progress dialog is hidden. The user has to
                // tap the menu item again once Bluetooth is on.
                myDialog.hide();
                return;
            }
        } catch (DeviceNotSupportBluetooth exp) {
            // This devices doesn't support bluetooth.
            myDialog.hide();
            return;
        }

        final MarkCompletionListener completeListener = new MarkCompletionListener();
        final GetAllDevicesListener deviceDiscoveredListener = new GetAllDevicesListener();

        // Start discovery process.
        boolean requestSent = BTWiz.startDiscoveryAsync(context, completeListener, deviceDiscoveredListener);
        if (!requestSent) {
            // Something went wrong
            myDialog.hide();
            return;
        }

        // Blocking till discovery process has been completed.
        Thread t = new Thread() {
            public void run() {
                try {
                    completeListener.blockUntilCompletion();

                    Collection<BluetoothDevice> nearByDevices = deviceDiscoveredListener.getAll();
                    for (BluetoothDevice device : nearByDevices) {
                        String name = device.getName();
                        if (name != null) {
                            // Device names prefixed "HOS_" or "LMU_" carry an IMEI. For example,
                            // "LMU_123" becomes "HOS_123" and then "123", which is matched against
                            // vehEID.
                            if (name.startsWith("HOS_") || name.startsWith("LMU_")) {
                                String IMEI = name.replace("LMU_", "HOS_").replace("HOS_","");
                                if (!IMEI.equals("")) {
                                    if (vehEID.contains(IMEI)) {
                                        // The size check guards against vehList being shorter than
                                        // vehEID.
                                        if (vehList.size() > vehEID.indexOf(IMEI)){
                                            bluetoothVehicles.add(vehList.get(vehEID.indexOf(IMEI)));
                                        }
                                    }
                                }
                            }

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Bluetooth is cleaned up whether or not the scan threw.
                BTWiz.cleanup(context);
                // Hides the dialog and refreshes ad on the UI thread so the rows recolour.
                me.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (myDialog != null) {
                                myDialog.hide();
                            }
                            ad.notifyDataSetChanged();
                        } catch (Exception e) {
                            Log.e("SE-UTILITY", e.getMessage());
                        }
                    }
                });
            }
        };
        t.start();
    }
}
