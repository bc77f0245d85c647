/*
 * Drives Main through the Bluetooth upload flow as a user would. GlucoseMeter objects advertise
 * devices, and startScan logs in, turns on the shadow adapter, opens the upload screen, taps Start
 * and grants location. Each test then asserts on the device list, the upload progress screen, what
 * the backend stored, or the screen left at the end. Scan timeouts are passed with idle on the
 * looper clock. The controller kept in started lets leaveApp tear Main down after every test.
 */
package com.fenlevio.fenlevio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import app.ui.fragments.InstructionsFragment;
import app.ui.fragments.ScorecardFragment;
import app.ui.fragments.StartUploadFragment;
import com.fenlevio.fenlevio.activities.Main;
import com.fenlevio.heimdall.Engine;
import java.io.File;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import standin.ble.GlucoseMeter;
import standin.ble.ShadowBluetoothPortHandler;

/** Upload from a Bluetooth meter and the meter instructions, as a user does them. */
public class BluetoothUploadJobTest extends AppTestBase {
  private static final String PASSWORD = "secret12";
  /**
   * Taken once per test instance, so all readings in a test are placed relative to the same
   * instant.
   */
  private final LocalDateTime now = LocalDateTime.now().withNano(0);
  /**
   * Holds Main's controller from whichever path started it, for leaveApp.
   */
  private ActivityController<Main> started;

  /** The user leaves the app: Main's broadcast receivers go, so later tests' broadcasts reach no old Main. */
  @After
  public void leaveApp() {
    // Runs pause, stop and destroy in lifecycle order. It is skipped when Main was never started.
    if (started != null) started.pause().stop().destroy();
  }

  /** A Glucose Service meter is listed, picked and read by MeterConnection; the scorecard shows its readings. */
  @Test
  public void pickedMeterIsUploadedAndShownOnTheScorecard() {
    String user = newUser(PASSWORD);
    // Three readings. The second one's last argument, 45, is what the backend later holds as a
    // carb value.
    new GlucoseMeter("Glucose Meter 7", "00:11:22:33:44:55", GlucoseMeter.GLUCOSE_SERVICE)
        .reading(now.minusDays(2), 90, 0).reading(now.minusDays(1), 150, 45).reading(now.minusHours(3), 120, 0).advertise();
    Main main = startScan(user);
    // The list must hold exactly this one name before the tap.
    shadowOf(shownDeviceList(main, "Glucose Meter 7")).clickFirstItemContainingText("Glucose Meter 7");

    Button done = waitForUploaded(main).cancelButton;
    assertEquals(string(R.string.view_scorecard), done.getText().toString());
    // Picking the meter stores its address under PreviousBTDevice, the key that
    // rememberedMeterIsReadThroughTheEngine presets.
    assertEquals("00:11:22:33:44:55", PreferenceManager.getDefaultSharedPreferences(app).getString("PreviousBTDevice", ""));
    // The backend is queried only after the engine reports STOPPED.
    waitFor(() -> main.engineStatus == Engine.Status.STOPPED);
    String stored = backend.get(user, "patient/data?type=combined&unit=mg_dl");
    assertTrue(stored, stored.contains("\"type\":\"carb\"") && stored.contains("\"value\":45"));

    done.performClick();
    // Waits until the scorecard model exists. The primary reading is the mean (90 + 150 + 120) / 3
    // = 120 mg/dL, which is about 6.7 when divided by roughly 18 into mmol/L.
    waitFor(() -> main.currentFragment instanceof ScorecardFragment && ((ScorecardFragment) main.currentFragment).scoreCardView != null
        && ((ScorecardFragment) main.currentFragment).scoreCardView.scoreCard != null);
    // the average circle's value (drawing it measures text, which Robolectric cannot)
    assertEquals("6.7", ((ScorecardFragment) main.currentFragment).scoreCardView.scoreCard.primaryReading.displayValue); // 120 mg/dL
  }

  /** The meter remembered under PreviousBTDevice (served by the engine for its service) is picked by itself and read. */
  @Test
  public void rememberedMeterIsReadThroughTheEngine() {
    String user = newUser(PASSWORD);
    // Presets the second meter's address, so Partner Meter is expected to be taken without a tap.
    PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PreviousBTDevice", "C0:FF:EE:00:00:02").commit();
    // Has no service argument. Its reading of 80 must not reach the backend.
    new GlucoseMeter("Fenlevio GM-1", "C0:FF:EE:00:00:01").reading(now.minusHours(9), 80, 0).advertise();
    // Advertises the vendor service defined by ShadowBluetoothPortHandler.
    new GlucoseMeter("Partner Meter", "C0:FF:EE:00:00:02", ShadowBluetoothPortHandler.VENDOR_SERVICE)
        .reading(now.minusHours(5), 200, 30).reading(now.minusHours(1), 70, 0).advertise();
    Main main = startScan(user);

    assertEquals(string(R.string.view_scorecard), waitForUploaded(main).cancelButton.getText().toString());
    assertEquals("Partner Meter", ((TextView) main.findViewById(R.id.name_of_device_discovered)).getText().toString());
    // The device list was never shown: the remembered meter was taken by itself.
    assertFalse(main.uploadFragment.deviceListShown);
    String stored = backend.get(user, "patient/data?type=combined&unit=mg_dl");
    // The absence of 80 shows that only Partner Meter's readings, 200 and 70, were uploaded.
    assertTrue(stored, stored.contains("\"value\":200") && stored.contains("\"value\":70") && !stored.contains("\"value\":80"));
  }

  /** Nothing in range: the scan ends on its timeout with the "No device" list; Cancel stops it. */
  @Test
  public void scanFindingNothingEndsOnItsTimeout() {
    Main main = startScan(newUser(PASSWORD));
    // Five seconds on the looper clock must carry the scan past its timeout.
    idle(5000);
    // The list then holds the single entry No device.
    shownDeviceList(main, "No device");

    withText(main, R.string.cancel).performClick();
    // The start page and the stopped engine are both required, since either may come first.
    waitFor(() -> shown(main, R.id.main_fragment_view) instanceof StartUploadFragment
        && main.engineStatus == Engine.Status.STOPPED);
  }

  /** The user leaves the search screen (Back, Scorecard tab): at the timeout the scan stops and the scorecard stays. */
  @Test
  public void scanLeftByTheUserStopsAtItsTimeoutAndTheScreenStays() {
    Main main = startScan(newUser(PASSWORD));
    // Waits for the search fragment so that Back acts on it.
    waitFor(() -> main.uploadFragment.isAdded());
    main.onBackPressed();
    click(main, R.id.button_main);
    waitFor(() -> shown(main, R.id.main_fragment_view) instanceof ScorecardFragment);
    // Six seconds on the looper clock pass the scan timeout while the scorecard is shown.
    idle(6000);
    // The timeout must not bring the search screen back.
    assertTrue(shown(main, R.id.main_fragment_view) instanceof ScorecardFragment);
    waitFor(() -> !main.scanning && main.engineStatus == Engine.Status.STOPPED);
  }

  /** A meter that refuses to pair ends on the transfer error, back on the start page. */
  @Test
  public void meterRefusingToPairEndsOnTheTransferError() {
    // refuseBonding makes the meter decline pairing after it has been picked.
    new GlucoseMeter("Glucose Meter 9", "00:11:22:33:44:66", GlucoseMeter.GLUCOSE_SERVICE)
        .reading(now.minusHours(2), 100, 0).refuseBonding().advertise();
    Main main = startScan(newUser(PASSWORD));
    shadowOf(shownDeviceList(main, "Glucose Meter 9")).clickFirstItemContainingText("Glucose Meter 9");
    // The dialog appears later, so the message is polled until it is there.
    waitFor(() -> errorMessage(main) != null);
    assertEquals(string(R.string.error_in_transfer), errorMessage(main));
    assertTrue(shown(main, R.id.main_fragment_view) instanceof StartUploadFragment);
  }

  /** "How to upload" opens the quick guide, downloaded from the document host; Back returns. */
  @Test
  public void instructionsShowTheDownloadedGuide() throws Exception {
    // Assigning started lets leaveApp close this Main too.
    Main main = (started = startMain(newUser(PASSWORD), PASSWORD)).get();
    click(main, R.id.button_upload);
    waitFor(() -> withText(main, R.string.how_to_upload) != null);
    withText(main, R.string.how_to_upload).performClick();
    // The guide's cache file. Its length becomes nonzero once the download writes to it.
    File guide = new File(app.getCacheDir(), "instruction_file");
    // The progress dialog must also be gone, so the wait covers the end of the download, not only
    // its first bytes.
    waitFor(() -> main.currentFragment instanceof InstructionsFragment && guide.length() > 0
        && !((InstructionsFragment) main.currentFragment).progressDialog.isShowing());
    String pdf = read(guide);
    // The file is recognised by its PDF header and a name contained in it.
    assertTrue(pdf, pdf.startsWith("%PDF") && pdf.contains("D0422v2_QG_EN_mobile_uploading"));

    withText(main, R.string.back).performClick();
    waitFor(() -> shown(main, R.id.main_fragment_view) instanceof StartUploadFragment);
  }

  /** Logged in with Bluetooth on, the user taps Upload data and Start, and allows location when asked. */
  private Main startScan(String user) {
    Main main = (started = startMain(user, PASSWORD)).get();
    // Bluetooth is turned on through the shadow before the upload screen opens.
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    click(main, R.id.button_upload);
    waitFor(() -> withText(main, R.string.start_upload) != null);
    withText(main, R.string.start_upload).performClick();
    // Exactly one permission, fine location, must have been asked for. It is then granted.
    assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, grantAskedPermissions(main));
    return main;
  }

  /** Waits for the device list to be on screen with exactly the names given. */
  private static ListView shownDeviceList(Main main, String... names) {
    // A holder so the lambda can pass out the ListView it found last.
    ListView[] list = new ListView[1];
    waitFor(() -> {
      list[0] = main.findViewById(R.id.list_of_devices);
      ArrayList<Object> shown = new ArrayList<>();
      // Items are compared with the names by equals, so the adapter's items must be the name
      // Strings.
      for (int k = 0; list[0] != null && k < list[0].getCount(); k++) shown.add(list[0].getItemAtPosition(k));
      // Order and count must match exactly. An extra or missing device keeps the wait going until
      // its limit.
      return list[0] != null && list[0].isShown() && shown.equals(Arrays.asList(names));
    });
    return list[0];
  }
}
