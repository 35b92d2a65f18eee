/*
 * Holder that the caller creates and that ID3v2Retriever.read writes the tag's text into.
 */
package com.alnedor.femionewimboutawezana;

/**
 * The text of a file's ID3v2 tag; a field the tag lacks is empty.
 */
public class TagData
{
    public String title = "";
    public String artist = "";
    public String album = "";
    public String genre = "";
    public String comment = "";
}
