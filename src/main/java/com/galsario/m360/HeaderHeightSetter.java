/*
 * Carries one height from HeaderHeightAnimator through the layout's posted queue, where run
 * applies it via setHeaderHeight.
 */
package com.galsario.m360;

class HeaderHeightSetter implements Runnable {
  final HeaderHeightAnimator owner;
  final int height;

  HeaderHeightSetter(HeaderHeightAnimator owner, int height) {
    this.owner = owner;
    this.height = height;
  }
  @Override
  public void run() {
    owner.layout.setHeaderHeight(height);
  }
}
