package com.fenlevio.fenlevio.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenlevio.fenlevio.R;

import common.util.helper.AppHelper;

import app.constants.Constants;

import app.net.JsonFetchTask;
import app.net.LoginResponseHandler;
import app.net.LoginTask;
import app.net.ResetResponseHandler;
import app.network.DataSyncTask;
import app.clinic.model.DataManager;
import app.clinic.model.ResultListener;
import app.clinic.model.TripleText;
import app.ui.fragments.CountrySelectionFragment;
import app.ui.fragments.LandingFragment;
import app.ui.fragments.LoginFragment;
import app.ui.fragments.TextInputDialog;

import timber.log.Timber;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The login class is used for logging into the service.
 * Upon successful login it starts the Main activity and finishes this one.
 * <p>
 * If there are stored credentials, the login is started as soon as the app version check is done.
 */
public class Login extends AppCompatActivity implements TextInputDialog.TextInputListener, ResultListener {
    public ProgressDialog progressDialog;
    public Context appContext;
    public String username;
    public Fragment currentFragment;
    public Boolean pendingLogin = false;
    public String password;


    /**
     * use when showing the country selection screen, e.g. for the first time (fresh install)
     *
     * @param isRelaunch set to true when showing the screen as a relaunch.
     *                   The user can then dismiss it using the close button
     */
    public void showCreateUserFragment(boolean isRelaunch) {
        ActionBar bar = getSupportActionBar();

        if (bar != null && bar.isShowing()) {
            bar.hide();
        }
        // The country screen is shown in portrait, following the sensor.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment createFragment = new CountrySelectionFragment();
        // make sure we relaunch the screen correctly
        Bundle args = new Bundle();
        // Passes the relaunch flag to the fragment under this key.
        args.putBoolean("enable_close_button", isRelaunch);
        createFragment.setArguments(args);
        fragmentTransaction.setCustomAnimations(R.animator.slide_in_top, R.animator.slide_out_bottom);
        fragmentTransaction.replace(R.id.login_fragment_view, createFragment, "fragment");

        // let the user dismiss the screen if we are in relaunch
        // mode. else they must choose a country before
        // proceeding
        if (isRelaunch) {
            // Only in relaunch mode can back dismiss the screen; on first launch a country must be
            // chosen.
            fragmentTransaction.addToBackStack(null);
        }

        fragmentTransaction.commit();
        currentFragment = createFragment;


    }

    /**
     * use just to show the main login screen. do not use for first time
     * launch (use showCreateUserFragment instead)
     */
    public void showLoginFragment() {
        ActionBar bar = getSupportActionBar();

        if (bar != null && bar.isShowing()) {
            bar.hide();
        }
        // Every landing screen display re-runs the version check, which is what releases a pending
        // stored-credential login.
        checkAppVersion();
        Fragment loginFragment = new LandingFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Reads the previous fragment to pick the animation, so it must run before currentFragment
        // is reassigned below.
        if (currentFragment instanceof CountrySelectionFragment) {
            fragmentTransaction.setCustomAnimations(R.animator.slide_in_bottom, R.animator.slide_out_top);
        } else {
            fragmentTransaction.setCustomAnimations(R.animator.fade_in, R.animator.fade_out);
        }
        fragmentTransaction.replace(R.id.login_fragment_view, loginFragment, null);

        fragmentTransaction.commit();
        currentFragment = loginFragment;

    }

    /**
     * Tries to extract the app version and then checks with server via broadcast receiver on response.
     */
    public final void checkAppVersion() {
        // Stays "unknown" if the package lookup throws; the version check still runs.
        String appVersion = "unknown";
        try {
            appVersion = appContext.getApplicationContext().getPackageManager().getPackageInfo(appContext.getApplicationContext().getPackageName(), 0).versionName;

        } catch (Exception e) {
            //do nothing;
        }
        // With a failed version lookup this becomes "healthlink/unknown api:<sdk> Device:<device>
        // Model:<model>".
        Constants.userAgent = "healthlink/" + appVersion + " api:" + Build.VERSION.SDK_INT + " Device:" + Build.DEVICE + " Model:" + Build.MODEL;
        DataManager dataManager = DataManager.getInstance(appContext);
        if (AppHelper.hasInternetConnection(dataManager.context)) {
            new DataSyncTask(Constants.DataType.APP_VERSION_REQUEST, null, null,
                    AppHelper.getServerConfig(dataManager.context), dataManager.session, DataManager.instance.stats,
                    dataManager).execute();
        } else {
            // without internet the version cannot be checked, so let the user go on
            String installedVersion = "NA";
            try {
                installedVersion = dataManager.context.getPackageManager().getPackageInfo(dataManager.context.getPackageName(), 0).versionName;
            } catch (Exception e) {
                //do nothing;
            }
            Context context = dataManager.context;
            Toast.makeText(context, context.getResources().getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
            Toast.makeText(dataManager.context,
                    dataManager.context.getResources().getString(R.string.could_not_retrieve_version_info) + " : " + installedVersion,
                    Toast.LENGTH_LONG).show();
            // Offline, the version cannot be checked, so the gate is opened and the done command
            // is broadcast, letting a pending stored-credential login continue.
            dataManager.versionAccepted = Boolean.TRUE;
            dataManager.broadcast("appversionCheckDone", "");
        }

    }

    /**
     * Opens the create user activity.
     *
     * @param v not used, the method is attached as a click listener.
     */
    public void createUser(View v) {
        // Account creation needs a connection; on success this activity finishes.
        if (AppHelper.hasInternetConnection(getApplicationContext())) {
            startActivity(new Intent(this, CreateUserActivity.class));
            overridePendingTransition(R.anim.fenlevio_slide_in_top, R.anim.fenlevio_slide_out_bottom);
            finish();

        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clears session data and returns to login screen.
     *
     * @param unused not used, the method is attached as a click listener.
     */
    public void gotoLoginScreen(View unused) {
        // make sure the action bar is shown again
        ActionBar bar = getSupportActionBar();
        if (bar != null && !bar.isShowing()) {
            bar.show();
        }


        // App state is reset before the login form is shown, so it always starts from cleared
        // session data.
        AppHelper.resetAppState(this, false, null, null);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        Fragment loginFragment = new LoginFragment();
        fragmentTransaction.setCustomAnimations(R.animator.fade_in, R.animator.fade_out);


        fragmentTransaction.replace(R.id.login_fragment_view, loginFragment, "fragment");
        // Also commits if the activity state was already saved, so this change may not survive
        // recreation.
        fragmentTransaction.commitAllowingStateLoss();
        currentFragment = loginFragment;

    }

    /**
     * @param text string passed by the method
     */
    @Override
    public void onTextConfirmed(String text) {
        // set the username to the new string
        username = text;

    }

    /**
     * This is called by the login view it collects the data from the passed through view and then
     * does a verification of the input. if the input is okay, then we try to login to the server.
     * regardless of outcome the login progress dialog is dismissed by the LoginResponse Receiver.
     *
     * @param v passed to us by android.. normally the button that is pressed in the view
     */
    public void logIn(View v) {

        if (DataManager.getInstance(appContext).versionAccepted) {
            // get access to the text fields
            // if the login fragment is shown
            if (currentFragment.getClass() == LoginFragment.class) {


                EditText fld = ((LoginFragment) currentFragment).usernameField;
                // A missing field counts as an empty string, which then fails the non-empty check
                // below.
                username = (null != fld) ? fld.getText().toString() : "";
                // and password
                fld = ((LoginFragment) currentFragment).passwordField;
                password = (null != fld) ? fld.getText().toString() : "";

            }

            // check that we have internet first.
            if (AppHelper.hasInternetConnection(appContext)) {

                // Both values must be non-empty; otherwise nothing is sent and a combined message
                // is shown.
                if (!username.isEmpty() && !password.isEmpty()) {

                    // create new progress dialog and setup the config we want
                    progressDialog = new ProgressDialog(this);
                    progressDialog.setTitle(getResources().getString(R.string.logging_in));
                    progressDialog.setMessage(getResources().getString(R.string.wait));

                    // prevent showing during screen transition as it can cause fragment destroyed crash
                    if (!isFinishing()) {
                        progressDialog.show();
                    }
                    // get access to the session credentials of the data manager
                    TripleText userCredentials = DataManager.getInstance(getApplicationContext()).session;
                    // update it to hold the new username and password received from ui
                    userCredentials.setFirst(username);
                    userCredentials.setSecond(password);

                    // execute async request to login to server
                    // when server responds, the login response receiver handles the result.
                    new LoginTask(
                            AppHelper.getServerConfig(appContext),
                            new LoginResponseHandler(appContext, userCredentials)

                    ).execute(userCredentials);


                } else {
                    // we need to have username and password before trying to connect
                    Toast.makeText(getApplicationContext(), String.format("%s and %s",
                            getResources().getString(R.string.username_cannot_be_nothing),
                            getResources().getString(R.string.password_cannot_be_nothing)), Toast.LENGTH_LONG).show();
                }
            } else {
                // inform the user that we cannot possible connect to the server to login.
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
            }
        } else {
            // versions differ
            Toast.makeText(appContext, getResources().getString(R.string.newer_version_available), Toast.LENGTH_LONG).show();
        }


    }

    /**
     * The version check runs again when returning from another activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // do version check again on return
        checkAppVersion();
    }

    /**
     * Called when back button is pressed. From the login screen it goes back
     * to the landing screen, otherwise the default handling is used.
     */
    @Override
    public void onBackPressed() {
        // Back from the login form clears local data and shows the landing screen instead of
        // popping the back stack.
        if (currentFragment.getClass() == LoginFragment.class) {
            AppHelper.clearLocalData(getApplicationContext());
            showLoginFragment();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        this.appContext = getApplicationContext();
        // if this is the first start, then have to pick country,
        // else not (a configuration change will call this again)
        if (savedInstanceState == null) {
            boolean goToCountryPickScreen = false;
            // check if we have a stored country
            String storedCountry = AppHelper.getStoredCountry(appContext);
            // we do not
            if (null == storedCountry) {
                // check if we have used the old preference in the system.
                // if we have, the country code will also be there
                SharedPreferences prefs = appContext.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
                String oldCountry = null;
                try {
                    // The legacy plain "country" key is checked before the "r" field of the legacy
                    // "User" JSON.
                    if (prefs.contains("country")) {
                        // old directly in pref
                        oldCountry = prefs.getString("country", null);
                    } else if (prefs.contains("User")) {
                        // it is inside the user object. extract into a json object
                        JSONObject user = new JSONObject(prefs.getString("User", null));
                        if (user.has("r")) {
                            oldCountry = user.getString("r");
                        }
                    }


                } catch (JSONException jx) {
                    // A malformed legacy "User" value is logged and treated as no stored country.
                    Timber.e(jx, "Failed to recover old user data.");
                }
                // Only codes present in Constants.countryCodes are migrated; anything else sends
                // the user to the country picker.
                if (null != oldCountry && Constants.countryCodes.containsKey(oldCountry)) {
                    // managed to recover the code from the old way of persisting user data.
                    // immediately put it in the new prefs where it will be patched into our calls as we need it.
                    SharedPreferences defPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);
                    defPrefs.edit().putString("country", oldCountry).apply();
                } else {
                    // we have no country preference
                    // then we have to choose country.
                    goToCountryPickScreen = true;
                }
            }


            if (goToCountryPickScreen) {
                showCreateUserFragment(false);

            } else {
                showLoginFragment();
            }
        } else {
            // search for login fragment
            currentFragment = getSupportFragmentManager().findFragmentById(R.id.login_fragment_view);
        }
        // get stored credentials if any.
        TripleText userCredentials = AppHelper.getStoredCredentials(getApplicationContext());


        // Stored credentials only prime the fields; the login itself waits for appVersionReceiver.
        if (userCredentials.hasFirstAndSecond()) {
            // we have saved credentials, so prime the stored credentials to be used
            // once the version check is done.

            pendingLogin = true;

            username = userCredentials.first;
            // and password
            password = userCredentials.second;

        }


    }

    @Override
    public void onPause() {
        super.onPause();
        // Receivers are registered only while resumed, so responses arriving while paused are
        // missed; onActivityResult re-runs the version check for that reason.
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(appVersionReceiver);
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(loginResponseReceiver);
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(resetPasswordReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(appContext).registerReceiver(loginResponseReceiver, new IntentFilter("loginResponse"));
        LocalBroadcastManager.getInstance(appContext).registerReceiver(resetPasswordReceiver, new IntentFilter("resetPasswordResponse"));
        // The version result arrives on the general server-data action and is filtered by its
        // "command" extra.
        LocalBroadcastManager.getInstance(appContext).registerReceiver(appVersionReceiver, new IntentFilter("newDataReceivedFromServer"));


    }

    /**
     * this is called as a listener for the reset password button. it determines
     * if there is internet and then opens a dialog for the user to enter an email address for getting
     * a new password.
     *
     * @param v not used
     */
    public void resetPassword(final View v) {
        // check if we have internet
        if (AppHelper.hasInternetConnection(getApplicationContext())) {
            // get the username from the login fragment
            EditText usernameField = ((LoginFragment) currentFragment).usernameField;
            // Assumes the login form is the current fragment.
            username = (null != usernameField) ? usernameField.getText().toString() : "";

            // show edittext to enter email using this simple fragment.
            TextInputDialog newFragment = new TextInputDialog();
            Bundle args = new Bundle();
            args.putString("title", getResources().getString(R.string.reset_password));
            // The typed username is offered as the email; onTextConfirmed replaces username with
            // the confirmed text, which onFinished sends.
            args.putString("email", username);
            newFragment.setArguments(args);
            newFragment.show(getSupportFragmentManager(), "tag");

        } else {
            // no network. so no reset password
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onResult(String chosenCountry) {
        // save user's choice for the future
        SharedPreferences defPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        defPrefs.edit().putString("country", chosenCountry).apply();
        Timber.i("onServerCountryChanged: country was set to: %s", AppHelper.getCountryName(appContext));

        // After choosing a country the landing screen appears, which also starts the version
        // check.
        showLoginFragment();
    }

    /**
     * Receives local broadcasts when the server has responded to a request.
     * When the app version check is done and we have stored credentials, the login is started.
     */
    public final BroadcastReceiver appVersionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This action also carries other commands; only "appversionCheckDone" is handled here.
            if (intent.getStringExtra("command").compareTo("appversionCheckDone") == 0) {
                if (pendingLogin) {
                    // start login
                    if (DataManager.getInstance(context).versionAccepted) {
                        logIn(null);
                    }
                    // Cleared whether or not the login started, so stored credentials are tried at
                    // most once per onCreate.
                    pendingLogin = false;
                }


            }
        }

    };
    public final BroadcastReceiver loginResponseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Both receivers dismiss whichever dialog was created last, since progressDialog is
            // shared by login and reset.
            if (null != progressDialog) {
                progressDialog.dismiss();
            }
            String command = intent.getStringExtra("response");
            // Any response other than "userLoginOk" counts as failure and returns to a reset login
            // form.
            if (command.compareTo("userLoginOk") == 0) {
                Intent openMain = new Intent(Login.this, Main.class);
                startActivity(openMain);
                finish();
            } else {
                gotoLoginScreen(null);
            }

        }
    };
    /**
     * Receiver for checking if the password was successfully reset or not.
     */
    public final BroadcastReceiver resetPasswordReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (null != progressDialog) {
                progressDialog.dismiss();
            }
            String command = intent.getStringExtra("response");
            // Only "resetFailed" counts as failure; every other response is reported as a
            // successful reset.
            if (command.compareTo("resetFailed") == 0) {
                Toast.makeText(context, context.getResources().getString(R.string.unable_to_reset_password), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, context.getResources().getString(R.string.password_has_been_reset), Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    public void onFinished() {
        // check that we have internet and that the login fragment is shown
        if (AppHelper.hasInternetConnection(appContext) && currentFragment.getClass() == LoginFragment.class) {
            // we need to verify that we have a username
            if (!username.isEmpty()) {
                // create the user credentials string container to hold the username.
                TripleText userCredentials = new TripleText(username, null, null);

                // create new progress dialog and setup the config we want

                progressDialog = new ProgressDialog(this);
                progressDialog.setTitle(getResources().getString(R.string.resetting_password));
                progressDialog.setMessage(getResources().getString(R.string.wait));
                progressDialog.show();


                // execute async request to reset password on the server
                // when the server responds, the resetPasswordReceiver will tell the user the result.
                new JsonFetchTask(AppHelper.getServerConfig(this),new ResetResponseHandler(this, userCredentials)).execute(userCredentials);
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.username_cannot_be_nothing), Toast.LENGTH_LONG).show();

            }
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();

        }
    }
}
