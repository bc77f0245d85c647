package com.fenlevio.heimdall.devices

import android.nfc.TagLostException
import android.nfc.tech.IsoDep
import device.ble.NdefCommands
import device.ble.NdefCommands.CC_READ
import device.ble.NdefCommands.CC_SELECT
import device.ble.NdefCommands.EMPTY_NDEF_WRITE
import device.ble.NdefCommands.NDEF_SELECT
import device.ble.NdefCommands.READ_COMMAND
import device.ble.NdefCommands.TAG_SELECT
import timber.log.Timber
import java.io.IOException

/**
 * Controlls the NDEF NFC port.
 *
 *
 * initialize() and those should be called first, the rest of the methods will only work if the
 * initialization was successful.
 *
 * @param[isoDepTag] the port to control
 */
class NFCNDEFDevice(private val isoDepTag: IsoDep?) {
    /**
     * Set by ccRead during initialize and 0 until then, so before that every write takes the
     * three-step branch.
     */
    private var maxMsgLen: Int = 0

    /**
     * Attempts to connect to the NFC NDEF port.
     *
     * Required for the other methods to work, call this first.
     *
     * @return true if successful
     */
    fun connect(): Boolean {
        isoDepTag ?: return false
        // An IOException is only logged; the result comes from isConnected instead.
        try {
            isoDepTag.connect()
        } catch (e: IOException) {
            Timber.e(e, "connect: failed to connect to tag as IsoDep")
        }
        return isoDepTag.isConnected
    }

    /**
     * Attempts to disconnect frm NFC NDEF port.
     *
     * Should be closed after use.
     */
    fun disconnect() {
        try {
            isoDepTag?.close()
        } catch (e: IOException) {
            Timber.e(e, "disconnect: could not disconnect isoDepTag")
        }
    }

    /**
     * Initializes the NDEF NFC port.
     *
     * Does the initial steps to prepare the port to read and write.
     * If those fail it will be much harder to go on reading or writing, the read and write methods
     * will fail.
     *
     * @return true if successful.
     */
    fun initialize(): Boolean {
        // The && chain runs each step only if the previous one succeeded, so ccRead, which sets
        // maxMsgLen, runs only after both selects are acknowledged.
        val success = tagSelect() && ccSelect() && ccRead() && ndefSelect()

        if (success)
            Timber.d("initialize: all selects have been made")
        else
            Timber.e("initialize: port could not be isInitialized")

        return success
    }

    /**
     * Attempts to read a NDEF message from the port.
     *
     * @return        the message created from the response from the port.
     */
    fun read(): ByteArray? {
        val emptyNdefWrite = EMPTY_NDEF_WRITE
        val readBinary = READ_COMMAND
        val readHeaderFile = NdefCommands.READ_HEADER
        val readBinaryTemplate = READ_COMMAND.copyOf()

        // Try three times.
        for (count in 0..2) {
            try {
                var sendBuffer: ByteArray? = transceive(readBinary)

                if (!isValidResponse(sendBuffer)) {
                    Timber.e("Bad response during pen read.")
                    return null
                }

                // Four bytes mean two length bytes followed by the status word 0x90 0x00.
                if (sendBuffer!!.size == 4 && sendBuffer[2] == 0x90.toByte() && sendBuffer[3] == 0x00.toByte()) {
                    // For example, 0x01 0x2C gives 300.
                    val msgLen = (sendBuffer[0].toInt() and 0xFF) * 256 + (sendBuffer[1].toInt() and 0xFF)

                    // Messages longer than 510 bytes are rejected, not retried.
                    if (msgLen > 510) {
                        Timber.e("Too long response from the pen")
                        return null
                    }

                    // Read in two chunks: 0xFF bytes from offset 2, then the rest from offset
                    // 0x0101 (257). For 300, that is 255 bytes and then 45.
                    if (msgLen > 255) {
                        readBinaryTemplate[3] = 0x02
                        readBinaryTemplate[4] = 0xFF.toByte()

                        sendBuffer = transceive(readBinaryTemplate)

                        if (!isValidResponse(sendBuffer) || sendBuffer!!.size < 7) {
                            Timber.e("Bad response during pen read.")
                            return null
                        }

                        readBinaryTemplate[2] = 0x01
                        readBinaryTemplate[3] = 0x01
                        readBinaryTemplate[4] = (msgLen - 255).toByte()

                        val msgBuf = transceive(readBinaryTemplate)

                        // The empty NDEF write is sent before msgBuf is checked, and its reply is
                        // not checked here.
                        transceive(emptyNdefWrite)

                        if (!isValidResponse(msgBuf)) {
                            Timber.e("Bad response during pen read.")
                            return null
                        }

                        // The last two bytes of each chunk, the status word, are dropped before
                        // joining.
                        val buffer = ByteArray(sendBuffer.size - 2 + msgBuf!!.size - 2)
                        System.arraycopy(sendBuffer, 0, buffer, 0, sendBuffer.size - 2)
                        System.arraycopy(msgBuf, 0, buffer, sendBuffer.size - 2, msgBuf.size - 2)

                        return buffer
                    }

                    // Shorter messages are read in one go from offset 2, just past the length
                    // bytes.
                    readBinaryTemplate[3] = 0x02
                    readBinaryTemplate[4] = msgLen.toByte()

                    sendBuffer = transceive(readBinaryTemplate)

                    if (!isValidResponse(sendBuffer)) {
                        Timber.e("Bad response during pen read.")
                        return null
                    }

                    if (sendBuffer!!.size < 7) {
                        Timber.e("Bad response during pen read.")
                        return null
                    }

                    if (!isAckResponse(transceive(emptyNdefWrite))) {
                        Timber.e("Bad response during empty NDEF write.")
                        return null
                    }

                    // A reply equal to READ_HEADER in its first six bytes and its size is not
                    // returned, and the loop tries again.
                    if (!sendBuffer.copyOf(6).contentEquals(readHeaderFile.copyOf(6)) || sendBuffer.size != readHeaderFile.size) {
                        return sendBuffer.copyOfRange(0, sendBuffer.size - 2)
                    }
                }

                Thread.sleep(50)
            } catch (e: TagLostException) {
                Timber.d("Tag Lost")
                break
            } catch (e: Exception) {
                e.printStackTrace()
                break
            }
        }

        Timber.e("Bad response during pen read")

        return null
    }

    /**
     * Writes a NDEF message to the connected port
     *
     * @param[data] the message to push to the port
     * @return true if writing was successful
     */
    fun write(data: ByteArray): Boolean {
        // Each of the three commands must be acknowledged with 0x90 0x00. The first one that is
        // not stops the write and returns false.
        if (data.size + 7 > maxMsgLen) {
            val select = byteArrayOf(0x00, 0xD6.toByte(), 0x00, 0x00, 0x02, 0x00, 0x00)
            val size = byteArrayOf(0x00, 0xD6.toByte(), 0x00, 0x02.toByte(), data.size.toByte())
            val payloadSizeArr = byteArrayOf(0x00, 0xD6.toByte(), 0x00, 0x00, 0x02.toByte(), (data.size + 2).div(256).toByte(), (data.size + 2).toByte())

            val packetPayload = size + data

            val selectRes = transceive(select)

            if (!isAckResponse(selectRes)) {
                Timber.e("Bad response during pen write.")
                return false
            }

            val writeBufferRes = transceive(packetPayload)

            if (!isAckResponse(writeBufferRes)) {
                Timber.e("Bad response during pen write.")
                return false
            }

            val writeSizeRes = transceive(payloadSizeArr)

            if (!isAckResponse(writeSizeRes)) {
                Timber.e("Bad response during pen write.")
                return false
            }
        } else {
            // One update at offset 0 carrying two length bytes and then the data. For 10 bytes of
            // data, Lc is 12 and the length bytes are 0x00 0x0C.
            val select = byteArrayOf(0x00, 0xD6.toByte(), 0x00, 0x00, (data.size + 2).toByte(), (data.size + 2).div(256).toByte(), (data.size + 2).toByte())

            val selectPayload = select + data

            val selectRes = transceive(selectPayload)

            if (!isAckResponse(selectRes)) {
                Timber.e("Bad response during pen write.")
                return false
            }
        }
        return true
    }

    /**
     * Sets the timeout of the connected port.
     *
     * @param[timeout] the timeout in milliseconds
     */
    fun setTimeout(timeout: Int) {
        isoDepTag?.timeout = timeout
    }

    /**
     * Transceives a sequence to the connected port, if it doesn't work, disconnects the port.
     *
     * @param[data] the data to push to the port.
     * */
    private fun transceive(data: ByteArray): ByteArray? {
        // On an IOException the tag is closed and null is returned, which callers treat as a bad
        // response.
        return try {
            isoDepTag?.transceive(data)
        } catch (e: IOException) {
            isoDepTag?.close()
            null
        }
    }

    /**
     * Checks if the response from a port transceive was a valid NDEF response, it does
     * not check the response data.
     *
     * @param[response]  the response to check validity of.
     * @return true if response was not null and at least two bytes long.
     */
    private fun isValidResponse(response: ByteArray?): Boolean {
        return response != null && response.size >= 2
    }

    /**
     * Checks if the response from a port transceive was an acknowledgement.
     *
     * @param[response] the response to check validity of.
     * @return true if the response is non-null, exactly two bytes long and reads 0x90 0x00.
     */
    private fun isAckResponse(response: ByteArray?): Boolean {
        // Anything but exactly two bytes 0x90 0x00 counts as no acknowledgement.
        return !(response == null || response.size != 2 || response[0] != 0x90.toByte() || response[1] != 0.toByte())
    }

    private fun tagSelect(): Boolean {
        val selectAppDfName = TAG_SELECT
        return if (!isAckResponse(transceive(selectAppDfName))) {
            Timber.e("tagSelect: bad response to NDEF tag select")
            false
        } else
            true
    }

    private fun ccSelect(): Boolean {
        val selectCapCont = CC_SELECT
        return if (!isAckResponse(transceive(selectCapCont))) {
            Timber.e("ccSelect: bad response to Capability Container Select select")
            false
        } else
            true
    }

    private fun ccRead(): Boolean {
        val readCapCont = CC_READ
        val retVal: Boolean

        val buf = transceive(readCapCont)
        // The reply must be exactly 17 bytes: 15 data bytes plus the status word.
        if (!isValidResponse(buf) || buf!!.size != 17) {
            Timber.e("ccRead: bad response to Capability Container Read")
            return false
        }

        // The length is stored as two unsigned bytes.
        maxMsgLen = 256 * (buf[5].toInt() and 0xFF) + (buf[6].toInt() and 0xFF)
        // Success also needs the trailing status word 0x90 0x00.
        retVal = buf[15] == 0x90.toByte() && buf[16].toInt() == 0

        return retVal
    }

    private fun ndefSelect(): Boolean {
        val selectNDEFDF = NDEF_SELECT
        if (!isAckResponse(transceive(selectNDEFDF))) {
            Timber.e("ndefSelect: bad response to NDEF file Select")
            return false
        }

        return true
    }

    /**
     * Each byte becomes five characters, "0xNN ". For example, 0x1F becomes "0x1f ".
     */
    private fun bytesToHex(bytes: ByteArray): String {
        val hexArray = "0123456789abcdef".toCharArray()
        val hexChars = CharArray(bytes.size * 5)
        for (j in bytes.indices) {
            val v = bytes[j].toInt() and 0xFF

            hexChars[j * 5] = '0'
            hexChars[j * 5 + 1] = 'x'
            hexChars[j * 5 + 2] = hexArray[v shr 4]
            hexChars[j * 5 + 3] = hexArray[v and 0x0F]
            hexChars[j * 5 + 4] = ' '
        }
        return String(hexChars)
    }
}
