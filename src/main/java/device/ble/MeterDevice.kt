/*
 * Gives code that holds a found meter one type for reading its DeviceInfo and releasing it.
 */
package device.ble

import com.fenlevio.heimdall.devices.DeviceInfo

/**
 * A Bluetooth meter found by a scan: its identity, and the teardown to call after use.
 */
interface MeterDevice {
    val deviceInfo: DeviceInfo

    fun close()
}
