/*
 * Polls an upload owned by UploadProgressFragment every 500 ms through the fragment's handler and
 * mirrors its state in the fragment's views. The fragment's isFinished flag picks the phase. While
 * the flag is true the task shows sync progress; once sending starts it clears the flag, and later
 * runs wait for the upload to finish and then show success or failure. Each run posts itself again
 * only while there is more to wait for, and a true isDone stops every later run.
 */
package app.ui.fragments;

import android.view.View;
import android.widget.LinearLayout;

import com.fenlevio.fenlevio.R;

import app.network.api.ConnectionInfo;
import app.clinic.model.DataManager;
import timber.log.Timber;

public class UploadProgressTask implements Runnable {

    public final UploadProgressFragment fragment;

    public UploadProgressTask(UploadProgressFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        try {
            if (fragment.isFinished && !fragment.isDone) {
                LinearLayout foundDeviceGroup = fragment.foundDeviceGroup;
                // If any of these views is still null, the run does nothing and is not posted
                // again, so polling ends.
                if (foundDeviceGroup != null && fragment.deviceNameText != null && fragment.statusText != null) {
                    foundDeviceGroup.setVisibility(View.VISIBLE);

                    if (fragment.uploader == null)
                        fragment.counter = 0;
                    else {
                        // counter follows the uploader's sync progress, for example 42 while
                        // syncing, until it is forced to 85 below once sending starts.
                        fragment.counter = fragment.uploader.getSyncProgress();
                        fragment.deviceNameText.setText(fragment.uploader.getDeviceName());
                    }

                    //show upload status
                    if (!fragment.statusText.getText().toString().equalsIgnoreCase(fragment.getResources().getString(R.string.upload_data))) {
                        // Only NFC transfers start silently; any other connection type, or a
                        // missing uploader, gets the normal effect.
                        boolean silentForNfc = fragment.uploader != null
                                && fragment.uploader.getConnectionType() == ConnectionInfo.ConnectionType.NFC;
                        UploadProgressFragment.vibrateAndPlay(fragment, UploadProgressFragment.TransferStatus.TRANSFER_STARTED, silentForNfc);
                        fragment.statusText.setText(fragment.getResources().getString(R.string.upload_data));
                    }

                    //when started to sending data
                    if (fragment.uploader != null && fragment.uploader.isUploadStarted()) { //sync started
                        fragment.counter = 85;
                        fragment.statusText.setText(fragment.getResources().getString(R.string.sending_data));
                        // Clearing isFinished sends the next run to the waiting branch below.
                        fragment.isFinished = false;
                    }
                    
                    // isFailed() stops polling with the failure effect. isDone is set only when an
                    // activity is present.
                    if (fragment.uploader != null && (fragment.uploader.isFailed())) {
                        fragment.isFinished = false;
                        if (fragment.getActivity() != null) {
                            UploadProgressFragment.vibrateAndPlay(fragment, UploadProgressFragment.TransferStatus.TRANSFER_FAILED, false);
                            fragment.isDone = true;
                        }
                    } else {
                        fragment.progressView.setCurrentProgress(fragment.counter);
                        fragment.progressView.invalidate();
                        fragment.handler.postDelayed(this, 500);
                    }
                }
            } else if (!fragment.isDone) {
                boolean succeeded = false;
                boolean finished = false;
                if (fragment.uploader != null) {
                    succeeded = fragment.uploader.isUploadSuccessful();
                    finished = fragment.uploader.isUploadFinished();
                }

                // Without an uploader finished stays false, so polling continues. A finished
                // upload ends polling on both success and failure.
                if (finished) {
                    // Success needs an attached activity for the application context; without one,
                    // the failure branch runs even when the upload succeeded.
                    if (succeeded && fragment.getActivity() != null) {
                        fragment.counter = 100;
                        fragment.progressView.setCurrentProgress(100);
                        fragment.progressView.invalidate();

                        UploadProgressFragment.vibrateAndPlay(fragment, UploadProgressFragment.TransferStatus.TRANSFER_SUCCESSFUL, false);

                        DataManager dataManager = DataManager.getInstance(fragment.getActivity().getApplicationContext());
                        dataManager.startLoading();
                        dataManager.reset();

                        fragment.statusText.setText(fragment.getResources().getString(R.string.upload_complete));
                        // isDone stays false here, but nothing is posted again after either
                        // outcome, so polling ends.
                        fragment.cancelButton.setText(fragment.getResources().getString(R.string.view_scorecard));
                    } else {
                        fragment.statusText.setText(fragment.getResources().getString(R.string.upload_failed));
                        UploadProgressFragment.vibrateAndPlay(fragment, UploadProgressFragment.TransferStatus.TRANSFER_FAILED, false);
                    }
                } else {
                    fragment.handler.postDelayed(this, 500);
                }
            }
        } catch (IllegalStateException e) {
            // Fragment calls such as getResources() throw IllegalStateException once the fragment
            // is detached; the exception is logged and the run is not posted again.
            Timber.w(e , "Got illegal state");
        }

    }
}
