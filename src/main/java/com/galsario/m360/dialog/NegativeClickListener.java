/*
 * Negative button handler for the upgrade dialog that only logs the tap; the dialog's own button
 * handling closes it.
 */
package com.galsario.m360.dialog;

import android.content.DialogInterface;

class NegativeClickListener implements DialogInterface.OnClickListener {

    final UpgradeDialogFragment owner;

    NegativeClickListener(UpgradeDialogFragment owner) {

        this.owner = owner;

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        owner.logger.trace("NEGATIVE");

    }

}
