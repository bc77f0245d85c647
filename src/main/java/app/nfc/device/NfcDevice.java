/*
 * Contract for an NFC device driver, covering detection, serial and data reads that return byte
 * output, transfer cancellation, and a query for ketone support.
 */
package app.nfc.device;

import android.nfc.tech.TagTechnology;

import com.fenlevio.fenlevio.nfc.ConnectivityNFC;
import com.google.common.io.ByteArrayDataOutput;

public interface NfcDevice
{
	String getFriendlyDeviceName();

	String getDeviceNameIdentifier();

	boolean detectDevice(TagTechnology tech);

	void cancelTransfer();

	ByteArrayDataOutput readDeviceSerial(TagTechnology tech);

	ByteArrayDataOutput readDeviceData(
		TagTechnology tech,
		ConnectivityNFC nfcConnectivity,
		String separator,
		boolean readKetones);

	boolean supportsKetones();
}
