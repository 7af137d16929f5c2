/*
 * Rotates banner ads in an AdImageView by chaining animations. Each banner fades in, holds and
 * fades out, and the animation's end listener advances the index and shows the next banner,
 * wrapping to the first. The constructor turns BannerEntry records into Banner objects, skipping
 * entries with no drawable and, once the conference has started, entries with hasFullscreen set.
 * With none left the view is hidden, and with one the animation runs once without fading out.
 * pause and resumeFrom stop and restart rotation through the view's paused flag, returning and
 * taking the index so another rotator can continue the sequence.
 */
package com.velrovia.apps.android.conference.lib.utils.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;

import com.velrovia.apps.android.conference.lib.db.cursor.ConferenceDao;
import com.velrovia.apps.android.conference.lib.model.Conference;
import com.velrovia.apps.android.conference.lib.model.ConferenceRepository;
import com.velrovia.apps.android.conference.lib.util.TimeUtil;
import com.velrovia.apps.android.conference.lib.util.ViewHelper;
import com.velrovia.apps.android.conference.lib.logging.Analytics;
import com.velrovia.apps.android.conference.lib.logging.ErrorReporter;

import java.util.ArrayList;
import java.util.List;

/** Rotates conference ad banners. */
public class BannerRotator {

  private int index = 0;
  private Banner[] banners;
  private AdImageView imageView;
  /**
   * INFINITE while several banners rotate. It is set to 0 for a single banner, which drops the
   * fade out and stops the end listener from advancing.
   */
  private int repeatCount = Animation.INFINITE;
  /**
   * Created on first use by getConferenceDao and reused for every entry.
   */
  private ConferenceDao conferenceDao;

  /** Simple class that stores banner URLs and image names. */
  public static class BannerEntry {

    String imageName, linkUrl;
    String fullImageName;
    boolean hasFullscreen;

    public BannerEntry(String imageName, String linkUrl, String fullImageName,
        boolean hasFullscreen) {
      this.imageName = imageName;
      this.linkUrl = linkUrl;
      this.fullImageName = fullImageName;
      this.hasFullscreen = hasFullscreen;
    }
  }

  /** Creates a banner rotator object. Banners are rotated by chaining animations together. */
  public BannerRotator(AdImageView bannerView, List<BannerEntry> bannersToShow, Context context,
      String packageName) {
    this.imageView = bannerView;
    this.banners = buildBanners(bannersToShow, context, packageName);
    // An empty array means every entry was either invalid or hidden.
    if (banners.length == 0) {
      bannerView.setVisibility(View.GONE);
    } else {
      if (banners.length == 1) {
        repeatCount = 0;
      }
      showBanner(getIndex());
    }
  }

  private AnimationSet createAnimationSet(int position) {
    final AnimationSet set = new AnimationSet(false);
    set.addAnimation(AdAnimations.createFadeIn());
    if (repeatCount != 0) {
      // Add fade out for rotating banners
      set.addAnimation(AdAnimations.createFadeOut());
    }
    set.setRepeatCount(repeatCount);
    set.setFillAfter(true);
    // The listener captures position, so the next banner is derived from the banner this set was
    // made for, not from a later setIndex.
    set.setAnimationListener(createAnimationListener(this, position));
    return set;
  }

  private static Animation.AnimationListener createAnimationListener(
      final BannerRotator rotator, final int position) {
    return new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {}

      @Override
      public void onAnimationRepeat(Animation animation) {}

      @Override
      public void onAnimationEnd(Animation animation) {
        // A single banner stays on its fade in and is never replaced.
        if (rotator.repeatCount == 0) {
          return;
        }
        // Wraps around: with three banners, position 0 leads to 1, 1 leads to 2, and 2 leads back
        // to 0.
        if ((rotator.banners.length - 1) > position) {
          rotator.setIndex(position + 1);
        } else {
          rotator.setIndex(0);
        }
        rotator.showBanner(rotator.getIndex());
      }
    };
  }

  private static Banner[] toArray(ArrayList<Banner> banners) {
    return banners.toArray(new Banner[banners.size()]);
  }

  private Banner getBanner(int position) {
    Banner banner = null;
    // An empty array or a null slot is logged as a content problem. It is replaced by a
    // placeholder with image 0, no click listener and clickable false, so showBanner still has
    // values to apply.
    if (banners.length == 0 || banners[position] == null) {
      String message = "No banner at " + position + " of " + banners.length;
      ErrorReporter.ContentException ex = new ErrorReporter.ContentException(message);
      ErrorReporter.logContentException("BannerUtil", ex);
      banner = new Banner(0, null, false);
    } else {
      banner = banners[position];
    }
    return banner;
  }

  private ConferenceDao getConferenceDao(Context context) {
    if (conferenceDao == null) {
      conferenceDao = new ConferenceDao(context);
    }
    return conferenceDao;
  }

  private static int getDrawableId(String name, Resources resources, String packageName) {
    // Returns 0 when the package has no drawable of that name, and buildBanners treats 0 as a
    // missing image.
    return resources.getIdentifier(name, "drawable", packageName);
  }

  /**
   * Creates a click listener for an AdImageView.
   */
  private static View.OnClickListener createClickListener(final String linkUrl,
      final int fullImageRes) {
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Without a full-screen image, the click opens the link in a viewer, or does nothing if
        // the link is empty. With a full-screen image, it opens FullScreenAdActivity and passes
        // the image id and link under the extra keys that activity reads.
        if (fullImageRes == 0) {
          if (!linkUrl.isEmpty()) {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
            v.getContext().startActivity(intent);
            Analytics.trackBannerUrlOpened("BannerUtil", linkUrl);
          }
        } else {
          final Intent intent = new Intent(v.getContext(), FullScreenAdActivity.class);
          intent.putExtra("ad_fullscreen_image_res_id", fullImageRes);
          intent.putExtra("ad_fullscreen_url", linkUrl);
          v.getContext().startActivity(intent);
          ((Activity) v.getContext()).overridePendingTransition(android.R.anim.fade_in,
              android.R.anim.fade_out);
          Analytics.trackBannerAdOpened("BannerUtil", linkUrl);
        }
      }
    };
  }

  private Banner[] buildBanners(List<BannerEntry> bannerList, Context context, String packageName) {
    ArrayList<Banner> validBanners = new ArrayList<Banner>();
    for (BannerEntry entry : bannerList) {
      // A banner without an image drawable is invalid
      int imageRes = getDrawableId(entry.imageName, context.getResources(), packageName);
      int fullImageRes = getDrawableId(entry.fullImageName, context.getResources(), packageName);
      boolean invalidBanner = imageRes == 0;

      // Loaded once per entry through the cached DAO.
      Conference conference =
          ConferenceRepository.getInstance().loadConference(getConferenceDao(context),
              context.getResources());
      // An entry flagged disappearOnConferenceStart is skipped once the conference has started.
      boolean hideAfterConferenceStart = (entry.hasFullscreen && conference != null && !TimeUtil
          .isInFuture(conference.getStartDate()));

      if (invalidBanner) {
        String message =
            "Invalid banner for link: " + entry.linkUrl + ", image " + imageRes + ", full image "
                + fullImageRes;
        ErrorReporter.ContentException ex = new ErrorReporter.ContentException(message);
        ErrorReporter.logContentException("BannerUtil", ex);
      } else if (hideAfterConferenceStart) {
        Log.i("BannerUtil", "Not showing banner + " + entry.linkUrl);
      } else {
        boolean clickable = true;
        // A banner is clickable unless it has neither a link nor a full-screen image.
        if (entry.linkUrl.isEmpty() && fullImageRes == 0)
          clickable = false;
        validBanners.add(new Banner(imageRes, createClickListener(entry.linkUrl, fullImageRes),
            clickable));
      }
    }
    return toArray(validBanners);
  }

  private View.OnTouchListener createTouchListener() {
    return new View.OnTouchListener() {

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Do nothing
        return false;
      }
    };
  }

  protected void showBanner(int position) {
    final Banner banner = getBanner(position);
    imageView.setImageResource(banner.imageRes);
    imageView.setOnClickListener(banner.clickListener);
    imageView.setAnimation(createAnimationSet(position));
    if (banner.clickable) {
      ViewHelper.applyPressFeedback(imageView);
    } else {
      imageView.setOnTouchListener(createTouchListener());
    }
    // Impressions are counted per shown position.
    Analytics.trackBannerImpression("BannerUtil", position);
  }


  /**
   * Pauses banner rotation by setting the paused state, fading the banner out and removing the
   * click listener. Returns the current index.
   */
  public int pause() {
    // Repeated calls while paused change nothing and only return the index. The first call hides
    // the banner with the immediate fade out and removes its click handling.
    if (!imageView.isPaused()) {
      imageView.setPaused(true);
      imageView.setAnimation(AdAnimations.createImmediateFadeOut());
      imageView.setOnClickListener(null);
      imageView.setClickable(false);
    }
    return getIndex();
  }

  /**
   * Resumes banner rotation.
   * 
   * @see #pause()
   */
  public void resume() {
    resumeFrom(getIndex());
  }

  /**
   * Resumes banner rotation from the given index.
   * 
   * @see #pause()
   */
  public void resumeFrom(int index) {
    // Only a paused view is resumed, and a rotator that was never paused ignores the call. A
    // freshly created rotator must therefore be paused before resumeFrom hands it an index.
    if (imageView.isPaused()) {
      imageView.setPaused(false);
      setIndex(index);
      final Banner banner = getBanner(getIndex());
      imageView.setImageResource(banner.imageRes);
      imageView.setOnClickListener(banner.clickListener);
      if (banner.clickable) {
        ViewHelper.applyPressFeedback(imageView);
      } else {
        imageView.setOnTouchListener(createTouchListener());
      }
      // startAnimation restarts the chain, so rotation continues from the given index with the
      // banners after it.
      final AnimationSet animationSet = createAnimationSet(getIndex());
      imageView.startAnimation(animationSet);
    }
  }

  public int getIndex() {
    return index;
  }

  public synchronized void setIndex(int index) {
    this.index = index;
  }

  /** An ad banner with its image and click action. */
  private class Banner {
    protected int imageRes;
    protected boolean clickable;
    protected View.OnClickListener clickListener;

    public Banner(int imageRes, View.OnClickListener clickListener, boolean clickable) {
      this.imageRes = imageRes;
      this.clickable = clickable;
      this.clickListener = clickListener;
    }
  }
}
