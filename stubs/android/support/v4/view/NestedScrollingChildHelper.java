// Stand-in for the support library's NestedScrollingChildHelper, written for this project: finds
// the parent that takes a view's nested scroll and passes the scroll on to it with the framework
// ViewParent calls. Field a: nested scrolling is enabled; a(type): a parent takes the scroll.
package android.support.v4.view;

import android.view.View;
import android.view.ViewParent;

public class NestedScrollingChildHelper {
    public boolean a;
    private final View view;
    private ViewParent parent;
    private final int[] location = new int[2];

    public NestedScrollingChildHelper(View view) {
        this.view = view;
    }

    public void setNestedScrollingEnabled(boolean enabled) {
        if (a && !enabled) {
            stopNestedScroll(0);
        }
        a = enabled;
    }

    /**
     * Ignores type: one parent serves every scroll type, where the library helper keeps a separate
     * parent for touch and non-touch scrolls.
     */
    public boolean a(int type) {
        return parent != null;
    }

    public boolean startNestedScroll(int axes, int type) {
        if (parent != null) {
            return true;
        }
        if (a) {
            View child = view;
            for (ViewParent p = view.getParent(); p != null; p = p.getParent()) {
                if (p.onStartNestedScroll(child, view, axes)) {
                    parent = p;
                    p.onNestedScrollAccepted(child, view, axes);
                    return true;
                }
                if (p instanceof View) {
                    child = (View) p;
                }
            }
        }
        return false;
    }

    public void stopNestedScroll(int type) {
        if (parent != null) {
            parent.onStopNestedScroll(view);
            parent = null;
        }
    }

    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed,
            int[] offsetInWindow) {
        if (a && parent != null && (dxConsumed != 0 || dyConsumed != 0 || dxUnconsumed != 0 || dyUnconsumed != 0)) {
            startOffset(offsetInWindow);
            parent.onNestedScroll(view, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
            endOffset(offsetInWindow);
            return true;
        }
        clear(offsetInWindow);
        return false;
    }

    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        if (a && parent != null && (dx != 0 || dy != 0)) {
            startOffset(offsetInWindow);
            // consumed must not be null here; the library helper puts its own array in place of a
            // null one.
            consumed[0] = 0;
            consumed[1] = 0;
            parent.onNestedPreScroll(view, dx, dy, consumed);
            endOffset(offsetInWindow);
            return consumed[0] != 0 || consumed[1] != 0;
        }
        clear(offsetInWindow);
        return false;
    }

    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return a && parent != null && parent.onNestedFling(view, velocityX, velocityY, consumed);
    }

    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return a && parent != null && parent.onNestedPreFling(view, velocityX, velocityY);
    }

    /** offsetInWindow gets how far the parent's scroll moved this view in its window. */
    private void startOffset(int[] offsetInWindow) {
        if (offsetInWindow != null) {
            view.getLocationInWindow(location);
        }
    }

    private void endOffset(int[] offsetInWindow) {
        if (offsetInWindow != null) {
            int x = location[0];
            int y = location[1];
            view.getLocationInWindow(location);
            offsetInWindow[0] = location[0] - x;
            offsetInWindow[1] = location[1] - y;
        }
    }

    private static void clear(int[] offsetInWindow) {
        if (offsetInWindow != null) {
            offsetInWindow[0] = 0;
            offsetInWindow[1] = 0;
        }
    }
}
