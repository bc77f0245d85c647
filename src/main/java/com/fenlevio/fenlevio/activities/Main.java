/*
 * Hosts a single fragment container that three footer tabs switch between a scorecard, reports and
 * an upload screen, and drives reading data from a pen device over Bluetooth through Engine or
 * over NFC through ConnectivityNFC. startScan clears the per-scan fields, starts the engine and
 * shows UploadFragment. Engine callbacks then fill the device list, status, progress and name
 * fields, which the ConnectionInfo getters expose. onDeviceExtracted hands the data to a
 * DataUploadTask, whose onUploadResult either stops the engine or shows an error dialog. NFC tags
 * arrive through foreground dispatch in onNewIntent. Local broadcast receivers and NFC dispatch
 * are switched on in onResume and off in onPause, so they are only active while the activity is in
 * the foreground.
 */
package com.fenlevio.fenlevio.activities;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.transition.Fade;
import android.transition.Transition;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenlevio.fenlevio.R;
import com.fenlevio.fenlevio.nfc.ConnectivityNFC;
import com.fenlevio.fenlevio.views.ScoreCardView;
import com.fenlevio.fenlevio.views.TabButton;
import com.fenlevio.heimdall.Engine;
import com.fenlevio.heimdall.EngineConfig;
import com.fenlevio.heimdall.EngineDelegate;
import com.fenlevio.heimdall.devices.DeviceInfo;
import com.jakewharton.threetenabp.AndroidThreeTen;

import app.mobile.core.activities.DeviceHandlingStarter;
import app.mobile.core.activities.DeviceHandlingWaiter;
import app.mobile.core.activities.EngineReadyRunnable;
import app.mobile.core.activities.ErrorDismissListener;
import app.mobile.core.activities.ScanTimeoutRunnable;
import app.mobile.core.activities.ScorecardInfoToggle;
import app.mobile.core.activities.UploadReplaceRunnable;
import app.mobile.core.activities.UploadTimeoutRunnable;
import app.mobile.core.listeners.DeviceSelectionListener;

import app.clinic.model.ConsentInfo;
import app.clinic.model.DataManager;
import app.clinic.model.TripleText;
import app.clinic.model.UserProfile;
import app.nfc.device.NfcDevice;
import app.nfc.device.NfcSupportMarker;
import app.network.api.ConnectionInfo;
import app.network.api.DataUploadTask;
import app.network.api.SyncListener;
import app.ui.fragments.ConsentDialogFragment;
import app.ui.fragments.DeviceListUpdater;
import app.ui.fragments.InsulinTypeDialog;
import app.ui.fragments.InstructionsFragment;
import app.ui.fragments.ReportFragment;
import app.ui.fragments.ScorecardFragment;
import app.ui.fragments.StartUploadFragment;
import app.ui.fragments.UploadFragment;
import app.ui.fragments.UploadProgressFragment;
import app.ui.fragments.UserProfileFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import timber.log.Timber;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import common.util.helper.AppHelper;

/**
 * The same instance is passed to Engine as its delegate and, for the Bluetooth path, to
 * UploadProgressFragment as its uploader, so all of its scan and upload fields are shared between
 * those two roles.
 */
public class Main extends AppCompatActivity
        implements DeviceSelectionListener, NfcSupportMarker,
        InsulinTypeDialog.InsulinTypeListener, ConnectionInfo,
        EngineDelegate, SyncListener {

  /**
   * Compared with the result of String.compareTo, so a match means the command string is exactly
   * equal.
   */
  public static final int ZERO = 0;

  /**
   * The three tabs are found in onCreate and are null before it; the shared click listener selects
   * exactly one of them.
   */
  public TabButton graphTab = null;
  public TabButton mainTab = null;
  public TabButton uploadTab = null;

  /**
   * Shown and hidden with slide animations through setFooterVisible, which ignores calls that
   * would not change the visibility.
   */
  public LinearLayout footerLayout = null;

  /**
   * Null when the device has no NFC hardware; every use in this class checks it first.
   */
  public NfcAdapter nfcAdapter;
  /**
   * Relaunches this activity with FLAG_ACTIVITY_SINGLE_TOP, so dispatched tags reach onNewIntent
   * of the running instance.
   */
  public PendingIntent nfcPendingIntent;

  /**
   * Gates onNewIntent. It is set in onCreate only when the adapter exists and is enabled, and
   * startScan sets it unconditionally.
   */
  public Boolean nfcActive = false;
  /**
   * Time of the last back press that showed the exit toast; a second press within 5 seconds
   * finishes the activity.
   */
  public Date lastBackPress = null;
  /**
   * requestedScreen is set on every showScreen run that finds a fragment, even when nothing
   * changes, and onBackPressed clears it. currentScreen changes only when a new fragment is
   * created.
   */
  public Screen requestedScreen = null, currentScreen;
  /**
   * Created lazily by startScan and reused on later scans.
   */
  public UploadFragment uploadFragment = null;
  /**
   * Created lazily by startDeviceHandling; its uploader is reassigned on every call, so it follows
   * the latest path chosen.
   */
  public UploadProgressFragment workFragment = null;
  /**
   * Its view id is saved in onSaveInstanceState and used to reselect the tab on recreation.
   */
  public TabButton selectedTab = null;

  public Fragment currentFragment;

  /**
   * Item 1 is the settings or save button and item 0 is shown only on the profile screen. Both
   * indexes assume the menu inflated from R.menu.main has at least two items, which every access
   * checks.
   */
  public Menu optionsMenu;
  /**
   * Reused across taps of the same tag while nfcExpiry lies in the future. cancelUpload clears it.
   */
  public ConnectivityNFC nfcConnection;
  /**
   * Pushed 30 seconds ahead on each accepted tag in onNewIntent.
   */
  public DateTime nfcExpiry;

  /**
   * True from startScan until cancelScan, cancelUpload or an engine ERROR status.
   */
  public boolean scanning = false;

  /**
   * Chosen in the insulin dialog, returned by getCurrentInsulin and sent to the NFC worker when
   * the dialog is dismissed.
   */
  public String penSerial = null;
  public String insulinType = null;
  public String[] insulinTypes = null;

  /**
   * Set by startDeviceHandling and cleared by startScan.
   */
  public boolean handlingDevice = false;

  /**
   * Set by ConsentReceiver and consumed once by showConsentDialog when no required consent is
   * still pending.
   */
  public boolean consentUpdated = false;

  /**
   * Kept so that a later error, or a newly accepted NFC tag, can dismiss the dialog that is still
   * on screen.
   */
  public AlertDialog errorDialog = null;

  /**
   * SCORECARD, GRAPH and UPLOAD back the three tabs. INTRO_UPLOAD shows the upload instructions
   * and goes on the back stack when it slides in forward.
   */
  public enum Screen {
    GRAPH, SCORECARD, UPLOAD, INTRO_UPLOAD
  }

  /**
   * Created in onCreate. It is started by startScan or a granted location permission, and stopped
   * on cancel, NFC tag arrival, upload results and failures.
   */
  public Engine engine = null;
  /**
   * Null until the first status update after startScan; isFailed compares it with ERROR.
   */
  public Engine.Status engineStatus = null;
  public DeviceInfo selectedDevice = null;
  public List<DeviceInfo> devices = null;
  /**
   * Holds 0 to 85 after scaling in onProgressUpdated.
   */
  public int progress = 0;
  public String deviceName = null;
  /**
   * uploadFinished, uploadSucceeded and deviceExtracted back isUploadFinished, isUploadSuccessful
   * and isUploadStarted, and startScan resets all three.
   */
  public boolean uploadFinished = false;
  public boolean uploadSucceeded = false;
  public boolean deviceExtracted = false;

  /**
   * Resolves the theme attribute actionBarSize to pixels, falling back to 0 when the theme does
   * not define it. The TypedArray is recycled because obtainStyledAttributes hands out pooled
   * arrays.
   */
  public static int getActionBarSize(Main m) {
    int actionBarSize = 0;

    TypedArray sizeAttr = m.getApplicationContext().getTheme()
            .obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});

    // getDimension gives a float pixel size; the cast truncates it, for example 56.7 becomes 56.
    actionBarSize = (int) sizeAttr.getDimension(0, 0.0f);
    sizeAttr.recycle();

    return actionBarSize;
  }

  /**
   * Marks the device as being handled, points the work fragment at the right uploader and posts
   * DeviceHandlingStarter to the main looper. If the fragment is still being removed,
   * DeviceHandlingWaiter is posted 500 ms later instead, with its handler.
   */
  public static void startDeviceHandling(Main main, boolean useNfc) {
    Timber.d("Starting to handle device, nfc is: %b", useNfc);

    main.handlingDevice = true;

    try {
      if (main.workFragment == null) {
        main.workFragment = new UploadProgressFragment();
      }

      // NFC transfers use the ConnectivityNFC as uploader; otherwise this activity serves as the
      // Bluetooth ConnectionInfo.
      if (useNfc) {
        main.workFragment.uploader = main.nfcConnection;
      } else {
        main.workFragment.uploader = main;
      }

      if (!main.workFragment.isRemoving()) {
        // Posting to the main looper runs the fragment work on the UI thread whatever thread
        // called this method.
        new Handler(main.getApplicationContext().getMainLooper())
                .post(new DeviceHandlingStarter(main));
      } else {
        // The fragment is still being removed, retry until it is gone
        try {
          // The no-argument Handler binds to the calling thread's looper, so the delayed retry
          // runs on that thread.
          Handler handler = new Handler();

          handler.postDelayed(new DeviceHandlingWaiter(main, handler), 500);
        }
        catch (IllegalStateException e1) {
          Timber.e("Got bad state when waiting for WorkWithDeviceFragment");
        }
      }
    }
    catch (IllegalStateException e1) {
      Timber.e("Got illegal state when transitioning to start handling device");
    }
  }

  /**
   * Collects required consents whose status is "none" or "waiting" and shows the reused consent
   * dialog for the first of them. When none are pending and a consent broadcast arrived, it
   * instead sends every required consent to the profile update.
   */
  public static void showConsentDialog(Main main) {
    // The returned instance is not used; the next line reads the static DataManager.instance
    // field.
    DataManager.getInstance(main.getApplicationContext());

    UserProfile userProfile = DataManager.instance.stats;

    ArrayList<ConsentInfo> unresponsedConsents = new ArrayList<>();

    for (ConsentInfo consentInfo : userProfile.consentsByType.values()) {
      String status = consentInfo.consent;

      // For example, a required consent with status "waiting" is queued, while an optional one or
      // a required one with any other status is skipped.
      if (consentInfo.required && (status.equals("none") || status.equals("waiting"))) {
        unresponsedConsents.add(consentInfo);
      }
    }

    if (!unresponsedConsents.isEmpty()) {
      // Only one dialog is shown per call, for the first pending consent in the map's iteration
      // order.
      ConsentInfo consentInfo = unresponsedConsents.get(0);

      // Only show the dialog when it is not already on screen
      Fragment dialog = main.consentDialog;
      // A show still pending from an earlier broadcast is carried out first
      main.getSupportFragmentManager().executePendingTransactions();
      boolean visible = dialog.isAdded();

      if (!visible) {
        Bundle args = new Bundle();
        args.putParcelable("consent", consentInfo);
        args.putBoolean("view_only", false);

        FragmentManager fm = main.getSupportFragmentManager();

        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        // The same ConsentDialogFragment is reused for every consent, so its arguments are
        // replaced just before each show.
        main.consentDialog.setArguments(args);
        main.consentDialog.show(ft, "Consent Dialog");
      }
    } else if (main.consentUpdated) {
      // Cleared before sending, so a later call without a new consent broadcast does not send the
      // update again.
      main.consentUpdated = false;

      HashMap<String, ConsentInfo> consentsToUpdate = new HashMap<>();

      // Every required consent is included whatever its status, keyed by its type.
      for (HashMap.Entry<String, ConsentInfo> entry : userProfile.consentsByType
              .entrySet()) {
        if (entry.getValue().required) {
          consentsToUpdate.put(entry.getKey(), entry.getValue());
        }
      }

      if (!consentsToUpdate.isEmpty()) {
        HashMap<String, Object> data = new HashMap<>();

        // The consents travel as an Object array under the key "consents".
        data.put("consents", consentsToUpdate.values().toArray());

        DataManager.getInstance(main).updateProfile(data);
      }
    }
  }

  /**
   * Registered for "scorecardInfoToggle" while resumed. It turns the command extra into a flag and
   * hands it to ScorecardInfoToggle on the main looper.
   */
  public final BroadcastReceiver scorecardInfoReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String command = intent.getStringExtra("command");
      // Only the exact command "show" gives true; any other value gives false.
      Boolean showInfo = (command.compareTo("show") == ZERO);

      ScorecardInfoToggle runnable = new ScorecardInfoToggle(Main.this, showInfo);
      Handler handler = new Handler(Looper.getMainLooper());

      handler.post(runnable);
    }
  };

  /**
   * Registered for "sendCommandToMain" while resumed. It handles three commands and ignores any
   * other.
   */
  public final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String command = intent.getStringExtra("command");

      if (command.compareTo("showStdDayView") == ZERO) {
        gotoStdday(null);
      } else if (command.compareTo("showGlucoseView") == ZERO) {
        gotoGlucose(null);
      } else if (command.compareTo("settingsSaveNeeded") == ZERO) {
        // Marks unsaved settings by swapping item 1 to the save-on icon, scaled to a square the
        // size of the action bar.
        if (optionsMenu != null && optionsMenu.size() > 1) {
          MenuItem saveItem = optionsMenu.getItem(1);
          saveItem.setIcon(getScaledDrawable(R.drawable.ic_settings_save_on,
              getActionBarSize(Main.this), getActionBarSize(Main.this)));
        }
      }
    }
  };

  /**
   * The content-transition window feature is requested before setContentView, because Android
   * rejects requestFeature once content has been set.
   */
  @Override
  @TargetApi(21)
  public void onCreate(Bundle savedInstanceState) {
    final Boolean IS_SELECTED = true;

    super.onCreate(savedInstanceState);
    Application application = getApplication();

    // Register the bundled time zone rules once per process
    AndroidThreeTen.init(application);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);

      Transition fade = new Fade();
      // The status bar background is left out of the fade so that it is not animated with the
      // content.
      fade.excludeTarget(android.R.id.statusBarBackground, true);

      getWindow().setEnterTransition(fade);
      getWindow().setExitTransition(fade);
    }

    setContentView(R.layout.activity_main);

    AppHelper.updateActionBar(Main.this, false, null, null);
    graphTab = this.findViewById(R.id.button_graph);
    mainTab = this.findViewById(R.id.button_main);
    uploadTab = findViewById(R.id.button_upload);
    footerLayout = findViewById(R.id.footer_setting);

    // On a fresh start the scorecard is added and the main tab selected. On recreation the
    // fragment manager restores the container, and only the saved tab and the currentFragment
    // reference are restored.
    if (savedInstanceState == null) {
      currentFragment = new ScorecardFragment();
      FragmentManager fragmentManager = getSupportFragmentManager();
      FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

      // Portrait, matching the orientation showScreen sets for SCORECARD.
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
      fragmentTransaction.add(R.id.main_fragment_view, currentFragment);

      fragmentTransaction.commit();
      Timber.d("Creating main activity again!");

      invalidateOptionsMenu();
      mainTab.setIsSelected(IS_SELECTED);
    } else {
      // onSaveInstanceState stores this key with a fallback to mainTab, so state saved by this
      // activity always carries a tab id.
      selectedTab = findViewById(savedInstanceState.getInt("selectedButton", 0));
      selectedTab.setIsSelected(IS_SELECTED);

      currentFragment = getSupportFragmentManager().findFragmentById(
              R.id.main_fragment_view);
    }
    invalidateOptionsMenu();

    // Deselects all three tabs, selects the clicked one and maps its label text to a screen. Tab
    // labels must therefore match the scorecard, reports and upload_data strings, or the click
    // only changes the selection.
    View.OnClickListener buttonListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        final Boolean IS_NOT_SELECTED = false;
        final Boolean IS_SELECTED = true;

        TabButton clickedButton = (TabButton) v;

        graphTab.setIsSelected(IS_NOT_SELECTED);
        mainTab.setIsSelected(IS_NOT_SELECTED);
        uploadTab.setIsSelected(IS_NOT_SELECTED);

        selectedTab = clickedButton;

        clickedButton.setIsSelected(IS_SELECTED);

        if (clickedButton.getText().toString()
                .equals(getResources().getString(R.string.scorecard))) {
          // False for iconFade, so tab switches use the horizontal slides in showScreen.
          showScreen(Screen.SCORECARD, IS_NOT_SELECTED);
        } else if (clickedButton.getText().toString()
                .equals(getResources().getString(R.string.reports))) {
          showScreen(Screen.GRAPH, IS_NOT_SELECTED);
        } else if (clickedButton.getText().toString()
                .equals(getResources().getString(R.string.upload_data))) {
          showScreen(Screen.UPLOAD, IS_NOT_SELECTED);
        }
      }
    };

    graphTab.setOnClickListener(buttonListener);
    mainTab.setOnClickListener(buttonListener);
    uploadTab.setOnClickListener(buttonListener);

    nfcAdapter = NfcAdapter.getDefaultAdapter(this);

    // With SINGLE_TOP the pending intent delivers tags to this instance instead of stacking a new
    // activity.
    Intent intent = new Intent(this, getClass())
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

    nfcPendingIntent = PendingIntent.getActivity(Main.this, 0, intent, 0);

    if (nfcAdapter != null) {
      if (nfcAdapter.isEnabled()) {
        nfcActive = true;
      }
    }

    // One dialog instance per activity; showConsentDialog checks isAdded on it before showing it
    // again.
    consentDialog = new ConsentDialogFragment();

    // This activity is passed to the engine as its delegate.
    engine = new Engine(getApplicationContext(),
            Main.this,
            new EngineConfig(
                    false,
                    true
                    ));

  }

  @Override
  public String[] getInsulinTypes() {
    return insulinTypes;
  }

  @Override
  public boolean isUploadSuccessful() {
    return uploadSucceeded;
  }

  /**
   * Reported by isUploadFinished until startScan resets it.
   */
  @Override
  public void onSyncComplete() {
    uploadFinished = true;
  }


  @Override
  public int getSyncProgress() {
    return progress;
  }

  /**
   * Also false before the first status update, while engineStatus is still null.
   */
  @Override
  public boolean isFailed() {
    return (engineStatus == Engine.Status.ERROR);
  }

  @Override
  public void onUploadResult(boolean success, int code) {
    // isUploadSuccessful reports this value, so it is true only after a successful upload.
    uploadSucceeded = success;

    if (success) {
      // Only the success path stops the engine here; on failure onUploadFailed stops it.
      engine.stop();
    } else {
      // Code 3 adds a network warning toast and a session reset before the generic failure
      // handling below.
      if (code == 3) {
        Runnable showWarning = new Runnable() {
          @Override
          public void run() {
            Toast.makeText(
                Main.this,
                getResources()
                    .getString(R.string.network_error_no_data_save),
                Toast.LENGTH_LONG).show();
          }
        };

        // The toast is posted to the main looper so this callback may arrive on any thread.
        Handler worker = new Handler(Looper.getMainLooper());

        worker.post(showWarning);

        if (getApplicationContext() != null) {
          DataManager manager = DataManager
              .getInstance(getApplicationContext());
          TripleText session = manager.session;

          AppHelper.resetSession(getApplicationContext(), session);
        }
      }

      // Every failure, code 3 included, ends in the error dialog and an engine stop.
      onUploadFailed(code);
    }
    Timber.d("Upload succeeded: %b", success);
  }

  /**
   * Posts the switch to the main looper. The runnable empties the back stack, reads the fragment
   * in the container and returns early when the container is empty or already shows the target.
   * Otherwise it builds the new fragment, picks the slide animation and replaces the container.
   */
  public final void showScreen(final Screen s, final Boolean iconFade) {
    Handler mainHandler = new Handler(getApplicationContext().getMainLooper());
    Runnable enterFragment = new Runnable() {
      @Override
      public void run() {
        // Pops every back stack entry, which removes an InstructionsFragment added with
        // addToBackStack, before the container is inspected.
        while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
          try {
            getSupportFragmentManager().popBackStackImmediate();
          } catch (IllegalStateException e1) {
            Timber.e("Got illegal state when going back in fragment stack");
          }
        }

        currentFragment = getSupportFragmentManager().findFragmentById(R.id.main_fragment_view);

        // With nothing in the container no switch happens, and requestedScreen keeps its old
        // value.
        if (currentFragment == null) {
          return;
        }

        // Defaults to a forward slide. SCORECARD slides back, GRAPH slides forward only when
        // coming from the scorecard, and UPLOAD and INTRO_UPLOAD slide forward.
        Boolean slideForward = true;

        requestedScreen = s;

        switch (s) {
          case SCORECARD: {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

            // If the scorecard is already shown, the orientation is still applied but no
            // transaction is made.
            if (currentFragment.getClass() == ScorecardFragment.class) {
              return;
            }
            currentFragment = new ScorecardFragment();

            currentScreen = s;
            slideForward = false;
            break;
          }
          case GRAPH: {
            // Reports follow the sensor and may rotate to landscape, where onPrepareOptionsMenu
            // hides the action bar.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

            if (currentFragment.getClass() == ReportFragment.class) {
              return;
            }
            // For example, going from StartUploadFragment to reports slides backward, while going
            // from the scorecard slides forward.
            if (currentFragment.getClass() != ScorecardFragment.class) {
              slideForward = false;
            }

            currentFragment = new ReportFragment();
            currentScreen = s;
            break;
          }
          case UPLOAD: {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            if (currentFragment.getClass() == StartUploadFragment.class) {
              return;
            }

            currentFragment = new StartUploadFragment();
            currentScreen = s;
            break;
          }
          case INTRO_UPLOAD: {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            if (currentFragment.getClass() == InstructionsFragment.class) {
              return;
            }
            currentFragment = new InstructionsFragment();

            Bundle extras = new Bundle();

            // Holds the country code, not a full locale, and is used only to tell Canadian French
            // apart.
            String locale = Locale.getDefault().getCountry();
            String language = Locale.getDefault().getLanguage();

            String path = "";

            // The guide is chosen by language code. Locale reports Hebrew as the legacy code "iw",
            // and any language not listed falls through to the English guide.
            if (language.equalsIgnoreCase("de")) {
              path = "https://docs.example/docs/quickguides/mobile/"
                      + "D0422v7_QG_DE_mobile_uploading.pdf";
            } else if (language.equalsIgnoreCase("it")) {
              path = "https://docs.example/docs/quickguides/mobile/"
                      + "D0422v8_QG_IT_mobile_uploading.pdf";
            } else if (language.equalsIgnoreCase("es")) {
              path = "https://docs.example/docs/quickguides/mobile/"
                      + "D0422v5_QG_ES_mobile_uploading.pdf";
            } else if (language.equalsIgnoreCase("da")) {
              path = "https://docs.example/docs/quickguides/mobile/"
                      + "D0422v4_QG_DK_mobile_uploading.pdf";
            } else if (language.equalsIgnoreCase("sv")) {
              path = "https://docs.example/docs/quickguides/mobile/"
                      + "D0422v1_QG_SE_mobile_uploading.pdf";
            } else if (language.equalsIgnoreCase("nb")) {
              path = "https://docs.example/docs/quickguides/mobile/"
                      + "D0422v11_QG_NO_mobile_uploading.pdf";
            } else if (language.equalsIgnoreCase("nl")) {
              path = "https://docs.example/docs/quickguides/mobile/"
                      + "D0422v9_QG_NL_mobile_uploading.pdf";
            } else if (language.equalsIgnoreCase("ar")) {
              path = "https://docs.example/docs/quickguides/mobile/"
                      + "D0422v16_QG_AR_mobile_uploading.pdf";
            } else if (language.equalsIgnoreCase("iw")) {
              path = "https://docs.example/docs/quickguides/mobile/"
                      + "D0422v15_QG_HE_mobile_uploading.pdf";
            } else if (language.equalsIgnoreCase("cs")) {
              path = "https://docs.example/docs/quickguides/mobile/"
                      + "D0422v13_QG_CZ_mobile_uploading.pdf";
            } else if (language.equalsIgnoreCase("fi")) {
              path = "https://docs.example/docs/quickguides/mobile/"
                      + "D0422v10_QG_FI_mobile_uploading.pdf";
            } else if (language.equalsIgnoreCase("sk")) {
              path = "https://docs.example/docs/quickguides/mobile/"
                      + "D0422v19_QG_SK_mobile_uploading.pdf";
            } else if (language.equalsIgnoreCase("hu")) {
              path = "https://docs.example/docs/quickguides/mobile/"
                      + "D0422v14_QG_HU_mobile_uploading.pdf";
            } else if (language.equalsIgnoreCase("fr")) {
              // French with country CA, compared without case, gets the Canadian guide; every
              // other French region gets the general French one.
              if (locale.equalsIgnoreCase("ca")) {
                path = "https://docs.example/docs/quickguides/mobile/"
                        + "D0422v12_QG_fr-CA_mobile_uploading.pdf";
              } else {
                path = "https://docs.example/docs/quickguides/mobile/"
                        + "D0422v6_QG_FR_mobile_uploading.pdf";
              }
            } else {
              path = "https://docs.example/docs/quickguides/mobile/"
                      + "D0422v2_QG_EN_mobile_uploading.pdf";
            }

            // InstructionsFragment receives the guide address under the key "URL".
            extras.putString("URL", path);
            currentFragment.setArguments(extras);
            currentScreen = s;
            break;
          }
          // Each of the four Screen values has its own case, so none of them reaches this default.
          default: {
            slideForward = false;
            break;
          }
        }

        FragmentManager fm = getSupportFragmentManager();

        FragmentTransaction ft = fm.beginTransaction();
        // iconFade, which dismissHelp passes as true, gives a vertical slide. Otherwise the
        // direction follows slideForward.
        if (iconFade) {
          // Vertical slide with no pop animations and no back stack entry, so INTRO_UPLOAD shown
          // this way cannot be popped.
          ft.setCustomAnimations(R.animator.slide_in_bottom, R.animator.slide_out_top);
        } else {
          if (slideForward) {
            // The second pair is the pop animation, so popping back reverses the slide.
            ft.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left,
                    R.animator.slide_in_left,
                    R.animator.slide_out_right);

            // Only INTRO_UPLOAD is added to the back stack, which lets onBackPressed pop back to
            // the previous screen instead of running the exit logic.
            if (s == Screen.INTRO_UPLOAD) {
              ft.addToBackStack(null);
            }
          } else {
            ft.setCustomAnimations(R.animator.slide_in_left,
                    R.animator.slide_out_right, R.animator.slide_in_right,
                    R.animator.slide_out_left);
          }
        }

        // Tagged "fragment", the same tag cancelScan uses for its replacement.
        ft.replace(R.id.main_fragment_view, currentFragment, "fragment");

        try {
          // commit throws if the state is already saved; the switch is then dropped, but the menu
          // is still invalidated.
          ft.commit();
        } catch (IllegalStateException e1) {
          Timber.e(e1, "Got illegal state when animating views");
        }

        // Rebuilds the menu so onPrepareOptionsMenu sees the new currentFragment.
        invalidateOptionsMenu();
      }
    };

    mainHandler.post(enterFragment);
  }

  /**
   * Decodes the resource and scales it to exactly newWidth by newHeight pixels with a matrix. For
   * example, a 48x48 bitmap scaled to 96x72 gets factors 2.0 and 1.5.
   */
  public final Drawable getScaledDrawable(int actualDrawable, float newWidth, float newHeight) {

    Bitmap b = BitmapFactory.decodeResource(getResources(), actualDrawable);
    int w = b.getWidth();
    int h = b.getHeight();

    float scaleWidth = newWidth / w;
    float scaleHeight = newHeight / h;

    Matrix matrix = new Matrix();

    matrix.postScale(scaleWidth, scaleHeight);

    // The true flag filters the resized pixels, which smooths them.
    Bitmap resizedBitmap = Bitmap.createBitmap(b, 0, 0, w, h, matrix, true);

    return new BitmapDrawable(getResources(), resizedBitmap);
  }

  /**
   * Showing sets VISIBLE before animating in, while hiding animates out and then sets GONE. If the
   * animation throws, the visibility is still set, only without animation.
   */
  public final void setFooterVisible(Boolean visible) {
    try {
      if (visible) {
        if (footerLayout.getVisibility() == View.VISIBLE) {
          return;
        }
        Animation slideUpIn = AnimationUtils.loadAnimation(this,
                R.anim.slide_in_bottom_delta);

        footerLayout.setVisibility(View.VISIBLE);
        footerLayout.startAnimation(slideUpIn);
      } else {
        if (footerLayout.getVisibility() == View.GONE) {
          return;
        }

        Animation slideUpOut = AnimationUtils.loadAnimation(this,
                R.anim.slide_out_bottom_delta);

        footerLayout.startAnimation(slideUpOut);
        footerLayout.setVisibility(View.GONE);
      }
    } catch (IllegalStateException e1) {
      Timber.w(e1, "Got illegalstateexception in setFooterVisible");

      if (visible) {
        footerLayout.setVisibility(View.VISIBLE);
      } else {
        footerLayout.setVisibility(View.GONE);
      }
    }
    catch (RuntimeException e1) {
      Timber.w(e1, "Got runtimeexception in footer visible");

      if (visible) {
        footerLayout.setVisibility(View.VISIBLE);
      } else {
        footerLayout.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public void onUnauthorized() {
    AppHelper.resetSession(this, DataManager.getInstance(this).session);
  }

  /**
   * Does nothing before onCreateOptionsMenu has stored a menu of at least two items.
   */
  public final void setSettingsVisible(boolean enabled) {
    if (optionsMenu != null && optionsMenu.size() > 1) {
      optionsMenu.getItem(1).setVisible(enabled);
    }
  }

  /**
   * Runs on the UI thread. It first calls cancelScan, which resets the upload screen and stops the
   * engine, then replaces any showing error dialog so only one is on screen.
   */
  public final void showErrorDialog(final String message) {

    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Nothing is changed or shown while the activity is finishing, because a dialog needs a
        // live window.
        if (isFinishing()) {
          return;
        }
        cancelScan(null);

        if (errorDialog != null) {
          if (errorDialog.isShowing()) {
            errorDialog.dismiss();
          }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);

        builder.setTitle(getResources().getString(R.string.upload_failed));
        builder.setMessage(message);
        builder.setCancelable(true);
        // A null listener makes the button only dismiss the dialog.
        builder.setNegativeButton(getResources().getString(R.string.ok), null);

        errorDialog = builder.create();
        errorDialog.show();
      }
    });
  }

  /**
   * Direction 0 slides the glucose panel down from above into place and pushes the standard-day
   * panel down out of view; direction 1 does the reverse. It acts only when ReportFragment is in
   * the container and both containers exist.
   */
  public final void animateGraphPanels(int direction) {
    int glucoseMovement = 0;
    int stdDayMovement = 0;

    currentFragment = getSupportFragmentManager().findFragmentById(R.id
            .main_fragment_view);
    if (currentFragment != null) {
      if (currentFragment.getClass() == ReportFragment.class) {
        ReportFragment frag = (ReportFragment) currentFragment;

        ((AppCompatActivity) frag.getActivity()).getSupportActionBar();

        View glucoseContainer = frag.rootView
                .findViewById(R.id.glucose_graph_container);
        View stdDayContainer = frag.rootView.findViewById(
                R.id.std_day_graph_section_container);

        if (glucoseContainer != null && stdDayContainer != null) {
          switch (direction) {
            case 0: {
              // For example, with a 300 px high glucose panel, translationY runs from -320 to 0
              // over 400 ms.
              ObjectAnimator anim2 = ObjectAnimator.ofFloat(
                      glucoseContainer, "translationY",
                      -glucoseContainer.getHeight() - 20, glucoseMovement);

              anim2.setDuration(400);

              anim2.start();

              // The standard-day panel moves from 0 to its height plus 20, for example 0 to 420
              // for a 400 px panel.
              ObjectAnimator anim1 = ObjectAnimator.ofFloat(
                      stdDayContainer, "translationY", stdDayMovement,
                      0 + stdDayContainer.getHeight() + 20);

              anim1.setDuration(400);

              anim1.start();

              break;
            }
            case 1: {

              // Reverse of case 0: the glucose panel leaves upward and the standard-day panel
              // returns from below.
              ObjectAnimator anim1 = ObjectAnimator.ofFloat(
                      glucoseContainer, "translationY", glucoseMovement,
                      -glucoseContainer.getHeight() - 20);

              anim1.setDuration(400);

              anim1.start();

              ObjectAnimator anim2 = ObjectAnimator.ofFloat(
                      stdDayContainer, "translationY",
                      0 + stdDayContainer.getHeight() + 20, stdDayMovement);

              anim2.setDuration(400);

              anim2.start();

              break;
            }
            default: {
            }
          }
        }
      }
    }
  }

  @Override
  public void onLoadingChanged(Boolean onOff) {
    // Tells listeners of "handleSpinnerUpdate" to show or hide the spinner.
    Intent intent = new Intent("handleSpinnerUpdate");

    if (onOff) {
      intent.putExtra("command", "showSpinner");
    } else {
      intent.putExtra("command", "hideSpinner");
    }
    LocalBroadcastManager.getInstance(getApplicationContext())
            .sendBroadcast(intent);
  }

  /**
   * Clears the scan, shows the settings item, fades a new StartUploadFragment into the container
   * and shows the footer. The engine is stopped after the catch, so it stops even if the
   * transaction failed.
   */
  public void cancelScan(View view) {
    scanning = false;

    setSettingsVisible(true);

    Timber.d("Pressed scan cancel, cancel connection, main thread: %b",
            Looper.myLooper() == Looper.getMainLooper());

    try {
      FragmentManager fm = getSupportFragmentManager();

      FragmentTransaction ft = fm.beginTransaction();
      StartUploadFragment startFragment = new StartUploadFragment();

      Timber.d("Created fragment");

      ft.setCustomAnimations(R.animator.fade_in, R.animator.fade_out);

      Timber.d("Set animation methods");

      ft.replace(R.id.main_fragment_view, startFragment, "fragment");

      Timber.d("Replacedfragment");

      // commit throws once the state is saved; the catch then skips setFooterVisible as well.
      ft.commit();

      Timber.d("commited fragment");

      setFooterVisible(true);

      Timber.d("Set footer visible");
    } catch (IllegalStateException e1) {
      Timber.e("Got illegal state when canceling scan");
    }



    engine.stop();
  }

  /**
   * The button label decides the action. While it reads "cancel", the NFC transfer is aborted and
   * the scan cancelled. Any other label clears the NFC connection and returns to the scorecard
   * through the main tab.
   */
  public void cancelUpload(View caller) {
    Button b = (Button) caller;

    if (b.getText().toString().equals(getResources().
        getString(R.string.cancel))) {
      Timber.d("Pressed upload cancel, cancel connection, main thread: %b",
              Looper.myLooper() == Looper.getMainLooper());

      if (nfcConnection != null) {
        // The NfcDevice is reached through the connection's worker and reader; the transfer is
        // cancelled only when a meter is present.
        NfcDevice device = nfcConnection.worker.reader.meter;

        if (device != null) {
          device.cancelTransfer();
        }

        // Dropping the connection makes the next tag create a new ConnectivityNFC in onNewIntent.
        nfcConnection = null;
      }

      cancelScan(caller);
    } else {
      scanning = false;

      setSettingsVisible(true);

      nfcConnection = null;
      setFooterVisible(true);

      // callOnClick runs the tab listener, which selects the main tab and shows SCORECARD.
      mainTab.callOnClick();
    }
  }

  /**
   * The dialog path also stops the engine through cancelScan on the UI thread; this direct stop
   * covers the calling thread.
   */
  public void onTransferFailed() {
    showErrorDialog(getString(R.string.error_in_transfer));
    engine.stop();

    Timber.d("Failed to transfer data from device");
  }

  /**
   * Returns to the last created screen with the vertical slide, falling back to the scorecard when
   * no screen has been switched to yet.
   */
  public void dismissHelp(View caller) {
    if (currentScreen == null) {
      currentScreen = Screen.SCORECARD;
    }

    showScreen(currentScreen, true);

    setFooterVisible(true);
  }

  /**
   * Error 1016 gets its own message; any other code is appended to the generic text, for example
   * "<error_in_upload> 500" for code 500.
   */
  public void onUploadFailed(int error) {
    if (error == 1016) {
      showErrorDialog(getString(R.string.error_in_upload_too_many_pens));
    } else {
      showErrorDialog(getString(R.string.error_in_upload) + " " + error);
    }
    engine.stop();

    Timber.d("Failed to upload data from device");
  }

  /**
   * Also called with a null view from commandReceiver, which the method ignores.
   */
  public void gotoGlucose(View caller) {
    animateGraphPanels(0);
  }

  public void gotoStdday(View caller) {
    animateGraphPanels(1);
  }

  /**
   * Item 1 gets the hamburger icon scaled to the settings button dimensions, and item 0 starts
   * hidden; onPrepareOptionsMenu then decides item 0 per screen.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.main, menu);
    optionsMenu = menu;

    if (optionsMenu != null && optionsMenu.size() > 1) {
      MenuItem saveItem = optionsMenu.getItem(1);

      saveItem.setIcon(getScaledDrawable(R.drawable.ic_hamburger_menu,
              getResources().getDimension(R.dimen.settings_menu_button_width),
              getResources().getDimension(R.dimen.settings_menu_button_height)));

      optionsMenu.getItem(0).setVisible(false);
    }

    return true;
  }


  /**
   * Auto-selects the device whose address matches the stored "PreviousBTDevice" and hides the list
   * when one matches. The device names are then pushed to the upload fragment on the main looper.
   * An empty list only hides the list.
   */
  @Override
  public void onDeviceListUpdated(List<DeviceInfo> list) {
    devices = list;

    if (devices.size() > 0) {
      SharedPreferences prefs = PreferenceManager
              .getDefaultSharedPreferences(Main.this);
      boolean shouldHideList = false;
      String prevDevice = prefs.getString("PreviousBTDevice", "");

      // The loop does not stop at a match, so if several devices share the address, selectDevice
      // runs for each and the last one stays selected.
      for (DeviceInfo info : devices) {
        if (info.address.equals(prevDevice)) {
          // Without an engine the list is still hidden although no device gets selected.
          if (engine != null) {
            selectedDevice = info;
            engine.selectDevice(info);
          }

          shouldHideList = true;
        }
      }

      // Names stay in the same order as the devices list.
      String[] deviceList = new String[devices.size()];
      int i = 0;

      for (DeviceInfo info : devices) {
        Timber.d("Device: %s", info.name);

        deviceList[i++] = info.name;
      }

      if (uploadFragment != null) {
        uploadFragment.setDeviceListVisible(!shouldHideList);

        if (uploadFragment.getActivity() != null && uploadFragment.getActivity().getApplicationContext() != null) {
          // The updater gets its own copy of the names array.
          String[] names = deviceList.clone();

          new Handler(uploadFragment.getActivity().getApplicationContext().getMainLooper())
                  .post(new DeviceListUpdater(uploadFragment, names));
        }
      }
    } else {
      if (uploadFragment != null) {
        uploadFragment.setDeviceListVisible(false);
      }
    }
  }

  /**
   * The status is stored first, so isFailed reflects it. DEVICE_FOUND hands over to
   * EngineReadyRunnable, ERROR resets the scan state and reports a transfer failure, and
   * BLUETOOTH_DISABLED shows a short toast. Other statuses are only stored.
   */
  @Override
  public void onStatusUpdated(Engine.Status status) {
    engineStatus = status;

    switch (engineStatus) {
      case DEVICE_FOUND: {

        EngineReadyRunnable startEngine = new EngineReadyRunnable(Main.this);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(startEngine);
        break;
      }
      case ERROR: {
        Handler uiHandler = new Handler(getApplicationContext()
                .getMainLooper());

        // The scan state is reset on the UI thread because it also changes the options menu.
        uiHandler.post(new Runnable() {
          @Override
          public void run() {
            scanning = false;

            setSettingsVisible(true);
          }
        });
        // Called on the callback thread; showErrorDialog switches to the UI thread itself.
        onTransferFailed();
        break;
      }
      case BLUETOOTH_DISABLED: {
        Toast.makeText(
                this,
                getResources().getString(
                        R.string.device_does_not_have_bluetooth_activated),
                Toast.LENGTH_SHORT).show();

        break;
      }
      default: {
        break;
      }
    }
  }

  @Override
  public void onProgressUpdated(int progress) {
    // Maps engine progress 0 to 100 onto 0 to 85. For example, 50 gives 42.5, truncated to 42, and
    // 100 gives 85.
    this.progress = (int) (progress / 100.0 * 85.0);
  }

  @Override
  public void onDeviceNameUpdated(String name) {
    deviceName = name;
  }

  /**
   * A name reported by the engine wins, then the selected device's name, and "-" when neither is
   * known.
   */
  @Override
  public String getDeviceName() {
    if (deviceName != null) {
      return deviceName;
    }

    if (selectedDevice != null) {
      return selectedDevice.name;
    }

    return "-";
  }

  /**
   * Uploads the extracted bytes together with the session, server config, device identifier and
   * user stats. selectedDevice.name is dereferenced, so a device must have been selected before
   * extraction.
   */
  @Override
  public void onDeviceExtracted(String deviceSN, byte[] data) {

    DataManager manager = DataManager.getInstance(Main.this);

    // The ANDROID_ID settings value is passed to the upload task as the identifier.
    String identifier =
            android.provider.Settings.Secure.getString(Main.this.getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID);


    (new DataUploadTask(Main.this,
            false,
            manager.session,
            AppHelper.getServerConfig(this),
            identifier,
            DataManager.instance.stats)).
            execute(data,
                    deviceSN.getBytes(),
                    selectedDevice.name.getBytes(),
                    null,
                    null);

    // Set after the task is started, so isUploadStarted turns true once the data has been handed
    // off.
    deviceExtracted = true;
  }

  @Override
  public boolean isUploadStarted() {
    return deviceExtracted;
  }

  @Override
  public boolean isUploadFinished() {
    return uploadFinished;
  }

  public void startScan(View caller) {
    final int SCAN_TIMEOUT = 5000;

    // Per-scan state is cleared so flags from the last run do not leak into isUploadStarted,
    // isUploadFinished, isUploadSuccessful, getSyncProgress or getDeviceName.
    engineStatus = null;
    progress = 0;
    deviceName = null;
    uploadFinished = false;
    uploadSucceeded = false;
    deviceExtracted = false;
    handlingDevice = false;

    // Clearing the selection makes getDeviceName fall back to "-" until a name is reported or a
    // device is selected.
    selectedDevice = null;

    // Both timeout runnables are posted on the calling thread's looper, to run 5000 ms after the
    // scan starts.
    new Handler().postDelayed(new ScanTimeoutRunnable(this), SCAN_TIMEOUT);
    new Handler().postDelayed(new UploadTimeoutRunnable(this), SCAN_TIMEOUT);

    scanning = true;

    BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

    // The engine starts only when a Bluetooth adapter exists and is enabled; otherwise only the
    // NFC path and the upload screen remain.
    if (btAdapter != null && btAdapter.isEnabled()) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // On Android 6 and later, Bluetooth scans need fine location. Request code 1 is answered
        // in onRequestPermissionsResult, which starts the engine when the permission is granted.
        int permissionCheck = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
          requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        } else {
          engine.start();
        }
      } else {
        engine.start();
      }
    }

    try {
      nfcActive = true;


      if (uploadFragment == null) {
        uploadFragment = new UploadFragment();
      }

      // The list starts hidden and device selections are reported back to this activity.
      uploadFragment.deviceListShown = false;
      uploadFragment.deviceSelectionListener = this;

      // Unlike startDeviceHandling, there is no retry: the upload screen is skipped while the
      // fragment is being removed.
      if (!uploadFragment.isRemoving()) {
        Timber.d("Can replace upload");
        Handler h = new Handler(getApplicationContext().getMainLooper());

        h.post(new UploadReplaceRunnable(this));
      } else {
        Timber.d("The upload fragment was being removed, cannot replace it");
      }

      setFooterVisible(false);

    } catch (IllegalStateException e1) {
      Toast.makeText(getApplicationContext(), "Bad state received when starting scan", Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Goes through the upload tab's listener, so the tab selection and the UPLOAD screen change
   * together.
   */
  public void showHelp(View caller) {
    uploadTab.callOnClick();
  }

  public void showAGPHelpTable(View view) {
    // Asks listeners of "reportCommand" to show the AGP info; showModalHelpTable below sends
    // "showModalInfo" the same way.
    Intent intent = new Intent("reportCommand");

    intent.putExtra("command", "showAGPInfo");

    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
  }

  public void showModalHelpTable(View view) {
    Intent intent = new Intent("reportCommand");

    intent.putExtra("command", "showModalInfo");

    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
  }

  public void showScanInstructions(View caller) {
    showScreen(Screen.INTRO_UPLOAD, false);
  }

  /**
   * Handles tags delivered by foreground dispatch while nfcActive. Only NfcV or Ndef tags are
   * accepted. An accepted tag dismisses any error dialog, switches to the upload tab and stops the
   * Bluetooth engine. It then reuses or replaces the NFC connection and pushes its expiry forward.
   */
  @Override
  public void onNewIntent(Intent data) {
    Tag nfcTag;

    super.onNewIntent(data);

    if (nfcActive) {
      nfcTag = data.getParcelableExtra(NfcAdapter.EXTRA_TAG);

      if (nfcTag == null) {
        return;
      }

      List<String> techLists = Arrays.asList(nfcTag.getTechList());

      if (!techLists.contains("android.nfc.tech.NfcV")
              && !techLists.contains("android.nfc.tech.Ndef")) {
        return;
      }

      if (errorDialog != null) {
        if (errorDialog.isShowing()) {
          errorDialog.dismiss();
        }
      }

      // requestedScreen is cleared by back presses, so a tag after a back press also clicks the
      // upload tab.
      if (requestedScreen != Screen.UPLOAD) {
        uploadTab.callOnClick();
      }

      engine.stop();

      // The connection is reused only if it exists, has not failed, has an expiry still in the
      // future and came from a tag with the same string form. For example, re-tapping the same tag
      // 20 seconds after the last accepted tap resumes it.
      if (nfcConnection == null
              || nfcConnection.failed
              || nfcExpiry == null
              || nfcExpiry.getMillis() <= new DateTime().getMillis()
              || nfcConnection.tag.toString().
              compareTo(nfcTag.toString()) != 0) {
        nfcConnection = new ConnectivityNFC(nfcTag, getApplicationContext(), this);

        Timber.d("New NFC tag detected");
      } else {
        Timber.d("Resume old NFC tag");
      }

      // Push the expiry of the current NFC session forward
      DateTime now = new DateTime();
      // Adds 30 seconds through the chronology's seconds field; for example, now at 1000 ms gives
      // 31000 ms.
      long expiry = now.getChronology().seconds().add(now.getMillis(), 30);

      // Falls back to now if the addition left the millis unchanged.
      nfcExpiry = expiry != now.getMillis() ? new DateTime(expiry, now.getChronology()) : now;
    }
  }

  @Override
  public void onBackPressed() {
    // Clearing requestedScreen makes the next NFC tag click the upload tab again.
    requestedScreen = null;

    // Restores the hamburger icon that commandReceiver may have swapped for the save icon.
    if (optionsMenu != null && optionsMenu.size() > 1) {
      MenuItem saveItem = optionsMenu.getItem(1);

      saveItem.setIcon(getScaledDrawable(R.drawable.ic_hamburger_menu,
              getResources().getDimension(R.dimen.settings_menu_button_width),
              getResources().getDimension(R.dimen.settings_menu_button_height)));

      optionsMenu.getItem(0).setVisible(false);
    }

    setFooterVisible(true);

    // A count above zero hands the press to super.onBackPressed instead of the exit logic.
    if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
      super.onBackPressed();
    } else {
      Date now = new Date();

      if (lastBackPress != null) {
        // For example, a press at 0 s shows the toast, a press at 3 s finishes the activity, and a
        // press at 7 s shows the toast again and restarts the 5-second window.
        if (now.getTime() - lastBackPress.getTime() > 5 * 1000) {
          lastBackPress = now;

          Toast.makeText(getApplicationContext(),
                  getResources().getString(R.string.press_back_again_to_leave),
                  Toast.LENGTH_LONG).show();
        } else {
          this.finish();
        }
      } else {
        lastBackPress = now;

        Toast.makeText(getApplicationContext(),
                getResources().getString(R.string.press_back_again_to_leave),
                Toast.LENGTH_LONG).show();
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    int id = item.getItemId();
    Intent intent;

    // On Lollipop and later, Settings opens with a scene transition matching the fade set up in
    // onCreate.
    if (id == R.id.action_settings) {

      intent = new Intent(this, Settings.class);
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        startActivity(intent);
      } else {
        startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(Main.this).toBundle());
      }
    }

    // The settings item counts as handled; any other item goes to the superclass.
    return (id == R.id.action_settings || super
            .onOptionsItemSelected(item));
  }

  @Override
  public void onPause() {
    super.onPause();
    // Unregisters the same four receiver objects that onResume registers, so each resume and pause
    // pair stays balanced.
    LocalBroadcastManager.getInstance(getApplicationContext())
            .unregisterReceiver(scorecardInfoReceiver);
    LocalBroadcastManager.getInstance(getApplicationContext())
            .unregisterReceiver(messageReceiver);
    LocalBroadcastManager.getInstance(getApplicationContext())
            .unregisterReceiver(commandReceiver);
    LocalBroadcastManager.getInstance(getApplicationContext())
            .unregisterReceiver(consentReceiver);

    if (nfcAdapter != null) {
      // Foreground dispatch is disabled only while the adapter is enabled; onResume enables it
      // whenever an adapter exists.
      if (nfcAdapter.isEnabled()) {
        try {
          nfcAdapter.disableForegroundDispatch(this);
        } catch (IllegalStateException e1) {
          Timber.e(e1);
        }
      }
    }
  }

  @Override
  public void onInsulinDialogDismissed() {
    // Without an active NFC connection the choice is kept but not sent.
    if (nfcConnection != null) {
      // Sends whatever insulin type and pen serial were chosen. Cancelling clears only the type, so
      // the serial from an earlier choice is still sent.
      nfcConnection.worker.sendTagData(insulinType, penSerial, true);
    }
  }

  @Override
  public void onInsulinSelected(String type, String value) {
    // penSerial is also what getCurrentInsulin returns.
    insulinType = type;
    penSerial = value;
  }

  @Override
  public void onInsulinCancelled() {
    insulinType = null;
  }

  @Override
  public void onInsulinBrandPrompt(String[] deviceList, String title) {
  }


  @Override
  public void onResume() {
    super.onResume();

    if (nfcAdapter != null) {
      // Null filters and tech lists route every discovered tag to this activity while it is in the
      // foreground, and onNewIntent filters them.
      nfcAdapter.enableForegroundDispatch(this, nfcPendingIntent, null, null);

    }

    LocalBroadcastManager.getInstance(getApplicationContext())
            .registerReceiver(scorecardInfoReceiver,
                    new IntentFilter("scorecardInfoToggle"));
    LocalBroadcastManager.getInstance(getApplicationContext())
            .registerReceiver(messageReceiver,
                    new IntentFilter("newDataReceivedFromServer"));
    LocalBroadcastManager.getInstance(getApplicationContext())
            .registerReceiver(commandReceiver,
                    new IntentFilter("sendCommandToMain"));

    LocalBroadcastManager.getInstance(getApplicationContext())
            .registerReceiver(consentReceiver,
                    new IntentFilter("consentUpdated"));

    // The application's resumed flag triggers one DataManager load and is then cleared, so later
    // resumes do not reload until it is set again.
    FenlevioApplication application = (FenlevioApplication) getApplication();

    if (application.resumed) {
      DataManager.getInstance(this).startLoading();

      application.resumed = false;
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // An empty result array, as for an interrupted request, is ignored.
    if (grantResults.length == 0) {
      return;
    }

    // Code 1 is the location request from startScan and starts the engine when granted.
    if (requestCode == 1) {
      if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        Timber.d("location permission granted");

        engine.start();
      }
    } else if (requestCode == 2) {
      if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        if (currentFragment.getClass() == ScorecardFragment.class) {
          ScorecardFragment fragment = (ScorecardFragment) currentFragment;
          ScoreCardView scoreCard = fragment.scoreCardView;

          if (scoreCard != null) {
            scoreCard.shareScoreCard();
          }
        }
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);

    if (currentFragment != null && currentFragment.getClass() == ReportFragment.class) {

      WindowManager wm = (WindowManager) getApplicationContext().getSystemService(
              Context.WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      Point size = new Point();

      display.getSize(size);

      int width = size.x;
      int height = size.y;
      // A square display counts as landscape, since width equal to height passes the test.
      int orientation = (width >= height) ? Configuration.ORIENTATION_LANDSCAPE
              : Configuration.ORIENTATION_PORTRAIT;

      // In landscape on the reports screen the action bar is hidden so the graphs get the full
      // height.
      if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
        if (getSupportActionBar() != null) {
          getSupportActionBar().hide();
        }
      }
    }

    if (menu != null && menu.size() > 1) {
      boolean settings = true;

      // Item 0 is visible only while UserProfileFragment is the current fragment.
      if (currentFragment == null
              || currentFragment.getClass() != UserProfileFragment.class) {
        settings = false;
      }

      menu.getItem(0).setVisible(settings);
    }
    return true;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Falls back to the main tab so a tab id is always saved.
    if (selectedTab == null) {
      selectedTab = mainTab;
    }

    outState.putInt("selectedButton", selectedTab.getId());
  }

  @Override
  public ConnectionType getConnectionType() {
    // This activity serves as the uploader only on the Bluetooth path of startDeviceHandling.
    return ConnectionType.BLUETOOTH;
  }

  @Override
  public String getCurrentInsulin() {
    return penSerial;
  }

  /**
   * Back from the instructions pops the back stack entry that showScreen added for INTRO_UPLOAD.
   */
  public void returnFromInstructions(View v) {
    onBackPressed();
  }

  /**
   * Registered for "consentUpdated"; the flag set here lets showConsentDialog send the consent
   * update once nothing is pending.
   */
  private class ConsentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      consentUpdated = true;

      showConsentDialog(Main.this);
    }
  }

  /**
   * Registered for "newDataReceivedFromServer". "scorecard" re-runs the consent check, and
   * "profileUpdateFailed" shows the message extra in a dialog whose button is handled by
   * ErrorDismissListener.
   */
  private class MessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String command = intent.getStringExtra("command");
      String message = intent.getStringExtra("message");

      if (command.compareTo("scorecard") == 0) {
        showConsentDialog(Main.this);
      } else if (command.compareTo("profileUpdateFailed") == 0) {
        final Main main = Main.this;
        String errorTitle = main.getResources().
                getString(R.string.unable_to_save_setting);

        AlertDialog.Builder builder = new AlertDialog.Builder(main);

        builder.setTitle(errorTitle);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setNegativeButton(main.getResources().getString(R.string.ok),
                new ErrorDismissListener(main));
        builder.create().show();
      }
    }
  }

  /**
   * Created in onCreate and read by showConsentDialog, so consent broadcasts must not arrive
   * before onCreate, which holds because the receivers are registered in onResume.
   */
  public ConsentDialogFragment consentDialog;

  /**
   * Final receiver objects, created once per activity instance, so the objects registered in
   * onResume are the same ones unregistered in onPause.
   */
  public final BroadcastReceiver consentReceiver = new ConsentReceiver();
  public final BroadcastReceiver messageReceiver = new MessageReceiver();
}
