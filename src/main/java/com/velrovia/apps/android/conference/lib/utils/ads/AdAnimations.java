/*
 * Static factories for banner animations: a fade in to 95% alpha, a fade out that waits five
 * seconds before fading, an immediate fade out and a spin about the view's center. Both fades last
 * 500 ms and share one lazily created accelerate-decelerate interpolator.
 */
package com.velrovia.apps.android.conference.lib.utils.ads;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

public class AdAnimations {

  private static AccelerateDecelerateInterpolator interpolator;

  public static Animation createFadeIn() {
    final AlphaAnimation anim = new AlphaAnimation(0, .95f);
    anim.setInterpolator(getInterpolator());
    anim.setDuration(500);
    anim.setFillAfter(true);
    return anim;
  }

  public static Animation createFadeOut() {
    final AlphaAnimation anim = new AlphaAnimation(.95f, 0);
    anim.setInterpolator(getInterpolator());
    anim.setDuration(500);
    // The 5000 ms offset keeps a banner visible for five seconds after its fade in.
    anim.setStartOffset(5000);
    anim.setFillAfter(true);
    return anim;
  }

  public static Animation createImmediateFadeOut() {
    final Animation fadeOut = createFadeOut();
    fadeOut.setStartOffset(0);
    return fadeOut;
  }

  protected static AccelerateDecelerateInterpolator getInterpolator() {
    if (interpolator == null)
      interpolator = new AccelerateDecelerateInterpolator();
    return interpolator;
  }

  public static RotateAnimation createSpinAnimation(int repeatCount) {
    final RotateAnimation anim =
        new RotateAnimation(0.0f, 359.0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
            RotateAnimation.RELATIVE_TO_SELF, 0.5f);
    // The argument counts total turns while Android counts repeats. 3 gives two repeats, three
    // turns in all, and 0 or a negative value gives a single turn.
    anim.setRepeatCount((repeatCount > 0) ? (repeatCount - 1) : 0);
    anim.setDuration(500);
    return anim;
  }
}
