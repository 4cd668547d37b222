/*
 * Lets the user record one maintenance service for the vehicle passed in as JSON, then submits it
 * through the web service. onCreate decodes the intent extras into myInfo, serviceName and
 * maintIndex, wires the two collapsible form sections and the date controls, then checks the
 * current-date box so the listener fills odometer and operating time from myInfo. The save menu
 * item puts defaults in blank fields and builds a MaintHist from the form. It sends maintIndex,
 * the vehicle JSON and the record JSON as one ±-joined extra to serviceMaintenanceItem, and closes
 * the screen only when the reply does not start with FAIL|. myCalendar and sdf are shared by the
 * picker listener, the checkbox listener and the save step.
 */
package com.galnovo.maintenance;

import android.app.DatePickerDialog;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.galnovo.object.MaintHist;
import com.galnovo.object.VehicleMaintInfo;
import com.galnovo.webservice.WebService;

import insight.streeteagle.utility.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.ksoap2.serialization.SoapObject;

public class Service_Item_Screen extends AppCompatActivity
{
    /**
     * Reference to this activity for the anonymous listeners, which use it for Toasts and finish.
     */
    AppCompatActivity me;
    EditText txtService;
    EditText txtOdometer;
    EditText txtOperatingTime;
    EditText txtTechnician;
    EditText txtWorkorder;
    EditText txtCost;
    EditText txtNotes;
    CheckBox currentDate;
    Button dateSelect;

    LinearLayout requiredLayout;
    LinearLayout optionalLayout;
    Button requiredButton;
    Button optionalButton;

    /**
     * Filled from the serviceName extra in onCreate, where a null becomes "" and a non-empty value
     * locks the service field.
     */
    String serviceName = null;
    /**
     * Month and day without zero padding, in Locale.US. When the current-date box is unchecked,
     * Save sends the date button's text in this form as the record's date.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("M/d/yyyy", Locale.US);
    /**
     * Starts at the current time. It holds the last picked date and is the date the picker opens
     * on.
     */
    Calendar myCalendar = Calendar.getInstance();
    /**
     * topExpanded and bottomExpanded are always set opposite each other by the row handlers.
     * Required starts open and optional starts collapsed.
     */
    boolean topExpanded = true;
    boolean bottomExpanded = false;
    VehicleMaintInfo myInfo;
    /**
     * Stays -1 when the maintIndex extra is absent, and is sent as the first field of the save
     * extra.
     */
    long maintIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.service_item_form);

        serviceName = this.getIntent().getStringExtra("serviceName");
        maintIndex = this.getIntent().getLongExtra("maintIndex", -1);
        String vehicleInfo = this.getIntent().getStringExtra("vehicleInfo");
        // The vehicle JSON becomes myInfo, which the checkbox listener reads and Save serializes
        // again unchanged.
        myInfo = new Gson().fromJson(vehicleInfo, VehicleMaintInfo.class);

        me = this;

        // setStatusBarColor exists only from API 21. Drawing system bar backgrounds and clearing
        // translucent status are both needed for the color to show.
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
            // The title is cleared first so that, with no vehicle name, the bar shows nothing
            // rather than the default label.
            getSupportActionBar().setTitle("");

            if(myInfo != null && myInfo.getvehicleName() != null)
            {
                getSupportActionBar().setTitle(myInfo.getvehicleName());
            }
        }

        //define controls

        requiredLayout = findViewById(R.id.RequiredLayout);
        optionalLayout = findViewById(R.id.OptionalLayout);
        requiredButton = findViewById(R.id.btnRequired);
        optionalButton = findViewById(R.id.btnOptional);

        currentDate = findViewById(R.id.chkCurrentDate);
        dateSelect = findViewById(R.id.btnDateSelect);

        txtService = findViewById(R.id.txtService);
        txtOdometer = findViewById(R.id.txtOdometer);
        txtOperatingTime = findViewById(R.id.txtOperatingTime);
        txtTechnician = findViewById(R.id.txtTechnician);
        txtWorkorder = findViewById(R.id.txtWorkorder);
        txtCost = findViewById(R.id.txtCost);
        txtNotes = findViewById(R.id.txtNotes);

        //assign events

        dateSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens on myCalendar's year, zero-based month and day, so it shows the
                // last picked date.
                DatePickerDialog dpDialog = new DatePickerDialog(Service_Item_Screen.this, dateListener, myCalendar.get(Calendar.YEAR),
                        myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH));
                dpDialog.show();
            }
        });

        // The two rows act as an accordion: tapping Required while it is open collapses it and
        // opens Optional, otherwise it reopens Required. Each branch swaps the arrow icons to
        // match.
        findViewById(R.id.RequiredRow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(topExpanded)
                {
                    topExpanded = false;
                    bottomExpanded = true;
                    requiredButton.setBackgroundResource(R.drawable.svg_down_icon);
                    optionalButton.setBackgroundResource(R.drawable.svg_up_icon);
                    requiredLayout.setVisibility(View.GONE);
                    optionalLayout.setVisibility(View.VISIBLE);
                }
                else
                {
                    topExpanded = true;
                    bottomExpanded = false;
                    requiredButton.setBackgroundResource(R.drawable.svg_up_icon);
                    optionalButton.setBackgroundResource(R.drawable.svg_down_icon);
                    requiredLayout.setVisibility(View.VISIBLE);
                    optionalLayout.setVisibility(View.GONE);
                }
            }
        });

        // Mirrors the Required row handler, so a tap on either row always leaves exactly one
        // section visible.
        findViewById(R.id.OptionalRow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(bottomExpanded)
                {
                    topExpanded = true;
                    bottomExpanded = false;
                    requiredButton.setBackgroundResource(R.drawable.svg_up_icon);
                    optionalButton.setBackgroundResource(R.drawable.svg_down_icon);
                    requiredLayout.setVisibility(View.VISIBLE);
                    optionalLayout.setVisibility(View.GONE);
                }
                else
                {
                    topExpanded = false;
                    bottomExpanded = true;
                    requiredButton.setBackgroundResource(R.drawable.svg_down_icon);
                    optionalButton.setBackgroundResource(R.drawable.svg_up_icon);
                    requiredLayout.setVisibility(View.GONE);
                    optionalLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        // Both branches reload odometer and operating time from myInfo, so toggling the box
        // discards any edits to those fields. Unchecking shows the date button labelled with
        // today's date in sdf form.
        currentDate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // "#.##" gives at most two decimals and no grouping: 12345.678 shows as
                // "12345.68", and 100.0 as "100". The point is always '.', as Save parses it.
                DecimalFormat NumFormat = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));

                if(isChecked)
                {
                    txtOdometer.setText(NumFormat.format(myInfo.getmileage()));
                    txtOperatingTime.setText(NumFormat.format(myInfo.getengineOT()));
                    dateSelect.setVisibility(View.GONE);
                }
                else
                {
                    Date dat = new Date();
                    txtOdometer.setText(NumFormat.format(myInfo.getmileage()));
                    txtOperatingTime.setText(NumFormat.format(myInfo.getengineOT()));
                    dateSelect.setText(sdf.format(dat));
                    dateSelect.setVisibility(View.VISIBLE);
                }
            }
        });

        // Called after the listener is attached, because setChecked notifies only listeners
        // registered at the time and only on a state change.
        currentDate.setChecked(true);

        //populate controls

        if(serviceName == null)
        {
            // A null name is turned into "" so later code can compare it. An empty name leaves the
            // field editable, while a given name is shown and locked.
            serviceName = "";
        }
        else if(!serviceName.equals(""))
        {
            txtService.setText(serviceName);
            txtService.setEnabled(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        menu.clear();
        getMenuInflater().inflate(R.menu.send_msg, menu);

        // The first item of send_msg is reused as the save action by replacing its icon, title and
        // click handler.
        MenuItem saveItem = menu.getItem(0);
        saveItem.setIcon(R.drawable.ic_action_save);
        saveItem.setTitle("Save maintenance item");
        saveItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                //validate server parameters

                if(txtService.getText().toString().equals(""))
                {
                    txtService.setText("Non-scheduled Service");
                }

                if(txtOdometer.getText().toString().equals(""))
                {
                    txtOdometer.setText("0");
                }

                if(txtOperatingTime.getText().toString().equals(""))
                {
                    txtOperatingTime.setText("0");
                }

                MaintHist mHist = new MaintHist();

                // A checked box sends an empty date string. Otherwise the button text in M/d/yyyy
                // form is sent.
                if(currentDate.isChecked())
                {
                    mHist.setgmtDateTime("");
                }
                else
                {
                    mHist.setgmtDateTime(dateSelect.getText().toString());
                }

                // The record is sent with index -1 and an empty issuer.
                mHist.setindx(-1);
                mHist.setissuedBy("");

                mHist.setitem(txtService.getText().toString());
                mHist.setmileage(Double.parseDouble(txtOdometer.getText().toString()));
                // Long.parseLong accepts only whole-number text, whereas odometer is parsed as a
                // double.
                mHist.setoperatingTime(Long.parseLong(txtOperatingTime.getText().toString()));
                mHist.setnotes(txtNotes.getText().toString());
                mHist.settechnician(txtTechnician.getText().toString());

                // A blank cost is sent as 0 rather than parsed.
                if(txtCost.getText().toString().equals(""))
                {
                    mHist.setserviceCost(0);
                }
                else
                {
                    mHist.setserviceCost(Double.parseDouble(txtCost.getText().toString()));
                }

                mHist.setworkOrder(txtWorkorder.getText().toString());

                //set web service parameters

                Gson gson = new Gson();

                String mInfo = gson.toJson(myInfo);
                String mJob = gson.toJson(mHist);

                // The extra is the index, vehicle JSON and record JSON joined by ±, for example
                // "-1±{...}±{...}" when no maintIndex extra was given.
                String extra = maintIndex + "\u00b1" + mInfo + "\u00b1" + mJob;
                WebService.setExtra(extra);

                // InvokeMethod returns the reply directly, so this runs on the UI thread and the
                // click waits for the web service.
                SoapObject response = WebService.InvokeMethod("serviceMaintenanceItem");
                if(response != null)
                {
                    // A reply of "FAIL|reason" shows the text after the first pipe, which may be
                    // empty. Any other reply counts as success. A null response shows nothing and
                    // keeps the screen open.
                    String jsonStr = response.getProperty(0).toString();

                    if(jsonStr.startsWith("FAIL|"))
                    {
                        // With limit -1, trailing empty parts are kept: "FAIL|" splits to ["FAIL",
                        // ""] so index 1 exists, and "FAIL|timeout|x" yields "timeout".
                        String msg = jsonStr.split("[\\|]", -1)[1];
                        Toast.makeText(me, "Unable to send:" + msg, Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        Toast.makeText(me, "Successfully sent!", Toast.LENGTH_SHORT).show();
                        me.finish();
                    }
                }

                // The click is consumed whether or not the send succeeded.
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The toolbar up arrow is routed to the same handling as the back key.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        // Back closes the screen without saving.
        finish();
    }

    /**
     * The picker's month is zero-based like Calendar.MONTH, so it is stored as is. The date
     * button's dialog opens on myCalendar.
     */
    DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, month);
            myCalendar.set(Calendar.DAY_OF_MONTH, day);
            // SimpleDateFormat prints months one-based, so a picker month of 2 shows as 3 in the
            // button text.
            dateSelect.setText(sdf.format(myCalendar.getTime()));
        }
    };
}
