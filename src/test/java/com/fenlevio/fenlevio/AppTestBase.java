/*
 * Gives the Robolectric job tests a shared harness. startApp brings up one BackendServer for the
 * whole JVM and clears global state left by the previous test, and finishBackgroundWork holds each
 * test until the AsyncTask pool and the main looper are quiet. Every wait goes through the private
 * waitFor, which alternates between moving the paused main looper and sleeping on real time, so
 * pool threads can finish while the looper moves only when told. Tests normally begin with
 * startMain, loginToMain or startAtLanding; each stores the country preference before building
 * Login.
 */
package com.fenlevio.fenlevio;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.clinic.model.DataManager;
import app.clinic.model.TripleText;
import app.ui.fragments.LandingFragment;
import app.ui.fragments.UploadProgressFragment;
import backend.BackendServer;
import com.fenlevio.fenlevio.activities.Login;
import com.fenlevio.fenlevio.activities.Main;
import common.util.helper.AppHelper;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Shared by the job tests: one backend stand-in for the whole run (the app reads fenlevio.server
 * once), the process started afresh before each test (the singletons that outlive Robolectric's
 * per-test application are cleared), and waiting for the app's background work.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTestBase {
  /**
   * Static, so it outlives the per-test instances. It is set once and never reassigned in the
   * shown code.
   */
  protected static BackendServer backend;
  /**
   * Numbers usernames across the whole run. The backend is shared and the shown code never clears
   * it, so each name must be new.
   */
  private static final AtomicInteger users = new AtomicInteger();

  /**
   * The current test's Robolectric application, set anew in every startApp.
   */
  protected Context app;

  @Before
  public void startApp() throws Exception {
    // Only the first test of the run starts the server. Later tests reuse it, and fenlevio.server
    // keeps the same value.
    if (backend == null) {
      backend = BackendServer.start(0, null, "1.0.0");
      System.setProperty("fenlevio.server", backend.baseUrl());
    }
    app = RuntimeEnvironment.getApplication();
    // Runs the androidx initializer provider so ProcessLifecycleOwner is attached to this test's
    // application.
    Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
    // a fresh process comes to the foreground, whatever the last test left
    LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
    // LifecycleRegistry moves to the state an event targets. ON_STOP drops it to CREATED, and
    // ON_RESUME then climbs back through STARTED to RESUMED, so observers always see the start and
    // resume events.
    process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
    process.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    // Empties LocalBroadcastManager's private static mInstance by reflection. Receivers registered
    // through an earlier test's instance go with it.
    Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
    broadcasts.setAccessible(true);
    broadcasts.set(null, null);
    // Drops the previous test's DataManager.
    DataManager.instance = null;
  }

  /** Each test ends with its own background work done: no AsyncTask running or queued, the main looper idle. */
  @After
  public void finishBackgroundWork() {
    // The cast needs THREAD_POOL_EXECUTOR to be a ThreadPoolExecutor, because only that type
    // exposes the active count and the queue.
    ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
    // Threads and looper are both checked because a finished task can post its result to the main
    // looper, where it still has to run.
    waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
        && shadowOf(Looper.getMainLooper()).isIdle());
  }

  /** A new account on the stand-in; every test gets its own. */
  protected String newUser(String password) {
    String username = "user" + users.incrementAndGet() + "@example.com";
    backend.addUser(username, password);
    return username;
  }

  /** A first run is over: the country is chosen (and, with a username, the credentials stored). */
  protected void storeCountryAndCredentials(String username, String password) {
    // commit writes synchronously, so the preference is settled before any activity is built.
    PreferenceManager.getDefaultSharedPreferences(app).edit().putString("country", "gb").commit();
    if (username != null) {
      AppHelper.saveUser(app, new TripleText(username, password, ""));
    }
  }

  /** Starts Login as Android does and logs in with the stored credentials: Main is returned. */
  protected Main loginToMain(String username, String password) {
    return startMain(username, password).get();
  }

  /** As loginToMain, keeping Main's controller (to turn or close it). */
  protected ActivityController<Main> startMain(String username, String password) {
    storeCountryAndCredentials(username, password);
    // Robolectric does not launch started activities. The Intent that Login fires is taken and
    // used to build Main.
    Login login = Robolectric.buildActivity(Login.class).setup().get();
    return Robolectric.buildActivity(Main.class, waitForStartedActivity(login)).setup();
  }

  /** A first start after the country choice: Login on its landing screen, the version check done. */
  protected Login startAtLanding() {
    storeCountryAndCredentials(null, null);
    Login login = Robolectric.buildActivity(Login.class).setup().get();
    // The landing fragment is asserted only after DataManager reports the version accepted.
    waitFor(() -> DataManager.getInstance(app).versionAccepted);
    assertTrue(login.currentFragment instanceof LandingFragment);
    return login;
  }

  /** Runs the main looper until cond holds, giving the background tasks time (10 s at most). */
  protected static void waitFor(BooleanSupplier cond) {
    waitFor(cond, 0, 10000);
  }

  /** As waitFor, the looper's clock running on 100 ms a turn (screens that poll; 20 s at most). */
  protected static void waitWithClock(BooleanSupplier cond) {
    waitFor(cond, 100, 20000);
  }

  /**
   * The limit counts wall-clock milliseconds, separate from the looper clock. Each turn advances
   * the looper by step, where 0 runs only what is due now, then sleeps 20 ms of real time. With
   * waitWithClock, a 500 ms poll comes due every fifth turn.
   */
  private static void waitFor(BooleanSupplier cond, long step, long limit) {
    long end = System.currentTimeMillis() + limit;
    while (!cond.getAsBoolean()) {
      // fail throws an AssertionError, which ends the test once the real-time limit has passed.
      if (System.currentTimeMillis() > end) {
        fail("timed out waiting");
      }
      idle(step);
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    // One more pass after the condition holds runs anything posted during the last turn.
    idle(0);
  }

  /** Lets the main looper's clock run on by ms, running what falls due. */
  protected static void idle(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  protected static Intent waitForStartedActivity(Activity from) {
    // getNextStartedActivity removes the intent it returns, so it must be kept on the same call
    // that tests it. The one-element array carries it out of the lambda.
    Intent[] started = new Intent[1];
    waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
    return started[0];
  }

  protected static String waitForToast() {
    waitFor(() -> ShadowToast.getLatestToast() != null);
    // This is the latest toast of the whole test, not necessarily one shown after this call.
    return ShadowToast.getTextOfLatestToast();
  }

  protected String string(int id) {
    return app.getString(id);
  }

  protected static void click(Activity activity, int id) {
    click(activity.findViewById(id));
  }

  protected static void click(View view) {
    // A missing id fails here as an assertion.
    assertNotNull(view);
    view.performClick();
    // Runs what the click posted before the caller continues.
    idle(0);
  }

  /** Taps a button of the dialog shown last. */
  protected static void press(int button) {
    click(ShadowAlertDialog.getLatestAlertDialog().getButton(button));
  }

  /** The shown view (not a text field) under root whose text is the string, or null. */
  protected static View withText(View root, int text) {
    // EditText is excluded so a field whose entry happens to equal the string is not taken for a
    // label. isShown also skips views under hidden parents.
    if (root instanceof TextView && !(root instanceof EditText) && root.isShown()
        && root.getContext().getString(text).contentEquals(((TextView) root).getText())) {
      return root;
    }
    View found = null;
    // Depth-first search that stops at the first match. A view that is not a ViewGroup ends the
    // loop at once.
    for (int i = 0; found == null && root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
      found = withText(((ViewGroup) root).getChildAt(i), text);
    }
    return found;
  }

  protected static View withText(Activity activity, int text) {
    return withText(activity.getWindow().getDecorView(), text);
  }

  /** The fragment shown in the container. */
  protected static Fragment shown(FragmentActivity activity, int container) {
    return activity.getSupportFragmentManager().findFragmentById(container);
  }

  /** Waits for the fragment with the tag (a dialog) to be added. */
  @SuppressWarnings("unchecked")
  protected static <T extends Fragment> T tagged(FragmentActivity activity, String tag) {
    // The lookup runs again for the return value. The cast to T is unchecked, so a wrong T fails
    // only where the caller uses the result.
    waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
    return (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
  }

  /** Grants the permissions the activity asked for last, as the user does; they are returned. */
  protected static String[] grantAskedPermissions(Activity activity) {
    PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    // The grant is set on the application shadow before the callback, so permission checks made
    // from the callback see it.
    shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
    // PERMISSION_GRANTED is 0, so a zero-filled array grants every entry.
    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
        new int[asked.requestedPermissions.length]); // PERMISSION_GRANTED
    return asked.requestedPermissions;
  }

  /** Runs the steps with the app's AsyncTasks held back; they start once the steps are done. */
  protected static void holdingAsyncTasks(Runnable steps) {
    List<Runnable> held = new ArrayList<>();
    // Each AsyncTask's runnable is collected instead of being run.
    ShadowPausedAsyncTask.overrideExecutor(held::add);
    try {
      steps.run();
    } finally {
      // The finally restores the executor even when a step throws, then submits the held runnables
      // in the order they came.
      ShadowPausedAsyncTask.overrideExecutor(null);
      held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
    }
  }

  /** The progress screen polls every 500 ms: the clock runs until it shows the upload complete. */
  protected UploadProgressFragment waitForUploaded(Main main) {
    // workFragment is checked for null and resumed before statusText is read. The clock must
    // advance for the screen's polling to run.
    waitWithClock(() -> main.workFragment != null && main.workFragment.isResumed()
        && string(R.string.upload_complete).equals(main.workFragment.statusText.getText().toString()));
    return main.workFragment;
  }

  /** The message of Main's error dialog on screen, or null. */
  protected static String errorMessage(Main main) {
    // AlertDialog has no public getter for its message, so it is read through the shadow.
    return main.errorDialog != null && main.errorDialog.isShowing()
        ? shadowOf(main.errorDialog).getMessage().toString() : null;
  }

  /** A downloaded file's bytes as text ("" while it is missing). */
  protected static String read(File file) {
    try {
      // ISO-8859-1 maps each byte to one char, so binary content such as a PDF can be matched by
      // startsWith and contains on its raw bytes.
      return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1) : "";
    } catch (IOException e) {
      throw new AssertionError(e);
    }
  }
}
