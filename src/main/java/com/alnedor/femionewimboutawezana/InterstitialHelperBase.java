/*
 * Declares the abstract hooks an interstitial provider implements, so callers can ask whether it
 * may show, is loading or showing, and should preload, and can release it.
 */
package com.alnedor.femionewimboutawezana;

import android.app.Activity;

/**
 * The hooks through which AdManager asks an interstitial provider whether it may show.
 */
public abstract class InterstitialHelperBase
{
    protected abstract boolean canShow(Activity activity);

    protected abstract int getRequestCode();

    protected abstract boolean isLoading();

    protected abstract boolean isShowing(Activity activity);

    protected abstract void release();

    protected abstract boolean shouldPreload();

    /**
     * A helper without a provider of its own.
     */
    public String getProviderName()
    {
        return "none";
    }
}
