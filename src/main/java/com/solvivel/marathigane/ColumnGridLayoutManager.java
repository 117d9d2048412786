/*
 * A GridLayoutManager that, when auto-fit is enabled, picks the column count whose column width
 * comes closest to a target taken from a reference width. onAttachedToWindow keeps the
 * RecyclerView in a weak reference and recomputes the count. If the view has no width yet, a
 * one-shot layout listener repeats the computation after layout. The setSpanCount override keeps
 * the spanCount field in step with the base class.
 */
package com.solvivel.marathigane;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Mirrors the base class span count through the setSpanCount override. It is the starting
     * point for each recomputation.
     */
    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    /**
     * Removes itself on its first callback, then recomputes from the stored count and applies the
     * result to the view's current layout manager.
     */
    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        @SuppressWarnings("deprecation")
        final public void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager glm = ((GridLayoutManager) this.recyclerView.getLayoutManager());
            glm.setSpanCount(computeSpanCount(spanCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final int computeSpanCount(int initialSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return initialSpanCount;
        }
        int viewWidth = recyclerView.getWidth();
        if (viewWidth == 0) {
            // A width of 0 means the view is not laid out yet. The listener retries after layout,
            // and the initial count is used until then.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
            return initialSpanCount;
        }
        Context context = recyclerView.getContext();

        if (LayoutUtils.isAutoFitEnabled(context)) {
            final int targetColumnWidth = LayoutUtils.getReferenceWidth(context) / initialSpanCount;
            int bestFitColumnCount = initialSpanCount;
            int bestFitColumnDelta = Integer.MAX_VALUE;
            int previousFitColumnDelta = Integer.MAX_VALUE;
            // Try up to 9 column counts and keep the one whose column width is closest to the target;
            // stop once the delta starts growing again
            for (int i = 0; i < 9; ++i) {
                // With a reference width of 1200 and an initial count of 3, the target is 400. For
                // a view 1800 wide, counts 3, 4, 5 and 6 give deltas 200, 50, 40 and 100, so the
                // loop breaks at 6 and returns 5. An equal delta keeps the smaller count.
                int delta = Math.abs(viewWidth / (initialSpanCount + i) - targetColumnWidth);
                if (delta < bestFitColumnDelta) {
                    bestFitColumnCount = (initialSpanCount + i);
                    bestFitColumnDelta = delta;
                } else if (delta > previousFitColumnDelta) {
                    break;
                }
                previousFitColumnDelta = delta;
            }
            return bestFitColumnCount;
        }
        return initialSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView rv) {
        super.onAttachedToWindow(rv);
        recyclerViewRef = new WeakReference<>(rv);
        // setSpanCount stores the result, so a later attach searches from the count picked last
        // time, which also changes the target width.
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView rv, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(rv, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

}
