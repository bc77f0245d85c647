/*
 * Reads a tapped NFC tag on a background thread and uploads the bytes it reads. The constructor
 * creates the worker thread, registers this connection on the host (cast to Main) and starts the
 * thread. The thread reads the tag with NfcTagReader, builds a byte payload and passes it to
 * DataUploadTask. The task reports back through the inner thread's SyncListener callbacks, which
 * set the outer fields that the ConnectionInfo getters return. The host's nfcConnection is cleared
 * when a read yields no data or the sync completes.
 */
package com.fenlevio.fenlevio.nfc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcV;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import com.fenlevio.fenlevio.R;
import com.fenlevio.fenlevio.activities.Main;
import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.fragments.InsulinTypeDialog;
import app.clinic.model.DataManager;
import app.clinic.model.TripleText;
import app.clinic.model.UserProfile;
import app.nfc.device.NfcSupportMarker;
import app.nfc.device.NfcTagReader;
import app.network.api.ConnectionInfo;
import app.network.api.DataUploadTask;
import app.network.api.SyncListener;
import common.util.helper.AppHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import timber.log.Timber;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class ConnectivityNFC implements ConnectionInfo {

	public final NfcSupportMarker host;
	public final NfcTransferThread worker;
	/**
	 * Set to true only in sendTagData, when no payload could be built; the host checks it to
	 * decide whether to report a failed transfer.
	 */
	public boolean failed;
	public final Tag tag;
	/**
	 * Stays at -1 until something updates it. isUploadStarted treats negative values as not
	 * started.
	 */
	public int progress = -1;
	/**
	 * Together with extraSize, this is the denominator of getSyncProgress and the threshold in
	 * isUploadStarted.
	 */
	public int expectedSize = 100;
	public int extraSize = 0;
	public String statusMessage = null;
	public boolean uploadSucceeded = false;
	public boolean finished = false;
	public final Charset charset = StandardCharsets.UTF_8;

	public ConnectivityNFC(Tag tag, Context context, NfcSupportMarker host) {
		this.host = host;
		this.tag = tag;
		failed = false;

		worker = new NfcTransferThread(tag, this, context);
		// The host holds this connection before the thread reads it.
		((Main) host).nfcConnection = this;
		worker.start();
	}

	@Override
	public boolean isUploadSuccessful() {
		return uploadSucceeded;
	}

	@Override
	public int getSyncProgress() {
		// Scales reading progress to a range of 0 to 85. For example, progress 50 with sizes 100
		// and 0 gives 4250/100 = 42. The initial -1 gives -85/100, which integer division
		// truncates to 0. A total size of zero throws ArithmeticException.
		return (progress * 85) / (expectedSize + extraSize);
	}

	@Override
	public boolean isFailed() {
		return failed;
	}

	public int getSize(boolean includeExtra) {
		if (includeExtra) {
			return expectedSize + extraSize;
		} else {
			return expectedSize;
		}
	}

	@Override
	public boolean isUploadFinished() {
		return finished;
	}

	@Override
	public ConnectionType getConnectionType() {
		return ConnectionType.NFC;
	}

	@Override
	public boolean isUploadStarted() {
		// True only once progress has reached the full size, including the extra part.
		return (progress >= expectedSize + extraSize) && (progress >= 0);
	}

	@Override
	public String getDeviceName() {
		// Returns the status message, which is null until something assigns it.
		return statusMessage;
	}

	/**
	 * Does the reading and upload work off the main thread. It is also the listener passed to
	 * DataUploadTask, so it receives the upload callbacks.
	 */
	public class NfcTransferThread extends Thread implements
			SyncListener {
		public final Ndef ndef;
		public NfcTagReader reader;
		public final NfcV nfcV;
		public final Context context;
		public final ConnectivityNFC connectivity;

		public static final int NO_ERROR = 0;

		public NfcTransferThread(Tag tag, ConnectivityNFC connectivity,
				Context context) {
			Ndef ndef = null;
			NfcV nfcV = null;
			String techList[] = tag.getTechList();
			Timber.d("tag class: %s", tag.getClass().toString());

			/* Analyze the type and choose the reading protocol tag behind */
			if (techList[0].compareTo("android.nfc.tech.NfcV") == 0) {
				nfcV = NfcV.get(tag);
			} else if (techList[0].compareTo("android.nfc.tech.NfcF") == 0) {
				/* NFC-F tags are not read */
			} else if (techList.length == 3 &&
					techList[2].compareTo("android.nfc.tech.Ndef") == 0) {
				ndef = Ndef.get(tag);
			}
			this.ndef = ndef;
			this.nfcV = nfcV;
			this.connectivity = connectivity;
			this.context = context;
		}

		/**
		 * Kept between calls, so a later sendTagData call with resendPayload set can upload the
		 * same bytes again without reading the tag.
		 */
		public ByteArrayDataOutput payload = null;

		@Override
		public void onUploadResult(boolean isTransferComplete,
				int errorCode) {
			// uploadSucceeded mirrors the upload outcome. Error code 3 also shows a toast, which is
			// posted to the main looper, and resets the session.
			ConnectivityNFC.this.uploadSucceeded = isTransferComplete;
			if (!isTransferComplete) {
				if (errorCode == 3) {
					Runnable text = new Runnable() {
						@Override
						public void run() {
							Toast.makeText(
									context,
									context.getResources().getString(
											R.string.network_error_no_data_save),
									Toast.LENGTH_LONG).show();
						}
					};
					// onUploadResult may run off the main thread, so the toast is posted to the
					// main looper.
					new Handler(Looper.getMainLooper()).post(text);
					DataManager dataManager = DataManager.getInstance(context);
					TripleText session = dataManager.session;
					AppHelper.resetSession(context, session);
				}
				((Main) host).onUploadFailed(errorCode);
			}
		}

		@Override
		public void onLoadingChanged(Boolean shouldLoad) {
			// Tells listeners registered for the local "handleSpinnerUpdate" action to show or
			// hide the spinner, using the "command" extra.
			Intent intent = new Intent("handleSpinnerUpdate");
			if (shouldLoad) {
				intent.putExtra("command", "showSpinner");
			} else {
				intent.putExtra("command", "hideSpinner");
			}
			LocalBroadcastManager.getInstance(context.getApplicationContext())
					.sendBroadcast(intent);
		}

		public final void sendTagData(String insulinBrand, String penSerial,
				boolean resendPayload) {
			Timber.d("running connectivity thread");
			// With resendPayload set, no tag is read and the payload left by an earlier call is
			// uploaded.
			if (!resendPayload) {
				payload = null;
				if (nfcV != null) {
					// The reader is kept in a field because the upload step reads reader.meter. A
					// resend reuses the reader from the earlier call.
					reader = new NfcTagReader(nfcV, connectivity);
				} else if (ndef != null) {
					reader = new NfcTagReader(ndef, connectivity);
				}

				if (nfcV != null || ndef != null) {
					ByteArrayDataOutput serial;
					ByteArrayDataOutput data;
					// The tag's device type selects how it is read
					switch (reader.deviceType) {
						// For this device type, the serial read only has to succeed; its bytes are
						// left out. Only the readData(true) output goes into the payload.
						case GLUCOMEN_AREO_ST:
							data = ByteStreams.newDataOutput();
							serial = reader.readSerial();
							if (serial != null) {
								serial = reader.readData(true);
								if (serial != null) {
									data.write(serial.toByteArray());
								} else {
									data = null;
								}
							} else {
								data = null;
							}
							break;
						// The payload is the separator text, then the serial bytes, then
						// readData(false), plus readData(true) when the meter supports ketones. If
						// any read returns null, the whole payload is dropped.
						case GLUCOMEN_AREO:
							data = ByteStreams.newDataOutput();
							serial = reader.readSerial();
							if (serial != null) {
								byte[] bytes = "!TAG!SEPARATOR!"
										.getBytes(StandardCharsets.UTF_8);
								data.write(bytes);
								data.write(serial.toByteArray());
								serial = reader.readData(false);
								if (serial != null) {
									data.write(serial.toByteArray());
									if (reader.meter.supportsKetones()) {
										serial = reader.readData(true);
										if (serial != null) {
											data.write(serial.toByteArray());
										} else {
											data = null;
										}
									}
								} else {
									data = null;
								}
							} else {
								data = null;
							}
							break;
						// Needs a successful serial read, but only the readData(false) bytes are
						// sent.
						case NOVO_PEN:
							data = ByteStreams.newDataOutput();
							serial = reader.readSerial();
							if (serial != null) {
								serial = reader.readData(false);
								if (serial != null) {
									data.write(serial.toByteArray());
								} else {
									data = null;
								}
							} else {
								data = null;
							}
							break;
						default:
							data = null;
							break;
					}
					payload = data;
					// NfcV is closed only after a successful read. An Ndef handle is not closed
					// here.
					if (payload != null) {
						try {
							if (nfcV != null) {
								nfcV.close();
							}
						} catch (IOException e) {
							Timber.e(e);
						}
					}
				}
			}
			try {
				if (payload != null) {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();

					bos.write(payload.toByteArray());

					String deviceNameIdentifier = reader.meter
							.getDeviceNameIdentifier();
					String friendlyDeviceName = reader.meter
							.getFriendlyDeviceName();
					boolean isPHDC = deviceNameIdentifier
							.equalsIgnoreCase("PHDC");
					// The platform's ANDROID_ID is sent to the upload task as the device id.
					String deviceid = Settings.Secure.getString(
							context.getContentResolver(),
							Settings.Secure.ANDROID_ID);
					DataManager dataManager = DataManager.getInstance(context);
					TripleText session = dataManager.session;
					DataManager.getInstance(context);
					UserProfile stats = DataManager.instance.stats;

					DataUploadTask task;
					// Insulin brand and pen serial go out only when both are present. They are encoded
					// as UTF-8, while the device names use the platform default charset.
					if (insulinBrand != null && penSerial != null) {
						task = new DataUploadTask(this, isPHDC, session,
								AppHelper.getServerConfig(context), deviceid, stats);
						task.execute(bos.toByteArray(),
								deviceNameIdentifier.getBytes(),
								friendlyDeviceName.getBytes(),
								insulinBrand.getBytes(charset),
								penSerial.getBytes(charset));
					} else {
						task = new DataUploadTask(this, isPHDC, session,
								AppHelper.getServerConfig(context), deviceid, stats);
						task.execute(bos.toByteArray(),
								deviceNameIdentifier.getBytes(),
								friendlyDeviceName.getBytes(), null, null);
					}
				} else {
					Timber.d("Data to send was null, do not send anything");
					Timber.d("Failed to download data");
					// Failure path: the flag is set first so that the host check below sees this
					// connection as failed.
					connectivity.failed = true;
					Main nfcHost = (Main) connectivity.host;
					ConnectivityNFC conn = nfcHost.nfcConnection;
					// If the host still holds this connection, its failed flag is now true, so
					// onTransferFailed is called.
					if (conn == null || conn.failed) {
						nfcHost.onTransferFailed();
					}
					nfcHost.nfcConnection = null;
				}
			} catch (IOException e) {
				Timber.e(e);
			}
		}

		@Override
		public void onInsulinBrandPrompt(String[] supportedBrands, final String penSerial) {
			((Main) host).penSerial = penSerial;
			((Main) host).insulinTypes = supportedBrands;
			((Activity) host).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// The dialog is skipped if the activity is finishing, because a fragment shown
					// then would have no live host.
					if (!((Activity) host).isFinishing()) {
						InsulinTypeDialog alert = new InsulinTypeDialog();
						alert.show(((AppCompatActivity) ConnectivityNFC.this.host).getSupportFragmentManager(), "TAG");
					}
				}

			});

		}

		@Override
		public void onSyncComplete() {
			// isUploadFinished reports this flag.
			finished = true;
			Main nfcHost = (Main) host;
			ConnectivityNFC conn = nfcHost.nfcConnection;
			// After a normal sync, failed is still false, so a failure is reported only if the
			// host no longer holds a connection or holds one that failed.
			if (conn == null || conn.failed) {
				nfcHost.onTransferFailed();
			}
			nfcHost.nfcConnection = null;
		}

		@Override
		public void onUnauthorized() {
			// An unauthorized response resets the stored session, the same as error code 3 in
			// onUploadResult.
			DataManager dataManager = DataManager.getInstance(context);
			TripleText session = dataManager.session;
			AppHelper.resetSession(context, session);
		}

		@Override
		public void run() {
			// The thread's own run always reads the tag and uploads without an insulin brand or
			// pen serial.
			sendTagData(null, null, false);
		}

	}
}
