/*
 * Static call on Main with the stored activity; the false argument goes to startDeviceHandling
 * unchanged.
 */
package app.mobile.core.activities;

import com.fenlevio.fenlevio.activities.Main;

/**
 * Posted when the engine reports DEVICE_FOUND: the Bluetooth device is handled with Main itself
 * as the uploader.
 */
public class EngineReadyRunnable implements Runnable {

  public final Main main;

  public EngineReadyRunnable(Main main) {
    this.main = main;
  }

  @Override
  public void run() {
    Main.startDeviceHandling(main, false);
  }
}
