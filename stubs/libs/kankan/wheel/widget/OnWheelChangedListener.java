/*
 * The stub WheelView passes item indexes as both old and new values.
 */
package kankan.wheel.widget;

/**
 * Stand-in for the android-wheel library (kankan.wheel.widget), written from this app's callers.
 * Told whenever the wheel's current item changes, by setCurrentItem or by scrolling.
 */
public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
