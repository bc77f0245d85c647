/*
 * Runs a four-screen sign-up flow in the R.id.container area: an account step, a consent step, a
 * profile step and a treatment step. Each nextStep call clears requestParams, refills it from
 * every step so far, moves currentFragment forward before the server answers and starts a token
 * request. requestListener then stores the access token, sends the validation or creation request,
 * and turns its outcome into a local broadcast. resultReceiver, registered only between onResume
 * and onPause, either shows the step held in currentFragment or marks the refused fields of the
 * previous step, and it closes the wait dialog after every broadcast it handles. submitRequest
 * adds the treatment answers to the parameters left by the profile step and, once the user is
 * created, saves the credentials and opens Login. The height and weight dialogs report back
 * through the listener methods, which write into the profile step.
 */
package com.fenlevio.fenlevio.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenlevio.fenlevio.R;

import app.clinic.model.DataManager;
import app.clinic.model.TripleText;
import app.clinic.model.UserProfile;
import app.mobile.client.network.RequestListener;
import app.mobile.client.network.TokenRequestTask;
import app.mobile.client.network.UserRequestTask;
import app.network.UserValidationResult;
import app.ui.fragments.CreateUserAgreementFragment;
import app.ui.fragments.CreateUserStep1Fragment;
import app.ui.fragments.CreateUserStep2Fragment;
import app.ui.fragments.CreateUserStep3Fragment;
import app.ui.fragments.HeightDialog;
import app.ui.fragments.WeightDialog;

import app.mobile.client.ui.ToastRunnable;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import timber.log.Timber;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import common.util.helper.AppHelper;

/**
 * Implements both dialog listener interfaces so the height and weight pickers can read their
 * starting values from the profile step and write confirmed values back into it.
 */
public class CreateUserActivity extends AppCompatActivity implements HeightDialog.HeightDialogListener, WeightDialog.WeightDialogListener {

    /**
     * Kept from onCreateOptionsMenu so showUserEULA, showUserPrivacy and onOptionsItemSelected can
     * toggle item 0, the cancel icon; it is null until the menu has been created.
     */
    public Menu menu;

    /**
     * The account step is made in onCreate or on restore. The consent, profile and treatment steps
     * are made by nextStep the first time they are needed and then reused, so their entries
     * survive going back and forward.
     */
    public CreateUserStep1Fragment accountFragment;
    public CreateUserStep2Fragment profileFragment;
    public CreateUserStep3Fragment treatmentFragment;
    public CreateUserAgreementFragment consentFragment;

    /**
     * Replaced by a new dialog on each nextStep and submitRequest call; resultReceiver,
     * startTokenRequest, the CREATE_USER success path and the early returns in nextStep close it.
     */
    public ProgressDialog progressDialog;
    /**
     * Body of the validation and creation requests. nextStep clears it and refills it from all
     * steps up to the current one, so after step "2" it holds everything submitRequest needs apart
     * from the treatment answers.
     */
    public HashMap<String, Object> requestParams;

    /**
     * Static, so it outlives any single instance of the activity; nextStep creates it on step "1"
     * while it is still null.
     */
    public static UserProfile sharedSession;

    /**
     * Set by userApprovalToggle. Next on the consent step is enabled only while both are true, and
     * both are reset each time the consent step is shown again.
     */
    public boolean agreedToTerms = false;
    public boolean agreedToPrivacy = false;

    /**
     * Step the flow is heading to or showing: null for the account step, then consentFragment,
     * profileFragment and treatmentFragment. nextStep moves it forward before the server answers,
     * resultReceiver moves it back on a refused validation, and onBackPressed moves it back
     * together with the back stack.
     */
    public Fragment currentFragment = null;

    /**
     * Zero until step "1" has run; nextStep copies it into the treatment step as minYear.
     */
    public int birthYear = 0;

    /**
     * Handles the local broadcasts sent by broadcastCommand. LocalBroadcastManager delivers them
     * on the main thread, so this code may touch the step fragments' views.
     */
    public final BroadcastReceiver resultReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // message is a comma separated list of "field:description:code" entries built by
            // requestListener, the single word "error" when no details came back, or null for
            // validateUserOk.
            String cmd = intent.getStringExtra("command");
            String message = intent.getStringExtra("message");

            // A refused creation belongs to the treatment step, which is still shown. Its four
            // marks are cleared first, so that only the fields named in this message stay marked.
            if (cmd.compareTo("createUserFailed") == 0) {
                if (treatmentFragment != null && treatmentFragment.isAdded()) {
                    Activity currentActivity = treatmentFragment.getActivity();
                    if (currentActivity != null) {
                        Context currentContext = currentActivity.getApplicationContext();
                        if (currentContext != null) {
                            String[] messages = message.split(",");
                            AppHelper.setFieldError(currentContext, treatmentFragment.yearOfDebutSpinner, Boolean.FALSE);
                            AppHelper.setFieldError(currentContext, treatmentFragment.treatmentsList, Boolean.FALSE);
                            AppHelper.setFieldError(currentContext, treatmentFragment.hba1cSpinner, Boolean.FALSE);
                            AppHelper.setFieldError(currentContext, treatmentFragment.diabetesTypeSpinner, Boolean.FALSE);

                            // An entry that does not split into exactly three parts, such as the
                            // plain "error" message, marks nothing; for example
                            // "hba1c:<description>:<code>" marks only the HbA1c spinner.
                            for (String m : messages) {
                                String[] values = m.split(":");
                                if (values.length == 3) {
                                    if (values[0].equalsIgnoreCase("hba1c")) {
                                        AppHelper.setFieldError(currentContext, treatmentFragment.hba1cSpinner, Boolean.TRUE);
                                    }
                                    if (values[0].equalsIgnoreCase("diabetes_debut")) {
                                        AppHelper.setFieldError(currentContext, treatmentFragment.yearOfDebutSpinner, Boolean.TRUE);
                                    }
                                    if (values[0].equalsIgnoreCase("treatment")) {
                                        AppHelper.setFieldError(currentContext, treatmentFragment.treatmentsList, Boolean.TRUE);
                                    }
                                    if (values[0].equalsIgnoreCase("diabetes_type")) {
                                        AppHelper.setFieldError(currentContext, treatmentFragment.diabetesTypeSpinner, Boolean.TRUE);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (cmd.compareTo("validateUserFailed") == 0) {
                // The errors belong to the step that was shown before the one being validated
                if (currentFragment == consentFragment) {
                    // With currentFragment on the consent step, entries named username, password,
                    // country, first_name, last_name or date_of_birth mark those account fields.
                    // Unlike the creation case, earlier marks are not cleared first.
                    if (accountFragment != null && accountFragment.isAdded()) {
                        Activity currentActivity = accountFragment.getActivity();
                        if (currentActivity != null) {
                            Context currentContext = currentActivity.getApplicationContext();
                            if (currentContext != null) {
                                String[] messages = message.split(",");
                                for (String m : messages) {
                                    String[] values = m.split(":");
                                    if (values.length == 3) {
                                        if (values[0].equalsIgnoreCase("username")) {
                                            AppHelper.setFieldError(currentContext, accountFragment.usernameField, Boolean.TRUE);
                                            // Code 1000 on the username also shows the
                                            // error_code_1000 string as a long toast.
                                            if (values[2].equalsIgnoreCase("1000")) {
                                                Toast.makeText(currentContext, accountFragment.getResources().getText(R.string.error_code_1000), Toast.LENGTH_LONG).show();
                                            }
                                        }
                                        if (values[0].equalsIgnoreCase("password")) {
                                            AppHelper.setFieldError(currentContext, accountFragment.passwordField, Boolean.TRUE);
                                        }
                                        if (values[0].equalsIgnoreCase("country")) {
                                            AppHelper.setFieldError(currentContext, accountFragment.countryText, Boolean.TRUE);
                                        }
                                        if (values[0].equalsIgnoreCase("first_name")) {
                                            AppHelper.setFieldError(currentContext, accountFragment.firstNameField, Boolean.TRUE);
                                        }
                                        if (values[0].equalsIgnoreCase("last_name")) {
                                            AppHelper.setFieldError(currentContext, accountFragment.lastNameField, Boolean.TRUE);
                                        }
                                        if (values[0].equalsIgnoreCase("date_of_birth")) {
                                            AppHelper.setFieldError(currentContext, accountFragment.birthdateField, Boolean.TRUE);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // With currentFragment on the profile step, only the guardian email is matched;
                // code 1010 adds a toast with the error_code_1010 string, and code 1014 a toast
                // with the description taken from the entry itself.
                if (currentFragment == profileFragment) {
                    if (consentFragment != null && consentFragment.isAdded()) {
                        Activity currentActivity = consentFragment.getActivity();
                        if (currentActivity != null) {
                            Context currentContext = currentActivity.getApplicationContext();
                            if (currentContext != null) {
                                String[] messages = message.split(",");
                                for (String m : messages) {
                                    String[] values = m.split(":");
                                    if (values.length == 3) {
                                        if (values[0].equalsIgnoreCase("guardianemail")) {
                                            AppHelper.setFieldError(currentContext, consentFragment.guardianEmail, Boolean.TRUE);

                                            if(values[2].equalsIgnoreCase("1010"))  Toast.makeText(currentContext, consentFragment.getResources().getText(R.string.error_code_1010), Toast.LENGTH_LONG).show();
                                            else if(values[2].equalsIgnoreCase("1014"))  Toast.makeText(currentContext, values[1], Toast.LENGTH_LONG).show();

                                        }
                                    }
                                }
                            }
                        }
                    }
                }


                // With currentFragment on the treatment step, gender, weight and height entries
                // mark those profile fields.
                if (currentFragment == treatmentFragment) {
                    if (profileFragment != null && profileFragment.isAdded()) {
                        Activity currentActivity = profileFragment.getActivity();
                        if (currentActivity != null) {
                            Context currentContext = currentActivity.getApplicationContext();
                            if (currentContext != null) {
                                String[] messages = message.split(",");
                                for (String m : messages) {
                                    String[] values = m.split(":");
                                    if (values.length == 3) {
                                        if (values[0].equalsIgnoreCase("gender")) {
                                            AppHelper.setFieldError(currentContext, profileFragment.genderSpinner, Boolean.TRUE);
                                        }
                                        if (values[0].equalsIgnoreCase("weight")) {
                                            AppHelper.setFieldError(currentContext, profileFragment.weightField, Boolean.TRUE);
                                        }
                                        if (values[0].equalsIgnoreCase("height")) {
                                            AppHelper.setFieldError(currentContext, profileFragment.heightField, Boolean.TRUE);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // The step stays shown, so Back starts from it again
                currentFragment = currentFragment == consentFragment ? null : currentFragment == profileFragment ? consentFragment : profileFragment;
            }
            else if (cmd.compareTo("validateUserOk") == 0) {
                // Validation passed: the step already held in currentFragment replaces the
                // container content and goes on the back stack, so Back pops to the previous step
                // while onBackPressed rolls currentFragment back to match.
                FragmentManager fragManager = getSupportFragmentManager();
                if (fragManager != null) {
                    if(currentFragment != null) {
                        if(currentFragment == profileFragment) {
                            FragmentTransaction ft = fragManager.beginTransaction();
                            ft.replace(R.id.container, profileFragment, null);
                            ft.addToBackStack(null);
                            ft.commit();
                        }
                        else if(currentFragment == treatmentFragment) {
                            FragmentTransaction ft = fragManager.beginTransaction();
                            ft.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right);
                            ft.replace(R.id.container, treatmentFragment, null);
                            ft.addToBackStack(null);
                            ft.commit();
                        }
                        else if(currentFragment == consentFragment) {
                            // The agreement flags are reset and Next disabled each time the
                            // consent step is entered, so both boxes must be ticked again through
                            // userApprovalToggle before the user can go on.
                            agreedToTerms = false;
                            agreedToPrivacy = false;
                            consentFragment.setNextEnabled(false);

                            FragmentTransaction ft = fragManager.beginTransaction();
                            ft.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right);
                            ft.replace(R.id.container, consentFragment, null);
                            ft.addToBackStack(null);
                            ft.commit();
                        }
                    }
                }
            }
            // Runs for every command, including ones that matched no branch, so each broadcast
            // ends the wait dialog opened by nextStep or submitRequest.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    };

    /**
     * Posts to the application's main looper, so the toast is shown on the main thread whichever
     * thread the listener callback runs on.
     */
    public static void postToastOnMainThread(CreateUserActivity activity, final String text) {
        Handler handler = new Handler(activity.getApplicationContext().getMainLooper());
        handler.post(new ToastRunnable(activity, text));
    }

    /**
     * The action name must match the IntentFilter registered in onResume; the broadcast stays
     * inside the app and is handled only while resultReceiver is registered.
     */
    public static void broadcastCommand(CreateUserActivity createUserActivity, final Context context, final String command, final String message) {
        Intent intent = new Intent( "newDataReceivedFromServer" );
        intent.putExtra( "command", command );
        intent.putExtra( "message", message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Receives every network result, sometimes two for one user action: a successful token result
     * leads to a second request with this same listener, whose result comes back here too.
     */
    public final RequestListener requestListener = new RequestListener() {
        @Override
        public void onResult(UserValidationResult result) {
            // A refusal is turned into a broadcast so resultReceiver can mark fields. Without a
            // JSON body the message is just "error", which marks no field but still closes the
            // dialog and, for validation, moves currentFragment back.
            if ((result.result == UserValidationResult.ResultCode.USER_CREATE_FAIL)) {
                JSONObject json = result.json;
                boolean validate = (result.type == UserValidationResult.RequestType.VALIDATE_USER);
                if(json == null) {
                    if (validate) broadcastCommand(CreateUserActivity.this, getApplicationContext(), "validateUserFailed", "error");
                    else broadcastCommand(CreateUserActivity.this, getApplicationContext(), "createUserFailed", "error");
                    return;
                }
                else {
                    // Collected as "field:description:code" entries separated by commas
                    StringBuilder errors = new StringBuilder();
                    Iterator<String> keys = json.keys();
                    // Only keys whose value is a JSON object count as field errors, and keyCount
                    // puts a comma before every entry but the first. For example, a body with a
                    // username object and a plain status string gives a single username entry with
                    // no comma.
                    int keyCount = 0;
                    while (keys.hasNext()) {
                        try {
                            String key =keys.next();
                            if (json.get(key) instanceof JSONObject) keyCount++;
                            else continue;
                            JSONObject keyJson = json.getJSONObject(key);
                            // The mapped field key is what resultReceiver compares against names
                            // such as username or hba1c; the description comes from AppHelper for
                            // the entry's code and desc.
                            String fieldName = AppHelper.getFieldKey(getApplicationContext(), key);
                            String fieldDescription = AppHelper.getErrorDescription(getApplicationContext(), keyJson.getInt("code"), keyJson.getString("desc"));
                            if(keyCount > 1) {
                                errors.append(",");
                            }
                            errors.append(fieldName);
                            errors.append(":");
                            errors.append(fieldDescription);
                            errors.append(":");
                            errors.append(keyJson.getInt("code"));

                        } catch (JSONException e) {
                            // An entry that cannot be read is logged and skipped; the remaining
                            // keys are still read.
                            Timber.e(e);
                        }
                    }
                    if (validate) broadcastCommand(CreateUserActivity.this, getApplicationContext(), "validateUserFailed", errors.toString());
                    else broadcastCommand(CreateUserActivity.this, getApplicationContext(), "createUserFailed", errors.toString());
                }
            }

            // Token step: the access token becomes the third element of DataManager's session and
            // is saved, then the real request is sent with that session, the current requestParams
            // and this listener.
            if (result.type == UserValidationResult.RequestType.CREATE_USER_TOKEN_REQUEST || result.type == UserValidationResult.RequestType.VALIDATE_USER_TOKEN_REQUEST) {
                if (result.result == UserValidationResult.ResultCode.OK) {
                    try {
                        TripleText session = DataManager.getInstance(getApplicationContext()).session;
                        session.setThird(result.json.getString("access_token"));
                        AppHelper.saveUser( getApplicationContext(), session );

                        // The token request type picks what follows: CREATE_USER after
                        // submitRequest, VALIDATE_USER after nextStep.
                        if (result.type == UserValidationResult.RequestType.CREATE_USER_TOKEN_REQUEST) {
                            new UserRequestTask(AppHelper.getServerConfig(getApplicationContext()), requestListener, UserValidationResult.RequestType.CREATE_USER, session).execute(requestParams);
                        }
                        else {
                            new UserRequestTask(AppHelper.getServerConfig(getApplicationContext()), requestListener, UserValidationResult.RequestType.VALIDATE_USER, session).execute(requestParams);
                        }
                    } catch (JSONException e) {
                        Timber.e(e);
                        postToastOnMainThread(CreateUserActivity.this, getResources().getString(R.string.unable_to_connect_to_server));
                    }
                }
                else {
                    postToastOnMainThread(CreateUserActivity.this, getResources().getString(R.string.unable_to_connect_to_server));
                    // As a refused request: the wait dialog closes and the step shown stays current.
                    broadcastCommand(CreateUserActivity.this, getApplicationContext(), result.type == UserValidationResult.RequestType.VALIDATE_USER_TOKEN_REQUEST ? "validateUserFailed" : "createUserFailed", "error");
                }
            }
            // Creation succeeded: the username and password just sent become the first and second
            // elements of the stored credentials, then Login opens and this activity finishes, so
            // Back cannot return to the form.
            if (result.type == UserValidationResult.RequestType.CREATE_USER) {
                if (result.result == UserValidationResult.ResultCode.OK) {
                    TripleText session = AppHelper.getStoredCredentials(getApplicationContext());

                    session.setFirst((String) requestParams.get("username"));
                    session.setSecond((String) requestParams.get("password"));

                    AppHelper.saveUser( getApplicationContext(), session );
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    Intent login = new Intent(CreateUserActivity.this, Login.class);
                    CreateUserActivity.this.startActivity(login);
                    CreateUserActivity.this.overridePendingTransition(R.anim.fenlevio_slide_in_bottom, R.anim.fenlevio_slide_out_top);
                    CreateUserActivity.this.finish();
                }
                else {
                    // Any result other than OK shows this toast; a USER_CREATE_FAIL result has
                    // also gone through the field-marking branch above.
                    postToastOnMainThread(CreateUserActivity.this, getResources().getString(R.string.user_create_failed));
                }
            }
            // Only success needs handling here; a USER_CREATE_FAIL validation result was already
            // broadcast by the branch above.
            if (result.type == UserValidationResult.RequestType.VALIDATE_USER) {
                if (result.result == UserValidationResult.ResultCode.OK) {
                    broadcastCommand(CreateUserActivity.this, getApplicationContext(), "validateUserOk", null);
                }
            }
        }
    };

    /**
     * Reads the theme's actionBarSize as pixels, or 0 when the theme does not define it; the
     * TypedArray has to be recycled after use.
     */
    public final int getActionBarHeight() {
        TypedArray typedArray = getApplicationContext().getTheme().obtainStyledAttributes(new int[] {
            android.R.attr.actionBarSize
        });
        int toolBarHeightPixel = (int) typedArray.getDimension(0, 0);
        typedArray.recycle();
        return toolBarHeightPixel;
    }

    /**
     * Writes each request parameter to the debug log; called before every token request.
     */
    public final void logRequestParams() {
        for (Map.Entry<String, Object> entry : requestParams.entrySet()) {
            // The password is never written to the log
            Object value = "password".equals(entry.getKey()) ? "***" : entry.getValue();
            Timber.d("Tag:%s value: %s", entry.getKey(), value);
        }
    }

    /**
     * Stores the unit system of the last confirmed height or weight dialog with a synchronous
     * commit; nothing is written while the profile step does not exist.
     */
    @SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
    public final void saveUnitPreference(Boolean value) {
        if (profileFragment != null) {
            SharedPreferences applicationSharedPreferences = getSharedPreferences("com.fenlevio.fenlevio", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = applicationSharedPreferences.edit();
            editor.putBoolean("unitIsMetric", value);
            editor.commit();
        }
    }

    /**
     * Starts the validation chain: a token request, after which requestListener sends
     * VALIDATE_USER with requestParams. It expects nextStep to have created progressDialog, which
     * it closes when there is no connection.
     */
    public final void startTokenRequest() {
        logRequestParams();
        if (AppHelper.hasInternetConnection(getApplicationContext())) {
            new UserProfile();
            TripleText session = DataManager.getInstance(getApplicationContext()).session;
            new TokenRequestTask(AppHelper.getServerConfig(getApplicationContext()), requestListener, UserValidationResult.RequestType.VALIDATE_USER_TOKEN_REQUEST).execute(session);
        }
        else {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both height callbacks delegate to the weight callbacks, which tell the two dialogs apart by
     * their exact runtime class.
     */
    @Override
    public void onHeightCancelled(DialogFragment dialog) {
        onWeightCancelled(dialog);
    }

    @Override
    public void onHeightConfirmed(DialogFragment dialog) {
        onWeightConfirmed(dialog);
    }

    /**
     * Cancelling keeps the focus order weight, height, next button: a cancelled height dialog
     * focuses Next, a cancelled weight dialog focuses the height field.
     */
    @Override
    public void onWeightCancelled(DialogFragment dialogFragment) {
        if(dialogFragment.getClass() == HeightDialog.class) {
            if (profileFragment != null) {
                if (profileFragment.nextButton != null) {
                    profileFragment.nextButton.requestFocus();
                }
            }
        }
        else if(dialogFragment.getClass() == WeightDialog.class) {
            if (profileFragment != null) {
                if (profileFragment.heightField != null) {
                    profileFragment.heightField.requestFocus();
                }
            }
        }
    }

    /**
     * Copies the confirmed value and its display text into the profile step, saves the chosen unit
     * system and refreshes the shown measurements. heightCm and weightKg are what step "2" of
     * nextStep scales and sends.
     */
    @Override
    public void onWeightConfirmed(DialogFragment dialogFragment) {
        if(dialogFragment.getClass() == HeightDialog.class) {
            HeightDialog dialog = (HeightDialog) dialogFragment;
            int value = dialog.getHeightCm();
            String text = dialog.getHeightText();
            if (profileFragment != null) {
                profileFragment.heightCm = value;
                profileFragment.heightField.setText(text);

                saveUnitPreference(dialog.metric);

                profileFragment.showMeasurements();
                if (profileFragment.nextButton != null) {
                    profileFragment.nextButton.requestFocus();
                }
            }
        }
        else if(dialogFragment.getClass() == WeightDialog.class) {
            WeightDialog dialog = (WeightDialog) dialogFragment;
            int value = dialog.kgValue;
            String text = dialog.weightText;
            if (profileFragment != null) {
                profileFragment.weightKg = value;
                profileFragment.weightField.setText(text);

                saveUnitPreference(dialog.metric);

                profileFragment.showMeasurements();
                if (profileFragment.heightField != null) {
                    profileFragment.heightField.requestFocus();
                }
            }
        }
    }

    /**
     * Starting value for the height dialog: the profile step's current height, or 160 when there
     * is no profile step or the height is still 0.
     */
    @Override
    public int getInitialHeight() {
        if (profileFragment != null) {
            if (profileFragment.heightCm != 0) {
                return profileFragment.heightCm;
            }
        }
        return 160;
    }

    /**
     * Starting value for the weight dialog: the profile step's current weight, or 70 when there is
     * no profile step or the weight is still 0.
     */
    @Override
    public int getInitialWeight() {
        if (profileFragment != null) {
            if (profileFragment.weightKg != 0) {
                return profileFragment.weightKg;
            }
        }
        return 70;
    }

    /**
     * With currentFragment null the account step is showing, so Back leaves the flow for Login.
     * Otherwise currentFragment steps back once to match the back stack entry that
     * super.onBackPressed pops.
     */
    @Override
    public void onBackPressed() {
        if( currentFragment == null ) {
            startActivity(new Intent(this, Login.class));
            overridePendingTransition(R.anim.fenlevio_slide_in_bottom, R.anim.fenlevio_slide_out_top);
            finish();
        }
        else {
            if(currentFragment == consentFragment) {
                currentFragment = null;
            }
            else if(currentFragment == profileFragment) {
                currentFragment = consentFragment;
            }
            else if(currentFragment == treatmentFragment) {
                currentFragment = profileFragment;
            }

            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_user);

        AppHelper.updateActionBar( this, false, null, null );
        // Each nextStep call clears and refills this map, so it starts empty here.
        requestParams = new HashMap<>();

        // Only a fresh start adds the account step; after a recreation onRestoreInstanceState
        // picks up the saved one instead.
        if(savedInstanceState == null) {
            accountFragment = new CreateUserStep1Fragment();
            FragmentManager fragManager = getSupportFragmentManager();
            FragmentTransaction ft = fragManager.beginTransaction();
            ft.add(R.id.container, accountFragment);
            ft.commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_create_user, menu);

        if (menu != null && menu.size() > 0) {
            MenuItem item = menu.getItem(0);

            int toolBarHeightPixel = getActionBarHeight();
            Bitmap originalBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_settings_cancel);

            int imageWidth = originalBitmap.getWidth();
            int imageHeight = originalBitmap.getHeight();

            // The icon is scaled to the action bar height minus padding on both sides; with a 168
            // px bar and 24 px padding the target is 168 − 48 = 120 px, so a 96 px icon is scaled
            // by 1.25 each way.
            int scalePadding = Math.round(getResources().getDimension(R.dimen.general_side_padding)) * 2;

            Matrix matrix = new Matrix();
            matrix.postScale((toolBarHeightPixel - (float) scalePadding) / imageWidth, (toolBarHeightPixel - (float) scalePadding) / imageHeight);
            Bitmap scaledBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, imageWidth, imageHeight, matrix, true);

            item.setIcon(new BitmapDrawable(this.getResources(), scaledBitmap));
            // Item 0, the cancel icon, starts hidden; showUserEULA and showUserPrivacy reveal it
            // while a policy text is shown.
            menu.getItem(0).setVisible(false);
        }

        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed without any action.
        if (id == R.id.action_settings) {
            return true;
        }
        else if (id == R.id.action_cancel) {
            consentFragment.showPrivacyPolicy(false, false);
            menu.getItem(0).setVisible(false);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause(){
        super.onPause();
        // Paired with onResume, so broadcasts sent while the activity is paused reach no receiver
        // here.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(resultReceiver);
    }

    /**
     * Runs each time the menu is prepared again, for example after invalidateOptionsMenu, and
     * hides the cancel icon every time.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (menu != null && menu.size() > 0) {
            menu.getItem(0).setVisible(false);
        }
        return true;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        FragmentManager fragManager = getSupportFragmentManager();
        if (fragManager == null) return;
        FragmentTransaction ft = fragManager.beginTransaction();

        // The account step saved under "fragment1" by onSaveInstanceState is taken back; the other
        // steps are made again by nextStep when they are needed.
        if (savedInstanceState != null && fragManager.getFragment(savedInstanceState, "fragment1") != null) {
            accountFragment = (CreateUserStep1Fragment) fragManager.getFragment(savedInstanceState, "fragment1");
            // The later steps read the account step's fields, which only a shown step 1 has
            // again: the flow goes on from step 1, its entries kept.
            fragManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        else {
            // No saved account step: a new one replaces whatever is in the container, tagged
            // "fragment1".
            accountFragment = new CreateUserStep1Fragment();
            ft.replace(R.id.container, accountFragment, "fragment1");
            ft.commit();
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Registered here and removed in onPause, so results are handled only while the activity
        // is in the foreground.
        LocalBroadcastManager.getInstance(getApplicationContext()) .registerReceiver(resultReceiver, new IntentFilter("newDataReceivedFromServer"));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        FragmentManager fragManager = getSupportFragmentManager();

        // Only the account step is saved; onRestoreInstanceState reads it back under the same key.
        fragManager.putFragment(outState, "fragment1", accountFragment);
    }

    /**
     * Handles Next on the first three steps, told apart by the view's tag: "1" for account, "1b"
     * for consent and "2" for profile. Each branch clears requestParams, refills it from every
     * step so far, sets currentFragment to the next step and starts validation; that step appears
     * only once resultReceiver gets validateUserOk.
     */
    public void nextStep(View view) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getResources().getString(R.string.wait));
        progressDialog.setMessage(getResources().getString(R.string.wait));
        progressDialog.show();

        if(view.getTag().toString().compareTo("1") == 0) {
            requestParams.clear();

            if (sharedSession == null) {
                sharedSession = new UserProfile();
            }

            // A non-null result is an error text; it is shown as a toast and stops the step before
            // any request is made.
            String errorMsg = accountFragment.validateAndFill(requestParams);
            // The birth year from step 1 later becomes the treatment step's minYear.
            birthYear = accountFragment.birth_year;
            if (errorMsg != null) {
                Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
                return;
            }

            // Made once and reused, so consent entries survive going back to the account step.
            if(consentFragment == null) consentFragment = new CreateUserAgreementFragment();
            // Age in whole years; users younger than 16 need a guardian
            Calendar birthDate = Calendar.getInstance();
            Calendar today = Calendar.getInstance();
            // Calendar.set takes a zero-based month, so birth_month is passed on as that.
            birthDate.set(accountFragment.birth_year, accountFragment.birth_month, accountFragment.birth_day);
            // For example a year difference of 16 with today on day 70 of the year and the
            // birthday on day 122 gives 15, so the guardian fields are required.
            int userAge = today.get(Calendar.YEAR) - birthDate.get(Calendar.YEAR);
            if (today.get(Calendar.DAY_OF_YEAR) < birthDate.get(Calendar.DAY_OF_YEAR)) {
                userAge--;
            }
            // Recomputed on every pass, so changing the birth date on the account step updates the
            // consent step's guardian fields.
            consentFragment.needsGuardian = userAge < 16;
            consentFragment.updateGuardianVisibility();
            // Set before the request so that resultReceiver knows which step to show, or which
            // step's fields to mark, when the answer arrives.
            currentFragment = consentFragment;

            startTokenRequest();
        }
        else if(view.getTag().toString().compareTo("1b") == 0) {
            requestParams.clear();

            // The account step is read again only to refill the cleared parameters; its result was
            // checked on the way here.
            accountFragment.validateAndFill(requestParams);
            String agreementValidation = consentFragment.validateForm(requestParams);
            if (agreementValidation != null) {
                Toast.makeText(getApplicationContext(), agreementValidation, Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
                return;
            }

            // Made once and reused, so the profile entries survive going back to the consent step.
            if(profileFragment == null) profileFragment = new CreateUserStep2Fragment();
            currentFragment = profileFragment;

            startTokenRequest();
        }
        else if(view.getTag().toString().compareTo("2") == 0) {
            requestParams.clear();

            // The earlier steps are read again only to refill the cleared parameters; their
            // results are not checked here.
            accountFragment.validateAndFill(requestParams);
            consentFragment.validateForm(requestParams);

            // Every field is marked before the result is checked
            Context fragmentContext = profileFragment.getActivity().getApplicationContext();
            EditText weightInput = profileFragment.weightField;
            Boolean weightEmpty = weightInput.getText().toString().equalsIgnoreCase("");
            AppHelper.setFieldError(fragmentContext, weightInput, weightEmpty);
            EditText heightInput = profileFragment.heightField;
            Boolean heightEmpty = heightInput.getText().toString().equalsIgnoreCase("");
            AppHelper.setFieldError(fragmentContext, heightInput, heightEmpty);
            Spinner genderInput = profileFragment.genderSpinner;
            // Only no selection at all, position -1, counts as missing.
            Boolean genderMissing = genderInput.getSelectedItemPosition() < 0;
            AppHelper.setFieldError(fragmentContext, genderInput, genderMissing);

            String validationMsg;
            if (genderMissing || heightEmpty || weightEmpty) {
                validationMsg = profileFragment.getResources().getString(R.string.no_fields_can_be_empty);
            }
            else {
                // Spinner position 0 is sent as "M", any other position as "F".
                if (profileFragment.genderSpinner.getSelectedItemPosition() == 0) {
                    requestParams.put("gender", "M");
                }
                else {
                    requestParams.put("gender", "F");
                }
                // Both are scaled and sent as float text: a weight of 70 becomes "70000.0" and a
                // height of 160 becomes "1600.0".
                requestParams.put("weight", "" + profileFragment.weightKg * 1000.0F);
                requestParams.put("height", "" + profileFragment.heightCm * 10.0F);
                validationMsg = null;
            }

            if (validationMsg != null) {
                Toast.makeText(getApplicationContext(), validationMsg, Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
                return;
            }

            // minYear is reassigned on every pass, so a changed birth year reaches a treatment
            // step made earlier.
            if(treatmentFragment == null) treatmentFragment = new CreateUserStep3Fragment();
            treatmentFragment.minYear = birthYear;
            currentFragment = treatmentFragment;

            startTokenRequest();
        }
    }

    /**
     * Shows the terms text on the consent step and reveals the cancel icon, which
     * onOptionsItemSelected uses to close it; the menu must already exist.
     */
    public void showUserEULA(View view) {
        consentFragment.showPrivacyPolicy(true, false);
        menu.getItem(0).setVisible(true);
    }

    /**
     * Same as showUserEULA but for the privacy text.
     */
    public void showUserPrivacy(View view) {
        consentFragment.showPrivacyPolicy(true, true);
        menu.getItem(0).setVisible(true);
    }

    /**
     * Final submission from the treatment step: adds its answers to the parameters left by step
     * "2" of nextStep and starts the creation chain, a token request followed by CREATE_USER.
     */
    public void submitRequest(View view) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getResources().getString(R.string.wait));
        progressDialog.setMessage(getResources().getString(R.string.wait));

        // Without a treatment step there is nothing to send; the dialog has been created but not
        // yet shown, so it needs no dismiss.
        if (treatmentFragment == null) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
            return;
        }

        progressDialog.show();

        // A spinner with no selection leaves its key out of the request.
        if (treatmentFragment.yearOfDebutSpinner.getSelectedItem() != null) {
            requestParams.put("diabetes_debut", treatmentFragment.yearOfDebutSpinner.getSelectedItem().toString());
        }
        if (treatmentFragment.hba1cSpinner.getSelectedItem() != null) {
            // Position 0 of the HbA1c spinner is sent as "no_value" instead of its text.
            if (treatmentFragment.hba1cSpinner.getSelectedItemPosition() == 0) {
                requestParams.put("hba1c", "no_value");
            }
            else {
                requestParams.put("hba1c", treatmentFragment.hba1cSpinner.getSelectedItem().toString());
            }
        }

        // Positions 0 to 3 map to fixed names; any other position, including no selection (-1), is
        // sent as "no_diabetes".
        switch (treatmentFragment.diabetesTypeSpinner.getSelectedItemPosition()) {
            case 0:
                requestParams.put("diabetes_type", "type_1");
                break;
            case 1:
                requestParams.put("diabetes_type", "type_2");
                break;
            case 2:
                requestParams.put("diabetes_type", "gestational");
                break;
            case 3:
                requestParams.put("diabetes_type", "other");
                break;
            default:
                requestParams.put("diabetes_type", "no_diabetes");
                break;
        }

        // Checked treatments are sent as a comma separated list
        SparseBooleanArray checkedPositions = treatmentFragment.treatmentsList.getCheckedItemPositions();
        // Stays null until a checked item is found, so with nothing checked "treatment" is sent as
        // null; checks at positions 0 and 2 give "insulin,diet".
        StringBuilder treatments = null;
        for (int i = 0; i < treatmentFragment.treatmentsList.getAdapter().getCount(); i++) {
            if (checkedPositions.get(i)) {
                String treatmentName;
                switch (i) {
                    case 0:
                        treatmentName = "insulin";
                        break;
                    case 1:
                        treatmentName = "oral";
                        break;
                    case 2:
                        treatmentName = "diet";
                        break;
                    case 3:
                        treatmentName = "other";
                        break;
                    default:
                        treatmentName = "";
                        break;
                }
                if (treatments == null) {
                    treatments = new StringBuilder(treatmentName);
                }
                else {
                    treatments.append(",");
                    treatments.append(treatmentName);
                }
            }
        }
        requestParams.put("treatment", treatments != null ? treatments.toString() : null);
        // The default locale's text form, such as "en_US", is sent as the language.
        requestParams.put("lang", Locale.getDefault().toString());

        logRequestParams();
        // Same as startTokenRequest, but the token request type makes requestListener follow it
        // with CREATE_USER.
        if (AppHelper.hasInternetConnection(getApplicationContext())) {
            new UserProfile();
            TripleText session = DataManager.getInstance(getApplicationContext()).session;

            new TokenRequestTask(AppHelper.getServerConfig(getApplicationContext()), requestListener, UserValidationResult.RequestType.CREATE_USER_TOKEN_REQUEST).execute(session);
        }
        else {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both checkboxes call this with a numeric string tag, compared with two integer resources to
     * tell the terms box from the privacy box.
     */
    public void userApprovalToggle(View view) {
        int tagInt = Integer.parseInt((String) view.getTag());
        boolean checked = ((CheckBox) view).isChecked();

        int userTermsId = getApplicationContext().getResources().getInteger(R.integer.user_agree_to_terms);
        int userPrivacyId = getApplicationContext().getResources().getInteger(R.integer.user_agree_to_privacy);
        if (tagInt == userTermsId) {
            agreedToTerms = checked;
        }
        else if (tagInt == userPrivacyId) {
            agreedToPrivacy = checked;
        }

        // Next stays disabled unless both agreements are ticked.
        if(consentFragment != null) consentFragment.setNextEnabled(agreedToTerms && agreedToPrivacy);
    }
}
