package app.ui.fragments;

import com.fenlevio.fenlevio.R;

/**
 * Replaces the glucose graph container with GlucoseBackFragment using card-flip animations. Does
 * nothing when the container lookup returns null.
 */
public class ShowGlucoseGraphRunnable implements Runnable {

    public final ReportFragment owner;

    public ShowGlucoseGraphRunnable(ReportFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        e.i.a.j_2 fm = owner.k();

        if (fm.a(R.id.glucose_graph_container) == null) {
            return;
        }

        e.i.a.k sfm = (e.i.a.k) fm;
        e.i.a.a ft = new e.i.a.a(sfm);

        ft.i(R.animator.card_flip_right_in, R.animator.card_flip_right_out, R.animator.card_flip_left_in, R.animator.card_flip_left_out);
        ft.g(R.id.glucose_graph_container, new ReportFragment.GlucoseBackFragment(), null);
        ft.d(null);
        ft.e();
    }
}
