/*
 * Builds the tutorial dialog from the shared custom_dialog layout and sets both its message and
 * its button text. The button click raises MainActivity.showMainOnConnect before leaving for the
 * accessibility settings, so the flag is already up by the time the service connects. The dialog
 * then dismisses itself.
 */
package app.ui.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.resource.Layout;
import today.whatsfunny.forcestopnoroot.R;
import today.whatsfunny.forcestopnoroot.activities.MainActivity;

/**
 * Shown by the force-stop button while the accessibility service is off. Its button opens the
 * accessibility settings; the service brings the main screen back once it is turned on there.
 */
public class TutorialDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Null root, because the view is handed to the AlertDialog, which attaches it.
        View view = LayoutInflater.from(requireContext()).inflate(Layout.custom_dialog, null);
        ((TextView) view.findViewById(R.id.dialog_message)).setText(R.string.tutorial_message);
        Button button = view.findViewById(R.id.dialog_button);
        button.setText(R.string.tutorial_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                MainActivity.showMainOnConnect = true;
                startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                dismiss();
            }
        });
        // No title or built-in buttons: the layout's own button is the only action.
        return new AlertDialog.Builder(requireContext()).setView(view).create();
    }
}
