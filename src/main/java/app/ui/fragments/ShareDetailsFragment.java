/*
 * Shows one shared clinic's id and description and lets the user stop sharing with it. Stopping
 * asks for confirmation in a dialog. On confirm, the clinic is removed from the profile's shared
 * list and the list is saved. The fragment then pops itself off the back stack.
 */
package app.ui.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.clinic.model.ClinicInfo;
import app.clinic.model.DataManager;
import app.clinic.model.UserProfile;
import com.fenlevio.fenlevio.R;

import java.util.Objects;

public class ShareDetailsFragment extends Fragment {
    /**
     * Must be set directly by the creating code before the view is built, since onCreateView reads
     * it at once. Because it is not passed through arguments, it is not restored when the fragment
     * is recreated.
     */
    public ClinicInfo clinic;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_share_details, container, false);
        TextView idText = (TextView) view.findViewById(R.id.clinicId);
        TextView descriptionText = (TextView) view.findViewById(R.id.clinicDescription);
        Button stopButton = (Button) view.findViewById(R.id.stopSharing);

        idText.setText(clinic.clinicId);
        descriptionText.setText(clinic.clinicDescription);

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getResources().getString(R.string.stop_sharing));
                builder.setMessage(getResources().getString(R.string.remove_clinic_body));
                builder.setCancelable(true);
                builder.setPositiveButton(getResources().getString(R.string.stop_sharing), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Objects.requireNonNull(DataManager.getInstance(getActivity().getApplicationContext()));
                        UserProfile stats = DataManager.instance.stats;
                        Context context = getActivity().getApplicationContext();
                        // Removal matches the clinic by equals. The saved list is whatever
                        // remains, and nothing changes when the clinic is not in it.
                        stats.sharedClinics.remove(clinic);
                        stats.saveSharedClinics(context);

                        dialog.cancel();

                        // Popping the back stack returns to the screen that pushed this one, such
                        // as the ShareListFragment list.
                        getParentFragmentManager().popBackStack();
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        return view;
    }
}
