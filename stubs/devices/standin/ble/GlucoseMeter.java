package standin.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.SystemClock;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands for a Bluetooth LE blood glucose meter: it advertises its name and service UUIDs, bonds
 * when asked (or refuses), and serves the records made from the readings handed to it over the
 * Bluetooth SIG Glucose Service 0x1808 (Glucose Measurement 0x2A18 and Measurement Context 0x2A34
 * notified, Record Access Control Point 0x2A52 written and indicated), as the Glucose Service
 * specification lays the values out. The app reaches it through the Android Bluetooth API:
 * ShadowMeterScanner, ShadowMeterDevice and ShadowMeterGatt hand the calls to the meter with the
 * device's address.
 */
public final class GlucoseMeter {
    public static final UUID GLUCOSE_SERVICE = uuid16(0x1808);
    static final UUID MEASUREMENT = uuid16(0x2A18), CONTEXT = uuid16(0x2A34), RACP = uuid16(0x2A52), CCCD = uuid16(0x2902);
    /** ATT error: Client Characteristic Configuration Descriptor improperly configured. */
    static final int CCCD_IMPROPERLY_CONFIGURED = 0xFD;

    /** The meters advertising now, by address, around the phone (the application) they were given to. */
    private static final Map<String, GlucoseMeter> inRange = new HashMap<>();
    private static Object phone;

    final String name, address;
    private final UUID[] advertised;
    private final List<byte[][]> records = new ArrayList<>();
    private int bondState = BluetoothDevice.BOND_NONE;
    private boolean refusesBonding;
    /** The client characteristic configuration written per characteristic on this connection. */
    private final Map<UUID, byte[]> configured = new HashMap<>();

    public GlucoseMeter(String name, String address, UUID... advertised) {
        this.name = name;
        this.address = address;
        this.advertised = advertised;
    }

    private static UUID uuid16(int id) {
        return new UUID((long) id << 32 | 0x1000L, 0x800000805F9B34FBL);
    }

    /** A reading in mg/dL taken at the meter's local time, with the carbohydrates (g, 0: none) logged for it. */
    public GlucoseMeter reading(LocalDateTime at, int mgdl, int carbGrams) {
        int seq = records.size() + 1;
        ByteArrayOutputStream m = new ByteArrayOutputStream();
        // flags: concentration with type and sample location present, kg/L, context follows
        m.write(carbGrams > 0 ? 0x12 : 0x02);
        u16(m, seq);
        u16(m, at.getYear());
        m.write(at.getMonthValue());
        m.write(at.getDayOfMonth());
        m.write(at.getHour());
        m.write(at.getMinute());
        m.write(at.getSecond());
        u16(m, sfloat(mgdl, -5)); // mg/dL = 10^-5 kg/L
        m.write(0x11); // capillary whole blood, finger
        byte[] context = null;
        if (carbGrams > 0) {
            ByteArrayOutputStream c = new ByteArrayOutputStream();
            c.write(0x01); // carbohydrate ID and carbohydrate present
            u16(c, seq);
            c.write(0x01); // breakfast
            u16(c, sfloat(carbGrams, -3)); // g = 10^-3 kg
            context = c.toByteArray();
        }
        records.add(new byte[][] {m.toByteArray(), context});
        return this;
    }

    /** The meter answers a pairing request with a refusal. */
    public GlucoseMeter refuseBonding() {
        refusesBonding = true;
        return this;
    }

    /** Starts advertising: scans find it from now on. */
    public GlucoseMeter advertise() {
        inRange().put(address, this);
        return this;
    }

    /** The meters in range of this run's phone; a new application is a new phone, with none around. */
    static synchronized Map<String, GlucoseMeter> inRange() {
        if (phone != RuntimeEnvironment.getApplication()) {
            phone = RuntimeEnvironment.getApplication();
            inRange.clear();
        }
        return inRange;
    }

    /** The advertising data: flags, the service UUIDs (16-bit where they can be) and the complete local name. */
    ScanResult scanResult() {
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        adv.writeBytes(new byte[] {2, 0x01, 0x06});
        for (UUID u : advertised) {
            if (u.getLeastSignificantBits() == GLUCOSE_SERVICE.getLeastSignificantBits() && (u.getMostSignificantBits() & 0xFFFFFFFFL) == 0x1000L) {
                adv.writeBytes(new byte[] {3, 0x03}); // 16-bit UUID in the Bluetooth base UUID
                u16(adv, (int) (u.getMostSignificantBits() >>> 32));
            } else {
                adv.writeBytes(new byte[] {17, 0x07}); // 128-bit UUID, little-endian
                for (int k = 0; k < 16; k++) adv.write((int) ((k < 8 ? u.getLeastSignificantBits() : u.getMostSignificantBits()) >>> (8 * (k % 8))));
            }
        }
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        adv.write(n.length + 1);
        adv.write(0x09);
        adv.writeBytes(n);
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ClassParameter.from(byte[].class, adv.toByteArray()));
        // The signal strength is always -60 dBm here, whereas a real scan reports what the radio
        // measures.
        return new ScanResult(device(), record, -60, SystemClock.elapsedRealtimeNanos());
    }

    BluetoothDevice device() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    int bondState() {
        return bondState;
    }

    /** Pairing: BONDING, then BONDED or, when refused, NONE again, each broadcast as Android does. */
    boolean bond() {
        // Both bond state changes are broadcast within this one call, and it always returns true;
        // Android's createBond returns at once and the bond completes later.
        bondState(BluetoothDevice.BOND_BONDING);
        bondState(refusesBonding ? BluetoothDevice.BOND_NONE : BluetoothDevice.BOND_BONDED);
        return true;
    }

    private void bondState(int state) {
        Intent intent = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device())
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, bondState)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state);
        bondState = state;
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    /** A new connection: the client's copy of the GATT database, nothing configured yet. */
    BluetoothGattService connect() {
        configured.clear();
        // Only the Glucose Service with these three characteristics is offered; the Glucose
        // Feature characteristic, which the Glucose Service requires of a meter, is absent.
        BluetoothGattService s = new BluetoothGattService(GLUCOSE_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        s.addCharacteristic(characteristic(MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        s.addCharacteristic(characteristic(CONTEXT, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        s.addCharacteristic(characteristic(RACP, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_INDICATE));
        return s;
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return c;
    }

    void configure(UUID characteristic, byte[] value) {
        configured.put(characteristic, value);
    }

    /**
     * A write to the Record Access Control Point (the only writable characteristic): the write
     * response, then the records asked for as notifications and the answer as an indication.
     * Supported: report stored records (op code 1) and report the number of stored records (4),
     * operator "all records" (1).
     */
    void write(BluetoothGatt gatt, BluetoothGattCallback callback, BluetoothGattCharacteristic c) {
        if (!Arrays.equals(configured.get(RACP), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
            callback.onCharacteristicWrite(gatt, c, CCCD_IMPROPERLY_CONFIGURED);
            return;
        }
        byte[] request = c.getValue();
        callback.onCharacteristicWrite(gatt, c, BluetoothGatt.GATT_SUCCESS);
        int opCode = request[0], operator = request.length > 1 ? request[1] : 0;
        // Only op codes 1 and 4 are served; an abort (op code 3), which the Glucose Service
        // requires a meter to support, gets the unsupported op code answer here.
        if (opCode != 1 && opCode != 4) {
            indicate(gatt, callback, c, new byte[] {6, 0, (byte) opCode, 2}); // op code not supported
        } else if (operator != 1) {
            indicate(gatt, callback, c, new byte[] {6, 0, (byte) opCode, (byte) (operator == 0 ? 3 : 4)});
        } else if (opCode == 4) {
            indicate(gatt, callback, c, new byte[] {5, 0, (byte) records.size(), (byte) (records.size() >> 8)});
        } else {
            BluetoothGattService service = c.getService();
            for (byte[][] r : records) {
                notify(gatt, callback, service.getCharacteristic(MEASUREMENT), r[0]);
                if (r[1] != null) notify(gatt, callback, service.getCharacteristic(CONTEXT), r[1]);
            }
            indicate(gatt, callback, c, new byte[] {6, 0, 1, (byte) (records.isEmpty() ? 6 : 1)});
        }
    }

    private void notify(BluetoothGatt gatt, BluetoothGattCallback callback, BluetoothGattCharacteristic c, byte[] value) {
        if (Arrays.equals(configured.get(c.getUuid()), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            c.setValue(value);
            callback.onCharacteristicChanged(gatt, c, value);
        }
    }

    private void indicate(BluetoothGatt gatt, BluetoothGattCallback callback, BluetoothGattCharacteristic c, byte[] value) {
        c.setValue(value);
        callback.onCharacteristicChanged(gatt, c, value);
    }

    /** IEEE 11073 16-bit SFLOAT: 4-bit exponent, 12-bit mantissa. */
    private static int sfloat(int mantissa, int exponent) {
        return (exponent & 0xF) << 12 | mantissa & 0xFFF;
    }

    private static void u16(ByteArrayOutputStream out, int v) {
        out.write(v & 0xFF);
        out.write(v >> 8 & 0xFF);
    }
}
