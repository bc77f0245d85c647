/*
 * Drives the Login activity under Robolectric through country selection, the landing page, the
 * app-version check against a backend, the login form, auto-login from stored credentials and the
 * password-reset dialog. Each test builds the activity and then advances the main looper or polls
 * until a condition holds. It then inspects login.currentFragment, the toasts shown, the stored
 * preferences and the next started activity. The private helpers open the form, fill its two
 * fields and press log-in, or walk the reset dialog, and they expect the right fragment to be
 * current. One test swaps the static "gb" entry of Constants.countryCodes for a second
 * BackendServer and must put it back in finally, because later tests share that map.
 */
package com.fenlevio.fenlevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import app.clinic.model.DataManager;
import app.clinic.model.ServerConfig;
import app.clinic.model.ServerCountry;
import app.clinic.model.TripleText;
import app.constants.Constants;
import app.ui.fragments.CountrySelectionFragment;
import app.ui.fragments.LandingFragment;
import app.ui.fragments.LoginFragment;
import app.ui.fragments.TextInputDialog;
import backend.BackendServer;
import com.fenlevio.fenlevio.activities.Login;
import com.fenlevio.fenlevio.activities.Main;
import common.util.helper.AppHelper;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Login: country choice, landing and version check, log in, auto-login, reset. */
public class LoginJobsTest extends AppTestBase {

  /** A first start shows the country list; a tapped row is stored and the landing follows. */
  @Test
  public void firstStartChoosesCountry() {
    // setup() runs create, start and resume, so the first fragment has already been chosen when
    // get() returns.
    Login login = Robolectric.buildActivity(Login.class).setup().get();
    idle(0);
    assertTrue(login.currentFragment instanceof CountrySelectionFragment);
    // On a first start the close button is hidden, so the list cannot be left without choosing a
    // country.
    assertFalse(login.findViewById(R.id.btn_close_country_selection).isShown());
    ((View) withText(login, R.string.country_se).getParent()).performClick();
    idle(600); // DelayedClickListener routes the choice after 500 ms
    // The choice is kept in the default shared preferences under "country" as the lowercase code.
    assertEquals("se", PreferenceManager.getDefaultSharedPreferences(app).getString("country", null));
    assertTrue(login.currentFragment instanceof LandingFragment);
    // The same string now found on screen belongs to the landing page's country_label view.
    assertEquals(R.id.country_label, withText(login, R.string.country_se).getId());

    // relaunched from the landing screen, the list can be closed again
    click(login, R.id.btn_open_country_selection);
    idle(600);
    assertTrue(login.currentFragment instanceof CountrySelectionFragment);
    click(login, R.id.btn_close_country_selection);
    idle(600);
    assertTrue(login.currentFragment instanceof LandingFragment);
  }

  /** An appcast whose mandatory version is above the app's blocks the login with its toasts. */
  @Test
  public void newerMandatoryVersionBlocksLogin() throws Exception {
    // A second server started with the version string "2.0.0", which the toast below expects as
    // the mandatory version.
    BackendServer newer = BackendServer.start(0, null, "2.0.0");
    ServerCountry gb = Constants.countryCodes.get("gb");
    // The country keeps its name and resources, and only its ServerConfig changes: both base URLs
    // point at the newer server.
    Constants.countryCodes.put("gb", new ServerCountry(gb.countryName, gb.imageResourceId, gb.labelResourceId,
        new ServerConfig(newer.baseUrl(), newer.baseUrl(), BackendServer.CLIENT_ID, BackendServer.CLIENT_SECRET)));
    try {
      String user = newUser("secret1");
      // The user also exists on the newer server, so a refusal cannot come from an unknown
      // account.
      newer.addUser(user, "secret1");
      storeCountryAndCredentials(null, null);
      Login login = Robolectric.buildActivity(Login.class).setup().get();
      // The toast is the too-old message followed by ":2.0.0"; startsWith allows more text after
      // it.
      assertTrue(waitForToast().startsWith(string(R.string.app_version_to_old) + ":2.0.0"));
      // The version gate stays closed in the DataManager singleton.
      assertFalse(DataManager.getInstance(app).versionAccepted);
      openLoginForm(login);
      typeAndLogIn(login, user, "secret1");
      // The login is refused on the client with the newer-version toast.
      assertEquals(string(R.string.newer_version_available), ShadowToast.getTextOfLatestToast());
      idle(500);
      // After 500 ms of idle time, still no activity has been started.
      assertNull(shadowOf(login).getNextStartedActivity());
    } finally {
      // Restoring the entry and stopping the server in finally keeps a failed assertion from
      // leaking the swapped config into later tests.
      Constants.countryCodes.put("gb", gb);
      newer.stop();
    }
  }

  /** Offline, the version check cannot run, so its toasts show and the gate opens; login is refused. */
  @Test
  public void offlineOpensGateButCannotLogIn() {
    // A null active network makes the app see no connection, both for the version check and for
    // the login request.
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    storeCountryAndCredentials(null, null);
    Login login = Robolectric.buildActivity(Login.class).setup().get();
    assertTrue(ShadowToast.showedToast(string(R.string.no_internet_connection)));
    assertTrue(ShadowToast.showedToast(string(R.string.could_not_retrieve_version_info) + " : 1.11.2"));
    // A check that could not run leaves versionAccepted true, unlike the newer-version case, so
    // the form can be reached.
    assertTrue(DataManager.getInstance(app).versionAccepted);
    openLoginForm(login);
    // Toasts are cleared first so the next assertion sees only the login attempt's toast.
    ShadowToast.reset();
    typeAndLogIn(login, "someone@example.com", "secret");
    assertEquals(string(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
    // The form stays current because no request could be made.
    assertTrue(login.currentFragment instanceof LoginFragment);
  }

  /** Typed credentials get a token, the profile is fetched, the login is stored and Main opens. */
  @Test
  public void logInOpensMain() {
    String user = newUser("secret3");
    Login login = startAtLanding();
    openLoginForm(login);
    typeAndLogIn(login, user, "secret3");
    // Polls until Login has started another activity; Login finishes itself once it has.
    Intent next = waitForStartedActivity(login);
    assertEquals(Main.class.getName(), next.getComponent().getClassName());
    assertTrue(login.isFinishing());
    // The stored credentials hold the username in first, the password in second and the access
    // token in third.
    TripleText stored = AppHelper.getStoredCredentials(app);
    assertEquals(user, stored.first);
    assertEquals("secret3", stored.second);
    assertFalse(stored.third.isEmpty());
    // The profile arrives asynchronously, so the test polls until the stats hold the goal_min of
    // 4.0 taken from the patient record.
    waitFor(() -> DataManager.instance.stats.glucoseLow == 4.0f); // goal_min of GET patient
    // DataManager's session uses the same token that was stored.
    assertEquals(stored.third, DataManager.instance.session.third);
    // Setting Main up from the captured intent checks that it starts with what Login passed on.
    Robolectric.buildActivity(Main.class, next).setup();
  }

  /** An empty field and a wrong password show their messages; Back returns to landing. */
  @Test
  public void loginErrorsShowTheirMessages() {
    String user = newUser("secret4");
    Login login = startAtLanding();
    openLoginForm(login);
    typeAndLogIn(login, user, "");
    assertEquals(string(R.string.username_cannot_be_nothing) + " and " + string(R.string.password_cannot_be_nothing),
        ShadowToast.getTextOfLatestToast());
    // Toasts are cleared so that waitForToast below returns the server's refusal.
    ShadowToast.reset();
    typeAndLogIn(login, user, "wrong");
    // A wrong password reaches the server and comes back as could_not_login.
    assertEquals(string(R.string.could_not_login), waitForToast());
    // After the refusal the form is shown again with its username field bound; the poll waits for
    // that before Back is pressed.
    waitFor(() -> login.currentFragment instanceof LoginFragment
        && ((LoginFragment) login.currentFragment).usernameField != null);
    assertNull(shadowOf(login).getNextStartedActivity());
    // Back from the form returns to the landing fragment once 500 ms have passed.
    login.onBackPressed();
    idle(500);
    assertTrue(login.currentFragment instanceof LandingFragment);
  }

  /** A second start with stored credentials logs in by itself once the version check is done. */
  @Test
  public void storedCredentialsLogInByThemselves() {
    String user = newUser("secret5");
    // Country and credentials are stored before the activity starts, so Login logs in without any
    // click once versionAccepted is set.
    storeCountryAndCredentials(user, "secret5");
    Login login = Robolectric.buildActivity(Login.class).setup().get();
    Intent next = waitForStartedActivity(login);
    assertEquals(Main.class.getName(), next.getComponent().getClassName());
    assertTrue(DataManager.getInstance(app).versionAccepted);
    // The fresh token is written into the third slot of the stored credentials.
    assertFalse(AppHelper.getStoredCredentials(app).third.isEmpty());
  }

  /** The reset dialog sends the typed e-mail; the stand-in mails the user. */
  @Test
  public void resetPasswordMailsTheUser() {
    String user = newUser("secret6");
    Login login = startAtLanding();
    openLoginForm(login);
    ((LoginFragment) login.currentFragment).usernameField.setText(user);
    confirmReset(login, null);
    assertEquals(string(R.string.password_has_been_reset), waitForToast());
    // The backend's outbox keeps each mail as text starting with "To: " and the address, which
    // identifies this user's reset mail.
    assertTrue(backend.outbox().stream().anyMatch(m -> m.startsWith("To: " + user + " ")));
  }

  /** An empty username is refused before any request; an unknown one is refused by the server. */
  @Test
  public void resetPasswordRefusals() {
    Login login = startAtLanding();
    openLoginForm(login);
    // An empty e-mail is refused on the client with the same message as an empty username.
    confirmReset(login, "");
    assertEquals(string(R.string.username_cannot_be_nothing), ShadowToast.getTextOfLatestToast());
    ShadowToast.reset();
    confirmReset(login, "nobody@example.com");
    // An unknown address passes the client check but is refused by the server.
    assertEquals(string(R.string.unable_to_reset_password), waitForToast());
  }

  /**
   * Presses the landing's log-in button and checks that the form has replaced the landing after
   * 500 ms.
   */
  private static void openLoginForm(Login login) {
    withText(login, R.string.log_in).performClick();
    idle(500);
    assertTrue(login.currentFragment instanceof LoginFragment);
  }

  /**
   * Assumes the form is current: the button is found by its log_in text, which the landing's
   * button also carries, but the landing is gone by then.
   */
  private static void typeAndLogIn(Login login, String username, String password) {
    LoginFragment form = (LoginFragment) login.currentFragment;
    form.usernameField.setText(username);
    form.passwordField.setText(password);
    click(withText(login, R.string.log_in));
  }

  /** Taps "Forgot password?", optionally retypes the dialog's e-mail, and taps OK. */
  private static void confirmReset(Login login, String email) {
    click(withText(login, R.string.forgot_password));
    // The dialog fragment is looked up by its tag "tag".
    TextInputDialog dialog = tagged(login, "tag");
    if (email != null) {
      dialog.textInput.setText(email);
    }
    // Presses the positive button of the dialog that is currently shown.
    press(AlertDialog.BUTTON_POSITIVE);
  }
}
