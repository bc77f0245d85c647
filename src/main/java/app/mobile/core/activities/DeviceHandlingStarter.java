/*
 * Swaps the single Main.workFragment instance into the main container with a fade and no back
 * stack entry. Because the same instance is reused, its isFinished and isDone values are reset
 * here on every start instead of being carried over from an earlier upload.
 */
package app.mobile.core.activities;

import androidx.fragment.app.FragmentTransaction;

import com.fenlevio.fenlevio.R;
import com.fenlevio.fenlevio.activities.Main;

import app.ui.fragments.UploadProgressFragment;
import app.ui.fragments.UploadProgressTask;

/**
 * Puts the upload progress screen (Main.workFragment) in the main container and starts polling
 * its uploader.
 */
public class DeviceHandlingStarter implements Runnable {

  public final Main main;

  public DeviceHandlingStarter(Main main) {
    this.main = main;
  }

  @Override
  public void run() {
    UploadProgressFragment workFragment = main.workFragment;

    FragmentTransaction ft = main.getSupportFragmentManager().beginTransaction();
    ft.setCustomAnimations(R.animator.fade_in, R.animator.fade_out);
    // The tag fragment is the same tag the other swaps of the main container use.
    ft.replace(R.id.main_fragment_view, workFragment, "fragment");
    ft.commit();

    // Footer and settings stay hidden while the device is handled. cancelUpload brings both back.
    main.setFooterVisible(false);
    main.setSettingsVisible(false);

    // The task starts in its reading phase. It is posted after the commit, on the same looper, so
    // the fragment's views exist when it first runs.
    workFragment.isFinished = true;
    workFragment.isDone = false;
    workFragment.handler.post(new UploadProgressTask(workFragment));
  }
}
