/*
 * Inflates the login form, keeps its username and password fields in public fields for other code
 * to read, and makes the logo in the action bar's custom view visible.
 */
package app.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.fenlevio.fenlevio.R;

public class LoginFragment extends Fragment {

    public EditText usernameField;
    public EditText passwordField;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_login, container, false);
        usernameField = (EditText) root.findViewById(R.id.textUsername);
        passwordField = (EditText) root.findViewById(R.id.textPassword);

        // Any step of this lookup can come back null: no support action bar, no custom view, or no
        // logo inside it. The logo is shown only when the whole chain resolves. The host must be
        // an AppCompatActivity for the cast.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        View customView = null;
        if (actionBar != null) {
            customView = actionBar.getCustomView();
        }
        ImageView logo = null;
        if (customView != null) {
            logo = (ImageView) customView.findViewById(R.id.actionbar_fenlevio_logo);
        }
        if (logo != null) {
            logo.setVisibility(View.VISIBLE);
        }

        return root;
    }
}
