package app.network;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

/**
 * Shows a date picker that reports the chosen date to the listener given at construction. A
 * fragment listener is also kept as the target fragment, so a picker that the framework recreates
 * (after a rotation) still reaches it; the dialog keeps the date shown.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    public int day;
    public int month;
    public int year;
    public DateSetListener listener;

    public DatePickerFragment() {
    }

    public DatePickerFragment(DateSetListener listener, int year, int month, int day) {
        this.listener = listener;
        this.year = year;
        this.month = month;
        this.day = day;
        if (listener instanceof Fragment) {
            setTargetFragment((Fragment) listener, 0);
        }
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
        if (listener == null) {
            listener = (DateSetListener) getTargetFragment();
        }
        listener.onDateSelected(year,month,day);
    }
}
