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
     * Is the connectivity enabled?
     */
    boolean isEnabled();

    /**
     * Is the currently connected meter supported by the app?
     */
    boolean isSupported();

    /**
     * Is the user done setting up the meter?
     */
    boolean isPaired();

    /**
     * Is the user currently uploading?
     */
    boolean isSyncing();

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
