/*
 * Uploads one meter read to the server as a JSON POST on an AsyncTask worker thread and reports
 * the outcome through a SyncListener. doInBackground expects five byte arrays: the raw payload,
 * device type, serial, an optional insulin brand and an optional pen serial. It turns them into a
 * field map, serializes it with Gson, posts it to patient/data or patient/pendata, and maps the
 * HTTP status to an UploadResult code. The listener then gets either onUploadResult followed by
 * onSyncComplete, or, for code 1015 when no brand or pen serial was sent, only
 * onInsulinBrandPrompt. The AuthListener methods just forward to the same listener.
 */
package app.network.api;

import android.os.AsyncTask;
import android.util.Base64;

import com.google.gson.Gson;

import app.clinic.model.ServerConfig;
import app.clinic.model.TripleText;
import app.clinic.model.UploadResult;
import app.clinic.model.UserProfile;

import common.util.helper.AppHelper;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import timber.log.Timber;

public class DataUploadTask extends AsyncTask implements AuthListener {

    public final SyncListener listener;
    public final boolean usePenData;
    public final TripleText credentials;
    public final ServerConfig server;
    public final String uuid;
    /**
     * Used only for the optional insulin brand and pen serial; the device type and serial are
     * decoded byte by byte with toLatin1 instead.
     */
    public final Charset charset = StandardCharsets.UTF_8;
    public final UserProfile settings;

    public DataUploadTask(SyncListener syncListener, boolean usePenData, TripleText credentials, ServerConfig server, String uuid, UserProfile settings) {
        this.listener = syncListener;
        this.usePenData = usePenData;
        this.credentials = credentials;
        this.server = server;
        this.uuid = uuid;
        this.settings = settings;
    }

    @Override
    public void onUnauthorized() {
        listener.onUnauthorized();
    }

    @Override
    public void setLoading(Boolean loading) {
        listener.onLoadingChanged(loading);
    }

    /**
     * Converts the bytes to a string, one char per byte
     * @param bytes The bytes we want to convert
     * @return  The converted string
     */
    public final String toLatin1(byte[] bytes) {
        // Each byte is taken unsigned, so 0xE9 becomes 'é'.
        StringBuilder s = new StringBuilder();
        for (byte b: bytes) {
            s.append((char) (b & 0xFF));
        }
        return s.toString();
    }

    @Override
    public Object doInBackground(Object[] params) {
        // Throws ArrayStoreException if any param is not a byte[]; null entries are allowed.
        // Indices 0 to 4 are read below, so at least five params are required.
        byte[][] data = Arrays.copyOf(params, params.length, byte[][].class);
        TripleText credentials = this.credentials;

        // A null credential triple is replaced with one holding nulls, so the later reads of
        // first, second and third do not throw.
        if (credentials == null) {
            credentials = new TripleText(null, null, null);
        }
        String devType = toLatin1(data[1]);
        String serial = toLatin1(data[2]);
        String insulinBrand = null;
        // Entries 3 and 4 are optional; null means the value was not supplied.
        if (data[3] != null) {
            insulinBrand = new String(data[3], charset);
        }
        String penSerial = null;
        if (data[4] != null) {
            penSerial = new String(data[4], charset);
        }
        byte[] raw = data[0];

        String path = "patient/data";
        if (usePenData) {
            path = "patient/pendata";
        }
        String base64Binary = Base64.encodeToString(raw, Base64.DEFAULT);

        Map<Object, Object> keyMap = new HashMap<>();
        keyMap.put("device_type", devType);
        // For pen uploads the brand and pen serial keys are always present, as empty strings when
        // missing. For other uploads a missing value leaves the key out.
        if (insulinBrand != null) {
            keyMap.put("insulin_brand", insulinBrand);
        } else if (usePenData) {
            keyMap.put("insulin_brand", "");
        }
        if (penSerial != null) {
            keyMap.put("pen_serial", penSerial);
        } else if (usePenData) {
            keyMap.put("pen_serial", "");
        }
        keyMap.put("uuid", uuid);

        keyMap.put("pcode", credentials.first);
        keyMap.put("password", credentials.second);
        // Locale.UK gives ASCII digits. The Z pattern writes the offset as +0100.
        SimpleDateFormat sdfLocal = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.UK);
        String currentDateAndTime = sdfLocal.format(new Date());
        // Inserting a colon two characters before the end turns an offset like +0100 into +01:00,
        // e.g. "...T14:05:09+0100" becomes "...T14:05:09+01:00".
        currentDateAndTime = new StringBuilder(currentDateAndTime).insert(currentDateAndTime.length() - 2, ":").toString();
        keyMap.put("device_time", currentDateAndTime);

        keyMap.put("payload", base64Binary);

        Gson gson = new Gson();
        String jData = gson.toJson(keyMap);

        // The third credential is passed as the token argument. If no connection is returned,
        // responseCode stays 0.
        HttpsURLConnection conn = AppHelper.openConnection(server, path, "POST", credentials.third, jData);
        //Make sure we have a connection
        int responseCode = 0;
        if (conn != null) {
            try {
                responseCode = conn.getResponseCode();
            } catch (IOException e) {
                Timber.e(e);
            }
        }

        // Code 2 is the default, covering no connection, an IOException and any status other than
        // 200, 400 or 401.
        UploadResult result = new UploadResult(2, null, null);
        if (responseCode == 200) {
            Timber.d("Upload of data completed successfully");
            // On success the profile's startDate is set to the current time.
            if (settings != null) {
                settings.startDate = new Date();
            }
            result = new UploadResult(0, null, null);
        } else if (responseCode == 400) {
            // A 400 body is parsed for details.code. Only 1015 and 1016 replace the default
            // result; any other code, or a parse failure caught below, keeps code 2.
            String serverResp = AppHelper.readErrorResponse(conn);
            try {
                Timber.d("Got server response after sending data: %s", serverResp);
                JSONObject jObj = new JSONObject(serverResp);
                if (jObj.has("details")) {
                    JSONObject details = jObj.getJSONObject("details");
                    if (details.has("code")) {
                        int errorCode = details.getInt("code");
                        switch (errorCode) {
                            case 1015:
                                //Unsupported brand
                                String penSerialFromData = null;
                                if (details.has("pen_serial")) {
                                    penSerialFromData = details.getString("pen_serial");
                                }
                                String[] brands = null;
                                if (details.has("available_insulin_brands")) {
                                    JSONArray arr = details.getJSONArray("available_insulin_brands");
                                    brands = new String[arr.length()];
                                    int length = arr.length();
                                    // If an element cannot be read as a string, its slot in brands
                                    // stays null.
                                    for (int i = 0; i < length; i++) {
                                        try {
                                            brands[i] = arr.getString(i);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                result = new UploadResult(errorCode, penSerialFromData, brands);
                                break;
                            case 1016:
                                result = new UploadResult(errorCode, null, null);
                                break;
                        }
                    }
                }
            } catch (Exception e) {
                Timber.e(e);
            }
        } else if (responseCode == 401) {
            // A 401 maps to code 3 and goes through the generic failure branch; onUnauthorized is
            // not called here.
            result = new UploadResult(3, null, null);
        }

        //Check error
        if (result.errorCode == 0) {
            listener.onUploadResult(true, result.errorCode);
            //End loading
            listener.onSyncComplete();
        } else if (result.errorCode == 1015) {
            // The brand prompt is shown only when neither a brand nor a pen serial was sent. If
            // the user already supplied one and the server still rejects it, the rejection is
            // reported as a failed upload.
            if (insulinBrand != null || penSerial != null) {
                listener.onUploadResult(false, result.errorCode);
                //End loading
                listener.onSyncComplete();
            } else {
                listener.onInsulinBrandPrompt(result.unsupportedBrands, result.penSerialFromData);
            }
        } else {
            Timber.d("Upload of data failed: %d", result.errorCode);
            listener.onUploadResult(false, result.errorCode);
            //End loading
            listener.onSyncComplete();
        }
        // The serial is only returned after a successful upload
        return result.errorCode == 0 ? serial : "";
    }

    /**
     * All listener callbacks run on the worker thread inside doInBackground, so nothing is done
     * here with the returned serial.
     */
    @Override
    public void onPostExecute(Object o) {
    }
}
