/*
 * Builds a list scroll listener that moves banner rotation between a full-screen ad view and a
 * bottom ad view. With more than one banner from the plist, the bottom view starts rotating at
 * once and the full-screen rotator is created on the first fling. Each fling hands the current
 * index from the rotator being paused to the one being resumed. With one banner or none, both
 * views are hidden and no listener is made.
 */
package com.velrovia.apps.android.conference.lib.utils.ads;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

import com.velrovia.apps.android.conference.lib.plist.ConfAppPlistParser;
import com.velrovia.apps.android.conference.lib.utils.ads.BannerRotator.BannerEntry;

import java.util.List;

public class AdScrollHelper {

  private enum ScrollDirection {
    UP, DOWN, NONE
  }

  public static OnScrollListener createScrollListener(AdImageView fullScreenAd,
      AdImageView bottomAd, Context context, String packageName) {
    // Stays null when both views are hidden, so callers must accept a null listener.
    OnScrollListener listener = null;
    final List<BannerEntry> banners = ConfAppPlistParser.getBanners(context.getResources());
    if (banners.size() > 1) {
      final BannerRotator bottomRotator = new BannerRotator(bottomAd, banners, context, packageName);
      listener =
          createRotatingListener(fullScreenAd, banners, context, packageName, bottomRotator);
    } else {
      fullScreenAd.setVisibility(View.GONE);
      bottomAd.setVisibility(View.GONE);
    }
    return listener;
  }

  /**
   * Creates a scroll listener that switches banner rotation between the two ad views depending on
   * the scroll direction.
   */
  private static OnScrollListener createRotatingListener(final AdImageView fullScreenAd,
      final List<BannerEntry> banners, final Context context, final String packageName,
      final BannerRotator bottomRotator) {
    return new OnScrollListener() {

      private BannerRotator fullScreenRotator;
      private ScrollDirection scrollDirection = ScrollDirection.NONE;
      private int lastFirstVisible;

      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
        int currentFirstVisible = view.getFirstVisiblePosition();
        // Determine the current scroll direction
        if (currentFirstVisible > lastFirstVisible) {
          scrollDirection = ScrollDirection.DOWN;
        } else if (currentFirstVisible < lastFirstVisible) {
          scrollDirection = ScrollDirection.UP;
        }
        lastFirstVisible = currentFirstVisible;

        // Reduce number of updates: only switch banners on a fling
        if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
          // On a fling up, the full-screen view fades out and the bottom view continues from its
          // index. resumeFrom acts only on a paused rotator, so on a first up fling, while the
          // bottom view is still running, the bottom view is left as it is.
          if (scrollDirection == ScrollDirection.UP) {
            if (fullScreenRotator == null) {
              fullScreenRotator = new BannerRotator(fullScreenAd, banners, context, packageName);
            }
            // Resume from last position in ad sequence
            int nextIndex = fullScreenRotator.pause();
            bottomRotator.resumeFrom(nextIndex);
          } else if (scrollDirection == ScrollDirection.DOWN) {
            if (fullScreenRotator == null) {
              fullScreenRotator = new BannerRotator(fullScreenAd, banners, context, packageName);
              // Paused, so that resumeFrom below takes up the bottom sequence.
              fullScreenRotator.pause();
            }
            // Resume from last position in ad sequence
            int nextIndex = bottomRotator.pause();
            fullScreenRotator.resumeFrom(nextIndex);
          }
        }
      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
          int totalItemCount) {
        // Do nothing.
      }
    };
  }
}
