/*
 * Clears its adapter whenever it is removed from a window, so the adapter and its item views are
 * let go along with the view.
 */
package com.alnedor.femionewimboutawezana;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView that removes its adapter when detached from the window.
 */

public class DetachingRecyclerView
extends RecyclerView
{
    public DetachingRecyclerView(Context context)
    {
        super(context);
    }
    public DetachingRecyclerView(Context context, AttributeSet attributes)
    {
        super(context, attributes);
    }
    public DetachingRecyclerView(Context context, AttributeSet attributes, int defStyle)
    {
        super(context, attributes, defStyle);
    }
    
    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the current item views.
        swapAdapter(null, true);
    }
}
