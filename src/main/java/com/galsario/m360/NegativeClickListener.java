package com.galsario.m360;

import android.content.DialogInterface;

class NegativeClickListener implements DialogInterface.OnClickListener
{
    final MainActivity          activity;

    NegativeClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        activity.logger.trace("NEGATIVE");
        // Closes the pending session. Without a bound service, the click is only logged.
        if (null != activity.appService)
        {
            activity.appService.requestClose();
        }
    }

};
