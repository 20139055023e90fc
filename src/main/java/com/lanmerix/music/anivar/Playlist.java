/*
 * Holds a playlist's fields and tracks, with one nested class that saves and loads it through an
 * app-private file and another that assembles it from parallel string arrays. write() puts out the
 * header int, a fresh timestamp, five strings, the version, a track count and four strings per
 * track, and read() takes them back in exactly that order, so the two must change together. Both
 * nested classes keep a volatile state that another thread may set to CANCELLED, and they check it
 * before each track. Only a read that reaches FINISHED stores a new Playlist.
 */
package com.lanmerix.music.anivar;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks. PlaylistFile reads and writes it in a private file; PlaylistExpander
 * builds it from the bundled track arrays.
 */
public class Playlist {
   final String id;
   final String name;
   final String author;
   final String category;
   final String description;
   final int version;
   final List<AudioItem> items;

   private Playlist(String id, String name, String author, String category, String description, int version, List<AudioItem> items) {
      this.id = id;
      this.name = name;
      this.author = author;
      this.category = category;
      this.description = description;
      this.version = version;
      this.items = items;
   }

   /**
    * Takes what the file read.
    */
   Playlist(PlaylistFile file, Context context, byte flags) {
      // Copies the fields of the playlist the file holds. The file must have finished a read or
      // been given a playlist, or file.playlist is null and this throws NullPointerException. The
      // track list is shared with that playlist, not copied.
      this(file.playlist.id, file.playlist.name, file.playlist.author, file.playlist.category, file.playlist.description, file.playlist.version, file.playlist.items);
   }

   /**
    * The file form: a header, the time it was written, the playlist's fields and its tracks.
    */
   static class PlaylistFile {
      enum FileState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

      private static final int HEADER = 0x414e5650;

      volatile FileState state = FileState.PENDING;
      /**
       * When the file was written, in milliseconds.
       */
      long timestamp;
      private Playlist playlist;

      /**
       * For reading.
       */
      PlaylistFile() {
      }

      /**
       * For writing the playlist.
       */
      PlaylistFile(Playlist playlist) {
         this.playlist = playlist;
      }

      boolean isCancelled() {
         return this.state == FileState.CANCELLED;
      }

      private static String orEmpty(String value) {
         return value != null ? value : "";
      }

      /**
       * A missing file throws FileNotFoundException. A file without the header ends FAILED; a
       * cancel stops the read.
       */
      void read(Context context, String filename) throws IOException {
         // Only PENDING becomes RUNNING, so a CANCELLED state set before the call stays: the
         // header and fields are still read, but no track is read and playlist is left as it was.
         if(this.state == FileState.PENDING) {
            this.state = FileState.RUNNING;
         }

         try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            // A wrong header is reported through state alone, not by an exception, so callers must
            // check for FAILED after read returns.
            if(in.readInt() != HEADER) {
               this.state = FileState.FAILED;
               return;
            }

            this.timestamp = in.readLong();
            String id = in.readUTF();
            String name = in.readUTF();
            String author = in.readUTF();
            String category = in.readUTF();
            String description = in.readUTF();
            int version = in.readInt();
            // The count is taken as written: zero or a negative number reads no tracks, and a
            // count larger than the tracks present ends in EOFException, which sets FAILED.
            int count = in.readInt();
            List<AudioItem> items = new ArrayList<>();
            // Cancellation is checked before each track. For example, a cancel that arrives while
            // the third of five tracks is being read ends the loop with three items.
            for(int i = 0; i < count && !this.isCancelled(); i++) {
               items.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
            }

            // A cancelled read discards what it read and leaves the state at CANCELLED.
            if(!this.isCancelled()) {
               this.playlist = new Playlist(id, name, author, category, description, version, items);
               this.state = FileState.FINISHED;
            }
         } catch (IOException e) {
            // CANCELLED takes precedence over FAILED, and the exception is rethrown in both cases.
            if(!this.isCancelled()) {
               this.state = FileState.FAILED;
            }
            throw e;
         }
      }

      /**
       * Stamped with the current time.
       */
      void write(DataOutputStream out) throws IOException {
         // The timestamp is set before anything is written, so it changes even if a later write
         // throws. The stream is neither flushed nor closed here.
         this.timestamp = System.currentTimeMillis();
         out.writeInt(HEADER);
         out.writeLong(this.timestamp);
         // A null is written as an empty string, so reading the file back gives "" where the
         // playlist held null.
         out.writeUTF(orEmpty(this.playlist.id));
         out.writeUTF(orEmpty(this.playlist.name));
         out.writeUTF(orEmpty(this.playlist.author));
         out.writeUTF(orEmpty(this.playlist.category));
         out.writeUTF(orEmpty(this.playlist.description));
         out.writeInt(this.playlist.version);
         out.writeInt(this.playlist.items.size());
         for(AudioItem item : this.playlist.items) {
            out.writeUTF(orEmpty(item.file));
            out.writeUTF(orEmpty(item.title));
            out.writeUTF(orEmpty(item.description));
            out.writeUTF(orEmpty(item.type));
         }
      }
   }

   /**
    * Builds a playlist from parallel arrays of track files, titles, descriptions and types.
    */
   static class PlaylistExpander {
      enum ExpanderState { PENDING, RUNNING, FINISHED, CANCELLED }

      private final String id;
      private final String name;
      private final List<AudioItem> items = new ArrayList<>();
      String author;
      String category;
      String description;
      int version;
      volatile ExpanderState state = ExpanderState.PENDING;

      PlaylistExpander(String id, String name) {
         this.id = id;
         this.name = name;
      }

      /**
       * Adds one track per file, in order, until cancelled.
       */
      PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
         // Calls can be chained or repeated. Each call appends after the tracks already added, and
         // only the first moves PENDING to RUNNING.
         if(this.state == ExpanderState.PENDING) {
            this.state = ExpanderState.RUNNING;
         }

         // The other three arrays are indexed by the positions in files, so each must be at least
         // as long as files or this throws ArrayIndexOutOfBoundsException. Extra entries are
         // ignored.
         for(int i = 0; i < files.length && !this.isCancelled(); i++) {
            this.items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
         }

         return this;
      }

      Playlist build() {
         // A cancelled expander still builds, from the tracks added before the cancel, and stays
         // CANCELLED so callers can tell.
         if(!this.isCancelled()) {
            this.state = ExpanderState.FINISHED;
         }

         // The list is copied, so later addTracks calls don't change a playlist already built.
         // Fields never set give null, and version gives 0.
         return new Playlist(this.id, this.name, this.author, this.category, this.description, this.version, new ArrayList<>(this.items));
      }

      void cancel() {
         this.state = ExpanderState.CANCELLED;
      }

      boolean isCancelled() {
         return this.state == ExpanderState.CANCELLED;
      }
   }
}
