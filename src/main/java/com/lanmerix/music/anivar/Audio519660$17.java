package com.lanmerix.music.anivar;

/**
 * Fills the activity's track fields from a lookup result and then shows dialog 2.
 */
final class Audio519660$17 implements TrackInfoListener {
   final Audio519660 audio;
   final AudioItem item;

   Audio519660$17(Audio519660 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.audio.removeDialog(3);
      Audio519660.access$5300(this.audio);
      this.audio.trackTitle = this.item.title;
      // A null result still shows the dialog, with artist, album and genre blanked so values from
      // an earlier track never show.
      if(trackInfo != null) {
         this.audio.trackArtist = trackInfo.artist;
         this.audio.trackAlbum = trackInfo.album;
         this.audio.trackGenre = trackInfo.genre;
      } else {
         this.audio.trackArtist = "";
         this.audio.trackAlbum = "";
         this.audio.trackGenre = "";
      }

      this.audio.trackComment = "";
      // Title and description always come from the item, never from the lookup.
      this.audio.trackDescription = this.item.description;
      Audio519660.access$5100(this.audio);
      this.audio.trackInfoLoaded = true;
      Audio519660.access$5500(this.audio);
      this.audio.showDialog(2);
   }
}
