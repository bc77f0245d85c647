/*
 * Runs one server call off the main thread for the DataManager behind view: it either fetches one
 * data type for an optional date range, or sends profile changes. doInBackground calls the API
 * client. Fetch replies go to onPostRequest, which parses them into shared DataManager fields and
 * broadcasts an event name so listeners refresh. Profile-update replies are reported through
 * onProfileUpdated. onPostExecute then dismisses the progress dialog and shows a connection toast
 * for an empty reply, while the AuthListener callbacks reset the session and toggle the spinner
 * through local broadcasts.
 */
package app.network;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;

import com.fenlevio.fenlevio.R;

import app.clinic.model.AppVersionCheck;
import app.clinic.model.ConsentInfo;
import app.clinic.model.ClinicInfo;
import app.clinic.model.DataManager;
import app.clinic.data.model.ProfileSetting;
import app.clinic.model.ReadingGroups;
import app.clinic.model.ServerConfig;
import app.clinic.model.TripleText;
import app.clinic.model.UserProfile;
import app.clinic.core.data.DataEvent;
import app.constants.Constants.DataType;
import app.constants.Constants.EntryType;
import app.constants.Constants.ProfileType;
import app.network.api.FenlevioApiClient;
import app.network.api.AuthListener;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import timber.log.Timber;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import common.util.helper.AppHelper;

/**
 * Raw AsyncTask, so doInBackground takes and returns Object; both return paths give a boxed
 * boolean, which onPostExecute unboxes as the show-error flag.
 */
public class DataSyncTask extends AsyncTask implements AuthListener{
    /**
     * Set only by the fetch constructor; when non-null it selects the fetch path in doInBackground
     * and the branch taken in onPostRequest.
     */
    public DataType request = null;
    /**
     * Set only by the profile-update constructor; USER_PROFILE makes doInBackground treat the
     * reply as an update result instead of handing it to onPostRequest.
     */
    public ProfileType profileType = null;
    /**
     * Optional fetch bounds; a null bound is passed to the API as null rather than as a formatted
     * timestamp.
     */
    public Date startDate = null, endDate = null;
    public Map<String, Object> params = null;
    /**
     * Must be a DataManager at runtime, because every callback casts it; any other SyncCallback
     * fails with ClassCastException.
     */
    public final SyncCallback view;
    /**
     * A null patient makes doInBackground skip all work and return true, which shows the
     * connection toast unless the request is the app version check.
     */
    public final UserProfile patient;
    public final TripleText preferences;
    public final ServerConfig settings;


    /**
     * Fetch mode: profileType and params stay null, so doInBackground calls fetchData.
     */
    public DataSyncTask(DataType request, Date from, Date to, ServerConfig settings, TripleText pref, UserProfile ctrl, SyncCallback view) {

        this.startDate = from;
        this.endDate = to;
        this.request = request;
        this.settings = settings;
        this.preferences = pref;
        this.patient = ctrl;
        this.view = view;
    }

    /**
     * Profile-update mode: request stays null, so doInBackground sends params through
     * updatePatient.
     */
    public DataSyncTask(ProfileType profileType, Map<String, Object> params,
                        ServerConfig settings, TripleText pref, UserProfile ctrl, SyncCallback view) {

        this.params = params;
        this.profileType = profileType;
        this.settings = settings;
        this.preferences = pref;
        this.patient = ctrl;
        this.view = view;
    }

    @Override
    public void onUnauthorized() {
        // Fetches the shared session through the DataManager singleton for this context and passes
        // it to AppHelper to reset when the API client reports an unauthorized reply.
        DataManager model = (DataManager) view;
        TripleText session = DataManager.getInstance(model.context).session;
        AppHelper.resetSession(model.context, session);
    }

    /**
     * Show/hide the loading spinner
     * @param visible whether to show the spinner or not
     */
    @Override
    public void setLoading(Boolean visible) {
        DataManager model = (DataManager) view;
        // Receivers registered for this local action read the command extra to show or hide the
        // spinner; the broadcast never leaves the app process.
        Intent intent = new Intent("handleSpinnerUpdate");
        if (visible) {
            intent.putExtra("command", "showSpinner");
        } else {
            intent.putExtra("command", "hideSpinner");
        }
        LocalBroadcastManager.getInstance(model.context).sendBroadcast(intent);
    }

    @Override
    public Object doInBackground(Object[] voids) {
        // Starts true so the early exits (no patient, or neither mode set) report an error.
        boolean showError = true;
        if (null != patient) {
            String data = "";
            if (request != null) {
                FenlevioApiClient api = new FenlevioApiClient(preferences, settings, patient, this);
                // The pattern has no zone, so bounds are formatted in the device's default time
                // zone; Locale.US keeps the digits ASCII.
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                String fromDate = startDate != null ? format.format(startDate) : null;
                String toDate = endDate != null ? format.format(endDate) : null;
                data = api.fetchData(request, fromDate, toDate, 0);
            } else if (profileType != null) {
                FenlevioApiClient api = new FenlevioApiClient(preferences, settings, patient, this);
                data = api.updatePatient(params, patient.getGlucoseUnit());
            } else { // not inited properly...
                return showError;
            }
            // An empty reply is the only failure signal onPostExecute sees; a JSON error reply
            // still counts as success here.
            showError = data.equalsIgnoreCase("");
            // Tested on profileType, so in fetch mode (profileType null) control falls to the else
            // branch and onPostRequest.
            if (profileType == ProfileType.USER_PROFILE) {
                Timber.d("Result from update was: %s", data);
                try {
                    JSONObject profile = new JSONObject(data);
                    // Worked example: details {"email":{"code":3,"desc":"bad"},"note":"x"} yields
                    // "email:3bad:3"; the non-object note is skipped, and a comma goes before each
                    // later object entry.
                    if (profile.has("error")) {
                        JSONObject details = profile.getJSONObject("details");
                        StringBuilder e = new StringBuilder();
                        Iterator<String> keys = details.keys();
                        int n = 0;
                        while (keys.hasNext()) {
                            String key = keys.next();
                            if (details.get(key) instanceof JSONObject) {
                                ++n;
                                JSONObject ele = details.getJSONObject(key);
                                String error = ele.getInt("code")+ele.getString("desc");
                                if (n > 1) {
                                    e.append(",");
                                }
                                e.append(key).append(":").append(error).append(":").append(ele.getInt("code"));
                            }
                        }
                        DataManager model = (DataManager) view;
                        model.onProfileUpdated(false, e.toString());
                    } else {
                        DataManager model = (DataManager) view;
                        model.onProfileUpdated(true, "");
                    }
                } catch (JSONException e) {
                    // A reply that is not valid JSON is passed through unchanged as the failure
                    // message.
                    DataManager model = (DataManager) view;
                    model.onProfileUpdated(false, data);
                    Timber.e(e);
                }
            } else {
                // Parse and initialize
                if (data.compareTo("null") != 0 && request != null) {
                    onPostRequest(data, request);
                }
            }
        }
        return showError;
    }

    @Override
    public void onPostExecute(Object o) {
        int code;
        boolean showError = (boolean) o;

        // The version check fails quietly; any other empty reply shows the connection-problem
        // toast.
        if (showError && request != DataType.APP_VERSION_REQUEST) {
            // error happened
            code = R.string.server_or_internet_problem;
        } else {
            // -1 is the no-toast sentinel; string resource ids are positive, so the later code >
            // -1 test separates the two cases.
            code = -1;
        }
        DataManager model = (DataManager) view;
        if (model.progressDialog != null) {
            model.progressDialog.dismiss();
        }
        if (code > -1) {
            Context context = model.context;
            model.showToast(context, context.getResources().getString(code));
        }
    }


    /**
     * Runs on the background thread inside doInBackground; each branch stores its parsed result on
     * the DataManager and broadcasts an event name for listeners.
     */
    private void onPostRequest(String data, DataType dataTyped) {
        DataManager model = (DataManager) view;
        // Branches on the constant's ordinal, so the case numbers follow DataType's declaration
        // order; reordering its constants would route replies to the wrong branch.
        switch (dataTyped.ordinal()) {
            case 0: {
                Boolean doneLoading = true;

                // Set before any parsing, so these flags change even when the reply is empty or
                // unparsable.
                model.profileRequested = true;
                model.initialized = false;
                // An empty or "[]" reply leaves the stored range untouched.
                if (!data.equalsIgnoreCase("") && !data.equalsIgnoreCase("[]")) {
                    Date firstDataDate = new Date();
                    Date lastDataDate = new Date();
                    SimpleDateFormat rfc3339 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    try {
                        JSONObject po = new JSONObject(data);
                        // Both keys are required; if either is missing, getString throws
                        // JSONException and the stored range stays unchanged.
                        String smallestDate = po.getString("first_value_at");
                        String largestDate = po.getString("last_value_at");
                        try {
                            // If parsing fails, that bound stays at the current time, so the range
                            // can widen up to now.
                            firstDataDate = rfc3339.parse(smallestDate);
                            lastDataDate = rfc3339.parse(largestDate);
                        } catch (ParseException e) {
                            Timber.e(e);
                        }
                        // The stored range only widens: fromDate moves earlier and toDate later,
                        // never the reverse. For example, stored days 1 to 10 and reply days 5 to
                        // 12 give days 1 to 12.
                        if (model.fromDate == null) {
                            model.fromDate = new Date();
                            model.fromDate = firstDataDate;
                        } else if (firstDataDate.before(model.fromDate)) {
                            model.fromDate = firstDataDate;
                        }

                        if (model.toDate == null) {
                            model.toDate = new Date();
                            model.toDate = lastDataDate;
                        } else if (lastDataDate.after(model.toDate)) {
                            model.toDate = lastDataDate;
                        }
                    } catch (JSONException e) {
                        Timber.e(e);
                    }
                }
                // With no known range (an empty first reply), startTime is zeroed and none of the
                // follow-up requests are made.
                if (model.fromDate != null && model.toDate != null) {
                    // Data was fetched
                    model.startTime = model.fromDate.getTime();
                    model.endTime = model.toDate.getTime();
                    // Never let the range end in the future
                    Date testEnd = new Date();
                    // Example: a toDate one hour ahead of the device clock gives an endTime equal
                    // to now.
                    if (model.endTime > testEnd.getTime())
                        model.endTime = testEnd.getTime();
                    model.broadcast("span_updated", "");
                    model.requestScorecardData();
                    model.requestAverageDay();

                    model.clearCaches();

                    // Takes the clamped endTime, so lastUpdated never lies in the future.
                    model.stats.lastUpdated = model.endTime;
                    // Load data considering range
                    Calendar cal = Calendar.getInstance();
                    Date endDate_d = new Date(model.getEndTime());
                    cal.setTime(endDate_d);
                    // Only the five days ending at endTime are fetched here; an endTime at noon on
                    // day 10 gives a start at noon on day 5.
                    cal.add(Calendar.DATE, -5);
                    Date startDate_d = new Date(cal.getTimeInMillis());
                    model.extendLoadedRange(endDate_d, endDate_d, doneLoading);
                    model.fetchData(DataType.GLUCOSE_MEASURES, startDate_d, endDate_d);
                    model.requestData(DataType.PIE_CHART_BG);
                    model.requestData(DataType.PIE_CHART_CGM);
                    model.requestData(DataType.PIE_CHART_INSULIN);

                } else {
                    model.startTime = 0;
                }
                break;
            }
            case 1: {
                long start = System.nanoTime();
                JSONArray readings = model.parseJsonArray(data, DataType.GLUCOSE_MEASURES);
                if (readings.length() > 0) {
                    DataEvent[] parsedReadings = model.parseMeasurements(readings, false);
                    // One parse of the reply is split by filterByType into per-type arrays, each
                    // added and logged with its own success flag.
                    DataEvent[] readingsFetched = model.filterByType(EntryType.GLUCOSE, parsedReadings);
                    DataEvent[] bolusReadings;
                    DataEvent[] basalReadings;
                    // stats.usesPen is set from "selected_insulin_therapy" equal to "pen" when the
                    // user profile is parsed, which chooses pen or pump insulin entry types.
                    if (model.stats.usesPen) {
                        bolusReadings = model.filterByType(EntryType.INSULIN_PEN_BOLUS, parsedReadings);
                        basalReadings = model.filterByType(EntryType.INSULIN_PEN_BASAL, parsedReadings);
                    } else {
                        bolusReadings = model.filterByType(EntryType.INSULIN_BOLUS, parsedReadings);
                        basalReadings = model.filterByType(EntryType.INSULING_BASAL, parsedReadings);
                    }
                    DataEvent[] carbsFetched = model.filterByType(EntryType.CARB, parsedReadings);
                    DataEvent[] ketonesFetched = model.filterByType(EntryType.KETONE, parsedReadings);
                    DataEvent[] eventsFetched = model.filterByType(EntryType.EVENT, parsedReadings);
                    boolean success = model.addMeasurements(readingsFetched);
                    boolean success2 = model.addMeasurements(bolusReadings);
                    boolean success3 = model.addMeasurements(carbsFetched);
                    boolean success4 = model.addMeasurements(ketonesFetched);
                    boolean success5 = model.addMeasurements(basalReadings);
                    boolean success6 = model.addMeasurements(eventsFetched);
                    Timber.d("Add %d glucose: %b", readingsFetched.length, success);
                    Timber.d("Add %d bolus: %b", bolusReadings.length, success2);
                    Timber.d("Add %d carb: %b", carbsFetched.length, success3);
                    Timber.d("Add %d ketone: %b", ketonesFetched.length, success4);
                    Timber.d("Add %d basal: %b", basalReadings.length, success5);
                    Timber.d("Add %d events: %b", eventsFetched.length, success6);
                }
                // nanoTime difference divided by 1,000,000 gives milliseconds.
                Timber.d("Receive data took: %f ms", (System.nanoTime() - start)/1000000f);
                // The glucose event and spanRequested are set even when the reply held no
                // readings.
                model.broadcast("glucose", "");
                model.spanRequested = true;
                break;
            }
            case 2: {
                // Replaces the stored readings outright rather than merging with them.
                model.readings = model.parseMeasurements(model.parseJsonArray(data, DataType.GLUCOSE_STANDARD_DAY), true);
                Timber.d("Received new standard day data");
                model.broadcast("std_day", "");
                break;
            }
            case 4: {
                // The bg, cgm and insulin pie branches share parseChartData and differ only in the
                // field they fill and the broadcast's second argument.
                model.bgPieChart = model.parseChartData(data);
                model.broadcast("piechart", "bg");
                break;
            }
            case 5: {
                model.cgmPieChart = model.parseChartData(data);
                model.broadcast("piechart", "cgm");
                break;
            }
            case 3: {
                // Each scorecard section stays null unless the reply holds a JSON object under its
                // key.
                JSONObject activitytarget = null;
                JSONObject sdCache = null;
                JSONObject intarget = null;
                JSONObject averageCache = null;
                ReadingGroups scorecardData = null;
                try {
                    // A "{}" reply leaves chartCache null but still broadcasts, so listeners must
                    // handle a missing scorecard.
                    if (!data.equalsIgnoreCase("{}")) {
                        JSONObject po = new JSONObject(data);
                        // po.get throws when a key is absent, so a reply missing any of the four
                        // keys lands in the catch and leaves chartCache null; a present non-object
                        // value only nulls that one section.
                        if (po.get("activitytarget") instanceof JSONObject)
                            activitytarget = po.getJSONObject("activitytarget");
                        if (po.get("sd") instanceof JSONObject)
                            sdCache = po.getJSONObject("sd");
                        if (po.get("average") instanceof JSONObject)
                            averageCache = po.getJSONObject("average");
                        if (po.get("intarget") instanceof JSONObject)
                            intarget = po.getJSONObject("intarget");
                        scorecardData = new ReadingGroups(averageCache, sdCache, intarget, activitytarget, model.context);
                    }
                } catch (JSONException e) {
                    Timber.e(e);
                }
                model.chartCache = scorecardData;
                model.broadcast("scorecard", "");
                break;
            }
            case 6: {
                model.insulinPieChart = model.parseChartData(data);
                model.broadcast("piechart", "insulin");
                break;
            }
            case 7: {
                // Updates the shared UserProfile in place; each field changes only when its key is
                // present, so absent keys keep their earlier values.
                UserProfile stats = model.stats;
                JSONObject po = null;
                boolean mmolUnit = false;
                try {
                    po = new JSONObject(data);
                    if (po.has("uom")) {
                        // Case-insensitive, so "MMOL_L" also selects mmol units; any other value
                        // clears the flag.
                        mmolUnit = po.getString("uom").equalsIgnoreCase("mmol_l");
                        stats.useMmolUnits = mmolUnit;
                    }
                    if (po.has("first_name")) {
                        stats.firstName = po.getString("first_name");
                    }
                    if (po.has("last_name")) {
                        stats.lastName = po.getString("last_name");
                    }
                    if (po.has("height")) {
                        // Integer division truncates: a height of 1755 gives 175, and a weight of
                        // 72500 gives 72.
                        stats.heightCm = po.getInt("height")/10;
                    }
                    if (po.has("weight")) {
                        stats.weightKg = po.getInt("weight")/1000;
                    }
                    if (po.has("gender")) {
                        stats.gender = po.getString("gender");
                    }
                    if (po.has("goal_min")) {
                        stats.glucoseLow = (float) po.getDouble("goal_min");
                    }
                    if (po.has("goal_max")) {
                        stats.glucoseHigh = (float) po.getDouble("goal_max");
                    }
                    if (po.has("diabetes_type")) {
                        stats.diabetesType = po.getString("diabetes_type");
                    }
                    if (po.has("selected_insulin_therapy")) {
                        stats.insulinTherapy = po.getString("selected_insulin_therapy");
                    }
                    if (po.has("date_of_birth")) {
                        SimpleDateFormat rfc3339 = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                        // Defaults to the current time, which remains if the date string fails to
                        // parse.
                        stats.birthDate = new Date();
                        try {
                            stats.birthDate = rfc3339.parse(po.getString("date_of_birth"));
                        } catch (ParseException e) {
                            Timber.e(e);
                        }
                    }
                    if (po.has("country")) {
                        stats.country = po.getString("country");
                    }
                    if (po.has("hba1c")) {
                        try {
                            // getInt truncates a fractional number, so 7.9 is stored as "7"; a
                            // value it cannot read as a number clears hasHba1c instead of aborting
                            // the whole parse.
                            int hba1c = po.getInt("hba1c");
                            stats.hba1c = ""+hba1c;
                            stats.hasHba1c = true;
                        } catch (JSONException ex) {
                            stats.hasHba1c = false;
                        }
                    }
                    if (po.has("diabetes_debut")) {
                        stats.diabetesDebut = po.getInt("diabetes_debut");
                    }
                    if (po.has("treatment")) {
                        // Flags are reset before the loop, so only listed types stay set; matching
                        // ignores case but not spaces, so "oral, diet" sets oral only.
                        String[] treatmentTypes = po.getString("treatment").split(",");
                        stats.dietTreatment = false; // diet
                        stats.oralTreatment = false; // oral
                        stats.insulinTreatment = false; // insulin
                        stats.otherTreatment = false; // other
                        for (String type : treatmentTypes) {
                            if (type.equalsIgnoreCase("oral")) {
                                stats.oralTreatment = true;
                            } else if (type.equalsIgnoreCase("insulin")) {
                                stats.insulinTreatment = true;
                            } else if (type.equalsIgnoreCase("other")) {
                                stats.otherTreatment = true;
                            } else if (type.equalsIgnoreCase("diet")) {
                                stats.dietTreatment = true;
                            }
                        }
                    }
                    if (po.has("selected_insulin_therapy")) {
                        // Exact, case-sensitive match, unlike the uom check above.
                        stats.usesPen = po.getString("selected_insulin_therapy").compareTo("pen") == 0;
                    }
                    // Figure out available consents
                    if (po.has("consents")) {
                        // Rebuilt from scratch: marketing goes to its own field, and other names
                        // are kept only if supportedPumps lists them; entries are keyed by name,
                        // so a repeated name keeps the last entry.
                        stats.consentsByType.clear();
                        JSONArray entries = po.getJSONArray("consents");
                        for (int i=0; i < entries.length(); ++i) {
                            JSONObject entry = entries.getJSONObject(i);
                            String name = entry.getString("name");
                            ConsentInfo consent = new ConsentInfo(name,
                                    entry.getBoolean("required"), entry.getString("consent"),
                                    entry.getString("date"));
                            if (name.equals("marketing")) {
                                stats.marketingConsent = consent;
                            } else if (UserProfile.supportedPumps.contains(entry.getString("name"))) {
                                stats.consentsByType.put(consent.name, consent);
                            }
                        }
                    }
                    if (po.has("shared_clinics")) {
                        stats.sharedClinics.clear();
                        // An array value, such as an empty list, leaves sharedClinics empty; only
                        // an object with linked_clinics adds clinics.
                        if (po.get("shared_clinics").getClass() != JSONArray.class) {
                            JSONObject clinics = po.getJSONObject("shared_clinics");
                            if (clinics.has("linked_clinics")) {
                                JSONArray entries = clinics.getJSONArray("linked_clinics");
                                for (int i = 0; i < entries.length(); ++i) {
                                    JSONObject entry = entries.getJSONObject(i);
                                    ClinicInfo clinic = new ClinicInfo(entry.getString("clinic_id"),
                                            entry.getString("name"));
                                    stats.sharedClinics.add(clinic);
                                }
                            }
                        }
                    }

                } catch (JSONException e) {
                    // A parse failure stops at the failing key, yet the edit fields below are
                    // still reset and userinfo is still broadcast.
                    Timber.e(e);
                }

                // Resets the pending edit fields; goal limits, unit and the HbA1c flag copy the
                // values just stored, so an edit starts from them.
                stats.editedFirstName = "";
                stats.editedLastName = "";
                stats.editedGender = "";
                stats.editedBirthDate = null;
                stats.editedWeight = 0;
                stats.editedHeight = 0;
                stats.editedDiabetesType = "";
                stats.editedInsulinTherapy = "";
                stats.editedDiabetesDebut = 0;
                stats.editedGoalMin = stats.glucoseLow;
                stats.editedGoalMax = stats.glucoseHigh;
                stats.editedUseMmolUnits = stats.useMmolUnits;
                stats.editedHba1c = "";
                stats.editedHasHba1c = stats.hasHba1c;

                // Decrements only while positive, so the counter does not drop below zero.
                if (model.pendingRequests.get() > 0) {
                    model.pendingRequests.decrementAndGet();
                }

                model.broadcast("userinfo", "");
                break;
            }
            case 8: {
                // This switch runs on the background thread, so the version check is posted to the
                // main looper to run on the UI thread.
                Handler mLocalHandler = new Handler(model.context.getMainLooper());
                mLocalHandler.post(new AppVersionCheck(model, data));
                break;
            }
            case 9: {
                JSONArray dataSet = model.parseJsonArray(data, DataType.GLUCOSE_WAVE_DATA);
                // The 24 slots are filled in reply order, not by hour; slots past the reply's
                // length stay null.
                ProfileSetting[] profilesFetched = new ProfileSetting[24];

                SimpleDateFormat rfc3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                Calendar cal = Calendar.getInstance();
                for (int i = 0; i < dataSet.length(); ++i) {
                    ProfileSetting profiles = new ProfileSetting();
                    try {
                        String start = dataSet.getJSONObject(i).getString("start_time");
                        profiles.lowest = dataSet.getJSONObject(i).getDouble("min");
                        profiles.percentile10 = dataSet.getJSONObject(i).getDouble("quart_10");
                        profiles.percentile25 = dataSet.getJSONObject(i).getDouble("quart_25");
                        profiles.percentile75 = dataSet.getJSONObject(i).getDouble("quart_75");
                        profiles.percentile90 = dataSet.getJSONObject(i).getDouble("quart_90");
                        profiles.highest = dataSet.getJSONObject(i).getDouble("max");
                        profiles.modal = dataSet.getJSONObject(i).getDouble("median");
                        try {

                            cal.setTime(rfc3339.parse(start));
                            // Stores the hour as a fraction of a day, with minutes dropped: 06:00
                            // gives 0.25, and 18:30 gives 0.75.
                            profiles.time = ((float) cal.get(Calendar.HOUR_OF_DAY))/24f;
                        } catch (ParseException e) {
                            Timber.e(e);
                        }
                    } catch (JSONException e) {
                        // A missing field stops that entry's remaining reads, but the partly
                        // filled object still takes its slot.
                        Timber.e(e);
                    }
                    profilesFetched[i] = profiles;
                }
                model.profiles = profilesFetched;
                Timber.d("Received new Wave data");
                model.broadcast("wave_data", "");
                break;
            }
            default:
                break;

        }
    }
}
