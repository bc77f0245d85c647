/*
 * Plain mutable holder: every field is public and set directly, with no checks. The seven tangent
 * points pair one to one with the seven glucose values and stay null until they are assigned.
 */
package app.clinic.data.model;

import android.graphics.PointF;

/**
 * One hourly slot of the CGM glucose profile: time as a fraction of the day and the glucose
 * percentiles. The tangents are filled in by StandardDayGraph when it draws the curves.
 */
public class ProfileSetting {
    public float time;
    public double lowest;
    public double percentile10;
    public double percentile25;
    public double percentile75;
    public double percentile90;
    public double highest;
    public double modal;

    public PointF lowestTangent;
    public PointF percentile10Tangent;
    public PointF percentile25Tangent;
    public PointF percentile75Tangent;
    public PointF percentile90Tangent;
    public PointF highestTangent;
    public PointF modalTangent;
}
