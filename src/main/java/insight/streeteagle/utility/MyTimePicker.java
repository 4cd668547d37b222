package insight.streeteagle.utility;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Time dialog whose minute spinner moves in 15-minute slots. The spinner holds slot indices 0..3,
 * and callers see real minutes.
 */
public class MyTimePicker extends TimePickerDialog {

    private final OnTimeSetListener callback;
    private TimePicker timePicker;
    /** Set once the minute spinner holds the slot indices; until then its minute is a real minute. */
    private boolean minuteSlots;

    private static final int TIME_PICKER_INTERVAL = 15;

    public MyTimePicker(Context context, OnTimeSetListener callBack, int hourOfDay,
                        int minute, boolean is24HourView) {
        // Passes the slot index, not the minute. For example, 37 / 15 = 2 is shown as "30",
        // because integer division rounds down. The Holo dialog theme gives the spinner picker
        // (a Material theme would give a clock, which has no minute spinner to limit).
        super(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar, callBack, hourOfDay, minute / TIME_PICKER_INTERVAL, is24HourView);
        this.callback = callBack;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // clearFocus first commits any value typed into the spinner. The slot is then scaled back,
        // so index 3 becomes 45 (a spinner that could not be limited holds real minutes). Only
        // the positive button sets the time; Cancel sets nothing.
        if (which == BUTTON_POSITIVE && callback != null && timePicker != null) {
            timePicker.clearFocus();
            // getHour and getMinute exist from API 23; older levels use the older getters.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                callback.onTimeSet(timePicker, timePicker.getHour(), timePicker.getMinute() * (minuteSlots ? TIME_PICKER_INTERVAL : 1));
            }
            else {
                callback.onTimeSet(timePicker, timePicker.getCurrentHour(), timePicker.getCurrentMinute() * (minuteSlots ? TIME_PICKER_INTERVAL : 1));
            }
        }
    }

    @Override
    protected void onStop() {
        // override with no-op, super not called
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        try {
            // Uses the platform's internal view ids through reflection. If this fails before
            // timePicker is set, onClick never reports a time. If it fails later, the spinner
            // keeps its full 0..59 range and onClick reports its minute unscaled.
            Class<?> classForid = Class.forName("com.android.internal.R$id");
            Field timePickerField = classForid.getField("timePicker");
            timePicker = (TimePicker) findViewById(timePickerField.getInt(null));
            Field field = classForid.getField("minute");

            NumberPicker mMinuteSpinner = (NumberPicker) timePicker.findViewById(field.getInt(null));
            mMinuteSpinner.setMinValue(0);
            // 60 / 15 - 1 = 3, so the values are 0..3.
            mMinuteSpinner.setMaxValue((60 / TIME_PICKER_INTERVAL) - 1);
            List<String> displayedValues = new ArrayList<>();
            // Builds the labels "00", "15", "30", "45". Locale.US keeps ASCII digits. The label
            // count must equal max - min + 1.
            for (int i = 0; i < 60; i += TIME_PICKER_INTERVAL) {
                displayedValues.add(String.format(Locale.US, "%02d", i));
            }
            mMinuteSpinner.setDisplayedValues(displayedValues.toArray(new String[displayedValues.size()]));
            minuteSlots = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
