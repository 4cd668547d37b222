/*
 * Shows the user's settings and saves each change to the "UserPreferences" shared preferences as
 * soon as it is made. onCreateView loads the stored values onto the widgets. It also builds two
 * permission-dependent collections: the start-screen labels, and a map from each lowercased label
 * to that screen's default-action labels. showMenu builds a popup for one of five settings and
 * writes the picked item. The default-action menu reads the default-screen button's current text,
 * so the screen must be chosen first. Choosing a new screen resets the action to "none".
 */
package insight.streeteagle.utility;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import com.galnovo.debug.FileAccess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Settings screen. Each pick is saved in lowercase (a lookup method as shown, as Lookup_Activity
 * compares it), while the button shows the label as chosen.
 * The start-screen choices are rebuilt from the user's permissions on every onCreateView.
 */
public class Settings_Activity extends Fragment {

    AppState mApplication;
    AppCompatActivity me;
    View view;
    Switch autoLogin;
    Button defaultLookup, defaultScreen, defaultAction, defaultUnits, autoRefresh;
    /**
     * Labels are kept in display case, in the order onCreateView adds them. This list becomes the
     * default-screen menu.
     */
    List<String> startScreenOptions = new ArrayList<>();

    /**
     * Each action array starts with "None", so every screen offers a way to clear its default
     * action.
     */
    String[] fuelActions = {"None", "Fuel Log", "History"};
    String[] statusActions = {"None", "Change Status", "Assign Vehicle"};
    String[] assetActions = {"None", "Scan", "Map", "History"};
    String[] formActions = {"None", "New Form", "History", "Pending"};
    String[] dispatchActions = {"None", "Jobs", "Routes", "Map"};
    String[] jobActions = {"None", "Jobs", "Map"};
    /**
     * The chosen label is saved lowercased, e.g. "1 minute". Turning it into an interval is left
     * to the code that reads the preference.
     */
    String[] autoRefreshOptions = {"None", "30 seconds", "1 minute", "5 minutes"};
    String[] messageActions = {"None", "Compose"};
    String[] pttActions = {"None"};
    String[] hosActions = {"None"};
    String[] myScoreActions = {"None"};
    String[] maintActions = {"None", "Vehicle Info", "Maintenance", "History"};

    /**
     * Keys are the start-screen labels lowercased, e.g. "Asset Tracking" becomes "asset tracking".
     * Menu 3 looks them up with the lowercased button text.
     */
    HashMap<String, String[]> startActions = new HashMap<>();

    public static Settings_Activity newInstance() {
        return new Settings_Activity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.settings, container, false);

        me = (AppCompatActivity) this.getActivity();
        mApplication = (AppState) me.getApplicationContext();
        if (me.getSupportActionBar() != null) {
            me.getSupportActionBar().setTitle("Settings");
            me.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        autoLogin = (Switch) view.findViewById(R.id.btnLoginToggle);
        defaultLookup = (Button) view.findViewById(R.id.btnDefaultLookup);
        defaultScreen = (Button) view.findViewById(R.id.btnDefaultScreen);
        defaultAction = (Button) view.findViewById(R.id.btnDefaultAction);
        defaultUnits = (Button) view.findViewById(R.id.btnUnits);
        autoRefresh = (Button) view.findViewById(R.id.btnAutoRefresh);

        // Until the user picks again, the buttons show the stored lowercase values, e.g. "miles"
        // instead of "Miles".
        boolean userAutoLogin = mApplication.myPrefs().getBoolean("allowAutoLogin", true);
        String userDefaultLookup = mApplication.myPrefs().getString("defaultLookup", "none");
        String userDefaultScreen = mApplication.myPrefs().getString("defaultScreen", "none");
        String userDefaultAction = mApplication.myPrefs().getString("defaultAction", "none");
        String userDefaultUnits = mApplication.myPrefs().getString("defaultUnits", "miles");
        String userDefaultAutoRefresh = mApplication.myPrefs().getString("defaultAutoRefresh", "none");

        defaultLookup.setText(userDefaultLookup);
        defaultScreen.setText(userDefaultScreen);
        defaultAction.setText(userDefaultAction);
        autoLogin.setChecked(userAutoLogin);
        defaultUnits.setText(userDefaultUnits);
        autoRefresh.setText(userDefaultAutoRefresh);

        // The fragment keeps its fields when its view is created again, so both collections are
        // cleared first. Otherwise the labels would be added twice.
        startActions.clear();
        startScreenOptions.clear();

        // GlobalScope.userInfo must already be filled in, or this line throws. Each permission
        // check adds a screen label and its action set together, which keeps the list and the map
        // in step.
        if (GlobalScope.userInfo.permissions.contains("TimeClock")) {
            startScreenOptions.add("TimeClock");
            startActions.put("timeclock", statusActions);
        }
        if (GlobalScope.userInfo.permissions.contains("Asset")) {
            startScreenOptions.add("Asset Tracking");
            startActions.put("asset tracking", assetActions);
        }
        if (GlobalScope.userInfo.permissions.contains("Form")) {
            startScreenOptions.add("Forms");
            startActions.put("forms", formActions);
        }
        if (GlobalScope.userInfo.permissions.contains("Dispatch")) {
            startScreenOptions.add("Dispatch");
            // Dispatch gets the route actions only for live-route users. Other users get the
            // jobs-only set under the same key.
            if (GlobalScope.userInfo.isLiveRoute) {
                startActions.put("dispatch", dispatchActions);
            } else {
                startActions.put("dispatch", jobActions);
            }
        }

        // Messages and Maintenance are offered to every user, whatever their permissions.
        startScreenOptions.add("Messages");
        startActions.put("messages", messageActions);
        startScreenOptions.add("Maintenance");
        startActions.put("maintenance", maintActions);

        // InterComm is offered only when mySayID is set, and its only action is "None".
        if (!GlobalScope.userInfo.mySayID.equals("")) {
            startScreenOptions.add("InterComm");
            startActions.put("intercomm", pttActions);
        }

        if (GlobalScope.userInfo.permissions.contains("Hos")) {
            startScreenOptions.add("Electronic Logbook");
            startActions.put("electronic logbook", hosActions);
        }

        if (GlobalScope.userInfo.permissions.contains("Fuel")) {
            startScreenOptions.add("Fuel");
            startActions.put("fuel", fuelActions);
        }

        if (GlobalScope.userInfo.permissions.contains("Driver_Portal")) {
            startScreenOptions.add("My Score");
            startActions.put("my score", myScoreActions);
        }

        // The number picks which option list showMenu builds and which preference the chosen item
        // is written to.
        autoRefresh.setOnClickListener(view -> showMenu(view, 5));
        defaultUnits.setOnClickListener(view -> showMenu(view, 4));
        defaultLookup.setOnClickListener(view -> showMenu(view, 1));
        defaultScreen.setOnClickListener(view -> showMenu(view, 2));
        defaultAction.setOnClickListener(view -> showMenu(view, 3));
        // Turning auto-login off also removes the stored "autoLogin2" entry. Turning it on only
        // sets the flag.
        autoLogin.setOnClickListener(view -> {
            if (autoLogin.isChecked()) {
                me.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE).edit().putBoolean("allowAutoLogin", true).apply();
            } else {
                me.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE).edit().putBoolean("allowAutoLogin", false).apply();
                me.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE).edit().remove("autoLogin2").apply();
            }
        });

        // Asks the FileAccess service to share the debug log. A failure to start the service is
        // only printed.
        view.findViewById(R.id.btnLogCat).setOnClickListener(view -> {
            try {
                Intent shareLogIntent = new Intent(GlobalScope.mApplication, FileAccess.class);
                shareLogIntent.putExtra("debugOption", "share");
                GlobalScope.mApplication.startService(shareLogIntent);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        });

        CheckBox chkBT = (CheckBox) view.findViewById(R.id.chkBluetooth);
        chkBT.setOnClickListener(view -> {
            if (((CheckBox) view).isChecked()) {
                me.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE).edit().putBoolean("showBluetooth", true).apply();
            } else {
                me.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE).edit().putBoolean("showBluetooth", false).apply();
            }
        });
        // This runs after the listener is set, but setChecked does not fire an OnClickListener, so
        // loading the value writes nothing back.
        chkBT.setChecked(mApplication.myPrefs().getBoolean("showBluetooth", false));

        return view;
    }

    /**
     * Menu codes: 1 is lookup method, 2 is start screen, 3 is default action, 4 is units and 5 is
     * auto-refresh. Any other code gives an empty popup.
     */
    private void showMenu(View v, int initMenu) {
        final int menu = initMenu;

        List<String> options = new ArrayList<>();

        if (menu == 1) {
            options.add("None");
            // "Barcode" and "NFC Tag" appear only when the application reports that the device
            // supports them.
            if (mApplication.barcodeSupport)
                options.add("Barcode");
            if (mApplication.nfcSupport)
                options.add("NFC Tag");
        } else if (menu == 2) {
            options.addAll(startScreenOptions);
        } else if (menu == 3) {
            String screenLabel = defaultScreen.getText().toString();
            // A stored screen of "none" matches here regardless of case, so the only action
            // offered is "None".
            if (screenLabel.equalsIgnoreCase("None")) {
                options.add("None");
            } else {
                try {
                    // A label with no entry in the map, such as a stored screen whose permission
                    // is gone, makes get return null. addAll then throws, and the catch leaves the
                    // popup with no items.
                    Collections.addAll(options, startActions.get(screenLabel.toLowerCase()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


        } else if (menu == 4) {
            options.add("Miles");
            options.add("KM");
        } else if (menu == 5) {
            Collections.addAll(options, autoRefreshOptions);
        }

        PopupMenu popup = new PopupMenu(me, v);
        me.getMenuInflater().inflate(R.menu.pref_job_card, popup.getMenu());
        // The inflated items are cleared, so only the options built above appear.
        popup.getMenu().clear();
        for (String temp : options) {
            popup.getMenu().add(temp);
        }
        popup.setOnMenuItemClickListener(item -> {
            // The item title itself is the value that gets stored.
            String temp = item.getTitle().toString();
            if (menu == 1) {
                // The lookup method is lowercased only for "None"; "Barcode" and "NFC Tag" are
                // stored as shown.
                me.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE).edit().putString("defaultLookup", temp.equals("None") ? "none" : temp).apply();
                defaultLookup.setText(temp);
            } else if (menu == 2) {
                me.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE).edit().putString("defaultScreen", temp.toLowerCase()).apply();
                defaultScreen.setText(temp);
                // The previous action may not exist in the new screen's action set, so the action
                // is reset to "none" together with the new screen.
                me.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE).edit().putString("defaultAction", "none").apply();
                defaultAction.setText("None");
            } else if (menu == 3) {
                me.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE).edit().putString("defaultAction", temp.toLowerCase()).apply();
                defaultAction.setText(temp);
            } else if (menu == 4) {
                // Units are stored as "miles" or "km". OdometerFragment shows this value in its
                // label.
                me.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE).edit().putString("defaultUnits", temp.toLowerCase()).apply();
                defaultUnits.setText(temp);
            } else if (menu == 5) {
                me.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE).edit().putString("defaultAutoRefresh", temp.toLowerCase()).apply();
                autoRefresh.setText(temp);
            }
            return false;
        });
        popup.show();
    }
}
