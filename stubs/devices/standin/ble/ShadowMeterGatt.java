package standin.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stands for the GATT link to a GlucoseMeter: discovery finds the meter's Glucose Service,
 * characteristic writes and descriptor writes go to the meter, whose answers come back through the
 * app's BluetoothGattCallback. A GATT not connected to a meter behaves as ShadowBluetoothGatt.
 */
@Implements(BluetoothGatt.class)
public class ShadowMeterGatt extends ShadowBluetoothGatt {
    @RealObject private BluetoothGatt gatt;
    private GlucoseMeter meter;

    void connectTo(GlucoseMeter meter) {
        this.meter = meter;
        addDiscoverableService(meter.connect());
        // The callback runs here, on the thread that called connectGatt, before connectGatt
        // returns. Android delivers onConnectionStateChange afterwards on a binder thread.
        getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (meter == null) return super.writeCharacteristic(characteristic);
        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) == 0) return false;
        meter.write(gatt, getGattCallback(), characteristic);
        return true;
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        if (meter != null) meter.configure(descriptor.getCharacteristic().getUuid(), descriptor.getValue());
        return super.writeDescriptor(descriptor);
    }

    @Implementation
    @Override
    protected void close() {
        meter = null;
        super.close();
    }
}
