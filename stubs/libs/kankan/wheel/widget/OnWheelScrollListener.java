/*
 * The stub WheelView calls onScrollingStarted from a touch and onScrollingFinished from an
 * animation frame.
 */
package kankan.wheel.widget;

/**
 * Stand-in for the android-wheel library (kankan.wheel.widget), written from this app's callers.
 * Told when the user starts scrolling the wheel and when it has come to rest on an item.
 */
public interface OnWheelScrollListener {
    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
