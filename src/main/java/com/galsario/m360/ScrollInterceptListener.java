/*
 * Lets the sticky header expand by dragging only while the empty view is scrolled to its top,
 * checked again on every scroll change.
 */
package com.galsario.m360;

import android.view.ViewTreeObserver;

class ScrollInterceptListener implements ViewTreeObserver.OnScrollChangedListener {
    final MainFragment fragment;

    ScrollInterceptListener(MainFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onScrollChanged() {
        fragment.stickyLayout.setInterceptExpand(fragment.emptyView.getScrollY() == 0);
    }
}
