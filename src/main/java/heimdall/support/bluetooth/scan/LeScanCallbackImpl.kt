/*
 * Forwards each hit from the pre-21 LE scan API to the port handler's static onScanResult. The
 * rssi value and the raw scan record are dropped.
 */
package heimdall.support.bluetooth.scan

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import com.fenlevio.heimdall.ports.BluetoothPortHandler

/**
 * Scan callback of the API levels before 21, which the app's minSdkVersion 21 never runs on:
 * hands the device to the port handler without service UUIDs, so only its name can match.
 */
class LeScanCallbackImpl(private val handler: BluetoothPortHandler) : BluetoothAdapter.LeScanCallback {
    override fun onLeScan(device: BluetoothDevice?, rssi: Int, scanRecord: ByteArray?) {
        // The handler instance is passed in explicitly because onScanResult is called on the
        // class. The null list gives the handler no advertised services.
        BluetoothPortHandler.onScanResult(handler, device, null)
    }
}
