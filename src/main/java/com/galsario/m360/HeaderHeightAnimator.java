/*
 * Runs count iterations off the caller's thread, computing heights linearly from start by step and
 * posting each through layout.post, sleeping 10 ms between posts; the final iteration posts target
 * exactly.
 */
package com.galsario.m360;

import android.os.SystemClock;

// Steps the header height of a StickyLinearLayout towards a target on a background thread
class HeaderHeightAnimator extends Thread {
  final StickyLinearLayout layout;
  final int count;
  final int target;
  final int start;
  final float step;

  HeaderHeightAnimator(StickyLinearLayout layout, String name, int count, int target, int start, float step) {
    super(name);
    this.layout = layout;
    this.count = count;
    this.target = target;
    this.start = start;
    this.step = step;
  }

  @Override
  public void run() {
    for (int i = 0; i < count; ++i) {
      int height;
      if (i == count - 1) {
        height = target;
      } else {
        // Cast truncates, e.g. start 100, step 2.5, i 3 gives 107.
        height = (int) (start + step * i);
      }
      layout.post(new HeaderHeightSetter(this, height));
      if (height == target) break;
      SystemClock.sleep(10);
    }
  }
}
