/*
 * Robolectric tests of AudioCacheService and AudioCacheMap against a local JDK HTTP server. Each
 * test starts the server and a StartedServices host that records the listed cache and downloader
 * broadcasts, then binds a fresh cache service. Downloads, loads and saves finish asynchronously,
 * so tests wait on broadcasts or polled conditions. Broadcast lists are cleared before a wait
 * whenever an earlier broadcast of the same action could satisfy it. Tear-down destroys the
 * services before stopping the server.
 */
package com.alnedor.femionewimboutawezana;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
    /**
     * serve fills it with bytes cycling from 0 to 255 (byte 300 holds 44), so a shifted or
     * truncated copy fails the content comparison.
     */
    static final byte[] AUDIO = new byte[40000];
    /**
     * Prefixes of the action names the host records; later waits pass a shorter tail of a name,
     * such as "DELETED".
     */
    private static final String CACHE = "com.example.audioplayer.AudioCache.broadcast.";
    private static final String DOWNLOADER = "com.example.audioplayer.FileDownloader.broadcast.";

    private HttpServer server;
    private StartedServices services;
    private AudioCacheService cache;

    /** Serves audio, an HTML page and a slow audio file on 127.0.0.1. */
    static HttpServer serve() throws Exception
    {
        // Port 0 lets the system choose a free port; uri reads it back for each request.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool lets the slow handler run without blocking other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        for (int i = 0; i < AUDIO.length; ++i)
            AUDIO[i] = (byte) i;
        server.createContext("/audio.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // A fixed length of 40000 gives the download its total, which is checked later against
            // the PROGRESS extra.
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(AUDIO); }
        });
        server.createContext("/page", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // Length 0 selects a chunked body; closing at once sends an empty HTML response.
            exchange.sendResponseHeaders(200, 0);
            exchange.close();
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody())
            {
                // 40 chunks of 1000 bytes, 50 ms apart: 40000 bytes over about two seconds with no
                // declared length, long enough to observe DOWNLOADING and to cancel.
                for (int i = 0; i < 40; ++i)
                {
                    out.write(AUDIO, 0, 1000);
                    out.flush();
                    Thread.sleep(50);
                }
            }
            catch (Exception e)
            {
                // The client went away.
            }
        });
        server.start();
        return server;
    }

    private String uri(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Before
    public void setUp() throws Exception
    {
        server = serve();
        // Only these full action names are recorded by the host.
        services = new StartedServices(CACHE + "DOWNLOADING", CACHE + "DOWNLOADED", CACHE + "ALREADY_IN_CACHE",
            CACHE + "DELETED", CACHE + "ERROR", CACHE + "SAVED", CACHE + "LOADED", DOWNLOADER + "PROGRESS",
            DOWNLOADER + "CANCELLED");
        cache = bind();
    }

    private AudioCacheService bind()
    {
        AudioCacheService service = services.add(Robolectric.buildService(AudioCacheService.class).create());
        // Goes through onBind and ServiceBinder, the path a bound client uses.
        return (AudioCacheService) ((ServiceBinder<?>) service.onBind(new Intent(services.context, AudioCacheService.class))).getService();
    }

    @After
    public void tearDown()
    {
        services.destroyAll();
        server.stop(0);
    }

    @Test
    public void downloadCachesPinsAndDeletes() throws Exception
    {
        // Names the cache file that this test's entries belong to.
        cache.selectFile("cache1");
        String uri = uri("/audio.mp3");
        // True means the download was accepted; completion is only known from the DOWNLOADED
        // broadcast.
        assertTrue(cache.download(uri));
        services.await("AudioCache.broadcast.DOWNLOADED");
        assertNotNull(services.find("AudioCache.broadcast.DOWNLOADING"));
        assertEquals(AUDIO.length, services.find("PROGRESS").getLongExtra(AudioCacheService.DOWNLOAD_TOTAL_BYTES_EXTRA, 0));
        File file = new File(cache.getFilePath(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(cache.getItem(uri).pinned);
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(uri).status);

        // A second request for a cached URI is still accepted, but it is answered with
        // ALREADY_IN_CACHE and shows no foreground notification.
        assertTrue(cache.download(uri));
        services.await("ALREADY_IN_CACHE");
        assertNull(shadowOf(cache).getLastForegroundNotification());

        // Deleting removes the file and unpins the entry, but the entry itself stays, since
        // getItem still returns it.
        assertTrue(cache.deleteCachedFile(uri));
        services.await("DELETED");
        assertFalse(file.exists());
        assertFalse(cache.getItem(uri).pinned);
    }

    @Test
    public void refusedAndFailedDownloads() throws Exception
    {
        cache.selectFile("refused");
        // No such cache file yet: its load ends in an ERROR.
        services.await("AudioCache.broadcast.ERROR");
        // Clears the load ERROR, so the wait after the /page download needs a new one.
        services.broadcasts.clear();
        ConnectivityManager connectivity = (ConnectivityManager) services.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, and separately with an empty URI, download refuses at once and
        // starts no foreground notification.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(cache.download(uri("/audio.mp3")));
        assertFalse(cache.download(""));
        assertNull(shadowOf(cache).getLastForegroundNotification());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Accepted, then failed: the served content type is text/html, and it appears in the ERROR
        // broadcast's FILE extra.
        assertTrue(cache.download(uri("/page")));
        services.await("AudioCache.broadcast.ERROR");
        assertTrue(services.find("ERROR").getStringExtra("com.example.audioplayer.extra.FILE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, cache.getItem(uri("/page")).status);
        // The failure also saves the cache, creating the "refused" file that did not exist at
        // selectFile.
        services.await("SAVED");
        assertTrue(services.context.getFileStreamPath("refused").exists());
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void cancellingSlowDownloadEndsForeground() throws Exception
    {
        String uri = uri("/slow.mp3");
        assertTrue(cache.download(uri));
        // Waits for a running download, so cancel hits the transfer while the service is in the
        // foreground.
        services.await(() -> cache.getItem(uri).status == CacheItem.Status.DOWNLOADING);
        assertFalse(shadowOf(cache).isForegroundStopped());
        cache.cancelDownload(uri);
        services.await("CANCELLED");
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(uri).status);
        assertTrue(shadowOf(cache).isForegroundStopped());
        // The partial file is removed along with the foreground state.
        assertFalse(new File(cache.getFilePath(uri)).exists());
    }

    @Test
    public void savedCacheLoadsAndMerges() throws Exception
    {
        cache.selectFile("other");
        cache.setStatus("http://example.invalid/other.mp3", CacheItem.Status.READY);
        // ACTION_SAVE_CACHE, delivered by hand with start ids 1 and then 2, writes the selected
        // map to its file in the app's files directory.
        cache.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE), 0, 1);
        services.await("AudioCache.broadcast.SAVED");
        assertTrue(services.context.getFileStreamPath("other").exists());

        cache.selectFile("main");
        cache.setStatus("http://example.invalid/main.mp3", CacheItem.Status.READY);
        // Cleared so that the wait below needs the second save.
        services.broadcasts.clear();
        cache.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE), 0, 2);
        services.await("AudioCache.broadcast.SAVED");
        services.destroyAll();
        // With the services destroyed, null registrations for both names come before the fresh
        // bind, so what it finds below comes from the saved files.
        AudioCacheService.registerMap("main", null);
        AudioCacheService.registerMap("other", null);

        services.broadcasts.clear();
        AudioCacheService fresh = bind();
        fresh.selectFile("main");
        services.await("LOADED");
        // Selecting "main" loads only that file's entries.
        assertTrue(fresh.containsItem("http://example.invalid/main.mp3"));
        assertFalse(fresh.containsItem("http://example.invalid/other.mp3"));

        services.broadcasts.clear();
        // loadFile merges "other" into the selected map instead of switching to it. Afterwards the
        // "other" file is deleted; this is awaited because it happens later.
        fresh.loadFile("other");
        services.await("LOADED");
        assertTrue(fresh.containsItem("http://example.invalid/other.mp3"));
        assertTrue(fresh.containsItem("http://example.invalid/main.mp3"));
        services.await(() -> !services.context.getFileStreamPath("other").exists());
    }

    @Test
    public void downloadForEarlierCacheReachesItsFile() throws Exception
    {
        cache.selectFile("first");
        String uri = uri("/slow.mp3");
        assertTrue(cache.download(uri));
        // The download runs while the cache "first" is selected.
        services.await(() -> cache.getItem(uri).status == CacheItem.Status.DOWNLOADING);
        // "first" is dropped and "second" is selected before the download ends; its result is
        // still written to the "first" file, not to the selected map.
        AudioCacheService.registerMap("first", null);
        cache.selectFile("second");
        services.await("AudioCache.broadcast.DOWNLOADED");
        assertFalse(cache.containsItem(uri));
        // A map of capacity 10, read straight from that file, shows the entry as downloaded and
        // pinned.
        AudioCacheMap first = new AudioCacheMap(10, null);
        first.read(services.context, "first");
        assertEquals(CacheItem.Status.DOWNLOADED, first.getItem(uri).status);
        assertTrue(first.getItem(uri).pinned);

        // The file is on disk already: the autoplay intent is sent all the same.
        services.broadcasts.clear();
        PendingIntent autoplay = PendingIntent.getActivity(services.context, 0,
            new Intent(services.context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        assertTrue(cache.download(uri, false, true, autoplay));
        services.await("AudioCache.broadcast.DOWNLOADED");
        assertEquals(MainActivity.class.getName(),
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leastRecentlyUsedUnpinnedEntryIsDropped() throws Exception
    {
        List<String> removed = new ArrayList<String>();
        // Capacity 2; the listener records each removed URI together with its deleted flag.
        AudioCacheMap map = new AudioCacheMap(2, (from, to, deleted) -> removed.add(from + " " + deleted));
        // A real file at b's path shows that eviction also deletes from disk.
        File file = new File(map.getFilePath("b"));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        // Order of use is a, b, c: adding c makes three entries for a capacity of 2. a is oldest
        // but pinned, so b, the oldest unpinned entry, goes with its file, giving "[b true]".
        map.setPinned("a", true);
        map.setStatus("b", CacheItem.Status.READY);
        map.setStatus("c", CacheItem.Status.READY);
        assertEquals("[b true]", removed.toString());
        assertFalse(file.exists());
        assertTrue(map.containsItem("a"));

        // A registered map replaces the one selectFile would load. With capacity 1, setting y
        // evicts x, reported by a DELETED broadcast whose FROM_URI extra is x.
        AudioCacheService.registerMap("small", new AudioCacheMap(1, null));
        cache.selectFile("small");
        cache.setStatus("x", CacheItem.Status.READY);
        cache.setStatus("y", CacheItem.Status.READY);
        assertEquals("x", services.await("DELETED").getStringExtra("com.example.audioplayer.extra.FROM_URI"));
    }
}
