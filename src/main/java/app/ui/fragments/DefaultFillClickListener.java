/*
 * Dialog button handler that closes the dialog and fills the profile's first and last name fields
 * from the saved names, touching only fields that are still empty, so typed text is never
 * overwritten.
 */
package app.ui.fragments;

import android.content.DialogInterface;

public class DefaultFillClickListener implements DialogInterface.OnClickListener {
	public final UserProfileFragment profileFragment;

	public DefaultFillClickListener(UserProfileFragment profileFragment) {
		this.profileFragment = profileFragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int id){
		dialog.cancel();
		if (profileFragment.firstNameField.getText().toString().isEmpty()) {
			profileFragment.firstNameField.append(profileFragment.savedFirstName);
		}
		if (profileFragment.lastNameField.getText().toString().isEmpty() ) {
			profileFragment.lastNameField.append(profileFragment.savedLastName);
		}
	}
}
