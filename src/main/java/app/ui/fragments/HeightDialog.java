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
 * Shows a dialog for entering the user's height
 */
public class HeightDialog extends DialogFragment {

    /*
     * The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * The confirm and cancel callbacks pass the DialogFragment in case the host needs to query it.
     */
    public interface HeightDialogListener {
        int getInitialHeight();
        void onHeightConfirmed(DialogFragment dialog);
        void onHeightCancelled(DialogFragment dialog);
    }

    // Use this instance of the interface to deliver action events
    public HeightDialogListener listener;
    /**
     * cmValue holds the metric value and totalInches the imperial value. The two are reconciled
     * only when a unit button is pressed.
     */
    public int cmValue = 0;
    public int totalInches = 0;
    public Boolean metric = true;
    public Button metricButton = null;
    public Button imperialButton = null;
    public WheelView feetWheel = null;
    public WheelView inchesWheel = null;
    public WheelView cmWheel = null;

    // Override the Fragment.onAttach() method to instantiate the HeightDialogListener
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (HeightDialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement HeightDialogListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog =  this.getDialog();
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
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.height_picker_layout, null);

        builder.setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onHeightConfirmed(HeightDialog.this);
                    }

                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onHeightCancelled(HeightDialog.this);
                    }
                });

        feetWheel = (WheelView)view.findViewById(R.id.feet_select);
        // Feet run 0 to 8 and inches 0 to 11. The item index equals the value because both ranges
        // start at 0.
        feetWheel.setViewAdapter(new NumericWheelAdapter(view.getContext(),0,8, "'" ));
        inchesWheel = (WheelView)view.findViewById(R.id.inches_select);
        inchesWheel.setViewAdapter(new NumericWheelAdapter(view.getContext(),0,11, "\"" ));
        cmWheel = (WheelView)view.findViewById(R.id.cm_select);
        if (isAdded()) {
            // Range 0 to 250 cm. The item index equals the centimetres.
            cmWheel.setViewAdapter(new NumericWheelAdapter(getActivity().getApplicationContext(), 0, 250, getResources().getString(R.string.cm)));
        }
        metricButton = (Button) view.findViewById(R.id.button_height_unit_metric);
        imperialButton = (Button) view.findViewById(R.id.button_height_unit_imperial);
        if (metricButton != null && imperialButton != null) {
            //Preset height unit buttons
            metricButton.setSelected(metric);
            imperialButton.setSelected(!metric);
        }

        //Set up button click listeners
        if (metricButton != null) {
            metricButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The unit shown already: the wheels keep what the user set.
                    if (metric) return;
                    metric = true;
                    // Inches to centimetres, for example 70 in * 2.54 = 177.8, which rounds to 178
                    // cm.
                    cmValue = (int) Math.round(totalInches * 2.54);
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
                    // Centimetres to inches. A round trip can drift: 171 cm gives 67 in, and 67 in
                    // gives 170 cm.
                    totalInches = (int) Math.round(cmValue / 2.54);
                    updateUnits();
                }
            });
        }
        inchesWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // Total inches are feet * 12 + inches, for example 5' 10" gives 70.
                totalInches = newValue + feetWheel.getCurrentItem()*12;
                if(totalInches < 0){
                    totalInches = 0;
                }
            }
        });

        inchesWheel.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {

            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
            }

        });

        feetWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                totalInches = inchesWheel.getCurrentItem() + (newValue*12);
                if(totalInches < 0){
                    totalInches = 0;
                }

            }
        });

        feetWheel.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {

            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
            }

        });
        
        cmWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                cmValue = newValue;
            }
        });

        // The host supplies the initial height in centimetres. It is split for the imperial
        // wheels, for example 178 cm gives 70 in, which is 5' 10".
        cmValue = listener.getInitialHeight();
        totalInches = (int) Math.round(cmValue/2.54);
        cmWheel.setCurrentItem(cmValue);
        int feets = totalInches/12;
        int inches = totalInches%12;
        feetWheel.setCurrentItem(feets);
        inchesWheel.setCurrentItem(inches);
        updateUnits();

        return builder.create();
    }

    /**
     * Returns the entered height in cm.
     * If the dialog is currently in imperial mode, the
     * entered inches are converted to centimeters
     * @return the height in cm
     */
    public int getHeightCm () {
        // In imperial mode the value is converted at read time, for example 70 in gives 178 cm.
        if (metric) {
            return cmValue;
        }
        else {
            return (int) Math.round(totalInches*2.54);
        }
    }

    /**
     * Returns the height as text in the chosen units
     * (centimeters, or feet and inches)
     * @return the height text
     */
    public String getHeightText () {
        // The metric text needs resources, so it is "" while the fragment is not added.
        if (metric) {
            if (isAdded()) {
                return cmValue + " " + getResources().getString(R.string.cm);
            } else {
                return "";
            }
        }
        // The imperial text needs no resources, for example 70 gives 5' 10".
        return totalInches/12 + "\' " + totalInches%12 + "\"";
    }

    /**
     * Changes only visibility and wheel positions. The unit buttons convert the values before
     * calling this.
     */
    public final void updateUnits(){
        imperialButton.setSelected(!metric);
        metricButton.setSelected(metric);
        if (metric) {
            feetWheel.setVisibility(View.GONE);
            inchesWheel.setVisibility(View.GONE);
            cmWheel.setVisibility(View.VISIBLE);
            cmWheel.setCurrentItem(cmValue);
        } else {
            feetWheel.setVisibility(View.VISIBLE);
            inchesWheel.setVisibility(View.VISIBLE);
            cmWheel.setVisibility(View.GONE);
            feetWheel.setCurrentItem(totalInches / 12);
            inchesWheel.setCurrentItem(totalInches % 12);
        }
    }
}
