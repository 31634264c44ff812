/*
 * Help dialog for audio requirements that inflates a fixed layout under a titled, themed dialog
 * and hides the platform title divider when that view exists.
 */
package com.galsario.m360.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsario.m360.tx.promethean.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequirementHelpDialog extends DialogFragment {

    public static final String TAG_HELP_REQUIREMENT = "DIALOG_HELP_REQUIREMENT";
    private final Logger logger = LoggerFactory.getLogger("ST-M360");

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        logger.trace("");

        this.setStyle(DialogFragment.STYLE_NORMAL, R.style.StAlertDialogTheme);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // getDialog is non-null here because DialogFragment builds the dialog in onCreateDialog
        // before it inflates the content view.
        getDialog().setTitle(R.string.help_title_audio);

        return inflater.inflate(R.layout.fragment_audio_howto, container, false);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The divider has no public id, so it is resolved by name at run time; where a theme or
        // version lacks it the lookup gives null and nothing is hidden.
        View divider  = dialog.findViewById(getResources().getIdentifier("android:id/titleDivider", null, null));

        if (divider != null) {

            divider.setVisibility(View.GONE);

        }

        return dialog;

    }

}
