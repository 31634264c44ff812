package com.galsario.m360;

import android.content.Intent;
import android.view.View;

import com.galsario.m360.tx.promethean.R;

/**
 * Click handler shared by the minimize and stop buttons, chosen by view id; ids other than those
 * two are ignored.
 */
class SessionClickListener implements android.view.View.OnClickListener {
	final SessionFragment fragment;

	SessionClickListener(SessionFragment f) {
		fragment = f;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.session_btn_minimize:
				fragment.logger.info("Minimize UI");
				// Minimize starts the home screen, which moves this UI to the background without
				// ending the session.
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				fragment.startActivity(intent);
				break;

			case R.id.session_btn_stop:
				fragment.logger.info("Stop session");
				// Goes through the connector so that a stop pressed before the service binding
				// completes is replayed once it connects.
				fragment.serviceConnector.stopSessionWhenReady();
				break;

			default:
				break;
		}
	}
}
