/*
 * Binds Fuel_History's list view and empty-state layout by id, and clears them again on unbind.
 * The one-argument constructor searches the activity's whole window, and each lookup fails if the
 * id is missing or the view has the wrong type. A second unbind throws because the target is
 * already cleared.
 */
package com.galnovo.fuel;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import insight.streeteagle.utility.R;

public class Fuel_History_ViewBinding implements Unbinder {
    private Fuel_History target;

    @UiThread
    public Fuel_History_ViewBinding(Fuel_History target)
    {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public Fuel_History_ViewBinding(Fuel_History target, View source)
    {
        this.target = target;

        target.lvHist = Utils.findRequiredViewAsType(source, R.id.scanList, "field 'lvHist'", ListView.class);
        target.emptyState = Utils.findRequiredViewAsType(source, R.id.emptyState, "field 'emptyState'", LinearLayout.class);
    }

    @Override
    public void unbind()
    {
        Fuel_History target = this.target;
        if(target == null)
            throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.lvHist = null;
        target.emptyState = null;
    }
}
