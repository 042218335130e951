/*
 * A TextView that always reports itself focused and passes only focus-gain events to its
 * superclass.
 */
package com.mivorio.dev137436.app248515;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
	public ScrollingTextView(Context context)
		{super(context);}

	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle)
		{super(context, attrs, defStyle);}

	/**
	 * Reporting focus unconditionally lets focus-dependent behaviour, such as marquee scrolling of
	 * single-line text, keep running while another view holds focus.
	 */
	@Override 
	public boolean isFocused() {
		return true;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
	{
		// Only gaining focus reaches TextView, so losing focus never stops what focus started.
		if (focused) {
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean focused) {
		// Window focus loss is likewise kept from the superclass.
		if (focused) {
			super.onWindowFocusChanged(focused);
		}
	}
}
