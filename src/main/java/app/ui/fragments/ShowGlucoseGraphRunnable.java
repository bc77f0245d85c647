/*
 * Turns the glucose graph section of the owning ReportFragment to its back face and records the
 * swap on the back stack, so Back reverses it with the opposite flip animations. The parent
 * fragment manager is fetched only when run, so the owner must still be attached then.
 */
package app.ui.fragments;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenlevio.fenlevio.R;

/**
 * Replaces the glucose graph container with GlucoseGraphBackFragment using card-flip animations. Does
 * nothing when the container lookup returns null.
 */
public class ShowGlucoseGraphRunnable implements Runnable {

    public final ReportFragment owner;

    public ShowGlucoseGraphRunnable(ReportFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        FragmentManager fm = owner.getParentFragmentManager();

        if (fm.findFragmentById(R.id.glucose_graph_container) == null) {
            return;
        }

        FragmentTransaction ft = fm.beginTransaction();

        ft.setCustomAnimations(R.animator.card_flip_right_in, R.animator.card_flip_right_out, R.animator.card_flip_left_in, R.animator.card_flip_left_out);
        ft.replace(R.id.glucose_graph_container, new ReportFragment.GlucoseGraphBackFragment(), null);
        ft.addToBackStack(null);
        ft.commit();
    }
}
