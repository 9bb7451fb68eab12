/*
 * Checks the album screen's track info dialog for asset, URL and live stream tracks. Each test
 * launches the screen through a Host with the audio services bound, and reads the track titles and
 * descriptions from the same resource arrays the screen uses. selectTrackInfo picks the menu item,
 * which starts a background lookup. shownTrackInfo then polls the main looper until the info
 * dialog shows, returns its content, and dismisses and removes the dialog so the next pick builds
 * it anew. When a test starts a StreamServer, it answers the live stream's page and is stopped
 * after the test.
 */
package com.welvevex.newalbum;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The dialog text joins its parts with the platform line separator.
     */
    private static final String NL = System.getProperty("line.separator");
    private static final String STREAM_TITLE = "Night Mix, Part 2";

    private ActivityController<Audio549797> screen;
    private Audio549797 activity;
    private String[] titles, descriptions;
    private StreamServer server;

    @Before
    public void launch() {
        screen = new Host().binding(AudioService.class, AudioCacheService.class).activity(Audio549797.class, null);
        activity = screen.get();
        titles = activity.getResources().getStringArray(R.array.Audio549797_track_titles);
        descriptions = activity.getResources().getStringArray(R.array.Audio549797_track_descriptions);
    }

    @After
    public void stopServer() throws Exception {
        if (server != null) server.stop();
    }

    private void selectTrackInfo(int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        // Group 6 is the track info item, and the item id is the track index.
        item.setGroupId(6);
        assertTrue(activity.onContextItemSelected(item));
    }

    /** Picks the track info item and waits for the info dialog; returns its content, then closes it. */
    private View trackInfo(int track) throws InterruptedException {
        selectTrackInfo(track);
        return shownTrackInfo();
    }

    private View shownTrackInfo() throws InterruptedException {
        // Polls every 10 ms for up to 10 seconds, because the lookup finishes off the main thread
        // and posts its result to the main looper.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The progress dialog shown during a lookup has no scrollview, so only the info dialog
            // ends the wait.
            View content = (dialog != null && dialog.isShowing()) ? dialog.findViewById(R.id.scrollview) : null;
            if (content != null) {
                dialog.dismiss();
                // Robolectric's showDialog prepares a dialog only when it creates it (Android
                // prepares it on every show), so the next look gets a fresh one.
                activity.removeDialog(2);
                return content;
            }
        }
        throw new AssertionError("the track info dialog did not appear");
    }

    private static String text(View content, int id) {
        return ((TextView) content.findViewById(id)).getText().toString();
    }

    private static void assertHidden(View content, int... ids) {
        for (int id : ids) assertEquals(View.GONE, content.findViewById(id).getVisibility());
    }

    private static void assertNoStats(View content) {
        assertHidden(content, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
    }

    @Test
    public void assetAndUrlTracksShowTitleAndDescriptionWithEmptySectionsHidden() throws Exception {
        // Tracks 0 and 1 are the asset and URL tracks. Neither has an artist, album or year, so
        // those rows stay hidden, and neither shows stream stats.
        for (int track = 0; track < 2; track++) {
            View content = trackInfo(track);
            assertEquals(titles[track], text(content, R.id.title_text));
            assertEquals(descriptions[track], text(content, R.id.description_text));
            assertEquals(View.VISIBLE, content.findViewById(R.id.description_heading).getVisibility());
            assertHidden(content, R.id.artist_heading, R.id.artist_line, R.id.artist_text,
                    R.id.album_heading, R.id.album_line, R.id.album_text,
                    R.id.year_heading, R.id.year_line, R.id.year_text);
            assertNoStats(content);
        }
    }

    @Test
    public void rotatingWhileAnAssetLookupRunsShowsItsInfoBeforeThePlaylistIsBack() throws Exception {
        // An executor that drops tasks keeps the lookup from ever running, so the info shown must
        // come from the state carried across the recreate.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        selectTrackInfo(0);
        // Recreate builds a new activity instance, and the field is replaced so the checks look at
        // that instance.
        activity = screen.recreate().get();
        // Robolectric keeps no managed dialogs across a recreate: this is the one Android restores.
        activity.showDialog(3);
        assertEquals(titles[0], text(shownTrackInfo(), R.id.title_text));
    }

    @Test
    public void liveStreamShowsListenerStatsAndSongTitleFromTheServerPage() throws Exception {
        // Port 8000 serves the live stream track's page. The title given here is the song title to
        // show, and 128 is the bitrate the stats must report.
        server = new StreamServer(8000, STREAM_TITLE, 128);
        // Opening a stream connection first makes the server count one listener. Reading a byte
        // confirms the connection was accepted before the info is requested.
        try (Socket listener = new Socket("127.0.0.1", 8000)) {
            OutputStream out = listener.getOutputStream();
            out.write("GET /stream HTTP/1.0\r\n\r\n".getBytes("UTF-8"));
            InputStream in = listener.getInputStream();
            assertTrue(in.read(new byte[64]) > 0);

            View content = trackInfo(2);
            // The live stream's title is the track title, a blank line, then the song title from
            // the server page.
            assertEquals(titles[2] + NL + NL + STREAM_TITLE, text(content, R.id.title_text));
            // The stats lines are: online status, current listeners 1 of 1, peak 1, the server's
            // maximum of 32, and bitrate 128.
            assertEquals(activity.getString(R.string.metadata_status_online) + NL
                    + activity.getString(R.string.metadata_current_listeners, 1, 1) + NL
                    + activity.getString(R.string.metadata_peak_listeners, 1) + NL
                    + activity.getString(R.string.metadata_max_listeners, 32) + NL
                    + activity.getString(R.string.metadata_bitrate, 128), text(content, R.id.shoutcast_text));
            assertEquals(descriptions[2], text(content, R.id.description_text));
        }
    }

    @Test
    public void streamWhosePageFailsIsRememberedAndShownWithoutStatsNextTime() throws Exception {
        // No server is running yet, so the page fetch fails and no stats are shown.
        View content = trackInfo(2);
        assertEquals(titles[2], text(content, R.id.title_text));
        assertNoStats(content);
        String streamUri = activity.getResources().getStringArray(R.array.Audio549797_track_files)[2];
        // The screen records the failing stream's URI in lastBadHtml, which later lookups consult.
        assertEquals(streamUri, activity.lastBadHtml);

        // The page works now, but the stream is not asked again.
        server = new StreamServer(8000, STREAM_TITLE, 128);
        content = trackInfo(2);
        assertEquals(titles[2], text(content, R.id.title_text));
        assertNoStats(content);
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLookupAndLeavesNoDialog() {
        List<Runnable> queued = new ArrayList<>();
        // Queued tasks are never run, so the lookup stays pending while its progress dialog is up.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        // Covers tracks 0 and 2, the asset and the live stream, each with a fresh lookup.
        for (int track = 0; track < 3; track += 2) {
            selectTrackInfo(track);
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            MetadataTask task = activity.trackInfoTask;

            // Cancel, unlike dismiss, fires the cancel listener, and idling the looper delivers
            // it.
            progress.cancel();
            shadowOf(Looper.getMainLooper()).idle();

            assertTrue(task.isCancelled());
            // The screen must both cancel the task and clear its reference to it.
            assertNull(activity.trackInfoTask);
            for (Dialog dialog : ShadowDialog.getShownDialogs()) assertFalse(dialog.isShowing());
        }
    }
}
