/*
 * Complements ScanTimeoutRunnable: that one reveals the device list, while this one stops the
 * engine once the upload screen is no longer added. It clears scanning first, so later checks see
 * the scan as over.
 */
package app.mobile.core.activities;

import com.fenlevio.fenlevio.activities.Main;

/**
 * Runs 5 s after startScan. If the scan is still on, no device is being handled and the user has
 * left the upload screen, the scan's state ends as cancelScan ends it; the screen is not changed.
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
      main.scanning = false;
      main.engine.stop();
    }
  }
}
