package standin.ble;

import com.fenlevio.heimdall.Engine;
import com.fenlevio.heimdall.EngineDelegate;
import com.fenlevio.heimdall.devices.BluetoothDevice;
import com.fenlevio.heimdall.ports.BluetoothPortHandler;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.regex.Pattern;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands for the Bluetooth half of the maker's native library native-lib (BluetoothPortHandler's
 * external functions): its registry of the meters it has an extractor for, and that extractor.
 * It serves meters advertising its vendor service or named "Fenlevio GM-...", and reads them over
 * the Bluetooth Glucose Service through the port's public upcalls only: read the Glucose Feature,
 * subscribe to Glucose Measurement and to the Record Access Control Point, ask the number of
 * stored records, ask for all of them and wait for each notification. It returns the bytes read,
 * per notification the characteristic's 16-bit UUID (little-endian), one length byte and the
 * value, under the extractor name EXTRACTOR.
 */
@Implements(BluetoothPortHandler.class)
public class ShadowBluetoothPortHandler {
    public static final String EXTRACTOR = "HeimdallGlucoseService";
    public static final UUID VENDOR_SERVICE = UUID.fromString("f3a1b000-7c2d-4e8a-9b61-3d5e0c4a2f10");
    static final Pattern NAMES = Pattern.compile("Fenlevio GM-\\w+");
    static final int TIMEOUT_MS = 5000;
    static final String SERVICE = "00001808-0000-1000-8000-00805f9b34fb", FEATURE = "00002a51-0000-1000-8000-00805f9b34fb",
            MEASUREMENT = "00002a18-0000-1000-8000-00805f9b34fb", RACP = "00002a52-0000-1000-8000-00805f9b34fb";

    @Implementation
    protected boolean scannerAnyRegisteredUUIDBle(String uuid) {
        return VENDOR_SERVICE.toString().equalsIgnoreCase(uuid);
    }

    @Implementation
    protected boolean scannerAnyRegisteredBleName(String generalName) {
        return NAMES.matcher(generalName).matches();
    }

    /** Runs the extraction on the engine's thread; the engine closes the device afterwards. */
    @Implementation
    protected void bluetoothDeviceConnected(BluetoothDevice device) {
        EngineDelegate delegate = ShadowJNIEngine.delegate;
        if (delegate == null) return;
        String service = SERVICE, racp = RACP, measurement = MEASUREMENT;
        try {
            delegate.onStatusUpdated(Engine.Status.DEVICE_FOUND);
            delegate.onDeviceNameUpdated(device.getName());
            if (!device.hasService(service) || device.readCharacteristic(service, FEATURE) == null
                    || !device.subscribe(service, measurement, false) || !device.subscribe(service, racp, true)) {
                throw new IOException("Not a Glucose Service meter");
            }
            delegate.onStatusUpdated(Engine.Status.EXTRACTING);
            byte[] count = ask(device, new byte[] {4, 1});
            if (count.length != 4 || count[0] != 5) throw new IOException("No record count");
            int records = (count[2] & 0xFF) | (count[3] & 0xFF) << 8;
            if (!device.writeCharacteristic(service, racp, new byte[] {1, 1})) throw new IOException("Request refused");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int k = 1; k <= records; k++) {
                byte[] value = device.waitForUpdateOnCharacteristic(measurement, TIMEOUT_MS);
                if (value == null || value.length == 0 || ShadowJNIEngine.delegate != delegate) throw new IOException("Record " + k + " lost");
                out.write(0x18);
                out.write(0x2A);
                out.write(value.length);
                out.write(value);
                delegate.onProgressUpdated(k * 100 / records);
            }
            byte[] done = device.waitForUpdateOnCharacteristic(racp, TIMEOUT_MS);
            if (done == null || done.length != 4 || done[0] != 6 || done[2] != 1 || done[3] != (records == 0 ? 6 : 1)) {
                throw new IOException("Transfer not completed");
            }
            delegate.onStatusUpdated(Engine.Status.COMPLETED);
            delegate.onDeviceExtracted(EXTRACTOR, out.toByteArray());
        } catch (Exception e) { // IOException, or the port's GattException
            delegate.onStatusUpdated(Engine.Status.ERROR);
        }
    }

    private static byte[] ask(BluetoothDevice device, byte[] request) throws IOException {
        if (!device.writeCharacteristic(SERVICE, RACP, request)) throw new IOException("Request refused");
        byte[] answer = device.waitForUpdateOnCharacteristic(RACP, TIMEOUT_MS);
        if (answer == null) throw new IOException("No answer");
        return answer;
    }
}
