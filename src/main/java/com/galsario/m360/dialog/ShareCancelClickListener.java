/*
 * Cancel button of the share dialog: it clears the share-enabled preference and then dismisses the
 * dialog.
 */
package com.galsario.m360.dialog;

import android.view.View;

import com.galsario.m360.preference.AppPreferences;

class ShareCancelClickListener implements View.OnClickListener {
	final ShareDialogFragment dialog;
	final AppPreferences preference;
	
	ShareCancelClickListener(ShareDialogFragment dialog, AppPreferences preference) {
		this.dialog = dialog;
		this.preference = preference;
	}
	
	@Override
	public void onClick(View v) {
		dialog.logger.trace("NEGATIVE");
		
		preference.setShareEnabled(false);
		dialog.dismiss();
	}
}
