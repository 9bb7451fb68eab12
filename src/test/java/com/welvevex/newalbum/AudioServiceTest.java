/*
 * Robolectric tests of playback through the activity's controls, with a ShadowMediaPlayer that
 * reports every source as 3000 ms long and ready at once. In setUp, Host binds both services and
 * takes the AudioService, records its STATE_CHANGED broadcasts, and launches the screen. Each
 * helper acts on a view and then calls host.run. advance also moves the main looper clock, so
 * scheduled completions, errors and blinking fire. assertPlayingRow checks the service state, the
 * current playlist item, the shown title and the play/pause visibility together.
 */
package com.welvevex.newalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Advancing by this many milliseconds brings a started track to its end.
     */
    private static final int TRACK_MS = 3000;

    private final Host host = new Host();
    private Application app;
    private AudioService service;
    private Audio549797 activity;
    private String[] titles;
    /**
     * A duration of 3000 ms and a preparation delay of 0, so prepare completes immediately. A test
     * can schedule errors on this shared instance.
     */
    private ShadowMediaPlayer.MediaInfo mediaInfo = new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0);
    private List<Intent> changes;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every data source gets the same MediaInfo object, including errors scheduled on it
        // later.
        ShadowMediaPlayer.setMediaInfoProvider(source -> mediaInfo);
        service = host.binding(AudioService.class, AudioCacheService.class).service(AudioService.class).get();
        // Registered before launch, so the first tap's Preparing state is not missed.
        changes = host.receiving("com.welvevex.newalbum.broadcast.STATE_CHANGED");
        activity = host.launch(Audio549797.class, null);
        titles = activity.getResources().getStringArray(R.array.Audio549797_track_titles);
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : changes) states.add(intent.getStringExtra("com.welvevex.newalbum.extra.STATE"));
        return states;
    }

    private void advance(long millis) {
        // idleFor moves the looper clock forward and runs everything due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run();
    }

    private void tapRow(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The row must already be laid out, or no view holder is found.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        host.run();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.track_title)).getText().toString();
    }

    private void assertPlayingRow(int position) {
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(service.getPlaylist().getItem(position), service.getCurrentItem());
        assertEquals(titles[position], title());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void tappedRowPlaysAndControlsActOnIt() {
        tapRow(1);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertPlayingRow(1);

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        boolean blinked = false;
        // Polls for up to 3 s in 100 ms steps for the paused time display to blink to invisible.
        for (int i = 0; i < 30 && !blinked; i++) {
            advance(100);
            blinked = activity.findViewById(R.id.time_current).getVisibility() == View.INVISIBLE;
        }
        assertTrue(blinked);

        click(R.id.play);
        assertPlayingRow(1);
        click(R.id.next);
        assertPlayingRow(2);
        click(R.id.prev);
        // From row 2, two prev clicks must land on row 0, one row per click.
        click(R.id.prev);
        assertPlayingRow(0);

        // A RoboMenuItem carrying only the id reaches the stop handling without a prepared menu.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.run();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        // Stopping resets the time display to 0:00 and empties the title.
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
        assertEquals("", title());
    }

    @Test
    @Config(qualifiers = "h260dp")
    public void goToCurrentTrackBringsThePlayingRowIntoView() {
        RecyclerView list = activity.findViewById(R.id.recycler);
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        layout.scrollToPosition(2);
        shadowOf(Looper.getMainLooper()).idle();
        tapRow(2);
        layout.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Precondition: the playing row is off screen before going to the current track.
        assertTrue(layout.findLastVisibleItemPosition() < 2);
        int toasts = ShadowToast.shownToastCount();

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, layout.findLastVisibleItemPosition());
        // With a track playing, going to it scrolls the list and shows no toast.
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void trackEndFollowsRepeatMode() {
        // The first click on the repeat indicator sets ONE_TRACK before anything plays.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        tapRow(2);
        changes.clear();
        // Under ONE_TRACK, the end of row 2 prepares and plays row 2 again.
        advance(TRACK_MS);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertPlayingRow(2);

        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // Under ALL_TRACKS, the end of row 2 wraps to row 0, so the test relies on row 2 being the
        // last row.
        advance(TRACK_MS);
        assertPlayingRow(0);

        // The third click turns repeat off, so the end of row 2 stops playback.
        click(R.id.indicator_repeat);
        tapRow(2);
        advance(TRACK_MS);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void mediaErrorReachesTitle() {
        // The error fires 500 ms into playback, and advancing 1000 ms passes it.
        mediaInfo.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        tapRow(1);
        advance(1000);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // The title shows the error string formatted with the failed track's title.
        assertEquals(activity.getString(R.string.audio_error_playing, titles[1]), title());
    }

    @Test
    public void playWithoutPlaylistLoadsItFirst() {
        // A fresh service instance (as one started by a download's autoplay intent) has no
        // playlist: it sends the load intent and plays the track once the manager loads it.
        String playlistId = service.getPlaylist().playlistId;
        // Built outside host, so this instance has no playlist until the load intent runs.
        service = Robolectric.buildService(AudioService.class).create().get();
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        play.putExtra("com.welvevex.newalbum.extra.TRACK_INDEX", 1);
        play.putExtra("com.welvevex.newalbum.extra.PLAYLIST_ID", playlistId);
        // The PendingIntent carries the playlist load request that the service fires before
        // playing index 1.
        play.putExtra("com.welvevex.newalbum.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                Audio549797_PlaylistManager.createLoadIntent(app, "Audio549797_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 0);
        host.run();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(playlistId, service.getPlaylist().playlistId);
        assertEquals(service.getPlaylist().getItem(1), service.getCurrentItem());
    }
}
