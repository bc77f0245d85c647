/*
 * Sorts activity modes in ascending order of interval start. Modes starting at the same
 * millisecond compare equal, so a stable sort keeps their input order.
 */
package app.clinic.data.core;

import java.util.Comparator;

import app.clinic.model.UserActivityMode;

/**
 * Orders activity modes by the start of their interval.
 */
public class RecordComparator implements Comparator<UserActivityMode> {
    @Override
    public int compare(UserActivityMode a, UserActivityMode b) {
        return Long.compare(a.interval.getStartMillis(), b.interval.getStartMillis());
    }
}
