package app.network;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

/**
 * Shows a date picker that reports the chosen date to the listener given at construction.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    public int day;
    public int month;
    public int year;
    public DateSetListener listener;

    public DatePickerFragment(DateSetListener listener, int year, int month, int day) {
        this.listener = listener;
        this.year = year;
        this.month = month;
        this.day = day;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Create a new instance of DatePickerDialog and return it
        DatePickerDialog dp = new DatePickerDialog(getActivity(), this, year, month, day);
        // Fixed lower bound for selectable dates; the upper bound is the current time, so future
        // dates cannot be picked.
        dp.getDatePicker().setMinDate(-2207520000000L);
        dp.getDatePicker().setMaxDate(System.currentTimeMillis());
        return dp;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        listener.onDateSelected(year,month,day);
    }
}
