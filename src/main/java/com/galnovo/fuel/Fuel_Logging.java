/*
 * Collects one fuel purchase (vehicle, date and time, odometer, cost, gallons, fuel type,
 * location, notes, fill-up and tax flags, optional receipt image) and sends it to the server as
 * one pipe-delimited request. onCreate binds the views and seeds them from the clock, the stored
 * fuel type and GlobalScope's last position; every onResume starts a worker that loads the vehicle
 * list, from the local database queue when offline or from a SOAP call whose result fills the
 * spinner and is also queued for storage. Saving from the menu moves to a worker thread, which
 * encodes any receipt to Base64, validates the fields, submits, and reports back through
 * runOnUiThread. Static fields (me, includeReceipt, imageData, newPos, actBundle, placeSearchText,
 * vehIDs) carry state between threads and across recreation of the activity while the camera or
 * gallery is open.
 */
package com.galnovo.fuel;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Address;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocompleteFragment;
import com.google.android.gms.location.places.ui.PlaceSelectionListener;
import com.galnovo.background.DatabaseIntent;
import com.galnovo.background.LocationUtils;
import com.galnovo.webservice.WebService;

import insight.streeteagle.utility.AppState;
import insight.streeteagle.utility.DrawerActivity;
import insight.streeteagle.utility.GlobalScope;
import insight.streeteagle.utility.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.kobjects.base64.Base64;
import org.ksoap2.serialization.SoapObject;

public class Fuel_Logging extends AppCompatActivity {

    @BindView(R.id.spinner)
    Spinner vehicleSpinner;
    @BindView(R.id.btnDate)
    Button dateSelect;
    @BindView(R.id.btnTime)
    Button timeSelect;
    @BindView(R.id.txtOdometer)
    EditText odometer;
    @BindView(R.id.txtFuelCost)
    EditText fuelCost;
    @BindView(R.id.txtFuelGallons)
    EditText fuelGallons;
    @BindView(R.id.chkFillUp)
    CheckBox chkFillUp;
    @BindView(R.id.chkTax)
    CheckBox chkTax;
    @BindView(R.id.txtNotes)
    EditText txtNotes;
    @BindView(R.id.RequiredLayout)
    RelativeLayout requiredLayout;
    @BindView(R.id.OptionalLayout)
    RelativeLayout optionalLayout;
    @BindView(R.id.btnRequired)
    Button requiredButton;
    @BindView(R.id.btnOptional)
    Button optionalButton;
    @BindView(R.id.btnFuelType)
    Button fuelType;
    @BindView(R.id.txtLocation)
    EditText location;

    /**
     * Found in the layout during onCreate; its text is kept in step with placeSearchText, both on
     * place selection and after a history lookup.
     */
    PlaceAutocompleteFragment autocompleteFragment;

    /**
     * Whether the required and optional sections are shown; both start expanded to match the up
     * icons, and bottomButtonPress flips them together with the icon and the visibility.
     */
    boolean topExpanded = true, bottomExpanded = true;
    /**
     * Static so the receipt choice survives the activity being recreated while the camera or
     * gallery is open. onActivityResult sets it; a new log (onCreate without saved state), like
     * the next log after a saved one, starts without a receipt.
     */
    static boolean includeReceipt = false;
    /**
     * The one source of the log's timestamp: it starts at the current time, is changed by the date
     * and time listeners and by restoreBundle, and is read by submitFuelLog and the history
     * lookup; the button texts are display only.
     */
    Calendar myCalendar = Calendar.getInstance();
    /**
     * sdf and sdf2 write the date and time button texts; sdf3 joins their two patterns with a
     * space so restoreBundle can parse the saved button texts back into myCalendar.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("M/d/yyyy", Locale.US);
    private SimpleDateFormat sdf2 = new SimpleDateFormat("hh:mm a", Locale.US);
    private SimpleDateFormat sdf3 = new SimpleDateFormat("M/d/yyyy hh:mm a", Locale.US);

    /**
     * Gallery image Uri from onActivityResult request 1; it is null after a camera capture
     * (request 0), which makes saveFuelLog read the camera image from GlobalScope.myTempPath
     * instead.
     */
    private static Uri imageData = null;
    /**
     * Static handle on the current instance, reassigned in every onCreate; used as the Context and
     * for runOnUiThread from worker threads.
     */
    static AppCompatActivity me;
    /**
     * Parallel lists: the name at index i belongs to the id at index i, and the spinner position
     * indexes vehIDs. vehIDs is created once at class load, while vehList is null until onCreate
     * builds it along with the adapter.
     */
    private static List<String> vehList, vehIDs = new ArrayList<>();
    /**
     * Backed by vehList itself, so getVehiclesMethod clears and refills that same list and
     * notifies the adapter rather than replacing the list.
     */
    ArrayAdapter<String> ad;
    /**
     * currentVeh is the vehicle id the server preselects (the first pipe field of the vehicle
     * result); "-1" means none, so the spinner falls back to position 0. lastFuelType is the
     * stored default fuel type, "UNLEADED" when nothing is stored.
     */
    String currentLoc, currentVeh = "-1", lastFuelType;
    /**
     * The camera image file; saveFuelLog decodes it to a bitmap before starting the upload thread
     * and then deletes it.
     */
    File attachmentFile = null;
    /**
     * Static so the autocomplete text survives recreation; it is set by a picked place, by reverse
     * geocoding of the current fix, or by a history lookup.
     */
    private static String placeSearchText = "";
    /**
     * Spinner position from saved state. When it is not -1 it overrides the server's preselected
     * vehicle. A new form (onCreate without saved state) sets it back to -1.
     */
    private static int newPos = -1;
    AppState mApplication;

    /**
     * Shown when saving starts; every exit path of submitFuelLog dismisses it, as does a failed
     * gallery read in saveFuelLog.
     */
    ProgressDialog progDialog;
    /**
     * Read from the "fromHistory" intent extra; when true, a successful save and the back action
     * both just finish this activity, and otherwise back opens DrawerActivity first.
     */
    private boolean fromHistory = false;
    /**
     * Last state written by onSaveInstanceState; onActivityResult applies it again through
     * restoreBundle after the camera or gallery returns. It stays null if state was never saved,
     * and restoreBundle then does nothing.
     */
    static Bundle actBundle = null;
    /**
     * Progress dialog for the vehicle history lookup, separate from progDialog used while saving.
     */
    ProgressDialog waitProgDialog;

    /**
     * The most recently started worker; each start replaces the reference, and nothing waits on
     * it.
     */
    Thread thread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fuel_form);
        me = this;
        // Only a new form (no saved state) clears the static receipt flag and saved spinner
        // position; a recreated one keeps them for restoreBundle and getVehiclesMethod.
        if (savedInstanceState == null) {
            includeReceipt = false;
            newPos = -1;
        }

        fromHistory = getIntent().getBooleanExtra("fromHistory", false);

        // Status bar colouring exists only from API 21, so older devices keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.theme_color_dark));
        }

        mApplication = (AppState) getApplicationContext();
        // Binding uses me, which was just set to this instance, and needs the layout set above to
        // find the views.
        ButterKnife.bind(me);
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("NEW FUEL LOG");
        }

        // Every onCreate builds a new empty list and adapter, so the spinner stays empty until
        // getVehiclesMethod posts the loaded names.
        vehList = new ArrayList<>();
        ad = new ArrayAdapter<>(me, R.layout.spinner_item3, vehList);
        ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        vehicleSpinner.setAdapter(ad);
        dateSelect.setText(sdf.format(myCalendar.getTime()));
        timeSelect.setText(sdf2.format(myCalendar.getTime()));
        // Reads the "lastFuelType" key, the one the fuel type dialog writes when a type is chosen.
        lastFuelType = mApplication.myPrefs().getString("lastFuelType", "UNLEADED");
        fuelType.setText(lastFuelType);

        // findFragmentById returns null if the layout lacks this fragment, and the listener
        // registration below would then throw.
        autocompleteFragment = (PlaceAutocompleteFragment) getFragmentManager().findFragmentById(R.id.place_autocomplete_fragment);

// Register a listener to receive callbacks when a place has been selected or an error has
// occurred.
        autocompleteFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(Place place) {
                // Writes the place as latitude and longitude joined by a colon, the form
                // submitFuelLog splits back into its two parts.
                location.setText(
                        GlobalScope.doubleFormat(place.getLatLng().latitude, "#.#####") + ":" +
                                GlobalScope.doubleFormat(place.getLatLng().longitude, "#.#####"));
                Log.i("SE-Utility", "Place: " + place.getName());
                // Saved so onCreate can put the same text back into the fragment after recreation.
                placeSearchText = place.getName().toString();
            }

            @Override
            public void onError(Status status) {
                Log.i("SE-Utility", "An error occurred: " + status);
            }
        });

        // currentLoc is cleared first so that, with no usable fix, the location field is set to an
        // empty string.
        currentLoc = "";
        setCurrentLocation();

        // placeSearchText is static, so without a fix this shows whatever text the previous
        // instance left.
        autocompleteFragment.setText(placeSearchText);
        location.setText(currentLoc);
    }


    /**
     * A fix counts only if it exists and its latitude is not exactly 0. It then fills currentLoc
     * in the same colon form and reverse-geocodes the text; it runs on the UI thread from onCreate
     * and on a worker from the history lookup.
     */
    private void setCurrentLocation() {
        if (GlobalScope.currentLocation != null && GlobalScope.currentLocation.getLatitude() != 0) {
            currentLoc = GlobalScope.doubleFormat(GlobalScope.currentLocation.getLatitude(), "#.#####") + ":" +
                    GlobalScope.doubleFormat(GlobalScope.currentLocation.getLongitude(), "#.#####");
            placeSearchText = getAddress(GlobalScope.currentLocation.getLatitude(),
                    GlobalScope.currentLocation.getLongitude());
        }
    }


    /**
     * Joins every address line of the first geocoder result with ", " and cuts the final two
     * characters. Example: lines "1 Main St" and "Springfield" build "1 Main St, Springfield, ",
     * which becomes "1 Main St, Springfield". A null result keeps "Location"; an empty list, or an
     * address with no lines (substring end -2), throws inside the outer try, which also keeps
     * "Location".
     */
    private String getAddress(double lat, double lng) {
        String addressLine = "Location";
        List<Address> addressList = LocationUtils.reverseGeocode(me, lat, lng);

        StringBuilder addressStringHere = new StringBuilder();

        if (addressList != null) {
            try {
                Address address = addressList.get(0);
                try {
                    // Lines read before a failing line are kept, because the outer steps still run
                    // after this inner catch.
                    for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                        addressStringHere.append(address.getAddressLine(i));
                        addressStringHere.append(", ");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                addressLine = addressStringHere.toString();
                addressLine = addressLine.substring(0, addressLine.length() - 2);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return addressLine;
    }


    /**
     * Restoring goes through restoreBundle, which onActivityResult also calls with the static
     * actBundle.
     */
    @Override
    public void onRestoreInstanceState(Bundle state) {
        restoreBundle(state);
    }

    /**
     * Applies the keys written by onSaveInstanceState, using each default when a key is absent.
     * The spinner position only goes into newPos, because the vehicle list may not be loaded yet;
     * getVehiclesMethod applies it once the list is in place. Any exception stops the remaining
     * fields without a message.
     */
    private void restoreBundle(Bundle state) {
        if (state != null) {
            try {
                newPos = state.getInt("vehicleSpinner", -1);
                chkFillUp.setChecked(state.getBoolean("chkFillUp", true));
                chkTax.setChecked(state.getBoolean("chkTax", true));
                fuelType.setText(state.getString("fuelType", lastFuelType));
                odometer.setText(state.getString("odometer", ""));
                location.setText(state.getString("location", currentLoc));
                txtNotes.setText(state.getString("txtNotes", ""));
                fuelCost.setText(state.getString("txtFuelCost", ""));
                fuelGallons.setText(state.getString("txtFuelGallons", ""));

                String d = state.getString("dateSelect", "");
                String t = state.getString("timeSelect", "");

                // Date and time are applied only when both were saved; the parsed value goes into
                // myCalendar so the time submitted matches the buttons, and if parsing fails
                // myCalendar keeps its current value.
                if (!d.equals("") && !t.equals("")) {
                    dateSelect.setText(d);
                    timeSelect.setText(t);
                    Date date = null;
                    try {
                        date = sdf3.parse(d + " " + t);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    if (date != null) {
                        myCalendar.setTime(date);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    /**
     * The vehicle list is reloaded on each resume, on a worker because getVehicles may make a SOAP
     * call, which cannot run on the main thread.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {
            thread = null;
            thread = new Thread(null, new Runnable() {
                @Override
                public void run() {
                    getVehicles();
                }
            }, "MagentoBackground");
            thread.start();
        } catch (Exception ex) {
            Log.e("SE - Error", ex.getMessage());
        }

        try {
            // activityResumed here and activityPaused in onPause tell AppState whether this screen
            // is in the foreground.
            AppState.getInstance().activityResumed();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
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


    /**
     * Saves the visible texts rather than myCalendar; restoreBundle parses the date and time texts
     * back. The same Bundle is also kept in actBundle for onActivityResult.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("dateSelect", dateSelect.getText().toString());
        outState.putString("timeSelect", timeSelect.getText().toString());
        outState.putString("fuelType", fuelType.getText().toString());
        outState.putString("odometer", odometer.getText().toString());
        outState.putString("location", location.getText().toString());
        outState.putString("txtNotes", txtNotes.getText().toString());
        outState.putString("txtFuelCost", fuelCost.getText().toString());
        outState.putString("txtFuelGallons", fuelGallons.getText().toString());
        outState.putInt("vehicleSpinner", vehicleSpinner.getSelectedItemPosition());
        outState.putBoolean("chkFillUp", chkFillUp.isChecked());
        outState.putBoolean("chkTax", chkTax.isChecked());

        actBundle = outState;
        super.onSaveInstanceState(outState);
    }


    /**
     * Runs on the worker started in onResume. Offline, it puts this activity into
     * GlobalScope.databaseOjectList and queues a DatabaseIntent "Vehicle" "get" job. Online, it
     * calls GetVehiclesByCustID, fills the spinner from the result, then queues the raw result
     * with action "Add" so it is stored. A null response changes nothing, and the spinner keeps
     * its current list.
     */
    private void getVehicles() {
        if (GlobalScope.offlineMode) {
            GlobalScope.databaseOjectList = new ArrayList<>();
            GlobalScope.databaseOjectList.add(me);
            Intent intent = new Intent(me, DatabaseIntent.class);
            intent.putExtra("database", "Vehicle");
            intent.putExtra("action", "get");
            DatabaseIntent.enqueueWork(me, intent);
        } else {
            SoapObject response = WebService.InvokeMethod("GetVehiclesByCustID");

            if (response != null) {
                //parse result
                String result = response.getProperty("GetVehiclesByCustIDResult").toString();
                try {
                    // getVehiclesMethod catches its own parse errors, so the "Add" job below is
                    // queued even when the result could not be parsed.
                    getVehiclesMethod(result);

                    // The static list is replaced before each enqueue, since the queued job gets
                    // its input from it rather than from the Intent.
                    GlobalScope.databaseOjectList = new ArrayList<>();
                    GlobalScope.databaseOjectList.add(result);
                    Intent intent = new Intent(me, DatabaseIntent.class);
                    intent.putExtra("database", "Vehicle");
                    intent.putExtra("action", "Add");
                    DatabaseIntent.enqueueWork(me, intent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Fills the spinner lists from a vehicle result string. New lists are filled here and put in
     * place of the old ones on the UI thread. If any record throws while parsing, setList stays
     * false and the spinner keeps its lists.
     */
    public void getVehiclesMethod(String result) {
        boolean setList = false;
        final List<String> names = new ArrayList<>(), ids = new ArrayList<>();

        try {
            // Expected shape: the preselected id, "|", then records split on "¿", each record
            // split on "±" with the name at index 0 and the id at index 3. Example:
            // "15|Truck±a±b±12¿Van±a±b±15" gives names [Truck, Van], ids [12, 15] and currentVeh
            // "15", so the spinner later selects position 1.
            if (result.contains("|")) {
                currentVeh = result.split("[\\|]")[0];
                // Offline results are not allowed to preselect a vehicle, so the first entry is
                // shown unless a saved position exists.
                if (GlobalScope.offlineMode) {
                    currentVeh = "-1";
                }
                String vehicles = result.split("[\\|]")[1];
                String[] vehSplit = vehicles.split("¿");
                for (String aVehSplit : vehSplit) {
                    String[] data = aVehSplit.split("±");
                    names.add(data[0]);
                    // A record with fewer than four fields throws here; the catch leaves setList
                    // false and the spinner keeps its old entries.
                    ids.add(data[3]);
                }
                setList = true;
            } else if (result.contains("±")) {
                String[] data = result.split("±");
                names.add(data[0]);
                ids.add(data[3]);
                setList = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (setList) {
            // The lists change and the adapter is notified on the UI thread, because they are
            // parsed on the background thread started in onResume.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        vehList.clear();
                        vehList.addAll(names);
                        vehIDs.clear();
                        vehIDs.addAll(ids);
                        ad.notifyDataSetChanged();
                        // Rebuilds the options menu once vehicles are present.
                        me.invalidateOptionsMenu();
                        //vehList is populated, set now
                        int pos = 0;

                        // Selection priority: a saved newPos wins over the server's preselected
                        // vehicle, which wins over position 0.
                        if (!currentVeh.equals("-1")) {
                            pos = vehIDs.indexOf(currentVeh);
                        }
                        if (newPos != -1) {
                            pos = newPos;
                        }
                        vehicleSpinner.setSelection(pos);
                    } catch (Exception ex) {
                        Log.e("SE-UTILITY", ex.getMessage());
                    }
                }
            });
        }
    }


    /**
     * Reuses the send_msg menu and turns its first item into the save action; the item's own
     * listener calls saveFuelLog, so onOptionsItemSelected never sees it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        getMenuInflater().inflate(R.menu.send_msg, menu);

        MenuItem item = menu.getItem(0);
        item.setIcon(R.drawable.ic_action_save);
        item.setTitle("Save fuel log");

        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                saveFuelLog();
                return true;
            }
        });
        return true;
    }

    private void saveFuelLog() {
        try {
            progDialog = ProgressDialog.show(me, "Please wait...", "Saving fuel log...", true);

            if (includeReceipt) {
                if (imageData == null) {
                    attachmentFile = GlobalScope.myTempPath;

                    // Decoded before the worker starts, which is why the file can be deleted right
                    // after the start below.
                    Bitmap mBitmap = GlobalScope.decodeFile(attachmentFile);

                    Toast.makeText(me, "Attaching picture...", Toast.LENGTH_SHORT).show();

                    me.invalidateOptionsMenu();

                    thread = null;

                    final Bitmap captureBmp = mBitmap;

                    thread = new Thread(null, new Runnable() {
                        @Override
                        public void run() {
                            submitFuelLog(convertBitmapToString(captureBmp, false));
                        }
                    }, "MagentoBackground");
                    thread.start();

                    try {
                        attachmentFile.delete();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    Bitmap mBitmap;
                    try {
                        // Reading the gallery Uri happens on the UI thread; only the encoding and
                        // submission move to the worker.
                        mBitmap = MediaStore.Images.Media.getBitmap(
                                getContentResolver(), imageData);

                        me.invalidateOptionsMenu();

                        Toast.makeText(me, "Attaching picture...", Toast.LENGTH_SHORT).show();

                        thread = null;

                        final Bitmap chosenBmp = mBitmap;

                        thread = new Thread(null, new Runnable() {
                            @Override
                            public void run() {
                                submitFuelLog(convertBitmapToString(chosenBmp, true));
                            }
                        }, "MagentoBackground");
                        thread.start();
                    } catch (final IOException e) {
                        e.printStackTrace();
                        final String errStr = e.getMessage();

                        me.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progDialog.dismiss();
                                GlobalScope.displayMsg(me, errStr);
                            }
                        });
                    }
                }
            } else {
                //start progress wheel on separate thread
                thread = null;

                thread = new Thread(null, new Runnable() {

                    @Override
                    public void run() {

                        submitFuelLog("<none>");

                    }

                }, "MagentoBackground");

                thread.start();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Runs on a worker thread, so each failure posts a dismiss and a message to the UI thread. The
     * future-time check and the cost checks always run; the gallons checks run only if nothing
     * failed before them, so a form with several errors can post more than one message.
     */
    private void submitFuelLog(String img) {
        try {
            boolean valid = true;

            // The date picker blocks future days but the time picker does not, so a later hour
            // today is caught only here.
            if (myCalendar.getTime().after(new Date())) {
                me.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progDialog.dismiss();
                        GlobalScope.displayMsg(me, "Cannot add a log in the future");
                    }
                });

                valid = false;
            }

            if (fuelCost.getText().toString().length() == 0) {
                me.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progDialog.dismiss();
                        GlobalScope.displayMsg(me, "Please enter a value for the fuel cost");
                    }
                });

                valid = false;
            } else if (!GlobalScope.isNumeric(fuelCost.getText().toString())) {
                me.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progDialog.dismiss();
                        GlobalScope.displayMsg(me, "lease enter a valid value for the fuel cost");
                    }
                });

                valid = false;
            }

            if (fuelGallons.getText().toString().length() == 0 && valid) {
                me.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progDialog.dismiss();
                        GlobalScope.displayMsg(me, "Please enter a value for the fuel cost");
                    }
                });

                valid = false;
            } else if (!GlobalScope.isNumeric(fuelGallons.getText().toString()) && valid) {
                me.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progDialog.dismiss();
                        GlobalScope.displayMsg(me, "lease enter a valid value for the fuel cost");
                    }
                });

                valid = false;
            }

            if (valid) {
                // The local myCalendar time is sent in GMT. Example: 09:05 PM local in a zone five
                // hours behind GMT is sent as 02:05 AM of the next day.
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm aa", Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

                String defaultTime = sdf.format(myCalendar.getTime());

                String lat = "", lng = "";
                // The location text is split at the colon into latitude and longitude; without a
                // colon, both stay empty and the current fix is sent instead, in its full
                // unformatted precision.
                if (location.getText().toString().contains(":")) {
                    lat = location.getText().toString().split(":")[0];
                    lng = location.getText().toString().split(":")[1];
                }

                if (lat.equals("") && lng.equals("") &&
                        GlobalScope.currentLocation != null &&
                        GlobalScope.currentLocation.getLatitude() != 0) {
                    lat = "" + GlobalScope.currentLocation.getLatitude();
                    lng = "" + GlobalScope.currentLocation.getLongitude();
                }

                // An empty odometer is sent as an empty field rather than being rejected.
                String odo = "";
                if (odometer.getText().toString().length() > 0) {
                    odo = odometer.getText().toString();
                }

                String addFill = "true";

                if (!chkFillUp.isChecked()) {
                    addFill = "false";
                }

                String incTax = "true";

                if (!chkTax.isChecked()) {
                    incTax = "false";
                }

                // Seventeen positional fields in a fixed order: FUEL, SAVE_FUEL_LOG, 1, customer,
                // driver, vehicle id, GMT time, latitude, longitude, odometer, fuel type, cost,
                // gallons, notes, tax flag, fill-up flag, image. If the vehicle list is empty, get
                // throws and the outer catch reports the error.
                String request = "FUEL|SAVE_FUEL_LOG|1|" + GlobalScope.userInfo.custID +
                        "|" + GlobalScope.userInfo.driverID + "|" + vehIDs.get(vehicleSpinner.getSelectedItemPosition()) +
                        "|" + defaultTime + "|" +
                        lat + "|" + lng + "|" + odo + "|" + fuelType.getText().toString() +
                        "|" + fuelCost.getText().toString() + "|" +
                        fuelGallons.getText().toString() + "|" + txtNotes.getText().toString() +
                        "|" + incTax + "|" + addFill + "|" + img;

                // The request is stored in WebService before setGenericMethod is invoked, and the
                // call reads it from there, so these two steps must stay in this order.
                WebService.setExtra(request);
                SoapObject response = WebService.InvokeMethod("setGenericMethod");

                if (response != null) {
                    // The reply is "STATUS|message". The message is always shown; on SUCCESS the
                    // receipt flag is cleared so the next log starts without one, and a form
                    // opened from history closes.
                    final String result = response.getProperty(0).toString();

                    me.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progDialog.dismiss();

                            String msg = result.split("[\\|]")[1];

                            GlobalScope.displayMsg(me, msg);

                            if (result.split("[\\|]")[0].equals("SUCCESS")) {
                                includeReceipt = false;
                                if (fromHistory) {
                                    me.finish();
                                }
                            }
                        }
                    });
                } else {
                    progDialog.dismiss();
                    GlobalScope.displayMsg(me, "Error saving fuel log: no reply from the server");
                }
            }
        } catch (final Exception ex) {
            ex.printStackTrace();

            me.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progDialog.dismiss();
                    GlobalScope.displayMsg(me, "Error saving fuel log: " + ex.getMessage());
                }
            });
        }
    }


    /**
     * METHOD - convertBitmapToString - takes in a bitmap and returns a base 64 encoded string
     *
     * @param bitmap - the bitmap to be converted
     * @return converted bitmap string
     */
    private String convertBitmapToString(Bitmap bitmap, boolean resize) {
        try {
            String encodedBitmap = "";

            try {
                ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();

                // Only gallery images are resized. Taller than 2600 px scales both sides to 60%,
                // otherwise to 50%: a 3000x4000 image becomes 1800x2400, and a 1500x2000 one
                // becomes 750x1000. Height is passed before width.
                if (resize) {
                    if (bitmap.getHeight() > 2600) {
                        int scaledHeight, scaledWidth;
                        scaledHeight = (int) (bitmap.getHeight() * .6);
                        scaledWidth = (int) (bitmap.getWidth() * .6);
                        bitmap = GlobalScope.getResizedBitmap(bitmap, scaledHeight, scaledWidth);
                    } else {
                        int scaledHeight, scaledWidth;
                        scaledHeight = (int) (bitmap.getHeight() * .5);
                        scaledWidth = (int) (bitmap.getWidth() * .5);
                        bitmap = GlobalScope.getResizedBitmap(bitmap, scaledHeight, scaledWidth);
                    }
                }

            // JPEG at quality 70, then Base64, which is the text placed in the last request field.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, byteArrayBitmapStream);
            byte[] b = byteArrayBitmapStream.toByteArray();
            encodedBitmap = Base64.encode(b);
            byteArrayBitmapStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            final String errStr = e.getMessage();

            me.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GlobalScope.displayMsg(me, errStr);
                }
            });
        }

        return encodedBitmap;
    } catch (
    final Exception ex) {
        final String errStr = ex.getMessage();

        me.runOnUiThread(new

                Runnable() {
                    @Override
                    public void run() {
                        GlobalScope.displayMsg(me, errStr);
                    }
                });
    }

        // Reached only after a failure has been reported; an empty image string is then submitted
        // in place of the receipt.
        return "";
}


@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data){
    super.onActivityResult(requestCode, resultCode,data);

    if (resultCode == RESULT_OK) {
        switch (requestCode) {
            case 0:
                imageData = null;
                includeReceipt = true;
                break;
            case 1:
                // The chosen image's Uri, read later by saveFuelLog.
                imageData = data.getData();
                includeReceipt = true;
                break;
        }
    }

    // Puts the saved form values back on the views after returning from the camera or gallery;
    // this runs even when the pick was cancelled.
    restoreBundle(actBundle);
}


    /**
     * The toolbar Up arrow acts like the back action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * From history, finishing alone returns to the previous screen; otherwise DrawerActivity is
     * started before this activity finishes.
     */
    @Override
    public void onBackPressed() {
        if (!fromHistory) {
            Intent intent = new Intent(me, DrawerActivity.class);
            startActivity(intent);
        }
        finish();
    }

    @OnClick({R.id.btnDate, R.id.btnTime, R.id.imgSearch, R.id.btnReceipt, R.id.btnRequired,
            R.id.btnFuelType, R.id.btnOptional})
    @Optional
    public void bottomButtonPress(View v) {
        try {
            switch (v.getId()) {
                case R.id.btnDate:
                    DatePickerDialog dialog = new DatePickerDialog(me, dateListener, myCalendar
                            .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                            myCalendar.get(Calendar.DAY_OF_MONTH));

                    DatePicker dp = dialog.getDatePicker();
                    // Days after today cannot be picked; a future time on today is rejected later
                    // in submitFuelLog.
                    dp.setMaxDate(new Date().getTime());
                    dialog.show();
                    break;
                case R.id.btnFuelType:
                    final AlertDialog.Builder builder = new AlertDialog.Builder(me);
                    builder.setTitle("Select Fuel Type:");
                    final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(me,
                            android.R.layout.simple_selectable_list_item);

                    // A fixed set of fuel types, listed in this order in the dialog.
                    arrayAdapter.add("CNG");
                    arrayAdapter.add("DIESEL");
                    arrayAdapter.add("ETHANOL");
                    arrayAdapter.add("LPG");
                    arrayAdapter.add("UNLEADED");

                    builder.setNegativeButton("cancel",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }

                            });

                    builder.setAdapter(arrayAdapter,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String strName = arrayAdapter.getItem(which);

                                    // The choice is stored under "lastFuelType" in
                                    // "UserPreferences" and shown on the button, so later forms
                                    // start with it.
                                    SharedPreferences.Editor prefs = getSharedPreferences("UserPreferences", MODE_PRIVATE).edit();
                                    prefs.putString("lastFuelType", strName).apply();

                                    fuelType.setText(strName);
                                }

                            });
                    builder.show();
                    break;
                // Looks up history for the selected vehicle at the form's time, using the same GMT
                // format as saving, then fills the odometer, location and place text on a worker.
                // The request goes into WebService before getGenericMethod is invoked.
                case R.id.imgSearch:
                    waitProgDialog = new ProgressDialog(me);
                    waitProgDialog.setMessage(getString(R.string.please_wait));
                    waitProgDialog.show();

                    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm aa", Locale.US);
                    sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
                    String defaultTime = sdf.format(myCalendar.getTime());

                    WebService.setExtra("FUEL|GET_VEHICLE_HISTORY_INFO|1|" + GlobalScope.userInfo.custID + "|" +
                            vehIDs.get(vehicleSpinner.getSelectedItemPosition()) + "|" + defaultTime);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final SoapObject response = WebService.InvokeMethod("getGenericMethod");

                            try {
                                if (response != null) {
                                    final String result = response.getProperty(0).toString();
                                    // History response is either "FAIL|message" or
                                    // "x|lat|lng|odometer". A lat and lng of -1 and -1 means no
                                    // stored position, and the current fix is used for the place
                                    // text and the location instead.
                                    if (result.startsWith("FAIL|")) {
                                        me.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                waitProgDialog.dismiss();
                                                GlobalScope.displayMsg(me, result.split("[\\|]")[1]);
                                            }
                                        });
                                    } else {
                                        // Fields 1, 2 and 3 hold latitude, longitude and odometer.
                                        // Example: "x|40.1|-75.2|12345" gives tempLat 40.1,
                                        // tempLng -75.2 and odom 12345.
                                        final double odom = Double.valueOf(result.split("[\\|]")[3]);
                                        final double tempLat = Double.valueOf(result.split("[\\|]")[1]);
                                        final double tempLng = Double.valueOf(result.split("[\\|]")[2]);

                                        // Reverse geocoding runs here on the worker, before the UI
                                        // update is posted, since it can block.
                                        if (tempLat == -1 && tempLng == -1) {
                                            setCurrentLocation();
                                        } else {
                                            placeSearchText = getAddress(tempLat, tempLng);
                                        }

                                        me.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                autocompleteFragment.setText(placeSearchText);
                                                odometer.setText(GlobalScope.doubleFormat(odom, "#.##"));
                                                location.setText(tempLat == -1 && tempLng == -1 ? currentLoc :
                                                GlobalScope.doubleFormat(tempLat, "#.#####") + ":" +
                                                GlobalScope.doubleFormat(tempLng, "#.#####"));
                                                waitProgDialog.dismiss();
                                            }
                                        });
                                    }
                                } else {
                                    // No reply only closes the wait dialog; the fields stay
                                    // unchanged.
                                    me.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            waitProgDialog.dismiss();
                                        }
                                    });
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                waitProgDialog.dismiss();
                            }
                        }
                    }).start();
                    break;
                case R.id.btnTime:
                    // The picker starts from myCalendar's hour and minute and shows a 12-hour
                    // clock (the false argument).
                    new TimePickerDialog(me, timeListener, myCalendar
                            .get(Calendar.HOUR_OF_DAY), myCalendar.get(Calendar.MINUTE), false).show();
                    break;
                // The required and optional sections collapse and expand independently, each
                // button swapping its up and down icon.
                case R.id.btnRequired:
                    if (topExpanded) {
                        topExpanded = false;
                        requiredButton.setBackgroundResource(R.drawable.svg_down_icon);
                        requiredLayout.setVisibility(View.GONE);
                    } else {
                        topExpanded = true;
                        requiredButton.setBackgroundResource(R.drawable.svg_up_icon);
                        requiredLayout.setVisibility(View.VISIBLE);
                    }
                    break;
                case R.id.btnOptional:
                    if (bottomExpanded) {
                        bottomExpanded = false;
                        optionalButton.setBackgroundResource(R.drawable.svg_down_icon);
                        optionalLayout.setVisibility(View.GONE);
                    } else {
                        bottomExpanded = true;
                        optionalButton.setBackgroundResource(R.drawable.svg_up_icon);
                        optionalLayout.setVisibility(View.VISIBLE);
                    }
                    break;
                // GALLERY calls getPhoto with 1 and PICTURE with 0; the chosen image returns
                // through onActivityResult under that request code.
                case R.id.btnReceipt:
                    new MaterialDialog.Builder(me)
                            .title("Attachment Options")
                            .content("Select Picture Mode")
                            .positiveText("GALLERY")
                            .negativeText("PICTURE")
                            .cancelable(true)
                            .autoDismiss(true)
                            .onAny(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    if (which.equals(DialogAction.POSITIVE)) {
                                        try {
                                            GlobalScope.getPhoto(me, 1);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        } finally {
                                            dialog.dismiss();
                                        }
                                    } else if (which.equals(DialogAction.NEGATIVE)) {
                                        try {
                                            GlobalScope.getPhoto(me, 0);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        } finally {
                                            dialog.dismiss();
                                        }
                                    }
                                }
                            })
                            .show();
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Changes only the date fields of myCalendar, keeping the chosen time, and rewrites the button
     * text from the result.
     */
    DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {


        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            dateSelect.setText(sdf.format(myCalendar.getTime()));
        }

    };

    /**
     * Sets only the hour and minute, so seconds and milliseconds remain from when myCalendar was
     * created or last parsed.
     */
    TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            myCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            myCalendar.set(Calendar.MINUTE, minute);
            timeSelect.setText(sdf2.format(myCalendar.getTime()));
        }


    };
}
