/*
 * Robolectric tests that drive the Audio549797 screen through its views, options menu and
 * long-press dialog. In setUp, the Host helper binds AudioService and AudioCacheService and
 * launches the activity, and the test opens the preferences file where the play modes are stored.
 * The helpers re-prepare the options menu before each read, so check states match the latest mode.
 * Long-pressing a row collects the titles of the dialog that opens. Each test then acts through
 * clicks or onOptionsItemSelected and checks toasts, stored preferences, drawables and started
 * intents.
 */
package com.welvevex.newalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio549797Test {
    private final Host host = new Host();
    private Application app;
    private Audio549797 activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = host.binding(AudioService.class, AudioCacheService.class).launch(Audio549797.class, null);
        // The assertions read the PLAYLIST_MODE and REPEAT_MODE keys from this file, so its name
        // must match the one the activity writes to.
        prefs = app.getSharedPreferences("com.welvevex.newalbum.AudioActivity", Context.MODE_PRIVATE);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    /** The options menu as the action bar holds it, prepared again. */
    private Menu menu() {
        // Invalidating the menu and idling the main looper make the activity prepare the menu
        // again, so checked items reflect the current modes.
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        // Items are read from the appcompat action-bar toolbar, which holds the prepared menu.
        return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    private List<String> longPress(int row) {
        // Needs the row to be laid out as a child. The cast assumes the most recent dialog is the
        // one this long press opened.
        list().getChildAt(row).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        // Titles are gathered in adapter order, so tests can compare the whole list and index into
        // it.
        for (int i = 0; i < items.getCount(); i++) titles.add(items.getItem(i).toString());
        return titles;
    }

    @Test
    public void opensWithTheAlbumTracksAndIdleControls() {
        assertEquals("New Album", activity.getSupportActionBar().getTitle().toString());
        String[] titles = activity.getResources().getStringArray(R.array.Audio549797_track_titles);
        RecyclerView list = list();
        // Every track must be bound as a child at once, so all rows have to fit on the default
        // screen.
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.playlist_item_title)).getText().toString());
        }
        // Before anything plays, both times read 0:00.
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
    }

    @Test
    public void buttonsAndMenuSwitchAndStoreShuffleAndRepeat() {
        ImageButton shuffle = activity.findViewById(R.id.indicator_shuffle);
        ImageButton repeat = activity.findViewById(R.id.indicator_repeat);
        assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());
        // The unclicked filter is kept only so the test can show that a click changes the shuffle
        // indicator's tint, without fixing its exact value.
        Object offFilter = shuffle.getColorFilter();

        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertNotEquals(offFilter, shuffle.getColorFilter());
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());

        // Repeat cycles from off to one track, then to all tracks, then back to off, so three
        // clicks return to the start. The toasts below trace each step.
        repeat.performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        // The indicator is checked by the drawable resource it was created from.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
        repeat.performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        repeat.performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        // One prepared menu serves both selections, and the later menu() call prepares it again to
        // see the new check state.
        Menu menu = menu();
        activity.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        activity.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void shareAndGoToCurrentTrack() {
        // Even with nothing playing, sharing sends a text naming a track, while going to the
        // current track only shows a toast.
        activity.onOptionsItemSelected(menu().findItem(R.id.share));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to First Light", sent.getStringExtra(Intent.EXTRA_TEXT));

        activity.onOptionsItemSelected(menu().findItem(R.id.goto_current_track));
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshShowsProgressUntilThePlaylistIsExpandedAgain() {
        Menu menu = menu();
        activity.onOptionsItemSelected(menu.findItem(R.id.refresh));
        // Selecting refresh expands its action view at once. It collapses only after host.run lets
        // the reload finish.
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
        host.run();
        assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void longPressListsTheTrackActionsAndSharesTheChoice() {
        // With the default phone type, the dialog offers all three sound-setting actions.
        List<String> phone = longPress(1);
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm", "Share"), phone);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 4 is "Share" in the list checked above. A null view and id 0 are enough for the
        // item click handler.
        dialog.getListView().performItemClick(null, 4, 0);
        // The share intent is started only after the main looper runs, so it is idled before
        // reading the next started activity.
        shadowOf(Looper.getMainLooper()).idle();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // A row's shared text adds that track's URL to its title.
        assertEquals("Listening to Second Wind http://127.0.0.1:8765/album/track2.wav", sent.getStringExtra(Intent.EXTRA_TEXT));

        dialog.dismiss();
        // Once the phone type is none, the ringtone item must drop out of the next long-press
        // dialog. The first dialog is dismissed before opening it.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(longPress(0).contains("Set as ringtone"));
    }
}
