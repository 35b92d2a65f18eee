/*
 * Runs playlist work on an IntentService worker thread. A load reads a playlist file and checks
 * its age, an expand builds a larger playlist from the current one plus string-array resources,
 * and a save writes a playlist to a file. Each step records its PlaylistStatus in a field and in
 * shared preferences through setStatus, so the static is…Expanding checks can read progress from
 * any context, while outcomes go out as local broadcasts. The loaded or expanded playlist is kept
 * in the static currentPlaylist, which expand and save read. Cancel is acted on in onStartCommand,
 * before the intent is queued, by flagging the running loader or expander.
 */
package com.alnedor.femionewimboutawezana;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that handles load, expand, save and cancel requests one at a time on a worker
 * thread. Each outcome is reported by a local broadcast, and the latest status is also persisted
 * so the static isExpanding, isLoadingOrExpanding and isSavingOrExpanding checks can read it
 * without binding.
 */
public class Audioplayer_1588638924_fdd4d94c7d_PlaylistManager extends IntentService
{
    private static final String PACKAGE_NAME = "com.example.audioapp";
    private static final String UNIQUE_ID = "Audioplayer_1588638924_fdd4d94c7d";
    private static final String ACTION_PREFIX = PACKAGE_NAME + "." + UNIQUE_ID + ".PlaylistManager.";
    private static final String PREF_STATUS = "STATUS";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String EXTRA_PREFIX = PACKAGE_NAME + ".PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Static, so the playlist outlives each service instance; expand and save start from whatever
     * the last load or expand left here, or from setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker, and they read or set these fields to stop work in progress.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.FileHandler loader;
    private volatile Playlist.Builder expander;
    public Audioplayer_1588638924_fdd4d94c7d_PlaylistManager()
    {
        // Names the worker thread.
        super("Audioplayer_1588638924_fdd4d94c7d_PlaylistManager");
    }
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588638924_fdd4d94c7d_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so a file of any age is
        // accepted.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }
    /**
     * Returns the playlist only when the file loads, is neither cancelled nor failed, and passes
     * the age check; every other outcome returns null, and a cancelled or failed loader leaves
     * status as the caller set it (LOADING).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist result = null;
        loader = new Playlist.FileHandler();
        if (loader != null)
        {
            try
            {
                // The time is taken before loading, so age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed())
                {
                    long age = now - loader.timestamp;
                    // Stale when a positive max age is set and the file's timestamp is in the
                    // future (negative age) or older than the limit; e.g. a max of 1000 ms with a
                    // timestamp 5000 ms back gives age 5000, so STALE and a null result.
                    if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs)))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            }
            catch (FileNotFoundException fnfe) {
                // A missing file gets its own status, separate from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }
    /**
     * Reads the last status written by any instance from the same preferences file that saveStatus
     * writes; UNKNOWN when nothing was stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PACKAGE_NAME + "." + UNIQUE_ID + ".PlaylistManager", MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(PREF_STATUS))
        {
            String statusName = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING; otherwise
     * status goes SAVING, then SAVED or ERROR_SAVING, each with a matching broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist == null) || (filename == null) || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.FileHandler(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                }
                catch (IOException ioe)
                {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
    /**
     * Keeps the in-memory status used in broadcasts and the persisted one read by the static
     * checks in step.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        saveStatus(PREF_STATUS, newStatus);
    }
    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences preferences = getSharedPreferences(PACKAGE_NAME + "." + UNIQUE_ID + ".PlaylistManager", MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit() writes synchronously, so once setStatus returns, readStatus from
                // another component sees the new value.
                editor.commit();
            }
        }
    }
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status so receivers learn which step failed; the filename and
        // playlist id are added only when known.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Broadcasts stay within this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish so the file is not cut short; a pending or running
        // load or expand is cancelled as the service goes away.
        if ((status != PlaylistStatus.SAVING) && (null != loader) && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.FileHandler.State.CANCELLED;
        }
        if ((null != expander) && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                Playlist loadedPlaylist = null;
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the default max age is 86400000 ms (24 hours);
                // createLoadIntent passes 0 instead.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                if ((filename == null) || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over the load result: the flag set by onStartCommand, or a
                    // cancelled loader or expander, gives CANCELLED_LOADING even if a playlist was
                    // read.
                    if (cancelled || ((null != loader) && loader.isCancelled()) || ((null != expander) && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        if (loadedPlaylist != null)
                        {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = loadedPlaylist;
                            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(playlistLoadedIntent);
                        }
                        else
                        {
                            Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells why nothing loaded: STALE, NOT_FOUND,
                            // ERROR_LOADING, or still LOADING if the loader stopped on its own
                            // cancel or failure.
                            playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                Playlist expandedPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null)
                {
                    String basePlaylistId = playlist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename blocks the save; a null one passes here and is then
                    // rejected in savePlaylist with ERROR_SAVING.
                    boolean saveAfterExpanding =  !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this point skips building entirely.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            expander = new Playlist.Builder(playlist.id, playlist.title);
                            if (expander != null)
                            {
                                // The four arrays come from resource ids passed in the intent and
                                // are handed to addTracks in the same order.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descs = resources.getStringArray(descsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Artist, album, artwork and genre are copied so the expanded
                                // playlist keeps the base playlist's metadata.
                                expander.artist = playlist.artist;
                                expander.album = playlist.album;
                                expander.artwork = playlist.artwork;
                                expander.genre = playlist.genre;
                                expandedPlaylist = expander.addTracks(files, titles, descs, trackTypes).build();
                            }
                        }
                    }
                    // An expander cancelled during the build reports CANCELLED_EXPANDING rather
                    // than success.
                    if ((expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else
                    {
                        if (expandedPlaylist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService plays on from the expanded playlist; currentPlaylist
                            // switches to it just below.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(playlistExpandedIntent);
                            // Saving runs after the expanded broadcast, so listeners first hear
                            // EXPANDED, then SAVED or an error.
                            if (saveAfterExpanding)
                            {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            // The error names the base playlist id because no expanded playlist
                            // exists.
                            broadcastError(null, basePlaylistId);
                        }
                    }
                }
                else
                {
                    // Expanding with no current playlist fails with no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
            }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so a cancel reaches a load or
        // expand the worker is still running instead of waiting behind it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
            {
                loader.state = Playlist.FileHandler.State.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            // stopSelf ends the service, and onDestroy then cancels any loader or expander still
            // pending or running.
            stopSelf();
        }
        // super still queues the cancel intent, so onHandleIntent receives it and does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
