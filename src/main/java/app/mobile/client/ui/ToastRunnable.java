/*
 * Wraps one toast so it can be posted as a Runnable. The activity serves as the toast's context,
 * and the text is shown as given.
 */
package app.mobile.client.ui;

import android.widget.Toast;

import com.fenlevio.fenlevio.activities.CreateUserActivity;

/**
 * Shows a long toast; posted to the main looper.
 */
public class ToastRunnable implements Runnable {
    public final CreateUserActivity activity;
    public final String text;

    public ToastRunnable(CreateUserActivity activity, String text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void run() {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }
}
