/*
 * Builds the landing screen from AppHelper data: the logo and name of the stored server country,
 * and a button that asks the Login activity to open user creation. The top bar and login buttons
 * are hidden when the stored credentials pass hasFirstAndSecond() and an internet connection is
 * present, and shown in every other case.
 */
package app.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.fenlevio.fenlevio.R;
import com.fenlevio.fenlevio.activities.Login;

import java.util.Objects;

import app.clinic.model.ServerCountry;
import common.util.helper.AppHelper;

public class LandingFragment extends Fragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View mainView = inflater.inflate(R.layout.fragment_landing_screen, container, false );
        View btnSignIn = mainView.findViewById(R.id.btn_open_country_selection);
        // The host must be the Login activity; the cast fails for any other host.
        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Login)getActivity()).showCreateUserFragment(true);
            }
        });
        ServerCountry country = AppHelper.getServerCountry(getActivity());
        ImageView countryLogo = mainView.findViewById(R.id.country_logo);
        TextView countryLabel = mainView.findViewById(R.id.country_label);
        // The country supplies resource ids for both the logo drawable and the label string.
        countryLogo.setImageDrawable(ResourcesCompat.getDrawable(getResources(), country.imageResourceId, null));
        countryLabel.setText(country.labelResourceId);
        LinearLayout top = mainView.findViewById(R.id.login_top_bar);
        LinearLayout bottom = mainView.findViewById(R.id.login_buttons);
        // Both checks must pass to hide the bars; if either fails, both bars stay visible.
        if(AppHelper.getStoredCredentials(getActivity()).hasFirstAndSecond() && AppHelper.hasInternetConnection(Objects.requireNonNull(getActivity()))){
            top.setVisibility(View.GONE);
            bottom.setVisibility(View.GONE);
        } else {
            top.setVisibility(View.VISIBLE);
            bottom.setVisibility(View.VISIBLE);
        }
        return mainView;
    }
}
