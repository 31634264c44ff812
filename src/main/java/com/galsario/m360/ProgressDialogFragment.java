package com.galsario.m360;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.galsario.m360.tx.promethean.R;

/**
 * Blocking progress spinner with an indeterminate bar and the progress string.
 */
public class ProgressDialogFragment extends DialogFragment {
    final MainFragment fragment;

    /** The system re-creates the dialog through this constructor after a recreation. */
    public ProgressDialogFragment() {
        this(null);
    }

    ProgressDialogFragment(MainFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setMessage(getString(R.string.progress));
        // Not cancelable by the user; it stays until code dismisses it. The fragment's flag is set,
        // as DialogFragment applies it to the dialog after this.
        setCancelable(false);
        return dialog;
    }
}
