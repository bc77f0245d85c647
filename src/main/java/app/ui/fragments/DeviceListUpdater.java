/*
 * Replaces the upload fragment's device list with the given names and refreshes its adapter; being
 * a Runnable, it can be posted to the thread that owns the list.
 */
package app.ui.fragments;

public class DeviceListUpdater implements Runnable {
	public final UploadFragment uploadFragment;
	public final String[] devices;

	public DeviceListUpdater(UploadFragment uploadFragment, String[] devices) {
		this.uploadFragment = uploadFragment;
		this.devices = devices;
	}

	@Override
	public void run() {
		uploadFragment.deviceAdapter.clear();
		uploadFragment.deviceAdapter.addAll(devices);
		uploadFragment.deviceAdapter.notifyDataSetChanged();
	}
}
