/*
 * Gives buttons and image views press feedback by tinting them while touched, optionally alongside
 * a click listener.
 */
package com.velrovia.apps.android.conference.lib.util;

import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.velrovia.apps.android.conference.api.R;

public class ViewHelper {

	/**
	 * Apply a color filter to use when view is pressed.
	 */
	public static void applyPressFeedback(View view) {
		// The colour is resolved once, when the listener is installed.
		final int pressedColor = view.getContext().getResources().getColor(R.color.lightgray);

		view.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// On down, the light-grey tint is multiplied into a Button's background or an
				// ImageView's image; up or cancel removes it. Other view types get no tint.
				switch(event.getAction()) {
		            case MotionEvent.ACTION_DOWN:
						if (v instanceof Button) {
							Button button = (Button) v;
							button.getBackground().setColorFilter(pressedColor, PorterDuff.Mode.MULTIPLY);
						} else if (v instanceof ImageView) {
							ImageView imageView = (ImageView) v;
							imageView.setColorFilter(pressedColor, PorterDuff.Mode.MULTIPLY);
						}
						break;

		            case MotionEvent.ACTION_UP:
		            case MotionEvent.ACTION_CANCEL: {
						if (v instanceof Button) {
							Button button = (Button) v;
							button.getBackground().setColorFilter(null);
						} else if (v instanceof ImageView) {
							ImageView imageView = (ImageView) v;
							imageView.setColorFilter(null);
						}

		                break;
		            }
		        }			
				
				// Returning false leaves the event unconsumed, so the view's own press handling
				// and click still run.
				return false;
			}
		});
	}

	/**
	 * applyPressFeedback replaces any touch listener already set on the view.
	 */
	public static void setClickListenerWithFeedback(View view, View.OnClickListener listener ) {
		view.setOnClickListener(listener);
		applyPressFeedback(view);
	}

}
