/*
 * Asks the server to start password retrieval for a user and reports success as a boolean on the
 * main thread. It POSTs a JSON body to "patient/passwordretrieval" holding the username from the
 * TripleText in argv[0] and the device locale, and sends the token given at construction. It
 * succeeds only on HTTP 200.
 */
package app.net;

import android.os.AsyncTask;

import app.clinic.model.ServerConfig;
import app.clinic.model.TripleText;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import common.util.helper.AppHelper;
import logging.core.AppLog;

public class PasswordRetrievalTask extends AsyncTask
{
    public final ServerConfig session;
    public final String token;
    public final BooleanCallback callback;

    public PasswordRetrievalTask(ServerConfig session, String token, BooleanCallback callback)
    {
        this.session = session;
        this.token = token;
        this.callback = callback;
    }

    @Override
    public Object doInBackground(Object[] argv)
    {
        final String request = "patient/passwordretrieval";
        String method        = "POST";
        boolean ret          = true;

        try
        {
            HashMap<String, String> pass = new HashMap<>();
            pass.put("username", ((TripleText)argv[0]).first);
            // Locale.toString gives forms such as "en_US" or just "fr".
            pass.put("lang", Locale.getDefault().toString());
            final String params = new Gson().toJson(pass);
            AppLog.debug("Req is: %s %s", request, params);

            try
            {
                HttpsURLConnection con = AppHelper.openConnection(session, request, method, token, params);
                // A null connection is mapped to code 0, so it counts as a failure just like any
                // non-200 reply such as 201 or 404.
                int reply = con != null ? con.getResponseCode() : 0;
                ret = (reply == 200);
            }
            catch (Exception e)
            {
                AppLog.error(e);
                ret = false;
            }
        }
        catch (Exception e)
        {
            AppLog.error(e);
            ret = false;
        }
        return ret;
    }

    @Override
    public void onPostExecute(Object response)
    {
        callback.onResult((Boolean) response);
    }
}
