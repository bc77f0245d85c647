/*
 * Inflates the settings submenu layout and nothing else; it keeps no state and attaches no
 * listeners of its own.
 */
package app.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.fenlevio.fenlevio.R;

public class SettingsSubmenuFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_submenu, container, false);
    }
}
