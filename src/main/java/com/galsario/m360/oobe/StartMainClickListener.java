/*
 * Ends the first-run flow from the EULA page. Only oobe_button2 clears the first-run flag and
 * opens MainActivity with CLEAR_TOP, while any button finishes the activity.
 */
package com.galsario.m360.oobe;

import android.content.Intent;
import android.view.View;

import com.galsario.m360.MainActivity;
import com.galsario.m360.preference.AppPreferences;
import com.galsario.m360.tx.promethean.R;

class StartMainClickListener implements View.OnClickListener {
	final FirstOOBEActivity.EulaFragment fragment;
	
	StartMainClickListener(FirstOOBEActivity.EulaFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.oobe_button2:
			// set first-run flag
			new AppPreferences(fragment.getActivity()).setFirstRun(false);
			Intent intent = new Intent(fragment.getActivity(), MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			fragment.startActivity(intent);
			break;
		default:
			break;
		}
		// After oobe_button1 the first-run flag stays set, so FirstActivity routes to the OOBE
		// pages again on the next launch.
		fragment.getActivity().finish();
	}
}
