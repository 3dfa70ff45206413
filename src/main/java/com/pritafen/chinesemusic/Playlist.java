/*
 * Models a section's playlist and two helpers that produce one. PlaylistLoader reads or writes a
 * playlist as a JSON file in the app's private files, and records its progress in a state that
 * another thread can set to CANCELLED. PlaylistExpander turns parallel arrays into items, and
 * build then copies those items and its metadata into a new Playlist. Only id, name, items and a
 * save time go into the file, so the metadata fields are filled only on playlists the expander
 * builds.
 */
package com.pritafen.chinesemusic;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A section's playlist: its id, its name, its tracks and the metadata the playlist managers carry
 * from one playlist to the next.
 */
public class Playlist {

    public String id, name;
    /**
     * Keeps tracks in order; PlaylistActivity addresses them by index into this list.
     */
    public final List<AudioItem> items = new ArrayList<>();
    // metadata, carried by the expander into the playlist it builds
    public String baseUrl, filePrefix, fileSuffix, format, title, subtitle, description, version,
            author, category, artwork, albumIcon, artist, album, creator, imageUrl, source, options,
            language, fallbackUrl;
    public int start, order;
    public boolean enabled, offlineMode;

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Loads a playlist from, or saves one to, a plain text (JSON) file in the app's files folder.
     */
    public static class PlaylistLoader {

        /**
         * The state is PENDING until the first load or save, RUNNING during one, then FINISHED or
         * FAILED. CANCELLED is set only from outside, and once it is set, load does nothing.
         */
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        // time the playlist was saved, in milliseconds since the epoch
        public volatile long timestamp;
        // set to CANCELLED from another thread to stop a load
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * The playlist that save writes and toPlaylist returns; it is replaced only when a load
         * finishes.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist that save wrote to the named file.
         *
         * @throws java.io.FileNotFoundException if there is no such file.
         * @throws IOException                   if it cannot be read or is malformed.
         */
        public void load(Context context, String name) throws IOException {
            // A cancelled loader stays cancelled: load returns at once, reads nothing and throws
            // nothing.
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.RUNNING;
            try (InputStream in = context.openFileInput(name)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                // Cancellation is checked between steps, never in the middle of a read. A return
                // here leaves the state CANCELLED and the previous playlist and timestamp
                // untouched.
                if (state == LoaderState.CANCELLED) {
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // id and items are required: a missing one throws JSONException, which becomes an
                // IOException with state FAILED. A missing name, url, title, description or
                // trackType reads as null.
                Playlist read = new Playlist(json.getString("id"), json.optString("name", null));
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    if (state == LoaderState.CANCELLED) {
                        return;
                    }
                    JSONObject item = items.getJSONObject(i);
                    read.items.add(new AudioItem(item.optString("url", null), item.optString("title", null),
                            item.optString("description", null), item.optString("trackType", null)));
                }
                if (state == LoaderState.CANCELLED) {
                    return;
                }
                // timestamp is read only after all the items, and playlist is replaced only after
                // that. A file without a timestamp therefore fails as malformed and leaves the
                // earlier playlist in place.
                timestamp = json.getLong("timestamp");
                playlist = read;
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("malformed playlist file " + name, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /**
         * Returns the playlist read by load, or the one given to the constructor.
         */
        public Playlist toPlaylist(Context context) {
            // The context is not used. Before any load, and when the constructor was given no
            // playlist, this returns null.
            return playlist;
        }

        /**
         * Writes id, name, items and the save time to the named file.
         */
        public void save(Context context, String name) throws IOException {
            // Needs a playlist from the constructor or from a finished load. The state becomes
            // RUNNING even if it was CANCELLED.
            state = LoaderState.RUNNING;
            try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // A null field is left out of the JSON, because org.json's put removes the key
                    // for a null value; load reads it back as null through optString's fallback.
                    items.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("trackType", item.trackType));
                }
                long now = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("timestamp", now).put("items", items);
                // timestamp changes only after the bytes are written, so a failed write keeps the
                // previous save time.
                out.write(json.toString().getBytes("UTF-8"));
                timestamp = now;
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }
    }

    /**
     * Builds a playlist from parallel arrays of files, titles, descriptions and track types.
     */
    public static class PlaylistExpander {

        public String id, name;
        // metadata given to the playlist that build returns
        public String baseUrl, filePrefix, fileSuffix, format, title, subtitle, description, version,
                author, category, artwork, albumIcon, artist, album, creator, imageUrl, source, options,
                language, fallbackUrl;
        public int start, order;
        public boolean enabled, offlineMode;
        /**
         * Accumulates across expand calls: a second expand appends to the list instead of
         * replacing it.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * These are volatile so that a cancel made from another thread is seen by a running expand
         * loop before its next item.
         */
        private volatile boolean started, running, cancelled;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Makes one item per file from the entries at the same index; stops once cancel was called.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            running = true;
            // titles, descriptions and trackTypes each need at least files.length entries. cancel
            // stops the loop before the next item and keeps the items already added; cancelling
            // during the fourth of ten files keeps three or four.
            for (int i = 0; i < files.length && !cancelled; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            running = false;
            return this;
        }

        public Playlist build() {
            // The new playlist gets its own copy of the item list, so a later expand does not
            // change a playlist already built.
            Playlist playlist = new Playlist(id, name);
            playlist.items.addAll(items);
            playlist.baseUrl = baseUrl;
            playlist.filePrefix = filePrefix;
            playlist.fileSuffix = fileSuffix;
            playlist.format = format;
            playlist.title = title;
            playlist.subtitle = subtitle;
            playlist.description = description;
            playlist.version = version;
            playlist.author = author;
            playlist.category = category;
            playlist.artwork = artwork;
            playlist.albumIcon = albumIcon;
            playlist.artist = artist;
            playlist.album = album;
            playlist.creator = creator;
            playlist.imageUrl = imageUrl;
            playlist.source = source;
            playlist.options = options;
            playlist.language = language;
            playlist.fallbackUrl = fallbackUrl;
            playlist.start = start;
            playlist.order = order;
            playlist.enabled = enabled;
            playlist.offlineMode = offlineMode;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            // Cancelling before expand makes the expander no longer pending, even though it never
            // started.
            return !started && !cancelled;
        }
    }
}
