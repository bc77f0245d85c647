/*
 * Marker interface with no methods; DataSyncTask casts its instance to DataManager.
 */
package app.network;

public interface SyncCallback {
}
