package app.mobile.core.listeners;

/**
 * Host of the device list in UploadFragment. It declares no members: a picked device is handed to
 * the host through its Main fields (UploadFragment casts the listener to Main).
 */
public interface DeviceSelectionListener {
}
