/*
 * Runnable whose only job is telling the device adapter that its data changed.
 */
package com.galsario.m360;

class AdapterNotifier implements Runnable {
	final MainFragment.DeviceAdapter adapter;

	AdapterNotifier(MainFragment.DeviceAdapter a) {
		adapter = a;
	}

	@Override
	public void run() {
		adapter.notifyDataSetChanged();
	}
}
