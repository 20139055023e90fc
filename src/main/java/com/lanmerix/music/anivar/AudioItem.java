/*
 * Four strings fixed at construction; the activity lists the title and shows the title and
 * description in its details dialog.
 */
package com.lanmerix.music.anivar;

/**
 * One track of a playlist.
 */
public class AudioItem {
   /**
    * The track's address.
    */
   final String file;
   final String title;
   final String description;
   final String type;

   AudioItem(String file, String title, String description, String type) {
      this.file = file;
      this.title = title;
      this.description = description;
      this.type = type;
   }
}
