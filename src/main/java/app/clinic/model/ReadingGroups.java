/*
 * Builds four groups of readings from four JSON objects, each of which maps keys to reading
 * objects. For each group, the constructor sizes an array by the key count and parses every entry
 * through parseReading in names() order. It also keeps the last parsed entry of each group in the
 * matching single-reading field. A null group gets a one-element array holding a default Reading,
 * and only the primary group's colors are parsed with the primary flag set.
 */
package app.clinic.model;

import android.content.Context;
import android.content.res.Resources;

import java.util.Objects;

import common.util.helper.AppHelper;
import logging.core.AppLog;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadingGroups {
    public Reading [] primaryReadings;
    public Reading [] secondaryReadings;
    public Reading [] tertiaryReadings;
    public Reading [] quaternaryReadings;

    public Reading primaryReading;
    public Reading secondaryReading;
    public Reading tertiaryReading;
    public Reading quaternaryReading;

    /**
     * A JSONException from a group lookup jumps to the single catch below, so every group after
     * the failing one keeps a null array and a null single field. Context is used only for its
     * Resources, which go to color parsing.
     */
    public ReadingGroups(JSONObject jsonObjectPrimary, JSONObject jsonObjectSecondary, JSONObject jsonObjectTertiary, JSONObject jsonObjectQuaternary, Context context){
        if(jsonObjectPrimary==null || jsonObjectSecondary==null || jsonObjectTertiary==null || jsonObjectQuaternary==null){
            primaryReadings=new Reading [1];
            primaryReadings[0] = new Reading();
        }

        JSONObject reading;
        try{
            if(jsonObjectPrimary==null){
                primaryReadings=new Reading [1];
                primaryReading = Objects.requireNonNull(new Reading());
                primaryReadings[0] = primaryReading;
            }else {
                // The array length equals the key count, and slot i holds the entry under the i-th
                // name.
                primaryReadings = new Reading[jsonObjectPrimary.names().length()];
                for(int i = 0; i< jsonObjectPrimary.names().length(); i++) {
                    reading = jsonObjectPrimary.getJSONObject(jsonObjectPrimary.names().getString(i));
                    // The primary flag is true only for this group and is passed through to
                    // AppHelper.parseColor.
                    Reading r = parseReading(reading, true, context.getResources());

                    primaryReadings[i] = r;
                    // This is overwritten on each pass, so it ends as the last entry; for example,
                    // names a, b, c leave reading c here.
                    primaryReading = r;
                }
            }

            if(jsonObjectSecondary==null){
                secondaryReadings=new Reading [1];
                secondaryReading = Objects.requireNonNull(new Reading());
                secondaryReadings[0] = secondaryReading;
            }else {
                secondaryReadings = new Reading[jsonObjectSecondary.names().length()];

                for (int i = 0; i < jsonObjectSecondary.names().length(); i++) {
                    reading = jsonObjectSecondary.getJSONObject(jsonObjectSecondary.names().getString(i));
                    // Secondary, tertiary and quaternary entries all parse with primary set to
                    // false.
                    Reading r = parseReading(reading, false, context.getResources());

                    secondaryReadings[i] = r;
                    secondaryReading = r;
                }
            }

            if(jsonObjectTertiary==null){
                tertiaryReadings=new Reading [1];
                tertiaryReading = Objects.requireNonNull(new Reading());
                tertiaryReadings[0] = tertiaryReading;
            }else {
                tertiaryReadings = new Reading[jsonObjectTertiary.names().length()];

                for (int i = 0; i < jsonObjectTertiary.names().length(); i++) {
                    reading = jsonObjectTertiary.getJSONObject(jsonObjectTertiary.names().getString(i));
                    Reading r = parseReading(reading, false, context.getResources());

                    tertiaryReadings[i] = r;
                    tertiaryReading = r;
                }
            }

            if(jsonObjectQuaternary==null){
                quaternaryReadings=new Reading [1];
                quaternaryReading = Objects.requireNonNull(new Reading());
                quaternaryReadings[0] = quaternaryReading;
            }else {
                quaternaryReadings = new Reading[jsonObjectQuaternary.names().length()];

                for (int i = 0; i < jsonObjectQuaternary.names().length(); i++) {
                    reading = jsonObjectQuaternary.getJSONObject(jsonObjectQuaternary.names().getString(i));
                    Reading r = parseReading(reading, false, context.getResources());

                    quaternaryReadings[i] = r;
                    quaternaryReading = r;
                }
            }
        } catch (JSONException e) {
            AppLog.logThrowable(e);
        }
    }

    /**
     * Reads keys in a fixed order and stops at the first missing or mistyped one, keeping the
     * values already set and the Reading defaults for the rest. For example, a missing unit leaves
     * color, displayValue and percentage parsed, but unit and provider stay NA. Errors are logged
     * and never thrown, so a Reading is always returned.
     */
    public final Reading parseReading(JSONObject jsonObject, boolean primary, Resources resources){
        Reading reading = new Reading();
        try {
            // Amount is read first, so if it is missing the whole reading stays at its defaults.
            double amount = jsonObject.getDouble("amount");
            reading.color = AppHelper.parseColor(jsonObject.getString("color"),primary,resources);
            reading.displayValue = jsonObject.getString("display_value");
            // getInt coerces a fractional number, so a percentage of 42.7 becomes 42.
            reading.percentage = jsonObject.getInt("percentage");
            reading.unit = jsonObject.getString("unit");
            reading.provider = jsonObject.getString("provider");

        } catch (JSONException e) {
            AppLog.logThrowableFormatted(e, "Unable to parse JSON %s", e.toString());
        }
        return reading;
    }
}
