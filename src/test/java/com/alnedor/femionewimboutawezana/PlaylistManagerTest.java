/*
 * Runs two playlist-manager IntentService classes through the same scenarios under Robolectric: it
 * sends them action intents and checks the local broadcasts they answer with. Each parameter row
 * supplies the service class, its action prefix, its extra-key prefix and the static getter and
 * setter of its current playlist. setUp builds a StartedServices that records the five broadcast
 * actions. Tests queue intents with startService and then call await, which delivers them and
 * waits for the outcomes. tearDown destroys the services and clears the static current playlist,
 * so no state carries into the next test or parameter row.
 */
package com.alnedor.femionewimboutawezana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Both playlist managers, run as Android runs an IntentService, through their intents.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest
{
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers()
    {
        // Row order is display name, class, action prefix, extra prefix, getter, setter. The extra
        // prefixes are written out here and differ between the two classes, so each must match the
        // keys its class reads.
        return Arrays.asList(
            new Object[] {"fdd4d94c7d", Audioplayer_1588638924_fdd4d94c7d_PlaylistManager.class,
                Audioplayer_1588638924_fdd4d94c7d_PlaylistManager.getActionPrefix(), "com.example.audioapp.PlaylistManager.extra.",
                (Supplier<Playlist>) Audioplayer_1588638924_fdd4d94c7d_PlaylistManager::getCurrentPlaylist,
                (Consumer<Playlist>) Audioplayer_1588638924_fdd4d94c7d_PlaylistManager::setCurrentPlaylist},
            new Object[] {"bace6f6cd9", Audioplayer_1588638916_bace6f6cd9_PlaylistManager.class,
                Audioplayer_1588638916_bace6f6cd9_PlaylistManager.getActionPrefix(), "com.example.audioplayer.PlaylistManager.extra.",
                (Supplier<Playlist>) Audioplayer_1588638916_bace6f6cd9_PlaylistManager::getCurrentPlaylist,
                (Consumer<Playlist>) Audioplayer_1588638916_bace6f6cd9_PlaylistManager::setCurrentPlaylist});
    }

    private final Class<? extends IntentService> type;
    private final String prefix;
    private final String extra;
    private final Supplier<Playlist> current;
    private final Consumer<Playlist> setCurrent;
    /**
     * Rebuilt in every setUp, so each test gets a fresh broadcast list and service set.
     */
    private StartedServices services;

    public PlaylistManagerTest(String name, Class<? extends IntentService> type, String prefix, String extra,
        Supplier<Playlist> current, Consumer<Playlist> setCurrent)
    {
        this.type = type;
        this.prefix = prefix;
        this.extra = extra;
        this.current = current;
        this.setCurrent = setCurrent;
    }

    @Before
    public void setUp()
    {
        List<String> actions = new ArrayList<String>();
        // Each recorded action is prefix + "broadcast." + name, which is the form outcome()
        // strips. A broadcast not in this list is never recorded, so a wait for it times out.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            actions.add(prefix + "broadcast." + name);
        services = new StartedServices(actions.toArray(new String[0]));
    }

    @After
    public void tearDown()
    {
        services.destroyAll();
        // The current playlist is static, so leaving it set would leak into the next test or row.
        setCurrent.accept(null);
    }

    private Intent intent(String action)
    {
        // The explicit component sends the intent to this parameter's class, and
        // StartedServices.deliver uses that class name to pick or create the instance.
        return new Intent(prefix + "action." + action, null, services.context, type);
    }

    private void send(Intent intent)
    {
        // Only queues the request; nothing runs until await calls deliver.
        services.context.startService(intent);
    }

    /** Waits for the manager's worker thread to broadcast the given number of outcomes. */
    private void await(int count) throws Exception
    {
        services.await(() -> services.broadcasts.size() >= count);
        // Broadcasts pile up across sends within a test, so count is cumulative (1, 2, 3 in the
        // load test). Asserting equality after waiting for at least count also fails on an
        // unexpected extra broadcast.
        assertEquals(count, services.broadcasts.size());
    }

    private String outcome(int index)
    {
        Intent intent = services.broadcasts.get(index);
        // For example, prefix + "broadcast.PLAYLIST_NOT_LOADED" with STATUS "STALE" becomes
        // "PLAYLIST_NOT_LOADED STALE". Without STATUS, only the bare name is returned.
        String name = intent.getAction().substring((prefix + "broadcast.").length());
        String status = intent.getStringExtra(extra + "STATUS");
        return status == null ? name : name + " " + status;
    }

    private void expandAndSave(String filename) throws Exception
    {
        // An empty base playlist is made current and played, so the tests can check that the
        // expanded playlist keeps its id, title, artist and genre and that the player ends up
        // holding it.
        Playlist base = new Playlist("base-id", "Base title", Collections.<AudioItem>emptyList());
        base.artist = "Base artist";
        base.genre = "Base genre";
        setCurrent.accept(base);
        AudioService.play(services.context, base, 0);
        send(intent("EXPAND")
            .putExtra(extra + "FILES_RES_ID", R.array.audioplayer_files)
            .putExtra(extra + "TITLES_RES_ID", R.array.audioplayer_titles)
            .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.audioplayer_descriptions)
            .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.audioplayer_track_types)
            .putExtra(extra + "SAVE_AFTER_EXPANDING", true)
            .putExtra(extra + "FILENAME", filename));
        // SAVE_AFTER_EXPANDING is expected to give two broadcasts, EXPANDED before SAVED. Clearing
        // them afterwards lets callers count from zero.
        await(2);
        assertEquals("PLAYLIST_EXPANDED", outcome(0));
        assertEquals("PLAYLIST_SAVED", outcome(1));
        services.broadcasts.clear();
    }

    @Test
    public void expandSavesAndLoadBringsItBack() throws Exception
    {
        expandAndSave("playlist.json");
        Playlist expanded = current.get();
        assertEquals("base-id", expanded.id);
        assertEquals("Base title", expanded.title);
        assertEquals("Base artist", expanded.artist);
        assertEquals("Base genre", expanded.genre);
        // The three tracks come from the resource arrays. The third, "Local Radio", is later
        // checked to be a stream.
        assertEquals(3, expanded.tracks.size());
        assertEquals("Local Radio", expanded.tracks.get(2).title);
        assertSame(expanded, AudioService.getPlaylist());
        // The preferences file is named by the action prefix minus its last character, and its
        // STATUS key holds the enum name.
        assertEquals(PlaylistStatus.SAVED.name(), services.context.getSharedPreferences(
            prefix.substring(0, prefix.length() - 1), 0).getString("STATUS", null));

        // Clearing the playlist first means a non-null playlist after the load can only have come
        // from the file. The test expects a max age of 0 not to reject the file just saved.
        setCurrent.accept(null);
        send(intent("LOAD").putExtra(extra + "FILENAME", "playlist.json")
            .putExtra(extra + "MAX_AGE_MILLISECS", 0L));
        await(1);
        assertEquals("PLAYLIST_LOADED", outcome(0));
        Playlist loaded = current.get();
        assertEquals("base-id", loaded.id);
        assertEquals("Base artist", loaded.artist);
        assertEquals(3, loaded.tracks.size());
        // The loaded tracks are compared field by field, not by identity.
        for (int i = 0; i < 3; ++i)
        {
            assertEquals(expanded.tracks.get(i).location, loaded.tracks.get(i).location);
            assertEquals(expanded.tracks.get(i).title, loaded.tracks.get(i).title);
            assertEquals(expanded.tracks.get(i).description, loaded.tracks.get(i).description);
            assertEquals(expanded.tracks.get(i).type, loaded.tracks.get(i).type);
        }
        assertEquals(true, loaded.tracks.get(2).isStream());
    }

    @Test
    public void loadReportsMissingStaleAndUnnamedFiles() throws Exception
    {
        expandAndSave("old.json");
        File file = services.context.getFileStreamPath("old.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // 25 * 3600 * 1000 = 90,000,000 ms, a timestamp 25 hours old. With no MAX_AGE extra, the
        // load is expected to call this file stale.
        json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        setCurrent.accept(null);
        send(intent("LOAD").putExtra(extra + "FILENAME", "old.json"));
        await(1);
        assertEquals("PLAYLIST_NOT_LOADED STALE", outcome(0));
        assertNull(current.get());

        send(intent("LOAD").putExtra(extra + "FILENAME", "missing.json"));
        await(2);
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", outcome(1));

        // An empty filename is expected to give an error rather than NOT_FOUND.
        send(intent("LOAD").putExtra(extra + "FILENAME", ""));
        await(3);
        assertEquals("ERROR ERROR_LOADING", outcome(2));
    }

    @Test
    public void cancelReachesRunningLoad() throws Exception
    {
        expandAndSave("playlist.json");
        setCurrent.accept(null);
        send(intent("LOAD").putExtra(extra + "FILENAME", "playlist.json"));
        // Both intents are queued before await, so deliver hands them to one instance back to
        // back. The test expects the cancel to stop the load with a single broadcast and no
        // playlist set.
        send(intent("CANCEL"));
        await(1);
        assertEquals("ERROR CANCELLED_LOADING", outcome(0));
        assertNull(current.get());
    }

    @Test
    public void saveWithoutPlaylistFails() throws Exception
    {
        // No playlist is current here, because tearDown cleared it and this test sets none.
        send(intent("SAVE").putExtra(extra + "FILENAME", "playlist.json"));
        await(1);
        assertEquals("ERROR ERROR_SAVING", outcome(0));
    }
}
