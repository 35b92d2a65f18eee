/*
 * Saves one registered cache map to its app file on the worker thread of ForegroundIntentService,
 * then broadcasts an action ending in SAVED or ERROR together with the file name. When no map is
 * registered under that name, nothing is written and the result is ERROR.
 */
package com.alnedor.femionewimboutawezana;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app file of that name.
 */
public class AudioCacheSaver extends ForegroundIntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findMap(fileName);
        String result = "ERROR";
        if (map != null)
        {
            try
            {
                map.write(this, fileName);
                result = "SAVED";
            }
            catch (IOException e)
            {
                // A failed write keeps the result ERROR; the file may have been partly written.
                e.printStackTrace();
            }
        }
        broadcast(this, new Intent("com.example.audioplayer.AudioCacheSaver.broadcast." + result)
            .putExtra("com.example.audioplayer.extra.FILENAME", fileName));
    }
}
