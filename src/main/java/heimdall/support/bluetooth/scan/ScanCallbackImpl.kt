/*
 * Feeds the API 21+ scan path into the same static onScanResult that LeScanCallbackImpl uses.
 */
package heimdall.support.bluetooth.scan

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import com.fenlevio.heimdall.ports.BluetoothPortHandler

/**
 * Hands every scan result, with the service UUIDs it advertises, to the port handler.
 */
class ScanCallbackImpl(private val handler: BluetoothPortHandler) : ScanCallback() {
    override fun onScanResult(callbackType: Int, result: ScanResult?) {
        // Null results are dropped. A result without a scan record still goes on, with a null UUID
        // list.
        if (result != null) {
            BluetoothPortHandler.onScanResult(handler, result.device, result.scanRecord?.serviceUuids)
        }
    }
}
