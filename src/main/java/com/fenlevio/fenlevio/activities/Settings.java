/*
 * Hosts the settings screen: a list of entries built from the SettingsItem enum, whose selections
 * open detail fragments, a logout confirmation or a deferred action while server work is pending.
 * The height and weight dialogs report back through the activity, which copies the values into the
 * profile fragment, saves them and stores the unit choice. A local broadcast receiver, active only
 * between onResume and onPause, shows profile save failures and replays a selection that was held
 * back until the pending count reaches zero. LogoutTask sends a DELETE to the token endpoint off
 * the main thread.
 */
package com.fenlevio.fenlevio.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.transition.Fade;
import android.transition.Transition;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenlevio.fenlevio.R;

import app.actions.LogoutConfirmListener;
import app.actions.OpenSettingRunnable;
import app.api.contract.ApiMarker;
import app.clinic.model.DataManager;
import app.clinic.model.ServerConfig;
import app.clinic.model.TripleText;
import app.clinic.model.UserProfile;
import app.net.PasswordChangeTask;
import app.net.ProfileUpdateHandler;
import app.ui.SettingsAdapter;
import app.ui.fragments.BaseSettingsFragment;
import app.ui.fragments.ChangePasswordDialogFragment;
import app.ui.fragments.HeightDialog;
import app.ui.fragments.ShareListFragment;
import app.ui.fragments.UserProfileFragment;
import app.ui.fragments.WeightDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

import javax.net.ssl.HttpsURLConnection;
import timber.log.Timber;
import common.util.helper.AppHelper;

public class Settings extends AppCompatActivity
    implements
    BaseSettingsFragment.OnSettingSelectedListener,
    HeightDialog.HeightDialogListener,
    WeightDialog.WeightDialogListener,
    ChangePasswordDialogFragment.ChangePasswordListener,
    ApiMarker
{

  /**
   * Detail fragment now on screen; the dialog callbacks, the initial height and weight and the
   * unit preference act on it only when its class is exactly UserProfileFragment.
   */
  public Fragment currentFragment;

  public SettingsAdapter adapter;

  public static final int INITIAL_INDEX = 0;

  /**
   * Cleared in onCreate and consumed by dismissSettings, which starts a data load when it is set.
   */
  public boolean syncPending;

  /**
   * Target of the action bar add button; nothing happens while it is null.
   */
  public ShareListFragment shareListFragment;
  public Menu menu;

  /**
   * Rows of the settings list in display order; a row's list position equals its ordinal, and
   * fromPosition depends on that.
   */
  public enum SettingsItem
  {
    HEADER0,
    MY_PROFILE,
    HEADER1,
    SHARE_DATA,
    HEADER2,
    PRIVACY,
    ABOUT,
    HEADER3,
    LOGOUT,

    // Add new elements above this counter
    NUM_OF_ITEMS;

    /**
     * Maps a list position to its row; 0 to 8 give the matching element, and any other value,
     * negative or 9 and up, gives NUM_OF_ITEMS, which no handler acts on.
     */
    public static SettingsItem fromPosition(int position)
    {
      switch (position)
      {
        case 0:
        {
          return SettingsItem.HEADER0;
        }

        case 1:
        {
          return SettingsItem.MY_PROFILE;
        }

        case 2:
        {
          return SettingsItem.HEADER1;
        }

        case 3:
        {
          return SettingsItem.SHARE_DATA;
        }

        case 4:
        {
          return SettingsItem.HEADER2;
        }

        case 5:
        {
          return SettingsItem.PRIVACY;
        }

        case 6:
        {
          return SettingsItem.ABOUT;
        }

        case 7:
        {
          return SettingsItem.HEADER3;
        }

        case 8:
        {
          return SettingsItem.LOGOUT;
        }

        default:
        {
          return SettingsItem.NUM_OF_ITEMS;
        }
      }
    }
  }

  /**
   * Both dialogs share one handler, which tells them apart by their runtime class.
   */
  @Override public void onHeightConfirmed(DialogFragment d) { onWeightConfirmed(d); }

  /**
   * Uses exact class comparison, so a subclass of either dialog is ignored. The order matters: the
   * fragment fields take the new value and text, focus is dropped, the profile is saved, the unit
   * choice is stored, and only then are the measurement fields redrawn.
   */
  @Override public void onWeightConfirmed(DialogFragment d)
  {
    if (d.getClass() == HeightDialog.class)
    {
      HeightDialog heightDialog = (HeightDialog) d;

      int height = heightDialog.getHeightCm();
      String heightText = heightDialog.getHeightText();

      if (currentFragment != null && currentFragment.getClass() == UserProfileFragment.class)
      {
        UserProfileFragment userProfileFragment = (UserProfileFragment) currentFragment;
        userProfileFragment.heightCm = height;
        userProfileFragment.heightField.setText(heightText);

        userProfileFragment.heightField.clearFocus();
        userProfileFragment.saveProfile();
        saveUnitPreference(heightDialog.metric);
        userProfileFragment.refreshMeasurementFields();
      }
    }
    else if (d.getClass() == WeightDialog.class)
    {
      WeightDialog weightDialog = (WeightDialog) d;

      int weight = weightDialog.kgValue;
      String weightText = weightDialog.weightText;

      if (currentFragment != null && currentFragment.getClass() == UserProfileFragment.class)
      {
        UserProfileFragment userProfileFragment = (UserProfileFragment) currentFragment;
        userProfileFragment.weightKg = weight;
        userProfileFragment.weightField.setText(weightText);

        userProfileFragment.weightField.clearFocus();
        userProfileFragment.saveProfile();
        saveUnitPreference(weightDialog.metric);
        userProfileFragment.refreshMeasurementFields();
      }
    }
  }

  @Override public void onHeightCancelled(DialogFragment d) { onWeightCancelled(d); }

  /**
   * Cancelling changes no value; it only removes focus from the field the dialog was opened for.
   */
  @Override public void onWeightCancelled(DialogFragment d)
  {
    if (d.getClass() == HeightDialog.class)
    {
      if (currentFragment != null && currentFragment.getClass() == UserProfileFragment.class)
      {
        UserProfileFragment userProfileFragment = (UserProfileFragment) currentFragment;
        userProfileFragment.heightField.clearFocus();
      }
    }
    else if (d.getClass() == WeightDialog.class)
    {
      if (currentFragment != null && currentFragment.getClass() == UserProfileFragment.class)
      {
        UserProfileFragment userProfileFragment = (UserProfileFragment) currentFragment;
        userProfileFragment.weightField.clearFocus();
      }
    }
  }

  /**
   * Opens the password dialog titled with the change_password string; its result arrives in
   * onPasswordChanged.
   */
  public void changePassword(View view)
  {
    ChangePasswordDialogFragment changePasswordDialogFragment = new ChangePasswordDialogFragment();
    Bundle args = new Bundle();
    args.putString("title", getResources().getString(R.string.change_password));
    changePasswordDialogFragment.setArguments(args);
    changePasswordDialogFragment.show(getSupportFragmentManager(), "tag");
  }

  /**
   * Starts a PasswordChangeTask only when the new value is non-empty and differs from
   * session.second; otherwise nothing is sent. ProfileUpdateHandler is built with the session, the
   * new value and the context.
   */
  @Override public void onPasswordChanged(String pw)
  {
    Context ctx = getApplicationContext();
    TripleText session = DataManager.getInstance(getApplicationContext()).session;
    if (pw.compareTo("") == 0 || pw.compareTo(session.second) == 0)
    {
      return;
    }

    UserProfile stats =
        DataManager.getInstance(ctx).stats;
    PasswordChangeTask task =
        new PasswordChangeTask(AppHelper.getServerConfig(ctx), new ProfileUpdateHandler(session, pw, ctx), stats,
            null);
    task.execute(pw, session);
  }

  /**
   * Ends the server session in the background; the result is always TRUE, so callers cannot learn
   * from it whether the request worked.
   */
  public static class LogoutTask
      extends AsyncTask<Object, Void, Boolean>
  {
    public LogoutTask(Settings settings)
    {
      new WeakReference<>(settings);
    }

    /**
     * Expects params[0] to be the ServerConfig and params[1] the session, whose third value is
     * passed to openConnection with the DELETE request. With a null session or a null connection
     * nothing is sent.
     */
    @Override public Boolean doInBackground(Object... params)
    {
      ServerConfig cfg = (ServerConfig) params[0];
      TripleText session = (TripleText) params[1];

      HttpsURLConnection uc;
      OutputStream oStream;

      // output stays empty on success and only holds an error text when sending failed and the
      // status differs from 200 or cannot be read.
      if (session != null)
      {
        StringBuilder output = new StringBuilder();

        uc =
            AppHelper.openConnection(cfg, "oauth2/token", "DELETE", session.third, "");
        if (uc != null)
        {
          try
          {
            oStream = uc.getOutputStream();
            oStream.write("".getBytes());
            oStream.flush();
            oStream.close();
            // The request is only sent once the status is read.
            uc.getResponseCode();
          }
          catch (IOException e)
          {
            Timber.e(e);
            try
            {
              if (uc.getResponseCode() != 200)
              {
                //noinspection StringConcatenationMissingWhitespace
                output = new StringBuilder("{error: '"
                    + uc.getResponseMessage()
                    + "', code: "
                    + uc.getResponseCode()
                    + "}");
              }
            }
            catch (IOException e1)
            {
              //noinspection StringConcatenationMissingWhitespace
              output = new StringBuilder("{error: 'Unknown'', code: 0}");
              Timber.e(e1);
            }
          }
          finally
          {
            // Runs on every path once the connection exists, so it is released even after an
            // error.
            uc.disconnect();
          }
          Timber.d(output.toString());
        }
      }
      return (Boolean.TRUE);
    }
  }

  /**
   * Requests the transition feature first, since window features must be requested before
   * setContentView adds content.
   */
  @Override @TargetApi(Build.VERSION_CODES.LOLLIPOP) public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    syncPending = false;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    {
      getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
      Transition fade = new Fade();
      fade.excludeTarget(android.R.id.statusBarBackground, true);
      getWindow().setEnterTransition(fade);
      getWindow().setExitTransition(fade);
    }

    // commit() only schedules the transaction, so it runs after setContentView below has created
    // the settings_main_view container.
    ListFragment settingsFragment = new BaseSettingsFragment();
    FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    ft.replace(R.id.settings_main_view, settingsFragment, null);
    ft.commit();

    setContentView(R.layout.activity_settings);
    AppHelper.updateActionBar(this, true, null, "");

    adapter = new SettingsAdapter(this);

    // Walks the enum in ordinal order so each row lands at the position that fromPosition expects.
    for (SettingsItem item : SettingsItem.values())
    {
      switch (item)
      {
        case HEADER0:
        case HEADER1:
        case HEADER2:
        case HEADER3:
        {
          // Empty entry whose position is remembered as a section header
          adapter.items.add("");
          // Remembers the index of the blank entry just added, e.g. 0 for HEADER0 and 2 for
          // HEADER1, so the adapter can draw it as a section header.
          adapter.headerPositions.add(adapter.items.size() - 1);
          adapter.notifyDataSetChanged();
          break;
        }

        case MY_PROFILE:
        {
          adapter.addItem(getApplicationContext().getResources()
              .getString(R.string.settings_myprofile));
          break;
        }

        case SHARE_DATA:
        {
          adapter.addItem(getApplicationContext().getResources()
              .getString(R.string.settings_sharedata));
          break;
        }

        case PRIVACY:
        {
          adapter.addItem(getApplicationContext().getResources()
              .getString(R.string.settings_privacy));
          break;
        }

        case ABOUT:
        {
          adapter.addItem(getApplicationContext().getResources()
              .getString(R.string.settings_about));
          break;
        }

        case LOGOUT:
        {
          adapter.addItem(getApplicationContext().getResources()
              .getString(R.string.log_out));
          break;
        }

        // NUM_OF_ITEMS is only a counter and gets no row.
        default:
        {
          break;
        }
      }
    }
    settingsFragment.setListAdapter(adapter);
  }

  @Override public boolean onCreateOptionsMenu(Menu menu)
  {
    // Inflate the menu; this adds items to the action bar if it is present.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.settings, menu);
    // Kept so other code can reach the inflated action bar items.
    this.menu = menu;

    return (true);
  }

  /**
   * commit() writes synchronously; the write happens only while the profile fragment is current,
   * so unit changes from elsewhere are dropped.
   */
  @SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
  public final void saveUnitPreference(Boolean metric)
  {
    if (currentFragment != null && currentFragment.getClass() == UserProfileFragment.class)
    {
      SharedPreferences sharedPref = getSharedPreferences("com.fenlevio.fenlevio", MODE_PRIVATE);
      sharedPref.edit().putBoolean("unitIsMetric", metric).commit();
    }
  }

  /**
   * Starts the deferred sync before leaving, and clears the flag so a second dismissal does not
   * load again.
   */
  public void dismissSettings(View view)
  {
    if (syncPending)
    {
      DataManager.getInstance(this).startLoading();
      syncPending = false;
    }

    onBackPressed();
  }

  /**
   * The title is taken from the row text, except SHARE_DATA, which uses the active_connections
   * string. While server work is pending the choice is only remembered in progressPosition (its
   * ordinal, equal to the position) and redrawn; dataReceiver calls this method again with that
   * position once the count falls to zero. Otherwise logout asks for confirmation, headers do
   * nothing, and other rows open through OpenSettingRunnable.
   */
  @Override public void onSettingSelected(int item)
  {
    String title;
    if (SettingsItem.fromPosition(item) == SettingsItem.SHARE_DATA)
    {
      title = getResources().getString(R.string.active_connections);
    }
    else
    {
      title = adapter.items.get(item);
    }

    SettingsItem si = SettingsItem.fromPosition(item);
    if (DataManager.getInstance(getApplicationContext()).getPendingCount() > 0)
    {
      adapter.progressPosition = si.ordinal();
      adapter.notifyDataSetChanged();
    }
    else if (si == SettingsItem.LOGOUT)
    {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);

      builder.setCancelable(true);
      builder.setTitle(getResources().getString(R.string.log_out));
      builder.setMessage(getResources().getString(R.string.log_out_confirm_text));
      builder.setPositiveButton(getResources().getString(R.string.log_out),
          new LogoutConfirmListener(this));
      builder.setNegativeButton(getResources().getString(R.string.cancel), null);
      AlertDialog dlg = builder.create();
      dlg.show();
    }
    else if (si != SettingsItem.HEADER0 && si != SettingsItem.HEADER1 && si != SettingsItem.HEADER2
        && si != SettingsItem.HEADER3)
    {
      // Posting to the main looper defers opening the detail screen until the current event has
      // been handled.
      Handler animHandler = new Handler(getApplicationContext().getMainLooper());
      animHandler.post(new OpenSettingRunnable(this, si, this, title));
    }
  }

  /**
   * Starting value for the height dialog: 160 unless the profile fragment is current, then its
   * stored centimetres.
   */
  @Override public int getInitialHeight()
  {
    int height = 160;
    if (currentFragment != null && currentFragment.getClass() == UserProfileFragment.class)
    {
      height = ((UserProfileFragment) currentFragment).heightCm;
    }
    return (height);
  }

  /**
   * Starting value for the weight dialog: 70 unless the profile fragment is current, then its
   * stored kilograms.
   */
  @Override public int getInitialWeight()
  {
    int weight = 70;
    if (currentFragment != null && currentFragment.getClass() == UserProfileFragment.class)
    {
      weight = ((UserProfileFragment) currentFragment).weightKg;
    }
    return (weight);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item)
  {
    // True for 0 or 1 entries; with 1 entry, going back returns to the top list, so the action bar
    // is reset first.
    boolean backStackEmpty = (getSupportFragmentManager().getBackStackEntryCount() < 2);

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null)
    {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    // The add button goes to the share list; every other item, including home, acts as back.
    if (item.getItemId() == R.id.action_add)
    {
      if (shareListFragment != null)
      {
        shareListFragment.checkClinicLimit();
      }
    }
    else
    {
      if (backStackEmpty)
      {
        AppHelper.updateActionBar(this, true, null, "");
      }
      onBackPressed();
    }

    return (true);
  }

  @Override public void onPause()
  {
    super.onPause();
    // Paired with onResume so the receiver only gets broadcasts while the screen is in front.
    LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(dataReceiver);
  }

  @Override public void onResume()
  {
    super.onResume();

    LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(dataReceiver,
        new IntentFilter("newDataReceivedFromServer"));
  }

  public final BroadcastReceiver dataReceiver = new BroadcastReceiver()
  {
    @Override public void onReceive(Context context, Intent intent)
    {
      String action = intent.getStringExtra("command");
      String errorMessage = intent.getStringExtra("message");

      // Failures whose message starts with "400" or holds an invalid_request error are only
      // logged; any other failure is shown with the server message under the connection error
      // text.
      if (action.compareTo("profileUpdateFailed") == 0)
      {
        if (errorMessage.startsWith("400"))
        {
          Timber.d("Unable to find clinic.");
        }
        else if (errorMessage.contains("\"error\":\"invalid_request\""))
        {
          Timber.d("Clinic already added.");
        }
        else
        {
          AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);

          builder.setTitle(getResources().getString(R.string.unable_to_save_setting));
          builder.setMessage(
              getResources().getString(R.string.connection_to_server_was_lost) + '\n'
                  + errorMessage);
          builder.setCancelable(true);
          builder.setNegativeButton(getResources().getString(R.string.ok),
              new DialogInterface.OnClickListener()
              {
                @Override public void onClick(DialogInterface dialog, int id)
                {
                  dialog.cancel();
                }
              }
          );
          AlertDialog dlg = builder.create();
          dlg.show();
        }
      }

      // Runs for every broadcast, whatever its command. Example: progressPosition 3 and a count of
      // 0 reset the spinner to -1 and replay the SHARE_DATA selection; with a count above zero the
      // choice keeps waiting.
      int count = DataManager.getInstance(getApplicationContext()).getPendingCount();
      int pos = adapter.progressPosition;
      if (count == 0 && pos != -1)
      {
        adapter.progressPosition = -1;
        adapter.notifyDataSetChanged();
        Settings.this.onSettingSelected(pos);
      }
    }
  };

  @Override public void onBackPressed()
  {
    // The back stack count is read after super has handled back, so 0 means the top list is
    // showing.
    super.onBackPressed();

    final int count = getSupportFragmentManager().getBackStackEntryCount();

    View v = getCurrentFocus();
    if (v != null)
    {
      InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null)
    {
      // The up arrow stays visible only while a detail fragment is on the back stack.
      actionBar.setDisplayHomeAsUpEnabled(count != 0);
    }

    if (count == 0)
    {
      AppHelper.updateActionBar(this, true, null, "");
    }
  }
}
