/*
 * Requests a login token off the main thread for the TripleText in argv[0], parses the reply as
 * JSON and passes it to the callback on the main thread. Every failure yields null, whether it is
 * a null reply, a thrown request or an unparseable body, so the callback sees a single failure
 * value.
 */
package app.net;

import android.os.AsyncTask;

import app.clinic.model.ServerConfig;
import app.clinic.model.TripleText;
import app.network.api.OAuthTokenClient;

import org.json.JSONException;
import org.json.JSONObject;

import logging.core.AppLog;

public class LoginTask extends AsyncTask
{
    public final ServerConfig session;
    public final JsonCallback callback;

    public LoginTask(ServerConfig session, JsonCallback callback)
    {
        this.session = session;
        this.callback = callback;
    }

    @Override
    public Object doInBackground(Object[] argv)
    {
        final OAuthTokenClient client = new OAuthTokenClient(session, false, false);
        JSONObject ret = null;
        final String token;
        try
        {
            token = client.requestToken((TripleText) argv[0]);
            if(token == null) return ret;
        }
        catch (Exception e)
        {
            AppLog.error(e);
            return ret;
        }
        try
        {
            ret = new JSONObject(token);
        }
        catch (JSONException e)
        {
            AppLog.error(e, "JSON parse failed during login");
        }
        catch (Exception e)
        {
            AppLog.error(e, "Unhandled exception during login");
        }
        return ret;
    }

    @Override
    public void onPostExecute(Object response)
    {
        callback.onResponse((JSONObject)response);
    }
}
