/*
 * Chooses the span count for a RecyclerView grid: on tablets it picks the column count whose item
 * width comes closest to the width each column would have across the whole screen; elsewhere it
 * keeps the given count. The count is computed when the view is attached to a window, and, if the
 * view has no width yet, again after the next global layout through a one-shot listener.
 * setSpanCount stores each count in columnCount, which the next computation starts from.
 */
package com.alnedor.femionewimboutawezana;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that computes the number of spans dynamically
 * based on a target column width for the items of a RecyclerView using it.
 */

public class ColumnGridLayoutManager
extends GridLayoutManager
{
    /**
     * Has no initializer, so the value stored by the overridden setSpanCount while the
     * GridLayoutManager constructor runs survives construction.
     */
    protected int columnCount;
    /**
     * Weak, so this manager does not keep a detached RecyclerView alive; cleared again on detach.
     */
    protected WeakReference<RecyclerView> recyclerRef =
        new WeakReference<RecyclerView>(null);
    
    public ColumnGridLayoutManager(Context context, int nrColumns)
    {
        super(context, nrColumns);
    }
    
    protected final class GlobalLayoutListener
    implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView view;
        public GlobalLayoutListener(RecyclerView view)
        {
            this.view = view;
        }
        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout()
        {
            // The listener removes itself first so it runs once per registration; the removal
            // method was renamed at Jelly Bean.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
                this.view.getViewTreeObserver().
                    removeOnGlobalLayoutListener(this);
            }
            else
            {
                this.view.getViewTreeObserver().
                    removeGlobalOnLayoutListener(this);
            }
            ((GridLayoutManager)
                this.view.getLayoutManager()).setSpanCount(
                    computeSpanCount(columnCount));
        }
    }
    protected final int computeSpanCount(int columnCount)
    {
        // Tries at most 9 counts, from columnCount up to columnCount + 8.
        final int maxNrExpansionCycles = 9;
        int nrColumns = columnCount;
        RecyclerView view = recyclerRef.get();
        if (null == view)
        {
            // Without an attached view, the count is returned unchanged.
            return nrColumns;
        }
        int nrContainerViewPixels = view.getWidth();
        if (0 == nrContainerViewPixels)
        {
            // Find out the number of view pixels when the view is laid out
            view.getViewTreeObserver().addOnGlobalLayoutListener(
                new GlobalLayoutListener(view));
            // Don't have a valid value yet
            return nrColumns;
        }
        Context context = view.getContext();
        if (ScreenUtils.isTablet(context))
        {
            int width = ScreenUtils.getScreenWidth(context);
            int nrViewPixels = view.getWidth();
            // Example: a screen width of 800 with columnCount 2 gives a target of 400; with a view
            // width of 1600, 2 columns give 800 (diff 400), 3 give 533 (133), 4 give 400 (0), 5
            // give 320 (80), which is worse than before, so the loop stops and 4 is used.
            int columnWidth = width / columnCount;
            int nrCycles = 0;
            int nrSpans = columnCount;
            int prevDifference = Integer.MAX_VALUE;
            int smallestDifference = Integer.MAX_VALUE;
            while (nrCycles < maxNrExpansionCycles)
            {
                nrColumns = columnCount + nrCycles;
                int itemWidth = nrViewPixels  / nrColumns;
                int newDifference = Math.abs(itemWidth - columnWidth);
                // Ties keep the smaller count, since only a strictly smaller difference replaces
                // it.
                if (newDifference < smallestDifference)
                {
                    nrSpans = nrColumns;
                    smallestDifference = newDifference;
                }
                else if (newDifference > prevDifference)
                {
                    // Past global minimum
                    break;
                }
                prevDifference = newDifference;
                ++nrCycles;
            }
            nrColumns = nrSpans;
        }
        else
        {
            nrColumns = columnCount;
        }
        return nrColumns;
    }
    
    @Override
    public void onAttachedToWindow(RecyclerView view)
    {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<RecyclerView>(view);
        setSpanCount(computeSpanCount(columnCount));
    }
    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<RecyclerView>(null);
    }
    @Override
    public void setSpanCount(int spanCount)
    {
        super.setSpanCount(spanCount);
        // Keeps columnCount equal to the span count in use, so a recomputation starts from it.
        columnCount = spanCount;
    }
}
