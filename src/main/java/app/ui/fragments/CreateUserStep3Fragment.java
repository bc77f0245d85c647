/*
 * Fills the choice widgets of the third account-creation step: a diabetes type spinner, a
 * year-of-debut spinner, an hba1c spinner and a multiple-choice treatment list. Choosing the last
 * diabetes type hides the year, hba1c and treatment controls along with the treatment label. Any
 * other type shows them again. The selections stay in the public widget fields, and nothing in
 * this class reads them.
 */
package app.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenlevio.fenlevio.R;
import com.fenlevio.fenlevio.utils.NoDefaultSpinner;

import java.util.ArrayList;
import java.util.Calendar;

public class CreateUserStep3Fragment extends Fragment {

    public NoDefaultSpinner yearOfDebutSpinner;
    public NoDefaultSpinner hba1cSpinner;
    public NoDefaultSpinner diabetesTypeSpinner;
    public ListView treatmentsList;
    public LinearLayout hba1cContainer;
    /**
     * First year offered in the year-of-debut spinner; the list runs from here up to the current
     * year, inclusive.
     */
    public int minYear = 1900;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_user_step3, container, false);
        yearOfDebutSpinner = (NoDefaultSpinner) view.findViewById(R.id.create_user_year_of_debut);
        final TextView treatmentsListLabel = (TextView) view.findViewById(R.id.create_user_treatments_label);
        hba1cSpinner = (NoDefaultSpinner) view.findViewById(R.id.create_user_hba1c);
        ArrayList<String> hba1cValues = new ArrayList<String>();
        // Position 0 holds the not-set label and positions 1 to 101 hold 20 to 120, so a selected
        // position p above 0 means the value p + 19; position 1 is 20 and position 101 is 120.
        hba1cValues.add(getResources().getString(R.string.not_set));
        for (int i = 20; i <= 120; i++) {
            hba1cValues.add("" + i);
        }
        ArrayAdapter<String> hba1cAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, hba1cValues);
        hba1cAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        hba1cSpinner.setAdapter(hba1cAdapter);
        hba1cContainer = (LinearLayout)view.findViewById(R.id.create_user_hba1c_container);
        treatmentsList = (ListView) view.findViewById(R.id.create_user_treatments);
        ArrayAdapter<CharSequence> treatmentAdapter = ArrayAdapter.createFromResource(
                getActivity(),
                R.array.treatment_array,
                android.R.layout.simple_list_item_multiple_choice);
        // Multiple choice lets several treatments stay checked at once; they are read back as
        // checked item positions in treatment_array order.
        treatmentsList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        treatmentsList.setAdapter(treatmentAdapter);
        treatmentsList.setFocusable(false);
        ArrayList<String> years = new ArrayList<String>();
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        // With minYear 1900 the spinner has thisYear - 1899 entries, and position p means year
        // 1900 + p.
        for (int i = minYear; i <= thisYear; i++) {
            years.add("" + i);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, years);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        yearOfDebutSpinner.setAdapter(adapter);

        // Diabetes type selector
        diabetesTypeSpinner = (NoDefaultSpinner) view.findViewById(R.id.create_user_diabetes_type);
        final ArrayAdapter<CharSequence> diabetesTypeAdapter = ArrayAdapter.createFromResource(
                getActivity(),
                R.array.diabetes_type_array,
                android.R.layout.simple_spinner_item);
        diabetesTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        diabetesTypeSpinner.setAdapter(diabetesTypeAdapter);
        diabetesTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The check is by position against the adapter's count, so it is tied to whichever
                // entry comes last in diabetes_type_array. Reordering that array changes which
                // type hides the controls.
                if (i == diabetesTypeAdapter.getCount() - 1 ) {
                    treatmentsList.setVisibility(View.GONE);
                    yearOfDebutSpinner.setVisibility(View.GONE);
                    hba1cContainer.setVisibility(View.GONE);
                    treatmentsListLabel.setVisibility(View.GONE);
                } else {
                    treatmentsList.setVisibility(View.VISIBLE);
                    yearOfDebutSpinner.setVisibility(View.VISIBLE);
                    hba1cContainer.setVisibility(View.VISIBLE);
                    treatmentsListLabel.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        return view;
    }
}
