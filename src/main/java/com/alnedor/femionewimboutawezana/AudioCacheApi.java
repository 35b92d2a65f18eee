/*
 * Lists the calls a client makes on the service reached through its binder. There are calls to
 * pick and load a cache file, to start, cancel or delete downloads, and to read or set each
 * entry's status, size, pin and paths. Every per-entry call is keyed by the source URI.
 */
package com.alnedor.femionewimboutawezana;

import android.app.PendingIntent;

/**
 * What a bound client of AudioCacheService can ask of the audio cache.
 */
public interface AudioCacheApi
{
    void loadFile(String fileName);

    void selectFile(String fileName);

    boolean download(String uri);

    /**
     * The one-argument form is what the player screen calls from its Download menu item.
     */
    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String uri);

    boolean deleteCachedFile(String uri);

    CacheItem getItem(String uri);

    boolean containsItem(String uri);

    String getFilePath(String uri);

    String getTempPath(String uri);

    /**
     * from_uri is the source URI that keys the entry, the same key used by getItem.
     */
    void setStatus(String from_uri, CacheItem.Status status);

    void setItemSize(String from_uri, int sizeBytes);

    void setItemSizeAndStatus(String from_uri, int sizeBytes, CacheItem.Status status);

    void setPinned(String from_uri, boolean isPinned);

    String getCacheDirectory();
}
