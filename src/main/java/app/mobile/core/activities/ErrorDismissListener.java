/*
 * cancel, unlike dismiss, also fires any OnCancelListener set on the dialog before the dialog
 * closes.
 */
package app.mobile.core.activities;

import android.content.DialogInterface;

import com.fenlevio.fenlevio.activities.Main;

/**
 * OK button of Main's "unable to save setting" dialog: closes the dialog.
 */
public class ErrorDismissListener implements DialogInterface.OnClickListener {

  public ErrorDismissListener(Main main) {
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    dialog.cancel();
  }
}
