/*
 * Finishes a profile or password update. On success it stores the new password as the second part
 * of the saved user. In both cases it sends a local "newDataReceivedFromServer" broadcast whose
 * "command" is "profileUpdateOk" or "profileUpdateFailed", with an empty "message".
 */
package app.net;

import android.content.Context;
import android.content.Intent;

import app.clinic.model.TripleText;

import common.util.helper.AppHelper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public final class ProfileUpdateHandler implements BooleanCallback
{
    public final TripleText user;
    public final String password;
    public final Context context;

    public ProfileUpdateHandler(TripleText user, String password, Context context)
    {
        this.user = user;
        this.password = password;
        this.context = context;
    }

    @Override
    public void onResult(boolean success)
    {
        if (success)
        {
            // Stored only after success, so a rejected change leaves the saved password as it was.
            user.setSecond(password);
            AppHelper.saveUser(context, user);
        }
        Intent intent = new Intent("newDataReceivedFromServer");
        intent.putExtra("command", success ? "profileUpdateOk" : "profileUpdateFailed");
        intent.putExtra("message", "");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
