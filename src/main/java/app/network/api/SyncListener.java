package app.network.api;

/**
 * Interface for updating the UI when sync is complete
 */
public interface SyncListener {
    /**
     * Update the GUI when the uploads are complete
     */
    void onSyncComplete();

    /**
     * Update the GUI with the result of an upload
     *
     * @param success True if the upload succeeded
     * @param errorCode The error code for which the upload ended with
     */
    void onUploadResult(boolean success, int errorCode);

    /**
     * The insulin brand used is not supported, user intervention needed
     */
    void onInsulinBrandPrompt(String[] supportedBrands, String penSerial);

    /**
     * Get called when the server answers that we are not authorized
     */
    void onUnauthorized();

    /**
     * Get called when loading data from the server starts or stops
     *
     * @param loading If we are starting to load some data
     */
    void onLoadingChanged(Boolean loading);
}
