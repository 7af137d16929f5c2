/*
 * Shows a full-screen ad image opened from a banner click. onCreate sets the layout, wires the
 * skip button and then loads the image, whose resource id and link arrive as intent extras. A
 * non-empty link makes the image open that link in a viewer. If decoding the image runs out of
 * memory, the activity opens the link directly. onStart and onStop report entering and leaving to
 * Analytics.
 */
package com.velrovia.apps.android.conference.lib.utils.ads;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.velrovia.apps.android.conference.api.R;
import com.velrovia.apps.android.conference.lib.util.DeviceInfo;
import com.velrovia.apps.android.conference.lib.util.ViewHelper;
import com.velrovia.apps.android.conference.lib.util.image.BitmapDecoder;
import com.velrovia.apps.android.conference.lib.logging.Analytics;
import com.velrovia.apps.android.conference.lib.logging.AppLogger;

/** Displays a full-screen ad. */
public class FullScreenAdActivity extends Activity {

  private void loadAdImage() {
    // A missing image extra becomes 0.
    final int imageResId = getIntent().getIntExtra("ad_fullscreen_image_res_id", 0);
    final String url = getIntent().getStringExtra("ad_fullscreen_url");
    final ImageView imageView = (ImageView) findViewById(R.id.fullscreen_ad_imageview);

    // A null or empty link leaves the image without a click action.
    if (url != null && !url.isEmpty()) {
      ViewHelper.setClickListenerWithFeedback(imageView, new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
          FullScreenAdActivity.this.startActivity(intent);
          Analytics.trackAdClicked("FullScreenAdActivity", url);
        }
      });
    }
    try {
      final Bitmap adBitmap =
          BitmapDecoder.decodeResource(getResources(), imageResId, DeviceInfo.getScreenWidth(this));
      imageView.setImageBitmap(adBitmap);
    } catch (OutOfMemoryError e) {
      AppLogger.logDebug("FullScreenAdActivity",
          "Couldn't decode fullscreen ad, launching browser with url " + url);
      if (url != null && !url.isEmpty()) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
      }
      AppLogger.logOutOfMemory("FullScreenAdActivity", e, Thread.currentThread().getStackTrace()[2]);
    }
  }

  private void setupSkipButton() {
    ViewHelper.setClickListenerWithFeedback(findViewById(R.id.fullscreen_ad_skip_button),
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Skip closes the ad the same way the back key does.
            FullScreenAdActivity.this.onBackPressed();
          }
        });
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The layout must be set before setupSkipButton and loadAdImage, because both look up views in
    // it.
    setContentView(R.layout.activity_fullscreen_ad);
    setupSkipButton();
    loadAdImage();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onStart() {
    super.onStart();
    Analytics.trackActivityEntered("FullScreenAdActivity", getIntent());
  }

  @Override
  protected void onStop() {
    super.onStop();
    Analytics.trackActivityStopped("FullScreenAdActivity", getIntent());
  }
}
