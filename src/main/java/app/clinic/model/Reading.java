/*
 * One reading's display fields, prefilled with placeholders that stay when JSON parsing fails.
 */
package app.clinic.model;

import android.graphics.Color;

public class Reading {
    public int percentage = 0;
    public String unit = "NA";
    public String provider = "NA";
    public int color = Color.parseColor("#444444");
    public String displayValue = "-";
}
