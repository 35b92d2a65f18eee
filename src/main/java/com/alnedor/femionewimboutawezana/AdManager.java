/*
 * Lets a screen show a banner and holds one interstitial helper, picked the first time any screen
 * loads an ad. loadAd records the calling screen and fills its ad layout; update later asks the
 * helper whether an interstitial could be shown on that same screen. Both methods share the static
 * helper and screen reference, so update gives false until loadAd has run at least once.
 */
package com.alnedor.femionewimboutawezana;

import android.app.Activity;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * Puts a banner into a screen's ad layout and keeps the interstitial helper of the provider
 * that R.string.ad_provider names.
 */
final class AdManager
{
    private static InterstitialHelperBase helper;
    /**
     * Weak so a finished screen is not kept alive by this static field; update treats a cleared
     * reference as "cannot show".
     */
    private static WeakReference<Activity> activityRef = new WeakReference<Activity>(null);

    private AdManager() {}

    static void loadAd(Activity activity, LinearLayout layout)
    {
        activityRef = new WeakReference<Activity>(activity);
        // The helper is chosen only once per process, so later screens keep the first choice even
        // if the resource string differs.
        if (helper == null)
        {
            // Any ad_provider value other than the one name checked here gets the helper that does
            // nothing.
            helper = "appbrain".equals(activity.getString(R.string.ad_provider))
                ? new AppBrainInterstitialHelper() : new NoOpInterstitialHelper();
        }
        if (layout != null)
        {
            // Cleared first so reloading the same layout leaves exactly one banner in it.
            layout.removeAllViews();
            layout.addView(new AdBannerView(activity));
        }
    }

    /**
     * True when the helper is neither loading nor showing and can show an interstitial on the
     * screen that last loaded an ad.
     */
    static boolean update()
    {
        Activity activity = activityRef.get();
        return helper != null && activity != null && !helper.isLoading()
            && !helper.isShowing(activity) && helper.canShow(activity);
    }
}
