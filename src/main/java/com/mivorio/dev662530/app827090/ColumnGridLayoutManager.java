package com.mivorio.dev662530.app827090;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout manager that sets its column count from the attached RecyclerView's width. The span
 * count it was created with is the lower bound of every computation.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * Weak, so a detached RecyclerView is not kept alive by the manager. It holds null before
     * attach and after detach, and computeSpanCount then returns the minimum unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;
    /**
     * Mirrors the last value passed to setSpanCount.
     */
    protected int spanCount;
    /**
     * The constructor's span count. Each recompute uses it as the minimum, so a reattach fits the
     * width again instead of starting from the count in effect.
     */
    private final int minSpanCount;
 
    public ColumnGridLayoutManager(Context context, int spanCount)
    {
        super(context, spanCount);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
        minSpanCount = spanCount;
    }

    /***
     * Helper class to perform span count updates after the layout changes. Needed due to the fact
     * the initial RecyclerView layout hasn't yet taken place when onAttachedToWindow gets called.
     */
    protected final class ColumnSpanUpdater implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public ColumnSpanUpdater(RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Remove our observer.
            RecyclerView recyclerView = this.recyclerView;
            // Only removeGlobalOnLayoutListener exists below API 16. The listener is removed first
            // so each registration runs once.
            if (Build.VERSION.SDK_INT < 16) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Update the span count.
            GridLayoutManager layoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();
            // If the width is still zero, computeSpanCount registers a fresh updater, and the wait
            // repeats until layout has happened.
            layoutManager.setSpanCount(computeSpanCount(minSpanCount));
        }
    }

    /***
     * Attempts to find the optimal span count for the current width of the RecyclerView.
     * @param minSpanCount The minimum number of columns allowed
     */
    protected final int computeSpanCount(int minSpanCount) {
        RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView == null) {
            return minSpanCount;
        }

        int retval = minSpanCount;

        // width may be zero if the layout hasn't occurred. We MUST add a
        // listener here to recompute the span count once it has.
        if (recyclerView.getWidth() == 0) {
            ColumnSpanUpdater listener = new ColumnSpanUpdater(recyclerView);
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(listener);
        }
        else {
            Context context = recyclerView.getContext();
            if (DisplayUtils.useDynamicColumns(context))
            {
                // minSpanCount must be above zero or this divides by zero. Example: a target width
                // of 1080 with a minimum of 2 gives 540 per column.
                int desiredSize = DisplayUtils.getTargetWidth(context) / minSpanCount;
                int lastDelta = Integer.MAX_VALUE;
                // Tries at most 9 counts. Continuing the example with a 1600 wide view: 2 gives
                // 800 (off by 260), 3 gives 533 (off by 7), 4 gives 400 (off by 140), so the
                // search stops and 3 is chosen.
                for (int i = minSpanCount; i < minSpanCount + 9; i++) {
                    int width = recyclerView.getWidth();
                    int columnWidth = width / i;
                    int delta = Math.abs(columnWidth - desiredSize);
                    // A strict comparison, so on a tie the smaller count is kept.
                    if (delta < lastDelta) {
                        retval = i;
                        lastDelta = delta;
                    } else if (delta > lastDelta) {
                        // the delta has started growing again, stop searching
                        break;
                    }
                }
            }
        }

        return retval;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        // Registers the layout listener when called before the first layout, while the width is
        // zero.
        setSpanCount(computeSpanCount(this.minSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
