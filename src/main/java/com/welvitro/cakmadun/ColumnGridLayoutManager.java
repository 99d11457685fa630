/*
 * Grid layout manager that, once attached to a RecyclerView, recomputes its span count from the
 * view's width so that on large screens each column comes close to a target width. The view is
 * held weakly and cleared on detach; if its width is still zero at attach time, a one-shot global
 * layout listener repeats the computation after layout. setSpanCount is overridden to remember the
 * last value, which becomes the minimum for the next computation.
 */
package com.welvitro.cakmadun;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int minSpanCount) {
        super(context, minSpanCount);
    }

    /**
     * Returns minSpanCount unchanged without a view, before layout, or off large screens. Example
     * with screen width 1200 and minimum 3, target 400: a 1600-wide view gives 3 → 533 (diff 133),
     * 4 → 400 (diff 0), 5 → 320 (diff 80, rising), so the loop stops and 4 is chosen.
     */
    protected final int computeSpanCount(int minSpanCount) {
        RecyclerView rv = recyclerView.get();
        if (rv == null) {
            return minSpanCount;
        }
        // Width is zero before the first layout pass, so the real count is computed later by the
        // listener.
        if (rv.getWidth() == 0) {
            ViewTreeObserver vto = rv.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new GlobalLayoutSpanUpdater(rv));
            return minSpanCount;
        }

        Context context = rv.getContext();

        if (DisplayUtils.isLargeScreen(context)) {
            // Try the minimum span count and the next eight above it, and
            // keep the one whose column width is closest to the target.
            int columnWidth = rv.getWidth();
            int targetColumnWidth =
                    DisplayUtils.getScreenWidth(context) / minSpanCount;
            int bestSpanCount = minSpanCount;
            int bestSpanDifference = Integer.MAX_VALUE;
            int prevSpanDifference = Integer.MAX_VALUE;
            for (int i = 0; i < 9; i++) {
                int spanCount = minSpanCount + i;
                int actualColumnWidth = columnWidth / spanCount;
                int spanDifference = Math.abs(actualColumnWidth -
                        targetColumnWidth);
                // A tie keeps the smaller span count, because only a strictly smaller difference
                // replaces the best one.
                if (spanDifference < bestSpanDifference) {
                    bestSpanCount = spanCount;
                    bestSpanDifference = spanDifference;
                } else if (spanDifference > prevSpanDifference) {
                    // If difference increases over the previous value,
                    // then we probably have bottomed out.
                    break;
                }
                prevSpanDifference = spanDifference;
            }
            minSpanCount = bestSpanCount;
        } else {
            int columnWidth = rv.getWidth();
        }
        return minSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerView = new WeakReference<>(view);
        // The previous span count serves as the minimum for the search.
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view,
                                     RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Cleared so no view is reached after detach and the next computation falls back to the
        // minimum.
        recyclerView = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Saved so the listener and a later attach start their search from this count.
        this.spanCount = spanCount;
    }

    protected final class GlobalLayoutSpanUpdater
            implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GlobalLayoutSpanUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            RecyclerView view = this.recyclerView;
            // Before Jelly Bean only the older removal method exists; removing the listener first
            // makes it run once.
            if (Build.VERSION.SDK_INT <
                    Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager glm =
                    (GridLayoutManager) this.recyclerView.getLayoutManager();
            // The result goes through setSpanCount, which also updates the stored count.
            glm.setSpanCount(computeSpanCount(spanCount));
        }
    }

}
