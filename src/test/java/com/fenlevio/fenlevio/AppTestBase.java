package com.fenlevio.fenlevio;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.clinic.model.DataManager;
import app.clinic.model.TripleText;
import backend.BackendServer;
import com.fenlevio.fenlevio.activities.Login;
import com.fenlevio.fenlevio.activities.Main;
import common.util.helper.AppHelper;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import timber.log.Timber;

/**
 * Shared by the job tests: one backend stand-in for the whole run (the app reads fenlevio.server
 * once), the process started afresh before each test (the singletons that outlive Robolectric's
 * per-test application are cleared), and waiting for the app's background work.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTestBase {
  protected static BackendServer backend;
  private static final AtomicInteger users = new AtomicInteger();

  protected Context app;

  @Before
  public void startApp() throws Exception {
    if (backend == null) {
      backend = BackendServer.start(0, null, "1.0.0");
      System.setProperty("fenlevio.server", backend.baseUrl());
    }
    app = RuntimeEnvironment.getApplication();
    Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
    // a fresh process comes to the foreground, whatever the last test left
    LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
    process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
    process.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
    broadcasts.setAccessible(true);
    broadcasts.set(null, null);
    Timber.uprootAll();
    DataManager.instance = null;
  }

  /** A new account on the stand-in; every test gets its own. */
  protected String newUser(String password) {
    String username = "user" + users.incrementAndGet() + "@example.com";
    backend.addUser(username, password);
    return username;
  }

  /** A first run is over: the country is chosen (and, with a username, the credentials stored). */
  protected void storeCountryAndCredentials(String username, String password) {
    PreferenceManager.getDefaultSharedPreferences(app).edit().putString("country", "gb").commit();
    if (username != null) {
      AppHelper.saveUser(app, new TripleText(username, password, ""));
    }
  }

  /** Starts Login as Android does and logs in with the stored credentials: Main is returned. */
  protected Main loginToMain(String username, String password) {
    storeCountryAndCredentials(username, password);
    Login login = Robolectric.buildActivity(Login.class).setup().get();
    Intent next = waitForStartedActivity(login);
    return Robolectric.buildActivity(Main.class, next).setup().get();
  }

  /** Runs the main looper until cond holds, giving the background tasks time (10 s at most). */
  protected static void waitFor(BooleanSupplier cond) {
    long end = System.currentTimeMillis() + 10000;
    while (!cond.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        fail("timed out waiting");
      }
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Lets the main looper's clock run on by ms, running what falls due. */
  protected static void idle(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  protected static Intent waitForStartedActivity(Activity from) {
    Intent[] started = new Intent[1];
    waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
    return started[0];
  }

  protected static String waitForToast() {
    waitFor(() -> ShadowToast.getLatestToast() != null);
    return ShadowToast.getTextOfLatestToast();
  }

  protected String string(int id) {
    return app.getString(id);
  }

  protected static void click(Activity activity, int id) {
    View view = activity.findViewById(id);
    assertNotNull(view);
    view.performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }
}
