// Stand-in for the support library's LinearLayoutManager, written for this project: the
// RecyclerView stand-in stacks its items vertically; this reports and moves its scroll position.
package android.support.v7.widget;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Always vertical; a position passed to scrollToPosition before this is attached is dropped, where
 * the library keeps it pending.
 */
public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = LinearLayout.HORIZONTAL;
    public static final int VERTICAL = LinearLayout.VERTICAL;

    public LinearLayoutManager(Context context) {
    }

    /** The first item wholly inside the list's visible area, or RecyclerView.NO_POSITION. */
    public int findFirstCompletelyVisibleItemPosition() {
        return recycler == null ? RecyclerView.NO_POSITION : recycler.firstCompletelyVisible();
    }

    public void scrollToPosition(int position) {
        if (recycler != null) {
            recycler.scrollToPosition(position);
        }
    }
}
