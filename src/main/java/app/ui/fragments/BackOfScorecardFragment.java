/*
 * Shows the back face of the scorecard, whose only control is a back button. Tapping it sends a
 * local "scorecardInfoToggle" broadcast with the command "hide" for a receiver elsewhere to act
 * on. Once layout has run, a TouchDelegate on the button's parent widens the button's touch area.
 */
package app.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import com.fenlevio.fenlevio.R;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import common.util.helper.AppHelper;

public class BackOfScorecardFragment extends Fragment implements View.OnClickListener {
	@Override
	@SuppressLint("SetTextI18n")
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_back_of_scorecard, container, false);

		ImageButton back = (ImageButton) v.findViewById(R.id.scorecard_back_button);
		back.setOnClickListener(this);

		// Posting to the parent defers the work until after layout; read any earlier, getHitRect
		// would return empty bounds.
		final View parent = (View) back.getParent();
		parent.post( new Runnable() {
			@Override
			public void run() {
				final Rect bounds = new Rect();
				back.getHitRect(bounds);
				Rect tappable = bounds;
				// getResources needs an attached fragment, so if the fragment was detached in the
				// meantime, the bounds are used without enlarging them.
				if (isAdded()) {
					tappable = AppHelper.enlargeHitRect(bounds, getResources().getInteger(R.integer.info_button_hit_size_increase_factor));
				}

				parent.setTouchDelegate( new TouchDelegate(tappable, back));
			}
		});

		return v;
	}

	@Override
	public void onClick(View v) {
		Intent infoButtonToggled = new Intent("scorecardInfoToggle");
		infoButtonToggled.putExtra("command", "hide");
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(infoButtonToggled);
	}
}
