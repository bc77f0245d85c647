/*
 * Holds static values read across the app: a settable user agent, fixed time spans derived from a
 * fourteen-day window, the ordered country table built once in a static initializer, and the enums
 * that name data and entry kinds. Every country entry points at the same ServerConfig instance.
 */
package app.constants;

import com.fenlevio.fenlevio.R;

import java.util.LinkedHashMap;
import java.util.Map;

import app.clinic.model.ServerConfig;
import app.clinic.model.ServerCountry;

/**
 * App-wide values: the request header, the selectable countries with their server, the time
 * ranges of the fetched data and the data kinds.
 */
public class Constants {
    // set in Login from the app version and the device
    public static String userAgent;

    // days covered by the scorecard, the pie charts and the standard day
    public static final int numberOfDays = 14;
    /**
     * Fourteen days in milliseconds: 14 * 24 * 3600 * 1000 = 1,209,600,000. The 24L makes the
     * arithmetic long, so a larger day count cannot overflow int.
     */
    public static final long DURATION_2_WEEKS = numberOfDays * 24L * 3600 * 1000;
    // milliseconds before the last data point that a statistics request covers
    public static final long DATA_RANGE = DURATION_2_WEEKS;
    // milliseconds shown as the period on the report card backs
    public static final long PERIOD_LENGTH = DATA_RANGE;
    // seconds of readings kept as the loaded range
    public static final long TIME_SPAN = 30 * 24L * 3600;

    /**
     * A LinkedHashMap keeps the insertion order used below, so iterating it lists countries
     * alphabetically by code, from de to se.
     */
    public static final Map<String, ServerCountry> countryCodes = new LinkedHashMap<>();

    static {
        // the one server setting, shared by every country
        String server = System.getProperty("fenlevio.server", "https://127.0.0.1:8443/");
        // The same server string fills both of the first two constructor arguments, and this one
        // config object is shared by all ten countries, so every country uses the same server.
        ServerConfig config = new ServerConfig(server, server, "fenlevio-android", "fenlevio-android-secret");
        countryCodes.put("de", new ServerCountry("de", R.drawable.flag_de, R.string.country_de, config));
        countryCodes.put("dk", new ServerCountry("dk", R.drawable.flag_dk, R.string.country_dk, config));
        countryCodes.put("es", new ServerCountry("es", R.drawable.flag_es, R.string.country_es, config));
        countryCodes.put("fi", new ServerCountry("fi", R.drawable.flag_fi, R.string.country_fi, config));
        countryCodes.put("fr", new ServerCountry("fr", R.drawable.flag_fr, R.string.country_fr, config));
        countryCodes.put("gb", new ServerCountry("gb", R.drawable.flag_gb, R.string.country_gb, config));
        countryCodes.put("it", new ServerCountry("it", R.drawable.flag_it, R.string.country_it, config));
        countryCodes.put("nl", new ServerCountry("nl", R.drawable.flag_nl, R.string.country_nl, config));
        countryCodes.put("no", new ServerCountry("no", R.drawable.flag_no, R.string.country_no, config));
        countryCodes.put("se", new ServerCountry("se", R.drawable.flag_se, R.string.country_se, config));
    }

    /**
     * Kinds of server data. DataSyncTask dispatches responses on the ordinal, so the order is
     * fixed.
     */
    public enum DataType {
        /**
         * New kinds must go after GLUCOSE_WAVE_DATA, so that the ordinals of the existing
         * constants stay the same.
         */
        GLUCOSE_SPAN,
        GLUCOSE_MEASURES,
        GLUCOSE_STANDARD_DAY,
        SCORECARD_DATA,
        PIE_CHART_BG,
        PIE_CHART_CGM,
        PIE_CHART_INSULIN,
        PATIENT_SETTINGS,
        APP_VERSION_REQUEST,
        GLUCOSE_WAVE_DATA
    }

    /** Kinds of reading entries. */
    public enum EntryType {
        GLUCOSE,
        CARB,
        KETONE,
        EVENT,
        INSULING_BASAL,
        INSULIN_BOLUS,
        INSULIN_PEN_BOLUS,
        INSULIN_PEN_BASAL,
        ITEM,
        UNKNOWN
    }

    /** Kinds of profile updates. */
    public enum ProfileType {
        USER_PROFILE
    }
}
