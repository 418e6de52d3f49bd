package com.zensator.mcbruninho.vocemeconquistou;

/** What a playlist manager is doing, or what its last load, expansion or save gave. */
public enum PlaylistStatus {
    /**
     * UNKNOWN is the value given no load, expansion or save.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
