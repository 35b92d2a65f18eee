/*
 * Plays Android's part in starting services under Robolectric. Intents passed to startService wait
 * in the shadow application's queue until deliver drains it, creating one ServiceController per
 * class on first use and calling startCommand with rising start ids. A LocalBroadcastManager
 * receiver, registered in the constructor, appends matching broadcasts to a shared list. runUntil
 * and await repeat delivery, main-looper idling and a condition check until the condition holds.
 * destroyAll ends every service and drops starts still queued.
 */
package com.alnedor.femionewimboutawezana;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Test helper: runs the services that the app starts, as Android would (one instance per class,
 * each start request delivered to it), and records local broadcasts.
 */
final class StartedServices
{
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Synchronized because it may be appended to off the test thread; find and actions lock it
     * while iterating.
     */
    final List<Intent> broadcasts = Collections.synchronizedList(new ArrayList<Intent>());
    /**
     * Keyed by class name, so repeated starts reach the same instance, as on Android.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private final List<Intent> bindIntents = new ArrayList<Intent>();
    /**
     * Shared by all services and pre-incremented, so ids start at 1.
     */
    private int startId;

    /** Records the local broadcasts of these actions. */
    StartedServices(String... actions)
    {
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Treats the service as the running instance of its class, which clients bind to. */
    <T extends Service> T add(ServiceController<T> controller)
    {
        // Recorded so deliver can tell this bind request apart from real starts.
        Intent bind = new Intent(context, controller.get().getClass());
        running.put(bind.getComponent().getClassName(), controller);
        bindIntents.add(bind);
        // Makes bindService for this component return the instance's own binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
            bind.getComponent(), controller.get().onBind(bind));
        return controller.get();
    }

    @SuppressWarnings("unchecked")
    private void deliver() throws Exception
    {
        // Each call removes one queued intent, so the loop drains the queue in order, including
        // starts made during delivery.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
        {
            String name = intent.getComponent().getClassName();
            // Robolectric lists bind requests among the start requests.
            if (bindIntents.stream().anyMatch(intent::filterEquals))
                continue;
            // The service is built by reflection from the intent's class name and created once.
            if (!running.containsKey(name))
                running.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create());
            running.get(name).withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Runs started services and the main looper until the condition holds or time is up. */
    boolean runUntil(BooleanSupplier condition, long millis) throws Exception
    {
        // The condition is checked after every delivery and looper idle. The 10 ms sleep gives
        // worker threads time to run, and false is returned once the deadline passes.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10))
        {
            deliver();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return true;
        }
        return false;
    }

    /** Runs started services and the main looper until the condition holds, 5 s at most. */
    void await(BooleanSupplier condition) throws Exception
    {
        // The failure message lists the actions received, to show how far the flow got.
        if (!runUntil(condition, 5000))
            fail("Timed out; broadcasts: " + actions());
    }

    /** Waits for a broadcast whose action ends with the given suffix, and returns it. */
    Intent await(String actionSuffix) throws Exception
    {
        // Returns the earliest matching broadcast in arrival order.
        await(() -> find(actionSuffix) != null);
        return find(actionSuffix);
    }

    Intent find(String actionSuffix)
    {
        synchronized (broadcasts)
        {
            for (Intent intent : broadcasts)
                if (intent.getAction().endsWith(actionSuffix))
                    return intent;
        }
        return null;
    }

    List<String> actions()
    {
        List<String> actions = new ArrayList<String>();
        synchronized (broadcasts)
        {
            for (Intent intent : broadcasts)
                actions.add(intent.getAction());
        }
        return actions;
    }

    void destroyAll()
    {
        // Destroying runs each service's onDestroy.
        for (ServiceController<? extends Service> controller : running.values())
            controller.destroy();
        // Cleared so the next test builds new instances and bind records.
        running.clear();
        bindIntents.clear();
        // A stopped process starts none of the services it asked for.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null);
    }
}
