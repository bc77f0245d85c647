package app.mobile.core.activities;

import com.fenlevio.fenlevio.activities.Main;

/**
 * Runs 5 s after startScan. startScan does not replace the upload fragment while it is still
 * being removed; if the scan is still on and the fragment did not get on screen, it is put there
 * now.
 */
public class UploadTimeoutRunnable implements Runnable {

  public final Main main;

  public UploadTimeoutRunnable(Main main) {
    this.main = main;
  }

  @Override
  public void run() {
    if (main.scanning && !main.handlingDevice && main.uploadFragment != null
            && !main.uploadFragment.isAdded()) {
      new UploadReplaceRunnable(main).run();
    }
  }
}
