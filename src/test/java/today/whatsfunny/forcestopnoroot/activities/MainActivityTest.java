/*
 * Drives MainActivity under Robolectric. Each test installs three packages into the shadow package
 * manager, launches the activity and waits for the background package scan to put an app list in
 * place before it asserts anything. Helpers find the shown AppListFragment by its container id and
 * read its rows through the package-name TextView, so assertions go by package name rather than by
 * position. MainActivity's static flags are shared with the service and outlive a single test, so
 * setup resets them first.
 */
package today.whatsfunny.forcestopnoroot.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import app.ui.fragments.AppListFragment;
import today.whatsfunny.forcestopnoroot.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Context context;
    /**
     * Kept so tests can drive lifecycle steps such as pause and resume.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void installApps() {
        // These fields are static and survive between tests in the same process. Clearing them
        // keeps a run or a pending main-screen launch from leaking into the next test.
        MainActivity.forceStopPending = false;
        MainActivity.showMainOnConnect = false;
        context = RuntimeEnvironment.getApplication();
        // Two user apps and one app flagged as a system app: the default list should show only
        // alpha and beta.
        install("com.example.alpha", false);
        install("com.example.beta", false);
        install("com.example.system", true);
    }

    private void install(String packageName, boolean system) {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = packageName;
        // Only the FLAG_SYSTEM bit differs, which is the bit the package scan tests.
        packageInfo.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(context.getPackageManager()).installPackage(packageInfo);
    }

    private void launch() throws InterruptedException {
        // setup takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // null as previous accepts the first list that has rows.
        awaitNewList(null);
    }

    private static void idle() {
        // Runs main-looper tasks due within 20 ms of paused clock time. The background scan still
        // needs real time, hence the sleep in awaitNewList.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Waits for RefreshPackagesTask to put a new AppListFragment in place of previous. */
    private void awaitNewList(Fragment previous) throws InterruptedException {
        // Up to 250 polls, each idling the looper 20 ms and sleeping 10 ms, which is about 2.5 s
        // of real waiting before the test fails.
        for (int i = 0; i < 250; i++) {
            idle();
            Fragment list = activity.getSupportFragmentManager().findFragmentById(R.id.applicationList);
            // Comparing by identity with previous catches a replaced fragment. Requiring child
            // rows waits until the ListView has laid them out, since a fragment without packages
            // sets no adapter.
            if (list != null && list != previous && ((AppListFragment) list).getListView().getChildCount() > 0) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the app list was not refreshed");
    }

    private AppListFragment shownList() {
        return (AppListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.applicationList);
    }

    private List<String> listedPackages() {
        ListView listView = shownList().getListView();
        List<String> names = new ArrayList<>();
        // Only rows the ListView has created are read, which covers every package while the short
        // test list fits on screen.
        for (int i = 0; i < listView.getChildCount(); i++) {
            names.add(((TextView) listView.getChildAt(i).findViewById(R.id.appPackageName)).getText().toString());
        }
        return names;
    }

    private View row(String packageName) {
        ListView listView = shownList().getListView();
        // An unlisted name gives index -1, and getChildAt then returns null.
        return listView.getChildAt(listedPackages().indexOf(packageName));
    }

    @Test
    public void mainScreenStarts() throws InterruptedException {
        launch();
        assertNotNull(activity.getSupportActionBar());
        assertNotNull(activity.findViewById(R.id.fab));
        assertNotNull(activity.findViewById(R.id.nav_view));
        // The test expects exactly one view inside the ad banner frame after setup.
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.adBannerFrameLayout)).getChildCount());
        assertTrue(activity.interstitialAd.isLoading());
    }

    @Test
    public void listShowsUserAppsAndStoresTicks() throws InterruptedException {
        launch();
        // The system package is absent because isShowSystemApps defaults to false.
        assertEquals(List.of("com.example.alpha", "com.example.beta"), listedPackages());
        CheckBox tick = row("com.example.beta").findViewById(R.id.appTick);
        // Nothing is stored yet for beta, so the tick reads true.
        assertTrue(tick.isChecked());
        // The click toggles the box, and its listener writes false under the package name in the
        // ForceStopPerf file.
        tick.performClick();
        assertFalse(context.getSharedPreferences("ForceStopPerf", Context.MODE_PRIVATE)
                .getBoolean("com.example.beta", true));
    }

    @Test
    public void systemAppsSwitchWarnsListsThemAndTurnsOffOnPause() throws InterruptedException {
        launch();
        Switch showSystemApps = activity.findViewById(R.id.switchShowSystemApps);
        Fragment previous = shownList();
        // setChecked fires the switch listener, which the test expects to show the warning and
        // start a new scan.
        showSystemApps.setChecked(true);
        awaitNewList(previous);
        assertTrue(listedPackages().contains("com.example.system"));
        DialogFragment warning = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("warning");
        assertTrue(warning.getDialog().isShowing());

        // Pausing is expected to turn the switch off and store false under the key the scan reads.
        controller.pause();
        assertFalse(showSystemApps.isChecked());
        // The default here is true, so the assertion passes only if false was actually stored.
        assertFalse(activity.preferences.getBoolean("isShowSystemApps", true));
    }

    @Test
    public void swipeRefreshReadsThePackagesAgain() throws InterruptedException {
        launch();
        // Installed after the first scan, so only a new read can list it.
        install("com.example.gamma", false);
        SwipeRefreshLayout refreshLayout = activity.findViewById(R.id.swipeContainer);
        // Set by hand because onRefresh is called directly below rather than through a swipe
        // gesture.
        refreshLayout.setRefreshing(true);
        Fragment previous = shownList();
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refreshLayout, "mListener")).onRefresh();
        awaitNewList(previous);
        assertTrue(listedPackages().contains("com.example.gamma"));
        // The task's stopRefreshing must have cleared the spinner.
        assertFalse(refreshLayout.isRefreshing());
    }

    private void enableService() {
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        // Listing this component as enabled is what lets the force-stop button start a run in
        // later tests.
        info.setComponentName(new ComponentName(context,
                "today.whatsfunny.forcestopnoroot.services.ForceStopAccessibilityService"));
        shadowOf((AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE))
                .setEnabledAccessibilityServiceList(List.of(info));
    }

    @Test
    public void forceStopButtonWithoutServiceShowsTutorial() throws InterruptedException {
        launch();
        // With no service enabled, the button shows the tutorial instead of starting a run.
        activity.findViewById(R.id.fab).performClick();
        idle();
        DialogFragment tutorial = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("tutorial");
        tutorial.getDialog().findViewById(R.id.dialog_button).performClick();
        assertTrue(MainActivity.showMainOnConnect);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // The flag stays false because no run began.
        assertFalse(MainActivity.forceStopPending);
    }

    private String nextDetailsScreen() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The data URI's scheme-specific part holds the package name the details screen was opened
        // for.
        return intent.getData().getSchemeSpecificPart();
    }

    @Test
    public void forceStopRunOpensEachTickedAppInTurn() throws InterruptedException {
        // Installed before launch, so three user apps are listed; beta is then unticked below.
        install("com.example.gamma", false);
        enableService();
        launch();
        ((CheckBox) row("com.example.beta").findViewById(R.id.appTick)).performClick();

        // Starting a run opens the first ticked app's details screen right away.
        activity.findViewById(R.id.fab).performClick();
        assertTrue(MainActivity.forceStopPending);
        assertEquals("com.example.alpha", nextDetailsScreen());
        // A pause and resume, as when Settings returns to the activity, moves on to the next
        // ticked package, skipping the unticked beta.
        controller.pause().resume();
        assertEquals("com.example.gamma", nextDetailsScreen());
        Fragment previous = shownList();
        controller.pause().resume();
        // After the last ticked package nothing more is opened, and the run ends.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(MainActivity.forceStopPending);
        // The end of the run brings a rescan, which puts a new list in place.
        awaitNewList(previous);
        // Three packages, alpha, beta and gamma, because the rescan restores what the run took off
        // the list.
        assertEquals(3, MainActivity.installedPackages.size());
    }

    @Test
    public void forceStopButtonWithNothingTickedStartsNoRun() throws InterruptedException {
        enableService();
        launch();
        // Both user apps are stored as unticked before the button is pressed.
        activity.preferences.edit().putBoolean("com.example.alpha", false).putBoolean("com.example.beta", false).apply();
        activity.findViewById(R.id.fab).performClick();
        assertFalse(MainActivity.forceStopPending);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private DrawerLayout openDrawer() {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // false opens the drawer without animation.
        drawer.openDrawer(Gravity.START, false);
        return drawer;
    }

    /** The drawer only moves while it is drawn. */
    private void drawFrames() {
        // A 1080 by 1920 ARGB bitmap gives the decor view a surface to draw on. Sixty frames of 16
        // ms advance about 960 ms of looper time, which is enough for the close animation.
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 60; i++) {
            activity.getWindow().getDecorView().draw(new Canvas(bitmap));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    @Test
    public void shareOpensChooserAndClosesDrawer() throws InterruptedException {
        launch();
        DrawerLayout drawer = openDrawer();
        NavigationView navigationView = activity.findViewById(R.id.nav_view);
        // performIdentifierAction routes the share item through the activity's navigation
        // listener.
        navigationView.getMenu().performIdentifierAction(R.id.nav_share, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.share_message), send.getStringExtra(Intent.EXTRA_TEXT));
        // Closing the drawer is animated, so frames must be drawn before its state settles.
        drawFrames();
        assertFalse(drawer.isDrawerOpen(Gravity.START));
    }

    @Test
    public void feedbackMailHoldsVersionAndCompressedDump() throws Exception {
        // Registering an activity for SENDTO with a mailto scheme gives the feedback intent
        // something to resolve to.
        ComponentName mailApp = new ComponentName("com.example.mail", "com.example.mail.Compose");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(mailApp);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mailto");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(mailApp, filter);
        launch();
        // Set after launch, so it is the dump the feedback mail has to encode.
        MainActivity.nodeDumpLog = "node dump";

        NavigationView navigationView = activity.findViewById(R.id.nav_view);
        assertTrue(activity.onNavigationItemSelected(navigationView.getMenu().findItem(R.id.nav_feedback)));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals("mailto:", mail.getDataString());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body must carry a Version line followed by a newline.
        assertTrue(body.contains("Version: 1.0\n"));
        // Captures the Base64 block between a line that ends in a space and a line that starts
        // with a dash. Default Base64 wraps long output, so newlines are allowed inside the block.
        Matcher dump = Pattern.compile(" \\n([A-Za-z0-9+/=\\n]+)\\n-").matcher(body);
        assertTrue(dump.find());
        // Decoding and then gunzipping must give back the dump text exactly.
        InputStream unzipped = new GZIPInputStream(new ByteArrayInputStream(Base64.decode(dump.group(1), Base64.DEFAULT)));
        assertEquals("node dump", new String(unzipped.readAllBytes(), "UTF-8"));
    }

    @Test
    public void feedbackWithoutMailAppShowsToast() throws InterruptedException {
        launch();
        NavigationView navigationView = activity.findViewById(R.id.nav_view);
        // false means no mail activity could take the feedback item.
        assertFalse(activity.onNavigationItemSelected(navigationView.getMenu().findItem(R.id.nav_feedback)));
        assertEquals(activity.getString(R.string.missing_email_client), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backClosesAnOpenDrawerFirst() throws InterruptedException {
        launch();
        DrawerLayout drawer = openDrawer();
        // The first back closes the drawer without finishing the activity.
        activity.onBackPressed();
        drawFrames();
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertFalse(activity.isFinishing());
        // With the drawer closed, back falls through to the default behaviour and finishes the
        // activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
