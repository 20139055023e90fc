package com.lanmerix.music.anivar;

import android.widget.Toast;

/**
 * Failure path: dismisses dialog 3 and shows a toast instead of details.
 */
final class Audio519660$19 implements Runnable {
   final Audio519660 audio;

   Audio519660$19(Audio519660 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
   }
}
