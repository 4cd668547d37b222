/*
 * Connects the fragment's btnFuel and btnHistory clicks to Fuel_Fragment.viewClickEvent, and
 * unbind detaches them again. Each button is bound only when found in the given view, and
 * DebouncingOnClickListener drops clicks that follow too quickly.
 */
package com.galnovo.fuel;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;

import insight.streeteagle.utility.R;

public class Fuel_Fragment_ViewBinding implements Unbinder {
    private Fuel_Fragment target;

    private View viewBtnFuel;
    private View viewBtnHistory;

    @UiThread
    public Fuel_Fragment_ViewBinding(final Fuel_Fragment target, View source) {
        this.target = target;

        View view;
        view = source.findViewById(R.id.btnFuel);
        if (view != null) {
            viewBtnFuel = view;
            // Both buttons share one handler, which tells them apart by view id.
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    target.viewClickEvent(v);
                }
            });
        }
        view = source.findViewById(R.id.btnHistory);
        if (view != null) {
            viewBtnHistory = view;
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    target.viewClickEvent(v);
                }
            });
        }
    }

    @Override
    @CallSuper
    public void unbind() {
        // A second unbind throws IllegalStateException.
        if (this.target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Listeners are cleared only for buttons that were found when binding.
        if (viewBtnFuel != null) {
            viewBtnFuel.setOnClickListener(null);
            viewBtnFuel = null;
        }
        if (viewBtnHistory != null) {
            viewBtnHistory.setOnClickListener(null);
            viewBtnHistory = null;
        }
    }
}
