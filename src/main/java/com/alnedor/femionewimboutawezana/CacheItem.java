/*
 * Holds one audio cache entry as mutable public fields; empty gives a placeholder with blank
 * strings, zero size, not pinned and status NONE, and copy gives a separate item with the same
 * values.
 */
package com.alnedor.femionewimboutawezana;

/**
 * One entry of the audio cache: the source URI, where its file is kept and how far it got.
 */
public class CacheItem
{
    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR }

    public final String fromUri;
    public String filePath;
    public String tempPath;
    public int size;
    public boolean pinned;
    public Status status;

    public CacheItem(String fromUri, String filePath, String tempPath, int size, boolean pinned, Status status)
    {
        this.fromUri = fromUri;
        this.filePath = filePath;
        this.tempPath = tempPath;
        this.size = size;
        this.pinned = pinned;
        this.status = status;
    }

    /**
     * The item given for a URI that the cache does not hold.
     */
    public static CacheItem empty()
    {
        return new CacheItem("", "", "", 0, false, Status.NONE);
    }

    /**
     * The copy's fields can be changed without affecting this item; the strings are shared, which
     * is harmless because they are immutable.
     */
    CacheItem copy()
    {
        return new CacheItem(fromUri, filePath, tempPath, size, pinned, status);
    }
}
