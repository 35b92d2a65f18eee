/*
 * Robolectric tests of AudioService's playback controls and of the static playlist it keeps. The
 * helper play calls AudioService.play, then hands the recorded start intent to the controller's
 * startCommand and idles the main looper, standing in for Android's delivery. Shadow media info
 * gives each track a one-second length, so completion can be driven by advancing the looper clock.
 */
package com.alnedor.femionewimboutawezana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Two local-file items, so the end of the first has a next track.
     */
    private static Playlist playlist(String id)
    {
        return new Playlist(id, "Title", Arrays.asList(
            new AudioItem("/music/one.mp3", "One", "", "file"),
            new AudioItem("/music/two.mp3", "Two", "", "file")));
    }

    /** Asks AudioService to play, and delivers the request as Android would. */
    private static void play(ServiceController<AudioService> controller, Playlist list, int position)
    {
        AudioService.play(controller.get(), list, position);
        // Robolectric only records startService; the intent is replayed into the same service
        // instance.
        controller.withIntent(shadowOf(controller.get()).getNextStartedService()).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsPausesResumesAndGoesOn()
    {
        for (String path : new String[] {"/music/one.mp3", "/music/two.mp3"})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        AudioService service = controller.get();
        Playlist list = playlist("list");
        play(controller, list, 0);
        assertTrue(service.isPlaying());
        // Repeating play for the playing playlist and position pauses; a third call resumes the
        // same track at position 0.
        play(controller, list, 0);
        assertFalse(service.isPlaying());
        play(controller, list, 0);
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPlayingPosition());

        // 1100 ms passes the 1000 ms length of track 0, so completion moves playback to position
        // 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(1, service.getPlayingPosition());
        assertTrue(service.isPlaying());

        AudioService.stop(context);
        // The stop intent is recorded on the application, the context stop was called with, and is
        // delivered with start id 2.
        controller.withIntent(shadowOf(context).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
    }

    @Test
    public void hooksFollowLoadedAndReplacedPlaylists()
    {
        Playlist base = playlist("base");
        // Called with the application context and no started service; only the static playlist is
        // checked.
        AudioService.play(context, base, 0);
        Playlist other = new Playlist("other", "Other", Collections.<AudioItem>emptyList());
        // A loaded playlist replaces the held one only when its id matches: "other" is ignored,
        // and a reloaded "base" takes over.
        AudioService.onPlaylistLoaded(other);
        assertSame(base, AudioService.getPlaylist());
        Playlist reloaded = playlist("base");
        AudioService.onPlaylistLoaded(reloaded);
        assertSame(reloaded, AudioService.getPlaylist());

        // onPlaylistExpanded follows the same id rule.
        AudioService.onPlaylistExpanded(other);
        assertSame(reloaded, AudioService.getPlaylist());
        Playlist expanded = playlist("base");
        AudioService.onPlaylistExpanded(expanded);
        assertSame(expanded, AudioService.getPlaylist());
    }
}
