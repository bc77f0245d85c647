/*
 * Asks for a line of text and hands it to the host activity; the field is prefilled from the email
 * argument and the dialog is titled for a password reset. The host is bound as the listener on
 * attach and cleared on detach. OK is the only button: it sends the text and then signals that the
 * flow is finished.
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
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.fenlevio.fenlevio.R;

import java.util.Objects;

public class TextInputDialog extends DialogFragment {

    public EditText textInput;
    public TextInputListener listener;

    public interface TextInputListener {
        void onTextConfirmed(String text);
        void onFinished();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (TextInputListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement TextInputListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference ends the link to the old host once the fragment leaves it.
        listener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The fragment must be created with an arguments bundle, or requireNonNull throws; a
        // bundle without email gives an empty field.
        String email = Objects.requireNonNull(getArguments()).getString("email", "");
        // Get the layout inflater
        LayoutInflater inflater = Objects.requireNonNull(getActivity()).getLayoutInflater();
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.fragment_get_text_input, null);
        textInput = (EditText) view.findViewById(R.id.text_to_fetch);
        textInput.setText(email);
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(view)
                .setTitle(R.string.reset_password)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The text is read at click time, so edits to the prefilled value are
                        // sent; onTextConfirmed always comes before onFinished.
                        listener.onTextConfirmed(textInput.getText().toString());
                        listener.onFinished();
                    }
                });
        return builder.create();
    }
}
