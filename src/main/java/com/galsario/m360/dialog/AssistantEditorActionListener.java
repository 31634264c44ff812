package com.galsario.m360.dialog;

import android.view.KeyEvent;
import android.widget.TextView;

class AssistantEditorActionListener implements TextView.OnEditorActionListener {

    final AssistantDialog owner;

    AssistantEditorActionListener(AssistantDialog dialog) {

        owner = dialog;

    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        // A hardware Enter calls this for its key down and again for its key up; the down verifies.
        if (event != null && event.getAction() == KeyEvent.ACTION_UP) {
            return true;
        }

        v.clearFocus();
        owner.goButton.performClick();

        return true;

    }

}
