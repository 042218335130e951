/*
 * Paints a scrim drawable over the inset edges of a LinearLayout, working the same way as the
 * frame-layout variant. It reads its drawable from the same styleable set as
 * ScrimInsetsFrameLayout. Drawing stays off until fitSystemWindows stores the insets. After that,
 * each draw pass lets the children render first and then covers them with top, bottom, left and
 * right bands. The drawable's callback is tied to this view only while it is attached to a window.
 */
package com.mivorio.dev137436.app248515;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A layout that draws something in the insets passed to {@link #fitSystemWindows(Rect)}, i.e. the area above UI chrome
 * (status and navigation bars, overlay action bars).
 */
public class ScrimInsetsLinearLayout extends LinearLayout {

	private Drawable scrimDrawable; // the drawable in the resource file

	private Rect insets; // the insets passed to  fitSystemWindows()

	private Rect scrimBounds = new Rect();

	private OnInsetsCallback insetsCallback;

	public interface OnInsetsCallback {
	}

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    applyAttributes(context,attrs,0);
	}

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
	    super(context, attrs, defStyleAttr);
	    applyAttributes(context,attrs, defStyleAttr);
	}

	/**
	 * Reads the drawable from the frame layout's styleable, so both layouts take the same XML
	 * attribute. The array is recycled right after the single read.
	 */
	private void applyAttributes(Context context, AttributeSet attrs, int defStyle) {
	    final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout,
	                                                        defStyle, 0);
	    if (a != null) {
	        scrimDrawable = a.getDrawable(0);
	        a.recycle();

	        // The view starts out not drawing, so the override below paints nothing until insets
	        // are known.
	        setWillNotDraw(true);
	    }
	}

	@Override
	public void draw(Canvas canvas) {
	    // The superclass draws the children before the scrim, which leaves the bands on top.
	    super.draw(canvas);
	    int width = getWidth();
	    int height = getHeight();
	    if (insets != null && scrimDrawable != null) {
	        int sc = canvas.save();
	        // Translating by the scroll offset keeps the bands at the view's visible edges.
	        canvas.translate(getScrollX(), getScrollY());
	        // to draw the top
	        scrimBounds.set(0, 0, width, insets.top);
	        scrimDrawable.setBounds(scrimBounds);
	        scrimDrawable.draw(canvas);

	        // to draw the bottom
	        scrimBounds.set(0, height - insets.bottom,
	                            width, height);
	        scrimDrawable.setBounds(scrimBounds);
	        scrimDrawable.draw(canvas);

	        // to draw the left rect
	        scrimBounds.set(0, insets.top,
	                            insets.left, height - insets.bottom);
	        // The side bands are clipped vertically to lie between the top and bottom bands, so
	        // the corner areas get a single coat.
	        scrimDrawable.setBounds(scrimBounds);
	        scrimDrawable.draw(canvas);

	        // to draw the right rect
	        scrimBounds.set(width - insets.right, insets.top,
	                            width, height - insets.bottom);
	        scrimDrawable.setBounds(scrimBounds);
	        scrimDrawable.draw(canvas);

	        canvas.restoreToCount(sc);
	    }
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
	    // Copying the Rect keeps the stored insets independent of the caller's object. Drawing
	    // resumes only if a drawable was found, and returning true consumes the insets here.
	    this.insets = new Rect(insets);
	    setWillNotDraw(scrimDrawable == null);
	    android.support.v4.view.r.c(this);
	    return true;
	}

	@Override
	protected void onAttachedToWindow() {
	    super.onAttachedToWindow();
	    if (scrimDrawable != null) {
	        // The drawable can invalidate this view only while it is attached; clearing the
	        // callback on detach drops that link.
	        scrimDrawable.setCallback(this);
	    }
	}

	@Override
	protected void onDetachedFromWindow() {
	    super.onDetachedFromWindow();
	    if (scrimDrawable != null) {
	        scrimDrawable.setCallback(null);
	    }
	}

	public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
	    this.insetsCallback = insetsCallback;
	}

}
