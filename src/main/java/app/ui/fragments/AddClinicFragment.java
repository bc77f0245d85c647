/*
 * Lets the user enter a clinic ID and add it to the profile's shared clinics, then reacts to the
 * outcome on the app-local "newDataReceivedFromServer" broadcast. onCreateView hides the action
 * bar, registers statusReceiver, installs the ID formatting and Done handling, and shows the
 * keyboard; onDestroyView reverses each of these. The public fields are shared with
 * ClinicRemoveListener, which reads clinicIdField to undo the add when the receiver reports a
 * failure.
 */
package app.ui.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.fenlevio.fenlevio.R;

import app.clinic.model.ClinicInfo;
import app.clinic.model.DataManager;
import app.clinic.model.UserProfile;
import timber.log.Timber;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class AddClinicFragment extends Fragment {

  /**
   * ClinicRemoveListener reads this field to find the entry to remove, and the text has the
   * hyphenated form made by the watcher below.
   */
  public EditText clinicIdField;
  /**
   * Made visible when Done is pressed and hidden again only on a profileUpdateFailed command.
   */
  public ProgressBar progressBar;
  public ImageView searchDoneIcon;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_add_clinic, container, false);

    progressBar = (ProgressBar) view.findViewById(R.id.searchProgressBar);
    progressBar.setVisibility(View.GONE);
    searchDoneIcon = (ImageView) view.findViewById(R.id.searchDone);
    searchDoneIcon.setVisibility(View.GONE);

    /* Change the action bar while this fragment is shown; it is restored in onDestroyView() */
    AppCompatActivity activity = (AppCompatActivity)getActivity();
    ActionBar actionBar = activity.getSupportActionBar();
    if (actionBar != null) {
      actionBar.hide();
    }

    // This registration is undone in onDestroyView(). The two must stay paired so the receiver is neither
    // leaked nor registered twice.
    LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(statusReceiver, new IntentFilter("newDataReceivedFromServer"));

    clinicIdField = view.findViewById(R.id.newClinicId);
    clinicIdField.addTextChangedListener(new TextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        String clinicId = clinicIdField.getText().toString();
        // Once more than two characters are typed and none is a hyphen, a hyphen goes after the
        // second, so "123" becomes "12-3". setText re-enters this callback, and that second pass
        // finds the hyphen and stops. The cursor is moved to the end because setText resets it.
        if (clinicId.length() > 2 && !(clinicId.contains("-"))) {
          clinicId = clinicId.substring(0, 2) + "-" + clinicId.substring(2);
          clinicIdField.setText(clinicId);
          clinicIdField.setSelection(clinicIdField.getText().length());
        }

        // Caps the text at 8 characters, hyphen included, so at most 7 ID characters remain:
        // typing 123456789 ends as "12-34567". The truncating setText re-enters once more and
        // finds nothing left to change.
        if (clinicIdField.getText().length() > 8) {
          clinicIdField.setText(clinicIdField.getText().subSequence(0, 8));
          clinicIdField.setSelection(clinicIdField.getText().length());
        }
      }
    });
    clinicIdField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          Context context = getActivity().getApplicationContext();
          DataManager dataManager = DataManager.getInstance(context);
          UserProfile userProfile = dataManager.stats;
          progressBar.setVisibility(View.VISIBLE);
          String clinicId = clinicIdField.getText().toString();
          // The entry is added with a null second argument and saved at once. If the receiver
          // later gets profileUpdateFailed, ClinicRemoveListener takes it out again.
          userProfile.sharedClinics.add(new ClinicInfo(clinicId,null));
          userProfile.saveSharedClinics(context);
        }
        // Returning false leaves the Done action unconsumed, so the editor's default handling
        // still runs.
        return false;
      }
    });
    clinicIdField.requestFocus();
    InputMethodManager imm =
        (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    // toggleSoftInput flips the keyboard instead of setting it. The later toggles in
    // onDestroyView, the receiver and ClinicRemoveListener each flip it from whatever state it is
    // in then.
    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);

    return view;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(statusReceiver);

    InputMethodManager imm =
        (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);

    /* Restore the action bar */
    AppCompatActivity activity = (AppCompatActivity) getActivity();
    ActionBar actionBar = activity.getSupportActionBar();
    if (actionBar != null) {
      actionBar.show();
    }
  }

  public final BroadcastReceiver statusReceiver = new BroadcastReceiver() {

    @Override public void onReceive(Context context, Intent intent) {
      String command = intent.getStringExtra("command");
      if (command.compareTo("profileUpdateOk") == 0) {
        Timber.d("Profile updated ok");
      } else if (command.compareTo("profileUpdateFailed") == 0) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.error));
        // The entered ID is placed between two string resources. The OK button's listener removes
        // the clinic that was just added and puts focus back on the field for a new try.
        builder.setMessage(getResources().getString(R.string.clinic_id_no_match_1) + clinicIdField.getText().toString() + getResources().getString(R.string.clinic_id_no_match_2));
        builder.setCancelable(true);

        progressBar.setVisibility(View.GONE);
        builder.setNegativeButton(
            getResources().getString(R.string.ok),
            new ClinicRemoveListener(AddClinicFragment.this));

        AlertDialog clinicRemoveAlert = builder.create();
        clinicRemoveAlert.show();
      } else if (command.compareTo("userinfo") == 0) {
        searchDoneIcon.setVisibility(View.VISIBLE);
        InputMethodManager imm =
            (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
        // popBackStack throws IllegalStateException once the fragment manager has saved its state;
        // the error is then logged and the screen stays where it is.
        try {
          getParentFragmentManager().popBackStack();
        } catch(IllegalStateException e) {
          Timber.e("Got illegal state when going back in fragment stack");
        }
      }
    }
  };

}
