/*
 * Maps the chosen settings row to a new fragment and swaps it into the settings container, with
 * slide animations and a back stack entry. It then records the fragment as
 * Settings.currentFragment and retitles the action bar. The profile screen receives the callback
 * passed in, and the share list fragment is also kept in Settings.shareListFragment.
 */
package app.actions;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.fenlevio.fenlevio.R;
import com.fenlevio.fenlevio.activities.Settings;

import app.api.contract.ApiMarker;
import app.ui.fragments.AboutFragment;
import app.ui.fragments.PrivacySettingsFragment;
import app.ui.fragments.ShareListFragment;
import app.ui.fragments.UserProfileFragment;
import common.util.helper.AppHelper;

/**
 * Opens the screen of a settings row in settings_main_view, on the back stack, and titles the
 * action bar with the row's title.
 */
public class OpenSettingRunnable implements Runnable {

    public final Settings settings;
    public final Settings.SettingsItem item;
    public final ApiMarker callback;
    public final String title;

    public OpenSettingRunnable(Settings settings, Settings.SettingsItem item, ApiMarker callback, String title) {
        this.settings = settings;
        this.item = item;
        this.callback = callback;
        this.title = title;
    }

    @Override
    public void run() {
        Fragment fragment;
        switch (item) {
            case MY_PROFILE:
                UserProfileFragment profileFragment = new UserProfileFragment();
                profileFragment.settingsCallback = callback;
                fragment = profileFragment;
                break;
            case SHARE_DATA:
                settings.shareListFragment = new ShareListFragment();
                fragment = settings.shareListFragment;
                break;
            case PRIVACY:
                fragment = new PrivacySettingsFragment();
                break;
            case ABOUT:
                fragment = new AboutFragment();
                break;
            default:
                // Any other row opens no screen: the method returns before a transaction begins,
                // so neither currentFragment nor the action bar changes.
                return;
        }

        FragmentTransaction ft = settings.getSupportFragmentManager().beginTransaction();
        // The four animations are the enter and exit pair for this change and the reverse pair
        // played when the back stack is popped.
        ft.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left, R.animator.slide_in_left, R.animator.slide_out_right);
        ft.replace(R.id.settings_main_view, fragment, null);
        // With this entry, back returns to the previous settings screen.
        ft.addToBackStack(null);
        ft.commit();
        // currentFragment is set as soon as the commit is scheduled; commit runs later on the main
        // thread, so the fragment may not yet be attached here.
        settings.currentFragment = fragment;

        AppHelper.updateActionBar(settings, true, title, settings.getString(R.string.action_settings));
    }
}
