package com.galsario.m360;

import android.view.View;

import com.galsario.m360.dialog.HelpDialog;

class HelpButtonListener implements View.OnClickListener {
    final MainFragment activity; 

    HelpButtonListener(MainFragment $activity) {
        activity = $activity;
    }

    @Override
    public void onClick(View v) {
        // Shown through the fragment manager under the tag "DIALOG_HELP".
        HelpDialog helpDialog = new HelpDialog();
        helpDialog.show(activity.getFragmentManager(), "DIALOG_HELP");                
    }

}
