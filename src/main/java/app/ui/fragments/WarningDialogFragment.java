/*
 * Builds an informational dialog from the custom_dialog layout with the system-apps warning text.
 * Its single button keeps the layout's own text and only dismisses the dialog.
 */
package app.ui.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.resource.Layout;
import today.whatsfunny.forcestopnoroot.R;

/** Shown when the system-apps switch is turned on: stopping system apps can upset the device. */
public class WarningDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated without a parent, since setView places it in the dialog.
        View view = LayoutInflater.from(requireContext()).inflate(Layout.custom_dialog, null);
        ((TextView) view.findViewById(R.id.dialog_message)).setText(R.string.system_apps_warning);
        view.findViewById(R.id.dialog_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                // Nothing else is changed here; the warning only informs.
                dismiss();
            }
        });
        return new AlertDialog.Builder(requireContext()).setView(view).create();
    }
}
