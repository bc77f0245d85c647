/*
 * Collects the first account-creation step: an email username typed twice, a password, a birth
 * date, and first and last names, with the server country shown read-only. Text watchers mark
 * fields through AppHelper.setFieldError as the user types. The birth date can only be set through
 * a DatePickerFragment, which calls back onDateSelected. The caller then passes a map to
 * validateAndFill, which returns an error message, or fills the map and returns null. The chosen
 * date survives recreation through the saved instance bundle.
 */
package app.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.fenlevio.fenlevio.R;

import app.network.DatePickerFragment;
import app.network.DateSetListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import timber.log.Timber;
import common.util.helper.AppHelper;

public class CreateUserStep1Fragment extends Fragment implements View.OnClickListener, DateSetListener {

    public EditText usernameField;
    public EditText passwordField;
    public EditText usernameAgainField;
    public TextView countryText;
    public EditText birthdateField;
    public EditText firstNameField;
    public EditText lastNameField;
    /**
     * These three fields hold the picker's start date, today by default. The month uses Calendar's
     * zero-based numbering, so January is 0.
     */
    public int birth_year = Calendar.getInstance().get(Calendar.YEAR);
    public int birth_month = Calendar.getInstance().get(Calendar.MONTH);
    public int birth_day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A recreated step keeps the date picked before (the field's text is kept by the field).
        if (savedInstanceState != null && savedInstanceState.getIntArray("birth_date") != null) {
            int[] birthDate = savedInstanceState.getIntArray("birth_date");
            birth_year = birthDate[0];
            birth_month = birthDate[1];
            birth_day = birthDate[2];
        }
        View view = inflater.inflate(R.layout.fragment_create_user_step1, container, false);
        usernameField = (EditText) view.findViewById(R.id.create_user_username);
        usernameField.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                Context context = getActivity().getApplicationContext();
                EditText editText = usernameField;
                Editable editable = editText.getText();
                // The third argument is true when the field should be flagged. Here that
                // means empty, or not matching the email address pattern.
                AppHelper.setFieldError(context, editText, TextUtils.isEmpty(editable) ||
                        !Patterns.EMAIL_ADDRESS.matcher(editable).matches()
                );
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }
        });
        passwordField = (EditText) view.findViewById(R.id.enter_registration_password);
        passwordField.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Flags the password while it has fewer than 8 characters. This only marks the
                // field; validateAndFill checks just that it isn't empty.
                AppHelper.setFieldError(
                        getActivity().getApplicationContext(),
                        passwordField,
                        passwordField.getText().length() < 8
                );
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }
        });
        usernameAgainField = (EditText) view.findViewById(R.id.create_user_username_again);
        usernameAgainField.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void afterTextChanged(Editable s)
            {
                // Rechecked only when this second field changes, comparing both addresses without
                // regard to case. Editing the first field afterwards leaves this mark as it was.
                AppHelper.setFieldError(getActivity().getApplicationContext(), usernameAgainField, !usernameField.getText().toString().equalsIgnoreCase(usernameAgainField.getText().toString()));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }
        });
        countryText = (TextView) view.findViewById(R.id.create_user_country);
        // The screen shows the label of this result; validateAndFill sends the code from the same
        // call.
        countryText.setText(AppHelper.getServerCountry(getActivity()).labelResourceId);
        birthdateField = (EditText) view.findViewById(R.id.create_user_birthdate);
        birthdateField.setOnClickListener(this);
        birthdateField.setFocusable(true);
        // Without a key listener the field can't be typed into. It stays focusable in touch mode,
        // so the first tap gives it focus, and the listener below turns that focus into the click
        // that opens the picker.
        birthdateField.setKeyListener(null);
        birthdateField.setFocusableInTouchMode(true);
        birthdateField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // Focus changes while the activity is being torn down are ignored, so no picker
                // opens then.
                if (!getActivity().isDestroyed() && !getActivity().isFinishing()) {
                    if (hasFocus) {
                        Activity activity = getActivity();
                        InputMethodManager inputMethodManager;
                        if (activity != null && !activity.isFinishing()) {
                            inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        } else {
                            inputMethodManager = null;
                        }
                        if (inputMethodManager != null) {
                            // Hides any keyboard left open by an earlier field, since this field
                            // takes no typing.
                            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }
                        // Sends focus on to onClick, so a single tap both focuses the field and
                        // opens the picker.
                        birthdateField.performClick();
                    }
                }
            }
        });
        firstNameField = (EditText) view.findViewById(R.id.create_user_first_name);
        lastNameField = (EditText) view.findViewById(R.id.create_user_last_name);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored as [year, month, day], the order onCreateView reads them back in.
        outState.putIntArray("birth_date", new int[] {birth_year, birth_month, birth_day});
    }

    @Override
    public void onDateSelected(int year, int month, int day) {
        birth_year = year;
        birth_month = month;
        birth_day = day;
        // GregorianCalendar also takes a zero-based month, so the picker's values pass straight
        // through: (1990, 0, 5) is written as "1990-01-05". Locale.US keeps the digits ASCII
        // whatever the device language.
        GregorianCalendar dob = new GregorianCalendar(year, month, day);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        birthdateField.setText(sdf.format(dob.getTime()));
    }

    /**
     * Validates the data entered in this step and, when it is valid, puts it
     * into the given map.
     *
     * @return an error message, or null when all fields are valid
     */
    public String validateAndFill(Map objParams) {
        // error gathers emptiness across all five fields, so every empty field gets flagged, not
        // just the first. usernameMatchError is kept apart so the two messages can be combined.
        Boolean error = Boolean.FALSE;
        Boolean usernameMatchError = Boolean.FALSE;
        String errorMessage = null;
        Activity activity = getActivity();
        if (activity == null) {
            errorMessage = getResources().getString(R.string.unknown_error);
        } else {
            Context context = activity.getApplicationContext();
            // The two addresses must match without regard to case. A mismatch marks both fields
            // and a match clears both.
            if(!usernameField.getText().toString().equalsIgnoreCase(usernameAgainField.getText().toString())) {
                AppHelper.setFieldError(context, usernameField, Boolean.TRUE);
                AppHelper.setFieldError(context, usernameAgainField, Boolean.TRUE);
                usernameMatchError = Boolean.TRUE;
            } else {
                AppHelper.setFieldError(context, usernameField, Boolean.FALSE);
                AppHelper.setFieldError(context, usernameAgainField, Boolean.FALSE);
            }
            EditText et = birthdateField;
            // Only text that is exactly empty counts as missing, so whitespace alone passes. The
            // email pattern and the 8-character password rule from the watchers are not part of
            // this check.
            boolean tmp = et.getText().toString().equalsIgnoreCase("");
            AppHelper.setFieldError(context, et, tmp);
            error = error || tmp;

            et = firstNameField;
            tmp = et.getText().toString().equalsIgnoreCase("");
            AppHelper.setFieldError(context, et, tmp);
            error = error || tmp;

            et = lastNameField;
            tmp = et.getText().toString().equalsIgnoreCase("");
            AppHelper.setFieldError(context, et, tmp);
            error = error || tmp;

            et = passwordField;
            tmp = et.getText().toString().equalsIgnoreCase("");
            AppHelper.setFieldError(context, et, tmp);
            error = error || tmp;

            et = usernameField;
            tmp = et.getText().toString().equalsIgnoreCase("");
            AppHelper.setFieldError(context, et, tmp);
            error = error || tmp;

            // There are four outcomes. If both problems occur, the two messages are joined by a
            // comma. Either problem alone gives its own message. Otherwise the map is filled and
            // null is returned.
            if (error && usernameMatchError) {
                errorMessage = getResources().getString(R.string.usernames_do_not_match) + ", " + getResources().getString(R.string.no_fields_can_be_empty);
            } else if (error) {
                errorMessage = getResources().getString(R.string.no_fields_can_be_empty);
            } else if (usernameMatchError) {
                AppHelper.setFieldError(context, usernameField, Boolean.TRUE);
                errorMessage = getResources().getString(R.string.usernames_do_not_match);
            } else {
                // Six keys are written, all as strings; date_of_birth is the yyyy-MM-dd text set
                // by onDateSelected.
                objParams.put("username", usernameField.getText().toString());
                objParams.put("password", passwordField.getText().toString());
                objParams.put("country", AppHelper.getServerCountry(getActivity()).countryName);
                objParams.put("date_of_birth", birthdateField.getText().toString());
                objParams.put("first_name", firstNameField.getText().toString());
                objParams.put("last_name", lastNameField.getText().toString());
            }
        }
        return errorMessage;
    }

    @Override
    public void onClick(View v) {

        // The picker starts at the last chosen date, today at first, and reports back through
        // onDateSelected on this fragment.
        FragmentManager fragmentManager = getParentFragmentManager();
        try {
            DatePickerFragment datePicker = new DatePickerFragment(this,
                    birth_year, birth_month, birth_day);
            datePicker.show(fragmentManager, "datePicker");
        } catch (IllegalStateException e) {
            Timber.w(e, "Date picker could not be shown due to activity being destroyed");
        }
    }
}
