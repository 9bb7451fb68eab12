/*
 * Holds an album's track list with the play position and modes, and works out which track comes
 * next or before under sequential or shuffled order and the repeat mode. PlaylistBuilder turns
 * parallel resource arrays into a fresh playlist. PlaylistReader saves a playlist to a JSON file
 * and loads it back, and the Playlist(PlaylistReader, Context) constructor copies the loaded
 * result into a new instance. currentIndex is -1 when no track is current. shuffleOrder, when
 * present, is a permutation of item indices.
 */
package com.welvevex.newalbum;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.VarHandle;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An album's tracks with the play position and the shuffle and repeat modes. The playlist id is
 * its path, which is also the folder of its bundled asset tracks.
 */
public class Playlist {

    public enum ExpandMode { AUTOMATIC, MANUAL }

    public enum PlayOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the playlist moves on: a user's request, or the end of the current track. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * All fields are public and changed directly by the builder, the reader and callers. No lock
     * guards them.
     */
    public List<AudioItem> items = new ArrayList<>();
    /**
     * Item indices in shuffled play order, or null. playSequence rebuilds it when its size no
     * longer matches items.
     */
    public List<Integer> shuffleOrder;
    /**
     * -1 means no current track. Values given to setCurrentIndex are not checked against items.
     */
    public int currentIndex = -1;
    public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public String path, folder, ownerClassName, playlistId, playlistName;
    public String sourceName, sourceType, sourceId, sourceExtra;

    private Playlist() {
    }

    /** The playlist that the reader has loaded. */
    public Playlist(PlaylistReader reader, Context context) {
        // The reader must hold a playlist, from load or from its constructor. The lists are
        // copied, so later edits to the reader's lists do not reach this playlist, but the
        // AudioItem objects are shared.
        Playlist read = reader.playlist;
        items = new ArrayList<>(read.items);
        shuffleOrder = (read.shuffleOrder != null) ? new ArrayList<>(read.shuffleOrder) : null;
        currentIndex = read.currentIndex;
        playOrder = read.playOrder;
        repeatMode = read.repeatMode;
        expandMode = read.expandMode;
        playerState = read.playerState;
        path = read.path;
        folder = read.folder;
        ownerClassName = read.ownerClassName;
        playlistId = read.playlistId;
        playlistName = read.playlistName;
        sourceName = read.sourceName;
        sourceType = read.sourceType;
        sourceId = read.sourceId;
        sourceExtra = read.sourceExtra;
    }

    /** Whether the album is built by the playlist manager, which can expand it again later. */
    static boolean isExpandable(Context context) {
        // Read from a boolean resource, so the answer can differ between resource configurations.
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /**
     * Makes the fields written by the playlist manager's worker thread visible before a playlist
     * is compared with the service's.
     */
    static void prepareSync() {
        // A full fence: memory accesses before it are ordered ahead of those after it.
        VarHandle.fullFence();
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        // Every lookup by index goes through this check, so -1 or a stale index yields null
        // instead of an exception.
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        // Null both for an index out of range and for a track whose uri is null.
        return (item != null) ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        // Compares only the index, so -1 matches when no track is current.
        return index == currentIndex;
    }

    public boolean isSame(Playlist other) {
        // Identity is the playlistId alone, so two playlists whose ids are both null count as the
        // same.
        return other != null && ObjectUtils.equal(playlistId, other.playlistId);
    }

    /** A new random play order that starts with the current track. */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) order.add(i);
        Collections.shuffle(order);
        // Example: with three items, current index 1 and a shuffle of [2,1,0], removing the value
        // 1 gives [2,0]. Reinserting it at the front gives [1,2,0]. Integer.valueOf makes remove
        // take a value rather than a position.
        if (isValidIndex(currentIndex)) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    private List<Integer> playSequence() {
        if (playOrder == PlayOrder.SHUFFLE) {
            // The order is rebuilt when it is missing or when tracks were added or removed, so
            // next and previous never walk a permutation of the wrong size. The rebuild puts the
            // current track first.
            if (shuffleOrder == null || shuffleOrder.size() != items.size()) shuffle();
            return shuffleOrder;
        }
        // In sequential order the list is 0..size-1, so positions and item indices coincide.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) order.add(i);
        return order;
    }

    /**
     * Moves to the next track in play order and returns its index. A track that ended replays
     * with ONE_TRACK; ALL_TRACKS wraps after the last; otherwise the end gives -1 and the index
     * stays.
     */
    public int next(AdvanceReason reason) {
        if (items.isEmpty()) return -1;
        // Only an automatic advance repeats a track. A user's next still moves on under ONE_TRACK.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        List<Integer> order = playSequence();
        // A current index that is not in the order, such as -1, gives indexOf -1 and so position
        // 0: playback starts at the first track in play order.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            // Example: three tracks in order [0,1,2] with current 2 give position 3. Under
            // ALL_TRACKS it wraps to 0; under OFF or ONE_TRACK the call returns -1 and
            // currentIndex stays 2.
            if (repeatMode != RepeatMode.ALL_TRACKS) return -1;
            position = 0;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /** Moves to the previous track in play order; before the first it wraps only with ALL_TRACKS. */
    public int previous() {
        if (items.isEmpty()) return -1;
        List<Integer> order = playSequence();
        // With current 0 in sequential order, position is -1. With current -1, indexOf gives -1
        // and position -2. Both wrap to the last entry only under ALL_TRACKS, and ONE_TRACK has no
        // effect here.
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) return -1;
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /** Builds a playlist from the album's resource arrays. */
    public static class PlaylistBuilder {
        /** Where the tracks come from, and the builder's progress in reading them. */
        public enum ResourceSource { PENDING, RUNNING, FINISHED, CANCELLED, RESOURCES }

        public String path, playlistName, ownerClassName;
        public String sourceName, sourceType, sourceId, sourceExtra;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Null until withResources sets it to RESOURCES.
         */
        public ResourceSource source;
        /**
         * Volatile, so a cancel() from another thread is seen by the loop in withResources and by
         * build().
         */
        public volatile ResourceSource state = ResourceSource.PENDING;
        private final List<AudioItem> tracks = new ArrayList<>();

        /**
         * Leaves every field at its default: path and name stay null unless assigned.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            path = id;
            playlistName = name;
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            withResources(files, titles, descriptions, trackTypes);
        }

        /** One track per file; a missing title or description is empty. */
        public PlaylistBuilder withResources(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // The state goes from RUNNING to FINISHED. A cancel stops the loop before the next
            // track, and the state then stays CANCELLED.
            state = ResourceSource.RUNNING;
            source = ResourceSource.RESOURCES;
            for (int i = 0; i < files.length && state != ResourceSource.CANCELLED; i++) {
                // titles and descriptions may be shorter than files. trackTypes needs an entry per
                // file, and a name that matches no TrackType makes valueOf throw
                // IllegalArgumentException.
                tracks.add(new AudioItem(files[i], (i < titles.length) ? titles[i] : "",
                        (i < descriptions.length) ? descriptions[i] : "",
                        AudioItem.TrackType.valueOf(trackTypes[i])));
            }
            if (state != ResourceSource.CANCELLED) state = ResourceSource.FINISHED;
            return this;
        }

        public void cancel() {
            state = ResourceSource.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ResourceSource.CANCELLED;
        }

        /** The playlist, or null when the builder was cancelled. */
        public Playlist build() {
            // A cancelled builder yields null even when every track was read, so callers must
            // check for it.
            if (isCancelled()) return null;
            Playlist playlist = new Playlist();
            // The track list is copied, so later withResources calls do not change a playlist
            // already built.
            playlist.items = new ArrayList<>(tracks);
            // Playback starts at the first track, or -1 for an empty album.
            playlist.currentIndex = tracks.isEmpty() ? -1 : 0;
            playlist.path = path;
            playlist.folder = path;
            // The same path serves as folder and id, so isSame compares playlists by path.
            playlist.playlistId = path;
            playlist.playlistName = playlistName;
            playlist.ownerClassName = ownerClassName;
            playlist.expandMode = expandMode;
            playlist.playOrder = playOrder;
            playlist.repeatMode = repeatMode;
            playlist.sourceName = sourceName;
            playlist.sourceType = sourceType;
            playlist.sourceId = sourceId;
            playlist.sourceExtra = sourceExtra;
            // Runs after currentIndex is set, so track 0 stays first in the random order.
            if (playOrder == PlayOrder.SHUFFLE) playlist.shuffle();
            return playlist;
        }
    }

    /** Reads a playlist from, and writes it to, a JSON file in the app's files. */
    public static class PlaylistReader {
        public enum ReadState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile, so another thread can mark the reader CANCELLED while load runs, and the
         * manager sees the final state afterwards.
         */
        public volatile ReadState state = ReadState.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * Filled by load or by the constructor. write and Playlist(PlaylistReader, Context) read
         * it.
         */
        private Playlist playlist;

        public PlaylistReader() {
        }

        public PlaylistReader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isActive() {
            // PENDING counts as active, so a reader that has not started yet is treated as in
            // progress.
            return state == ReadState.PENDING || state == ReadState.RUNNING;
        }

        public void load(Context context, String filename) throws IOException {
            state = ReadState.RUNNING;
            // The whole private file is read into memory before parsing. A missing file makes
            // openFileInput throw FileNotFoundException, which ends in FAILED.
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) bytes.write(buffer, 0, count);
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                playlist = fromJson(json);
                // A file without timestamp makes getLong throw, so the load ends as FAILED.
                timestamp = json.getLong("timestamp");
                // A cancel that arrived while reading stays visible to the manager.
                if (state != ReadState.CANCELLED) state = ReadState.FINISHED;
            } catch (IOException | JSONException | IllegalArgumentException ex) {
                // Every failure ends FAILED and reaches the caller as an IOException, wrapped
                // unless it already was one. This includes an enum name that valueOf does not
                // know.
                state = ReadState.FAILED;
                if (ex instanceof IOException) throw (IOException) ex;
                throw new IOException(ex);
            }
        }

        /**
         * Writes UTF-8 JSON stamped with the current time, which load reads back as timestamp. No
         * length prefix or terminator is added, and the caller owns and closes the stream.
         */
        public void write(DataOutputStream out) throws IOException {
            try {
                JSONObject json = toJson(playlist);
                json.put("timestamp", System.currentTimeMillis());
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException ex) {
                throw new IOException(ex);
            }
        }

        private static JSONObject toJson(Playlist pl) throws JSONException {
            JSONObject json = new JSONObject();
            put(json, "playlistId", pl.playlistId);
            put(json, "playlistName", pl.playlistName);
            put(json, "path", pl.path);
            put(json, "folder", pl.folder);
            put(json, "ownerClassName", pl.ownerClassName);
            put(json, "sourceName", pl.sourceName);
            put(json, "sourceType", pl.sourceType);
            put(json, "sourceId", pl.sourceId);
            put(json, "sourceExtra", pl.sourceExtra);
            // Enums are stored by constant name, so renaming a constant makes earlier saved files
            // fail to load.
            json.put("expandMode", pl.expandMode.name());
            json.put("playOrder", pl.playOrder.name());
            json.put("repeatMode", pl.repeatMode.name());
            json.put("playerState", pl.playerState.name());
            json.put("currentIndex", pl.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : pl.items) {
                JSONObject jsonItem = new JSONObject();
                put(jsonItem, "uri", item.uri);
                put(jsonItem, "title", item.title);
                put(jsonItem, "description", item.description);
                put(jsonItem, "album", item.album);
                put(jsonItem, "artist", item.artist);
                put(jsonItem, "year", item.year);
                jsonItem.put("trackType", item.trackType.name());
                items.put(jsonItem);
            }
            json.put("items", items);
            // Written only when a shuffle order exists. fromJson leaves shuffleOrder null when the
            // key is absent.
            if (pl.shuffleOrder != null) json.put("shuffleOrder", new JSONArray(pl.shuffleOrder));
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist pl = new Playlist();
            pl.playlistId = get(json, "playlistId");
            pl.playlistName = get(json, "playlistName");
            pl.path = get(json, "path");
            pl.folder = get(json, "folder");
            pl.ownerClassName = get(json, "ownerClassName");
            pl.sourceName = get(json, "sourceName");
            pl.sourceType = get(json, "sourceType");
            pl.sourceId = get(json, "sourceId");
            pl.sourceExtra = get(json, "sourceExtra");
            pl.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
            pl.playOrder = PlayOrder.valueOf(json.getString("playOrder"));
            pl.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            pl.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
            // Taken as stored, without checking it against the number of items read.
            pl.currentIndex = json.getInt("currentIndex");
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject jsonItem = items.getJSONObject(i);
                AudioItem item = new AudioItem(get(jsonItem, "uri"), get(jsonItem, "title"),
                        get(jsonItem, "description"), AudioItem.TrackType.valueOf(jsonItem.getString("trackType")));
                item.album = get(jsonItem, "album");
                item.artist = get(jsonItem, "artist");
                item.year = get(jsonItem, "year");
                pl.items.add(item);
            }
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                pl.shuffleOrder = new ArrayList<>();
                for (int i = 0; i < order.length(); i++) pl.shuffleOrder.add(order.getInt(i));
            }
            return pl;
        }

        private static void put(JSONObject json, String key, String value) throws JSONException {
            // With org.json, put with a null value removes the key. JSONObject.NULL keeps the key,
            // and get turns it back into null.
            json.put(key, (value != null) ? value : JSONObject.NULL);
        }

        private static String get(JSONObject json, String key) throws JSONException {
            // isNull is also true for an absent key, so a file that lacks one of these string
            // fields reads it as null instead of failing.
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
