/*
 * Immutable value holder for one pie slice; all three fields are set once in the constructor and
 * never change.
 */
package app.clinic.core.data;

/**
 * One pie chart item: its name from the server, its value and its colour.
 */
public class ChartPoint {
    public final String name;
    public final float value;
    public final int color;

    public ChartPoint(String name, float value, int color) {
        this.name = name;
        this.value = value;
        this.color = color;
    }
}
