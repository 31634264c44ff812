/*
 * Dialog button handler that dismisses the dialog and then finishes the owning FirstActivity.
 */
package com.galsario.m360.oobe;

import android.content.DialogInterface;

class ExitClickListener implements DialogInterface.OnClickListener {
	final FirstActivity activity;
	
	ExitClickListener(FirstActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		activity.finish();
	}
}
