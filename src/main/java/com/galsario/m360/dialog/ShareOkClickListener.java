/*
 * OK button of the share dialog: it clears the share-enabled preference, opens the share chooser
 * with the dialog's context, then dismisses the dialog.
 */
package com.galsario.m360.dialog;

import android.view.View;

import com.galsario.m360.preference.AppPreferences;

class ShareOkClickListener implements View.OnClickListener {
	final ShareDialogFragment dialog;
	final AppPreferences preference;
	
	ShareOkClickListener(ShareDialogFragment dialog, AppPreferences preference) {
		this.dialog = dialog;
		this.preference = preference;
	}
	
	@Override
	public void onClick(View v) {
		dialog.logger.trace("POSITIVE");
		
		preference.setShareEnabled(false);
		
		ShareDialogFragment.shareApp(dialog.getDialog().getContext());
		dialog.dismiss();
	}
}
