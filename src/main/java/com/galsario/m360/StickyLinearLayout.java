/*
 * A LinearLayout whose header follows vertical drags. onInterceptTouchEvent takes over a mostly
 * vertical drag past touch slop when it would collapse an expanded header or expand a collapsed
 * one. onTouchEvent then resizes the header by each move's delta and, on release, animates it
 * fully open or shut. setHeader must come first, since the slop and full height are captured
 * there.
 */
package com.galsario.m360;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@keep.annotation.KeepClass
public class StickyLinearLayout extends LinearLayout {
    private final Logger logger = LoggerFactory.getLogger("ST-M360");

    public static final int STATE_EXPANDED = 1;
    public static final int STATE_COLLAPSED = 2;

    /**
     * Updated by setHeaderHeight and on release; decides which drag direction gets intercepted.
     */
    private int headerState = STATE_EXPANDED;
    private int lastX = 0;
    private int lastY = 0;
    private int touchSlop;
    private int touchSlopSquared;
    private View header;
    /**
     * 0 means not captured yet; setHeaderHeight then only retries the capture.
     */
    private int headerFullHeight;
    private int currentHeaderHeight;

    private int interceptDownX = 0;
    private int interceptDownY = 0;
    private boolean interceptExpand = true;
    private boolean interceptCollapse = true;

    public StickyLinearLayout(Context context) {
        super(context);
    }

    public StickyLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickyLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setHeader(View header) {
        this.header = header;

        // Reset so captureHeaderHeight reads the new header's measured height; if the header is
        // not measured yet this stays 0 and is captured on the first drag.
        currentHeaderHeight = 0;
        headerFullHeight = 0;
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        touchSlopSquared = touchSlop * touchSlop;

        captureHeaderHeight();
    }

    public void setInterceptExpand(boolean enabled) {
        interceptExpand = enabled;
    }

    @Override
    @SuppressLint("NewApi")
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercept = false;

        final int x = (int) ev.getX();
        final int y = (int) ev.getY();

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The down point is the origin both for the slop test and for the first delta in
                // onTouchEvent.
                interceptDownX = x;
                interceptDownY = y;
                lastX = x;
                lastY = y;
            break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                interceptDownX = 0;
                interceptDownY = 0;
            }
            break;

            case MotionEvent.ACTION_MOVE: {
                final int deltaX = x - interceptDownX;
                final int deltaY = y - interceptDownY;
                final int distance = deltaX * deltaX + deltaY * deltaY;
                // With slop 8 the threshold is 64, so a move of (3, 9), squared 90, qualifies,
                // while (9, 3) fails as mostly horizontal.
                if (distance > touchSlopSquared && Math.abs(deltaY) > Math.abs(deltaX)) {
                    switch (headerState) {
                        case STATE_EXPANDED:
                            if (deltaY < 0 && interceptCollapse) {
                                intercept = true;
                            }
                        break;

                        case STATE_COLLAPSED:
                            // A downward drag on a collapsed header expands it unless
                            // setInterceptExpand(false) was called.
                            if (deltaY > 0 && interceptExpand) {
                                intercept = true;
                            }
                        break;
                    }
                }
            }
            break;
        }

        return intercept;
    }

    @Override
    @SuppressLint("NewApi")
    public boolean onTouchEvent(MotionEvent ev) {
        final int x = (int) ev.getX();
        final int y = (int) ev.getY();

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
            break;

            case MotionEvent.ACTION_MOVE: {
                final int deltaX = x - lastX;
                final int deltaY = y - lastY;
                // Dragging down grows the header; setHeaderHeight clamps the height to
                // 0..headerFullHeight and writes back the clamped value.
                currentHeaderHeight = currentHeaderHeight + deltaY;

                setHeaderHeight(currentHeaderHeight);

            }
            break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                // Snaps at the halfway mark over 500 ms: with a full height of 200, a release at
                // 100 or less collapses, above 100 expands.
                if (currentHeaderHeight <= headerFullHeight * 0.5) {
                    headerState = STATE_COLLAPSED;
                    animateHeaderHeight(currentHeaderHeight, 0, 500);
                }
                else {
                    headerState = STATE_EXPANDED;
                    animateHeaderHeight(currentHeaderHeight, headerFullHeight, 500);
                }
            }
            break;
        }

        // Each event becomes the origin of the next delta; the first move measures from the point
        // last recorded, usually the down point.
        lastX = x;
        lastY = y;

        // Consumes every event so the rest of the gesture keeps arriving here.
        return true;
    }

    /**
     * Plans about 30 steps per second: 500 ms gives 0.5 * 30 + 1 = 16 frames, and going from 200
     * to 0 gives a step of -12.5, handed to a new HeaderHeightAnimator thread.
     */
    public void animateHeaderHeight(int start, int end, long duration) {
        final float rate = 30.0f;
        final float sec = (float)duration / 1000.0f;
        int frames = (int)(sec * rate) + 1;
        float step = (float)(end - start) / frames;

        Thread anim = new HeaderHeightAnimator(this,
                                               "Thread#animateHeaderHeight",
                                               frames,
                                               end,
                                               start,
                                               step);
        anim.start();
    }

    /**
     * A call made before the full height is known only captures it and drops the requested height.
     */
    final void setHeaderHeight(int height) {
        if (headerFullHeight == 0) {
            captureHeaderHeight();
            return;
        }

        if (height <= 0) {
            height = 0;
        }
        else
        if (height > headerFullHeight){
            height = headerFullHeight;
        }

        if (0 == height) {
            headerState = STATE_COLLAPSED;
        } else {
            headerState = STATE_EXPANDED;
        }

        if (header != null && header.getLayoutParams() != null) {
            header.getLayoutParams().height = height;
            header.requestLayout();
            currentHeaderHeight = height;
        } else {
            logger.error("Header or LayoutParams is null");
        }
    }

    /**
     * Captures once: after a nonzero height is stored, later calls keep it even if the header is
     * measured again, and the current height starts fully open.
     */
    private void captureHeaderHeight() {
        if (header == null) {
            return;
        }

        if (headerFullHeight == 0) {
            headerFullHeight = header.getMeasuredHeight();
            currentHeaderHeight = headerFullHeight;
        }
    }
}
