/*
 * Decides whether to flip to the back or return to the front, from the Boolean given at
 * construction.
 */
package app.mobile.core.activities;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenlevio.fenlevio.R;
import com.fenlevio.fenlevio.activities.Main;

import app.ui.fragments.BackOfScorecardFragment;

/**
 * Flips the scorecard: showInfo puts BackOfScorecardFragment in the main container on the back
 * stack, otherwise the back stack is popped and the front returns.
 */
public class ScorecardInfoToggle implements Runnable {

  public final Main main;
  /**
   * A boxed Boolean: run unboxes it, so it must not be null.
   */
  public final Boolean showInfo;

  public ScorecardInfoToggle(Main main, Boolean showInfo) {
    this.main = main;
    this.showInfo = showInfo;
  }

  @Override
  public void run() {
    FragmentManager fm = main.getSupportFragmentManager();

    if (showInfo) {
      FragmentTransaction ft = fm.beginTransaction();
      ft.setCustomAnimations(R.animator.card_flip_right_in, R.animator.card_flip_right_out,
              R.animator.card_flip_left_in, R.animator.card_flip_left_out);
      ft.replace(R.id.main_fragment_view, new BackOfScorecardFragment(), "fragment");
      ft.addToBackStack(null);
      ft.commit();
    } else {
      // Popping undoes the flip transaction and plays the reverse card animations set when it was
      // added. If the back stack is empty, nothing happens.
      fm.popBackStack();
    }
  }
}
