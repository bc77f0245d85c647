package app.ui.fragments;

import android.content.DialogInterface;

/**
 * Restores the saved first and last names only into fields that are empty. Typed text is never
 * overwritten.
 */
public class DefaultFillClickListener implements DialogInterface.OnClickListener {
	public final UserProfileFragment dialogFragment;

	public DefaultFillClickListener(UserProfileFragment dialogFragment) {
		this.dialogFragment = dialogFragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int id){
		dialog.cancel();
		if (dialogFragment.firstNameField.getText().toString().isEmpty()) {
			dialogFragment.firstNameField.append(dialogFragment.savedFirstName);
		}
		if (dialogFragment.lastNameField.getText().toString().isEmpty() ) {
			dialogFragment.lastNameField.append(dialogFragment.savedLastName);
		}
	}
}
