/*
 * Reports connectivity using a statically held context; setContext must be called before the first
 * isConnected call, which uses that context directly.
 */
package com.alnedor.femionewimboutawezana;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network is connected. The app sets its context once at start.
 */
public final class NetworkChecker
{
    private static Context context;

    private NetworkChecker() {}

    static void setContext(Context applicationContext)
    {
        context = applicationContext;
    }

    @SuppressWarnings("deprecation")
    public static boolean isConnected()
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and the absence of an active network both count as not
        // connected.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
