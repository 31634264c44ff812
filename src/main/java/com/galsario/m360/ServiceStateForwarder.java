package com.galsario.m360;

class ServiceStateForwarder implements AppService.StateListener {
    final MainFragment activity;

    ServiceStateForwarder(MainFragment $activity) {
        activity = $activity;
    }

    @Override
    public void onSessionStateChanged(AppService.SessionState state, int param) {
        activity.log.trace("s:{}", state);

        // Posts message 1 to uiHandler, with param as arg1 and the state as obj, so the UI code
        // handles it on the handler's thread.
        activity.uiHandler.obtainMessage(1, param, 0, state).sendToTarget();
    }
}
