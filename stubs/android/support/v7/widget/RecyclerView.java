// Stand-in for the support library's RecyclerView, written for this project: a plain vertical
// list that creates and binds a view holder for every item of its adapter, lays the items out one
// under another with their decorations' offsets, and scrolls by dragging.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import java.util.ArrayList;
import java.util.List;

/**
 * No item view is ever recycled or detached when off screen, so memory use and bind time grow with
 * the item count, unlike the library, which keeps only about a screenful of views.
 */
public class RecyclerView extends ViewGroup {
    public static final int NO_POSITION = -1;

    private final List<ViewHolder> holders = new ArrayList<>();
    private final List<ItemDecoration> decorations = new ArrayList<>();
    private final State state = new State();
    private final int touchSlop;
    private Adapter adapter;
    private LayoutManager layoutManager;
    private int contentHeight;
    private int pendingPosition = NO_POSITION;
    private int lastY;
    private boolean dragging;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Every item is laid out anyway, so this changes nothing. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layout) {
        layoutManager = layout;
        if (layout != null) {
            layout.recycler = this;
        }
        requestLayout();
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.recycler = null;
        }
        removeAllViews();
        holders.clear();
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recycler = this;
            bindAll();
        }
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void addItemDecoration(ItemDecoration decoration) {
        decorations.add(decoration);
        requestLayout();
    }

    public ViewHolder getChildViewHolder(View child) {
        for (ViewHolder holder : holders) {
            if (holder.itemView == child) {
                return holder;
            }
        }
        return null;
    }

    public int getChildLayoutPosition(View child) {
        ViewHolder holder = getChildViewHolder(child);
        return holder == null ? NO_POSITION : holder.position;
    }

    public void scrollToPosition(int position) {
        pendingPosition = position;
        requestLayout();
    }

    int firstCompletelyVisible() {
        int top = getScrollY() + getPaddingTop();
        int bottom = getScrollY() + getHeight() - getPaddingBottom();
        for (ViewHolder holder : holders) {
            View v = holder.itemView;
            if (v.getVisibility() != GONE && v.getTop() >= top && v.getBottom() <= bottom) {
                return holder.position;
            }
        }
        return NO_POSITION;
    }

    /** Binds every item, creating holders for new items and dropping those of removed ones. */
    @SuppressWarnings("unchecked")
    void bindAll() {
        int count = adapter.getItemCount();
        for (int i = 0; i < count; i++) {
            if (i == holders.size()) {
                // The view type is always 0, because this Adapter has no getItemViewType; the
                // library passes each item's own type.
                ViewHolder created = adapter.onCreateViewHolder(this, 0);
                holders.add(created);
                addView(created.itemView);
            }
            ViewHolder holder = holders.get(i);
            holder.position = i;
            adapter.onBindViewHolder(holder, i);
        }
        while (holders.size() > count) {
            holders.remove(count).position = NO_POSITION;
            removeViewAt(count);
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int inner = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        int height = getPaddingTop() + getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            lp.decor.setEmpty();
            Rect r = new Rect();
            for (ItemDecoration d : decorations) {
                d.getItemOffsets(r, child, this, state);
                lp.decor.left += r.left;
                lp.decor.top += r.top;
                lp.decor.right += r.right;
                lp.decor.bottom += r.bottom;
            }
            int used = lp.leftMargin + lp.rightMargin + lp.decor.left + lp.decor.right;
            child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(inner, MeasureSpec.EXACTLY), used, lp.width),
                    getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, lp.height));
            height += child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin + lp.decor.top + lp.decor.bottom;
        }
        contentHeight = height;
        setMeasuredDimension(width, resolveSize(height, heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int y = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            y += lp.topMargin + lp.decor.top;
            int x = getPaddingLeft() + lp.leftMargin + lp.decor.left;
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            y += child.getMeasuredHeight() + lp.bottomMargin + lp.decor.bottom;
        }
        if (pendingPosition >= 0 && pendingPosition < getChildCount()) {
            View child = getChildAt(pendingPosition);
            scrollClamped(child.getTop() - getPaddingTop() - ((LayoutParams) child.getLayoutParams()).decor.top);
            pendingPosition = NO_POSITION;
        } else {
            scrollClamped(getScrollY());
        }
    }

    private void scrollClamped(int y) {
        scrollTo(0, Math.max(0, Math.min(y, contentHeight - getHeight())));
    }

    @Override
    protected int computeVerticalScrollRange() {
        return contentHeight;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        for (ItemDecoration d : decorations) {
            d.onDraw(canvas, this, state);
        }
        // Decorations draw only beneath the children; there is no onDrawOver pass afterwards,
        // which the library also runs.
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            dragging = false;
            lastY = (int) e.getY();
        } else if (e.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(e.getY() - lastY) > touchSlop) {
            dragging = true;
            lastY = (int) e.getY();
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int y = (int) e.getY();
        if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Drags move the list one to one with the finger; there is no fling, edge glow or
            // nested scrolling as in the library.
            scrollClamped(getScrollY() + lastY - y);
        }
        lastY = y;
        return true;
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) p) : new LayoutParams(p);
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView recycler;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        /** Binds every item again. */
        public final void notifyDataSetChanged() {
            if (recycler != null) {
                // Rebinds every item at once on the calling thread, where the library only marks
                // the data changed and rebinds at the next layout.
                recycler.bindAll();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        /**
         * Always equals the layout position, because binding happens at once; the library can
         * report NO_POSITION while an update is pending.
         */
        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recycler;
    }

    public static class LayoutParams extends MarginLayoutParams {
        final Rect decor = new Rect();

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    /**
     * Carries nothing, unlike the library's State with its item count and scroll details.
     */
    public static class State {
    }

    public abstract static class ItemDecoration {
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            outRect.set(0, 0, 0, 0);
        }

        public void onDraw(Canvas c, RecyclerView parent, State state) {
        }
    }
}
