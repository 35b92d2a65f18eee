/*
 * Fetches a stream's description on a new thread and delivers it through a Handler on the main
 * looper. retrieve starts the thread and posts the outcome. read opens one HTTP connection and
 * takes the name and genre from headers. When a metadata interval is given, it skips that many
 * audio bytes and parses the first metadata block. Any IOException, a bad interval included, ends
 * as a null result, as does a stream that reports none of the three values.
 */
package com.alnedor.femionewimboutawezana;

import android.os.Handler;
import android.os.Looper;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a stream's SHOUTcast/ICY metadata off the main thread: the icy-name and icy-genre
 * headers and the first StreamTitle of the metadata block.
 */
final class StreamInfoRetriever
{
    /**
     * Non-greedy, so a title stops at the first quote-semicolon pair rather than at the last one
     * in the block.
     */
    private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';");
    /**
     * Applied both to connecting and to each read, so a silent server ends the thread with an
     * IOException after 15 s instead of holding it.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    private StreamInfoRetriever() {}

    static void retrieve(final String url, final StreamInfoListener listener)
    {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            StreamInfo info = null;
            try
            {
                info = read(url);
            }
            catch (IOException e)
            {
                // Failures are logged and leave info null, so the listener is still called exactly
                // once.
                e.printStackTrace();
            }
            final StreamInfo result = info;
            main.post(() -> listener.onStreamInfo(result));
        }, "StreamInfoRetriever").start();
    }

    private static StreamInfo read(String url) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // Asks the server to interleave metadata in the body and to report its spacing in
        // icy-metaint.
        connection.setRequestProperty("Icy-MetaData", "1");
        try
        {
            String name = connection.getHeaderField("icy-name");
            String genre = connection.getHeaderField("icy-genre");
            String metaInterval = connection.getHeaderField("icy-metaint");
            String title = null;
            if (metaInterval != null)
            {
                DataInputStream in = new DataInputStream(connection.getInputStream());
                // Skips exactly the icy-metaint audio bytes that precede the first metadata block;
                // readFully throws EOFException if the body ends sooner.
                in.readFully(new byte[Integer.parseInt(metaInterval.trim())]);
                // The length byte counts 16-byte units: a byte of 3 means 48 metadata bytes, while
                // 0 gives an empty block and so no title.
                byte[] metadata = new byte[in.readUnsignedByte() * 16];
                in.readFully(metadata);
                Matcher matcher = STREAM_TITLE.matcher(new String(metadata, StandardCharsets.UTF_8));
                if (matcher.find())
                    title = matcher.group(1);
            }
            if (name == null && genre == null && title == null)
                return null;
            StreamInfo info = new StreamInfo();
            info.artist = title == null ? "" : title;
            info.album = name == null ? "" : name;
            info.genre = genre == null ? "" : genre;
            return info;
        }
        catch (NumberFormatException e)
        {
            throw new IOException("Bad icy-metaint", e);
        }
        finally
        {
            connection.disconnect();
        }
    }
}
