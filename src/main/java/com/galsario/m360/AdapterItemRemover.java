/*
 * Runnable that removes one device entry from the device adapter; any exception is logged rather
 * than propagated to the thread running it.
 */
package com.galsario.m360;

import com.galsario.m360.recent.dao.RecentDeviceEntry;

class AdapterItemRemover implements Runnable {
	final MainFragment.DeviceAdapter adapter;
	final RecentDeviceEntry item;

	AdapterItemRemover(MainFragment.DeviceAdapter a, RecentDeviceEntry i) {
		adapter = a;
		item = i;
	}

	@Override
	public void run() {
		try {
			adapter.remove(item);
		} catch (Exception e) {
			adapter.fragment.log.error("Failed to remove item from Adapter ", e);
		}
	}
}
