/*
 * Second stage of a password reset. It takes the token reply and, if the reply holds an access
 * token, starts PasswordRetrievalTask with that token and the user's credentials;
 * ResetResultHandler reports that task's outcome. A null reply, or any error before the task
 * starts, is reported at once as "resetFailed".
 */
package app.net;

import android.content.Context;

import org.json.JSONObject;

import app.clinic.model.TripleText;

import common.util.helper.AppHelper;
import logging.core.AppLog;

public final class ResetResponseHandler implements JsonCallback
{
    public final Context context;
    public final TripleText user;
    public ResetResponseHandler(Context context, TripleText user)
    {
        this.context = context;
        this.user = user;
    }

    @Override
    public void onResponse(JSONObject response)
    {
        if (response == null)
        {
            AppHelper.sendResetStatus(context, "resetFailed");
        }
        else
        {
            try
            {
                String accessToken = response.getString("access_token");
                // execute passes this array as argv, so the task finds the user at argv[0].
                TripleText[] userCredentials = {user};
                new PasswordRetrievalTask(
                        AppHelper.getServerConfig(context),
                        accessToken,
                        new ResetResultHandler(context)).execute(userCredentials);
            }
            catch (Exception e)
            {
                AppLog.error(e);
                AppHelper.sendResetStatus(context, "resetFailed");
            }
        }
    }
}
