package com.fenlevio.heimdall.devices

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import logging.core.AppLog

import device.ble.MeterDevice

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

import java.util.UUID

/**
 * Wraps one Android Bluetooth device and acts as its own GATT callback. Each public operation
 * starts a GATT request and then blocks the calling thread until the matching callback completes a
 * deferred or the timeout expires. Both timeouts are in milliseconds.
 */
class BluetoothDevice(
    private val applicationContext: Context,
    private val bluetoothDevice: android.bluetooth.BluetoothDevice,
    override val deviceInfo: DeviceInfo,
    private val readWriteTimeout: Int = 30000,
    private val pairingTimeout: Int = 60000
) : BluetoothGattCallback(), MeterDevice {

    private var bluetoothGatt: BluetoothGatt? = null

    /**
     * This is the standard Client Characteristic Configuration Descriptor (0x2902). Writing it
     * tells the remote device to send notifications or indications for its characteristic.
     */
    private val characteristicDescriptorUuidUpdateNotification = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    /**
     * Each deferred is replaced on every call of its operation, and a callback completes whichever
     * one is current. Only one request of each kind can be outstanding at a time.
     */
    private var deferredIsConnected: CompletableDeferred<Boolean>? = null
    private var deferredIsPaired: CompletableDeferred<Boolean>? = null
    private var deferredReadCharacteristic: CompletableDeferred<Pair<UUID, ByteArray?>>? = null
    private var deferredUUIDThatWasWrittenTo: CompletableDeferred<UUID>? = null
    private var deferredUUIDThatWasSubscribed: CompletableDeferred<UUID>? = null
    private var deferredDidDiscoverServices: CompletableDeferred<Boolean>? = null

    /**
     * Buffers every update, so those arriving between waits (a burst of notifications) are kept.
     */
    private var characteristicChangesChannel: Channel<Pair<UUID, ByteArray?>> = Channel(Channel.UNLIMITED)

    private var broadcastReceiverRegistered = false
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Only this device's bond state counts. A missing extra yields -1. Since that is not
            // BOND_BONDING, it completes pairing as false.
            if (intent!!.getParcelableExtra<android.bluetooth.BluetoothDevice>(android.bluetooth.BluetoothDevice.EXTRA_DEVICE) == bluetoothDevice) {
                bondingStateUpdated(intent.getIntExtra(android.bluetooth.BluetoothDevice.EXTRA_BOND_STATE, -1))
            }
        }
    }

    class GattException(message: String) : Exception(message)

    /**
     * Called from the bond state broadcast receiver
     */
    fun bondingStateUpdated(state: Int) {
        /**
         * Any final state other than BOND_BONDED, such as BOND_NONE after a refused bond,
         * completes pairing as false. Only the first completion takes effect.
         */
        when (state) {
            android.bluetooth.BluetoothDevice.BOND_BONDING -> { /* Still bonding, wait for the final state */ }
            else -> deferredIsPaired?.complete(state == android.bluetooth.BluetoothDevice.BOND_BONDED)
        }
    }

    /**
     * Releases Bluetooth GATT resources. Always call this after using a BLE device.
     */
    override fun close() {
        // unregisterReceiver throws if the receiver is not registered, so the flag guards against
        // a second close().
        if (broadcastReceiverRegistered) {
            applicationContext.unregisterReceiver(broadcastReceiver)
            broadcastReceiverRegistered = false
        }
        // close() also runs from onConnectionStateChange on disconnect. The channel stays closed
        // until connect() opens a new one.
        bluetoothGatt?.close()
        characteristicChangesChannel.close()
    }

    /**
     * Connect to the GATT server hosted by this device.
     * The connection will remain until the [close] method is called, or if the connection is lost.
     *
     * @see BluetoothGatt.connect
     *
     * @return true if the connection was successfully set up, false otherwise.
     */
    fun connect(): Boolean {

        // The !! holds because deferredIsConnected is assigned before connectGatt. waitForResult
        // returns null only for a null deferred.
        fun waitForConnectedState(): Boolean = try {
            waitForResult(deferredIsConnected)!!
        } catch (e: TimeoutCancellationException) {
            false
        }

        // A device that is already bonding falls into the else branch. It counts as paired without
        // waiting.
        fun pairIfNecessary(): Boolean = when (bluetoothDevice.bondState) {
            android.bluetooth.BluetoothDevice.BOND_BONDED -> true
            android.bluetooth.BluetoothDevice.BOND_NONE -> {
                deferredIsPaired = CompletableDeferred()
                // The receiver is registered before createBond() so that a quick bond state change
                // is not missed.
                applicationContext.registerReceiver(broadcastReceiver, IntentFilter(android.bluetooth.BluetoothDevice.ACTION_BOND_STATE_CHANGED))
                broadcastReceiverRegistered = true
                bluetoothDevice.createBond()
                try {
                    waitForResult(deferredIsPaired, pairingTimeout)!!
                } catch (e: TimeoutCancellationException) {
                    AppLog.warn(e, "Got timeout when trying to pair with device ${bluetoothDevice.name}")
                    false
                }
            }
            else -> true
        }

        // The deferred must exist before connectGatt(), because the callback can fire on another
        // thread before connectGatt() returns.
        deferredIsConnected = CompletableDeferred()
        characteristicChangesChannel = Channel(Channel.UNLIMITED)
        bluetoothGatt = bluetoothDevice.connectGatt(applicationContext, false, this)
        // Pairing is attempted only after the GATT connection is up.
        return if (waitForConnectedState()) {
            pairIfNecessary()
        } else {
            false
        }
    }

    /**
     * Look for services offered by the remote device.
     *
     * @see BluetoothGatt.discoverServices
     */
    fun discoverServices(): Boolean {
        bluetoothGatt?.let {
            // As in connect(), the deferred is created before the request so an early callback
            // still finds it.
            deferredDidDiscoverServices = CompletableDeferred()
            it.discoverServices()
            try {
                return waitForResult(deferredDidDiscoverServices)!!
            } catch (e: TimeoutCancellationException) {
                AppLog.warn(e, "Got timeout when trying to discover services for ${it.device.name}")
            }
        }
        return false
    }

    /**
     * Get the name of this remote device
     */
    val name: String
        get() = bluetoothDevice.name ?: deviceInfo.name

    /**
     * Get the UUIDs of the services that this BLE device offers.
     * Will only work if the device is connected and having discovered services.
     */
    val serviceUUIDs: Array<String>
        get() = bluetoothGatt?.services?.map { it.uuid.toString() }?.toTypedArray() ?: arrayOf()

    /**
     * Check whether this Bluetooth device offers a service identified with a given UUID
     *
     * @param serviceUUID the name of the service to look for formatted as a UUID
     *
     * @return Whether or not this device advertises the given service.
     */
    fun hasService(serviceUUID: String): Boolean {
        // UUID.fromString throws IllegalArgumentException for a malformed string. This returns
        // false until services have been discovered.
        return bluetoothGatt?.getService(UUID.fromString(serviceUUID)) != null
    }

    /**
     * @see BluetoothGattCallback.onCharacteristicChanged
     */
    override fun onCharacteristicChanged(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?) {
        if (characteristic != null) {
            characteristicChangesChannel.trySend(characteristic.uuid to characteristic.value)
        } else {
            // The channel is closed with this exception. The current and every later
            // waitForUpdateOnCharacteristic then returns null.
            characteristicChangesChannel.close(GattException("Read of characteristic failed"))
        }
    }

    /**
     * @see BluetoothGattCallback.onCharacteristicRead
     */
    override fun onCharacteristicRead(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
        if (status == BluetoothGatt.GATT_SUCCESS && characteristic != null) {
            deferredReadCharacteristic?.complete(characteristic.uuid to characteristic.value)
        } else {
            deferredReadCharacteristic?.completeExceptionally(GattException("Read of characteristic failed with status $status"))
        }
    }

    /**
     * @see BluetoothGattCallback.onCharacteristicWrite
     */
    override fun onCharacteristicWrite(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
        if (status == BluetoothGatt.GATT_SUCCESS && characteristic != null) {
            deferredUUIDThatWasWrittenTo?.complete(characteristic.uuid)
        } else {
            deferredUUIDThatWasWrittenTo?.completeExceptionally(GattException("Write to characteristic failed with status $status"))
        }
    }

    /**
     * @see BluetoothGattCallback.onConnectionStateChange
     */
    override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
        // close() runs before the deferred completes, so resources are released by the time
        // connect() sees false.
        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            close()
        }
        // complete() only takes effect once, so later state changes are ignored until connect()
        // installs a new deferred.
        deferredIsConnected?.complete(status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED)
    }

    /**
     * @see BluetoothGattCallback.onDescriptorWrite
     */
    override fun onDescriptorWrite(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int) {
        if (status == BluetoothGatt.GATT_SUCCESS && descriptor != null) {
            // Reports the UUID of the characteristic that owns the descriptor, so subscribe() can
            // compare it with the characteristic it asked for.
            deferredUUIDThatWasSubscribed?.complete(descriptor.characteristic.uuid)
        } else {
            deferredUUIDThatWasSubscribed?.completeExceptionally(GattException("Write of descriptor failed with status $status"))
        }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
        gatt?.services?.forEach { AppLog.debug(bluetoothDevice.name + ", Found service ${it.uuid}") }
        deferredDidDiscoverServices?.complete(status == BluetoothGatt.GATT_SUCCESS)
    }

    /**
     * Read a characteristic.
     *
     * @param serviceUUIDString         the service identifier formatted as a UUID
     * @param characteristicUUIDString  the characteristic identifier formatted as a UUID
     */
    fun readCharacteristic(serviceUUIDString: String, characteristicUUIDString: String): ByteArray? {

        val serviceUUID = UUID.fromString(serviceUUIDString)
        val characteristicUUID = UUID.fromString(characteristicUUIDString)

        bluetoothGatt?.let { gatt ->

            // A service or characteristic the device does not offer gives null at once.
            val characteristic = getCharacteristic(serviceUUID, characteristicUUID) ?: return null
            // Created before the read is issued, so an early callback completes this call's
            // deferred.
            deferredReadCharacteristic = CompletableDeferred()
            gatt.readCharacteristic(characteristic)

            // A failed read completes the deferred exceptionally, and that GattException
            // propagates out of this method. Otherwise only a timeout or a UUID mismatch yields null.
            val uuidAndResult: Pair<UUID, ByteArray?>?
            try {
                // Wait for the service response
                uuidAndResult = waitForResult(deferredReadCharacteristic)
            } catch (e: TimeoutCancellationException) {
                // Timed out when waiting for result
                return null
            }

            // UUID Mismatch?
            if (uuidAndResult?.first != characteristicUUID) {
                AppLog.debug("UUID Mismatch. Expected: $characteristicUUID, Actual: ${uuidAndResult?.first}")
                return null
            }

            return uuidAndResult?.second // Return the value read
        }

        // No GATT connection
        return null
    }

    /**
     * Subscribe to notifications or indications for a given characteristic.
     *
     * @param serviceUUIDString         the service in which the characteristic is found, formatted as a UUID
     * @param characteristicUUIDString  the characteristic to subscribe to, formatted as a UUID
     * @param indication                [true] to use indications, [false] to use notifications
     */
    fun subscribe(serviceUUIDString: String, characteristicUUIDString: String, indication: Boolean = false): Boolean {

        val serviceUUID = UUID.fromString(serviceUUIDString)
        val characteristicUUID = UUID.fromString(characteristicUUIDString)

        bluetoothGatt?.let { gatt ->

            val characteristic = getCharacteristic(serviceUUID, characteristicUUID)

            // Returns false when the service, the characteristic or its configuration descriptor
            // is not found.
            characteristic?.let { c ->
                gatt.setCharacteristicNotification(c, true)

                // setCharacteristicNotification only enables local delivery. The descriptor write
                // is what asks the remote device to start sending.
                c.getDescriptor(characteristicDescriptorUuidUpdateNotification)?.let { d ->
                    d.value = if (indication) BluetoothGattDescriptor.ENABLE_INDICATION_VALUE else BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE

                    deferredUUIDThatWasSubscribed = CompletableDeferred()
                    gatt.writeDescriptor(d)

                    val uuid: UUID
                    try {
                        uuid = waitForResult(deferredUUIDThatWasSubscribed)!!
                    } catch (e: TimeoutCancellationException) {
                        AppLog.warn(e, "Got timeout when trying to subscribe to $characteristicUUIDString")
                        return false
                    } catch (e: GattException) {
                        AppLog.warn(e, "Failed to subscribe to $characteristicUUIDString")
                        return false
                    }

                    // A completion for a different characteristic is treated as failure rather
                    // than success.
                    if (uuid != characteristicUUID) {
                        // UUID Mismatch
                        AppLog.debug("UUID Mismatch. Expected: $characteristicUUID, Actual: $uuid")
                    } else {
                        return true
                    }

                }
            }
        }
        return false
    }

    /**
     * Returns the value on a matching update and an empty array on timeout. Returns null on a
     * channel error, a UUID mismatch or no connection. A mismatched update is consumed and lost.
     */
    fun waitForUpdateOnCharacteristic(characteristicUUIDString: String, timeout: Int): ByteArray? {
        val uuid = UUID.fromString(characteristicUUIDString)
        bluetoothGatt?.let {

            val result: Pair<UUID, ByteArray?>
            try {
                result = waitForResultOnChannel(characteristicChangesChannel, timeout)
            } catch (e: TimeoutCancellationException) {
                AppLog.warn(e, "Got timeout when waiting for update on characteristic $characteristicUUIDString")
                return ByteArray(0)
            } catch (e: GattException) {
                AppLog.warn(e, "Got error when waiting for update on characteristic $characteristicUUIDString")
                return null
            } catch (e: ClosedReceiveChannelException) {
                AppLog.warn(e, "Device closed while waiting for update on characteristic $characteristicUUIDString")
                return null
            }
            if (result.first == uuid) {
                return result.second
            } else {
                AppLog.debug("UUID Mismatch. Expected: $uuid, Actual: ${result.first}")
            }
        }
        return null
    }

    /**
     * Write to a characteristic
     *
     * @param serviceUUIDString         the service in which the characteristic is found, formatted as a UUID
     * @param characteristicUUIDString  the characteristic to write, formatted as a UUID
     *
     * @return Whether or not the write operation was successful. [true] indicates success.
     */
    fun writeCharacteristic(serviceUUIDString: String, characteristicUUIDString: String, value: ByteArray): Boolean {
        val serviceUUID = UUID.fromString(serviceUUIDString)
        val characteristicUUID = UUID.fromString(characteristicUUIDString)

        bluetoothGatt?.let { gatt ->
            val characteristic = getCharacteristic(serviceUUID, characteristicUUID)

            characteristic?.let { c ->
                deferredUUIDThatWasWrittenTo = CompletableDeferred()

                // The value is stored on the characteristic object, and writeCharacteristic()
                // sends whatever it holds at that point.
                c.value = value
                gatt.writeCharacteristic(c)

                val uuid: UUID
                try {
                    uuid = waitForResult(deferredUUIDThatWasWrittenTo)!!
                } catch (e: TimeoutCancellationException) {
                    AppLog.warn(e, "Got timeout when trying to write to characteristic with UUID $characteristicUUIDString")
                    return false
                } catch (e: GattException) {
                    AppLog.warn(e, "Got error when trying to write to characteristic with UUID $characteristicUUIDString")
                    return false
                }

                if (uuid == characteristicUUID) {
                    return true
                } else {
                    AppLog.info("UUID Mismatch. Expected: $characteristicUUID, Actual: $uuid")
                }
            }
        }
        return false
    }

    private fun getCharacteristic(serviceUUID: UUID, characteristicUUID: UUID): BluetoothGattCharacteristic? {
        return bluetoothGatt?.let { gatt ->
            gatt.getService(serviceUUID)?.let { service ->
                service.getCharacteristic(characteristicUUID)
            }
        }
    }

    // Blocks the calling thread until the deferred completes or the timeout (ms) expires
    private fun <T> waitForResult(deferred: Deferred<T>?, timeout: Int = readWriteTimeout): T? {
        // runBlocking holds the calling thread. withTimeout throws TimeoutCancellationException,
        // which propagates to the caller, and a null deferred returns null at once. An
        // exceptionally completed deferred rethrows its exception from await().
        return runBlocking {
            withTimeout(timeout.toLong()) {
                deferred?.await()
            }
        }
    }

    // Blocks the calling thread until the channel delivers a value or the timeout (ms) expires
    private fun <T> waitForResultOnChannel(channel: Channel<T>, timeout: Int = readWriteTimeout): T {
        // A closed channel makes receive() throw, either the close cause or
        // ClosedReceiveChannelException.
        return runBlocking {
            withTimeout(timeout.toLong()) {
                channel.receive()
            }
        }
    }

    private fun cleanBtReadStringValue(varStr: String): String {
        var str = varStr
        while (str.lastCharacterIsNull()) {
            str = str.substring(0, str.length - 1)
        }
        return str
    }

    private fun String.lastCharacterIsNull(): Boolean {
        return length > 0 && this[length - 1] == '\u0000'
    }
}
