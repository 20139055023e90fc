package com.lanmerix.music.anivar;

/**
 * Shows dialog 2 with only the item's title and description; every lookup-derived field is
 * blanked.
 */
final class Audio519660$18 implements Runnable {
   final Audio519660 audio;
   final AudioItem item;

   Audio519660$18(Audio519660 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      Audio519660.access$5300(this.audio);
      Audio519660.access$5500(this.audio);
      this.audio.trackTitle = this.item.title;
      this.audio.trackArtist = "";
      this.audio.trackAlbum = "";
      this.audio.trackGenre = "";
      this.audio.trackComment = "";
      this.audio.trackDescription = this.item.description;
      Audio519660.access$5100(this.audio);
      this.audio.trackInfoLoaded = true;
      this.audio.showDialog(2);
   }
}
