/*
 * Marks one URI as downloaded and pinned in a named cache and writes that cache back to its file.
 * The map is taken from the registry, or, when none is registered, read from the file into a map
 * that is never registered. The broadcast that follows carries the key; SAVED also passes on the
 * path and autoplay extras from the request, while ERROR carries the key alone.
 */
package com.alnedor.femionewimboutawezana;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download finished for a cache that is not the current one, in that cache's map and
 * file.
 */
public class AudioCacheUpdater extends ForegroundIntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Any other action returns without sending a broadcast.
        if (!"com.example.audioplayer.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String fileName = intent.getStringExtra(AudioCacheService.AUDIO_CACHE_FILENAME_EXTRA);
        String key = intent.getStringExtra("com.example.audioplayer.extra.KEY");
        // Starts as ERROR, so any IOException below leaves this action in the broadcast.
        Intent result = new Intent("com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR")
            .putExtra("com.example.audioplayer.extra.KEY", key);
        try
        {
            AudioCacheMap map = AudioCacheService.findMap(fileName);
            // An unregistered cache is only loaded for this one update and is discarded once it
            // has been written.
            if (map == null)
            {
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try
                {
                    map.read(this, fileName);
                }
                catch (FileNotFoundException e)
                {
                    // A cache never saved starts empty.
                }
            }
            // Pinned first, so neither this call's evict nor setStatus's evict can drop the entry
            // that was just marked.
            map.setPinned(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // Written in both cases, so the file matches whichever map was changed.
            map.write(this, fileName);
            result.setAction("com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED")
                .putExtra("com.example.audioplayer.extra.PATH", intent.getStringExtra("com.example.audioplayer.extra.PATH"))
                .putExtra("com.example.audioplayer.extra.AUTOPLAY", intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false))
                .putExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT",
                    intent.<android.os.Parcelable>getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT"));
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        broadcast(this, result);
    }
}
