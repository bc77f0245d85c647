package app.ui.fragments;

import com.fenlevio.fenlevio.R;

/**
 * Replaces the day graph container with StdDayBackFragment using card-flip animations. Does
 * nothing when the container lookup returns null.
 */
public class ShowDayGraphRunnable implements Runnable {

    public final ReportFragment owner;

    public ShowDayGraphRunnable(ReportFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        e.i.a.j_2 fm = owner.k();

        if (fm.a(R.id.std_day_graph_section_container) == null) {
            return;
        }

        e.i.a.k sfm = (e.i.a.k) fm;
        e.i.a.a ft = new e.i.a.a(sfm);

        ft.i(R.animator.card_flip_right_in, R.animator.card_flip_right_out, R.animator.card_flip_left_in, R.animator.card_flip_left_out);
        ft.g(R.id.std_day_graph_section_container, new ReportFragment.StdDayBackFragment(), null);
        ft.d(null);
        ft.e();
    }
}
