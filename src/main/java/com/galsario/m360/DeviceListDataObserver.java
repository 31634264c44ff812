/*
 * Keeps the fragment's device-list visibility in step with the adapter by calling
 * updateListVisibility on both change and invalidation.
 */
package com.galsario.m360;

import android.database.DataSetObserver;

class DeviceListDataObserver extends DataSetObserver {
    final MainFragment fragment;

    DeviceListDataObserver(MainFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged() {
        fragment.updateListVisibility();
    }

    @Override
    public void onInvalidated() {
        fragment.updateListVisibility();
    }
}
