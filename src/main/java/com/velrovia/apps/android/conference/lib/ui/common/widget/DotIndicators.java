package com.velrovia.apps.android.conference.lib.ui.common.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Builds the page indicators shown in the schedule's page toast: a row of dots, one per page,
 * with the current page's dot filled.
 */
public class DotIndicators {

	private static final int DOT_SIZE_DP = 8;
	private static final int DOT_MARGIN_DP = 4;

	/**
	 * Returns one row per page. The row at index i highlights dot i. Each row is a standalone
	 * view without a parent, so it can be handed to a Toast.
	 */
	public static View[] createDots(Context context, int count) {
		View[] rows = new View[count];
		for (int current = 0; current < count; current++) {
			rows[current] = createRow(context, count, current);
		}
		return rows;
	}

	private static View createRow(Context context, int count, int current) {
		float density = context.getResources().getDisplayMetrics().density;
		int dotSize = Math.round(DOT_SIZE_DP * density);
		int margin = Math.round(DOT_MARGIN_DP * density);

		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setPadding(margin * 2, margin * 2, margin * 2, margin * 2);

		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.argb(160, 0, 0, 0));
		background.setCornerRadius(dotSize);
		row.setBackground(background);

		for (int i = 0; i < count; i++) {
			GradientDrawable dotShape = new GradientDrawable();
			dotShape.setShape(GradientDrawable.OVAL);
			dotShape.setColor(i == current ? Color.WHITE : Color.GRAY);

			View dot = new View(context);
			dot.setBackground(dotShape);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dotSize, dotSize);
			params.setMargins(margin, 0, margin, 0);
			row.addView(dot, params);
		}
		return row;
	}
}
