/*
 * Shows the maintenance summary and diagnostic readings for a vehicle fetched from the web
 * service. onResume, and a refresh tap when no load thread is alive, start a background thread
 * running getMaintenanceItems. That method calls getVehicleMaintenanceInfo, tries to decompress
 * the reply, parses it into myInfo, builds diagnostic lines, then posts to the UI thread to fill
 * the list and labels or show the empty state. isRefreshing is shared between that thread and
 * onCreateOptionsMenu, and invalidateOptionsMenu rebuilds the menu so the refresh item shows a
 * spinner while true. onResume and onPause report to AppState, and onStop removes the shared
 * location listener.
 */
package com.galnovo.maintenance;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.galnovo.object.VehicleMaintInfo;
import com.galnovo.webservice.WebService;

import insight.streeteagle.utility.AppState;
import insight.streeteagle.utility.GlobalScope;
import insight.streeteagle.utility.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class VehInfo_Screen extends AppCompatActivity {

    /**
     * The most recent loader thread. The refresh handler checks isAlive so a second load does not
     * start while one runs.
     */
    Thread thread;
    ListView diagListView;
    ArrayAdapter<String> adapter;
    /**
     * The adapter's backing list. It changes only through adapter.clear and addAll inside the UI
     * runnable.
     */
    List<String> diagList = new ArrayList<String>();
    LinearLayout emptyState;
    TextView odometer;
    TextView engineOT;
    LinearLayout diagnosticLayout;

    //progress indicator
    AppCompatActivity me;
    MenuItem refreshItem;
    /**
     * True from onCreate until a load posts its result. While true, onCreateOptionsMenu shows the
     * refresh item as a spinner with no click handler.
     */
    boolean isRefreshing;
    /**
     * Assigned on the loader thread and read in the runnable that thread posts, after assignment.
     */
    VehicleMaintInfo myInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.veh_info);

        me = this;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.theme_color_dark));
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Maintenance");
        }

        //assign controls
        diagListView = findViewById(R.id.lvDiag);
        emptyState = findViewById(R.id.emptyState);
        odometer = findViewById(R.id.lblOdometer);
        engineOT = findViewById(R.id.lblEngineOT);
        diagnosticLayout = findViewById(R.id.JBusLayout);

        //prepare listview
        adapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_list_item_1, diagList) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView text = view.findViewById(android.R.id.text1);

                return view;
            }
        };

        diagListView.setAdapter(adapter);

        //show progress indicator
        isRefreshing = true;
        // Rebuilds the menu so onCreateOptionsMenu sees isRefreshing true and shows the spinner
        // from the start.
        invalidateOptionsMenu();
    }

    @Override
    public void onResume() {
        super.onResume();
        Runnable runnable;

        try {
            //background thread to load the vehicle maintenance info
            thread = null;

            runnable = new Runnable() {
                public void run() {
                    getMaintenanceItems();
                }
            };

            // A new loader starts on every resume, and the field then refers to the newest thread.
            thread = new Thread(null, runnable, "MagentoBackground");
            thread.start();
        } catch (Exception e) {
            Log.e("SE - Error", e.getMessage());
        }

        try
        {
            // Failures to report to AppState are only printed, so they never stop the resume.
            AppState.getInstance().activityResumed();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs on a background thread because the web service call blocks. All view changes are posted
     * to the UI thread at the end.
     */
    private void getMaintenanceItems() {
        String jsonStr;
        boolean hasMaintData = false;
        try {
            SoapObject response = WebService.InvokeMethod("getVehicleMaintenanceInfo");
            if (response != null) {
                jsonStr = response.getProperty(0).toString();

                // Any reply not starting with "FAIL|" counts as data once it parses to vehicle
                // info. If decompress throws, the raw string is parsed as JSON instead.
                if (!jsonStr.startsWith("FAIL|")) {
                    try {
                        jsonStr = GlobalScope.decompress(jsonStr);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    myInfo = null;
                    myInfo = new VehicleMaintInfo();
                    Gson gson = new Gson();
                    myInfo = gson.fromJson(jsonStr, VehicleMaintInfo.class);
                    // hasMaintData is true only when the reply did not start with FAIL| and parsed
                    // to a non-null object. A thrown exception leaves it false.
                    hasMaintData = myInfo != null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // update the listview with the values obtained
        // A new list is filled here and handed to the adapter on the UI thread, so the shown list
        // changes only there.
        final List<String> found = new ArrayList<String>();
        try {
            // Lines are built only for vehicles where getisJbus is true. Temperatures of -1 show
            // as n/a and the other optional readings appear only when above zero, so a battery
            // voltage of 0 is omitted while 12.456 shows as "Battery Voltage: 12.46".
            if (hasMaintData && myInfo.getisJbus()) {
                // This format uses the device locale's decimal symbols, unlike the US-fixed format
                // on the service item screen.
                DecimalFormat twoDec = new DecimalFormat("#.##");

                if(myInfo.getcoolantTemp() != -1)
                {
                    found.add("Coolant Temperature: " + twoDec.format(myInfo.getcoolantTemp()));
                }
                else
                {
                    found.add("Coolant Temperature: n/a");
                }

                if(myInfo.getoilTemp() != -1)
                {
                    found.add("Oil Temperature: " + twoDec.format(myInfo.getoilTemp()));
                }
                else
                {
                    found.add("Oil Temperature: n/a");
                }

                if(myInfo.getseatbelt())
                {
                    found.add("Seatbelt while driving:Yes");
                }
                else
                {
                    found.add("Seatbelt while driving:No");
                }

                found.add("Total Engine Hours: " + twoDec.format(myInfo.gettotalEngineHours()));

                if(myInfo.getbatteryVoltage() > 0)
                {
                    found.add("Battery Voltage: " + twoDec.format(myInfo.getbatteryVoltage()));
                }

                if(myInfo.getRPM() > 0)
                {
                    found.add("RPM: " + twoDec.format(myInfo.getRPM()));
                }

                if(myInfo.gettotalFuel() > 0)
                {
                    found.add("Total Fuel: " + twoDec.format(myInfo.gettotalFuel()));
                }

                if(myInfo.gettotalIdleFuel() > 0)
                {
                    found.add("Total Idle Fuel: " + twoDec.format(myInfo.gettotalIdleFuel()));
                }

                if(myInfo.gettotalIdleHours() > 0)
                {
                    found.add("Total Idle Hours: " + twoDec.format(myInfo.gettotalIdleHours()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Copied into a final local so the posted runnable can read it.
            final boolean hasMaintEvents = hasMaintData;

            //update the ui thread
            me.runOnUiThread(new Runnable() {
                public void run() {
                    adapter.notifyDataSetChanged();
                    isRefreshing = false;
                    me.invalidateOptionsMenu();

                    // On failure a Toast and the empty state are shown, and the list and labels
                    // keep their earlier contents.
                    if(!hasMaintEvents)
                    {
                        Toast.makeText(me, "Unable to retrieve vehicle information.", Toast.LENGTH_LONG).show();
                        emptyState.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        if(myInfo.getisJbus())
                        {
                            // Replaces the visible rows with the lines built on the loader thread.
                            // ArrayAdapter notifies the list on each change.
                            adapter.clear();
                            adapter.addAll(found);
                            diagnosticLayout.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            // Diagnostics are hidden for vehicles where getisJbus is false, though
                            // the odometer and engine labels still update.
                            diagnosticLayout.setVisibility(View.GONE);
                        }

                        if(me.getSupportActionBar() != null)
                        {
                            me.getSupportActionBar().setTitle(myInfo.getvehicleName());
                        }

                        emptyState.setVisibility(View.GONE);

                        DecimalFormat NumFormat = new DecimalFormat("#.##");

                        // "#.##" drops trailing zeros, so a mileage of 10234.50 shows as
                        // "Odometer:10234.5 miles".
                        odometer.setText("Odometer:" + NumFormat.format(myInfo.getmileage()) + " miles");
                        engineOT.setText("Engine OT:" + NumFormat.format(myInfo.getengineOT()) + " hours");
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        LocationManager lManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        try {
            // The shared GlobalScope listener is removed when the screen stops, and any exception
            // is only printed.
            lManager.removeUpdates(GlobalScope.locationListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        menu.clear();
        // Items of job_menu are picked by position: 0, 1, 3 and 4 are hidden and 2 becomes
        // refresh, so reordering the menu resource changes which item is which.
        getMenuInflater().inflate(R.menu.job_menu, menu);


        MenuItem addItem = menu.getItem(0);
        addItem.setVisible(false);
        MenuItem deleteItem = menu.getItem(1);
        deleteItem.setVisible(false);
        MenuItem mapItem = menu.getItem(4);
        mapItem.setVisible(false);
        refreshItem = menu.getItem(2);

        refreshItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The spinner shows at once and the listener is removed to block repeat taps. A
                // new load starts only if the last thread has finished, otherwise the menu is
                // rebuilt, which attaches a fresh listener.
                isRefreshing = true;
                refreshItem.setActionView(R.layout.action_bar_indeterminate_progress);
                refreshItem.setOnMenuItemClickListener(null);

                try
                {
                    if(!thread.isAlive())
                    {
                        thread = null;

                        Runnable runnable = new Runnable() {
                            public void run() {
                                getMaintenanceItems();
                            }
                        };

                        thread = new Thread(null, runnable, "MagentoBackground");
                        thread.start();
                    }
                    else
                    {
                        isRefreshing = false;
                        me.invalidateOptionsMenu();
                    }
                }
                catch(Exception ex)
                {
                    // Any failure while starting the load resets the flag and rebuilds the menu,
                    // so the refresh item becomes usable again.
                    isRefreshing = false;
                    me.invalidateOptionsMenu();
                }

                return true;
            }
        });

        // A menu rebuilt during a load keeps the spinner and stays unclickable until the loader
        // clears isRefreshing.
        if(isRefreshing)
        {
            refreshItem.setActionView(R.layout.action_bar_indeterminate_progress);
            refreshItem.setOnMenuItemClickListener(null);
        }

        MenuItem sortItem = menu.getItem(3);
        sortItem.setVisible(false);

        return true;
    }

    @Override
    public void onBackPressed() {
        // Back simply closes the screen.
        finish();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        try
        {
            // Pairs with activityResumed in onResume, and failures are only printed.
            AppState.getInstance().activityPaused();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
