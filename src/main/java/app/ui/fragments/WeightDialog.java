/*
 * Lets the user pick a weight on a kilogram wheel (0 to 300) or a pound wheel (0 to 660), with two
 * unit buttons to switch between them, and tells the host activity on OK or Cancel. Both wheels
 * stay in the layout: updateUnits shows one, hides the other and carries the value across at 2.2
 * pounds per kilogram. kgValue always holds kilograms, whichever wheel was moved, and weightText
 * holds display text in the visible unit. Both fields are public, and the callbacks pass the
 * fragment itself.
 */
package app.ui.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.fenlevio.fenlevio.R;

import java.util.Objects;

import app.ui.NumericWheelAdapter;
import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;

/**
 * Shows a dialog for entering the user's weight
 */
public class WeightDialog extends DialogFragment {

    public Button metricButton = null;
    public Button imperialButton = null;
    public WheelView lbsWheel = null;
    public WheelView kgWheel = null;
    /**
     * The value followed by the kg or lbs string of the visible unit; it stays empty until it is
     * set while the fragment is attached.
     */
    public String weightText = "";
    /**
     * Weight in whole kilograms, rounded from the pound wheel when that wheel is moved.
     */
    public int kgValue = 0;
    /**
     * true shows the kilogram wheel; the dialog starts in metric.
     */
    public Boolean metric = true;

    /*
     * The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * The confirm and cancel callbacks pass the DialogFragment in case the host needs to query it.
     */
    public interface WeightDialogListener {
        /**
         * Read as kilograms: it seeds kgValue and the kilogram wheel directly.
         */
        int getInitialWeight();
        void onWeightConfirmed(DialogFragment dialog);
        void onWeightCancelled(DialogFragment dialog);
    }

    // Use this instance of the interface to deliver action events
    public WeightDialogListener listener;

    // Override the Fragment.onAttach() method to instantiate the WeightDialogListener
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (WeightDialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement WeightDialogListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog =  this.getDialog();
        // Touches outside the dialog do not cancel it; returning null keeps the content built in
        // onCreateDialog, since DialogFragment has already created the dialog by this point.
        Objects.requireNonNull(dialog).setCanceledOnTouchOutside(false);
        return null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = Objects.requireNonNull(getActivity()).getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.weight_picker_layout, null);

        builder.setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onWeightConfirmed(WeightDialog.this);
                    }

                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onWeightCancelled(WeightDialog.this);
                    }
                });

        kgWheel = (WheelView)view.findViewById(R.id.kg_select);
        // The adapters need the kg and lbs strings from getResources(), which needs the fragment
        // attached. The pound range of 660 is 300 × 2.2, so the top kilogram value still fits on
        // the pound wheel.
        if (isAdded()) {
            kgWheel.setViewAdapter(new NumericWheelAdapter(view.getContext(),0,300, " " + getResources().getString(R.string.kg) ));
        }
        lbsWheel = (WheelView)view.findViewById(R.id.lbs_select);
        if (isAdded()) {
            lbsWheel.setViewAdapter(new NumericWheelAdapter(view.getContext(),0,660, " " + getResources().getString(R.string.lbs)));
        }
        metricButton = (Button) view.findViewById(R.id.button_weight_unit_metric);
        imperialButton = (Button) view.findViewById(R.id.button_weight_unit_imperial);
        if (metricButton != null && imperialButton != null) {
            //Preset weight unit buttons
            metricButton.setSelected(metric);
            imperialButton.setSelected(!metric);
        }

        //Set up button click listeners
        if (metricButton != null) {
            metricButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The unit shown already: the wheel keeps what the user set.
                    if (metric) return;
                    metric = true;
                    updateUnits();
                }
            });
        }
        if (imperialButton != null) {
            imperialButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!metric) return;
                    metric = false;
                    updateUnits();
                }
            });
        }

        lbsWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // Converts at 2.2 pounds per kilogram and rounds: 150 lbs gives 68.18, stored as
                // 68.
                kgValue = (int)Math.round(newValue/2.2);
                if(getActivity() != null && isAdded()){
                    weightText = newValue + " " + getResources().getString(R.string.lbs);
                }
            }
        });

        lbsWheel.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {

            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
            }

        });

        kgWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                kgValue = newValue;
                if(getActivity() != null && isAdded()){
                    weightText = kgValue + " " + getResources().getString(R.string.kg);
                }
            }
        });

        kgWheel.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {

            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
            }

        });

        kgValue = listener.getInitialWeight();
        // Example: an initial 70 kg sets the pound wheel to round(154.0) = 154 and the kilogram
        // wheel to 70.
        lbsWheel.setCurrentItem((int) Math.round(kgValue*2.2));
        kgWheel.setCurrentItem(kgValue);

        // Applies the starting unit. With metric true, the kilogram wheel is reset from the pound
        // wheel as round(154 / 2.2) = 70, which matches the value just set.
        updateUnits();

        return builder.create();
    }

    public final void updateUnits(){
        imperialButton.setSelected(!metric);
        metricButton.setSelected(metric);
        // updateUnits relies on both buttons and both wheels being assigned by onCreateDialog;
        // only the wheel and text updates wait for the fragment to be attached.
        if (getActivity() != null && isAdded ()) {
            if (metric) {
                lbsWheel.setVisibility(View.GONE);
                kgWheel.setVisibility(View.VISIBLE);
                // The kilogram wheel is derived from the hidden pound wheel's position: 156 lbs
                // gives round(70.9) = 71. The text is then built from kgValue.
                kgWheel.setCurrentItem((int) Math.round(lbsWheel.getCurrentItem() / 2.2));
                if (isAdded()) {
                    weightText = kgValue + " " + getResources().getString(R.string.kg);
                }
            } else {
                lbsWheel.setVisibility(View.VISIBLE);
                kgWheel.setVisibility(View.GONE);
                // The pound wheel is derived from the kilogram wheel's position: 71 kg gives
                // round(156.2) = 156. The text uses kgValue × 2.2, rounded.
                lbsWheel.setCurrentItem((int) Math.round(kgWheel.getCurrentItem() * 2.2));
                if (isAdded()) {
                    weightText = Math.round(kgValue * 2.2) + " " + getResources().getString(R.string.lbs);
                }
            }
        }
    }
}
