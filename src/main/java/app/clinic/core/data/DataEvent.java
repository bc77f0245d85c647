/*
 * Holds one parsed reading entry and turns its array of server flag codes into boolean fields
 * once, in the constructor, by scanning the array for each known code. Callers then read the
 * booleans instead of searching the flags themselves; only the unknown-basal check is done on
 * demand. A null flag array leaves every boolean false.
 */
package app.clinic.core.data;

import app.constants.Constants;

/**
 * One reading entry from the server. timestamp is in milliseconds, or in seconds since midnight
 * for standard day entries. The is* values come from the entry's flag codes.
 */
public class DataEvent {
    // Flag codes the server sends with an entry; 1101-1103 (pen insulin kinds) are read in
    // DataManager.parseEntryType and GlucoseGraph.
    private static final int FLAG_CGM = 1001;
    private static final int FLAG_ESTIMATED = 1002;
    private static final int FLAG_OUT_OF_RANGE = 1003;
    private static final int FLAG_HIDDEN = 1004;
    private static final int FLAG_MINUTES = 1005;
    private static final int FLAG_AUTO_CORRECTION = 1201;
    private static final int FLAG_ABSOLUTE = 1202;
    private static final int FLAG_ALERT = 1203;
    private static final int FLAG_SUSPENDED = 1204;
    private static final int FLAG_PAUSED_START = 1205;
    private static final int FLAG_PAUSED_END = 1206;
    private static final int FLAG_UNKNOWN = 1207;

    public final Constants.EntryType entryType;
    public final long timestamp;
    public final double value;
    public final Flag[] flags;
    public final int durationMinutes;
    public final double extendedUnits;

    // glucose from a sensor, its estimated values and values beyond the sensor's range
    public final boolean isCgm;
    public final boolean isEstimated;
    public final boolean isOutOfRange;
    public final boolean isHidden;
    // the value is a number of minutes
    public final boolean isMinutes;
    // pump insulin: auto-correction bolus, absolute (not temporary) basal, alert, suspend and pause
    public final boolean isAutoCorrection;
    public final boolean isAbsolute;
    public final boolean isAlert;
    public final boolean isSuspended;
    public final boolean isPausedStart;
    public final boolean isPausedEnd;

    public DataEvent(Constants.EntryType type, long time, double value, Flag[] flags, int duration, double extendedValue) {
        this.entryType = type;
        this.timestamp = time;
        this.value = value;
        this.flags = flags;
        this.durationMinutes = duration;
        this.extendedUnits = extendedValue;

        // Each check is a linear scan of flags, so the constructor makes eleven passes. flags must
        // be assigned above before these lines run, because hasFlag reads the field.
        isCgm = hasFlag(FLAG_CGM);
        isEstimated = hasFlag(FLAG_ESTIMATED);
        isOutOfRange = hasFlag(FLAG_OUT_OF_RANGE);
        isHidden = hasFlag(FLAG_HIDDEN);
        isMinutes = hasFlag(FLAG_MINUTES);
        isAutoCorrection = hasFlag(FLAG_AUTO_CORRECTION);
        isAbsolute = hasFlag(FLAG_ABSOLUTE);
        isAlert = hasFlag(FLAG_ALERT);
        isSuspended = hasFlag(FLAG_SUSPENDED);
        isPausedStart = hasFlag(FLAG_PAUSED_START);
        isPausedEnd = hasFlag(FLAG_PAUSED_END);
    }

    // the basal rate of this entry is not known
    public boolean isUnknown() {
        // Unlike the other flags, this one is not cached in a field; each call scans the flag
        // array again.
        return hasFlag(FLAG_UNKNOWN);
    }

    /**
     * Returns true at the first flag whose code matches, so duplicate codes change nothing; a null
     * or empty flags array yields false.
     */
    private boolean hasFlag(int code) {
        if (flags != null) {
            for (Flag flag : flags) {
                if (flag.code == code) {
                    return true;
                }
            }
        }
        return false;
    }
}
