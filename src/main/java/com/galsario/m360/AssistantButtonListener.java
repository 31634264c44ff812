/*
 * Opens a new assistant dialog on each click and gives it a message from the fragment's uiHandler,
 * tagged MSG_DIALOG_CODE, as its result message.
 */
package com.galsario.m360;

import android.view.View;

import com.galsario.m360.dialog.AssistantDialog;

class AssistantButtonListener implements View.OnClickListener {
    final MainFragment fragment;

    AssistantButtonListener(MainFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        AssistantDialog assistantDialog = new AssistantDialog();
        assistantDialog.setResultMessage(fragment.uiHandler.obtainMessage(MainFragment.MSG_DIALOG_CODE));
        assistantDialog.show(fragment.getFragmentManager(), AssistantDialog.ASSISTANT_TAG);
    }
}
