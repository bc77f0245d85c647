/*
 * Holds the fragment and the detail view so that, when the opening animator ends,
 * detailView.animationRunnable is posted to fragment.handler and runs after the open transition
 * rather than during it. A cancelled animator also calls onAnimationEnd, so the runnable is posted
 * in that case too.
 */
package app.ui.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.fenlevio.fenlevio.views.PieChartDetailView;

/**
 * End of the opening animation of a pie chart detail: its slices grow from zero (showPieDetail
 * reset the sweep through setSourceCoord).
 */
public class PieDetailOpenListener extends AnimatorListenerAdapter {

    public final ReportFragment fragment;
    public final PieChartDetailView detailView;

    public PieDetailOpenListener(ReportFragment fragment, PieChartDetailView detailView) {
        this.fragment = fragment;
        this.detailView = detailView;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        fragment.handler.post(detailView.animationRunnable);
    }
}
