/*
 * Alert with one OK button whose message is kept in the fragment arguments, so a re-created
 * instance shows the same text.
 */
package com.galsario.m360.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.galsario.m360.tx.promethean.R;

public class ErrorDialogFragment extends DialogFragment {

    final AssistantDialog assistant;

    /**
     * The system re-creates the dialog through this constructor after a recreation; the message
     * comes back in the arguments.
     */
    public ErrorDialogFragment() {

        this(null, null);

    }

    ErrorDialogFragment(AssistantDialog assistant, String message) {

        super();
        this.assistant = assistant;
        // Kept in the arguments rather than a field because the system restores arguments but
        // re-creates the fragment through the no-argument constructor.
        Bundle args = new Bundle();
        args.putString("message", message);
        setArguments(args);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The OK button has no listener; the alert closes itself when it is pressed.
        AlertDialog dialog = builder.setTitle(R.string.dialog_assistant_error_title)
        .setMessage(getArguments().getString("message"))
        .setIcon(R.drawable.ic_dialog_alert_holo_light)
        .setPositiveButton(R.string.dialog_assistant_error_button_ok, null).create();

        return dialog;

    }

}
