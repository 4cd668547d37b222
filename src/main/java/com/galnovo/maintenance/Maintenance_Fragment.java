/*
 * Builds the maintenance menu inside the drawer activity that GlobalScope.drawerAct points to: it
 * hides that activity's navigation spinner, titles its toolbar, and wires three buttons that open
 * VehInfo_Screen, Maintenance_Screen or Maintenance_History without a transition animation. It
 * also reads GlobalScope.defaultAction once to jump straight to one of those screens, then clears
 * it. Any exception during setup is logged, and the inflated view is still returned.
 */
package com.galnovo.maintenance;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import insight.streeteagle.utility.AppState;
import insight.streeteagle.utility.DrawerActivity;
import insight.streeteagle.utility.GlobalScope;
import insight.streeteagle.utility.R;

public class Maintenance_Fragment extends Fragment {

    ///////////////////////////////////////////////////
    //
    //  Select Maintenance Options
    //
    ///////////////////////////////////////////////////

    AppCompatActivity me;
    AppState mApplication;

    /**
     * Takes no arguments, so the fragment depends only on GlobalScope state read when its view is
     * created.
     */
    public static Maintenance_Fragment newInstance() {
        return new Maintenance_Fragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View fragmentView = inflater.inflate(R.layout.fragment_maintenance, container, false);

        try {

            // The host is taken from GlobalScope rather than from the fragment's own activity, so
            // drawerAct must be set before this view is built.
            me = GlobalScope.drawerAct;

            // If the host is not a DrawerActivity, the cast throws and the catch below skips all
            // remaining setup, leaving the buttons without listeners.
            DrawerActivity dr = (DrawerActivity) me;
            dr.navSpinner.setVisibility(View.GONE);

            // getSupportActionBar can be null when the host has no action bar, so it is checked
            // before use.
            if (me.getSupportActionBar() != null) {
                me.getSupportActionBar().setDisplayShowTitleEnabled(true);
                me.getSupportActionBar().setTitle("Maintenance");
            }

            TableLayout tl = fragmentView.findViewById(R.id.TableLayout1);

            // The snackbar is anchored on the table layout because a snackbar needs a view from
            // which it can find a parent to show in.
            if (GlobalScope.offlineMode) {
                Snackbar.make(tl, "Offline Mode", Snackbar.LENGTH_SHORT).show();
            }

            //Set the OnClickListeners for the buttons.
            mApplication = (AppState) me.getApplicationContext();

            Button buttonVehInfo = fragmentView.findViewById(R.id.btnVehInfo);
            buttonVehInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(me, VehInfo_Screen.class);
                    // Suppresses the activity transition animation; every launch from this menu
                    // uses the same flag.
                    i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(i);
                }
            });

            Button buttonNewMaint = fragmentView.findViewById(R.id.btnMaint);
            buttonNewMaint.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent i = new Intent(me, Maintenance_Screen.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(i);
                }
            });

            Button buttonMaintHist = fragmentView.findViewById(R.id.btnMaintHistory);
            buttonMaintHist.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent i = new Intent(me, Maintenance_History.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(i);
                }
            });

            //check if there's a "defaultAction" set
            switch (GlobalScope.defaultAction) {
                // Any value other than these three strings, including an empty one, opens nothing.
                // A null value would make the string switch throw, and the catch would then skip
                // the reset below.
                case "maintenance": {
                    Intent i = new Intent(me, Maintenance_Screen.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(i);
                    break;
                }
                case "vehicle info": {
                    Intent i = new Intent(me, VehInfo_Screen.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(i);
                    break;
                }
                case "history": {
                    Intent i = new Intent(me, Maintenance_History.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(i);
                    break;
                }
            }
            GlobalScope.defaultAction = ""; //clear the action so returning from another page won't go back to that action

        } catch (Exception ex) {
            // Failures are logged under the tag this app uses, and execution continues to return
            // the view, so the menu still appears even when part of the setup failed.
            Log.e("SE-UTILITY", ex.getMessage());
        }
        return fragmentView;
    }
}
