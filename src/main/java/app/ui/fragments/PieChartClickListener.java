/*
 * Handles a click on an expanded pie chart detail view. It maps the chart's data type to a short
 * command name, closes the detail through the owning ReportFragment, then sends a hidePieDetails
 * command that carries that name.
 */
package app.ui.fragments;

import android.view.View;

import app.constants.Constants;
import com.fenlevio.fenlevio.views.PieChartDetailView;

public class PieChartClickListener implements View.OnClickListener {

    public final ReportFragment fragment;
    public final PieChartDetailView chartView;

    public PieChartClickListener(ReportFragment fragment, PieChartDetailView chartView) {
        this.fragment = fragment;
        this.chartView = chartView;
    }

    @Override
    public void onClick(View view) {
        String type;
        if (chartView.getType() == Constants.DataType.PIE_CHART_BG) {
            type = "bg";
        } else if (chartView.getType() == Constants.DataType.PIE_CHART_CGM) {
            type = "cgm";
        } else if (chartView.getType() == Constants.DataType.PIE_CHART_INSULIN) {
            type = "insulin";
        } else {
            // Any other chart type sends an empty type string.
            type = "";
        }
        fragment.closePieDetail(chartView);
        fragment.sendCommand("hidePieDetails", type);
    }
}
