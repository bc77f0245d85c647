/*
 * Shows the start-upload screen and hides its first-time upload text once the stored profile has a
 * start date.
 */
package app.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.clinic.model.DataManager;
import app.clinic.model.UserProfile;
import com.fenlevio.fenlevio.R;

import java.util.Objects;

public class StartUploadFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_start_upload, container, false);

        // The context comes from the container, so this view must be inflated into a parent.
        // getInstance runs first so the static instance is set before stats is read.
        Objects.requireNonNull(DataManager.getInstance(container.getContext()));
        UserProfile profile = DataManager.instance.stats;
        TextView firstTimeUploadText = root.findViewById(R.id.txtFirstTimeUpload);

        if (profile != null && profile.startDate != null) {
            firstTimeUploadText.setVisibility(View.GONE);
        }

        return root;
    }
}
