/*
 * RecyclerView decoration that reserves space for a themed divider before each item except
 * position 0 and draws it there, letting each view holder turn its own divider on or off.
 * getItemOffsets adds edge spacing at the list ends, plus divider padding and thickness before
 * eligible items. onDraw paints the divider in the gap next to each eligible child. Both methods
 * decide eligibility through the same check, so space and drawing stay in step.
 */
package com.mivorio.dev662530.app827090;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;
    private boolean drawDefault;
    private int orientation;

    private boolean skipFirst;
    private int edgeOffset;
    private int dividerPadding;

    public interface DividerProvider {
        boolean isDividerEnabled();
    }

    /**
     * Holders implementing DividerProvider decide for themselves; every other holder falls back to
     * drawDefault.
     */
    private boolean shouldDrawDivider(View view, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        if (holder instanceof DividerProvider) {
            return ((DividerProvider) holder).isDividerEnabled();
        }
        return drawDefault;
    }

    public SelectiveDividerItemDecoration( Context context, AttributeSet attrs, int orientation) {
        // The divider comes from the theme's listDivider attribute.
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.listDivider });
        divider = a.getDrawable(0);

        a.recycle();

        // Only the LinearLayoutManager vertical and horizontal constants are accepted; any other
        // value throws.
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;

        // With skipFirst set, the leading edge space goes to position 1 rather than position 0.
        skipFirst = true;

        dividerPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        // Edge spacing and divider padding both equal the material_padding dimension.
        edgeOffset = dividerPadding;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int index = parent.getChildLayoutPosition(view);
        final int total = parent.getAdapter().getItemCount();

        int leadingOffset = 0;
        int trailingOffset = 0;

        // Position 1 (or 0 without skipFirst) gets leading edge space and the last position gets
        // trailing space; because of the else-if, an item that is both gets only the leading
        // space.
        if (index == (skipFirst ? 1 : 0)) {
            leadingOffset = edgeOffset;
        } else if (index == (parent.getAdapter().getItemCount() - 1)) {
            trailingOffset = edgeOffset;
        }

        // Example, vertical, with 16 px padding and a 2 px divider: position 1 with its divider on
        // gets top 16+16+2=34, a middle item gets top 16+2=18, and the last item gets top 18 and
        // bottom 16. Position 0 never gets divider space.
        if (index > 0 && shouldDrawDivider(view, parent)) {
            leadingOffset += dividerPadding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, leadingOffset + divider.getIntrinsicHeight(), 0, trailingOffset);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(leadingOffset + divider.getIntrinsicWidth(), 0, trailingOffset, 0);
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, leadingOffset, 0, trailingOffset);
            } else {
                outRect.set(leadingOffset, 0, trailingOffset, 0);
            }
        }

    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Bounds span the parent's padded width (or height) and sit just before each eligible
        // child's margin, shifted by its translation so the divider follows item animations.
        if (orientation == LinearLayoutManager.VERTICAL) {

            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            final int dividerDrawOffset = divider.getIntrinsicHeight();

            // Starts at child 1, so the first attached child never gets a divider drawn.
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Adding 0.5 before the int cast rounds positive translations to the nearest
                    // pixel.
                    final int translation = (int) (child.getTranslationY() + 0.5f);
                    // Drawn in the gap getItemOffsets reserves above the child.
                    final int top = child.getTop() - params.topMargin - dividerDrawOffset + translation;
                    final int bottom = top + dividerDrawOffset;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            final int dividerDrawOffset = divider.getIntrinsicWidth();
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    final int translation = (int) (child.getTranslationX() + 0.5f);
                    final int left = child.getLeft() - params.leftMargin - dividerDrawOffset + translation;
                    final int right = left + dividerDrawOffset;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }
}
