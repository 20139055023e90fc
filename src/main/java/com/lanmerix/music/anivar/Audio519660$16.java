package com.lanmerix.music.anivar;

/**
 * Routes lookup results for the one item fixed at construction back to the activity.
 */
final class Audio519660$16 implements TrackLookup.Listener {
   final Audio519660 audio;
   final AudioItem item;

   Audio519660$16(Audio519660 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackDetails(TrackDetails trackInfo) {
      // The item is passed along so the details are matched to the track that was asked for.
      Audio519660.access$3300(this.audio, this.item, trackInfo);
   }

   @Override
   public final void onShareUrl(String shareUrl, int shareFlags) {
      // Only codes -3 and -1 carry a usable URL
      if(shareFlags == -3 || shareFlags == -1) {
         this.audio.shareUrl = shareUrl;
      }

   }
}
