package com.galsario.m360;

class ServiceStateForwarder implements AppService.StateListener {
    final MainFragment fragment;

    ServiceStateForwarder(MainFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSessionStateChanged(AppService.SessionState state, int reason) {
        fragment.log.trace("s:{}", state);

        // Posts message 1 to uiHandler, with reason as arg1 and the state as obj, so the UI code
        // handles it on the handler's thread.
        fragment.uiHandler.obtainMessage(MainFragment.MSG_SERVER_STATE, reason, 0, state).sendToTarget();
    }
}
