/*
 * Keeps the app's in-memory clinical data: the patient profile, pie chart data and cached batches
 * of time-stamped entries, each kind in its own list. Requests go through fetchData, which posts
 * to the main thread, checks connectivity, widens the tracked glucose range and starts a
 * DataSyncTask with this object as its callback. The sync side hands back JSON that the parse
 * methods turn into flags, chart points and DataEvent arrays. addMeasurements files these batches
 * by time, and getMeasurements serves the batches that overlap a view range, asking for more
 * glucose data near its edges. reset clears the caches and range state and asks for the patient
 * settings again.
 */
package app.clinic.model;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.widget.Toast;

import com.fenlevio.fenlevio.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.clinic.core.data.ChartPoint;
import app.constants.Constants;
import app.clinic.core.data.DataEvent;
import app.clinic.core.data.Flag;
import app.clinic.data.model.ProfileSetting;
import app.network.DataSyncTask;
import app.network.SyncCallback;
import common.util.helper.AppHelper;
import timber.log.Timber;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Caches data that is needed for graphs and keeps track of the patient's
 * profile. The cache is kept in memory only.
 */
public class DataManager implements SyncCallback {
    /**
     * Singleton
     */
    public static DataManager instance = null;
    /**
     * Count of outstanding profile updates: updateProfile raises it and the failure path of
     * onProfileUpdated lowers it, never below zero; getPendingCount reads it.
     */
    public final AtomicInteger pendingRequests = new AtomicInteger();
    /**
     * Constants.TIME_SPAN is multiplied by 1000 here, so this is TIME_SPAN taken as seconds and
     * turned into milliseconds; extendLoadedRange uses it as the widest loaded range it keeps
     * before it starts shifting.
     */
    public final long refreshIntervalMs = Constants.TIME_SPAN * 1000;
    // margin of two and a half days around a requested range
    public final long windowMarginMs = 5 * 24 * 3600 * 1000 / 2;
    /**
     * Filled by code outside this class; reset sets it back to null.
     */
    public DataEvent[] readings;
    public ItemListHolder bgPieChart;
    public ItemListHolder cgmPieChart;
    public ItemListHolder insulinPieChart;
    public Date fromDate, toDate;
    public Toast toast = null;
    /**
     * Edges of the data shown; 0 means not set, in which case the request methods end their range
     * at the current time and getStartTime/getEndTime fall back to a span around now.
     */
    public long startTime, endTime;
    /**
     * Time range in milliseconds covered by loaded glucose data. The pair
     * Long.MAX_VALUE/Long.MIN_VALUE marks that nothing is loaded, and extendLoadedRange and
     * getMeasurements test for these values.
     */
    public long loadedStart, loadedEnd;
    public Boolean initialized, profileRequested, spanRequested, versionAccepted;
    /**
     * Running extremes of the basal values seen by filterByType. They start at Float.MAX_VALUE and
     * Float.MIN_VALUE so that the first basal value replaces them.
     */
    public float minBasal, maxBasal;
    public ReadingGroups chartCache = null;
    /**
     * Stored credentials, read once when the single instance is created and passed to every
     * DataSyncTask.
     */
    public TripleText session;
    // current patient settings
    public UserProfile stats;
    public ProgressDialog progressDialog;
    /**
     * Set to null by reset; nothing in this class fills it.
     */
    public ProfileSetting[] profiles;
    public final Context context;
    // cached batches of fetched entries, one list per entry kind
    public final LinkedList<DataEvent[]> glucoseEntries;
    public final LinkedList<DataEvent[]> carbEntries;
    public final LinkedList<DataEvent[]> ketoneEntries;
    public final LinkedList<DataEvent[]> bolusEntries;
    public final LinkedList<DataEvent[]> basalEntries;
    public final LinkedList<DataEvent[]> eventEntries;

    /**
     * Sets up the "nothing loaded" state: the loaded range holds its sentinels, all flags are
     * false and the six entry lists are empty. stats and session stay unset here; getInstance
     * fills them.
     */
    public DataManager(Context context) {
        fromDate = null;
        toDate = null;
        startTime = 0;
        endTime = 0;
        loadedStart = Long.MAX_VALUE;
        loadedEnd = Long.MIN_VALUE;

        initialized = false;
        profileRequested = false;
        spanRequested = false;
        versionAccepted = false;
        minBasal = Float.MAX_VALUE;
        maxBasal = Float.MIN_VALUE;

        this.context = context;

        glucoseEntries = new LinkedList<DataEvent[]>();
        carbEntries = new LinkedList<DataEvent[]>();
        ketoneEntries = new LinkedList<DataEvent[]>();

        bolusEntries = new LinkedList<DataEvent[]>();
        basalEntries = new LinkedList<DataEvent[]>();
        eventEntries = new LinkedList<DataEvent[]>();
    }

    /**
     * Creates the single instance on the first call, with an empty UserProfile and the stored
     * credentials. Later calls return that instance and ignore their context, so the context from
     * the first call is the one kept.
     */
    public static DataManager getInstance(Context context) {
        if (DataManager.instance == null) {
            DataManager.instance = new DataManager(context);
            DataManager.instance.stats = new UserProfile();
            DataManager.instance.session = AppHelper.getStoredCredentials(context);
        }
        return DataManager.instance;
    }

    /*
     * Derives major, minor, build and beta integer values from SW version string.
     */
    public static int[] parseSwVersion(String version) {
        // The whole string must match. For example, "1.2.3beta4" gives {1, 2, 3, 4}, "1.2.3beta"
        // gives {1, 2, 3, 1} and "1.2.3" gives {1, 2, 3, Integer.MAX_VALUE}. Any other suffix
        // throws IllegalArgumentException.
        Pattern pat = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)(beta(\\d*))?");
        Matcher m = pat.matcher(version);

        if (m.matches() == false) {
            throw new IllegalArgumentException("Malformed SW version");
        }

        int major = Integer.parseInt(m.group(1));
        int minor = Integer.parseInt(m.group(2));
        int build = Integer.parseInt(m.group(3));

        int prebuild;
        if (m.group(4) == null) {
            prebuild = Integer.MAX_VALUE; // make newer than beta
        } else if (m.group(5).isEmpty()) {
            prebuild = 1; // plain "beta" without a number
        } else {
            prebuild = Integer.parseInt(m.group(5));
        }

        return new int[]{major, minor, build, prebuild};
    }

    /*
     * Requests data of the given type for the range ending at the last loaded point.
     */
    public void requestData(final Constants.DataType dataType) {
        // last loaded data point or now
        final Date to = endTime > 0 ? new Date(endTime) : new Date();
        // time range in milliseconds
        final Date from = new Date(to.getTime() - Constants.DATA_RANGE);

        // The range ends at endTime, or now when endTime is 0, and reaches back
        // Constants.DATA_RANGE milliseconds from there.
        fetchData(dataType, from, to);
    }

    /**
     * Uses the same range as requestData, but for SCORECARD_DATA, which is the one type that
     * fetchData gives no progress dialog.
     */
    public void requestScorecardData() {
        // last loaded data point or now
        final Date to = endTime > 0 ? new Date(endTime) : new Date();
        // time range in milliseconds
        final Date from = new Date(to.getTime() - Constants.DATA_RANGE);

        fetchData(Constants.DataType.SCORECARD_DATA, from, to);
    }

    /**
     * Asks for GLUCOSE_WAVE_DATA over the DATA_RANGE window that ends at endTime or now;
     * parseJsonArray accepts this type.
     */
    public void requestWaveData() {
        Timber.d("Requesting Wave data update");

        // last loaded data point or now
        final Date to = endTime > 0 ? new Date(endTime) : new Date();
        // time range in milliseconds
        final Date from = new Date(to.getTime() - Constants.DATA_RANGE);

        fetchData(Constants.DataType.GLUCOSE_WAVE_DATA, from, to);
    }

    /*
     * Sends the given values to the server as an update of the patient's profile.
     */
    public void updateProfile(Map<String, Object> keyValues) {
        Timber.d("Will update profile with parameters: %s", keyValues.toString());

        // An empty map sends nothing and leaves pendingRequests unchanged. Otherwise the count
        // goes up and this object is passed to the task as its SyncCallback.
        if (!keyValues.isEmpty()) {
            pendingRequests.incrementAndGet();
            new DataSyncTask(Constants.ProfileType.USER_PROFILE, keyValues,
                    AppHelper.getServerConfig(context), session, instance.stats, this).execute();
        }
    }

    /**
     * Keeps one Toast and reuses it. A new message replaces the text only while the old toast is
     * not on screen, so a message that arrives while one is showing is dropped. When the stored
     * toast has no view, nothing is shown.
     */
    public final void showToast(Context context, final String message) {
        if (this.toast != null) {
            if (this.toast.getView() != null && !this.toast.getView().isShown()) {
                this.toast.setText(message);
                this.toast.show();
            }
        } else {
            this.toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
            this.toast.show();
        }
    }

    /*
     * Handles all kinds of data fetch activities. Invokes fetching API queries
     * in background AsyncTasks.
     */
    public final void fetchData(final Constants.DataType dataType, final Date from, final Date to) {
        // Everything runs in a Runnable posted to the main looper, so the dialog and toast are
        // built on the UI thread whatever thread calls this. Without a connection, only the
        // no-internet toast appears and nothing is fetched.
        new Handler(context.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                if (AppHelper.hasInternetConnection(context)) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (dataType != Constants.DataType.SCORECARD_DATA) {
                        progressDialog = new ProgressDialog(context);
                        progressDialog.setTitle("Loading data");
                        progressDialog.setMessage("Wait..." + dataType.toString());
                    }

                    // This check comes after the dialog is built, so a missing profile ends the
                    // request with the new dialog never shown.
                    if (stats == null) {
                        return;
                    }
                    if (dataType == Constants.DataType.GLUCOSE_MEASURES) {
                        // Only GLUCOSE_MEASURES requests widen the loaded range, and they do so
                        // before the task starts, so getMeasurements sees the new edges at once
                        // and does not ask for the same span again.
                        extendLoadedRange(from, to, false);
                    }

                    // start one second after the requested start
                    Date fromTmp = null;
                    // A null start is passed on as null. reset uses this path for
                    // PATIENT_SETTINGS, which has no range. A non-null start such as loadedEnd, as
                    // getMeasurements uses, gives a range that begins one second after it.
                    if (from != null) {
                        Calendar c = Calendar.getInstance();
                        c.setTime(from);
                        c.add(Calendar.SECOND, 1);
                        fromTmp = c.getTime();
                    }

                    new DataSyncTask(dataType, fromTmp, to, AppHelper.getServerConfig(context),
                            session, instance.stats, DataManager.getInstance(context))
                            .execute();

                } else {
                    showToast(context, context.getResources().getString(R.string.no_internet_connection));
                }

            }
        });
    }

    /**
     * Extends the range of loaded measurements; a range longer than the
     * refresh interval is shifted instead unless forced.
     */
    public final void extendLoadedRange(Date from, Date to, Boolean force) {
        // First takes the union of the request and the loaded range, then decides whether to store
        // the union or to shift the window.
        long ll = from.getTime();
        long lh = to.getTime();
        if (ll > this.loadedStart) {
            ll = this.loadedStart;
        }
        if (lh < this.loadedEnd) {
            lh = this.loadedEnd;
        }

        // Example: loaded [100, 200], refresh interval 150, request [250, 300]. The union [100,
        // 300] is 200 long, so the window shifts to [200, 300] and keeps its width of 100. A
        // request of [0, 50] instead gives [0, 100]. Forcing skips the shift and stores the union.
        // With nothing loaded yet there is no window to shift, so the union is stored as it is.
        if (lh - ll > refreshIntervalMs && !force && this.loadedStart != Long.MAX_VALUE) {
            // too long range, shift the window towards the new edge
            if (ll < this.loadedStart) {
                // The request reaches further back, so both edges move back by the same amount:
                // loadedStart goes to the new low edge and the width stays the same.
                long shift = this.loadedStart - ll;
                this.loadedEnd = this.loadedEnd - shift;
                this.loadedStart = ll;
            } else {
                // The request reaches further forward, so both edges move forward until loadedEnd
                // meets the new high edge.
                long shift = lh - this.loadedEnd;
                this.loadedStart = this.loadedStart + shift;
                this.loadedEnd = lh;
            }
        } else {
            // new range will fit
            if (ll < this.loadedStart || force) {
                this.loadedStart = ll;
            }
            if (lh > this.loadedEnd || force) {
                this.loadedEnd = lh;
            }
        }
    }

    /**
     * Adds a batch of entries in front of or behind the cached batches of its
     * type when it does not overlap them.
     */
    public final Boolean addMeasurements(DataEvent[] rawList) {
        // An empty batch is ignored and reports no change.
        if (rawList.length == 0) {
            return false;
        }

        // The batch is cloned, so later changes to the caller's array do not reach the cache. Its
        // entries are still the same objects.
        DataEvent[] list = rawList.clone();
        LinkedList<DataEvent[]> listOfEvents = null;

        // The first entry alone picks the list, so a mixed batch is filed under that entry's kind.
        // ITEM and UNKNOWN batches are never cached.
        switch (list[0].entryType) {
            case GLUCOSE:
                listOfEvents = glucoseEntries;
                break;
            case CARB:
                listOfEvents = carbEntries;
                break;
            case EVENT:
                listOfEvents = eventEntries;
                break;
            case INSULING_BASAL:
                listOfEvents = basalEntries;
                break;
            case KETONE:
                listOfEvents = ketoneEntries;
                break;
            case INSULIN_BOLUS:
            case INSULIN_PEN_BOLUS:
                listOfEvents = bolusEntries;
                break;
            case INSULIN_PEN_BASAL:
                listOfEvents = basalEntries;
                break;
            case ITEM:
                return false;
            case UNKNOWN:
                return false;
            default:
                break;
        }

        boolean changed = false;
        // Batches are kept in time order and each is taken to be sorted by timestamp. A batch goes
        // to the front when its last entry is earlier than the first entry of the current first
        // batch, or when the list is empty.
        DataEvent[] tmpArr = listOfEvents.size() > 0 ? listOfEvents.getFirst() : null;
        if (tmpArr != null && !(tmpArr[0].timestamp > list[list.length - 1].timestamp)) {
            // not an earlier batch
        } else {
            listOfEvents.addFirst(list);
            changed = true;
            // The list holds at most 200 batches; adding at the front drops the newest batch from
            // the back.
            if (listOfEvents.size() > 200) {
                listOfEvents.removeLast();
            }
        }
        // The list is not empty here, because an empty list always takes the front path. A batch
        // goes to the back only when its first entry is later than the last cached entry. A batch
        // that overlaps the cached span is not stored, and false is returned.
        if (!changed && (tmpArr = listOfEvents.getLast()) != null
                && tmpArr[tmpArr.length - 1].timestamp < list[0].timestamp) {
            // a later batch
            listOfEvents.addLast(list);
            changed = true;
            if (listOfEvents.size() > 200) {
                // Adding at the back drops the oldest batch from the front, keeping the 200-batch
                // cap.
                listOfEvents.removeFirst();
            }
        }
        return changed;
    }

    /*
     * Clears all caches.
     */
    public final void clearCaches() {
        glucoseEntries.clear();
        eventEntries.clear();
        carbEntries.clear();
        ketoneEntries.clear();
        bolusEntries.clear();
        basalEntries.clear();

        // Emptying the lists also puts the loaded range back to its "nothing loaded" sentinels, so
        // getMeasurements stops prefetching until a new glucose fetch sets the edges again.
        this.loadedStart = Long.MAX_VALUE;
        this.loadedEnd = Long.MIN_VALUE;
    }

    /**
     * Returns null, not an empty array, when jsonFlags is empty. An integer element becomes a flag
     * with that code and the text "Demo flag". An object supplies "description" and "flag". An
     * element that fails to parse becomes flag 0 with a failure text, so the result has one Flag
     * per element.
     */
    public final Flag[] parseFlags(JSONArray jsonFlags) {
        Flag[] flags = null;
        String description = "";
        int flagId = 0;
        if (jsonFlags.length() > 0) {
            flags = new Flag[jsonFlags.length()];
            for (int i = 0; i < jsonFlags.length(); i++) {
                try {
                    if (jsonFlags.get(i).getClass().equals(Integer.class)) {
                        flagId = jsonFlags.getInt(i);
                        description = "Demo flag";
                    } else {
                        description = jsonFlags.getJSONObject(i).getString("description");
                        flagId = jsonFlags.getJSONObject(i).getInt("flag");
                    }

                } catch (JSONException e) {
                    Timber.e(e);
                    description = "Failed to get flag";
                    flagId = 0;
                }
                flags[i] = new Flag(flagId, description);
            }
        }
        return flags;
    }

    public final ItemListHolder parseChartData(String dataJson) {
        // The literal text "null" gives a null holder. Otherwise a holder is always returned, even
        // when parsing fails.
        if (dataJson.compareTo("null") == 0) {
            return null;
        }
        ChartPoint[] list = null;
        try {
            JSONObject jsonData = new JSONObject(dataJson);
            JSONArray jsonValues = jsonData.getJSONArray("values");
            float[] values = new float[jsonValues.length()];
            for (int m = 0; m < jsonValues.length(); m++) {
                values[m] = (float) jsonValues.getDouble(m);
            }

            JSONArray jsonValueDesc = jsonData.getJSONArray("value_desc");
            String[] valueDesc = new String[jsonValueDesc.length()];
            for (int m = 0; m < jsonValueDesc.length(); m++) {
                valueDesc[m] = jsonValueDesc.getString(m);
            }

            JSONArray jsonColors = jsonData.getJSONArray("color");
            String[] colors = new String[jsonColors.length()];
            for (int m = 0; m < jsonColors.length(); m++) {
                colors[m] = jsonColors.getString(m);
            }

            // The three arrays must have equal lengths. If they differ, or if the JSON fails to
            // parse, the holder wraps a null list. A color that cannot be parsed falls back to
            // black.
            if (values.length == valueDesc.length && values.length == colors.length) {
                list = new ChartPoint[values.length];
                for (int m = 0; m < values.length; m++) {
                    int color;
                    try {
                        color = AppHelper.parseColor(colors[m], true, this.context.getResources());
                    } catch (IllegalArgumentException e) {
                        color = Color.BLACK;
                    }

                    list[m] = new ChartPoint(valueDesc[m], values[m], color);
                }
            }
        } catch (JSONException e) {
            Timber.e(e);
        }
        return new ItemListHolder(list);
    }

    /**
     * Builds one DataEvent per element, in the same order. A slot stays null when its created_at
     * text fails to parse as yyyy-MM-dd'T'HH:mm:ss. With timeOnly set, the timestamp is seconds
     * since local midnight instead of epoch milliseconds.
     */
    public final DataEvent[] parseMeasurements(JSONArray jsonMeasurements, Boolean timeOnly) {
        Constants.EntryType tmp = Constants.EntryType.UNKNOWN;
        DataEvent[] entries = new DataEvent[jsonMeasurements.length()];
        DateFormat istDf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        Calendar c = Calendar.getInstance();
        Flag[] flags = null;
        String dateStr = "";
        double extendedValue = 0.0;
        double value = 0.0;
        int duration = 0;
        for (int m = 0; m < jsonMeasurements.length(); m++) {
            // each entry has its own flags and value, none are taken from the entry before
            flags = null;
            value = 0.0;
            try {
                if (jsonMeasurements.getJSONObject(m).has("flags")) {
                    flags = parseFlags(jsonMeasurements.getJSONObject(m).getJSONArray("flags"));
                }
                // The flags are parsed before the type because "insulin_pen" entries need them to
                // tell basal from bolus.
                tmp = parseEntryType(jsonMeasurements.getJSONObject(m).getString("type"), flags);
                dateStr = jsonMeasurements.getJSONObject(m).getString("created_at");
                extendedValue = 0.0;
                if (jsonMeasurements.getJSONObject(m).has("extended_value")) {
                    extendedValue = jsonMeasurements.getJSONObject(m).getDouble("extended_value");
                }
                duration = 0;
                if (jsonMeasurements.getJSONObject(m).has("duration")) {
                    duration = jsonMeasurements.getJSONObject(m).getInt("duration");
                }
                switch (tmp) {
                    case INSULIN_BOLUS:
                        // With pen therapy, the bolus uses its plain "value" field, and
                        // extended_value is not subtracted.
                        if (this.stats.usesPen) {
                            value = jsonMeasurements.getJSONObject(m).getDouble("value");
                        } else {
                            // Without pen therapy, the bolus value is the total minus the
                            // extended part. For example, total_value 5.0 and extended_value 2.0
                            // give 3.0.
                            value = jsonMeasurements.getJSONObject(m).getDouble("total_value")
                                    - extendedValue;
                        }
                        break;
                    case CARB:
                    case KETONE:
                    case INSULING_BASAL:
                    case GLUCOSE:
                    case EVENT:
                    case INSULIN_PEN_BOLUS:
                        value = jsonMeasurements.getJSONObject(m).getDouble("value");
                        break;
                    case INSULIN_PEN_BASAL:
                        value = jsonMeasurements.getJSONObject(m).getDouble("value");
                        break;
                    case ITEM:
                        break;
                    case UNKNOWN:
                        break;
                    default:
                        break;
                }
            } catch (JSONException e) {
                Timber.e(e);
            }
            try {
                // The format has no zone, so it is read in the device's default time zone.
                Date time = istDf.parse(dateStr);
                long shift = time.getTime();
                if (timeOnly) {
                    // seconds since midnight
                    c.setTime(time);
                    long midnightMs = c.getTimeInMillis();
                    c.set(Calendar.HOUR_OF_DAY, 0); // set hour to midnight
                    c.set(Calendar.MINUTE, 0); // set minutes in hour
                    c.set(Calendar.SECOND, 0); // set seconds in minute
                    c.set(Calendar.MILLISECOND, 0); // set milliseconds
                    midnightMs -= c.getTimeInMillis();

                    // The millisecond offset from midnight is turned into seconds. For example,
                    // 14:30:15 gives 52215000 ms and then 52215.
                    shift = midnightMs / 1000;
                }
                entries[m] = new DataEvent(tmp, shift, value, flags, duration, extendedValue);
            } catch (ParseException e) {
                Timber.e(e);
            }
        }
        return entries;
    }

    /**
     * Matches exact lowercase type names; any other name gives UNKNOWN.
     */
    public final Constants.EntryType parseEntryType(String typeStr, Flag[] flags) {
        Constants.EntryType type = Constants.EntryType.UNKNOWN;
        if (typeStr.compareTo("carb") == 0) {
            type = Constants.EntryType.CARB;
        } else if (typeStr.compareTo("ketones") == 0) {
            type = Constants.EntryType.KETONE;
        } else if (typeStr.compareTo("glucose") == 0) {
            type = Constants.EntryType.GLUCOSE;
        } else if (typeStr.compareTo("insulin_basal") == 0) {
            type = Constants.EntryType.INSULING_BASAL;
        } else if (typeStr.compareTo("insulin_bolus") == 0) {
            type = Constants.EntryType.INSULIN_BOLUS;
        } else if (typeStr.compareTo("insulin_pen") == 0) {
            if (flags != null) {
                // Each flag is checked in turn, so the last matching code decides between pen
                // basal and pen bolus. An "insulin_pen" entry without flags, or without a matching
                // code, stays UNKNOWN.
                for (Flag f : flags) {
                    if (f.code == 1102 || f.code == 1103) { // basal
                        type = Constants.EntryType.INSULIN_PEN_BASAL;
                    } else if (f.code == 1101) { // bolus
                        type = Constants.EntryType.INSULIN_PEN_BOLUS;
                    }
                }
            }
        } else if (typeStr.equals("event")) {
            type = Constants.EntryType.EVENT;
        }
        return type;
    }

    /**
     * Only the three glucose data types return the parsed array. Every other type, and any text
     * that fails to parse, gives an empty JSONArray rather than null.
     */
    public final JSONArray parseJsonArray(String resp, Constants.DataType dataType) {
        JSONArray data = new JSONArray();
        try {
            JSONArray response = new JSONArray(resp);

            if (dataType == Constants.DataType.GLUCOSE_STANDARD_DAY
                    || dataType == Constants.DataType.GLUCOSE_WAVE_DATA
                    || dataType == Constants.DataType.GLUCOSE_MEASURES) {
                data = response;
            }

        } catch (JSONException e) {
            Timber.e(e);
        }
        return data;
    }

    /*
     * Returns the cached batches that overlap the requested range. For glucose,
     * more data is fetched when the loaded range comes near the requested one.
     */
    public DataEvent[][] getMeasurements(long rangeFrom, long rangeTo, Constants.EntryType type) {
        LinkedList<DataEvent[]> entries = null;
        final Constants.DataType dataType = Constants.DataType.GLUCOSE_MEASURES;
        // ITEM, UNKNOWN and any other type leave entries null, so the method returns null instead
        // of an empty array.
        switch (type) {
            case GLUCOSE:
                entries = glucoseEntries;
                break;
            case EVENT:
                entries = eventEntries;
                break;
            case KETONE:
                entries = ketoneEntries;
                break;
            case CARB:
                entries = carbEntries;
                break;
            case INSULIN_BOLUS:
            case INSULIN_PEN_BOLUS:
                entries = bolusEntries;
                break;
            case INSULIN_PEN_BASAL:
            case INSULING_BASAL:
                entries = basalEntries;
                break;
            case ITEM:
                break;
            case UNKNOWN:
                break;
            default:
                break;
        }

        int cacheSize = 0;
        if (entries != null) {
            // Capped at 200, the same limit addMeasurements keeps on each list.
            cacheSize = entries.size() < 200 ? entries.size() : 200;
        }
        // do not look before the start time
        if (rangeFrom < startTime) {
            rangeFrom = startTime;
        }

        // update cache if loaded entries hit margin
        if (type == Constants.EntryType.GLUCOSE) {
            // Applies only once something is loaded. When the loaded start lies less than
            // windowMarginMs (2.5 days) before rangeFrom, or after it, the five days before
            // loadedStart are fetched.
            if (this.loadedStart > rangeFrom - windowMarginMs && this.loadedStart < Long.MAX_VALUE) {
                Date to = new Date(this.loadedStart);
                Date from;
                {
                    Calendar t = Calendar.getInstance();
                    t.setTime(to);
                    // five days back
                    t.add(Calendar.DATE, -5);
                    from = new Date(t.getTimeInMillis());
                }
                fetchData(dataType, from, to);
            }
        }
        if (type == Constants.EntryType.GLUCOSE) {
            // This is the mirror case at the far end: when loadedEnd lies less than 2.5 days
            // beyond rangeTo, or before it, the five days after loadedEnd are fetched. These
            // fetches run later on the main thread, so this call still answers from the current
            // cache.
            if (this.loadedEnd < rangeTo + windowMarginMs && this.loadedEnd > Long.MIN_VALUE) {
                Date from = new Date(this.loadedEnd);
                Date to;
                {
                    Calendar t = Calendar.getInstance();
                    t.setTime(from);
                    // five days ahead
                    t.add(Calendar.DATE, 5);
                    to = new Date(t.getTimeInMillis());
                }
                fetchData(dataType, from, to);
            }
        }
        Boolean use[] = null;
        int total = 0;
        if (cacheSize > 0) {
            use = new Boolean[cacheSize];
        }
        if (entries != null) {
            for (int m = 0; m < cacheSize; m++) {
                use[m] = false;
                DataEvent[] tmpArr = entries.get(m);
                if (tmpArr.length > 0) {
                    // A batch is used when its span [first, last] overlaps the request widened by
                    // the margin on both sides. For example, with rangeFrom at day 10 the window
                    // starts at day 7.5, so a batch whose last entry is at day 8 counts.
                    if (rangeFrom - windowMarginMs <= tmpArr[tmpArr.length - 1].timestamp
                            && rangeTo + windowMarginMs >= tmpArr[0].timestamp) {
                        use[m] = true;
                        total++;
                    }
                }
            }
        }
        DataEvent[][] retval = null;
        if (entries != null) {
            // Two passes: the first marks and counts the overlapping batches, and the second
            // copies them in list order, so the result is time ordered and may be empty.
            retval = new DataEvent[total][];
            int target = 0;
            for (int m = 0; m < cacheSize; m++) {
                if (use[m]) {
                    retval[target] = entries.get(m);
                    target++;
                }
            }
        }
        return retval;
    }

    /**
     * The scale top is 20 for mmol units and 360.32 otherwise. The result is the share of that
     * scale above glucoseHigh; for example, mmol with a high of 10 gives (20 - 10) / 20 = 0.5.
     * Without a profile it returns 0.01.
     */
    public float getProgressFraction() {
        if (this.stats != null) {
            float max = this.stats.useMmolUnits ? 20 : 360.32f;
            return (max - this.stats.glucoseHigh) / max;
        } else {
            return 0.01f;
        }
    }

    /**
     * Gives glucoseLow as a share of the same scale; for example, a low of 4 mmol gives 4 / 20 =
     * 0.2. Without a profile it returns 0.01.
     */
    public float getRelativeLevel() {
        if (this.stats != null) {
            float max = this.stats.useMmolUnits ? 20 : 360.32f;
            return this.stats.glucoseLow / max;
        } else {
            return 0.01f;
        }
    }

    /**
     * Returns the profile's low glucose limit as it is, or 0.01 when there is no profile.
     */
    public float getLevel() {
        if (this.stats != null) {
            return this.stats.glucoseLow;
        } else {
            return 0.01f;
        }
    }

    /*
     * Copies the entries of the given type and tracks the range of basal values.
     */
    public DataEvent[] filterByType(Constants.EntryType type, DataEvent[] list) {
        // The first pass counts matches so the result can be sized exactly; null slots, such as
        // those parseMeasurements leaves, are skipped. Each match is copied into a new DataEvent.
        int total = 0;
        for (DataEvent m : list) {
            if (m != null) {
                if (m.entryType == type) {
                    total++;
                }
            }
        }
        DataEvent[] retval = new DataEvent[total];
        int target = 0;
        for (DataEvent m : list) {
            if (m != null) {
                if (m.entryType == type) {
                    retval[target] = new DataEvent(type, m.timestamp, m.value, m.flags, m.durationMinutes,
                            m.extendedUnits);

                    // Both basal kinds widen minBasal and maxBasal across calls. Only reset puts
                    // them back. For example, values 0.8 and 1.2 leave the range at 0.8 to 1.2.
                    if (type == Constants.EntryType.INSULING_BASAL || type == Constants.EntryType.INSULIN_PEN_BASAL) {
                        if (m.value < this.minBasal) {
                            this.minBasal = (float) m.value;
                        }
                        if (m.value > this.maxBasal) {
                            this.maxBasal = (float) m.value;
                        }
                    }

                    target++;
                }
            }
        }
        return retval;
    }

    /*
     * Counts all cached entries.
     */
    public int countMeasurements() {
        // Sums the array lengths of every batch in all six lists, so null slots inside a batch are
        // counted too; null batches are skipped.
        int total = 0;
        {
            for (DataEvent[] arr : this.glucoseEntries) {
                if (arr != null) {
                    total += arr.length;
                }
            }
        }
        {
            for (DataEvent[] arr : this.carbEntries) {
                if (arr != null) {
                    total += arr.length;
                }
            }
        }
        {
            for (DataEvent[] arr : this.ketoneEntries) {
                if (arr != null) {
                    total += arr.length;
                }
            }
        }
        {
            for (DataEvent[] arr : this.eventEntries) {
                if (arr != null) {
                    total += arr.length;
                }
            }
        }
        {
            for (DataEvent[] arr : this.basalEntries) {
                if (arr != null) {
                    total += arr.length;
                }
            }
        }
        {
            for (DataEvent[] arr : this.bolusEntries) {
                if (arr != null) {
                    total += arr.length;
                }
            }
        }
        return total;
    }

    /**
     * Only the three pie chart types map to a holder; every other type gives null, as does a chart
     * that has not been set yet.
     */
    public ItemListHolder getChartFor(Constants.DataType dataType) {
        ItemListHolder collection = null;
        switch (dataType) {
            case PIE_CHART_INSULIN:
                collection = insulinPieChart;
                break;
            case PIE_CHART_CGM:
                collection = cgmPieChart;
                break;
            case PIE_CHART_BG:
                collection = bgPieChart;
                break;
            default:
                break;
        }
        return collection;
    }

    /**
     * Gives the profile's high glucose limit, with the same 0.01 fallback as the other profile
     * getters.
     */
    public float getThreshold() {
        if (this.stats != null) {
            return this.stats.glucoseHigh;
        }
        return 0.01f;
    }

    /**
     * Starts from the carb list and turns true when any of the other five lists holds a batch, so
     * the result is true when any list is non-empty.
     */
    public Boolean hasData() {
        Boolean c = !carbEntries.isEmpty();
        c = ketoneEntries.isEmpty() ? c : true;
        c = glucoseEntries.isEmpty() ? c : true;
        c = basalEntries.isEmpty() ? c : true;
        c = bolusEntries.isEmpty() ? c : true;
        return eventEntries.isEmpty() ? c : true;
    }

    /**
     * Sends a local broadcast inside the app under the action "newDataReceivedFromServer". The
     * extras "command" and "message" carry the event name and its text.
     */
    public final void broadcast(String commandName, String value) {
        Intent local = new Intent("newDataReceivedFromServer");
        local.putExtra("command", commandName);
        local.putExtra("message", value);
        LocalBroadcastManager.getInstance(context).sendBroadcast(local);
    }

    /**
     * On success, all cached data is dropped and settings are fetched again before
     * "profileUpdateOk" is sent. On failure, the error text goes out with "profileUpdateFailed".
     */
    public void onProfileUpdated(boolean success, String errorMsg) {
        if (success) {
            reset();
            broadcast("profileUpdateOk", "");
        } else {
            broadcast("profileUpdateFailed", errorMsg);
            // The check keeps the counter from going below zero when a failure arrives without a
            // matching increment.
            if (pendingRequests.get() > 0) {
                pendingRequests.decrementAndGet();
            }
        }
    }

    /**
     * Puts the range, cache, chart and basal state back to the values the constructor sets;
     * spanRequested and versionAccepted keep their values.
     */
    public void reset() {
        this.endTime = 0;
        this.startTime = 0;
        this.fromDate = null;
        this.toDate = null;

        this.initialized = false;
        this.profileRequested = false;
        this.loadedStart = Long.MAX_VALUE;
        this.loadedEnd = Long.MIN_VALUE;

        this.clearCaches();
        this.readings = null;
        this.profiles = null;
        this.bgPieChart = null;
        this.cgmPieChart = null;
        this.insulinPieChart = null;
        this.minBasal = Float.MAX_VALUE;
        this.maxBasal = Float.MIN_VALUE;
        this.chartCache = null;

        // Called with null dates, which fetchData passes through without shifting.
        // PATIENT_SETTINGS is not GLUCOSE_MEASURES, so the loaded range is left at its sentinels.
        this.fetchData(Constants.DataType.PATIENT_SETTINGS, null, null);
    }

    /**
     * Asks for the glucose span only once per initialization, with both dates set to now. reset
     * clears initialized, so the next call after a reset asks again.
     */
    public void startLoading() {
        if (!initialized) {
            this.spanRequested = false;
            instance.fetchData(Constants.DataType.GLUCOSE_SPAN, new Date(), new Date());
        }
        initialized = true;
    }

    /**
     * Asks for GLUCOSE_STANDARD_DAY over the same DATA_RANGE window that ends at endTime or now.
     */
    public void requestAverageDay() {
        Timber.d("Requesting avg day update");

        // last loaded data point or now
        final Date to = endTime > 0 ? new Date(endTime) : new Date();
        // time range in milliseconds
        final Date from = new Date(to.getTime() - Constants.DATA_RANGE);

        fetchData(Constants.DataType.GLUCOSE_STANDARD_DAY, from, to);
    }

    /**
     * Reads the counter atomically; it may change at once if another thread updates it.
     */
    public int getPendingCount() {
        return pendingRequests.get();
    }

    /**
     * When no start is set, returns a point half of Constants.TIME_SPAN before the current time.
     */
    public long getStartTime() {
        return (startTime > 0) ? startTime : new Date().getTime() - Constants.TIME_SPAN / 2;
    }

    /**
     * When no end is set, returns a point half of Constants.TIME_SPAN after the current time, so
     * with no data the two getters frame a span around now.
     */
    public long getEndTime() {
        return (endTime > 0) ? endTime : new Date().getTime() + Constants.TIME_SPAN / 2;
    }
}
