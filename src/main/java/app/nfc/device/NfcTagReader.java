package app.nfc.device;

import android.nfc.tech.Ndef;
import android.nfc.tech.NfcV;
import android.os.Handler;
import android.os.Looper;

import com.fenlevio.fenlevio.activities.Main;
import com.fenlevio.fenlevio.nfc.ConnectivityNFC;
import com.fenlevio.fenlevio.nfc.DeviceNovoPen;
import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;

import app.ui.NfcNameUpdater;

import java.io.IOException;
import timber.log.Timber;

/**
 * Responsible for finding diabetes meters for a read NFC tag
 */
public class NfcTagReader {

    /**
     * Shared with the caller. The constructors write the expected read sizes into this object, so
     * detection changes the connectivity state.
     */
    public final ConnectivityNFC connectivity;

    /**
     * A device type
     */
    public enum DeviceType {
        /**
         * No device found
         */
        NO_DEVICE_FOUND,
        /**
         * Glucomen AREO
         */
        GLUCOMEN_AREO,
        /**
         * Glucomen AREO ST
         */
        GLUCOMEN_AREO_ST,
        /**
         * Novo pen
         */
        NOVO_PEN
    }

    /**
     * Null only if connect() throws in the NfcV constructor. In that case deviceType stays
     * NO_DEVICE_FOUND, and both read methods check deviceType before touching meter.
     */
    public NfcDevice meter;
    /**
     * Each constructor sets exactly one of nfcTag and ndefTag. readData and readSerial pick the
     * tag by checking which one is non-null.
     */
    public NfcV nfcTag = null;
    public Ndef ndefTag = null;
    public DeviceType deviceType = DeviceType.NO_DEVICE_FOUND;

    /**
     * Constructor for NFC tags from the NfcV subsystem
     * @param tag The detected NFC tag
     * @param connection The calling Connectivity
     */
    public NfcTagReader(NfcV tag, ConnectivityNFC connection) {
        connectivity = connection;
        this.nfcTag = tag;
        try {
            // The tag is connected before detection and is not closed in this class.
            tag.connect();
            meter = new MenariniGlucoMenAreoNfcDevice();
            if (meter.detectDevice(tag)) {
                Timber.d("Found Glucomen AREO device");
                // The cast cannot fail because meter was assigned this type just above.
                if (((MenariniGlucoMenAreoNfcDevice) meter).stVariant) {
                    deviceType = DeviceType.GLUCOMEN_AREO_ST;
                    connectivity.expectedSize = 1668;
                } else {
                    deviceType = DeviceType.GLUCOMEN_AREO;
                    connectivity.expectedSize = 768;
                    if (meter.supportsKetones()) {
                        // Only set for the non-ST variant with ketone support. Otherwise
                        // extraSize keeps whatever value connectivity already held.
                        connectivity.extraSize = 100;
                    }
                }
            }
        } catch (IOException e) {
            Timber.w(e, "Unable to connect to tag");
        }
    }

    /**
     * Constructor for NFC tags from the Ndef subsystem
     * @param tag The detected NFC tag
     * @param connection The calling Connectivity
     */
    public NfcTagReader(Ndef tag, ConnectivityNFC connection) {
        connectivity = connection;
        this.ndefTag = tag;
        meter = new DeviceNovoPen();
        if (meter.detectDevice(tag)) {
            Timber.d("Found NovoPen");
            deviceType = DeviceType.NOVO_PEN;
            connectivity.expectedSize = 10000;
        }
    }

    /**
     * Reads the processed diabetes data stored on the device
     * @param readKetones Passed on to the device reader
     * @return The data stored on the meter
     */
    public final ByteArrayDataOutput readData(boolean readKetones) {
        ByteArrayDataOutput output = null;
        // Returns null when no device was detected.
        if (deviceType == DeviceType.NO_DEVICE_FOUND) {
            Timber.d("No device found to extract measurements from.");
        } else if (nfcTag != null) {
            output = meter.readDeviceData(
                    nfcTag,
                    connectivity,
                    "!TAG!SEPARATOR!",
                    readKetones
            );
        } else if (ndefTag != null) {
            output = meter.readDeviceData(
                    ndefTag,
                    connectivity,
                    "!TAG!SEPARATOR!",
                    readKetones
            );
        }
        return output;
    }

    /**
     * Reads the serial number of the diabetes meter
     * @return The serial number of the device
     */
    public final ByteArrayDataOutput readSerial() {
        ByteArrayDataOutput serialOutput = ByteStreams.newDataOutput();

        if (deviceType != DeviceType.NO_DEVICE_FOUND) {
            ByteArrayDataOutput serial = null;
            if (nfcTag != null) {
                serial = meter.readDeviceSerial(
                        nfcTag
                );
            } else if (ndefTag != null) {
                serial = meter.readDeviceSerial(
                        ndefTag
                );
            }
            if (serial != null) {
                serialOutput.write(serial.toByteArray());

                String tagName = meter.getFriendlyDeviceName();
                Timber.d("Got tag name %s", tagName);
                connectivity.statusMessage = tagName;
                // The host must be a Main. Any other host type throws ClassCastException here.
                Main main = (Main) connectivity.host;
                //Post the name update on the main thread when the connection has a tag name
                if (main.nfcConnection == null ||
                        main.nfcConnection.statusMessage == null) {
                    main.nfcConnection = null;
                    Timber.d("Could not find NFC tag name");
                } else {
                    Handler handler = new Handler(Looper.getMainLooper());
                    NfcNameUpdater updater = new NfcNameUpdater(main);
                    handler.post(updater);
                    Timber.d("Found NFC tag name");
                }
                return serialOutput;
            }
        }
        // Null when no device was found or the serial read gave null. The name update only happens
        // when a serial is returned.
        return null;
    }
}
