// Stand-in for the support library's menu-item helper (short name g), written for this project:
// shows a refresh in progress on a menu item as a spinning action view.
package android.support.v4.view;

import android.view.MenuItem;
import com.mivorio.dev137436.app248515.R;

public final class g {
    private g() {
    }

    /** Ends the refresh: the item shows its title or icon again. */
    public static void a(MenuItem item) {
        item.setActionView(null);
    }

    /** Shows a refresh in progress: a spinning progress bar in place of the item. */
    public static void b(MenuItem item) {
        item.setActionView(R.layout.refresh_progress);
    }
}
