/*
 * Callback that StreamInfoRetriever.retrieve calls once per request.
 */
package com.alnedor.femionewimboutawezana;

public interface StreamInfoListener
{
    /**
     * Called on the main thread with the stream's info, or null when it gives none.
     */
    void onStreamInfo(StreamInfo streamInfo);
}
