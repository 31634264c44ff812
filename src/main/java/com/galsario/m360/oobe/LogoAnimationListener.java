package com.galsario.m360.oobe;

import android.view.animation.Animation;

/**
 * Moves on from the splash to the next screen once the logo animation has ended.
 */
class LogoAnimationListener implements Animation.AnimationListener {
	final FirstActivity activity;
	
	LogoAnimationListener(FirstActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onAnimationStart(Animation animation) {
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		activity.jumpToNextScreen();
	}
	
	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
