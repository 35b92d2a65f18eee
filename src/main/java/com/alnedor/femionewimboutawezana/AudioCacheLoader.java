/*
 * Loads a saved cache file into memory on the IntentService worker thread and reports how that
 * went with a local broadcast. The map is found, or made and registered, through
 * AudioCacheService, then filled from the file. The broadcast action ends in LOADED,
 * FILE_NOT_FOUND or ERROR, and it always carries the file name and the merge-and-delete flag from
 * the request.
 */
package com.alnedor.femionewimboutawezana;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app file FILENAME into the cache map registered under that name, registering one
 * when none is.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
        String result = "ERROR";
        // A null or empty name skips all loading and still sends the ERROR broadcast, with a null
        // file name.
        if (fileName != null && fileName.length() > 0)
        {
            AudioCacheMap map = AudioCacheService.findMap(fileName);
            if (map == null)
            {
                // The new map is registered before reading, so it stays registered, possibly
                // empty, even when the read fails.
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                AudioCacheService.registerMap(fileName, map);
            }
            try
            {
                map.read(this, fileName);
                // Reached only when read returned without throwing.
                result = "LOADED";
            }
            catch (FileNotFoundException e)
            {
                result = "FILE_NOT_FOUND";
            }
            catch (IOException e)
            {
                // Unreadable JSON also ends up here, because read wraps it in IOException, so the
                // result stays ERROR.
                e.printStackTrace();
            }
        }
        // The flag is echoed from the request so the receiver of the broadcast can decide whether
        // to merge.
        ForegroundIntentService.broadcast(this, new Intent("com.example.audioplayer.AudioCacheLoader.broadcast." + result)
            .putExtra("com.example.audioplayer.extra.FILENAME", fileName)
            .putExtra(AudioCacheService.MERGE_AND_DELETE_EXTRA,
                intent.getBooleanExtra(AudioCacheService.MERGE_AND_DELETE_EXTRA, false)));
    }
}
