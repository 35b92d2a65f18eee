/*
 * Base for dashboard screens built on AndromoRecyclerActivity, where subclasses decide whether the
 * action bar is hidden and whether ads show. On creation it either hides the bar or finds this
 * activity's position in the activity class-name list, then loads an ad when asked. The options
 * menu gains a share item that starts a share intent; other items go to MenuHandler first, then to
 * super.
 */
package com.alnedor.femionewimboutawezana;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

public abstract class DashboardActivity
extends AndromoRecyclerActivity
{
    private ImageView imageView;
    /**
     * Position of this activity among the getActivityClassNames entries, or -1 when absent;
     * computed once in onCreate and only when the action bar is shown.
     */
    int themeIndex = -1;
    
    protected abstract boolean hasHiddenActionBar();
    protected abstract boolean showsAds();
    
    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        
        // Drops imageView's drawables and the reference itself, so its images are not held once
        // the activity is destroyed.
        if (imageView != null)
        {
            imageView.setImageDrawable(null);
            imageView.setBackgroundDrawable(null);
            imageView = null;
        }
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        if (inflater != null)
        {
            inflater.inflate(R.menu.dashboard_options_menu, menu);
        }
        // Added in code after inflation, with the id that onOptionsItemSelected checks.
        MenuItem shareItem = menu.add(0, R.id.share,
            Menu.NONE, R.string.options_menu_share);
        if (shareItem != null)
        {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.share)
        {
            startActivity(ShareHelper.createShareIntent(this));
            return true;
        }
        else
        {
            // MenuHandler gets the first chance; super runs only when MenuHandler returns false.
            return MenuHandler.handleOptionsItem(this, item) || 
                super.onOptionsItemSelected(item);
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        if (hasHiddenActionBar())
        {
            ActionBar bar = getSupportActionBar();
            if (bar != null)
            {
                bar.hide();
            }
        }
        else
        {
            // Find the position of this activity's class among the listed class names
            if (themeIndex == -1)
            {
                int position = -1;
                // Entries are names relative to the package; e.g. package "a.b" with entry "Home"
                // matches the class "a.b.Home".
                String[] themeClassNames = getActivityClassNames();
                String activityClassName =
                    getClass().getName();
                String prefix = getPackageName() + ".";
                int n = themeClassNames.length;
                for (position = 0; position < n; ++position)
                {
                    String className = prefix +
                        themeClassNames[position];
                    if (activityClassName.equals(className))
                    {
                        break;
                    }
                }
                // The loop runs through to n when nothing matches, which maps to -1.
                if (position == n)
                {
                    position = -1;
                }
                themeIndex = position;
            }
        }
        // Only subclasses returning true from showsAds get an ad loaded into contentAdLayout;
        // AdManager.update runs either way.
        if (showsAds())
        {
            AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        }
        
        AdManager.update();
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
    }
}
