/*
 * Runs as the entry screen. It sets up the shared GlobalScope state, then checks connectivity on a
 * background task before showing the sign-in choices. NetworkUtil sets GlobalScope.offlineMode by
 * probing the server with a socket. On the UI thread it then either goes straight to CompanyLogin,
 * when an earlier Sign In saved "skipSplash", or reveals the hidden login section. Sign In saves
 * that flag and opens CompanyLogin. Demo marks a demo account and runs checkCompanyLogin, which
 * relies on offlineMode and, on a good server reply, fills userInfo and userList before opening
 * WorkerLogin.
 */
package insight.streeteagle.utility;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.galnovo.object.myInfo;
import com.galnovo.webservice.WebService;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;

import org.ksoap2.serialization.SoapObject;

public class SplashScreen extends Activity {
    Activity me;
    LinearLayout loginSection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_splash_screen);

        // Set before anything else because NetworkUtil.onPostExecute and OdometerFragment.setType
        // read preferences through GlobalScope.mApplication.
        GlobalScope.mApplication = (AppState) getApplicationContext();

        // The list is created only once and then shared, and each splash screen adds itself to it.
        if (GlobalScope.activityList == null) {
            GlobalScope.activityList = new ArrayList<Activity>();
        }
        me = this;
        GlobalScope.activityList.add(me);
        GlobalScope.isTAB = getResources().getBoolean(R.bool.isTab);

        PackageInfo packageInfo = null;
        try {
            packageInfo = me.getPackageManager().getPackageInfo(me.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // If the package lookup fails, GlobalScope.versionName keeps whatever value it had.
        if (packageInfo != null) {
            GlobalScope.versionName = packageInfo.versionName;
        }

        // setStatusBarColor needs Lollipop or later. The color is applied only when the window
        // draws the system bar backgrounds and the status bar is not translucent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.theme_color_dark));
        }

        loginSection = findViewById(R.id.login_layout);
        // Hidden until NetworkUtil finishes, so the sign-in choices appear only once offlineMode
        // has been set.
        loginSection.setVisibility(View.INVISIBLE);

        findViewById(R.id.btnSignIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saving this flag makes later launches skip the choice and go straight to
                // CompanyLogin.
                getSharedPreferences("UserPreferences", MODE_PRIVATE).edit().putBoolean("skipSplash", true).apply();

                Intent next = new Intent(me, CompanyLogin.class);
                next.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(next);
            }
        });

        findViewById(R.id.btnDemo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GlobalScope.isDemoAccount = true;
                checkCompanyLogin();
            }
        });


        new NetworkUtil().execute();
    }

    public void checkCompanyLogin() {
        try {
            // Relies on NetworkUtil having already set offlineMode.
            if (GlobalScope.offlineMode) {
                GlobalScope.displayMsg(me, "Cannot demo the application without an internet connection.");
                return;
            }

            WebService.currentAct = me;
            SoapObject result = WebService.InvokeMethod("utilityLogin");

            if (result != null) {
                String companyCheck = result.getProperty(0).toString();
                // Either an "[Error]" marker or "-1" counts as a failed reply, and the user is
                // told to contact support.
                if (companyCheck.contains("[Error]") || companyCheck.equals("-1")) {
                    GlobalScope.displayMsg(me, "Unable to demo application at the moment... contact support");
                } else {
                    // The reply is split on "±". The first piece is the customer id and the rest
                    // are usernames. For example "12±bob±amy" gives custID 12 and the sorted
                    // userList [amy, bob]. A username equal to the first piece is left out.
                    String[] userArray = companyCheck.split("±");
                    GlobalScope.userInfo = new myInfo();
                    // A first piece that is not a number throws NumberFormatException. The outer
                    // catch then prints only a fixed message and shows the user nothing.
                    GlobalScope.userInfo.custID = Integer.parseInt(userArray[0]);
                    GlobalScope.userInfo.username = "demo";
                    GlobalScope.userInfo.password = "demo";
                    GlobalScope.userList = new ArrayList<String>();
                    for (String u : userArray) {
                        if (!userArray[0].equals(u)) {
                            GlobalScope.userList.add(u);
                            Collections.sort(GlobalScope.userList);
                        }
                    }
                    GlobalScope.offlineMode = false;

                    // The Handler is bound to the calling thread's looper, which is the main
                    // thread when Demo is clicked. WorkerLogin opens after 200 ms.
                    new Handler().postDelayed(
                            new Runnable() {
                                public void run() {
                                    Intent next = new Intent(me, WorkerLogin.class);
                                    next.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    startActivity(next);
                                }
                            }, 200);
                }
            }
        } catch (Exception e1) {
            // Every failure in this method, including a failed call or a bad reply, ends here
            // without any message on screen.
            System.out.println("Yikes");
        }
    }

    private class NetworkUtil extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... voids) {
            // The socket check runs only when a network is reported available. No network means
            // offline at once.
            if (new CheckNetwork(SplashScreen.this).isNetworkAvailable()) {
                try {
                    // The connection is opened only to prove the server can be reached, and is
                    // closed at once. Any exception, such as a refusal or an unknown host, counts
                    // as offline.
                    Socket s = new Socket(CheckNetwork.host(), CheckNetwork.port());
                    s.close();
                    GlobalScope.offlineMode = false;
                } catch (Exception e3) {
                    // no internet connection
                    GlobalScope.offlineMode = true;
                }
            } else {
                GlobalScope.offlineMode = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // Runs on the UI thread after the probe, so offlineMode is set before either
            // CompanyLogin opens or the login section is shown.
            boolean skip = GlobalScope.mApplication.myPrefs().getBoolean("skipSplash", false);
            try {
                if (skip) {
                    Intent next = new Intent(me, CompanyLogin.class);
                    next.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(next);
                } else {
                    loginSection.setVisibility(View.VISIBLE);
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }
}
