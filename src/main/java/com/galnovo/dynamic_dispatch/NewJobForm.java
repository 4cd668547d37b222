/*
 * Collects a customer name, job ID and notes, and on save sends them with the device's current
 * position to the "addAdHocJob" web method, closing the screen when the reply contains "Success".
 * The save item's listener checks the customer field, fills a blank job ID with a random UUID and
 * builds the payload. onResume and onPause report the screen's visibility to AppState.
 */
package com.galnovo.dynamic_dispatch;

import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.galnovo.webservice.WebService;

import insight.streeteagle.utility.AppState;
import insight.streeteagle.utility.GlobalScope;
import insight.streeteagle.utility.R;

import java.util.UUID;

import org.ksoap2.serialization.SoapObject;

public class NewJobForm extends AppCompatActivity {
    AppCompatActivity me;
    EditText customer;
    EditText jobID;
    EditText services;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.job_form);
        me = this;
        // setStatusBarColor only exists from API 21, so older devices keep the default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.theme_color_dark));
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("New Job");
        }
        customer = (EditText) findViewById(R.id.txtCustomer);
        jobID = (EditText) findViewById(R.id.txtJobID);
        services = (EditText) findViewById(R.id.txtJobNotes);
        // Each field is capped at 200 characters; setFilters replaces any filters set by the
        // layout.
        jobID.setFilters(new InputFilter[] { new InputFilter.LengthFilter(200) });
        customer.setFilters(new InputFilter[] { new InputFilter.LengthFilter(200) });
        services.setFilters(new InputFilter[] { new InputFilter.LengthFilter(200) });

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first stops repeated menu creation from stacking a second copy of send_msg.
        menu.clear();
        getMenuInflater().inflate(R.menu.send_msg, menu);
        MenuItem item = menu.getItem(0);
        item.setIcon(R.drawable.ic_action_save);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem mi) {
                // Only an empty name is rejected; a name made of spaces passes.
                if(customer.getText().toString().length() == 0) {
                    GlobalScope.displayMsg(me, "You must enter a customer name");
                    return false;
                }
                if (jobID.getText().toString().equals("")) {
                    // The generated ID is written into the field, so it is part of the payload and
                    // stays visible if the save fails.
                    jobID.setText(UUID.randomUUID().toString());

                }
                    // Fields are joined with "±" in the order customer, job ID, notes, latitude,
                    // longitude, with line breaks in the notes turned into "<br>", for example
                    // "Depot±J1±a<br>b±51.5±-0.1". GlobalScope.currentLocation must be set before
                    // saving.
                    WebService.setExtra(customer.getText().toString() + "±" + jobID.getText().toString() + "±" + services.getText().toString().replace("\n","<br>") + "±" + GlobalScope.currentLocation.getLatitude() + "±" + GlobalScope.currentLocation.getLongitude());
                    SoapObject result = WebService.InvokeMethod("addAdHocJob");
                String msgSent = "";
                if (result != null) {
                    msgSent = result.getProperty(0).toString();
                    Toast.makeText(me, msgSent, Toast.LENGTH_SHORT).show();
                    // On any other reply the message is toasted and the form stays open.
                    if(msgSent.contains("Success")) me.finish();
                }

                 // Returns true whether or not the call produced a result.
                 return true;

            }
        });
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Failures from AppState are printed and ignored so the lifecycle callback still
            // completes.
            AppState.getInstance().activityResumed();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            AppState.getInstance().activityPaused();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
