/*
 * States of a playlist's load, expand and save: running, done, failed or cancelled, plus fresh,
 * stale and not found for loads.
 */
package com.alnedor.femionewimboutawezana;

/**
 * The last outcome of a playlist manager's load, expand or save, as it stores and broadcasts it.
 */
public enum PlaylistStatus
{
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
