/*
 * Tests banner rotation on the information screen, using sample conference data loaded through
 * ConferenceData. shown reads which drawable resource an ad view currently displays, and showFor
 * advances the banner's animation by a number of seconds; both are public so the speaker list test
 * can use them. The tests cover the rotation order, a paused screen, clicks that open the
 * full-screen ad or a web link, and the banner left out once the conference is under way.
 */
package com.velrovia.apps.android.conference.lib.utils.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.ImageView;

import com.velrovia.apps.android.conference.api.R;
import com.velrovia.apps.android.conference.lib.StandInTestCase;
import com.velrovia.apps.android.conference.lib.ui.information.ConferenceData;
import com.velrovia.apps.android.conference.lib.ui.information.InformationActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The plist's two banners, as the information screen shows them. */
public class BannerRotatorTest extends StandInTestCase {

	/**
	 * One day in milliseconds, used to move the conference so it began a day ago and ends a day
	 * from now.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	public static int shown(ImageView ad) {
		// Robolectric's drawable shadow records the resource id a drawable was built from, which
		// tells the banners apart.
		return shadowOf(ad.getDrawable()).getCreatedFromResId();
	}

	/** Robolectric draws no further frames, so the banner's animation is stepped as frames would. */
	public static void showFor(ImageView ad, int seconds) {
		Transformation frame = new Transformation();
		// A frame is taken at the current time, the main looper's clock moves forward by the given
		// seconds, and a second frame at the new time lets the animation see the elapsed time.
		ad.getAnimation().getTransformation(AnimationUtils.currentAnimationTimeMillis(), frame);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		ad.getAnimation().getTransformation(AnimationUtils.currentAnimationTimeMillis(), frame);
	}

	@Test
	public void bannersRotateAndOpenFullScreenAdOrLink() throws Exception {
		ConferenceData.load(ConferenceData.sample());
		ActivityController<InformationActivity> controller = Robolectric.buildActivity(InformationActivity.class).setup();
		Activity activity = controller.get();
		ImageView ad = (ImageView) activity.findViewById(R.id.location_ads);
		assertEquals(R.drawable.ad_banner_1, shown(ad));

		// A paused screen's banner does not react; resuming brings back the same banner.
		controller.pause();
		ad.performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
		controller.resume();
		assertEquals(R.drawable.ad_banner_1, shown(ad));
		ad.performClick();
		Intent full = shadowOf(activity).getNextStartedActivity();
		assertEquals(FullScreenAdActivity.class.getName(), full.getComponent().getClassName());
		// The first banner opens the full-screen ad, passing its image as a resource id under the
		// extra ad_fullscreen_image_res_id.
		assertEquals(R.drawable.ad_full_1, full.getIntExtra("ad_fullscreen_image_res_id", 0));

		// Six seconds bring up the second banner, whose click opens a web link instead; six more
		// return to the first, so the two banners alternate.
		showFor(ad, 6);
		assertEquals(R.drawable.ad_banner_2, shown(ad));
		ad.performClick();
		Intent link = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://127.0.0.1/democonf/?utm_source=democonf_app", link.getDataString());

		showFor(ad, 6);
		assertEquals(R.drawable.ad_banner_1, shown(ad));

		// The full-screen activity is built from the captured intent; it must show an image and
		// finish when skip is clicked.
		Activity fullScreen = Robolectric.buildActivity(FullScreenAdActivity.class, full).setup().get();
		assertNotNull(((ImageView) fullScreen.findViewById(R.id.fullscreen_ad_imageview)).getDrawable());
		fullScreen.findViewById(R.id.fullscreen_ad_skip_button).performClick();
		assertTrue(fullScreen.isFinishing());
	}

	@Test
	public void bannerFlaggedToDisappearIsLeftOutOnceConferenceStarted() throws Exception {
		// With the start a day back and the end a day ahead, the conference is under way: the
		// screen opens on the second banner and still shows it after six seconds.
		ConferenceData.load(ConferenceData.withDates(ConferenceData.sample(), -DAY, DAY));
		Activity activity = Robolectric.buildActivity(InformationActivity.class).setup().get();
		ImageView ad = (ImageView) activity.findViewById(R.id.location_ads);
		assertEquals(R.drawable.ad_banner_2, shown(ad));
		showFor(ad, 6);
		assertEquals(R.drawable.ad_banner_2, shown(ad));
	}
}
