package com.alnedor.femionewimboutawezana;

import android.os.Handler;
import android.os.Looper;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Reads the title, artist, album, genre and comment of a file's ID3v2.2, 2.3 or 2.4 tag off
 * the main thread. On the main thread the listener hears of an error first, if any, then gets
 * what was read, possibly nothing.
 */
final class ID3v2Retriever
{
    interface Listener
    {
        void onTagsRetrieved(TagData tagData);

        void onError(String errorMessage, int position);
    }

    static final int ERROR_UNREADABLE = -1;
    static final int ERROR_UNSUPPORTED_VERSION = -2;
    static final int ERROR_NO_TAG = -3;

    private ID3v2Retriever() {}

    static void retrieve(final String path, final Listener listener)
    {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            TagData tags = new TagData();
            int code;
            String message;
            try
            {
                code = read(path, tags);
                message = code == ERROR_NO_TAG ? "No ID3v2 tag in " + path : "Unsupported ID3v2 version in " + path;
            }
            catch (IOException e)
            {
                code = ERROR_UNREADABLE;
                message = "Unable to read " + path + ": " + e.getMessage();
            }
            final int error = code;
            final String errorMessage = message;
            main.post(() -> {
                if (error < 0)
                    listener.onError(errorMessage, error);
                listener.onTagsRetrieved(tags);
            });
        }, "ID3v2Retriever").start();
    }

    /**
     * Fills tags from the file's tag; returns 0, or ERROR_NO_TAG or ERROR_UNSUPPORTED_VERSION.
     */
    static int read(String path, TagData tags) throws IOException
    {
        byte[] tag;
        int version;
        try (DataInputStream in = new DataInputStream(new FileInputStream(path)))
        {
            byte[] header = new byte[10];
            try
            {
                in.readFully(header);
            }
            catch (EOFException e)
            {
                return ERROR_NO_TAG;
            }
            if (header[0] != 'I' || header[1] != 'D' || header[2] != '3')
                return ERROR_NO_TAG;
            version = header[3];
            if (version < 2 || version > 4)
                return ERROR_UNSUPPORTED_VERSION;
            tag = new byte[syncsafe(header, 6)];
            in.readFully(tag);
            if ((header[5] & 0x80) != 0 && version < 4)
                tag = resynchronise(tag);
            if ((header[5] & 0x40) == 0 || version == 2)
                return readFrames(tag, 0, version, tags);
            return readFrames(tag, version == 3 ? 4 + int32(tag, 0) : syncsafe(tag, 0), version, tags);
        }
    }

    private static int readFrames(byte[] tag, int position, int version, TagData tags)
    {
        int idLength = version == 2 ? 3 : 4;
        int headerLength = version == 2 ? 6 : 10;
        while (position + headerLength <= tag.length && tag[position] != 0)
        {
            String id = new String(tag, position, idLength, StandardCharsets.ISO_8859_1);
            int size = version == 2 ? int32(tag, position + 2) & 0xffffff
                : version == 3 ? int32(tag, position + 4) : syncsafe(tag, position + 4);
            int start = position + headerLength;
            if (size <= 0 || start + size > tag.length)
                break;
            int encoding = tag[start];
            switch (id)
            {
                case "TT2": case "TIT2": tags.title = text(tag, start + 1, start + size, encoding); break;
                case "TP1": case "TPE1": tags.artist = text(tag, start + 1, start + size, encoding); break;
                case "TAL": case "TALB": tags.album = text(tag, start + 1, start + size, encoding); break;
                case "TCO": case "TCON": tags.genre = text(tag, start + 1, start + size, encoding); break;
                case "COM": case "COMM":
                    // Language, then a short description ended by a terminator, then the text.
                    if (tags.comment.isEmpty())
                    {
                        int textStart = afterTerminator(tag, start + 4, start + size, encoding);
                        tags.comment = text(tag, textStart, start + size, encoding);
                    }
                    break;
                default: break;
            }
            position = start + size;
        }
        return 0;
    }

    /** Decodes text in the frame's encoding: ISO-8859-1, UTF-16 with BOM, UTF-16BE or UTF-8. */
    private static String text(byte[] data, int from, int to, int encoding)
    {
        Charset charset = encoding == 1 ? StandardCharsets.UTF_16 : encoding == 2 ? StandardCharsets.UTF_16BE
            : encoding == 3 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
        String text = from < to ? new String(data, from, to - from, charset) : "";
        return text.replaceAll("\u0000+$", "").replace('\u0000', '/');
    }

    private static int afterTerminator(byte[] data, int from, int to, int encoding)
    {
        int width = encoding == 1 || encoding == 2 ? 2 : 1;
        for (int i = from; i + width <= to; i += width)
            if (data[i] == 0 && data[i + width - 1] == 0)
                return i + width;
        return to;
    }

    private static int int32(byte[] data, int offset)
    {
        return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16
            | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
    }

    private static int syncsafe(byte[] data, int offset)
    {
        return (data[offset] & 0x7f) << 21 | (data[offset + 1] & 0x7f) << 14
            | (data[offset + 2] & 0x7f) << 7 | data[offset + 3] & 0x7f;
    }

    /** Undoes unsynchronisation: each 0xFF 0x00 pair stands for 0xFF. */
    private static byte[] resynchronise(byte[] data)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
        for (int i = 0; i < data.length; ++i)
        {
            out.write(data[i]);
            if ((data[i] & 0xff) == 0xff && i + 1 < data.length && data[i + 1] == 0)
                ++i;
        }
        return out.toByteArray();
    }
}
