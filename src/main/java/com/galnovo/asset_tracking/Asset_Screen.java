/*
 * Shows the asset from the current scan in the shared myScans list and lets the user choose a
 * service action and notes, then records the scan. onCreate fills the labels and the action
 * spinner from the first scan, and each spinner choice is written back into that scan's
 * scanAction. The action button calls serviceAsset. Online, it invokes the saveAssetAction web
 * method; offline, it builds a local record. A successful result appends a ±-separated line to the
 * stored "my_scans" array and returns to DrawerActivity. Admins who are online can rename the
 * asset through a dialog that calls updateAssetName. Leaving by the menu button or by back clears
 * myScans.
 */
package com.galnovo.asset_tracking;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.galnovo.webservice.WebService;

import insight.streeteagle.utility.DrawerActivity;
import insight.streeteagle.utility.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

import static insight.streeteagle.utility.GlobalScope.ToLocalDateTime;
import static insight.streeteagle.utility.GlobalScope.currentAct;
import static insight.streeteagle.utility.GlobalScope.displayMsg;
import static insight.streeteagle.utility.GlobalScope.getLocation;
import static insight.streeteagle.utility.GlobalScope.loadArray;
import static insight.streeteagle.utility.GlobalScope.myScans;
import static insight.streeteagle.utility.GlobalScope.offlineMode;
import static insight.streeteagle.utility.GlobalScope.saveArray;
import static insight.streeteagle.utility.GlobalScope.userInfo;

/**
 * Works on the static myScans list rather than on intent extras. Most steps read index 0, so at
 * least one scan must be present before the spinner and action code can work.
 */
public class Asset_Screen extends AppCompatActivity {

    /**
     * Context for listeners and dialogs. When it is null, onBackPressed falls back to currentAct.
     */
    AppCompatActivity me;
    Spinner actionSpin;
    EditText notesField;
    TextView assName;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.asset_info);
        // Any exception during setup is caught and printed at the end, so a failure leaves the
        // screen partly wired instead of closing it.
        try {
            this.me = this;

            // setStatusBarColor exists only from API 21, so older devices keep the default status
            // bar.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.theme_color_dark));
            }

            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            findViewById(R.id.buttMenu).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // The shared scan list is cleared first so DrawerActivity sees no pending
                    // scans, and finishing removes this screen from the back stack.
                    if (myScans != null) {
                        myScans.clear();
                    }

                    Intent myIntent = new Intent(me, DrawerActivity.class);
                    Asset_Screen.this.startActivity(myIntent);
                    me.finish();
                }
            });

            findViewById(R.id.btnEditName).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    editAsset();
                }
            });

            // Renaming needs the Admin permission and a connection: non-admins, and admins in
            // offline mode, both get a disabled edit button.
            if (!userInfo.permissions.contains("Admin")) {
                try {
                    findViewById(R.id.btnEditName).setEnabled(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (userInfo.permissions.contains("Admin")) {
                if (offlineMode) {
                    try {
                        findViewById(R.id.btnEditName).setEnabled(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }

            Button actionBtn = findViewById(R.id.btnAction);
            if (actionBtn != null) {
                actionBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        serviceAsset();
                    }
                });

                // The label matches what serviceAsset does: SEND calls the web service, while SAVE
                // only stores the record locally.
                if (!offlineMode) {
                    actionBtn.setText("SEND");
                } else {
                    actionBtn.setText("SAVE");
                }
            }

            findViewById(R.id.buttPreview).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent myIntent = new Intent(me, Preview_Screen.class);

                    myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                    Asset_Screen.this.startActivity(myIntent);
                }
            });

            // While offline, preview is hidden with INVISIBLE rather than GONE, so it keeps its
            // place in the layout.
            if (offlineMode) {
                findViewById(R.id.buttPreview).setVisibility(View.INVISIBLE);
            } else {
                findViewById(R.id.buttPreview).setVisibility(View.VISIBLE);
            }

            assName = findViewById(R.id.assetName);
            final TextView lastDriver = findViewById(R.id.lastDriver);
            final TextView lastDate = findViewById(R.id.lastDate);
            notesField = findViewById(R.id.notesField);

            // With no scans the method returns before the spinner is built, so no action is ever
            // chosen. With several scans only a log line is written and the labels keep their
            // layout text, but the spinner below still uses the first scan.
            if (myScans.size() == 0) {
                displayMsg(me, "No scans found");
                return;
            } else if (myScans.size() > 1) {
                //multi-scan
                Log.d("Multi-scan", "");
            } else {
                assName.setText(myScans.get(0).myAsset.getassetName());

                // Last-scanned details come from server data, so they are blanked in offline mode.
                if (!offlineMode) {
                    lastDriver.setText("Last Scanned By: " + myScans.get(0).myAsset.getlastVehicle());
                    String inDate = ToLocalDateTime(myScans.get(0).myAsset.getlastScan());
                    lastDate.setText("Last Date: " + inDate);
                } else {
                    lastDriver.setText("");
                    lastDate.setText("");
                }

            }

            actionSpin = findViewById(R.id.serviceSpinner);
            // serviceOptions holds every option in one string separated by the ± sign. For
            // example, "Repair±Inspect" gives two spinner items, and a string without ± gives a
            // single item.
            List<String> spin_items = Arrays.asList(myScans.get(0).myAsset.getserviceOptions().split("\u00B1"));

            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, spin_items);

            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            actionSpin.setAdapter(spinnerArrayAdapter);
            actionSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    // The choice is stored directly on the first scan, and serviceAsset writes it
                    // as the record's action field just before the user name.
                    myScans.get(0).scanAction = actionSpin.getItemAtPosition(position).toString();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                    // With nothing selected, the first option is used, so scanAction is not left
                    // unset from here.
                    myScans.get(0).scanAction = actionSpin.getItemAtPosition(0).toString();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens a single-line dialog prefilled with the current name. autoDismiss is off, so the
     * callback closes the dialog itself, both after any SAVE attempt and on CANCEL.
     */
    private void editAsset() {
        final EditText input = new EditText(me);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setSingleLine(true);

        input.setText(myScans.get(0).myAsset.getassetName());

        input.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            public void afterTextChanged(Editable s) {
                if (s.length() != 0 && s.charAt(s.length() - 1) == ',') {
                    s.append("");
                }
            }

        });

        new MaterialDialog.Builder(me)
                .title("Asset Name")
                .customView(input, true)
                .positiveText("SAVE")
                .negativeText("CANCEL")
                .negativeColorRes(R.color.theme_color)
                .autoDismiss(false)
                .onAny(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {

                        if (which.equals(DialogAction.POSITIVE)) {
                            try {
                                // The web method takes its argument through setExtra as
                                // "assetID,newName". For example, asset 42 renamed to Truck 7
                                // sends "42,Truck 7".
                                WebService.setExtra(myScans.get(0).myAsset.getassetID() + "," + input.getText().toString());
                                SoapObject result = WebService.InvokeMethod("updateAssetName");

                                // A null result changes nothing and the dialog just closes. A
                                // reply containing Success is toasted, and the new name is stored
                                // in the scan and shown on screen; any other reply is shown as a
                                // message.
                                if (result != null) {
                                    String reply = result.getProperty("updateAssetNameResult").toString();
                                    if (reply.contains("Success")) {
                                        Toast.makeText(me, reply, Toast.LENGTH_SHORT).show();
                                        myScans.get(0).myAsset.setassetName(input.getText().toString());
                                        assName.setText(myScans.get(0).myAsset.getassetName());
                                    } else {
                                        displayMsg(me, reply);
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            } finally {
                                // Runs on success, rejection and exception alike, so the dialog
                                // never stays open after SAVE.
                                dialog.dismiss();
                            }
                        } else if (which.equals(DialogAction.NEGATIVE)) {
                            dialog.dismiss();
                        }
                    }
                }).show();
    }

    /**
     * Records the first scan's action and then leaves the screen. Stored records are loaded first
     * so the new line is appended to them rather than replacing them.
     */
    public void serviceAsset() {
        try {
            String assetProps;
            Boolean success = false;

            if (myScans.size() > 1) {
                //multi-scan
                Log.d("Multi-scan", "");
            } else {
                // Notes are copied only in the single-scan case.
                myScans.get(0).notes = notesField.getText().toString();
            }

            String[] storedScans = loadArray("my_scans", me);
            List<String> scanRecords = new ArrayList<String>();

            if (storedScans.length > 0) {
                Collections.addAll(scanRecords, storedScans);
            }

            String scanLat = String.valueOf(myScans.get(0).scanLat);
            String scanLon = String.valueOf(myScans.get(0).scanLon);

            // Online, a record is added only when the reply's first property does not contain
            // Error. A reply with Error leaves success false, so nothing is saved and the screen
            // stays open for another try.
            if (!offlineMode) {

                SoapObject saveAction = WebService.InvokeMethod("saveAssetAction");
                if (saveAction != null) {
                    String saveActionStr = saveAction.getProperty(0).toString();
                    if (!saveActionStr.contains("Error")) {
                        success = true;
                        String location = "";
                        try {
                            // A failed address lookup leaves location empty but still keeps the
                            // record.
                            location = getLocation(me, myScans.get(0).scanLat, myScans.get(0).scanLon);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // Field order is scanTime, asset name, latitude, longitude, location,
                        // "sent", "online", action, and then the user name added below.
                        assetProps = myScans.get(0).scanTime + "±" + myScans.get(0).myAsset.getassetName()
                                + "±" + scanLat + "±" + scanLon + "±" + location + "±" + "sent" + "±" + "online" + "±" + myScans.get(0).scanAction;
                        assetProps = assetProps + "±" + userInfo.username;
                        scanRecords.add(assetProps);
                    }
                } else {
                    // no response: leave the screen without adding a record
                    success = true;
                }
            } else {
                success = true;
                // Offline records hold the scanned ID (sent later as assetID), leave location
                // empty and are marked "saved"/"offline", in the same field order as online ones.
                assetProps = myScans.get(0).scanTime + "±" + myScans.get(0).scanID
                        + "±" + scanLat + "±" + scanLon + "±" + "" + "±" + "saved" + "±" + "offline" + "±" + myScans.get(0).scanAction;
                assetProps = assetProps + "±" + userInfo.username;
                scanRecords.add(assetProps);
            }

            // Only a successful path writes the whole list back, removes the handled scan and
            // navigates away. Saving has its own try, so a storage error still lets the screen
            // close.
            if (success) {
                try {
                    saveArray(scanRecords.toArray(new String[scanRecords.size()]), "my_scans", me);

                    myScans.remove(0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // onBackPressed clears any remaining scans and opens DrawerActivity.
                onBackPressed();
                finish();
            }
        } catch (Exception ex) {
            // Any other failure is swallowed, leaving the screen open with nothing saved.
            ex.getMessage();
        }
    }

    /**
     * Replaces the default back handling: it clears the shared scans and opens DrawerActivity,
     * using this activity or currentAct as the context. If neither is available, the activity
     * stays open.
     */
    @Override
    public void onBackPressed() {
        if (myScans != null) {
            myScans.clear();
        }

        Intent myIntent = null;
        if (me != null) {
            myIntent = new Intent(me, DrawerActivity.class);
        } else {
            if (currentAct != null) {
                myIntent = new Intent(currentAct, DrawerActivity.class);
            }
        }
        if (myIntent != null) {
            Asset_Screen.this.startActivity(myIntent);
            finish();
        }
    }
}
