/*
 * A Runnable that keeps the Main activity and, when run, hands it to Main.startDeviceHandling with
 * the flag true, but only if main.nfcConnection is still set at that moment.
 */
package app.ui;

import com.fenlevio.fenlevio.activities.Main;

/**
 * Posted to the main looper once the NFC device's name is known: moves the transfer to the
 * progress screen, whose UploadProgressTask shows the name of the connection.
 */
public class NfcNameUpdater implements Runnable {
    public final Main main;

    public NfcNameUpdater(Main main) {
        this.main = main;
    }

    @Override
    public void run() {
        // The connection is gone when the upload was cancelled meanwhile
        if (main.nfcConnection == null) {
            return;
        }
        Main.startDeviceHandling(main, true);
    }
}
