/*
 * Base class for the audio cache's IntentService helpers. On Android 8 and later, onStartCommand
 * puts the service in the foreground with a fixed notification before each intent is queued. The
 * static broadcast method sends helper results to receivers in the same process through
 * LocalBroadcastManager.
 */
package com.alnedor.femionewimboutawezana;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * An audio cache helper that AudioCacheService starts with startForegroundService: from
 * Android 8 on it goes foreground in the audio cache's notification channel while it works.
 */
abstract class ForegroundIntentService extends IntentService
{
    /**
     * Every start uses this same id, so repeated starts update one notification instead of adding
     * more.
     */
    private static final int NOTIFICATION_ID = 2;

    ForegroundIntentService(String name)
    {
        super(name);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /** Sends a result of an audio cache helper by local broadcast. */
    static void broadcast(Context context, Intent intent)
    {
        // An intent filter matches only when it lists every category of the intent, so receivers
        // of these results must include CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
