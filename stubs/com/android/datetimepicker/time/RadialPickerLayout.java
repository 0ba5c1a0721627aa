/*
 * Stand-in for the time view of the AOSP datetimepicker library (com.android.datetimepicker.time),
 * which is not served. Plain hour and minute wheels; TimePickerDialog hands it to the listener.
 */
package com.android.datetimepicker.time;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

public class RadialPickerLayout extends LinearLayout {

    final NumberPicker hours;
    final NumberPicker minutes;

    RadialPickerLayout(Context context, int hourOfDay, int minute, boolean is24HourMode) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        hours = new NumberPicker(context);
        hours.setMinValue(0);
        hours.setMaxValue(23);
        hours.setValue(hourOfDay);
        minutes = new NumberPicker(context);
        minutes.setMinValue(0);
        minutes.setMaxValue(59);
        minutes.setValue(minute);
        addView(hours);
        addView(minutes);
    }
}
