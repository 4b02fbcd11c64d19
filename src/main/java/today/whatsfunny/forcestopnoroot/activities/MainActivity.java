/*
 * Lists installed packages and force-stops the selected ones one at a time through the system
 * app-details screen, with banner and interstitial ads around it. The floating button checks that
 * this app's accessibility service is enabled and that at least one package is selected, then sets
 * forceStopPending and opens the first package's details screen. Each later onResume during the
 * run opens the next package, until none are left; the run then ends with a list refresh and an
 * interstitial. The static fields forceStopPending, showMainOnConnect and nodeDumpLog are shared
 * with ForceStopAccessibilityService.
 */
package today.whatsfunny.forcestopnoroot.activities;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.ui.fragments.AppListFragment;
import app.ui.fragments.TutorialDialogFragment;
import app.ui.fragments.WarningDialogFragment;
import app.ui.fragments.tasks.RefreshPackagesTask;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import today.whatsfunny.forcestopnoroot.R;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Holds one flag per package name, read with default true, so a package with no stored entry
     * is force-stopped; also holds the isShowSystemApps flag.
     */
    public SharedPreferences preferences;
    /**
     * Set by the accessibility service to the text of the last button node it found; it is
     * gzip-compressed and Base64-encoded into the feedback email.
     */
    public static String nodeDumpLog = "";

    public SwipeRefreshLayout refreshLayout;
    public InterstitialAd interstitialAd;
    public AdView adView;
    /**
     * Used inside the anonymous listeners below, where this would refer to the listener instead of
     * the activity.
     */
    public Context context = this;
    public PackageManager packageManager;
    /**
     * When true, the accessibility service clears it on connecting and brings this activity back
     * to the front.
     */
    public static boolean showMainOnConnect = false;
    /**
     * True while a force-stop run is in progress; the accessibility service ignores all events
     * while it is false, and onResume and onPause behave differently while it is true.
     */
    public static boolean forceStopPending = false;
    /**
     * Static and replaced with an empty list in onCreate; forceStopNextPackage removes each
     * package it opens, so during a run it shrinks to the packages not yet handled.
     */
    public static List<PackageInfo> installedPackages;

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_share) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_message));
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share_title)));
        } else if (id == R.id.nav_feedback) {
            String versionName;
            try {
                // The version name goes into the report; if the lookup fails, the literal text
                // null is used.
                versionName = packageManager.getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                versionName = "null";
            }

            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse("mailto:"));
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ "feedback@support.example" });
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[Force Stop!]");
            String emailBody = "[Describe your problem here]\n\n\n\n\n\n\n\n\n\n" +
                    "-----------------------------------------------\n" +
                    "PLEASE DO NOT REMOVE THE INFORMATION BELOW\n" +
                    "-----------------------------------------------\n" +
                    "Version: " + versionName + "\n" +
                    "Android version: " + Build.VERSION.SDK_INT + "\n" +
                    "Device:" + Build.MANUFACTURER + " " + Build.MODEL + " \n";
            // Base64.DEFAULT wraps its output into lines, so a long dump spans several lines of
            // the email body.
            emailBody += Base64.encodeToString(getCompressed(nodeDumpLog), Base64.DEFAULT) + "\n" +
                    "-----------------------------------------------\n";
            emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);

            // With no app able to handle the mailto intent, the method returns false early, which
            // also skips closing the drawer below.
            if (emailIntent.resolveActivity(packageManager) != null) {
                startActivity(emailIntent);
            } else {
                Toast.makeText(this, R.string.missing_email_client, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    /**
     * Gzips the UTF-8 bytes of input. If anything throws, it returns the raw bytes in the platform
     * default charset, so the caller always gets an array. Empty input still yields a gzip header
     * and trailer.
     */
    private byte[] getCompressed(String input) {
        ByteArrayOutputStream rstBao = new ByteArrayOutputStream(input.length());
        byte[] compressed;
        try
        {
            GZIPOutputStream zos = new GZIPOutputStream(rstBao);
            zos.write(input.getBytes("UTF-8"));
            // The stream must be closed before toByteArray, because closing finishes the deflater
            // and writes the gzip trailer; reading earlier gives a truncated stream.
            zos.close();

            compressed = rstBao.toByteArray();
            rstBao.close();
        }
        catch (Exception e)
        {
            compressed = input.getBytes();
        }
        return compressed;
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies to the views inflated by
        // setContentView.
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        OnInitializationCompleteListener initializationListener = new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus status) {
            }
        };
        // The completion listener does nothing, so the ads below are requested without waiting for
        // initialization.
        MobileAds.initialize(this, initializationListener);

        FrameLayout adBannerFrameLayout = findViewById(R.id.adBannerFrameLayout);
        // Create the adView.
        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.banner_ad_unit_id));
        adBannerFrameLayout.addView(adView);

        final AdRequest adRequestBanner = new AdRequest.Builder().build();
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        // The adaptive banner needs its width in dp, which is pixels divided by density: 1080 px
        // at density 3.0 gives 360.
        int adWidth = (int) (widthPixels / density);
        AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
        adView.setAdSize(adSize);
        adView.loadAd(adRequestBanner);

        // interstitial ad
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        // After each close a new interstitial is requested, so one can be ready for the end of the
        // next run.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });

        preferences = getSharedPreferences("ForceStopPerf", MODE_PRIVATE);
        // Turning on system apps never survives a restart: the flag is reset here and the switch
        // below starts unchecked.
        preferences.edit().putBoolean("isShowSystemApps", false).apply();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        packageManager = getPackageManager();

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // check whether our accessibility service is enabled
                String serviceId = "today.whatsfunny.forcestopnoroot" + "/.services.ForceStopAccessibilityService";
                boolean on = false;
                for (AccessibilityServiceInfo serviceInfo : ((AccessibilityManager) context
                        .getSystemService(Context.ACCESSIBILITY_SERVICE))
                        .getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)) {
                    if (serviceId.equals(serviceInfo.getId())) {
                        on = true;
                        break;
                    }
                }
                if (on) {
                    boolean ok = false;
                    // This stops at the first selected package. With an empty list, or with every
                    // flag false, ok stays false and the button does nothing.
                    for (PackageInfo packageInfo : installedPackages) {
                        ok = preferences.getBoolean(packageInfo.packageName, true);
                        if (ok) {
                            break;
                        }
                    }
                    if (ok) {
                        // The flag is set before the first details screen opens; otherwise the
                        // service would ignore that screen's events.
                        forceStopPending = true;
                        forceStopNextPackage();
                    }
                } else {
                    showTutorial();
                }
            }
        });

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // show the drawer indicator in its current open or closed state
        toggle.syncState();

        Switch switchShowSystemApps = findViewById(R.id.switchShowSystemApps);
        switchShowSystemApps.setChecked(false);
        switchShowSystemApps.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.edit().putBoolean("isShowSystemApps", isChecked).apply();
                if (isChecked) {
                    // The warning dialog appears each time the switch is turned on. The list is
                    // reloaded in both directions.
                    new WarningDialogFragment().show(getSupportFragmentManager(), "warning");
                }
                new RefreshPackagesTask(MainActivity.this).execute();
            }
        });

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        installedPackages = new ArrayList<>();

        refreshLayout = findViewById(R.id.swipeContainer);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new RefreshPackagesTask(MainActivity.this).execute();
            }
        });
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        adView.resume();
        if (!interstitialAd.isLoaded() && !interstitialAd.isLoading()) {
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
        // Coming back from a details screen during a run continues with the next package instead
        // of reloading the list.
        if (forceStopPending) {
            forceStopNextPackage();
        } else {
            new RefreshPackagesTask(this).execute();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // During a run the activity pauses each time a details screen opens, so the ad pause and
        // the system-app reset are skipped then.
        if (!forceStopPending) {
            adView.pause();
            ((Switch) findViewById(R.id.switchShowSystemApps)).setChecked(false);
            preferences.edit().putBoolean("isShowSystemApps", false).apply();
        }
    }

    /** Called before the activity is destroyed. */
    @Override
    public void onDestroy() {
        super.onDestroy();
        adView.destroy();
    }

    /**
     * Opens the details screen of the first package in installedPackages whose flag is true, and
     * removes it so that the next call moves on. When no selected package is left, it ends the
     * run. Example: with A and C selected and B not, the first call opens A and the next opens C.
     * The third call finds only B, so it refreshes the list, clears forceStopPending and shows a
     * loaded interstitial.
     */
    public void forceStopNextPackage() {
        boolean isDone = true;
        for (PackageInfo packageInfo : installedPackages) {
            String packageName = packageInfo.packageName;
            if (preferences.getBoolean(packageName, true)) {
                isDone = false;
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", packageName, null));
                // NO_HISTORY keeps the details screen out of the back stack once it is left, and
                // NEW_TASK together with CLEAR_TOP start it in its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                // Removing an element during the for-each loop is safe only because the loop
                // breaks right after; another iteration would throw
                // ConcurrentModificationException.
                installedPackages.remove(packageInfo);
                break;
            }
        }
        if (isDone) {
            new RefreshPackagesTask(this).execute();
            forceStopPending = false;
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }
    }

    public void showAppList() {
        AppListFragment appList = new AppListFragment();
        appList.setPackages(installedPackages, this);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.applicationList, appList);
        // commitAllowingStateLoss lets the list be replaced even after the activity has saved its
        // state, for example while paused during a run. The cost is that the change can be lost on
        // a state restore.
        fragmentTransaction.commitAllowingStateLoss();
    }

    public final void showTutorial() {
        TutorialDialogFragment tutorial = new TutorialDialogFragment();
        tutorial.show(getSupportFragmentManager(), "tutorial");
    }

    public void stopRefreshing() {
        // Hides the swipe-to-refresh spinner.
        refreshLayout.setRefreshing(false);
    }
}
