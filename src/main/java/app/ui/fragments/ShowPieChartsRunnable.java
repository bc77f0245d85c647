package app.ui.fragments;

import com.fenlevio.fenlevio.R;

/**
 * Replaces the pie chart container with PieChartsBackFragment using card-flip animations. Does
 * nothing when the container lookup returns null.
 */
public class ShowPieChartsRunnable implements Runnable {

    public final ReportFragment owner;

    public ShowPieChartsRunnable(ReportFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        e.i.a.j_2 fm = owner.k();

        if (fm.a(R.id.pie_charts_section_container) == null) {
            return;
        }

        e.i.a.k sfm = (e.i.a.k) fm;
        e.i.a.a ft = new e.i.a.a(sfm);

        ft.i(R.animator.card_flip_right_in, R.animator.card_flip_right_out, R.animator.card_flip_left_in, R.animator.card_flip_left_out);
        ft.g(R.id.pie_charts_section_container, new ReportFragment.PieChartsBackFragment(), null);
        ft.d(null);
        ft.e();
    }
}
