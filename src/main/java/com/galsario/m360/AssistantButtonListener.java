package com.galsario.m360;

import android.view.View;

import com.galsario.m360.dialog.AssistantDialog;

class AssistantButtonListener implements View.OnClickListener {
    final MainFragment activity;

    AssistantButtonListener(MainFragment $activity) {
        activity = $activity;
    }

    @Override
    public void onClick(View v) {
        AssistantDialog assistantDialog = new AssistantDialog();
        // The dialog receives message 3 on uiHandler to send back as its result.
        assistantDialog.setResultMessage(activity.uiHandler.obtainMessage(3));
        assistantDialog.show(activity.getFragmentManager(), "DIALOG_ASSITANT");
    }
}
