/*
 * Lists dispatched jobs (records whose msgType is "W") and lets a driver filter, sort, refresh and
 * act on them, and attach pictures or signatures to a job. jobList holds the jobs in the current
 * sort order, and filterList holds the subset chosen by filterOpt. MyAdapter renders filterList,
 * so code that changes jobList rebuilds filterList and then calls notifyDataSetChanged. Reloads
 * started by onResume, the refresh item, a swipe or a broadcast run in the callJobData task, which
 * calls "getGarminData2" and also replaces GlobalScope.garminDataList. Row buttons funnel into
 * doOption, which calls web service methods and enqueues UpdateDB and GeofenceManager work,
 * passing job ids through GlobalScope.garminDataStr; isRefreshing plus invalidateOptionsMenu
 * switches the refresh item between a spinner and a working button.
 */
package com.galnovo.dynamic_dispatch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.galnovo.background.UpdateDB;
import com.galnovo.custom_forms.Custom_Form;
import com.galnovo.geofence_api.GeofenceManager;
import com.galnovo.object.GarminData;
import com.galnovo.webservice.WebService;

import insight.streeteagle.utility.AppState;
import insight.streeteagle.utility.CaptureSignature;
import insight.streeteagle.utility.CompanyLogin;
import insight.streeteagle.utility.GlobalScope;
import insight.streeteagle.utility.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.kobjects.base64.Base64;
import org.ksoap2.serialization.SoapObject;

public class Jobs_Screen extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = "Job Screen";
    /**
     * The delete button last tapped in a row; the confirmation dialog reads its tag after the user
     * answers, to recover the row position.
     */
    View deleteView;
    /**
     * This activity, kept so anonymous listeners, runnables and the inner task can use it as a
     * Context and call its methods.
     */
    AppCompatActivity me;
    ListView scans;
    MyAdapter ad;
    LinearLayout emptyState;
    /**
     * Every job record (msgType "W") from the last load, in server order or reversed when
     * newestFirst is set; filterList is derived from it.
     */
    List<GarminData> jobList = new ArrayList<GarminData>();
    /**
     * The rows on screen: jobList narrowed by filterOpt. MyAdapter holds a reference to this same
     * list object, so it is changed in place and then notifyDataSetChanged is called; the position
     * a row button reports is an index into this list.
     */
    List<GarminData> filterList = new ArrayList<GarminData>();
    /**
     * Job that a pending picture or signature belongs to; set before the picker or signature
     * screen opens, read by convertBitmapToString and reset to null once the upload reply is
     * handled.
     */
    GarminData attachItem;
    /**
     * Active filter: 0 shows all jobs, 1 jobs whose status contains "Completed", 2 jobs whose
     * status neither contains "Completed" nor equals, ignoring case, any entry of
     * GlobalScope.jobStatus. The radio group sets it and each reload reapplies it.
     */
    int filterOpt = 0;
    /**
     * Camera picture being uploaded; it is deleted from storage and the field cleared after a
     * successful attach.
     */
    File attachmentFile = null;
    /**
     * Sort direction, persisted under the preference key "job_screen_newestfirst"; when true,
     * jobList is held reversed relative to server order.
     */
    boolean newestFirst = false;
    /**
     * Re-entry guard so doOption ignores a second tap while a first call is still running;
     * released in its finally block.
     */
    boolean isDoingOption = false;
    /**
     * Last background worker started here; autoRefresh and onRefresh start a new load only when it
     * is null or no longer alive.
     */
    Thread thread;
    /**
     * True while a load or upload is in progress; onCreateOptionsMenu reads it to put a spinner on
     * the refresh item and remove its click listener.
     */
    boolean isRefreshing;
    /**
     * The refresh item at menu position 2; it stays null until onCreateOptionsMenu first runs.
     */
    MenuItem refreshItem;
    /**
     * Auto-refresh choice read from preferences ("30 seconds", "1 minute", "5 minutes" or the
     * default "none"); refresh() turns it into a timer period.
     */
    String defaultAutoRefresh;
    /**
     * Periodic refresh timer; refresh() creates it when an interval is set, and onPause cancels it
     * and sets it to null.
     */
    private Timer refreshTimer;
    /**
     * Registered in onCreate and unregistered in onDestroy, so broadcasts trigger reloads for the
     * activity's whole life, not just while it is visible.
     */
    private NotificationReceiver jobNotificationReceiver;
    /**
     * Swipe layout around the list; each finished load calls setRefreshing(false) on it to stop
     * the pull spinner.
     */
    private SwipeRefreshLayout mListViewContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no logged-in user, the login screen opens without animation and this activity is
        // finished.
        if (GlobalScope.userInfo == null) {
            Intent newform = new Intent(this, CompanyLogin.class);
            newform.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(newform);
            finish();
        }

        // When launched from a notification, the id extra (0 meaning none) cancels that
        // notification; any error from the manager is printed and ignored.
        int notificationId = getIntent().getIntExtra("notificationId", 0);
        if (notificationId != 0) {
            try {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.cancel(notificationId);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // A choice of 1 enqueues the same UpdateDB work (choice "Read", type "W") that follows a
        // successful load, and resets GlobalScope.currentNotifID to -1.
        int choice = getIntent().getIntExtra("choice", 0);
        if (choice == 1) {
            Intent updateIntent = new Intent(this, UpdateDB.class);
            updateIntent.putExtra("choice", "Read");
            updateIntent.putExtra("type", "W");
            UpdateDB.enqueueWork(this, updateIntent);

            GlobalScope.currentNotifID = -1;
        }

        setContentView(R.layout.jobs_list);
        me = this;

        // Broadcasts with this action and the default category reach NotificationReceiver, which
        // starts a reload.
        jobNotificationReceiver = new NotificationReceiver();
        IntentFilter jobIntentFilter = new IntentFilter("mysay.intent.extra.SEND_ACTION");
        jobIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        me.registerReceiver(jobNotificationReceiver, jobIntentFilter);

        newestFirst = false;
        // Falls back to oldest-first order if the preference read fails.
        try {
            newestFirst = GlobalScope.mApplication.myPrefs().getBoolean("job_screen_newestfirst", false);
        } catch (Exception e) {
            Log.e("UTILITY-APP", e.getMessage());
        }

        // Status bar colouring needs API 21 or later; older devices keep the theme default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.theme_color_dark));
        }

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Jobs");
        }

        FloatingActionButton fab = findViewById(R.id.fab);

        // Returning false leaves the long press unconsumed, so the toast acts as a hint without
        // blocking other handling.
        fab.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(me, "Add Job", Toast.LENGTH_SHORT).show();
                return false;
            }
        });

        // The floating button opens NewJobForm; the hidden add item in the menu is wired to the
        // same screen.
        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent newform = new Intent(me, NewJobForm.class);
                me.startActivity(newform);
            }
        });

        scans = findViewById(R.id.scanList);
        emptyState = findViewById(R.id.emptyState);

        RadioGroup rg = findViewById(R.id.radioGroup1);
        // Rebuilds filterList in place whenever a radio button is chosen. The same filter rules
        // are repeated in getGarminData, reverseList, the delete-all handler and callJobData, so a
        // rule change must be made in all five places. Example for Incomplete: a job with status
        // "Unread" is listed unless some GlobalScope.jobStatus entry equals "unread" ignoring
        // case, and "Completed - late" is excluded because it contains "Completed".
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                try {
                    filterList.clear();
                    // Iterates over an array copy of jobList rather than over the list itself.
                    GarminData[] jobs = jobList.toArray(new GarminData[jobList.size()]);
                    switch (checkedId) {
                        case R.id.rdAll:
                            filterList.addAll(jobList);
                            filterOpt = 0;
                            break;
                        case R.id.rdCompleted:
                            for (GarminData job : jobs) {
                                if (job.getjobStatus().contains("Completed")) {
                                    filterList.add(job);
                                }
                            }
                            filterOpt = 1;
                            break;
                        case R.id.rdIncomplete:
                            for (GarminData job : jobs) {
                                if (!job.getjobStatus().contains("Completed")) {
                                    boolean match = false;

                                    for (String status : GlobalScope.jobStatus) {
                                        if (job.getjobStatus().equalsIgnoreCase(status)) {
                                            match = true;
                                        }
                                    }

                                    if (!match) {
                                        filterList.add(job);
                                    }
                                }
                            }
                            filterOpt = 2;
                            break;
                        default:
                            filterOpt = 0;
                            filterList.addAll(jobList);
                            break;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Notify Adapter
                ad.notifyDataSetChanged();
            }
        });


        // Seeds the list from the globally cached records before any network load, keeping only
        // msgType "W".
        jobList.clear();
        for (GarminData job : GlobalScope.garminDataList) {
            if (job.getmsgType().equals("W")) {
                jobList.add(job);
            }
        }

        // Reversing here matches the stored sort preference; reverseList flips the order again
        // each time it is called.
        if (newestFirst) {
            Collections.reverse(jobList);
        }

        // Both the list and the empty view sit in swipe layouts, so a pull works whether or not
        // rows exist; both use this activity's onRefresh.
        mListViewContainer = findViewById(R.id.swipeRefreshLayout_listView);
        SwipeRefreshLayout mEmptyViewContainer = findViewById(R.id.swipeRefreshLayout_emptyView);

        onCreateSwipeToRefresh(mListViewContainer);
        onCreateSwipeToRefresh(mEmptyViewContainer);

        // filterOpt is 0 at this point, so the first view shows every job.
        filterList.addAll(jobList);
        ad = new MyAdapter(getBaseContext(), filterList);
        scans.setAdapter(ad);

        // Starts in the refreshing state, so the menu shows the spinner until the load triggered
        // by onResume completes.
        isRefreshing = true;
        invalidateOptionsMenu();

        // Read once here; a later change to the preference takes effect the next time the activity
        // is created.
        defaultAutoRefresh = AppState.getInstance().myPrefs().getString("defaultAutoRefresh", "none");
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            AppState.getInstance().activityResumed();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Each resume starts a refresh; when an interval is configured, this creates a fresh timer
        // that onPause cancels.
        refresh();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // If no parent activity is declared, upIntent is null and nothing happens, but the
            // item is still reported as handled.
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                if (upIntent != null) {
                    if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                        // This activity is NOT part of this app's task, so create a new task
                        // when navigating up, with a synthesized back stack.
                        TaskStackBuilder.create(this)
                                // Add all of this activity's parents to the back stack
                                .addNextIntentWithParentStack(upIntent)
                                // Navigate up to the closest parent
                                .startActivities();
                    } else {
                        // This activity is part of this app's task, so simply
                        // navigate up to the logical parent activity.
                        NavUtils.navigateUpTo(this, upIntent);
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Loads jobs synchronously, blocking the calling thread on the web service, then posts the
     * view update with runOnUiThread. The reply's property 0 is either "NO-DATA" or JSON records
     * joined by "±", each parsed with Gson into a GarminData. Both GlobalScope.garminDataList and
     * jobList are cleared first, so they end up holding only records parsed from this reply.
     */
    private void getGarminData() {
        try {
            boolean hasGarminData = true;

            SoapObject response = WebService.InvokeMethod("getGarminData2");
            if (response != null) {
                String res = response.getProperty(0).toString();
                GlobalScope.garminDataList.clear();
                jobList.clear();
                if (!res.equals("NO-DATA")) {
                    String[] messages = res.split("±");
                    Gson gson = new Gson();

                    for (String job : messages) {
                        try {
                            // A record that fails to parse or has a null field is printed and
                            // skipped; the other records still load.
                            GarminData myData = gson.fromJson(job, GarminData.class);
                            if (myData.getmsgType().equals("W")) {
                                // The job name is the text before the first "¿", trimmed, with one
                                // leading "-" removed. Example: msgText "- Pump repair ¿ 12 Main
                                // St" splits to "- Pump repair ", trims to "- Pump repair" and
                                // becomes "Pump repair".
                                String jobName = myData.getmsgText().split("¿")[0].trim();
                                if (jobName.startsWith("-")) {
                                    jobName = jobName.substring(1).trim();
                                }
                                myData.setjobName(jobName);
                            }

                            GlobalScope.garminDataList.add(myData);
                            if (myData.getmsgType().equals("W")) {
                                jobList.add(myData);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                else {
                    hasGarminData = false;
                }
            }

            // A null response leaves hasGarminData true, so filterList is rebuilt from the
            // unchanged jobList and UpdateDB is still enqueued.
            if (hasGarminData) {
                GarminData[] jobs = jobList.toArray(new GarminData[jobList.size()]);
                filterList.clear();
                if (filterOpt == 0) {
                    filterList.addAll(jobList);
                } else if (filterOpt == 1) {
                    for (GarminData job : jobs) {
                        if (job.getjobStatus().contains("Completed")) {
                            filterList.add(job);
                        }
                    }
                } else if (filterOpt == 2) {
                    for (GarminData job : jobs) {
                        if (!job.getjobStatus().contains("Completed")) {
                            boolean match = false;

                            for (String status : GlobalScope.jobStatus) {
                                if (job.getjobStatus().equalsIgnoreCase(status)) {
                                    match = true;
                                }
                            }

                            if (!match) {
                                filterList.add(job);
                            }
                        }
                    }
                }

                Intent updateIntent = new Intent(me, UpdateDB.class);
                updateIntent.putExtra("choice", "Read");
                updateIntent.putExtra("type", "W");

                UpdateDB.enqueueWork(me, updateIntent);
            }

            // Copied into a final local so the runnable below can read it.
            final boolean getDataResult = hasGarminData;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The preference is read again because the freshly loaded jobList is in server
                    // order; one reverseList call puts it in the preferred order and also rebuilds
                    // filterList.
                    newestFirst = GlobalScope.mApplication.myPrefs().getBoolean("job_screen_newestfirst", false);
                    if (newestFirst) {
                        reverseList();
                    }
                    else {
                        ad.notifyDataSetChanged();
                    }

                    isRefreshing = false;
                    me.invalidateOptionsMenu();

                    mListViewContainer.setRefreshing(false);

                    // A "NO-DATA" reply shows the toast and the empty-state layout; otherwise the
                    // empty-state layout is hidden.
                    if (!getDataResult) {
                        Toast.makeText(me, "No new jobs", Toast.LENGTH_LONG).show();
                        emptyState.setVisibility(View.VISIBLE);
                    }
                    else {
                        emptyState.setVisibility(View.GONE);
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

        // Stops location updates to GlobalScope.locationListener once the screen is no longer
        // visible; any failure is printed and ignored.
        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            try {
                locationManager.removeUpdates(GlobalScope.locationListener);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reverses jobList in place and rebuilds filterList from it with the current filter. Because
     * it flips whatever order jobList already has, two calls restore the original order; callers
     * make one call per toggle of newestFirst, or one after a fresh server-order load.
     */
    private void reverseList() {
        try {
            Collections.reverse(jobList);
            filterList.clear();
            GarminData[] jobs = jobList.toArray(new GarminData[jobList.size()]);
            if (filterOpt == 0) {
                filterList.addAll(jobList);
            } else if (filterOpt == 1) {
                for (GarminData job : jobs) {
                    if (job.getjobStatus().contains("Completed")) {
                        filterList.add(job);
                    }
                }
            } else if (filterOpt == 2) {
                for (GarminData job : jobs) {
                    if (!job.getjobStatus().contains("Completed")) {
                        boolean match = false;

                        for (String status : GlobalScope.jobStatus) {
                            if (job.getjobStatus().equalsIgnoreCase(status)) {
                                match = true;
                            }
                        }

                        if (!match) {
                            filterList.add(job);
                        }
                    }
                }
            }
            ad.notifyDataSetChanged();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs on every invalidateOptionsMenu call and rebuilds the menu and its listeners. Items are
     * found by position in job_menu: 0 add, 1 delete all, 2 refresh, 3 sort; reordering the menu
     * resource changes which handler each item gets.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        getMenuInflater().inflate(R.menu.job_menu, menu);

        MenuItem add = menu.getItem(0);
        add.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                Intent newform = new Intent(me, NewJobForm.class);
                me.startActivity(newform);
                return true;
            }
        });
        // The add item is wired but hidden; the floating button offers the same action.
        add.setVisible(false);

        MenuItem sort = menu.getItem(3);
        // The icon shows the current direction; after a click, the menu is invalidated so the icon
        // switches.
        if (newestFirst) {
            sort.setIcon(ContextCompat.getDrawable(this, R.drawable.sort_descending));
        }
        else {
            sort.setIcon(ContextCompat.getDrawable(this, R.drawable.sort_ascending));
        }
        sort.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // Flips the flag, persists it and reverses the rows in one step, without reloading
                // from the server.
                newestFirst = !newestFirst;
                try {
                    GlobalScope.mApplication.myPrefs().edit()
                            .putBoolean("job_screen_newestfirst", newestFirst).apply();

                    reverseList();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                me.invalidateOptionsMenu();
                return true;
            }
        });


        MenuItem del = menu.getItem(1);
        del.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // autoDismiss(false) leaves closing to the callback, which dismisses the dialog on
                // either button.
                new MaterialDialog.Builder(me)
                        .content("Delete all jobs? (Cannot be undone)")
                        .positiveText("DELETE")
                        .negativeText("CANCEL")
                        .negativeColorRes(R.color.theme_color)
                        .autoDismiss(false)
                        .onAny(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                if (which.equals(DialogAction.POSITIVE)) {
                                    ProgressDialog progress = null;
                                    try {
                                        try {
                                            progress = new ProgressDialog(me);
                                            progress.setMessage("Deleting jobs...");
                                            progress.show();
                                            // UpdateDB gets choice "Deleted" for type "W"; the
                                            // local lists are emptied right away without waiting
                                            // for that work, and GlobalScope.garminDataList is
                                            // left as it was.
                                            Intent updateIntent = new Intent(me, UpdateDB.class);
                                            updateIntent.putExtra("choice", "Deleted");
                                            updateIntent.putExtra("type", "W");

                                            UpdateDB.enqueueWork(me, updateIntent);

                                            // Removing a copy of every element empties jobList;
                                            // filterList is then rebuilt from the empty list, so
                                            // the screen shows no rows.
                                            List<GarminData> delList = new ArrayList<>(jobList);

                                            jobList.removeAll(delList);
                                            filterList.clear();
                                            GarminData[] jobs = jobList.toArray(new GarminData[jobList.size()]);
                                            if (filterOpt == 0) {
                                                filterList.addAll(jobList);
                                            } else if (filterOpt == 1) {
                                                for (GarminData job : jobs) {
                                                    if (job.getjobStatus().contains("Completed")) {
                                                        filterList.add(job);
                                                    }
                                                }
                                            } else if (filterOpt == 2) {
                                                for (GarminData job : jobs) {
                                                    if (!job.getjobStatus().contains("Completed")) {
                                                        boolean match = false;

                                                        for (String status : GlobalScope.jobStatus) {
                                                            if (job.getjobStatus().equalsIgnoreCase(status)) {
                                                                match = true;
                                                            }
                                                        }

                                                        if (!match) {
                                                            filterList.add(job);
                                                        }
                                                    }
                                                }
                                            }

                                            delList.clear();
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        } finally {
                                            // The progress dialog is dismissed and the adapter
                                            // notified even if the deletion steps threw.
                                            if (progress != null) {
                                                progress.dismiss();
                                            }
                                            ad.notifyDataSetChanged();
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    } finally {
                                        dialog.dismiss();
                                    }
                                } else if (which.equals(DialogAction.NEGATIVE)) {
                                    dialog.dismiss();
                                }
                            }
                        }).show();

                return true;
            }
        });

        // Reassigned on each menu rebuild so the field points at the live item.
        refreshItem = menu.getItem(2);
        refreshItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                refresh();
                return true;
            }
        });
        // While a load runs, the item shows an indeterminate progress view and has no listener, so
        // a tap cannot start a second load.
        if (isRefreshing) {
            refreshItem.setActionView(R.layout.action_bar_indeterminate_progress);
            refreshItem.setOnMenuItemClickListener(null);
        }

        return true;
    }

    /**
     * Maps defaultAutoRefresh to seconds: "30 seconds" is 30, "1 minute" is 60 and "5 minutes" is
     * 300. Any other value, including the default "none", refreshes once. The timer period is in
     * milliseconds, so 300 becomes 300000.
     */
    private void refresh() {
        try {
            // The timer fires on its own thread; autoRefresh is moved onto the UI thread because
            // it changes the menu item and starts an AsyncTask.
            TimerTask doTask = new TimerTask() {
                @Override
                public void run() {
                    me.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                autoRefresh();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            };

            // Auto refresh interval in seconds
            int refreshTime = 0;
            switch (defaultAutoRefresh) {
                case "30 seconds":
                    refreshTime = 30;
                    break;
                case "1 minute":
                    refreshTime = 30 * 2;
                    break;
                case "5 minutes":
                    refreshTime = 30 * 10;
                    break;
            }

            // If we have an auto refresh time set, then do the refresh periodically
            if (refreshTime > 0) {
                refreshTimer = new Timer();
                // A delay of 0 runs the first refresh immediately and then repeats every period;
                // each call to refresh() makes a new Timer and stores it in refreshTimer.
                refreshTimer.schedule(doTask, 0, refreshTime * 1000);
            }
            // Otherwise just do the refresh once
            else {
                // Here autoRefresh runs directly on the calling thread, which is the UI thread
                // when reached from onResume.
                autoRefresh();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Must run on the UI thread because it changes refreshItem. refreshItem is assigned in
     * onCreateOptionsMenu, which runs after the first onResume; until then isRefreshing makes the
     * new menu show the progress view.
     */
    private void autoRefresh() {
        isRefreshing = true;
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.action_bar_indeterminate_progress);
            refreshItem.setOnMenuItemClickListener(null);
        }

        try {
            // Starts a new load only when no worker thread is alive; otherwise the flag is cleared
            // and the menu rebuilt at once while the earlier work continues.
            if (thread == null || !thread.isAlive()) {
                thread = null;
                // The thread only starts callJobData, whose network work runs in doInBackground,
                // so the thread ends as soon as execute returns.
                thread = new Thread(null, new Runnable() {

                    @Override
                    public void run() {

                        try {
                            new callJobData().execute();

                        } catch (Exception e) {
                            // If the task cannot be started, the spinner is removed so the refresh
                            // item works again.
                            isRefreshing = false;
                            me.invalidateOptionsMenu();
                        }
                    }

                }, "MagentoBackground");
                thread.start();
            } else {
                isRefreshing = false;
                me.invalidateOptionsMenu();
            }
        } catch (Exception e) {
            isRefreshing = false;
            me.invalidateOptionsMenu();
        }
    }

    /**
     * Loads jobs off the UI thread and updates the views in onPostExecute. A null response, or a
     * body without "messageID", is retried recursively while count is below 3, giving up to four
     * calls in all; a null response at the limit resets count to 0. Only a body containing
     * "messageID" is parsed.
     */
    private class callJobData extends AsyncTask<Void, String, Void> {
        /**
         * Retry counter for this task instance; each new instance starts at 0.
         */
        int count = 0;
        /**
         * Starts false and becomes true only after a reply containing "messageID" is parsed, so
         * exhausted retries and "NO-DATA" both end with the empty-state view.
         */
        boolean hasGarminData;
        // The filtered rows of the load, handed to filterList on the UI thread in onPostExecute.
        final List<GarminData> found = new ArrayList<GarminData>();

        /**
         * Runs loadDataWS off the UI thread; onPostExecute then applies the results on the UI
         * thread.
         */
        @Override
        protected Void doInBackground(Void... params) {

            loadDataWS();
            return null;
        }

        private void loadDataWS() {

            try {
                SoapObject response = WebService.InvokeMethod("getGarminData2");
                if (response != null) {
                    String ret = response.getProperty(0).toString();
                    // jobList and the global list are cleared here, off the UI thread, while
                    // filterList, the list the adapter shows, is left untouched until
                    // onPostExecute.
                    jobList.clear();
                    GlobalScope.garminDataList.clear();
                    if (!ret.equals("NO-DATA")) {
                        // A reply without the key "messageID" is treated as malformed and retried
                        // instead of parsed.
                        if (ret.contains("messageID")) {
                            String[] rawDetailData = ret.split("±");
                            Gson gson = new Gson();

                            for (String jobData : rawDetailData) {
                                try {
                                    GarminData job = gson.fromJson(jobData, GarminData.class);
                                    if (job.getmsgType().equals("W")) {
                                        // Same naming rule as getGarminData: the text before the
                                        // first "¿", trimmed, with one leading "-" dropped.
                                        String jobName = job.getmsgText().split("¿")[0].trim();
                                        if (jobName.startsWith("-")) {
                                            jobName = jobName.substring(1).trim();
                                        }
                                        job.setjobName(jobName);
                                    }

                                    GlobalScope.garminDataList.add(job);
                                    if (job.getmsgType().equals("W")) {
                                        jobList.add(job);
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                            // Set once the loop ends, even if some records failed to parse.
                            hasGarminData = true;

                            // Filters into found with the same rules the radio group uses.
                            GarminData[] jobs = jobList.toArray(new GarminData[jobList.size()]);
                            if (filterOpt == 0) {
                                found.addAll(jobList);
                            } else if (filterOpt == 1) {
                                for (GarminData job : jobs) {
                                    if (job.getjobStatus().contains("Completed")) {
                                        found.add(job);
                                    }
                                }
                            } else if (filterOpt == 2) {
                                for (GarminData job : jobs) {
                                    if (!job.getjobStatus().contains("Completed")) {
                                        boolean match = false;

                                        for (String status : GlobalScope.jobStatus) {
                                            if (job.getjobStatus().equalsIgnoreCase(status)) {
                                                match = true;
                                            }
                                        }

                                        if (!match) {
                                            found.add(job);
                                        }
                                    }
                                }
                            }

                            Intent updateIntent = new Intent(me, UpdateDB.class);
                            updateIntent.putExtra("choice", "Read");
                            updateIntent.putExtra("type", "W");

                            UpdateDB.enqueueWork(me, updateIntent);
                        } else {
                            Log.i("MESSAGE : ", "REFRESH : RESULT NOT FORMAT WS Call");
                            // A malformed reply at the limit leaves count at 3 and hasGarminData
                            // false, so the empty state is shown.
                            if (count < 3) {
                                count++;
                                loadDataWS();
                            }
                        }
                    } else {
                        hasGarminData = false;
                    }

                } else {
                    if (count < 3) {
                        count++;
                        loadDataWS();
                    }
                    else {
                        count = 0;
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // When no data arrived, filterList keeps its previous rows while the empty-state
            // layout is shown.
            if (hasGarminData) {
                filterList.clear();
                filterList.addAll(found);
            }

            // The preference is read again: reverseList reverses the server-order jobList and
            // rebuilds filterList from it, replacing the rows that found supplied.
            newestFirst = GlobalScope.mApplication.myPrefs().getBoolean("job_screen_newestfirst", false);
            if (newestFirst) {
                reverseList();
            }
            else {
                // Without reversal, a new adapter is bound to filterList and setAdapter rebinds
                // the list view to it.
                ad = new MyAdapter(getBaseContext(), filterList);
                scans.setAdapter(ad);
                ad.notifyDataSetChanged();
            }

            isRefreshing = false;
            me.invalidateOptionsMenu();

            // Stops the pull spinner whichever way the load was started.
            mListViewContainer.setRefreshing(false);

            if (!hasGarminData) {
                Toast.makeText(me, "No new jobs", Toast.LENGTH_LONG).show();
                emptyState.setVisibility(View.VISIBLE);
            }
            else {
                emptyState.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public void onBackPressed() {
        // Back simply closes the activity, without the parent-stack handling used by the Up
        // button.
        finish();
    }

    /**
     * Builds the "Add..." popup for a row. The pref_job_card menu is inflated and then cleared,
     * leaving only the titles added below; the click handler dispatches on those titles, so a
     * label change must be made in both places. "Form" appears only when the user's permissions
     * contain "Form".
     */
    private void showAddMenu(final View v, final int position) {
        PopupMenu popup = new PopupMenu(me, v);
        MenuInflater inflater = me.getMenuInflater();
        inflater.inflate(R.menu.pref_job_card, popup.getMenu());
        popup.getMenu().clear();

        final String[] additem = {"Form", "Notes", "Picture", "Signature"};
        for (String option : additem) {
            switch (option) {
                case "Form":
                    if (GlobalScope.userInfo.permissions.contains("Form")) {
                        popup.getMenu().add(option);
                    }
                    break;

                default:
                    popup.getMenu().add(option);
                    break;
            }

        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getTitle().toString()) {
                    case "Form":
                        // Opens the custom form with the job id and finishes this screen; the job
                        // list loads again when the activity is next started.
                        GarminData job = filterList.get(position);
                        Intent newform = new Intent(me, Custom_Form.class);
                        newform.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        newform.putExtra("currentJobID", job.getjobID());
                        startActivity(newform);
                        me.finish();
                        break;
                    case "Notes":
                        jobNotesInput(position);
                        break;
                    case "Picture":
                        // attachItem must be set before the picker opens, because
                        // convertBitmapToString uploads to whichever job it holds.
                        attachItem = filterList.get(position);
                        Image_Picker_Dialog();
                        break;
                    case "Signature":
                        attachItem = filterList.get(position);
                        Intent cs = new Intent(me, CaptureSignature.class);
                        cs.putExtra("hideName", false);
                        // Request code 2 is handled in onActivityResult as a signature; the bitmap
                        // itself comes back through GlobalScope.signatureBmp.
                        startActivityForResult(cs, 2);
                        break;
                }
                // Returning false leaves the click unconsumed; the popup closes either way.
                return false;
            }
        });

        popup.show();
    }

    /**
     * "GALLERY" calls GlobalScope.getPhoto with 1 and "PICTURE" with 0; onActivityResult handles
     * request code 1 as a gallery Uri and request code 0 as a camera file at
     * GlobalScope.myTempPath.
     */
    public void Image_Picker_Dialog() {
        new MaterialDialog.Builder(me)
                .title("Pictures Option")
                .content("Select Picture Mode")
                .positiveText("GALLERY")
                .negativeText("PICTURE")
                .cancelable(true)
                .autoDismiss(true)
                .onAny(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        if (which.equals(DialogAction.POSITIVE)) {
                            try {
                                GlobalScope.getPhoto(me, 1);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                dialog.dismiss();
                            }
                        } else if (which.equals(DialogAction.NEGATIVE)) {
                            try {

                                GlobalScope.getPhoto(me, 0);

                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                dialog.dismiss();
                            }
                        }
                    }
                }).show();
    }

    /**
     * Edits a job's notes. The "\nPicture Attached" and "\nSignature Attached" markers are
     * stripped before editing, so the server receives only the typed text; after a "Success"
     * reply, markers found in the old notes are appended to the local copy. Example: notes "Gate
     * 4\nPicture Attached" edited to "Gate 5" are sent as "JobNotes|Gate 5" and kept locally as
     * "Gate 5\nPicture Attached".
     */
    private void jobNotesInput(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Job Notes");

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setSingleLine(false);
        builder.setView(input);
        GarminData job = filterList.get(position);
        if (job.getjobNotes() != null && !job.getjobNotes().equals("")) {
            input.setText(job.getjobNotes().replace("\nPicture Attached", "").replace("\nSignature Attached", ""));
        }

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                GarminData job = filterList.get(position);
                String m_Text = input.getText().toString();
                // garminDataStr is filled before updateGarminDataStatus is invoked: element 0
                // holds the message id, element 1 the new value, here prefixed with "JobNotes|".
                GlobalScope.garminDataStr[0] = "" + job.getMessageID();
                GlobalScope.garminDataStr[1] = "JobNotes|" + m_Text;
                // The web service is called inside the dialog's click handler, so the UI waits for
                // the reply.
                final SoapObject response = WebService.InvokeMethod("updateGarminDataStatus");
                if (response != null) {
                    String res = response.getProperty("updateGarminDataStatusResult").toString();
                    if (res.startsWith("Success")) {
                        if (job.getjobNotes() != null && job.getjobNotes().contains("Picture Attached")) {
                            m_Text = m_Text + "\nPicture Attached";
                        }
                        if (job.getjobNotes() != null && job.getjobNotes().contains("Signature Attached")) {
                            m_Text = m_Text + "\nSignature Attached";
                        }
                        job.setjobNotes(m_Text);
                        // indexOf locates the same job in jobList so the entry there gets the new
                        // text as well.
                        int dp = jobList.indexOf(job);
                        jobList.get(dp).setjobNotes(m_Text);
                        ad.notifyDataSetChanged();
                    }
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Lists every entry of GlobalScope.jobStatus, "Completed" included, as popup items. The chosen
     * title is stored in garminDataStr[1], which doOption with 3 then reads, so the store must
     * come before that call.
     */
    private void showMenu(final View v, final int position) {

        final List<String> menulist = new ArrayList<String>();
        for (int i = 0; i < GlobalScope.jobStatus.length; i++) {
            if (!GlobalScope.jobStatus[i].equals("Completed")) {
                menulist.add(GlobalScope.jobStatus[i]);
            } else {
                menulist.add(GlobalScope.jobStatus[i]);
            }
        }

        PopupMenu popup = new PopupMenu(me, v);
        MenuInflater inflater = me.getMenuInflater();
        inflater.inflate(R.menu.pref_job_card, popup.getMenu());

        popup.getMenu().clear();

        for (String item : menulist) {
            popup.getMenu().add(item);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                GlobalScope.garminDataStr[1] = item.getTitle().toString();
                doOption(3, position, null);
                return false;
            }
        });

        popup.show();
    }

    public boolean isGoogleMapsInstalled() {
        boolean ret = true;
        try {
            // getApplicationInfo throws NameNotFoundException when the Google Maps package is
            // absent, which makes the result false.
            getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);

        } catch (PackageManager.NameNotFoundException e) {
            ret = false;
        }
        return ret;
    }

    /**
     * Handles row actions by btnPos: 0 "Go!" (set In Transit and navigate), 1 open the status
     * menu, 2 delete, 3 apply the status held in garminDataStr[1]. It runs on the UI thread and
     * calls the web service directly. The finally block clears isRefreshing, rebuilds the menu and
     * notifies the adapter whichever branch ran.
     */
    private void doOption(int btnPos, int position, View v) {

        // Rejects a position of -1 and an empty list before any state changes.
        if (filterList.size() < position || position == -1 || filterList.isEmpty()) {
            return;
        }
        // Dialogs shown below return at once, so the guard is released before the user answers;
        // the odometer handlers run later, outside the guard.
        if (isDoingOption) {
            return;
        }
        isDoingOption = true;

        try {
            final GarminData myData = filterList.get(position);

            if (btnPos == 0) {

                // check stays true only when shouldCheckOdometer answered with text not starting
                // with "TRUE|"; a null answer or the odometer dialog both skip the immediate
                // update further down.
                boolean check = true;
                String status = "In Transit";
                WebService.setExtra(status);

                // Check if Vehicle Needs to set ODO for this status
                final SoapObject odoCheck = WebService.InvokeMethod("shouldCheckOdometer");
                if (odoCheck != null) {
                    final String ret = odoCheck.getProperty(0).toString();
                    // A "TRUE|" reply asks for an odometer reading, and the part after "|"
                    // prefills the field. Example: "TRUE|48210" shows 48210.
                    if (ret.startsWith("TRUE|")) {
                        check = false;
                        AlertDialog.Builder builder = new AlertDialog.Builder(me);
                        final EditText edittext = new EditText(me);
                        edittext.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        edittext.setSingleLine();
                        edittext.setText(ret.split("[\\|]")[1]);
                        FrameLayout container = new FrameLayout(me);

                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        // Margins of 60 pixels on each side inset the field inside the dialog.
                        params.leftMargin = 60;
                        params.rightMargin = 60;
                        edittext.setLayoutParams(params);
                        builder.setMessage("");
                        builder.setTitle(getString(R.string.enter_odometer));
                        container.addView(edittext);
                        builder.setView(container);
                        builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String ret = edittext.getText().toString();
                                // Input that GlobalScope.isNumeric rejects does nothing, and the
                                // dialog still closes, so the status is left unchanged.
                                if (GlobalScope.isNumeric(ret)) {
                                    WebService.setExtra(ret);
                                    WebService.InvokeMethod("saveVehicleOdometerByDriver");


                                    // The intents carry no job id; the message id travels in
                                    // GlobalScope.garminDataStr[0], which is set before the work
                                    // is enqueued.
                                    Intent updateIntent = new Intent(me, UpdateDB.class);
                                    updateIntent.putExtra("choice", "Transit");
                                    updateIntent.putExtra("type", "W");
                                    GlobalScope.garminDataStr[0] = "" + myData.getMessageID();
                                    UpdateDB.enqueueWork(me, updateIntent);

                                    // This path passes shouldAdd true to GeofenceManager; the
                                    // status and delete paths pass false.
                                    Intent add = new Intent(me, GeofenceManager.class);
                                    add.putExtra("shouldAdd", true);
                                    GeofenceManager.enqueueWork(me, add);


                                    attachItem = myData;
                                    // Coordinates are joined as "lat,lng". Example: 40.7 and -74.0
                                    // give "40.7,-74.0", opened as
                                    // "google.navigation:q=40.7,-74.0" for directions in Google
                                    // Maps when it is installed, otherwise as a maps web URL.
                                    String addr = "" + myData.getlatitude() + "," + myData.getlongitude();
                                    if (isGoogleMapsInstalled()) {
                                        Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + addr));
                                        startActivity(navigation);
                                    } else {
                                        Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?q=" + addr));
                                        startActivity(navigation);
                                    }
                                }
                            }
                        });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                GlobalScope.displayMsg(me, "Cannot change status without entering Odometer");

                            }
                        });
                        builder.show();
                    }
                } else {
                    check = false;
                }
                // Same sequence as the dialog's save handler, used when no odometer reading is
                // needed.
                if (check) {

                    Intent updateIntent = new Intent(this, UpdateDB.class);
                    updateIntent.putExtra("choice", "Transit");
                    updateIntent.putExtra("type", "W");
                    GlobalScope.garminDataStr[0] = "" + myData.getMessageID();
                    UpdateDB.enqueueWork(me, updateIntent);

                    Intent add = new Intent(this, GeofenceManager.class);
                    add.putExtra("shouldAdd", true);
                    GeofenceManager.enqueueWork(me, add);


                    attachItem = myData;
                    String addr = "" + myData.getlatitude() + "," + myData.getlongitude();
                    if (isGoogleMapsInstalled()) {
                        Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + addr));
                        startActivity(navigation);
                    } else {
                        Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?q=" + addr));
                        startActivity(navigation);
                    }
                }
            } else if (btnPos == 2) { // DELETE Dispatch

                // Deleting sends status "Deleted" for this message id and passes shouldAdd false
                // to GeofenceManager before calling the service.
                GlobalScope.garminDataStr[0] = "" + myData.getMessageID();
                GlobalScope.garminDataStr[1] = "Deleted";

                Intent add = new Intent(this, GeofenceManager.class);
                add.putExtra("shouldAdd", false);
                GeofenceManager.enqueueWork(me, add);

                final SoapObject response = WebService.InvokeMethod("updateGarminDataStatus");
                if (response != null) {
                    String res = response.getProperty("updateGarminDataStatusResult").toString();
                    // The "Success" toast appears whenever a reply arrives; the job leaves the
                    // three lists only if the reply text starts with "Success".
                    Toast.makeText(me, "Success", Toast.LENGTH_SHORT).show();

                    if (res.startsWith("Success")) {
                        GlobalScope.garminDataList.remove(myData);
                        filterList.remove(myData);
                        jobList.remove(myData);
                    }
                }
            } else if (btnPos == 3) { // Set the status chosen from the status menu
                boolean check = true;
                // The status picked in showMenu is the one checked for an odometer requirement.
                WebService.setExtra(GlobalScope.garminDataStr[1]);
                // Check if Vehicle Needs to set ODO for this status
                final SoapObject odoCheck = WebService.InvokeMethod("shouldCheckOdometer");
                if (odoCheck != null) {
                    final String odoResult = odoCheck.getProperty(0).toString();
                    if (odoResult.startsWith("TRUE|")) {
                        check = false;
                        AlertDialog.Builder builder = new AlertDialog.Builder(me);
                        final EditText edittext = new EditText(me);
                        edittext.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        edittext.setSingleLine();
                        edittext.setText(odoResult.split("[\\|]")[1]);
                        FrameLayout container = new FrameLayout(me);

                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.leftMargin = 60;
                        params.rightMargin = 60;
                        edittext.setLayoutParams(params);
                        builder.setMessage("");
                        builder.setTitle(getString(R.string.enter_odometer));
                        container.addView(edittext);
                        builder.setView(container);
                        builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String ret = edittext.getText().toString();
                                if (GlobalScope.isNumeric(ret)) {
                                    // setExtra now carries the reading, while garminDataStr[1]
                                    // still holds the status for the update call that follows.
                                    WebService.setExtra(ret);
                                    WebService.InvokeMethod("saveVehicleOdometerByDriver");


                                    GlobalScope.garminDataStr[0] = "" + myData.getMessageID();
                                    final SoapObject response = WebService.InvokeMethod("updateGarminDataStatus");
                                    if (response != null) {
                                        String res = response.getProperty("updateGarminDataStatusResult").toString();
                                        Toast.makeText(me, getString(R.string.success), Toast.LENGTH_SHORT).show();

                                        // A "Success" reply may carry a second comma-separated
                                        // field, which is stored as dateCreated; getView parses
                                        // that field with the pattern "M/d/yyyy h:mm:ss aaa" in
                                        // GMT and shows the current time if it does not match.
                                        if (res.startsWith("Success")) {
                                            int dp = jobList.indexOf(myData);
                                            myData.setjobStatus(GlobalScope.garminDataStr[1]);
                                            if (res.contains(",")) {
                                                String dt = res.split(",")[1];
                                                myData.setdateCreated(dt);
                                                jobList.get(dp).setdateCreated(dt);
                                            }
                                            jobList.get(dp).setjobStatus(GlobalScope.garminDataStr[1]);
                                        }
                                    }

                                    // Remove Geofence
                                    Intent add = new Intent(me, GeofenceManager.class);
                                    add.putExtra("shouldAdd", false);
                                    GeofenceManager.enqueueWork(me, add);
                                }
                            }
                        });
                        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                GlobalScope.displayMsg(me, "Cannot change status without entering Odometer");

                            }
                        });
                        builder.show();
                    }
                } else {
                    check = false;
                }
                if (check) {
                    GlobalScope.garminDataStr[0] = "" + myData.getMessageID();
                    final SoapObject response = WebService.InvokeMethod("updateGarminDataStatus");
                    if (response != null) {
                        String res = response.getProperty("updateGarminDataStatusResult").toString();
                        Toast.makeText(me, getString(R.string.success), Toast.LENGTH_SHORT).show();

                        if (res.startsWith("Success")) {
                            int dp = jobList.indexOf(myData);
                            myData.setjobStatus(GlobalScope.garminDataStr[1]);
                            if (res.contains(",")) {
                                String dt = res.split(",")[1];
                                myData.setdateCreated(dt);
                                jobList.get(dp).setdateCreated(dt);
                            }
                            jobList.get(dp).setjobStatus(GlobalScope.garminDataStr[1]);
                        }
                    }
                    // Remove Geofence
                    Intent add = new Intent(this, GeofenceManager.class);
                    add.putExtra("shouldAdd", false);
                    GeofenceManager.enqueueWork(me, add);
                }

            } else {
                // btnPos 1, or any other unhandled value, opens the status menu, whose choice
                // re-enters doOption with 3.
                showMenu(v, position);
            }
        } catch (Exception ex) {
            // Failures are logged by message; the finally block below still restores the menu and
            // releases the guard.
            Log.e("UTIL", ex.getMessage());
        } finally {
            isRefreshing = false;
            me.invalidateOptionsMenu();
            ad.notifyDataSetChanged();
            isDoingOption = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            AppState.getInstance().activityPaused();
            // Cancelling stops periodic refreshes while paused; onResume creates a new timer.
            if (refreshTimer != null) { //Only cancel if there was an auto-refresh set

                refreshTimer.cancel();
                refreshTimer = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data); // Always call the superclass
        // method first

        switch (requestCode) {
            // Request code 0 is a camera capture written to GlobalScope.myTempPath. The file is
            // decoded on the UI thread, while encoding and upload run on a worker thread;
            // isRefreshing stays true until convertBitmapToString resets it.
            case 0:
                if (resultCode == Activity.RESULT_OK) {
                    /* Read the captured picture from the known temp path */
                    attachmentFile = GlobalScope.myTempPath;
                    final Bitmap captureBmp = GlobalScope.decodeFile(attachmentFile);
                    Toast.makeText(me, "Attaching picture...", Toast.LENGTH_SHORT).show();
                    isRefreshing = true;
                    me.invalidateOptionsMenu();

                    // The upload thread replaces the thread field, so while it is alive,
                    // autoRefresh and onRefresh skip starting a reload.
                    thread = null;
                    thread = new Thread(null, new Runnable() {

                        @Override
                        public void run() {
                            convertBitmapToString(captureBmp, "Picture", false);
                        }

                    }, "MagentoBackground");
                    thread.start();
                }
                break;
            case 1:
                // Request code 1 is a gallery pick: the full-size bitmap is read from the returned
                // Uri, and an IOException is shown to the user instead of uploading.
                if (resultCode == Activity.RESULT_OK) {
                    Uri selectedImage = data.getData();
                    Bitmap chosenBmp = null;
                    try {
                        chosenBmp = MediaStore.Images.Media
                                .getBitmap(this.getContentResolver(), selectedImage);
                        final Bitmap imageBmp = chosenBmp;
                        isRefreshing = true;
                        me.invalidateOptionsMenu();

                        Toast.makeText(me, "Attaching picture...", Toast.LENGTH_SHORT).show();
                        thread = null;
                        thread = new Thread(null, new Runnable() {

                            @Override
                            public void run() {
                                // isGallery true lets convertBitmapToString scale the image down
                                // before encoding.
                                convertBitmapToString(imageBmp, "Picture", true);
                            }

                        }, "MagentoBackground");
                        thread.start();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        final String errStr = e1.getMessage();

                        me.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                GlobalScope.displayMsg(me, errStr);
                            }
                        });
                    }
                }
                break;
            case 2: // Signature Capture! NO FILE CAPTURE
                // Request code 2: the signature screen returns only a "status" extra; "done",
                // compared ignoring case, together with a non-null GlobalScope.signatureBmp starts
                // the upload.
                if (resultCode == Activity.RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        String status = bundle.getString("status");
                        if (status != null) {
                            if (status.equalsIgnoreCase("done")) {
                                if (GlobalScope.signatureBmp != null) {
                                    isRefreshing = true;
                                    me.invalidateOptionsMenu();

                                    Toast.makeText(me, "Attaching signature...",
                                            Toast.LENGTH_SHORT).show();

                                    thread = null;
                                    thread = new Thread(null, new Runnable() {

                                        @Override
                                        public void run() {
                                            convertBitmapToString(GlobalScope.signatureBmp, "Signature", false);
                                        }

                                    }, "MagentoBackground");
                                    thread.start();
                                }
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Runs on a worker thread. It encodes the bitmap as JPEG and then Base64, uploads it with
     * attachDataToJob for attachItem, and then, on the UI thread, appends an attachment marker to
     * the job's notes through updateGarminDataStatus.
     */
    private void convertBitmapToString(Bitmap captureBmp, final String attachType, boolean isGallery) {
        String encodedPicture = "";
        String fileName = "";
        try {
            // The file name sent with any attachment is GlobalScope.signatureName, read here
            // before it is cleared below.
            fileName = GlobalScope.signatureName;

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            // Gallery pictures are scaled, never signatures or camera shots: to 60 percent when
            // taller than 2600 pixels, otherwise to 50 percent. Example: 3000 wide by 4000 tall
            // becomes 1800 by 2400, and 2000 by 2500 becomes 1000 by 1250. getResizedBitmap takes
            // the height before the width.
            if (!attachType.equals("Signature") && isGallery) {
                if (captureBmp.getHeight() > 2600) {
                    int nh = (int) (captureBmp.getHeight() * (0.6));
                    int nw = (int) (captureBmp.getWidth() * (0.6));
                    captureBmp = GlobalScope.getResizedBitmap(captureBmp, nh, nw);
                } else {
                    int nh = (int) (captureBmp.getHeight() * (0.5));
                    int nw = (int) (captureBmp.getWidth() * (0.5));
                    captureBmp = GlobalScope.getResizedBitmap(captureBmp, nh, nw);
                }
            }

            // JPEG quality 70 sets the size of the payload before Base64 encoding.
            captureBmp.compress(Bitmap.CompressFormat.JPEG, 70, outputStream);

            encodedPicture = Base64.encode(outputStream.toByteArray());
            outputStream.close();
            // Clears the signature globals after any successful encoding, whether of a picture or
            // a signature.
            GlobalScope.signatureBmp = null;
            GlobalScope.signatureName = "";
        } catch (IOException e) {
            // After an IOException, the message is shown but the method carries on; with
            // encodedPicture still empty, the upload block is skipped.
            e.printStackTrace();
            final String errStr = e.getMessage();

            me.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GlobalScope.displayMsg(me, errStr);
                }
            });
        } catch (Exception e) {
            // Any other failure shows its message and returns before the upload.
            final String errStr = e.getMessage();

            me.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GlobalScope.displayMsg(me, errStr);
                }
            });
            return;
        }

        try {
            if (!encodedPicture.equals("") && attachItem != null) {
                // The payload fields are joined by "±": job id, attachment type ("Picture" or
                // "Signature"), file name, and Base64 data.
                WebService.setExtra(attachItem.getjobID() + "±" + attachType + "±" + fileName
                        + "±" + encodedPicture);
                // The notes are read before the call, so the marker is appended to the notes as
                // they were when the upload started.
                final String notes = attachItem.getjobNotes();

                final SoapObject response = WebService.InvokeMethod("attachDataToJob");
                if (response != null) {
                    final String ret = response.getProperty(0).toString();
                    // Only the text before the first "|" is checked and later shown in the toast;
                    // a reply starting with "Successfully" deletes the local file and adds the
                    // marker.
                    String res = ret.split("[\\|]")[0];
                    String jobNotes = notes == null ? "" : notes;
                    if (res.startsWith("Successfully")) {
                        if (attachType.equals("Signature")) {
                            if (GlobalScope.signatureFile != null) {
                                if (GlobalScope.signatureFile.delete()) {
                                    GlobalScope.signatureFile = null;
                                }
                            }
                            jobNotes = jobNotes + "\nSignature Attached";
                        } else {
                            if (attachmentFile != null) {
                                if (attachmentFile.delete()) {
                                    attachmentFile = null;
                                }
                            }
                            jobNotes = jobNotes + "\nPicture Attached";
                        }
                    }
                    final String updateNotes = jobNotes;
                    // The notes update and list changes run through runOnUiThread, including the
                    // second web service call.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Update Job Notes
                            GlobalScope.garminDataStr[0] = "" + attachItem.getMessageID();
                            GlobalScope.garminDataStr[1] = "JobNotes|" + updateNotes;
                            final SoapObject response1 = WebService.InvokeMethod("updateGarminDataStatus");
                            if (response1 != null) {
                                String res1 = response1.getProperty("updateGarminDataStatusResult").toString();
                                if (res1.startsWith("Success")) {
                                    attachItem.setjobNotes(updateNotes);
                                    // dp counts up to the first job with a matching id; with no
                                    // match it ends on the last index, so the id is checked again
                                    // before writing. Example: three jobs with the match second
                                    // gives dp 1; an empty list leaves dp at -1 and nothing is
                                    // written.
                                    int dp = -1;
                                    for (GarminData job : jobList) {
                                        dp++;
                                        if (job.getjobID().equals(attachItem.getjobID())) {
                                            break;
                                        }
                                    }
                                    if (dp >= 0 && jobList.get(dp).getjobID().equals(attachItem.getjobID())) {
                                        jobList.get(dp).setjobNotes(updateNotes);
                                    }
                                    ad.notifyDataSetChanged();
                                }
                            }


                            // Resets the attachment and progress state whatever the notes call
                            // returned, then toasts the attach reply.
                            attachItem = null;
                            isRefreshing = false;
                            me.invalidateOptionsMenu();
                            ad.notifyDataSetChanged();
                            Toast.makeText(me, ret.split("[\\|]")[0], Toast.LENGTH_LONG).show();
                        }
                    });
                } else {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // With no reply, the state is reset without any message.
                            attachItem = null;
                            isRefreshing = false;
                            me.invalidateOptionsMenu();
                        }
                    });

                }
            } else {
                return;
            }

        } catch (Exception e) {

            final String errStr = e.getMessage();

            me.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GlobalScope.displayMsg(me, errStr);
                }
            });
        }

    }

    /**
     * Runs on the UI thread for each matching broadcast. It puts the spinner on the refresh item
     * directly and starts callJobData from a new thread, without the alive check that autoRefresh
     * uses.
     */
    class NotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isRefreshing = true;

            refreshItem.setActionView(R.layout.action_bar_indeterminate_progress);
            refreshItem.setOnMenuItemClickListener(null);
            new Thread(new Runnable() {

                @Override
                public void run() {

                    try {
                        new callJobData().execute();

                    } catch (Exception e) {
                        isRefreshing = false;
                        me.invalidateOptionsMenu();
                    }
                }

            }).start();
        }
    }

    private void onCreateSwipeToRefresh(SwipeRefreshLayout layout) {
        // Applies the shared listener and four identical colour entries to a swipe layout.
        layout.setOnRefreshListener(this);
        layout.setColorSchemeResources(R.color.clr_dark_yellow,
                R.color.clr_dark_yellow,
                R.color.clr_dark_yellow,
                R.color.clr_dark_yellow);
    }

    @Override
    public void onRefresh() {
        // Start the refresh after a 1 second delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // After the delay, the same guarded start as autoRefresh runs; the Handler posts
                // to the thread that created it, here the UI thread.
                isRefreshing = true;
                refreshItem.setActionView(R.layout.action_bar_indeterminate_progress);
                refreshItem.setOnMenuItemClickListener(null);

                try {
                    if (thread == null || !thread.isAlive()) {
                        thread = null;
                        thread = new Thread(null, new Runnable() {

                            @Override
                            public void run() {

                                try {
                                    new callJobData().execute();

                                } catch (Exception e) {
                                    isRefreshing = false;
                                    me.invalidateOptionsMenu();
                                }
                            }

                        }, "MagentoBackground");
                        thread.start();
                    } else {
                        isRefreshing = false;
                        me.invalidateOptionsMenu();
                    }
                } catch (Exception e) {
                    isRefreshing = false;
                    me.invalidateOptionsMenu();
                }

                // Rebuilds the menu so onCreateOptionsMenu shows the spinner or the button
                // according to isRefreshing.
                me.invalidateOptionsMenu();
            }
        }, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate.
        me.unregisterReceiver(jobNotificationReceiver);
    }

    /**
     * Renders GarminData rows from the list it is given, keeping the reference rather than a copy,
     * so changes to filterList appear after notifyDataSetChanged. Each row's buttons store the row
     * position as a tag and hand it to doOption, showMenu or showAddMenu.
     */
    public class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        private final class ViewHolder {
            TextView cardTitle = null;
            TextView cardDate = null;
            TextView cardBody = null;
            TextView cardStatus = null;
            Button cardOptions = null;
            LinearLayout cardBackground = null;
        }

        private List<GarminData> myList;
        /**
         * One holder field is shared across calls and reassigned in each getView before use.
         */
        private ViewHolder mHolder = null;

        public MyAdapter(Context context, List<GarminData> itemList) {
            // Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.myList = itemList;
        }

        public int getCount() {
            return myList.size();
        }

        /**
         * Returns the position itself, not the GarminData record.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Swaps the backing list without notifying; call notifyDataSetChanged afterwards.
         */
        public void setList(List<GarminData> itemList) {
            this.myList = itemList;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            // A position of -1 returns null instead of a row.
            if (myList.size() < position || position == -1) {
                return null;
            }

            // A ViewHolder keeps references to children views to avoid unnecessary calls
            // to findViewById() on each row.
            if (convertView == null) {
                mHolder = new ViewHolder();

                convertView = mInflater.inflate(R.layout.card_item_buttons, null);

                // Creates a ViewHolder and store references to the children views
                // that we want to bind data to.
                convertView.setTag(mHolder);
            } else {
                // Get the ViewHolder back to get fast access to the children views.
                mHolder = (ViewHolder) convertView.getTag();
            }

            convertView.setVisibility(View.VISIBLE);

            // These lookups run on every bind, recycled or not, so the holder always matches the
            // current convertView.
            mHolder.cardTitle = (TextView) convertView.findViewById(R.id.cardTitle);
            mHolder.cardDate = (TextView) convertView.findViewById(R.id.cardDate);
            mHolder.cardBody = (TextView) convertView.findViewById(R.id.cardBody);
            mHolder.cardStatus = (TextView) convertView.findViewById(R.id.cardStatus);
            mHolder.cardOptions = (Button) convertView.findViewById(R.id.btnCardOptions);
            mHolder.cardBackground = (LinearLayout) convertView.findViewById(R.id.LinearLayout);

            GarminData item = myList.get(position);

            Button btnLeft = (Button) convertView.findViewById(R.id.btnLeft);
            btnLeft.setText("Go!");
            // Listeners read the tag at click time; the tag is reset to the current position on
            // every bind, so a recycled row reports the row it now shows.
            btnLeft.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    doOption(0, (int) v.getTag(), v);
                }
            });
            btnLeft.setTag(position);

            Button btnCenter = (Button) convertView.findViewById(R.id.btnCenter);
            btnCenter.setText("Set Status");
            btnCenter.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        GlobalScope.currentNotifID = -1;

                        int position = (int) v.getTag();
                        GarminData myData = myList.get(position);

                        // Uses exact equality with "Completed", while the filters use contains;
                        // only that exact status blocks the status menu.
                        if (myData.getjobStatus().equals("Completed")) {
                            GlobalScope.displayMsg(me, "Cannot change the status of a completed job.");
                            return;
                        } else {
                            doOption(1, (int) v.getTag(), v);
                        }

                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            btnCenter.setTag(position);

            Button btnDelete = (Button) convertView.findViewById(R.id.btnDelete);
            btnDelete.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // The tapped button is saved because the dialog callback runs later; the
                    // finally block dismisses the dialog after either answer.
                    deleteView = v;

                    GlobalScope.currentNotifID = -1;

                    new MaterialDialog.Builder(me)
                            .content("Are you sure you want to delete this job?")
                            .positiveText("YES")
                            .negativeText("NO")
                            .negativeColorRes(R.color.theme_color)
                            .autoDismiss(false)
                            .onAny(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    try {
                                        if (which.equals(DialogAction.POSITIVE)) {
                                            // DELETE DISPATCH
                                            doOption(2, Integer.parseInt(deleteView.getTag().toString()), deleteView);
                                        } else if (which.equals(DialogAction.NEGATIVE)) {
                                            dialog.dismiss();
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    } finally {
                                        dialog.dismiss();
                                    }
                                }
                            }).show();
                }
            });
            btnDelete.setTag(position);

            Button btnRight = (Button) convertView.findViewById(R.id.btnRight);
            btnRight.setText("Add...");
            btnRight.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    GlobalScope.currentNotifID = -1;
                    showAddMenu(v, Integer.parseInt(v.getTag().toString()));
                }
            });
            btnRight.setTag(position);

            mHolder.cardOptions.setTag(position);
            mHolder.cardOptions.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showMenu(v, (int) v.getTag());
                }
            });

            // Times are parsed as GMT with seconds and shown in the device's time zone without
            // seconds. Example: a stored 2:05:09 PM shows as 9:05 AM on a device five hours behind
            // GMT. A value that fails to parse shows the current time.
            String dt = item.getdateCreated();
            SimpleDateFormat formatter = new SimpleDateFormat("M/d/yyyy h:mm:ss aaa", Locale.US);
            SimpleDateFormat formatter2 = new SimpleDateFormat("M/d/yyyy h:mm aaa", Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date date = null;

            try {
                date = formatter.parse(dt);
            } catch (ParseException e) {
                e.printStackTrace();
                date = new Date();
            }

            formatter2.setTimeZone(TimeZone.getDefault());

            dt = formatter2.format(date);

            String message = "";
            String msgText = item.getmsgText();
            String jName = item.getjobName();

            try {
                // The body is msgText without the job name, with its first remaining character
                // dropped. Example: "Pump repair ¿ 12 Main St" with the name "Pump repair" trims
                // to "¿ 12 Main St", then becomes "12 Main St". If nothing remains, substring
                // throws and the body stays empty.
                message = msgText.replace(jName, "").trim().substring(1).trim();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            mHolder.cardTitle.setText(item.getjobName());
            mHolder.cardDate.setText(dt);
            // Any further "¿" separators become line breaks in the card body.
            mHolder.cardBody.setText(message.replace("¿", "\n"));

            if (item.getjobNotes() != null && !item.getjobNotes().equals("")) {
                mHolder.cardBody.setText(mHolder.cardBody.getText().toString() + "\nAdded Notes: " + item.getjobNotes());
            }

            mHolder.cardStatus.setText(item.getjobStatus());

            // A status of "unread" in any case makes the title bold; other statuses get a
            // transparent background and normal weight.
            if (item.getjobStatus().toLowerCase().equals("unread")) {
                mHolder.cardTitle.setTypeface(mHolder.cardTitle.getTypeface(), Typeface.BOLD);
            } else {
                mHolder.cardBackground.setBackgroundColor(ContextCompat.getColor(me, com.telerik.widget.list.R.color.transparent));
                mHolder.cardTitle.setTypeface(mHolder.cardTitle.getTypeface(), Typeface.NORMAL);
            }

            return convertView;
        }

    }
}
