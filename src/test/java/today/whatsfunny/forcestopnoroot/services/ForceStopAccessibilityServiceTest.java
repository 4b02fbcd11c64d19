/*
 * Feeds ForceStopAccessibilityService window-state events from Settings and checks which buttons
 * it clicks, when it performs the global back action and what it writes to
 * MainActivity.nodeDumpLog. Each window is an AccessibilityNodeInfo subclass that returns preset
 * buttons by view id, so every test decides exactly which controls the service can find. Setup
 * turns a run on through the static MainActivity.forceStopPending and clears the dump. The last
 * tests check the manifest declaration and the one-time main-screen launch on connect.
 */
package today.whatsfunny.forcestopnoroot.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import today.whatsfunny.forcestopnoroot.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class ForceStopAccessibilityServiceTest {
    /**
     * The class name the service is expected to treat as the app details screen.
     */
    private static final String DETAILS = "com.android.settings.applications.InstalledAppDetailsTop";
    private ForceStopAccessibilityService service;

    /** Stands in for a Settings window: its buttons, found by view id. */
    private static class SettingsWindow extends AccessibilityNodeInfo {
        /**
         * Maps a view id to its button; ids never added here yield an empty list.
         */
        final Map<String, AccessibilityNodeInfo> buttons = new HashMap<>();

        AccessibilityNodeInfo button(String viewId) {
            AccessibilityNodeInfo button = AccessibilityNodeInfo.obtain();
            // Clickable and enabled, so the service is free to act on the button.
            button.setClickable(true);
            button.setEnabled(true);
            buttons.put(viewId, button);
            return button;
        }

        @Override
        public List<AccessibilityNodeInfo> findAccessibilityNodeInfosByViewId(String viewId) {
            // A new list holding at most one node; an empty list is how a missing button looks to
            // the service.
            List<AccessibilityNodeInfo> found = new ArrayList<>();
            if (buttons.containsKey(viewId)) {
                found.add(buttons.get(viewId));
            }
            return found;
        }
    }

    @Before
    public void startRun() {
        service = Robolectric.setupService(ForceStopAccessibilityService.class);
        // Every test starts inside a run unless it clears this flag.
        MainActivity.forceStopPending = true;
        MainActivity.nodeDumpLog = "";
    }

    private void windowShown(String className, SettingsWindow window) {
        // Only the four getters the service reads are given values.
        AccessibilityEvent event = mock(AccessibilityEvent.class);
        when(event.getEventType()).thenReturn(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        when(event.getPackageName()).thenReturn("com.android.settings");
        when(event.getClassName()).thenReturn(className);
        when(event.getSource()).thenReturn(window);
        service.onAccessibilityEvent(event);
    }

    private int backs() {
        // Every recorded global action counts; back is the only one the tests expect.
        return shadowOf(service).getGlobalActionsPerformed().size();
    }

    private static boolean clicked(AccessibilityNodeInfo button) {
        // Robolectric records the actions performed on a node, so a click shows up without any
        // real window.
        return shadowOf(button).getPerformedActions().contains(AccessibilityNodeInfo.ACTION_CLICK);
    }

    @Test
    public void clicksForceStopThenOk() {
        SettingsWindow details = new SettingsWindow();
        AccessibilityNodeInfo forceStop = details.button("com.android.settings:id/force_stop_button");
        windowShown(DETAILS, details);
        assertTrue(clicked(forceStop));
        // The dump holds the clicked node's text form.
        assertEquals(forceStop.toString(), MainActivity.nodeDumpLog);

        SettingsWindow dialog = new SettingsWindow();
        AccessibilityNodeInfo ok = dialog.button("android:id/button1");
        windowShown(AlertDialog.class.getName(), dialog);
        assertTrue(clicked(ok));
        // The OK node is appended after a === line.
        assertEquals(forceStop + "===\n" + ok, MainActivity.nodeDumpLog);
        // No back is performed while both steps succeed.
        assertEquals(0, backs());
    }

    @Test
    public void goesBackElsewhereAndAfterAMissingConfirm() {
        // Any other Settings class gets exactly one back.
        windowShown("com.android.settings.SubSettings", new SettingsWindow());
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(service).getGlobalActionsPerformed());

        SettingsWindow details = new SettingsWindow();
        details.button("com.android.settings:id/force_stop_button");
        windowShown(DETAILS, details);
        // A confirm dialog without an OK button is backed out of, which makes two backs in all.
        windowShown(AlertDialog.class.getName(), new SettingsWindow());
        assertEquals(2, backs());
        // The window after a failed confirm is only left, even a details screen.
        SettingsWindow next = new SettingsWindow();
        AccessibilityNodeInfo forceStop = next.button("com.android.settings:id/force_stop_button");
        windowShown(DETAILS, next);
        // This is the third back, and the force-stop button in this window is left untouched.
        assertEquals(3, backs());
        assertFalse(clicked(forceStop));
    }

    @Test
    public void dialogBeforeForceStopIsNotConfirmed() {
        SettingsWindow dialog = new SettingsWindow();
        AccessibilityNodeInfo ok = dialog.button("android:id/button1");
        windowShown(AlertDialog.class.getName(), dialog);
        // OK is clicked only after a force-stop click; here it is left alone and the dialog is
        // backed out of.
        assertFalse(clicked(ok));
        assertEquals(1, backs());
    }

    @Test
    public void doesNothingWhileNoRunIsOn() {
        // With no run flagged, the service ignores Settings windows entirely.
        MainActivity.forceStopPending = false;
        SettingsWindow details = new SettingsWindow();
        AccessibilityNodeInfo forceStop = details.button("com.android.settings:id/force_stop_button");
        windowShown(DETAILS, details);
        assertFalse(clicked(forceStop));
        assertEquals(0, backs());
    }

    @Test
    public void isDeclaredForTheSystemToBind() throws Exception {
        ServiceInfo info = service.getPackageManager().getServiceInfo(
                new ComponentName(service, ForceStopAccessibilityService.class), PackageManager.GET_META_DATA);
        // Only a caller holding BIND_ACCESSIBILITY_SERVICE, which the system holds, may bind the
        // service.
        assertEquals(Manifest.permission.BIND_ACCESSIBILITY_SERVICE, info.permission);
        // The meta-data key under which the service's configuration XML is declared.
        XmlResourceParser config = info.loadXmlMetaData(service.getPackageManager(), "android.accessibilityservice");
        // Past the start of the document to the accessibility-service tag.
        config.next();
        config.next();
        // The configuration limits the service to events from the Settings package.
        assertEquals("com.android.settings",
                config.getAttributeValue("http://schemas.android.com/apk/res/android", "packageNames"));
    }

    @Test
    public void opensMainScreenOnConnectOnce() {
        MainActivity.showMainOnConnect = true;
        // Called directly, as happens when the user turns the service on.
        service.onServiceConnected();
        Intent intent = shadowOf(service).getNextStartedActivity();
        assertEquals(new ComponentName(service, MainActivity.class), intent.getComponent());
        // The flag is cleared, so the second connect below opens nothing.
        assertFalse(MainActivity.showMainOnConnect);
        service.onServiceConnected();
        assertNull(shadowOf(service).getNextStartedActivity());
    }
}
