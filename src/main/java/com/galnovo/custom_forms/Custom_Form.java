/*
 * Builds an input screen for a custom form picked from a list, then sends the answers to the
 * server or stores them on the device. onResume starts LoadNewForm for form names and IDs; field
 * definitions come from the server reply or, offline, through DatabaseReceiver, and
 * getSelectedFormOption adds a title, input and divider to myLayout for each field.
 * populateSavedForm, formCompleted and saveValues walk myLayout in that three-view stride and find
 * each row's field in myMap. Pictures, signatures, scans and NFC reads go to the button held in
 * lastPressed. saveForm sends everything; sendFormLater uploads attachments and keeps the rest in
 * the custom_form_list preferences.
 */
package com.galnovo.custom_forms;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.barcodescan.LiveBarcodeScanningActivity;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.galnovo.background.DatabaseIntent;
import com.galnovo.dynamic_dispatch.Jobs_Selection_Screen;
import com.galnovo.object.CustomField;
import com.galnovo.webservice.WebService;

import insight.streeteagle.utility.AppState;
import insight.streeteagle.utility.CaptureSignature;
import insight.streeteagle.utility.CustomProgressDialog;
import insight.streeteagle.utility.GlobalScope;
import insight.streeteagle.utility.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TimeZone;

import org.kobjects.base64.Base64;
import org.ksoap2.serialization.SoapObject;

/**
 * Single activity holding the form list, the built form and all the capture flows; the instance
 * fields below are shared between UI callbacks, worker threads, the nested receiver and the nested
 * task, so their meaning depends on which form is built at the moment.
 */
public class Custom_Form extends AppCompatActivity {

    /**
     * Application object cast to AppState in onCreate; its nfcSupport and barcodeSupport flags
     * decide which scan modes the scan-input buttons offer.
     */
    AppState mApplication;
    /**
     * Reference to this activity, used as the Context and owner inside anonymous listeners and
     * lambdas.
     */
    AppCompatActivity me;
    /**
     * Field definitions of every loaded form, not only the shown one; entries are matched to the
     * chosen form through getFormID, and LoadNewForm may replace the whole list object instead of
     * refilling it.
     */
    List<CustomField> myFields = new ArrayList<CustomField>();
    /**
     * Names and IDs of the forms in the same order, so index n of myForms is the form whose ID
     * sits at index n of myFormIDs; the list view's adapter shows myForms.
     */
    List<String> myForms = new ArrayList<String>();
    /**
     * Filled on the LoadNewForm worker thread, while myForms is filled on the UI thread.
     */
    List<Integer> myFormIDs = new ArrayList<Integer>();
    /**
     * One calendar shared by every date and time button: each picker opens at the last value
     * chosen on any of them, and the listeners write back into it before formatting.
     */
    Calendar myCalendar = Calendar.getInstance();
    LinearLayout myLayout;
    ScrollView myScroll;
    /**
     * Maps field name to definition for the form now built; it is cleared and refilled in
     * getSelectedFormOption, and with two fields of the same name the later one wins.
     */
    HashMap<String, CustomField> myMap = new HashMap<>();
    /**
     * ID of the chosen form, -1 until a form is picked; the send paths gather only fields whose
     * form ID equals it.
     */
    int formID = -1;
    /**
     * Holds the most recent worker thread; each new background job overwrites it and nothing joins
     * it.
     */
    Thread thread;
    ArrayAdapter<String> formListAdapter;
    // NFC Stuff
    NfcAdapter nfcAdapter;
    /**
     * Tag taken from the last NFC intent and read in readFromTag.
     */
    Tag detectedTag;
    /**
     * Tag-discovered and NDEF-discovered filters, passed when lookupAsset enables foreground
     * dispatch.
     */
    IntentFilter[] readTagFilters;
    /**
     * Points back at this activity with FLAG_ACTIVITY_SINGLE_TOP, so a scanned tag is delivered to
     * onNewIntent of the running instance.
     */
    PendingIntent pendingIntent;
    /**
     * The input button that the next dialog, activity result or NFC read writes into; each button
     * listener sets it before opening its picker, so a result goes to the field clicked most
     * recently.
     */
    Button lastPressed;
    /**
     * True when the screen was opened for a specific job, that is with any currentJobID other than
     * -1.
     */
    boolean isAttaching = false;
    /**
     * Request code for the barcode scanner, distinct from 0, 1 and 2 used for camera, gallery and
     * signature results.
     */
    private static final int BARCODE_SCAN_REQUEST = 101;
    /**
     * Job the form belongs to, with "-1" meaning none; it is appended to every saved or sent form
     * and to each attachment upload.
     */
    String currentJobID = "";
    /**
     * Tracks whether foreground dispatch is on, so lookupAsset enables it once; the pause, stop
     * and destroy handlers reset it.
     */
    boolean isNfcOn = false;
    /**
     * Name of the chosen form; sendFormLater uses it as the first part of the preference key.
     */
    String formType = "";
    /**
     * Camera temp file of the picture being converted; deleted once the encoded image is attached.
     */
    File attachmentFile = null;
    /**
     * Stored preference value of a form reopened for editing, empty for a new form; its shape is
     * formID|name¿value|...±jobID±lat±lon±time±incompleteIndex, as sendFormLater writes it.
     */
    String previousForm = "";
    /**
     * Captured in onCreateOptionsMenu and then shown or hidden by the list handlers, so they stay
     * null until the menu is first built.
     */
    private MenuItem attachItem, sendLater, saveItem;
    /**
     * Containers for the two screen states, the form list and the built form; every handler that
     * shows one hides the other.
     */
    private RelativeLayout selectFormContainer, selectedFormContainer;
    private TextView backToFormsList, selectedFormTitle;
    ListView formSpinner = null;
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private DatabaseReceiver myBroadcastReceiver;
    private CustomProgressDialog customProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        me = this;

        // Colors the status bar on API 21 and later; the window must draw the bar background
        // itself and drop the translucent flag for the color to apply.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.theme_color_dark));
        }

        lockOrientation();
        setContentView(R.layout.custom_form);
        myBroadcastReceiver = new DatabaseReceiver();
        customProgressDialog = new CustomProgressDialog();

        // Registered before onResume starts LoadNewForm, so the receiver exists before any
        // database work is queued.
        IntentFilter filter = new IntentFilter("com.galnovo.custom_forms.RESULT");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(myBroadcastReceiver, filter);

        // A missing extra becomes "-1"; a real job ID switches to attaching mode; an explicit "-1"
        // also clears the job kept in GlobalScope.jobID, which onResume would otherwise adopt.
        currentJobID = this.getIntent().getStringExtra("currentJobID");
        if (currentJobID == null) {
            currentJobID = "-1";
        } else if (!currentJobID.equals("-1")) {
            isAttaching = true;
        } else GlobalScope.jobID = "-1";

        // savedForm carries a stored preference value when an entry is reopened, and form_name is
        // the title shown for it.
        String savedForm = this.getIntent().getStringExtra("savedForm");
        String formName = this.getIntent().getStringExtra("form_name");
        mApplication = (AppState) getApplicationContext();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("New Form");
        }

        formSpinner = findViewById(R.id.formSpinner);
        myLayout = findViewById(R.id.customLayout);
        myScroll = findViewById(R.id.myScroll);

        selectFormContainer = findViewById(R.id.select_form_container);
        selectedFormContainer = findViewById(R.id.selected_form_container);
        backToFormsList = findViewById(R.id.back_form_list);
        selectedFormTitle = findViewById(R.id.selected_form_title);
        if (savedForm != null) {
            previousForm = savedForm;
            selectedFormTitle.setText(formName);
        }

        // The list is shown first even for a saved form; getSelectedFormOption switches to the
        // form view once its fields are built.
        selectFormContainer.setVisibility(View.VISIBLE);
        selectedFormContainer.setVisibility(View.GONE);

        // Check if NFC is supported
        if (mApplication.nfcSupport) {
            // The adapter, pending intent and filters are set up only when AppState reports NFC
            // support; otherwise nfcAdapter stays null, which lookupAsset and the lifecycle
            // handlers check.
            nfcAdapter = ((NfcManager) me.getSystemService(Context.NFC_SERVICE)).getDefaultAdapter();
            pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
            IntentFilter tagDetected = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
            IntentFilter ndefDetected = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
            readTagFilters = new IntentFilter[]{
                    tagDetected, ndefDetected
            };
        }

        // The adapter wraps myForms itself, so refilling that list and calling
        // notifyDataSetChanged is how new names appear.
        formListAdapter = new ArrayAdapter<String>(me, android.R.layout.simple_list_item_1, myForms);
        formSpinner.setAdapter(formListAdapter);

        // Going back hides the three actions and the form, but keeps the built rows and myMap
        // until another form is chosen.
        backToFormsList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attachItem.setVisible(false);
                sendLater.setVisible(false);
                saveItem.setVisible(false);
                selectedFormContainer.setVisibility(View.GONE);
                selectFormContainer.setVisibility(View.VISIBLE);
            }
        });

        // Choosing a form shows the actions directly, without the ATTACH_FILE route used by menu
        // rebuilds, and then builds its rows.
        formSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                attachItem.setVisible(true);
                sendLater.setVisible(true);
                saveItem.setVisible(true);
                selectedFormContainer.setVisibility(View.VISIBLE);
                selectFormContainer.setVisibility(View.GONE);
                selectedFormTitle.setText(myForms.get(position));
                getSelectedFormOption(position);
            }
        });

        // With ATTACH_FILE false, the rebuilt menu starts with the actions hidden.
        me.invalidateOptionsMenu();
    }

    /**
     * Builds the rows for the form at a list position: it records the form's ID and name, empties
     * the layout and myMap, then adds views for each matching field in myFields order. Every add
     * method appends a title, an input and a divider, except labels, which add two views; the
     * layout walkers depend on that.
     */
    private void getSelectedFormOption(int position) {
        formID = myFormIDs.get(position);
        formType = myForms.get(position);
        myLayout.removeAllViews();
        myMap.clear();
        for (CustomField field : myFields) {
            if (field.getFormID() == formID) {
                myMap.put(field.fieldName, field);
                // A field without a type ends the whole loop, so no later field is built; it has
                // already been entered in myMap.
                if (field.getFieldType() == null) {
                    break;
                }
                // Types not listed here add no views and live only in myMap.
                switch (field.getFieldType()) {
                    // Single-option and drop-down fields share the same chooser button.
                    case "singleOption":
                    case "dropDown":
                        addSingleChoice(field);
                        break;
                    case "textField":
                        addTextField(field);
                        break;
                    case "numericField":
                        addNumericField(field);
                        break;
                    case "currencyField":
                        addCurrencyField(field);
                        break;
                    case "dateField":
                        addDateField(field);
                        break;
                    case "timeField":
                        addTimeField(field);
                        break;
                    case "checkBox":
                        addCheckBox(field);
                        break;
                    case "multipleOption":
                        addMultipleChoice(field);
                        break;
                    case "scanInput":
                        addScanInputField(field);
                        break;
                    case "picture":
                        addImageField(field);
                        break;
                    case "signature":
                        addSignatureField(field);
                        break;
                    case "labelField":
                        addLabelField(field);
                        break;
                }
            }
        }

        // While a saved form is being edited, any form chosen is refilled from the saved values,
        // matched by field name, and shown at once.
        if (!previousForm.equals("")) {
            populateSavedForm();
            selectedFormContainer.setVisibility(View.VISIBLE);
            selectFormContainer.setVisibility(View.GONE);
            // The saved form can arrive before the menu is first built; the next build shows the
            // actions (ATTACH_FILE).
            GlobalScope.ATTACH_FILE = true;
            me.invalidateOptionsMenu();
        }
    }

    /**
     * Puts saved answers back into the rows just built. previousForm is split on ± into the answer
     * text and the job ID, which replaces currentJobID, and the answer text is split on | into
     * name¿value pairs after its leading form ID.
     */
    private void populateSavedForm() {
        if (me.getSupportActionBar() != null)
            me.getSupportActionBar().setTitle("Edit Form");

        try {
            // Example: "7|Notes¿Hi|Done¿Checked±42±..." gives the answer text
            // "7|Notes¿Hi|Done¿Checked" and job ID "42".
            String str = previousForm.split("±")[0];
            currentJobID = previousForm.split("±")[1];

            HashMap<String, String> map = new HashMap<>();

            // The first piece is the form ID, so isID skips it; pieces ending in ¿ have no value
            // and are left out, and for a repeated name the first value stays. From the example
            // the map is {Notes=Hi, Done=Checked}.
            boolean isID = false;
            for (String s : str.split("[\\|]")) {
                if (isID && !map.containsKey(s.split("¿")[0]) && !s.endsWith("¿"))
                    map.put(s.split("¿")[0], s.split("¿")[1]);
                isID = true;
            }

            // Steps three views at a time from each title; a row's field is found by the title
            // text, or else by the tag, which is how labels are found since their text is the
            // label content.
            for (int i = 0; i < myLayout.getChildCount(); i += 3) {
                TextView tView = (TextView) myLayout.getChildAt(i);
                CustomField field;
                if (myMap.containsKey(tView.getText().toString())) {
                    field = myMap.get(tView.getText().toString());
                } else {
                    field = myMap.get(tView.getTag().toString());
                }

                // A label field only takes two rows in the layout
                if (field.fieldType.equals("labelField"))
                    i = i - 1;

                // After the label decrement, i + 1 for a label points at the label view itself, so
                // the label case rewrites it with its own content.
                if (map.containsKey(field.getFieldName())) {
                    switch (field.fieldType) {
                        case "dropDown":
                            Button entry = ((Button) myLayout.getChildAt(i + 1));
                            entry.setText(map.get(field.getFieldName()));
                            break;
                        // Pictures and signatures are stored only as Picture(id) or Signature(id)
                        // references, so nothing is restored and their buttons keep the Boolean
                        // required tag.
                        case "picture":
                        case "signature":
                            break;
                        case "labelField":
                            TextView labelTextView = ((TextView) myLayout.getChildAt(i + 1));
                            labelTextView.setTag(field.getFieldName());
                            labelTextView.setText(field.getFieldChoices());
                            break;
                        case "checkBox":
                            CheckBox checkBox = ((CheckBox) myLayout.getChildAt(i + 1));
                            // Only the exact text Checked ticks the box, matching what saveValues
                            // and formCompleted write.
                            if (map.get(field.getFieldName()).equals("Checked"))
                                checkBox.setChecked(true);
                            else
                                checkBox.setChecked(false);

                            break;
                        case "textField":
                        case "currencyField":
                        case "numericField":
                            ((EditText) myLayout.getChildAt(i + 1)).setText(map.get(field.getFieldName()));
                            break;
                        // Date, time, single-option, multiple-option and scan buttons show the
                        // saved text directly.
                        default:
                            Button mButton = ((Button) myLayout.getChildAt(i + 1));
                            mButton.setText(map.get(field.getFieldName()));
                            break;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Pins the activity to the orientation it has now. Rotation is measured from the device's
     * natural orientation, so the width-height test picks the matching value: a phone turned 90
     * degrees is wider than tall and becomes landscape, while a device that is landscape by
     * nature, turned 90 degrees, is taller than wide and becomes reverse portrait.
     */
    private void lockOrientation() {
        Display display = me.getWindowManager().getDefaultDisplay();
        final int rotation = display.getRotation();
        final int height, width;
        // Before API 13 the size comes from the older getWidth and getHeight calls; later versions
        // fill a Point.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            height = display.getHeight();
            width = display.getWidth();
        } else {
            Point size = new Point();
            display.getSize(size);
            height = size.y;
            width = size.x;
        }
        switch (rotation) {
            case Surface.ROTATION_90:
                if (width > height) {
                    me.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    me.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                }
                break;
            case Surface.ROTATION_180:
                if (height > width) {
                    me.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                } else {
                    me.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
                break;
            case Surface.ROTATION_270:
                if (width > height) {
                    me.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                } else {
                    me.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                break;
            // ROTATION_0 lands here: taller than wide gives portrait, otherwise landscape.
            default:
                if (height > width) {
                    me.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    me.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
        }
    }

    /**
     * Loads the form list only when myForms is empty, behind a progress dialog that
     * LoadNewForm.onPostExecute or onPause hides; later resumes reuse the loaded list.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            if (myForms.size() == 0) {
                thread = null;
                CustomProgressDialog.showProgDialog(me, getString(R.string.please_wait));
                // Set up our background thread
                thread = new Thread(null, new Runnable() {
                    public void run() {
                        new LoadNewForm().execute();
                    }

                }, "MagentoBackground");
                thread.start();
            }
        } catch (Exception exp) {
            Log.e("SE - Error", exp.getMessage());
        }
        // A job ID other than -1 left in GlobalScope.jobID replaces currentJobID; both send paths
        // reset it to -1 after building their data, and onCreate resets it when opened with -1.
        if (!GlobalScope.jobID.equals("-1"))
            currentJobID = GlobalScope.jobID;

        try {
            // Paired with activityPaused in onPause; failures are only printed.
            AppState.getInstance().activityResumed();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a field's title row; its text is the field name, the key that populateSavedForm,
     * formCompleted and saveValues use to find the field in myMap.
     */
    private void addGenericStart(CustomField item) {
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        TextView myTitle = new TextView(this);
        lparams.setMargins(0, 12, 0, 0);
        myTitle.setLayoutParams(lparams);
        myTitle.setText(item.getFieldName());
        myTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        myTitle.setTextColor(Color.BLACK);
        myLayout.addView(myTitle);
    }

    /**
     * Adds the one-pixel black divider that closes a row and forms the third view of the stride.
     */
    private void addGenericEnd() {
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);

        View v = new View(this);
        lparams.setMargins(0, 20, 0, 0);
        v.setLayoutParams(lparams);
        v.setBackgroundColor(Color.BLACK);
        myLayout.addView(v);
    }

    /**
     * Free-text row; the tag holds the required flag as a Boolean.
     */
    private void addTextField(final CustomField myField) {
        addGenericStart(myField);
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        EditText myEditText = new EditText(this);
        myEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        if (myField.isRequired)
            myEditText.setTag(true);
        else
            myEditText.setTag(false);

        lparams.setMargins(0, 10, 0, 0);
        myEditText.setLayoutParams(lparams);
        myEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        myEditText.setTextColor(Color.BLACK);
        // Multi-line text input with Done as the keyboard action.
        myEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        myEditText.setBackgroundResource(R.drawable.outline_button);
        myEditText.setPadding(10, 10, 10, 10);
        myLayout.addView(myEditText);
        addGenericEnd();
    }

    /**
     * Adds a read-only label whose text is the field's choices and whose tag is the field name;
     * there is no title row, so this row is only two views long.
     */
    private void addLabelField(final CustomField field) {
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        TextView myLabel = new TextView(this);
        lparams.setMargins(0, 12, 0, 0);
        myLabel.setLayoutParams(lparams);
        myLabel.setText(field.getFieldChoices());
        myLabel.setTag(field.getFieldName());
        myLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        myLabel.setTextColor(Color.BLACK);
        myLayout.addView(myLabel);
        addGenericEnd();
    }

    /**
     * Number row accepting decimals; unlike the currency row there is no limit on digits after the
     * point.
     */
    private void addNumericField(final CustomField myField) {
        addGenericStart(myField);
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        EditText myEditText = new EditText(this);
        myEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);

        if (myField.isRequired)
            myEditText.setTag(true);
        else
            myEditText.setTag(false);

        lparams.setMargins(0, 10, 0, 0);
        myEditText.setLayoutParams(lparams);
        myEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        myEditText.setTextColor(Color.BLACK);
        myEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        myEditText.setBackgroundResource(R.drawable.outline_button);
        myEditText.setPadding(10, 10, 10, 10);
        myLayout.addView(myEditText);
        addGenericEnd();
    }

    /**
     * Same as the number row plus a filter that refuses input beyond two digits after the point.
     */
    private void addCurrencyField(final CustomField myField) {
        addGenericStart(myField);
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        EditText myEditText = new EditText(this);
        myEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        if (myField.isRequired)
            myEditText.setTag(true);
        else
            myEditText.setTag(false);

        lparams.setMargins(0, 10, 0, 0);
        myEditText.setLayoutParams(lparams);
        myEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        myEditText.setTextColor(Color.BLACK);
        myEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        myEditText.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(2)});
        myEditText.setBackgroundResource(R.drawable.outline_button);
        myEditText.setPadding(10, 10, 10, 10);
        myLayout.addView(myEditText);
        addGenericEnd();
    }

    /**
     * Time row: the button starts with the current time as hh:mm a, and a click makes it
     * lastPressed, highlights it and opens a 12-hour picker at the shared calendar's time.
     */
    private void addTimeField(final CustomField myField) {
        addGenericStart(myField);
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        lparams.setMargins(0, 10, 0, 0);
        Button myButton = new Button(me);
        if (myField.isRequired)
            myButton.setTag(true);
        else
            myButton.setTag(false);

        myButton.setLayoutParams(lparams);
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.US);
        myButton.setText(sdf.format(new Date()));
        myButton.setTextColor(Color.BLACK);
        myButton.setBackgroundResource(R.drawable.outline_button);
        myButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        myButton.setPadding(20, 0, 0, 0);
        myButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only one button is highlighted at a time: the previous one gets its plain
                // outline back.
                if (lastPressed != null) {
                    lastPressed.setBackgroundResource(R.drawable.outline_button);
                }
                lastPressed = (Button) v;
                lastPressed.setBackgroundResource(R.drawable.outline_button_selected);
                new TimePickerDialog(me, timeListener, myCalendar
                        .get(Calendar.HOUR_OF_DAY), myCalendar.get(Calendar.MINUTE),
                        false).show();
            }
        });
        myLayout.addView(myButton);
        addGenericEnd();
    }

    /**
     * Date row: the button starts with today's date as MM/dd/yyyy, and the picker opens at the
     * shared calendar's date.
     */
    private void addDateField(final CustomField myField) {
        addGenericStart(myField);
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        lparams.setMargins(0, 10, 0, 0);
        Button myButton = new Button(me);
        if (myField.isRequired)
            myButton.setTag(true);
        else
            myButton.setTag(false);

        myButton.setLayoutParams(lparams);
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        myButton.setText(sdf.format(new Date()));
        myButton.setTextColor(Color.BLACK);
        myButton.setBackgroundResource(R.drawable.outline_button);
        myButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        myButton.setPadding(20, 0, 0, 0);
        myButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lastPressed != null) {
                    lastPressed.setBackgroundResource(R.drawable.outline_button);
                }
                lastPressed = (Button) v;
                lastPressed.setBackgroundResource(R.drawable.outline_button_selected);
                new DatePickerDialog(me, dateListener, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        myLayout.addView(myButton);
        addGenericEnd();
    }

    /**
     * Writes the picked date into the shared calendar, then updateDateButton formats it into
     * lastPressed.
     */
    DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, month);
            myCalendar.set(Calendar.DAY_OF_MONTH, day);
            updateDateButton();
        }
    };

    // TIME
    TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hour, int minute) {
            // The hour arrives in 24-hour form and is stored as HOUR_OF_DAY; updateTimeButton then
            // shows hour 14 and minute 5 as 02:05 PM.
            myCalendar.set(Calendar.HOUR_OF_DAY, hour);
            myCalendar.set(Calendar.MINUTE, minute);
            updateTimeButton();
        }
    };

    /**
     * Check box row: the box shows the field name itself, so the title added by addGenericStart is
     * hidden but kept, which preserves the three-view stride.
     */
    private void addCheckBox(final CustomField myField) {
        addGenericStart(myField);
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        lparams.setMargins(0, 12, 0, 0);
        CheckBox myCheckBox = new CheckBox(me);
        if (myField.isRequired)
            myCheckBox.setTag(true);
        else
            myCheckBox.setTag(false);
        myCheckBox.setButtonDrawable(R.drawable.mycheckbox);
        myCheckBox.setLayoutParams(lparams);
        myCheckBox.setTextColor(Color.BLACK);
        myCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        myCheckBox.setPadding(15, 0, 0, 0);
        myCheckBox.setText(myField.fieldName);
        myCheckBox.setChecked(false);
        myLayout.addView(myCheckBox);
        // The view just before the new box is the title added above.
        View v = myLayout.getChildAt(myLayout.indexOfChild(myCheckBox) - 1);
        v.setVisibility(View.GONE);
        addGenericEnd();
    }

    /**
     * Multiple-option row: the button text is the chosen entries joined by commas, and each click
     * reopens the dialog with those entries ticked.
     */
    private void addMultipleChoice(final CustomField myField) {
        addGenericStart(myField);
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        lparams.setMargins(0, 10, 0, 0);
        Button myButton = new Button(me);
        if (myField.isRequired)
            myButton.setTag(true);
        else
            myButton.setTag(false);

        myButton.setLayoutParams(lparams);

        myButton.setTextColor(Color.BLACK);
        myButton.setBackgroundResource(R.drawable.outline_button);
        myButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        myButton.setPadding(20, 0, 0, 0);
        myButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lastPressed != null) {
                    lastPressed.setBackgroundResource(R.drawable.outline_button);
                }
                lastPressed = (Button) v;
                lastPressed.setBackgroundResource(R.drawable.outline_button_selected);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(me);
                // Required fields get a cancelable dialog, while optional ones must be closed with
                // Done.
                dialogBuilder.setCancelable(myField.isRequired);
                // Choices come from fieldChoices split on commas, so an entry cannot itself
                // contain a comma.
                final String[] itemArr = myField.fieldChoices.split(",");

                final boolean[] selected = new boolean[itemArr.length];
                String[] fieldValue;
                // An entry is ticked when it equals one of the comma-separated parts of the
                // current button text; with empty text the only part is empty, so no non-empty
                // choice is ticked.
                if (lastPressed.getText().toString().split(",").length > 0) {
                    fieldValue = lastPressed.getText().toString().split(",");
                    List myList = Arrays.asList(fieldValue);
                    int i = 0;
                    for (String strEntry : itemArr) {
                        selected[i] = myList.contains(strEntry);
                        i++;
                    }
                }

                // Ticks only update the selected array; nothing reaches the button until Done.
                dialogBuilder.setMultiChoiceItems(itemArr, selected, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        selected[which] = isChecked;
                    }
                });

                dialogBuilder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Joins ticked entries in choice order: with choices A,B,C and B and C
                        // ticked the text becomes B,C, and with none ticked it becomes empty.
                        int i = 0;
                        String finalStr = "";

                        for (String s : itemArr) {
                            if (selected[i]) {
                                if (finalStr.equals(""))
                                    finalStr = s;
                                else
                                    finalStr = finalStr + "," + s;
                            }
                            i++;
                        }
                        lastPressed.setText(finalStr);
                        lastPressed.setBackgroundResource(R.drawable.outline_button);
                    }
                });
                dialogBuilder.show();
            }
        });
        myLayout.addView(myButton);
        addGenericEnd();
    }

    /**
     * Single-option row used for both single-option and drop-down fields; picking an entry writes
     * it to the button at once, and Done only clears the highlight.
     */
    private void addSingleChoice(final CustomField myField) {
        addGenericStart(myField);
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        lparams.setMargins(0, 10, 0, 0);
        Button myButton = new Button(me);
        if (myField.isRequired)
            myButton.setTag(true);
        else
            myButton.setTag(false);

        myButton.setLayoutParams(lparams);
        myButton.setTextColor(Color.BLACK);
        myButton.setBackgroundResource(R.drawable.outline_button);
        myButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        myButton.setPadding(20, 0, 0, 0);
        myButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lastPressed != null) {
                    lastPressed.setBackgroundResource(R.drawable.outline_button);
                }
                lastPressed = (Button) v;
                lastPressed.setBackgroundResource(R.drawable.outline_button_selected);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(me);
                dialogBuilder.setCancelable(myField.isRequired);
                final String[] choices = myField.fieldChoices.split(",");

                // j is the entry to pre-check, -1 when the button is empty. The loop stops on a
                // match, but text that matches nothing leaves j on the last entry: for choices
                // A,B,C and text X, C is pre-checked.
                int j = -1;
                if (lastPressed.getText().toString().length() > 0)
                    for (String s : choices) {
                        j++;
                        if (lastPressed.getText().toString().equals(s)) {
                            break;
                        }
                    }
                dialogBuilder.setSingleChoiceItems(choices, j, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        lastPressed.setText(choices[which]);
                    }
                });

                dialogBuilder.setPositiveButton("Done",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                lastPressed.setBackgroundResource(R.drawable.outline_button);
                            }
                        }
                );
                dialogBuilder.show();
            }
        });
        myLayout.addView(myButton);
        addGenericEnd();
    }

    /**
     * Scan row: the button receives a barcode or NFC value depending on what AppState reports as
     * supported, and with both the user picks the mode.
     */
    private void addScanInputField(final CustomField myField) {
        addGenericStart(myField);
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        lparams.setMargins(0, 10, 0, 0);
        Button myButton = new Button(me);
        if (myField.isRequired)
            myButton.setTag(true);
        else
            myButton.setTag(false);

        myButton.setLayoutParams(lparams);
        myButton.setTextColor(Color.BLACK);
        myButton.setBackgroundResource(R.drawable.outline_button);
        myButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        myButton.setPadding(20, 0, 0, 0);
        myButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No highlight here, but lastPressed is set before the scan so its result has a
                // target.
                lastPressed = (Button) v;
                if (mApplication.barcodeSupport && mApplication.nfcSupport) {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(me);
                    dialogBuilder.setTitle("Scan Input");
                    dialogBuilder.setMessage("Select Input Mode");
                    dialogBuilder.setPositiveButton("Barcode", (dialog, which) -> {
                        // The barcode scanner starts only when GlobalScope.checkForPermission
                        // reports camera access; otherwise a warning is shown.
                        if (GlobalScope.checkForPermission(me, Manifest.permission.CAMERA)) {
                            lookupAsset(1);
                        } else GlobalScope.displayMsg(me, getString(R.string.permission_warning));
                    });
                    dialogBuilder.setNegativeButton("NFC", (dialog, which) -> lookupAsset(2));
                    dialogBuilder.show();
                } else if (mApplication.barcodeSupport) {
                    if (GlobalScope.checkForPermission(me, Manifest.permission.CAMERA)) {
                        lookupAsset(1);
                    } else GlobalScope.displayMsg(me, getString(R.string.permission_warning));
                } else if (mApplication.nfcSupport) {
                    lookupAsset(2);
                } else
                    GlobalScope.displayMsg(me, "You are unable to scan using NFC or a barcode");
            }
        });
        myLayout.addView(myButton);
        addGenericEnd();
    }

    /**
     * Picture row: the tag starts as the Boolean required flag and is replaced by the encoded
     * image in convertBitmapToString; formCompleted and saveValues tell the two apart by the text
     * true or false.
     */
    private void addImageField(final CustomField myField) {
        addGenericStart(myField);
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        lparams.setMargins(0, 10, 0, 0);
        Button myButton = new Button(me);
        if (myField.isRequired)
            myButton.setTag(true);
        else
            myButton.setTag(false);

        myButton.setLayoutParams(lparams);
        myButton.setTextColor(Color.BLACK);
        myButton.setBackgroundResource(R.drawable.outline_button);
        myButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        myButton.setPadding(20, 0, 0, 0);
        myButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lastPressed = (Button) v;
                Image_Picker_Dialog();
            }
        });
        myLayout.addView(myButton);
        addGenericEnd();
    }

    /**
     * Signature row: a click opens CaptureSignature with request code 2, handled in
     * onActivityResult; the tag rule is the same as for pictures.
     */
    private void addSignatureField(CustomField myField) {
        addGenericStart(myField);
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        lparams.setMargins(0, 10, 0, 0);
        Button myButton = new Button(me);
        if (myField.isRequired)
            myButton.setTag(true);
        else
            myButton.setTag(false);

        myButton.setLayoutParams(lparams);
        myButton.setTextColor(Color.BLACK);
        myButton.setBackgroundResource(R.drawable.outline_button);
        myButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        myButton.setPadding(20, 0, 0, 0);
        myButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lastPressed = (Button) v;
                Intent intent = new Intent(me, CaptureSignature.class);
                intent.putExtra("hideName", false);
                startActivityForResult(intent, 2);
            }
        });
        myLayout.addView(myButton);
        addGenericEnd();
    }

    /**
     * Scan type 1 starts the barcode activity with BARCODE_SCAN_REQUEST; type 2 turns on NFC
     * foreground dispatch so the next tag reaches onNewIntent, or opens the NFC settings screen
     * when the adapter is missing or switched off.
     */
    public void lookupAsset(int scanType) {
        if (scanType == 1) {
            startActivityForResult(new Intent(this, LiveBarcodeScanningActivity.class), BARCODE_SCAN_REQUEST);
        } else if (scanType == 2) {
            Toast.makeText(me, "Scan NFC tag...", Toast.LENGTH_SHORT).show();
            // isNfcOn keeps dispatch from being enabled twice; it is cleared wherever dispatch is
            // disabled.
            if (nfcAdapter != null && nfcAdapter.isEnabled()) {
                //add nfc
                if (!isNfcOn) {
                    isNfcOn = true;
                    nfcAdapter.enableForegroundDispatch(me, pendingIntent, readTagFilters, null);
                }
            } else {
                // The dedicated NFC settings action exists from API 16; older versions open the
                // wireless settings.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    startActivity(new Intent(android.provider.Settings.ACTION_NFC_SETTINGS));
                } else
                    startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
            }
        }
    }

    // Show the dialog asking for the image
    public void Image_Picker_Dialog() {
        // Gallery passes 1 and Camera passes 0 to GlobalScope.getPhoto; onActivityResult handles
        // request codes 1 and 0 as gallery and camera.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(me);
        dialogBuilder.setTitle("Pictures Option");
        dialogBuilder.setMessage("Select Picture Mode");
        dialogBuilder.setPositiveButton("Gallery", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                GlobalScope.getPhoto(me, 1);
            }
        });
        dialogBuilder.setNegativeButton("Camera", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                GlobalScope.getPhoto(me, 0);
            }
        });
        dialogBuilder.show();
    }

    /**
     * Writes the picked date with a two-digit year, while addDateField's starting text uses four
     * digits, then removes the highlight.
     */
    private void updateDateButton() {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy", Locale.US);
        lastPressed.setText(sdf.format(myCalendar.getTime()));
        lastPressed.setBackgroundResource(R.drawable.outline_button);
    }

    private void updateTimeButton() {
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.US);
        lastPressed.setText(sdf.format(myCalendar.getTime()));
        lastPressed.setBackgroundResource(R.drawable.outline_button);
    }

    /**
     * Handles the capture flows; every RESULT_OK sets ATTACH_FILE so the next menu build shows the
     * actions. Camera, gallery and signature images are encoded on a worker thread, while a
     * barcode goes straight to lastPressed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            GlobalScope.ATTACH_FILE = true;
            switch (requestCode) {
                case 0:
                    //Picture from camera
                    final Bitmap cameraBitmap = GlobalScope.decodeFile(attachmentFile = GlobalScope.myTempPath);
                    Toast.makeText(me, "Attaching picture...", Toast.LENGTH_SHORT).show();
                    me.invalidateOptionsMenu();
                    thread = null;
                    thread = new Thread(null, () -> convertBitmapToString(cameraBitmap, "Picture", false), "MagentoBackground");
                    thread.start();
                    break;
                case 1:
                    // Picture from gallery
                    Uri uri = data.getData();
                    try {
                        final Bitmap galleryBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                        me.invalidateOptionsMenu();
                        Toast.makeText(me, "Attaching picture...", Toast.LENGTH_SHORT).show();
                        thread = null;
                        thread = new Thread(null, () -> convertBitmapToString(galleryBitmap, "Picture", true), "MagentoBackground");
                        thread.start();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    // Signature
                    Bundle extras = data.getExtras();
                    // Encoding starts only for a status of done with a bitmap present in
                    // GlobalScope.signatureBmp.
                    String status = extras.getString("status");
                    if (status != null)
                        if (status.equalsIgnoreCase("done")) {
                            if (GlobalScope.signatureBmp != null) {
                                me.invalidateOptionsMenu();
                                Toast.makeText(me, "Attaching signature...", Toast.LENGTH_SHORT).show();
                                thread = null;
                                thread = new Thread(null, () -> convertBitmapToString(GlobalScope.signatureBmp, "Signature", false), "MagentoBackground");
                                thread.start();
                            }
                        }
                    break;
                case BARCODE_SCAN_REQUEST:
                    try {
                        // The scanner's text arrives in the MESSAGE extra.
                        String barcode = data.getStringExtra("MESSAGE");
                        lastPressed.setText(barcode);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs on a worker thread: compresses the bitmap to JPEG at quality 60, Base64-encodes it and,
     * on the UI thread, stores the text as lastPressed's tag, which saveValues later copies into
     * the field value. The button text becomes the signer name for signatures or Image attached
     * for pictures.
     */
    private void convertBitmapToString(Bitmap mBitmap, final String dataType, boolean isGallery) {
        if (mBitmap == null) return;

        // Copied now because the UI runnable runs after signatureName is cleared at the end of
        // this method.
        final String signName = GlobalScope.signatureName; // Signer name
        ByteArrayOutputStream baos;
        try {
            baos = new ByteArrayOutputStream();
            if (!dataType.equals("Signature")) {
                // Gallery pictures are scaled down to half size
                if (isGallery) {
                    // Half of each side, so a 4000 by 3000 picture becomes 2000 by 1500, a quarter
                    // of the pixels; camera pictures and signatures keep their size.
                    mBitmap = GlobalScope.getResizedBitmap(mBitmap, (int) (mBitmap.getHeight() * 0.5), (int) (mBitmap.getWidth() * 0.5));
                }
            }

            mBitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);
            final String strBase = Base64.encode(baos.toByteArray());
            baos.close();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An empty encoding leaves the button untouched, though the attached message
                    // still appears.
                    if (!strBase.equals("")) {
                        if (dataType.equals("Signature")) {
                            lastPressed.setText(signName);
                            // Temporary files are deleted once the encoded copy is on the button.
                            if (GlobalScope.signatureFile != null) {
                                GlobalScope.signatureFile.delete();
                                GlobalScope.signatureFile = null;
                            }
                        } else {
                            lastPressed.setText("Image attached");
                            if (attachmentFile != null) {
                                attachmentFile.delete();
                                GlobalScope.myTempPath = null;
                                attachmentFile = null;
                            }
                        }
                        lastPressed.setTag(strBase);
                    }
                    Toast.makeText(me, dataType + " attached.", Toast.LENGTH_LONG).show();
                }
            });

            // Clears GlobalScope.signatureBmp and signatureName for every type, not only
            // signatures.
            mBitmap = null;
            GlobalScope.signatureBmp = mBitmap;
            GlobalScope.signatureName = "";
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * With the single-top pending intent, a tag seen during foreground dispatch arrives here; only
     * TAG_DISCOVERED intents are read, so an NDEF_DISCOVERED delivery does not reach readFromTag.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
        Intent mIntent = getIntent();
        if (mIntent.getAction().equals(NfcAdapter.ACTION_TAG_DISCOVERED)) {
            detectedTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            readFromTag(getIntent());
        }
    }

    /**
     * Vibrates, connects to the tag as NDEF and writes the first record of the first message into
     * lastPressed. In an NFC Forum text record the payload starts with a status byte and a
     * language code, which the filter and the en check remove: status byte, en, then A1-B2 becomes
     * A1B2.
     */
    public void readFromTag(Intent mIntent) {
        Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrate for 300 milliseconds
        v.vibrate(300);
        Ndef ndef = Ndef.get(detectedTag);
        try {
            ndef.connect();
            Parcelable[] rawMsgs = mIntent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            NdefMessage mNdefMessage;
            // Without NDEF messages in the intent nothing is written.
            if (rawMsgs != null) {
                NdefMessage[] msgs = new NdefMessage[rawMsgs.length];
                for (int i = 0; i < rawMsgs.length; i++) {
                    msgs[i] = (NdefMessage) rawMsgs[i];
                }
                mNdefMessage = msgs[0];
                String baseTagId = new String(mNdefMessage.getRecords()[0].getPayload());
                String filtered = baseTagId.replaceAll("\\P{Alnum}", "");
                // Only a leading en is dropped; other language codes stay in the value.
                if (filtered.startsWith("en"))
                    filtered = filtered.substring(2);
                Toast.makeText(getApplicationContext(), "NFC Tag: " + filtered, Toast.LENGTH_LONG).show();
                lastPressed.setText(filtered);
                ndef.close();
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Cannot Read From Tag.", Toast.LENGTH_LONG).show();
        }
    }

    // Returns the layout index of the first required field left empty, or -1
    private int formCompleted() {
        // Walks rows three views apart, stores each input's value in its field, and stops at the
        // first required input left empty, returning that input's index; the menu handler reads
        // the title at index minus one. With a required empty text field as the second row, the
        // walk returns 4 and the title at 3 is named.
        int i = 0;
        try {
            while (i < myLayout.getChildCount()) {
                CustomField myField;
                TextView item = (TextView) myLayout.getChildAt(i);
                if (myMap.containsKey(item.getText().toString())) {
                    myField = myMap.get(item.getText().toString());
                } else {
                    myField = myMap.get(item.getTag().toString());
                }

                // A view whose text and tag match no field is skipped without shifting the stride.
                if (myField != null) {
                    switch (myField.fieldType) {
                        case "textField":
                        case "currencyField":
                        case "numericField":
                            // Text, currency and number inputs count as empty only when the text
                            // is exactly empty, so spaces pass.
                            String strText = ((EditText) myLayout.getChildAt(i + 1)).getText().toString();
                            if (strText.equals("") && myField.isRequired)
                                return i + 1;
                            myField.fieldValue = strText;
                            break;
                        // A picture or signature button still holding its Boolean tag was never
                        // attached: a required one returns its index and an optional one gets an
                        // empty value. Any other tag is the encoded image.
                        case "picture":
                        case "signature":
                            Button mButton = ((Button) myLayout.getChildAt(i + 1));
                            // A missing tag on an optional field becomes an empty string so the
                            // checks below can read it.
                            if (mButton.getTag() == null) {
                                if (myField.isRequired) return i + 1;
                                else mButton.setTag("");
                            }

                            if (mButton.getTag().toString().equals("true") || mButton.getTag().toString().equals("false")) {
                                if (!myField.isRequired && mButton.getTag().toString().equals("false"))
                                    myField.fieldValue = "";
                                else
                                    return i + 1;
                            } else {
                                myField.fieldValue = mButton.getTag().toString();
                            }
                            break;
                        // Check boxes never block; they become Checked or Not Checked.
                        case "checkBox":
                            CheckBox checkBox = ((CheckBox) myLayout.getChildAt(i + 1));
                            if (checkBox.isChecked())
                                myField.fieldValue = "Checked";
                            else
                                myField.fieldValue = "Not Checked";
                            break;
                        // Drop-downs are neither checked nor read here; saveValues reads their
                        // text.
                        case "dropDown":
                            break;
                        // Labels carry their choices text as value, and the decrement keeps the
                        // walk aligned with the two-view row.
                        case "labelField":
                            myField.fieldValue = myField.fieldChoices;
                            // A label field only takes two rows in the layout
                            i--;
                            break;
                        // Date, time, single-option, multiple-option and scan rows: the input is
                        // read as a Button first, and the EditText branch runs only when that cast
                        // fails.
                        default:
                            boolean isButton = false;
                            try {
                                Button inputButton = ((Button) myLayout.getChildAt(i + 1));
                                String strInput = inputButton.getText().toString();
                                if (strInput.equals("") && myField.isRequired)
                                    return i + 1;
                                myField.fieldValue = strInput;
                                isButton = true;
                            } catch (Exception ignored) {
                            }

                            if (!isButton) {
                                try {
                                    String strInput = ((EditText) myLayout.getChildAt(i + 1)).getText().toString();
                                    if (strInput.equals("") && myField.isRequired)
                                        return i + 1;
                                    myField.fieldValue = strInput;
                                } catch (Exception myEx) {
                                    myEx.printStackTrace();
                                }
                            }
                            break;
                    }
                }
                i += 3;
            }
        } catch (Exception ex) {
            // Any other failure ends the walk and is logged with the index reached; the method
            // then returns -1, as for a complete form.
            Log.e("SE-UTILITY", ex.getMessage() + "|" + i);
        }
        return -1;
    }

    /**
     * Copies every row's current input into its field's fieldValue, without checking required
     * fields, before the send paths read the values through myMap. Pictures and signatures without
     * an encoded tag get the text null, which the senders skip; a signature's button text, the
     * signer name, goes into fieldFormat.
     */
    private void saveValues() {
        for (int i = 0; i < myLayout.getChildCount(); i += 3) {
            CustomField myField;
            TextView item = (TextView) myLayout.getChildAt(i);
            if (myMap.containsKey(item.getText().toString())) {
                myField = myMap.get(item.getText().toString());
            } else {
                myField = myMap.get(item.getTag().toString());
            }

            // Labels are two views long, so the index drops by one before the next step of three.
            if (myField.fieldType.equals("labelField")) i--;

            switch (myField.fieldType) {
                case "textField":
                case "currencyField":
                case "numericField":
                    EditText myEditText = (EditText) myLayout.getChildAt(i + 1);
                    myField.fieldValue = myEditText.getText().toString();
                    break;
                case "picture":
                    Button mButton = ((Button) myLayout.getChildAt(i + 1));
                    // A null tag leaves fieldValue as it was.
                    if (mButton.getTag() != null) {
                        if (mButton.getTag().toString().equals("false") || mButton.getTag().toString().equals("true")) {
                            myField.fieldValue = "null";
                        } else {
                            myField.fieldValue = mButton.getTag().toString();
                        }
                    }
                    break;
                case "signature":
                    mButton = ((Button) myLayout.getChildAt(i + 1));
                    if (mButton.getTag() != null) {
                        if (mButton.getTag().toString().equals("false") || mButton.getTag().toString().equals("true")) {
                            myField.fieldValue = "null";
                        } else {
                            myField.fieldValue = mButton.getTag().toString();
                            myField.fieldFormat = mButton.getText().toString();
                        }
                    }
                    break;
                case "checkBox":
                    CheckBox checkBox = (CheckBox) myLayout.getChildAt(i + 1);
                    if (checkBox.isChecked())
                        myField.fieldValue = "Checked";
                    else
                        myField.fieldValue = "Not Checked";
                    break;
                case "labelField":
                    myField.fieldValue = myField.fieldChoices;
                    break;
                // Drop-downs and every other button row store the button text.
                case "dropDown":
                default:
                    mButton = ((Button) myLayout.getChildAt(i + 1));
                    myField.fieldValue = mButton.getText().toString();
                    break;
            }
        }

    }

    /**
     * Rebuilds the menu from job_menu on each call and wires items by position: 0 becomes Attach,
     * 1 Save (sendLater), 2 Send (saveItem), and 3 and 4 are hidden. The three actions show only
     * when GlobalScope.ATTACH_FILE is set, and the flag is cleared here, so each setting shows
     * them for one build.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        getMenuInflater().inflate(R.menu.job_menu, menu);
        attachItem = menu.getItem(0);
        MenuItem navigateItem = menu.getItem(4);
        navigateItem.setVisible(false);
        attachItem.setTitle("Attach");
        attachItem.setIcon(R.drawable.ic_action_new_attachment);
        attachItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        attachItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Attach opens Jobs_Selection_Screen without animation; onResume then adopts any
                // job ID other than -1 left in GlobalScope.jobID.
                Intent mIntent = new Intent(me, Jobs_Selection_Screen.class);
                mIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(mIntent);
                return true;
            }
        });

        if (isAttaching)
            attachItem.setVisible(false);

        sendLater = menu.getItem(1);
        sendLater.setTitle("Save");
        sendLater.setIcon(R.drawable.ic_action_save);
        sendLater.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Save runs sendFormLater on a worker thread without blocking on required fields; the
        // first empty required index is stored with the entry instead.
        sendLater.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                try {
                    thread = null;
                    thread = new Thread(null, new Runnable() {
                        public void run() {
                            sendFormLater();
                        }
                    }, "MagentoBackground");
                    thread.start();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return true;
            }
        });

        saveItem = menu.getItem(2);
        saveItem.setTitle("Send");
        saveItem.setIcon(R.drawable.go_job);
        saveItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Send runs formCompleted on the UI thread first and starts saveForm on a worker thread
        // only when it returns -1.
        saveItem.setOnMenuItemClickListener((MenuItem item) -> {
            int incompleteField = formCompleted();
            if (incompleteField == -1) {
                try {
                    Toast.makeText(me, "Sending...", Toast.LENGTH_LONG).show();
                    thread = null;
                    thread = new Thread(null, new Runnable() {
                        public void run() {
                            saveForm();
                        }
                    }, "MagentoBackground");
                    thread.start();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                // Otherwise the title just before the returned input is named, the input gets
                // focus and the scroll view moves to its bottom edge.
                TextView fieldTitle = (TextView) myLayout.getChildAt(incompleteField - 1);
                GlobalScope.displayMsg(me, "Please complete field " + fieldTitle.getText().toString() + " before saving form");
                myLayout.getChildAt(incompleteField).requestFocus();
                myScroll.scrollTo(0, myLayout.getChildAt(incompleteField).getBottom());
            }
            return true;
        });

        menu.getItem(3).setVisible(false);
        // ATTACH_FILE is set in onActivityResult and getSelectedFormOption; consuming it here
        // means a later rebuild hides the actions again unless it is set anew.
        if (GlobalScope.ATTACH_FILE) {
            attachItem.setVisible(true);
            sendLater.setVisible(true);
            saveItem.setVisible(true);
            GlobalScope.ATTACH_FILE = false;
        } else {
            attachItem.setVisible(false);
            sendLater.setVisible(false);
            saveItem.setVisible(false);
        }

        return true;
    }

    /**
     * Worker-thread save: uploads each attached picture and signature with attachDataToJob, joins
     * the answers as name¿value pairs split by |, and stores the result in the custom_form_list
     * preferences. When a saved form was reopened, its old entry is then removed on the UI thread,
     * and a dialog closes the screen.
     */
    private void sendFormLater() {
        saveValues();

        String formResponse = "";
        for (CustomField myField : myFields) {
            if (myField.getFormID() == formID) {
                switch (myField.fieldType) {
                    case "picture":
                        // Only attached images are sent; the upload text is
                        // jobID±Picture±format±Base64, and the reply's second |-separated part
                        // becomes the attachment ID.
                        if (!myMap.get(myField.fieldName).fieldValue.equals("null")) {
                            WebService.setExtra(currentJobID + "±Picture±" +
                                    myMap.get(myField.fieldName).fieldFormat + "±" +
                                    myMap.get(myField.fieldName).fieldValue);
                            SoapObject response = WebService.InvokeMethod("attachDataToJob");

                            // The ID stays -1 when the call returns nothing and becomes empty when
                            // the reply has no | part; a reply of OK|55 gives Picture(55).
                            String attachmentID = "-1";
                            if (response != null)
                                if (response.getProperty(0).toString().split("[\\|]").length > 1)
                                    attachmentID = response.getProperty(0).toString().split("[\\|]")[1];
                                else
                                    attachmentID = "";

                            if (formResponse.equals("")) {
                                formResponse = myField.fieldName + "¿Picture(" + attachmentID + ")";
                            } else {
                                formResponse = formResponse + "|" + myField.fieldName + "¿Picture(" + attachmentID + ")";
                            }
                        }
                        break;
                    // Same upload as for pictures with Signature as the type; fieldFormat holds
                    // the signer name set by saveValues.
                    case "signature":
                        if (!myMap.get(myField.fieldName).fieldValue.equals("null")) {
                            WebService.setExtra(currentJobID + "±Signature±" +
                                    myMap.get(myField.fieldName).fieldFormat + "±" +
                                    myMap.get(myField.fieldName).fieldValue);
                            SoapObject response = WebService.InvokeMethod("attachDataToJob");

                            String attachmentID = "-1";
                            if (response != null)
                                if (response.getProperty(0).toString().split("[\\|]").length > 1)
                                    attachmentID = response.getProperty(0).toString().split("[\\|]")[1];
                                else attachmentID = "";

                            if (formResponse.equals("")) {
                                formResponse = myField.fieldName + "¿Signature(" + attachmentID + ")";
                            } else {
                                formResponse = formResponse + "|" + myField.fieldName + "¿Signature(" + attachmentID + ")";
                            }
                        }
                        break;
                    // Other fields add their value unchanged: with Notes=Hi and Done=Checked the
                    // text becomes Notes¿Hi|Done¿Checked.
                    default:
                        if (formResponse.equals("")) {
                            formResponse = myField.fieldName + "¿" + myMap.get(myField.fieldName).fieldValue;
                        } else {
                            formResponse = formResponse + "|" + myField.fieldName + "¿" + myMap.get(myField.fieldName).fieldValue;
                        }
                        break;
                }
            }
        }
        GlobalScope.jobID = "-1";
        // The form ID goes first, so the example data reads 7|Notes¿Hi|Done¿Checked;
        // populateSavedForm and DatabaseReceiver parse it back from this shape.
        String data = formID + "|" + formResponse;
        SharedPreferences custom_form_list = me.getSharedPreferences("custom_form_list", Context.MODE_PRIVATE);
        // Coordinates stay 0 when no location is available.
        double lat_val = 0;
        double lon_val = 0;
        try {
            lat_val = GlobalScope.currentLocation.getLatitude();
            lon_val = GlobalScope.currentLocation.getLongitude();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aaa", Locale.US);
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // Adds the default zone's raw offset in seconds before formatting in that same zone: with
        // an offset of minus five hours, 18000 seconds are taken off. Daylight saving is not part
        // of the raw offset.
        cal.add(Calendar.SECOND, TimeZone.getDefault().getRawOffset() / 1000);
        String myTime = df.format(cal.getTime());

        SharedPreferences.Editor editor = custom_form_list.edit();
        // Records the first empty required index, or -1 when complete; formCompleted also
        // refreshes the field values on the way.
        int incompleteField = formCompleted();
        // Key: formType±time. Value: data±jobID±lat±lon±time±index, the shape previousForm holds
        // when an entry is reopened.
        editor.putString(formType + "±" + myTime, data + "±" + currentJobID + "±" + lat_val + "±" + lon_val + "±" + myTime + "±" + incompleteField);
        editor.apply();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Removes the reopened entry: all entries, including the one just saved, are read
                // with ± in their keys turned into line breaks, the one whose value equals
                // previousForm is dropped, and the rest are written back under the rewritten keys
                // after clearing the file. If no value matches, rKey stays empty and nothing is
                // removed.
                if (!previousForm.equals("")) {
                    Map<String, String> forms = new HashMap<String, String>();
                    SharedPreferences custom_form_list = me.getSharedPreferences("custom_form_list", Context.MODE_PRIVATE);
                    for (Map.Entry<String, ?> entry : custom_form_list.getAll().entrySet()) {
                        if (entry != null)
                            if (!forms.containsKey(entry.getKey())) {
                                forms.put(entry.getKey().replace("±", "\n"), entry.getValue().toString());
                            }
                    }

                    List<String> mKeys = new ArrayList<String>();
                    for (Entry<String, String> mStr : forms.entrySet()) {
                        mKeys.add(mStr.getKey());
                    }

                    String rKey = "";
                    for (String str : mKeys) {
                        String vValue = forms.get(str);
                        if (vValue.equals(previousForm)) {
                            rKey = str;
                            break;
                        }
                    }

                    forms.remove(rKey);

                    SharedPreferences.Editor editor = me.getSharedPreferences("custom_form_list", Context.MODE_PRIVATE).edit();
                    editor.clear();
                    for (Entry<String, String> mEntry : forms.entrySet()) {
                        if (mEntry != null) {
                            editor.putString(mEntry.getKey(), mEntry.getValue());
                        }
                    }
                    editor.apply();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(me);
                builder.setMessage("Custom form saved for later!")
                        .setCancelable(false)
                        .setPositiveButton("OK", (dialog, id) -> {
                            // Both branches finish the activity.
                            if (!previousForm.equals("")) {
                                me.finish();
                            } else {
                                me.finish();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    // Sends the filled form to the server
    final void saveForm() {
        // Worker-thread send: builds the same answer text as sendFormLater, uploading images
        // first, then calls saveCustomForm. A reply containing Successfully removes a reopened
        // saved entry and closes the screen after a dialog; any other reply is shown as a message,
        // and no reply shows a connection message.
        saveValues();

        String formResponse = "";
        for (CustomField myField : myFields) {
            if (myField.getFormID() == formID) {
                switch (myField.fieldType) {
                    case "picture":
                        if (!myMap.get(myField.fieldName).fieldValue.equals("null")) {
                            WebService.setExtra(currentJobID + "±Picture±" +
                                    myMap.get(myField.fieldName).fieldFormat + "±" +
                                    myMap.get(myField.fieldName).fieldValue);
                            SoapObject response = WebService.InvokeMethod("attachDataToJob");

                            String attachmentID = "-1";
                            if (response != null)
                                if (response.getProperty(0).toString().split("[\\|]").length > 1)
                                    attachmentID = response.getProperty(0).toString().split("[\\|]")[1];
                                else
                                    attachmentID = "";

                            if (formResponse.equals("")) {
                                formResponse = myField.fieldName + "¿Picture(" + attachmentID + ")";
                            } else {
                                formResponse = formResponse + "|" + myField.fieldName + "¿Picture(" + attachmentID + ")";
                            }
                        }
                        break;
                    case "signature":
                        if (!myMap.get(myField.fieldName).fieldValue.equals("null")) {
                            WebService.setExtra(currentJobID + "±Signature±" +
                                    myMap.get(myField.fieldName).fieldFormat + "±" +
                                    myMap.get(myField.fieldName).fieldValue);
                            SoapObject response = WebService.InvokeMethod("attachDataToJob");

                            String attachmentID = "-1";
                            if (response != null)
                                if (response.getProperty(0).toString().split("[\\|]").length > 1)
                                    attachmentID = response.getProperty(0).toString().split("[\\|]")[1];
                                else
                                    attachmentID = "";

                            if (formResponse.equals("")) {
                                formResponse = myField.fieldName + "¿Signature(" + attachmentID + ")";
                            } else {
                                formResponse = formResponse + "|" + myField.fieldName + "¿Signature(" + attachmentID + ")";
                            }
                        }
                        break;
                    default:
                        if (formResponse.equals("")) {
                            formResponse = myField.fieldName + "¿" + myMap.get(myField.fieldName).fieldValue;
                        } else {
                            formResponse = formResponse + "|" + myField.fieldName + "¿" + myMap.get(myField.fieldName).fieldValue;
                        }
                        break;
                }
            }
        }
        GlobalScope.jobID = "-1";
        String data = formID + "|" + formResponse;
        // Unlike the stored entry, the sent text holds only the data and the job ID, for example
        // 7|Notes¿Hi±42.
        WebService.setExtra(data + "±" + currentJobID);
        SoapObject response = WebService.InvokeMethod("saveCustomForm");

        if (response != null) {
            final String result = response.getProperty(0).toString();
            Log.i("RESPONSE:  esult ", result);
            runOnUiThread(new Runnable() {
                public void run() {
                    // Success is judged only by the word Successfully appearing anywhere in the
                    // reply.
                    if (result.contains("Successfully")) {
                        // Same removal of the reopened entry as in sendFormLater, by matching its
                        // stored value with previousForm.
                        if (!previousForm.equals("")) {
                            Map<String, String> forms = new HashMap<String, String>();
                            SharedPreferences custom_form_list = me.getSharedPreferences("custom_form_list", Context.MODE_PRIVATE);
                            for (Map.Entry<String, ?> entry : custom_form_list.getAll().entrySet()) {
                                if (entry != null)
                                    if (!forms.containsKey(entry.getKey())) {
                                        forms.put(entry.getKey().replace("±", "\n"), entry.getValue().toString());
                                    }
                            }

                            List<String> mKeys = new ArrayList<String>();
                            for (Entry<String, String> mStr : forms.entrySet()) {
                                mKeys.add(mStr.getKey());
                            }

                            String rKey = "";
                            for (String str : mKeys) {
                                String vValue = forms.get(str);
                                if (vValue.equals(previousForm)) {
                                    rKey = str;
                                    break;
                                }
                            }

                            forms.remove(rKey);

                            SharedPreferences.Editor editor = me.getSharedPreferences("custom_form_list", Context.MODE_PRIVATE).edit();
                            editor.clear();
                            for (Entry<String, String> mEntry : forms.entrySet()) {
                                if (mEntry != null) {
                                    editor.putString(mEntry.getKey(), mEntry.getValue());
                                }
                            }
                            editor.apply();
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(me);
                        builder.setMessage("Form sent sucessfully!")
                                .setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // finish is reached whatever the mode.
                                        if (isAttaching)
                                            me.finish();

                                        if (!previousForm.equals("")) {
                                            me.finish();
                                        } else {
                                            me.finish();
                                        }
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else {
                        GlobalScope.displayMsg(me, result);
                    }
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    GlobalScope.displayMsg(me, "Unable to reach server. Please try again.");
                }
            });
        }
    }

    /**
     * Hides any progress dialog and turns off NFC dispatch while the screen is not in front;
     * lookupAsset turns dispatch back on when the next NFC scan is chosen.
     */
    @Override
    public void onPause() {
        super.onPause();
        CustomProgressDialog.hideProgDialog();
        try {
            if (nfcAdapter != null) {
                isNfcOn = false;
                nfcAdapter.disableForegroundDispatch(me);
            }
            AppState.getInstance().activityPaused();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            if (nfcAdapter != null) {
                isNfcOn = false;
                nfcAdapter.disableForegroundDispatch(me);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Turns off NFC dispatch once more and unregisters the receiver that onCreate registered.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if(nfcAdapter!=null){
                nfcAdapter.disableForegroundDispatch(me);
                isNfcOn = false;
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        unregisterReceiver(myBroadcastReceiver);
    }

    /**
     * Input filter that limits the digits after a point or comma and allows only one such
     * separator.
     */
    public class DecimalDigitsInputFilter implements InputFilter {

        private final int decimalDigits;

        /**
         * Constructor.
         *
         * @param decimalDigits maximum decimal digits
         */
        public DecimalDigitsInputFilter(int decimalDigits) {
            this.decimalDigits = decimalDigits;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Finds the first point or comma already in the field.
            int dotPos = -1;
            int len = dest.length();
            for (int i = 0; i < len; i++) {
                char c = dest.charAt(i);
                if (c == '.' || c == ',') {
                    dotPos = i;
                    break;
                }
            }
            // A second separator is refused with an empty replacement; edits before the separator
            // pass, and edits after it pass while fewer than decimalDigits digits follow it. With
            // two digits, 12.3 accepts one more digit, while 12.34 refuses another.
            if (dotPos >= 0) {

                // protects against many dots
                if (source.equals(".") || source.equals(","))
                    return "";

                // if the text is entered before the dot
                if (dend <= dotPos)
                    return null;

                if (len - dotPos > decimalDigits)
                    return "";
            }
            // Returning null keeps the typed text unchanged.
            return null;
        }
    }

    /**
     * Receives the "com.galnovo.custom_forms.RESULT" broadcast and takes the fields from
     * GlobalScope.databaseOjectList. This is how the offline path gets its fields.
     */
    private class DatabaseReceiver extends BroadcastReceiver {
        DatabaseReceiver() {
        }

        @Override
        public void onReceive(Context c, Intent i) {
            // myFields is cleared and refilled element by element from the shared list, each
            // element cast to CustomField.
            myFields.clear();

            for (Object o : GlobalScope.databaseOjectList) {
                CustomField field = (CustomField) o;
                myFields.add(field);
            }

            // With fields present, the list is refreshed on the UI thread; for a reopened entry
            // the form ID, the text before the first | of previousForm, is looked up in myFormIDs
            // and that form is built. For 7|Notes¿Hi±42 the ID is 7, and it must be in myFormIDs,
            // since indexOf's -1 would make getSelectedFormOption's list lookup throw.
            if (myFields.size() > 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        formListAdapter.notifyDataSetChanged();
                        formSpinner.setSelection(-1);
                        formSpinner.setSelection(0);
                        if (!previousForm.equals("")) {
                            int formID = Integer.parseInt(previousForm.split("[\\|]")[0]);
                            int index = myFormIDs.indexOf(formID);
                            formSpinner.setSelection(index);
                            // Selecting the entry does not build rows, so they are built here
                            // directly, as in LoadNewForm.onPostExecute.
                            getSelectedFormOption(index);
                        }
                    }
                });
            }
        }
    }

    /**
     * Loads the form list on a worker and, online, the field definitions too; onPostExecute hides
     * the progress dialog and, when fields are present, builds a reopened saved form.
     */
    class LoadNewForm extends AsyncTask<Void, Void, Boolean> {
        // The names are gathered here on the worker thread; myForms, the list the form list's
        // adapter shows, is refilled only on the UI thread, before the fields can arrive.
        final List<String> forms = new ArrayList<>();
        final Runnable showForms = () -> {
            myForms.clear();
            myForms.addAll(forms);
            formListAdapter.notifyDataSetChanged();
        };

        @Override
        protected Boolean doInBackground(Void... arg0) {
            // Always reports true; failures are printed inside loadCustomForms.
            loadCustomForms();
            return true;
        }

        /**
         * Offline, names come from the formsString preference and the fields are requested from
         * the database with action Get; online, the getCustomForms reply is split on ¡ into the
         * forms part and a JSON list of fields, the forms part is saved as formsString, and the
         * fields are handed to the database with action Add.
         */
        private void loadCustomForms() {
            // Load the available forms and their fields
            myFormIDs.clear();
            myFields.clear();

            if (GlobalScope.offlineMode) {
                String formsString = GlobalScope.mApplication.myPrefs().getString("formsString", "");
                if (!formsString.equals("")) {
                    // Entries are separated by ± and hold id¿name: 3¿Inspection±7¿Delivery gives
                    // IDs 3 and 7 with names Inspection and Delivery.
                    for (String str : formsString.split("±")) {
                        // myFormIDs is filled here on the worker, while the names wait in forms
                        // until showForms runs on the UI thread.
                        myFormIDs.add(Integer.parseInt(str.split("¿")[0]));
                        forms.add(str.split("¿")[1]);
                    }
                    runOnUiThread(showForms);
                    Intent mIntent = new Intent(me, DatabaseIntent.class);
                    // database, action
                    mIntent.putExtra("database", "Custom_Form");
                    mIntent.putExtra("action", "Get");
                    DatabaseIntent.enqueueWork(me, mIntent);
                } else
                    GlobalScope.displayMsg(me, "Offline data is not available at this time.");
            } else {
                SoapObject response = WebService.InvokeMethod("getCustomForms");
                if (response != null) {
                    try {
                        String result = response.getProperty(0).toString();
                        Log.i("RESPONSE: ", result);
                        String formsString = result.split("¡")[0];
                        // A reply without ¡ throws here and is printed, leaving the lists empty.
                        String fieldsString = result.split("¡")[1];

                        // Save the formsString
                        getSharedPreferences("UserPreferences", Context.MODE_PRIVATE).edit().putString(
                                "formsString", formsString).commit();

                        for (String str : formsString.split("±")) {
                            myFormIDs.add(Integer.parseInt(str.split("¿")[0]));
                            forms.add(str.split("¿")[1]);
                        }
                        runOnUiThread(showForms);

                        // Dates inside the field JSON use the yyyy-MM-dd'T'HH:mm:ss pattern.
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                                .create();
                        Type t = new TypeToken<ArrayList<CustomField>>() {
                        }.getType();
                        // myFields is replaced by a new list here rather than refilled.
                        myFields = gson.fromJson(fieldsString, t);

                        // The shared list is cleared, then replaced, and the fields are copied
                        // into the new one for the database work queued below.
                        if (GlobalScope.databaseOjectList != null) {
                            GlobalScope.databaseOjectList.clear();
                        }
                        GlobalScope.databaseOjectList = new ArrayList<>();
                        for (CustomField field : myFields) {
                            GlobalScope.databaseOjectList.add(field);
                        }
                        Intent mIntent = new Intent(me, DatabaseIntent.class);
                        // database, action
                        mIntent.putExtra("database", "Custom_Form");
                        mIntent.putExtra("action", "Add");
                        DatabaseIntent.enqueueWork(me, mIntent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            CustomProgressDialog.hideProgDialog();

            // result is always true; with no fields yet, as after the offline path clears
            // myFields, nothing is selected, and DatabaseReceiver repeats these steps when fields
            // arrive.
            if (result) {
                if (myFields.size() > 0) {
                    formListAdapter.notifyDataSetChanged();
                    formSpinner.setSelection(0);
                    // A reopened entry is built at once; its form ID must be in myFormIDs, as in
                    // DatabaseReceiver.
                    if (!previousForm.equals("")) {
                        int formID = Integer.parseInt(previousForm.split("[\\|]")[0]);
                        int index = myFormIDs.indexOf(formID);
                        formSpinner.setSelection(index);
                        getSelectedFormOption(index);
                    }
                }
            }
        }
    }
}
