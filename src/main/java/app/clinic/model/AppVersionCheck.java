package app.clinic.model;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.fenlevio.fenlevio.R;

import timber.log.Timber;

/**
 * Compares the installed app's version name with minVersion, sets owner.versionAccepted, then
 * broadcasts "appversionCheckDone".
 */
public class AppVersionCheck implements Runnable {

    public final DataManager owner;
    public final String minVersion;

    public AppVersionCheck(DataManager owner, String minVersion) {
        this.owner = owner;
        this.minVersion = minVersion;
    }

    @Override
    public void run() {
        boolean versionOk = true;
        try {
            PackageManager pm = owner.context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(owner.context.getPackageName(), 0);
            String versionString = pi.versionName;
            String[] versions = versionString.split("\\.");
            String[] minVersions = minVersion.split("\\.");

            // Both versions need exactly three dot-separated parts. If either does not, or
            // minVersion is empty, the user is told and versionAccepted is still set to true.
            if (minVersion.equals("") || minVersions.length != 3 || versions.length != 3) {
                Toast.makeText(owner.context,
                        owner.context.getResources().getString(R.string.could_not_retrieve_version_info) + " " + minVersion + " , " + versionString, Toast.LENGTH_LONG).show();
                owner.versionAccepted = true;
            } else {
                int[] yourV = DataManager.parseSwVersion(versionString);
                int[] minV = DataManager.parseSwVersion(minVersion);

                // The first differing part decides; equal versions are accepted
                for (int i = 0; i < yourV.length; i++) {
                    if (yourV[i] == minV[i]) {
                        continue;
                    }
                    // For example, parts 2,4,0 against minimum 2,3,9 pass at the second part,
                    // while 2,2,9 fails there.
                    if (yourV[i] < minV[i]) {
                        versionOk = false;
                    }
                    break;
                }

                if (versionOk) {
                    owner.versionAccepted = true;
                } else {
                    Toast.makeText(owner.context, owner.context.getResources().getString(R.string.app_version_to_old) +
                            ":" + minVersion + "\n" + owner.context.getResources().getString(R.string.app_version_is) + " " + versionString + "\n" +
                            owner.context.getResources().getString(R.string.you_should_update), Toast.LENGTH_LONG).show();
                    owner.versionAccepted = false;
                }
            }
        } catch (Exception e) {
            Timber.e(e);
            Toast.makeText(owner.context, owner.context.getResources().getString(R.string.could_not_retrieve_version_info), Toast.LENGTH_LONG).show();
            owner.versionAccepted = true;
        }
        // Runs on every path, after versionAccepted has been set, so listeners see the result.
        owner.broadcast("appversionCheckDone", "");
    }
}
