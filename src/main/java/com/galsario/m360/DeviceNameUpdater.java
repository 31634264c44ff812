/*
 * Runnable, posted by SessionStateListener through runOnUiThread, that writes the started entry's
 * name into the session fragment's device-name view.
 */
package com.galsario.m360;

import com.galsario.m360.recent.dao.RecentDeviceEntry;

class DeviceNameUpdater implements Runnable {
	final SessionStateListener listener;
	final RecentDeviceEntry item;

	DeviceNameUpdater(SessionStateListener l, RecentDeviceEntry i) {
		listener = l;
		item = i;
	}

	@Override
	public void run() {
		listener.fragment.deviceNameView.setText(item.getName());
	}
}
