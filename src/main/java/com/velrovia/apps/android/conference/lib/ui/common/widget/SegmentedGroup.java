package com.velrovia.apps.android.conference.lib.ui.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/**
 * The radio group behind the schedule's "All" / favourites switch, declared in the action bar
 * layout. Checking and the change listener are RadioGroup's own.
 */
public class SegmentedGroup extends RadioGroup {

	public SegmentedGroup(Context context) {
		super(context);
	}

	public SegmentedGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
