/*
 * Hosts the signed-in worker's main screen: a navigation drawer whose positions each swap a cached
 * feature fragment into the content frame, launch another app, or log out. onCreate builds the
 * drawer and reopens the last screen stored in GlobalScope.lastScreenType, falling back to the
 * timeclock when the user's permission string no longer allows it. selectItem is the single switch
 * for drawer positions and keeps currentPos, lastScreenType and analytics in step.
 * selectOptionItem handles help, settings and logout, and logout runs logoutEvent before starting
 * the login screen. Shared state lives in GlobalScope statics (userInfo, offlineMode,
 * lastScreenType), and a background task refreshes offlineMode on every drawer selection.
 */
package insight.streeteagle.utility;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.btwiz.library.BTWiz;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.galnovo.asset_tracking.HistoryFragment;
import com.galnovo.custom_forms.FormHistoryFragment;
import com.galnovo.driver_portal.Driver_Portal_Fragment;
import com.galnovo.dynamic_dispatch.Dispatch_Job_Fragment;
import com.galnovo.dynamic_dispatch.MessageChatFragment;
import com.galnovo.dynamic_dispatch.live_route.RouteJobFragment;
import com.galnovo.fuel.FuelHistoryFragment;
import com.galnovo.maintenance.Maintenance_Fragment;
import com.galnovo.mobile_timeclock.Status_Fragment;
import com.galnovo.object.ServiceLabel;
import com.galnovo.push_to_talk.Ptt_Fragment;
import com.galnovo.webservice.WebService;

import java.lang.reflect.Type;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;

import org.ksoap2.serialization.SoapObject;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

/**
 * Drawer host activity; it registers itself as GlobalScope.currentAct and drawerAct so other
 * screens can reach it.
 */
public class DrawerActivity extends AppCompatActivity {

    /**
     * Spinner in the toolbar, hidden in onCreate; it is public so it can be reached from outside
     * the activity.
     */
    public Spinner navSpinner;
    private Toolbar toolbar;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Drawer position now shown, from 0 to 11, or -1 before any selection and after logout;
     * selectItem compares against it to skip a repeated tap.
     */
    private int currentPos = -1;
    /**
     * Alias of this activity, used inside listeners and callbacks where "this" would be the
     * anonymous class.
     */
    private AppCompatActivity me;
    /**
     * Menu handed over in onCreateOptionsMenu; it is replaced each time invalidateOptionsMenu
     * rebuilds the menu.
     */
    public Menu myMenu;
    private MenuItem shareIcon;
    /**
     * Reset to false during logout.
     */
    private boolean registeredBroadcast = false;
    /**
     * Alarm intent and receiver released in onDestroy, but only when they are non-null.
     */
    private PendingIntent pi = null;
    private BroadcastReceiver br = null;
    private AlarmManager am = null;
    /**
     * Scheduled task that onPause cancels with cancel(false), so a run already in progress
     * finishes, and then clears.
     */
    ScheduledFuture<?> checkWorkerName;
    /*
    fragment instances, created on first selection and reused afterwards
     */
    private Fragment statusFrag, histFrag, helpFrag, hosFrag, maintFrag, customFrag, routeFrag, dispatchFrag, settingFrag, fuelFrag, messageFrag;
    /**
     * Static, so this fragment outlives a single activity instance and is reused after the
     * activity is recreated in the same process.
     */
    private static Fragment driver_portalFrag;
    /**
     * Static list backing the Bluetooth list view, shared by every instance of this activity.
     */
    private static List<String> btData = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The super call must come first; the login redirect below only starts the other screen
        // and finishes this one, and the rest of onCreate still runs afterwards.
        super.onCreate(savedInstanceState);

        try {
            // No signed-in user in memory, for example after the process was killed, so the
            // company login screen is opened and this activity is closed.
            if (GlobalScope.userInfo == null) {
                Intent in1 = new Intent(this, CompanyLogin.class);
                in1.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(in1);
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Hardware acceleration is asked for on the window before the content view is inflated.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        setContentView(R.layout.activity_drawer);

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // Paired with the unregisterReceiver call in onDestroy; it watches screen on and off only
        // to log them.
        registerReceiver(wakeBroadcast, intentFilter);

        FirebaseCrashlytics.getInstance().setCustomKey("last_UI_action", "logged_in");

        try {
            // Finishes and removes every earlier activity in the shared list from the front, so
            // this drawer is the only live screen. A failure stops the loop but not onCreate.
            if (GlobalScope.activityList != null) {//kill old activity objects
                try {
                    while (!GlobalScope.activityList.isEmpty()) {
                        GlobalScope.activityList.get(0).finish();
                        GlobalScope.activityList.remove(0);
                    }
                } catch (Exception e) {
                    Log.d("SE-UTILITY", e.getMessage());
                }
            }

            // A launch from a notification passes its id; 0 is the default for "no notification",
            // so only a real id cancels anything.
            int notificationId = getIntent().getIntExtra("notificationId", 0);
            if (notificationId != 0) {
                try {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(notificationId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            me = this;
            // Published globally before the permission checks so other code can reach the running
            // drawer.
            GlobalScope.currentAct = this;
            GlobalScope.drawerAct = me;

            GlobalScope.verifyStoragePermissions(me);
            GlobalScope.verifyCameraPermissions(me);

            toolbar = (Toolbar) findViewById(R.id.toolbar);

            if (toolbar != null)
                toolbar.setTitle("");

            // The status bar colour API exists only from Lollipop;
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set and translucency cleared for the
            // colour to show.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.clr_Dark_Blue));
            }

            navSpinner = (Spinner) findViewById(R.id.spinner_nav);
            if (navSpinner != null)
                navSpinner.setVisibility(View.GONE);

            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer);
            mDrawerList = (ListView) findViewById(android.R.id.list);
            // Labels for the drawer rows; their order has to match the icon array below and the
            // position numbers in selectItem.
            String[] menuItems = getResources().getStringArray(R.array.drawer_list);

            // an array of your images
            int[] imgs = {R.drawable.svg_timeclock_icon, R.drawable.svg_menu_barcode_icon, R.drawable.svg_menu_new_forms_icon,
                    R.drawable.svg_dynamic_dispatch_icon, R.drawable.svg_message_icon, R.drawable.svg_menu_maintenance_icon, R.drawable.svg_electronic_log_icon,
                    R.drawable.svg_my_score_icon, R.drawable.svg_menu_fuel_icon, R.drawable.svg_setting_icon, R.drawable.svg_about_icon, R.drawable.svg_logout_icon};

            // Creating the Adapter instance
            MenuListAdapter qMenuAdapter = new MenuListAdapter(this, menuItems, menuItems, imgs);

            // Associate the Adapter and ListView
            mDrawerList.setAdapter(qMenuAdapter);

            // A tap hands the row index straight to selectItem, so row order is the contract
            // between the string array and the switch in selectItem.
            mDrawerList.setOnItemClickListener((parent, view, position, id) -> {
                selectItem(position);
                mDrawerLayout.closeDrawer(mDrawerList);
            });

            // Drawer toggle tied to the toolbar; on open and close it rebuilds the options menu
            // and resyncs the hamburger icon state.
            mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
                @Override
                public void onDrawerClosed(View view) {
                    super.onDrawerClosed(view);
                    invalidateOptionsMenu();
                    syncState();
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    invalidateOptionsMenu();
                    syncState();
                }
            };

            // Registered as a listener so the toggle's open and close callbacks above fire.
            mDrawerLayout.addDrawerListener(mDrawerToggle);

            // The toolbar becomes the action bar before the home button is enabled;
            // getSupportActionBar returns null until this call.
            setSupportActionBar(toolbar);

            if (getSupportActionBar() != null) {
                ActionBar actBar = getSupportActionBar();
                actBar.setDisplayHomeAsUpEnabled(true);
                actBar.setHomeButtonEnabled(true);
            }

            // First sync of the drawer icon; onPostCreate syncs it again after any restored state
            // is applied.
            mDrawerToggle.syncState();


            // Without a user, option 2 runs the logout path, which starts the worker login screen.
            if (GlobalScope.userInfo == null) {
                selectOptionItem(2);
            }

            // Null permissions also go to logout. Otherwise a fresh start (no saved state) reopens
            // the last screen, and a recreation restores currentPos.
            if (GlobalScope.userInfo.permissions == null)
                selectOptionItem(2);
            else {
                if (savedInstanceState == null) { //check for any permission modifications since last login

                    // The MIDAVIK permission forces the hos screen on every fresh start, before the
                    // checks below.
                    if (GlobalScope.userInfo.permissions.contains("MIDAVIK"))
                        GlobalScope.lastScreenType = "hos";

                    // Each stored screen is checked against the substring permission it needs and
                    // falls back to "timeclock" when it is missing. For example, "fuel" with
                    // permissions "TimeClock,Form" becomes "timeclock" and opens position 0.
                    // Because contains matches substrings, any permission text that contains the
                    // key passes.
                    if (GlobalScope.lastScreenType.equals("asset tracking")) {
                        if (!GlobalScope.userInfo.permissions.contains("Asset"))
                            GlobalScope.lastScreenType = "timeclock";
                    } else if (GlobalScope.lastScreenType.equals("dispatch")) {
                        if (!GlobalScope.userInfo.permissions.contains("Dispatch"))
                            GlobalScope.lastScreenType = "timeclock";
                    } else if (GlobalScope.lastScreenType.equals("forms")) {
                        if (!GlobalScope.userInfo.permissions.contains("Form"))
                            GlobalScope.lastScreenType = "timeclock";
                    } else if (GlobalScope.lastScreenType.equals("maintenance")) {
                        if (!GlobalScope.userInfo.permissions.contains("Maintenance"))
                            GlobalScope.lastScreenType = "timeclock";
                    } else if (GlobalScope.lastScreenType.equals("hos")) {
                        // Either MIDAVIK or Hos keeps the hos screen; because MIDAVIK already
                        // forced "hos" above, a user holding it always lands on position 6.
                        if (!GlobalScope.userInfo.permissions.contains("MIDAVIK") && !GlobalScope.userInfo.permissions.contains("Hos"))
                            GlobalScope.lastScreenType = "timeclock";
                    } else if (GlobalScope.lastScreenType.equals("fuel")) {
                        if (!GlobalScope.userInfo.permissions.contains("Fuel"))
                            GlobalScope.lastScreenType = "timeclock";
                    } else if (GlobalScope.lastScreenType.equals("my score")) {
                        if (!GlobalScope.userInfo.permissions.contains("Driver_Portal"))
                            GlobalScope.lastScreenType = "timeclock";
                    } else if (GlobalScope.lastScreenType.equals("messages")) {
                        // Messages share the Dispatch permission.
                        if (!GlobalScope.userInfo.permissions.contains("Dispatch")) {
                            GlobalScope.lastScreenType = "timeclock";
                        }
                    }

                    // Keys are the values selectItem stores in lastScreenType, and "ptt" (InterComm,
                    // which has no drawer position). Anything else, including "timeclock", opens
                    // position 0.
                    switch (GlobalScope.lastScreenType) {
                        case "asset tracking":
                            selectItem(1);
                            break;
                        case "forms":
                            selectItem(2);
                            break;
                        case "dispatch":
                            selectItem(3);
                            break;
                        case "messages":
                            selectItem(4);
                            break;
                        case "maintenance":
                            selectItem(5);
                            break;
                        case "hos":
                            selectItem(6);
                            break;
                        case "my score":
                            selectItem(7);
                            break;
                        case "fuel":
                            selectItem(8);
                            break;
                        case "ptt":
                            // InterComm is shown directly, not through selectItem, so currentPos
                            // stays -1 and the fragment is created fresh each time instead of
                            // cached.
                            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, Ptt_Fragment.newInstance()).commit();
                            break;
                        default:
                            selectItem(0);
                            break;
                    }
                } else {
                    // After recreation the fragment manager restores the displayed fragment
                    // itself; only the drawer position has to be put back, and the menu is rebuilt
                    // for it.
                    currentPos = savedInstanceState.getInt("currentPos");
                    me.invalidateOptionsMenu();
                }

                // The Bluetooth data list appears only when the permission string contains "hos"
                // in any letter case; otherwise it is removed from the layout.
                ListView listView = (ListView) findViewById(R.id.listView);

                if (GlobalScope.userInfo.permissions.toLowerCase().contains("hos"))
                    listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, android.R.id.text1, btData));
                else
                    listView.setVisibility(View.GONE);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Logs screen on and off events. The upper-case comparison lets a mismatch of letter case
     * still match, and a null action is caught and ignored.
     */
    BroadcastReceiver wakeBroadcast = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                if (intent.getAction().toUpperCase().equals(Intent.ACTION_SCREEN_ON.toUpperCase())) {
                    Log.i("[BroadcastReceiver]", "Screen ON");
                } else if (intent.getAction().toUpperCase().equals(Intent.ACTION_SCREEN_OFF.toUpperCase())) {
                    Log.i("[BroadcastReceiver]", "Screen OFF");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Location updates stop while the drawer is in the background and the scheduled worker-name
     * check is dropped; onResume starts location again.
     */
    @Override
    synchronized public void onPause() {
        super.onPause();
        AppState.getInstance().stopLocationService();

        try {
            if (checkWorkerName != null) {
                checkWorkerName.cancel(false);
                checkWorkerName = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set by onActivityResult, which Android delivers before onResume, so a return from a screen
     * with RESULT_OK skips restarting the location service once.
     */
    boolean resumeWithResult = false;

    @Override
    synchronized public void onResume() {
        super.onResume();

        try {
            // Service labels are fetched only while the shared list is empty. A FAIL reply or a
            // null result leaves it empty, so the next resume asks again. The request extra reads
            // like "DISPATCH|SERVICE_LABELS|1|" followed by the customer id.
            if (GlobalScope.serviceLabels.size() == 0) {
                WebService.setCompressed(false);
                WebService.setExtra("DISPATCH" + "|SERVICE_LABELS|" + "1" + "|" + GlobalScope.userInfo.custID);

                SoapObject result = WebService.InvokeMethod("getGenericMethod");

                if (result != null) {

                    String ret = result.getProperty(0).toString();

                    if (!ret.startsWith("FAIL|")) {
                        // A reply "SUCCESS|[...]" becomes the JSON array "[...]"; replace drops
                        // every occurrence of the marker, not only the leading one.
                        ret = ret.replace("SUCCESS|", "");
                        Gson gson = new GsonBuilder().create();
                        // TypeToken keeps the generic element type so Gson builds ServiceLabel
                        // objects and not untyped maps.
                        Type typeLabels = new TypeToken<ArrayList<ServiceLabel>>() {
                        }.getType();
                        ArrayList<ServiceLabel> myLabels = gson.fromJson(ret, typeLabels);
                        GlobalScope.serviceLabels.addAll(myLabels);
                    }
                }
            }

            // The flag is used up here, so only the first resume after a successful result skips
            // the location start.
            if (resumeWithResult) {
                resumeWithResult = false;
            } else {
                AppState.getInstance().startLocationService();
            }
        } catch (Exception e) {
            // Any failure above, network or parsing, is reported to Crashlytics and not rethrown,
            // so the resume still completes.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    protected void onDestroy() {

        try {
            // Cancels the alarm only when both the intent and the manager were set, and
            // unregisters the receiver only when one exists.
            if (pi != null) {
                if (am != null) {
                    am.cancel(pi);
                }
            }

            if (br != null) {
                unregisterReceiver(br);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Matches the registration in onCreate; it sits outside the try so a failure above does
        // not skip it.
        unregisterReceiver(wakeBroadcast);
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {

        super.onPostCreate(savedInstanceState);
        // Syncs the drawer icon after onRestoreInstanceState has run, so a drawer restored open
        // shows the right icon.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle has to see configuration changes to keep its icon and sizing in step with the
        // drawer.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            // Saves the drawer position that onCreate reads back when savedInstanceState is
            // non-null.
            outState.putInt("currentPos", currentPos);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        // The toolbar home button toggles the drawer. Returning false in every case lets normal
        // menu handling continue, so fragments still receive the selection.
        if (item.getItemId() == android.R.id.home) {
            if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
                mDrawerLayout.closeDrawer(mDrawerList);
            } else {
                mDrawerLayout.openDrawer(mDrawerList);
            }
        }

        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        try {
            // Keeps the latest menu; returning true makes the menu show. Calls to
            // invalidateOptionsMenu elsewhere rerun this method.
            myMenu = menu;
        } catch (Exception e) {

            Log.e("SE-UTILITY", "Error in onCreateOptionsMenu()");
        }

        return true;
    }

    public void showLastScreen() {

        try {
            // Shared look for the tutorial sequence: half-second delay, mask colour and text
            // colours.
            ShowcaseConfig config = new ShowcaseConfig();
            config.setDelay(500);
            config.setMaskColor(ContextCompat.getColor(me, R.color.tutorial_background));
            config.setDismissTextColor(ContextCompat.getColor(me, R.color.white));
            config.setContentTextColor(ContextCompat.getColor(me, R.color.black));

            // The single tutorial step points at the view whose id is the share menu item's id.
            MaterialShowcaseView myShowcase = new MaterialShowcaseView.Builder(me)
                    .setTarget(findViewById(shareIcon.getItemId()))
                    .setDismissText("FINISH")
                    .setContentText("Option 2 - Access Logbook Online")
                    .setTargetTouchable(false)
                    .setMaskColour(ContextCompat.getColor(me, R.color.tutorial_background))
                    .setDismissTextColor(ContextCompat.getColor(me, R.color.white))
                    .setContentTextColor(ContextCompat.getColor(me, R.color.clr_dark_yellow))
                    .build();

            // The showcase library remembers a finished sequence by its id; resetting
            // "HOS_SHOWCASE" first makes the tutorial show again each time this is called.
            MaterialShowcaseView.resetSingleUse(me, "HOS_SHOWCASE");

            MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(me, "HOS_SHOWCASE");
            sequence.setConfig(config);
            sequence.addSequenceItem(myShowcase);
            // Dismissing the step marks the tutorial done in preferences, congratulates the user
            // and reports ELOG_TUTORIAL with the customer and driver ids; a failed report is only
            // printed.
            sequence.setOnItemDismissedListener(new MaterialShowcaseSequence.OnSequenceItemDismissedListener() {
                @Override
                public void onDismiss(MaterialShowcaseView itemView, int position) {

                    GlobalScope.mApplication.myPrefs().edit().putBoolean("HOS_SHOWCASE", false).apply();
                    GlobalScope.displayMsg(me, "You have completed the ELD tutorial, congratulations!");

                    try {
                        WebService.setExtra("ELOG_TUTORIAL|" + GlobalScope.userInfo.custID + "|" + GlobalScope.userInfo.driverID);
                        WebService.InvokeMethod("performTask");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            sequence.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Swaps the content frame to the feature at a drawer position, checking the needed permission
     * substring and recording lastScreenType for the next start. Fragments are cached in fields
     * and reused. Denials show a toast, offline refusals show a message, and positions 9 to 11
     * also go through selectOptionItem.
     */
    private void selectItem(int position) {

        try {
            // A repeated tap is ignored except at position 3 when defaultAction is empty. For
            // example, currentPos 5 with position 5 returns, while currentPos 3 with position 3
            // and no default action rebuilds dispatch.
            if (currentPos == position) {
                if (!TextUtils.isEmpty(GlobalScope.defaultAction) || currentPos != 3)
                    return;
            }

            // currentPos moves to the new position before the switch. It is put back to oldPos
            // when offline, and at 6, 7 and 8 when access is denied or another app is launched.
            int oldPos = currentPos;
            currentPos = position;

            (new NetworkUtil()).execute();

            // Called before and after the swap so the menu follows the new currentPos.
            me.invalidateOptionsMenu();

            Fragment tempFrag = null;
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            // Set by a case when access is denied; a toast shows it after the switch.
            String errorMessage = null;

            switch (position) {
                case 0:
                    // Timeclock is open to everyone unless checkTimeclockPermission is on, in
                    // which case the TimeClock permission is needed.
                    if (!GlobalScope.checkTimeclockPermission || GlobalScope.userInfo.permissions.contains("TimeClock")) {
                        GlobalScope.writeAnalyticEvent("UtilityMenu", "Timeclock", "item_clicked", "", GlobalScope.userInfo.username);
                        FirebaseCrashlytics.getInstance().setCustomKey("last_UI_action", "my_status_selection");

                        GlobalScope.lastScreenType = "timeclock";

                        if (statusFrag == null) {
                            statusFrag = Status_Fragment.newInstance();
                        }
                        tempFrag = statusFrag;
                    } else {
                        // Without timeclock access, a user with a default action is sent to
                        // settings by a nested selectItem(9), which sets currentPos to 9. This
                        // outer call then commits an empty transaction.
                        if (GlobalScope.defaultAction.isEmpty())
                            errorMessage = "You do not have permission to access this section";
                        else
                            selectItem(9);
                    }
                    break;
                case 1:
                    if (GlobalScope.userInfo != null) {
                        if (GlobalScope.userInfo.permissions.contains("Asset")) {
                            GlobalScope.writeAnalyticEvent("UtilityMenu", "Asset Tracking", "item_clicked", "", GlobalScope.userInfo.username);

                            FirebaseCrashlytics.getInstance().setCustomKey("last_UI_action", "asset_selection");

                            GlobalScope.lastScreenType = "asset tracking";

                            if (histFrag == null) {
                                histFrag = HistoryFragment.newInstance();
                            }

                            tempFrag = histFrag;
                        } else
                            errorMessage = "You do not have permission to access this section";
                    }
                    break;
                case 2:
                    if (GlobalScope.userInfo != null) {
                        if (GlobalScope.userInfo.permissions.contains("Form")) {
                            GlobalScope.writeAnalyticEvent("UtilityMenu", "Forms", "item_clicked", "", GlobalScope.userInfo.username);

                            FirebaseCrashlytics.getInstance().setCustomKey("last_UI_action", "custom_form_selection");

                            GlobalScope.lastScreenType = "forms";

                            if (customFrag == null) {
                                customFrag = FormHistoryFragment.newInstance();
                            }

                            tempFrag = customFrag;
                        } else
                            errorMessage = "You do not have permission to access this section";
                    }
                    break;
                case 3:
                    if (GlobalScope.userInfo != null) {
                        if (GlobalScope.userInfo.permissions.contains("Dispatch")) {
                            // Dispatch needs the network. While offline it shows a message and
                            // restores the previous position, so a later tap on 3 is not taken as
                            // a repeat.
                            if (GlobalScope.offlineMode) {
                                GlobalScope.displayMsg(me, "Cannot access Dispatch while offline");
                                currentPos = oldPos;
                            } else {
                                GlobalScope.writeAnalyticEvent("UtilityMenu", "Dispatch", "item_clicked", "", GlobalScope.userInfo.username);

                                FirebaseCrashlytics.getInstance().setCustomKey("last_UI_action", "dispatch_selection");

                                GlobalScope.lastScreenType = "dispatch";

                                // Live-route users get the route job screen and others get the job
                                // list; both are cached separately, so switching the flag within a
                                // session shows the other cached fragment.
                                if (GlobalScope.userInfo.isLiveRoute) {
                                    if (routeFrag == null) {
                                        routeFrag = RouteJobFragment.newInstance();
                                    }

                                    tempFrag = routeFrag;
                                } else {
                                    if (dispatchFrag == null) {
                                        dispatchFrag = Dispatch_Job_Fragment.newInstance();
                                    }

                                    tempFrag = dispatchFrag;
                                }
                            }
                        } else
                            errorMessage = "You do not have permission to access this section";
                    }
                    break;
                case 4:
                    // lastScreenType becomes "messages" only when the fragment is first created,
                    // so later visits leave whatever screen value was stored before.
                    if (messageFrag == null) {
                        messageFrag = MessageChatFragment.newInstance();
                        GlobalScope.lastScreenType = "messages";
                    }

                    GlobalScope.writeAnalyticEvent("UtilityMenu", "Messages", "item_clicked", "", GlobalScope.userInfo.username);

                    tempFrag = messageFrag;
                    break;
                case 5:
                    if (GlobalScope.userInfo != null) {
                        if (GlobalScope.userInfo.permissions.contains("Maintenance")) {
                            GlobalScope.writeAnalyticEvent("UtilityMenu", "Maintenance", "item_clicked", "", GlobalScope.userInfo.username);

                            FirebaseCrashlytics.getInstance().setCustomKey("last_UI_action", "maintenance_selection");

                            GlobalScope.lastScreenType = "maintenance";

                            if (maintFrag == null) {
                                maintFrag = Maintenance_Fragment.newInstance();
                            }

                            tempFrag = maintFrag;
                        } else
                            errorMessage = "You do not have permission to access this section";
                    }
                    break;
                case 6:
                    if (GlobalScope.userInfo != null) {

                        if (GlobalScope.userInfo.permissions.contains("ATS")) {

                            // Position 6 opens no fragment. It starts another installed app and
                            // returns currentPos to oldPos. getLaunchIntentForPackage yields null
                            // when the package is absent, and then nothing opens and no message is
                            // shown.
                            Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.insight.streeteagle.eld");

                            if (launchIntent != null) {
                                startActivity(launchIntent);//null pointer check in case package name was not found
                            }

                            currentPos = oldPos;
                        } else {
                            errorMessage = "You do not have permission to access this section";
                            currentPos = oldPos;
                        }
                    }
                    break;
                case 7:
                    if (GlobalScope.userInfo != null) {
                        if (GlobalScope.userInfo.permissions.contains("Driver_Portal")) {
                            // MyScore, like dispatch, needs the network; offline it restores the
                            // previous position and shows a message.
                            if (GlobalScope.offlineMode) {
                                GlobalScope.displayMsg(me, "Cannot access MyScore while offline");
                                currentPos = oldPos;
                            } else {
                                GlobalScope.writeAnalyticEvent("UtilityMenu", "myScore", "item_clicked", "", GlobalScope.userInfo.username);

                                FirebaseCrashlytics.getInstance().setCustomKey("last_UI_action", "driver_portal_selection");

                                GlobalScope.lastScreenType = "my score";

                                if (driver_portalFrag == null) {
                                    driver_portalFrag = Driver_Portal_Fragment.newInstance();
                                }

                                tempFrag = driver_portalFrag;
                            }
                        } else {
                            errorMessage = "You do not have permission to access this section";
                            // At positions 6, 7 and 8 a denial also restores currentPos, unlike
                            // positions 1, 2, 3 and 5, where the denied position stays current.
                            currentPos = oldPos;
                        }
                    }
                    break;
                case 8:
                    if (GlobalScope.userInfo != null) {
                        if (GlobalScope.userInfo.permissions.contains("Fuel")) {
                            GlobalScope.writeAnalyticEvent("UtilityMenu", "Fuel", "item_clicked", "", GlobalScope.userInfo.username);

                            FirebaseCrashlytics.getInstance().setCustomKey("last_UI_action", "fuel_selection");

                            GlobalScope.lastScreenType = "fuel";

                            if (fuelFrag == null)
                                fuelFrag = FuelHistoryFragment.newInstance();

                            tempFrag = fuelFrag;
                        } else {
                            errorMessage = "You do not have permission to access this section";
                            currentPos = oldPos;
                        }
                    }
                    break;
                case 9:
                    // Option 1 only records the settings tag; with no intent created,
                    // selectOptionItem starts nothing and only rebuilds the menu.
                    selectOptionItem(1);
                    FirebaseCrashlytics.getInstance().setCustomKey("last_UI_action", "Setting_Action");

                    if (settingFrag == null)
                        settingFrag = Settings_Activity.newInstance();

                    GlobalScope.writeAnalyticEvent("UtilityMenu", "Settings", "item_clicked", "", GlobalScope.userInfo.username);
                    tempFrag = settingFrag;
                    break;
                case 10:
                    FirebaseCrashlytics.getInstance().setCustomKey("last_UI_action", "Help_Action");
                    // Option 0 likewise only records the help tag and rebuilds the menu; the
                    // fragment swap is done here.
                    selectOptionItem(0);

                    if (helpFrag == null)
                        helpFrag = HelpFragment.newInstance();

                    tempFrag = helpFrag;
                    break;
                case 11:
                    // Logout; logoutEvent inside it resets currentPos to -1.
                    selectOptionItem(2);
                    break;
            }

            // Only a case that picked a fragment replaces the content. The transaction is still
            // committed when it is empty, and the drawer is closed either way.
            if (tempFrag != null) {
                fragmentTransaction.replace(R.id.content_frame, tempFrag);
            }

            if (errorMessage != null) {
                Toast.makeText(me, errorMessage, Toast.LENGTH_LONG).show();
            }

            fragmentTransaction.commit();
            mDrawerLayout.closeDrawer(mDrawerList);

            me.invalidateOptionsMenu();
        } catch (Exception e2) {
            // Any exception in the selection, including a null user at the positions that skip the
            // null check, is logged and the screen stays as it was.
            Log.e("SE-UTILITY", "Error in selectItem()");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Marks that onResume, which comes next, follows a result; any result code other than
        // RESULT_OK clears the flag again.
        resumeWithResult = true;

        if (resultCode != RESULT_OK)
            resumeWithResult = false;
        else {
            if (requestCode == 1) {
                data.getStringExtra("section");
            }
        }
    }

    /**
     * Shows a blocking warning on the UI thread using the fifth "|"-separated field of the
     * message, for example "A|B|C|D|Session ended" gives "Session ended". OK runs the logout path.
     * A message with fewer than five fields throws inside the runnable.
     */
    public void performLogout(final String message) {

        me.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skipped when the activity is already closing, since a dialog cannot attach to a
                // finishing window.
                if (!me.isFinishing())
                    new MaterialDialog.Builder(me)
                            .title("Warning")
                            .content(message.split("[\\|]")[4])
                            .positiveText("OK")
                            .negativeColorRes(R.color.theme_color)
                            .autoDismiss(false)
                            .cancelable(false)
                            .onAny(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    if (which.equals(DialogAction.POSITIVE)) {
                                        selectOptionItem(2);
                                    } else if (which.equals(DialogAction.NEGATIVE)) {
                                        dialog.dismiss();
                                    }
                                }
                            }).show();
            }
        });
    }

    /**
     * Runs the non-fragment actions: 0 help and 1 settings only set a tag and event parameters,
     * while 2 logs out and starts the worker login screen. The activity is finished only when the
     * logout had a user.
     */
    private void selectOptionItem(int position) {
        try {
            Intent intent = null;
            Map<String, String> eventParams = new HashMap<>();
            boolean performTask = true;
            String tag = "";

            switch (position) {
                case 0:
                    eventParams.put("Company", GlobalScope.mApplication.myPrefs().getString("company", ""));
                    eventParams.put("Worker", GlobalScope.mApplication.myPrefs().getString("username", ""));

                    tag = "Help_Action";
                    break;
                case 1:
                    eventParams.put("Company", GlobalScope.mApplication.myPrefs().getString("company", ""));
                    eventParams.put("Worker", GlobalScope.mApplication.myPrefs().getString("username", ""));

                    tag = "Settings_Action";

                    break;
                case 2:
                    if (GlobalScope.userInfo != null) { //check if userInfo has already been destroyed and handle it
                        // With a token set, the companion package, when installed, is told the user
                        // is offline.
                        if (!GlobalScope.userInfo.mySayToken.isEmpty()) {

                            boolean mysayExists = false;
                            PackageManager pm = getPackageManager();

                            try {
                                // getPackageInfo throws NameNotFoundException when the package is
                                // absent, which leaves mysayExists false.
                                pm.getPackageInfo("com.mysay.streeteagle", PackageManager.GET_ACTIVITIES);
                                mysayExists = true;
                            } catch (PackageManager.NameNotFoundException e) {
                            }

                            if (mysayExists) {
                                try {
                                    // The explicit package makes startService reach only the
                                    // companion app; a failure is logged and the logout goes on.
                                    Intent refresh = new Intent("mysay.intent.action.SET_STATUS");
                                    refresh.setPackage("com.mysay.streeteagle");
                                    refresh.putExtra("mysay.intent.extra.USER_TOKEN", GlobalScope.userInfo.mySayToken);
                                    refresh.putExtra("mysay.intent.extra.USER_STATUS", "offline");

                                    startService(refresh);
                                } catch (Exception e) {
                                    Log.e("SE-UTILITY", e.getMessage());
                                }

                            }
                        }
                        intent = new Intent(this, WorkerLogin.class);

                        // Clears the session and also the saved auto-login keys. The null-user
                        // branch below clears the session but keeps those keys.
                        performTask = logoutEvent(true);
                        eventParams.put("Company", GlobalScope.mApplication.myPrefs().getString("company", ""));
                        eventParams.put("Worker", GlobalScope.mApplication.myPrefs().getString("username", ""));
                        tag = "Logout_Action";
                    } else {
                        intent = new Intent(this, WorkerLogin.class);
                        performTask = logoutEvent(false);
                    }
                    break;
            }

            // The login screen starts only when logoutEvent allows it.
            if (intent != null) {
                if (performTask) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);

                    // Only a logout that had a user closes this activity; with userInfo already
                    // null the login screen opens on top and this drawer stays in the back stack.
                    if (tag.equals("Logout_Action"))
                        me.finish();
                }
            }

            me.invalidateOptionsMenu();
        } catch (Exception e2) {
            Log.e("SE-UTILITY", "Error in selectOptionItem()");
        }
    }

    /**
     * Exposes the drawer position to other code.
     */
    public int getCurrentPos() {
        return currentPos;
    }

    /**
     * Moves the recorded position without swapping the fragment, which changes what selectItem
     * treats as a repeat; for example, after setOptionNumber(3) a tap on 3 is ignored unless
     * defaultAction is empty.
     */
    public void setOptionNumber(int newLoc) {
        currentPos = newLoc;
        me.invalidateOptionsMenu();
    }

    /**
     * Ends the session: unregisters the device when online, can drop the saved auto-login keys,
     * blanks the user's permission and token fields, resets shared flags, cleans up Bluetooth and
     * unbinds the app service. Every path leaves isGood true, so the caller always goes on to the
     * login screen.
     */
    private boolean logoutEvent(boolean closeActivity) {

        boolean isGood = true;
        // step reported to the user if the logout cleanup fails
        int line = 3;
        try {

            try {

                if (!GlobalScope.offlineMode) {
                    // The driver id comes from preferences; if it is missing the server receives
                    // "-1". A failure here is printed and the rest of the cleanup still runs.
                    WebService.setExtra("" + AppState.getInstance().myPrefs().getLong("userDriverID", -1));
                    Log.i("SE-Utility", "unregisterDevice");
                    SoapObject result = WebService.InvokeMethod("unregisterDevice");
                    if (result != null)
                        Log.i("SE-Utility", result.getProperty(0).toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (closeActivity) {
                // Dropping these keys only on a full logout means the next launch does not sign in
                // automatically.
                getSharedPreferences("UserPreferences", Context.MODE_PRIVATE).edit().remove("autoLogin2").remove("userCustomerID").remove("userDriverID").apply();
            }

            // -1 means no selection, so the next selectItem call never takes the repeat early
            // return.
            currentPos = -1;

            if (GlobalScope.userInfo != null) {//may have been destroyed to free up memory

                // Blank strings instead of null keep later permissions.contains checks false
                // rather than throwing.
                GlobalScope.userInfo.permissions = "";
                GlobalScope.userInfo.device = "";
                GlobalScope.userInfo.mySayToken = "";
                GlobalScope.userInfo.mySayID = "";
            }

            registeredBroadcast = false;
            GlobalScope.promptUSer = false;

            // An empty lastScreenType matches no case in onCreate's switch, so the next sign-in
            // opens position 0.
            GlobalScope.lastScreenType = "";
            GlobalScope.isDemoAccount = false;

            BTWiz.cleanup(this);

            // The step number moves to 4 before the unbind; a failed unbind is swallowed, and only
            // other failures reach the message with the step number.
            line = 4;
            AppState app = (AppState) me.getApplicationContext();
            try {
                app.unbindService(app.getServiceConnection());
            } catch (Exception e) {
                isGood = true;
            }
        } catch (Exception ex) {
            GlobalScope.displayMsg(me, "Error at line " + line + ". Please contact StreetEagle support for help");
            isGood = true;
        }
        return isGood;
    }

    @Override
    public void onBackPressed() {
        // Back asks before leaving; YES runs logout, and the finally block closes the dialog even
        // if the logout throws.
        new MaterialDialog.Builder(me)
                .title("Are you sure you want to exit the app?")
                .positiveText("YES")
                .negativeText("NO")
                .negativeColorRes(R.color.theme_color)
                .autoDismiss(false)
                .onAny(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        if (which.equals(DialogAction.POSITIVE)) {
                            try {
                                selectOptionItem(2);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                dialog.dismiss();
                            }
                        } else if (which.equals(DialogAction.NEGATIVE)) {
                            dialog.dismiss();
                        }
                    }
                }).show();
    }

    /**
     * Connectivity probe started by every selectItem call. It writes the shared
     * GlobalScope.offlineMode flag from a background thread.
     */
    @SuppressLint("StaticFieldLeak")
    private class NetworkUtil extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {

            // The system must first report a network, and then a TCP connection to the configured
            // host and port must open. Only when both hold is the device online; any socket error
            // counts as offline. A socket opened without a timeout waits for the system's connect
            // timeout.
            if (new CheckNetwork(DrawerActivity.this).isNetworkAvailable()) {
                try {
                    Socket sock = new Socket(CheckNetwork.host(), CheckNetwork.port());
                    sock.close();

                    GlobalScope.offlineMode = false;
                } catch (Exception e) {
                    GlobalScope.offlineMode = true;
                }
            } else {
                GlobalScope.offlineMode = true;
            }

            // No result is returned; callers read GlobalScope.offlineMode instead.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }
}
