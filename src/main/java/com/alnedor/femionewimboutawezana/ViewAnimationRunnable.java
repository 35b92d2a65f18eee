/*
 * Runnable that starts a stored animation on a view, doing nothing when the view was collected,
 * the animation is null, or the view is GONE.
 */
package com.alnedor.femionewimboutawezana;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class ViewAnimationRunnable implements Runnable {
  private final Animation animation;
  private final WeakReference<View> viewRef;

  public ViewAnimationRunnable(View view, Animation animation) {
    // The weak hold lets the view be collected while this runnable waits to run.
    this.viewRef = new WeakReference<View>(view);
    this.animation = animation;
  }

  @Override
  public final void run() {
    View view = this.viewRef.get();
    if (view != null && animation != null) {
      // Skip views that are GONE
      if (view.getVisibility() == View.GONE) {
        return;
      }
      view.startAnimation(animation);
    }
  }
}
