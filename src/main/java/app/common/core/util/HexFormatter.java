/*
 * Static helper only, with a private constructor. Masking with 0xFF maps negative bytes into 0 to
 * 255, so a byte of -1 prints as FF rather than as a sign-extended value.
 */
package app.common.core.util;

/**
 * Byte arrays as upper-case hex text, two digits a byte, for the logs.
 */
public final class HexFormatter {

    private HexFormatter() {
    }

    public static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
