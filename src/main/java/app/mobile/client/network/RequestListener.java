/*
 * Both TokenRequestTask and UserRequestTask hand their result here from onPostExecute.
 */
package app.mobile.client.network;

import app.network.UserValidationResult;

/**
 * Receives the result of a registration request on the main thread.
 */
public interface RequestListener {
    void onResult(UserValidationResult result);
}
