/*
 * Simulates NFC taps on Main's upload tab and checks what reaches the backend and what the screens
 * show. A tap builds a mock Tag, fills it into the intent saved in Main's foreground-dispatch
 * PendingIntent and hands that intent to onNewIntent. For meter tags, ShadowNfcV is first given a
 * GlucoMenMeter that answers the tag's commands. Results are read back through stored(), which
 * lists the user's data as "type time value" strings, and through Main's errorDialog, workFragment
 * and nfcConnection. Each test calls nfcPhone first, because the tap helpers rely on NFC being
 * enabled, the user being logged in and the upload tab being open.
 */
package com.fenlevio.fenlevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcV;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import app.clinic.model.DataManager;
import app.network.api.DataUploadTask;
import app.network.api.SyncListener;
import app.ui.fragments.InsulinTypeDialog;
import app.ui.fragments.ScorecardFragment;
import app.ui.fragments.StartUploadFragment;
import app.ui.fragments.UploadProgressFragment;
import com.fenlevio.fenlevio.activities.Login;
import com.fenlevio.fenlevio.activities.Main;
import common.util.helper.AppHelper;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import standin.nfc.GlucoMenMeter;
import standin.nfc.ShadowNfcV;

/** A GlucoMen meter or a NovoPen tapped on the phone while Main is on screen. */
public class NfcUploadJobTest extends AppTestBase {
  /**
   * Yesterday at 07:30 with zero seconds, so LocalDateTime.toString drops the seconds and the
   * expected strings append ":00" themselves.
   */
  private static final LocalDateTime DAY = LocalDateTime.now().minusDays(1).withHour(7).withMinute(30).withSecond(0).withNano(0);

  @Test
  public void tappingAMeterUploadsItsReadingsAndTheScorecardShowsThem() throws Exception {
    String user = newUser("secret1");
    Main main = nfcPhone(user);
    // Glucose values of 90, 126 and 162 at 0, 4 and 9 hours after DAY.
    tap(main, new GlucoMenMeter("EQ123456", false).glucose(DAY, 90).glucose(DAY.plusHours(4), 126).glucose(DAY.plusHours(9), 162));

    UploadProgressFragment progress = waitForUploaded(main);
    assertEquals("GlucoMen Areo", progress.deviceNameText.getText().toString());
    // After the upload the cancel button has turned into the view-scorecard button.
    assertEquals(string(R.string.view_scorecard), progress.cancelButton.getText().toString());
    // stored() asks for mg/dL, so the values come back as the meter gave them, with one decimal.
    assertEquals(List.of("glucose " + DAY + ":00 90.0", "glucose " + DAY.plusHours(4) + ":00 126.0",
        "glucose " + DAY.plusHours(9) + ":00 162.0"), stored(user));

    progress.cancelButton.performClick();
    // The cached primary reading reads "-" until fetched data replaces it, so the wait lasts until
    // it changes.
    waitWithClock(() -> main.currentFragment instanceof ScorecardFragment && DataManager.instance.chartCache != null
        && !"-".equals(DataManager.instance.chartCache.primaryReading.displayValue));
    // (90 + 126 + 162) / 3 = 126 mg/dL, which is 7.0 in mmol/L.
    assertEquals("7.0", DataManager.instance.chartCache.primaryReading.displayValue);
  }

  @Test
  public void areoStAndAreo2kReadTheirOwnMemoriesWithKetones() throws Exception {
    String user = newUser("secret1");
    Main main = nfcPhone(user);
    tap(main, new GlucoMenMeter("GT100001", true).glucose(DAY, 110).ketones(DAY.plusHours(1), 0.4));
    UploadProgressFragment progress = waitForUploaded(main);
    assertEquals("GlucoMen Areo 2K", progress.deviceNameText.getText().toString());
    progress.cancelButton.performClick();
    // The test waits until the progress fragment is gone, so the second tap does not land on the
    // first upload's screen.
    waitWithClock(() -> main.currentFragment instanceof ScorecardFragment && !progress.isAdded());

    tap(main, new GlucoMenMeter("HC200002", false).glucose(DAY.plusHours(2), 140).ketones(DAY.plusHours(3), 1.2));
    waitForUploaded(main);
    // Both meters' records are stored in time order, and ketones keep their own type and value.
    assertEquals(List.of("glucose " + DAY + ":00 110.0", "ketones " + DAY.plusHours(1) + ":00 0.4",
        "glucose " + DAY.plusHours(2) + ":00 140.0", "ketones " + DAY.plusHours(3) + ":00 1.2"), stored(user));
  }

  @Test
  public void aSessionTheServerRefusesEndsOnItsMessageAndLogsOut() throws Exception {
    String user = newUser("secret1");
    Main main = nfcPhone(user);
    // The session's token is deleted on the server directly, so the server then refuses the
    // session the upload uses.
    AppHelper.openConnection(AppHelper.getServerConfig(app), "oauth2/token", "DELETE", DataManager.instance.session.third, "")
        .getResponseCode();
    tap(main, new GlucoMenMeter("EQ300003", false).glucose(DAY, 100));

    waitWithClock(() -> errorMessage(main) != null);
    assertEquals(string(R.string.error_in_upload) + " 3", errorMessage(main));
    assertEquals(string(R.string.network_error_no_data_save), ShadowToast.getTextOfLatestToast());
    // Main has the application start Login, and the token in the stored credentials is emptied.
    assertEquals(Login.class.getName(), shadowOf(main.getApplication()).getNextStartedActivity().getComponent().getClassName());
    assertEquals("", AppHelper.getStoredCredentials(app).third);
    assertTrue(stored(user).isEmpty());
  }

  @Test
  public void cancelStopsTheReadAndEndsOnTheStartPage() throws Exception {
    GlucoMenMeter areo = fullAreo("EQ400004");
    GlucoMenMeter areoSt = new GlucoMenMeter("WW400005", true);
    for (int k = 0; k < 12; k++) {
      areoSt.glucose(DAY.plusMinutes(15 * k), 100 + k);
    }
    String user = newUser("secret1");
    Main main = nfcPhone(user);
    for (GlucoMenMeter meter : List.of(areo, areoSt)) {
      tap(main, meter);
      // Cancel is pressed only after the device has been found and its group is shown, so the read
      // is under way.
      waitWithClock(() -> main.workFragment != null && main.workFragment.isResumed() && main.workFragment.foundDeviceGroup.isShown());
      main.workFragment.cancelButton.performClick();

      waitWithClock(() -> errorMessage(main) != null);
      assertEquals(string(R.string.error_in_transfer), errorMessage(main));
      assertTrue(shown(main, R.id.main_fragment_view) instanceof StartUploadFragment);
      assertTrue(stored(user).isEmpty());
      // The dialog is dismissed so the next meter's error appears as a new one.
      main.errorDialog.dismiss();
    }
  }

  @Test
  public void aTagThatIsNoGlucoMenAndAMeterTakenAwayMidReadEndOnTheTransferError() throws Exception {
    String user = newUser("secret1");
    Main main = nfcPhone(user);
    // an ISO 15693 tag that answers, but to none of the GlucoMen serial commands: detection gives up
    tapTag(main, new GlucoMenMeter("AB700007", true));
    waitWithClock(() -> errorMessage(main) != null);
    assertEquals(string(R.string.error_in_transfer), errorMessage(main));
    main.errorDialog.dismiss();

    // taken away once its first records are read: the read stops, the records already read are not sent again
    tap(main, fullAreo("EQ800008"));
    // Waits until at least one progress step of the read has passed before the tag is removed.
    waitWithClock(() -> main.nfcConnection != null && main.nfcConnection.progress >= 1);
    // Clearing ShadowNfcV removes the held meter, which the read sees as the tag being taken away.
    ShadowNfcV.reset();
    waitWithClock(() -> errorMessage(main) != null);
    assertEquals(string(R.string.error_in_transfer), errorMessage(main));
    // Records had been read, but nothing reached the backend.
    assertTrue(stored(user).isEmpty());
  }

  @Test
  public void aPenTapStopsAtItsWithheldPartsAndThePenCodesReachTheirDialogs() throws Exception {
    String user = newUser("secret1");
    Main main = nfcPhone(user);
    // The pen's reading stops at its withheld library before any data, with no message. The pen
    // uploads sendTagData would then make are made here, to the pen connection's listener; the
    // account already has two pens (uploaded earlier, reported to Main).
    SyncListener pen = tapPen(main);
    // These two uploads report to Main itself, so the account holds two pens before the third goes
    // through the pen worker.
    penUpload(main, "NP000002", "Tresiba");
    penUpload(main, "NP000003", "Tresiba");
    penUpload(pen, "NP000004", "Tresiba");
    waitWithClock(() -> errorMessage(main) != null);
    assertEquals(string(R.string.error_in_upload_too_many_pens), errorMessage(main));

    pen = tapPen(main);
    // A null brand sends null for both brand and serial, and Main then asks for the insulin type.
    penUpload(pen, "NP000001", null);
    // The brand dialog is found by its fragment tag "TAG".
    InsulinTypeDialog brands = tagged(main, "TAG");
    RadioGroup group = brands.getDialog().findViewById(R.id.insulin_type_group);
    // Of the six choices, clicking the fourth stores both brand and serial on Main.
    assertEquals(6, group.getChildCount());
    assertEquals("Tresiba", ((RadioButton) group.getChildAt(3)).getText().toString());
    group.getChildAt(3).performClick();
    assertEquals("Tresiba", main.insulinType);
    assertEquals("NP000001", main.penSerial);
    brands.getDialog().findViewById(R.id.insulin_selection_done_button).performClick();
    // Done hands brand and pen serial to sendTagData, which holds nothing read from the pen to send.
    waitWithClock(() -> errorMessage(main) != null);
    assertEquals(string(R.string.error_in_transfer), errorMessage(main));

    // A meter tapped next still uploads.
    tap(main, new GlucoMenMeter("EQ500005", false).glucose(DAY, 120));
    waitForUploaded(main);
    assertTrue(stored(user).contains("glucose " + DAY + ":00 120.0"));
  }

  /** An Areo holding 400 readings, 15 minutes apart: its read takes some seconds. */
  private static GlucoMenMeter fullAreo(String serial) {
    GlucoMenMeter areo = new GlucoMenMeter(serial, false);
    for (int k = 0; k < 400; k++) {
      areo.glucose(DAY.minusDays(5).plusMinutes(15 * k), 100 + k % 50);
    }
    return areo;
  }

  /** A phone with NFC switched on, the user logged in: Main on screen, on its upload tab. */
  private Main nfcPhone(String user) {
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
    Main main = loginToMain(user, "secret1");
    click(main, R.id.button_upload);
    waitWithClock(() -> shown(main, R.id.main_fragment_view) instanceof StartUploadFragment);
    return main;
  }

  /** A NovoPen is held to the phone (NFC-A, ISO-DEP, NDEF type 4); its reading thread runs to its end. */
  private static SyncListener tapPen(Main main) throws InterruptedException {
    Bundle ndef = new Bundle();
    ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_4);
    ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 1024);
    ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
    // createMockTag pairs extras with techs by position, so the empty bundles belong to the first
    // two technologies and the NDEF one to the third.
    tap(main, new byte[] {4, 1, 2, 3, 4, 5, 6}, new int[] {TagTechnology.NFC_A, TagTechnology.ISO_DEP, TagTechnology.NDEF},
        new Bundle(), new Bundle(), ndef);
    // Waits up to 5 s for the pen's reading thread; the worker is returned as the listener that
    // later uploads report to.
    main.nfcConnection.worker.join(5000);
    return main.nfcConnection.worker;
  }

  /**
   * The meter is held to the phone: Android discovers its NFC-V tag. Its upload starts once the
   * progress screen is up, as on a phone, where the main thread shows it long before the backend
   * answers (here the main looper runs only between the test's steps, and an upload done first
   * leaves no connection for the screen to show).
   */
  private static void tap(Main main, GlucoMenMeter meter) {
    // Discovery and the wait for the resumed work fragment both happen inside holdingAsyncTasks.
    holdingAsyncTasks(() -> {
      tapTag(main, meter);
      waitWithClock(() -> main.workFragment != null && main.workFragment.isResumed());
    });
  }

  /** The meter's NFC-V tag is discovered, whatever it turns out to be. */
  private static void tapTag(Main main, GlucoMenMeter meter) {
    // The meter is handed to ShadowNfcV so that it answers the NfcV commands the app sends.
    ShadowNfcV.hold(meter);
    Bundle nfcV = new Bundle();
    nfcV.putByte(NfcV.EXTRA_RESP_FLAGS, (byte) 0);
    nfcV.putByte(NfcV.EXTRA_DSFID, (byte) 0);
    tap(main, meter.uid, new int[] {TagTechnology.NFC_V}, nfcV);
  }

  /** Foreground dispatch as Android does it: the tag intent fills Main's PendingIntent and arrives in onNewIntent. */
  private static void tap(Main main, byte[] id, int[] techs, Bundle... extras) {
    // The mock tag's extras follow techs by position; 0L is its service handle.
    Tag tag = Tag.createMockTag(id, techs, extras, 0L);
    PendingIntent pending = shadowOf(NfcAdapter.getDefaultAdapter(main)).getIntent();
    Intent intent = new Intent(shadowOf(pending).getSavedIntent());
    // fillIn with flags 0 fills only what the saved intent lacks, so its target stays Main while
    // the action, tag and id come from the discovery intent.
    intent.fillIn(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_ID, id), 0);
    main.onNewIntent(intent);
  }

  /** The upload DataUploadTask makes for a pen: serial, then one dose of 4.5 units (the stand-in's layout). */
  private void penUpload(SyncListener listener, String serial, String brand) throws Exception {
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    data.write(serial.length());
    data.write(serial.getBytes(StandardCharsets.US_ASCII));
    // The serial's length byte and ASCII bytes come first, then a fixed block whose first three
    // bytes are DAY's year minus 2000, its month and its day.
    data.write(new byte[] {(byte) (DAY.getYear() - 2000), (byte) DAY.getMonthValue(), (byte) DAY.getDayOfMonth(), 7, 0, 0, 45, 0});
    // The task uses the live session and config; with brand null it gets null for both brand and
    // serial, the case that leads to the insulin-type dialog.
    new DataUploadTask(listener, true, DataManager.instance.session,
        AppHelper.getServerConfig(app), "phone", DataManager.instance.stats)
        .execute(data.toByteArray(), new byte[0], "NovoPen".getBytes(), brand == null ? null : brand.getBytes(), brand == null ? null : serial.getBytes());
  }

  /** What the backend stand-in holds for the user: "type time value" in mg/dL and mmol/L. */
  private static List<String> stored(String user) throws Exception {
    // unit=mg_dl asks for values in mg/dL, and created_at is read as text, so times compare as the
    // server formats them.
    JSONArray all = new JSONArray(backend.get(user, "patient/data?type=combined&unit=mg_dl"));
    List<String> out = new ArrayList<>();
    for (int k = 0; k < all.length(); k++) {
      JSONObject e = all.getJSONObject(k);
      out.add(e.getString("type") + " " + e.getString("created_at") + " " + e.getDouble("value"));
    }
    return out;
  }
}
