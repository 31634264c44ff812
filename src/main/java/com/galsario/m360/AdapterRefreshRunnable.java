/*
 * Wraps notifyDataSetChanged on the recent adapter as a Runnable, to be posted or run later.
 */
package com.galsario.m360;

class AdapterRefreshRunnable implements Runnable {
    final MainFragment.RecentAdapter adapter;
    
    AdapterRefreshRunnable(MainFragment.RecentAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void run() {
        adapter.notifyDataSetChanged();
    }
}
