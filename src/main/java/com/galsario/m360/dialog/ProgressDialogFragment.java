package com.galsario.m360.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.galsario.m360.tx.promethean.R;

public class ProgressDialogFragment extends DialogFragment {

    final AssistantDialog assistant;

    ProgressDialogFragment(AssistantDialog assistant) {

        super();
        this.assistant = assistant;

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setMessage(getString(R.string.progress));
        dialog.setCancelable(false);

        return dialog;

    }

}
