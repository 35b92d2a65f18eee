/*
 * Holds the audio cache's entries keyed by source URI, one per URI, in a LinkedHashMap kept in
 * access order. Setters create missing entries through entry(), then call evict(), which trims
 * unpinned entries down to the size limit and deletes their files. Files are named by digest in
 * getFilePath. write and read round-trip all entries as a JSON array in an app-private file, and
 * mergeFrom copies in entries from another map. Listeners are called outside the lock, after the
 * state has changed.
 */
package com.alnedor.femionewimboutawezana;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The audio cache's entries by source URI, least recently used first. Every method locks the
 * map, so the service's main thread and the helper services' worker threads can share it.
 */
public class AudioCacheMap
{
    public interface RemovalListener
    {
        void onRemoved(String from_uri, String to_path, boolean deleted);
    }

    /**
     * With a size of 0, any unpinned entry set on this map is evicted at once.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Where cached files are kept; the app sets it once at start. */
    private static String directory = "";

    /**
     * Read once into a local before each call, so clearing the field from another thread cannot
     * cause a null call.
     */
    public volatile StatusListener statusListener;
    public volatile RemovalListener removalListener;

    private final int size;
    /**
     * The true argument selects access order: get and put move an entry to the end, so iteration
     * runs from least to most recently used. getItem, getStatus and isCached all count as uses,
     * but containsItem does not.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    /**
     * size is the most entries kept; past it the least recently used unpinned entry is dropped
     * and its file deleted.
     */
    public AudioCacheMap(int size, RemovalListener removalListener)
    {
        this.size = size;
        this.removalListener = removalListener;
    }

    static void setDirectory(String path)
    {
        directory = path;
    }

    public String getDirectory()
    {
        return directory;
    }

    public synchronized boolean containsItem(String uri)
    {
        return items.containsKey(uri);
    }

    /**
     * True for an entry whose download completed.
     */
    public synchronized boolean isCached(String uri)
    {
        CacheItem.Status status = getStatus(uri);
        return status == CacheItem.Status.DOWNLOADED || status == CacheItem.Status.READY;
    }

    public synchronized CacheItem getItem(String uri)
    {
        CacheItem item = items.get(uri);
        // The copy keeps callers from changing the live entry without the lock.
        return item == null ? CacheItem.empty() : item.copy();
    }

    public synchronized CacheItem.Status getStatus(String uri)
    {
        CacheItem item = items.get(uri);
        return item == null ? CacheItem.Status.NONE : item.status;
    }

    public void setStatus(String uri, CacheItem.Status status)
    {
        synchronized (this)
        {
            // The lock is dropped before evict and the listener run, so file deletion and listener
            // code never run while holding it.
            entry(uri).status = status;
        }
        evict();
        StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(uri, status);
    }

    public void setPinned(String uri, boolean pinned)
    {
        synchronized (this)
        {
            entry(uri).pinned = pinned;
        }
        evict();
    }

    public void setItemSize(String uri, int sizeBytes)
    {
        synchronized (this)
        {
            entry(uri).size = sizeBytes;
        }
        evict();
    }

    public void setItemSizeAndStatus(String uri, int sizeBytes, CacheItem.Status status)
    {
        // Two separate locked steps, so another thread can observe the new size before the new
        // status.
        setItemSize(uri, sizeBytes);
        setStatus(uri, status);
    }

    public void setTempPath(String uri, String tempPath)
    {
        synchronized (this)
        {
            entry(uri).tempPath = tempPath;
        }
        evict();
    }

    public synchronized String getTempPath(String uri)
    {
        CacheItem item = items.get(uri);
        return item == null ? "" : item.tempPath;
    }

    /**
     * The file in the cache directory named from the URI: a digest of it, with the extension
     * of the URI's last path segment.
     */
    public String getFilePath(String uri)
    {
        String name = uri.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // dot > 0 means a name that only starts with a dot, such as ".mp3", gets no extension.
        // Other characters are stripped, so "a.mp3;v" gives ".mp3v".
        String extension = dot > 0 ? name.substring(dot).replaceAll("[^.A-Za-z0-9]", "") : "";
        try
        {
            StringBuilder hex = new StringBuilder();
            // SHA-1 yields 20 bytes, so the name has 40 lowercase hex characters before the
            // extension.
            for (byte b : MessageDigest.getInstance("SHA-1").digest(uri.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return new File(directory, hex + extension).getPath();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public String createTempPath(String uri)
    {
        return getFilePath(uri) + ".part";
    }

    /**
     * Adds the other map's entries that this one lacks.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        List<CacheItem> others;
        synchronized (other)
        {
            // The other map's lock is released before this map's lock is taken, so two maps
            // merging into each other never hold both locks at once.
            others = new ArrayList<CacheItem>(other.items.values());
        }
        synchronized (this)
        {
            for (CacheItem item : others)
                if (!items.containsKey(item.fromUri))
                    items.put(item.fromUri, item.copy());
        }
        evict();
    }

    /**
     * Writes the entries to the app file of that name.
     */
    public void write(Context context, String fileName) throws IOException
    {
        JSONArray array = new JSONArray();
        try
        {
            synchronized (this)
            {
                // Walking values() does not reorder the map, so the file lists entries from least
                // to most recently used. read puts them back in that order, so recency survives a
                // round trip.
                for (CacheItem item : items.values())
                    array.put(new JSONObject().put("uri", item.fromUri).put("path", item.filePath)
                        .put("temp", item.tempPath).put("size", item.size).put("pinned", item.pinned)
                        .put("status", item.status.name()));
            }
        }
        catch (JSONException e)
        {
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces any earlier content of the file.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE))
        {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Adds the entries of the app file of that name; a missing file throws
     * FileNotFoundException.
     */
    public void read(Context context, String fileName) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(fileName))
        {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                bytes.write(buffer, 0, n);
        }
        try
        {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            synchronized (this)
            {
                for (int i = 0; i < array.length(); ++i)
                {
                    JSONObject item = array.getJSONObject(i);
                    String uri = item.getString("uri");
                    // Unlike mergeFrom, put here overwrites an existing entry for the same URI
                    // with the values from the file.
                    items.put(uri, new CacheItem(uri, item.getString("path"), item.getString("temp"),
                        item.getInt("size"), item.getBoolean("pinned"),
                        CacheItem.Status.valueOf(item.getString("status"))));
                }
            }
        }
        catch (JSONException | IllegalArgumentException e)
        {
            // Entries parsed before the failing one stay in the map, and evict is skipped for
            // them.
            throw new IOException("Unreadable audio cache file " + fileName, e);
        }
        evict();
    }

    /** The entry of the URI, made and marked most recently used. Called with the lock held. */
    private CacheItem entry(String uri)
    {
        CacheItem item = items.get(uri);
        if (item == null)
        {
            // A new entry is unpinned, has size 0 and status NONE, and gets its file path from
            // getFilePath.
            item = new CacheItem(uri, getFilePath(uri), "", 0, false, CacheItem.Status.NONE);
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Past the size, drops the least recently used unpinned entries, deletes their files and
     * tells the removal listener.
     */
    private void evict()
    {
        List<CacheItem> removed = new ArrayList<CacheItem>();
        synchronized (this)
        {
            Iterator<CacheItem> iterator = items.values().iterator();
            // Stops once the count is within the limit or no unpinned entry is left. Example: size
            // 2 with A pinned, then B, then C (least recent first) removes only B.
            while (items.size() > size && iterator.hasNext())
            {
                CacheItem item = iterator.next();
                if (!item.pinned)
                {
                    iterator.remove();
                    removed.add(item);
                }
            }
        }
        for (CacheItem item : removed)
        {
            File file = new File(item.filePath);
            // Counts as deleted when the file is gone afterwards, including when it never existed.
            boolean deleted = file.delete() || !file.exists();
            RemovalListener listener = removalListener;
            if (listener != null)
                listener.onRemoved(item.fromUri, item.filePath, deleted);
        }
    }
}
