/*
 * Gives the network checker the application context and sets the cache directory under internal
 * storage before any screen or service runs.
 */
package com.alnedor.femionewimboutawezana;

import android.app.Application;

import java.io.File;

/**
 * Settles, once at start, what the audio cache needs without a Context of its own.
 */
public class App extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        NetworkChecker.setContext(this);
        // This must run before any cache map builds a file path, because getFilePath places every
        // file under this directory.
        AudioCacheMap.setDirectory(new File(getFilesDir(), "audio_cache").getPath());
    }
}
