/*
 * Lets the sticky header expand only when the recent list sits at its very top, checked each time
 * scrolling settles.
 */
package com.galsario.m360;

import android.view.View;
import android.widget.AbsListView;

class RecentScrollListener implements AbsListView.OnScrollListener {
    final MainFragment fragment;

    RecentScrollListener(MainFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Turns a scroll state into its constant's name; any other value gives UNKNOWN_STATE.
     */
    private String scrollStateName(int scrollState) {
        String name = "UNKNOWN_STATE";
        switch (scrollState) {
        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
            name = "SCROLL_STATE_FLING";
            break;

        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
            name = "SCROLL_STATE_IDLE";
            break;

        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
            name = "SCROLL_STATE_TOUCH_SCROLL";
            break;
        }
        return name;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            View c = view.getChildAt(0);
            if (c != null) {
                // Estimates the offset assuming equal row heights: first visible index times the
                // first child's height, minus that child's top. Index 0 with top 0 gives 0; index
                // 2, height 100 and top -30 give 230.
                int scrollY = view.getFirstVisiblePosition() * c.getHeight() - c.getTop();
                fragment.stickyLayout.setInterceptExpand(scrollY == 0);
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
