/*
 * An interstitial helper under the provider name "appbrain" that never shows, loads or preloads
 * anything. Every check returns false, release does nothing, and it uses the shared default
 * request code.
 */
package com.alnedor.femionewimboutawezana;

import android.app.Activity;

public final class AppBrainInterstitialHelper
  extends InterstitialHelperBase
{
  @Override
  protected final boolean canShow(Activity activity)
  {
    // Returns false for every activity, null included, since the argument is never read.
    return false;
  }
  
  @Override
  protected final int getRequestCode()
  {
    return InterstitialConstants.DEFAULT_REQUEST_CODE;
  }
  
  @Override
  public final String getProviderName()
  {
    return "appbrain";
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
