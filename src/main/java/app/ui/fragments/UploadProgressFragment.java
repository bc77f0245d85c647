package app.ui.fragments;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.network.api.ConnectionInfo;
import logging.core.AppLog;
import com.fenlevio.fenlevio.R;
import com.fenlevio.fenlevio.views.UploadProgressView;

/**
 * Shows upload progress for a device. The view fields stay null until onCreateView has run, so
 * callers must wait for the view before touching them.
 */
public class UploadProgressFragment extends Fragment {

    /**
     * Bound to the main looper, so anything posted here runs on the UI thread whatever thread
     * posts it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public UploadProgressView progressView;
    public Boolean isFinished = false;
    public int counter = 0;
    public TextView statusText = null;
    public Button cancelButton = null;
    public ConnectionInfo uploader = null;
    public TextView deviceNameText;
    public LinearLayout foundDeviceGroup;
    public boolean isDone = false;

    /**
     * Vibrates and optionally plays a sound for a given transfer status.
     *
     * Providing a {@code tStatus} param specifies which sound to play if {@code isSilent} evaluates to {@code false}.
     *
     * @param uploadProgressFragment the upload fragment with access to the context needed to interact w/ Android's runtime.
     * @param tStatus the status of the transfer for which the sound to be played should be selected.
     * @param isSilent whether the sound should be skipped.
     */
    public static void vibrateAndPlay(UploadProgressFragment uploadProgressFragment, TransferStatus tStatus,
                               boolean isSilent) {
        Vibrator vibrator = (Vibrator) uploadProgressFragment.getActivity().getSystemService(Context.VIBRATOR_SERVICE);


        // API 26+ vibrates through a VibrationEffect; older versions take the duration directly.
        if (android.os.Build.VERSION.SDK_INT > 25) {
            // A 500 ms one-shot at default amplitude, the same length as the legacy branch below.
            vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(500);
        }

        // Vibration always happens; isSilent only skips the sound.
        if (!isSilent) {
            MediaPlayer player = null;
            // A status not listed here leaves player null, so nothing plays. MediaPlayer.create
            // also returns null when it cannot create a player.
            if (tStatus == TransferStatus.TRANSFER_SUCCESSFUL) {
                player = MediaPlayer.create(uploadProgressFragment.getActivity().getApplicationContext(),
                        R.raw.transfer_done);
            } else if (tStatus == TransferStatus.TRANSFER_STARTED) {
                player = MediaPlayer.create(uploadProgressFragment.getActivity().getApplicationContext(),
                        R.raw.transfer_started);
            } else if (tStatus == TransferStatus.TRANSFER_FAILED) {
                player = MediaPlayer.create(uploadProgressFragment.getActivity().getApplicationContext(),
                        R.raw.transfer_failed);
            }

            if (player != null) {
                // The completion listener is set before start(), so it is in place for the end of
                // playback.
                player.setOnCompletionListener(new PlaybackReleaseListener(uploadProgressFragment));
                player.start();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Records whether the view is being built on the main thread.
        AppLog.log("Creating view on main thread: %b", Looper.getMainLooper() == Looper.myLooper());

        // attachToRoot is false because the fragment's view is attached by the fragment manager,
        // not by the inflater.
        View root = inflater.inflate(R.layout.fragment_working_with_device, container, false);

        progressView = (UploadProgressView) root.findViewById(R.id.upload_progress_view);
        statusText = (TextView) root.findViewById(R.id.upload_status_text);
        cancelButton = (Button) root.findViewById(R.id.btnCancelUpload);
        deviceNameText = (TextView) root.findViewById(R.id.name_of_device_discovered);
        foundDeviceGroup = (LinearLayout) root.findViewById(R.id.found_device_group);

        return root;
    }

    /**
     * Selects which sound vibrateAndPlay plays.
     */
    public enum TransferStatus {
        TRANSFER_STARTED, TRANSFER_SUCCESSFUL, TRANSFER_FAILED
    }
}
