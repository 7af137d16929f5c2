/*
 * Loads the sample with the conference imageUrl pointing at a path on the local server, then opens
 * ImageViewerActivity. The open helper waits until either the empty text is visible or the image
 * view holds a drawable. Tests then check the decoded image size, or which message explains the
 * missing image. The second test runs once with a path that has no image and once with no active
 * network.
 */
package com.velrovia.apps.android.conference.lib.ui.information;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrovia.apps.android.conference.api.R;
import com.velrovia.apps.android.conference.lib.StandInTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics decode the real PNG, so the drawable's intrinsic size matches the file.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewerActivityTest extends StandInTestCase {

	private static TextView open() throws Exception {
		ImageViewerActivity activity = Robolectric.buildActivity(ImageViewerActivity.class).setup().get();
		final TextView empty = (TextView) activity.findViewById(R.id.empty_textview);
		final View image = activity.findViewById(R.id.image_touchview);
		// Either outcome ends the wait, so one helper serves both the success and the failure
		// cases.
		waitFor(() -> empty.getVisibility() == View.VISIBLE || ((ImageView) image).getDrawable() != null);
		return empty;
	}

	@Test
	public void showsConferenceFloorPlan() throws Exception {
		ConferenceData.load(ConferenceData.withImageUrl(ConferenceData.sample(), ConferenceData.standInUrl("/images/floorplan.png")));
		TextView empty = open();
		// open returns only the text view, so the image view is found through their shared parent.
		ImageView image = (ImageView) ((View) empty.getParent()).findViewById(R.id.image_touchview);
		assertEquals(View.GONE, empty.getVisibility());
		assertEquals(View.VISIBLE, image.getVisibility());
		assertNotNull(image.getDrawable());
		assertEquals(400, image.getDrawable().getIntrinsicWidth());
		assertEquals(300, image.getDrawable().getIntrinsicHeight());
	}

	@Test
	public void tellsMissingPlanFromMissingConnection() throws Exception {
		ConferenceData.load(ConferenceData.withImageUrl(ConferenceData.sample(), ConferenceData.standInUrl("/images/no-floorplan.png")));
		TextView empty = open();
		assertEquals(empty.getContext().getString(R.string.floorplan_notavailable), empty.getText().toString());
		assertEquals(View.GONE, ((View) empty.getParent()).findViewById(R.id.image_touchview).getVisibility());

		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the activity report no connection instead of a missing plan.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		// Same database and URL as before; only connectivity differs, so the message change comes
		// from the network state.
		empty = open();
		assertEquals(empty.getContext().getString(R.string.noInternetConnectionError_message), empty.getText().toString());
	}
}
