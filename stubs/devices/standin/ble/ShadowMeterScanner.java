package standin.ble;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * Stands for the radio behind BluetoothLeScanner: a scan hears every GlucoseMeter that advertises,
 * one advertising interval (100 ms) after it starts, and reports it on the main thread as Android
 * does, for as long as the scan runs.
 */
@Implements(BluetoothLeScanner.class)
public class ShadowMeterScanner extends ShadowBluetoothLeScanner {
    static final long ADVERTISING_INTERVAL_MS = 100;

    @Implementation
    @Override
    protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
        super.startScan(filters, settings, callback);
        List<ScanResult> heard = new ArrayList<>();
        // Every meter in range is heard whatever the filters and settings, and only once a scan.
        // Android applies the ScanFilters and, for CALLBACK_TYPE_ALL_MATCHES, reports each
        // advertisement it hears.
        for (GlucoseMeter meter : GlucoseMeter.inRange().values()) heard.add(meter.scanResult());
        Thread radio = new Thread(() -> {
            try {
                Thread.sleep(ADVERTISING_INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                for (ScanResult result : heard) {
                    if (getScanCallbacks().contains(callback)) callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            });
        }, "ble-radio");
        radio.setDaemon(true);
        radio.start();
    }
}
