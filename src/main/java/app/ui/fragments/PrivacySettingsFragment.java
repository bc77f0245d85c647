/*
 * Builds the privacy settings screen from the stored user profile: a list of per-type consents, a
 * marketing-consent switch that saves every change, and two buttons that open the terms or privacy
 * document. The profile comes from the DataManager singleton, which getInstance must set up before
 * the static instance field is read. Clicks on both document buttons reach onClick, which swaps
 * the settings container for a document fragment on the back stack. onDestroy unregisters the
 * broadcast receiver held by the consent adapter, when one was created.
 */
package app.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.clinic.model.ConsentInfo;
import app.clinic.model.DataManager;
import app.clinic.model.UserProfile;
import app.ui.ConsentAdapter;
import app.ui.legal.PrivacyNoticeFragment;
import app.ui.legal.TermsFragment;
import common.util.helper.AppHelper;
import logging.core.AppLog;
import com.fenlevio.fenlevio.R;

import java.util.ArrayList;
import java.util.Objects;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class PrivacySettingsFragment extends Fragment
        implements View.OnClickListener {
    public ConsentAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_settings_privacy, container, false);

        // getInstance is called for its setup; its result is only null-checked. The profile is
        // then read from the static instance field, so this call must come first.
        Objects.requireNonNull(DataManager.getInstance(getActivity()));
        UserProfile profile = DataManager.instance.stats;
        Objects.requireNonNull(profile);
        ArrayList<ConsentInfo> consentList = new ArrayList<>(profile.consentsByType.values());

        RecyclerView consentRecyclerView = root.findViewById(R.id.consent_recycler_view);
        // With no consents, the section is hidden and adapter stays null. onDestroy() checks for that
        // null.
        if (consentList.isEmpty()) {
            root.findViewById(R.id.data_auth_title).setVisibility(View.GONE);
            root.findViewById(R.id.data_auth_disclaimer).setVisibility(View.GONE);
            consentRecyclerView.setVisibility(View.GONE);
        } else {
            consentRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            adapter = new ConsentAdapter(consentList, (AppCompatActivity) getActivity(), getParentFragmentManager());
            consentRecyclerView.setAdapter(adapter);
        }

        root.findViewById(R.id.btn_terms_and_condition).setOnClickListener(this);
        root.findViewById(R.id.btn_privacy_notice).setOnClickListener(this);

        SwitchCompat receive_info_switch = root.findViewById(R.id.switch_receive_product_info);

        Objects.requireNonNull(DataManager.getInstance(getActivity()));
        final UserProfile userProfile = DataManager.instance.stats;
        ConsentInfo marketingConsent = userProfile.marketingConsent;
        // With no stored marketing consent, a fresh ConsentInfo is built locally. It is saved only
        // through saveConsent, once the switch changes.
        if (marketingConsent == null) {
            marketingConsent = new ConsentInfo("marketing", false, "agreed", "");
        }

        // The switch is checked only for the exact string "agreed"; any other value, "disagreed"
        // included, leaves it off. setChecked runs before the listener is attached, so this
        // initial state is not saved back.
        receive_info_switch.setChecked(marketingConsent.consent.equals("agreed"));

        // A final copy is needed because the anonymous listener can capture only effectively final
        // locals, and marketingConsent is reassigned above.
        final ConsentInfo _marketingConsent = marketingConsent;
        receive_info_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle changes the same ConsentInfo in place and saves it at once. For
                // example, switching off sets consent to "disagreed" and passes it to saveConsent.
                _marketingConsent.consent = isChecked ? "agreed" : "disagreed";
                userProfile.saveConsent(getActivity(), _marketingConsent);
            }
        });

        AppHelper.updateActionBar((AppCompatActivity) getActivity(), true, getResources().getString(R.string.settings_privacy), getResources().getString(R.string.action_settings));

        return root;
    }

    @Override
    public void onDestroy()  {
        // The receiver is unregistered with the same context the adapter holds, before the
        // superclass teardown.
        if (adapter != null) {
            LocalBroadcastManager.getInstance(adapter.context).unregisterReceiver(adapter.receiver);
        }
        super.onDestroy();
    }


    @Override
    public void onClick(View v) {
        FragmentManager sfm;
        FragmentTransaction ft;
        Fragment documentFragment;

        // Both cases run the same steps with a different document fragment, URL argument and
        // title. Each slides the document in over the settings container and adds the transaction
        // to the back stack, so Back returns to this screen.
        switch (v.getId()) {
            case R.id.btn_terms_and_condition:
                sfm = getParentFragmentManager();
                Objects.requireNonNull(sfm);
                ft = sfm.beginTransaction();

                ft.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left, R.animator.slide_in_left, R.animator.slide_out_right);
                documentFragment = new TermsFragment();
                Bundle argTnC = new Bundle();
                argTnC.putString("URL", "https://docs.company.example/docs/gtc.pdf");
                documentFragment.setArguments(argTnC);
                ft.replace(R.id.settings_main_view, documentFragment, null);
                ft.addToBackStack(null);
                ft.commit();

                AppHelper.updateActionBar((AppCompatActivity) getActivity(), true, getString(R.string.terms_and_conditions), getString(R.string.action_settings));

                break;

            case R.id.btn_privacy_notice:
                sfm = getParentFragmentManager();
                Objects.requireNonNull(sfm);
                ft = sfm.beginTransaction();

                ft.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left, R.animator.slide_in_left, R.animator.slide_out_right);
                documentFragment = new PrivacyNoticeFragment();
                Bundle argPrivacy = new Bundle();
                argPrivacy.putString("URL", "https://www.company.example/privacy/");
                documentFragment.setArguments(argPrivacy);
                ft.replace(R.id.settings_main_view, documentFragment, null);
                ft.addToBackStack(null);
                ft.commit();

                AppHelper.updateActionBar((AppCompatActivity) getActivity(), true, getString(R.string.privacy_notice), getString(R.string.action_settings));

                break;

            // Any other view id is only logged; the click has no other effect.
            default:
                AppLog.log("onClick: unknown button with id %d clicked", v.getId());
                break;
        }
    }
}
