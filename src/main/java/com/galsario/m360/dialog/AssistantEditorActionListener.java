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

        v.clearFocus();
        owner.goButton.performClick();

        return true;

    }

}
