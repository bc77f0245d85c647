/*
 * Collects gender, weight and height for the second account-creation step. The weight and height
 * fields can't be typed into. Instead, gaining focus opens a WeightDialog or HeightDialog, each
 * given the unitIsMetric preference. weightKg and heightCm hold the values as whole metric
 * numbers. showMeasurements writes them into the fields, either in metric or in pounds and
 * feet-and-inches, depending on the same preference.
 */
package app.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.fenlevio.fenlevio.R;
import com.fenlevio.fenlevio.utils.NoDefaultSpinner;

public class CreateUserStep2Fragment extends Fragment {
    /**
     * Both are whole centimetres and kilograms and start at 0, which showMeasurements prints
     * unchanged.
     */
    public int heightCm = 0;
    public int weightKg = 0;
    public NoDefaultSpinner genderSpinner;
    public EditText weightField;
    public EditText heightField;
    public Button nextButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_user_step2, container, false);
        genderSpinner = (NoDefaultSpinner) view.findViewById(R.id.create_user_gender);
        weightField = (EditText)view.findViewById(R.id.create_user_weight);
        nextButton = (Button)view.findViewById(R.id.btn_next_user_create_step_2);
        // With no key listener, typing does nothing, and focusing the field opens the weight
        // dialog instead.
        weightField.setKeyListener(null);
        weightField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    FragmentManager fragmentManager = getParentFragmentManager();
                    WeightDialog weightDialog = new WeightDialog();
                    weightDialog.show(fragmentManager, "getweight");
                    // Preferences are read in private mode, and unitIsMetric counts as true when
                    // it was never set.
                    boolean isMetric = getActivity().getSharedPreferences("com.fenlevio.fenlevio", 0).getBoolean("unitIsMetric", true);
                    // metric is assigned after show is called on the dialog.
                    weightDialog.metric = isMetric;
                }
            }
        });
        heightField = (EditText)view.findViewById(R.id.create_user_height);
        heightField.setKeyListener(null);
        heightField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    FragmentManager fragmentManager = getParentFragmentManager();
                    HeightDialog heightDialog = new HeightDialog();
                    boolean isMetric = getActivity().getSharedPreferences("com.fenlevio.fenlevio", 0).getBoolean("unitIsMetric", true);
                    heightDialog.show(fragmentManager, "getheight");
                    heightDialog.metric = isMetric;
                }
            }
        });
        // Dropdown for the gender spinner
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                getActivity(),
                R.array.genders_array,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        genderSpinner.setAdapter(adapter);

        return view;
    }

    public void showMeasurements() {
        boolean isMetric = getActivity().getSharedPreferences("com.fenlevio.fenlevio", 0).getBoolean("unitIsMetric", true);
        if (isMetric) {
            String weightString = "" + weightKg + " " + getResources().getString(R.string.kg);
            String heightString = "" + heightCm + " " + getResources().getString(R.string.cm);
            weightField.setText(weightString);
            heightField.setText(heightString);
        } else {
            // Weight converts at 2.2 lb per kg and is rounded, so 70 kg shows 154. Height is
            // rounded to whole inches, then split into feet and inches: 180 cm gives 70.87,
            // rounded to 71, shown as 5' 11".
            String weightString = "" + Math.round(weightKg * 2.2) + " " + getResources().getString(R.string.lbs);
            weightField.setText(weightString);
            int heightInInches = (int) Math.round(heightCm / 2.54);
            String heightString = "" + (heightInInches / 12) + "' " + (heightInInches % 12) + "\"";
            heightField.setText(heightString);
        }
    }
}
