/*
 * Flips the owning ReportFragment's day graph section to its back face as one back-stack entry, so
 * Back flips it to the front again. The parent fragment manager of owner is looked up only when
 * run, so the owner must still be attached at that point.
 */
package app.ui.fragments;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenlevio.fenlevio.R;

/**
 * Replaces the day graph container with StdDayGraphBackFragment using card-flip animations. Does
 * nothing when the container lookup returns null.
 */
public class ShowDayGraphRunnable implements Runnable {

    public final ReportFragment owner;

    public ShowDayGraphRunnable(ReportFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        FragmentManager fm = owner.getParentFragmentManager();

        if (fm.findFragmentById(R.id.std_day_graph_section_container) == null) {
            return;
        }

        FragmentTransaction ft = fm.beginTransaction();

        ft.setCustomAnimations(R.animator.card_flip_right_in, R.animator.card_flip_right_out, R.animator.card_flip_left_in, R.animator.card_flip_left_out);
        ft.replace(R.id.std_day_graph_section_container, new ReportFragment.StdDayGraphBackFragment(), null);
        ft.addToBackStack(null);
        ft.commit();
    }
}
