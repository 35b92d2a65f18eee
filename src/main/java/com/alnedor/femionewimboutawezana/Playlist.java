/*
 * Holds a playlist's metadata and an unmodifiable snapshot of its tracks, and defines cancellable
 * tasks that build a playlist from parallel arrays or save and load one as JSON in a private app
 * file. Task keeps a volatile state that advance moves forward but never out of CANCELLED, so a
 * cancel from another thread stops the loops in load and addTracks and makes build return null.
 * The playlist filled by load is the one createPlaylist returns, while save writes the one given
 * to the constructor.
 */
package com.alnedor.femionewimboutawezana;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A player's playlist: its metadata and its tracks.
 */
public class Playlist
{
    public final String id;
    public final String title;
    public String artist;
    public String album;
    public String description;
    public String genre;
    public String artwork;
    public final List<AudioItem> tracks;

    public Playlist(String id, String title, List<AudioItem> tracks)
    {
        this.id = id;
        this.title = title;
        // Copying before wrapping means later changes to the caller's list do not show up in this
        // playlist.
        this.tracks = Collections.unmodifiableList(new ArrayList<AudioItem>(tracks));
    }

    /**
     * A job that another thread may cancel by setting its state to CANCELLED.
     */
    abstract static class Task
    {
        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile, so a cancel from another thread is seen by the running loops without locking.
         */
        public volatile State state = State.PENDING;

        public void cancel() { state = State.CANCELLED; }
        public boolean isPending() { return state == State.PENDING; }
        public boolean isRunning() { return state == State.RUNNING; }
        public boolean isFailed() { return state == State.FAILED; }
        public boolean isCancelled() { return state == State.CANCELLED; }

        /** Marks the job failed and gives the failure as an IOException. */
        final IOException failed(Exception e)
        {
            advance(State.FAILED);
            // An IOException passes through unchanged; anything else, such as a JSONException, is
            // wrapped as its cause.
            return e instanceof IOException ? (IOException) e : new IOException(e);
        }

        /** Moves to the next state unless the job was cancelled meanwhile. */
        final synchronized void advance(State next)
        {
            // The check and the write happen under one lock, so advance never moves a task out of
            // CANCELLED.
            if (state != State.CANCELLED)
                state = next;
        }
    }

    /**
     * Saves a playlist to, or loads one from, a private app file.
     */
    public static class FileHandler extends Task
    {
        /** When the loaded playlist was saved, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * Set by the constructor for save or by a successful load; otherwise it is null.
         */
        private Playlist playlist;

        public FileHandler() {}

        public FileHandler(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * Stops early, leaving nothing loaded, when the state is set to CANCELLED meanwhile.
         * A missing file throws FileNotFoundException.
         */
        public void load(Context context, String filename) throws IOException
        {
            advance(State.RUNNING);
            try (InputStream in = context.openFileInput(filename))
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The cancel check follows each read, so a cancel mid-read leaves partial text;
                // parsing that may throw and come out as an IOException, while the state stays
                // CANCELLED.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); )
                    bytes.write(buffer, 0, n);
                // The whole file is buffered and decoded as UTF-8 first; missing tracks, id, title
                // or timestamp keys throw JSONException, which is reported as a failure.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                JSONArray items = json.getJSONArray("tracks");
                List<AudioItem> tracks = new ArrayList<AudioItem>();
                for (int i = 0; i < items.length() && !isCancelled(); ++i)
                {
                    JSONObject item = items.getJSONObject(i);
                    // optString turns missing track fields into empty strings instead of failing
                    // the load.
                    tracks.add(new AudioItem(item.optString("location"), item.optString("title"),
                        item.optString("description"), item.optString("type")));
                }
                if (isCancelled())
                    return;
                Playlist loaded = new Playlist(json.getString("id"), json.getString("title"), tracks);
                // Optional metadata falls back to null; put drops null values when saving, so
                // those fields also come back as null.
                loaded.artist = json.optString("artist", null);
                loaded.album = json.optString("album", null);
                loaded.description = json.optString("description", null);
                loaded.genre = json.optString("genre", null);
                loaded.artwork = json.optString("artwork", null);
                // Assigned only after every required key has parsed, so a failed load leaves the
                // previous timestamp.
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                advance(State.FINISHED);
            }
            catch (JSONException | IOException e)
            {
                throw failed(e);
            }
        }

        /**
         * Writes the playlist with the current time as its timestamp.
         */
        public void save(Context context, String filename) throws IOException
        {
            advance(State.RUNNING);
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
            {
                JSONArray items = new JSONArray();
                for (AudioItem track : playlist.tracks)
                {
                    items.put(new JSONObject().put("location", track.location).put("title", track.title)
                        .put("description", track.description).put("type", track.type));
                }
                // Taken at save time and stored in the file, so a later load of this file sets
                // timestamp to the same value.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", timestamp)
                    .put("id", playlist.id).put("title", playlist.title)
                    .put("artist", playlist.artist).put("album", playlist.album)
                    .put("description", playlist.description).put("genre", playlist.genre)
                    .put("artwork", playlist.artwork).put("tracks", items);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                advance(State.FINISHED);
            }
            catch (JSONException | IOException e)
            {
                throw failed(e);
            }
        }

        /**
         * The playlist that load read, or null when nothing was loaded.
         */
        public Playlist createPlaylist(Context context)
        {
            return playlist;
        }
    }

    /**
     * Builds a playlist from arrays of track files, titles, descriptions and types.
     */
    public static class Builder extends Task
    {
        private final String id;
        private final String title;
        public String artist;
        public String album;
        public String description;
        public String genre;
        public String artwork;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();

        public Builder(String id, String title)
        {
            this.id = id;
            this.title = title;
        }

        /**
         * One track for each file; the other arrays hold its title, description and type at
         * the same position.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            advance(State.RUNNING);
            // The files array sets the count, so the other arrays must be at least as long. A
            // cancel stops adding at the next track and keeps the tracks already added.
            for (int i = 0; i < files.length && !isCancelled(); ++i)
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            return this;
        }

        /**
         * Null when the build was cancelled.
         */
        public Playlist build()
        {
            // A cancelled builder stays CANCELLED here, and the next line turns that into null.
            // Otherwise the state becomes FINISHED, even with no addTracks call, which gives a
            // playlist with no tracks.
            advance(State.FINISHED);
            if (isCancelled())
                return null;
            // The Playlist constructor copies the list, so later addTracks calls do not change
            // this playlist.
            Playlist playlist = new Playlist(id, title, tracks);
            playlist.artist = artist;
            playlist.album = album;
            playlist.description = description;
            playlist.genre = genre;
            playlist.artwork = artwork;
            return playlist;
        }
    }
}
