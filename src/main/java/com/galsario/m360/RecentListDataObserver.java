/*
 * Re-evaluates the recent list's visibility in the fragment whenever its adapter's data changes or
 * is invalidated.
 */
package com.galsario.m360;

import android.database.DataSetObserver;

class RecentListDataObserver extends DataSetObserver {
    final MainFragment fragment;

    RecentListDataObserver(MainFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged() {
        fragment.updateRecentVisibility();
    }

    @Override
    public void onInvalidated() {
        fragment.updateRecentVisibility();
    }
}
