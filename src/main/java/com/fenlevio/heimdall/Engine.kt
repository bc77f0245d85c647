/*
 * Runs a native engine alongside NFC and Bluetooth port handlers, launching all work on
 * GlobalScope coroutines and passing their callbacks on to the delegate it was built with. Engine
 * implements EngineDelegate itself, so the native engine and the Bluetooth handler report through
 * it. onStatusUpdated records the status that gates tag handling, device selection, start and
 * stop. A start asked for while stopping waits on deferredUntilStopped, which stop completes only
 * after joining its jobs, tearing down both ports and reporting STOPPED.
 */
package com.fenlevio.heimdall

import android.content.Context
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.bluetooth.BluetoothManager
import android.os.Build
import com.fenlevio.heimdall.devices.BluetoothDevice
import com.fenlevio.heimdall.devices.DeviceInfo
import com.fenlevio.heimdall.devices.NFCNDEFDevice
import com.fenlevio.heimdall.jni.JNIEngine
import com.fenlevio.heimdall.jni.NativeEngine
import com.fenlevio.heimdall.ports.BluetoothPortHandler
import com.fenlevio.heimdall.ports.NFCPortHandler
import device.ble.MeterConnection
import heimdall.support.bluetooth.scan.LeScanCallbackImpl
import heimdall.support.bluetooth.scan.ScanCallbackImpl
import logging.core.AppLog
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class Engine(private var applicationContext: Context,
             private var engineDelegate: EngineDelegate,
             private var engineConfig: EngineConfig) : EngineDelegate {
  /**
   * Starts as STOPPED and changes only through onStatusUpdated; isStarted counts both STOPPED and
   * STOPPING as not started.
   */
  private var status = Status.STOPPED
  /**
   * Holds the coroutines launched by onNFCTagDetected and selectDevice; stop joins each one before
   * it releases the devices they may be using.
   */
  private val jobs = ArrayList<Job>()
  private var deferredUntilStopped = CompletableDeferred<Unit>()
  private var starting: Job? = null
  private var nativeEngine: NativeEngine? = null
  private var nfcPortHandler: NFCPortHandler? = null
  private var bluetoothPortHandler: BluetoothPortHandler? = null

  enum class Status {
    SCANNING, DEVICE_FOUND, EXTRACTING, COMPLETED, ERROR, BLUETOOTH_DISABLED, STOPPING, STOPPED
  }

  private fun isStarted() = status != Status.STOPPED && status != Status.STOPPING

  override fun onDeviceExtracted(extractorName: String, data: ByteArray) {
    engineDelegate.onDeviceExtracted(extractorName, data)
  }

  override fun onDeviceListUpdated(deviceList: List<DeviceInfo>) {
    engineDelegate.onDeviceListUpdated(deviceList)
  }

  override fun onDeviceNameUpdated(name: String) {
    engineDelegate.onDeviceNameUpdated(name)
  }

  /**
   * Handles a tag only when it lists the Ndef tech. The device is stored on the handler before
   * connecting, so stop can still disconnect it when connect or initialize fails.
   */
  fun onNFCTagDetected(tag: Tag) {
    if (isStarted() && engineConfig.nfcEnabled) {
      jobs += GlobalScope.launch {
        nfcPortHandler?.run {
          if (tag.techList.contains("android.nfc.tech.Ndef")) {
            val nfcNdefDevice = NFCNDEFDevice(IsoDep.get(tag))
            device = nfcNdefDevice
            if (nfcNdefDevice.connect() && nfcNdefDevice.initialize()) {
              nfcNdefDeviceConnected(nfcNdefDevice)
            }
          }
        }
      }
    }
  }

  override fun onProgressUpdated(progress: Int) {
    engineDelegate.onProgressUpdated(progress)
  }

  override fun onStatusUpdated(status: Status) {
    this.status = status
    engineDelegate.onStatusUpdated(status)
  }

  /**
   * Acts only while no candidate is chosen, matching by deviceInfo equality; scanning stops once a
   * match is found.
   */
  fun selectDevice(deviceInfo: DeviceInfo) {
    if (isStarted() && engineConfig.bluetoothEnabled) {
      jobs += GlobalScope.launch {
        bluetoothPortHandler?.run {
          if (candidate == null) {
            devices.find { deviceInfo == it.deviceInfo }?.run {
              candidate = this
              stopScanning()

              when (this) {
                is BluetoothDevice -> if (connect() && discoverServices()) {
                  bluetoothDeviceConnected(this)
                  close()
                }
                is MeterConnection -> handler?.obtainMessage(MeterConnection.START, false)?.sendToTarget()
              }
            }
          }
        }
      }
    }
  }

  fun start() {
    // A start still on its way (waiting for a stop, or before the native engine reports) is not
    // made twice.
    if ((status == Status.STOPPED || status == Status.STOPPING) && starting?.isActive != true) {
      starting = GlobalScope.launch {
        // Checked inside the coroutine, because the status may already be STOPPING when start is
        // called.
        if (status == Status.STOPPING) {
          AppLog.log("Waiting for engine to stop before starting.")
          deferredUntilStopped.await()
          AppLog.log("Engine has now stopped. Ready to start.")
          // The awaited signal is complete, so a fresh one replaces it.
          deferredUntilStopped = CompletableDeferred()
        }

        start(JNIEngine(), NFCPortHandler(), BluetoothPortHandler(applicationContext, this@Engine))
      }
    }
  }

  /**
   * Stores the handlers before scanning, so stop and the callbacks can reach them.
   */
  internal fun start(nativeEngine: NativeEngine,
                     nfcPortHandler: NFCPortHandler,
                     bluetoothPortHandler: BluetoothPortHandler) {
    this.nativeEngine = nativeEngine
    this.nfcPortHandler = nfcPortHandler
    this.bluetoothPortHandler = bluetoothPortHandler
    val sdkInt = Build.VERSION.SDK_INT

    if (engineConfig.bluetoothEnabled) {
      this.bluetoothPortHandler?.run {
        // Only one callback is set: API 21 and above uses BluetoothLeScanner, while older versions
        // use the adapter's startLeScan.
        scanCallback = if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) ScanCallbackImpl(this) else null
        leScanCallback = if (sdkInt < Build.VERSION_CODES.LOLLIPOP) LeScanCallbackImpl(this) else null
        adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

        if (adapter != null) {
          if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
            adapter?.bluetoothLeScanner?.startScan(scanCallback)
          } else {
            adapter?.startLeScan(leScanCallback)
          }
        } else {
          // This goes straight to the delegate, so the engine's own status is not changed by it.
          engineDelegate.onStatusUpdated(Status.BLUETOOTH_DISABLED)
        }
      }
    }

    // The native engine is given this Engine as its delegate, so its status updates pass through
    // onStatusUpdated.
    nativeEngine.start(this)
  }

  /**
   * Stopping the native engine and then recording STOPPING makes isStarted false, so no new tag or
   * selection work is queued during cleanup.
   */
  fun stop() {
    if (status != Status.STOPPED && status != Status.STOPPING) {
      nativeEngine?.stop()
      onStatusUpdated(Status.STOPPING)
      // Each stop has its own signal, so a start made during this stop waits for this cleanup.
      deferredUntilStopped = CompletableDeferred()

      GlobalScope.launch {
        // Waits for all queued tag and selection work before any device is disconnected.
        jobs.forEach { it.join() }

        if (engineConfig.nfcEnabled) {
          nfcPortHandler?.device?.disconnect()
        }

        if (engineConfig.bluetoothEnabled) {
          bluetoothPortHandler?.run {
            stopScanning()
            candidate?.close()
            candidate = null
            devices.clear()
            adapter = null
          }
        }

        // STOPPED is reported before a waiting start() goes ahead, so it cannot land after that
        // start's own status.
        onStatusUpdated(Status.STOPPED)

        // Releases a start that is waiting in the coroutine above.
        deferredUntilStopped.complete(Unit)
      }
    }
  }
}
