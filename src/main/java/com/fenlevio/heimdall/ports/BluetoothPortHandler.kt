/*
 * Turns BLE scan results into a list of meter devices with no repeats and reports that list to the
 * engine delegate. onScanResult drops null devices and any name/address pair already listed. It
 * then asks native code whether an advertised service UUID, or failing that the device name, is
 * registered; a match creates a BluetoothDevice. Otherwise only devices that advertise one of two
 * fixed service UUIDs become a MeterConnection, and the rest are ignored. stopScanning stops
 * whichever scan API the running Android version uses, through the stored callbacks.
 */
package com.fenlevio.heimdall.ports

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.content.Context
import android.os.Build
import android.os.ParcelUuid
import com.fenlevio.heimdall.EngineDelegate
import com.fenlevio.heimdall.devices.BluetoothDevice
import com.fenlevio.heimdall.devices.DeviceInfo
import device.ble.MeterConnection
import device.ble.MeterDevice
import timber.log.Timber

/**
 * Interface class between the app and the native code handling the bluetooth connections.
 *
 *
 * @param[applicationContext] the application context
 * @param[engineDelegate] the delegate notified of updates to the device list
 * @constructor Creates a handler for the bluetooth connections.
 */
class BluetoothPortHandler(applicationContext: Context, private val engineDelegate: EngineDelegate) {
    /**
     * Passed to every device created in onScanResult.
     */
    internal val context: Context = applicationContext
    /**
     * Devices found so far, appended in scan order; DeviceInfo equality checks against it keep out
     * repeats.
     */
    internal val devices = arrayListOf<MeterDevice>()
    /**
     * stopScanning does nothing while this is null.
     */
    internal var adapter: BluetoothAdapter? = null
    internal var candidate: MeterDevice? = null
    private val minBleRetries = 2
    private val legacyScanMode = 3
    private val uuidFilterCount = 6
    private val nameFilterCount = 7
    private val maxDevices = 16

    external fun scannerAnyRegisteredUUIDBle(uuid: String): Boolean
    external fun scannerAnyRegisteredBleName(generalName: String): Boolean
    external fun bluetoothDeviceConnected(device: BluetoothDevice)

    internal var leScanCallback: BluetoothAdapter.LeScanCallback? = null
    internal var scanCallback: ScanCallback? = null

    companion object {
        fun onScanResult(handler: BluetoothPortHandler, scannedDevice: android.bluetooth.BluetoothDevice?, serviceUuids: List<ParcelUuid>?) {
            if (scannedDevice == null) return

            val deviceName = scannedDevice.name ?: "Unknown device"

            val newDeviceInfo = DeviceInfo(deviceName, scannedDevice.address)

            // DeviceInfo equality compares both name and address, so a repeat scan of the same
            // advertiser returns here without notifying the delegate.
            val alreadyFoundDevice = handler.devices.find { it.deviceInfo == newDeviceInfo }

            if (alreadyFoundDevice != null) {
                return
            }

            // A null UUID list counts as no match.
            val hasUUID = serviceUuids?.any { handler.scannerAnyRegisteredUUIDBle(it.toString()) } ?: false

            // A UUID match also sets this to true, so both kinds of registered match take the
            // BluetoothDevice branch. The name check uses the raw name, so an unnamed device can
            // only match by UUID.
            val hasBleName = if (!hasUUID) {
                val name = scannedDevice.name
                if (name != null) {
                    handler.scannerAnyRegisteredBleName(name)
                } else
                    false
            } else true

            val device: MeterDevice

            if (hasBleName) {
                Timber.d("Found a ble candidate device with name %s", newDeviceInfo.name)
                device = BluetoothDevice(handler.context, scannedDevice, newDeviceInfo)
            } else {
                // Fallback to legacy mode
                val hasSomeOfTheUuids = serviceUuids?.let {
                    val service1 = ParcelUuid.fromString("00001808-0000-1000-8000-00805f9b34fb")
                    val service2 = ParcelUuid.fromString("11223344-5566-7788-99AA-BBCCDDEEFF00")
                    it.contains(service1) || it.contains(service2)
                } ?: false

                if (!hasSomeOfTheUuids) {
                    return
                }

                Timber.d("Found a ble legacy candidate device with name %s", newDeviceInfo.name)
                device = MeterConnection(handler.context, scannedDevice, newDeviceInfo, handler.engineDelegate)
            }

            handler.devices.add(device)

            // The delegate gets the whole list each time, not just the new device.
            handler.engineDelegate.onDeviceListUpdated(handler.devices.map { deviceN -> deviceN.deviceInfo })
        }
    }

    fun stopScanning() {
        // LOLLIPOP and later stop through bluetoothLeScanner with scanCallback; older versions use
        // stopLeScan with leScanCallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            adapter?.bluetoothLeScanner?.stopScan(scanCallback)
        } else {
            adapter?.stopLeScan(leScanCallback)
        }
    }
}
