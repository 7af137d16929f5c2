/*
 * Runs the app under Robolectric with native graphics. It builds the dashboard activity, waits
 * until its schedule tile turns visible, reports each tile's visibility, then prints the window's
 * texts and writes a rendered PNG. If the launch.activity property names a class, an Intent
 * carrying launch.extras as string extras starts that activity the same way, and its window is
 * dumped too. Polling and the local server come from StandInTestCase.
 */
package com.velrovia.apps.android.conference.lib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrovia.apps.android.conference.api.R;
import com.velrovia.apps.android.conference.lib.ui.dashboard.DashboardActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command, not a test (surefire leaves it out unless named with -Dtest): starts
 * the launcher activity against the stand-in as Android would, lets it download, prints what the
 * screen shows and writes target/<activity>.png. -Dlaunch.activity=ui.schedule.ScheduleActivity
 * (a class under lib) opens that activity next, with -Dlaunch.extras=key=value,key=value.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher extends StandInTestCase {

	@Test
	public void launch() throws Exception {
		final DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		// A missed wait is reported but is not fatal: the AssertionError that waitFor throws after
		// ten seconds is caught, so the launcher still prints whatever the dashboard shows.
		try {
			waitFor(() -> dashboard.findViewById(R.id.schedule_layout).getVisibility() == View.VISIBLE);
		} catch (AssertionError e) {
			System.out.println("The download did not finish.");
		}
		String[] tiles = {"schedule_layout", "information_layout", "speakers_layout", "sponsors_layout",
				"twitter_layout", "tickets_layout"};
		for (String tile : tiles) {
			// Ids are looked up by resource name at run time, so the tile list can stay plain
			// strings.
			View view = dashboard.findViewById(dashboard.getResources().getIdentifier(tile, "id", dashboard.getPackageName()));
			System.out.println("tile " + tile + ": " + (view.getVisibility() == View.VISIBLE ? "visible" : "hidden"));
		}
		show(dashboard);

		String next = System.getProperty("launch.activity", "");
		if (!next.isEmpty()) {
			Intent intent = new Intent(dashboard, Class.forName("com.velrovia.apps.android.conference.lib." + next));
			// Each pair is split at its first equals sign, so "a=b=c" gives key a with value
			// "b=c". Entries without an equals sign are skipped, and every value is put as a
			// String extra.
			for (String pair : System.getProperty("launch.extras", "").split(",")) {
				if (pair.contains("=")) {
					intent.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
				}
			}
			// The class name is read back from the Intent's component. A class that is not an
			// Activity fails here with ClassCastException.
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(type, intent).setup().get();
			// The fixed sleep gives background work time to run. A waitFor whose condition is
			// already true then idles the main looper exactly once, so posted results are
			// delivered before the dump.
			Thread.sleep(1000);
			waitFor(() -> true);
			show(activity);
		}
	}

	/** Prints the texts the window shows and writes it as a PNG to target/. */
	private static void show(Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getClass().getSimpleName() + " shows:");
		printTexts(root);
		// The window is laid out at a fixed 480 by 800 pixels, so the PNG always has that size
		// whatever screen is configured.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		// Pre-draw listeners are dispatched by hand because no real draw pass runs them before the
		// manual draw.
		root.getViewTreeObserver().dispatchOnPreDraw();
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		String file = "target/" + activity.getClass().getSimpleName() + ".png";
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("window written to " + file);
	}

	private static void printTexts(View view) {
		// A view that is not VISIBLE ends the walk for its whole subtree, so no text inside a
		// hidden tile is printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons extend TextView, so their labels are printed as well.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText().toString().replace('\n', ' '));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
