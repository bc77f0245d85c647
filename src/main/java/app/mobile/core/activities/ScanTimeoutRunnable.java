/*
 * All three checks are needed. A scan already stopped, a device picked in the meantime or an
 * upload screen not yet created each leave the screen as it is, and the null check guards the
 * call.
 */
package app.mobile.core.activities;

import com.fenlevio.fenlevio.activities.Main;

/**
 * Runs 5 s after startScan. While the scan is still on and no device is being handled, the
 * device list replaces the search animation, so found devices (or "No device") can be picked.
 */
public class ScanTimeoutRunnable implements Runnable {

  public final Main main;

  public ScanTimeoutRunnable(Main main) {
    this.main = main;
  }

  @Override
  public void run() {
    if (main.scanning && !main.handlingDevice && main.uploadFragment != null) {
      main.uploadFragment.setDeviceListVisible(true);
    }
  }
}
