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
 * the Bluetooth Glucose Service through the port's public upcalls only: subscribe to Glucose
 * Measurement and to the Record Access Control Point, ask the number of stored records, ask for
 * all of them and wait for each notification. It returns the bytes read, per notification the
 * characteristic's 16-bit UUID (little-endian), one length byte and the value, under the
 * extractor name EXTRACTOR.
 */
@Implements(BluetoothPortHandler.class)
public class ShadowBluetoothPortHandler {
    static final String EXTRACTOR = "HeimdallGlucoseService";
    public static final UUID VENDOR_SERVICE = UUID.fromString("f3a1b000-7c2d-4e8a-9b61-3d5e0c4a2f10");
    static final Pattern NAMES = Pattern.compile("Fenlevio GM-\\w+");
    static final int TIMEOUT_MS = 5000;
    static final String SERVICE = GlucoseMeter.GLUCOSE_SERVICE.toString(), MEASUREMENT = GlucoseMeter.MEASUREMENT.toString(),
            RACP = GlucoseMeter.RACP.toString();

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
        try {
            delegate.onStatusUpdated(Engine.Status.DEVICE_FOUND);
            delegate.onDeviceNameUpdated(device.getName());
            if (!device.hasService(SERVICE) || !device.subscribe(SERVICE, MEASUREMENT, false) || !device.subscribe(SERVICE, RACP, true)) {
                throw new IOException("Not a Glucose Service meter");
            }
            delegate.onStatusUpdated(Engine.Status.EXTRACTING);
            if (!device.writeCharacteristic(SERVICE, RACP, new byte[] {4, 1})) throw new IOException("Request refused");
            byte[] count = device.waitForUpdateOnCharacteristic(RACP, TIMEOUT_MS);
            if (count == null || count.length != 4 || count[0] != 5) throw new IOException("No record count");
            int records = (count[2] & 0xFF) | (count[3] & 0xFF) << 8;
            if (!device.writeCharacteristic(SERVICE, RACP, new byte[] {1, 1})) throw new IOException("Request refused");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int k = 1; k <= records; k++) {
                byte[] value = device.waitForUpdateOnCharacteristic(MEASUREMENT, TIMEOUT_MS);
                if (value == null || value.length == 0 || ShadowJNIEngine.delegate != delegate) throw new IOException("Record " + k + " lost");
                out.write(0x18);
                out.write(0x2A);
                out.write(value.length);
                out.write(value);
                delegate.onProgressUpdated(k * 100 / records);
            }
            byte[] done = device.waitForUpdateOnCharacteristic(RACP, TIMEOUT_MS);
            if (done == null || done.length != 4 || done[0] != 6 || done[2] != 1 || done[3] != (records == 0 ? 6 : 1)) {
                throw new IOException("Transfer not completed");
            }
            delegate.onStatusUpdated(Engine.Status.COMPLETED);
            delegate.onDeviceExtracted(EXTRACTOR, out.toByteArray());
        } catch (Exception e) { // IOException, or the port's GattException
            delegate.onStatusUpdated(Engine.Status.ERROR);
        }
    }
}
