package com.galsario.m360.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.galsario.m360.tx.promethean.R;

public class ProgressDialogFragment extends DialogFragment {

    final AssistantDialog assistant;

    /** The system re-creates the dialog through this constructor after a recreation. */
    public ProgressDialogFragment() {

        this(null);

    }

    ProgressDialogFragment(AssistantDialog assistant) {

        super();
        this.assistant = assistant;

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setMessage(getString(R.string.progress));
        // The fragment's flag, which DialogFragment applies to the dialog after this.
        setCancelable(false);

        return dialog;

    }

}
