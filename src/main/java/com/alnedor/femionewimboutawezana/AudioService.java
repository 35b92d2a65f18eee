/*
 * Plays tracks with a single MediaPlayer, driven by ACTION_PLAY and ACTION_STOP intents sent
 * through the static play and stop helpers. The playlist lives in a static field, so callers set
 * it before the intent arrives, and the playlist manager's hooks can replace it under the same id.
 * Each start call releases the old player, records the playlist id and position, and prepares
 * asynchronously. onPrepared begins playback, and onCompletion moves to the next position or stops
 * the service. release resets all playback state so that no stale position matches a later
 * request.
 */
package com.alnedor.femionewimboutawezana;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: a play request for the track that is playing
 * pauses it, and the next one resumes it; a finished track is followed by the next.
 */
public class AudioService extends Service
    implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener
{
    static final String ACTION_PLAY = "com.alnedor.femionewimboutawezana.AudioService.action.PLAY";
    static final String ACTION_STOP = "com.alnedor.femionewimboutawezana.AudioService.action.STOP";
    static final String EXTRA_POSITION = "com.alnedor.femionewimboutawezana.AudioService.extra.POSITION";
    static final String EXTRA_PATH = "com.alnedor.femionewimboutawezana.AudioService.extra.PATH";

    /**
     * The playlist played from. Static because the playlist managers' hooks reach it from their
     * worker threads without a service instance.
     */
    private static volatile Playlist playlist;

    private MediaPlayer player;
    private boolean prepared;
    private String playingId;
    /**
     * -1 means nothing is playing, and no valid request position can equal it.
     */
    private int playingPosition = -1;

    static Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * Plays the track at position of the given playlist, or pauses or resumes it when it is the
     * track already playing.
     */
    static void play(Context context, Playlist list, int position)
    {
        play(context, list, position, null);
    }

    /**
     * As play, with the track read from path (a cached copy) when that is not null.
     */
    static void play(Context context, Playlist list, int position, String path)
    {
        // Set before the intent is queued, so onStartCommand plays from whichever playlist was set
        // last, even if that is newer than this call's.
        playlist = list;
        context.startService(new Intent(ACTION_PLAY, null, context, AudioService.class)
            .putExtra(EXTRA_POSITION, position).putExtra(EXTRA_PATH, path));
    }

    static void stop(Context context)
    {
        context.startService(new Intent(ACTION_STOP, null, context, AudioService.class));
    }

    /**
     * A loaded playlist replaces the one played from when there is none or it has the same id.
     */
    static synchronized void onPlaylistLoaded(Playlist loaded)
    {
        Playlist current = playlist;
        // Example: while "a" is current, a loaded "b" is ignored but a loaded "a" replaces it.
        if (loaded != null && (current == null || current.id.equals(loaded.id)))
            playlist = loaded;
    }

    /**
     * An expanded playlist replaces the one played from when that has the same id (its base), so
     * playback goes on into the added tracks.
     */
    static synchronized void onPlaylistExpanded(Playlist expanded)
    {
        Playlist current = playlist;
        if (expanded != null && current != null && current.id.equals(expanded.id))
            playlist = expanded;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_PLAY.equals(intent.getAction()))
        {
            Playlist list = playlist;
            int position = intent.getIntExtra(EXTRA_POSITION, 0);
            // The same playlist id and position count as the track already playing, so this
            // toggles it instead of restarting it.
            if (player != null && list != null && list.id.equals(playingId) && position == playingPosition)
            {
                if (isPlaying())
                    player.pause();
                else if (prepared)
                    player.start();
            }
            else if (list != null && position >= 0 && position < list.tracks.size())
                start(list, position, intent.getStringExtra(EXTRA_PATH));
        }
        else if (intent != null && ACTION_STOP.equals(intent.getAction()))
            stopSelf();
        // Not sticky, so the system does not restart the service with a null intent after killing
        // it.
        return START_NOT_STICKY;
    }

    private void start(Playlist list, int position, String path)
    {
        // Releasing first clears the old player and its state before the new position is recorded.
        release();
        playingId = list.id;
        playingPosition = position;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        try
        {
            // The cached path applies only to this track; later tracks started by onCompletion get
            // null and use their location.
            player.setDataSource(path != null ? path : list.tracks.get(position).location);
            player.prepareAsync();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // On failure the state is cleared, so the next request for this position starts again
            // instead of toggling.
            release();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        prepared = true;
        mediaPlayer.start();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        Playlist list = playlist;
        // Example: with 3 tracks, finishing position 2 gives 3, which is not below 3, so the
        // service stops.
        if (list != null && list.id.equals(playingId) && playingPosition + 1 < list.tracks.size())
            start(list, playingPosition + 1, null);
        else
            stopSelf();
    }

    boolean isPlaying()
    {
        // prepared is false whenever player is null, so the call is never made on a null player.
        return prepared && player.isPlaying();
    }

    int getPlayingPosition()
    {
        return playingPosition;
    }

    private void release()
    {
        if (player != null)
            player.release();
        player = null;
        prepared = false;
        playingId = null;
        playingPosition = -1;
    }

    @Override
    public void onDestroy()
    {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
