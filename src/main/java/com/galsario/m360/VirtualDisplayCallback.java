/*
 * Receives virtual display pause, resume and stop events for AppService and only traces each one
 * with the service's logger; no state changes.
 */
package com.galsario.m360;

import android.hardware.display.VirtualDisplay;

class VirtualDisplayCallback extends VirtualDisplay.Callback{

    final AppService   service;

    VirtualDisplayCallback(AppService service) {
        this.service = service;
    }

    @Override
    public void onPaused() {
        // All three callbacks log the same text, so the log line alone doesn't tell which event
        // fired.
        service.logger.trace("VirtualDisplayCallback");
    }

    @Override
    public void onResumed() {
        service.logger.trace("VirtualDisplayCallback");
    }

    @Override
    public void onStopped() {
        service.logger.trace("VirtualDisplayCallback");
    }
};
