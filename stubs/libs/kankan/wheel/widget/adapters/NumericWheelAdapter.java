package kankan.wheel.widget.adapters;

import android.content.Context;

/**
 * Stand-in for the android-wheel library (kankan.wheel.widget), written from this app's callers.
 * The whole numbers from minValue to maxValue; item 0 is minValue. The context is taken in the
 * library's constructor shape; the text needs none.
 */
public class NumericWheelAdapter implements WheelViewAdapter {
    public final int minValue;
    public final int maxValue;

    public NumericWheelAdapter(Context context, int minValue, int maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    @Override
    public int getItemsCount() {
        return maxValue - minValue + 1;
    }

    @Override
    public CharSequence getItemText(int index) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        return Integer.toString(minValue + index);
    }
}
