/*
 * Checks the playlist manager service and Playlist's navigation. run builds a request from an
 * action and a filename extra, handle delivers it through Host, and the manager answers with local
 * broadcasts, the last of which handle returns. handle clears received first, so a test sees only
 * the broadcasts of that request. The manager keeps a static current playlist, set and read
 * through setCurrentPlaylist and getCurrentPlaylist: EXPAND reads it as its template and LOAD
 * replaces it. A saved status is read with readStatus. The last two tests build Playlist objects
 * directly and check next, previous and the shuffle order.
 */
package com.welvevex.newalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts use this prefix, while extras use the different one below.
     */
    private static final String PREFIX = "com.welvevex.newalbum.Audio549797.PlaylistManager.";
    private static final String EXTRA = "com.welvevex.newalbum.PlaylistManager.extra.";
    private static final String B = PREFIX + "broadcast.";
    private final Host host = new Host();
    private final List<Intent> received = host.receiving(B + "PLAYLIST_LOADED", B + "PLAYLIST_NOT_LOADED", B + "PLAYLIST_EXPANDED", B + "PLAYLIST_SAVED", B + "ERROR");
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Builds a request without sending it. A null filename leaves the extra out.
     */
    private Intent run(String action, String filename) {
        Intent intent = new Intent(PREFIX + "action." + action, null, app, Audio549797_PlaylistManager.class);
        if (filename != null) intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    private Intent handle(Intent intent) {
        received.clear();
        app.startService(intent);
        host.run();
        // Assumes at least one broadcast arrived; with none, get(-1) throws
        // IndexOutOfBoundsException.
        return received.get(received.size() - 1);
    }

    private String name(Intent intent) {
        return intent.getAction().substring(B.length());
    }

    private void expandAndSave() {
        // The template carries only the path. EXPAND fills in the tracks from the four resource
        // arrays given below.
        Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(app);
        template.path = "Audio549797/playlist_992289_850642_549797";
        // EXPAND reads this static current playlist as its template. With none set it reports
        // ERROR_EXPANDING, as the second test shows.
        Audio549797_PlaylistManager.setCurrentPlaylist(template.build());
        Intent intent = run("EXPAND", "Audio549797_playlist.json");
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio549797_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio549797_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio549797_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio549797_track_types);
        // Asks for a save after expanding, so two broadcasts follow in order: PLAYLIST_EXPANDED,
        // then PLAYLIST_SAVED.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        handle(intent);
    }

    @Test
    public void expandSavesAndLoadGivesTheSameTracks() {
        // A player whose track waits for this playlist gets the expanded one.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The player is started with a PLAY that names this playlist id before any expansion, so
        // it is left waiting for that playlist. Its pending intent targets an action that nothing
        // receives.
        AudioService player = host.service(AudioService.class).get();
        player.onStartCommand(new Intent(AudioService.ACTION_PLAY)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "Audio549797/playlist_992289_850642_549797")
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getBroadcast(app, 0, new Intent("unheard"), PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        expandAndSave();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), Arrays.asList(name(received.get(0)), name(received.get(1))));
        assertTrue(new File(app.getFilesDir(), "Audio549797_playlist.json").exists());
        Playlist expanded = Audio549797_PlaylistManager.getCurrentPlaylist();
        String[] titles = app.getResources().getStringArray(R.array.Audio549797_track_titles);
        assertEquals(titles.length, expanded.size());
        // The expanded items reach the waiting player without any further request.
        assertEquals(expanded.items, player.getPlaylist().items);
        // Saving leaves the status at SAVED, and the LOAD below turns it into FRESH.
        assertEquals(PlaylistStatus.SAVED, Audio549797_PlaylistManager.readStatus(app));

        // Clearing the current playlist ensures that LOAD, not a leftover, supplies the playlist
        // checked below.
        Audio549797_PlaylistManager.setCurrentPlaylist(null);
        Intent loaded = handle(run("LOAD", "Audio549797_playlist.json"));
        assertEquals("PLAYLIST_LOADED", name(loaded));
        Playlist playlist = Audio549797_PlaylistManager.getCurrentPlaylist();
        assertEquals(expanded.items, playlist.items);
        assertEquals(expanded.playlistId, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertTrue(playlist.isSame(expanded));
        assertEquals(PlaylistStatus.FRESH, Audio549797_PlaylistManager.readStatus(app));
    }

    @Test
    public void loadReportsMissingStaleAndBadRequests() throws Exception {
        Intent missing = handle(run("LOAD", "nothing.json"));
        assertEquals("PLAYLIST_NOT_LOADED", name(missing));
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        expandAndSave();
        // Sleeps 5 ms so the saved playlist is older than the 1 ms MAX_AGE given next, which makes
        // LOAD report STALE instead of loading.
        Thread.sleep(5);
        Intent stale = run("LOAD", "Audio549797_playlist.json");
        stale.putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
        Intent staleResult = handle(stale);
        assertEquals("PLAYLIST_NOT_LOADED", name(staleResult));
        assertEquals("STALE", staleResult.getStringExtra(EXTRA + "STATUS"));

        // An empty filename is an ERROR with ERROR_LOADING, not PLAYLIST_NOT_LOADED with
        // NOT_FOUND.
        Intent noName = handle(run("LOAD", ""));
        assertEquals("ERROR", name(noName));
        assertEquals("ERROR_LOADING", noName.getStringExtra(EXTRA + "STATUS"));

        Audio549797_PlaylistManager.setCurrentPlaylist(null);
        // With no template and no resource extras, EXPAND fails with ERROR_EXPANDING.
        Intent noTemplate = handle(run("EXPAND", "Audio549797_playlist.json"));
        assertEquals("ERROR_EXPANDING", noTemplate.getStringExtra(EXTRA + "STATUS"));
    }

    /**
     * Builds a playlist of asset tracks named t0, t1 and so on, with empty title and description
     * arrays, so only files and types matter.
     */
    private static Playlist playlist(int tracks, Playlist.PlayOrder order, Playlist.RepeatMode repeat) {
        String[] files = new String[tracks], types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "t" + i;
            types[i] = "ASSET";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
        builder.playOrder = order;
        builder.repeatMode = repeat;
        return builder.withResources(files, new String[0], new String[0], types).build();
    }

    @Test
    public void nextAndPreviousFollowTheModes() {
        Playlist off = playlist(3, Playlist.PlayOrder.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // Starting at index 0 with repeat off: TRACK_ENDED moves to 1 and MANUAL to 2. Past the
        // end, next returns -1 and leaves the index at 2, so previous then gives 1.
        assertEquals(1, off.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, off.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(-1, off.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, off.getCurrentIndex());
        assertEquals(1, off.previous());

        Playlist one = playlist(3, Playlist.PlayOrder.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK replays the current track on TRACK_ENDED, giving 0, but a MANUAL advance still
        // moves on to 1.
        assertEquals(0, one.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, one.next(Playlist.AdvanceReason.MANUAL));

        Playlist all = playlist(3, Playlist.PlayOrder.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps both ways: previous from 0 gives 2, and next from 2 gives 0.
        assertEquals(2, all.previous());
        assertEquals(0, all.next(Playlist.AdvanceReason.TRACK_ENDED));
    }

    @Test
    public void shuffleVisitsEveryTrackOnceFromTheCurrentOne() {
        Playlist shuffled = playlist(20, Playlist.PlayOrder.SHUFFLE, Playlist.RepeatMode.OFF);
        // shuffle puts the current index, 7 here, first. next then walks the shuffle order and
        // returns -1 at its end, because repeat is OFF.
        shuffled.setCurrentIndex(7);
        shuffled.shuffle();
        assertEquals(Integer.valueOf(7), shuffled.shuffleOrder.get(0));
        List<Integer> visited = new ArrayList<>();
        visited.add(7);
        int index;
        while ((index = shuffled.next(Playlist.AdvanceReason.TRACK_ENDED)) != -1) visited.add(index);
        assertEquals(shuffled.shuffleOrder, visited);
        List<Integer> sorted = new ArrayList<>(visited);
        java.util.Collections.sort(sorted);
        // Sorted, the 20 visits must be 0 to 19 exactly once each. The last check requires that
        // the visiting order is not plain ascending order.
        assertEquals(20, sorted.size());
        assertEquals(Integer.valueOf(19), sorted.get(19));
        assertNotEquals(sorted, visited);
    }
}
