/*
 * Holder filled by StreamInfoRetriever; fields start empty and stay empty for values the stream
 * lacks.
 */
package com.alnedor.femionewimboutawezana;

/**
 * What a SHOUTcast/ICY stream tells of itself: the title it plays as the artist, the station's
 * name as the album, and its genre.
 */
public class StreamInfo
{
    public String artist = "";
    public String album = "";
    public String genre = "";
}
