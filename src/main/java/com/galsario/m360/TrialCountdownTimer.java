/*
 * Ends the free trial. When the countdown finishes and the service is still not ready, it logs a
 * warning and reports error -3 through both the service's error handler and its state
 * notification.
 */
package com.galsario.m360;

import android.os.CountDownTimer;

/**
 * Countdown timer for the free trial
 */
class TrialCountdownTimer extends CountDownTimer
{
    final AppService            service;

    TrialCountdownTimer(AppService service, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);

        this.service = service;
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
        // A service that is ready by the time the countdown ends is left alone.
        if (!service.isReady()) {
            service.logger.warn("Free trial timeout");

            // -3: free trial timeout
            service.mediaProjectionErrorHandler(-3);

            service.notifyStateEx(-3);
        }
    }
}
