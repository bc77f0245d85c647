package standin.nfc;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stands for a Menarini GlucoMen meter as its NFC interface (an ISO 15693 tag) answers a phone:
 * GlucoMen Areo (serial EQ/EP), GLUCOFIX TECH (ES/ER) and Areo 2K (GT/HC, with ketones), or the
 * Areo ST (GT/HC/WW). The memory is built from the readings handed to it, in the layouts the
 * backend stand-in decodes (stubs/server/backend/Uploads.java), and every command is answered from
 * that memory. Answers are as Android returns them: response flags first, no CRC.
 * <ul>
 * <li>Areo, GLUCOFIX TECH, Areo 2K: the custom command {@code 02 A2 2B 10 0B AA fn idLo idHi 00x6 cs
 * len}, cs = the sum of bytes 6..14 (a wrong one is refused). fn 0F: the serial,
 * {@code 00 DD 08 s8..s1 cs}; fn 10 glucose and fn 24 ketones (Areo 2K only): {@code 00 DD 1C} +
 * the 4 records of 7 bytes from record id-1 (year-2000, month, day, hour, minute, value LE: mg/dL
 * or 0.1 mmol/L; empty slots FF) + cs; an answer's cs is the sum of its bytes between DD and cs.
 * Extended reads are not supported.</li>
 * <li>Areo ST: Extended Read Multiple Blocks {@code 22 33 UID first(LE16) count-1(LE16)} over 4-byte
 * blocks: the serial reversed in bytes 24..31, from byte 48 records of 8 bytes (year-2000, month,
 * day, hour, minute, kind 0 glucose mg/dL / 1 ketones 0.1 mmol/L, value LE), empty slots FF.</li>
 * </ul>
 * Anything else gets the ISO 15693 error answer {@code 01 code}.
 */
public final class GlucoMenMeter {
    static final int ST_BLOCKS = 2048;

    private final String serial;
    private final boolean st;
    /** The tag's UID as Android gives it (least significant byte first; E0 last). */
    public final byte[] uid = new byte[8];
    private final List<Stored> glucose = new ArrayList<>(), ketones = new ArrayList<>();

    private record Stored(LocalDateTime at, int value) {
    }

    public GlucoMenMeter(String serial, boolean st) {
        if (serial.length() != 8) throw new IllegalArgumentException("a GlucoMen serial has 8 characters");
        this.serial = serial;
        this.st = st;
        byte[] s = serial.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(s, 2, uid, 0, 6);
        uid[6] = st ? (byte) 0x02 : (byte) 0x16;
        uid[7] = (byte) 0xE0;
    }

    /** A blood glucose reading in mg/dL, as the meter stores it. */
    public synchronized GlucoMenMeter glucose(LocalDateTime at, int mgdl) {
        glucose.add(new Stored(at, mgdl));
        return this;
    }

    /** A blood ketone reading in mmol/L (Areo 2K and Areo ST). */
    public synchronized GlucoMenMeter ketones(LocalDateTime at, double mmol) {
        ketones.add(new Stored(at, (int) Math.round(mmol * 10)));
        return this;
    }

    boolean hasKetones() {
        return st || serial.startsWith("GT") || serial.startsWith("HC");
    }

    /** The answer to one command, or null when the command is addressed to another tag. */
    synchronized byte[] answer(byte[] c) {
        if (c.length == 14 && c[0] == 0x22 && c[1] == 0x33) {
            if (!Arrays.equals(Arrays.copyOfRange(c, 2, 10), uid)) return null;
            if (!st) return error(0x01);
            int first = u16(c, 10), count = u16(c, 12) + 1;
            if (first + count > ST_BLOCKS) return error(0x10);
            byte[] r = new byte[1 + 4 * count];
            System.arraycopy(stMemory(), 4 * first, r, 1, 4 * count);
            return r;
        }
        if (c.length == 17 && c[1] == (byte) 0xA2 && c[2] == 0x2B && c[5] == (byte) 0xAA) {
            if (st) return error(0x01);
            if ((sum(c, 6, 15) & 255) != (c[15] & 255)) return error(0x0F);
            int fn = c[6], id = u16(c, 7);
            if (fn == 0x0F) {
                byte[] s = serial.getBytes(StandardCharsets.US_ASCII);
                byte[] r = new byte[12];
                r[1] = (byte) 0xDD;
                r[2] = 8;
                for (int k = 0; k < 8; k++) r[3 + k] = s[7 - k];
                r[11] = (byte) sum(r, 2, 11);
                return r;
            }
            if (fn == 0x10 || fn == 0x24 && hasKetones()) {
                byte[] image = records(fn == 0x10 ? glucose : ketones);
                byte[] r = new byte[32];
                r[1] = (byte) 0xDD;
                r[2] = 28;
                Arrays.fill(r, 3, 31, (byte) 0xFF);
                int from = 7 * Math.max(0, id - 1);
                if (from < image.length) System.arraycopy(image, from, r, 3, Math.min(28, image.length - from));
                r[31] = (byte) sum(r, 2, 31);
                return r;
            }
        }
        return error(0x01);
    }

    /** The Areo's record memory: 7 bytes a reading. */
    private static byte[] records(List<Stored> stored) {
        byte[] image = new byte[7 * stored.size()];
        for (int k = 0; k < stored.size(); k++) {
            put(image, 7 * k, stored.get(k), 5);
        }
        return image;
    }

    /** The Areo ST's memory image. */
    private byte[] stMemory() {
        byte[] m = new byte[4 * ST_BLOCKS];
        Arrays.fill(m, 48, m.length, (byte) 0xFF);
        byte[] s = serial.getBytes(StandardCharsets.US_ASCII);
        for (int k = 0; k < 8; k++) m[24 + k] = s[7 - k];
        int o = 48;
        for (int kind = 0; kind < 2; kind++) {
            for (Stored r : kind == 0 ? glucose : ketones) {
                if (o + 8 > m.length) break;
                put(m, o, r, 6);
                m[o + 5] = (byte) kind;
                o += 8;
            }
        }
        return m;
    }

    /** A record's time (year-2000, month, day, hour, minute) at o and its value (LE) at o+v. */
    private static void put(byte[] m, int o, Stored r, int v) {
        LocalDateTime t = r.at;
        m[o] = (byte) (t.getYear() - 2000);
        m[o + 1] = (byte) t.getMonthValue();
        m[o + 2] = (byte) t.getDayOfMonth();
        m[o + 3] = (byte) t.getHour();
        m[o + 4] = (byte) t.getMinute();
        m[o + v] = (byte) r.value;
        m[o + v + 1] = (byte) (r.value >> 8);
    }

    private static byte[] error(int code) {
        return new byte[]{0x01, (byte) code};
    }

    private static int u16(byte[] a, int o) {
        return (a[o] & 255) | (a[o + 1] & 255) << 8;
    }

    private static int sum(byte[] a, int from, int to) {
        int s = 0;
        for (int k = from; k < to; k++) s += a[k] & 255;
        return s;
    }
}
