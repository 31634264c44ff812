/*
 * Click listener for the session screen's audio hint that opens the requirement help dialog in the
 * session fragment's fragment manager.
 */
package com.galsario.m360;

import android.view.View;

import com.galsario.m360.dialog.RequirementHelpDialog;

class HelpClickListener implements android.view.View.OnClickListener {
	final SessionFragment fragment;

	HelpClickListener(SessionFragment f) {
		fragment = f;
	}

	@Override
	public void onClick(View view) {
		new RequirementHelpDialog().show(fragment.getFragmentManager(),
				RequirementHelpDialog.TAG_HELP_REQUIREMENT);
	}
}
