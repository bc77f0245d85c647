/*
 * Swaps the shared upload fragment into the main container with a fade and no back stack entry, so
 * back does not undo this change. The settings entry is hidden at the same time.
 */
package app.mobile.core.activities;

import androidx.fragment.app.FragmentTransaction;

import com.fenlevio.fenlevio.R;
import com.fenlevio.fenlevio.activities.Main;

/**
 * Puts the device search screen (Main.uploadFragment) in the main container.
 */
public class UploadReplaceRunnable implements Runnable {

  public final Main main;

  public UploadReplaceRunnable(Main main) {
    this.main = main;
  }

  @Override
  public void run() {
    FragmentTransaction ft = main.getSupportFragmentManager().beginTransaction();
    ft.setCustomAnimations(R.animator.fade_in, R.animator.fade_out);
    ft.replace(R.id.main_fragment_view, main.uploadFragment, "fragment");
    ft.commit();

    // Settings stay hidden while scanning. cancelScan and cancelUpload show them again.
    main.setSettingsVisible(false);
  }
}
