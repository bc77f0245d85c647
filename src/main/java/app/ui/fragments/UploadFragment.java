/*
 * Shows an animated search view until devices are found, then flips to a list of device names;
 * setDeviceListVisible switches between these two pages of a ViewFlipper. Tapping a name looks it
 * up in the hosting Main activity's device list. A match is stored under "PreviousBTDevice" in the
 * default shared preferences and handed to Main's selection and engine. DeviceListUpdater replaces
 * the list contents.
 */
package app.ui.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;

import app.mobile.core.listeners.DeviceSelectionListener;
import com.fenlevio.fenlevio.R;
import com.fenlevio.fenlevio.activities.Main;
import com.fenlevio.fenlevio.views.DeviceSearchView;
import com.fenlevio.heimdall.devices.DeviceInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import timber.log.Timber;

/**
 * A Fragment that shows an animation while no device is found and a list of found devices.
 */
public class UploadFragment extends Fragment {

	public DeviceSearchView deviceSearchView;
	public ViewFlipper deviceFlipper;

	public boolean deviceListShown = false;

	public Animation scaleOutAnimation;
	public Animation scaleInAnimation;
	public DeviceSelectionListener deviceSelectionListener = null;

	/**
	 * Placeholder shown in the list before any device name arrives.
	 */
	public final String[] defaultDeviceItems = { "No device" };

	public final ArrayList<String> deviceNames = new ArrayList<String>(Arrays.asList(defaultDeviceItems));

	public ArrayAdapter<String> deviceAdapter;

	/**
	 * Show or hide the device list
	 * @param visible True shows the list, False shows only the animated magnifying glass
	 */
	public void setDeviceListVisible(final boolean visible) {
		// Without an activity the request is dropped, and deviceListShown stays unchanged.
		if ((getActivity() == null) || (getActivity().getApplicationContext() == null)) {
			return;
		}

		final Context applicationContext = getActivity().getApplicationContext();
		final Handler mainHandler = new Handler(applicationContext.getMainLooper());
		// All flipper work is posted to the main looper, so this method can be called from any
		// thread.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// The check runs inside the posted task, so repeated calls for the same state
					// flip only once. Example: two calls with true in a row show the list page
					// once, and the second returns here.
					if (deviceListShown == visible) {
						return;
					}

					deviceListShown = visible;
					deviceFlipper.setInAnimation(scaleOutAnimation);
					deviceFlipper.setOutAnimation(scaleInAnimation);

					if (visible) {
						// Visible moves to the next page and hidden moves back to the previous
						// one, so the list is taken to be the page after the search view.
						deviceFlipper.showNext();
					}
					else {
						deviceFlipper.showPrevious();
					}
				}
				catch (IllegalStateException ex) {
					Timber.e(ex, "Got illegal state when showing list");
				}
			}
		});
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Timber.d("Creating fragment for upload, thread is main: %b", Thread.currentThread() == Looper.getMainLooper().getThread());
		View rootView = inflater.inflate(R.layout.fragment_upload, container, false);
		Context context = getActivity().getApplicationContext();

		deviceSearchView = (DeviceSearchView) rootView.findViewById(R.id.animated_magnifyingglass);

		// Built here but never attached to a view
		RotateAnimation rotateAnimation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF,
				0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setInterpolator(new LinearInterpolator());
		rotateAnimation.setRepeatCount(Animation.INFINITE);
		rotateAnimation.setDuration(1);

		deviceSearchView.setIsAnimating(true);

		ListView deviceList = (ListView) rootView.findViewById(R.id.list_of_devices);
		// The adapter works on deviceNames, so clear and addAll through the adapter change that
		// list too.
		deviceAdapter = new ArrayAdapter<String>(context,
				R.layout.device_list_item, R.id.list_content, deviceNames);

		deviceList.setAdapter(deviceAdapter);
		deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The listener is cast to Main to reach the found devices, so it has to be the
				// Main activity.
				if (deviceSelectionListener != null) {
					String deviceName = (String) parent.getItemAtPosition(position);
					Main main = (Main) deviceSelectionListener;
					Timber.d("Will select device: %s", deviceName);
					List<DeviceInfo> foundDevices = main.devices;
					if (foundDevices != null) {
						for (DeviceInfo info : foundDevices) {
							// Devices are matched by name, so with duplicate names the first match
							// in Main's list wins; a name with no match, such as the placeholder,
							// selects nothing.
							if (info.name.equals(deviceName)) {
								// Remember the chosen device for the next session
								SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(main).edit();
								editor.putString("PreviousBTDevice", info.address);
								editor.apply();
								main.selectedDevice = info;
								main.engine.selectDevice(info);
								return;
							}
						}
					}
				}
			}
		});

		deviceFlipper = (ViewFlipper) rootView.findViewById(R.id.view_flipper_device_search);
		scaleOutAnimation = AnimationUtils.loadAnimation(context, R.anim.scale_out);
		scaleInAnimation = AnimationUtils.loadAnimation(context, R.anim.scale_in);

		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops the search animation that onCreateView started, because its view is being torn
		// down.
		deviceSearchView.setIsAnimating(false);
	}
}
