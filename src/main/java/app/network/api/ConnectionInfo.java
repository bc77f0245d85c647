package app.network.api;

/**
 * Provides information about the current connection
 */
public interface ConnectionInfo {

    /**
     * Gets the connected device id
     */
    String getDeviceName();

    /**
     * The type of connectivity we have
     */
    ConnectionType getConnectionType();

    /**
     * Has the read data started uploading?
     */
    boolean isUploadStarted();

    /**
     * Is the upload over, whatever its outcome?
     */
    boolean isUploadFinished();

    /**
     * Has the transfer failed?
     */
    boolean isFailed();

    /**
     * Did the upload succeed?
     */
    boolean isUploadSuccessful();

    /**
     * The current download progress
     */
    int getSyncProgress();


    /**
     * The connectivity type, BLUETOOTH or NFC
     */
    enum ConnectionType {
        /**
         * NFC connectivity type
         */
        NFC,
        /**
         * Bluetooth connectivity type
         */
        BLUETOOTH
    }
}
