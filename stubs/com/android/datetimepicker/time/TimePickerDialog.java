/*
 * Stand-in for the time picker dialog of the AOSP datetimepicker library
 * (com.android.datetimepicker.time), which is not served. An android.app.DialogFragment, as its
 * callers show it with getFragmentManager(); OK hands the chosen hour and minute to the listener.
 */
package com.android.datetimepicker.time;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Unlike the library's radial clock, this shows plain 0–23 hour and 0–59 minute wheels, ignoring
 * is24HourMode, and saves no state, so a recreated dialog starts at 0:00.
 */
public class TimePickerDialog extends DialogFragment {

    public interface OnTimeSetListener {
        void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute);
    }

    private OnTimeSetListener listener;
    private int hourOfDay;
    private int minute;
    private boolean is24HourMode;

    public static TimePickerDialog newInstance(OnTimeSetListener callback, int hourOfDay, int minute, boolean is24HourMode) {
        TimePickerDialog dialog = new TimePickerDialog();
        dialog.listener = callback;
        dialog.hourOfDay = hourOfDay;
        dialog.minute = minute;
        dialog.is24HourMode = is24HourMode;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final RadialPickerLayout picker = new RadialPickerLayout(getActivity(), hourOfDay, minute, is24HourMode);
        return new AlertDialog.Builder(getActivity())
                .setView(picker)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onTimeSet(picker, picker.hours.getValue(), picker.minutes.getValue());
                        }
                    }
                })
                .create();
    }
}
