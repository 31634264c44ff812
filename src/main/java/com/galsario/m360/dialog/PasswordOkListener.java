/*
 * OK button handler that sends a copy of the confirm message carrying the typed password as a
 * String in obj, then dismisses the password dialog.
 */
package com.galsario.m360.dialog;

import android.os.Message;
import android.view.View;

class PasswordOkListener implements View.OnClickListener {

    final PasswordDialog owner;

    PasswordOkListener(PasswordDialog dialog) {

        owner = dialog;

    }

    @Override
    public void onClick(View v) {

        owner.logger.trace("");

        if (owner.confirmMessage != null) {

            Message msg = Message.obtain(owner.confirmMessage);
            msg.obj     = owner.passwordInput.getText().toString();
            msg.sendToTarget();

        }

        // Dismisses even without a confirm message, in which case the password goes nowhere.
        owner.dismiss();

    }

}
