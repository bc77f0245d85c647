/*
 * Receives a parsed JSON reply, which may be null, when an asynchronous request finishes.
 */
package app.net;

import org.json.JSONObject;

public interface JsonCallback
{
    void onResponse(JSONObject response);
}
