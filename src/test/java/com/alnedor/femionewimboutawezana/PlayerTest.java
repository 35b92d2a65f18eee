/*
 * Robolectric tests of the player activity with a local HTTP server and hand-built MP3 data.
 * frame, comment, text and mp3 assemble ID3v2 tags of versions 2.2 to 2.4 byte by byte. setUp
 * serves a tagged file, a stream with ICY headers and one metadata block, and a request that
 * closes after two seconds without a reply; it also writes an untagged local file. Tests set the
 * manager's current playlist before launch, drive the list's context menu through select, and wait
 * on the host or on the activity's infoAvailable flag. tearDown clears the playlist.
 */
package com.alnedor.femionewimboutawezana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest
{
    private HttpServer server;
    private StartedServices services;
    /**
     * A local file holding only audio bytes, with no tag.
     */
    private File untagged;

    /** An ID3v2 frame: a 4-letter id (2.3, 2.4) or a 3-letter one (2.2), its size and text. */
    static byte[] frame(String id, int version, byte[] body)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(id.getBytes(StandardCharsets.ISO_8859_1));
        int size = body.length;
        // Version 2 sizes take 3 plain bytes and no flags, version 3 takes 4 plain bytes, and
        // version 4 takes 4 bytes of 7 bits each; versions 3 and 4 add two zero flag bytes. A
        // 200-byte body is 0,0,0,200 in version 3 and 0,0,1,72 in version 4.
        if (version == 2)
            out.writeBytes(new byte[] {(byte) (size >> 16), (byte) (size >> 8), (byte) size});
        else if (version == 3)
            out.writeBytes(new byte[] {(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0});
        else
            out.writeBytes(new byte[] {(byte) (size >> 21 & 0x7f), (byte) (size >> 14 & 0x7f), (byte) (size >> 7 & 0x7f), (byte) (size & 0x7f), 0, 0});
        out.writeBytes(body);
        return out.toByteArray();
    }

    /** A comment frame's body: encoding, language, an empty description, then the text. */
    static byte[] comment(int encoding, String text)
    {
        byte[] encoded = text(encoding, text);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(encoding);
        out.writeBytes("eng".getBytes(StandardCharsets.ISO_8859_1));
        // The empty description still needs its terminator: two zero bytes for encoding 1, one
        // otherwise.
        out.writeBytes(new byte[encoding == 1 ? 2 : 1]);
        // Copies the encoded text without the encoding byte that text put in front of it.
        out.write(encoded, 1, encoded.length - 1);
        return out.toByteArray();
    }

    static byte[] text(int encoding, String text)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(encoding);
        // Encoding 1 uses Java's UTF_16, which writes a byte order mark first; 3 is UTF-8, and any
        // other value is ISO-8859-1.
        out.writeBytes(text.getBytes(encoding == 1 ? StandardCharsets.UTF_16 : encoding == 3 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1));
        return out.toByteArray();
    }

    /** A tag of the given version holding the frames, with padding, then some audio bytes. */
    static byte[] mp3(int version, byte[]... frames)
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] frame : frames)
            body.writeBytes(frame);
        // 16 zero bytes of padding after the frames, counted in the tag size.
        body.writeBytes(new byte[16]);
        int size = body.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // "ID3", the major version, revision 0 and no flags, then the size of everything after
        // this 10-byte header in 7-bit bytes: 50 bytes of frames plus the padding give 66, written
        // 0,0,0,66.
        out.writeBytes(new byte[] {'I', 'D', '3', (byte) version, 0, 0,
            (byte) (size >> 21 & 0x7f), (byte) (size >> 14 & 0x7f), (byte) (size >> 7 & 0x7f), (byte) (size & 0x7f)});
        out.writeBytes(body.toByteArray());
        out.writeBytes(new byte[] {(byte) 0xff, (byte) 0xfb, 0x10, 0});
        return out.toByteArray();
    }

    /**
     * A version 3 tag with the artist in UTF-16 and the other frames in ISO-8859-1.
     */
    static final byte[] TAGGED = mp3(3,
        frame("TIT2", 3, text(0, "Tagged Title")),
        frame("TPE1", 3, text(1, "Tagged Artist")),
        frame("TALB", 3, text(0, "Tagged Album")),
        frame("TCON", 3, text(0, "Jazz")),
        frame("COMM", 3, comment(0, "A comment")));

    @Before
    public void setUp() throws Exception
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/tagged.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, TAGGED.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(TAGGED); }
        });
        server.createContext("/radio", exchange -> {
            // Padded with zero bytes to 48, the 3 units of 16 that the length byte written below
            // announces.
            byte[] metadata = Arrays.copyOf("StreamTitle='Live Artist - Song';".getBytes(StandardCharsets.UTF_8), 48);
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().add("icy-name", "Station Name");
            exchange.getResponseHeaders().add("icy-genre", "Talk");
            exchange.getResponseHeaders().add("icy-metaint", "100");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody())
            {
                // 100 audio bytes match icy-metaint; then come the length byte and the block,
                // exactly what StreamInfoRetriever.read skips and reads.
                out.write(new byte[100]);
                out.write(3);
                out.write(metadata);
            }
        });
        server.createContext("/silent", exchange -> {
            // Sends nothing for two seconds, then closes, so a track-info request for it runs into
            // the activity's timeout.
            try { Thread.sleep(2000); } catch (InterruptedException e) { }
            exchange.close();
        });
        server.start();
        untagged = File.createTempFile("untagged", ".mp3");
        Files.write(untagged.toPath(), new byte[] {(byte) 0xff, (byte) 0xfb, 0x10, 0});
        // Only DOWNLOADED is recorded; the cache service is created in the host for the downloads
        // the tests start.
        services = new StartedServices("com.example.audioplayer.AudioCache.broadcast.DOWNLOADED");
        services.add(Robolectric.buildService(AudioCacheService.class).create());
    }

    @After
    public void tearDown()
    {
        services.destroyAll();
        server.stop(0);
        // Clears the static current playlist, so a later launch gets the shipped one.
        Audioplayer_1588638924_fdd4d94c7d_PlaylistManager.setCurrentPlaylist(null);
    }

    private String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Audioplayer_1588638924_fdd4d94c7d launch() throws Exception
    {
        Audioplayer_1588638924_fdd4d94c7d activity = Robolectric.buildActivity(Audioplayer_1588638924_fdd4d94c7d.class).setup().get();
        // Lets the host run its services for 100 ms after setup.
        services.runUntil(() -> false, 100);
        return activity;
    }

    private Audioplayer_1588638924_fdd4d94c7d launchWithTracks() throws Exception
    {
        // Set before launch, so the list shows these four rows: the tagged HTTP file, the stream,
        // the untagged local file and the silent stream.
        Audioplayer_1588638924_fdd4d94c7d_PlaylistManager.setCurrentPlaylist(new Playlist("test", "Test", Arrays.asList(
            new AudioItem(url("/tagged.mp3"), "Tagged", "", "file"),
            new AudioItem(url("/radio"), "Radio", "", "stream"),
            new AudioItem(untagged.getPath(), "Untagged", "", "file"),
            new AudioItem(url("/silent"), "Silent", "", "stream"))));
        return launch();
    }

    private static ListView list(Audioplayer_1588638924_fdd4d94c7d activity)
    {
        return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static void select(Audioplayer_1588638924_fdd4d94c7d activity, int menuItem, int position)
    {
        // The menu item carries row info as a long-press on that row would, with id and position
        // both equal to position.
        activity.onContextItemSelected(new RoboMenuItem(menuItem)
        {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo()
            {
                return new AdapterView.AdapterContextMenuInfo(list(activity).getChildAt(position), position, position);
            }
        });
    }

    /** Asks for the track info of a track and returns the text of dialog 2. */
    private String trackInfo(Audioplayer_1588638924_fdd4d94c7d activity, int position) throws Exception
    {
        // Item 3 asks for track info. The wait ends when the activity flags it as available; by
        // then the progress dialog is gone and dialog 2 holds the text.
        select(activity, 3, position);
        services.await(() -> activity.infoAvailable);
        assertFalse(progressShowing(activity));
        return ((TextView) shadowOf(activity).getDialogById(2).findViewById(android.R.id.message)).getText().toString();
    }

    /** Robolectric's removeDialog drops the managed dialog without dismissing it. */
    private static boolean progressShowing(Audioplayer_1588638924_fdd4d94c7d activity)
    {
        Dialog dialog = shadowOf(activity).getDialogById(3);
        return dialog instanceof ProgressDialog && dialog.isShowing();
    }

    @Test
    public void shipsExpandedPlaylistOnFirstStart() throws Exception
    {
        Audioplayer_1588638924_fdd4d94c7d activity = launch();
        // With no current playlist set, the activity loads its shipped playlist, expanded to three
        // rows, and saves it, so the status read back is SAVED.
        services.await(() -> list(activity).getCount() == 3);
        assertEquals("First Track", list(activity).getItemAtPosition(0));
        assertEquals("Local Radio", list(activity).getItemAtPosition(2));
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1588638924_fdd4d94c7d_PlaylistManager.readStatus(activity));
    }

    @Test
    public void clickPlaysAndPauses() throws Exception
    {
        // Sixty seconds of media, so the track is still playing when the second click pauses it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url("/tagged.mp3")), new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioService player = services.add(Robolectric.buildService(AudioService.class).create());
        Audioplayer_1588638924_fdd4d94c7d activity = launchWithTracks();
        list(activity).performItemClick(list(activity).getChildAt(0), 0, 0);
        services.await(player::isPlaying);
        list(activity).performItemClick(list(activity).getChildAt(0), 0, 0);
        services.await(() -> !player.isPlaying());
        assertEquals(0, player.getPlayingPosition());
    }

    @Test
    public void downloadedTrackShowsCachedAndItsTags() throws Exception
    {
        Audioplayer_1588638924_fdd4d94c7d activity = launchWithTracks();
        // Menu item 1 on row 0 downloads the tagged file; the row label then gains "(cached)".
        select(activity, 1, 0);
        services.await("DOWNLOADED");
        assertEquals("Tagged (cached)", list(activity).getItemAtPosition(0));
        // The five tag fields from TAGGED come first, then the location; %n is the platform line
        // separator.
        assertEquals(String.format("Title: Tagged Title%nArtist: Tagged Artist%nAlbum: Tagged Album%nGenre: Jazz%n"
            + "Comment: A comment%nLocation: %s", url("/tagged.mp3")), trackInfo(activity, 0));
    }

    @Test
    public void streamAndUntaggedFileInfo() throws Exception
    {
        Audioplayer_1588638924_fdd4d94c7d activity = launchWithTracks();
        String info = trackInfo(activity, 1);
        // The stream's title, station name and genre appear as artist, album and genre.
        assertTrue(info, info.contains("Artist: Live Artist - Song\nAlbum: Station Name\nGenre: Talk"));
        info = trackInfo(activity, 2);
        // Without a tag, the title comes from the playlist entry, the artist is empty, and an
        // Error line names the file.
        assertTrue(info, info.startsWith("Title: Untagged\nArtist: \n"));
        assertTrue(info, info.contains("Error: No ID3v2 tag in " + untagged.getPath()));
    }

    @Test
    public void unansweredRequestTimesOut() throws Exception
    {
        Audioplayer_1588638924_fdd4d94c7d activity = launchWithTracks();
        // Row 3 is the silent stream: the progress dialog stays up until the timeout elapses on
        // the main looper, and then a toast reports the failure.
        select(activity, 3, 3);
        assertTrue(progressShowing(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audioplayer_1588638924_fdd4d94c7d.TRACK_INFO_TIMEOUT_MILLIS));
        assertFalse(progressShowing(activity));
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void id3VersionsAndErrors() throws Exception
    {
        File file = File.createTempFile("tag", ".mp3");
        // Version 2.2 with 3-letter ids and a UTF-16 comment; read returns 0 and fills the title
        // and comment.
        Files.write(file.toPath(), mp3(2, frame("TT2", 2, text(0, "Old")), frame("COM", 2, comment(1, "Note"))));
        TagData tags = new TagData();
        assertEquals(0, ID3v2Retriever.read(file.getPath(), tags));
        assertEquals("Old", tags.title);
        assertEquals("Note", tags.comment);

        // Version 2.4, with 7-bit frame sizes and a UTF-8 artist.
        Files.write(file.toPath(), mp3(4, frame("TPE1", 4, text(3, "Ünïcode")), frame("TCON", 4, text(0, "Rock"))));
        tags = new TagData();
        assertEquals(0, ID3v2Retriever.read(file.getPath(), tags));
        assertEquals("Ünïcode", tags.artist);
        assertEquals("Rock", tags.genre);

        // A file without the ID3 header gives ERROR_NO_TAG rather than throwing.
        assertEquals(ID3v2Retriever.ERROR_NO_TAG, ID3v2Retriever.read(untagged.getPath(), new TagData()));
        try
        {
            // A missing file throws IOException instead of returning a code.
            ID3v2Retriever.read(file.getPath() + ".missing", new TagData());
            fail();
        }
        catch (java.io.IOException expected)
        {
            // Reported as ERROR_UNREADABLE.
        }
    }
}
