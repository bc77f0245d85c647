/*
 * Single-method callback that delivers a result as a URL string.
 */
package app.clinic.model;

public interface ResultListener {
    void onResult(String url);
}
