/*
 * Serves a fixed list of prebuilt page views to a ViewPager and can show a toast holding the dot
 * indicator for one page. Each page object is the view itself, added on instantiate, removed on
 * destroy and matched by identity. The toast and dots are rebuilt from the first page's context on
 * each showPageToast call.
 */
package com.velrovia.apps.android.conference.lib.ui.schedule;

import android.content.Context;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velrovia.apps.android.conference.lib.ui.common.widget.DotIndicators;

import java.util.List;

/**
 * Adapter used for the pager views that contain sessions on the schedule
 * screens.
 */
public class SessionPagerAdapter extends PagerAdapter {
	private Toast toast;
	private List<View> pages;
	private View[] dots;

	public SessionPagerAdapter(List<View> pages) {
		this.pages = pages;
		// With no pages the toast stays null and showPageToast does nothing.
		if (!this.pages.isEmpty()) {
			setupToast(this.pages.get(0).getContext());
		}
	}

	private void setupToast(Context context) {
		this.toast = new Toast(context);
		this.toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 0);
		this.toast.setDuration(Toast.LENGTH_SHORT);
		this.dots = DotIndicators.createDots(context, this.pages.size());
	}

	public void cancelToast() {
		if (toast != null) {
			toast.cancel();
		}
	}

	public View getPage(int position) {
		return pages.get(position);
	}

	public void showPageToast(int position) {
		cancelToast();

		if (!pages.isEmpty()) {
			setupToast(pages.get(0).getContext());

			if (toast != null) {
				if (dots != null && dots.length != 0) {
					// position must be below the page count, which is the number of dots created.
					toast.setView(dots[position]);
				}
				toast.show();
			}
		}
	}

	@Override
	public void destroyItem(View collection, int position, Object view) {
		((ViewPager) collection).removeView(pages.get(position));
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public Object instantiateItem(ViewGroup collection, int position) {
		View v = getPage(position);
		collection.addView(v, 0);
		return v;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Parcelable saveState() {
		// Returns no state, so nothing is restored for the pager.
		return null;
	}

}
