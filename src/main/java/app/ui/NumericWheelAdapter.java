/*
 * Appends suffix to whatever text the wheel library's numeric adapter gives for an index. For
 * example, base text "72" with suffix " kg" shows "72 kg", and a null suffix would show as
 * "72null".
 */
package app.ui;

import android.content.Context;

/**
 * Numeric wheel items from min to max, each followed by a unit suffix such as "'" or " kg".
 */
public class NumericWheelAdapter extends kankan.wheel.widget.adapters.NumericWheelAdapter {
    public final String suffix;

    public NumericWheelAdapter(Context context, int min, int max, String suffix) {
        super(context, min, max);
        this.suffix = suffix;
    }

    @Override
    public CharSequence getItemText(int index) {
        return super.getItemText(index) + suffix;
    }
}
