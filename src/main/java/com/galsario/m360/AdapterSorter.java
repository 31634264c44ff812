package com.galsario.m360;

/**
 * Re-sorts the whole recent list by recency and redraws the grid.
 */
class AdapterSorter implements Runnable {
	final MainFragment.RecentAdapter adapter;

	AdapterSorter(MainFragment.RecentAdapter a) {
		adapter = a;
	}

	@Override
	public void run() {
		adapter.sortByRecency();
		adapter.notifyDataSetChanged();
	}
}
