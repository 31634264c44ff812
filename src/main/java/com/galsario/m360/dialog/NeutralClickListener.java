/*
 * Handles the neutral button of a RatingDialog: it calls incrementRatingLaterFactor, turns the
 * rating preference off, dismisses the dialog, then reports the click.
 */
package com.galsario.m360.dialog;

import android.os.Message;
import android.view.View;

import com.galsario.m360.preference.AppPreferences;

class NeutralClickListener implements View.OnClickListener {
	final RatingDialog dialog;
	final AppPreferences preference;
	
	NeutralClickListener(RatingDialog dialog, AppPreferences preference) {
		this.dialog = dialog;
		
		this.preference = preference;
	}
	
	@Override
	public void onClick(View v) {
		dialog.logger.trace("NEUTRAL");
		
		preference.incrementRatingLaterFactor();
		preference.setRatingEnabled(false);
		dialog.dismiss();
		
		if (dialog.resultMessage != null) {
			// Message.obtain sends a copy of resultMessage, so the stored message itself is never
			// sent and can be copied again on a later click.
			Message.obtain(dialog.resultMessage).sendToTarget();
		}
	}
}
