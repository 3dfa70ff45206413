/*
 * The constants form a loading group, an expanding group and a saving group, plus UNKNOWN; of the
 * three groups, only saving has no cancelled state.
 */
package com.pritafen.chinesemusic;

/**
 * Status of a playlist manager's most recent load, expansion or save.
 */
public enum PlaylistStatus {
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
