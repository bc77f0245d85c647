package app.mobile.client.network;

import android.os.AsyncTask;

import com.google.common.io.CharStreams;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import app.clinic.model.ServerConfig;
import app.clinic.model.TripleText;
import app.network.UserValidationResult;
import common.util.helper.AppHelper;
import logging.core.AppLog;

/**
 * Asks for the limited token that registration requests carry. Only the app's client credentials
 * authenticate it, so the session handed to execute is not sent. The result's json holds
 * access_token when it is OK.
 */
public class TokenRequestTask extends AsyncTask<TripleText, Void, UserValidationResult> {
    public final ServerConfig server;
    public final RequestListener listener;
    public final UserValidationResult.RequestType type;

    public TokenRequestTask(ServerConfig server, RequestListener listener, UserValidationResult.RequestType type) {
        this.server = server;
        this.listener = listener;
        this.type = type;
    }

    @Override
    protected UserValidationResult doInBackground(TripleText... sessions) {
        HttpsURLConnection conn = AppHelper.openConnection(server, "oauth2/token", "POST", null, "grant_type=client_credentials");
        // Without a token no request can follow, so every failure is reported as a connection
        // problem.
        if (conn == null) {
            return new UserValidationResult(null, type, UserValidationResult.ResultCode.CONNECTION_ERROR);
        }
        try {
            if (conn.getResponseCode() == 200) {
                String body = CharStreams.toString(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                return new UserValidationResult(new JSONObject(body), type, UserValidationResult.ResultCode.OK);
            }
            AppLog.error("Token request failed: %s", AppHelper.readErrorResponse(conn));
        } catch (IOException | JSONException e) {
            AppLog.error(e);
        } finally {
            conn.disconnect();
        }
        return new UserValidationResult(null, type, UserValidationResult.ResultCode.CONNECTION_ERROR);
    }

    @Override
    protected void onPostExecute(UserValidationResult result) {
        listener.onResult(result);
    }
}
