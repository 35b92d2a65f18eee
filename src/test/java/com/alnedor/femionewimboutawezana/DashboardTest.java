/*
 * Robolectric tests of the launcher MainActivity and of a DashboardActivity subclass. They cover
 * the action bar and ad banner, the one-entry list that opens the player, the share and up menu
 * actions, tablet column counts and interstitial helper names. launch builds the activity through
 * setup and idles the main looper, so posted work is done before the asserts. HiddenBarDashboard
 * overrides two hooks to check the branch with no bar and no ad.
 */
package com.alnedor.femionewimboutawezana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest
{
    /**
     * Hides the action bar and turns off ads, the opposite of what the tests observe on
     * MainActivity.
     */
    public static class HiddenBarDashboard extends DashboardActivity
    {
        @Override protected boolean hasHiddenActionBar() { return true; }
        @Override protected boolean showsAds() { return false; }
    }

    private static MainActivity launch()
    {
        // setup carries the activity through create, start, resume and becoming visible.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void launcherShowsActionBarAndBanner()
    {
        MainActivity activity = launch();
        assertTrue(activity.getSupportActionBar().isShowing());
        LinearLayout ads = (LinearLayout) activity.findViewById(R.id.contentAdLayout);
        assertEquals(1, ads.getChildCount());
        assertTrue(ads.getChildAt(0) instanceof AdBannerView);
        assertFalse(AdManager.update());
    }

    @Test
    public void itemStartsListedActivity()
    {
        MainActivity activity = launch();
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        assertEquals(1, recycler.getAdapter().getItemCount());
        TextView item = (TextView) recycler.getChildAt(0);
        // The single entry is a TextView labelled "Audio Player"; clicking it records a start of
        // the player activity.
        assertEquals("Audio Player", item.getText().toString());
        item.performClick();
        assertEquals(Audioplayer_1588638924_fdd4d94c7d.class.getName(),
            shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void hiddenBarDashboardShowsNoBarAndNoAd()
    {
        HiddenBarDashboard activity = Robolectric.buildActivity(HiddenBarDashboard.class).setup().get();
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.contentAdLayout)).getChildCount());
    }

    @Test
    public void shareOpensChooserWithShareText()
    {
        MainActivity activity = launch();
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.share)));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The send intent is carried in the chooser's EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(activity.getString(R.string.share_text), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void upFinishesAndOtherItemsAreLeft()
    {
        MainActivity activity = launch();
        // An id the handler does not know is left unhandled and does not finish the activity; the
        // home id does finish it.
        assertFalse(MenuHandler.handleOptionsItem(activity, new RoboMenuItem(R.id.contentAdLayout)));
        assertFalse(activity.isFinishing());
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "sw600dp-w1280dp-h800dp-mdpi")
    public void tabletGridSpansFollowColumnWidth()
    {
        MainActivity activity = launch();
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        ColumnGridLayoutManager manager = (ColumnGridLayoutManager) recycler.getLayoutManager();
        // The tablet layout starts with two spans.
        assertEquals(2, manager.getSpanCount());
        // The comment's example: screen 1280, 2 columns, view 1200 keeps 2.
        recycler.layout(0, 0, 1200, 100);
        assertEquals(2, manager.computeSpanCount(2));
        // A view twice as wide as the screen takes 4 columns of about 640.
        recycler.layout(0, 0, 2600, 100);
        assertEquals(4, manager.computeSpanCount(2));
    }

    @Test
    public void helpersNameTheirProviders()
    {
        // Each interstitial helper reports a fixed provider name.
        assertEquals("appbrain", new AppBrainInterstitialHelper().getProviderName());
        assertEquals("none", new NoOpInterstitialHelper().getProviderName());
    }
}
