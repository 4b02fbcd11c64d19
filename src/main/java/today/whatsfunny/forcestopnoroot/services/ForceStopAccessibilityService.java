/*
 * Drives the Settings app during a force-stop run, acting only while MainActivity.forceStopPending
 * is set and only on window-state changes from the Settings package. On an app-details screen it
 * clicks the force stop button and sets confirmPending. On the dialog that follows, it clicks the
 * confirm button. Any other window, or a failed click, leads to a global back action. Buttons are
 * found by label strings read from the Settings package's own resources; known view ids are used
 * only when no label could be read. confirmPending, abortRequested and actionCount carry state
 * from one event to the next.
 */
package today.whatsfunny.forcestopnoroot.services;

import android.accessibilityservice.AccessibilityService;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.List;

import today.whatsfunny.forcestopnoroot.activities.MainActivity;

public class ForceStopAccessibilityService extends AccessibilityService {

    /** View ids of force stop buttons on the application details screen.
     * Used when no force stop label could be read from the Settings app.
     */
    public static final List<String> forceStopButtonIds = new ArrayList<>();

    /** View ids of OK buttons in the confirmation dialog.
     * Used when no confirm label could be read from the Settings app.
     */
    public static final List<String> okButtonIds = new ArrayList<>();

    /** AlertDialog classes
     * whose window events are treated as the force stop confirmation.
     */
    public static final List<String> alertDialogClasses = new ArrayList<>();

    /** Application details activities
     * whose window events show the force stop button.
     */
    public static final List<String> appDetailsActivities = new ArrayList<>();

    /** Force stop label keys in Settings app.
     */
    public static final List<String> forceStopTextKeys = new ArrayList<>();

    /** Confirm label keys in Settings app.
     */
    public static final List<String> confirmTextKeys = new ArrayList<>();

    static {
        // The lists are filled once here and only read afterwards. force_stop appears in both key
        // lists, so a confirm button labelled like the details button is also matched.
        alertDialogClasses.add(AlertDialog.class.getName());
        alertDialogClasses.add("androidx.appcompat.app.AlertDialog");
        alertDialogClasses.add("com.htc.widget.HtcAlertDialog");
        alertDialogClasses.add("com.htc.lib1.cc.widget.HtcAlertDialog");
        alertDialogClasses.add("com.yulong.android.view.dialog.AlertDialog");

        forceStopButtonIds.add("com.android.settings:id/force_stop_button");
        forceStopButtonIds.add("com.android.settings:id/button2_negative");
        forceStopButtonIds.add("com.android.settings:id/right_button");
        forceStopButtonIds.add("com.android.settings:id/button3");
        forceStopButtonIds.add("miui:id/v5_icon_menu_bar_primary_item");

        okButtonIds.add("android:id/button1");
        okButtonIds.add("com.android.settings:id/button1");

        appDetailsActivities.add("com.android.settings.applications.InstalledAppDetailsTop");
        appDetailsActivities.add("com.android.settings.applications.InstalledAppDetailsActivity");

        forceStopTextKeys.add("force_stop");
        forceStopTextKeys.add("common_force_stop");
        forceStopTextKeys.add("finish_application");

        confirmTextKeys.add("dlg_ok");
        confirmTextKeys.add("ok");
        confirmTextKeys.add("confirm");
        confirmTextKeys.add("force_stop");
    }

    /**
     * Counts confirmed clicks; when it reaches 5, a back action is issued and the count restarts.
     */
    public int actionCount = 0;
    /**
     * Set when the confirm click fails; the next Settings window event is then used only to go
     * back and reset.
     */
    public boolean abortRequested = false;
    /**
     * Set after the force stop button is clicked; only then is a dialog window treated as the
     * confirmation.
     */
    public boolean confirmPending;

    /**
     * Try to click the force stop button, or the confirm button of the dialog
     * when isConfirmPage is set. Labels from the Settings app are searched first,
     * known view ids are used if none could be read.
     *
     * @param event
     * @return whether a button was clicked
     */
    private boolean clickForceStopControl(AccessibilityEvent event, boolean isConfirmPage) {
        AccessibilityNodeInfo rootNodeInfo = event.getSource();
        AccessibilityNodeInfo foundNode = null;
        List<String> keys = isConfirmPage ? confirmTextKeys : forceStopTextKeys;
        List<String> remoteStrings = new ArrayList<>();
        // To read the Settings string resources, the service uses itself if its own package is
        // Settings; otherwise it uses a package context for Settings, which may be null.
        Context settingsContext = getPackageName().equals("com.android.settings")
                ? this
                : getContextSafely("com.android.settings");

        try {
            if (settingsContext != null) {
                Resources resources = settingsContext.getResources();
                for (String key : keys) {
                    // getIdentifier returns 0 for a missing resource, and such keys are skipped.
                    // Found labels come back in the device language.
                    final int resId = resources.getIdentifier(key, "string", "com.android.settings");
                    String remoteString = resId > 0
                            ? resources.getString(resId)
                            : null;

                    if (!TextUtils.isEmpty(remoteString)) {
                        remoteStrings.add(remoteString);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Once any label is read, only labels are searched, so a label that matches no node does
        // not fall back to the view ids.
        if (remoteStrings.size() > 0) {
            // look for localized text
            if (rootNodeInfo != null) {
                for (String s : remoteStrings) {
                    List<AccessibilityNodeInfo> nodeInfoList = rootNodeInfo.findAccessibilityNodeInfosByText(s);
                    if (nodeInfoList != null && nodeInfoList.size() != 0) {
                        for (AccessibilityNodeInfo node : nodeInfoList) {
                            // Keys are tried in list order, and the first clickable, enabled node
                            // for the first matching label wins.
                            if (node.isClickable() && node.isEnabled()) {
                                foundNode = node;
                                break;
                            }
                        }
                    }
                    if (foundNode != null) {
                        break;
                    }
                }
            }
        } else {
            // fall back to known view ids
            List<String> buttonIds = isConfirmPage ? okButtonIds : forceStopButtonIds;
            for (String buttonId : buttonIds) {
                List<AccessibilityNodeInfo> nodeInfoList = rootNodeInfo.findAccessibilityNodeInfosByViewId(buttonId);
                if (nodeInfoList != null && !nodeInfoList.isEmpty()) {
                    // The first node for the first id that exists is taken without checking it;
                    // the clickable and enabled check happens below.
                    foundNode = nodeInfoList.get(0);
                    break;
                }
            }
        }

        if (foundNode == null) {
            return false;
        }

        // A details-screen click starts a new log, and a confirm click appends after a separator,
        // so the log holds the nodes of one attempt.
        MainActivity.nodeDumpLog = isConfirmPage
                ? MainActivity.nodeDumpLog + "===\n" + foundNode.toString()
                : foundNode.toString();
        if (foundNode.isClickable() && foundNode.isEnabled()) {
            foundNode.performAction(AccessibilityNodeInfo.ACTION_CLICK);
            return true;
        }

        return false;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if(event == null)
            return;
        if (!MainActivity.forceStopPending)
            return;
        if(null == event.getSource())
            return;
        if(event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
            return;
        if(!event.getPackageName().equals("com.android.settings"))
            return;

        final String eventClassName = event.getClassName().toString();

        // After a failed confirmation, this event only backs out of the current screen and clears
        // the abort state and the count.
        if (abortRequested) {
            performGlobalAction(GLOBAL_ACTION_BACK);
            abortRequested = false;
            actionCount = 0;
            return;
        }

        // After the back action the same event is still processed below.
        if (actionCount == 5) {
            actionCount = 0;
            performGlobalAction(GLOBAL_ACTION_BACK);
        }

        if (appDetailsActivities.contains(eventClassName)) {
            // If no button is clicked on the details screen, control falls through to the back
            // action at the end.
            if (clickForceStopControl(event, false)) {
                confirmPending = true;
                return;
            }
        } else if (confirmPending && alertDialogClasses.contains(eventClassName)) {
            // On a failed confirm click, the service backs out now and also marks the next event
            // to back out again.
            if (!clickForceStopControl(event, true)) {
                abortRequested = true;
                actionCount = 0;
                performGlobalAction(GLOBAL_ACTION_BACK);
            } else {
                actionCount++;
            }
            // confirmPending is cleared after any dialog, so a second dialog is not confirmed
            // without a new force stop click.
            confirmPending = false;
            return;
        }

        // Reached for any other Settings window, or when the details click failed: the count
        // resets and the screen is left.
        actionCount = 0;
        performGlobalAction(GLOBAL_ACTION_BACK);
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();

        // The flag is cleared before launching, so one request brings the activity forward once.
        if (MainActivity.showMainOnConnect) {
            MainActivity.showMainOnConnect = false;
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Creates a Context for packageName, returning null instead of throwing if that fails
     * @param packageName
     * @return The Context for packageName, or null
     */
    private Context getContextSafely(String packageName) {
        // Returns null on failure; the caller then reads no labels and falls back to the view ids.
        Context context = null;
        try {
            context = createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return context;
    }
}
