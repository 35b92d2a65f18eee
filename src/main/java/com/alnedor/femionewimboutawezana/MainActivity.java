/*
 * Configures the dashboard screen to keep its action bar visible and to show ads, by overriding
 * two flags.
 */
package com.alnedor.femionewimboutawezana;

/**
 * The launcher: a dashboard with its action bar and ads.
 */
public class MainActivity
extends DashboardActivity
{
    @Override
    protected boolean hasHiddenActionBar()
    {
        return false;
    }

    @Override
    protected boolean showsAds()
    {
        return true;
    }
}
