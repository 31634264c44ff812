/*
 * Positive-button handler for a dialog that only writes a trace with MainActivity's logger;
 * neither the dialog nor the button index is used.
 */
package com.galsario.m360;

import android.content.DialogInterface;

class PositiveConfirmListener implements DialogInterface.OnClickListener
{
    final MainActivity          activity;

    PositiveConfirmListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        activity.logger.trace("POSITIVE");
    }

};
