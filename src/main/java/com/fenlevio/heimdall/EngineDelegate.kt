/*
 * Callbacks for status, progress, device names, device lists and extracted data; Engine both
 * implements this and forwards each call to another delegate.
 */
package com.fenlevio.heimdall

import com.fenlevio.heimdall.devices.DeviceInfo

interface EngineDelegate {
  fun onStatusUpdated(status: Engine.Status)
  fun onProgressUpdated(progress: Int)
  fun onDeviceNameUpdated(name: String)
  fun onDeviceListUpdated(devices: List<DeviceInfo>)
  fun onDeviceExtracted(extractorName: String, data: ByteArray)
}
