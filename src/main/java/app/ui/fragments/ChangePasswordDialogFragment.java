/*
 * Asks for the old password and a new one typed twice, then reports the new one to the host
 * activity through ChangePasswordListener. The OK button gets its real handler in onStart, after
 * onCreateDialog has built the dialog. Because of this, a failed check shows a toast and leaves
 * the dialog open instead of closing it. The old password is checked against the second value of
 * the DataManager session.
 */
package app.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import app.clinic.model.DataManager;
import com.fenlevio.fenlevio.R;

import java.util.Objects;

public class ChangePasswordDialogFragment extends DialogFragment {

    public EditText oldPasswordField;
    public EditText newPasswordField;
    public EditText verifyPasswordField;

    public interface ChangePasswordListener {
        void onPasswordChanged(String newPassword);
    }

    /**
     * Set in onAttach and cleared in onDetach, so it is valid only while the fragment is attached.
     */
    public ChangePasswordListener listener = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Failing the cast here makes a wrong host crash at attach time rather than when OK is
            // pressed.
            listener = (ChangePasswordListener) context;
        } catch (ClassCastException ex) {
            throw new ClassCastException(context.toString() + " must implement ChangePasswordListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onStart(){
        super.onStart();
        final AlertDialog dialog = (AlertDialog)getDialog();
        if (dialog != null) {
            // The positive button only exists once the dialog is shown, which is why this runs in
            // onStart and not in onCreateDialog.
            Button okButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Activity activity = getActivity();
                    Objects.requireNonNull(activity);
                    DataManager dataManager = DataManager.getInstance(activity.getApplicationContext());
                    // Both comparisons are exact and case-sensitive, since compareTo returns 0
                    // only for equal strings. Example: old "abc" against session value "abc"
                    // passes, then new "x1" with verify "x1" calls the listener and dismisses,
                    // while "x1" with "X1" shows the mismatch toast.
                    if (oldPasswordField.getText().toString().compareTo(dataManager.session.second) == 0) {
                        if (newPasswordField.getText().toString().compareTo(verifyPasswordField.getText().toString()) == 0) {
                            listener.onPasswordChanged(newPasswordField.getText().toString());
                            dialog.dismiss();
                        } else {
                            Toast.makeText(getActivity().getApplicationContext(), "New passwords are not equal", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getActivity().getApplicationContext(), "Old password is wrong", Toast.LENGTH_LONG).show();
                    }

                }
            });
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View layout = inflater.inflate(R.layout.fragment_change_password, null);
        oldPasswordField = layout.findViewById(R.id.old_password);
        newPasswordField = layout.findViewById(R.id.new_password);
        verifyPasswordField = layout.findViewById(R.id.new_password_verify);

        // The empty handler only creates the button. The real handling is attached in onStart.
        builder.setView(layout).setTitle(R.string.change_password).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        return builder.create();
    }

}
