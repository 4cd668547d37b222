/*
 * Binds the fuel logging screen's buttons, layouts, text fields, spinner and check boxes to fields
 * of Fuel_Logging. It attaches click listeners that all call bottomButtonPress with the clicked
 * view. Five buttons are required and must exist in the layout, while the search image and receipt
 * button are looked up with findViewById and wired only when present. The clickable views are kept
 * in fields so unbind can detach their listeners, and unbind may run only once.
 */
package com.galnovo.fuel;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import insight.streeteagle.utility.R;

public class Fuel_Logging_ViewBinding implements Unbinder {
    private Fuel_Logging target;

    /**
     * Kept only so unbind can remove the listener set on each view; the target's own fields are
     * cleared separately.
     */
    private View viewBtnRequired;
    private View viewBtnOptional;
    private View viewBtnDate;
    private View viewBtnTime;
    private View viewBtnFuelType;
    /**
     * This and viewBtnReceipt stay null when the layout has no such view, which unbind checks.
     */
    private View viewImgSearch;
    private View viewBtnReceipt;

    @UiThread
    public Fuel_Logging_ViewBinding(Fuel_Logging target)
    {
        // Uses the window's decor view, so lookups search the whole activity layout.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public Fuel_Logging_ViewBinding(final Fuel_Logging target, View source)
    {
        this.target = target;

        View view;
        // findRequiredView and castView report this field name in the error when the id is missing
        // or the view is not a Button.
        view = Utils.findRequiredView(source,R.id.btnRequired,"field 'requiredButton'");
        target.requiredButton = Utils.castView(view,R.id.btnRequired,"field 'requiredButton'",Button.class);
        this.viewBtnRequired = view;
        // DebouncingOnClickListener drops rapid repeat taps before calling doClick; every listener
        // here passes the clicked view to bottomButtonPress, which has to tell the buttons apart
        // from that view.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0)
            {
                target.bottomButtonPress(p0);
            }
        });
        view = Utils.findRequiredView(source,R.id.btnOptional,"field 'optionalButton'");
        target.optionalButton = Utils.castView(view,R.id.btnOptional,"field 'optionalButton'",Button.class);
        this.viewBtnOptional = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0)
            {
                target.bottomButtonPress(p0);
            }
        });
        // The two layouts are bound but get no listener.
        target.requiredLayout = Utils.findRequiredViewAsType(source, R.id.RequiredLayout, "field 'requiredLayout'", RelativeLayout.class);
        target.optionalLayout = Utils.findRequiredViewAsType(source, R.id.OptionalLayout, "field 'optionalLayout'", RelativeLayout.class);
        view = Utils.findRequiredView(source, R.id.btnDate, "field 'dateSelect'");
        target.dateSelect = Utils.castView(view, R.id.btnDate, "field 'dateSelect'", Button.class);
        this.viewBtnDate = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0)
            {
                target.bottomButtonPress(p0);
            }
        });
        view = Utils.findRequiredView(source,R.id.btnTime,"field 'timeSelect'");
        target.timeSelect = Utils.castView(view,R.id.btnTime,"field 'timeSelect'",Button.class);
        this.viewBtnTime = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0)
            {
                target.bottomButtonPress(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.btnFuelType, "field 'fuelType'");
        target.fuelType = Utils.castView(view, R.id.btnFuelType, "field 'fuelType'", Button.class);
        this.viewBtnFuelType = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0)
            {
                target.bottomButtonPress(p0);
            }
        });
        // Text fields, spinner and check boxes are bound by type only, so there are no listeners
        // to detach for them later.
        target.odometer = Utils.findRequiredViewAsType(source, R.id.txtOdometer, "field 'odometer'", EditText.class);
        target.location = Utils.findRequiredViewAsType(source, R.id.txtLocation, "field 'location'", EditText.class);
        target.txtNotes = Utils.findRequiredViewAsType(source, R.id.txtNotes, "field 'txtNotes'", EditText.class);
        target.fuelCost = Utils.findRequiredViewAsType(source, R.id.txtFuelCost, "field 'fuelCost'", EditText.class);
        target.fuelGallons = Utils.findRequiredViewAsType(source, R.id.txtFuelGallons, "field 'fuelGallons'", EditText.class);
        target.vehicleSpinner = Utils.findRequiredViewAsType(source, R.id.spinner, "field 'vehicleSpinner'", Spinner.class);
        target.chkFillUp = Utils.findRequiredViewAsType(source, R.id.chkFillUp, "field 'chkFillUp'", CheckBox.class);
        target.chkTax = Utils.findRequiredViewAsType(source, R.id.chkTax, "field 'chkTax'", CheckBox.class);

        // Plain findViewById returns null instead of failing, so the search image is optional and
        // is wired only when found.
        view = source.findViewById(R.id.imgSearch);
        if(view != null) {
            this.viewImgSearch = view;
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View p0)
                {
                    target.bottomButtonPress(p0);
                }
            });
        }
        // Same optional handling for the receipt button.
        view = source.findViewById(R.id.btnReceipt);
        if(view != null) {
            this.viewBtnReceipt = view;
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View p0)
                {
                    target.bottomButtonPress(p0);
                }
            });
        }
    }

    @Override
    public void unbind()
    {
        Fuel_Logging target = this.target;
        // A second unbind finds target null and throws.
        if(target == null)
            throw new IllegalStateException("Bindings already cleared.");
        // The target is cleared before anything else, so any repeat call hits the check above even
        // if detaching listeners below fails.
        this.target = null;

        target.requiredButton = null;
        target.optionalButton = null;
        target.requiredLayout = null;
        target.optionalLayout = null;
        target.dateSelect = null;
        target.timeSelect = null;
        target.fuelType = null;
        target.odometer = null;
        target.location = null;
        target.txtNotes = null;
        target.fuelCost = null;
        target.fuelGallons = null;
        target.vehicleSpinner = null;
        target.chkFillUp = null;
        target.chkTax = null;

        // The constructor always sets the five required views, so their listeners are removed
        // without a null check.
        viewBtnRequired.setOnClickListener(null);
        this.viewBtnRequired = null;
        viewBtnOptional.setOnClickListener(null);
        this.viewBtnOptional = null;
        viewBtnDate.setOnClickListener(null);
        this.viewBtnDate = null;
        viewBtnTime.setOnClickListener(null);
        this.viewBtnTime = null;
        viewBtnFuelType.setOnClickListener(null);
        this.viewBtnFuelType = null;

        // Only the two optional views need a null check.
        if(viewImgSearch != null)
        {
            viewImgSearch.setOnClickListener(null);
            this.viewImgSearch = null;
        }
        if(viewBtnReceipt != null)
        {
            this.viewBtnReceipt.setOnClickListener(null);
            this.viewBtnReceipt = null;
        }

    }
}
