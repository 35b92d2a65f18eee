/*
 * Shows the playlist's tracks as a list and ties together the playlist manager, AudioService, the
 * cache service and the track-info retrievers. onCreate registers for playlist and cache
 * broadcasts, starts and binds the cache service, and either shows the current playlist or asks
 * for the saved one. When none was saved, it expands the shipped arrays instead. Broadcasts and
 * the binding both end in showTracks, which marks tracks that have a cached copy. Track info is
 * requested through a context menu: a progress dialog and a timeout are set up, and whichever
 * retriever answers fills the info fields and opens a dialog built from infoText.
 */
package com.alnedor.femionewimboutawezana;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The audio player screen: the tracks of its playlist manager's playlist, played through
 * AudioService, downloaded into the audio cache, and their track info.
 */
public class Audioplayer_1588638924_fdd4d94c7d
extends AppCompatActivity
implements AdapterView.OnItemClickListener, ServiceConnection
{
    static final String PLAYLIST_FILENAME = "Audioplayer_1588638924_fdd4d94c7d.playlist";
    static final String CACHE_FILENAME = "Audioplayer_1588638924_fdd4d94c7d.cache";
    /**
     * How long the progress dialog waits before InfoTimeout replaces it with a toast.
     */
    static final long TRACK_INFO_TIMEOUT_MILLIS = 15000;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    private static final int MENU_DOWNLOAD = 1;
    private static final int MENU_DELETE_CACHED = 2;
    private static final int MENU_TRACK_INFO = 3;
    private static final String CACHE_BROADCAST = "com.example.audioplayer.AudioCache.broadcast.";

    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoGenre = "";
    String infoComment = "";
    String infoLocation = "";
    String infoError;
    /**
     * Set only once an answer has filled the info fields; InfoTimeout leaves it false.
     */
    boolean infoAvailable;
    private String infoText = "";

    private final Handler handler = new Handler();
    private final Runnable infoTimeout = new InfoTimeout();
    private Playlist playlist;
    private ArrayAdapter<String> adapter;
    /**
     * Null until the cache service binds and after it disconnects; code that marks or changes
     * cached copies checks for this.
     */
    private AudioCacheApi cache;

    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A missing saved playlist leads to expansion; every other registered action, loaded,
            // expanded or a cache change, just redraws the list.
            if (Audioplayer_1588638924_fdd4d94c7d_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction()))
                expandPlaylist();
            else
                showTracks();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        registerForContextMenu(list);
        setContentView(list);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        IntentFilter filter = new IntentFilter(Audioplayer_1588638924_fdd4d94c7d_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1588638924_fdd4d94c7d_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1588638924_fdd4d94c7d_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        for (String action : new String[] {"DOWNLOADED", "DELETED", "ALREADY_IN_CACHE", "STATUS_CHANGE"})
            filter.addAction(CACHE_BROADCAST + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // Started as well as bound, so the service keeps running after this screen unbinds in
        // onDestroy.
        startService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), this, Context.BIND_AUTO_CREATE);

        // A playlist already in memory is shown at once; otherwise the answer to the load request
        // arrives through the receiver.
        if (Audioplayer_1588638924_fdd4d94c7d_PlaylistManager.getCurrentPlaylist() != null)
            showTracks();
        else
            startService(Audioplayer_1588638924_fdd4d94c7d_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy()
    {
        // Without this, a pending timeout could show its toast after the screen is gone.
        handler.removeCallbacks(infoTimeout);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(this);
        super.onDestroy();
    }

    /** No saved playlist: the base playlist is expanded from the shipped arrays and saved. */
    private void expandPlaylist()
    {
        // An empty playlist with the base id becomes current, so the list stays empty until the
        // expanded playlist arrives by broadcast.
        Audioplayer_1588638924_fdd4d94c7d_PlaylistManager.setCurrentPlaylist(new Playlist(
            getString(R.string.audioplayer_playlist_id), getString(R.string.audioplayer_playlist_title),
            Collections.<AudioItem>emptyList()));
        startService(new Intent(Audioplayer_1588638924_fdd4d94c7d_PlaylistManager.ACTION_EXPAND, null, this,
                Audioplayer_1588638924_fdd4d94c7d_PlaylistManager.class)
            .putExtra(Audioplayer_1588638924_fdd4d94c7d_PlaylistManager.EXTRA_FILES_RES_ID, R.array.audioplayer_files)
            .putExtra(Audioplayer_1588638924_fdd4d94c7d_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.audioplayer_titles)
            .putExtra(Audioplayer_1588638924_fdd4d94c7d_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.audioplayer_descriptions)
            .putExtra(Audioplayer_1588638924_fdd4d94c7d_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.audioplayer_track_types)
            .putExtra(Audioplayer_1588638924_fdd4d94c7d_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true)
            .putExtra(Audioplayer_1588638924_fdd4d94c7d_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME));
    }

    /** Lists the current playlist's tracks, marking those with a cached copy. */
    private void showTracks()
    {
        // Before the cache is bound, cachedPath gives null, so no track is marked;
        // onServiceConnected redraws once the cache is bound.
        playlist = Audioplayer_1588638924_fdd4d94c7d_PlaylistManager.getCurrentPlaylist();
        adapter.clear();
        if (playlist != null)
            for (AudioItem item : playlist.tracks)
                adapter.add(cachedPath(item) != null ? getString(R.string.track_cached, item.title) : item.title);
    }

    /** The file of the track's cached copy, or null when there is none. */
    private String cachedPath(AudioItem item)
    {
        if (cache == null)
            return null;
        CacheItem.Status status = cache.getItem(item.location).status;
        String path = cache.getFilePath(item.location);
        boolean cached = status == CacheItem.Status.DOWNLOADED || status == CacheItem.Status.READY;
        // Both checks are needed: a DOWNLOADED status whose file has since been removed gives
        // null.
        return cached && new File(path).isFile() ? path : null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
        if (binder instanceof ServiceBinder)
        {
            cache = (AudioCacheApi) ((ServiceBinder<?>) binder).getService();
            // The cache file is selected before the redraw, so the statuses checked belong to this
            // screen's cache.
            cache.selectFile(CACHE_FILENAME);
            showTracks();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        cache = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // A cached copy is played from local storage; with null, AudioService uses the track's
        // location.
        AudioService.play(this, playlist, position, cachedPath(playlist.tracks.get(position)));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);
        AudioItem item = playlist.tracks.get(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
        menu.setHeaderTitle(item.title);
        // Streams, and any track while the cache is unbound, get no download or delete item; Track
        // info is always offered.
        if (cache != null && !item.isStream())
        {
            if (cachedPath(item) == null)
                menu.add(0, MENU_DOWNLOAD, 0, R.string.menu_download);
            else
                menu.add(0, MENU_DELETE_CACHED, 0, R.string.menu_delete_cached);
        }
        menu.add(0, MENU_TRACK_INFO, 0, R.string.menu_track_info);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        AudioItem item = playlist.tracks.get(((AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo()).position);
        switch (menuItem.getItemId())
        {
            // These two items were only offered while cache was bound.
            case MENU_DOWNLOAD: cache.download(item.location); return true;
            case MENU_DELETE_CACHED: cache.deleteCachedFile(item.location); return true;
            case MENU_TRACK_INFO: requestTrackInfo(item); return true;
            default: return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Reads the tag of a cached copy or local file, or a stream's metadata; anything else shows
     * its title and location alone. The progress dialog stays until the answer or the timeout.
     */
    private void requestTrackInfo(AudioItem item)
    {
        // Cleared so an error or result from an earlier request does not show in this one.
        infoError = null;
        infoAvailable = false;
        cancelInfoTimeout();
        showDialog(DIALOG_PROGRESS);
        // Each answer path cancels this timeout; if none answers within 15000 ms, InfoTimeout
        // runs.
        handler.postDelayed(infoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
        String path = cachedPath(item);
        // Lookup order: a cached copy, then the location as a local file, then a stream, and
        // otherwise the title and location alone.
        if (path == null && new File(item.location).isFile())
            path = item.location;
        if (path != null)
            ID3v2Retriever.retrieve(path, new TagsListener(item));
        else if (item.isStream())
            StreamInfoRetriever.retrieve(item.location, new StreamListener(item));
        else
            handler.post(new LocationOnlyInfo(item));
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // The message is fixed when the dialog is created, so callers remove the old dialog before
        // showing it again so that fresh infoText is used.
        if (id == DIALOG_TRACK_INFO)
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_heading)
                .setMessage(infoText).setPositiveButton(android.R.string.ok, null).create();
        if (id == DIALOG_PROGRESS)
        {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return MenuHandler.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }

    private void cancelInfoTimeout()
    {
        handler.removeCallbacks(infoTimeout);
    }

    private void composeInfo()
    {
        // Any recorded error is added on its own line below the track info.
        infoText = getString(R.string.track_info, infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoLocation)
            + (infoError != null ? "\n" + getString(R.string.track_info_error, infoError) : "");
    }

    private void removeInfoDialog()
    {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /** What StreamListener does for stream info, for a tag: the item's title where the tag has none. */
    private void showTags(AudioItem item, TagData tagData)
    {
        removeDialog(DIALOG_PROGRESS);
        cancelInfoTimeout();
        // A tag with an empty title falls back to the playlist title.
        infoTitle = tagData.title.isEmpty() ? item.title : tagData.title;
        infoArtist = tagData.artist;
        infoAlbum = tagData.album;
        infoGenre = tagData.genre;
        infoComment = tagData.comment;
        infoLocation = item.location;
        composeInfo();
        infoAvailable = true;
        removeInfoDialog();
        showDialog(DIALOG_TRACK_INFO);
    }

    /** Shows the tags read from a cached copy or local file; a failed read is kept for the info text. */
    private final class TagsListener implements ID3v2Retriever.Listener
    {
        final AudioItem audioItem;

        TagsListener(final AudioItem audioItem)
        {
            this.audioItem = audioItem;
        }

        @Override
        public final void onTagsRetrieved(final TagData tagData)
        {
            showTags(audioItem, tagData);
        }

        /**
         * Recording an error neither closes the progress dialog nor cancels the timeout.
         */
        @Override
        public final void onError(final String errorMessage, final int position)
        {
            // Only error positions ERROR_NO_TAG and ERROR_UNREADABLE are recorded. Any other
            // position is dropped and leaves the earlier infoError as it was.
            switch (position)
            {
                case ID3v2Retriever.ERROR_NO_TAG:
                case ID3v2Retriever.ERROR_UNREADABLE:
                    infoError = errorMessage;
                    break;
                default:
                    break;
            }
        }
    }

    /** Shows a stream's metadata beside the item's title and location. */
    private final class StreamListener implements StreamInfoListener
    {
        final AudioItem audioItem;

        StreamListener(final AudioItem audioItem)
        {
            this.audioItem = audioItem;
        }

        @Override
        public final void onStreamInfo(final StreamInfo shoutcastData)
        {
            removeDialog(DIALOG_PROGRESS);
            cancelInfoTimeout();
            infoTitle = audioItem.title;
            // A null result still opens the track info dialog. Artist, album and genre are blanked
            // so nothing is carried over from an earlier item.
            if (shoutcastData != null)
            {
                infoArtist = shoutcastData.artist;
                infoAlbum = shoutcastData.album;
                infoGenre = shoutcastData.genre;
            }
            else
            {
                infoArtist = "";
                infoAlbum = "";
                infoGenre = "";
            }
            // The comment is always cleared, because stream info supplies none.
            infoComment = "";
            infoLocation = audioItem.location;
            composeInfo();
            infoAvailable = true;
            removeInfoDialog();
            showDialog(DIALOG_TRACK_INFO);
        }
    }

    /** Shows the item's title and location alone, for a track with no tag or stream to read. */
    private final class LocationOnlyInfo implements Runnable
    {
        final AudioItem audioItem;

        LocationOnlyInfo(final AudioItem audioItem)
        {
            this.audioItem = audioItem;
        }

        @Override
        public final void run()
        {
            removeDialog(DIALOG_PROGRESS);
            cancelInfoTimeout();
            removeInfoDialog();
            infoTitle = audioItem.title;
            infoArtist = "";
            infoAlbum = "";
            infoGenre = "";
            infoComment = "";
            infoLocation = audioItem.location;
            composeInfo();
            infoAvailable = true;
            showDialog(DIALOG_TRACK_INFO);
        }
    }

    /** No answer in time: the progress dialog goes and a toast says the info could not be had. */
    private final class InfoTimeout implements Runnable
    {
        @Override
        public final void run()
        {
            // infoAvailable stays false and no track info dialog is opened.
            removeDialog(DIALOG_PROGRESS);
            Toast.makeText(Audioplayer_1588638924_fdd4d94c7d.this,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
        }
    }
}
