/*
 * An ImageView for banner ads that centers its image, adjusts its bounds and pads itself, and
 * carries a synchronized paused flag that BannerRotator reads and sets.
 */
package com.velrovia.apps.android.conference.lib.utils.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.velrovia.apps.android.conference.lib.util.DeviceInfo;

/** An ImageView that is used to display banner ads. */
public class AdImageView extends ImageView {

  private boolean paused = false;

  public AdImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    configure(this);
  }

  private static void configure(AdImageView view) {
    view.setScaleType(ScaleType.CENTER);
    view.setAdjustViewBounds(true);

    setPadding(view);
  }

  private static void setPadding(ImageView view) {
    // Horizontal padding is 30 on a tablet and 15 otherwise. In the layout editor it stays 15
    // without consulting DeviceInfo.
    final int padding =
        (!view.isInEditMode() && DeviceInfo.isTablet(view.getContext())) ? 30 : 15;
    view.setPadding(padding, 15, padding, 15);
  }

  public synchronized boolean isPaused() {
    return paused;
  }

  public synchronized void setPaused(boolean paused) {
    this.paused = paused;
  }
}
