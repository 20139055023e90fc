/*
 * Names each stage a playlist load, save or expansion can reach, with a success, failure or cancel
 * outcome for each stage.
 */
package com.lanmerix.music.anivar;

/**
 * Audio519660_PlaylistManager's state. The names are stored in preferences, so renaming a
 * constant breaks stored values.
 */
public enum PlaylistStatus {
   UNKNOWN,
   LOADING,
   STALE,
   FRESH,
   NOT_FOUND,
   ERROR_LOADING,
   SAVING,
   SAVED,
   ERROR_SAVING,
   EXPANDING,
   EXPANDED,
   ERROR_EXPANDING,
   CANCELLED_LOADING,
   CANCELLED_EXPANDING
}
