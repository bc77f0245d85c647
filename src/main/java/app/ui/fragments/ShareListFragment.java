/*
 * Lists the clinics the user shares data with, taken from the profile's shared clinics, and routes
 * to a detail screen or to the add-clinic screen. The host activity is cached in onAttach. When it
 * is the Settings activity, its first menu item is shown while this view exists and hidden again
 * in onDestroyView. Item clicks and the add-clinic route both post a fragment transaction to the
 * main looper that replaces the settings container and adds to the back stack. pendingClinicCheck
 * lets a caller ask for the limit check to run when the view is next built.
 */
package app.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import app.clinic.model.ClinicInfo;
import app.clinic.model.DataManager;
import app.clinic.model.UserProfile;
import app.ui.ClinicAdapter;
import com.fenlevio.fenlevio.R;
import com.fenlevio.fenlevio.activities.Settings;

import java.util.Objects;

public class ShareListFragment extends ListFragment {

    public Activity activity;
    public ClinicAdapter adapter;
    /**
     * Nothing here sets it to true. onCreateView consumes it, calling checkClinicLimit at most
     * once and clearing it either way.
     */
    public boolean pendingClinicCheck = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Cached here so onCreateView and onDestroyView can test for a Settings host. The cast
        // requires the context to be an Activity.
        activity = (Activity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Show the first menu item of the settings screen.
        if (activity.getClass() == Settings.class && ((Settings) activity).menu != null) {
            ((Settings) activity).menu.getItem(0).setVisible(true);
        }

        // Load existing clinics.
        adapter = new ClinicAdapter(getActivity().getApplicationContext());

        Objects.requireNonNull(DataManager.getInstance(getActivity().getApplicationContext()));
        UserProfile stats = DataManager.instance.stats;

        // Clinics are copied one by one, by index, into the adapter's own list. The list therefore
        // shows the profile as it stood when the view was built, and later profile changes need a
        // rebuild.
        for (int i = 0; i < stats.sharedClinics.size(); i++) {
            ClinicInfo clinic = stats.getSharedClinic(i);
            adapter.clinics.add(clinic);
            adapter.notifyDataSetChanged();
        }

        setListAdapter(adapter);

        View root = inflater.inflate(R.layout.fragment_settings_share, container, false);

        // Show the 'no clinics' message if needed.
        TextView txtNoElements = (TextView) root.findViewById(R.id.noActiveClinicsText);
        if (adapter.getCount() > 0) {
            txtNoElements.setVisibility(View.GONE);
        } else {
            txtNoElements.setVisibility(View.VISIBLE);
        }

        // Check the clinic limit if a check is pending and no clinics are listed.
        if (pendingClinicCheck && adapter.getCount() == 0) {
            checkClinicLimit();
        } else {
            pendingClinicCheck = false;
        }
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Hide the first menu item of the settings screen again.
        if (activity.getClass() == Settings.class && ((Settings) activity).menu != null) {
            ((Settings) activity).menu.getItem(0).setVisible(false);
        }
    }

    @Override
    public void onListItemClick(ListView list, View v, int position, long id) {

        // The transaction is posted rather than run inline, so it executes on a later main-loop
        // pass after the click dispatch finishes.
        Handler handler = new Handler(activity.getApplicationContext().getMainLooper());

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                FragmentManager sfm = getParentFragmentManager();
                Objects.requireNonNull(sfm);
                FragmentTransaction ft = sfm.beginTransaction();

                ft.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left, R.animator.slide_in_left, R.animator.slide_out_right);
                ShareDetailsFragment detailsFragment = new ShareDetailsFragment();
                Objects.requireNonNull(DataManager.getInstance(activity.getApplicationContext()));
                // position is used as an index into the profile's shared clinics. This matches the
                // adapter only while both keep the order they had when the list was built.
                detailsFragment.clinic = DataManager.instance.stats.getSharedClinic(position);
                ft.replace(R.id.settings_main_view, detailsFragment, null);
                ft.addToBackStack(null);
                ft.commit();
            }
        };

        handler.post(runnable);
    }

    public void checkClinicLimit() {
        // Cleared first so each request runs one check, even when it returns early with the error
        // dialog.
        pendingClinicCheck = false;

        // Show an error message if the user already shares with 2 clinics.
        if (adapter.getCount() == 2) {
            // The error dialog has a single button that only closes it, and the method returns
            // without opening the add screen.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getResources().getString(R.string.error));
            builder.setMessage(getResources().getString(R.string.cannot_connect_to_more_clinics));
            builder.setCancelable(true);
            builder.setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    dialog.cancel();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();

            return;
        }

        // Redirect to the fragment used to create a clinic.
        Handler handler = new Handler(activity.getApplicationContext().getMainLooper());

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                FragmentManager sfm = getParentFragmentManager();
                Objects.requireNonNull(sfm);
                FragmentTransaction ft = sfm.beginTransaction();

                // This transition slides vertically, unlike the sideways slide used for clinic
                // details.
                ft.setCustomAnimations(R.animator.slide_in_bottom, R.animator.slide_out_top, R.animator.slide_in_top, R.animator.slide_out_bottom);
                AddClinicFragment addClinicFragment = new AddClinicFragment();
                ft.replace(R.id.settings_main_view, addClinicFragment, null);
                ft.addToBackStack(null);
                ft.commit();
            }
        };

        handler.post(runnable);
    }
}
