/*
 * Handles a click on the rating dialog's negative button by logging it through the dialog's
 * logger, switching rating off in the given preferences and then dismissing the dialog.
 */
package com.galsario.m360.dialog;

import android.view.View;

import com.galsario.m360.preference.AppPreferences;

/**
 * Negative rating button: disables rating prompts without touching the later factor.
 */
class RatingNegativeClickListener implements View.OnClickListener {
	final RatingDialog dialog;
	final AppPreferences preference;
	
	RatingNegativeClickListener(RatingDialog dialog, AppPreferences preference) {
		this.dialog = dialog;
		this.preference = preference;
	}
	
	@Override
	public void onClick(View v) {
		dialog.logger.trace("NEGATIVE");
		
		preference.setRatingEnabled(false);
		dialog.dismiss();
	}
}
