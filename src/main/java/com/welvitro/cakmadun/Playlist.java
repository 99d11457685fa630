package com.welvitro.cakmadun;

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
 * A playlist: its metadata, where playback stands and its tracks. PlaylistLoader reads and
 * writes it as JSON in the app's private files, and PlaylistBuilder makes one from track arrays.
 */
public class Playlist {
    public String id;
    public String title;
    public String description;
    public String artwork;
    public String author;
    public String language;
    public int currentTrack;
    public long currentPosition;
    public int repeatMode;
    public boolean shuffle;
    public final List<Track> tracks = new ArrayList<>();

    /**
     * One track, as addTracks gets it.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    /**
     * Reads a playlist file when made with no argument, and writes its playlist when made with
     * one. Setting state to CANCELLED stops a read that is under way.
     */
    public static class PlaylistLoader {
        public enum State { WAITING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile State state = State.WAITING;
        /**
         * Modification time of the file that open read, so the managers can tell its age.
         */
        public long lastModifiedMillis;
        private Playlist playlist;
        private String text;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file's text from the app's private files. A missing file throws
         * FileNotFoundException; any failure leaves the state FAILED.
         */
        public void open(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                lastModifiedMillis = context.getFileStreamPath(filename).lastModified();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (isCancelled()) {
                        return;
                    }
                    out.write(buffer, 0, count);
                }
                text = out.toString("UTF-8");
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            if (!isCancelled()) {
                state = State.FINISHED;
            }
        }

        /**
         * Makes the playlist from the text that open read; text that is not a playlist throws.
         */
        public Playlist read(Context context) throws IOException {
            try {
                JSONObject json = new JSONObject(text);
                Playlist result = new Playlist();
                result.id = json.optString("id", null);
                result.title = json.optString("title", null);
                result.description = json.optString("description", null);
                result.artwork = json.optString("artwork", null);
                result.author = json.optString("author", null);
                result.language = json.optString("language", null);
                result.currentTrack = json.getInt("currentTrack");
                result.currentPosition = json.getLong("currentPosition");
                result.repeatMode = json.getInt("repeatMode");
                result.shuffle = json.getBoolean("shuffle");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    result.tracks.add(new Track(track.optString("file", null),
                            track.optString("title", null),
                            track.optString("description", null),
                            track.optString("type", null)));
                }
                return result;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }

        /**
         * Writes the playlist to the file in the app's private files, replacing it.
         */
        public void write(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("artwork", playlist.artwork);
                json.put("author", playlist.author);
                json.put("language", playlist.language);
                json.put("currentTrack", playlist.currentTrack);
                json.put("currentPosition", playlist.currentPosition);
                json.put("repeatMode", playlist.repeatMode);
                json.put("shuffle", playlist.shuffle);
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject()
                            .put("file", track.file)
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("type", track.type));
                }
                json.put("tracks", tracks);
                out.write(json.toString().getBytes("UTF-8"));
                state = State.FINISHED;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        public boolean isPending() {
            return state == State.WAITING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }
    }

    /**
     * Makes a playlist from parallel track arrays. The public fields are copied into the
     * playlist by build; cancel stops the work and build then gives null.
     */
    public static class PlaylistBuilder {
        public String description;
        public String artwork;
        public String author;
        public String language;
        public int currentTrack;
        public long currentPosition;
        public int repeatMode;
        public boolean shuffle;
        private final Playlist playlist = new Playlist();
        private volatile PlaylistLoader.State state = PlaylistLoader.State.WAITING;

        public PlaylistBuilder(String id, String title) {
            playlist.id = id;
            playlist.title = title;
        }

        /**
         * Adds one track per file; a title, description or type array that is shorter than
         * files gives null for the tracks past its end.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] trackTypes) {
            if (!isCancelled()) {
                state = PlaylistLoader.State.RUNNING;
            }
            for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], itemAt(titles, i),
                        itemAt(descriptions, i), itemAt(trackTypes, i)));
            }
            return this;
        }

        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.language = language;
            playlist.currentTrack = currentTrack;
            playlist.currentPosition = currentPosition;
            playlist.repeatMode = repeatMode;
            playlist.shuffle = shuffle;
            state = PlaylistLoader.State.FINISHED;
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.State.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.State.WAITING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        private static String itemAt(String[] array, int index) {
            return (index < array.length) ? array[index] : null;
        }
    }
}
