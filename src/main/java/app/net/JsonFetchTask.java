/*
 * Runs a token request off the main thread for the TripleText in argv[0], then hands the parsed
 * JSON reply to a JsonCallback on the main thread. Failures take two forms: a null or "[]" reply
 * yields null, while a thrown request or an unparseable reply yields an empty JSONObject.
 */
package app.net;

import android.os.AsyncTask;

import app.clinic.model.ServerConfig;
import app.clinic.model.TripleText;
import app.network.api.OAuthTokenClient;

import org.json.JSONException;
import org.json.JSONObject;

import logging.core.AppLog;

public class JsonFetchTask extends AsyncTask
{
    public final ServerConfig session;
    public final JsonCallback callback;

    public JsonFetchTask(ServerConfig session, JsonCallback callback)
    {
        this.session = session;
        this.callback = callback;
    }

    @Override
    public Object doInBackground(Object[] argv)
    {
        OAuthTokenClient client = new OAuthTokenClient(session, false, true);
        JSONObject response = new JSONObject();
        final String token;
        try
        {
            token = client.requestToken((TripleText) argv[0]);
        }
        catch (Exception e)
        {
            AppLog.error(e);
            return response;
        }
        // An empty-array reply is treated like no reply at all, so the callback gets null rather
        // than the empty object.
        if (token == null || token.equalsIgnoreCase("[]"))
        {
            return null;
        }
        try
        {
            return new JSONObject(token);
        }
        catch (JSONException e)
        {
            AppLog.error(e);
            return response;
        }
    }

    @Override
    public void onPostExecute(Object response)
    {
        callback.onResponse((JSONObject)response);
    }
}
