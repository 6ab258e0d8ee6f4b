package com.ralvovex;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A grid that, on tablets, widens its span count beyond the configured minimum so that each
 * column's width is as close as possible to a preferred item width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Reference to the attached RecyclerView
     */
    protected WeakReference<RecyclerView> viewRef = new WeakReference<>(null);

    /**
     * The default span count, it represents the minimum span count,
     * and as the space allows it can be incremented basing on the single item size.
     */
    protected int spanCount;

    /**
     * Constructor
     *
     * @param context   The context.
     * @param spanCount The span count.
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        // GridLayoutManager's constructor calls the overridden setSpanCount, which is what fills
        // the spanCount field.
        super(context, spanCount);
    }

    /**
     * Computes the spanCount for the column-based grid layout.
     *
     * @param spanCount The spanCount.
     * @return The span count.
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView view = viewRef.get();

        if (view == null) {
            return spanCount;
        }

        // A width of 0 means the view has not been laid out yet. The input is returned unchanged,
        // and the listener recomputes once after layout.
        if (view.getWidth() == 0) {
            view.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(view));
            return spanCount;
        }

        final Context context = view.getContext();
        final boolean isTablet = DisplayUtils.isTablet(context);

        if (isTablet) {
            final int width = view.getWidth();

            // preferred item width
            final int targetItemWidth = DisplayUtils.getGridItemWidth(context) / spanCount;

            int minItemWidthDiff = Integer.MAX_VALUE;
            int itemWidthDiff = Integer.MAX_VALUE;
            int previousItemWidthDiff = Integer.MAX_VALUE;
            int optimalSpanCount = spanCount;

            // limit the calculations
            final int MAXIMUM_SPAN_COUNT = spanCount + 9;

            // find the optimal spanCount
            for (int testSpan = spanCount; testSpan < MAXIMUM_SPAN_COUNT; testSpan++) {
                previousItemWidthDiff = itemWidthDiff;

                // Example: width 1200 and target 300 give span 2 = 600 (diff 300), 3 = 400 (diff
                // 100), 4 = 300 (diff 0), 5 = 240 (diff 60), so the loop stops and 4 is chosen.
                final int testItemWidth = width / testSpan;

                itemWidthDiff = Math.abs(testItemWidth - targetItemWidth);

                if (itemWidthDiff < minItemWidthDiff) {
                    minItemWidthDiff = itemWidthDiff;
                    optimalSpanCount = testSpan;
                }
                // repeating the loop is probably futile
                else if (itemWidthDiff > previousItemWidthDiff) {
                    break;
                }
            }

            spanCount = optimalSpanCount;
        }

        return spanCount;
    }

    protected final class LayoutListener
            implements ViewTreeObserver.OnGlobalLayoutListener {

        /**
         * The attached RecyclerView
         */
        private RecyclerView view;

        /**
         * Creates a listener that recomputes the span count once the view is laid out
         *
         * @param view The RecyclerView.
         */
        public LayoutListener(RecyclerView view) {
            this.view = view;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first, so it runs once per deferral. The newer removal
            // method exists only from Jelly Bean on. The span count it then sets leaves the
            // configured minimum as it is.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // this sets the grid's span count to the results of computeSpanCount()
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        // A weak reference avoids holding the view. Clearing it on detach makes computeSpanCount
        // return its input unchanged.
        viewRef = new WeakReference<>(view);
        super.setSpanCount(computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        viewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        // Keeps the configured span count, which computeSpanCount uses as its minimum. The counts
        // it computes go to super alone.
        this.spanCount = spanCount;
    }
}
