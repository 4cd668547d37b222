/*
 * Lets a worker pick a username from a searchable list and enter a password, then logs that worker
 * in over web service calls, or from the local database when the app is offline. The login button
 * runs NetworkUtil, which probes the server with a socket to set GlobalScope.offlineMode and then
 * calls attemptLogin; that validates the form and showProgress starts checkWorkerLogin on a
 * background thread. checkWorkerLogin may first reload the company's worker list, then fetches the
 * worker's details, fills GlobalScope.userInfo and many GlobalScope flags, and queues a
 * DatabaseIntent job, or goes straight to doGCM for the demo account. DatabaseReceiver, registered
 * in onCreate, reacts to the result broadcast and moves on to DrawerActivity. State is shared
 * through GlobalScope static fields and the "UserPreferences" shared preferences, and UI changes
 * from worker threads are posted back with runOnUiThread.
 */
package insight.streeteagle.utility;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galnovo.background.DatabaseIntent;
import com.galnovo.object.myInfo;
import com.galnovo.searchspinner.SearchSpinnerAdapter;
import com.galnovo.searchspinner.SearchableSpinner;
import com.galnovo.webservice.WebService;

import java.lang.reflect.Type;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

public class WorkerLogin extends AppCompatActivity {
    //region DECLARATIONS
    // UI references.
    private EditText mPasswordView;
    /**
     * The selected entry is copied into GlobalScope.userInfo.username, which is the name
     * checkWorkerLogin saves and logs in with.
     */
    private SearchableSpinner usernames;
    private Button btnLogin;
    private View mProgressView;
    private View mLoginFormView;
    private ImageView logoView;
    /**
     * Always this activity; it is used inside listeners and background threads and is also
     * published to GlobalScope.currentAct and WebService.currentAct.
     */
    private AppCompatActivity me;
    private Toolbar actionBar;
    /**
     * Loaded from the "autoLogin2" preference in loadDefaults. While true, checkWorkerLogin keeps
     * the stored password instead of reading the password field; attemptLogin sets it back to
     * false.
     */
    private boolean autoLogin = false;
    /**
     * Built over GlobalScope.userList and only when that list is non-null, so the selection
     * listener reads names from the same list the spinner shows.
     */
    private SearchSpinnerAdapter customSpinnerAdapter;
    /**
     * Registered near the end of onCreate and unregistered in onDestroy.
     */
    private DatabaseReceiver myBroadcastReceiver;
    //endregion

    //region ON CREATE

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_worker_login);
        try {
            me = this;
            // setStatusBarColor exists only from API 21, so the status bar colour is set only on
            // those versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.theme_color_dark));
            }
            // Code that reads these static fields treats this screen as the current activity from
            // here on.
            GlobalScope.currentAct = me;
            WebService.currentAct = me;
            // A null activity list means the company login screen has not set up the app state, so
            // that screen is started instead and this one finishes.
            if (GlobalScope.activityList == null) {
                Intent rootInt = new Intent(me, CompanyLogin.class);
                rootInt.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(rootInt);
                finish();
            }//endif
            // Tracked so the back key handler can finish every screen in the list.
            GlobalScope.activityList.add(me);

            actionBar = findViewById(R.id.toolbar);
            // Kept hidden until the code below decides between auto login and the visible form.
            actionBar.setVisibility(View.GONE);

            findViewById(R.id.lblChangeCompany).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Drops the stored company password and the "autoLogin1" flag; without
                            // "cPass", checkWorkerLogin also skips reloading the worker list.
                            getSharedPreferences("UserPreferences", MODE_PRIVATE).edit().remove("cPass").remove("autoLogin1").remove("cPass").remove("autoLogin1").apply();
                            Intent rootInt = new Intent(me, CompanyLogin.class);
                            rootInt.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            startActivity(rootInt);
                            finish();
                        }
                    });

            // Set up the login form.
            mLoginFormView = findViewById(R.id.login_form);
            //noinspection ConstantConditions
            mProgressView = findViewById(R.id.login_progress);
            logoView = findViewById(R.id.logo);
            mPasswordView = findViewById(R.id.txtPassword);

            usernames = findViewById(R.id.workerSpin);
            btnLogin = findViewById(R.id.btnNext);
            logoView.setVisibility(View.GONE);
            // The network probe runs first and its onPostExecute calls attemptLogin, so
            // offlineMode is fresh when the attempt decides between online and offline.
            btnLogin.setOnClickListener(v -> {
                NetworkUtil networkAsyncTask = new NetworkUtil();
                networkAsyncTask.execute();
            });

            //noinspection ConstantConditions
            mPasswordView.setOnEditorActionListener((textView, id, keyEvent) -> {
                // Pressing Enter (IME_NULL) or a matching action id calls attemptLogin directly,
                // skipping the network probe, so offlineMode keeps its last value.
                if (id == R.id.txtUsername || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }//endif
                return false;
            });

            // The spinner is filled only when a worker list is already held in GlobalScope;
            // otherwise it stays empty.
            if (GlobalScope.userList != null) {
                //create spinner
                customSpinnerAdapter = new SearchSpinnerAdapter(me, GlobalScope.userList, usernames.getListView());
                usernames.setAdapter(customSpinnerAdapter);

                usernames.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position,
                                               long id) {
                        // Assumes GlobalScope.userInfo already exists; the username is the string
                        // form of the adapter item at the chosen position.
                        GlobalScope.userInfo.username = String.valueOf(customSpinnerAdapter.getItem(position));
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> spinnerAdapterView) {
                        Toast.makeText(WorkerLogin.this, "Nothing Selected", Toast.LENGTH_SHORT).show();

                    }//end onNothingSelected
                });
            }//endif
            // Must run after the adapter is set, because it selects the remembered worker, and
            // before the check below, because it loads autoLogin.
            loadDefaults();

            myBroadcastReceiver = new DatabaseReceiver();

            // The receiver reacts only to broadcasts carrying this result action with the default
            // category.
            IntentFilter filter = new IntentFilter("com.galnovo.WorkerLogin.RESULT");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            registerReceiver(myBroadcastReceiver, filter);
            // log in right away only when the stored auto login is allowed, or for the demo account
            boolean allowAutoLogin = GlobalScope.mApplication.myPrefs().getBoolean("allowAutoLogin", true);
            // && binds tighter than ||, so this reads (autoLogin && allowAutoLogin) ||
            // isDemoAccount; the demo account logs in straight away whatever the stored flags say.
            if (autoLogin && allowAutoLogin || GlobalScope.isDemoAccount) {
                mLoginFormView.setVisibility(View.GONE);
                mProgressView.setVisibility(View.VISIBLE);
                logoView.setVisibility(View.VISIBLE);
                actionBar.setVisibility(View.GONE);
                // Auto login reuses the remembered username and password from myPrefs; the demo
                // account overrides both with fixed values.
                GlobalScope.userInfo.username = GlobalScope.mApplication.myPrefs().getString("username", "");
                GlobalScope.userInfo.password = GlobalScope.mApplication.myPrefs().getString("userpass", "");
                if(GlobalScope.isDemoAccount){
                    GlobalScope.userInfo.username = "demo";
                    GlobalScope.userInfo.password = "demo";
                }//endif
                // checkWorkerLogin makes network calls, which Android does not allow on the main
                // thread, so it runs on its own thread. This path does not run NetworkUtil, so
                // offlineMode is whatever an earlier step left.
                Thread checkWorkerThread = new Thread(() -> {
                    checkWorkerLogin();
                });
                checkWorkerThread.start();
            } else {

                // Manual path: show the form and toolbar titled "Login" and hide the progress
                // views.
                mLoginFormView.setVisibility(View.VISIBLE);
                mProgressView.setVisibility(View.GONE);
                logoView.setVisibility(View.GONE);
                actionBar.setVisibility(View.VISIBLE);
                actionBar.setTitle("Login");
            }//endif
        } catch (Exception ex) {
            // A failure anywhere in setup is only printed, leaving the screen in whatever state it
            // reached.
            ex.printStackTrace();
        }//end try/catch
    }
    //endregion

    private void loadDefaultScreen() {
        // Turns the user's stored start screen, or else the customer's start screen, into
        // GlobalScope.lastScreenType. Example: stored "none" and customerStartScreen "HOS" give
        // "hos", which becomes "electronic logbook" and then lastScreenType "hos".
        String defaultScreen = GlobalScope.mApplication.myPrefs().getString("defaultScreen", "none");
        // Only the customer value is lowercased; a stored value must already be lowercase to match
        // a case below.
        if (defaultScreen.equals("none"))
            defaultScreen = GlobalScope.customerStartScreen.toLowerCase();
        if (defaultScreen.equals("hos"))
            defaultScreen = "electronic logbook";

        // Several names share one target, and anything not listed, including "none", falls through
        // to "timeclock".
        switch (defaultScreen) {
            case "electronic logbook":
            case "electronic driver logs":
            case "hours of service":
                GlobalScope.lastScreenType = "hos";
                break;
            case "asset tracking":
                GlobalScope.lastScreenType = "asset tracking";
                break;
            case "maintenance":
                GlobalScope.lastScreenType = "maintenance";
                break;
            case "messages":
                GlobalScope.lastScreenType = "messages";
                break;
            case "dispatch":
            case "dynamic dispatch":
                GlobalScope.lastScreenType = "dispatch";
                break;
            case "intercomm":
                GlobalScope.lastScreenType = "ptt";
                break;
            case "forms":
                GlobalScope.lastScreenType = "forms";
                break;
            case "fuel":
                GlobalScope.lastScreenType = "fuel";
                break;
            case "my score":
                GlobalScope.lastScreenType = "my score";
                break;
            default:
                GlobalScope.lastScreenType = "timeclock";
        }//end switch
    }//end routine

    /**
     * Sets the default action, start screen and spinner selection from preferences and loads the
     * autoLogin flag.
     */
    private void loadDefaults() {

        // Resolved lazily from the application context, which is cast to AppState.
        if (GlobalScope.mApplication == null) {
            GlobalScope.mApplication = (AppState) me.getApplicationContext();
        }//endif
        GlobalScope.defaultAction = GlobalScope.mApplication.myPrefs().getString("defaultAction", "none");
        // "none" is the preference default and is stored in GlobalScope as an empty string.
        if (GlobalScope.defaultAction.equals("none"))
            GlobalScope.defaultAction = "";

        loadDefaultScreen();

        // Example: userList [anna, bob] and remembered "bob" select position 1. A remembered name
        // missing from the list leaves the selection as it is; no remembered name selects the
        // first item.
        String prevUsername = GlobalScope.mApplication.myPrefs().getString("username", "");
        if (!prevUsername.isEmpty()) {
            if (GlobalScope.userList != null && GlobalScope.userList.contains(prevUsername)) {
                int spinPos = GlobalScope.userList.indexOf(prevUsername);
                usernames.setSelectedItem(spinPos);
            }//endif

        } else {
            usernames.setSelectedItem(0);
        }//endif

        // Read last, since onCreate checks it right after this returns.
        autoLogin = GlobalScope.mApplication.myPrefs().getBoolean("autoLogin2", false);
    }//end routine


    //region WEB SERVICE CALLS
    private void checkWorkerLogin() {
        // Runs off the main thread. It first optionally reloads the company's worker list, then
        // saves credentials, then either asks the server for the worker's details or, offline,
        // asks the local database for them.
        try {
            boolean loadFromServer = false;
            // The worker list is refetched only online and only when no customer is known yet (no
            // userInfo, or custID -1).
            if (!GlobalScope.offlineMode) {
                //load workers
                if (GlobalScope.userInfo == null || GlobalScope.userInfo.custID == -1) {
                    loadFromServer = true;
                }//endif
                String logUsername;
                String cPassword = "";
                String allUsers = "";

                // Both the company name and its password must be stored for the refetch below to
                // run.
                logUsername = GlobalScope.mApplication.myPrefs().getString("company", "");
                cPassword = GlobalScope.mApplication.myPrefs().getString("cPass", "");

                //region LOG USE
                ApplicationLogs.appendLogInFile(GlobalScope.userInfo.username + "\t" +
                        Build.VERSION.RELEASE + "\t" +
                        Build.MODEL);
                //endregion
                if (loadFromServer && !logUsername.equals("") && !cPassword.equals("")) {
                    SoapObject objUtilityLogin;
                    // A null result means no response. A result containing "[Error]" or equal to
                    // "-1" is a rejection, and then userInfo and the list stay as they were.
                    objUtilityLogin = WebService.InvokeMethod("utilityLogin");
                    if (objUtilityLogin != null) {
                        String loginResult = objUtilityLogin.getProperty(0).toString();
                        if (!loginResult.contains("[Error]") && !loginResult.equals("-1")) {
                            // The first token is the customer ID and the rest are worker names.
                            // Example: "42±Bob±anna" gives custID 42 and, after sorting, [anna,
                            // Bob]. Any name equal to the first token is skipped.
                            String[] tmpComps = loginResult.split("±");

                            //region COMPANY INFO
                            // a fresh userInfo keeps the worker picked (or remembered)
                            String pickedUsername = GlobalScope.userInfo.username;
                            // The new myInfo starts with every field at its default, so only
                            // custID, the picked username and the stored password are carried
                            // over.
                            GlobalScope.userInfo = new myInfo();
                            GlobalScope.userInfo.custID = Integer.parseInt(tmpComps[0]);
                            GlobalScope.userInfo.username = pickedUsername;
                            GlobalScope.userInfo.password = GlobalScope.mApplication.myPrefs().getString("userpass", "");
                            GlobalScope.userList = new ArrayList<>();
                            for (String tmpName : tmpComps) {
                                if (!tmpComps[0].equals(tmpName)) {
                                    GlobalScope.userList.add(tmpName);
                                    allUsers += "," + tmpName;
                                }//endif
                            }//end for each username


                            //endregion
                            Collections.sort(GlobalScope.userList, String.CASE_INSENSITIVE_ORDER);
                        }//endif all good
                    }//endif
                }//endif
            }//endif
            // The demo account never saves credentials. Otherwise the typed password is used
            // unless this is an auto login, and both values are written before the server answers.
            if (!GlobalScope.isDemoAccount) {
                if (!autoLogin)
                    GlobalScope.userInfo.password = mPasswordView.getText().toString();

                // apply() writes in the background; the failure branch below removes these keys
                // again.
                getSharedPreferences("UserPreferences", MODE_PRIVATE).edit().putString("username", GlobalScope.userInfo.username).putString("userpass", GlobalScope.userInfo.password).apply();
            }

            // Offline, the details come from the database job further down instead of the server.
            if (!GlobalScope.offlineMode) {
                //region check login
                SoapObject objLogin;
                // The reply is either "FAIL|" plus a message, or a success prefix plus a JSON
                // object.
                objLogin = WebService.InvokeMethod("getWorkerInformation");

                if (objLogin != null) {
                    String LoginResult = objLogin.getProperty(0).toString();
                    if (LoginResult.startsWith("FAIL|")) {
                        // On failure the stored credentials and the "autoLogin2" flag are removed,
                        // so the next launch shows the form instead of retrying the same login.
                        final String errLogin = LoginResult.replace("FAIL|", "");
                        getSharedPreferences("UserPreferences", MODE_PRIVATE).edit().remove("username").remove("userpass").remove("autoLogin2").apply();

                        // Views may only be changed on the main thread, so the form is restored
                        // there together with the server's message.
                        me.runOnUiThread(() -> {

                            mLoginFormView.setVisibility(View.VISIBLE);
                            actionBar.setVisibility(View.VISIBLE);
                            actionBar.setTitle("Login");
                            mProgressView.setActivated(false);
                            mProgressView.setVisibility(View.GONE);
                            logoView.setActivated(false);
                            logoView.setVisibility(View.GONE);
                            GlobalScope.displayMsg(me, errLogin);

                        });
                    } else {
                        //region SAVE INFO
                        if (!GlobalScope.isDemoAccount)
                            getSharedPreferences("UserPreferences", MODE_PRIVATE).edit().putBoolean("autoLogin2", true).apply();
                        //region GET FULL LOGIN INFO
                        LoginResult = LoginResult.replace("SUCCESS|", "").trim().replace("SUCESS|", "").trim();
                        Gson gson = new Gson();
                        Type type = new TypeToken<HashMap<String, String>>() {
                        }.getType();
                        HashMap<String, String> map = gson.fromJson(LoginResult, type);

                        // driverID, permissions and driverStatus are read without containsKey, so
                        // a reply missing one of them throws and ends in the catch at the bottom
                        // with no UI change.
                        GlobalScope.userInfo.driverID = Integer.parseInt(map.get("driverID"));
                        GlobalScope.userInfo.permissions = map.get("permissions");
                        GlobalScope.userInfo.isLiveRoute = Boolean.parseBoolean(map.get("isLiveRoute"));
                        GlobalScope.userInfo.jobLabel = map.get("jobLabel");
                        GlobalScope.userInfo.liveRouteSkipStatus = map.get("liveRouteSkipStatus");
                        GlobalScope.userInfo.liveRouteCompletedStatus = map.get("liveRouteCompletedStatus");
                        GlobalScope.isDebugging = GlobalScope.userInfo.permissions.contains("debug");
                        // The character class splits on a literal pipe, so "On|Off|Sleeper" gives
                        // three statuses.
                        GlobalScope.driverStatus = map.get("driverStatus").split("[\\|]");

                        if (map.containsKey("jobLabel")) {

                            GlobalScope.jobLabel = map.get("jobLabel");
                        }//endif
                        if (map.containsKey("jobStatus")) {
                            GlobalScope.jobStatus = map.get("jobStatus").split("[\\|]");

                        }//endif
                        if (map.containsKey("mySayID"))
                            GlobalScope.userInfo.mySayID = map.get("mySayID");
                        if (map.containsKey("mySayToken"))
                            GlobalScope.userInfo.mySayToken = map.get("mySayToken");
                        else
                            GlobalScope.userInfo.mySayToken = "";
                        // Each boolean flag is reset first and turned on only when its key holds
                        // "true" in any letter case; a missing key leaves it false.
                        GlobalScope.userInfo.isIButton = false;

                        if (map.containsKey("isButtonID") && map.get("isButtonID").toLowerCase().equals("true"))
                            GlobalScope.userInfo.isIButton = true;

                        if (map.containsKey("vehicleEID"))
                            GlobalScope.userInfo.setcurrentVehicleEID(map.get("vehicleEID"));

                        if (map.containsKey("showTutorial") && map.get("showTutorial").toLowerCase().equals("true"))
                            GlobalScope.mApplication.myPrefs().edit().putBoolean("HOS_SHOWCASE", true).apply();

                        // Any permissions string containing "MIDAVIK" is replaced as a whole by
                        // "Hos".
                        if (GlobalScope.userInfo.permissions.contains("MIDAVIK")) {
                            GlobalScope.userInfo.permissions = "Hos";
                        }//endif

                        GlobalScope.useSerial = false;
                        if (map.containsKey("serialPortEnabled") && map.get("serialPortEnabled").toLowerCase().equals("true"))
                            GlobalScope.useSerial = true;

                        // Unlike the flags above, this one defaults to true and only an explicit
                        // "false" turns it off.
                        GlobalScope.userInfo.sendLogDetails = true;
                        if (map.containsKey("sendLogInfo") && map.get("sendLogInfo").toLowerCase().equals("false")) {
                            GlobalScope.userInfo.sendLogDetails = false;
                        }//endif
                        GlobalScope.customerStartScreen = "none";
                        if (map.containsKey("defaultStart")) {
                            GlobalScope.customerStartScreen = map.get("defaultStart");
                        }//endif
                        GlobalScope.checkTimeclockPermission = false;
                        if (map.containsKey("checkTimeClockPermission") && map.get("checkTimeClockPermission").toLowerCase().equals("true")) {
                            GlobalScope.checkTimeclockPermission = true;
                        }//endif

                        // A worker with "Hos" permission who has no start screen of their own and
                        // no customer default gets "hos", saved so it persists.
                        if (GlobalScope.userInfo.permissions.contains("Hos") && GlobalScope.mApplication.myPrefs().getString("defaultScreen", "none").equals("none") && GlobalScope.customerStartScreen.equals("none")) {
                            GlobalScope.mApplication.myPrefs().edit().putString("defaultScreen", "hos").apply();
                            GlobalScope.lastScreenType = "hos";
                        }//endif

                        // The comparison ignores case. When a different worker logs in, global
                        // objects from the previous user are cleared before the new name is
                        // recorded.
                        GlobalScope.previousUser = GlobalScope.mApplication.myPrefs().getString("LAST_USER_LOGIN", "");
                        if (!GlobalScope.previousUser.equalsIgnoreCase(GlobalScope.userInfo.username)) {
                            GlobalScope.removeAllGlobalObject();
                        }//endif
                        GlobalScope.mApplication.myPrefs().edit().putString("LAST_USER_LOGIN", GlobalScope.userInfo.username).apply();

                        // Recomputed because customerStartScreen and possibly "defaultScreen" were
                        // just updated from the reply.
                        loadDefaultScreen();
                        //endregion

                        FirebaseCrashlytics.getInstance().setCustomKey("username", GlobalScope.userInfo.username);
                        FirebaseCrashlytics.getInstance().setCustomKey("last_UI_action", "logging_in");

                        //region SAVE LOGIN
                        SharedPreferences UserPrefs = getSharedPreferences("UserPreferences", MODE_PRIVATE);
                        // The customer and driver IDs are stored as longs together with a marker
                        // that user info is defined.
                        UserPrefs.edit().putString("userInfoDefined", "true")
                                .putLong("userCustomerID", GlobalScope.userInfo.custID)
                                .putLong("userDriverID", GlobalScope.userInfo.driverID).apply();
                        if (!GlobalScope.isDemoAccount) {
                            // The single entry holds, in order: driverID, permissions, raw
                            // driverStatus, jobLabel, jobStatus joined back with "|", mySayID,
                            // mySayToken, an empty slot and isIButton.
                            GlobalScope.databaseOjectList = new ArrayList<>();
                            // stored as the "±" list DatabaseIntent reads back offline
                            GlobalScope.databaseOjectList.add(TextUtils.join("±", new Object[]{GlobalScope.userInfo.driverID, GlobalScope.userInfo.permissions, map.get("driverStatus"), GlobalScope.jobLabel, TextUtils.join("|", GlobalScope.jobStatus), GlobalScope.userInfo.mySayID, GlobalScope.userInfo.mySayToken, "", GlobalScope.userInfo.isIButton}));
                            Intent workerIntent = new Intent(me, DatabaseIntent.class);
                            workerIntent.putExtra("database", "Worker");
                            workerIntent.putExtra("action", "Add");

                            // This path does not call doGCM; moving on to the drawer happens in
                            // DatabaseReceiver.
                            DatabaseIntent.enqueueWork(me, workerIntent);
                        } else {
                            // The demo account skips local storage and continues straight away on
                            // the main thread.
                            me.runOnUiThread(() -> doGCM());
                        }//endif
                        //endregion
                        //endregion

                    }//endif valid
                } else {
                    // No reply at all: the form comes back with a retry message, while the
                    // credentials saved above stay stored.
                    me.runOnUiThread(() -> {
                        mLoginFormView.setVisibility(View.VISIBLE);
                        actionBar.setVisibility(View.VISIBLE);
                        actionBar.setTitle("Login");
                        mProgressView.setVisibility(View.GONE);
                        logoView.setVisibility(View.GONE);
                        GlobalScope.displayMsg(me, "Unable to reach the server. Please try again.");
                    });
                }//endif login obj is not null
                //endregion
            } else {
                // Offline login asks the database job for the stored worker; DatabaseReceiver
                // handles the outcome.
                Intent workerIntent = new Intent(me, DatabaseIntent.class);
                workerIntent.putExtra("database", "Worker");
                workerIntent.putExtra("action", "Get");

                DatabaseIntent.enqueueWork(me, workerIntent);
            }//endif
        }catch (Exception ex) {
            // Errors are only printed, so the progress views may stay on screen.
            ex.printStackTrace();
        }//end try/catch
    }
    //endregion

    //region APP METHODS

    public void attemptLogin() {
        // A login the user starts sends the typed password, also after a failed auto login.
        autoLogin = false;
        // Reset errors.
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        String password = mPasswordView.getText().toString();
        // Example: an empty password with the form visible shows an error and focuses the field;
        // with the form hidden during auto login the check is skipped.
        boolean cancel = false;
        View focusView = null;

        // Check if the password is valid.
        if (TextUtils.isEmpty(password) && mLoginFormView.getVisibility() == View.VISIBLE) {
            mPasswordView.setError("Please enter a password.");
            focusView = mPasswordView;
            cancel = true;
        }//endif

        // Only an online attempt starts a login; offline, this path shows the connection message
        // and does not try the local database.
        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else if (!GlobalScope.offlineMode) {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            showProgress(true);

        } else {
            GlobalScope.displayMsg(me, getString(R.string.net_connection));
        }//endif
    }//end login attempt


    @SuppressLint("NewApi")
    public void showProgress(final boolean show) {

        // Whatever the value of show, a new login thread is started below; the only call passes
        // true.
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        logoView.setVisibility(show ? View.VISIBLE : View.GONE);
        mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        // Runs the login off the main thread because checkWorkerLogin makes network calls.
        Thread checkLoginThread = new Thread(() -> {
            checkWorkerLogin();
        });
        checkLoginThread.start();

    }//end showprogress
    //endregion

    //region GCM SERVICE
    @SuppressLint("NewApi")
    public void doGCM() {
        //check for GCM registration
        if (GlobalScope.mApplication.checkPlayServices(me)) {
            // getToken may return null while the token is still being generated, in which case
            // nothing is sent.
            GlobalScope.mApplication.regid = FirebaseInstanceId.getInstance().getToken();
        }//endif
        if (GlobalScope.mApplication.regid != null) {
            GlobalScope.registrationID = GlobalScope.mApplication.regid;
            GlobalScope.mApplication.sendRegistrationIdToBackend();
        }//endif
        goToDrawer();
    }//end routine

    public void goToDrawer() {
        // Opens the drawer, starts the device data source and finishes this screen.
        FirebaseCrashlytics.getInstance().setCustomKey("username", GlobalScope.userInfo.username);
        Intent rootInt = new Intent(me, DrawerActivity.class);
        rootInt.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(rootInt);

        // initialUsbCheck is read below only after this call has been made.
        AppState.getInstance().startInitialUSbCheck();
        // A known connected IMEI takes priority; otherwise, when the initial USB check is not set,
        // a non-serial setup restarts data transmission and a serial setup starts the USB service.
        if (!GlobalScope.connectedIMEI.equals("")) {
            //autoassign vehicle to driver
            AppState.getInstance().autoAssignVehicle(GlobalScope.connectedIMEI);
        } else if (!GlobalScope.useSerial && !AppState.getInstance().initialUsbCheck) {
            AppState.getInstance().stopDataTransmission();
            AppState.getInstance().startDataTransmission();
        } else if (GlobalScope.useSerial && !AppState.getInstance().initialUsbCheck) {
            AppState.getInstance().startUSBService();
        }//endif

        finish();
    }//end routine
    //endregion


    //region ON RESUME
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // unregisterReceiver throws when the receiver was never registered, for example when
            // onCreate failed first, so the call is guarded.
            unregisterReceiver(myBroadcastReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }//end try/catch
    }//end on Destroy

    /**
     * When true, the next onResume clears it and recreates the activity.
     */
    boolean shouldRestart = false;


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // Up navigation clears the same company keys as the change-company link, then
                // returns to the parent activity, rebuilding the back stack when it belongs to
                // another task.
                getSharedPreferences("UserPreferences", MODE_PRIVATE).edit().remove("cPass").remove("autoLogin1").apply();
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
                } else {
                    NavUtils.navigateUpTo(this, upIntent);
                }//endif
                return true;
        }//end switch

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (GlobalScope.activityList != null) {
                try {
                    // Finishes and removes the tracked activities front to back until the list is
                    // empty; an error only logs its message.
                    while (!GlobalScope.activityList.isEmpty()) {
                        Activity act = GlobalScope.activityList.get(0);
                        act.finish();
                        GlobalScope.activityList.remove(0);
                    }//end for each activity
                } catch (Exception ex) {
                    Log.d("SE-UTILITY", ex.getMessage());
                }//end try/catch
            }//endif
            finish();
        } else if (keyCode == KeyEvent.KEYCODE_HOME) {
            finish();
            // finishAffinity exists only from API 16, hence the version check.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {//Android 4.1
                me.finishAffinity();
            }
        }//endif
        // The key is still passed on, so the default handling for it also runs.
        return super.onKeyDown(keyCode, event);
    }//end onKeyDown

    @Override
    public void onResume() {
        super.onResume();

        try {
            // Tells AppState that this screen is in the foreground; onPause reports the opposite.
            AppState.getInstance().activityResumed();
            if (shouldRestart) {
                shouldRestart = false;
                recreate();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }//end try/catch
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            AppState.getInstance().activityPaused();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //endregion

    private boolean checkMySayApp() {
        return true;
    }

    //region DATABASE RECEIVER
    private class DatabaseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "status" extra is treated as an empty string.
            String tmpAction = "";
            if (intent.getStringExtra("status") != null) {
                tmpAction = intent.getStringExtra("status");
            }//endif

            boolean isLocalDB = false;

            if (intent.getBooleanExtra("DB", false))
                isLocalDB = true;

            // Status "read" without the "DB" flag means no stored worker login was found, so the
            // form is shown again with an explanation.
            if (tmpAction.equals("read") && !isLocalDB) {
                me.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //Do something on UiThread
                        mLoginFormView.setVisibility(View.VISIBLE);
                        actionBar.setVisibility(View.VISIBLE);
                        actionBar.setTitle("Login");
                        mProgressView.setVisibility(View.GONE);
                        logoView.setVisibility(View.GONE);
                        GlobalScope.displayMsg(me, "Worker login has not been stored for offline usage yet.");
                    }

                });
            } else {
                // Every other result, including an empty status, counts as success: credentials
                // are saved and the app moves on, refreshing the push token only when online.
                getSharedPreferences("UserPreferences", MODE_PRIVATE).edit().putString("username", GlobalScope.userInfo.username).putString("userpass", GlobalScope.userInfo.password).apply();

                if (!GlobalScope.offlineMode) {
                    doGCM();
                } else {
                    goToDrawer();
                }//endif

            }//endif
        }//end routine
    }//end receiver class


    //endregion

    //region NETWORK UTILS
    private class NetworkUtil extends AsyncTask<Void, Void, String> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {

            // Offline is assumed when no network is available or a TCP connection to the service
            // host and port fails; the socket is closed at once, since only reachability matters.
            boolean netConnected = new CheckNetwork(WorkerLogin.this).isNetworkAvailable();

            if (netConnected) {
                try {
                    Socket sock = new Socket(CheckNetwork.host(), CheckNetwork.port());
                    sock.close();
                    GlobalScope.offlineMode = false;
                } catch (Exception ex) {
                    GlobalScope.offlineMode = true;
                }//end try/catch
            } else {
                GlobalScope.offlineMode = true;
            }//endif
            return null;
        }//end routine


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Runs on the main thread once offlineMode is set, so attemptLogin can update the form
            // directly.
            attemptLogin();
        } // end routine
    }//end network util
    //endregion
}//end class
