/*
 * Shows one driver's current status, vehicle assignment and status history, and lets the user
 * change the status, reassign the vehicle, set one status for many drivers at once, and send
 * remote vehicle commands. onCreateView wires the buttons and then starts one of two load paths on
 * a new thread: getAvailableDrivers for online admins, or getDriverInfo for everyone else. Each
 * loader fetches over the web service off the UI thread and posts its UI update through
 * runOnUiThread. updateDriverUI in turn starts getDriverStatusHist, which posts updateGridUI, so
 * each driver refresh ends with the history grid. GlobalScope.selectedDriverID names the driver
 * being shown, and assignStatus rewrites it temporarily during a mass update; selectedViews holds
 * list positions into allDriverInfo.
 */
package com.galnovo.mobile_timeclock;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.galnovo.object.DriverStatusInfo;
import com.galnovo.webservice.WebService;

import insight.streeteagle.utility.AppState;
import insight.streeteagle.utility.DrawerActivity;
import insight.streeteagle.utility.GlobalScope;
import insight.streeteagle.utility.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.ksoap2.serialization.SoapObject;

public class Status_Fragment extends Fragment {

    /**
     * Host activity taken from GlobalScope.drawerAct; dialogs, runOnUiThread and the action bar
     * all go through it.
     */
    AppCompatActivity me;
    AppState mApplication;
    /**
     * Last raw getDriverStatusInfo reply, split on "|" by updateDriverUI: field 0 is the vehicle,
     * 1 the status, 2 and 3 the vehicle and status dates, 4 the title and 6 the vehicle ID. It is
     * also attached to crash reports.
     */
    String myResult = "";
    TextView currentStatus;
    TextView currentVehicle;
    TextView statusDate;
    TextView vehicleDate;
    Button changeVehicle;
    ProgressBar historyProg;
    GridView gridview;
    Button doAll;
    ListView allDrivers;
    Spinner commandSpin;
    /**
     * Driver names backing the admin spinner, with "All Drivers" moved to position 0; a position
     * maps back to an ID through availableDrivers.
     */
    List<String> adapterList = new ArrayList<>();
    /**
     * Raw "name,id,vehicle,assignment" records backing the multi-select list, sorted as whole
     * strings.
     */
    List<String> allDriverInfo = new ArrayList<>();
    /**
     * Selected positions in allDriverInfo; the list is cleared whenever allDriverInfo is replaced,
     * because old positions would point at other records.
     */
    List<Integer> selectedViews = new ArrayList<>();
    Spinner workerSpin;
    LinearLayout allDriverLayout;
    ArrayAdapter<String> adapter;
    /**
     * Driver name to driver ID, with "All Drivers" mapped to -1; null until the first non-null
     * getAvailableDrivers reply.
     */
    HashMap<String, Long> availableDrivers;
    MyListAdapter listAdapter;
    /**
     * Holds the latest load thread or UI runnable; each start overwrites it and earlier threads
     * keep running.
     */
    Thread driverThread;
    Thread histThread;
    /**
     * Non-empty only between choosing a mass status and assignStatus finishing; its value routes
     * assignStatus to the per-driver path and is reset to "" afterwards.
     */
    String everyoneStatus = "";
    /**
     * True while the spinner is on "All Drivers"; updateAdminUI then reselects position 0 instead
     * of the user's own entry.
     */
    boolean hasSelectedAll = false;
    List<DriverStatusInfo> statusHistory = new ArrayList<>();
    /**
     * Spinner selections are ignored until updateAdminUI has run once; reset to false each time
     * the view is built.
     */
    boolean hasLoaded = false;
    /**
     * Vehicle ID from field 6 of myResult; "-1", "" and "0" all count as no vehicle and block
     * remote commands.
     */
    String insightID = "-1";
    Fragment thisFrag;


    public static Status_Fragment newInstance() {
        return new Status_Fragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the view, wires every control and starts the first load. Any exception lands in the
     * outer catch, which only prints it, so a failure part way leaves the later controls unwired
     * while the inflated view is still returned.
     */
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_status, container, false);
        try {
            // Keeps this instance across configuration changes, so fields such as availableDrivers
            // and selectedViews survive a rotation.
            setRetainInstance(true);
            setHasOptionsMenu(true);
            hasLoaded = false;
            thisFrag = this;
            // Each new view starts on the logged-in user's own driver, whatever an admin picked
            // before.
            GlobalScope.selectedDriverID = GlobalScope.userInfo.driverID;
            me = GlobalScope.drawerAct;
            mApplication = (AppState) me.getApplicationContext();

            rootView.findViewById(R.id.btnChangeStatus).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // The choice is written into currentStatus before assignStatus runs, because
                    // the single-driver path reads the status text from that view.
                    final String[] driverStatus = GlobalScope.driverStatus;
                    new MaterialDialog.Builder(me)
                            .title("Select driver status")
                            .cancelable(true)
                            .items(driverStatus)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                    currentStatus.setText(driverStatus[which]);
                                    assignStatus();
                                }
                            }).show();
                }
            });

            changeVehicle = (Button) rootView.findViewById(R.id.btnChangeVehicle);
            if (changeVehicle != null) {
                changeVehicle.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent myInt = new Intent(me, Vehicle_Assignment.class);
                        myInt.putExtra("fromStatus", 1);
                        GlobalScope.currentFrag = thisFrag;
                        startActivity(myInt);
                    }
                });
                // Vehicle reassignment needs the server, so the button is disabled in offline
                // mode.
                changeVehicle.setEnabled(!GlobalScope.offlineMode);
            }

            // INVISIBLE hides the button but keeps its space in the layout.
            if (GlobalScope.userInfo.isIButton) {
                rootView.findViewById(R.id.btnChangeVehicle).setVisibility(View.INVISIBLE);
            }

            doAll = (Button) rootView.findViewById(R.id.btnClearSelection);
            doAll.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // The button's label holds the toggle state. "Select All" fills selectedViews
                    // with every position (three records give [0, 1, 2]); the other label empties
                    // it.
                    if (doAll.getText().toString().equals("Select All")) {
                        selectedViews.clear();
                        for (int y = 0; y < allDriverInfo.size(); y++) {
                            selectedViews.add(y);
                        }
                        doAll.setText("Clear Selection");

                    } else {
                        selectedViews.clear();
                        doAll.setText("Select All");
                    }
                    // getView repaints each row's background from selectedViews, so the list must
                    // be redrawn after every change to it.
                    listAdapter.notifyDataSetChanged();
                }
            });
            doAll.setText("Select All");

            // Mass status: the choice goes into everyoneStatus, which sends assignStatus down its
            // per-driver path and leaves currentStatus unchanged.
            rootView.findViewById(R.id.btnMassStatus).setOnClickListener(new View.OnClickListener()

            {

                @Override
                public void onClick(View arg0) {
                    final String[] driverStatus = GlobalScope.driverStatus;
                    new MaterialDialog.Builder(me)
                            .title("Select driver status")
                            .cancelable(true)
                            .items(driverStatus)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                    everyoneStatus = driverStatus[which];
                                    assignStatus();
                                }
                            }).show();

                }
            });

            currentStatus = (TextView) rootView.findViewById(R.id.lastStatus);
            currentVehicle = (TextView) rootView.findViewById(R.id.lastVehicle);
            statusDate = (TextView) rootView.findViewById(R.id.statusDate);
            vehicleDate = (TextView) rootView.findViewById(R.id.vehicleDate);

            historyProg = (ProgressBar) rootView.findViewById(R.id.histProgress);

            gridview = (GridView) rootView.findViewById(R.id.statusHistoryGrid);

            allDrivers = (ListView) rootView.findViewById(R.id.lvAllDrivers);
            allDriverLayout = (LinearLayout) rootView.findViewById(R.id.adminLayout);

            // The grid stays hidden until updateGridUI shows it once the history has loaded.
            gridview.setVisibility(View.GONE);
            gridview.setScrollbarFadingEnabled(false);
            allDrivers.setScrollbarFadingEnabled(false);
            // Cleared so that the null checks below always start a load for this view.
            driverThread = null;
            // Online admins get the driver spinner and multi-select list; other users, and admins
            // in offline mode, only load their own info.
            if (GlobalScope.userInfo.permissions.contains("Admin") && !GlobalScope.offlineMode) {

                if (me.getSupportActionBar() != null) {
                    me.getSupportActionBar().setDisplayShowTitleEnabled(false);
                }
                // The spinner lives in the host's toolbar, so this cast requires the host to be a
                // DrawerActivity.
                workerSpin = ((DrawerActivity) me).navSpinner;
                workerSpin.setVisibility(View.VISIBLE);
                workerSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                        // Position 0 is "All Drivers", as arranged by updateAdminUI: it shows the
                        // list and reloads every driver. Any other position looks up that name's
                        // ID, hides the list and loads that one driver.
                        if (position != -1 && hasLoaded) {
                            if (position != 0) {
                                hasSelectedAll = false;
                                allDriverLayout.setVisibility(View.GONE);
                                // adapterList is filled from availableDrivers' key set, so every
                                // name shown has an ID to unbox.
                                GlobalScope.selectedDriverID = availableDrivers.get(adapterList.get(position));
                                driverThread = null;
                                driverThread = new Thread(null, new Runnable() {
                                    public void run() {
                                        getDriverInfo();
                                    }
                                }, "MagentoBackground");
                                driverThread.start();
                            } else {
                                hasSelectedAll = true;
                                allDriverLayout.setVisibility(View.VISIBLE);
                                driverThread = null;
                                driverThread = new Thread(null, new Runnable() {
                                    public void run() {
                                        getAvailableDrivers();
                                    }
                                }, "MagentoBackground");
                                driverThread.start();
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }

                });

                adapter = new ArrayAdapter<>(me, R.layout.dropdown_item3, adapterList);
                adapter.setDropDownViewResource(R.layout.dropdown_item3);

                workerSpin.setAdapter(adapter);
                // The list adapter is created only on this admin path; getAvailableDrivers and the
                // selection buttons call it.
                listAdapter = new MyListAdapter(me.getBaseContext(), allDriverInfo);
                allDrivers.setAdapter(listAdapter);
                allDrivers.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1,

                                            int pos, long arg3) {
                        // The (Object) cast makes remove delete the value rather than the element
                        // at index pos; with selectedViews [2, 5], tapping row 5 removes the 5
                        // instead of asking for index 5.
                        if (selectedViews.contains(pos)) {
                            selectedViews.remove((Object) pos);
                        } else {
                            selectedViews.add(pos);
                        }
                        if (selectedViews.size() == 0) {
                            doAll.setText("Select All");
                        } else {
                            doAll.setText("Clear Selection");
                        }
                        listAdapter.notifyDataSetChanged();
                    }
                });
                // driverThread was cleared above, so this always starts the initial driver list
                // load.
                if (driverThread == null) {
                    driverThread = new Thread(null, new Runnable() {
                        public void run() {
                            getAvailableDrivers();
                        }
                    }, "MagentoBackground");
                    driverThread.start();
                }
            } else {
                if (driverThread == null) {
                    driverThread = new Thread(null, new Runnable() {
                        public void run() {
                            getDriverInfo();
                        }
                    }, "MagentoBackground");
                    driverThread.start();
                }
            }

            try {
                // A pending "change status" default action opens the status dialog once on entry,
                // and is cleared so it does not open again.
                if (GlobalScope.defaultAction.equals("change status")) {
                    final String[] driverStatus = GlobalScope.driverStatus;
                    new MaterialDialog.Builder(me)
                            .title("Select driver status")
                            .cancelable(true)
                            .items(driverStatus)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                    currentStatus.setText(driverStatus[which]);
                                    assignStatus();
                                }
                            }).show();
                    GlobalScope.defaultAction = "";
                }

                // Command controls appear only for users with Command permission while online;
                // otherwise the whole command layout is removed.
                if (GlobalScope.userInfo.permissions.contains("Command") && !GlobalScope.offlineMode) {
                    commandSpin = (Spinner) rootView.findViewById(R.id.cmdSpin);
                    String[] cmds = new String[]{"Lock Door", "Unlock Door", "Enable Ignition", "Disable Ignition", "Remote Start"};
                    ArrayAdapter<String> spinAdapter = new ArrayAdapter<>(me, R.layout.spinner_item, cmds);
                    spinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    commandSpin.setAdapter(spinAdapter);
                    rootView.findViewById(R.id.btnSendCmd).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (insightID.equals("-1") || insightID.equals("") || insightID.equals("0")) {
                                GlobalScope.displayMsg(me, "You must be assigned a vehicle before sending a remote command.");
                            } else {
                                final ProgressDialog prog = new ProgressDialog(me);
                                prog.setTitle("Sending command...");
                                prog.setIndeterminate(true);
                                prog.setCancelable(false);
                                prog.show();
                                final String cmdName = commandSpin.getSelectedItem().toString();
                                // Command names map as follows: "Remote Start" becomes "START",
                                // the door entries become their first word in upper case ("LOCK",
                                // "UNLOCK"), and the ignition entries are sent unchanged. The
                                // extra is the vehicle ID, a colon and the command, e.g.
                                // "1234:LOCK".
                                String theCmd = cmdName;
                                if (theCmd.equals("Remote Start")) {
                                    theCmd = "START";
                                } else if (!theCmd.contains("Ignition")) {
                                    theCmd = theCmd.toUpperCase().split(" ")[0];
                                }
                                WebService.setExtra(insightID + ":" + theCmd);
                                SoapObject result = WebService.InvokeMethod("SendRemoteCommand");

                                // A null reply is shown as "FAILED"; otherwise the server's result
                                // text is shown next to the command name.
                                String resultStr = "FAILED";

                                if (result != null) {
                                    resultStr = result.getProperty("SendRemoteCommandResult").toString();
                                }

                                prog.hide();
                                AlertDialog.Builder builder = new AlertDialog.Builder(me);
                                builder.setTitle("Command Status");
                                builder.setMessage(cmdName + ": " + resultStr);
                                builder.setPositiveButton("OK", null);
                                builder.show();
                            }
                        }
                    });
                } else {
                    rootView.findViewById(R.id.CommandLayout).setVisibility(View.GONE);
                }
            } catch (Exception e1) {
                Log.e("SE-UTILITY", e1.getMessage());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Public way to reload the shown driver; getDriverInfo then chains through updateDriverUI to
     * the history grid.
     */
    public void updateFragment() {
        driverThread = null;
        driverThread = new Thread(null, new Runnable() {
            public void run() {
                getDriverInfo();
            }
        }, "MagentoBackground");
        driverThread.start();

    }

    /**
     * Each time the fragment is marked visible to the user, the shown driver's info is reloaded on
     * a new thread.
     */
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            driverThread = null;
            driverThread = new Thread(null, new Runnable() {
                public void run() {
                    getDriverInfo();
                }
            }, "MagentoBackground");
            driverThread.start();
        }
    }


    /**
     * Sends a status change with the current location, or 0 and 0 when none is known, as
     * "status,lat,lon". With everyoneStatus empty it sends the text in currentStatus for the shown
     * driver and reloads the history on success. Otherwise it sends everyoneStatus once for each
     * selected record, then reloads the driver list. Errors are only printed.
     */
    private void assignStatus() {
        try {
            double lat = 0;
            double lon = 0;
            if (GlobalScope.currentLocation != null) {
                lat = GlobalScope.currentLocation.getLatitude();
                lon = GlobalScope.currentLocation.getLongitude();
            }
            if (everyoneStatus.equals("")) {
                WebService.setExtra(currentStatus.getText().toString() + "," + lat + "," + lon);
                SoapObject result = WebService.InvokeMethod("setDriverStat");
                if (result != null) {
                    String resultStr = result.getProperty(0).toString();
                    Toast.makeText(me, resultStr, Toast.LENGTH_SHORT).show();
                    // The history is reloaded only when the reply text contains "success"; the
                    // toast shows the reply either way.
                    if (resultStr.contains("success")) {
                        histThread = null;
                        histThread = new Thread(null, new Runnable() {
                            public void run() {
                                getDriverStatusHist();
                            }
                        }, "MagentoBackground");
                        histThread.start();
                    }
                }
            } else {
                // A null reply is counted as neither a success nor a failure, so the two totals
                // can add up to less than the selection.
                int success = 0;
                int failure = 0;
                long shownDriverID = GlobalScope.selectedDriverID;
                for (String str : allDriverInfo) {
                    // A record is sent when its first index in allDriverInfo is selected; with
                    // selectedViews [0, 2], the records at positions 0 and 2 are sent.
                    if (selectedViews.contains(allDriverInfo.indexOf(str))) {
                        // selectedDriverID is rewritten for each selected driver and set back to
                        // the shown driver after the loop.
                        GlobalScope.selectedDriverID = Long.parseLong(str.split(",")[1]);
                        WebService.setExtra(everyoneStatus + "," + lat + "," + lon);
                        SoapObject result = WebService.InvokeMethod("setDriverStat");
                        if (result != null) {
                            String resultStr = result.getProperty(0).toString();
                            if (resultStr.contains("success")) {
                                success++;
                            } else {
                                failure++;
                            }
                        }
                    }
                }
                // Puts back the driver that was shown before the loop.
                GlobalScope.selectedDriverID = shownDriverID;
                Toast.makeText(me, success + " successful, " + failure + " failed!", Toast.LENGTH_SHORT).show();
                // Clearing everyoneStatus makes the next status press take the single-driver path
                // again; the list reload then shows the new vehicles and assignments.
                everyoneStatus = "";
                driverThread = null;
                driverThread = new Thread(null, new Runnable() {
                    public void run() {
                        getAvailableDrivers();
                    }
                }, "MagentoBackground");
                driverThread.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on a worker thread. In offline mode the web call is skipped and the previous myResult
     * is kept, but updateDriverUI is still posted. A null reply posts nothing, so neither the
     * status nor the history refreshes.
     */
    private void getDriverInfo() {
        boolean canUpdate = true;
        try {
            if (!GlobalScope.offlineMode) {
                SoapObject result = WebService.InvokeMethod("getDriverStatusInfo");
                if (result != null) {
                    myResult = result.getProperty(0).toString();
                } else {
                    canUpdate = false;
                }
            }
            if (canUpdate) {
                driverThread = null;
                driverThread = new Thread(null, new Runnable() {
                    public void run() {
                        updateDriverUI();
                    }
                }, "MagentoBackground");
                // runOnUiThread uses the Thread only as a Runnable: its run() executes on the UI
                // thread and the thread itself is never started.
                me.runOnUiThread(driverThread);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on a worker thread. In offline mode, or when the reply is null, the map, list and
     * spinner keep their previous contents.
     */
    private void getAvailableDrivers() {
        try {
            if (!GlobalScope.offlineMode) {
                SoapObject result = WebService.InvokeMethod("getAvailableDrivers");
                if (result != null) {
                    if (availableDrivers == null) {
                        availableDrivers = new HashMap<>();
                    } else {
                        availableDrivers.clear();
                    }
                    // A new list is filled here and handed to the list adapter on the UI thread,
                    // so the shown list changes only there.
                    final List<String> found = new ArrayList<>();
                    String dString = result.getProperty(0).toString();
                    // The -1 sentinel goes in first, so a record named "All Drivers" is kept out
                    // of the map by the containsKey check.
                    availableDrivers.put("All Drivers", (long) -1);
                    // Records are "name,id,vehicle,assignment". When two records share a name, the
                    // map keeps the first ID while allDriverInfo keeps every record. A record
                    // whose ID is not a number ends the loop through the catch, leaving the map
                    // partly filled and the list and UI not refreshed.
                    for (String dInfo : dString.split("[\\|]")) {
                        found.add(dInfo);
                        if (!availableDrivers.containsKey(dInfo.split(",")[0])) {
                            availableDrivers.put(dInfo.split(",")[0], Long.parseLong(dInfo.split(",")[1]));
                        }

                    }
                    // A string sort orders records by name first, because the name leads each
                    // record.
                    Collections.sort(found);
                    driverThread = null;
                    driverThread = new Thread(null, new Runnable() {
                        public void run() {
                            // The list swap, the selection reset and the redraw all happen here on
                            // the UI thread, so getView never sees a half-built list.
                            allDriverInfo = found;
                            listAdapter.setList(allDriverInfo);
                            selectedViews.clear();
                            updateAdminUI();
                        }
                    }, "MagentoBackground");
                    me.runOnUiThread(driverThread);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the UI thread and marks the spinner as loaded. With the all-driver list hidden it
     * rebuilds the spinner and reselects the user's own driver, or "All Drivers" when that was
     * chosen; with the list showing it only redraws the list.
     */
    private void updateAdminUI() {
        try {
            hasLoaded = true;
            if (allDriverLayout.getVisibility() != View.VISIBLE) {
                if (me.getSupportActionBar() != null) {
                    me.getSupportActionBar().setDisplayShowTitleEnabled(false);
                }
                workerSpin.setVisibility(View.VISIBLE);
                adapterList.clear();
                adapterList.addAll(availableDrivers.keySet());
                Collections.sort(adapterList);
                // move "All Drivers" to the top of the list
                String x = adapterList.get(0);
                // Example: sorted [Adams, All Drivers, Baker] gives x = Adams and pos = 1;
                // removing at 1 and reinserting Adams gives [Adams, Adams, Baker], and swapping
                // the head gives [All Drivers, Adams, Baker].
                int pos = adapterList.indexOf("All Drivers");
                if (pos != 0) {
                    adapterList.remove(pos);
                    adapterList.add(pos, x);
                    adapterList.remove(0);
                    adapterList.add(0, "All Drivers");
                }
                adapter.notifyDataSetChanged();
                int selected = -1;
                // Finds the name whose ID equals the logged-in user's driver ID; selected stays -1
                // when no entry matches.
                for (Map.Entry<String, Long> entry : availableDrivers.entrySet()) {
                    if (GlobalScope.userInfo.driverID == entry.getValue()) {
                        selected = adapterList.indexOf(entry.getKey());
                        break;
                    }
                }
                workerSpin.setAdapter(adapter);

                // Clearing the selection first means the chosen position is then set as a fresh
                // selection.
                workerSpin.setSelection(-1);
                if (!hasSelectedAll) {
                    workerSpin.setSelection(selected, true);
                } else {
                    workerSpin.setSelection(0, true);
                }
            } else {
                listAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the UI thread and parses myResult. A reply with fewer than two fields changes
     * nothing. Each later field is read only when the reply is long enough: dates need three or
     * four fields, the title five and the vehicle ID seven. Whether or not parsing succeeds, the
     * history reload is started at the end.
     */
    private void updateDriverUI() {
        try {
            if (!GlobalScope.offlineMode) {
                String dStats = null;
                String dInfo = null;
                if (myResult.split("[\\|]").length > 1) {
                    dStats = myResult.split("[\\|]")[1];
                    dInfo = myResult.split("[\\|]")[0];
                    currentStatus.setText(dStats);
                    currentVehicle.setText(dInfo);
                    String stat = "Set on ";
                    String myDate;
                    // the date comes in GMT and is shown in local time

                    if (!dStats.equals("(not set)") && myResult.split("[\\|]").length > 3) {
                        myDate = myResult.split("[\\|]")[3];

                        SimpleDateFormat sdf = new SimpleDateFormat("M/d/yyyy h:mm:ss aaa", java.util.Locale.US);
                        SimpleDateFormat df = new SimpleDateFormat("M/d/yyyy h:mm aaa", java.util.Locale.US);
                        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                        Date parsed;

                        try {
                            // The GMT text has seconds and is re-formatted without them in the
                            // device's zone; text that cannot be parsed falls back to the current
                            // time.
                            parsed = sdf.parse(myDate);
                        } catch (ParseException e) {
                            e.printStackTrace();
                            parsed = new Date();
                        }

                        df.setTimeZone(TimeZone.getDefault());
                        myDate = df.format(parsed);
                        stat += myDate;
                        statusDate.setText(stat);
                        statusDate.setVisibility(View.VISIBLE);
                    } else {
                        statusDate.setVisibility(View.GONE);
                    }

                    // The assignment date follows the same rules, reading field 2 and requiring a
                    // vehicle to be set.
                    if (!dInfo.equals("(not set)") && myResult.split("[\\|]").length > 2) {

                        myDate = myResult.split("[\\|]")[2];

                        // the date comes in GMT and is shown in local time
                        SimpleDateFormat sdf = new SimpleDateFormat("M/d/yyyy h:mm:ss aaa", java.util.Locale.US);
                        SimpleDateFormat df = new SimpleDateFormat("M/d/yyyy h:mm aaa", java.util.Locale.US);
                        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                        Date parsed;

                        try {
                            parsed = sdf.parse(myDate);
                        } catch (ParseException e) {
                            e.printStackTrace();
                            parsed = new Date();
                        }
                        df.setTimeZone(TimeZone.getDefault());
                        myDate = df.format(parsed);

                        myDate = "Assigned on " + myDate;
                        vehicleDate.setText(myDate);
                        vehicleDate.setVisibility(View.VISIBLE);
                    } else {
                        vehicleDate.setVisibility(View.GONE);
                    }

                    if (!(myResult.split("[\\|]").length < 5)) {
                        // Only non-admins get field 4 as the action bar title; admins keep the
                        // title off because the toolbar holds the driver spinner.
                        if (!GlobalScope.userInfo.permissions.contains("Admin")) {
                            if (me.getSupportActionBar() != null) {
                                me.getSupportActionBar().setDisplayShowTitleEnabled(true);
                                me.getSupportActionBar().setTitle(myResult.split("[\\|]")[4]);
                            }
                        }
                    }
                    if (!(myResult.split("[\\|]").length < 7)) {
                        insightID = myResult.split("[\\|]")[6];
                    }
                }
            } else {
                // Offline there is no reply to parse, so non-admins see their username as the
                // title.
                if (!GlobalScope.userInfo.permissions.contains("Admin")) {
                    if (me.getSupportActionBar() != null) {
                        me.getSupportActionBar().setDisplayShowTitleEnabled(true);
                        me.getSupportActionBar().setTitle(GlobalScope.userInfo.username);
                    }
                }
            }
        } catch (Exception e) {
            // The raw reply is attached to the crash report so the failing input can be seen with
            // the exception.
            FirebaseCrashlytics.getInstance().setCustomKey("error_data", myResult);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // The history load is outside the try, so it starts even when parsing failed.
        histThread = null;
        histThread = new Thread(null, new Runnable() {
            public void run() {
                getDriverStatusHist();
            }
        }, "MagentoBackground");
        histThread.start();
    }

    /**
     * Runs on a worker thread and rebuilds statusHistory from each child of the reply: field 0 is
     * parsed as an int ID, then the driver ID, status, time and job ID. A row that fails is
     * skipped on its own. updateGridUI is always posted, even offline or on a null reply, in which
     * case the grid shows an empty history.
     */
    private void getDriverStatusHist() {
        try {
            statusHistory.clear();
            if (!GlobalScope.offlineMode) {
                SoapObject result = WebService.InvokeMethod("getDriverStatusHistory");
                if (result != null) {
                    for (int x = 0; x <= result.getPropertyCount() - 1; x++) {
                        try {
                            SoapObject obj = (SoapObject) result.getProperty(x);
                            DriverStatusInfo dStat = new DriverStatusInfo();
                            dStat.insightID = Integer.parseInt(obj.getProperty(0).toString());
                            dStat.driverID = obj.getProperty(1).toString();
                            dStat.driverStatus = obj.getProperty(2).toString();
                            try {
                                SimpleDateFormat utcDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US);
                                String theDate = obj.getProperty(3).toString();
                                // Replacing "T" lets a value such as "yyyy-MM-ddTHH:mm:ss" match
                                // the pattern; text that still does not parse leaves the time as
                                // the current moment.
                                theDate = theDate.replace("T", " ");
                                Date utc = new Date();
                                try {
                                    utc = utcDate.parse(theDate);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                dStat.gmtTime = utc;
                            } catch (Exception e) {
                                dStat.gmtTime = null;
                            }
                            dStat.jobID = obj.getProperty(4).toString();
                            statusHistory.add(dStat);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        histThread = null;
        histThread = new Thread(null, new Runnable() {
            public void run() {
                updateGridUI();
            }
        }, "MagentoBackground");
        me.runOnUiThread(histThread);
    }

    /**
     * Runs on the UI thread. A pending "assign vehicle" default action opens the vehicle screen
     * once and is cleared. The grid then gets a new adapter built from a copy of statusHistory, so
     * the next background clear of that list does not touch what is shown.
     */
    private void updateGridUI() {
        if (GlobalScope.defaultAction.equals("assign vehicle")) {
            Intent myInt = new Intent(me, Vehicle_Assignment.class);
            myInt.putExtra("fromStatus", 1);
            GlobalScope.currentFrag = thisFrag;
            GlobalScope.defaultAction = "";
            startActivity(myInt);
        }
        try {
            historyProg.setVisibility(View.GONE);
            gridview.setVisibility(View.VISIBLE);
            List<DriverStatusInfo> dStats = new ArrayList<>();
            dStats.addAll(statusHistory);
            gridview.setAdapter(new MyAdapter(me, dStats));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the all-driver records, outlining the rows whose positions are in the fragment's
     * selectedViews; getItem returns only the position.
     */
    public class MyListAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;
        private ViewHolder mHolder = null;
        private List<String> myList;

        public MyListAdapter(Context context, List<String> theList) {
            mInflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            myList = theList;
        }

        @Override
        public int getCount() {
            return myList.size();
        }

        @Override
        public Object getItem(int pos) {
            return pos;
        }

        /**
         * Replaces only the list reference; the caller must redraw afterwards, as the code in
         * getAvailableDrivers does through updateAdminUI.
         */
        public void setList(List<String> theList) {
            myList = theList;
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {

            if (convertView == null) {
                mHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.driver_status_admin, parent, false);
                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }

            if (selectedViews.contains(pos)) {
                convertView.setBackgroundResource(R.drawable.outline_button_selected);
            } else {
                // setBackground exists only from API 16, so older devices clear the background
                // through the older setBackgroundDrawable call.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    convertView.setBackgroundDrawable(null);
                } else {
                    convertView.setBackground(null);
                }
            }
            mHolder.driverName = (TextView) convertView.findViewById(R.id.driverName);
            mHolder.driverInfo = (TextView) convertView.findViewById(R.id.driverInfo);

            String dInfo = myList.get(pos);

            // Each record needs at least four comma fields; e.g. "Baker,12,Truck 4,(not set)"
            // shows the name Baker and the info "Truck 4".
            mHolder.driverName.setText(dInfo.split(",")[0]);
            String vehicleName = dInfo.split(",")[2];
            String assignmentName = dInfo.split(",")[3];

            if (vehicleName.equals("(not set)")) {
                vehicleName = "";
            }
            if (assignmentName.equals("(not set)")) {
                assignmentName = "";
            }
            // "(not set)" counts as empty. With both values set the info reads "Truck 4 for Route
            // A"; with only an assignment it reads "Assigned to: Route A"; with neither it is
            // blank.
            if (vehicleName.equals("") && assignmentName.equals("")) {
                mHolder.driverInfo.setText("");
            } else if (!vehicleName.equals("") && !assignmentName.equals("")) {
                mHolder.driverInfo.setText(vehicleName + " for " + assignmentName);
            } else if (!vehicleName.equals("")) {
                mHolder.driverInfo.setText(vehicleName);
            } else {
                mHolder.driverInfo.setText("Assigned to: " + assignmentName);
            }

            return convertView;
        }


        private final class ViewHolder {
            TextView driverName = null;
            TextView driverInfo = null;

        }

    }

    /**
     * Turns the status history into a flat array of cells, local time then status for each entry,
     * so the grid shows them alternately.
     */
    public class MyAdapter extends BaseAdapter {
        private Context context;
        private String[] texts = null;

        public MyAdapter(Context mContext, List<DriverStatusInfo> dStats) {
            this.context = mContext;

            List<String> theList = new ArrayList<>();
            for (DriverStatusInfo info : dStats) {
                theList.add(GlobalScope.ToLocalDateTime(info.gmtTime));
                theList.add(info.driverStatus);
            }

            this.texts = theList.toArray(new String[theList.size()]);
        }

        @Override
        public int getCount() {
            // Twice the number of history entries, since each entry fills two cells.
            return texts.length;
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            TextView tv;
            if (convertView == null) {
                tv = new TextView(context);
                tv.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, GridView.LayoutParams.WRAP_CONTENT));
            } else {
                tv = (TextView) convertView;
            }

            tv.setText(texts[pos]);
            tv.setLines(1);
            // The text size is read from a string resource and parsed as a whole number;
            // setTextSize with a single argument treats it as scaled pixels.
            tv.setTextSize(Integer.parseInt(getResources().getString(R.string.gridViewItems)));
            return tv;
        }

    }
}
