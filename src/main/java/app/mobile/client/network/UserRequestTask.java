/*
 * Serializes the field map with Gson, posts it to the patient endpoint with the action in the
 * query string, and turns the HTTP outcome into a UserValidationResult delivered to the listener.
 * Status 200 or 201 is OK. Any other status reads the error body and takes its details object as
 * the json. A missing connection or an IOException becomes CONNECTION_ERROR. Once a connection is
 * opened, the finally block always disconnects it.
 */
package app.mobile.client.network;

import android.os.AsyncTask;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import app.clinic.model.ServerConfig;
import app.clinic.model.TripleText;
import app.network.UserValidationResult;
import common.util.helper.AppHelper;
import logging.core.AppLog;

/**
 * Sends the registration fields to the server, to check them (VALIDATE_USER) or to create the
 * account (CREATE_USER), with the limited token from session.third. When the server refuses the
 * fields, the result's json maps each field to its {code, desc}.
 */
public class UserRequestTask extends AsyncTask<HashMap<String, Object>, Void, UserValidationResult> {
    public final ServerConfig server;
    public final RequestListener listener;
    public final UserValidationResult.RequestType type;
    public final TripleText session;

    public UserRequestTask(ServerConfig server, RequestListener listener, UserValidationResult.RequestType type, TripleText session) {
        this.server = server;
        this.listener = listener;
        this.type = type;
        this.session = session;
    }

    @SafeVarargs
    @Override
    protected final UserValidationResult doInBackground(HashMap<String, Object>... params) {
        // Any type other than CREATE_USER, not only VALIDATE_USER, sends validate.
        String action = type == UserValidationResult.RequestType.CREATE_USER ? "create" : "validate";
        String json = new Gson().toJson(params[0]);
        // A null connection is reported as CONNECTION_ERROR before any status is read, and
        // disconnect is not reached in that case.
        HttpsURLConnection conn = AppHelper.openConnection(server, "patient?api_version=R2w&type=" + action, "POST", session.third, json);
        if (conn == null) {
            return new UserValidationResult(null, type, UserValidationResult.ResultCode.CONNECTION_ERROR);
        }
        try {
            int status = conn.getResponseCode();
            if (status == 200 || status == 201) {
                return new UserValidationResult(null, type, UserValidationResult.ResultCode.OK);
            }
            String error = AppHelper.readErrorResponse(conn);
            AppLog.debug("User request %s failed with %d: %s", action, status, error);
            // optJSONObject returns null when the body has no details object, so the result then
            // carries USER_CREATE_FAIL with no field map.
            return new UserValidationResult(new JSONObject(error).optJSONObject("details"), type, UserValidationResult.ResultCode.USER_CREATE_FAIL);
        } catch (IOException e) {
            AppLog.error(e);
            return new UserValidationResult(null, type, UserValidationResult.ResultCode.CONNECTION_ERROR);
        } catch (JSONException e) {
            // An error body that is not JSON marks no field.
            return new UserValidationResult(null, type, UserValidationResult.ResultCode.USER_CREATE_FAIL);
        } finally {
            conn.disconnect();
        }
    }

    @Override
    protected void onPostExecute(UserValidationResult result) {
        listener.onResult(result);
    }
}
