/*
 * Callback receiving the year, month and day chosen in a date picker.
 */
package app.network;

public interface DateSetListener {
    void onDateSelected(int year, int month, int day);
}
