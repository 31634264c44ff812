package com.galsario.m360;

/**
 * Re-sorts the whole list with the adapter's nameSorter comparator.
 */
class AdapterSorter implements Runnable {
	final MainFragment.DeviceAdapter adapter;

	AdapterSorter(MainFragment.DeviceAdapter a) {
		adapter = a;
	}

	@Override
	public void run() {
		adapter.sort(adapter.nameSorter);
	}
}
