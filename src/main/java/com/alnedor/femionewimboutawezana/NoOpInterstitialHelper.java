/*
 * An interstitial helper whose checks for showing, loading and preloading all return false, with
 * an empty release and the shared default request code. getProviderName is not overridden, so the
 * name comes from the base class.
 */
package com.alnedor.femionewimboutawezana;

import android.app.Activity;

public final class NoOpInterstitialHelper
  extends InterstitialHelperBase
{
  @Override
  protected final boolean canShow(Activity activity)
  {
    return false;
  }
  
  @Override
  protected final int getRequestCode()
  {
    return InterstitialConstants.DEFAULT_REQUEST_CODE;
  }
  
  @Override
  protected final boolean isLoading()
  {
    return false;
  }
  
  @Override
  protected final boolean isShowing(Activity activity)
  {
    return false;
  }
  
  @Override
  protected final void release() {}
  
  @Override
  protected final boolean shouldPreload()
  {
    return false;
  }
}
