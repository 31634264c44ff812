/*
 * Answers a dialog's positive button by logging a trace through MainActivity's logger and nothing
 * more; both click arguments are ignored.
 */
package com.galsario.m360;

import android.content.DialogInterface;

class PositiveClickListener implements DialogInterface.OnClickListener
{
    final MainActivity          activity;

    PositiveClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        activity.logger.trace("POSITIVE");
    }

};
