/*
 * Shows a TimePickerDialog preset to the current hour and minute, in the device's 12- or 24-hour
 * format. It sends the chosen time to the host activity, which must implement
 * TimePickerDialog.OnTimeSetListener or the cast fails.
 */
package com.cynoLio;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment {
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);

        return new TimePickerDialog(getActivity(), (TimePickerDialog.OnTimeSetListener) getActivity(),
                hour, min, DateFormat.is24HourFormat(getActivity()));
    }
}
