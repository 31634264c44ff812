/*
 * Turns AppService session state changes into UI work for the session fragment: on start it shows
 * the device name, may schedule the upgrade dialog and starts the duration clock; on stop it
 * cancels both queued messages. View changes go through runOnUiThread or uiHandler, so they run on
 * the UI thread whichever thread delivers the callback.
 */
package com.galsario.m360;

import com.galsario.m360.recent.dao.RecentDeviceEntry;

class SessionStateListener implements AppService.StateListener {
	final SessionFragment fragment;

	SessionStateListener(SessionFragment f) {
		fragment = f;
	}

	@Override
	public void onSessionStateChanged(final AppService.SessionState state, int reason) {
		fragment.logger.trace("s:{}", state);

		switch (state) {
			case STARTED: {
				final RecentDeviceEntry item = (RecentDeviceEntry) fragment.service.getProjectionData();
				fragment.getActivity().runOnUiThread(new DeviceNameUpdater(this, item));

				// The upgrade dialog is only scheduled when the service reports it is not ready,
				// and waits 3000 ms so STOPPED can still cancel it.
				if (!fragment.service.isReady()) {
					fragment.uiHandler.sendEmptyMessageDelayed(SessionFragment.MSG_SHOW_UPGRADE, 3000);
				}

				// Starts the self-rescheduling clock right away instead of waiting a second.
				fragment.uiHandler.sendEmptyMessage(SessionFragment.MSG_UPDATE_DURATION);
			}
			break;

			case STOPPED:
				fragment.uiHandler.removeMessages(SessionFragment.MSG_SHOW_UPGRADE);
				fragment.uiHandler.removeMessages(SessionFragment.MSG_UPDATE_DURATION);
				break;

			default:
				break;
		}
	}
}
