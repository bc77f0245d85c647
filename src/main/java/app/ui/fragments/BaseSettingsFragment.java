/*
 * Shows the settings list from its own layout and passes the position of a tapped row to the
 * hosting activity, which must implement OnSettingSelectedListener.
 */
package app.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.fenlevio.fenlevio.R;
import timber.log.Timber;

public class BaseSettingsFragment extends ListFragment {

    public interface OnSettingSelectedListener {
        void onSettingSelected(int position);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_base_settings,
                container, false);
        return v;
    }

    @Override
    public void onListItemClick(ListView l, View v, int pos, long id) {
        try {
            // The host is looked up on every click; a host without the interface only logs an
            // error, and the tap is ignored.
            OnSettingSelectedListener selectListener = (OnSettingSelectedListener) getActivity();
            selectListener.onSettingSelected(pos);
        }
        catch (ClassCastException ex) {
            Timber.e("Bad cast in BaseSettingsFragment, attached activity does not implement interface correctly!");
        }

    }
}
