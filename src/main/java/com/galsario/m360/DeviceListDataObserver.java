package com.galsario.m360;

import android.database.DataSetObserver;

/**
 * Any change to or invalidation of the discovered-device list refreshes whether that list is
 * shown.
 */
class DeviceListDataObserver extends DataSetObserver {
    final MainFragment activity;

    DeviceListDataObserver(MainFragment $activity) {
        activity = $activity;
    }

    @Override
    public void onChanged() {
        activity.updateListVisibility();
    }

    @Override
    public void onInvalidated() {
        activity.updateListVisibility();
    }
}
