/*
 * Shows the backend-failure alert through the verifying dialog; VerifyResultListener posts it to
 * the UI thread when a token lookup fails.
 */
package com.galsario.m360.dialog;

import com.galsario.m360.tx.promethean.R;

class VerifyErrorRunnable implements Runnable {

    final VerifyResultListener verifier;

    VerifyErrorRunnable(VerifyResultListener verifier) {

        this.verifier = verifier;

    }

    @Override
    public void run() {

        verifier.owner.showErrorDialog(verifier.owner.getString( R.string.dialog_assistant_error_backend_failed));

    }

}
