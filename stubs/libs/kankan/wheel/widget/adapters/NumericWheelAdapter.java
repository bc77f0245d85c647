/*
 * Turns item index i into the text of minValue + i with no range check, whereas the library
 * returns null for an index outside its items.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;

/**
 * Stand-in for the android-wheel library (kankan.wheel.widget), written from this app's callers.
 * The items a WheelView shows: the whole numbers from minValue to maxValue, as text; item 0 is
 * minValue. The context is taken in the library's constructor shape; the text needs none.
 */
public class NumericWheelAdapter {
    private final int minValue;
    private final int maxValue;

    public NumericWheelAdapter(Context context, int minValue, int maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public int getItemsCount() {
        return maxValue - minValue + 1;
    }

    public CharSequence getItemText(int index) {
        return Integer.toString(minValue + index);
    }
}
