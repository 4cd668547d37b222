/*
 * Shows the first scan in GlobalScope.myScans on a map with a draggable marker, so its position
 * can be corrected, reset and saved. onCreate binds the views and requests the map, and the map
 * callback then runs loadScans, which fills the labels and places the marker. newLat and newLon
 * hold the marker's current position and are shared by loading, dragging, reset, camera moves and
 * save. Offline, an action spinner is shown and save appends a delimited record to the stored
 * "my_scans" array. Online, save only writes the coordinates into the scan object and closes the
 * screen.
 */
package com.galnovo.asset_tracking;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import insight.streeteagle.utility.AppState;
import insight.streeteagle.utility.GlobalScope;
import insight.streeteagle.utility.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class Preview_Screen extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnMarkerDragListener {

    /**
     * Reference to this activity for use inside the anonymous listeners, where this would mean the
     * listener.
     */
    AppCompatActivity me;
    TextView assName, lastDriver,lastDate,result,address;
    Spinner actionSpin;
    /**
     * Address looked up for the scan's stored position in loadScans, reused as the marker title
     * when the position is reset.
     */
    String originalAddress = "";
    /**
     * Current marker position: it starts at the scan's stored coordinates, follows each drag, and
     * is written back into the first scan on save. A 0 in either value is treated as no position
     * when deciding whether to center the map.
     */
    double newLat,newLon;
    /**
     * Matches the first spinner entry until a selection arrives, and is written as the last field
     * of the offline record.
     */
    String selectedAction = "Pick-Up";
    Button undo;
    /**
     * Posts the delayed recentering that loadScans schedules five seconds after placing the
     * marker.
     */
    Handler handler = new Handler();
    /**
     * Null until onMapReady runs.
     */
    private GoogleMap mapView;

    /**
     * Stores the map and loads the scan onto it once the SupportMapFragment requested in onCreate
     * has its map ready; failures are printed.
     */
    public void onMapReady(GoogleMap map) {
        try {
            mapView = map;
            loadScans();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.preview_screen);
            me = this;

            View buttMenu = findViewById(R.id.buttMenu);
            // Offline, the menu button opens the lookup screen before closing; online it just
            // closes this screen, returning to the activity beneath it.
            buttMenu.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    if (GlobalScope.offlineMode) {
                        Intent intent = new Intent(me, Lookup_Activity.class);
                        startActivity(intent);
                        me.finish();
                    } else {
                        me.finish();
                    }
                }
            });

            View btnSaveScan = findViewById(R.id.btnSave);
            btnSaveScan.setOnClickListener(new View.OnClickListener(){

                public void onClick(View v) {
                    // The possibly dragged position is written into the first scan in both modes
                    // before anything else happens.
                    GlobalScope.myScans.get(0).scanLat = newLat;
                    GlobalScope.myScans.get(0).scanLon = newLon;
                    String latString = String.valueOf(newLat);
                    String lonString = String.valueOf(newLon);
                    if (GlobalScope.offlineMode) {

                        // Offline path: the stored records are read, the new one is appended, and
                        // the whole array is written back under the same key.
                        String[] currentScans = GlobalScope.loadArray("my_scans", me);
                        List<String> scanRecords = new ArrayList<>();
                        if (currentScans.length > 0) {
                            Collections.addAll(scanRecords, currentScans);
                        }
                        // Add the scan
                        String newScan = GlobalScope.myScans.get(0).scanTime + "\u00b1" + GlobalScope.myScans.get(0).scanID;
                        newScan = newScan + "\u00b1" + latString;
                        newScan = newScan + "\u00b1" + lonString;
                        // Offline, drags do not change the address label, so this is the text set
                        // in loadScans even after the marker moved.
                        newScan = newScan + "\u00b1" + address.getText().toString();
                        newScan = newScan + "\u00b1" + "saved";
                        newScan = newScan + "\u00b1" + "offline";
                        newScan = newScan + "\u00b1" + selectedAction;
                        scanRecords.add(newScan);
                        String[] myScans = scanRecords.toArray(new String[scanRecords.size()]);

                        // If the write fails the screen stays open with a message, so the save can
                        // be tried again.
                        if (GlobalScope.saveArray(myScans, "my_scans", me)) {
                            me.finish();

                        } else {
                            GlobalScope.displayMsg(me,"Unable to save the scan");
                        }
                    } else {
                        me.finish();
                    }
                }
            });

            undo = (Button)findViewById(R.id.buttReset);
            // Reset takes newLat and newLon back from the first scan, adds a marker there titled
            // with the original address, recenters, and hides the button again.
            undo.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    newLat = GlobalScope.myScans.get(0).scanLat;
                    newLon = GlobalScope.myScans.get(0).scanLon;
                    mapView.addMarker(new MarkerOptions().position(new LatLng(newLat, newLon)).draggable(true).title(originalAddress)).showInfoWindow();
                    centerAndZoom();
                    undo.setVisibility(View.INVISIBLE);
                }
            });
            // The reset button starts hidden.
            undo.setVisibility(View.INVISIBLE);

            assName = (TextView)findViewById(R.id.ScanAsset);
            lastDriver = (TextView)findViewById(R.id.ScannedBy);
            lastDate = (TextView)findViewById(R.id.ScanDate);
            result = (TextView)findViewById(R.id.ScannedID);
            address = (TextView)findViewById(R.id.address);

            actionSpin = (Spinner)findViewById(R.id.serviceSpinner);

            // Try to obtain the map from the SupportMapFragment.
            FragmentManager fm = getSupportFragmentManager();
            SupportMapFragment supportMapFragment =  (SupportMapFragment) fm.findFragmentById(R.id.map);
            // Reuses the map fragment from the layout when it is attached; otherwise creates one
            // and puts it in the map container. The map is then requested from whichever fragment
            // is used.
            if (supportMapFragment == null || !supportMapFragment.isAdded()) {
                supportMapFragment = SupportMapFragment.newInstance();
                fm.beginTransaction().replace(R.id.map, supportMapFragment).commit();
            }
            supportMapFragment.getMapAsync(this);

        } catch (Exception e) {
            // Any failure while setting up the screen is reported through GlobalScope, prefixed
            // with the class and method name.
            GlobalScope.sendErrorMessage("Preview_Screen(onCreate)- " + e.getMessage());
        }
    }

    /**
     * Fills the screen from GlobalScope.myScans and puts a draggable marker on the map. With no
     * scans, only a message is shown and nothing is added to the map. With more than one scan,
     * only a debug line is logged before the marker step, so the labels stay unset. With exactly
     * one, the labels, date, coordinates and address are set up according to the mode.
     */
    private void loadScans() {
        try {


            // Show the altered last asset info
            if (GlobalScope.myScans.size() == 0) {
                // Warn the user no scans to preview
                GlobalScope.displayMsg(me, "No scans found");
            } else {


                if (GlobalScope.myScans.size() > 1) {
                    Log.d("Multi-scan", "");
                } else {
                    if (GlobalScope.offlineMode) {
                        assName.setVisibility(View.GONE);
                        lastDriver.setVisibility(View.GONE);

                        // Offline, the asset name and scanner labels are hidden, and the five
                        // actions are split from one string on a two-character separator. The
                        // spinner listener then keeps selectedAction in step with the chosen
                        // entry.
                        String[] buttSpinList = "Pick-Up\u00c2\u00b1Delivery\u00c2\u00b1Service\u00c2\u00b1Inspect\u00c2\u00b1Cannot Service"
                                .split("\u00c2\u00b1");

                        // Bind Butt Spinner Menu
                        ArrayAdapter<String> actionAdapter = new ArrayAdapter<>(this,
                                R.layout.spinner_item,
                                buttSpinList);
                        actionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        actionSpin.setAdapter(actionAdapter);
                        actionSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapter, View v, int i, long lng) {
                                selectedAction = actionSpin.getItemAtPosition(i).toString();
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> arg0) {
                                // With nothing selected, the first entry is used.
                                selectedAction = actionSpin.getItemAtPosition(0).toString();
                            }
                        });

                    } else {
                        // Online, the asset name and the signed-in user are shown and the action
                        // spinner is hidden.
                        assName.setText(GlobalScope.myScans.get(0).myAsset.getassetName());
                        lastDriver.setText("Scan By: " + GlobalScope.userInfo.username);
                        actionSpin.setVisibility(View.GONE);
                    }
                    // The stored scan time is read as GMT and written back with the same pattern
                    // in the device's zone; for example, 02:30 PM GMT shows as 09:30 AM on a
                    // device five hours behind GMT.
                    SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy hh:mm aaa", Locale.US);
                    format.setTimeZone(TimeZone.getTimeZone("GMT"));
                    Date myDate = null;
                    try {
                        myDate = format.parse(GlobalScope.myScans.get(0).scanTime);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    format.setTimeZone(TimeZone.getDefault());
                    String newDate = format.format(myDate);

                    lastDate.setText("Scan Date: " + newDate);
                    result.setText(GlobalScope.myScans.get(0).scanID);
                    newLat = GlobalScope.myScans.get(0).scanLat;
                    newLon = GlobalScope.myScans.get(0).scanLon;

                    try {
                        // The address for the stored position is looked up and kept for resets;
                        // the label is filled but hidden. If the lookup throws, the finally block
                        // still centers the map when both coordinates are non-zero.
                        originalAddress = GlobalScope.getLocation(me, newLat,newLon);
                        address.setText(originalAddress);
                        address.setVisibility(View.GONE);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    finally {
                        if (newLat != 0 && newLon != 0) {
                            centerAndZoom();
                        }
                    }

                }

                // The marker goes at newLat, newLon. Zoom 12 is animated separately because
                // centerAndZoom only moves the camera's center.
                mapView.addMarker(new MarkerOptions().position(new LatLng(newLat, newLon)).draggable(true).title(originalAddress)).showInfoWindow();

                CameraUpdate ZoomTo = CameraUpdateFactory.zoomTo(12);
                mapView.animateCamera(ZoomTo);

                // Registering this activity as the drag listener lets onMarkerDragEnd update the
                // position and address.
                mapView.setOnMarkerDragListener(this);

                // Centers the map again 5000 ms later on whatever newLat and newLon hold by then,
                // which may already reflect a drag.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        centerAndZoom();
                    }
                }, 5000);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Moves the camera center to newLat, newLon without changing the zoom; failures, such as the
     * map not yet being set, are printed.
     */
    public void centerAndZoom(){
        try {
            // Center the map on the current location of asset
            CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(newLat, newLon));
            mapView.moveCamera(center);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes to the lookup screen offline and to the asset screen online, closing this one
        // in both cases.
        if (GlobalScope.offlineMode) {

            Intent intent = new Intent(me, Lookup_Activity.class);
            startActivity(intent);
            finish();
        } else {
            // Go back to last asset, don't rescan
            Intent intent = new Intent(me, Asset_Screen.class);
            startActivity(intent);
            finish();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        try {
            // Paired with activityPaused in onPause. On the first resume newLat and newLon are
            // still 0, so the map is only touched on later resumes.
            AppState.getInstance().activityResumed();
            if (newLat != 0 && newLon != 0) {
                centerAndZoom();
                CameraUpdate ZoomTo = CameraUpdateFactory.zoomTo(12);
                mapView.animateCamera(ZoomTo);
            }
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

    @Override
    public void onMarkerDragStart(Marker marker) {
        // The info window is hidden while the marker moves and shown again in onMarkerDragEnd.
        if (marker.isInfoWindowShown()) {
            marker.hideInfoWindow();
        }
    }

    @Override
    public void onMarkerDrag(Marker marker) {
        if (marker.isInfoWindowShown()) {
            marker.hideInfoWindow();
        }
    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
        // Get and keep the new coordinates
        newLat = marker.getPosition().latitude;
        newLon = marker.getPosition().longitude;
        centerAndZoom();

        // Online, the new position is looked up through GlobalScope.getLocation and the result
        // fills the label and the title. Offline, no lookup is made and the title becomes "New
        // Location".
        if (!GlobalScope.offlineMode) {

            String myLoc = GlobalScope.getLocation(me,newLat,newLon);
            address.setText(myLoc);
            marker.setTitle(myLoc);

        } else {
            marker.setTitle("New Location");
        }


        // The info window is reopened so the new title is visible.
        if (!marker.isInfoWindowShown()){marker.showInfoWindow();}
    }
}
