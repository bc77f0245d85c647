package app.network.api;

/**
 * Listener for authentication events
 */
public interface AuthListener {
    /**
     * Get called when we are logged out of the application
     */
    void onUnauthorized();

    /**
     * Get called when we are loading data from the server
     *
     * @param loading If we are starting to load some data
     */
    void setLoading(Boolean loading);
}
