/*
 * Requests an OAuth2 token with the password grant and returns the raw response body as a string.
 * The form body is built from the URL-encoded username and password, unless shared login or
 * patient creation is set; then fixed empty credentials and a patient-create scope are used.
 * Failures become a short JSON-like error string holding the HTTP message and status.
 */
package app.network.api;

import app.clinic.model.ServerConfig;
import app.clinic.model.TripleText;

import common.util.helper.AppHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;
import timber.log.Timber;

public class OAuthTokenClient {

    public final ServerConfig server;
    public final Boolean useSharedLogin;
    public final Boolean createPatient;

    public OAuthTokenClient(ServerConfig server, Boolean useSharedLogin, Boolean createPatient) {
        this.server = server;
        this.useSharedLogin = useSharedLogin;
        this.createPatient = createPatient;
    }

    public String requestToken(TripleText tripleText) {
        // Without credentials no request is made.
        if (tripleText == null) {
            return "";
        }
        String username = "";
        String password = "";
        try {
            // URL-encoding makes the values valid in the form body, e.g. "a b@c" becomes
            // "a+b%40c".
            username = URLEncoder.encode(tripleText.first, "UTF-8");
            if (createPatient) {
                password = URLEncoder.encode("", "UTF-8");
            } else {
                password = URLEncoder.encode(tripleText.second, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
           Timber.e(e);
           password = "";
           username = "";
        }

        String body = "grant_type=password&username=" + username + "&password=" + password + "&scope=PATIENT%20FENLEVIO_MOBILE_DEVICE_DATA_RW";

        // This replaces the whole body, so the encoded username and password above are not sent in
        // these modes.
        if (useSharedLogin || createPatient) {
            body = "grant_type=password&username=&password=&scope=PATIENT%20PATIENT_CREATE";
        }

        StringBuilder sb = new StringBuilder();

        //Request the token
        HttpsURLConnection conn = AppHelper.openConnection(server, "oauth2/token", "POST", null, null);
        //Make sure we have a connection
        if (conn != null) {
            try {
                OutputStream os = conn.getOutputStream();
                // The body is already URL-encoded, so the default charset of getBytes does not
                // change its bytes.
                os.write(body.getBytes());
                os.flush();
                os.close();

                //Grab response
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                String line;
                while ((line = reader.readLine())!= null) {
                    sb.append(line);
                }
                //Close the stuff.
                reader.close();
            } catch (IOException e) {
                Timber.e(e);
                try {
                    // On a read failure with a non-200 status, any partial text is replaced with a
                    // message such as {error: 'Unauthorized', code: 401}. If the status itself
                    // cannot be read, the code is 0.
                    if (conn.getResponseCode() != 200) {
                        sb = new StringBuilder("{error: '" + conn.getResponseMessage() +"', code: " + conn.getResponseCode() + "}");
                    }
                } catch (IOException e1) {
                    sb = new StringBuilder("{error: 'Unknown', code: 0}");
                    Timber.e(e1);
                }
            } finally {
                // Disconnects on every path once a connection was opened, whether the exchange
                // succeeded or failed.
                conn.disconnect();
            }
        }
        return sb.toString();
    }
}
