/*
 * Shows the front of the scorecard with its period, its last-update time and pull-to-refresh.
 * Scorecard data is requested on creation and on each pull. Results arrive as a local
 * "newDataReceivedFromServer" broadcast, which is received only while the fragment is resumed. A
 * broadcast with the command "scorecard" redraws the ScoreCardView, stamps the profile's end date
 * with the current time, updates both texts and stops the spinner.
 */
package app.ui.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.clinic.model.DataManager;
import app.clinic.model.UserProfile;
import app.constants.Constants;
import com.baoyz.widget.PullRefreshLayout;
import com.fenlevio.fenlevio.R;
import com.fenlevio.fenlevio.views.ScoreCardView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.core.content.ContextCompat;

public class ScorecardFragment extends Fragment{
	public PullRefreshLayout swipeRefresh;
	public TextView updateTimeText = null;
	public TextView periodText = null;
	public LinearLayout helperLayout = null;
	public ScoreCardView scoreCardView = null;

	/**
	 * Relies on the view fields set in onCreateView; it is registered in onResume, after the view
	 * exists.
	 */
	public final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			String command = intent.getStringExtra("command");
			DataManager dataManager = DataManager.getInstance(c);
			UserProfile profile = dataManager.stats;

			// Without a loaded profile nothing is updated, and a running refresh spinner keeps
			// spinning.
			if (profile == null) {
				return;
			}

			// Other commands sent on the same action are ignored here.
			if ( command.compareTo("scorecard") == 0) {
				scoreCardView.invalidate();
				// The shown update time is the moment the broadcast arrived, not a time carried by
				// it.
				profile.endDate = new Date();
				updateLastUpdated(profile.endDate);
				updatePeriodText();
				swipeRefresh.setRefreshing(false);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Context context = getActivity().getApplicationContext();

		DataManager dataManager = DataManager.getInstance(context);
		// Issued before any view exists; the view shows the result through the receiver that
		// onResume registers.
		dataManager.requestScorecardData();
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_front_of_scorecard, container, false);

		periodText = (TextView) v.findViewById(R.id.scorecard_front_description_period);
		swipeRefresh = (PullRefreshLayout) v.findViewById(R.id.swipe_to_refresh);
		updateTimeText = (TextView) v.findViewById(R.id.scorecard_update_time);
		helperLayout = (LinearLayout) v.findViewById(R.id.linear_helper_view);
		scoreCardView = (ScoreCardView) v.findViewById(R.id.scorecard_view);
		// A pull reloads the data span (and with it the scorecard up to the newest reading). The
		// spinner runs until a "scorecard" broadcast stops it; the direct scorecard request makes
		// sure one comes even without readings.
		swipeRefresh.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				DataManager.getInstance(getActivity()).startLoading();
				DataManager.getInstance(getActivity()).requestScorecardData();
			}
		});

		int color = ContextCompat.getColor( getActivity(), R.color.orange);
		swipeRefresh.setColorSchemeColors(color);
		swipeRefresh.setRefreshStyle(0);

		DataManager dataManager = DataManager.getInstance(inflater.getContext());
		UserProfile statistics = dataManager.stats;
		// A profile that already has an end date shows it at once, without waiting for a refresh.
		if (statistics != null && statistics.endDate != null) {
			updateLastUpdated(statistics.endDate);
		}

		updatePeriodText();
		return v;
	}

	@Override
	public void onPause() {
		// Unregisters what onResume registers. Keep the two paired so every registration is removed
		// exactly once.
		super.onPause();
		Context context = getActivity().getApplicationContext();
		LocalBroadcastManager.getInstance(context).unregisterReceiver(refreshReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		Context context = getActivity().getApplicationContext();
		LocalBroadcastManager.getInstance(context).registerReceiver(refreshReceiver,
				new IntentFilter("newDataReceivedFromServer"));
	}

	public final void updatePeriodText() {
		DataManager dataManager = DataManager.getInstance(getActivity());
		// The period ends at DataManager's end time and starts DURATION_2_WEEKS milliseconds
		// earlier, and both ends are formatted with the device's short date format.
		Date endDate = new Date(dataManager.getEndTime());
		Date startDate = new Date(endDate.getTime() - Constants.DURATION_2_WEEKS);

		java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());

		String periodString = dateFormat.format(startDate) +
				" - " + dateFormat.format(endDate);

		periodText.setText(periodString);
		periodText.invalidate();
	}

	public final void updateLastUpdated(Date updated) {
		if (updateTimeText != null && updated != null) {
			// The pattern gives the weekday, month and two-digit day, then 24-hour time, using
			// names from the default locale.
			SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd, HH:mm", Locale.getDefault());
			updateTimeText.setText(sdf.format(updated));
			updateTimeText.invalidate();
		}

		Activity activity = getActivity();
		Context applicationContext = null;
		if (activity != null) {
			applicationContext = activity.getApplicationContext();
		}
		// The helper layout is shown while DataManager has no chart cache and hidden once one
		// exists; without an activity the flag is false, so the helper is hidden.
		Boolean needsRefresh = applicationContext != null && DataManager.getInstance(applicationContext).chartCache == null;

		if (needsRefresh) {
			if (helperLayout != null) {
				helperLayout.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (helperLayout != null) {
				helperLayout.setVisibility(View.GONE);
			}
		}
	}

}
