/*
 * Changes the patient's password off the main thread and reports on the main thread whether the
 * server accepted it. argv[0] is the new password and argv[1] the TripleText credentials used to
 * build the API client. The result is true only when the server echoes the same password back.
 */
package app.net;

import android.os.AsyncTask;

import app.clinic.model.ServerConfig;
import app.clinic.model.TripleText;
import app.clinic.model.UserProfile;
import app.network.api.AuthListener;
import app.network.api.FenlevioApiClient;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import logging.core.AppLog;

public class PasswordChangeTask extends AsyncTask
{
    public final ServerConfig session;
    public final BooleanCallback callback;
    public final UserProfile user;
    public final AuthListener connection;

    public PasswordChangeTask(ServerConfig session, BooleanCallback callback, UserProfile user, AuthListener connection)
    {
        this.session = session;
        this.callback = callback;
        this.user = user;
        this.connection = connection;
    }

    @Override
    public Object doInBackground(Object[] argv)
    {
        final HashMap<String, Object> map = new HashMap<>();
        map.put("password", argv[0]);
        final TripleText credentials = (TripleText) argv[1];
        final FenlevioApiClient apiClient = new FenlevioApiClient(credentials, session, user, connection);
        String response = apiClient.updatePatient(map, null);
        try
        {
            // equals compares the echoed string with argv[0]. Sending "abc" and getting
            // {"password":"abc"} gives true, a different value gives false, and a missing key
            // throws into the catch below.
            return new JSONObject(response).getString("password").equals(argv[0]);
        }
        catch (JSONException e)
        {
            AppLog.error(e, "Failed to parse response for password change as JSON");
            return Boolean.FALSE;
        }
    }

    @Override
    public void onPostExecute(Object response)
    {
        callback.onResult((Boolean) response);
    }
}
