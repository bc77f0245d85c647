/*
 * Logging out runs in three steps. It starts the background task that revokes the token on the
 * server, then wipes local data without waiting for that task, then replaces the whole activity
 * stack with Login and finishes Settings.
 */
package app.actions;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.fenlevio.fenlevio.activities.Login;
import com.fenlevio.fenlevio.activities.Settings;

import app.clinic.model.DataManager;
import common.util.helper.AppHelper;

/**
 * Positive button of the log-out dialog: revokes the token on the server, clears the local data
 * and starts Login in a new task, so no screen of the old session stays behind.
 */
public class LogoutConfirmListener implements DialogInterface.OnClickListener {

    public final Settings settings;

    public LogoutConfirmListener(Settings settings) {
        this.settings = settings;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Context ctx = settings.getApplicationContext();
        // The server config and the session are read and handed to the task before clearLocalData
        // runs on the next line.
        new Settings.LogoutTask(settings).execute(AppHelper.getServerConfig(ctx),
                DataManager.getInstance(ctx).session);
        AppHelper.clearLocalData(ctx);

        Intent intent = new Intent(settings, Login.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        settings.startActivity(intent);
        settings.finish();
    }
}
