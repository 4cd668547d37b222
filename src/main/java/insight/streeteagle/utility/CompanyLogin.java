/*
 * onCreate registers a receiver for the "com.galnovo.CompanyLogin.RESULT" broadcast, then either
 * signs in at once with the stored login or waits for the button or the keyboard's done key.
 * signIn shows the progress view and, on a background thread, decides GlobalScope.offlineMode. It
 * then either asks the server (checkCompanyLogin) or asks DatabaseIntent for the stored company
 * (readStoredCompany). Neither path opens the next screen itself: both hand their data to
 * DatabaseIntent through GlobalScope.databaseOjectList, and DatabaseReceiver moves on to
 * WorkerLogin when the reply arrives. Failures reach the user through loginFailed.
 */
package insight.streeteagle.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.galnovo.background.DatabaseIntent;
import com.galnovo.object.myInfo;
import com.galnovo.webservice.WebService;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;

import org.ksoap2.serialization.SoapObject;

/**
 * Company sign-in. Online it asks the server (utilityLogin) for the company's id and worker names
 * and stores them for offline use; offline it reads what was stored. Then WorkerLogin opens. A
 * remembered company login (autoLogin1) signs in at once.
 */
public class CompanyLogin extends AppCompatActivity {
    private CompanyLogin me;
    private EditText txtCompany;
    private EditText txtPassword;
    private View loginForm;
    private View progressView;
    private DatabaseReceiver myBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_company_login);
        me = this;
        // Must be set before the myPrefs() call below, which reads its preferences from this
        // object.
        if (GlobalScope.mApplication == null) {
            GlobalScope.mApplication = (AppState) getApplicationContext();
        }//endif
        // Per GlobalScope, a null list is how WorkerLogin spots a restarted process, so creating
        // it here marks the login flow as started.
        if (GlobalScope.activityList == null) {
            GlobalScope.activityList = new ArrayList<>();
        }//endif
        GlobalScope.activityList.add(me);
        GlobalScope.currentAct = me;
        WebService.currentAct = me;

        loginForm = findViewById(R.id.company_login_form);
        progressView = findViewById(R.id.company_login_progress);
        txtCompany = findViewById(R.id.txtCompanyUser);
        txtPassword = findViewById(R.id.txtCompanyPassword);
        Button btnSignIn = findViewById(R.id.btnCompanySignIn);

        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });
        txtPassword.setOnEditorActionListener((textView, id, keyEvent) -> {
            // IME_NULL covers the Enter key of a hardware keyboard; both run the same checks as
            // the button.
            if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                attemptLogin();
                return true;
            }//endif
            return false;
        });

        // Registered before the automatic sign-in below can start, so a DatabaseIntent reply to
        // that sign-in is not missed.
        myBroadcastReceiver = new DatabaseReceiver();
        IntentFilter filter = new IntentFilter("com.galnovo.CompanyLogin.RESULT");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(myBroadcastReceiver, filter);

        SharedPreferences prefs = GlobalScope.mApplication.myPrefs();
        String company = prefs.getString("company", "");
        String cPass = prefs.getString("cPass", "");
        txtCompany.setText(company);
        // autoLogin1 is set only after a successful online check and removed when the server
        // rejects the login, so a rejected password is not tried again on the next launch.
        if (prefs.getBoolean("autoLogin1", false) && !company.isEmpty() && !cPass.isEmpty()) {
            txtPassword.setText(cPass);
            signIn(company, cPass);
        } else {
            showProgress(false);
        }//endif
    }

    private void attemptLogin() {
        txtCompany.setError(null);
        txtPassword.setError(null);
        String company = txtCompany.getText().toString().trim();
        String password = txtPassword.getText().toString();
        // Only the first missing field is flagged and focused: the company first, then the
        // password.
        if (TextUtils.isEmpty(company)) {
            txtCompany.setError("Please enter the company user name.");
            txtCompany.requestFocus();
        } else if (TextUtils.isEmpty(password)) {
            txtPassword.setError("Please enter a password.");
            txtPassword.requestFocus();
        } else {
            signIn(company, password);
        }//endif
    }

    /**
     * Stores the company login (WebService reads it from the preferences) and checks it in the
     * background.
     */
    private void signIn(final String company, final String password) {
        // Saved before the check: if the server cannot be reached, the password stays stored; only
        // an explicit rejection removes it.
        getSharedPreferences("UserPreferences", MODE_PRIVATE).edit().putString("company", company).putString("cPass", password).apply();
        GlobalScope.isDemoAccount = false;
        WebService.currentAct = me;
        showProgress(true);
        // The socket probe and the SOAP call are network I/O, which Android does not allow on the
        // UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                checkNetwork();
                if (GlobalScope.offlineMode) {
                    readStoredCompany(company, password);
                } else {
                    checkCompanyLogin(company, password);
                }//endif
            }
        }, "MagentoBackground").start();
    }

    /**
     * Online needs both an active connection and a socket that opens to CheckNetwork's host and
     * port; for example, Wi-Fi that is connected but has no internet fails the socket and sets
     * offline mode.
     */
    private void checkNetwork() {
        if (new CheckNetwork(me).isNetworkAvailable()) {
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
    }

    private void checkCompanyLogin(String company, String password) {
        SoapObject result = WebService.InvokeMethod("utilityLogin");
        if (result == null) {
            loginFailed("Unable to reach the server. Please try again.");
            return;
        }//endif
        String companyCheck = result.getProperty(0).toString();
        // A rejection clears the password and the auto-login flag but keeps the company name, so
        // onCreate can still prefill it.
        if (companyCheck.contains("[Error]") || companyCheck.equals("-1")) {
            getSharedPreferences("UserPreferences", MODE_PRIVATE).edit().remove("cPass").remove("autoLogin1").apply();
            loginFailed("Invalid company user name or password.");
            return;
        }//endif
        try {
            // "<custID>±<user>±<user>…"
            String[] fields = companyCheck.split("±");
            myInfo info = new myInfo();
            // A reply whose first field is not a number throws here and ends in the catch as an
            // unexpected reply.
            info.custID = Integer.parseInt(fields[0]);
            info.username = company;
            info.password = password;
            ArrayList<String> users = new ArrayList<>();
            // Keeps every field that differs from the first. For example, "42±bob±Ann" gives
            // custID 42 and, after the case-insensitive sort, the users [Ann, bob].
            for (String name : fields) {
                if (!fields[0].equals(name))
                    users.add(name);
            }//end for each username
            Collections.sort(users, String.CASE_INSENSITIVE_ORDER);
            GlobalScope.userInfo = info;
            GlobalScope.userList = users;
            getSharedPreferences("UserPreferences", MODE_PRIVATE).edit().putBoolean("autoLogin1", true).apply();

            // keep it for offline use; DatabaseIntent answers with status "saved"
            GlobalScope.databaseOjectList = new ArrayList<>();
            // A new list replaces the old one, so no values from an earlier request reach
            // DatabaseIntent; it receives the names as one comma-joined string.
            GlobalScope.databaseOjectList.add(TextUtils.join(",", users));
            Intent companyIntent = new Intent(me, DatabaseIntent.class);
            companyIntent.putExtra("database", "Company");
            companyIntent.putExtra("action", "Add");
            // Control stops here; WorkerLogin opens only when DatabaseIntent's "saved" reply
            // reaches DatabaseReceiver.
            DatabaseIntent.enqueueWork(me, companyIntent);
        } catch (Exception ex) {
            ex.printStackTrace();
            loginFailed("Unexpected reply from the server: " + companyCheck);
        }//end try/catch
    }

    /**
     * Offline: DatabaseIntent reads the stored company and answers with status "read".
     */
    private void readStoredCompany(String company, String password) {
        // A fresh list with the company first and the password second, for DatabaseIntent's "Get".
        GlobalScope.databaseOjectList = new ArrayList<>();
        GlobalScope.databaseOjectList.add(company);
        GlobalScope.databaseOjectList.add(password);
        Intent companyIntent = new Intent(me, DatabaseIntent.class);
        companyIntent.putExtra("database", "Company");
        companyIntent.putExtra("action", "Get");
        DatabaseIntent.enqueueWork(me, companyIntent);
    }

    private void loginFailed(final String message) {
        // Called from the background thread, so the view changes and the message are posted to the
        // UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgress(false);
                GlobalScope.displayMsg(me, message);
            }
        });
    }

    private void showProgress(boolean show) {
        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    private void goToWorkerLogin() {
        Intent next = new Intent(me, WorkerLogin.class);
        next.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(next);
        // Finishing removes this screen, so Back from WorkerLogin does not return to the company
        // sign-in.
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Other screens set these shared fields while they run, so they are pointed back here
        // whenever this screen returns to the front.
        GlobalScope.currentAct = me;
        WebService.currentAct = me;
        AppState.getInstance().activityResumed();
    }

    @Override
    public void onPause() {
        super.onPause();
        AppState.getInstance().activityPaused();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; that error is only printed.
            unregisterReceiver(myBroadcastReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }//end try/catch
    }

    //region DATABASE RECEIVER
    private class DatabaseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any status other than "saved" or "read" is ignored, which leaves the progress view
            // showing.
            String status = intent.getStringExtra("status");
            if ("saved".equals(status)) {
                goToWorkerLogin();
            } else if ("read".equals(status)) {
                // A "read" reply without a true "DB" extra means nothing was stored for offline
                // use, so the form returns instead of moving on.
                if (intent.getBooleanExtra("DB", false)) {
                    goToWorkerLogin();
                } else {
                    showProgress(false);
                    GlobalScope.displayMsg(me, "This company login has not been stored for offline usage yet.");
                }//endif
            }//endif
        }//end routine
    }//end receiver class
    //endregion
}
