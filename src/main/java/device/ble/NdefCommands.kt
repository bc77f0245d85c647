package device.ble

/**
 * Command APDUs of the NFC Forum Type 4 Tag NDEF procedures (ISO/IEC 7816-4 SELECT, READ BINARY
 * and UPDATE BINARY). READ_COMMAND is a template: callers patch its offset (bytes 2-3) and length
 * (byte 4).
 */
object NdefCommands {
    /** SELECT by name of the NDEF Tag Application, AID D2760000850101, Le 00 */
    @JvmField val TAG_SELECT = byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, 0x07, 0xD2.toByte(), 0x76, 0x00, 0x00, 0x85.toByte(), 0x01, 0x01, 0x00)

    /** SELECT by file id of the Capability Container, E103 */
    @JvmField val CC_SELECT = byteArrayOf(0x00, 0xA4.toByte(), 0x00, 0x0C, 0x02, 0xE1.toByte(), 0x03)

    /** READ BINARY of the 15-byte Capability Container */
    @JvmField val CC_READ = byteArrayOf(0x00, 0xB0.toByte(), 0x00, 0x00, 0x0F)

    /** SELECT by file id of the NDEF file, E104 */
    @JvmField val NDEF_SELECT = byteArrayOf(0x00, 0xA4.toByte(), 0x00, 0x0C, 0x02, 0xE1.toByte(), 0x04)

    /** READ BINARY of the two NLEN bytes at offset 0 */
    @JvmField val READ_COMMAND = byteArrayOf(0x00, 0xB0.toByte(), 0x00, 0x00, 0x02)

    /** UPDATE BINARY setting NLEN to 0, marking the message as consumed */
    @JvmField val EMPTY_NDEF_WRITE = byteArrayOf(0x00, 0xD6.toByte(), 0x00, 0x00, 0x02, 0x00, 0x00)

    /**
     * A read answer holding an empty PHD record (short well-known record of type "PHD" with only
     * the MC byte) and the status word 90 00. The MC byte (index 6) is not compared.
     */
    @JvmField val READ_HEADER = byteArrayOf(0xD1.toByte(), 0x03, 0x01, 0x50, 0x48, 0x44, 0x00, 0x90.toByte(), 0x00)
}
