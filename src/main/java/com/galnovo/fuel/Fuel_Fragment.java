/*
 * Shows the fuel menu with buttons for logging a purchase and viewing history, each opening its
 * screen without animation unless the app is offline. On view creation a pending default action,
 * "fuel log" or "history", opens its screen directly when online. The action is then cleared even
 * offline, so it is dropped rather than kept for later. Clicks reach viewClickEvent through the
 * ButterKnife binding made in onCreateView and released in onDestroyView.
 */
package com.galnovo.fuel;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;
import butterknife.Unbinder;

import insight.streeteagle.utility.AppState;
import insight.streeteagle.utility.DrawerActivity;
import insight.streeteagle.utility.GlobalScope;
import insight.streeteagle.utility.R;

public class Fuel_Fragment extends Fragment {
    AppState mApplication;
    AppCompatActivity me;
    private Unbinder unbinder;

    public static Fuel_Fragment newInstance() {
        return new Fuel_Fragment();
    }

    @OnClick({R.id.btnFuel, R.id.btnHistory})
    @Optional
    public void viewClickEvent(View v) {
        try {
            // Offline, neither button opens anything and a message is shown instead.
            if (!GlobalScope.offlineMode) {
                if (v.getId() == R.id.btnFuel) {
                    Intent in = new Intent(me, Fuel_Logging.class);
                    in.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(in);

                } else if (v.getId() == R.id.btnHistory) {
                    Intent in = new Intent(me, Fuel_History.class);
                    in.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(in);

                }
            }
            else {
                GlobalScope.displayMsg(me, "Cannot access this section without a data connection.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;

        try {
            view = inflater.inflate(R.layout.fragment_fuel, container, false);
            // The host comes from GlobalScope.drawerAct, not getActivity, and is cast to
            // DrawerActivity below.
            me = GlobalScope.drawerAct;

            unbinder = ButterKnife.bind(this, view);
            ((DrawerActivity)me).navSpinner.setVisibility(View.GONE);

            if (me.getSupportActionBar() != null) {
                me.getSupportActionBar().setDisplayShowTitleEnabled(true);
                //Set generic title in the action bar.
                me.getSupportActionBar().setTitle("Fuel");
            }

            // The application context must be an AppState for this cast to succeed.
            mApplication = (AppState) me.getApplicationContext();

            if (!GlobalScope.offlineMode) {
                switch (GlobalScope.defaultAction) {
                    case "fuel log":
                        Intent intent = new Intent(me, Fuel_Logging.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                        break;
                    case "history":
                        Intent intent2 = new Intent(me, Fuel_History.class);
                        intent2.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent2);
                        break;
                }
            }

            // Cleared in every case, offline included, so the action is never retried.
            GlobalScope.defaultAction = "";
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the click listeners set by bind.
        unbinder.unbind();
    }
}
