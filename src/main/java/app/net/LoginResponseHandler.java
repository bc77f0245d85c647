/*
 * Turns a token reply into a login outcome. Failures show a toast. On success the returned access
 * token is stored as the third part of the user's credentials, the cached profile is replaced and
 * the data manager is reset. Each handled path ends with a local "loginResponse" broadcast whose
 * "response" extra is "userLoginOk" or "userLoginFailed".
 */
package app.net;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.fenlevio.fenlevio.R;

import app.clinic.model.UserProfile;

import org.json.JSONException;
import org.json.JSONObject;

import common.util.helper.AppHelper;
import logging.core.AppLog;
import app.clinic.model.DataManager;
import app.clinic.model.TripleText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public final class LoginResponseHandler implements JsonCallback
{
    public final Context context;
    public final TripleText user;

    public LoginResponseHandler(Context context, TripleText user)
    {
        this.context = context;
        this.user = user;
    }

    @Override
    public void onResponse(JSONObject response)
    {
        // A null reply means no usable answer came back, for example when LoginTask's request or
        // parse failed.
        if (response == null)
        {
            Toast.makeText(context, context.getResources().getString(R.string.unable_to_connect_to_server), Toast.LENGTH_LONG).show();
            sendLoginBroadcast(context, "userLoginFailed");
        }
        else
        {
            try
            {
                if (response.has("error"))
                {
                    // Only a "Bad Request" error, matched case-insensitively, is reported as a
                    // failed login; any other error text is shown as a connection problem.
                    if (response.getString("error").equalsIgnoreCase("Bad Request"))
                    {
                        Toast.makeText(context, context.getResources().getString(R.string.could_not_login), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Toast.makeText(context, context.getResources().getString(R.string.unable_to_connect_to_server), Toast.LENGTH_LONG).show();
                    }
                    sendLoginBroadcast(context, "userLoginFailed");
                }
                else
                {
                    // Throws JSONException when the key is missing, for example on an empty
                    // object, which leads to the failure broadcast with no toast.
                    final String accessToken = response.getString("access_token");
                    user.setThird(accessToken);
                    AppHelper.saveUser(context, user);
                    // Replace the cached profile and reset the data manager
                    DataManager.getInstance(context);
                    DataManager.instance.stats = new UserProfile();
                    DataManager.getInstance(context).reset();
                    sendLoginBroadcast(context, "userLoginOk");
                }
            }
            catch (JSONException e)
            {
                AppLog.error(e);
                sendLoginBroadcast(context, "userLoginFailed");
            }
        }
    }

    public void sendLoginBroadcast(Context context, String response)
    {
        Intent result = new Intent("loginResponse");
        result.putExtra("response", response);
        LocalBroadcastManager.getInstance(context).sendBroadcast(result);
    }
}
