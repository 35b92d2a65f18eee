/*
 * Smoke-runs the app under Robolectric and prints what each screen shows. start resolves the
 * package's launcher activity and first creates the cache service in a StartedServices host. show
 * builds an activity through setup, lets the host run for a second, and prints its visible,
 * non-empty texts depth-first. When the tap system property is set, find picks the first visible
 * view whose text equals it, and the activity intent recorded by its click is shown the same way.
 * A missing view or no started activity fails the test.
 */
package com.alnedor.femionewimboutawezana;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric: the launcher activity, printed as the screen shows it, and with
 * -Dtap="text" the screen that a click on that text opens.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
    @Test
    public void start() throws Exception
    {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first launcher match is used; an app with none fails here with
        // IndexOutOfBoundsException.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
            .queryIntentActivities(launch, 0).get(0);
        host.add(Robolectric.buildService(AudioCacheService.class).create());
        Activity activity = show(launch.setClassName(info.activityInfo.packageName, info.activityInfo.name));
        String tap = System.getProperty("tap");
        // An unset or empty property ends the run after the launcher screen.
        if (tap != null && !tap.isEmpty())
        {
            View view = find(activity.getWindow().getDecorView(), tap);
            if (view == null)
                throw new AssertionError("No visible text \"" + tap + "\"");
            view.performClick();
            // Robolectric records the intent instead of starting it, so it is fetched here and
            // built by show.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null)
                throw new AssertionError("Tapping \"" + tap + "\" started no activity");
            show(next);
        }
    }

    /**
     * Created with the test instance, before start runs, and shared by both show calls.
     */
    private final StartedServices host = new StartedServices();

    private Activity show(Intent intent) throws Exception
    {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // The services it starts run, as the host runs them, for a second.
        host.runUntil(() -> false, 1000);
        System.out.println("== " + activity.getTitle() + " (" + type.getSimpleName() + ")");
        print(activity.getWindow().getDecorView());
        return activity;
    }

    private static void print(View view)
    {
        // A hidden view cuts off its whole subtree, because its children are never visited.
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i)
                print(((ViewGroup) view).getChildAt(i));
    }

    private static View find(View view, String text)
    {
        if (!view.isShown())
            return null;
        // Exact, case-sensitive match; the first one in depth-first order wins.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i)
            {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }
}
