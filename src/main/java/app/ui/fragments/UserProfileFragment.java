/*
 * Builds an editable user-profile screen from the shared profile at DataManager.instance.stats and
 * writes every edit back through saveProfile. onCreateView fills the spinners, treatment list and
 * text fields from the stored values, then attaches listeners; nearly every listener ends in a
 * saveProfile call. saveProfile copies each widget's state into the profile's edited* fields,
 * builds a key-to-value map for DataManager.updateProfile, and then marks the settings callback as
 * needing a sync. Weight and height come from dialogs and are kept in weightKg and heightCm; the
 * birth date arrives through onDateSelected. The spinner index arithmetic in saveProfile must stay
 * in step with the lists built in onCreateView.
 */
package app.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.fenlevio.fenlevio.R;
import com.fenlevio.fenlevio.activities.Settings;
import com.fenlevio.fenlevio.utils.NoDefaultSpinner;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import app.common.text.builders.TextBuilder;
import app.api.contract.ApiMarker;
import app.network.DatePickerFragment;
import app.network.DateSetListener;
import app.clinic.model.DataManager;
import app.clinic.model.UserProfile;
import timber.log.Timber;
import common.util.helper.AppHelper;

public class UserProfileFragment extends Fragment implements View.OnClickListener, View.OnFocusChangeListener, DateSetListener {

  /**
   * Both limit spinners share one list of 121 labels, for 3.0 to 15.0 mmol/L in 0.1 steps, shown
   * in the stored unit.
   */
  public NoDefaultSpinner lowerLimitSpinner = null;
  public NoDefaultSpinner upperLimitSpinner = null;
  public NoDefaultSpinner hbA1cSpinner = null;
  public NoDefaultSpinner uomSpinner = null;
  public NoDefaultSpinner debutYearSpinner = null;
  public NoDefaultSpinner diabetesTypeSpinner = null;
  public NoDefaultSpinner insulinTypeSpinner = null;

  /**
   * Holds the first-name text captured when that field gains focus.
   */
  public String savedFirstName = null;
  public String savedLastName = null;
  public EditText firstNameField = null;
  public EditText lastNameField = null;
  public LinearLayout diabetesRow1;
  public LinearLayout diabetesRow2;
  public LinearLayout diabetesRow3;
  public LinearLayout unitOfMeasureRow;
  /**
   * Used both to show the birth date in the field and to parse it back in saveProfile, so the two
   * always agree on the yyyy-MM-dd pattern.
   */
  public static final SimpleDateFormat DATE_FORMAT =
      new SimpleDateFormat("yyyy-MM-dd", Locale.US);

  public EditText weightField = null;
  /**
   * Weight in kilograms as shown by refreshMeasurementFields; saveProfile multiplies it by 1000
   * before storing it as editedWeight.
   */
  public int weightKg;
  public EditText heightField = null;
  public int heightCm;
  public EditText birthDateField = null;

  /**
   * saveProfile casts this to Settings, so any non-null value must be a Settings instance.
   */
  public ApiMarker settingsCallback;  /** Who should be notified when settings need to be saved. */

  public ListView treatmentList = null;
  public NoDefaultSpinner genderSpinner = null;

  @SuppressLint("SetTextI18n")
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_settings_user_profile,
        container, false);

    Objects.requireNonNull(DataManager.getInstance(getActivity().getApplicationContext()));
    // When no profile is loaded, the bare layout is returned and no widget field is assigned, so
    // saveProfile and refreshMeasurementFields cannot run for this view.
    final UserProfile userProfile = DataManager.instance.stats;
    if (userProfile == null) {
      return view;
    }

    // Shared by the limit, HbA1c, unit, debut-year and gender spinners. It is attached after each
    // initial setSelection call, so filling in the stored values does not go through it.
    AdapterView.OnItemSelectedListener spinnerOnItemSelectedListener =
        new AdapterView.OnItemSelectedListener() {
          @Override
          public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            saveProfile();
          }
          @Override
          public void onNothingSelected(AdapterView<?> parent) { }
        };

    // On gaining focus, records the current name. On losing focus, an empty first or last name
    // raises an error dialog and nothing is saved. Otherwise saveProfile runs only when either
    // name differs from the stored one.
    final View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasFocus) {
        EditText viewAsEditText = (EditText) view;
        if (hasFocus) {
          if (viewAsEditText.equals(firstNameField)) {
            savedFirstName = viewAsEditText.getText().toString();
          } else if (viewAsEditText.equals(lastNameField)) {
            savedLastName = viewAsEditText.getText().toString();
          }
        } else {
          // Check if some fields are empty or unchanged.
          boolean containsEmptyFields = firstNameField.getText().toString().isEmpty()
              || lastNameField.getText().toString().isEmpty();
          if (containsEmptyFields) {
            AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity());
            builder.setTitle(getResources().getString(R.string.error));
            builder.setMessage(getResources().getString(R.string.no_fields_can_be_empty));
            builder.setCancelable(true);

            builder.setNegativeButton(
                getResources().getString(R.string.ok), new DefaultFillClickListener(UserProfileFragment.this));

            AlertDialog alert = builder.create();
            alert.show();
          } else {
            Objects.requireNonNull(DataManager.getInstance(getActivity().getApplicationContext()));
            UserProfile currentProfile = DataManager.instance.stats;
            boolean unchanged = true;
            unchanged &= firstNameField.getText().toString().equals(currentProfile.firstName);
            unchanged &= lastNameField.getText().toString().equals(currentProfile.lastName);

            if (!unchanged) {
              saveProfile();
            }
          }
        }
      }
    };

    treatmentList = view.findViewById(R.id.modify_user_treatments);
    ArrayAdapter<CharSequence> treatmentAdapter =
        ArrayAdapter.createFromResource(this.getActivity(), R.array.treatment_array,
            R.layout.fenlevio_list_item_multi_choice);

    treatmentList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    treatmentList.setAdapter(treatmentAdapter);
    treatmentList.setFocusable(false);

    // Positions 0 to 3 map to insulin, oral, diet and other treatment. This is the same order the
    // switch in saveProfile uses, and it is applied only when the array has at least four entries.
    if (3 < treatmentList.getAdapter().getCount()) {
      treatmentList.setItemChecked(0, userProfile.insulinTreatment);
      treatmentList.setItemChecked(1, userProfile.oralTreatment);
      treatmentList.setItemChecked(2, userProfile.dietTreatment);
      treatmentList.setItemChecked(3, userProfile.otherTreatment);
    }

    treatmentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        saveProfile();
      }
    });

    Objects.requireNonNull(DataManager.getInstance(container.getContext()));
    UserProfile me = DataManager.instance.stats;
    // Both the label unit and the index search below depend on this flag, so the stored glucose
    // limits are compared in the unit being displayed.
    boolean mmol = me.useMmolUnits;
    lowerLimitSpinner = view.findViewById(R.id.settingsLowerLimit);
    upperLimitSpinner = view.findViewById(R.id.settingsUpperLimit);

    List<CharSequence> limitLabels = new ArrayList<>();
    float low = me.glucoseLow;
    float hi = me.glucoseHigh;
    int lowIndex = -1;
    int hiIndex = -1;

    String unitToShow;
    if (me.useMmolUnits) {
      unitToShow = getResources().getString(R.string.mmol_l);
    } else {
      unitToShow = getResources().getString(R.string.mg_dl);
    }

    // Each i is a tenth of a mmol/L. In mg/dL mode the value is converted and rounded for the
    // label: i = 55 gives 5.5 × 18.016 = 99.088, shown as "99 mg/dL". The unrounded v is then
    // compared with the stored limit.
    for (int i = 30; i <= 150; i++) {
      float v = i / 10F;
      if (!mmol) {
        // Convert mmol/L to mg/dL
        v = v * 18.016F;
        limitLabels.add(TextBuilder.create("").append(Math.round(v)).append(" ").append(unitToShow).toString());
      } else {
        limitLabels.add(v + " " + unitToShow);
      }

      // Picks the first label at or above the stored limit. With mmol/L and glucoseLow = 4.0, i =
      // 40 is the first match, so lowIndex = 10. If no label reaches the limit, the index stays
      // -1.
      if (lowIndex == -1 && v >= low) {
        lowIndex = i - 30;
      }
      if (hiIndex == -1 && v >= hi) {
        hiIndex = i - 30;
      }
    }

    ArrayAdapter<CharSequence> adapter =
        new ArrayAdapter<>(getActivity(), R.layout.simple_picker_row, limitLabels);

    adapter.setDropDownViewResource(R.layout.fenlevio_spinner_drop_down_item);

    // The same adapter backs both spinners, so their positions refer to identical labels.
    lowerLimitSpinner.setAdapter(adapter);
    lowerLimitSpinner.setSelection(lowIndex, false);
    lowerLimitSpinner.setOnItemSelectedListener(spinnerOnItemSelectedListener);

    upperLimitSpinner.setAdapter(adapter);
    upperLimitSpinner.setSelection(hiIndex, false);
    upperLimitSpinner.setOnItemSelectedListener(spinnerOnItemSelectedListener);

    hbA1cSpinner = view.findViewById(R.id.settingsHbA1c);

    // Position 0 is "not set" and positions 1 to 101 stand for 20 to 120 mmol/mol, so a value sits
    // at position value − 19. saveProfile reverses this with position + 19.
    List<CharSequence> hba1cList = new ArrayList<>();
    int current = 0;
    int selected = 0;
    try {
      // A stored value that is not an integer leaves current at 0. That matches no entry, so
      // selected stays 0 ("not set").
      current = Integer.parseInt(me.hba1c);
    } catch (NumberFormatException ignored) { }
    hba1cList.add(getResources().getString(R.string.not_set));
    for (int i = 20; i <= 120; i++) {
      hba1cList.add(i + " mmol/mol");
      if (i == current) {
        // Worked case: a stored hba1c of "48" gives selected = (48 − 20) + 1 = 29.
        selected = (i - 20) + 1;
      }
    }

    adapter = new ArrayAdapter<>(getActivity(), R.layout.simple_picker_row, hba1cList);

    adapter.setDropDownViewResource(R.layout.fenlevio_spinner_drop_down_item);

    hbA1cSpinner.setAdapter(adapter);
    // Even a parsable stored value is shown as "not set" unless hasHba1c is true.
    if (me.hasHba1c) {
      hbA1cSpinner.setSelection(selected, false);
    } else {
      hbA1cSpinner.setSelection(0, false);
    }
    hbA1cSpinner.setOnItemSelectedListener(spinnerOnItemSelectedListener);

    uomSpinner = view.findViewById(R.id.settingsUom);

    List<CharSequence> uoms = new ArrayList<>();
    // Order matters: saveProfile treats position 0 as mmol/L and any other position as mg/dL.
    uoms.add(getResources().getString(R.string.mmol_l));
    uoms.add(getResources().getString(R.string.mg_dl));

    adapter = new ArrayAdapter<>(getActivity(), R.layout.simple_picker_row, uoms);

    adapter.setDropDownViewResource(R.layout.fenlevio_spinner_drop_down_item);

    uomSpinner.setAdapter(adapter);
    if (me.useMmolUnits) {
      uomSpinner.setSelection(0, false);
    } else {
      uomSpinner.setSelection(1, false);
    }
    uomSpinner.setOnItemSelectedListener(spinnerOnItemSelectedListener);

    debutYearSpinner = view.findViewById(R.id.settingsyearofdebut);
    List<CharSequence> debutYears = new ArrayList<>();

    int debutYearPosition = 0;
    Calendar calendar = Calendar.getInstance();
    // Fallback last year for the list if no calendar instance is obtained.
    int currentYear = 2050;
    if (calendar != null) {
      currentYear = calendar.get(Calendar.YEAR);
    }
    // Years run from 1900 to the current year, so position = year − 1900. A debut year outside
    // that range leaves position 0 (1900), which saveProfile treats as "keep the stored debut".
    for (int i = 1900; i <= currentYear; i++) {
      debutYears.add("" + i);
      if (i == userProfile.diabetesDebut) {
        debutYearPosition = (i - 1900);
      }
    }

    adapter = new ArrayAdapter<>(getActivity(), R.layout.simple_picker_row, debutYears);

    adapter.setDropDownViewResource(R.layout.fenlevio_spinner_drop_down_item);

    debutYearSpinner.setAdapter(adapter);
    debutYearSpinner.setSelection(debutYearPosition, false);
    debutYearSpinner.setOnItemSelectedListener(spinnerOnItemSelectedListener);

    TextView userNameTextView = view.findViewById(R.id.settings_logout_username);
    // Shows the first element of the DataManager session as the signed-in user name.
    userNameTextView.setText(
        DataManager.getInstance(getActivity().getApplicationContext()).session.first);

    ArrayAdapter<CharSequence> adapterGenders;
    adapterGenders = ArrayAdapter.createFromResource(this.getActivity(), R.array.genders_array,
        R.layout.simple_picker_row);
    adapterGenders.setDropDownViewResource(R.layout.fenlevio_spinner_drop_down_item);

    genderSpinner = view.findViewById(R.id.modify_user_gender);
    genderSpinner.setAdapter(adapterGenders);

    // Initial gender value defaults to the first entry.
    int initPosition = 0;

    // Maps the stored code "M" or "F" to the localized male or female string and compares it,
    // ignoring case, with each entry. Any other code is compared with an empty string. If several
    // entries match, the last one wins. saveProfile maps position 0 to "M" and 1 to "F", so the
    // array must list male first, then female.
    for (int i = 0; i < adapterGenders.getCount(); i++) {
      String gender = (String) adapterGenders.getItem(i);
      if (gender != null
          && gender.equalsIgnoreCase(
              userProfile.gender.equalsIgnoreCase("M")
                  ? getActivity().getApplicationContext().getResources().getString(R.string.male)
                  : userProfile.gender.equalsIgnoreCase("F")
                      ? getActivity().getApplicationContext().getResources().getString(R.string.female)
                      : "")) {
        initPosition = i;
      }
    }

    genderSpinner.setSelection(initPosition, false);
    // The fragment's own onFocusChange does nothing, so gender edits are saved only through the
    // item-selected listener.
    genderSpinner.setOnFocusChangeListener(this);
    genderSpinner.setOnItemSelectedListener(spinnerOnItemSelectedListener);

    birthDateField = view.findViewById(R.id.modify_user_birthdate);
    // Removing the key listener stops typing in the field. The text changes only through
    // onDateSelected, after the picker opened by onClick.
    birthDateField.setKeyListener(null);
    birthDateField.setOnClickListener(this);
    birthDateField.setFocusable(true);
    birthDateField.setFocusableInTouchMode(true);
    birthDateField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
          // Gaining focus posts a click 100 ms later on the main thread, so focusing the field
          // also opens the date picker through onClick.
          new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
              birthDateField.performClick();
            }
          }, 100L);
        }
      }
    });

    if (userProfile.birthDate != null) {
      // The text is filled in before the TextWatcher is attached, so loading the stored date does
      // not trigger a save.
      birthDateField.setText(DATE_FORMAT.format(userProfile.birthDate));
    }
    birthDateField.addTextChangedListener(new TextWatcher() {
      public void afterTextChanged(Editable s) {
        // Runs after every text change, including each date set by onDateSelected.
        saveProfile();
      }

      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      public void onTextChanged(CharSequence s, int start, int before, int count) {}
    });

    // Diabetes
    diabetesRow1 = view.findViewById(R.id.modify_diabetes_settings_row_1);
    diabetesRow2 = view.findViewById(R.id.modify_diabetes_settings_row_2);
    diabetesRow3 = view.findViewById(R.id.modify_diabetes_settings_row_3);
    unitOfMeasureRow = view.findViewById(R.id.unit_of_measure_modification_row);
    // The unit of measure row is only offered for "de".
    if (AppHelper.getServerCountry(getContext()).countryName.equalsIgnoreCase("de")) {
      unitOfMeasureRow.setVisibility(View.VISIBLE);
    } else {
      unitOfMeasureRow.setVisibility(View.GONE);
    }

    firstNameField = view.findViewById(R.id.modify_user_first_name);
    firstNameField.setText(userProfile.firstName);
    firstNameField.setOnFocusChangeListener(focusChangeListener);

    lastNameField = view.findViewById(R.id.modify_user_last_name);
    lastNameField.setText(userProfile.lastName);
    lastNameField.setOnFocusChangeListener(focusChangeListener);

    weightKg = userProfile.weightKg;
    weightField = view.findViewById(R.id.modify_user_weight);
    // Typing is disabled. Focusing the field opens WeightDialog instead, and the displayed text
    // comes from refreshMeasurementFields.
    weightField.setKeyListener(null);
    weightField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
          Activity activity = getActivity();
          if (activity == null) {
            return;
          }
          FragmentManager fm = getParentFragmentManager();
          WeightDialog dialog = new WeightDialog();
          dialog.show(fm, "getweight");
          SharedPreferences prefs =
              activity.getSharedPreferences("com.fenlevio.fenlevio", Context.MODE_PRIVATE);
          // The display system comes from the "unitIsMetric" preference and defaults to metric. It
          // is handed to the dialog after show() has been called.
          boolean metric = prefs.getBoolean("unitIsMetric", true);
          dialog.metric = metric;
        }
      }
    });

    heightCm = userProfile.heightCm;
    heightField = view.findViewById(R.id.modify_user_height);
    heightField.setKeyListener(null);
    heightField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
          Activity activity = getActivity();
          if (activity == null) {
            return;
          }
          FragmentManager fm = getParentFragmentManager();
          HeightDialog dialog = new HeightDialog();
          dialog.show(fm, "getheight");
          SharedPreferences prefs =
              activity.getSharedPreferences("com.fenlevio.fenlevio", Context.MODE_PRIVATE);
          boolean metric = prefs.getBoolean("unitIsMetric", true);
          dialog.metric = metric;
        }
      }
    });

    // Runs only after both measurement fields have been found, because it writes to both of them.
    refreshMeasurementFields();

    diabetesTypeSpinner = view.findViewById(R.id.modify_user_diabetes_type);

    ArrayAdapter<CharSequence> diabetesTypeAdapter =
        ArrayAdapter.createFromResource(getActivity(),
            R.array.diabetes_type_array,
            R.layout.simple_picker_row);
    diabetesTypeAdapter.setDropDownViewResource(R.layout.fenlevio_spinner_drop_down_item);
    diabetesTypeSpinner.setAdapter(diabetesTypeAdapter);
    // Maps the stored type to positions 0 to 4. "no_diabetes" also hides the three diabetes rows
    // and the unit row. A value not in this list gets no selection here.
    if (Boolean.valueOf(userProfile.diabetesType.equalsIgnoreCase("type_1"))) {
      diabetesTypeSpinner.setSelection(0 /* postion */, false /* animate */);
    } else if (Boolean.valueOf(userProfile.diabetesType.equalsIgnoreCase("type_2"))) {
      diabetesTypeSpinner.setSelection(1 /* postion */, false /* animate */);
    } else if (Boolean.valueOf(userProfile.diabetesType.equalsIgnoreCase("gestational"))) {
      diabetesTypeSpinner.setSelection(2 /* postion */, false /* animate */);
    } else if (Boolean.valueOf(userProfile.diabetesType.equalsIgnoreCase("other"))) {
      diabetesTypeSpinner.setSelection(3 /* postion */, false /* animate */);
    } else if (Boolean.valueOf(userProfile.diabetesType.equalsIgnoreCase("no_diabetes"))) {
      diabetesTypeSpinner.setSelection(4 /* postion */, false /* animate */);
      diabetesRow1.setVisibility(View.GONE);
      diabetesRow2.setVisibility(View.GONE);
      diabetesRow3.setVisibility(View.GONE);
      unitOfMeasureRow.setVisibility(View.GONE);
    }

    diabetesTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The last adapter position is treated as "no diabetes". With a five-entry array this is
        // position 4, matching saveProfile's mapping. Any other choice shows the rows again and
        // re-applies the "de" rule to the unit row.
        if (position == diabetesTypeAdapter.getCount() - 1) {
          diabetesRow1.setVisibility(View.GONE);
          diabetesRow2.setVisibility(View.GONE);
          diabetesRow3.setVisibility(View.GONE);
          unitOfMeasureRow.setVisibility(View.GONE);
        } else {
          diabetesRow1.setVisibility(View.VISIBLE);
          diabetesRow2.setVisibility(View.VISIBLE);
          diabetesRow3.setVisibility(View.VISIBLE);
          if (AppHelper.getServerCountry(getContext()).countryName.equalsIgnoreCase("de")) {
            unitOfMeasureRow.setVisibility(View.VISIBLE);
          } else {
            unitOfMeasureRow.setVisibility(View.GONE);
          }
        }

        saveProfile();
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });

    insulinTypeSpinner = view.findViewById(R.id.modify_user_insulin_type);

    ArrayAdapter<CharSequence> insulinTypeAdapter =
        ArrayAdapter.createFromResource(getActivity(),
            R.array.insulin_treatment_type_array,
            R.layout.simple_picker_row);
    insulinTypeAdapter.setDropDownViewResource(R.layout.fenlevio_spinner_drop_down_item);
    insulinTypeSpinner.setAdapter(insulinTypeAdapter);
    int postion = 0;
    // Only a stored "pen" selects position 1; every other value shows position 0, which
    // saveProfile saves as "pump".
    if (userProfile.insulinTherapy.compareTo("pen") == 0) {
      postion = 1;
    }
    insulinTypeSpinner.setSelection(postion /* postion */, false /* animate */);

    insulinTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        saveProfile();
      }
      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });

    return view;
  }

  @Override
  public void onDateSelected(int year, int month, int day) {
    // The month is zero-based, as GregorianCalendar expects, which is why onClick subtracts 1 from
    // the formatted month. Setting the text fires the TextWatcher, which saves the profile.
    GregorianCalendar calendar = new GregorianCalendar(year, month, day);
    birthDateField.setText(DATE_FORMAT.format(calendar.getTime()));
  }

  /**
   * Shows the weight and height fields in metric or imperial form according to the "unitIsMetric"
   * preference.
   */
  public void refreshMeasurementFields() {
    SharedPreferences prefs =
        getActivity().getSharedPreferences("com.fenlevio.fenlevio", Context.MODE_PRIVATE);
    boolean metric = prefs.getBoolean("unitIsMetric", true);

    if (metric) {
      String mesString = weightKg + " " + getResources().getString(R.string.kg);
      weightField.setText(mesString);
      mesString = heightCm + " " + getResources().getString(R.string.cm);
      heightField.setText(mesString);
    } else {
      // Imperial worked case: 70 kg × 2.2 = 154 lbs. For height, 180 cm / 2.54 = 70.87, rounded to
      // 71 inches, which is shown as 5' 11".
      double x = weightKg;
      x *= 2.2;
      String mesString = Math.round(x) + " " + getResources().getString(R.string.lbs);
      weightField.setText(mesString);
      x = heightCm;
      x /= 2.54;
      int totalInches = (int) Math.round(x);
      mesString = (totalInches / 12) + "' " + (totalInches % 12) + "\"";
      heightField.setText(mesString);
    }
  }

  public final void saveProfile() {

    // Needs the fragment attached to an activity and all widgets from onCreateView assigned; each
    // call rebuilds the whole update map from the current widget state.
    Context userContext = getActivity().getApplicationContext();
    Objects.requireNonNull(DataManager.getInstance(userContext));
    final UserProfile userProfile = DataManager.instance.stats;

    // editedHasHba1c is true exactly when an HbA1c value other than "not set" is selected.
    Boolean booleanValue = (hbA1cSpinner.getSelectedItemPosition() != 0);
    userProfile.editedHasHba1c = booleanValue;

    String hba1c;

    if (hbA1cSpinner.getSelectedItemPosition() != 0) {
      // Worked case: position 29 gives "48" mmol/mol, the inverse of the position computed in
      // onCreateView.
      hba1c = TextBuilder.create("").
          append(((hbA1cSpinner.getSelectedItemPosition()) + 19)).toString();
    } else {
      hba1c = "no_value";
    }
    userProfile.editedHba1c = hba1c;

    String debutYearString = debutYearSpinner.getSelectedItem().toString();
    // The debut label is the plain year text, so it parses directly. For example, "1995" becomes
    // 1995.
    int debutYear = Integer.parseInt(debutYearString);
    userProfile.editedDiabetesDebut = debutYear;

    float goalMin;
    String goalMinString = lowerLimitSpinner.getSelectedItem().toString();
    // Keeps the first run of digits and dots: "5.5 mmol/L" becomes "5.5" and "99 mg/dL" becomes
    // "99". The goal is therefore stored in whichever unit the label shows.
    goalMinString = goalMinString.replaceAll(".*?([\\d.]+).*", "$1");
    goalMin = Float.parseFloat(goalMinString);
    userProfile.editedGoalMin = goalMin;

    float goalMax;
    String goalMaxString = upperLimitSpinner.getSelectedItem().toString();
    goalMaxString = goalMaxString.replaceAll(".*?([\\d.]+).*", "$1");
    goalMax = Float.parseFloat(goalMaxString);
    userProfile.editedGoalMax = goalMax;

    if (AppHelper.getServerCountry(getContext()).countryName.equalsIgnoreCase("de")) {
      // Outside "de", editedUseMmolUnits keeps its previous value.
      userProfile.editedUseMmolUnits = (uomSpinner.getSelectedItemPosition() == 0);
    }

    int spinnerForGender = genderSpinner.getSelectedItemPosition();
    // Position 0 maps to "M", 1 to "F", and any other position to "". An empty value later keeps
    // the stored gender.
    userProfile.editedGender = (spinnerForGender == 0) ?
        "M" : ((spinnerForGender == 1) ? "F" : "");

    // Worked case: weightKg = 70 gives an editedWeight of 70000, and heightCm = 180 gives an
    // editedHeight of 1800.
    userProfile.editedWeight = weightKg * 1000;
    userProfile.editedHeight = heightCm * 10;

    userProfile.editedFirstName = firstNameField.getText().toString();
    userProfile.editedLastName = lastNameField.getText().toString();

    //  modify_user_diabetes_type
    int spinnerForType = diabetesTypeSpinner.getSelectedItemPosition();
    // Must mirror the position order used when the spinner was filled. An unmatched position
    // yields "", which keeps the stored type in the map below.
    userProfile.editedDiabetesType = (spinnerForType == 0) ?
        "type_1" : ((spinnerForType == 1) ? "type_2"
            : ((spinnerForType == 2) ? "gestational" : ((spinnerForType == 3) ? "other"
            : ((spinnerForType == 4) ? "no_diabetes" : ""))));

    int spinnerForInsulinType = insulinTypeSpinner.getSelectedItemPosition();
    // Only positions 0 ("pump") and 1 ("pen") are saved. Any other position leaves
    // editedInsulinTherapy unchanged.
    if (spinnerForInsulinType == 0) {
      userProfile.editedInsulinTherapy = "pump";
    } else if (spinnerForInsulinType == 1) {
      userProfile.editedInsulinTherapy = "pen";
    }

    try {
      // An empty or malformed date fails to parse. The failure is logged and editedBirthDate keeps
      // its previous value.
      Date birthdate = DATE_FORMAT.parse(birthDateField.getText().toString());
      userProfile.editedBirthDate = birthdate;
    } catch (ParseException e) {
      Timber.e(e, "Unable to parse birth date %s",
          birthDateField.getText().toString());
    }

    // Builds a comma-separated list in position order. For example, checking positions 0 and 2
    // gives "insulin,diet", and checking nothing gives "". A checked position past 3 adds an empty
    // item.
    SparseBooleanArray checkedTreatments = treatmentList.getCheckedItemPositions();
    StringBuilder result = null;
    for (int i = 0; i < treatmentList.getAdapter().getCount(); i++) {
      if (checkedTreatments.get(i)) {
        String addstring = "";

        switch (i) {
          case 0:
            addstring = "insulin";
            break;
          case 1:
            addstring = "oral";
            break;
          case 2:
            addstring = "diet";
            break;
          case 3:
            addstring = "other";
            break;
          default:
            break;
        }

        if (result == null) {
          result = new StringBuilder(addstring);
        } else {
          result.append(",").append(addstring);
        }

      }
    }
    if (result == null) {
      result = new StringBuilder();
    }
    userProfile.editedTreatments = result.toString();

    // For most keys, the edited value is sent when it is set and differs from the stored value;
    // otherwise the stored value is sent. As a result, those keys are always present in the map.
    HashMap<String, Object> updatedUsers = new HashMap<>();

    if ((userProfile.editedFirstName.compareTo("") != 0)
        && (userProfile.editedFirstName.compareTo(userProfile.firstName) != 0)) {
      TextBuilder.appendAndPut(TextBuilder.create(""),
          userProfile.editedFirstName, updatedUsers, "first_name");
    } else {
      TextBuilder.appendAndPut(TextBuilder.create(""),
          userProfile.firstName, updatedUsers, "first_name");
    }
    if ((userProfile.editedLastName.compareTo("") != 0)
        && (userProfile.editedLastName.compareTo(userProfile.lastName) != 0)) {
      TextBuilder.appendAndPut(TextBuilder.create(""),
          userProfile.editedLastName, updatedUsers, "last_name");
    } else {
      TextBuilder.appendAndPut(TextBuilder.create(""),
          userProfile.lastName, updatedUsers, "last_name");
    }
    if ((userProfile.editedGender.equalsIgnoreCase(""))
        || (userProfile.editedGender.equalsIgnoreCase(userProfile.gender))) {
      updatedUsers.put("gender", userProfile.gender);
    } else {
      updatedUsers.put("gender", userProfile.editedGender);
    }

    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    // An edited birth date is sent only when a stored date also exists. With no stored date, no
    // "date_of_birth" key is added at all.
    if (userProfile.editedBirthDate != null
        && userProfile.birthDate != null
        && userProfile.editedBirthDate.compareTo(userProfile.birthDate) != 0) {
      updatedUsers.put("date_of_birth", sdf.format(userProfile.editedBirthDate));
    } else {
      if (userProfile.birthDate != null) {
        updatedUsers.put("date_of_birth", sdf.format(userProfile.birthDate));
      }
    }
    // A zero editedWeight or editedHeight counts as unset and falls back to the stored value.
    if ((userProfile.editedWeight == 0)
        || (userProfile.editedWeight == userProfile.weightKg)) {
      updatedUsers.put("weight", TextBuilder.create("").append(userProfile.weightKg).toString());
    } else {
      updatedUsers.put("weight", TextBuilder.create("").append(userProfile.editedWeight).toString());
    }
    if ((userProfile.editedHeight == 0)
        || (userProfile.editedHeight == userProfile.heightCm)) {
      updatedUsers.put("height", TextBuilder.create("").append(userProfile.heightCm).toString());
    } else {
      updatedUsers.put("height", TextBuilder.create("").append(userProfile.editedHeight).toString());
    }
    if ((userProfile.editedDiabetesType.compareTo("") == 0)
        || (userProfile.editedDiabetesType.compareTo(userProfile.diabetesType) == 0)) {
      TextBuilder.appendAndPut(TextBuilder.create(""),
          userProfile.diabetesType, updatedUsers, "diabetes_type");
    } else {
      TextBuilder.appendAndPut(TextBuilder.create(""),
          userProfile.editedDiabetesType, updatedUsers, "diabetes_type");
    }
    if ((userProfile.editedInsulinTherapy.compareTo("") == 0)
        || (userProfile.editedInsulinTherapy.compareTo(userProfile.insulinTherapy) == 0)) {
      TextBuilder.appendAndPut(TextBuilder.create(""),
          userProfile.insulinTherapy, updatedUsers, "selected_insulin_therapy");
    } else {
      TextBuilder.appendAndPut(TextBuilder.create(""),
          userProfile.editedInsulinTherapy, updatedUsers, "selected_insulin_therapy");
    }

    // The year 1900, the first spinner entry, acts as "not set" and keeps the stored debut year.
    if ((userProfile.editedDiabetesDebut == 1900)
        || (userProfile.editedDiabetesDebut == userProfile.diabetesDebut)) {
      updatedUsers.put("diabetes_debut", TextBuilder.create("")
          .append(userProfile.diabetesDebut).toString());
    } else {
      updatedUsers.put("diabetes_debut", TextBuilder.create("")
          .append(userProfile.editedDiabetesDebut).toString());
    }

    // A difference of 0.01 or less counts as unchanged, so float rounding in the parsed label does
    // not replace the stored goal. For example, stored 4.0 and label "4.0" send the stored 4.0.
    if (Math.abs(userProfile.editedGoalMax - userProfile.glucoseHigh) > 0.01F) {
      updatedUsers.put("goal_max", TextBuilder.create("")
          .append(userProfile.editedGoalMax).toString());
    } else {
      updatedUsers.put("goal_max", TextBuilder.create("")
          .append(userProfile.glucoseHigh).toString());
    }
    if (Math.abs(userProfile.editedGoalMin - userProfile.glucoseLow) > 0.01F) {
      updatedUsers.put("goal_min", TextBuilder.create("")
          .append(userProfile.editedGoalMin).toString());
    } else {
      updatedUsers.put("goal_min", TextBuilder.create("").append(userProfile.glucoseLow).toString());
    }

    // "uom" carries the chosen unit only when it differs from the stored one, while "unit" below
    // always carries the stored glucose unit.
    if (userProfile.editedUseMmolUnits != userProfile.useMmolUnits) {
      updatedUsers.put("uom", userProfile.editedUseMmolUnits ? "mmol_l" : "mg_dl");
    } else {
      updatedUsers.put("uom", userProfile.getGlucoseUnit());
    }

    updatedUsers.put("unit", userProfile.getGlucoseUnit());

    if ((userProfile.editedHba1c.compareTo("") != 0)
        && (userProfile.editedHba1c.compareTo(userProfile.hba1c) != 0)) {
      updatedUsers.put("hba1c", userProfile.editedHba1c);
    } else {
      updatedUsers.put("hba1c", userProfile.hba1c);
    }
    // When no HbA1c is chosen and that differs from hasHba1c, "no_value" overrides whatever hba1c
    // was set above.
    if ((userProfile.editedHasHba1c != userProfile.hasHba1c) && !userProfile.editedHasHba1c) {
      updatedUsers.put("hba1c", "no_value");
    }
    // "treatment" is sent only when at least one item produced text, and "country" is passed
    // through only when it is non-empty.
    if (userProfile.editedTreatments.compareTo("") != 0) {
      updatedUsers.put("treatment", userProfile.editedTreatments);
    }
    if (userProfile.country.compareTo("") != 0) {
      updatedUsers.put("country", userProfile.country);
    }
    DataManager.getInstance(userContext).updateProfile(updatedUsers);

    // After the update is handed to DataManager, the settings screen is flagged so that it knows a
    // sync is still pending.
    if (this.settingsCallback != null) {
      Settings settings = (Settings) this.settingsCallback;
      settings.syncPending = true;
    }
  }

  @Override
  public void onClick(View view) {
    // Opens the date picker seeded from the stored birth date, or from 1 July 1980 when there is
    // none (month 6 is zero-based).
    if (view == birthDateField) {
      Objects.requireNonNull(DataManager.getInstance(getActivity().getApplicationContext()));
      final UserProfile userProfile = DataManager.instance.stats;

      int year = 1980;
      int month = 6;
      int day = 1;
      if (userProfile.birthDate != null) {
        year = Integer.parseInt(
            new SimpleDateFormat("yyyy", Locale.US)
            .format(userProfile.birthDate));
        month = Integer.parseInt(
            new SimpleDateFormat("MM", Locale.US)
            .format(userProfile.birthDate)) - 1;
        day = Integer.parseInt(
            new SimpleDateFormat("dd", Locale.US)
            .format(userProfile.birthDate));

        // Out-of-range parts fall back separately: the month to 1 (February), the day to 1, and
        // the year to 1980 when it lies outside 1900 to the current year.
        month = (month >= 0 && month <= 11) ? month : 1;
        day = (day >= 1 && day <= 31) ? day : 1;
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        year = (year >= 1900 && year <= currentYear) ? year : 1980;
      }

      new DatePickerFragment(this, year, month, day).show(getParentFragmentManager(), "datePicker");
    }
  }

  /**
   * Does nothing; the gender spinner registers this listener, so its focus changes have no effect.
   */
  @Override
  public void onFocusChange(View view, boolean hasFocus) {
  }
}
