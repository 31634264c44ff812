/*
 * Runnable that adds one device entry to the device adapter, re-sorts it by name and refreshes
 * once; any failure is logged instead of escaping the thread that runs it.
 */
package com.galsario.m360;

import com.galsario.m360.recent.dao.RecentDeviceEntry;

class AdapterItemAdder implements Runnable {
	final MainFragment.DeviceAdapter adapter;
	final RecentDeviceEntry item;

	AdapterItemAdder(MainFragment.DeviceAdapter a, RecentDeviceEntry i) {
		adapter = a;
		item = i;
	}

	@Override
	public void run() {
		try {
			// Auto-notify is switched off first so that add and sort do not each trigger a
			// refresh; the explicit notify after sorting redraws once, with the list already in
			// order.
			adapter.setNotifyOnChange(false);
			adapter.add(item);
			adapter.sort(adapter.nameSorter);
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			adapter.fragment.log.error("Failed to add new item into Adapter ", e);
		}
	}
}
