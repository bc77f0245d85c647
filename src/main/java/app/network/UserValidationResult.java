/*
 * Holds, in final fields, a server JSON reply together with the user validation or creation
 * request that produced it and an outcome code: success, creation failure or connection error.
 */
package app.network;

import org.json.JSONObject;

public class UserValidationResult {
    public final ResultCode result;
    public final RequestType type;
    public final JSONObject json;

    public enum ResultCode {
        OK,

        USER_CREATE_FAIL,

        CONNECTION_ERROR,
    }

    public enum RequestType {
        VALIDATE_USER,

        VALIDATE_USER_TOKEN_REQUEST,

        CREATE_USER_TOKEN_REQUEST,

        CREATE_USER,
    }

    public UserValidationResult(JSONObject json, RequestType type, ResultCode result) {
        this.json = json;
        this.type = type;
        this.result = result;
    }
}
