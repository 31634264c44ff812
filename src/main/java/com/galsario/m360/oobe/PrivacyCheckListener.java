/*
 * Writes the EULA checkbox state to the user-tracking preference on every change, through a fresh
 * AppPreferences built from the fragment's activity.
 */
package com.galsario.m360.oobe;

import android.widget.CompoundButton;

import com.galsario.m360.preference.AppPreferences;

class PrivacyCheckListener implements CompoundButton.OnCheckedChangeListener {
	final FirstOOBEActivity.EulaFragment fragment;
	
	PrivacyCheckListener(FirstOOBEActivity.EulaFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		new AppPreferences(fragment.getActivity()).setUserTracking(isChecked);
	}
}
