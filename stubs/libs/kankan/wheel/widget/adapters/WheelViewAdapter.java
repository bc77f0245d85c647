package kankan.wheel.widget.adapters;

/**
 * Stand-in for the android-wheel library (kankan.wheel.widget), written from this app's callers.
 * The items a WheelView shows, as text.
 */
public interface WheelViewAdapter {
    int getItemsCount();

    CharSequence getItemText(int index);
}
