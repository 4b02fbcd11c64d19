/*
 * Turns the list given to setPackages into rows and binds each row's tick to MainActivity's
 * preferences. setPackages has to run before the view is created, because onViewCreated builds the
 * adapter from that copy and uses mainActivity for the context, packageManager and preferences.
 * With no list it sets no adapter at all. The ListView recycles rows, so getView rebinds the
 * label, the name and the tick on every call.
 */
package app.ui.fragments;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.List;

import today.whatsfunny.forcestopnoroot.R;
import today.whatsfunny.forcestopnoroot.activities.MainActivity;

/**
 * One row per package: its label, its name and a tick. The tick is the ForceStopPerf preference
 * under the package name that MainActivity's force-stop run reads, ticked by default.
 */
public class AppListFragment extends ListFragment {
    /**
     * Private copy of the caller's list; null until setPackages runs.
     */
    private List<PackageInfo> packages;
    private MainActivity mainActivity;

    /** The list is copied: a run removes packages from MainActivity.installedPackages. */
    public void setPackages(List<PackageInfo> packages, MainActivity mainActivity) {
        this.packages = new ArrayList<>(packages);
        this.mainActivity = mainActivity;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A fragment that the system recreates has no packages; the next refresh replaces it.
        if (packages == null) {
            return;
        }
        // Resource id 0 is never used: getView inflates app_list_item itself and never falls back
        // to the default row builder.
        setListAdapter(new ArrayAdapter<PackageInfo>(mainActivity, 0, packages) {
            @Override
            public View getView(int position, View row, ViewGroup parent) {
                // Only a null row is inflated; attachToRoot is false because the ListView adds the
                // row itself.
                if (row == null) {
                    row = LayoutInflater.from(getContext()).inflate(R.layout.app_list_item, parent, false);
                }
                final PackageInfo packageInfo = getItem(position);
                ((TextView) row.findViewById(R.id.appLabel))
                        .setText(packageInfo.applicationInfo.loadLabel(mainActivity.packageManager));
                ((TextView) row.findViewById(R.id.appPackageName)).setText(packageInfo.packageName);
                CheckBox tick = row.findViewById(R.id.appTick);
                // A reused row must not store its old package's tick under the new one.
                tick.setOnCheckedChangeListener(null);
                // The state is set while no listener is attached, so this write is not stored
                // back.
                tick.setChecked(mainActivity.preferences.getBoolean(packageInfo.packageName, true));
                tick.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // packageInfo is final for each call, so each listener writes under the
                        // package its row was last bound to. apply updates the in-memory
                        // preferences at once and writes to disk in the background.
                        mainActivity.preferences.edit().putBoolean(packageInfo.packageName, isChecked).apply();
                    }
                });
                return row;
            }
        });
    }
}
