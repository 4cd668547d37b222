/*
 * Shows a map of either tracked assets or dispatch jobs, chosen by the "choice" intent extra, with
 * a spinner to pick one marker or all of them. onCreate wires the controls and requests the map
 * asynchronously; onMapReady stores the map and starts the first load through getAssetData. In
 * asset mode the load is handed to GetAVLSdata and plotting happens in dataAvailable from
 * GlobalScope.assetList; in job mode a background thread fetches and parses records in
 * getGarminData, then plots on the UI thread. Spinner entry 0 means all markers and entry n means
 * markers.get(n - 1).
 */
package insight.streeteagle.utility;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.galnovo.background.GetAVLSdata;
import com.galnovo.object.AssetInfo;
import com.galnovo.object.GarminData;
import com.galnovo.webservice.WebService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.ksoap2.serialization.SoapObject;

public class Map_Screen extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Null until onMapReady runs; the button handlers that touch it depend on the map having
     * arrived.
     */
    private GoogleMap mapView;
    /**
     * Assets currently plotted; while it is non-empty, dataAvailable and the job-mode UI step skip
     * replotting.
     */
    List<AssetInfo> plotList = new ArrayList<AssetInfo>();
    /**
     * Only msgType "W" records from the last job fetch, sorted by jobID before plotting.
     */
    List<GarminData> jobList = new ArrayList<GarminData>();
    List<String> assetNames = new ArrayList<String>();
    List<String> jobNames = new ArrayList<String>();
    /**
     * One marker per spinner entry after the first, in the same order, so spinner position p maps
     * to markers.get(p - 1).
     */
    List<Marker> markers = new ArrayList<Marker>();
    Spinner mySpinner;
    AppCompatActivity me;
    Thread thread;
    ImageButton refreshMap, showAll, mapType, showLoc;
    ProgressBar waitCursor;
    /**
     * Label of the current map type; the empty start value is treated as normal by onMapReady and
     * falls to the default case of the cycle button, so the first press selects Satellite.
     */
    String mapTypeName = "";
    ArrayAdapter<String> adapter;
    boolean assetMap = true;

    @Override
    protected void onCreate(Bundle SavedInstanceData) {
        super.onCreate(SavedInstanceData);
        setContentView(R.layout.map_screen);

        Toolbar tb_map = findViewById(R.id.toolbar);
        tb_map.setTitle("");
        setSupportActionBar(tb_map);
        //fix for status bar color on different version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.theme_color_dark));
        }
        mySpinner = findViewById(R.id.spinner_nav);

        Intent myIntent = getIntent();
        int Choice = myIntent.getIntExtra("choice", 0); // 0: asset tracking screen, otherwise dispatch screen
        assetMap = Choice == 0;

        me = this;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Reuses a map fragment already attached to R.id.map and creates one only otherwise;
        // getMapAsync then calls onMapReady once the map exists.
        FragmentManager fm = getSupportFragmentManager();
        SupportMapFragment mapFragment = (SupportMapFragment) fm.findFragmentById(R.id.map);
        if (mapFragment == null || !mapFragment.isAdded()) {
            mapFragment = SupportMapFragment.newInstance();
            fm.beginTransaction().replace(R.id.map, mapFragment).commit();
        }
        mapFragment.getMapAsync(this);

        refreshMap = findViewById(R.id.refresh);
        showAll = findViewById(R.id.showAll);
        mapType = findViewById(R.id.changeMap);
        showLoc = findViewById(R.id.myLoc);
        waitCursor = findViewById(R.id.refreshWait);

        // Entry 0 of the spinner is the "All" item; plotted names are appended after it so
        // positions line up with markers.
        if (assetMap) {
            assetNames.add("All Assets");
            adapter = new ArrayAdapter<String>(this, R.layout.dropdown_item, assetNames);
        } else {
            jobNames.add("All Jobs");
            adapter = new ArrayAdapter<String>(this, R.layout.dropdown_item, jobNames);
        }
        adapter.setDropDownViewResource(R.layout.dropdown_item);
        mySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Position 0 fits every marker on screen; any other position opens that marker's
                // info window and zooms to it. invalidateOptionsMenu rebuilds the menu so the
                // navigate item matches the new selection.
                if (position != -1) {
                    if (position == 0) {
                        zoomToExtent();
                    } else {
                        Marker marker = markers.get(position - 1);
                        marker.showInfoWindow();
                        centerAndZoom(marker.getPosition().latitude, marker.getPosition().longitude);
                    }
                    me.invalidateOptionsMenu();
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        mySpinner.setAdapter(adapter);
        mySpinner.setSelection(-1);
        // The final selection is item 0, the "All" entry, so the screen starts by showing every
        // marker.
        mySpinner.setSelection(0);

        refreshMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAssetData();
            }
        });

        showAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selecting the position that is already selected does not fire the spinner
                // listener, so when "All" is current the zoom is called directly.
                if (mySpinner.getSelectedItemPosition() == 0) {
                    zoomToExtent();
                } else {
                    mySpinner.setSelection(0);
                }
            }
        });

        mapType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cycles Satellite, then Hybrid, then Normal, then back to Satellite; the switch
                // matches the current label and moves to the next one.
                switch (mapTypeName) {
                    case "Satellite":
                        mapTypeName = "Hybrid";
                        mapView.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                        break;
                    case "Hybrid":
                        mapTypeName = "Normal";
                        mapView.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        break;
                    default:
                        mapTypeName = "Satellite";
                        mapView.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                        break;
                }
            }
        });

        showLoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // If neither location permission is held, fine location is requested with
                    // request code 1 and nothing else happens on this press. With either
                    // permission, the last GPS fix is used, falling back to the best enabled
                    // provider at coarse accuracy; no fix at all leaves the camera where it is.
                    if (ActivityCompat.checkSelfPermission(Map_Screen.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.checkSelfPermission(Map_Screen.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                        ActivityCompat.requestPermissions(Map_Screen.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                    } else {
                        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        if (location == null) {
                            Criteria criteria = new Criteria();
                            criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                            String provider = locationManager.getBestProvider(criteria, true);
                            location = locationManager.getLastKnownLocation(provider);
                        }
                        if (location != null) {
                            LatLng myLocation = new LatLng(location.getLatitude(), location.getLongitude());
                            mapView.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 19));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        GlobalScope.currentAct = this;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up navigation records which map mode was shown in GlobalScope.lastScreenType before
            // closing, as onBackPressed does, but without starting DrawerActivity.
            case android.R.id.home:
                if (assetMap)
                    GlobalScope.lastScreenType = "asset tracking";
                else
                    GlobalScope.lastScreenType = "dispatch";
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void getAssetData() {
        // Shows the progress indicator in place of the refresh button while a load runs;
        // dataAvailable or the job-mode UI step swaps them back.
        if (waitCursor != null) {
            waitCursor.setVisibility(View.VISIBLE);
            refreshMap.setVisibility(View.GONE);
        }

        // Asset data is loaded by enqueuing GetAVLSdata with fromMap set; job data is fetched on a
        // new thread because getGarminData waits on a web-service call.
        if (assetMap) {
            Intent intent = new Intent(me, GetAVLSdata.class);
            intent.putExtra("fromMap", true);
            GetAVLSdata.enqueueWork(me, intent);
        } else {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    getGarminData();
                }
            };

            this.thread = new Thread(null, runnable, "MagentoBackground");
            this.thread.start();
        }
    }

    private void getGarminData() {

        // The first property of the reply holds all records as one string, separated by the ±
        // character, each record parsed as JSON into GarminData.
        SoapObject garminDataObj = WebService.InvokeMethod("getGarminData2");

        boolean gotData = false;

        if (garminDataObj != null) {
            String response = garminDataObj.getProperty(0).toString();

            // The shared list and jobList are cleared so a refresh replaces old data, "NO-DATA"
            // too. Records that fail to parse are skipped. Only msgType "W" records become jobs.
            GlobalScope.garminDataList.clear();
            jobList.clear();

            if (!response.equals("NO-DATA")) {
                String[] garminDataResponse = response.split("±");
                gotData = true;
                Gson gson = new Gson();

                for (String data : garminDataResponse) {
                    try {
                        GarminData jsonData = gson.fromJson(data, GarminData.class);
                        GlobalScope.garminDataList.add(jsonData);
                        if (jsonData.getmsgType().equals("W"))
                            jobList.add(jsonData);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            gotData = true;
        }

        // gotData only gates this sort; the UI step below runs whatever the reply. jobID values
        // compare as strings, so "J10" sorts before "J9", and markers and spinner names follow
        // this order.
        if (gotData && jobList.size() > 0) {
            Collections.sort(jobList, new Comparator<GarminData>() {
                @Override
                public int compare(GarminData o1, GarminData o2) {
                    return o1.getjobID().compareTo(o2.getjobID()); //To use String's compareTo method
                }
            });
        }

        // Map and adapter changes must happen on the UI thread, so plotting is posted there from
        // the background thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (jobList != null) {
                    // plotList is only filled in asset mode, so in job mode the jobs are always
                    // replotted, and no jobs leave an empty map. Markers are cleared first so
                    // spinner indexes line up with the new list.
                    if (plotList.size() == 0) {
                        try {
                            mapView.clear();
                            markers.clear();
                            plotJobs();
                            showCluster();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (waitCursor != null) {
                                waitCursor.setVisibility(View.GONE);
                                refreshMap.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        if (waitCursor != null) {
                            waitCursor.setVisibility(View.GONE);
                            refreshMap.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });
    }

    /**
     * Rebuilds the job spinner names from scratch, then adds one marker per job in jobList order.
     * A job that fails before its marker is added is printed and skipped, so it gets neither a
     * marker nor a name and the two lists stay aligned.
     */
    private void plotJobs() {
        jobNames.clear();
        jobNames.add("All Jobs");

        Marker marker;

        for (GarminData item : jobList) {
            try {
                LatLng ll = new LatLng(item.getlatitude(), item.getlongitude());
                String itemDate = item.getdateCreated();
                // Dates arrive as GMT in M/d/yyyy h:mm:ss aaa form and are shown in the device's
                // time zone without seconds; an unparsable date is shown as the current time.
                SimpleDateFormat originalFormat = new SimpleDateFormat("M/d/yyyy h:mm:ss aaa", Locale.US);
                SimpleDateFormat desiredFormat = new SimpleDateFormat("M/d/yyyy h:mm aaa", Locale.US);
                originalFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                Date date = null;
                try {
                    date = originalFormat.parse(itemDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                    date = new Date();
                }
                desiredFormat.setTimeZone(TimeZone.getDefault());
                String formattedDate = desiredFormat.format(date);

                // The job ID is removed from msgText and the text before the first ¿ becomes the
                // title. For msgText "J12 Fix pump¿Main St" and jobID "J12": text is " Fix
                // pump¿Main St", jobName is "Fix pump", removing it and trimming leaves "¿Main
                // St", and substring(1) drops the ¿ so the snippet starts "Main St".
                String text = item.getmsgText().replace(item.getjobID(), "");
                String jobName = text.split("¿")[0].trim();
                //sub job ID 01 - FIX Request
                if (jobName.startsWith("-"))
                    jobName = jobName.substring(1).trim();

                text = text.replace(jobName, "").trim();
                text = text.substring(1).trim();
                // Remaining ¿ separators become line breaks in the snippet.
                text = text.replace("¿","\n");

                //Append job Notes if any
                if (item.getjobNotes() != null && !item.getjobNotes().equals(""))
                    text = text + "\nAdded Notes: " + item.getjobNotes();

                //Append date and job Status
                text = text + "\n" + formattedDate;
                text = text + "\n" + item.getjobStatus();

                marker = mapView.addMarker(new MarkerOptions().position(ll).title(jobName).snippet(text));
                markers.add(marker);
                jobNames.add(jobName);
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }
        }

        // Fits the camera to all markers and tells the spinner adapter that jobNames changed.
        zoomToExtent();
        adapter.notifyDataSetChanged();
    }

    /**
     * Plots GlobalScope.assetList only when it has entries and nothing is plotted yet; later calls
     * just restore the refresh button, so the first non-empty asset list stays on the map. A null
     * asset list leaves the progress indicator showing.
     */
    public void dataAvailable() {
        if (GlobalScope.assetList != null) {
            if (GlobalScope.assetList.size() > 0 && plotList.size() == 0) {
                try {
                    // The map is cleared before plotAssets adds markers; plotAssets appends to
                    // assetNames after the "All Assets" entry.
                    mapView.clear();
                    plotList.clear();
                    plotList.addAll(GlobalScope.assetList);
                    plotAssets();
                    showCluster();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (waitCursor != null) {
                        waitCursor.setVisibility(View.GONE);
                        refreshMap.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                if (waitCursor != null) {
                    waitCursor.setVisibility(View.GONE);
                    refreshMap.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Adds one marker per asset, titled with its name and with a Last Scan snippet in local time,
     * falling back to "N/A" when the conversion throws; an asset that fails before its marker is
     * added gets no spinner name either.
     */
    private void plotAssets() {
        Marker marker;

        for (AssetInfo item : plotList) {
            try {
                LatLng ll = new LatLng(item.getlatitude(), item.getlongitude());


                String text = "N/A";

                try {
                    text = "Last Scan: " + GlobalScope.ToLocalDateTime(item.getlastScan());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                marker = mapView.addMarker(new MarkerOptions().position(ll).title(item.getassetName()).snippet(text));
                markers.add(marker);
                assetNames.add(item.getassetName());
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }
        }

        zoomToExtent();
        adapter.notifyDataSetChanged();
    }

    /**
     * Flips GlobalScope.isClustering and rebuilds the menu so the cluster item's title follows;
     * each plot calls this once, toggling the flag each time.
     */
    private void showCluster() {
        me.invalidateOptionsMenu();
        GlobalScope.isClustering = !GlobalScope.isClustering;
    }

    /**
     * Animates to the point at zoom level 19, the same close zoom used by the location button.
     */
    private void centerAndZoom(double lat, double lng) {
        try {
            LatLng ll = new LatLng(lat, lng);
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(ll, 19);
            mapView.animateCamera(cameraUpdate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds bounds around every marker and animates to them with 30 pixels of padding; with no
     * markers the camera is left alone, and failures are printed rather than thrown.
     */
    private void zoomToExtent() {
        try {
            if (markers.size() > 0) {
                final LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (Marker marker : markers) {
                    builder.include(marker.getPosition());
                }
                final LatLngBounds bounds = builder.build();
                final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 30);
                mapView.animateCamera(cameraUpdate);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records which map mode was shown in GlobalScope.lastScreenType, then starts DrawerActivity
     * and closes this screen.
     */
    public void onBackPressed() {
        if (assetMap)
            GlobalScope.lastScreenType = "asset tracking";
        else
            GlobalScope.lastScreenType = "dispatch";
        Intent intent = new Intent(me, DrawerActivity.class);
        startActivity(intent);
        finish();
    }
    
    @Override
    public void onResume() {
        super.onResume();

        try {
            // Reports resume and pause to the shared AppState; failures are printed so an AppState
            // error does not escape the lifecycle callback.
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.map_menu, menu);

        // The first menu item is the cluster toggle; its title reflects GlobalScope.isClustering,
        // but it is built hidden.
        MenuItem clusterItem = menu.getItem(0);
        clusterItem.setTitle(GlobalScope.isClustering ? "Hide Clusters" : "Show Clusters");
        clusterItem.setVisible(false);

        clusterItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showCluster();
                return true;
            }
        });

        // When a single marker is selected, adds a Navigate item that opens a google.navigation
        // URI with that marker's lat,lng; the spinner listener's invalidateOptionsMenu adds or
        // drops this item as the selection changes.
        if (mySpinner.getSelectedItemPosition() != 0) {
            MenuItem navigateItem = menu.add("Navigate to Asset");
            navigateItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            navigateItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    Marker marker = markers.get(mySpinner.getSelectedItemPosition() - 1);
                    String lat = marker.getPosition().latitude + "";
                    String lng = marker.getPosition().longitude + "";
                    String navURL = lat + "," + lng;
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + navURL));
                    startActivity(intent);
                    return true;
                }
            });
        }

        return true;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mapView = googleMap;

        // Returning null from getInfoWindow keeps the default window frame and uses
        // getInfoContents for its inside, so the title and multi-line snippet appear in the
        // info_window layout.
        mapView.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                View view = me.getLayoutInflater().inflate(R.layout.info_window, null);
                TextView title = view.findViewById(R.id.infoTitle);
                TextView snippet = view.findViewById(R.id.infoSnippet);

                title.setText(marker.getTitle());
                snippet.setText(marker.getSnippet());

                return view;
            }
        });

        // Reapplies the remembered map type to the new map; an empty label means normal.
        switch (mapTypeName) {
            case "Satellite":
                mapView.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
            case "Hybrid":
                mapView.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
            default:
                mapView.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
        }

        // The first data load starts before the permission check, so data loads even without
        // location permission; the check only gates the my-location layer.
        getAssetData();
        if (ActivityCompat.checkSelfPermission(me, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(me, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (mapView != null) {
            mapView.setMyLocationEnabled(true);
        }
        // The built-in my-location button is hidden; the showLoc button provides that action
        // instead.
        mapView.getUiSettings().setMyLocationButtonEnabled(false);
    }
}
