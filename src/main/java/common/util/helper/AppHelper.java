/*
 * Static helpers behind a private constructor. The default preferences hold the "country" code,
 * which picks a ServerCountry from Constants.countryCodes; that country's serverConfig supplies
 * the host and client credentials to openConnection. The "credentials" preferences hold the
 * TripleText that saveUser writes, getStoredCredentials reads, resetSession empties the token of
 * and clearLocalData wipes. The rest are separate helpers for the action bar, form fields, colours
 * and canvas drawing, plus buildActivityModes, which pairs start and end times.
 */
package common.util.helper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenlevio.fenlevio.R;
import com.fenlevio.fenlevio.activities.Login;

import org.joda.time.Interval;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import app.clinic.model.DataManager;
import app.clinic.model.ServerConfig;
import app.clinic.model.ServerCountry;
import app.clinic.model.TripleText;
import app.clinic.model.UserActivityMode;
import app.constants.Constants;
import timber.log.Timber;

/**
 * Static helpers shared by the screens: stored country and credentials, server connections,
 * action bar, form errors, colours and drawing.
 */
public final class AppHelper {

    private AppHelper() {
    }

    public static ServerConfig getServerConfig(Context ctx) {
        return getServerCountry(ctx).serverConfig;
    }

    /**
     * The country stored under "country"; the first known country when none or an unknown one is
     * stored.
     */
    public static ServerCountry getServerCountry(Context ctx) {
        // The fallback is whichever entry the map's iteration yields first. With an empty map,
        // next() throws NoSuchElementException.
        ServerCountry country = Constants.countryCodes.get(getStoredCountry(ctx));
        return country != null ? country : Constants.countryCodes.values().iterator().next();
    }

    public static String getStoredCountry(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("country", null);
    }

    public static String getCountryName(Context ctx) {
        return getServerCountry(ctx).countryName;
    }

    /**
     * Username, password and access token as saved by saveUser; empty strings when nothing is
     * stored.
     */
    public static TripleText getStoredCredentials(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("credentials", Context.MODE_PRIVATE);
        // The keys first, second and third map straight onto the TripleText fields and are the
        // same keys saveUser writes.
        return new TripleText(prefs.getString("first", ""), prefs.getString("second", ""), prefs.getString("third", ""));
    }

    public static void saveUser(Context ctx, TripleText user) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a getStoredCredentials call right after already sees the new values.
        ctx.getSharedPreferences("credentials", Context.MODE_PRIVATE).edit()
                .putString("first", user.first)
                .putString("second", user.second)
                .putString("third", user.third)
                .apply();
    }

    /**
     * Forgets the stored credentials and the in-memory session and data.
     */
    public static void clearLocalData(Context ctx) {
        // Only the credentials file is cleared; the stored country in the default preferences
        // stays.
        ctx.getSharedPreferences("credentials", Context.MODE_PRIVATE).edit().clear().apply();
        DataManager.instance = null;
    }

    /**
     * The server refused the token (HTTP 401): the token is dropped and the user is sent back to
     * Login, which logs in again with the stored username and password. Callers may be on a
     * background thread.
     */
    public static void resetSession(final Context ctx, TripleText session) {
        // The caller's TripleText is changed in place and then saved, so the emptied token is
        // already stored when Login starts.
        session.setThird("");
        saveUser(ctx, session);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Intent login = new Intent(ctx, Login.class);
                // NEW_TASK is required when ctx is not an Activity, for example an application
                // context. CLEAR_TOP finishes any activities above an existing Login in the task.
                login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ctx.startActivity(login);
            }
        });
    }

    /**
     * Clears the in-memory session (username, password, token), so a login starts from what is
     * typed, then sets up the action bar. The version check state in DataManager is kept.
     */
    public static void resetAppState(AppCompatActivity activity, boolean showBack, String title, String backTitle) {
        DataManager.getInstance(activity.getApplicationContext()).session = new TripleText();
        updateActionBar(activity, showBack, title, backTitle);
    }

    public static boolean hasInternetConnection(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A null NetworkInfo means there is no default network and counts as offline; a network
        // that is present but not yet connected also returns false.
        return info != null && info.isConnected();
    }

    public static void sendResetStatus(Context ctx, String status) {
        // Only receivers registered with LocalBroadcastManager in this process for the
        // "resetPasswordResponse" action get the status, under the "response" extra.
        Intent intent = new Intent("resetPasswordResponse");
        intent.putExtra("response", status);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    /**
     * Opens apiHostUrl + path. With a token the request carries it as Bearer, otherwise the
     * client credentials as Basic. Returns null when the connection cannot be opened.
     */
    public static HttpsURLConnection openConnection(ServerConfig cfg, String path, String method, String bearerToken, String body) {
        // The client id and password go in as the Basic credentials, which are used only when
        // bearerToken is null or empty.
        return openBasicAuthConnection(cfg.apiHostUrl, path, cfg.clientId, cfg.clientPassword, method, bearerToken, body);
    }

    /**
     * Output is enabled for POST, PUT and DELETE even without a body, because some callers write
     * the body themselves. A non-empty body is written here; the response is left to the caller.
     */
    public static HttpsURLConnection openBasicAuthConnection(String hostUrl, String path, String user, String password, String method, String token, String body) {
        try {
            // Host and path are concatenated as they are; no slash is added between them.
            HttpsURLConnection conn = (HttpsURLConnection) new URL(hostUrl + path).openConnection();
            conn.setRequestMethod(method);
            if (method.equals("POST") || method.equals("PUT") || method.equals("DELETE")) {
                conn.setDoOutput(true);
            }
            if (token != null && token.length() > 0) {
                conn.setRequestProperty("Authorization", "Bearer " + token);
            } else {
                String credentials = user + ":" + password;
                // NO_WRAP keeps the Base64 text on one line. The default flags add line breaks,
                // which a header value cannot hold.
                conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            }
            // Only paths beginning with "oauth2/token" are sent form-encoded; every other request
            // is labelled JSON, whatever body it carries.
            conn.setRequestProperty("Content-Type", path.startsWith("oauth2/token") ? "application/x-www-form-urlencoded" : "application/json");
            conn.setRequestProperty("User-Agent", Constants.userAgent);
            // All headers are set before this point because getOutputStream opens the connection,
            // and request properties can no longer be changed after that.
            if (body != null && body.length() > 0) {
                OutputStream os = conn.getOutputStream();
                os.write(body.getBytes(StandardCharsets.UTF_8));
                os.close();
            }
            return conn;
        } catch (IOException e) {
            Timber.e(e);
            // A failed body write also lands here, so null covers both failing to open and failing
            // to send.
            return null;
        }
    }

    /**
     * The error body as one string without line breaks; "" when there is none.
     */
    public static String readErrorResponse(HttpsURLConnection conn) {
        StringBuilder message = new StringBuilder();
        try {
            InputStream errorStream = conn.getErrorStream();
            if (errorStream != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream, StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined with no separator. For example, lines "{" and "\"code\":1}"
                    // become "{\"code\":1}".
                    message.append(line);
                }
                reader.close();
            }
        } catch (IOException e) {
            Timber.e(e);
            // A failure part way through discards what was already read, returning "" rather than
            // a partial body.
            return "";
        }
        return message.toString();
    }

    /**
     * In the primary palette (the average group and the pies) red, yellow and green stand for
     * below, above and within the glucose goal and take the app's colours for those. Anything else
     * goes to Color.parseColor, which throws IllegalArgumentException for an unknown colour.
     */
    public static int parseColor(String colour, boolean primary, Resources res) {
        if (primary) {
            // Lower-casing with Locale.ROOT makes "RED" or "Green" match as well, and a locale
            // with special casing rules cannot change the match.
            switch (colour.toLowerCase(Locale.ROOT)) {
                case "red":
                    return ResourcesCompat.getColor(res, R.color.glucose_point_below_goal, null);
                case "yellow":
                    return ResourcesCompat.getColor(res, R.color.glucose_point_above_goal, null);
                case "green":
                    return ResourcesCompat.getColor(res, R.color.glucose_point_within_goal, null);
                default:
                    break;
            }
        }
        // Non-primary callers get Color.parseColor even for "red", which gives the standard
        // colour, not the app's. A null colour throws NullPointerException in either branch.
        return Color.parseColor(colour);
    }

    /**
     * The label of a chart item key; keys without a label are shown as they are.
     */
    public static String getDisplayName(Context ctx, String name) {
        // A null name throws NullPointerException, because a switch on a String calls hashCode on
        // it.
        switch (name) {
            case "below_target":
                return ctx.getString(R.string.chart_below_target);
            case "within_range":
                return ctx.getString(R.string.within_range);
            case "above_target":
                return ctx.getString(R.string.chart_above_target);
            case "basal":
                return ctx.getString(R.string.chart_basal);
            case "bolus":
                return ctx.getString(R.string.chart_bolus);
            default:
                return name;
        }
    }

    /**
     * Shows the app's custom bar: the logo when there is no title, else the title. backTitle
     * describes the Up button.
     */
    public static void updateActionBar(AppCompatActivity activity, boolean showBack, String title, String backTitle) {
        ActionBar bar = activity.getSupportActionBar();
        // Activities without a support action bar, for example those using a NoActionBar theme,
        // are left untouched.
        if (bar == null) {
            return;
        }
        // The custom layout is inflated only on the first call; later calls reuse it and update
        // only the title, the logo and the Up button.
        if (bar.getCustomView() == null) {
            bar.setCustomView(R.layout.actionbar_fenlevio);
        }
        bar.setDisplayShowCustomEnabled(true);
        bar.setDisplayShowTitleEnabled(false);
        bar.setDisplayHomeAsUpEnabled(showBack);
        bar.setHomeActionContentDescription(backTitle);
        View custom = bar.getCustomView();
        TextView titleView = custom.findViewById(R.id.actionbar_title);
        if (titleView != null) {
            // A null title shows the logo with empty title text. An empty but non-null title hides
            // the logo and shows nothing.
            titleView.setText(title == null ? "" : title);
        }
        View logo = custom.findViewById(R.id.actionbar_fenlevio_logo);
        if (logo != null) {
            logo.setVisibility(title == null ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Marks a form field in the error colour, or clears the mark. Fields with a background get it
     * tinted, the others get the colour as background.
     */
    public static void setFieldError(Context ctx, View field, boolean hasError) {
        int errorColor = ContextCompat.getColor(ctx, R.color.field_error);
        // Clearing the mark on a field with no background sets a transparent colour drawable as
        // its background, so later calls on that field take the tint branch.
        if (field.getBackground() == null) {
            field.setBackgroundColor(hasError ? errorColor : Color.TRANSPARENT);
        } else {
            ViewCompat.setBackgroundTintList(field, hasError ? ColorStateList.valueOf(errorColor) : null);
        }
        // setError(null) also removes any error icon and popup the TextView is showing; this is
        // done only when clearing.
        if (!hasError && field instanceof TextView) {
            ((TextView) field).setError(null);
        }
    }

    /**
     * A new rect, factor times as wide and high, around the same centre.
     */
    public static Rect enlargeHitRect(Rect bounds, int factor) {
        // Integer division rounds the margin down. Bounds 100x40 with factor 3 give dx 100 and dy
        // 40, a 300x120 rect. Width 31 with factor 2 gives dx 15, so the new width is 61. Factor 1
        // returns an equal copy.
        int dx = bounds.width() * (factor - 1) / 2;
        int dy = bounds.height() * (factor - 1) / 2;
        return new Rect(bounds.left - dx, bounds.top - dy, bounds.right + dx, bounds.bottom + dy);
    }

    public static boolean isRtl() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * The server's text for an error, with ',' and ':' removed because the result is joined with
     * them. Only code 1014 shows it; the screens show their own texts for 1000 and 1010.
     */
    public static String getErrorDescription(Context ctx, int code, String serverDesc) {
        // A null serverDesc throws NullPointerException. For example, "Name: too long, max 20"
        // becomes "Name too long max 20".
        return serverDesc.replace(",", "").replace(":", "");
    }

    /**
     * The screens compare the raw server field names, so the key is returned as it is.
     */
    public static String getFieldKey(Context ctx, String serverKey) {
        return serverKey;
    }

    public static void drawSeparatorLine(Canvas canvas, Paint paint, int color, int left, int right, int y, int thickness) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        // The bar runs from y down to y + thickness, so thickness 0 draws nothing. The caller's
        // paint keeps the new colour and the FILL style afterwards.
        canvas.drawRect(left, y, right, y + thickness, paint);
    }

    public static void drawTriangle(Canvas canvas, int x1, int y1, int x2, int y2, int x3, int y3, Paint paint) {
        Path path = new Path();
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        path.lineTo(x3, y3);
        // close joins the third point back to the first; the paint's own style decides whether the
        // triangle is filled or outlined.
        path.close();
        canvas.drawPath(path, paint);
    }

    /**
     * Fills the target band: highLevel is the share of the height above the band, lowLevel the
     * share below it.
     */
    public static void drawTargetRange(Context ctx, Canvas canvas, int width, int height, int x0, int y0, Paint paint, float lowLevel, float highLevel) {
        paint.setColor(ContextCompat.getColor(ctx, R.color.target_range));
        paint.setStyle(Paint.Style.FILL);
        // Example with y0 0, height 200, highLevel 0.25 and lowLevel 0.1: the band runs from y 50
        // to y 180.
        canvas.drawRect(x0, y0 + highLevel * height, x0 + width, y0 + height - lowLevel * height, paint);
    }

    /**
     * Pairs each start with the first unused end at or after it. A start without an end makes no
     * mode.
     */
    public static List<UserActivityMode> buildActivityModes(UserActivityMode.ActivityType type, List<Long> starts, List<Long> ends) {
        // Both lists must be ascending for the single forward pass over ends to pair correctly.
        // Example: starts 1, 5, 9 and ends 3, 4, 12 give 1 to 3 and 5 to 12. End 4 is skipped
        // because it comes before 5, and start 9 finds no ends left.
        List<UserActivityMode> modes = new ArrayList<>();
        int e = 0;
        for (Long start : starts) {
            // Ends before the start are skipped for good, so every pair has its end at or after
            // its start and the Interval never runs backwards. An end equal to its start gives a
            // zero-length mode.
            while (e < ends.size() && ends.get(e) < start) {
                e++;
            }
            if (e < ends.size()) {
                modes.add(new UserActivityMode(type, new Interval(start.longValue(), ends.get(e).longValue())));
                // Moving past a used end keeps it from closing a second mode.
                e++;
            }
        }
        return modes;
    }
}
