/*
 * Handles the OK button of the failure dialog: it takes the clinic matching the entered ID back
 * out of the profile's shared clinics, then closes the dialog and returns focus and the keyboard
 * to the ID field of the owning AddClinicFragment.
 */
package app.ui.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;

import app.clinic.model.ClinicInfo;
import app.clinic.model.DataManager;
import app.clinic.model.UserProfile;

public class ClinicRemoveListener implements DialogInterface.OnClickListener {

  public final AddClinicFragment owner;

  public ClinicRemoveListener(AddClinicFragment owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    Context context = owner.getActivity().getApplicationContext();
    DataManager dataManager = DataManager.getInstance(context);
    UserProfile userProfile = dataManager.stats;
    ClinicInfo found = null;
    String clinicId = owner.clinicIdField.getText().toString();
    // The loop doesn't stop at a match, so with duplicates the last case-insensitive match is
    // removed. Removing after the loop keeps the list unchanged while it is iterated.
    for (ClinicInfo clinicInfo : userProfile.sharedClinics) {
      if (clinicInfo.clinicId.equalsIgnoreCase(clinicId)) {
        found = clinicInfo;
      }
    }
    if(found != null) {
      userProfile.sharedClinics.remove(found);
    }
    dialog.cancel();
    owner.clinicIdField.requestFocus();
    InputMethodManager imm =
        (InputMethodManager) owner.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
  }
}
