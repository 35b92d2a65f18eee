/*
 * Static screen queries answered from the given Context's resources: a tablet test on the smallest
 * width in dp, and the display width in pixels.
 */
package com.alnedor.femionewimboutawezana;

import android.content.Context;

final class ScreenUtils
{
    private ScreenUtils() {}

    /**
     * A tablet has a smallest screen width of 600dp or more.
     */
    static boolean isTablet(Context context)
    {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The screen width in pixels.
     */
    static int getScreenWidth(Context context)
    {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
