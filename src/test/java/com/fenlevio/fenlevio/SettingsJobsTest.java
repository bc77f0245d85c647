package com.fenlevio.fenlevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.*;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import app.clinic.model.DataManager;
import app.ui.fragments.*;
import app.ui.legal.PrivacyNoticeFragment;
import app.ui.legal.TermsFragment;
import com.fenlevio.fenlevio.activities.*;
import com.fenlevio.fenlevio.activities.Settings.SettingsItem;
import common.util.helper.AppHelper;
import java.io.File;
import java.net.*;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

/** The settings screens, from Main's settings menu item after a login against the backend stand-in. */
public class SettingsJobsTest extends AppTestBase {
  /**
   * Replaced by each openSettings call, so recreate always acts on the Settings built last.
   */
  private ActivityController<Settings> controller;

  /** A new account with a full profile (and the extra fields) on the stand-in; password "password1". */
  private String profileUser(String extra) {
    String user = newUser("password1");
    // extra goes in before the user object's closing brace, so it must begin with a comma, as the
    // clinic and consent tests pass it; weight 70000 and height 1750 are shown as 70 kg and 175
    // cm.
    backend.seed("{\"users\":[{\"username\":\"" + user + "\",\"password\":\"password1\",\"first_name\":\"Anna\","
        + "\"last_name\":\"Berg\",\"country\":\"gb\",\"date_of_birth\":\"1980-05-17\",\"gender\":\"F\",\"weight\":70000,"
        + "\"height\":1750,\"diabetes_type\":\"type_1\",\"diabetes_debut\":1995,\"hba1c\":53,\"treatment\":\"insulin,diet\","
        + "\"selected_insulin_therapy\":\"pen\",\"uom\":\"mmol_l\",\"goal_min\":4.0,\"goal_max\":10.0" + extra + "}]}");
    return user;
  }

  /** Logs in, lets Main load the profile, then taps its settings item: Settings as Android starts it. */
  private Settings openSettings(String user, String password) {
    // Drops the shared DataManager so that the login builds a new one; otherwise the wait below
    // could pass on a profile cached by an earlier test or login, and the second openSettings in
    // the profile test would not show what the server holds.
    DataManager.instance = null;
    Main main = loginToMain(user, password);
    waitFor(() -> DataManager.getInstance(app).stats.country.equals("gb"));
    assertTrue(main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings)));
    // Settings is built from the intent Main really started, so it gets the same extras it would
    // on a device; setup runs it through create, start and resume.
    controller = Robolectric.buildActivity(Settings.class, waitForStartedActivity(main)).setup();
    return controller.get();
  }

  private static void tap(Settings settings, SettingsItem row) {
    ((ListView) settings.findViewById(android.R.id.list)).performItemClick(null, row.ordinal(), 0);
    idle(0);
  }

  private static <T extends Fragment> T open(Settings settings, SettingsItem row, Class<T> screen) {
    tap(settings, row);
    return screen(settings, screen);
  }

  private static <T extends Fragment> T screen(Settings settings, Class<T> screen) {
    // A tap may switch fragments only after a reply, so this polls until the container holds the
    // asked class before the cast below.
    waitFor(() -> screen.isInstance(shown(settings, R.id.settings_main_view)));
    return screen.cast(shown(settings, R.id.settings_main_view));
  }

  private static void waitForReplies() {
    waitFor(() -> DataManager.instance.getPendingCount() == 0);
  }

  /** The latest dialog, once it has the title. */
  private ShadowAlertDialog dialog(int title) {
    // An older dialog can still be the latest one, so this waits for both a dialog and the
    // matching title.
    waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
        && string(title).contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
    return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
  }

  private JSONObject onServer(String user) throws Exception {
    return new JSONObject(backend.get(user, "patient?api_version=R2w"));
  }

  @Test
  public void settingsListUpBackDoneAndTheDeferredTap() {
    Settings settings = openSettings(profileUser(""), "password1");
    assertEquals(9, ((ListView) settings.findViewById(android.R.id.list)).getAdapter().getCount());
    UserProfileFragment profile = open(settings, SettingsItem.MY_PROFILE, UserProfileFragment.class);
    assertSame(profile, settings.currentFragment);
    assertSame(settings, profile.settingsCallback);
    TextView title = settings.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_title);
    assertEquals(string(R.string.settings_myprofile), title.getText().toString());

    // An edit is still on its way when the next row is tapped: the tap waits for the reply.
    holdingAsyncTasks(() -> {
      profile.firstNameField.requestFocus();
      profile.firstNameField.setText("Anne");
      profile.firstNameField.clearFocus();
      assertTrue(settings.syncPending);
      settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
      tap(settings, SettingsItem.ABOUT);
      assertTrue(shown(settings, R.id.settings_main_view) instanceof BaseSettingsFragment);
      assertEquals(SettingsItem.ABOUT.ordinal(), settings.adapter.progressPosition);
    });
    // Once the held tasks run, the deferred tap completes: About opens and the progress marker
    // returns to -1.
    screen(settings, AboutFragment.class);
    assertEquals(-1, settings.adapter.progressPosition);

    // Back from About returns to the list instead of finishing; Done then finishes, since nothing
    // is pending any more.
    settings.onBackPressed();
    assertFalse(settings.isFinishing());
    withText(screen(settings, BaseSettingsFragment.class).getView(), R.string.done).performClick();
    assertFalse(settings.syncPending);
    assertTrue(settings.isFinishing());
  }

  @Test
  public void profileEditsAreSavedAndShownAfterANewLogin() throws Exception {
    String user = profileUser("");
    Settings settings = openSettings(user, "password1");
    UserProfileFragment profile = open(settings, SettingsItem.MY_PROFILE, UserProfileFragment.class);
    // fields joins the username, each field's text or spinner selection and the treatment check,
    // in that order.
    assertEquals(user + "|Anna|Berg|Female|1980-05-17|70 kg|175 cm|Type 1|1995|53 mmol/mol|4.0 mmol/L|10.0 mmol/L|Pen|true",
        fields(profile));

    profile.firstNameField.requestFocus();
    profile.firstNameField.setText("Anne");
    profile.heightField.requestFocus();
    waitForReplies(); // a user takes longer than the save of the name and the profile read after it
    // Focus on the height field opens the wheel dialog; wheel item 180 is 180 cm, saved on the
    // server as 1800.
    HeightDialog height = tagged(settings, "getheight");
    height.cmWheel.setCurrentItem(180);
    press(DialogInterface.BUTTON_POSITIVE);
    waitForReplies();
    profile.weightField.requestFocus();
    WeightDialog weight = tagged(settings, "getweight");
    // Switching the weight dialog to imperial units also changes the height display: 180 cm shows
    // as 5' 11", and 165 lbs is saved as 75000 (about 74.8 kg, rounded to whole kilograms).
    weight.imperialButton.performClick();
    weight.lbsWheel.setCurrentItem(165);
    press(DialogInterface.BUTTON_POSITIVE);
    assertEquals("165 lbs|5' 11\"", profile.weightField.getText() + "|" + profile.heightField.getText());
    waitForReplies();
    JSONObject saved = onServer(user);
    assertEquals("Anne 1800 75000", saved.get("first_name") + " " + saved.get("height") + " " + saved.get("weight"));

    // After a fresh login the fields show the saved values, and the imperial units are kept.
    profile = open(openSettings(user, "password1"), SettingsItem.MY_PROFILE, UserProfileFragment.class);
    assertEquals(user + "|Anne|Berg|Female|1980-05-17|165 lbs|5' 11\"|Type 1|1995|53 mmol/mol|4.0 mmol/L|10.0 mmol/L|Pen|true",
        fields(profile));
  }

  private static String fields(UserProfileFragment p) {
    // Starts with the username shown on the profile screen, then appends each value after a '|'.
    StringBuilder s = new StringBuilder(((TextView) p.getView().findViewById(R.id.settings_logout_username)).getText());
    for (View v : new View[] {p.firstNameField, p.lastNameField, p.genderSpinner, p.birthDateField, p.weightField,
        p.heightField, p.diabetesTypeSpinner, p.debutYearSpinner, p.hbA1cSpinner, p.lowerLimitSpinner, p.upperLimitSpinner,
        p.insulinTypeSpinner}) {
      s.append('|').append(v instanceof Spinner ? ((Spinner) v).getSelectedItem() : ((TextView) v).getText());
    }
    // The seed lists two treatments; the final field is true only when rows 0 and 2 are both
    // checked.
    return s.append('|').append(p.treatmentList.isItemChecked(0) && p.treatmentList.isItemChecked(2)).toString();
  }

  @Test
  public void rejectedProfileEditShowsTheFailureDialog() throws Exception {
    String user = profileUser("");
    Settings settings = openSettings(user, "password1");
    open(settings, SettingsItem.MY_PROFILE, UserProfileFragment.class).lowerLimitSpinner.setSelection(100); // 13.0 > 10.0
    assertTrue(dialog(R.string.unable_to_save_setting).getMessage().toString()
        .startsWith(string(R.string.connection_to_server_was_lost) + "\ngoal_min:1004"));
    // The refused value never reached the server, so the goal stays at 4.0.
    assertEquals(4.0, onServer(user).getDouble("goal_min"), 0.01);
  }

  @Test
  public void passwordChangeReachesTheServerAndTheNextLogin() {
    String user = profileUser("");
    Settings settings = openSettings(user, "password1");
    View button = withText(open(settings, SettingsItem.MY_PROFILE, UserProfileFragment.class).getView(), R.string.change_password);
    button.performClick();
    ChangePasswordDialogFragment change = tagged(settings, "tag");
    // A wrong old password and mismatched new passwords are caught with a toast before any save.
    change.oldPasswordField.setText("wrong-one");
    press(DialogInterface.BUTTON_POSITIVE);
    assertEquals("Old password is wrong", ShadowToast.getTextOfLatestToast());
    change.oldPasswordField.setText("password1");
    change.newPasswordField.setText("short");
    change.verifyPasswordField.setText("shorter");
    press(DialogInterface.BUTTON_POSITIVE);
    assertEquals("New passwords are not equal", ShadowToast.getTextOfLatestToast());
    change.verifyPasswordField.setText("short"); // the server wants 8 characters: not saved
    press(DialogInterface.BUTTON_POSITIVE);
    dialog(R.string.unable_to_save_setting);
    // After the server refuses the short password, the stored credentials keep the old one.
    assertEquals("password1", AppHelper.getStoredCredentials(app).second);

    button.performClick();
    change = tagged(settings, "tag");
    change.oldPasswordField.setText("password1");
    change.newPasswordField.setText("password2");
    change.verifyPasswordField.setText("password2");
    press(DialogInterface.BUTTON_POSITIVE);
    // The stored password changes only after the server accepts it; logging in with it below
    // proves the server holds it.
    waitFor(() -> AppHelper.getStoredCredentials(app).second.equals("password2"));
    openSettings(user, "password2");
  }

  @Test
  public void clinicsAddedByIdRemovedAndUnknownIdsRefused() throws Exception {
    backend.addClinic("AB-11111", "North Clinic");
    backend.addClinic("CD-22222", "South Clinic");
    String user = profileUser(",\"shared_clinics\":{\"linked_clinics\":[{\"clinic_id\":\"AB-11111\"}]}");
    Settings settings = openSettings(user, "password1");
    ShareListFragment share = open(settings, SettingsItem.SHARE_DATA, ShareListFragment.class);
    assertTrue(settings.menu.findItem(R.id.action_add).isVisible());
    assertEquals(1, share.getListAdapter().getCount());

    settings.onOptionsItemSelected(settings.menu.findItem(R.id.action_add));
    AddClinicFragment add = screen(settings, AddClinicFragment.class);
    add.clinicIdField.setText("ZZ99999");
    // The Done key submits the ID; the error message shows it as ZZ-99999, with a dash after the
    // two letters.
    add.clinicIdField.onEditorAction(EditorInfo.IME_ACTION_DONE);
    assertEquals(string(R.string.clinic_id_no_match_1) + "ZZ-99999" + string(R.string.clinic_id_no_match_2),
        dialog(R.string.error).getMessage().toString());
    press(DialogInterface.BUTTON_NEGATIVE);
    add.clinicIdField.setText("CD22222");
    add.clinicIdField.onEditorAction(EditorInfo.IME_ACTION_DONE);
    // A known ID returns to the list, which shows the clinic's name from the server.
    share = screen(settings, ShareListFragment.class);
    waitForReplies();
    TextView second = share.getListView().getChildAt(1).findViewById(R.id.clinic_item_description);
    assertEquals("South Clinic", second.getText().toString());
    settings.onOptionsItemSelected(settings.menu.findItem(R.id.action_add));
    // With two clinics linked, the add item now opens an error instead of the add screen.
    assertEquals(string(R.string.cannot_connect_to_more_clinics), dialog(R.string.error).getMessage().toString());
    press(DialogInterface.BUTTON_NEGATIVE);

    // Row 0 is the clinic linked in the seed; its details screen offers stopping the share, which
    // is confirmed with the positive button.
    share.getListView().performItemClick(null, 0, 0);
    ShareDetailsFragment details = screen(settings, ShareDetailsFragment.class);
    assertEquals("AB-11111", ((TextView) details.getView().findViewById(R.id.clinicId)).getText().toString());
    details.getView().findViewById(R.id.stopSharing).performClick();
    press(DialogInterface.BUTTON_POSITIVE);
    screen(settings, ShareListFragment.class);
    waitForReplies();
    // Only the clinic added here remains, stored with its name.
    assertEquals("[{\"clinic_id\":\"CD-22222\",\"name\":\"South Clinic\"}]",
        onServer(user).getJSONObject("shared_clinics").getJSONArray("linked_clinics").toString());
  }

  @Test
  public void shareListRestoredAfterARotation() {
    open(openSettings(profileUser(""), "password1"), SettingsItem.SHARE_DATA, ShareListFragment.class);
    // recreate stands in for a rotation: Settings is rebuilt, and the list's add item must be
    // visible again after it is reopened.
    controller.recreate();
    open(controller.get(), SettingsItem.SHARE_DATA, ShareListFragment.class);
    assertTrue(controller.get().menu.findItem(R.id.action_add).isVisible());
  }

  @Test
  public void privacyConsentsTermsAndNotice() throws Exception {
    String user = profileUser(",\"consents\":[{\"name\":\"marketing\",\"required\":false,\"consent\":\"agreed\"},"
        + "{\"name\":\"novo\",\"required\":true,\"consent\":\"agreed\"}]");
    Settings settings = openSettings(user, "password1");
    PrivacySettingsFragment privacy = open(settings, SettingsItem.PRIVACY, PrivacySettingsFragment.class);
    RecyclerView consents = privacy.getView().findViewById(R.id.consent_recycler_view);
    // Only one consent is listed in the recycler; the assertions below show that its switch and
    // the product-info switch between them disagree to both seeded consents.
    waitFor(() -> consents.getChildCount() == 1);
    consents.getChildAt(0).findViewById(R.id.consent_item_switch).performClick();
    privacy.getView().findViewById(R.id.switch_receive_product_info).performClick();
    waitForReplies();
    String saved = onServer(user).getJSONArray("consents").toString();
    assertTrue(saved, saved.contains("\"name\":\"novo\",\"required\":true,\"consent\":\"disagreed\""));
    assertTrue(saved, saved.contains("\"name\":\"marketing\",\"required\":false,\"consent\":\"disagreed\""));

    consents.getChildAt(0).performClick();
    ConsentDialogFragment consent = tagged(settings, "Consent Dialog");
    assertEquals(View.GONE, consent.getView().findViewById(R.id.consent_agree_button).getVisibility());
    consent.getDialog().onBackPressed();
    waitFor(() -> settings.getSupportFragmentManager().findFragmentByTag("Consent Dialog") == null);

    privacy.getView().findViewById(R.id.btn_terms_and_condition).performClick();
    screen(settings, TermsFragment.class);
    // The terms screen downloads a PDF into the cache; the wait ends once the file has bytes, and
    // the check then looks for the PDF header.
    File pdf = new File(app.getCacheDir(), "terms_pdf_file");
    waitFor(() -> pdf.length() > 0);
    assertTrue(read(pdf).startsWith("%PDF"));
    settings.onBackPressed();
    screen(settings, PrivacySettingsFragment.class).getView().findViewById(R.id.btn_privacy_notice).performClick();
    WebView web = screen(settings, PrivacyNoticeFragment.class).getView().findViewById(R.id.privacy_notice_web_view);
    assertEquals("https://www.company.example/privacy/", shadowOf(web).getLastLoadedUrl());
  }

  @Test
  public void aboutShowsTheAppVersion() {
    AboutFragment about = open(openSettings(profileUser(""), "password1"), SettingsItem.ABOUT, AboutFragment.class);
    assertEquals(string(R.string.active_version_info) + " 1.11.2",
        ((TextView) about.getView().findViewById(R.id.app_version_about)).getText().toString());
  }

  @Test
  public void logOutRevokesTheTokenClearsDataAndShowsLogin() throws Exception {
    Settings settings = openSettings(profileUser(""), "password1");
    // The session's third part is the bearer token; the test keeps it to check later that logging
    // out revoked it.
    String token = DataManager.instance.session.third;
    tap(settings, SettingsItem.LOGOUT);
    assertEquals(string(R.string.log_out_confirm_text), dialog(R.string.log_out).getMessage());
    press(DialogInterface.BUTTON_POSITIVE);
    Intent next = shadowOf(settings).getNextStartedActivity();
    assertEquals(Login.class.getName(), next.getComponent().getClassName());
    assertTrue(settings.isFinishing());
    // Logging out clears the stored username to an empty string.
    assertEquals("", AppHelper.getStoredCredentials(app).first);
    waitFor(() -> status(token) == 401);
    Login login = Robolectric.buildActivity(Login.class, next).setup().get();
    // Built from the started intent, Login shows its buttons instead of signing in again.
    assertEquals(View.VISIBLE, login.findViewById(R.id.login_buttons).getVisibility());
  }

  /** The status the stand-in gives a GET patient with the token. */
  private int status(String token) {
    // Wraps IOException in AssertionError so that the waitFor lambda can call this without a
    // checked exception; a 401 comes back as a code, not as an exception.
    try {
      HttpURLConnection get = (HttpURLConnection) new URL(backend.baseUrl() + "patient?api_version=R2w").openConnection();
      get.setRequestProperty("Authorization", "Bearer " + token);
      return get.getResponseCode();
    } catch (java.io.IOException e) {
      throw new AssertionError(e);
    }
  }
}
