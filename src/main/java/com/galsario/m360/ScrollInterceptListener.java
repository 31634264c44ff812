package com.galsario.m360;

import android.view.ViewTreeObserver;

class ScrollInterceptListener implements ViewTreeObserver.OnScrollChangedListener {
    final MainFragment activity;

    ScrollInterceptListener(MainFragment $activity) {
        activity = $activity;
    }

    @Override
    public void onScrollChanged() {
        // Expansion is allowed only when the empty view is scrolled to its top.
        activity.stickyLayout.setInterceptExpand(activity.emptyView.getScrollY() == 0);
    }
}
