/*
 * Shows a single-choice list of insulin types supplied by the host activity and reports each pick
 * back to it. onAttach binds the host as the listener. onCreateDialog builds one radio button per
 * type and adds a help panel that swaps places with the main selection panel. A pick is reported
 * at once, so the host sees every pick and not only the last; the done button then closes the
 * dialog, and closing reports dismissal.
 */
package app.ui.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.DialogFragment;

import com.fenlevio.fenlevio.R;

/**
 * Dialog that shows a list of Insulin Types
 */
public class InsulinTypeDialog extends DialogFragment {

    /**
     * getInsulinTypes is read when the buttons are built and again on each click, so it must
     * return the same order both times; each button's id is its index into that array.
     */
    public interface InsulinTypeListener {
        String[] getInsulinTypes();
        String getCurrentInsulin();
        /**
         * lastInsulin receives getCurrentInsulin() as read at click time, before the host has
         * handled the new pick.
         */
        void onInsulinSelected(String insulin, String lastInsulin);
        void onInsulinCancelled();
        void onInsulinDialogDismissed();
    }

    public InsulinTypeListener listener;

    // Override the Fragment.onAttach() method to instantiate the InsulinTypeListener
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, or attaching fails with a
        // ClassCastException naming the context.
        try {
            // Instantiate the InsulinTypeListener so we can send events to the host
            listener = (InsulinTypeListener) context;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement InsulinTypeListener");
        }
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        @SuppressLint("InflateParams") View view =
                getActivity().getLayoutInflater().inflate(R.layout.insulin_type_picker_dialog, null);
        builder.setView(view);

        // Every id below must exist in insulin_type_picker_dialog, since the views are used right
        // away without null checks.
        RadioGroup group = (RadioGroup) view.findViewById(R.id.insulin_type_group);
        final Button button = (Button) view.findViewById(R.id.insulin_selection_done_button);
        Button helpButton = (Button) view.findViewById(R.id.insulin_selection_help_button);
        final LinearLayout help = (LinearLayout) view.findViewById(R.id.insulin_selection_help_view);
        final LinearLayout mainSelection = (LinearLayout) view.findViewById(R.id.main_selection_view);
        Button returnFromhelp = (Button) view.findViewById(R.id.insulin_selection_return_from_help_button);

        // The help and main selection panels trade visibility, and returnFromhelp reverses the
        // trade.
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainSelection.setVisibility(View.GONE);
                help.setVisibility(View.VISIBLE);
            }
        });
        returnFromhelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                help.setVisibility(View.GONE);
                mainSelection.setVisibility(View.VISIBLE);
            }
        });

        button.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismissing leads to onDismiss below; the chosen type was already
                        // reported when it was clicked.
                        dismiss();
                    }
                }
        );

        // Radio buttons need getActivity(), so they are built only while the fragment is attached;
        // a null type array leaves the group empty.
        if (isAdded()) {
            String[] insulinTypes = listener.getInsulinTypes();
            if (insulinTypes != null) {
                for (int i = 0; i < insulinTypes.length; i++) {

                    final RadioButton typeButton = new RadioButton(getActivity());
                    // The id is read back in the click handler as the array index, so ids run from
                    // 0 to length minus 1.
                    typeButton.setId(i);
                    typeButton.setText(insulinTypes[i]);
                    typeButton.setPadding(0, 24, 0, 24);
                    typeButton.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    button.setEnabled(true);
                                    listener.onInsulinSelected(listener.getInsulinTypes()[typeButton.getId()], listener.getCurrentInsulin());
                                }
                            }
                    );

                    group.addView(typeButton);
                }
            }
        }

        return builder.create();
    }
    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // Runs when the dialog is cancelled instead of closed with the done button; dismissal
        // still follows, so onInsulinDialogDismissed is reported after this.
        listener.onInsulinCancelled();
    }
    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        listener.onInsulinDialogDismissed();
    }
}
