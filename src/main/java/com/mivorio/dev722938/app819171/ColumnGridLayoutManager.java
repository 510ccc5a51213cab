/*
 * A GridLayoutManager that sets its span count from the RecyclerView's width each time it is
 * attached. It tries from columnCount up to columnCount+8 columns and keeps the count whose column
 * width is closest to an ideal width taken from LayoutSettings. If the view has not been laid out
 * yet, a one-shot global layout listener repeats the calculation once the width is known. The view
 * is held weakly and cleared on detach.
 */
package com.mivorio.dev722938.app819171;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * The base span count. It is used unchanged when the view is gone, unmeasured, or not in grid
     * mode.
     */
    protected int columnCount;
    /**
     * Null whenever the manager is detached, so calculateSpanCount then returns columnCount.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;

    /**
     * Removes itself before recalculating, so it fires only for the first layout after
     * registration.
     */
    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;
        public SpanCountListener(RecyclerView rv) {
            recyclerView = rv;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            RecyclerView v = recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager)recyclerView.getLayoutManager()).setSpanCount(calculateSpanCount(columnCount));
        }
    }

    /**
     * Creates a vertical ColumnGridLayoutManager
     *
     * @param context  Current context, will be used to access resources.
     */
    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
        this.columnCount = columnCount;
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Example: columnCount 2 and grid width 600 give an idealSize of 300. For rvWidth 1080, i=0
     * gives 540 (off by 240), i=1 gives 360 (off by 60), i=2 gives 270 (off by 30), and i=3 gives
     * 216 (off by 84). Because 84 is worse than the previous step, the loop stops and the result
     * is 4.
     */
    protected final int calculateSpanCount(int columnCount) {
        // Bail out if the RecyclerView is no longer referenced
        RecyclerView rv = recyclerViewRef.get();
        if (rv == null) {
            return columnCount;
        }

        int newCount = columnCount;

        int rvWidth = rv.getWidth();

        if (rvWidth == 0) {
            // Defer the span count calculation until after layout - the width isn't
            // currently known as it hasn't been laid out yet.
            rv.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(rv));
            // The current count stays in place until the listener applies the measured one.
            return columnCount;
        }

        int bestDistance = Integer.MAX_VALUE;
        int lastDistance = Integer.MAX_VALUE;

        Context c = rv.getContext();

        // Only recalculate column count if we're using a grid layout.
        if (LayoutSettings.usesGridLayout(c)) {
            // Determine the best column count (or as near as possible)
            int idealSize = LayoutSettings.getGridWidth(c) / columnCount;
            // The loop stops as soon as the distance starts rising. Column width only shrinks as i
            // grows, so later counts would be further off.
            for (int i = 0; i <= 8; i++) {
                int columnWidth = rvWidth / (columnCount + i);
                int distance = Math.abs(columnWidth - idealSize);
                if (distance < bestDistance) {
                    newCount = columnCount + i;
                    bestDistance = distance;
                } else {
                    if (distance > lastDistance) {
                        break;
                    }
                }
                lastDistance = distance;
            }
        }

        return newCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // Must be set before calculateSpanCount, which reads this reference.
        recyclerViewRef = new WeakReference<>(view);
        setSpanCount(calculateSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }
}
