/*
 * Shows a scrolling list of countries and an optional close button. onCreate reads the
 * close-button flag from the fragment arguments. onCreateView then builds the list with a
 * CountryAdapter that reports to the host activity, and sets the button's visibility from that
 * flag. The host must be a Login activity that implements ResultListener, because both the adapter
 * and the close handler cast to them.
 */
package app.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.clinic.model.ResultListener;
import app.ui.CountryAdapter;
import com.fenlevio.fenlevio.R;
import com.fenlevio.fenlevio.activities.Login;

public class CountrySelectionFragment extends Fragment {

    public boolean showCloseButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag is read here, before onCreateView runs, so the visibility step can use it. A
        // missing key yields false, which hides the button.
        showCloseButton = getArguments().getBoolean("enable_close_button");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_country_selection, container, false);
        CountryAdapter adapter = new CountryAdapter(getActivity(), (ResultListener) getActivity());
        RecyclerView recyclerView = rootView.findViewById(R.id.country_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        Button closeButton = rootView.findViewById(R.id.btn_close_country_selection);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Login)getActivity()).showLoginFragment();
            }
        });

        if (showCloseButton) {
            closeButton.setVisibility(View.VISIBLE);
        } else {
            closeButton.setVisibility(View.GONE);
        }

        return rootView;
    }
}
