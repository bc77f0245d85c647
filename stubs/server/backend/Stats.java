package backend;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stands for the backend's reading store and statistics service: the answers of GET patient/data
 * (span, combined, standardday) and GET patient/statistics (score_card, bg/cgm/insulin pie charts,
 * cgm profile), computed from one user's stored readings over the requested range.
 */
final class Stats {
    static final DateTimeFormatter T = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    static final DateTimeFormatter SPACE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US);
    /** mg/dL per mmol/L, as the app converts (UserProfileFragment). */
    static final double MGDL = 18.016;
    static final String GREEN = "#43A047", ORANGE = "#FB8C00", RED = "#E53935", BLUE = "#1E88E5", PURPLE = "#8E24AA";

    /**
     * One stored entry. type: glucose (value in mg/dL), ketones (mmol/L), carb (g), insulin_basal,
     * insulin_bolus, insulin_pen (units; flags 1101 bolus, 1102/1103 basal), event (value 5000xx).
     * Times are naive local date-times, as the meters and the app use them.
     */
    static final class Reading {
        final String type;
        final LocalDateTime at;
        final double value;
        final boolean cgm;
        final List<Integer> flags = new ArrayList<>();

        Reading(String type, LocalDateTime at, double value, boolean cgm, int... flags) {
            this.type = type;
            this.at = at.withNano(0);
            this.value = value;
            this.cgm = cgm;
            for (int f : flags) this.flags.add(f);
        }

        String key() {
            return type + "|" + at + "|" + value + "|" + flags;
        }

        boolean basal() {
            return type.equals("insulin_basal") || type.equals("insulin_pen") && (flags.contains(1102) || flags.contains(1103));
        }

        boolean bolus() {
            return type.equals("insulin_bolus") || type.equals("insulin_pen") && flags.contains(1101);
        }
    }

    private final List<Reading> all;
    private final LocalDateTime from, to;
    private final boolean mmol;
    /** The user's goals in mg/dL. */
    private final double low, high;

    Stats(List<Reading> readings, Map<String, String> q, double goalMinMmol, double goalMaxMmol) {
        this.all = new ArrayList<>(readings);
        this.all.sort(Comparator.comparing(r -> r.at));
        this.from = time(q.get("date_from"), LocalDateTime.MIN);
        this.to = time(q.get("date_to"), LocalDateTime.MAX);
        this.mmol = "mmol_l".equals(q.get("unit"));
        this.low = goalMinMmol * MGDL;
        this.high = goalMaxMmol * MGDL;
    }

    /** A naive local "yyyy-MM-ddTHH:mm:ss" (a trailing zone is ignored), or the open end. */
    static LocalDateTime time(String s, LocalDateTime open) {
        try {
            return LocalDateTime.parse(s.length() > 19 ? s.substring(0, 19) : s, T);
        } catch (RuntimeException e) {
            return open;
        }
    }

    private List<Reading> inRange(String type, Boolean cgm) {
        List<Reading> out = new ArrayList<>();
        for (Reading r : all) {
            if (!r.at.isBefore(from) && !r.at.isAfter(to) && (type == null || r.type.equals(type)) && (cgm == null || r.cgm == cgm)) {
                out.add(r);
            }
        }
        return out;
    }

    /** A glucose value (mg/dL) in the requested unit: mmol/L to 1 decimal, mg/dL whole. */
    private double glucose(double mgdl) {
        return mmol ? Math.round(mgdl / MGDL * 10) / 10.0 : Math.round(mgdl);
    }

    private String show(double v) {
        return String.format(Locale.US, mmol ? "%.1f" : "%.0f", v);
    }

    /** type=span: first and last entry time, or "[]" when there is none. */
    Object span() {
        if (all.isEmpty()) return new ArrayList<>();
        return Json.obj("first_value_at", all.get(0).at.format(SPACE), "last_value_at", all.get(all.size() - 1).at.format(SPACE));
    }

    /** type=combined: every entry in the range, ascending. */
    List<Object> combined() {
        List<Object> out = new ArrayList<>();
        for (Reading r : inRange(null, null)) out.add(entry(r));
        return out;
    }

    private Map<String, Object> entry(Reading r) {
        List<Integer> flags = new ArrayList<>(r.flags);
        if (r.cgm) flags.add(1001); // the app's flag for a sensor (CGM) value
        Map<String, Object> e = Json.obj("type", r.type, "created_at", r.at.format(T),
                "value", r.type.equals("glucose") ? glucose(r.value) : r.value, "flags", flags);
        if (r.type.equals("insulin_bolus")) e.put("total_value", r.value); // no extended part
        return e;
    }

    /** type=standardday: the glucose entries of the range, ordered by time of day. */
    List<Object> standardDay() {
        List<Reading> g = inRange("glucose", null);
        g.sort(Comparator.comparing(r -> r.at.toLocalTime()));
        List<Object> out = new ArrayList<>();
        for (Reading r : g) out.add(entry(r));
        return out;
    }

    /**
     * type=score_card: average, sd and intarget per source ("bg" meter, "cgm"), "{}" without
     * glucose in the range. activitytarget is null: this backend holds no activity data.
     */
    Object scorecard() {
        Map<String, Object> avg = new LinkedHashMap<>(), sd = new LinkedHashMap<>(), in = new LinkedHashMap<>();
        for (boolean cgm : new boolean[]{false, true}) {
            List<Reading> g = inRange("glucose", cgm);
            if (g.isEmpty()) continue;
            String key = cgm ? "cgm" : "bg", provider = cgm ? "CGM" : "Meter", unit = mmol ? "mmol/L" : "mg/dL";
            double sum = 0, sq = 0, mg = 0;
            int inTarget = 0;
            for (Reading r : g) {
                double v = mmol ? r.value / MGDL : r.value;
                sum += v;
                sq += v * v;
                mg += r.value;
                if (r.value >= low && r.value <= high) inTarget++;
            }
            int n = g.size();
            double mean = sum / n, dev = Math.sqrt(Math.max(0, sq / n - mean * mean)), meanMg = mg / n;
            int cv = (int) Math.min(100, Math.round(dev / mean * 100)), pct = Math.round(inTarget * 100f / n);
            avg.put(key, card(mean, meanMg < low ? RED : meanMg > high ? ORANGE : GREEN, show(mean),
                    (int) Math.min(100, Math.round(meanMg / high * 100)), unit, provider));
            sd.put(key, card(dev, cv <= 36 ? GREEN : ORANGE, show(dev), cv, unit, provider));
            in.put(key, card(pct, pct >= 70 ? GREEN : pct >= 50 ? ORANGE : RED, Integer.toString(pct), pct, "%", provider));
        }
        if (avg.isEmpty()) return new LinkedHashMap<>();
        return Json.obj("average", avg, "sd", sd, "intarget", in, "activitytarget", null);
    }

    private static Map<String, Object> card(double amount, String color, String display, int percentage, String unit, String provider) {
        return Json.obj("amount", Math.round(amount * 100) / 100.0, "color", color, "display_value", display,
                "percentage", percentage, "unit", unit, "provider", provider);
    }

    /** bg_pie_chart / cgm_pie_chart: how many glucose values fell below, in and above the goals. */
    Object glucosePie(boolean cgm) {
        int lo = 0, in = 0, hi = 0;
        for (Reading r : inRange("glucose", cgm)) {
            if (r.value < low) lo++;
            else if (r.value > high) hi++;
            else in++;
        }
        return pie(new double[]{lo, in, hi}, new String[]{"below_target", "within_range", "above_target"}, new String[]{RED, GREEN, ORANGE});
    }

    /** insulin_pie_chart: units of basal and of bolus insulin given in the range. */
    Object insulinPie() {
        double basal = 0, bolus = 0;
        for (Reading r : inRange(null, null)) {
            if (r.basal()) basal += r.value;
            else if (r.bolus()) bolus += r.value;
        }
        return pie(new double[]{Math.round(basal * 10) / 10.0, Math.round(bolus * 10) / 10.0}, new String[]{"basal", "bolus"}, new String[]{BLUE, PURPLE});
    }

    private static Object pie(double[] values, String[] desc, String[] colors) {
        List<Object> v = new ArrayList<>(), d = new ArrayList<>(), c = new ArrayList<>();
        for (int k = 0; k < values.length; k++) {
            v.add(values[k]);
            d.add(desc[k]);
            c.add(colors[k]);
        }
        return Json.obj("values", v, "value_desc", d, "color", c);
    }

    /**
     * type=cgm (the app asks for 24 slots, CGM only): for each hour of the day, the quantiles of
     * its CGM values, zeros where it has none. start_time carries the range's first day.
     */
    List<Object> profile() {
        List<List<Double>> hours = new ArrayList<>();
        for (int h = 0; h < 24; h++) hours.add(new ArrayList<>());
        for (Reading r : inRange("glucose", true)) hours.get(r.at.getHour()).add(mmol ? r.value / MGDL : r.value);
        List<Object> out = new ArrayList<>();
        for (int h = 0; h < 24; h++) {
            List<Double> b = hours.get(h);
            if (b.isEmpty()) b.add(0.0);
            Collections.sort(b);
            out.add(Json.obj("start_time", from.toLocalDate().atTime(h, 0).format(T), "min", q(b, 0), "quart_10", q(b, .1),
                    "quart_25", q(b, .25), "quart_75", q(b, .75), "quart_90", q(b, .9), "max", q(b, 1), "median", q(b, .5)));
        }
        return out;
    }

    /** The p-quantile of sorted values, linearly interpolated, to 2 decimals. */
    private static double q(List<Double> sorted, double p) {
        double pos = p * (sorted.size() - 1);
        int lo = (int) Math.floor(pos), hi = (int) Math.ceil(pos);
        double v = sorted.get(lo) + (sorted.get(hi) - sorted.get(lo)) * (pos - lo);
        return Math.round(v * 100) / 100.0;
    }
}
