/*
 * Shared options-menu handling: the home (Up) item finishes the given activity, and the result
 * tells the caller whether the item was consumed.
 */
package com.alnedor.femionewimboutawezana;

import android.app.Activity;
import android.view.MenuItem;

/**
 * Options menu handling shared by the app's screens.
 */
final class MenuHandler
{
    private MenuHandler() {}

    /**
     * Up finishes the activity; any other item is left to the caller.
     */
    static boolean handleOptionsItem(Activity activity, MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            activity.finish();
            return true;
        }
        return false;
    }
}
