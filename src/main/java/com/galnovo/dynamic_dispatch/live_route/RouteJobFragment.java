/*
 * Shows a dispatch screen with two tabs, a job list and a route list, and sends the driver's
 * actions on them to the server through WebService calls. The job tab loads type "W" messages with
 * getGarminData2 into jobList, copies the subset chosen by filterOpt into filterList and draws it
 * through MyAdapter; Go, Set Status, Delete, Notes and attachments act on one row and update both
 * lists. The route tab loads routes with getUtilityObject into orderJobDTOList, lets a spinner
 * pick one and draws its stops through CustomStopAdapter. Stop status taps are queued in
 * offlineRouteUpdateBeanArrayList, and a Handler loop runs NetworkUtil every 10 seconds;
 * NetworkUtil probes the server and then starts SetRouteStatus to send the queue. Reloads come
 * from onResume, swipe, the menu, a timer and a broadcast, and isRefreshing together with
 * invalidateOptionsMenu shows progress in the menu until a load ends.
 */
package com.galnovo.dynamic_dispatch.live_route;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galnovo.background.UpdateDB;
import com.galnovo.bean.JobObjectBean;
import com.galnovo.bean.StopOrderBean;
import com.galnovo.custom_forms.Custom_Form;
import com.galnovo.dynamic_dispatch.NewJobForm;
import com.galnovo.geofence_api.GeofenceManager;
import com.galnovo.object.GarminData;
import com.galnovo.object.OfflineRouteUpdateBean;
import com.galnovo.object.ServiceLabel;
import com.galnovo.webservice.WebService;

import insight.streeteagle.utility.AppState;
import insight.streeteagle.utility.CaptureSignature;
import insight.streeteagle.utility.CheckNetwork;
import insight.streeteagle.utility.CustomProgressDialog;
import insight.streeteagle.utility.DrawerActivity;
import insight.streeteagle.utility.GlobalScope;
import insight.streeteagle.utility.Map_Screen;
import insight.streeteagle.utility.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.Socket;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.kobjects.base64.Base64;
import org.ksoap2.serialization.SoapObject;

public class RouteJobFragment extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    private final static String TAG = "RouteJobFragment";
    private CustomProgressDialog customProgressDialog;
    private View rootView;
    private Button jobOption, routeOption;
    private RelativeLayout jobOptionLayout, routeOptionLayout, routeSection, jobSection;
    /**
     * Parses dateCreated text in "M/d/yyyy h:mm:ss aaa" form. getView and showModel set its zone
     * to GMT before each parse, so the Date it returns is the UTC instant the server sent.
     */
    private SimpleDateFormat sdf;
    private TextView noRouteView, noJobView;
    /**
     * Routes from the last successful getUtilityObject load. GetListStopOrderData replaces the
     * whole list, and spinner position i, jobArrayList index i and index i of this list all name
     * the same route.
     */
    private ArrayList<JobObjectBean> orderJobDTOList = new ArrayList<>();
    private Spinner routeNameSpinner;
    /**
     * Titles of orderJobDTOList in the same order, used as the route spinner's items.
     */
    private ArrayList<String> jobArrayList = new ArrayList<>();
    private Long currentTimeStamp, operationTimeStamp;
    /**
     * isRefreshing makes onCreateOptionsMenu put a progress view on the refresh item, and every
     * load path clears it when it ends. newestFirst mirrors the "job_screen_newestfirst"
     * preference and picks the sort icon. routeLabelDisplay decides whether route rows draw
     * service labels.
     */
    private boolean isRefreshing, newestFirst = false, routeLabelDisplay;
    private SimpleDateFormat outputFormat;
    /**
     * Read from the "LARGE_FONT_SIZE" preference. It decides which magnify item shows and whether
     * route rows use 20 sp or 12 sp text.
     */
    private boolean isLargeFontSize = false;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Assigned by position in onCreateOptionsMenu, so they stay null until the menu is first
     * built. onClick, onRefresh and NotificationReceiver use them without a null check.
     */
    private MenuItem mapRoute, deleteRoute, serviceLabelBg, contrastBg, plusMagnify, minusMagnify, refreshItem, sortList;
    /**
     * Toggled by the contrast item and saved as "CONTRAST_THEME". Route rows draw their number and
     * title black when it is true and #A9A9A9 when it is false.
     */
    private boolean contrastTheme;
    /**
     * Device orientation, cached in onResume and onConfigurationChanged. ContainerViewHolder reads
     * it when a route row is created. It is 0 until one of those two methods has run.
     */
    private int orientation;
    private ListView scans;
    private boolean isAlreadyStatus = false;
    /**
     * Every type "W" message of the last job load, in server order or reversed by reverseList.
     * filterList holds the subset on screen and shares the same GarminData objects, so a field set
     * on one list shows in the other.
     */
    private List<GarminData> jobList = new ArrayList<>();
    /**
     * Job list adapter. It is created the first time a load or reverseList finds scans without an
     * adapter, and it keeps a reference to filterList.
     */
    private MyAdapter ad;
    /**
     * Height of the red header button after the last setRouteCommonBtn call. ContainerViewHolder
     * uses it as both width and height of all four buttons in each route row.
     */
    private int WIDTH_HEIGHT;
    /**
     * The list MyAdapter draws. The adapter holds this same object, so every refilter clears and
     * refills it in place; assigning a new list would leave the adapter drawing the old one.
     */
    private List<GarminData> filterList = new ArrayList<>();
    /**
     * Job filter chosen in the radio group: 0 is all, 1 is completed, 2 is incomplete. Loads,
     * reverseList and delete-all apply it again to jobList.
     */
    private int filterOpt = 0;
    /**
     * Set while doOption runs, so a second call made in that time returns without acting. The
     * finally block in doOption resets it.
     */
    private boolean isDoingOption = false;
    private Thread thread;
    /**
     * Chooses the target of convertBitmapToString: false sends the upload to attachItem, a job
     * row, and true sends it to STOP_ORDER_BEAN, a route stop. The job and stop Add menus set it
     * before they start the picker or the signature screen.
     */
    private boolean isRouteOrder = false;
    /**
     * Camera picture file, taken from GlobalScope.myTempPath in onActivityResult. The file is
     * deleted, and the field cleared, only after a successful upload.
     */
    private File attachmentFile = null;
    /**
     * Route stop whose picture or signature is being attached. The stop Add menu sets it together
     * with isRouteOrder = true.
     */
    private StopOrderBean STOP_ORDER_BEAN = new StopOrderBean();
    /**
     * Route stop status changes not yet sent. They are added on the UI thread and drained by
     * SetRouteStatus, which removes only the ones it has copied; a tap during the copy stays for
     * the next pass.
     */
    private List<OfflineRouteUpdateBean> offlineRouteUpdateBeanArrayList = new CopyOnWriteArrayList<>();
    /**
     * Holds the update queued most recently. Each status tap builds a new one and adds it to
     * offlineRouteUpdateBeanArrayList.
     */
    OfflineRouteUpdateBean offlineRouteUpdateBean;
    /**
     * handler and runnableCode form the 10-second loop that sends queued route updates.
     * onCreateView starts the loop and onDestroy removes the callback.
     */
    private Handler handler;
    private Runnable runnableCode;
    private int jobScrollPosition = 0;
    /**
     * The SetRouteStatus instance made by the last NetworkUtil run. SetRouteStatus polls this
     * field's isCancelled, and onDestroy cancels the task if it has not finished.
     */
    private AsyncTask<Boolean, Void, Integer> asyncTask = null;
    private TextView txtOne, txtThree;
    /**
     * Host activity, captured in onCreate. It is used for context, for posts to the UI thread and
     * for menu redraws, including from background threads.
     */
    private AppCompatActivity me;
    private AppState mApplication;
    private RecyclerView stopOrderRecyclerView;
    /**
     * stopOrderBeanArrayList is the job list of the route chosen in the spinner. stopOrderBeans is
     * the list the newest CustomStopAdapter was built with; its rows read this list and its click
     * handlers change it.
     */
    private ArrayList<StopOrderBean> stopOrderBeans, stopOrderBeanArrayList;
    private LinearLayoutManager linearLayoutManager;
    private CustomStopAdapter customStopAdapter;
    /**
     * Auto refresh timer. refresh() replaces it and onPause cancels it, so it is null when auto
     * refresh is off or the fragment is paused.
     */
    private Timer refreshTimer;
    private Button greenImgView, orgImgView, redImgView, ovrImgView;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it follows the fragment instance
     * and not its view.
     */
    private NotificationReceiver jobNotificationReceiver;
    /**
     * showingRoute tells each timer tick whether to reload routes or jobs. showFullServiceLabel
     * chooses named chips or compact color chips for service labels; tapping any chip toggles it,
     * and it is saved as "showFullServiceLabel".
     */
    private boolean showingRoute = false, showFullServiceLabel = false;
    /**
     * Status picked in the job status popup. The odometer Save path of doOption(3) sends it.
     */
    private String updateStatus;
    /**
     * Statuses that count as not acted on; set in onCreate.
     */
    List<String> non_action_events_list = null;
    /**
     * attachItem is the job that an upload or a Go action targets. GLOBAL_SELECTED is the job last
     * touched by a row button. Job actions compare the message ID of GLOBAL_SELECTED with the row
     * at the passed position and use GLOBAL_SELECTED when the two differ.
     */
    private GarminData attachItem, GLOBAL_SELECTED;
    /**
     * Delete icon of the row whose delete dialog is open. The dialog callback reads the row
     * position from its tag.
     */
    private View deleteView;
    private String mParam1;
    private String mParam2;
    private TextView title_name;
    /**
     * Value of the "defaultAutoRefresh" preference as last read.
     */
    String defaultAutoRefresh;
    /**
     * Swipe layout around the job list. callJobData.onPostExecute turns its spinner off.
     */
    private SwipeRefreshLayout mListViewContainer;


    public RouteJobFragment() {
        // Required empty public constructor
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("ROUTE_FRAGMENT", "onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("ROUTE_FRAGMENT", "onStop");
    }

    /**
     * Recomputes orientation and, only while the route tab is showing, resets the magnify items
     * and the row sizing. When GlobalScope.isTAB holds, it only switches which magnify item shows.
     * Otherwise it hides both items in portrait and shrinks the header buttons if large font is
     * on; in landscape it shows one item, grows the buttons back and rebuilds the stop adapter so
     * new rows fit the new orientation.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("ROUTE_FRAGMENT", "onConfigurationChanged");

        orientation = getResources().getConfiguration().orientation;
        if (routeOptionLayout != null && routeOptionLayout.getVisibility() == View.VISIBLE) {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (GlobalScope.isTAB) {
                    if (isLargeFontSize) {
                        plusMagnify.setVisible(false);
                        minusMagnify.setVisible(true);
                    } else {
                        plusMagnify.setVisible(true);
                        minusMagnify.setVisible(false);
                    }
                } else {
                    plusMagnify.setVisible(false);
                    minusMagnify.setVisible(false);
                    if (isLargeFontSize) {
                        // setRouteCommonBtn changes sizes by 5 px from their current value, so
                        // this shrink in portrait and the grow in landscape below undo each other.
                        // With large font on, a 50 px button becomes 45 px in portrait and 50 px
                        // again in landscape.
                        setRouteCommonBtn(false);
                    }
                    if (customStopAdapter != null) {
                        // Row text and button sizes are applied only when a ContainerViewHolder is
                        // constructed. Setting a fresh adapter makes the RecyclerView create new
                        // holders; notifying the old adapter alone would rebind holders sized for
                        // the previous orientation.
                        setAdpterOfRoute();
                        customStopAdapter.notifyDataSetChanged();
                    }
                }
            } else {
                if (isLargeFontSize) {
                    plusMagnify.setVisible(false);
                    minusMagnify.setVisible(true);
                } else {
                    plusMagnify.setVisible(true);
                    minusMagnify.setVisible(false);
                }
                // When GlobalScope.isTAB holds, sizes stay the same in landscape, so only the
                // other devices regrow and rebuild here.
                if (customStopAdapter != null && !GlobalScope.isTAB) {
                    if (isLargeFontSize) {
                        setRouteCommonBtn(isLargeFontSize);
                    }
                    setAdpterOfRoute();
                    customStopAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d("ROUTE_FRAGMENT", "onDetach");
    }

    /**
     * Loads job messages and refilters them as loadJobIndex does, with one difference: the
     * filters match against GlobalScope.jobStatus instead of non_action_events_list. The busy
     * flag and menu are reset and the adapter, if any, is notified on the UI thread. A null
     * reply leaves isSuccess true, so the current jobList is refiltered and the Read work is still
     * queued.
     */
    private void getGarminData() {
        boolean isSuccess = true;
        try {
            // Runs on whatever thread calls it. NotificationReceiver posts it through a Handler
            // made in onReceive, so it runs on the main thread 3 seconds after the broadcast.
            SoapObject infoResult = WebService.InvokeMethod("getGarminData2");
            String result;
            if (infoResult != null) {
                result = infoResult.getProperty(0).toString();
                // A reply of exactly "NO-DATA", or any reply that contains "Success", counts as no
                // job data. In that case jobList keeps its old contents and no Read work is
                // queued.
                if (result.equals("NO-DATA") || result.contains("Success")) {
                    isSuccess = false;
                }
                if (isSuccess) {
                    // The reply holds one JSON GarminData per piece between "±" separators. Each
                    // piece is parsed on its own, so a piece that fails to parse is skipped by the
                    // inner catch and the rest still load.
                    String[] parts = result.split("±");
                    Gson gson = new Gson();
                    GlobalScope.garminDataList.clear();
                    jobList.clear();
                    for (String s : parts) {
                        try {
                            GarminData gd = gson.fromJson(s, GarminData.class);
                            if (gd.getmsgType().equals("W")) {
                                // The job name is msgText up to the first "¿", trimmed, with one
                                // leading "-" removed. For example, "- Dock 7 ¿ call ahead" gives
                                // "Dock 7".
                                String jobName = gd.getmsgText().split("¿")[0].trim();
                                if (jobName.startsWith("-")) {
                                    jobName = jobName.substring(1).trim();
                                }
                                gd.setjobName(jobName);
                            }

                            // Every parsed message goes into the global list; only type "W"
                            // messages become jobs.
                            GlobalScope.garminDataList.add(gd);
                            if (gd.getmsgType().equals("W")) {
                                jobList.add(gd);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }

            if (isSuccess) {
                // Snapshot taken so the filter loops run over a fixed array.
                GarminData[] gd = jobList.toArray(new GarminData[jobList.size()]);

                filterList.clear();
                if (filterOpt == 0) {
                    filterList.addAll(jobList);
                }
                else if (filterOpt == 1) {
                    //Completed
                    for (GarminData tmpGD : gd) {
                        // Uses contains, not equals, so any status with "Completed" anywhere in it
                        // matches.
                        if (tmpGD.getjobStatus().contains("Completed")) {
                            filterList.add(tmpGD);
                        }
                        else {
                            //Skip jobs in transit, keep those whose status is one of the job statuses
                            if (!tmpGD.getjobStatus().equalsIgnoreCase("in transit")) {
                                boolean isAction = false;
                                for (String s : GlobalScope.jobStatus) {
                                    if (tmpGD.getjobStatus().equalsIgnoreCase(s)) {
                                        isAction = true;
                                        break;
                                    }
                                }
                                if (isAction) {
                                    filterList.add(tmpGD);
                                }
                            }
                        }
                    }
                }
                else if (filterOpt == 2) {
                    //Incompleted
                    for (GarminData tmpGD : gd) {
                        // Incomplete keeps a job only when its status does not contain "Completed"
                        // and does not equal, ignoring case, any entry of GlobalScope.jobStatus.
                        if (!tmpGD.getjobStatus().contains("Completed")) {

                            boolean isAction = false;

                            for (String s : GlobalScope.jobStatus) {
                                if (tmpGD.getjobStatus().equalsIgnoreCase(s)) {
                                    isAction = true;
                                    break;
                                }
                            }
                            if (!isAction) {
                                filterList.add(tmpGD);
                            }
                        }
                    }
                }

                // Queued only after a successful parse, with choice "Read" and type "W", for
                // UpdateDB to process in the background.
                Intent intent1 = new Intent(me, UpdateDB.class);
                intent1.putExtra("choice", "Read");
                intent1.putExtra("type", "W");
                UpdateDB.enqueueWork(me, intent1);
            }
            // runOnUiThread runs the block at once when called on the UI thread and posts it
            // otherwise. The block clears the refresh state and redraws the menu and the list.
            me.runOnUiThread(() -> {
                isRefreshing = false;
                me.invalidateOptionsMenu();
                if (ad != null) ad.notifyDataSetChanged();
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Stores the two strings under ARG_PARAM1 and ARG_PARAM2 in the arguments Bundle, which the
     * framework keeps across recreation. onCreate copies them into mParam1 and mParam2.
     */
    public static RouteJobFragment newInstance(String param1, String param2) {
        RouteJobFragment fragment = new RouteJobFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Creates the fragment with no arguments, so mParam1 and mParam2 stay null.
     */
    public static RouteJobFragment newInstance() {
        RouteJobFragment fragment = new RouteJobFragment();
        return fragment;
    }

    /**
     * Reads the arguments, sets the non-action status list, caches the activity and the
     * application, registers the job broadcast receiver and reads the service label display
     * preference. The host must be an AppCompatActivity whose application object is an AppState,
     * or the casts throw.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        // List.contains matches exact case. A status "unread" is not in this list, so the
        // Completed filter keeps it and the Incomplete filter drops it.
        non_action_events_list = Arrays.asList("Unread", "Read", "Undelivered", "In Transit");

        me = (AppCompatActivity) getActivity();

        mApplication = (AppState) me.getApplicationContext();

        jobNotificationReceiver = new NotificationReceiver();
        // Listens for this action with the default category. Every matching broadcast makes
        // NotificationReceiver schedule a reload.
        IntentFilter intentFilter = new IntentFilter("mysay.intent.extra.SEND_ACTION");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        me.registerReceiver(jobNotificationReceiver, intentFilter);

        // Defaults to true, so labels show their names until the user taps a chip.
        showFullServiceLabel = GlobalScope.mApplication.myPrefs().getBoolean("showFullServiceLabel", true);

    }

    /**
     * Builds the job and route tabs, wires the buttons, the job filter, swipe refresh and the
     * route spinner, chooses the first view from GlobalScope.defaultAction and starts the
     * 10-second send loop. The host must be a DrawerActivity, because its navSpinner is hidden
     * here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_route_job, container, false);

        // Without this call, onCreateOptionsMenu never runs and the menu item fields stay null.
        setHasOptionsMenu(true);

        ((DrawerActivity) me).navSpinner.setVisibility(View.GONE);
        if (me.getSupportActionBar() != null) {
            me.getSupportActionBar().setDisplayShowTitleEnabled(true);
            me.getSupportActionBar().setTitle(getString(R.string.dispatch));
        }

        customProgressDialog = new CustomProgressDialog();

        jobOption = (Button) rootView.findViewById(R.id.job_option);
        routeOption = (Button) rootView.findViewById(R.id.route_option);
        jobOptionLayout = (RelativeLayout) rootView.findViewById(R.id.job_option_layout);
        routeOptionLayout = (RelativeLayout) rootView.findViewById(R.id.route_option_layout);
        routeSection = (RelativeLayout) rootView.findViewById(R.id.route_section);
        jobSection = (RelativeLayout) rootView.findViewById(R.id.job_section);
        noRouteView = (TextView) rootView.findViewById(R.id.no_route_label);
        noJobView = (TextView) rootView.findViewById(R.id.no_job_label);
        scans = (ListView)rootView.findViewById(R.id.scanList);
        greenImgView = (Button) rootView.findViewById(R.id.green_img_view);
        redImgView = (Button) rootView.findViewById(R.id.red_img_view);
        orgImgView = (Button) rootView.findViewById(R.id.orange_img_view);
        ovrImgView = (Button) rootView.findViewById(R.id.overlay_img_view);
        txtOne = (TextView) rootView.findViewById(R.id.text_view_one);
        txtThree = (TextView) rootView.findViewById(R.id.text_view_three);
        stopOrderRecyclerView = (RecyclerView) rootView.findViewById(R.id.route_recycler_view);
        routeNameSpinner = (Spinner) rootView.findViewById(R.id.route_name_spinner);
        linearLayoutManager = new LinearLayoutManager(getContext());
        stopOrderRecyclerView.setLayoutManager(linearLayoutManager);
        jobOption.setText(GlobalScope.userInfo.getJobLabel());
        // Locale.US keeps month numbers and the AM/PM marker parsing the same whatever the device
        // language is.
        sdf = new SimpleDateFormat("M/d/yyyy h:mm:ss aaa", Locale.US);
        outputFormat = new SimpleDateFormat("M/d/yyyy h:mm aaa", Locale.US);

        title_name=(TextView)rootView.findViewById(R.id.title_name);

        // The selected tab's label is dark yellow and the other white. The job tab starts selected
        // and the route tab starts hidden.
        jobOption.setTextColor(getResources().getColor(R.color.clr_dark_yellow));
        routeOption.setTextColor(getResources().getColor(com.telerik.widget.list.R.color.white));
        noJobView.setVisibility(View.VISIBLE);
        jobOptionLayout.setVisibility(View.VISIBLE);
        routeOptionLayout.setVisibility(View.GONE);
        isLargeFontSize = GlobalScope.mApplication.myPrefs().getBoolean("LARGE_FONT_SIZE", false);
        // orientation is set only in onResume and onConfigurationChanged, and neither may have run
        // yet. When GlobalScope.isTAB is false, any value other than ORIENTATION_LANDSCAPE takes
        // the shrink branch, which makes the buttons 5 px smaller.
        if (GlobalScope.isTAB) {
            setRouteCommonBtn(isLargeFontSize);
        } else {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRouteCommonBtn(isLargeFontSize);
            } else {
                setRouteCommonBtn(false);
            }
        }

        jobOption.setOnClickListener(this);
        routeOption.setOnClickListener(this);
        greenImgView.setOnClickListener(this);
        orgImgView.setOnClickListener(this);
        redImgView.setOnClickListener(this);

        FloatingActionButton fab = (FloatingActionButton)rootView.findViewById(R.id.fab);
        // A long press only shows a hint; returning false leaves the event unconsumed.
        fab.setOnLongClickListener(v -> {
            Toast.makeText(me, "Add Job", Toast.LENGTH_SHORT).show();
            return false;
        });

        fab.setOnClickListener(view -> {
            // Makes onResume show the progress dialog when the new job form closes; onResume then
            // reloads through refresh().
            GlobalScope.REFRESH_FRAG = true;
            //Open the new job form
            Intent intent = new Intent(me, NewJobForm.class);
            me.startActivity(intent);
        });

        //filter
        final RadioGroup radioGroup1 = (RadioGroup) rootView.findViewById(R.id.radioGroup1);
        // Rebuilds filterList from jobList in place on each change. Completed keeps statuses
        // outside non_action_events_list and Incomplete keeps those inside it, the same rule that
        // reverseList, delete-all and loadJobIndex apply.
        radioGroup1.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            try {
                filterList.clear();
                GarminData[] gd = jobList.toArray(new GarminData[jobList.size()]);
                switch (checkedId) {
                    case R.id.rdAll:
                        filterList.addAll(jobList);
                        filterOpt = 0;
                        break;
                    case R.id.rdCompleted:
                        for (GarminData tmpGD : gd) {
                            if (!non_action_events_list.contains(tmpGD.getjobStatus()))
                                filterList.add(tmpGD);
                        }
                        filterOpt = 1;
                        break;
                    case R.id.rdIncomplete:
                        for (GarminData tmpGD : gd) {
                            if (non_action_events_list.contains(tmpGD.getjobStatus()))
                                filterList.add(tmpGD);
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
            // The adapter redraws from filterList, which it shares.
            ad.notifyDataSetChanged();
        });

        mListViewContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout_listView);
        SwipeRefreshLayout mEmptyViewContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout_emptyView);
        // The list's swipe layout and the empty view's swipe layout both call onRefresh, so a
        // swipe works whether or not jobs are showing.
        onCreateSwipeToRefresh(mListViewContainer);
        onCreateSwipeToRefresh(mEmptyViewContainer);

        // Each selection makes the chosen route GLOBAL_JOB_SELECTED and shows its stops. A Spinner
        // also reports its initial selection after setAdapter, so each route load ends by showing
        // the stops of the first or the reselected route.
        routeNameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                stopOrderBeanArrayList = new ArrayList<>();
                GlobalScope.GLOBAL_JOB_SELECTED = orderJobDTOList.get(i);
                stopOrderBeanArrayList = orderJobDTOList.get(i).getJob_list();
                setAdpterOfRoute();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        Log.i("STATUS: ", "ONRESUME");
        // defaultAction is used once. "routes" opens the route tab and loads routes, and "map"
        // opens Map_Screen; both clear it, so the next creation opens the job tab. Any other value
        // shows the job tab and calls refresh().
        if (GlobalScope.defaultAction.equalsIgnoreCase("routes")) {
            CustomProgressDialog.showProgDialog(me, getString(R.string.please_wait));
            jobOption.setTextColor(getResources().getColor(com.telerik.widget.list.R.color.white));
            routeOption.setTextColor(getResources().getColor(R.color.clr_dark_yellow));
            jobOptionLayout.setVisibility(View.GONE);
            routeOptionLayout.setVisibility(View.VISIBLE);
            // orderJobDTOList is still empty on a new fragment, so the empty-route label shows
            // until GetListStopOrderData finishes.
            if (orderJobDTOList.size() == 0) {
                routeSection.setVisibility(View.GONE);
                noRouteView.setVisibility(View.VISIBLE);
            } else {
                routeSection.setVisibility(View.VISIBLE);
                noRouteView.setVisibility(View.GONE);
            }

            new GetListStopOrderData().execute();
            GlobalScope.defaultAction = "";
        } else if (GlobalScope.defaultAction.equalsIgnoreCase("map")) {
            Intent intent = new Intent(me, Map_Screen.class);
            intent.putExtra("choice", 1);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            GlobalScope.defaultAction = "";
        } else {
            // isRefreshing is set before invalidateOptionsMenu so the menu is built with the
            // progress view.
            isRefreshing = true;
            me.invalidateOptionsMenu();
            CustomProgressDialog.showProgDialog(me, getString(R.string.please_wait));
            refresh();
        }
        handler = new Handler();
        // The runnable starts NetworkUtil only when updates are waiting. It always reposts itself
        // 10000 ms later, so the loop keeps running until onDestroy removes it.
        runnableCode = () -> {
            Log.d("Handlers", "Called on main thread");
            if (offlineRouteUpdateBeanArrayList != null) {
                if (offlineRouteUpdateBeanArrayList.size() > 0) {
                    Log.i("REQUEST_DATA_STRING : ", "TIMER Handler");
                    new NetworkUtil().execute();
                }
            }
            handler.postDelayed(runnableCode, 10000);
        };
        // post runs the first check at once on the main thread.
        handler.post(runnableCode);
        return rootView;
    }

    /**
     * Swaps in a new CustomStopAdapter over stopOrderBeanArrayList and keeps the scroll position:
     * the layout manager's state is saved before setAdapter and restored after it.
     */
    void setAdpterOfRoute() {
        customStopAdapter = new CustomStopAdapter(stopOrderBeanArrayList);
        Parcelable state = stopOrderRecyclerView.getLayoutManager().onSaveInstanceState();
        stopOrderRecyclerView.setAdapter(customStopAdapter);
        customStopAdapter.notifyDataSetChanged();
        stopOrderRecyclerView.getLayoutManager().onRestoreInstanceState(state);
    }

    /**
     * Initialize Swipe to refresh.
     *
     * @param refreshLayout reference of SwipeRefreshLayout
     */
    private void onCreateSwipeToRefresh( SwipeRefreshLayout refreshLayout) {
        refreshLayout.setOnRefreshListener(this);
        // One color repeated four times, so the spinning indicator never changes color.
        refreshLayout.setColorSchemeResources(R.color.clr_dark_yellow, R.color.clr_dark_yellow, R.color.clr_dark_yellow, R.color.clr_dark_yellow);
    }

    /**
     * Caches the orientation and shows the progress dialog once if the new job button set
     * REFRESH_FRAG. It then calls refresh(), which restarts the timer that onPause cancelled or
     * loads the current tab once.
     */
    @Override
    public void onResume() {
        super.onResume();
        orientation = getResources().getConfiguration().orientation;
        if (GlobalScope.REFRESH_FRAG) {
            GlobalScope.REFRESH_FRAG = false;
            CustomProgressDialog.showProgDialog(me, getString(R.string.please_wait));
        }

        refresh();

    }

    /**
     * Restarts auto refresh from the "defaultAutoRefresh" preference, in seconds: "none" is 0, "30
     * seconds" 30, "1 minute" 60 and "5 minutes" 300. Any other text keeps 0. With 0 the current
     * tab loads once. Otherwise a Timer fires at once and then every delay * 1000 ms, e.g. 300 *
     * 1000 = 300000 ms.
     */
    private void refresh() {
        try {
            final TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    // A TimerTask runs on the Timer's own thread, while autoRefresh touches the
                    // menu and starts AsyncTasks, so the call is posted to the UI thread.
                    me.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // showingRoute is read at each tick, so switching tabs changes
                                // what later ticks reload.
                                autoRefresh(showingRoute);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            };
            defaultAutoRefresh = AppState.getInstance().myPrefs().getString("defaultAutoRefresh", "none");
            int delayAutoRefresh = 0;
            switch (defaultAutoRefresh) {
                case "none":
                    delayAutoRefresh = 0;
                    break;
                case "30 seconds":
                    delayAutoRefresh = 30;
                    break;
                case "1 minute":
                    delayAutoRefresh = 60;
                    break;
                case "5 minutes":
                    delayAutoRefresh = 5 * 60;
                    break;
            }

            if (delayAutoRefresh > 0) {
                // A cancelled Timer cannot take new tasks and a TimerTask can be scheduled only
                // once. Each call therefore cancels the old timer and schedules the freshly built
                // task on a new one, so at most one timer runs.
                if (refreshTimer != null) {
                    refreshTimer.cancel();
                    refreshTimer = null;
                }
                if (refreshTimer == null) {
                    refreshTimer = new Timer();
                    // The first reload fires at once. The period is seconds times 1000, so 30
                    // gives 30000 ms.
                    refreshTimer.schedule(timerTask, 0, delayAutoRefresh * 1000);
                }
            }else {
                // With auto refresh off, the current tab is loaded once.
                autoRefresh(showingRoute);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches tabs. The job tab reloads jobs, except offline, where it shows the empty label and
     * hides the map item. The route tab reloads routes unless offline and shows the stop list or
     * the empty label, based on the routes already held. Both set showingRoute and the menu items
     * for the tab, so onCreateOptionsMenu must already have set the item fields. The colored
     * header buttons share this listener but match no case, so tapping them does nothing.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.job_option:

                jobOptionLayout.setVisibility(View.VISIBLE);
                routeOptionLayout.setVisibility(View.GONE);
                if (!GlobalScope.offlineMode) {
                    CustomProgressDialog.showProgDialog(me, getString(R.string.please_wait));
                    autoRefresh(false);
                } else {
                    noJobView.setVisibility(View.VISIBLE);
                    jobSection.setVisibility(View.GONE);
                    mapRoute.setVisible(false);
                }
                showingRoute = false;
                jobOption.setTextColor(getResources().getColor(R.color.clr_dark_yellow));
                routeOption.setTextColor(getResources().getColor(com.telerik.widget.list.R.color.white));
                deleteRoute.setVisible(true);
                sortList.setVisible(true);
                refreshItem.setVisible(true);
                plusMagnify.setVisible(false);
                minusMagnify.setVisible(false);
                contrastBg.setVisible(false);
                serviceLabelBg.setVisible(false);
                break;
            case R.id.route_option:

                if (!GlobalScope.offlineMode) {
                    autoRefresh(true);
                }
                showingRoute = true;
                jobOption.setTextColor(getResources().getColor(com.telerik.widget.list.R.color.white));
                routeOption.setTextColor(getResources().getColor(R.color.clr_dark_yellow));
                jobOptionLayout.setVisibility(View.GONE);
                routeOptionLayout.setVisibility(View.VISIBLE);
                deleteRoute.setVisible(false);
                mapRoute.setVisible(false);
                sortList.setVisible(false);
                refreshItem.setVisible(true);
                contrastBg.setVisible(true);
                serviceLabelBg.setVisible(true);
                // Visibility reflects the routes loaded so far; GetListStopOrderData.onPostExecute
                // sets it again when the reload ends.
                if (orderJobDTOList.size() == 0) {
                    routeSection.setVisibility(View.GONE);
                    noRouteView.setVisibility(View.VISIBLE);
                } else {
                    routeSection.setVisibility(View.VISIBLE);
                    noRouteView.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Swipe handler. After 1000 ms it marks the menu as refreshing and calls refresh(), which
     * reloads the tab chosen by showingRoute; the job load turns the swipe spinner off when it
     * ends.
     */
    @Override
    public void onRefresh() {
        final Handler handler = new Handler();
        handler.postDelayed(() -> {
            isRefreshing = true;
            refreshItem.setActionView(R.layout.action_bar_indeterminate_progress);
            refreshItem.setOnMenuItemClickListener(null);
            try {
                refresh();
            } catch (Exception e) {
                isRefreshing = false;
                me.invalidateOptionsMenu();
            }
            // Redraws the menu so onCreateOptionsMenu applies isRefreshing.
            me.invalidateOptionsMenu();

        }, 1000);
    }

    /**
     * Inflates the menu and stores the items by position, so job_route_menu must keep this order:
     * map, delete, service label, contrast, plus, minus, refresh, sort. It then sets visibility
     * for the tab and orientation, adds the refresh progress view if needed and sets the sort
     * icon. invalidateOptionsMenu calls it again, which is how isRefreshing and newestFirst reach
     * the menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.job_route_menu, menu);
        mapRoute = menu.getItem(0);
        deleteRoute = menu.getItem(1);
        serviceLabelBg = menu.getItem(2);
        contrastBg = menu.getItem(3);
        plusMagnify = menu.getItem(4);
        minusMagnify = menu.getItem(5);
        refreshItem = menu.getItem(6);
        sortList = menu.getItem(7);

        plusMagnify.setVisible(false);
        minusMagnify.setVisible(false);
        contrastBg.setVisible(false);
        serviceLabelBg.setVisible(false);
        contrastTheme = mApplication.myPrefs().getBoolean("CONTRAST_THEME", false);
        routeLabelDisplay = mApplication.myPrefs().getBoolean("routeLabelDisplay", true);

        // Route tab: hides the job-only items, shows the label and contrast toggles, and redraws
        // the stops with the current contrast setting.
        if (routeOptionLayout != null && routeOptionLayout.getVisibility() == View.VISIBLE) {
            sortList.setVisible(false);
            deleteRoute.setVisible(false);
            contrastBg.setVisible(true);
            serviceLabelBg.setVisible(true);
            mapRoute.setVisible(false);
            setContainerBgColor();
        } else if (jobList != null && jobList.size() == 0) {
            mapRoute.setVisible(false);
            noJobView.setVisibility(View.VISIBLE);
            jobSection.setVisibility(View.GONE);
        }

        // Magnify items show when GlobalScope.isTAB holds or the orientation is landscape. Only
        // one of the pair shows: plus when text is normal, minus when text is large.
        if (routeOptionLayout != null && routeOptionLayout.getVisibility() == View.VISIBLE) {
            if (GlobalScope.isTAB) {
                if (isLargeFontSize) {
                    plusMagnify.setVisible(false);
                    minusMagnify.setVisible(true);
                } else {
                    plusMagnify.setVisible(true);
                    minusMagnify.setVisible(false);
                }
            } else {
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (isLargeFontSize) {
                        plusMagnify.setVisible(false);
                        minusMagnify.setVisible(true);
                    } else {
                        plusMagnify.setVisible(true);
                        minusMagnify.setVisible(false);
                    }
                } else {
                    plusMagnify.setVisible(false);
                    minusMagnify.setVisible(false);
                }
            }
        }

        // With the progress view set and the click listener removed, the item shows a spinner for
        // as long as isRefreshing holds.
        if (isRefreshing) {
            refreshItem.setActionView(R.layout.action_bar_indeterminate_progress);
            refreshItem.setOnMenuItemClickListener(null);
        }

        if (newestFirst) {
            sortList.setIcon(ContextCompat.getDrawable(me, R.drawable.sort_descending));
        } else {
            sortList.setIcon(ContextCompat.getDrawable(me, R.drawable.sort_ascending));
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Only redraws existing stop rows. onBindViewHolder reads contrastTheme and routeLabelDisplay
     * again, so the toggles take effect without a reload. It does nothing before the first stop
     * adapter exists.
     */
    private void setContainerBgColor() {
        if (customStopAdapter != null)
            customStopAdapter.notifyDataSetChanged();
    }

    /**
     * Grows (true) or shrinks (false) each of the four route header buttons by 5 px in width and
     * height from its current size, and sets the two header texts to 20 sp or 12 sp. Sizes are
     * relative, so calls must alternate to stay level; two true calls grow a 40 px button to 50
     * px.
     */
    void setRouteCommonBtn(boolean isPlus) {
        if (isPlus) {
            ViewGroup.LayoutParams layoutParamsRedBtn = redImgView.getLayoutParams();
            ViewGroup.LayoutParams layoutParamsGreenBtn = greenImgView.getLayoutParams();
            ViewGroup.LayoutParams layoutParamsOrgBtn = orgImgView.getLayoutParams();
            ViewGroup.LayoutParams layoutParamsOvrBtn = ovrImgView.getLayoutParams();

            layoutParamsRedBtn.height = layoutParamsRedBtn.height + 5;
            layoutParamsRedBtn.width = layoutParamsRedBtn.width + 5;
            // Recorded after the change, so new route rows copy the header button size.
            WIDTH_HEIGHT = layoutParamsRedBtn.height;
            redImgView.setLayoutParams(layoutParamsRedBtn);

            layoutParamsGreenBtn.height = layoutParamsGreenBtn.height + 5;
            layoutParamsGreenBtn.width = layoutParamsGreenBtn.width + 5;
            greenImgView.setLayoutParams(layoutParamsGreenBtn);

            layoutParamsOrgBtn.height = layoutParamsOrgBtn.height + 5;
            layoutParamsOrgBtn.width = layoutParamsOrgBtn.width + 5;
            orgImgView.setLayoutParams(layoutParamsOrgBtn);

            layoutParamsOvrBtn.height = layoutParamsOvrBtn.height + 5;
            layoutParamsOvrBtn.width = layoutParamsOvrBtn.width + 5;
            ovrImgView.setLayoutParams(layoutParamsOvrBtn);

            txtOne.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

            txtThree.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

        } else {
            ViewGroup.LayoutParams layoutParamsRedBtn = redImgView.getLayoutParams();
            ViewGroup.LayoutParams layoutParamsGreenBtn = greenImgView.getLayoutParams();
            ViewGroup.LayoutParams layoutParamsOrgBtn = orgImgView.getLayoutParams();
            ViewGroup.LayoutParams layoutParamsOvrBtn = ovrImgView.getLayoutParams();

            layoutParamsRedBtn.height = layoutParamsRedBtn.height - 5;
            layoutParamsRedBtn.width = layoutParamsRedBtn.width - 5;
            WIDTH_HEIGHT = layoutParamsRedBtn.height;
            redImgView.setLayoutParams(layoutParamsRedBtn);

            layoutParamsGreenBtn.height = layoutParamsGreenBtn.height - 5;
            layoutParamsGreenBtn.width = layoutParamsGreenBtn.width - 5;
            greenImgView.setLayoutParams(layoutParamsGreenBtn);

            layoutParamsOrgBtn.height = layoutParamsOrgBtn.height - 5;
            layoutParamsOrgBtn.width = layoutParamsOrgBtn.width - 5;
            orgImgView.setLayoutParams(layoutParamsOrgBtn);

            layoutParamsOvrBtn.height = layoutParamsOvrBtn.height - 5;
            layoutParamsOvrBtn.width = layoutParamsOvrBtn.width - 5;
            ovrImgView.setLayoutParams(layoutParamsOvrBtn);

            txtOne.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            txtThree.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        }
    }

    /**
     * Handles the menu. The magnify items change text and button size and rebuild the stop
     * adapter, and the label and contrast items toggle and save a flag. The map item opens
     * Map_Screen, refresh reloads the tab, delete clears all jobs and sort reverses them. Every
     * branch returns true, and so does the fall-through.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Take appropriate action for each action item click
        switch (item.getItemId()) {
            // Shrink path: saves the flag, shrinks the header buttons by 5 px and rebuilds the
            // adapter, so rows are created again at WIDTH_HEIGHT with 12 sp text.
            case R.id.menu_minus_magnify:
                plusMagnify.setVisible(true);
                minusMagnify.setVisible(false);
                me.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE).edit().putBoolean("LARGE_FONT_SIZE", false).apply();
                isLargeFontSize = false;
                setRouteCommonBtn(isLargeFontSize);
                if (customStopAdapter != null) {
                    setAdpterOfRoute();
                    customStopAdapter.notifyDataSetChanged();
                }
                return true;

            // Grow path, the mirror of the shrink path. Rows get 20 sp text when GlobalScope.isTAB
            // holds or the orientation is landscape.
            case R.id.menu_plus_magnify:
                minusMagnify.setVisible(true);
                plusMagnify.setVisible(false);
                me.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE).edit().putBoolean("LARGE_FONT_SIZE", true).apply();
                isLargeFontSize = true;
                setRouteCommonBtn(isLargeFontSize);
                if (customStopAdapter != null) {
                    setAdpterOfRoute();
                    customStopAdapter.notifyDataSetChanged();
                }
                return true;

            // Flips routeLabelDisplay and redraws the stops. The flag is saved so the next menu
            // build reads it back.
            case R.id.menu_service_label:
                routeLabelDisplay = !routeLabelDisplay;
                setContainerBgColor();
                me.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE).edit().putBoolean("routeLabelDisplay", routeLabelDisplay).apply();
                return true;

            case R.id.menu_contrast:
                contrastTheme = !contrastTheme;
                setContainerBgColor();
                me.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE).edit().putBoolean("CONTRAST_THEME", contrastTheme).apply();
                return true;

            case R.id.job_map:
                if (!GlobalScope.offlineMode) {
                    Intent intent = new Intent(me, Map_Screen.class);
                    intent.putExtra("choice", 1);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                }
                return true;

            // Acts only online. On the route tab, no reload starts while any route update is still
            // queued here or in GlobalScope.COPY_ROUTE_UPDATE_LIST; the item only shows progress,
            // and the next SetRouteStatus.onPostExecute clears it.
            case R.id.menu_refresh:
                if (!GlobalScope.offlineMode) {
                    if (routeOptionLayout != null && routeOptionLayout.getVisibility() == View.VISIBLE) {
                        if (GlobalScope.COPY_ROUTE_UPDATE_LIST.size() == 0 && offlineRouteUpdateBeanArrayList.size() == 0) {
                            autoRefresh(true);
                            showingRoute = true;
                        } else {
                            isRefreshing = true;
                            refreshItem.setActionView(R.layout.action_bar_indeterminate_progress);
                            refreshItem.setOnMenuItemClickListener(null);
                        }
                    } else {
                        autoRefresh(false);
                        showingRoute = false;
                    }
                }
                return true;

            // Asks for confirmation first; with no jobs it only shows a message. The dialog uses
            // autoDismiss(false), so each button path dismisses it.
            case R.id.menu_delete:
                if (jobList != null && jobList.size() > 0)
                    new MaterialDialog.Builder(me).content("Delete all jobs? (Cannot be undone)")
                            .positiveText("DELETE").negativeText("CANCEL").negativeColorRes(R.color.theme_color)
                            .autoDismiss(false).onAny((materialDialog, dialogAction) -> {
                        if (dialogAction.equals(DialogAction.POSITIVE)) {
                            ProgressDialog pd = null;
                            try {
                                try {
                                    pd = new ProgressDialog(me);
                                    pd.setMessage("Deleting jobs...");
                                    pd.show();

                                    // Queues UpdateDB work with choice "Deleted" and type "W". The
                                    // on-screen list is then emptied locally without waiting for
                                    // that work.
                                    Intent intent1 = new Intent(me, UpdateDB.class);
                                    intent1.putExtra("choice", "Deleted");
                                    intent1.putExtra("type", "W");
                                    UpdateDB.enqueueWork(me, intent1);

                                    // removeAll with a copy of the whole list empties jobList, so
                                    // the refilter below leaves filterList empty too.
                                    List<GarminData> tmpJobList = new ArrayList<>(jobList);
                                    jobList.removeAll(tmpJobList);

                                    filterList.clear();
                                    GarminData[] gd = jobList.toArray(new GarminData[jobList.size()]);
                                    if (filterOpt == 0)
                                        filterList.addAll(jobList);
                                    else if (filterOpt == 1) {
                                        for (GarminData tmpGD : gd) {
                                            if (!non_action_events_list.contains(tmpGD.getjobStatus()))
                                                filterList.add(tmpGD);
                                        }
                                    } else if (filterOpt == 2) {
                                        for (GarminData tmpGD : gd) {
                                            if (non_action_events_list.contains(tmpGD.getjobStatus()))
                                                filterList.add(tmpGD);
                                        }
                                    }
                                    tmpJobList.clear();
                                    tmpJobList = null;
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                } finally {
                                    // The finally block runs even when a step above throws, so the
                                    // progress dialog always closes and the list and menu redraw.
                                    if (pd != null)
                                        pd.dismiss();
                                    ad.notifyDataSetChanged();
                                    me.invalidateOptionsMenu();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                materialDialog.dismiss();
                            }
                        } else if (dialogAction.equals(DialogAction.NEGATIVE)) {
                            materialDialog.dismiss();
                        }
                    }).show();
                else
                    GlobalScope.displayMsg(me, getString(R.string.no_job_alert));
                return true;

            // Flips the order, saves it as "job_screen_newestfirst" for later loads and reverses
            // jobList in place. Pressing twice restores the first order.
            case R.id.menu_sort:
                newestFirst = !newestFirst;
                try {
                    GlobalScope.mApplication.myPrefs().edit().putBoolean("job_screen_newestfirst", newestFirst).apply();
                    reverseList();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                me.invalidateOptionsMenu();
                return true;
        }
        return true;
    }

    /**
     * Starts a background load: true loads routes with GetListStopOrderData and false loads jobs
     * with callJobData, and each clears isRefreshing in onPostExecute. refreshItem is checked for
     * null because the timer or onCreateView can call this before the menu exists.
     */
    private void autoRefresh(boolean label) {
        isRefreshing = true;
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.action_bar_indeterminate_progress);
            refreshItem.setOnMenuItemClickListener(null);
        }
        try {
            if (label) {
                new GetListStopOrderData().execute();

            } else {
                new callJobData().execute();
            }
        } catch (Exception e) {
            isRefreshing = false;
            me.invalidateOptionsMenu();
        }

    }

    /**
     * Acts on filterList[position]. Option 0 starts navigation and marks the job In Transit, 2
     * deletes the job, 3 applies the status stored by showMenu, and any other value opens the
     * status popup. Options 2 and 3 use GLOBAL_SELECTED instead when its message ID differs from
     * the row's. WebService calls here run on the caller's thread. The finally block always clears
     * isRefreshing, redraws the menu and list, and releases isDoingOption, so the popup's later
     * doOption(3) call is not blocked.
     */
    private void doOption(final int optionId, final int position, View view) {
        // Returns without action for position -1, for an empty filterList and while another call
        // is running.
        if ((filterList != null && filterList.size() >= position) && (position != -1) && !filterList.isEmpty()) {
            if (!isDoingOption) {
                isDoingOption = true;
                try {
                    GarminData gd = filterList.get(position);
                    if (optionId == 0) {
                        //Go
                        boolean isSuccess = true;

                        // shouldCheckOdometer is asked about the status "In Transit". A reply
                        // starting "TRUE|" means the odometer must be entered first, and the text
                        // after "|" fills the field; "TRUE|48210" shows 48210.
                        WebService.setExtra("In Transit");
                        SoapObject infoResults = WebService.InvokeMethod("shouldCheckOdometer");
                        String odometerResult = "";
                        if (infoResults != null) {
                            odometerResult = infoResults.getProperty(0).toString();
                        } else {
                            // With no reply, nothing happens: no status change and no navigation.
                            isSuccess = false;
                        }

                        if (isSuccess) {
                            if (odometerResult.startsWith("TRUE|")) {
                                // isSuccess is cleared so the direct path below is skipped; the
                                // dialog's Save button repeats that path after saving the
                                // odometer. A non-numeric entry on Save does nothing, and Cancel
                                // only shows a message.
                                isSuccess = false;
                                AlertDialog.Builder alert = new AlertDialog.Builder(me);
                                final EditText inputTxt = new EditText(me);
                                inputTxt.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
                                inputTxt.setSingleLine();
                                String[] str = odometerResult.split("[\\|]");
                                inputTxt.setText(str[1]);
                                final FrameLayout container = new FrameLayout(me);
                                final FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(
                                        FrameLayout.LayoutParams.MATCH_PARENT,
                                        FrameLayout.LayoutParams.WRAP_CONTENT);
                                params1.leftMargin = 60;
                                params1.rightMargin = 60;
                                inputTxt.setLayoutParams(params1);
                                alert.setMessage("");
                                alert.setTitle(getString(R.string.enter_odometer));
                                container.addView(inputTxt);
                                alert.setView(container);

                                GarminData finalGd = gd;
                                // Save with a numeric entry saves the odometer, then queues the
                                // Transit and geofence work and starts navigation, the same steps
                                // as the direct path.
                                alert.setPositiveButton(getString(R.string.save), (dialog, whichButton) -> {
                                    String newOdo = inputTxt.getText().toString();
                                    if (GlobalScope.isNumeric(newOdo)) {
                                        WebService.setExtra(newOdo);
                                        WebService.InvokeMethod("saveVehicleOdometerByDriver");

                                        //In Transit
                                        Intent intent2 = new Intent(me, UpdateDB.class);
                                        intent2.putExtra("choice", "Transit");
                                        intent2.putExtra("type", "W");
                                        // garminDataStr[0] holds this job's message ID at the
                                        // moment the Transit work is queued.
                                        GlobalScope.garminDataStr[0] = "" + finalGd.getMessageID();
                                        UpdateDB.enqueueWork(me, intent2);

                                        Intent intent3 = new Intent(me, GeofenceManager.class);
                                        intent3.putExtra("shouldAdd", true);
                                        // GeofenceManager work with shouldAdd true follows each
                                        // move to In Transit; the delete and status paths queue it
                                        // with false.
                                        GeofenceManager.enqueueWork(me, intent3);

                                        attachItem = finalGd;
                                        // The destination is the job's "latitude,longitude". A
                                        // google.navigation URI starts turn-by-turn navigation
                                        // when Google Maps is installed; otherwise a web maps URL
                                        // opens in whatever app handles it.
                                        String url = finalGd.getlatitude() + "," + finalGd.getlongitude();
                                        if (isGoogleMapsInstalled()) {
                                            startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                                                    Uri.parse("google.navigation:q=" + url)));
                                        } else {
                                            startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                                                    Uri.parse("http://maps.google.com/maps?q=" + url)));
                                        }
                                    }
                                });

                                alert.setNegativeButton("Cancel", (dialog, whichButton) -> GlobalScope.displayMsg(me, "Cannot change status without entering Odometer"));
                                alert.show();


                            }

                        }
                        if (isSuccess) {
                            //In Transit
                            Intent intent2 = new Intent(me, UpdateDB.class);
                            intent2.putExtra("choice", "Transit");
                            intent2.putExtra("type", "W");
                            GlobalScope.garminDataStr[0] = "" + gd.getMessageID();
                            UpdateDB.enqueueWork(me, intent2);

                            Intent intent3 = new Intent(me, GeofenceManager.class);
                            intent3.putExtra("shouldAdd", true);
                            GeofenceManager.enqueueWork(me, intent3);

                            // Same steps as the dialog's Save, taken directly when no odometer is
                            // needed.
                            attachItem = gd;
                            String url = gd.getlatitude() + "," + gd.getlongitude();
                            if (isGoogleMapsInstalled()) {
                                startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                                        Uri.parse("google.navigation:q=" + url)));
                            } else {
                                startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                                        Uri.parse("http://maps.google.com/maps?q=" + url)));
                            }
                        }
                    } else if (optionId == 2) {
                        //Remove
                        boolean isGlobal = false;

                        // When the message IDs of GLOBAL_SELECTED and the row differ,
                        // GLOBAL_SELECTED is the job deleted, and it is later removed from jobList
                        // by message ID.
                        if (GLOBAL_SELECTED.getMessageID() != gd.getMessageID()) {
                            isGlobal = true;
                            gd = GLOBAL_SELECTED;
                        }

                        GlobalScope.garminDataStr[0] = "" + gd.getMessageID();
                        // garminDataStr carries the message ID and the status "Deleted" into both
                        // the geofence work and updateWorkStatus.
                        GlobalScope.garminDataStr[1] = "Deleted";
                        Intent intent3 = new Intent(me, GeofenceManager.class);
                        intent3.putExtra("shouldAdd", false);
                        GeofenceManager.enqueueWork(me, intent3);

                        WebService.setExtra(GlobalScope.garminDataStr[0], GlobalScope.garminDataStr[1], GlobalScope.getCurrentUTC(), GlobalScope.currentLocation.getLatitude(), GlobalScope.currentLocation.getLongitude());
                        SoapObject infoResult = WebService.InvokeMethod("updateWorkStatus");
                        if (infoResult != null) {
                            // The reply property is read by name. The lists change only when its
                            // text starts with "Success".
                            String result = infoResult.getProperty("updateWorkStatusResult").toString();
                            Toast.makeText(me, "Success", Toast.LENGTH_SHORT).show();
                            if (result.startsWith("Success")) {
                                if (isGlobal) {
                                    // GLOBAL_SELECTED path: the first jobList entry with its
                                    // message ID is removed from both lists.
                                    for (int i = 0; i < jobList.size(); i++) {
                                        if (GLOBAL_SELECTED.getMessageID() == jobList.get(i).getMessageID()) {
                                            filterList.remove(jobList.get(i));
                                            jobList.remove(i);
                                            break;
                                        }
                                    }
                                } else {
                                    // Direct path: the job is removed from the global message
                                    // list, the filtered list and jobList, matched by object
                                    // equality.
                                    GlobalScope.garminDataList.remove(gd);
                                    filterList.remove(gd);
                                    jobList.remove(gd);
                                    ad.notifyDataSetChanged();
                                }
                            }
                            // The map item is hidden once no jobs remain.
                            if (jobList.size() == 0) {

                                mapRoute.setVisible(false);
                            }
                        }
                    } else if (optionId == 3) {
                        // isSuccess becomes true only when shouldCheckOdometer replies, so a
                        // failed call skips the status update completely.
                        boolean isSuccess = false;
                        boolean isGlobal = false;
                        if (GLOBAL_SELECTED.getMessageID() != gd.getMessageID()) {
                            isGlobal = true;
                            gd = GLOBAL_SELECTED;
                        }

                        // Asks about the status picked in showMenu, stored in garminDataStr[1].
                        WebService.setExtra(GlobalScope.garminDataStr[1]); // OPTION-STATUS

                        SoapObject infoResults = WebService.InvokeMethod("shouldCheckOdometer");
                        String odometerResult = "";
                        if (infoResults != null) {
                            odometerResult = infoResults.getProperty(0).toString();
                            isSuccess = true;
                        }

                        if (isSuccess) {
                            if (odometerResult.startsWith("TRUE|")) {
                                isSuccess = false;
                                AlertDialog.Builder alert = new AlertDialog.Builder(me);
                                final EditText inputTxt = new EditText(me);
                                inputTxt.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
                                inputTxt.setSingleLine();
                                String[] str = odometerResult.split("[\\|]");
                                inputTxt.setText(str[1]);
                                final FrameLayout container = new FrameLayout(me);
                                final FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(
                                        FrameLayout.LayoutParams.MATCH_PARENT,
                                        FrameLayout.LayoutParams.WRAP_CONTENT);
                                params1.leftMargin = 60;
                                params1.rightMargin = 60;
                                inputTxt.setLayoutParams(params1);
                                alert.setMessage("");
                                alert.setTitle(getString(R.string.enter_odometer));
                                container.addView(inputTxt);
                                alert.setView(container);

                                // Copies the values into effectively final locals so the Save
                                // lambda can use them.
                                boolean isGlobal2 = isGlobal;
                                GarminData finalGd = gd;
                                // Save with a numeric entry saves the odometer and sends
                                // updateStatus with the current UTC time and location. On success
                                // it updates status and time, and in every case it queues geofence
                                // work with shouldAdd false.
                                alert.setPositiveButton(getString(R.string.save), (dialog, whichButton) -> {
                                    String newOdo = inputTxt.getText().toString();
                                    int posToUpdate = -1;
                                    if (GlobalScope.isNumeric(newOdo)) {
                                        WebService.setExtra(newOdo);
                                        WebService.InvokeMethod("saveVehicleOdometerByDriver");

                                        GlobalScope.garminDataStr[0] = "" + finalGd.getMessageID();
                                        // Sends updateStatus, which showMenu set to the same
                                        // picked status as garminDataStr[1].
                                        WebService.setExtra(GlobalScope.garminDataStr[0], updateStatus, GlobalScope.getCurrentUTC(), GlobalScope.currentLocation.getLatitude(), GlobalScope.currentLocation.getLongitude());
                                        SoapObject infoResult = WebService.InvokeMethod("updateWorkStatus");
                                        if (infoResult != null) {
                                            String updateResult = infoResult.getProperty("updateWorkStatusResult").toString();
                                            if (updateResult.startsWith("Success")) {
                                                if (isGlobal2) {
                                                    for (int i = 0; i < jobList.size(); i++) {
                                                        if (GLOBAL_SELECTED.getMessageID() == jobList.get(i).getMessageID()) {
                                                            finalGd.setjobStatus(updateStatus);
                                                            // A reply with a comma carries the new time after
                                                            // the comma: "Success,X" sets dateCreated to X on
                                                            // both the row and the jobList entry.
                                                            if (updateResult.contains(",")) {
                                                                String[] resultParts = updateResult.split(",");
                                                                finalGd.setdateCreated(resultParts[1]);

                                                                jobList.get(i).setdateCreated(resultParts[1]);
                                                            }
                                                            jobList.get(i).setjobStatus(updateStatus);

                                                            ad.notifyDataSetChanged();
                                                            break;
                                                        }
                                                    }
                                                } else {
                                                    // indexOf finds the row object in jobList by
                                                    // equality; if it is absent, the loop below matches
                                                    // by message ID.
                                                    posToUpdate = jobList.indexOf(finalGd);

                                                    if (posToUpdate > -1) {

                                                        finalGd.setjobStatus(updateStatus);
                                                        if (updateResult.contains(",")) {
                                                            String[] resultParts = updateResult.split(",");
                                                            finalGd.setdateCreated(resultParts[1]);

                                                            jobList.get(posToUpdate).setdateCreated(resultParts[1]);
                                                        }
                                                        jobList.get(posToUpdate).setjobStatus(updateStatus);

                                                        ad.notifyDataSetChanged();
                                                    } else {
                                                        for (int i = 0; i < jobList.size(); i++) {
                                                            if (finalGd.getMessageID() == jobList.get(i).getMessageID()) {
                                                                finalGd.setjobStatus(updateStatus);
                                                                if (updateResult.contains(",")) {
                                                                    String[] resultParts = updateResult.split(",");
                                                                    finalGd.setdateCreated(resultParts[1]);

                                                                    jobList.get(i).setdateCreated(resultParts[1]);
                                                                }
                                                                jobList.get(i).setjobStatus(updateStatus);

                                                                ad.notifyDataSetChanged();
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        Intent intent2 = new Intent(me, GeofenceManager.class);
                                        intent2.putExtra("shouldAdd", false);
                                        GeofenceManager.enqueueWork(me, intent2);
                                    }
                                });

                                alert.setNegativeButton(getString(R.string.cancel), (dialog, whichButton) -> GlobalScope.displayMsg(me, "Cannot change status without entering Odometer"));

                                alert.show();


                            }

                        }
                        // Direct path when no odometer is needed. It sends garminDataStr[1] with
                        // the current UTC time and location and updates status and time in
                        // jobList. It then queues geofence work with shouldAdd false, whether or
                        // not the update succeeded.
                        if (isSuccess) {
                            int posToUpdate = -1;
                            GlobalScope.garminDataStr[0] = "" + gd.getMessageID();
                            WebService.setExtra(GlobalScope.garminDataStr[0], GlobalScope.garminDataStr[1], GlobalScope.getCurrentUTC(), GlobalScope.currentLocation.getLatitude(), GlobalScope.currentLocation.getLongitude());
                            SoapObject infoResult = WebService.InvokeMethod("updateWorkStatus");
                            if (infoResult != null) {
                                String updateResult = infoResult.getProperty("updateWorkStatusResult").toString();
                                if (updateResult.startsWith("Success")) {
                                    if (isGlobal) {
                                        for (int i = 0; i < jobList.size(); i++) {
                                            if (GLOBAL_SELECTED.getMessageID() == jobList.get(i).getMessageID()) {
                                                gd.setjobStatus(GlobalScope.garminDataStr[1]);
                                                if (updateResult.contains(",")) {
                                                    String[] resultParts = updateResult.split(",");
                                                    gd.setdateCreated(resultParts[1]);

                                                    jobList.get(i).setdateCreated(resultParts[1]);
                                                }
                                                jobList.get(i).setjobStatus(GlobalScope.garminDataStr[1]);
                                                break;
                                            }
                                        }

                                    } else {
                                        posToUpdate = jobList.indexOf(gd);

                                        gd.setjobStatus(GlobalScope.garminDataStr[1]);
                                        if (updateResult.contains(",")) {
                                            String[] resultParts = updateResult.split(",");
                                            gd.setdateCreated(resultParts[1]);

                                            jobList.get(posToUpdate).setdateCreated(resultParts[1]);
                                        }
                                        jobList.get(posToUpdate).setjobStatus(GlobalScope.garminDataStr[1]);
                                    }
                                }
                            }
                            Intent intent3 = new Intent(me, GeofenceManager.class);
                            intent3.putExtra("shouldAdd", false);
                            GeofenceManager.enqueueWork(me, intent3);
                        }
                    } else {
                        // Option 1 and any other value open the status popup for this row.
                        showMenu(view, position);
                    }
                } catch (Exception ex) {
                    Log.e("UTIL", ex.getMessage());
                } finally {
                    isRefreshing = false;
                    me.invalidateOptionsMenu();
                    ad.notifyDataSetChanged();
                    isDoingOption = false;
                }
            }
        }
    }

    /**
     * True when the Google Maps package is installed; getApplicationInfo throws
     * NameNotFoundException otherwise.
     */
    public boolean isGoogleMapsInstalled() {
        try {
            me.getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Shows the GlobalScope.jobStatus entries as a popup. The inflated menu is cleared first, so
     * only these statuses appear. Tapping one stores it in garminDataStr[1] and updateStatus and
     * then calls doOption(3) with the same position, which sends it.
     */
    private void showMenu(View v, final int position) {
        List<String> mList = new ArrayList<>();
        for (int i = 0; i < GlobalScope.jobStatus.length; i++) {
            mList.add(GlobalScope.jobStatus[i]);
        }

        PopupMenu popup = new PopupMenu(me, v);
        MenuInflater inflater = me.getMenuInflater();
        inflater.inflate(R.menu.pref_job_card, popup.getMenu());

        popup.getMenu().clear();
        for (String s : mList) {
            popup.getMenu().add(s);
        }

        popup.setOnMenuItemClickListener(item -> {
            String action = item.getTitle().toString();

            GlobalScope.garminDataStr[1] = action;
            updateStatus = action;
            doOption(3, position, null);
            return false;
        });

        popup.show();
    }

    /**
     * Reverses jobList in place and rebuilds filterList from it with the current filter. Loads
     * call it when newestFirst is set, so the fresh server order is flipped once; the sort item
     * calls it on each toggle.
     */
    private void reverseList() {
        try {
            Collections.reverse(jobList);

            filterList.clear();
            GarminData[] gd = jobList.toArray(new GarminData[jobList.size()]);
            if (filterOpt == 0) {
                filterList.addAll(jobList);
            } else if (filterOpt == 1) {
                //Completed
                for (GarminData tmpGD : gd) {
                    if (!non_action_events_list.contains(tmpGD.getjobStatus()))
                        filterList.add(tmpGD);
                }
            } else if (filterOpt == 2) {
                //Incompleted
                for (GarminData tmpGD : gd) {
                    if (non_action_events_list.contains(tmpGD.getjobStatus()))
                        filterList.add(tmpGD);
                }
            }

            // The adapter is made on the first call and bound to filterList; later calls only
            // notify it.
            if (scans.getAdapter() == null) {
                ad = new MyAdapter(me, filterList);
                scans.setAdapter(ad);

            } else
                ad.notifyDataSetChanged();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Attach menu for a job row. Form appears only if the user's permissions contain "Form". Notes
     * edits the notes. Picture and Signature set isRouteOrder false and attachItem before they
     * launch their screens, and Form opens Custom_Form with the job ID. Each action uses
     * GLOBAL_SELECTED instead when its message ID differs from the row's.
     */
    private void showAddMenu(View v, final int position) {
        PopupMenu popup = new PopupMenu(me, v);
        MenuInflater inflater = me.getMenuInflater();
        inflater.inflate(R.menu.pref_job_card, popup.getMenu());

        popup.getMenu().clear();
        String[] strings = {"Form", "Notes", "Picture", "Signature"};
        for (String string : strings) {
            if (string.equals("Form")) {
                if (GlobalScope.userInfo.permissions.contains("Form"))
                    popup.getMenu().add(string);
            } else
                popup.getMenu().add(string);
        }

        popup.setOnMenuItemClickListener(item -> {
            String action = item.getTitle().toString();

            GarminData gd = filterList.get(position);
            attachItem = filterList.get(position);

            switch (action) {
                case "Notes":
                    //Notes
                    jobNotesInput(position);
                    break;
                case "Picture":
                    //Pictures
                    isRouteOrder = false;
                    if (GLOBAL_SELECTED.getMessageID() != gd.getMessageID()) {
                        attachItem = GLOBAL_SELECTED;
                    }
                    Image_Picker_Dialog();
                    break;
                case "Signature":   //Signature
                    isRouteOrder = false;
                    if (GLOBAL_SELECTED.getMessageID() != gd.getMessageID()) {
                        attachItem = GLOBAL_SELECTED;
                    }
                    //launch signature form
                    Intent intent2 = new Intent(me, CaptureSignature.class);
                    intent2.putExtra("hideName", false);
                    // Request code 2 is matched in onActivityResult, which uploads
                    // GlobalScope.signatureBmp.
                    startActivityForResult(intent2, 2);
                    break;
                case "Form":
                    GarminData formJob = gd;
                    if (GLOBAL_SELECTED.getMessageID() != gd.getMessageID()) {
                        formJob = GLOBAL_SELECTED;
                    }

                    Intent intent3 = new Intent(me, Custom_Form.class);
                    intent3.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent3.putExtra("currentJobID", formJob.getjobID());
                    startActivity(intent3);
                    break;
            }
            return false;
        });

        popup.show();
    }

    /**
     * Asks for the picture source. GALLERY starts request 1 and PICTURE starts request 0;
     * onActivityResult reads a gallery URI for 1 and the temp camera file for 0. The result comes
     * back later, so the caller must set isRouteOrder and the target before calling this.
     */
    public void Image_Picker_Dialog() {
        new MaterialDialog.Builder(me).title("Pictures Option").content("Select Picture Mode")
                .positiveText("GALLERY").negativeText("PICTURE").cancelable(true)
                .autoDismiss(true).onAny((materialDialog, dialogAction) -> {

            if (dialogAction.equals(DialogAction.POSITIVE)) {
                try {
                    startActivityForResult(GlobalScope.getPhotoFragment(me, 1), 1);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    materialDialog.dismiss();
                }
            } else if (dialogAction.equals(DialogAction.NEGATIVE)) {
                try {
                    startActivityForResult(GlobalScope.getPhotoFragment(me, 0), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    materialDialog.dismiss();
                }
            }
        }).show();
    }

    /**
     * Edits a job's notes. The field is filled with the notes minus the attachment marker lines.
     * On OK the text is sent as "JobNotes|text", and on success the markers the old notes had are
     * appended again before the notes are stored. For example, notes "Gate code 12\nPicture
     * Attached" show as "Gate code 12", and saving "Gate code 34" stores "Gate code 34\nPicture
     * Attached".
     */
    private void jobNotesInput(final int position) {
        AlertDialog.Builder alert = new AlertDialog.Builder(me);
        alert.setTitle("Job Notes");

        final EditText inputTxt = new EditText(me);
        inputTxt.setInputType(InputType.TYPE_CLASS_TEXT);
        inputTxt.setSingleLine(false);
        alert.setView(inputTxt);

        // Prefill with the current notes so the user edits them before saving
        GarminData current = filterList.get(position);
        if (GLOBAL_SELECTED.getMessageID() != current.getMessageID()) {
            current = GLOBAL_SELECTED;
        }
        if (current.getjobNotes() != null)
            if (!current.getjobNotes().equals(""))
                inputTxt.setText(current.getjobNotes().replace("\nPicture Attached", "").replace("\nSignature Attached", ""));

        alert.setPositiveButton("OK", (dialog, whichButton) -> {
            boolean isGlobal2 = false;
            // The row is read again when OK is pressed, and GLOBAL_SELECTED is used when its
            // message ID differs.
            GarminData gd = filterList.get(position);
            if (GLOBAL_SELECTED.getMessageID() != gd.getMessageID()) {
                isGlobal2 = true;
                gd = GLOBAL_SELECTED;
            }

            String newNotes = inputTxt.getText().toString();

            GlobalScope.garminDataStr[0] = "" + gd.getMessageID();
            GlobalScope.garminDataStr[1] = "JobNotes|" + newNotes;

            WebService.setExtra(GlobalScope.garminDataStr[0], GlobalScope.garminDataStr[1], GlobalScope.getCurrentUTC(), GlobalScope.currentLocation.getLatitude(), GlobalScope.currentLocation.getLongitude());
            SoapObject infoResult = WebService.InvokeMethod("updateWorkStatus");
            if (infoResult != null) {
                String result = infoResult.getProperty("updateWorkStatusResult").toString();
                if (result.startsWith("Success")) {
                    Toast.makeText(me, "Success", Toast.LENGTH_SHORT).show();
                    if (gd.getjobNotes() != null && gd.getjobNotes().contains("Picture Attached"))
                        newNotes += "\nPicture Attached";

                    if (gd.getjobNotes() != null && gd.getjobNotes().contains("Signature Attached"))
                        newNotes += "\nSignature Attached";

                    if (isGlobal2) {
                        for (int i = 0; i < jobList.size(); i++) {
                            if (GLOBAL_SELECTED.getMessageID() == jobList.get(i).getMessageID()) {
                                jobList.get(i).setjobNotes(newNotes);
                                ad.notifyDataSetChanged();
                                break;
                            }
                        }
                    } else {
                        gd.setjobNotes(newNotes);
                        int posToUpdate = jobList.indexOf(gd);
                        jobList.get(posToUpdate).setjobNotes(newNotes);
                        ad.notifyDataSetChanged();
                    }
                }
            }
        });

        alert.setNegativeButton("Cancel", (dialog, whichButton) -> dialog.cancel());

        alert.show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Unregisters the receiver added in onCreate, stops the 10-second loop and cancels an
     * unfinished SetRouteStatus. cancel(true) interrupts the task, and its loop also stops at the
     * next isCancelled check between updates.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        me.unregisterReceiver(jobNotificationReceiver);
        if (handler != null) {
            handler.removeCallbacks(runnableCode);

        }
        if (asyncTask != null) {
            if (asyncTask.getStatus() != AsyncTask.Status.FINISHED) {
                Log.i("REQUEST_DATA_STRING", "Cancel Async Task");
                asyncTask.cancel(true);
            }
        }
    }

    /**
     * Handles the picture and signature screens, acting only on RESULT_OK. Request 1 loads the
     * gallery image, request 0 decodes the camera file, and request 2 takes the bitmap that the
     * signature screen left in GlobalScope.signatureBmp when it returns status "done". Each case
     * starts convertBitmapToString on its own thread and sets isRefreshing, so the menu shows
     * progress until the upload ends.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("STATUS: ", "onActivityResult");
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    Uri selectedImageUri = data.getData();

                    try {
                        final Bitmap myImg = MediaStore.Images.Media.getBitmap(me.getContentResolver(), selectedImageUri);

                        isRefreshing = true;
                        me.invalidateOptionsMenu();

                        Toast.makeText(me, "Attaching picture...", Toast.LENGTH_SHORT).show();
                        thread = null;
                        // convertBitmapToString posts its UI changes back itself, so it can run
                        // here on a plain thread.
                        thread = new Thread(null, () -> {
                            try {
                                // true marks a gallery image, which convertBitmapToString scales
                                // down before upload.
                                convertBitmapToString(myImg, "Picture", true);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                        }, "MagentoBackground");
                        thread.start();
                    } catch (final IOException e) {
                        e.printStackTrace();
                        final String errStr = e.getMessage();
                        me.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                GlobalScope.displayMsg(me, errStr);
                            }
                        });
                    }
                    break;

                case 0:
                    //Picture
                    attachmentFile = GlobalScope.myTempPath;

                    // The temp file is kept in attachmentFile so a successful upload can delete
                    // it; camera images are sent at their decoded size.
                    final Bitmap cameraBmp = GlobalScope.decodeFile(attachmentFile);
                    Toast.makeText(me, "Attaching picture...", Toast.LENGTH_SHORT).show();
                    isRefreshing = true;
                    me.invalidateOptionsMenu();
                    thread = null;
                    thread = new Thread(null, () -> {
                        try {
                            convertBitmapToString(cameraBmp, "Picture", false);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    }, "MagentoBackground");
                    thread.start();

                    break;

                case 2:
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        String status = extras.getString("status");
                        if (status != null) {
                            if (status.equalsIgnoreCase("done")) {
                                if (GlobalScope.signatureBmp != null) {
                                    isRefreshing = true;
                                    me.invalidateOptionsMenu();

                                    Toast.makeText(me, "Attaching signature...", Toast.LENGTH_SHORT).show();
                                    thread = null;
                                    thread = new Thread(null, () -> {
                                        try {
                                            convertBitmapToString(GlobalScope.signatureBmp, "Signature", false);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }

                                    }, "MagentoBackground");
                                    thread.start();
                                }
                            }
                        }
                    }
                    break;

            }
        }

    }

    /**
     * Runs on a background thread. It encodes the bitmap as JPEG at quality 70 and then as Base64,
     * and sends it with attachDataToJob. On success it appends a marker line to the notes and
     * saves them with updateWorkStatus on the UI thread. Any exception clears isRefreshing and
     * shows the exception's message.
     */
    private void convertBitmapToString(Bitmap bmp, String type, boolean isLibrary) {
        try {
            String resultImgB64 = "";
            // Read before the reset below clears GlobalScope.signatureName.
            String newName = GlobalScope.signatureName;

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            Bitmap newFrame;
            if (type.equals("Signature")) {
                newFrame = bmp;
            } else {
                //Picture
                if (isLibrary) {
                    // Gallery images taller than 2600 px are scaled by 0.6, others by 0.5 (height
                    // × width). A 4000 × 3000 image becomes 2400 × 1800, and a 2000 × 1500 image
                    // becomes 1000 × 750.
                    if (bmp.getHeight() > 2600)
                        newFrame = GlobalScope.getResizedBitmap(bmp, (int) (bmp.getHeight() * 0.6), (int) (bmp.getWidth() * 0.6));
                    else
                        newFrame = GlobalScope.getResizedBitmap(bmp, (int) (bmp.getHeight() * 0.5), (int) (bmp.getWidth() * 0.5));
                } else
                    newFrame = bmp;
            }

            newFrame.compress(Bitmap.CompressFormat.JPEG, 70, stream);
            resultImgB64 = Base64.encode(stream.toByteArray());

            try {
                stream.close();
                // Cleared after every encode, for pictures and signatures alike, so a later
                // signature upload needs a new capture.
                GlobalScope.signatureBmp = null;
                GlobalScope.signatureName = "";
            } catch (IOException e) {
                e.printStackTrace();
                final String closeErr = e.getMessage();
                me.runOnUiThread(() -> GlobalScope.displayMsg(me, closeErr));
            }
            Log.i("RESULT IMAGE BASE 64 : ", resultImgB64);
            if (!resultImgB64.equals("")) {
                if (!isRouteOrder && attachItem != null) {
                    Log.i("RESULT REQUEST", attachItem.toString());
                    // The request text is the job ID, type, name and Base64 data joined by "±".
                    String REQUEST = attachItem.getjobID() + "±" + type + "±" + newName + "±" + resultImgB64;
                    WebService.setExtra(REQUEST);
                    Log.i("RESULT REQUEST", REQUEST);
                    String initialNotes = attachItem.getjobNotes() == null ? "" : attachItem.getjobNotes();
                    SoapObject infoResult = WebService.InvokeMethod("attachDataToJob");
                    if (infoResult != null) {
                        Log.i("RESULT DATA : ", infoResult.getProperty(0).toString());
                        // Only the text before the first "|" of the reply is shown. Unless that
                        // text starts with "Successfully", it is replaced by a fixed failure
                        // message, and neither the notes nor the files change.
                        String[] tmpString = infoResult.getProperty(0).toString().split("[\\|]");
                        String attachMessage = tmpString[0];
                        Log.i("RESULT DATA GET : ", attachMessage);
                        if (!attachMessage.startsWith("Successfully")) {
                            attachMessage = "not Able to attach";
                        } else {
                            if (type.equals("Signature")) {
                                //Delete the Signature
                                if (GlobalScope.signatureFile != null) {
                                    if (GlobalScope.signatureFile.delete())
                                        GlobalScope.signatureFile = null;
                                }
                                initialNotes += "\nSignature Attached";
                            } else {
                                //Delete the picture
                                if (attachmentFile != null) {
                                    if (attachmentFile.delete())
                                        attachmentFile = null;
                                }
                                initialNotes += "\nPicture Attached";
                            }
                        }

                        String finalInitialNotes = initialNotes;
                        String finalAttachMessage = attachMessage;
                        // The notes update, the list change and the toast run on the UI thread
                        // after the upload.
                        me.runOnUiThread(() -> {
                            GlobalScope.garminDataStr[0] = "" + attachItem.getMessageID();
                            GlobalScope.garminDataStr[1] = "JobNotes|" + finalInitialNotes;

                            WebService.setExtra(GlobalScope.garminDataStr[0], GlobalScope.garminDataStr[1], GlobalScope.getCurrentUTC(), GlobalScope.currentLocation.getLatitude(), GlobalScope.currentLocation.getLongitude());
                            SoapObject infoResult2 = WebService.InvokeMethod("updateWorkStatus");
                            if (infoResult2 != null) {
                                String result = infoResult2.getProperty("updateWorkStatusResult").toString();
                                Log.i("RESULT UPDATE : ", result);
                                if (result.startsWith("Success")) {
                                    attachItem.setjobNotes(finalInitialNotes);
                                    // Finds the job's index by job ID. The counter starts at -1
                                    // and rises once per entry before the check, so jobs [A, B, C]
                                    // with target B stop at 1. With no match the counter ends at
                                    // the last index, and the check below keeps that entry from
                                    // being changed; an empty list leaves -1.
                                    int messageID = -1;
                                    for (GarminData jobs : jobList) {
                                        messageID += 1;
                                        if (jobs.getjobID().equals(attachItem.getjobID()))
                                            break;
                                    }

                                    if (messageID >= 0 && jobList.get(messageID).getjobID().equals(attachItem.getjobID()))
                                        jobList.get(messageID).setjobNotes(finalInitialNotes);
                                    ad.notifyDataSetChanged();
                                }
                            }
                            // attachItem is cleared, so the next job attachment must set it again.
                            attachItem = null;
                            isRefreshing = false;
                            me.invalidateOptionsMenu();
                            ad.notifyDataSetChanged();
                            Toast.makeText(me, finalAttachMessage, Toast.LENGTH_LONG).show();
                        });
                    } else {
                        me.runOnUiThread(() -> {
                            attachItem = null;
                            isRefreshing = false;
                            me.invalidateOptionsMenu();
                        });
                    }
                } else if (isRouteOrder) {
                    // Route stop path: the same request built from STOP_ORDER_BEAN's job ID. On
                    // success only the stop's dispatch notes change, and no list is redrawn.
                    String REQUEST = STOP_ORDER_BEAN.getJobID() + "±" + type + "±" + newName + "±" + resultImgB64;
                    WebService.setExtra(REQUEST);
                    Log.i("RESULT REQUEST", REQUEST);
                    String initialNotes = STOP_ORDER_BEAN.getDispatchInfo().getJobNotes() == null ? "" : STOP_ORDER_BEAN.getDispatchInfo().getJobNotes();
                    SoapObject infoResult = WebService.InvokeMethod("attachDataToJob");
                    if (infoResult != null) {
                        Log.i("RESULT DATA : ", infoResult.getProperty(0).toString());
                        String[] tmpString = infoResult.getProperty(0).toString().split("[\\|]");
                        String attachMessage = tmpString[0];
                        Log.i("RESULT DATA GET : ", attachMessage);
                        if (!attachMessage.startsWith("Successfully")) {
                            attachMessage = "not Able to attach";
                        } else {
                            if (type.equals("Signature")) {
                                //Delete the Signature
                                if (GlobalScope.signatureFile != null) {
                                    if (GlobalScope.signatureFile.delete())
                                        GlobalScope.signatureFile = null;
                                }
                                initialNotes += "\nSignature Attached";
                            } else {
                                //Delete the picture
                                if (attachmentFile != null) {
                                    if (attachmentFile.delete())
                                        attachmentFile = null;
                                }
                                initialNotes += "\nPicture Attached";
                            }
                        }

                        String finalInitialNotes = initialNotes;
                        String finalAttachMessage = attachMessage;
                        me.runOnUiThread(() -> {
                            GlobalScope.garminDataStr[0] = "" + STOP_ORDER_BEAN.getDispatchInfo().getMessageID();
                            GlobalScope.garminDataStr[1] = "JobNotes|" + finalInitialNotes;

                            WebService.setExtra(GlobalScope.garminDataStr[0], GlobalScope.garminDataStr[1], GlobalScope.getCurrentUTC(), GlobalScope.currentLocation.getLatitude(), GlobalScope.currentLocation.getLongitude());
                            SoapObject infoResult2 = WebService.InvokeMethod("updateWorkStatus");
                            if (infoResult2 != null) {
                                String result = infoResult2.getProperty("updateWorkStatusResult").toString();
                                Log.i("RESULT UPDATE : ", result);
                                if (result.startsWith("Success")) {
                                    STOP_ORDER_BEAN.getDispatchInfo().setJobNotes(finalInitialNotes);
                                }
                            }
                            isRefreshing = false;
                            me.invalidateOptionsMenu();
                            Toast.makeText(me, finalAttachMessage, Toast.LENGTH_LONG).show();
                        });
                    } else {
                        me.runOnUiThread(() -> {
                            isRefreshing = false;
                            me.invalidateOptionsMenu();
                        });
                    }
                }
            }
        } catch (final Exception ex) {
            // isRefreshing is set here on the background thread; only the menu redraw and the
            // message go through the UI thread.
            isRefreshing = false;
            final String errStr = ex.getMessage();
            me.runOnUiThread(() -> {
                me.invalidateOptionsMenu();
                GlobalScope.displayMsg(me, errStr);
            });
        }
    }

    /**
     * ListView adapter that draws each job as a card with service label chips, title, local time,
     * body and status, plus Go, Set Status, delete, Add and options buttons. It holds the list
     * given to it, filterList, and getItem returns the position itself, not the job.
     */
    public class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private ViewHolder mHolder = null;
        private List<GarminData> myList;

        public MyAdapter(Context context, List<GarminData> gd) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            myList = gd;
        }

        public void updateItems(List<GarminData> gd) {
            myList.clear();
            myList.addAll(gd);
            notifyDataSetChanged();
        }

        /**
         * Sizes a service label chip, converting dp to px as density times dp plus 0.5, truncated;
         * at density 2.0, 20 dp is 40 px, 10 dp is 20 px and 80 dp is 160 px. Full mode shows the
         * label name from the view's tag at 20 dp height with wrapped width. Compact mode shows an
         * empty colored bar 80 dp wide and 10 dp high.
         */
        private void setTextfieldView(View v, TextView textFieldView) {
            if (v != null && textFieldView != null) {

                FlexboxLayout.LayoutParams params = new FlexboxLayout.LayoutParams(FlexboxLayout.LayoutParams.WRAP_CONTENT, FlexboxLayout.LayoutParams.WRAP_CONTENT);

                float scale = v.getContext().getResources().getDisplayMetrics().density;
                int heightPixel = (int) (20 * scale + 0.5f);
                int compactHeightPixel = (int) (10 * scale + 0.5f);
                int widthPixel = (int) (80 * scale + 0.5f);
                int paddingLeft = (int) (10 * scale + 0.5f);
                int paddingRight = (int) (3 * scale + 0.5f);
                int paddingTop = (int) (2 * scale + 0.5f);

                textFieldView.setPadding(paddingLeft, 0, paddingLeft, 0);

                params.setMargins(paddingRight, paddingTop, paddingRight, paddingTop);
                if (showFullServiceLabel) {
                    textFieldView.setText(textFieldView.getTag().toString());
                    textFieldView.setHeight(heightPixel);
                    params.setWidth(FlexboxLayout.LayoutParams.WRAP_CONTENT);

                } else {
                    textFieldView.setText("");
                    textFieldView.setHeight(compactHeightPixel);
                    textFieldView.setWidth(widthPixel);
                }
                textFieldView.setLayoutParams(params);

            }
        }

        @Override
        public int getCount() {
            return myList.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Binds one job card. The holder is reused, but its views are looked up again on every
         * bind. Buttons store the position in their tag and read it when clicked, so a recycled
         * row acts on the job it shows now.
         */
        @Override
        public View getView(final int position, View v, ViewGroup parent) {
            // Guard for positions outside the list; it returns no view.
            if (myList.size() < position || position == -1)
                return null;

            if (v == null) {
                mHolder = new ViewHolder();
                v = mInflater.inflate(R.layout.job_row_item, null);
                v.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) v.getTag();
            }

            v.setVisibility(View.VISIBLE);

            mHolder.cardTitle = (TextView) v.findViewById(R.id.cardTitle);

            mHolder.cardDate = (TextView) v.findViewById(R.id.cardDate);

            mHolder.cardBody = (TextView) v.findViewById(R.id.cardBody);
            mHolder.cardBody.setAutoLinkMask(Linkify.ALL);
            mHolder.cardBody.setLinkTextColor(Color.BLUE);

            mHolder.cardStatus = (TextView) v.findViewById(R.id.cardStatus);

            mHolder.cardOptions = (Button) v.findViewById(R.id.btnCardOptions);
            mHolder.cardBackground = (LinearLayout) v.findViewById(R.id.LinearLayout);

            mHolder.serviceLabelContainer = (FlexboxLayout) v.findViewById(R.id.serviceLabelLayout);
            mHolder.serviceLabelContainer.setVisibility(View.VISIBLE);

            // Chips are removed and rebuilt on every bind, since the row may have been recycled
            // from another job.
            mHolder.serviceLabelContainer.removeAllViews();
            GarminData garminData = myList.get(position);
            boolean isServiceTag = false;
            String serviceLabelIds = garminData.getServiceLabelIds();
            // serviceLabelIds is a comma-separated list of label indexes. Chips follow the order
            // of GlobalScope.serviceLabels, one per matching label, so ids "3,1" with labels
            // indexed 1, 2 and 3 draw chip 1 and then chip 3.
            if (serviceLabelIds != null && GlobalScope.serviceLabels.size() > 0 && serviceLabelIds.length() > 0) {
                String[] labelIds = serviceLabelIds.split(",");
                for (ServiceLabel sl : GlobalScope.serviceLabels) {
                    for (String id : labelIds) {
                        if (id.equals(sl.getIndx() + "")) {
                            isServiceTag = true;
                            TextView textFieldView = new TextView(v.getContext());
                            textFieldView.setBackgroundColor(Color.parseColor(sl.getHexColor()));
                            // The text color is chosen by GlobalScope.getInverseBW from the
                            // label's background color.
                            textFieldView.setTextColor(Color.parseColor(GlobalScope.getInverseBW(sl.getHexColor())));
                            textFieldView.setTag(sl.getName());
                            setTextfieldView(v, textFieldView);
                            // Tapping any chip switches every row between full and compact mode
                            // and saves the choice.
                            textFieldView.setOnClickListener(v1 -> {
                                showFullServiceLabel = !showFullServiceLabel;
                                ad.notifyDataSetChanged();
                                GlobalScope.mApplication.myPrefs().edit().putBoolean("showFullServiceLabel", showFullServiceLabel).apply();
                            });

                            mHolder.serviceLabelContainer.addView(textFieldView);
                            break;
                        }
                    }
                }
            }

            if (!isServiceTag) {
                mHolder.serviceLabelContainer.setVisibility(View.GONE);
            }

            Button btnLeft = (Button) v.findViewById(R.id.btnLeft);
            btnLeft.setText("Go!");
            btnLeft.setOnClickListener(v12 -> doOption(0, (int) v12.getTag(), v12));
            btnLeft.setTag(position);

            Button btnCenter = (Button) v.findViewById(R.id.btnCenter);
            btnCenter.setText("Set Status");
            // Clears currentNotifID and records the job in GLOBAL_SELECTED. A job whose status is
            // exactly "Completed" cannot be changed; any other opens the status popup through
            // doOption(1).
            btnCenter.setOnClickListener(v13 -> {
                try {
                    GlobalScope.currentNotifID = -1;
                    final int pos = (int) v13.getTag();
                    GLOBAL_SELECTED = myList.get(pos);

                    if (GLOBAL_SELECTED.getjobStatus().equals("Completed"))
                        GlobalScope.displayMsg(me, "Cannot change the status of a completed job.");
                    else
                        doOption(1, (int) v13.getTag(), v13);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            });
            btnCenter.setTag(position);

            ImageView btnDelete = (ImageView) v.findViewById(R.id.btnDelete);
            // Records the view and the job, then asks for confirmation before doOption(2).
            // deleteView is a field, so the dialog callback reads the position from the delete
            // icon tapped last.
            btnDelete.setOnClickListener(v14 -> {
                deleteView = v14;
                GlobalScope.currentNotifID = -1;
                final int pos = Integer.parseInt(deleteView.getTag().toString());
                GLOBAL_SELECTED = filterList.get(pos);

                new MaterialDialog.Builder(me).content("Are you sure you want to delete this job?")
                        .positiveText("YES").negativeText("NO").negativeColorRes(R.color.theme_color)
                        .autoDismiss(false).onAny((materialDialog, dialogAction) -> {

                    if (dialogAction.equals(DialogAction.POSITIVE)) {
                        try {
                            doOption(2, Integer.parseInt(deleteView.getTag().toString()), deleteView);

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            materialDialog.dismiss();
                        }
                    } else if (dialogAction.equals(DialogAction.NEGATIVE)) {
                        materialDialog.dismiss();
                    }

                }).show();
            });
            btnDelete.setTag(position);

            Button btnRight = (Button) v.findViewById(R.id.btnRight);
            btnRight.setText("Add...");
            // Records the job and opens the attach menu for this position.
            btnRight.setOnClickListener(v15 -> {
                GlobalScope.currentNotifID = -1;

                final int pos = Integer.parseInt(v15.getTag().toString());
                GLOBAL_SELECTED = filterList.get(pos);

                showAddMenu(v15, Integer.parseInt(v15.getTag().toString()));
            });
            btnRight.setTag(position);

            mHolder.cardOptions.setTag(position);
            mHolder.cardOptions.setOnClickListener(v16 -> {
                GLOBAL_SELECTED = filterList.get((Integer) v16.getTag());
                showMenu(v16, (Integer) v16.getTag());
            });

            // dateCreated is parsed as GMT in "M/d/yyyy h:mm:ss aaa" form and shown in the device
            // zone without seconds. A parse failure shows the current time instead.
            String dateCreated = garminData.getdateCreated();
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date date1 = null;
            try {
                date1 = sdf.parse(dateCreated);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (date1 == null)
                date1 = new Date();

            outputFormat.setTimeZone(TimeZone.getDefault());
            String formattedDate = outputFormat.format(date1);

            String jobMessage = garminData.getmsgText();
            String jobName = garminData.getjobName();

            String jobNoteString = "";
            try {
                // The body is msgText with the job name removed, trimmed, its first character
                // dropped and trimmed again, with each "¿" shown as a line break. "Dock 7¿Bay
                // 2¿Call first" with name "Dock 7" gives "Bay 2" and "Call first" on two lines. If
                // any step throws, the body stays empty.
                jobNoteString = jobMessage.replace(jobName, "").trim().substring(1).trim();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            mHolder.cardTitle.setText(garminData.getjobName());
            mHolder.cardDate.setText(formattedDate);
            mHolder.cardBody.setText(jobNoteString.replace("¿", "\n"));

            // Added notes are appended under an "Added Notes:" line.
            if (garminData.getjobNotes() != null)
                if (!garminData.getjobNotes().equals(""))
                    mHolder.cardBody.setText(mHolder.cardBody.getText().toString() + "\nAdded Notes: " + garminData.getjobNotes());

            mHolder.cardStatus.setText(garminData.getjobStatus());

            // Unread jobs, matched ignoring case, are drawn bold. Others are set to normal weight
            // so recycled rows do not stay bold.
            if (garminData.getjobStatus().toLowerCase().equals("unread")) {
                mHolder.cardBody.setTypeface(mHolder.cardBody.getTypeface(), Typeface.BOLD);
                mHolder.cardDate.setTypeface(mHolder.cardDate.getTypeface(), Typeface.BOLD);
                mHolder.cardStatus.setTypeface(mHolder.cardStatus.getTypeface(), Typeface.BOLD);
            } else {
                mHolder.cardBody.setTypeface(mHolder.cardBody.getTypeface(), Typeface.NORMAL);
                mHolder.cardDate.setTypeface(mHolder.cardDate.getTypeface(), Typeface.NORMAL);
                mHolder.cardStatus.setTypeface(mHolder.cardStatus.getTypeface(), Typeface.NORMAL);
            }

            return v;
        }

        /**
         * Caches the card views of one row; getView stores it in the row's tag.
         */
        private final class ViewHolder {
            TextView cardTitle = null;
            TextView cardDate = null;
            TextView cardBody = null;
            TextView cardStatus = null;
            Button cardOptions = null;
            LinearLayout cardBackground = null;
            FlexboxLayout serviceLabelContainer = null;
        }
    }

    class SetUpdateStatus extends AsyncTask<Boolean, String, Boolean> {
        @Override
        protected Boolean doInBackground(Boolean... arg0) {
            boolean isSuccess = false;
            SoapObject infoResult = WebService.InvokeMethod("updateWorkStatus");
            if (infoResult != null) {
                Log.i("RESULT _DATA", infoResult.toString());
                String result = infoResult.getProperty(0).toString();
                if (result.contains("Success")) {
                    isSuccess = true;
                }
            }
            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                isRefreshing = false;
                me.invalidateOptionsMenu();
            } else {
                isRefreshing = false;
                me.invalidateOptionsMenu();
            }
        }
    }

    /**
     * Route stop menu with Info, Navigate, Set Status and Attach. Set Status is refused for a stop
     * whose status equals "Completed", ignoring case. Navigate and Info go to showModel with 1 and
     * 0, and Attach opens the stop's attach menu.
     */
    private void showPopupMenu(View v, StopOrderBean stopOrderBean, CustomStopAdapter.ContainerViewHolder containerViewHolder, int position) {
        List<String> mList = new ArrayList<>();
        mList.add("Info");

        mList.add("Navigate");
        mList.add("Set Status");
        mList.add("Attach");

        PopupMenu popup = new PopupMenu(me, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.pref_job_card, popup.getMenu());

        popup.getMenu().clear();
        for (String s : mList) {
            popup.getMenu().add(s);
        }

        popup.setOnMenuItemClickListener(item -> {
            String action = item.getTitle().toString();

            switch (action) {
                case "Set Status":
                    //Set Status
                    if (stopOrderBean.getStopStatus() != null && stopOrderBean.getStopStatus().equalsIgnoreCase("Completed"))
                        GlobalScope.displayMsg(me, getString(R.string.unable_completed_job));
                    else
                        showMenu(v, stopOrderBean, containerViewHolder, position);
                    break;


                case "Navigate":
                    showModel(1, stopOrderBean);
                    break;
                case "Info":
                    //More Info
                    showModel(0, stopOrderBean);
                    break;

                case "Attach":
                    GlobalScope.currentNotifID = -1;
                    showAddMenu(v, stopOrderBean);
                    break;
            }

            return false;
        });
        popup.show();
    }

    /**
     * Attach menu for a route stop; Form shows only with the "Form" permission. Picture and
     * Signature set isRouteOrder true and STOP_ORDER_BEAN, so the later upload goes to this stop.
     * Notes and Form use the stop directly.
     */
    private void showAddMenu(View v, StopOrderBean stopOrderBean) {

        PopupMenu popup = new PopupMenu(me, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.pref_job_card, popup.getMenu());

        popup.getMenu().clear();
        String[] strings = {"Form", "Notes", "Picture", "Signature"};
        for (String string : strings) {
            if (string.equals("Form")) {
                if (GlobalScope.userInfo.permissions.contains("Form"))
                    popup.getMenu().add(string);
            } else
                popup.getMenu().add(string);
        }

        popup.setOnMenuItemClickListener(item -> {
            String action = item.getTitle().toString();

            switch (action) {
                case "Notes":
                    //Notes
                    jobNotesInput(stopOrderBean);
                    break;
                case "Picture":
                    isRouteOrder = true;
                    STOP_ORDER_BEAN = stopOrderBean;
                    Image_Picker_Dialog();
                    break;
                case "Signature":   //Signature
                    //launch signature form
                    isRouteOrder = true;
                    STOP_ORDER_BEAN = stopOrderBean;
                    Intent intent2 = new Intent(me, CaptureSignature.class);
                    intent2.putExtra("hideName", false);
                    startActivityForResult(intent2, 2);
                    break;
                case "Form":
                    Intent intent3 = new Intent(me, Custom_Form.class);
                    intent3.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent3.putExtra("currentJobID", stopOrderBean.getJobID());
                    startActivity(intent3);
                    break;
            }
            return false;
        });

        popup.show();
    }

    /**
     * Edits a stop's notes through its dispatch info, with the same prefill and marker handling as
     * the job version. Marker lines are removed for editing; after a successful "JobNotes|" update
     * they are appended again from the old notes, and the new text is stored on the bean.
     */
    private void jobNotesInput(final StopOrderBean stopOrderBean) {
        AlertDialog.Builder alert = new AlertDialog.Builder(me);
        alert.setTitle("Job Notes");

        final EditText inputTxt = new EditText(me);
        inputTxt.setInputType(InputType.TYPE_CLASS_TEXT);
        inputTxt.setSingleLine(false);
        alert.setView(inputTxt);

        if (stopOrderBean.getDispatchInfo().getJobNotes() != null)
            if (!stopOrderBean.getDispatchInfo().getJobNotes().equals(""))
                inputTxt.setText(stopOrderBean.getDispatchInfo().getJobNotes().replace("\nPicture Attached", "").replace("\nSignature Attached", ""));

        alert.setPositiveButton("OK", (dialog, whichButton) -> {
            String newNotes = inputTxt.getText().toString();

            GlobalScope.garminDataStr[0] = "" + stopOrderBean.getDispatchInfo().getMessageID();
            GlobalScope.garminDataStr[1] = "JobNotes|" + newNotes;

            WebService.setExtra(GlobalScope.garminDataStr[0], GlobalScope.garminDataStr[1], GlobalScope.getCurrentUTC(), GlobalScope.currentLocation.getLatitude(), GlobalScope.currentLocation.getLongitude());
            SoapObject infoResult = WebService.InvokeMethod("updateWorkStatus");
            if (infoResult != null) {
                String result = infoResult.getProperty("updateWorkStatusResult").toString();
                if (result.startsWith("Success")) {
                    if (stopOrderBean.getDispatchInfo().getJobNotes() != null) {
                        if (stopOrderBean.getDispatchInfo().getJobNotes().contains("Picture Attached"))
                            newNotes += "\nPicture Attached";

                        if (stopOrderBean.getDispatchInfo().getJobNotes().contains("Signature Attached"))
                            newNotes += "\nSignature Attached";
                        stopOrderBean.getDispatchInfo().setJobNotes(newNotes);
                    }
                }
            }
        });

        alert.setNegativeButton("Cancel", (dialog, whichButton) -> dialog.cancel());

        alert.show();
    }

    /**
     * RecyclerView adapter for the stops of the chosen route. Its constructor points the
     * fragment's stopOrderBeans at the given list, which binding, counting and the status buttons
     * then use. The status buttons change stops in that list and queue updates.
     */
    class CustomStopAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public CustomStopAdapter(ArrayList<StopOrderBean> orderObject) {
            RouteJobFragment.this.stopOrderBeans = orderObject;
        }

        /**
         * Inflates route_row_layout. ContainerViewHolder applies the text and button sizes once,
         * at this point.
         */
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View itemView = LayoutInflater.from(me).inflate(R.layout.route_row_layout, viewGroup, false);
            return new ContainerViewHolder(itemView);
        }

        /**
         * Binds one stop: service label chips when routeLabelDisplay is on, the stop number and
         * title in black or grey, status icons, and listeners for the three status buttons and the
         * overlay menu. If a step throws, the exception is logged and the row keeps what was bound
         * up to that point.
         */
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
            CustomStopAdapter.ContainerViewHolder containerViewHolder = (CustomStopAdapter.ContainerViewHolder) viewHolder;
            StopOrderBean stopOrderBean = stopOrderBeans.get(i);
            boolean isServiceTag = false;
            containerViewHolder.serviceLabelContainer.setVisibility(View.VISIBLE);
            containerViewHolder.serviceLabelContainer.removeAllViews();
            try {
                if (stopOrderBean != null) {
                    String serviceLabelIds = stopOrderBean.getServiceLabelIDs();
                    // "1,2,3,4"
                    if (routeLabelDisplay && serviceLabelIds != null && GlobalScope.serviceLabels.size() > 0 && serviceLabelIds.length() > 0) {
                        String[] labelIds = serviceLabelIds.split(",");
                        // Chips are created with the context of the row's root view.
                        View v = containerViewHolder.greenBtn.getRootView();
                        for (ServiceLabel sl : GlobalScope.serviceLabels) {
                            for (String id : labelIds) {
                                if (id.equals(sl.getIndx() + "")) {
                                    isServiceTag = true;
                                    TextView textFieldView = new TextView(v.getContext());
                                    String myColor = sl.getHexColor();
                                    //Use the inverse
                                    textFieldView.setBackgroundColor(Color.parseColor(myColor));
                                    textFieldView.setTextColor(Color.parseColor(GlobalScope.getInverseBW(myColor)));
                                    textFieldView.setTag(sl.getName());
                                    setTextfieldView(v, textFieldView);
                                    textFieldView.setOnClickListener(v1 -> {
                                        showFullServiceLabel = !showFullServiceLabel;
                                        customStopAdapter.notifyDataSetChanged();

                                        GlobalScope.mApplication.myPrefs().edit().putBoolean("showFullServiceLabel", showFullServiceLabel).apply();
                                    });

                                    containerViewHolder.serviceLabelContainer.addView(textFieldView);
                                    break;
                                }
                            }
                        }
                    }
                    if (!isServiceTag) {
                        containerViewHolder.serviceLabelContainer.setVisibility(View.GONE);
                    }

                    containerViewHolder.orderNumber.setText(stopOrderBean.getStopOrder());
                    containerViewHolder.orderName.setText(stopOrderBean.getTitle());
                    if (contrastTheme) {
                        containerViewHolder.orderNumber.setTextColor(Color.parseColor("#000000"));
                        containerViewHolder.orderName.setTextColor(Color.parseColor("#000000"));
                    } else {
                        containerViewHolder.orderNumber.setTextColor(Color.parseColor("#A9A9A9"));
                        containerViewHolder.orderName.setTextColor(Color.parseColor("#A9A9A9"));
                    }

                    // The status text must match exactly "completed", "skipped" or "other", the
                    // values set by the buttons and the popup; any other value shows three blank
                    // circles. A null status skips this block.
                    if (stopOrderBean.getStopStatus() != null) {
                        switch (stopOrderBean.getStopStatus()) {
                            case "completed":
                                containerViewHolder.redBtn.setBackground(getResources().getDrawable(R.drawable.svg_blank_circle_icon));
                                containerViewHolder.greenBtn.setBackground(getResources().getDrawable(R.drawable.svg_check_circle_icon));
                                containerViewHolder.orangeBtn.setBackground(getResources().getDrawable(R.drawable.svg_blank_circle_icon));
                                break;
                            case "skipped":
                                containerViewHolder.redBtn.setBackground(getResources().getDrawable(R.drawable.svg_cancel_circle_icon));
                                containerViewHolder.greenBtn.setBackground(getResources().getDrawable(R.drawable.svg_blank_circle_icon));
                                containerViewHolder.orangeBtn.setBackground(getResources().getDrawable(R.drawable.svg_blank_circle_icon));
                                break;
                            case "other":
                                containerViewHolder.redBtn.setBackground(getResources().getDrawable(R.drawable.svg_blank_circle_icon));
                                containerViewHolder.greenBtn.setBackground(getResources().getDrawable(R.drawable.svg_blank_circle_icon));
                                containerViewHolder.orangeBtn.setBackground(getResources().getDrawable(R.drawable.svg_orange_circle_icon));
                                break;
                            default:
                                containerViewHolder.redBtn.setBackground(getResources().getDrawable(R.drawable.svg_blank_circle_icon));
                                containerViewHolder.greenBtn.setBackground(getResources().getDrawable(R.drawable.svg_blank_circle_icon));
                                containerViewHolder.orangeBtn.setBackground(getResources().getDrawable(R.drawable.svg_blank_circle_icon));
                        }
                    }
                    // Orange opens the status popup, or says the status cannot be updated when the
                    // stop has none.
                    containerViewHolder.orangeBtn.setOnClickListener(v -> {
                        operationTimeStamp = System.currentTimeMillis();
                        if (stopOrderBean.getStopStatus() != null) {
                            showMenu(v, stopOrderBean, containerViewHolder, i);
                        } else {
                            GlobalScope.displayMsg(me, getString(R.string.unable_update_status));
                        }
                        GlobalScope.GLOBAL_STOP_SELECTED = stopOrderBean;
                    });
                    // Green marks the stop completed unless it already is, comparing with
                    // R.string.completed and ignoring case. The icons and the stop's status change
                    // at once, and an update with liveRouteCompletedStatus, the current UTC time
                    // and the location is queued. The 10-second loop sends it when the server is
                    // reachable.
                    containerViewHolder.greenBtn.setOnClickListener(v -> {
                        operationTimeStamp = System.currentTimeMillis();
                        if (stopOrderBean.getStopStatus() != null) {
                            if (!stopOrderBean.getStopStatus().equalsIgnoreCase(getString(R.string.completed))) {
                                containerViewHolder.greenBtn.setBackground(getResources().getDrawable(R.drawable.svg_check_circle_icon));
                                containerViewHolder.redBtn.setBackground(getResources().getDrawable(R.drawable.svg_blank_circle_icon));
                                containerViewHolder.orangeBtn.setBackground(getResources().getDrawable(R.drawable.svg_blank_circle_icon));
                                // i is the bind position captured by the lambda; it indexes the
                                // same list the stop came from.
                                stopOrderBeans.get(i).setStopStatus("completed");
                                GlobalScope.garminDataStr[0] = stopOrderBean.getDispatchInfo().getMessageID();
                                GlobalScope.garminDataStr[1] = GlobalScope.userInfo.liveRouteCompletedStatus;
                                offlineRouteUpdateBean = new OfflineRouteUpdateBean(
                                        stopOrderBean.getDispatchInfo().getMessageID(),
                                        GlobalScope.userInfo.liveRouteCompletedStatus,
                                        GlobalScope.getCurrentUTC(),
                                        GlobalScope.currentLocation.getLatitude(),
                                        GlobalScope.currentLocation.getLongitude()
                                );
                                offlineRouteUpdateBeanArrayList.add(offlineRouteUpdateBean);
                            } else {
                                GlobalScope.displayMsg(me, getString(R.string.completed_job));
                            }
                        } else {
                            GlobalScope.displayMsg(me, getString(R.string.unable_update_status));
                        }
                        GlobalScope.GLOBAL_STOP_SELECTED = stopOrderBean;
                    });

                    // Red is the skip version of green: liveRouteSkipStatus is queued and the stop
                    // set to "skipped", unless it already matches R.string.skipped.
                    containerViewHolder.redBtn.setOnClickListener(v -> {
                        operationTimeStamp = System.currentTimeMillis();
                        if (stopOrderBean.getStopStatus() != null) {
                            if (!stopOrderBean.getStopStatus().equalsIgnoreCase(getString(R.string.skipped))) {
                                containerViewHolder.redBtn.setBackground(getResources().getDrawable(R.drawable.svg_cancel_circle_icon));
                                containerViewHolder.greenBtn.setBackground(getResources().getDrawable(R.drawable.svg_blank_circle_icon));
                                containerViewHolder.orangeBtn.setBackground(getResources().getDrawable(R.drawable.svg_blank_circle_icon));
                                GlobalScope.garminDataStr[0] = stopOrderBean.getDispatchInfo().getMessageID();
                                GlobalScope.garminDataStr[1] = GlobalScope.userInfo.liveRouteSkipStatus;
                                stopOrderBeans.get(i).setStopStatus("skipped");
                                offlineRouteUpdateBean = new OfflineRouteUpdateBean(
                                        stopOrderBean.getDispatchInfo().getMessageID(),
                                        GlobalScope.userInfo.liveRouteSkipStatus,
                                        GlobalScope.getCurrentUTC(),
                                        GlobalScope.currentLocation.getLatitude(),
                                        GlobalScope.currentLocation.getLongitude()
                                );
                                offlineRouteUpdateBeanArrayList.add(offlineRouteUpdateBean);
                            } else {
                                GlobalScope.displayMsg(me, getString(R.string.skipped_job));
                            }
                        } else {
                            GlobalScope.displayMsg(me, getString(R.string.unable_update_status));
                        }
                        GlobalScope.GLOBAL_STOP_SELECTED = stopOrderBean;
                    });

                    // The overlay button records the stop and opens the stop menu.
                    containerViewHolder.overLayBtn.setOnClickListener(v -> {
                        operationTimeStamp = System.currentTimeMillis();
                        GlobalScope.GLOBAL_STOP_SELECTED = stopOrderBean;
                        showPopupMenu(v, stopOrderBean, containerViewHolder, i);
                    });

                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Chip sizing for route rows, like MyAdapter's but smaller. At density 1.5, 18 dp gives 27
         * px (27.5 truncated) and 8 dp gives 12 px. Margins are 3 dp at the sides and bottom, with
         * none at the top.
         */
        private void setTextfieldView(View v, TextView textFieldView) {
            if (v != null && textFieldView != null) {

                FlexboxLayout.LayoutParams params = new FlexboxLayout.LayoutParams(FlexboxLayout.LayoutParams.WRAP_CONTENT, FlexboxLayout.LayoutParams.WRAP_CONTENT);

                float scale = v.getContext().getResources().getDisplayMetrics().density;
                int heightPixel = (int) (18 * scale + 0.5f);
                int compactHeightPixel = (int) (8 * scale + 0.5f);
                int widthPixel = (int) (80 * scale + 0.5f);
                int paddingLeft = (int) (5 * scale + 0.5f);
                int paddingRight = (int) (3 * scale + 0.5f);
                int paddingTop = (int) (3 * scale + 0.5f);

                textFieldView.setPadding(paddingLeft, 0, paddingLeft, 0);

                params.setMargins(paddingRight, 0, paddingRight, paddingTop);
                if (showFullServiceLabel) {
                    textFieldView.setText(textFieldView.getTag().toString());
                    textFieldView.setHeight(heightPixel);
                    params.setWidth(FlexboxLayout.LayoutParams.WRAP_CONTENT);

                } else {
                    textFieldView.setText("");
                    textFieldView.setHeight(compactHeightPixel);
                    textFieldView.setWidth(widthPixel);
                }

                textFieldView.setLayoutParams(params);

            }
        }

        /**
         * Counts the fragment's stopOrderBeans, the list of the newest adapter.
         */
        @Override
        public int getItemCount() {
            return RouteJobFragment.this.stopOrderBeans.size();
        }

        /**
         * Finds the row views and sizes them once, at creation. Every branch makes all four
         * buttons WIDTH_HEIGHT square. Text is 20 sp only when large font is on and either
         * GlobalScope.isTAB holds or the orientation is landscape; otherwise it is 12 sp.
         */
        private class ContainerViewHolder extends RecyclerView.ViewHolder {
            TextView orderNumber, orderName;
            Button greenBtn, redBtn, orangeBtn, overLayBtn;
            FlexboxLayout serviceLabelContainer;

            ContainerViewHolder(@NonNull View itemView) {
                super(itemView);
                orderNumber = itemView.findViewById(R.id.stop_order_number);
                orderName = itemView.findViewById(R.id.stop_order_name);
                greenBtn = itemView.findViewById(R.id.green_btn);
                redBtn = itemView.findViewById(R.id.red_btn);
                orangeBtn = itemView.findViewById(R.id.orange_btn);
                overLayBtn = itemView.findViewById(R.id.overlay_btn);

                ViewGroup.LayoutParams layoutParamsGreenBtn = greenBtn.getLayoutParams();
                ViewGroup.LayoutParams layoutParamsRedBtn = redBtn.getLayoutParams();
                ViewGroup.LayoutParams layoutParamsOrgBtn = orangeBtn.getLayoutParams();
                ViewGroup.LayoutParams layoutParamsOvrBtn = overLayBtn.getLayoutParams();

                serviceLabelContainer = itemView.findViewById(R.id.serviceLabelLayout);

                if (GlobalScope.isTAB) {
                    if (isLargeFontSize) {
                        orderNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                        orderName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                        layoutParamsGreenBtn.height = WIDTH_HEIGHT;
                        layoutParamsGreenBtn.width = WIDTH_HEIGHT;
                        greenBtn.setLayoutParams(layoutParamsGreenBtn);

                        layoutParamsRedBtn.height = WIDTH_HEIGHT;
                        layoutParamsRedBtn.width = WIDTH_HEIGHT;
                        redBtn.setLayoutParams(layoutParamsRedBtn);

                        layoutParamsOrgBtn.height = WIDTH_HEIGHT;
                        layoutParamsOrgBtn.width = WIDTH_HEIGHT;
                        orangeBtn.setLayoutParams(layoutParamsOrgBtn);

                        layoutParamsOvrBtn.height = WIDTH_HEIGHT;
                        layoutParamsOvrBtn.width = WIDTH_HEIGHT;
                        overLayBtn.setLayoutParams(layoutParamsOvrBtn);

                    } else {
                        orderNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                        orderName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                        layoutParamsGreenBtn.height = WIDTH_HEIGHT;
                        layoutParamsGreenBtn.width = WIDTH_HEIGHT;
                        greenBtn.setLayoutParams(layoutParamsGreenBtn);

                        layoutParamsRedBtn.height = WIDTH_HEIGHT;
                        layoutParamsRedBtn.width = WIDTH_HEIGHT;
                        redBtn.setLayoutParams(layoutParamsRedBtn);

                        layoutParamsOrgBtn.height = WIDTH_HEIGHT;
                        layoutParamsOrgBtn.width = WIDTH_HEIGHT;
                        orangeBtn.setLayoutParams(layoutParamsOrgBtn);

                        layoutParamsOvrBtn.height = WIDTH_HEIGHT;
                        layoutParamsOvrBtn.width = WIDTH_HEIGHT;
                        overLayBtn.setLayoutParams(layoutParamsOvrBtn);
                    }
                } else {
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        orderNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                        orderName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                        layoutParamsGreenBtn.height = WIDTH_HEIGHT;
                        layoutParamsGreenBtn.width = WIDTH_HEIGHT;
                        greenBtn.setLayoutParams(layoutParamsGreenBtn);

                        layoutParamsRedBtn.height = WIDTH_HEIGHT;
                        layoutParamsRedBtn.width = WIDTH_HEIGHT;
                        redBtn.setLayoutParams(layoutParamsRedBtn);

                        layoutParamsOrgBtn.height = WIDTH_HEIGHT;
                        layoutParamsOrgBtn.width = WIDTH_HEIGHT;
                        orangeBtn.setLayoutParams(layoutParamsOrgBtn);

                        layoutParamsOvrBtn.height = WIDTH_HEIGHT;
                        layoutParamsOvrBtn.width = WIDTH_HEIGHT;
                        overLayBtn.setLayoutParams(layoutParamsOvrBtn);
                    } else {
                        if (isLargeFontSize) {
                            orderNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                            orderName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                            layoutParamsGreenBtn.height = WIDTH_HEIGHT;
                            layoutParamsGreenBtn.width = WIDTH_HEIGHT;
                            greenBtn.setLayoutParams(layoutParamsGreenBtn);

                            layoutParamsRedBtn.height = WIDTH_HEIGHT;
                            layoutParamsRedBtn.width = WIDTH_HEIGHT;
                            redBtn.setLayoutParams(layoutParamsRedBtn);

                            layoutParamsOrgBtn.height = WIDTH_HEIGHT;
                            layoutParamsOrgBtn.width = WIDTH_HEIGHT;
                            orangeBtn.setLayoutParams(layoutParamsOrgBtn);

                            layoutParamsOvrBtn.height = WIDTH_HEIGHT;
                            layoutParamsOvrBtn.width = WIDTH_HEIGHT;
                            overLayBtn.setLayoutParams(layoutParamsOvrBtn);

                        } else {
                            orderNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            orderName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            layoutParamsGreenBtn.height = WIDTH_HEIGHT;
                            layoutParamsGreenBtn.width = WIDTH_HEIGHT;
                            greenBtn.setLayoutParams(layoutParamsGreenBtn);

                            layoutParamsRedBtn.height = WIDTH_HEIGHT;
                            layoutParamsRedBtn.width = WIDTH_HEIGHT;
                            redBtn.setLayoutParams(layoutParamsRedBtn);

                            layoutParamsOrgBtn.height = WIDTH_HEIGHT;
                            layoutParamsOrgBtn.width = WIDTH_HEIGHT;
                            orangeBtn.setLayoutParams(layoutParamsOrgBtn);

                            layoutParamsOvrBtn.height = WIDTH_HEIGHT;
                            layoutParamsOvrBtn.width = WIDTH_HEIGHT;
                            overLayBtn.setLayoutParams(layoutParamsOvrBtn);
                        }
                    }
                }
            }
        }
    }

    /**
     * Status popup for a route stop. The chosen status goes into garminDataStr[1] and the stop's
     * message ID into [0]. A status equal to R.string.completed, ignoring case, shows the check
     * icon; any other status shows the orange one. The change is always queued for the send loop,
     * and when online setStatus checks whether an odometer entry is needed.
     */
    private void showMenu(View v, StopOrderBean stopOrderBean, CustomStopAdapter.ContainerViewHolder containerViewHolder, int position) {
        List<String> mList = new ArrayList<>();
        for (int i = 0; i < GlobalScope.jobStatus.length; i++) {
            mList.add(GlobalScope.jobStatus[i]);
        }

        PopupMenu popup = new PopupMenu(me, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.pref_job_card, popup.getMenu());

        popup.getMenu().clear();
        for (String s : mList) {
            popup.getMenu().add(s);
        }

        popup.setOnMenuItemClickListener(item -> {
            String jobStatus = item.getTitle().toString();
            GlobalScope.garminDataStr[1] = jobStatus;
            GlobalScope.garminDataStr[0] = "" + stopOrderBean.getDispatchInfo().getMessageID();
            if (GlobalScope.garminDataStr[1].equalsIgnoreCase(getString(R.string.completed))) {
                containerViewHolder.redBtn.setBackground(getResources().getDrawable(R.drawable.svg_blank_circle_icon));
                containerViewHolder.greenBtn.setBackground(getResources().getDrawable(R.drawable.svg_check_circle_icon));
                containerViewHolder.orangeBtn.setBackground(getResources().getDrawable(R.drawable.svg_blank_circle_icon));
                stopOrderBeans.get(position).setStopStatus("completed");
            } else {
                containerViewHolder.redBtn.setBackground(getResources().getDrawable(R.drawable.svg_blank_circle_icon));
                containerViewHolder.greenBtn.setBackground(getResources().getDrawable(R.drawable.svg_blank_circle_icon));
                containerViewHolder.orangeBtn.setBackground(getResources().getDrawable(R.drawable.svg_orange_circle_icon));
                stopOrderBeans.get(position).setStopStatus("other");
            }

            // Queued with the stop's message ID, the current UTC time and the location, whatever
            // status was picked.
            offlineRouteUpdateBean = new OfflineRouteUpdateBean(
                    GlobalScope.garminDataStr[0],
                    GlobalScope.garminDataStr[1],
                    GlobalScope.getCurrentUTC(),
                    GlobalScope.currentLocation.getLatitude(),
                    GlobalScope.currentLocation.getLongitude()
            );
            offlineRouteUpdateBeanArrayList.add(offlineRouteUpdateBean);

            // When offline the update just waits in the queue; NetworkUtil sets offlineMode back
            // to false once the server is reachable.
            if (!GlobalScope.offlineMode)
                setStatus();

            return true;
        });

        popup.show();
    }

    /**
     * Asks shouldCheckOdometer about the status in garminDataStr[1]. On a "TRUE|value" reply it
     * prompts with the value filled in and, on Save with a numeric entry, sends the value through
     * saveVehicleOdometerByDriver. The status itself travels through the queue that showMenu
     * filled before calling this.
     */
    private void setStatus() {

        boolean isSuccess = true;
        WebService.setExtra(GlobalScope.garminDataStr[1]);
        SoapObject infoResults = WebService.InvokeMethod("shouldCheckOdometer");
        String odometerResult = "";

        if (infoResults != null) {
            odometerResult = infoResults.getProperty(0).toString();
        } else {
            isSuccess = false;
        }

        if (isSuccess) {
            if (odometerResult.startsWith("TRUE|")) {
                isSuccess = false;
                AlertDialog.Builder alert = new AlertDialog.Builder(me);
                final EditText inputTxt = new EditText(me);
                inputTxt.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
                inputTxt.setSingleLine();
                String[] str = odometerResult.split("[\\|]");
                inputTxt.setText(str[1]);
                final FrameLayout container = new FrameLayout(me);
                final FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                params1.leftMargin = 60;
                params1.rightMargin = 60;
                inputTxt.setLayoutParams(params1);
                alert.setMessage("");
                alert.setTitle(getString(R.string.enter_odometer));
                container.addView(inputTxt);
                alert.setView(container);

                alert.setPositiveButton(getString(R.string.save), (dialog, whichButton) -> {
                    String newOdo = inputTxt.getText().toString();
                    if (GlobalScope.isNumeric(newOdo)) {
                        WebService.setExtra(newOdo);
                        WebService.InvokeMethod("saveVehicleOdometerByDriver");
                    }
                });

                alert.setNegativeButton(getString(R.string.cancel), (dialog, whichButton) -> GlobalScope.displayMsg(me, "Cannot change status without entering Odometer"));

                alert.show();
            }

        }
    }

    /**
     * Option 0 shows a stop info dialog. Option 1 marks the stop In Transit and starts navigation,
     * asking for the odometer first when the server requires it, as doOption(0) does for jobs.
     */
    private void showModel(int option, StopOrderBean stopOrderBean) {
        if (option == 0) {
            Dialog dialog = new Dialog(me, androidx.appcompat.R.style.ThemeOverlay_AppCompat_Dialog_Alert);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.info_job_stop_row);
            TextView jobTitle = dialog.findViewById(R.id.job_title);
            TextView jobStatus = dialog.findViewById(R.id.job_status);
            TextView jobDateCreated = dialog.findViewById(R.id.job_date_created);
            TextView jobMsg = dialog.findViewById(R.id.job_msg);
            Button closeModel = dialog.findViewById(R.id.close_model);
            ImageView imageView = dialog.findViewById(R.id.image_view);

            jobTitle.setText(stopOrderBean.getTitle());
            // The icon follows the same status values as the route rows; with a null status the
            // status line stays empty.
            if (stopOrderBean.getStopStatus() != null) {
                String status = stopOrderBean.getStopStatus();
                switch (status) {
                    case "completed":
                        imageView.setBackground(getResources().getDrawable(R.drawable.svg_check_circle_icon));
                        break;
                    case "other":
                        imageView.setBackground(getResources().getDrawable(R.drawable.svg_orange_circle_icon));
                        break;
                    case "skipped":
                        imageView.setBackground(getResources().getDrawable(R.drawable.svg_cancel_circle_icon));
                        break;
                    default:
                        imageView.setBackground(getResources().getDrawable(R.drawable.svg_blank_circle_icon));
                        break;
                }
                jobStatus.setText(status);
            }
            if (stopOrderBean.getDispatchInfo().getMsgText() != null) {
                jobMsg.setText(stopOrderBean.getDispatchInfo().getMsgText().replace("¿", "\n"));
            }

            // Parsed as GMT and shown in local time; if parsing fails, the dialog shows the
            // current time.
            if (stopOrderBean.getDispatchInfo().getDateCreated() != null) {
                Date date = new Date();
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                try {
                    date = sdf.parse(stopOrderBean.getDispatchInfo().getDateCreated());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                jobDateCreated.setText(outputFormat.format(date));
            }

            closeModel.setOnClickListener(view -> dialog.dismiss());

            // Not cancelable, so only the close button dismisses the dialog.
            dialog.setCancelable(false);
            dialog.show();
        } else if (option == 1) {
            boolean isSuccess = true;
            // Asks about "In Transit", as the job Go action does.
            WebService.setExtra("In Transit");
            SoapObject infoResult = WebService.InvokeMethod("shouldCheckOdometer");
            String odometerResult = "";
            if (infoResult != null) {
                odometerResult = infoResult.getProperty(0).toString();
            } else {
                isSuccess = false;
            }

            if (isSuccess) {
                if (odometerResult.startsWith("TRUE|")) {
                    isSuccess = false;
                    AlertDialog.Builder alert = new AlertDialog.Builder(me);
                    final EditText inputTxt = new EditText(me);
                    inputTxt.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    inputTxt.setSingleLine();
                    String[] str = odometerResult.split("[\\|]");
                    inputTxt.setText(str[1]);
                    final FrameLayout container = new FrameLayout(me);
                    final FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT);
                    params1.leftMargin = 60;
                    params1.rightMargin = 60;
                    inputTxt.setLayoutParams(params1);
                    alert.setMessage("");
                    alert.setTitle(getString(R.string.enter_odometer));
                    container.addView(inputTxt);
                    alert.setView(container);

                    // Save with a numeric entry saves the odometer, then takes the same In
                    // Transit, geofence and navigation steps as the direct path below.
                    alert.setPositiveButton(getString(R.string.save), (dialog, whichButton) -> {
                        String newOdo = inputTxt.getText().toString();
                        if (GlobalScope.isNumeric(newOdo)) {
                            WebService.setExtra(newOdo);
                            WebService.InvokeMethod("saveVehicleOdometerByDriver");

                            //In Transit
                            Intent intent2 = new Intent(me, UpdateDB.class);
                            intent2.putExtra("choice", "Transit");
                            intent2.putExtra("type", "W");
                            GlobalScope.garminDataStr[0] = "" + stopOrderBean.getDispatchInfo().getMessageID();
                            UpdateDB.enqueueWork(me, intent2);

                            Intent intent3 = new Intent(me, GeofenceManager.class);
                            intent3.putExtra("shouldAdd", true);
                            GeofenceManager.enqueueWork(me, intent3);

                            String url = stopOrderBean.getLatitude() + "," + stopOrderBean.getLongitude();
                            if (isGoogleMapsInstalled()) {
                                startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                                        Uri.parse("google.navigation:q=" + url)));
                            } else {
                                startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                                        Uri.parse("http://maps.google.com/maps?q=" + url)));
                            }
                        }
                    });

                    alert.setNegativeButton("Cancel", (dialog, whichButton) -> GlobalScope.displayMsg(me, "Cannot change status without entering Odometer"));
                    alert.show();
                }
            }

            if (isSuccess) {
                //In Transit
                Intent intent2 = new Intent(me, UpdateDB.class);
                intent2.putExtra("choice", "Transit");
                intent2.putExtra("type", "W");
                GlobalScope.garminDataStr[0] = "" + stopOrderBean.getDispatchInfo().getMessageID();
                UpdateDB.enqueueWork(me, intent2);

                Intent intent3 = new Intent(me, GeofenceManager.class);
                intent3.putExtra("shouldAdd", true);
                GeofenceManager.enqueueWork(me, intent3);

                String url = stopOrderBean.getLatitude() + "," + stopOrderBean.getLongitude();
                if (isGoogleMapsInstalled()) {
                    startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse("google.navigation:q=" + url)));
                } else {
                    startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse("http://maps.google.com/maps?q=" + url)));
                }
            }
        }
    }

    /**
     * Hides any progress dialog and stops auto refresh; onResume restarts it through refresh().
     */
    @Override
    public void onPause() {
        super.onPause();
        CustomProgressDialog.hideProgDialog();
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    /**
     * Loads all routes through getUtilityObject on a worker thread. On the UI thread it then fills
     * the spinner and selects again the route chosen before.
     */
    class GetListStopOrderData extends AsyncTask<Void, String, Boolean> {

        @Override
        protected Boolean doInBackground(Void... arg0) {
            boolean isSuccess = true;
            SoapObject infoResult = WebService.InvokeMethod("getUtilityObject");
            if (infoResult != null) {
                String result = infoResult.getProperty(0).toString();
                Log.i(TAG, result);
                // A good reply is "SUCCESS|" followed by a JSON array of routes. split with limit
                // 2 keeps any "|" inside the JSON, so "SUCCESS|[{..}]" gives args[1] = "[{..}]". A
                // parse error, another prefix or no reply returns false.
                if (result.startsWith("SUCCESS")) {
                    try {
                        String[] args = result.split("[\\|]", 2);
                        Type listType = new TypeToken<ArrayList<JobObjectBean>>() {
                        }.getType();
                        orderJobDTOList = new ArrayList<>();
                        orderJobDTOList = new Gson().fromJson(args[1], listType);
                    } catch (Exception e) {
                        e.printStackTrace();
                        isSuccess = false;
                    }
                } else {
                    isSuccess = false;
                }
            } else {
                isSuccess = false;
            }
            return isSuccess;
        }

        /**
         * Always hides progress, stamps currentTimeStamp and clears the refresh state. On success
         * with routes it rebuilds the spinner from their titles, and on success with none it shows
         * the empty-route label. On failure the views stay as they were.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            CustomProgressDialog.hideProgDialog();
            currentTimeStamp = System.currentTimeMillis();
            isRefreshing = false;
            me.invalidateOptionsMenu();
            if (result) {
                if (orderJobDTOList.size() > 0) {
                    jobArrayList = new ArrayList<>();
                    for (JobObjectBean jobObjectBean : orderJobDTOList) {
                        jobArrayList.add(jobObjectBean.getTitle());
                    }
                    ArrayAdapter<String> mAdapter = new ArrayAdapter<>(me, android.R.layout.simple_list_item_1, jobArrayList);
                    mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    routeNameSpinner.setAdapter(mAdapter);
                    // Selects the route again by ID, ignoring case, and points GLOBAL_JOB_SELECTED
                    // at the fresh object. setSelection leads the spinner listener to load that
                    // route's stops.
                    for (int i = 0; i < orderJobDTOList.size(); i++) {
                        if (GlobalScope.GLOBAL_JOB_SELECTED != null) {
                            if (GlobalScope.GLOBAL_JOB_SELECTED.getID().equalsIgnoreCase(orderJobDTOList.get(i).getID())) {
                                GlobalScope.GLOBAL_JOB_SELECTED = orderJobDTOList.get(i);
                                routeNameSpinner.setSelection(i);
                                break;
                            }
                        }
                    }
                    routeSection.setVisibility(View.VISIBLE);
                    noRouteView.setVisibility(View.GONE);
                } else {
                    noRouteView.setVisibility(View.VISIBLE);
                    routeSection.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Loads jobs on a worker thread and applies the result on the UI thread.
     */
    private class callJobData extends AsyncTask<Void, String, Void> {
        /**
         * Set by loadJobIndex; onPostExecute reads it to decide whether to replace filterList.
         */
        boolean isSuccess = false;
        // The filtered rows of the load, handed to filterList on the UI thread in onPostExecute.
        final List<GarminData> found = new ArrayList<>();

        @Override
        protected Void doInBackground(Void... voids) {
            Log.i(TAG, "callJobData");

            loadJobIndex();

            return null;
        }

        /**
         * Runs on the AsyncTask worker thread and refills jobList in place and found, which
         * onPostExecute copies into filterList, the adapter's list. Unlike getGarminData, a null
         * reply counts as failure and leaves both lists unchanged.
         */
        private void loadJobIndex() {
            // Parses like getGarminData: "NO-DATA" or a reply containing "Success" means no data,
            // pieces split on "±" are parsed one at a time, and only type "W" messages enter
            // jobList.
            isSuccess = true;
            SoapObject infoResult = WebService.InvokeMethod("getGarminData2");
            String result;
            if (infoResult != null) {
                result = infoResult.getProperty(0).toString();
                Log.i(TAG, result);
                if (result.equals("NO-DATA") || result.contains("Success")) {
                    isSuccess = false;
                }
                if (isSuccess) {
                    String[] parts = result.split("±");
                    Gson gson = new Gson();
                    GlobalScope.garminDataList.clear();
                    jobList.clear();
                    for (String s : parts) {
                        try {
                            GarminData gd = gson.fromJson(s, GarminData.class);
                            if (gd.getmsgType().equals("W")) {
                                String jobName = gd.getmsgText().split("¿")[0].trim();
                                if (jobName.startsWith("-")) {
                                    jobName = jobName.substring(1).trim();
                                }
                                gd.setjobName(jobName);
                            }

                            GlobalScope.garminDataList.add(gd);
                            if (gd.getmsgType().equals("W")) {
                                jobList.add(gd);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            } else {
                isSuccess = false;
            }
            if (isSuccess) {
                GarminData[] gd = jobList.toArray(new GarminData[jobList.size()]);
                if (filterOpt == 0) {
                    found.addAll(jobList);
                } else if (filterOpt == 1) {
                    //Completed
                    for (GarminData tmpGD : gd) {
                        if (!non_action_events_list.contains(tmpGD.getjobStatus()))
                            found.add(tmpGD);
                    }
                } else if (filterOpt == 2) {
                    //Incompleted
                    for (GarminData tmpGD : gd) {
                        if (non_action_events_list.contains(tmpGD.getjobStatus()))
                            found.add(tmpGD);
                    }
                }

                // Read work is queued only after a successful load.
                Intent intent1 = new Intent(me, UpdateDB.class);
                intent1.putExtra("choice", "Read");
                intent1.putExtra("type", "W");
                UpdateDB.enqueueWork(me, intent1);
            }
        }

        /**
         * Always hides progress, stops the swipe spinner and clears the refresh state. On success
         * it copies found into filterList in place, reverses the list if "job_screen_newestfirst"
         * is set, restores the scroll index when it still fits and sets the empty-job label from
         * jobList's size. On failure only the label is set.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CustomProgressDialog.hideProgDialog();
            me.invalidateOptionsMenu();
            mListViewContainer.setRefreshing(false);
            isRefreshing = false;
            if (isSuccess) {
                filterList.clear();
                filterList.addAll(found);
                // Read before the list is redrawn, so the same index can be restored below.
                jobScrollPosition = scans.getSelectedItemPosition();

                newestFirst = GlobalScope.mApplication.myPrefs().getBoolean("job_screen_newestfirst", false);
                if (newestFirst) {
                    if (filterList != null && filterList.size() > 0) {
                        // reverseList rebuilds filterList from the reversed jobList with the same
                        // filter, so the order from found is replaced by the reversed one.
                        reverseList();
                    }
                } else {
                    if (scans.getAdapter() == null) {
                        ad = new MyAdapter(me, filterList);
                        scans.setAdapter(ad);
                    } else
                        ad.notifyDataSetChanged();
                }

                isRefreshing = false;
                if (jobScrollPosition < filterList.size())
                    scans.setSelection(jobScrollPosition);

                if (jobList != null && jobList.size() == 0) {
                    noJobView.setVisibility(View.VISIBLE);
                    jobSection.setVisibility(View.GONE);
                } else {
                    noJobView.setVisibility(View.GONE);
                    jobSection.setVisibility(View.VISIBLE);
                }

            } else {
                if (jobList != null && (jobList.size() == 0)) {
                    noJobView.setVisibility(View.VISIBLE);
                    jobSection.setVisibility(View.GONE);
                } else {
                    noJobView.setVisibility(View.GONE);
                    jobSection.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Sends queued route updates in two stages. When GlobalScope.COPY_ROUTE_UPDATE_LIST is empty,
     * every local entry is copied into it and then removed from the local list. Each copied entry
     * is then sent with updateWorkStatus and removed only on a reply containing "Success".
     * Failures stay for the next pass, and entries queued meanwhile wait until the copy list is
     * empty; if three are copied and the second fails, the next pass retries only that one.
     */
    class SetRouteStatus extends AsyncTask<Boolean, Void, Integer> {
        @Override
        protected Integer doInBackground(Boolean... arg0) {
            if (GlobalScope.COPY_ROUTE_UPDATE_LIST.size() == 0) {
                for (OfflineRouteUpdateBean data : offlineRouteUpdateBeanArrayList) {
                    GlobalScope.COPY_ROUTE_UPDATE_LIST.add(data);
                }
                offlineRouteUpdateBeanArrayList.removeAll(GlobalScope.COPY_ROUTE_UPDATE_LIST);
            }
            Iterator<OfflineRouteUpdateBean> iterator = GlobalScope.COPY_ROUTE_UPDATE_LIST.iterator();
            while (iterator.hasNext()) {
                // asyncTask is the field NetworkUtil set to this task, so a cancel from onDestroy
                // stops the loop before the next send.
                if (asyncTask.isCancelled()) {
                    Log.i("REQUEST_DATA_STRING", "STOP_AsyncTask");
                    break;
                }
                OfflineRouteUpdateBean data = iterator.next();
                WebService.setExtra(data.getJobID(), data.getStatusType(), data.getUpdatedTime(), data.getLatitude(), data.getLongitude());
                SoapObject infoResult = WebService.InvokeMethod("updateWorkStatus");
                if (infoResult != null) {
                    Log.i("RESULT _DATA", infoResult.toString());
                    String result = infoResult.getProperty(0).toString();
                    // Uses contains, so any reply text with "Success" in it counts as sent.
                    if (result.contains("Success")) {
                        iterator.remove();
                    }
                }
            }
            return 1;
        }

        /**
         * Clears the refresh state whether or not every update was sent.
         */
        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            isRefreshing = false;
            me.invalidateOptionsMenu();
        }
    }

    /**
     * Checks connectivity, then opens and closes a TCP socket to CheckNetwork's host and port.
     * GlobalScope.offlineMode is false only if both succeed. Afterwards it starts a new
     * SetRouteStatus when online.
     */
    private class NetworkUtil extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... voids) {
            CheckNetwork isNetwork = new CheckNetwork(me);

            if (isNetwork.isNetworkAvailable()) {
                Socket Isock = null;
                try {
                    Isock = new Socket(CheckNetwork.host(), CheckNetwork.port());
                    // Only the connection matters, so the socket is closed at once.
                    Isock.close();
                    GlobalScope.offlineMode = false;
                } catch (Exception e) {
                    GlobalScope.offlineMode = true;
                }
            } else {
                GlobalScope.offlineMode = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String aVoid) {
            super.onPostExecute(aVoid);
            // A new task replaces asyncTask even when offline, but it is executed only when
            // online.
            asyncTask = new SetRouteStatus();
            if (!GlobalScope.offlineMode)
                asyncTask.execute();
        }
    }

    /**
     * On each job broadcast it shows refresh progress and, 3000 ms later, reloads: on the job tab
     * through refresh(), and otherwise through getGarminData. refreshItem must already have been
     * set by onCreateOptionsMenu.
     */
    class NotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (jobOptionLayout != null && jobOptionLayout.getVisibility() == View.VISIBLE) {
                Log.i(TAG, "Job Option tab");
                isRefreshing = true;
                refreshItem.setActionView(R.layout.action_bar_indeterminate_progress);
                refreshItem.setOnMenuItemClickListener(null);
                final android.os.Handler handler = new android.os.Handler();
                // The Handler is made in onReceive, which runs on the main thread for a receiver
                // registered this way, so the delayed reload also runs on the main thread.
                handler.postDelayed(() -> refresh(), 3000);
            } else {
                Log.i(TAG, "Route Option tab");
                isRefreshing = true;
                refreshItem.setActionView(R.layout.action_bar_indeterminate_progress);
                refreshItem.setOnMenuItemClickListener(null);
                final android.os.Handler handler = new android.os.Handler();
                handler.postDelayed(() -> getGarminData(), 3000);
            }

        }
    }
}
