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
        // A hardware Enter calls this for its key down and again for its key up; the down confirms.
        if (event != null && event.getAction() == KeyEvent.ACTION_UP) {
            return true;
        }
        InputMethodManager manager = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(v.getWindowToken(),0);
        v.clearFocus();

        // performClick runs the listener even on a disabled button, so an empty password is not confirmed.
        return owner.okButton.isEnabled() && owner.okButton.performClick();

    }

}
