package com.galsario.m360;

import android.database.DataSetObserver;

/**
 * Any change to or invalidation of the recent list refreshes whether that section is shown.
 */
class RecentListDataObserver extends DataSetObserver {
    final MainFragment activity;

    RecentListDataObserver(MainFragment $activity) {
        activity = $activity;
    }

    @Override
    public void onChanged() {
        activity.updateRecentVisibility();
    }

    @Override
    public void onInvalidated() {
        activity.updateRecentVisibility();
    }
}
