/*
 * Runs queued download requests one at a time on the IntentService worker thread. A request is an
 * intent with no action; it is checked against recorded cancels and an existing target, then
 * streamed into a .part file that is renamed onto the target. Cancel intents are recorded in
 * cancelTimes by onStartCommand on the main thread, and the worker checks that map between
 * buffers, so a cancel can stop a running download. Each outcome is sent as a local broadcast
 * whose action is the BROADCAST prefix plus the outcome name, carrying the URI, the path and the
 * cache filename.
 */
package com.alnedor.femionewimboutawezana;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP(S) into a temporary file beside TO_PATH and moves it there,
 * broadcasting DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or CANCELLED. A CANCEL request
 * reaches the download that is running, and the ones queued before it.
 */
public class FileDownloader extends IntentService
{
    /**
     * Only intents with this action are recorded as cancels; onHandleIntent drops every intent
     * that has an action, so a cancel never starts a download.
     */
    static final String ACTION_CANCEL = "com.example.audioplayer.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.example.audioplayer.FileDownloader.broadcast.";
    private static final String FROM_URI = "com.example.audioplayer.extra.FROM_URI";
    private static final String TO_PATH = "com.example.audioplayer.extra.TO_PATH";
    private static final String TIMESTAMP = "com.example.audioplayer.extra.TIMESTAMP";
    private static final String AUTOPLAY = "com.example.audioplayer.extra.AUTOPLAY";
    private static final String AUTOPLAY_INTENT = "com.example.audioplayer.extra.AUTOPLAY_INTENT";
    /**
     * Sets the minimum gap between PROGRESS broadcasts while streaming; a successful download
     * sends one more PROGRESS after the loop.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /** The time of the latest cancel request by URI; it cancels requests made before it. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so it reaches a running download.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()) && intent.getStringExtra(FROM_URI) != null)
            cancelTimes.put(intent.getStringExtra(FROM_URI), intent.getLongExtra(TIMESTAMP, System.currentTimeMillis()));
        // A cancel without TIMESTAMP is stamped with the current time, so it cancels every request
        // for that URI stamped no later than now. Both kinds of intent are still queued.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request)
    {
        Long cancelTime = cancelTimes.get(request.getStringExtra(FROM_URI));
        // A request is cancelled when a cancel for its URI is stamped at or after the request's
        // own timestamp. For example, a request at 1000 with a cancel at 1500 is cancelled, while
        // a later request at 2000 is not. A request without TIMESTAMP counts as 0.
        return cancelTime != null && cancelTime >= request.getLongExtra(TIMESTAMP, 0);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null || intent.getAction() != null)
            return;
        String toPath = intent.getStringExtra(TO_PATH);
        File target = new File(toPath);
        if (isCancelled(intent))
        {
            broadcast(intent, "CANCELLED");
            return;
        }
        // An existing target counts as already downloaded unless OVERWRITE is true; DOWNLOADED is
        // still broadcast, so listeners can go on to the next step.
        if (target.exists() && !intent.getBooleanExtra("com.example.audioplayer.extra.OVERWRITE", false))
        {
            broadcastDownloaded(intent);
            return;
        }
        broadcast(intent, "DOWNLOADING");
        // Writing beside the target means a partial download never sits at the target path; the
        // rename at the end puts the finished file there.
        File temp = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(FROM_URI)).openConnection();
            String accept = intent.getStringExtra("com.example.audioplayer.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 becomes an IOException and is reported as ERROR; for
            // example, a 404 gives a message starting "HTTP 404".
            if (code / 100 != 2)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            // Only the media type is compared: "audio/mpeg; charset=x" becomes "audio/mpeg". A
            // missing header gives an empty string, which is rejected only if the list contains
            // it.
            String type = connection.getContentType() == null ? "" : connection.getContentType().split(";")[0].trim();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.example.audioplayer.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type))
                throw new IOException("Unacceptable content type " + type);
            // This is -1 when the server sends no length; it is passed on as the total unchanged.
            long total = connection.getContentLengthLong();
            long progress = 0;
            // Starting at 0 makes the first chunk always broadcast progress.
            long lastProgressTime = 0;
            temp.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp))
            {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; )
                {
                    // Cancellation is checked before each write, so a chunk read after a cancel is
                    // not written.
                    if (isCancelled(intent))
                        break;
                    out.write(buffer, 0, n);
                    progress += n;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS)
                    {
                        lastProgressTime = now;
                        broadcastProgress(intent, progress, total);
                    }
                }
            }
            // Checked again because the loop ends either on a cancel or at end of stream; a cancel
            // deletes the partial file instead of publishing it.
            if (isCancelled(intent))
            {
                temp.delete();
                broadcast(intent, "CANCELLED");
                return;
            }
            broadcastProgress(intent, progress, total);
            // renameTo returns false instead of throwing, so a failed move is turned into an
            // IOException to reach the ERROR path.
            if (!temp.renameTo(target))
                throw new IOException("Unable to move the download to " + toPath);
            broadcastDownloaded(intent);
        }
        catch (IOException e)
        {
            // The partial file is removed on any failure; the message falls back to the
            // exception's toString when it has none.
            temp.delete();
            ForegroundIntentService.broadcast(this, result(intent, "ERROR")
                .putExtra("com.example.audioplayer.extra.ERROR_MESSAGE", e.getMessage() == null ? e.toString() : e.getMessage()));
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
    }

    /** A broadcast of the given outcome naming the request's URI, path and cache. */
    private static Intent result(Intent request, String outcome)
    {
        return new Intent(BROADCAST + outcome)
            .putExtra(FROM_URI, request.getStringExtra(FROM_URI))
            .putExtra(TO_PATH, request.getStringExtra(TO_PATH))
            .putExtra(AudioCacheService.AUDIO_CACHE_FILENAME_EXTRA,
                request.getStringExtra(AudioCacheService.AUDIO_CACHE_FILENAME_EXTRA));
    }

    private void broadcast(Intent request, String outcome)
    {
        ForegroundIntentService.broadcast(this, result(request, outcome));
    }

    /** DOWNLOADED, with the request's autoplay flag and intent. */
    private void broadcastDownloaded(Intent request)
    {
        // AUTOPLAY defaults to false. AUTOPLAY_INTENT is copied only when the request has it, so
        // receivers can test for it with hasExtra.
        Intent downloaded = result(request, "DOWNLOADED").putExtra(AUTOPLAY, request.getBooleanExtra(AUTOPLAY, false));
        if (request.hasExtra(AUTOPLAY_INTENT))
            downloaded.putExtra(AUTOPLAY_INTENT, request.<android.os.Parcelable>getParcelableExtra(AUTOPLAY_INTENT));
        ForegroundIntentService.broadcast(this, downloaded);
    }

    private void broadcastProgress(Intent request, long progress, long total)
    {
        ForegroundIntentService.broadcast(this, result(request, "PROGRESS")
            .putExtra(AudioCacheService.DOWNLOAD_PROGRESS_BYTES_EXTRA, progress)
            .putExtra(AudioCacheService.DOWNLOAD_TOTAL_BYTES_EXTRA, total));
    }
}
