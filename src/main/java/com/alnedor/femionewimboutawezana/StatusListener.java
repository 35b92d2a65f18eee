/*
 * Callback for a cache item's new status, given with the item's key.
 */
package com.alnedor.femionewimboutawezana;

public interface StatusListener
{
    void onStatusChanged(String key, CacheItem.Status status);
}
