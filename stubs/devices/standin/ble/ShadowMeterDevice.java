package standin.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Stands for the remote side of android.bluetooth.BluetoothDevice: a device whose address belongs
 * to an advertising GlucoseMeter takes its name and bond state from the meter, pairs with it and
 * connects its GATT to it; any other device behaves as Robolectric's ShadowBluetoothDevice.
 */
@Implements(BluetoothDevice.class)
public class ShadowMeterDevice extends ShadowBluetoothDevice {
    @RealObject private BluetoothDevice device;

    private GlucoseMeter meter() {
        return GlucoseMeter.inRange().get(device.getAddress());
    }

    @Implementation
    @Override
    protected String getName() {
        return meter() != null ? meter().name : super.getName();
    }

    @Implementation
    @Override
    protected int getBondState() {
        return meter() != null ? meter().bondState() : super.getBondState();
    }

    @Implementation
    @Override
    protected boolean createBond() {
        return meter() != null ? meter().bond() : super.createBond();
    }

    /** The meter accepts the connection at once; the GATT then serves the meter's database. */
    @Implementation
    @Override
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
        BluetoothGatt gatt = super.connectGatt(context, autoConnect, callback);
        GlucoseMeter meter = meter();
        // For a meter, connectGatt returns a GATT that is already connected. Android instead
        // returns at once and reports the connection later.
        if (meter != null) {
            ((ShadowMeterGatt) Shadow.extract(gatt)).connectTo(meter);
        }
        return gatt;
    }
}
