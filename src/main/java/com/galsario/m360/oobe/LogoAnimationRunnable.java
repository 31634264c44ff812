/*
 * Delayed task from FirstActivity that starts the splash animation on the logo; if that throws, it
 * logs a warning and goes straight to jumpToNextScreen.
 */
package com.galsario.m360.oobe;

import com.galsario.m360.tx.promethean.R;

class LogoAnimationRunnable implements Runnable {
	final FirstActivity activity;
	
	LogoAnimationRunnable(FirstActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		try {
			activity.findViewById(R.id.first_logo).startAnimation(activity.splashAnimation);
		} catch (Exception e) {
			activity.logger.warn("Can not start animation, jump directly", e);
			activity.jumpToNextScreen();
		}
	}
}
