/*
 * Runs the token request off the main thread and reports a UserValidationResult tagged with the
 * request type the caller chose. The raw response text is parsed as JSON. Only a response
 * containing access_token counts as OK; any other response, or one that fails to parse, becomes
 * CONNECTION_ERROR with no json.
 */
package app.mobile.client.network;

import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import app.clinic.model.ServerConfig;
import app.clinic.model.TripleText;
import app.network.UserValidationResult;
import app.network.api.OAuthTokenClient;
import logging.core.AppLog;

/**
 * Asks for the limited token that registration requests carry: OAuthTokenClient's patient
 * creation request (scope PATIENT_CREATE, empty credentials). The result's json holds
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
        // Without a token no request can follow, so every failure is reported as a connection
        // problem.
        try {
            // Only the first TripleText argument is used, so execute must be given at least one.
            // The two booleans are passed to OAuthTokenClient as they stand.
            JSONObject json = new JSONObject(new OAuthTokenClient(server, false, true).requestToken(sessions[0]));
            if (json.has("access_token")) {
                return new UserValidationResult(json, type, UserValidationResult.ResultCode.OK);
            }
        } catch (JSONException e) {
            AppLog.error(e);
        }
        return new UserValidationResult(null, type, UserValidationResult.ResultCode.CONNECTION_ERROR);
    }

    @Override
    protected void onPostExecute(UserValidationResult result) {
        listener.onResult(result);
    }
}
