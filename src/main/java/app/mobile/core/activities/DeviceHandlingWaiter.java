/*
 * Each retry posts this same instance again. Once removal is over, the starter runs synchronously
 * inside this run call instead of being posted.
 */
package app.mobile.core.activities;

import android.os.Handler;

import com.fenlevio.fenlevio.activities.Main;

/**
 * Waits in 500 ms steps until Main.workFragment is no longer being removed, then puts it on
 * screen through DeviceHandlingStarter.
 */
public class DeviceHandlingWaiter implements Runnable {

  public final Main main;
  public final Handler handler;

  public DeviceHandlingWaiter(Main main, Handler handler) {
    this.main = main;
    this.handler = handler;
  }

  @Override
  public void run() {
    if (main.workFragment.isRemoving()) {
      handler.postDelayed(this, 500);
    } else {
      new DeviceHandlingStarter(main).run();
    }
  }
}
