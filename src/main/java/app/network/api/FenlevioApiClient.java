/*
 * Reads patient data from the server with GET requests and updates the patient profile with a PUT.
 * fetchData maps a DataType and a date range to a path and query string, sets the listener's
 * loading flag around the request, and retries non-401 failures itself by calling itself again.
 * APP_VERSION_REQUEST takes a separate route: it downloads an appcast XML and returns one
 * attribute from it. updatePatient serializes a map and returns either the sent JSON or the
 * server's error text. The credential triple's third element is passed as the token argument to
 * each data request.
 */
package app.network.api;

import com.google.gson.GsonBuilder;

import app.clinic.model.ServerConfig;
import app.clinic.model.TripleText;
import app.clinic.model.UserProfile;

import common.util.helper.AppHelper;

import app.constants.Constants.DataType;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import timber.log.Timber;

public class FenlevioApiClient {
    public final ServerConfig server;
    public final UserProfile settings;
    public final TripleText credentials;
    public final AuthListener listener;

    public FenlevioApiClient(TripleText credentials, ServerConfig server, UserProfile settings, AuthListener listener) {
        // Null credentials are replaced, so credentials.third can be read later without a null
        // check.
        this.credentials = credentials == null ? new TripleText(null, null, null) : credentials;
        this.server = server;
        this.settings = settings;
        this.listener = listener;
    }

    /**
     * Fetches data of the given type between the given dates
     * @param req The API
     * @param from From date
     * @param to To date
     * @param failed Number of failed attempts so far
     * @return The JSON as string
     */
    public String fetchData(DataType req, String from, String to, int failed) {
        // Without a profile no request is made and the listener is never called. The profile is
        // also needed to choose the unit.
        if (settings == null) {
            return "";
        }
        String response = "";
        String requestType = "";
        String action = "";
        // The date-ranged requests use this unit. PATIENT_SETTINGS and GLUCOSE_SPAN do not.
        String unit = "mg_dl";
        if (settings.useMmolUnits) {
            unit = "mmol_l";
        }
        switch (req) {
            case PATIENT_SETTINGS:
                action = "patient";
                requestType = "?api_version=R2w&extended=1";
                break;
            case GLUCOSE_WAVE_DATA:
                action = "patient/statistics";
                // slots=24 is sent only with this wave request; no other request type carries it.
                requestType = "?api_version=R2w&type=cgm&only_cgm=true&date_from=" + from + "&date_to=" + to + "&unit=" + unit + "&slots=24";
                break;
            case SCORECARD_DATA:
                action = "patient/statistics";
                requestType = "?api_version=R2w&type=score_card&unit=" + unit + "&date_from=" + from + "&date_to=" + to;
                break;
            case GLUCOSE_MEASURES:
                requestType = "?api_version=R2w&type=combined&date_from=" + from + "&date_to=" + to + "&unit=" + unit + "&ext=event";
                action = "patient/data";
                break;
            case GLUCOSE_SPAN:
                action = "patient/data";
                requestType = "?api_version=R2w&type=span";
                break;
            case GLUCOSE_STANDARD_DAY:
                action = "patient/data";
                requestType = "?api_version=R2w&type=standardday&date_from=" + from + "&date_to=" + to  + "&unit=" + unit;
                break;
            case PIE_CHART_BG:
                action = "patient/statistics";
                requestType = "?api_version=R2w&type=bg_pie_chart&date_from=" + from + "&date_to=" + to  + "&unit=" + unit;
                break;
            case PIE_CHART_CGM:
                action = "patient/statistics";
                requestType = "?api_version=R2w&type=cgm_pie_chart&date_from=" + from + "&date_to=" + to  + "&unit=" + unit;
                break;
            case PIE_CHART_INSULIN:
                action = "patient/statistics";
                requestType = "?api_version=R2w&type=insulin_pie_chart&date_from=" + from + "&date_to=" + to  + "&unit=" + unit;
                break;
            case APP_VERSION_REQUEST:
                // APP_VERSION_REQUEST returns from inside the switch. It uses basic auth against a separate
                // host, skips the retry logic and never toggles the listener's loading state.
                Timber.d("Verify app using: %s", "update/A14030_android_appcast.xml");
                try {
                    InputStream responseBody = null;
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    XmlPullParser xpp = factory.newPullParser();

                    // This request uses the client id and password from the server config as
                    // basic-auth credentials against verificationHostUrl, not the patient token.
                    HttpsURLConnection conn = AppHelper.openBasicAuthConnection(server.verificationHostUrl, "update/A14030_android_appcast.xml", server.clientId, server.clientPassword, "GET", null, null);
                    //Make sure we have a connection
                    if (conn != null) {
                        responseBody = new BufferedInputStream(conn.getInputStream());
                        // The \A delimiter makes Scanner return the whole stream as a single
                        // token. next() throws NoSuchElementException on an empty body, which the
                        // catch below turns into "".
                        String data = new Scanner(responseBody).useDelimiter("\\A").next();
                        xpp.setInput(new StringReader(data));
                        // The status is checked only after the body has been read, and a non-200
                        // status is just logged; parsing still goes ahead.
                        int status = conn.getResponseCode();
                        if (status == 401) {
                            Timber.d("Not autorized to fetch App version");
                        } else if (status != 200) {
                            Timber.d("Could not complete version check against server");
                        }
                        // Only enclosure tags nested inside an item count. With several items, the
                        // last matching enclosure wins. With none, response stays empty; it
                        // becomes null if the attribute is absent.
                        boolean insideAppcastItem = false;
                        int eventType = xpp.getEventType();
                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            // getName is null for text events, but it is compared only inside the
                            // START_TAG and END_TAG branches.
                            String tagName = xpp.getName();
                            if (eventType == XmlPullParser.START_TAG) {
                                if (tagName.equals("item")) {
                                    insideAppcastItem = true;
                                }
                                if (insideAppcastItem && tagName.equals("enclosure")) {
                                    response = xpp.getAttributeValue(null, "last_mandatory_version");
                                    Timber.d("Got version: %s", response);
                                }
                            } else if (eventType == XmlPullParser.END_TAG && tagName.equals("item")) {
                                insideAppcastItem = false;
                            }
                            eventType = xpp.next();
                        }
                        //Close the connection.
                        responseBody.close();
                        conn.disconnect();
                    }
                    return response;
                } catch (Exception e) {
                    Timber.e(e);
                    return "";
                }
            default:
                break;
        }
        Timber.d("Req is: %s %s", action, requestType);

        if (listener != null) {
            // Set before the request. The 401 path and the give-up path both fall through to the
            // reset below.
            listener.setLoading(true);
        }
        try {
            //Create connection.
            HttpsURLConnection conn = AppHelper.openConnection(server, action + requestType, "GET", credentials.third, null);
            //Make sure we have a connection
            int status = 0;
            // A missing connection leaves status at 0, which counts as an ordinary failure and is
            // retried.
            if (conn != null) {
                //Check response code
                status = conn.getResponseCode();
            }
            //Good response
            if (status == 200) {
                //Read data from request
                StringBuilder responseBody = new StringBuilder();
                // Lines are joined without separators, so a body spread over several lines loses
                // its line breaks.
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line;
                    while ((line = reader.readLine())!= null) {
                        responseBody.append(line);
                    }
                } catch (IOException e) {
                    Timber.e(e);
                } finally {
                    // Runs even when reading fails, so a partially read body is still returned.
                    response = responseBody.toString();
                }
            } else {
                // A 401 notifies the listener and is not retried; the method then returns an empty
                // string.
                if (status == 401) {
                    if (listener != null) {
                        listener.onUnauthorized();
                    }
                } else {
                    // Each retry waits 300 ms and calls fetchData with the incremented count.
                    // Starting at 0, the call holding 9 fails to 10 and stops, so there are at
                    // most 10 attempts. Outer calls return the nested result directly, so
                    // setLoading(false) runs only once, in the last call.
                    failed++;
                    Timber.d("Number of failed is now: %d",failed);
                    if (failed < 10) {
                        try {
                            Thread.sleep(300, 0);
                        } catch (Exception e){
                            Timber.e(e);
                        }
                        return fetchData(req, from, to, failed);
                    } else {
                        String reason = "";
                        if (conn != null) {
                            reason = AppHelper.readErrorResponse(conn);
                        }
                        Timber.e(reason);
                    }
                }
            }
        } catch (IOException e) {
            // Give up and return what was read so far
        }
        // Reached after success, after a 401, after giving up, or after an IOException from the
        // request.
        if (listener != null) {
            listener.setLoading(false);
        }
        Timber.d("Returning: %s", response);
        return response;
    }

    /**
     * Update user profile on server
     * @param data The data to update with
     * @param unit The unit to send along, if any
     * @return The sent JSON if ok, else the error response
     */
    public String updatePatient(Map<String, Object> data, String unit) {
        // Builds the update query, e.g. unit "mmol_l" gives
        // "?api_version=R2w&type=update&unit=mmol_l". A null unit leaves the parameter out.
        StringBuilder paramsAddon = new StringBuilder("?api_version=R2w&type=update");
        if (unit != null) {
            paramsAddon.append("&unit=").append(unit);
        }
        String reqType = "patient";
        // Fields marked transient are left out of the JSON for any object values in the map.
        String json =  new GsonBuilder().excludeFieldsWithModifiers(Modifier.TRANSIENT).create().toJson(data);
        Timber.d("Req is: %s %s params: %s", reqType, paramsAddon.toString(), json);

        HttpsURLConnection connection = AppHelper.openConnection(server, reqType + paramsAddon.toString(), "PUT", credentials.third, json);
        //Make sure we have a connection
        if (connection != null) {
            //Check response code
            int requestStatus = 0;
            try {
                requestStatus = connection.getResponseCode();
                //Good response
                if (requestStatus == 200) {
                    // On success the method returns the JSON it sent, not the server's response.
                    return json;
                }

                // If error return the response body text ("" when there is none)
                return AppHelper.readErrorResponse(connection);
            } catch (IOException e) {
                Timber.e(e);
            }
        }
        // Also returned when no connection could be opened or the status read throws IOException.
        return "";
    }
}
