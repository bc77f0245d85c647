package heimdall.support.bluetooth.scan

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.os.ParcelUuid
import com.fenlevio.heimdall.ports.BluetoothPortHandler
import java.util.UUID

/**
 * Scan callback of the API levels before 21: parses the service UUIDs out of the raw advertising
 * data and hands the device to the port handler.
 */
class LeScanCallbackImpl(private val handler: BluetoothPortHandler) : BluetoothAdapter.LeScanCallback {
    override fun onLeScan(device: BluetoothDevice?, rssi: Int, scanRecord: ByteArray?) {
        BluetoothPortHandler.onScanResult(handler, device, scanRecord?.let { serviceUuids(it) })
    }

    /**
     * The advertising data is a list of (length, AD type, data) structures. AD types 0x02/0x03
     * list 16-bit, 0x04/0x05 32-bit and 0x06/0x07 128-bit service UUIDs, all little-endian.
     */
    private fun serviceUuids(record: ByteArray): List<ParcelUuid> {
        val uuids = ArrayList<ParcelUuid>()
        var pos = 0
        while (pos + 1 < record.size && record[pos].toInt() != 0) {
            val end = minOf(pos + 1 + (record[pos].toInt() and 0xFF), record.size)
            val width = when (record[pos + 1].toInt()) {
                0x02, 0x03 -> 2
                0x04, 0x05 -> 4
                0x06, 0x07 -> 16
                else -> 0
            }
            var at = pos + 2
            while (width > 0 && at + width <= end) {
                uuids += toUuid(record, at, width)
                at += width
            }
            pos = end
        }
        return uuids
    }

    private fun toUuid(record: ByteArray, at: Int, width: Int): ParcelUuid {
        fun littleEndian(from: Int, count: Int) =
            (count - 1 downTo 0).fold(0L) { value, i -> (value shl 8) or (record[from + i].toLong() and 0xFF) }

        return ParcelUuid(
            if (width == 16) UUID(littleEndian(at + 8, 8), littleEndian(at, 8))
            // Short UUIDs sit in the Bluetooth base UUID 0000xxxx-0000-1000-8000-00805F9B34FB
            else UUID((littleEndian(at, width) shl 32) or 0x1000L, BASE_UUID.leastSignificantBits)
        )
    }

    private companion object {
        val BASE_UUID: UUID = UUID.fromString("00000000-0000-1000-8000-00805f9b34fb")
    }
}
