/*
 * Reserves space in front of RecyclerView rows for a divider drawable, adds extra spacing near the
 * ends of the list, and paints the dividers into that space. getItemOffsets sizes each row's gap
 * and onDraw draws the line. Both ask shouldDrawDivider whether a row takes a divider, so the
 * reserved gap and the drawn line match. The drawable, the orientation and both paddings are fixed
 * in the constructor and shared by both passes.
 */
package com.mivorio.dev137436.app248515;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws dividers between list items but not before the first item or after the last item.
 */
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * View holders implement this to decide, row by row, whether a divider goes in front of them.
     * Holders that don't implement it fall back to selectableByDefault.
     */
    public interface Selectable {
        boolean isSelectable();
    }

    private Drawable divider;
    private int orientation;
    private int dividerPadding;
    /**
     * Stays false unless assigned, and this class never assigns it, so rows whose holder isn't
     * Selectable get no divider.
     */
    private boolean selectableByDefault;
    private boolean showFirstDivider;
    private int itemSpacing;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // The theme's listDivider drawable; its intrinsic height or width is the divider thickness
        // used by both getItemOffsets and onDraw.
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = styledAttributes.getDrawable(0);
        styledAttributes.recycle();

        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        showFirstDivider = true;

        // Edge spacing and divider padding both start from this one dimension.
        dividerPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        itemSpacing = dividerPadding;
    }

    private boolean shouldDrawDivider(View child, RecyclerView parent) {
        RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(child);
        if (viewHolder instanceof Selectable) {
            return ((Selectable)viewHolder).isSelectable();
        }
        else {
            return selectableByDefault;
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The position comes from the layout and the last position from the adapter, so an adapter
        // must be attached before layout runs.
        int position = parent.getChildLayoutPosition(view);
        int adapterEntryCount = parent.getAdapter().getItemCount();
        // With showFirstDivider true, the leading edge spacing goes to position 1, not 0. Example:
        // four vertical rows, spacing and padding 16 px, a 1 px divider, all rows selectable.
        // Position 0 gets no offsets, position 1 gets top 16+16+1=33, position 2 gets top 17, and
        // position 3 gets top 17 and bottom 16.
        int firstPosition = showFirstDivider ? 1 : 0;
        int lastPosition = parent.getAdapter().getItemCount() - 1;
        int itemSpacingStart = 0;
        int itemSpacingEnd = 0;

        if( position == firstPosition ) {
            itemSpacingStart = itemSpacing;  // base padding around edges of recycler view
        }
        else {
            // This sits under the else, so a row that is both first and last gets only the leading
            // spacing.
            if( position == lastPosition ) {
                itemSpacingEnd = itemSpacing;
            }
        }

        // Position 0 never reserves divider space; otherwise the divider thickness and its padding
        // are added in front of the row.
        if( position > 0 && shouldDrawDivider(view, parent)) {
            itemSpacingStart += dividerPadding;  // add padding to top of item
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);  // move position so it's after divider + padding
                outRect.set(0, itemSpacingStart + divider.getIntrinsicHeight(), 0, itemSpacingEnd);   // now add real divider
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(itemSpacingStart + divider.getIntrinsicWidth(), 0, itemSpacingEnd, 0);
            }
        }
        else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, itemSpacingStart, 0, itemSpacingEnd);
            } else {
                outRect.set(itemSpacingStart, 0, itemSpacingEnd, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Vertical dividers span the parent's width inside its horizontal padding and sit just
        // above each row's top margin, inside the gap getItemOffsets reserved.
        if (orientation == LinearLayoutManager.VERTICAL) {
            int dividerLeft = parent.getPaddingLeft();
            int dividerRight = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            int dividerHeight = divider.getIntrinsicHeight();
            // Starts at index 1, so the first attached child view draws no divider.
            for (int i = 1; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Adding translationY, rounded to the nearest pixel, keeps the divider moving
                    // with its row during item animations.
                    int dividerTop = child.getTop() - params.topMargin + (int) (child.getTranslationY() + .5f);
                    int dividerBottom = dividerTop + dividerHeight;
                    divider.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom);
                    divider.draw(c);
                }
            }
        }
        else {
            int dividerTop = parent.getPaddingTop();
            int dividerBottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            int dividerWidth = divider.getIntrinsicWidth();
            for (int i = 1; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    int dividerLeft = child.getLeft() - params.leftMargin + (int)(child.getTranslationX() + .5f);
                    int dividerRight = dividerLeft + dividerWidth;
                    divider.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom);
                    divider.draw(c);
                }
            }
        }
    }
}
