/*
 * The GATT callbacks arrive on a Bluetooth callback thread and do no work there; each one only
 * puts an Event into the blocking queue events. read runs on the lazily started HandlerThread when
 * START arrives on handler. It walks the steps in order and calls await at each one, which drains
 * the queue until the wanted kind of event arrives. Any event marked not ok, or a wait past its
 * timeout, throws and ends the read with ERROR. close unregisters the bond receiver, closes the
 * GATT client and stops the thread, interrupting a read that is still waiting.
 */
package device.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.HandlerThread
import com.fenlevio.heimdall.Engine
import com.fenlevio.heimdall.EngineDelegate
import com.fenlevio.heimdall.devices.DeviceInfo
import logging.core.AppLog
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Reads a meter offering the Bluetooth Glucose Service (0x1808) by the Glucose Profile: connect,
 * discover, bond, enable notifications on Glucose Measurement and Measurement Context and
 * indications on the Record Access Control Point, ask for all stored records and collect them
 * until the control point answers. Message [START] on [handler] starts a read on the connection's
 * own thread; the result goes to [engineDelegate] as the extractor [EXTRACTOR_NAME] with, per
 * notification, the characteristic's 16-bit UUID (little-endian), the value length and the value.
 */
class MeterConnection(
    private val context: Context,
    private val device: android.bluetooth.BluetoothDevice,
    override val deviceInfo: DeviceInfo,
    private val engineDelegate: EngineDelegate
) : BluetoothGattCallback(), MeterDevice {

    private class Event(val what: Int, val ok: Boolean, val uuid: UUID? = null, val value: ByteArray? = null)

    /**
     * Each timeout bounds a single poll, not a whole step: an unrelated event arriving during
     * await starts a fresh wait.
     */
    private val readWriteTimeout = 30000L
    private val pairingTimeout = 60000L
    private val events = LinkedBlockingQueue<Event>()
    private var gatt: BluetoothGatt? = null
    private var receiverRegistered = false
    /**
     * Lazy so that close can use isInitialized to tell whether a thread was ever started, rather
     * than starting one just to stop it.
     */
    private val thread = lazy { HandlerThread("MeterConnection").apply { start() } }

    val handler: Handler by lazy {
        Handler(thread.value.looper) { message ->
            if (message.what == START) read()
            true
        }
    }

    private val bondReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val state = intent?.getIntExtra(android.bluetooth.BluetoothDevice.EXTRA_BOND_STATE, -1)
            // BOND_BONDING is only the step in between and is ignored. BOND_NONE, or a missing
            // extra read as -1, posts a failed event that ends the read.
            if (state != android.bluetooth.BluetoothDevice.BOND_BONDING) {
                events.put(Event(BONDED, state == android.bluetooth.BluetoothDevice.BOND_BONDED))
            }
        }
    }

    private fun read() {
        val records = ByteArrayOutputStream()
        try {
            engineDelegate.onStatusUpdated(Engine.Status.DEVICE_FOUND)
            engineDelegate.onDeviceNameUpdated(deviceInfo.name)

            // autoConnect false asks for a direct connection. This object receives all callbacks,
            // and the field copy lets close release the client.
            val gatt = device.connectGatt(context, false, this)
            this.gatt = gatt
            await(CONNECTED)
            gatt.discoverServices()
            await(DISCOVERED)
            if (device.bondState == android.bluetooth.BluetoothDevice.BOND_NONE) {
                context.registerReceiver(bondReceiver, IntentFilter(android.bluetooth.BluetoothDevice.ACTION_BOND_STATE_CHANGED))
                receiverRegistered = true
                device.createBond()
                await(BONDED, pairingTimeout)
            }

            val service = gatt.getService(GLUCOSE_SERVICE) ?: throw IOException("No Glucose Service")
            // Measurement Context is optional in the Glucose Service
            for (uuid in listOf(MEASUREMENT, MEASUREMENT_CONTEXT, RECORD_ACCESS)) {
                val characteristic = service.getCharacteristic(uuid) ?: continue
                // setCharacteristicNotification only routes incoming values to
                // onCharacteristicChanged; the meter starts sending only after the descriptor
                // write below.
                gatt.setCharacteristicNotification(characteristic, true)
                val descriptor = characteristic.getDescriptor(CLIENT_CONFIGURATION)
                descriptor.value = if (uuid == RECORD_ACCESS) BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                                   else BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                gatt.writeDescriptor(descriptor)
                // Each descriptor write is awaited before the next one because Android allows one
                // outstanding GATT operation at a time; a second writeDescriptor issued too early
                // would be rejected.
                await(DESCRIPTOR_WRITTEN)
            }
            engineDelegate.onStatusUpdated(Engine.Status.EXTRACTING)

            // Report stored records (op code 0x01), all records (operator 0x01)
            val recordAccess = service.getCharacteristic(RECORD_ACCESS)
            recordAccess.value = byteArrayOf(0x01, 0x01)
            // The WRITTEN event this write produces is not awaited; the loop below skips it,
            // though a failed write still throws in next.
            gatt.writeCharacteristic(recordAccess)

            while (true) {
                val event = next(readWriteTimeout)
                // Leftover events of other kinds are skipped here, so only notifications and
                // indications are collected.
                if (event.what != CHANGED) continue
                val value = event.value ?: ByteArray(0)
                if (event.uuid == RECORD_ACCESS) {
                    // Response code (0x06) to the request: success (0x01) or no records found (0x06)
                    if (value[0].toInt() != 0x06 || (value[3].toInt() != 0x01 && value[3].toInt() != 0x06)) {
                        throw IOException("Record access failed with response ${value.joinToString(" ")}")
                    }
                    break
                }
                // The top 32 bits of a Bluetooth base UUID hold the 16-bit short form. For
                // example, 00002a18-... gives 0x2A18, which is written low byte first as 0x18 then
                // 0x2A.
                val shortUuid = (event.uuid!!.mostSignificantBits ushr 32).toInt()
                records.write(shortUuid and 0xFF)
                records.write((shortUuid shr 8) and 0xFF)
                // The length takes one byte, since write keeps only its low 8 bits. For example, a
                // 17-byte measurement adds 0x18 0x2A 0x11 followed by its 17 bytes.
                records.write(value.size)
                records.write(value)
            }

            engineDelegate.onStatusUpdated(Engine.Status.COMPLETED)
            engineDelegate.onProgressUpdated(100)
            engineDelegate.onDeviceExtracted(EXTRACTOR_NAME, records.toByteArray())
        } catch (e: InterruptedException) {
            // close() ended the read
        } catch (e: Exception) {
            // All other failures, including a timeout, a failed GATT step or a bad control point
            // reply, are logged and reported as ERROR. The GATT client and the receiver stay open
            // until close.
            AppLog.warn(e, "Reading ${deviceInfo.name} failed")
            engineDelegate.onStatusUpdated(Engine.Status.ERROR)
        }
    }

    /** The next GATT event; a failed one or none within the timeout ends the read. */
    private fun next(timeout: Long): Event {
        val event = events.poll(timeout, TimeUnit.MILLISECONDS) ?: throw IOException("Timed out waiting for the meter")
        if (!event.ok) throw IOException("GATT step ${event.what} failed")
        return event
    }

    private fun await(what: Int, timeout: Long = readWriteTimeout) {
        while (next(timeout).what != what) {
        }
    }

    override fun close() {
        if (receiverRegistered) {
            context.unregisterReceiver(bondReceiver)
            receiverRegistered = false
        }
        gatt?.close()
        if (thread.isInitialized()) {
            // quitSafely stops the looper after any messages already due, so no later START is
            // handled. interrupt then wakes a read blocked in poll, which ends through
            // InterruptedException without a status update.
            thread.value.quitSafely()
            thread.value.interrupt()
        }
    }

    override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
        // A later disconnect also lands here as a failed CONNECTED event, so a link lost mid-read
        // ends the read at its next wait.
        events.put(Event(CONNECTED, status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED))
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
        events.put(Event(DISCOVERED, status == BluetoothGatt.GATT_SUCCESS))
    }

    override fun onDescriptorWrite(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int) {
        events.put(Event(DESCRIPTOR_WRITTEN, status == BluetoothGatt.GATT_SUCCESS))
    }

    override fun onCharacteristicWrite(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
        events.put(Event(WRITTEN, status == BluetoothGatt.GATT_SUCCESS))
    }

    override fun onCharacteristicChanged(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?) {
        if (characteristic != null) {
            // The value is copied because the characteristic object is reused and overwritten by
            // the next notification, possibly before the read thread has taken this one.
            events.put(Event(CHANGED, true, characteristic.uuid, characteristic.value?.copyOf()))
        }
    }

    companion object {
        /** The message on [handler] that starts a read. */
        const val START = 10
        private const val CONNECTED = 1
        private const val DISCOVERED = 2
        private const val BONDED = 3
        private const val DESCRIPTOR_WRITTEN = 4
        private const val WRITTEN = 5
        private const val CHANGED = 6
        private const val EXTRACTOR_NAME = "BluetoothGlucoseProfile"
        private val GLUCOSE_SERVICE: UUID = UUID.fromString("00001808-0000-1000-8000-00805f9b34fb")
        private val MEASUREMENT: UUID = UUID.fromString("00002a18-0000-1000-8000-00805f9b34fb")
        private val MEASUREMENT_CONTEXT: UUID = UUID.fromString("00002a34-0000-1000-8000-00805f9b34fb")
        private val RECORD_ACCESS: UUID = UUID.fromString("00002a52-0000-1000-8000-00805f9b34fb")
        private val CLIENT_CONFIGURATION: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
