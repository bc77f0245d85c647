package backend;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.Stats.Reading;

/**
 * Stands for the backend's device-payload decoders: turns the bytes of an upload (the base64
 * "payload" of POST patient/data and patient/pendata) into readings. The record layouts below are
 * this stand-in's; the device stand-ins in stubs/devices build the meter memory from readings in
 * the same layouts. Times are the meter's naive local time; all numbers are little-endian.
 * <ul>
 * <li>GlucoMen Areo over NFC ("MenariniGlucoMenAreoNFC"), as the Java reader sends it:
 * "!TAG!SEPARATOR!" + the alt-serial answer from byte 1 (DD xx s8..s1 cs: serial reversed in
 * [2..9]), then per record answer "!TAG!SEPARATOR!" + answer from byte 1 (DD xx, 28 data bytes,
 * cs). The 28 data bytes are 4 records of 7 bytes: year-2000, month, day, hour, minute, value
 * (2 bytes). A record whose bytes are all 00/FF is an empty slot; an answer whose first record is
 * empty ends a run. The first run holds glucose (mg/dL), the second (Areo 2K) ketones (0.1
 * mmol/L).</li>
 * <li>GlucoMen Areo ST ("MenariniGlucoMenAreoNFCST"): the memory image, 4-byte blocks from block 0.
 * Bytes 24..31 (blocks 6-7) hold the serial reversed; from byte 48, records of 8 bytes: year-2000,
 * month, day, hour, minute, kind (0 glucose mg/dL, 1 ketones 0.1 mmol/L), value (2 bytes); empty
 * slots all 00/FF.</li>
 * <li>Insulin pen (patient/pendata): serial length n, n ASCII bytes of serial, then doses of 8
 * bytes: year-2000, month, day, hour, minute, second, units x10 (2 bytes).</li>
 * </ul>
 */
final class Uploads {
    static final byte[] MARK = "!TAG!SEPARATOR!".getBytes(StandardCharsets.US_ASCII);

    static final class Decoded {
        String serial = "";
        final List<Reading> readings = new ArrayList<>();
    }

    /** The readings of a patient/data upload, or null when its payload cannot be read. */
    static Decoded meter(String deviceType, byte[] p) {
        try {
            switch (deviceType) {
                case "MenariniGlucoMenAreoNFC":
                    return areo(p);
                case "MenariniGlucoMenAreoNFCST":
                    return areoSt(p);
                default:
                    return bluetooth(deviceType, p);
            }
        } catch (DateTimeException | IndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * Bluetooth meters: device_type is the extractor's name and the payload what it extracted.
     * "BluetoothGlucoseProfile" (the app's MeterConnection) and "HeimdallGlucoseService" (the native
     * engine's extractor) send the Glucose Service notifications they received, each as the
     * characteristic's 16-bit UUID, one length byte and the value as the Glucose Service
     * specification lays it out: Glucose Measurement 0x2A18 gives glucose (kg/L or mol/L SFLOAT at
     * base time + time offset), Measurement Context 0x2A34 the carbohydrates (kg SFLOAT) of the
     * measurement with the same sequence number. Other notifications are skipped.
     */
    static Decoded bluetooth(String deviceType, byte[] p) {
        if (!deviceType.equals("BluetoothGlucoseProfile") && !deviceType.equals("HeimdallGlucoseService")) return null;
        Decoded d = new Decoded();
        Map<Integer, LocalDateTime> times = new HashMap<>();
        for (int o = 0; o < p.length; o += 3 + (p[o + 2] & 255)) {
            int uuid = u16(p, o), v = o + 3, flags = p[v] & 255;
            if (uuid == 0x2A18) {
                // The Glucose Service base time uses 0 for an unknown year, month or day. Here
                // such a field makes LocalDateTime.of throw, and meter then returns null for the
                // whole upload instead of keeping its other notifications.
                LocalDateTime t = LocalDateTime.of(u16(p, v + 3), p[v + 5], p[v + 6], p[v + 7], p[v + 8], p[v + 9]);
                int at = v + 10;
                if ((flags & 1) != 0) {
                    t = t.plusMinutes((short) u16(p, at));
                    at += 2;
                }
                times.put(u16(p, v + 1), t);
                // kg/L to mg/dL, or mol/L to mmol/L to mg/dL
                double mg = (flags & 2) == 0 ? Double.NaN : (flags & 4) == 0 ? sfloat(p, at, 5) : sfloat(p, at, 3) * Stats.MGDL;
                if (!Double.isNaN(mg)) d.readings.add(new Reading("glucose", t, mg, false));
            } else if (uuid == 0x2A34 && (flags & 1) != 0 && times.containsKey(u16(p, v + 1))) {
                double g = sfloat(p, v + ((flags & 0x80) != 0 ? 5 : 4), 3);
                if (!Double.isNaN(g)) d.readings.add(new Reading("carb", times.get(u16(p, v + 1)), g, false));
            }
        }
        return d;
    }

    /** IEEE 11073 SFLOAT (4-bit exponent, 12-bit mantissa, both signed) times 10^shift; NaN for the special values. */
    private static double sfloat(byte[] a, int o, int shift) {
        int raw = u16(a, o), m = raw & 0xFFF, e = raw >> 12;
        if (e == 0 && m >= 0x7FE && m <= 0x802) return Double.NaN;
        return BigDecimal.valueOf(m >= 0x800 ? m - 0x1000 : m, -(e >= 8 ? e - 16 : e) - shift).doubleValue();
    }

    private static Decoded areo(byte[] p) {
        List<byte[]> parts = split(p);
        if (parts.size() < 2 || parts.get(0).length != 0) return null;
        Decoded d = new Decoded();
        d.serial = reversed(parts.get(1), 2);
        int run = 0;
        for (byte[] a : parts.subList(2, parts.size())) {
            if (a.length < 30 || a[0] != (byte) 0xDD) return null;
            if (empty(a, 2, 7)) {
                run++;
                continue;
            }
            for (int o = 2; o < 30; o += 7) {
                if (empty(a, o, 7)) continue;
                LocalDateTime t = LocalDateTime.of(2000 + (a[o] & 255), a[o + 1], a[o + 2], a[o + 3], a[o + 4]);
                int v = u16(a, o + 5);
                d.readings.add(run == 0 ? new Reading("glucose", t, v, false) : new Reading("ketones", t, v / 10.0, false));
            }
        }
        return d;
    }

    private static Decoded areoSt(byte[] p) {
        if (p.length < 48) return null;
        Decoded d = new Decoded();
        d.serial = reversed(p, 24);
        for (int o = 48; o + 8 <= p.length; o += 8) {
            if (empty(p, o, 8)) continue;
            LocalDateTime t = LocalDateTime.of(2000 + (p[o] & 255), p[o + 1], p[o + 2], p[o + 3], p[o + 4]);
            int v = u16(p, o + 6);
            if (p[o + 5] == 0) d.readings.add(new Reading("glucose", t, v, false));
            else if (p[o + 5] == 1) d.readings.add(new Reading("ketones", t, v / 10.0, false));
            else return null;
        }
        return d;
    }

    /** A pen upload: serial and doses (insulin_pen, flags added by the caller from the brand). */
    static Decoded pen(byte[] p) {
        try {
            int n = p[0] & 255;
            Decoded d = new Decoded();
            d.serial = new String(p, 1, n, StandardCharsets.US_ASCII);
            for (int o = 1 + n; o + 8 <= p.length; o += 8) {
                LocalDateTime t = LocalDateTime.of(2000 + (p[o] & 255), p[o + 1], p[o + 2], p[o + 3], p[o + 4], p[o + 5]);
                d.readings.add(new Reading("insulin_pen", t, u16(p, o + 6) / 10.0, false));
            }
            return d;
        } catch (DateTimeException | IndexOutOfBoundsException e) {
            return null;
        }
    }

    private static List<byte[]> split(byte[] p) {
        List<byte[]> parts = new ArrayList<>();
        int start = 0;
        for (int k = 0; k + MARK.length <= p.length; k++) {
            boolean hit = true;
            for (int m = 0; m < MARK.length && hit; m++) hit = p[k + m] == MARK[m];
            if (hit) {
                parts.add(java.util.Arrays.copyOfRange(p, start, k));
                start = k + MARK.length;
                k = start - 1;
            }
        }
        parts.add(java.util.Arrays.copyOfRange(p, start, p.length));
        return parts;
    }

    private static boolean empty(byte[] a, int o, int n) {
        for (int k = o; k < o + n; k++) {
            if (a[k] != 0 && a[k] != (byte) 0xFF) return false;
        }
        return true;
    }

    private static int u16(byte[] a, int o) {
        return (a[o] & 255) | (a[o + 1] & 255) << 8;
    }

    /** The 8 characters a[o+7] down to a[o]. */
    private static String reversed(byte[] a, int o) {
        StringBuilder b = new StringBuilder();
        for (int k = o + 7; k >= o; k--) b.append((char) (a[k] & 255));
        return b.toString();
    }
}
