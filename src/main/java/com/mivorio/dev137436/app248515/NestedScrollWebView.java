package com.mivorio.dev137436.app248515;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * WebView which takes part in nested scrolling, so it works together with a
 * collapsing app bar and tabs.
 */
public class NestedScrollWebView extends WebView implements NestedScrollingChild {
	public static final String TAG = NestedScrollWebView.class.getSimpleName();
	
    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initNestedScrolling();
    }
    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initNestedScrolling();
    }

    /**
     * The nested scroll helper
     */
    private NestedScrollingChildHelper childHelper;

    private void initNestedScrolling() {
        childHelper=new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    /** Delegate the nested scrolling enabled stuff to childHelper object here. */
    @Override
    public void setNestedScrollingEnabled(boolean enabled) {childHelper.setNestedScrollingEnabled(enabled);}
    @Override
    public boolean isNestedScrollingEnabled() {return childHelper.a;}
    @Override
    public boolean startNestedScroll(int axes) {return childHelper.startNestedScroll(axes,0);}
    @Override
    public void stopNestedScroll() {childHelper.stopNestedScroll(0);}
    @Override
    public boolean hasNestedScrollingParent() {return childHelper.a(0);}
    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] pointerOffset) {return childHelper.dispatchNestedScroll(dxConsumed,dyConsumed,dxUnconsumed,dyUnconsumed,pointerOffset);}
    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] pointerOffset) {return childHelper.dispatchNestedPreScroll(dx,dy,consumed,pointerOffset);}
    @Override
    public boolean dispatchNestedPreFling(float vx,float vy) {return childHelper.dispatchNestedPreFling(vx,vy);}
    @Override
    public boolean dispatchNestedFling(float vx,float vy, boolean consumed) {return childHelper.dispatchNestedFling(vx,vy,consumed);}

    /**
     * Reused on every move event, and index 1 holds the Y value.
     */
    final private int[] preScrollConsumed = new int[2];
    final private int[] windowOffset = new int[2];
    /**
     * Total Y shift applied by parents during the current gesture. It is reset on ACTION_DOWN.
     */
    private int nestedYOffset;
    private int lastMotionY;
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        boolean result=false;
        // Offset this event's Y by all previous scroll events, so when the webview
        // returns this event we can interpret its Y coordinate properly.
        MotionEvent vtev = MotionEvent.obtain(e);
        final int action = e.getActionMasked();
        // Reset nested offset during new gestures.
        if (action == MotionEvent.ACTION_DOWN) nestedYOffset = 0;
        // y is read from e, which stays unshifted, so lastMotionY tracks raw coordinates. The
        // copy carries the offset and is what WebView gets.
        int y = (int)e.getY();
        vtev.offsetLocation(0, nestedYOffset);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastMotionY = y;
                // Start nested scrolling for this gesture (may not do anything if
                // our parents don't support, but continue checking in case
                // intervening layers start listening during the gesture).
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                result=super.onTouchEvent(vtev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
            // A second finger also ends the nested scroll.
            case MotionEvent.ACTION_POINTER_DOWN:
                // End nested scrolling for this gesture.
                stopNestedScroll();
                result=super.onTouchEvent(vtev);
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up. Example: lastMotionY 500, y 480 gives deltaY
                // 20.
                int deltaY = lastMotionY - y;
                //call dispatchNestedPreScroll
                if (dispatchNestedPreScroll(0, deltaY, preScrollConsumed, windowOffset)) {
                    deltaY -= preScrollConsumed[1];
                    vtev.offsetLocation(0, windowOffset[1]);
                    nestedYOffset += windowOffset[1];
                }

                int oldY = getScrollY();
                lastMotionY = y - windowOffset[1];
                // Clamped at the top. Example: oldY 10, deltaY -30 gives newScrollY 0, dyConsumed
                // -10 and dyUnconsumed -20, which is offered to the parent.
                int newScrollY = Math.max(0, oldY + deltaY);
                int dyConsumed = newScrollY - oldY;
                int dyUnconsumed = deltaY - dyConsumed;

                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, windowOffset)) {
                    lastMotionY-=windowOffset[1];
                    vtev.offsetLocation(0, windowOffset[1]);
                    nestedYOffset += windowOffset[1];
                }
                result=super.onTouchEvent(vtev);
                break;
        }
        vtev.recycle();
        return result;
    }

}
