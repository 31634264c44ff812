/*
 * Positive button of a RatingDialog: it opens intentUri, retries with fallbackUri if the first
 * launch throws, then turns rating off and dismisses the dialog.
 */
package com.galsario.m360.dialog;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.galsario.m360.preference.AppPreferences;

class UriClickListener implements View.OnClickListener {
	final RatingDialog dialog;
	final Uri intentUri;
	final Uri fallbackUri;
	final AppPreferences preference;
	
	UriClickListener(RatingDialog dialog, Uri intentUri, Uri fallbackUri, AppPreferences preference) {
		this.dialog = dialog;
		
		this.intentUri = intentUri;
		this.fallbackUri = fallbackUri;
		this.preference = preference;
	}
	
	@Override
	public void onClick(View v) {
		dialog.logger.trace("POSITIVE");
		
		Intent intent = new Intent(Intent.ACTION_VIEW, intentUri);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		try {
			dialog.startActivity(intent);
		} catch (Exception e1) {
			// With no fallback the first failure is dropped silently; either way the rating
			// preference is cleared below, even if nothing opened.
			if (fallbackUri != null) {
				intent.setData(fallbackUri);
				try {
					dialog.startActivity(intent);				
				} catch (Exception e2) {
					e2.printStackTrace();	
				}
			}
		}
		
		preference.setRatingEnabled(false);
		dialog.dismiss();
	}
}
