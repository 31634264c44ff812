/*
 * Forwards AppService session state changes to MainActivity by posting each one as a message to
 * the activity's UI handler.
 */
package com.galsario.m360;

class ActivityServiceStateForwarder implements AppService.StateListener
{
    final MainActivity          activity;

    ActivityServiceStateForwarder (MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onSessionStateChanged(AppService.SessionState state, int errCode)
    {
        activity.logger.trace("s:{}", state);
        // errCode travels in arg1 and the state in obj, under the EVENT_SERVER_STATE code.
        activity.uiHandler.obtainMessage(MainActivity.EVENT_SERVER_STATE, errCode, 0, state).sendToTarget();
    }

};
