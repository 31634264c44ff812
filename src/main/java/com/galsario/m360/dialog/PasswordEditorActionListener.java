package com.galsario.m360.dialog;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

class PasswordEditorActionListener implements TextView.OnEditorActionListener {

    final PasswordDialog owner;

    PasswordEditorActionListener(PasswordDialog dialog) {

        owner = dialog;

    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        owner.logger.trace("");
        InputMethodManager manager = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(v.getWindowToken(),0);
        v.clearFocus();

        return owner.okButton.performClick();

    }

}
