/*
 * Positive button handler for the upgrade dialog that logs the tap and hands it to
 * owner.openStore.
 */
package com.galsario.m360.dialog;

import android.content.DialogInterface;

class PositiveClickListener implements DialogInterface.OnClickListener {

    final UpgradeDialogFragment owner;

    PositiveClickListener(UpgradeDialogFragment owner) {

        this.owner = owner;

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        owner.logger.trace("POSITIVE");
        this.owner.openStore();

    }

}
