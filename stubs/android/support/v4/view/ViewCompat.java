// Stand-in for the support library's ViewCompat, written for this project: the framework View's
// constant.
package android.support.v4.view;

import android.view.View;

public final class ViewCompat {
    public static final int SCROLL_AXIS_VERTICAL = View.SCROLL_AXIS_VERTICAL;

    private ViewCompat() {
    }
}
