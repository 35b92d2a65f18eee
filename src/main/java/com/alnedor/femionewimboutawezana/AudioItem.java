/*
 * Holds one playlist track as immutable fields; isStream tells streams from everything else.
 */
package com.alnedor.femionewimboutawezana;

/**
 * One track of a playlist: its location is a file path or a URL, and its type tells a stream
 * from a file.
 */
public class AudioItem
{
    static final String TYPE_STREAM = "stream";

    public final String title;
    public final String location;
    public final String description;
    public final String type;

    public AudioItem(String location, String title, String description, String type)
    {
        this.location = location;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public boolean isStream()
    {
        // The match is exact and null-safe, so a null type or "Stream" counts as not a stream.
        return TYPE_STREAM.equals(type);
    }
}
