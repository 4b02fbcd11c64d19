/*
 * Runs the package scan off the main thread and applies the result on it. doInBackground filters
 * PackageManager's installed list, and onPostExecute then stores it in
 * MainActivity.installedPackages before calling showAppList and stopRefreshing, in that order.
 */
package app.ui.fragments.tasks;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import today.whatsfunny.forcestopnoroot.activities.MainActivity;

/**
 * Reads the installed packages in the background and hands them to MainActivity, which then
 * shows them and ends the refresh spinner.
 */
public class RefreshPackagesTask extends AsyncTask<Void, Void, List<PackageInfo>> {
    private final MainActivity mainActivity;

    public RefreshPackagesTask(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /**
     * System apps are left out unless the switch has set isShowSystemApps. This app is always left
     * out: stopping it would end the run.
     */
    @Override
    protected List<PackageInfo> doInBackground(Void... params) {
        // Read once per scan, so a switch change made during the scan shows only on the next
        // refresh.
        boolean showSystemApps = mainActivity.preferences.getBoolean("isShowSystemApps", false);
        List<PackageInfo> packages = new ArrayList<>();
        // Flags 0 asks for no extra details; only packageName and applicationInfo are read.
        for (PackageInfo packageInfo : mainActivity.packageManager.getInstalledPackages(0)) {
            // Any package with FLAG_SYSTEM set counts as a system app. With the switch off, such a
            // package fails the first test and is dropped.
            boolean isSystemApp = (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            if ((showSystemApps || !isSystemApp)
                    && !packageInfo.packageName.equals(mainActivity.getPackageName())) {
                packages.add(packageInfo);
            }
        }
        return packages;
    }

    @Override
    protected void onPostExecute(List<PackageInfo> packages) {
        MainActivity.installedPackages = packages;
        mainActivity.showAppList();
        mainActivity.stopRefreshing();
    }
}
