/*
 * Cancel button handler for the password dialog: it sends a copy of the cancel message, if one is
 * set, then dismisses.
 */
package com.galsario.m360.dialog;

import android.os.Message;
import android.view.View;

class PasswordCancelListener implements View.OnClickListener {

    final PasswordDialog owner;

    PasswordCancelListener(PasswordDialog dialog) {

        owner = dialog;

    }

    @Override
    public void onClick(View v) {

        owner.logger.trace("");

        if (owner.cancelMessage != null) {

            Message.obtain(owner.cancelMessage).sendToTarget();

        }

        // dismiss, unlike a cancel, does not call PasswordDialog.onCancel, so the cancel message
        // goes out once.
        owner.dismiss();

    }

}
