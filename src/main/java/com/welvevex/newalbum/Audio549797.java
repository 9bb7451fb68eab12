/*
 * Shows one audio playlist with play, pause, previous and next buttons, a seek bar, shuffle and
 * repeat controls, and per-track context actions. On start the activity binds to the playback
 * service and the cache service and registers local broadcast receivers for playback state,
 * ringtone results and playlist-manager results; on stop it undoes all of these. The playlist is
 * built straight from resource arrays, or, when expandable, loaded, expanded and saved by a
 * playlist manager service that reports back by broadcast, after which the activity hands it to
 * the playback service and redraws the list. A background task reconciles cache states with the
 * list, and track info is fetched by async tasks behind a progress dialog and then shown in a
 * second dialog. Shuffle and repeat choices live in shared preferences, and the track-info fields
 * survive recreation through the saved instance state.
 */
package com.welvevex.newalbum;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio549797 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Dialog IDs for showDialog, onCreateDialog and onPrepareDialog: DIALOG_GET_TRACK_INFO is the
     * indeterminate progress dialog that starts a metadata fetch, and DIALOG_TRACK_INFO shows the
     * fetched fields.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Position of this class in the activity_000_classes array, found once in onCreate; it stays
     * -1 when the class is not listed and is passed to ActivityNames for the fallback share text.
     */
    int activityIndex = -1;

    /**
     * Last text given to setTrackTitle; it is compared against the no_track string to decide
     * whether a newer title may replace it, and is saved and restored across recreation.
     */
    private String statusText;

    /**
     * Static, so every instance shares one checker; isParentReachable asks it with the "material"
     * argument.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

    /**
     * Carry a pending "set as" request across the permission dialogs and their result callbacks:
     * the request code (1 ringtone, 2 notification, 3 alarm) and the chosen track index. A value
     * of -1 in either means nothing is pending.
     */
    private int permissionRequestCode = -1, pendingSetAsType = -1;
    private PlayerType playerType = PlayerType.STREAM;

    private static boolean enabledDefault = true;

    /**
     * One toast is created lazily and reused, so a new message replaces the one on screen instead
     * of queueing behind it.
     */
    private Toast toast = null;
    private int toolbarColor;        // Color of the toolbar displayed by the parent activity class.
    /**
     * applyThemeColor replaces this starting value with the toolbar theme's icon color or the
     * palette color from onToolbarSwatchReady.
     */
    private int iconColor = -536870913;  // Color used for the player icons and text.
    private int tintColor = -536870913;  // Color used for the shuffle and repeat indicators.

    /**
     * Set when the playback connection reports the service connected and cleared on disconnect or
     * in onStop.
     */
    private boolean serviceBound = false;
    /**
     * True from the moment a bind is issued, so onStart does not bind a second time while the
     * first connection is still pending; onStop resets it.
     */
    private boolean bindRequested = false;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set when the cache connection reports connected; onStop and onServiceDisconnected clear it.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView titleView;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private boolean blinkVisible = false;
    /**
     * The task flips the current-time label between visible and invisible on each run, so the time
     * flashes while playback is paused; startBlinking and stopBlinking post and remove it on the
     * controller's handler.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created during construction on the main thread, so runnables posted to it from fetch
     * callbacks run on the UI thread where dialogs may be touched.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Reads the service position, moves the seek bar and label, and reposts itself every 1000 ms
     * only while the service reports playing, so the loop ends on its own once playback pauses or
     * stops. A position of -1 means none is known and the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) return;
            if (seekBar == null) return;
            int position = audioService.getCurrentPosition();

            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormat.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private int lastRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra; -1 means none. It is consumed
     * once, by refreshPlaylistView or by the playback connection, whichever has both a playlist
     * and a service first.
     */
    private int autoPlayTrack = -1;
    /**
     * autoPlayFirst requests playing track 0 and is reset to false in onCreate; retainingConfig is
     * set when a configuration-change instance is retained and cleared in onPause.
     */
    private boolean autoPlayFirst, retainingConfig;

    /**
     * playlistExpandable means the list comes through the playlist manager; progressWhenReady
     * records a spinner request made before the menu existed; needRefresh keeps the refresh menu
     * item.
     */
    private boolean playlistExpandable, progressWhenReady, needRefresh;
    private Playlist playlist;

    /**
     * Null until onCreateOptionsMenu runs, and null when the refresh item was removed; the spinner
     * helpers test it before touching the action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * Fields shown by the track-info dialog. They are written by the fetch callbacks on the UI
     * thread, read by onPrepareDialog, and saved and restored with the instance state so a
     * recreated activity can show the dialog again.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    int trackInfoScrollY;
    boolean showingTrackInfo;
    /**
     * The track whose info is being fetched; non-null while the progress dialog is up, and saved
     * as a parcelable so a recreated activity restarts the fetch.
     */
    AudioItem pendingTrackItem;
    private AudioCacheApi pendingAction;
    /**
     * The running metadata task, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    MetadataTask trackInfoTask;
    /**
     * Uri of the last live stream whose lookup returned no stats; the stream callback's onDone
     * writes it without posting to uiHandler, and volatile makes that write visible to other
     * threads.
     */
    volatile String lastBadHtml;
    /**
     * The one reconciliation pass allowed at a time; startCacheSync cancels it before starting
     * another and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Connection to the cache service. On connect it selects "audio_cache.dat" as the service's
     * current file, asks the cache loader to merge the per-activity file, and starts a
     * reconciliation pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // File selection traced: with a map loaded and currentFile null or empty,
            // setCurrentFile is called with true; with a map under another name, that file is
            // saved first and the switch uses false; with no map at all, the switch uses false.
            // Nothing happens when the shared name is already current.
            if ("audio_cache.dat".length() > 0) {
                if (audioCacheService.cacheMap != null) {
                    if (!"audio_cache.dat".equals(audioCacheService.currentFile)) {
                        if (audioCacheService.currentFile == null || audioCacheService.currentFile.length() <= 0) {
                            audioCacheService.setCurrentFile("audio_cache.dat", true);
                        } else {
                            audioCacheService.saveFile(audioCacheService.currentFile);
                            audioCacheService.setCurrentFile("audio_cache.dat", false);
                        }
                    }
                } else {
                    audioCacheService.setCurrentFile("audio_cache.dat", false);
                }
            }
            // The per-activity cache file is merged into the shared one only once: not when
            // isMarkedNotFound reports it done, and not when it is itself the open file.
            // MERGE_AND_DELETE has the cache service delete it once the loader has read it.
            if ("Audio549797_cache.dat".length() > 0 && !AudioCacheService.isMarkedNotFound(audioCacheService, "Audio549797_cache.dat")
                    && !"Audio549797_cache.dat".equals(audioCacheService.currentFile)) {
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.welvevex.newalbum.extra.FILENAME", "Audio549797_cache.dat");
                intent.putExtra("com.welvevex.newalbum.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }
            // startCacheSync returns early without a playlist; in that case refreshPlaylistView
            // starts the pass once the playlist arrives.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clears the bound flag and any pending cache action when the cache service connection
            // drops.
            cacheBound = false;
            pendingAction = null;
        }
    };

    /**
     * Runs CacheSyncTask once both the cache service and a playlist are there, replacing a pass
     * still running.
     */
    private void startCacheSync() {
        if (audioCacheService == null || playlist == null) return;
        // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute for the old pass,
        // so only the newest pass redraws the list.
        if (cacheSyncTask != null) cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        // Must be set before execute because doInBackground reads every field through this
        // reference.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Builds the share text for a track and wraps it in the listening_to string. With a title, the
     * present album, artist and year follow in parentheses separated by commas, then the uri when
     * hasShareableUri is true; without a title the uri alone is used.
     */
    private String describeTrack(AudioItem item) {
        String info = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song", empty album, artist "A", year "1999" gives "Song (A,
                // 1999)"; with only a year it gives "Song (1999)"; with none of the three it gives
                // "Song".
                if (hasAlbum || hasArtist || hasYear) {
                    info = title + " (";
                    if (hasAlbum) {
                        info += album;
                        if (hasArtist) info += ", " + artist;
                        if (hasYear) info += ", " + year;
                    } else if (hasArtist) {
                        info += artist;
                        if (hasYear) info += ", " + year;
                    } else if (hasYear) {
                        info += year;
                    }
                    info += ")";
                } else {
                    info = title;
                }
                // A space separates the uri from the descriptive text, so a shareable item reads
                // "Song (A) uri".
                if (item.hasShareableUri()) {
                    if (info.length() > 0) info += " ";
                    info += item.uri;
                }
            } else {
                // An item with no title falls back to its uri; if that is also empty, info stays
                // empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) info = item.uri;
            }
        }

        // A null item or one with neither title nor uri formats the listening_to string with an
        // empty argument.
        return getString(R.string.listening_to, info);
    }

    /**
     * Expands the refresh item's action view to show progress; when the menu is not built yet,
     * progressWhenReady makes onCreateOptionsMenu start it later.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if present and drops any deferred request, so a later menu build
     * does not restart the spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    /**
     * Installs or updates the adapter for the current playlist, restores the saved scroll row,
     * restarts cache reconciliation, and then handles a pending autoplay request once both the
     * playlist and the playback service exist.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) return;
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // "listIndex" is the first fully visible row written by savePlaybackState, so the list
        // reopens where the user left it.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
        // Run here because a new playlist changes which items the reconciliation pass must check.
        startCacheSync();

        if (playlist == null || audioService == null) return;

        // The requested track plays when the service is stopped, or paused on a different
        // playlist; a pause on this same list is left alone so the user can resume it.
        if (autoPlayTrack >= 0) {
            boolean restoredState = playlist.isSame(audioService.getPlaylist());

            // restoredState compares the service's list with ours by isSame, so a service restored
            // with this list counts as the same playlist.
            if (audioService.isStopped() || (audioService.isPaused() && !restoredState)) {
                playTrackAt(autoPlayTrack);
            }

            autoPlayTrack = -1;
        } else if (autoPlayFirst) {
            boolean restoredState = playlist.isSame(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !restoredState)) {
                playTrackAt(0);
            }
        } else return;

        // Reached only when one of the two autoplay branches ran; the first-track request is then
        // spent.
        autoPlayFirst = false;
    }

    /**
     * Asks the playlist manager service to load the saved list file; the outcome arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED on PlaylistManagerReceiver, and the latter triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMS) {
        Intent intent = new Intent("com.welvevex.newalbum.Audio549797.PlaylistManager.action.LOAD", null, this, Audio549797_PlaylistManager.class);
        intent.putExtra("com.welvevex.newalbum.PlaylistManager.extra.FILENAME", "Audio549797_playlist.json");
        intent.putExtra("com.welvevex.newalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(intent);
    }

    /**
     * The intent carries only the file name; the list itself is handed over through
     * setCurrentPlaylist just before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.welvevex.newalbum.Audio549797.PlaylistManager.action.SAVE", null, this, Audio549797_PlaylistManager.class);
        intent.putExtra("com.welvevex.newalbum.PlaylistManager.extra.FILENAME", "Audio549797_playlist.json");
        Audio549797_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds an empty playlist shell with the path, modes and owner class, places it in the
     * manager's current slot, and passes the resource IDs of the four track arrays so the manager
     * can fill it; the spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.welvevex.newalbum.Audio549797.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio549797_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Audio549797/playlist_992289_850642_549797";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.playOrder = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio549797_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.welvevex.newalbum.PlaylistManager.extra.FILES_RES_ID", R.array.Audio549797_track_files);
        intent.putExtra("com.welvevex.newalbum.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio549797_track_titles);
        intent.putExtra("com.welvevex.newalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio549797_track_descriptions);
        intent.putExtra("com.welvevex.newalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio549797_track_types);
        intent.putExtra("com.welvevex.newalbum.PlaylistManager.extra.FILENAME", "Audio549797_playlist.json");
        // Has the manager write the expanded list to the file, which is why the PLAYLIST_EXPANDED
        // handler does not call savePlaylist itself.
        intent.putExtra("com.welvevex.newalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Reads "REPEAT_MODE" from the shared preferences with OFF as default; the fallback to the
     * playlist, then the service, then OFF applies when no preferences object is returned. A
     * stored name outside the enum makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) repeatMode = Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (repeatMode == null) {
            if (playlist != null) repeatMode = playlist.repeatMode;
            else if (audioService != null) repeatMode = audioService.getRepeatMode();
            else repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for "PLAYLIST_MODE", with SEQUENTIAL as default and final
     * fallback.
     */
    private Playlist.PlayOrder getShuffleMode() {
        Playlist.PlayOrder playMode = null;

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) playMode = Playlist.PlayOrder.valueOf(
                prefs.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name()));

        if (playMode == null) {
            if (playlist != null) playMode = playlist.playOrder;
            else if (audioService != null) playMode = audioService.getPlayOrder();
            else playMode = Playlist.PlayOrder.SEQUENTIAL;
        }
        return playMode;
    }

    /**
     * Named preferences rather than getPreferences, so shuffle and repeat settings are shared by
     * every activity that opens this name, while the scroll position stays per-activity.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.welvevex.newalbum.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Brings the seek bar, time labels, title and play/pause buttons in line with the service;
     * when there is no service or it plays another playlist, the controls are reset to an idle "no
     * track" state.
     */
    private void refreshPlaybackUi() {
        // Looked up again on each call because onStop sets the field to null.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) return;

        // Idle state: seek bar disabled at 0, both times 0:00, no_track title, play button shown
        // and blinking stopped; the adapter is redrawn so no row stays marked as playing.
        if (audioService == null || !isCurrentPlaying()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();

            return;
        }

        seekBar.setEnabled(true);

        // Duration and position are read only once the service is prepared; before that the bar is
        // enabled but left at 0.
        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());

            // The now-playing text replaces the title only when none is shown or it still reads
            // no_track, so an error or status text set from a broadcast is not overwritten.
            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormat.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            int total = audioService.getDuration();
            if (total != -1) {
                setTotalTimeText(TimeFormat.format(total));
            } else {
                setTotalTimeText("0:00");
            }

            // Starts the one-second progress loop; progressUpdater keeps itself going while
            // playing.
            if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);

        } else {
            seekBar.setProgress(0);
        }

        // The listener is reinstalled on every refresh. Only user drags act, and they seek only
        // when the service is playing this playlist; the time label follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) return;
                if (audioService == null) return;
                if (isCurrentPlaying()) audioService.seekTo(progress);
                setCurrentTimeText(TimeFormat.format(progress));
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Decides between the play and pause buttons from the service state.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Stores the text before looking up the view, so statusText is kept even when the title view
     * cannot be found yet.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) titleView = findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(title);
    }

    private void setCurrentTimeText(String value) {
        if (currentTimeView == null) currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(value);
    }

    private void setTotalTimeText(String value) {
        if (totalTimeView == null) totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(value);
    }

    /**
     * The running flag stops a second post while a blink task is already scheduled.
     */
    private void startBlinking() {
        if (blinker != null) {
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.task, blinker.interval);
                blinker.running = true;
            }
        }
    }

    /**
     * Restores the label to visible, so a blink stopped on its hidden phase does not leave the
     * time invisible.
     */
    private void stopBlinking() {
        if (blinker == null || currentTimeView == null) return;
        blinker.handler.removeCallbacks(blinker.task);
        blinker.running = false;
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Stores the first fully visible row (0 when none is), the playlist's player state name and
     * its current index; commit writes synchronously before onPause returns.
     */
    private void savePlaybackState() {
        if (layoutManager == null) return;
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when both objects exist and the service's playlist isSame ours; most controls use
     * this to decide whether to drive the service or only the local list.
     */
    private boolean isCurrentPlaying() {
        if (audioService == null || playlist == null) return false;
        Playlist currentPlaylist = audioService.getPlaylist();
        return playlist.isSame(currentPlaylist);
    }

    /**
     * "Audio".toLowerCase() gives "audio", so this returns "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A color of -1 means no palette color, so the icon color is taken from the toolbar theme; any
     * other value is used directly. Play, pause, previous, next, title and both times get the icon
     * color, and the shuffle and repeat indicators get the tint color.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                iconColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            iconColor = color;
        }
        // Without a toolbar theme the tint equals the icon color; with one, ThemeUtils derives it
        // from the themed context and the icon color.
        tintColor = iconColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), iconColor);
        }

        ImageView icon = findViewById(R.id.play);
        if (icon != null) icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        icon = findViewById(R.id.pause);
        if (icon != null) icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        TextView tv = findViewById(R.id.track_title);
        if (tv != null) tv.setTextColor(iconColor);
        tv = findViewById(R.id.time_current);
        if (tv != null) tv.setTextColor(iconColor);
        icon = findViewById(R.id.prev);
        if (icon != null) icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        icon = findViewById(R.id.next);
        if (icon != null) icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        icon = findViewById(R.id.indicator_shuffle);
        if (icon != null) icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        icon = findViewById(R.id.indicator_repeat);
        if (icon != null) icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        tv = findViewById(R.id.time_total);
        if (tv != null) tv.setTextColor(iconColor);
    }

    /**
     * Selects the track in our playlist, hands the playlist to the playback service, and sends the
     * play action with the index; if the service is not bound yet, the same intent is used to bind
     * it, and the connection callback refreshes the UI later.
     */
    private void playTrackAt(int position) {
        // The index is set before the checks below, so the selection moves even when nothing can
        // be played.
        if (playlist != null) playlist.setCurrentIndex(position);
        PlaylistAdapter adapter;
        adapter = (PlaylistAdapter) playlistView.getAdapter();
        // The item is read through the adapter's playlist, so a row index outside it gives null
        // and the method returns.
        AudioItem albumItem = (adapter != null && adapter.playlist != null) ? adapter.playlist.getItem(position) : null;
        if (albumItem == null || audioService == null) return;

        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        // startPosition 0 with resume disabled makes the service begin the track from its start
        // rather than a remembered position.
        audioService.setResumeEnabled(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.welvevex.newalbum.extra.TRACK_INDEX", position);
        startService(intent);

        // Forces setTrackTitle to look the title view up again on its next call.
        titleView = null;

        // bindRequested is set first so onStart does not issue another bind while this one is
        // pending.
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent,
                    playbackConnection,
                    Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * The pause button is visible only when the service is playing and playing this playlist;
     * otherwise the play button is. Exactly one of the two is visible after each call.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        final boolean albumCurrent = isPlaying && isCurrentPlaying();
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (albumCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (albumCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null uri that differs from the last stream whose lookup failed; a null uri
     * gives false.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * From API 23 writing system settings needs the user's grant, read with
     * Settings.System.canWrite; older versions need no grant.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return Settings.System.canWrite(this);
        return true;
    }

    /**
     * Remembers the request, explains the need in a confirm dialog, and on OK opens the system
     * write-settings screen for this package; onActivityResult continues through requestSetAs when
     * the grant is present. Cancel, back or the negative button clears the pending request.
     */
    private void requestWriteSettingsThenSetAs(final int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingSetAsType = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.welvevex.newalbum"));
                                // Request code 50 is the one onActivityResult checks to recognise
                                // the return from this screen.
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingSetAsType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingSetAsType = -1;
                    }
                });
    }

    /**
     * Both buttons share the click listener, which tells them apart by the which argument;
     * cancelling by back goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener n, DialogInterface.OnCancelListener cl) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, n);
        builder.setNegativeButton(android.R.string.cancel, n);
        builder
                .setOnCancelListener(cl)
                .create()
                .show();
    }

    /**
     * True when the phone type is not PHONE_TYPE_NONE, and also when no TelephonyManager is
     * returned; it hides the ringtone menu item and blocks ringtones on devices without a phone
     * radio.
     */
    private boolean isCellular() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Records the pending request, then checks WRITE_EXTERNAL_STORAGE. If it is missing, a
     * rationale dialog or a direct request follows and onRequestPermissionsResult finishes the
     * work with the same code; if it is granted, setAs runs at once.
     */
    private void requestSetAs(int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        pendingSetAsType = trackIndex;

        final int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // The rationale dialog's OK reads permissionRequestCode from the field, so the code stored
        // above is the one passed to the request.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio549797.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingSetAsType = -1;
                                break;
                        }
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        okListener,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingSetAsType = -1;
                            }
                        });
            } else {
                // No explanation required, so just request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted.
            switch (requestCode) {
                // Request codes map to ringtone types: 1 ringtone, 2 notification sound, 3 alarm
                // sound; other codes do nothing.
                case 1:
                    setAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after a synchronous grant so a later result callback finds nothing pending.
            permissionRequestCode = -1;
            pendingSetAsType = -1;
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, the index valid, the track
     * not a live stream, and for ringtones a phone radio. The first failure shows a toast;
     * otherwise SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAs(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // isValidIndex guards getItem, so an out-of-range index reaches the "could not get
        // selected item" toast.
        AudioItem albumItem = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
        if (albumItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (albumItem.trackType.isLiveStream()) {
            // A live stream can't be set as a ringtone.
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();

        } else if (!isCellular() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            // Ringtones are refused without a phone radio, while notification and alarm sounds are
            // still allowed.
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
            // The folder is passed with the item because assets are addressed relative to the
            // playlist folder.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.welvevex.newalbum.SetRingtoneService.AUDIO_ITEM", albumItem);
            intent.putExtra("com.welvevex.newalbum.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.welvevex.newalbum.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        }
    }

    /**
     * Maps the three RingtoneManager types to label strings for the toasts; any other type throws,
     * and the callers in this class pass only those three.
     */
    private String getTypeLabel(int ringtoneType) {
        int labelResId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelResId);
    }

    /**
     * Sets the order on our list and on the service's list, persists it as "PLAYLIST_MODE",
     * updates the icon and shows an optional toast. Choosing SHUFFLE reshuffles both lists.
     */
    private void setShuffleMode(Playlist.PlayOrder mode, String toast) {
        if (playlist != null) {
            playlist.playOrder = mode;
            if (mode == Playlist.PlayOrder.SHUFFLE) playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null) servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.playOrder = mode;
            if (mode == Playlist.PlayOrder.SHUFFLE) {
                boolean updateShuffled = false;
                if (playlist != null && playlist.shuffleOrder != null) {
                    // Our shuffle order is copied when its size matches the service list or the
                    // service list is empty. Example: 12 tracks and a 12-entry order are copied,
                    // so both lists share one order; a service list of 10 gets its own shuffle.
                    if (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || playlist.shuffleOrder.size() == servicePlaylist.items.size()) {
                        servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        updateShuffled = true;
                    }
                }
                // Reached when no compatible order could be copied.
                if (!updateShuffled) servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);

        // Saved to the shared preferences, where getShuffleMode reads it before any playlist or
        // service value.
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) showToast(toast);
    }

    /**
     * SHUFFLE tints the icon with the full icon color, and every other mode redraws the plain
     * shuffle icon in the tint color, so the indicator looks lit only while shuffling.
     */
    private void updateShuffleIcon(Playlist.PlayOrder shuffleMode) {
        ImageButton shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                // The drawable is not replaced here; only the color changes.
                case SHUFFLE:
                    shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and our list, updates the icon, persists "REPEAT_MODE" and
     * shows an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIcon(mode);

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) showToast(toast);
    }

    /**
     * OFF shows the plain repeat icon in the tint color; ONE_TRACK switches to the repeat-one icon
     * in the icon color; ALL_TRACKS shows the plain icon in the icon color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both icons follow the preference values, so they match what the menu and the next playlist
     * load use.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Ignores null or empty text; the same toast object is updated and shown again.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) return;
        if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newList) {
        if (audioService == null || newList == null) return;
        // A service without a playlist simply receives the new one below.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepareSync();
            Playlist current = playlist;
            boolean samePlaylist = true;
            // The field-by-field comparison treats a structurally equal copy as the same list;
            // only a null or differing list goes on to re-match the current track.
            if (current != servicePlaylist) {
                if (current instanceof Playlist) {
                    if (!ObjectUtils.equal(servicePlaylist.path, current.path)
                            || !ObjectUtils.equal(servicePlaylist.playlistId, current.playlistId)
                            || !ObjectUtils.equal(servicePlaylist.ownerClassName, current.ownerClassName)
                            || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                            || !ObjectUtils.equal(servicePlaylist.playOrder, current.playOrder)
                            || !ObjectUtils.equal(servicePlaylist.expandMode, current.expandMode)
                            || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                            || !ObjectUtils.equal(servicePlaylist.currentIndex, current.currentIndex)
                            || !ObjectUtils.equal(servicePlaylist.items, current.items)
                            || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                        samePlaylist = false;
                    }
                } else {
                    samePlaylist = false;
                }
            }
            // When the lists differ, the service's current track is located in the new list so the
            // selection survives a reload.
            if (!samePlaylist) {
                // A new list that is not isSame the service's list is not handed over; the service
                // keeps what it plays.
                if (!servicePlaylist.isSame(newList)) return;
                // The service's own index is kept when its item is the same track as the service's
                // current item.
                int replaceIndex = servicePlaylist.getCurrentIndex();
                if (replaceIndex == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(replaceIndex), audioService.getCurrentItem())) {
                    replaceIndex = -1;
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        // Otherwise the first item equal to the current item wins. Example: the
                        // service plays "b" at index 4 and a reload inserted one track earlier, so
                        // "b" is found at 5.
                        if (newList.items != null) {
                            int count = newList.items.size();
                            for (int counter = 0; counter < count; counter++) {
                                if (item.equals(newList.items.get(counter))) {
                                    replaceIndex = counter;
                                    break;
                                }
                            }
                        }
                        // Fallback match by uri ignoring case, for items that differ in other
                        // fields.
                        if (replaceIndex == -1) {
                            String name = item.uri;
                            if (newList.items != null && name != null) {
                                int count = newList.items.size();
                                for (int counter = 0; counter < count; counter++) {
                                    if (name.equalsIgnoreCase(newList.items.get(counter).uri)) {
                                        replaceIndex = counter;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                // An index still -1 or out of range leaves the new list's selection unchanged.
                if (newList.isValidIndex(replaceIndex)) newList.setCurrentIndex(replaceIndex);
            }
            // Copies the service's playback state into the list before the list replaces the
            // service's one.
            newList.playerState = audioService.getState();
        }
        // The start position is reset so the handover does not resume partway into a track.
        audioService.setPlaylist(newList);
        audioService.startPosition = 0;
    }

    /**
     * Negative positions, such as a row without a position, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) return;
        playTrackAt(position);

        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * False without a cache service or with an empty name; otherwise the service resolves the path
     * and the file is checked on disk.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Background pass that brings cache states in line with the files on disk and with what the
     * service is playing. It reads the activity's fields directly, checks isCancelled between
     * items, and returns whether anything changed so onPostExecute can redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio549797 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist activityPlaylist = activity.playlist;
            boolean changed = false;
            if (activityPlaylist != null && activity.audioCacheService != null) {
                String storageState = Environment.getExternalStorageState();
                // Read-only storage still counts, since existing cached files can be found there.
                boolean canSaveFiles = Environment.MEDIA_MOUNTED.equals(storageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                boolean canDownload = DownloadPolicy.canDownloadNow();

                if (activity.audioService != null) {
                    // When the service plays another list, currentItem is the empty item, and the
                    // later checks also test serviceCurrent, so no row is treated as current.
                    boolean serviceCurrent = activity.playlist.isSame(activity.audioService.getPlaylist());
                    AudioItem currentItem = (serviceCurrent) ? activity.audioService.getCurrentItem() : AudioItem.emptyItem();

                    int listCount = activity.playlist.size();
                    for (int itemIndex = 0; itemIndex < listCount && !isCancelled(); itemIndex++) {
                        AudioItem albumItem = activity.playlist.getItem(itemIndex);
                        if (albumItem == null) continue;
                        String albumURI = albumItem.uri;
                        // Uris are compared after normalizeUri and ignoring case, so two spellings
                        // of the same address match.
                        boolean actionItemCurrent = (currentItem != null && albumItem.uri != null && currentItem.uri != null)
                                && (AudioItem.normalizeUri(albumItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri)));

                        if (activity.audioCacheService.isTracked(albumURI)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(albumURI);
                            // A saved item whose file is gone, or unreachable because storage is
                            // unavailable, loses its merge flag.
                            if (cacheItem.saved) {
                                if (!(canSaveFiles && activity.cacheFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setMerge(albumURI, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A downloaded but unsaved item is marked for merge when its file
                                // exists and reset to NONE when it does not; either way the list
                                // needs a redraw.
                                if (canSaveFiles && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setMerge(albumURI, true);
                                } else {
                                    activity.audioCacheService.setStatus(albumURI, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items start downloading when the download policy allows it
                            // now, and only for downloadable, non-live tracks.
                            if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                if (albumItem.isDownloadable() && !albumItem.trackType.isLiveStream()) {
                                    activity.audioCacheService.download(albumItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!serviceCurrent || !actionItemCurrent)) {
                                // An item still marked PLAYING or STREAMING that the service no
                                // longer plays is set to STOPPED.
                                activity.audioCacheService.setStatus(albumURI, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current row gets STREAMING or PLAYING while the service plays, or
                        // PAUSED while paused; a stopped service leaves it as it is.
                        if (serviceCurrent && actionItemCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) activity.audioCacheService.setStatus(albumURI, CacheItem.CacheState.STREAMING);
                                else activity.audioCacheService.setStatus(albumURI, CacheItem.CacheState.PLAYING);
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(albumURI, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }

                } else {
                    // Without a playback service only the file checks run; no playing state can be
                    // set.
                    int listCount = activity.playlist.size();
                    for (int itemIndex = 0; itemIndex < listCount && !isCancelled(); itemIndex++) {
                        AudioItem albumItem = activity.playlist.getItem(itemIndex);
                        if (albumItem != null) {
                            String albumURI = albumItem.uri;
                            if (activity.audioCacheService.isTracked(albumURI)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(albumURI);
                                if (cacheItem.saved) {
                                    // A saved item whose file is still there needs no change and
                                    // does not count toward changed.
                                    if (canSaveFiles && activity.cacheFileExists(cacheItem.fileName)) continue;
                                    activity.audioCacheService.setMerge(albumURI, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                                    if (canSaveFiles && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setMerge(albumURI, true);
                                    } else {
                                        activity.audioCacheService.setStatus(albumURI, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only for a pass that was not cancelled and changed something.
         */
        @Override
        protected final void onPostExecute(Object value) {
            Boolean changed = (Boolean) value;

            if (isCancelled() || !changed) return;
            if (activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Builds the long-press menu; the group ID names the action and the item ID carries the track
     * index, and onContextItemSelected decodes both.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) return;
        AudioItem item = playlist.getItem(index);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else menu.setHeaderTitle(R.string.audio_context_menu_title);

        // The ringtone entry needs both the enabled flag and a phone radio.
        if (ringtoneMenuEnabled && isCellular()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Inflates the player controls, wires the buttons, sets up the list, restores dialog and menu
     * state from the bundle, and then starts loading the playlist unless the playlist manager is
     * already busy.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio549797_activity_title);

        // The buttons are looked up after the stub is inflated, because the stub's layout replaces
        // it in the view tree; an inflation that yields nothing hides the stub.
        ViewStub inflateSpot = findViewById(R.id.music_controls);
        if (inflateSpot != null) {
            inflateSpot.setLayoutResource(R.layout.music_controls);
            inflateSpot.setInflatedId(View.NO_ID);
            View inflated = inflateSpot.inflate();
            if (inflated == null) inflateSpot.setVisibility(View.GONE);
        }

        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton button = findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);
        button = findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);
        button = findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        // Fixed size lets the RecyclerView skip re-measuring itself when rows change.
        playlistView = findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Compares the full class name with the package name plus "." plus each array entry; the
        // first match's position is stored. Example: entry "Audio549797" in package p matches
        // "p.Audio549797".
        if (activityIndex == -1) {
            activityIndex = -1;
            String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
            String baseClass = getClass().getName();
            String mainName = getPackageName() + ".";
            int classIndex = 0;
            for (String activityClass : activityClasses) {
                if (baseClass.equals(mainName + activityClass)) {
                    activityIndex = classIndex;
                    break;
                }
                classIndex++;
            }
        }

        boolean restoringState = false;
        // restoringState is true when the info dialog was showing or a fetch was pending, which
        // later forces a fresh playlist load.
        if (icicle != null) {
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            restoringState = showingTrackInfo;
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = icicle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) restoringState = true;
            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
            statusText = icicle.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            progressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
            needRefresh = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");

        }
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // A launch intent can ask for a track to start playing once the playlist and service
            // are ready.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayFirst = false;
        // While the manager is loading, no new request is sent; its broadcast delivers the list
        // once the receiver is registered in onStart.
        if (!Audio549797_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefresh = true;
                // Cached lists up to one day old are reused.
                // A restore that was showing or fetching track info passes 0 instead.
                long maxAgeMS = (!showingTrackInfo && !restoringState) ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAgeMS);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio549797/playlist_992289_850642_549797";
                builder.source = Playlist.PlaylistBuilder.ResourceSource.RESOURCES;
                Resources resources = getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio549797_track_files),
                        resources.getStringArray(R.array.Audio549797_track_titles),
                        resources.getStringArray(R.array.Audio549797_track_descriptions),
                        resources.getStringArray(R.array.Audio549797_track_types));
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.playOrder = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // The restored bundle already supplies both flags, so they are computed only on a
            // fresh start; an expansion in progress shows the spinner.
            if (icicle == null) playlistExpandable = needRefresh = Playlist.isExpandable(this);
            if (Audio549797_PlaylistManager.isExpanding(this)) startRefreshSpinner();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // Records the current display rotation.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) lastRotation = defaultDisplay.getRotation();

        // Theme colors apply until onToolbarSwatchReady supplies a palette color.
        applyThemeColor(-1);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio549797_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker with the "material" argument whether the parent activity can be
        // reached.
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A background color of -1 means none is supplied and the controls keep their background; the
     * palette color, possibly -1, then re-themes the icons.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int paletteColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
        }

        applyThemeColor(paletteColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Fills the info dialog before it is shown, or, for the progress dialog, starts the metadata
     * fetch for pendingTrackItem; because prepare also runs when a recreated activity re-shows a
     * dialog, a restored fetch starts again here.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView view = trackInfoView.findViewById(R.id.title_text);
                    // An empty or missing title shows the track_has_no_title string instead.
                    if (view != null) view.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

                    View titleSection = trackInfoView.findViewById(R.id.artist_heading);
                    View titleUnderline = trackInfoView.findViewById(R.id.artist_line);
                    view = trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section (artist, album, year, stream stats, description) shows
                    // its heading, divider and text when the value is non-empty, and hides all
                    // three otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (titleSection != null) titleSection.setVisibility(View.VISIBLE);
                        if (titleUnderline != null) titleUnderline.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (titleSection != null) titleSection.setVisibility(View.GONE);
                        if (titleUnderline != null) titleUnderline.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }

                    titleSection = trackInfoView.findViewById(R.id.album_heading);
                    titleUnderline = trackInfoView.findViewById(R.id.album_line);
                    view = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (titleSection != null) titleSection.setVisibility(View.VISIBLE);
                        if (titleUnderline != null) titleUnderline.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (titleSection != null) titleSection.setVisibility(View.GONE);
                        if (titleUnderline != null) titleUnderline.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }

                    titleSection = trackInfoView.findViewById(R.id.year_heading);
                    titleUnderline = trackInfoView.findViewById(R.id.year_line);
                    view = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (titleSection != null) titleSection.setVisibility(View.VISIBLE);
                        if (titleUnderline != null) titleUnderline.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (titleSection != null) titleSection.setVisibility(View.GONE);
                        if (titleUnderline != null) titleUnderline.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }

                    titleSection = trackInfoView.findViewById(R.id.shoutcast_heading);
                    titleUnderline = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (titleSection != null) titleSection.setVisibility(View.VISIBLE);
                        if (titleUnderline != null) titleUnderline.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (titleSection != null) titleSection.setVisibility(View.GONE);
                        if (titleUnderline != null) titleUnderline.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }

                    titleSection = trackInfoView.findViewById(R.id.description_heading);
                    titleUnderline = trackInfoView.findViewById(R.id.description_line);
                    view = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (titleSection != null) titleSection.setVisibility(View.VISIBLE);
                        if (titleUnderline != null) titleUnderline.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable, so it runs
                            // after the pending layout gives the scroll view its height.
                            final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (titleSection != null) titleSection.setVisibility(View.GONE);
                        if (titleUnderline != null) titleUnderline.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }
                }
                break;

            // Live streams go through StreamInfoTask, assets through AssetInfoTask, and other uris
            // through UrlInfoTask; each result or failure closes the progress dialog on the UI
            // thread and opens the info dialog or clears the state.
            case DIALOG_GET_TRACK_INFO:
                if (pendingTrackItem != null) {
                    MetadataInterface.Callback callback;
                    final AudioItem currentItem = pendingTrackItem;
                    if (currentItem.trackType.isLiveStream()) {
                        // A stream whose last lookup failed is not queried again and is shown
                        // without stats.
                        if (isNewBadHtml(currentItem.uri)) {
                            callback = new MetadataInterface.Callback() {

                                @Override
                                public void onDone(final ListenerStats stats) {
                                    // A null or none result records the uri, so the next request
                                    // for this stream skips the network lookup.
                                    if (stats == null || stats == ListenerStats.none()) lastBadHtml = currentItem.uri;
                                    showTrackInfo(currentItem, stats);
                                }

                                @Override
                                public void onCancelled() {
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    if (uiHandler != null) {
                                        uiHandler.post(new Runnable() {

                                            @Override
                                            public final void run() {
                                                removeDialog(DIALOG_GET_TRACK_INFO);
                                                trackInfoAlbum = trackInfoArtist = trackInfoYear = lastBadHtml = "";
                                                showingTrackInfo = false;
                                            }
                                        });
                                    }
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{currentItem.uri});
                        } else {
                            // This stream already failed; show the info without listener stats.
                            showTrackInfo(currentItem, ListenerStats.none());
                        }
                    } else {
                        // For file tracks the callback ignores the stats and shows the fields of
                        // the pending item, with the stream-stats section empty.
                        callback = new MetadataInterface.Callback() {

                            @Override
                            public void onDone(final ListenerStats stats) {
                                trackInfoTask = null;
                                // The item is read and cleared before posting, so a second
                                // callback finds nothing pending.
                                final AudioItem item = pendingTrackItem;
                                pendingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {

                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                            trackInfoAlbum = item.album;
                                            trackInfoArtist = item.artist;
                                            trackInfoYear = item.year;
                                            trackInfoDescription = item.description;
                                            trackInfoTitle = item.title;
                                            trackInfoShoutcast = "";
                                            lastBadHtml = "";
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onCancelled() {
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {

                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                            trackInfoAlbum = trackInfoArtist = trackInfoYear
                                                    = trackInfoShoutcast = trackInfoTitle = lastBadHtml = "";
                                            showingTrackInfo = false;
                                        }
                                    });
                                }
                            }
                        };
                        // Asset tracks are opened through the asset manager, prefixed with the
                        // playlist folder when there is one.
                        if (currentItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String filename = currentItem.uri;
                                // A screen restored before its playlist is back has no folder yet.
                                String assetFolder = (playlist != null) ? playlist.folder : null;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    filename = assetFolder + "/" + filename;
                                }
                                // openFd throws IOException for a missing asset or one that cannot
                                // be opened as a file descriptor, such as a compressed entry.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            } catch (IOException e) {
                                // On failure the dialog still shows the title and description
                                // known from the playlist, with the other fields empty.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {

                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                            trackInfoAlbum = trackInfoArtist = trackInfoYear
                                                    = trackInfoShoutcast = lastBadHtml = "";
                                            trackInfoTitle = currentItem.title;
                                            trackInfoDescription = currentItem.description;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other track is read from its uri.
                            UrlInfoTask urlTask = new UrlInfoTask(callback);
                            trackInfoTask = urlTask;
                            urlTask.execute(new String[]{currentItem.uri});

                        }
                    }
                } else {
                    // No pending item, as after the fetch was cancelled, so the progress dialog is
                    // removed instead of showing stale info.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {

                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Creates the two dialogs; removeDialog is used elsewhere so each showDialog builds a fresh
     * one and runs prepare again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
                // its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    default:
                                        // Closing the dialog clears the flag, so recreation does
                                        // not reopen it.
                                        showingTrackInfo = false;
                                        break;
                                }
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();


            case DIALOG_GET_TRACK_INFO:
                // Indeterminate, since the tasks report no progress amount.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running task with interruption and removes the
                        // dialog; with no task running, the dialog is simply dismissed.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Fills the dialog fields for a live stream. With stats, five lines follow: online or offline
     * (status nonzero means online), current and unique listeners, peak, maximum and bitrate;
     * without stats the stats text is empty. Artist, album and year are cleared.
     */
    private void fillStreamTrackInfo(AudioItem item, ListenerStats stats) {
        String shoutcastText;
        if (stats != null && stats != ListenerStats.none()) {
            String nl = System.getProperty("line.separator");
            // Example: item title "Radio" and song "Tune" give "Radio", two line separators, then
            // "Tune"; an empty song title leaves just "Radio".
            trackInfoTitle = (stats.getSongTitle().length() > 0) ? item.title + nl + nl + stats.getSongTitle() : item.title;
            shoutcastText = getString((stats.status != 0) ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + nl
                    + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + nl
                    + getString(R.string.metadata_peak_listeners, stats.peakListeners) + nl
                    + getString(R.string.metadata_max_listeners, stats.maxListeners) + nl
                    + getString(R.string.metadata_bitrate, stats.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task state at once, then swaps the progress dialog for the info dialog on the UI
     * thread, opening the info scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null)
            uiHandler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    fillStreamTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
    }

    /**
     * Clears the task state, as showTrackInfo does before a result is shown.
     */
    void resetTrackInfoState() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Opens the info dialog at its top once its fields are set.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * A track shown without a stream lookup clears the remembered failing stream.
     */
    void startTrackInfoDisplay() {
        lastBadHtml = "";
    }

    /**
     * Shows share as an always-visible action with its icon, or removes it; keeps the refresh item
     * only when the playlist can be refreshed, and starts a spinner requested before the menu
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareActionItem = menu.findItem(R.id.share);
            if (shareActionItem != null) {
                shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareActionItem != null) {
                    shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else menu.removeItem(R.id.share);

        // The item must be stored before startRefreshSpinner runs, since that method expands it.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) startRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio items that match the stored shuffle and repeat modes each time the menu
     * opens, so the menu reflects changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (modeMenuItem != null) {
            SubMenu modeMenu = modeMenuItem.getSubMenu();
            if (modeMenu != null) {
                Playlist.PlayOrder playMode = getShuffleMode();
                MenuItem menuItem = modeMenu.findItem((playMode == Playlist.PlayOrder.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) menuItem.setChecked(true);
            }
        }

        modeMenuItem = menu.findItem(R.id.repeat_mode);
        if (modeMenuItem != null) {
            SubMenu modeMenu = modeMenuItem.getSubMenu();
            if (modeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem menuItem = modeMenu.findItem(id);
                if (menuItem != null) menuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * On return to the activity, an expandable list is refreshed from the manager's last status:
     * after an expansion the list is expanded again, after a save it is loaded if under a day old;
     * other statuses send nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio549797_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) expandPlaylist();
            else if (status == PlaylistStatus.SAVED) loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    /**
     * Cancels a running info fetch with interruption and drops the service reference before the
     * base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Binds both services and registers the three receivers with the local broadcast manager, each
     * only if not already done, then refreshes the controls; until the playback connection arrives
     * they show the idle state.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The cache service is bound in the same guarded step, so both bindings are undone
        // together in onStop.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.welvevex.newalbum.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.welvevex.newalbum.extra.PLAYER_TYPE", 0);
            bindService(intent,
                    playbackConnection,
                    Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created once per start; onStop unregisters them and sets the fields back
        // to null.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welvevex.newalbum.broadcast.STATE_CHANGED");
            filter.addAction("com.welvevex.newalbum.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.welvevex.newalbum.broadcast.POSITION_CHANGED");
            filter.addAction("com.welvevex.newalbum.broadcast.TRACK_CHANGED");
            filter.addAction("com.welvevex.newalbum.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welvevex.newalbum.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.welvevex.newalbum.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welvevex.newalbum.Audio549797.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.welvevex.newalbum.Audio549797.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.welvevex.newalbum.Audio549797.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.welvevex.newalbum.Audio549797.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.welvevex.newalbum.Audio549797.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The connection callback refreshes again once the service is bound.
        refreshPlaybackUi();
    }

    /**
     * Connection to the playback service: stores it, refreshes the controls, blinks if paused on
     * our list, reconciles which playlist object both sides hold, then runs any pending autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A pause on our own playlist restarts the blinking time label after recreation.
            if ((audioService != null) && isCurrentPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // When the service already has a matching list, the activity adopts that object,
                // so index and state changes on either side are shared.
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSame(serviceList)) {
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        PlaylistAdapter adapter;
                        adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(serviceList);
                    }
                } else {
                    // A service with no list or an empty one receives ours, starting from the
                    // beginning without resume.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                }
                // Autoplay runs here when the playlist arrived before the service connected.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Saves the scroll row and playlist position each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds, unregisters receivers, drops cached views and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Skipping the save while the manager is busy leaves its own save or expansion to finish.
        if (playlistExpandable && !Audio549797_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both connections are unbound together because onStart binds them together.
        if (serviceBound) {
            unbindService(playbackConnection);
            unbindService(cacheConnection);
            cacheBound = false;
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // These views are looked up again after restart.
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * Marks that a configuration change is retaining state; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the track-info and menu state under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Handles the options menu; matched decides whether the item is also passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean matched = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                matched = true;
                // Scrolls to the service's current track only when it plays this playlist, is not
                // stopped and has an index; otherwise a toast explains there is none.
                if (isCurrentPlaying() && !audioService.isStopped() && audioService.getPlaylist().getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.refresh:
                matched = true;
                savePlaybackState();
                expandPlaylist();

                eventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                matched = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Share text prefers the service's now-playing text plus a shareable uri; without a
            // prepared service it describes our current track; if both are empty it names this
            // activity.
            case R.id.share: {
                String shareMessage = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.hasShareableUri()) {
                        if (shareMessage.length() > 0) shareMessage += " ";
                        shareMessage += playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem trackItem = playlist.getCurrentItem();
                    shareMessage = describeTrack(trackItem);
                }

                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, ActivityNames.getName(this, activityIndex));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(sendIntent);
                matched = true;
                break;
            }
            // The shuffle items do not set matched, so the base class also receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
                break;

            // Repeat changes are applied only when a playlist exists.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    matched = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    matched = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    matched = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            default:
                break;
        }
        // Unhandled items fall through to the base class.
        return (matched) ? true : (super.onOptionsItemSelected(item));
    }

    /**
     * Request code 50 is the return from the write-settings screen; resultCode is not consulted,
     * the grant is read again instead and the pending set-as resumes if it is there.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingSetAsType != -1) {
                    requestSetAs(permissionRequestCode, pendingSetAsType);
                }
            } else {
                permissionRequestCode = -1;
                pendingSetAsType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 are the set-as requests; a grant runs setAs with the stored track index, and an
     * empty result array, as for an interrupted request, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAs(pendingSetAsType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAs(pendingSetAsType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAs(pendingSetAsType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Any outcome clears the pending request.
        permissionRequestCode = -1;
        pendingSetAsType = -1;
    }

    /**
     * Handles the player buttons; previous and next drive the service when it plays this playlist,
     * and otherwise only move the local selection.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        // Play hands our playlist to the service and plays its current index, or 0 when there is
        // no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.welvevex.newalbum.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.welvevex.newalbum.extra.PLAYER_TYPE", 0);
                startService(intent);
                eventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Without our list playing, the selection moves locally and the list redraws so the
            // highlighted row follows.
            if (isCurrentPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between sequential and shuffle with a confirming toast.
            if (getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a toast.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Decodes a context-menu choice: the item ID is the track index and the group ID the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        // An ID of -1 means no track index was attached, so the base class handles it.
        if (trackIndex == -1) return super.onContextItemSelected(item);

        // Dispatch on the group ID set when the context menu was built.
        Intent intent = null;
        boolean showLabel = false;
        int groupOrder = item.getGroupId();
        // Groups 1 to 4 and 6 come from onItemContextMenu; groups 11 to 19 cover download, cancel
        // and playback actions handled below.
        switch (groupOrder) {
            case 1:        // Ringtone.
                if (ringtoneMenuEnabled) {
                    // With the settings grant already present the storage permission is checked
                    // next; otherwise the write-settings screen is requested first.
                    if (canWriteSettings()) requestSetAs(1, trackIndex);
                    else requestWriteSettingsThenSetAs(1, trackIndex);
                    return true;
                }
                break;

            case 2:        // Notification tone.
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) requestSetAs(2, trackIndex);
                    else requestWriteSettingsThenSetAs(2, trackIndex);
                    return true;
                }
                break;

            case 3:        // Alarm tone.
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) requestSetAs(3, trackIndex);
                    else requestWriteSettingsThenSetAs(3, trackIndex);
                    return true;
                }
                break;

            // Shares the chosen track's description; a missing playlist or item shows a toast and
            // falls through to the final return.
            case 4:        // Share.
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            String shareMessage = describeTrack(trackItem);

                            if (shareMessage.length() == 0) {
                                shareMessage = getString(R.string.listening_to, ActivityNames.getName(this, activityIndex));
                            }

                            intent = new Intent();
                            intent.setAction(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // Opens the progress dialog, whose prepare step starts the fetch for this item.
            case 6:        // Track Information.
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(trackIndex);
                    if (infoItem != null) {
                        pendingTrackItem = infoItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                return true;

            // Downloads a track and plays it when done: the cache service receives a PendingIntent
            // for the play action that carries the track index, playlist ID, manager prefix, title
            // and a nested load intent for the playlist file.
            case 11:
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(trackIndex);
                    if (playItem != null && playItem.isDownloadable() && !playItem.trackType.isLiveStream()) {
                        // Fresh request codes keep each PendingIntent distinct, since the system
                        // reuses a PendingIntent whose request code and intent match an existing
                        // one.
                        int requestCode = IdGenerator.next();
                        String playlistTitle = playItem.title;
                        Intent playIntent = new Intent("com.welvevex.newalbum.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.welvevex.newalbum.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.welvevex.newalbum.extra.PLAYER_TYPE", 0);
                        playIntent.putExtra("com.welvevex.newalbum.extra.PLAYLIST_ID", playlist.playlistId);
                        playIntent.putExtra("com.welvevex.newalbum.extra.PLAYLIST_MANAGER_PREFIX", Audio549797_PlaylistManager.getActionPrefix());
                        if (playlistTitle != null && !playlistTitle.isEmpty()) {
                            playIntent.putExtra("com.welvevex.newalbum.extra.TITLE", playlistTitle);
                        }
                        // The nested load intent lets the playback service reload this playlist
                        // file when the download finishes.
                        Intent loadIntent = Audio549797_PlaylistManager.createLoadIntent(this, "Audio549797_playlist.json");
                        playIntent.putExtra("com.welvevex.newalbum.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // Without a bound cache service the same request goes out as a DOWNLOAD
                        // intent with the autoplay extras.
                        if (audioCacheService != null) {
                            audioCacheService.download(playItem.uri, false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.welvevex.newalbum.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.welvevex.newalbum.extra.FROM_URI", playItem.uri);
                            downloadIntent.putExtra("com.welvevex.newalbum.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.welvevex.newalbum.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        showLabel = true;
                    }
                }
                break;

            // Plain download of a downloadable, non-live track, through the bound service or a
            // DOWNLOAD intent.
            case 12:
                if (playlist != null) {
                    AudioItem albumItem = playlist.getItem(trackIndex);
                    if (albumItem != null && albumItem.isDownloadable() && !albumItem.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(albumItem.uri);
                        } else {
                            intent = new Intent("com.welvevex.newalbum.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.welvevex.newalbum.extra.FROM_URI", albumItem.uri);
                            intent.putExtra("com.welvevex.newalbum.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;

            // Cancels a track's download through the file downloader, passing the uri, the current
            // time and the cache file name.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem itemToCancel = playlist.getItem(trackIndex);
                    if (itemToCancel != null) {
                        String cancelUri = itemToCancel.uri;
                        if (audioCacheService.cacheMap != null && cancelUri != null && cancelUri.length() > 0) {
                            CacheItem.CacheState state = audioCacheService.cacheMap.getState(cancelUri);
                            // Only queued or downloading entries can be cancelled; other states
                            // send nothing.
                            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.welvevex.newalbum.FileDownloader.action.CANCEL",
                                        null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.welvevex.newalbum.extra.FROM_URI", cancelUri);
                                cancelIntent.putExtra("com.welvevex.newalbum.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.welvevex.newalbum.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFile);
                                audioCacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;

            // Both groups play the chosen track.
            case 14:
            case 15:
                showLabel = true;
                playTrackAt(trackIndex);
                break;

            // Pauses only when the service plays this playlist and this track is its current one.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            // Stops under the same condition as pause.
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            // Restarts a track from zero: the playing track is sought to 0 and its stored value
            // reset; any other track only has its stored value reset. The list redraws when
            // something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean hasChanged = false;
                    if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) audioCacheService.setItemValue(playlist.getUri(trackIndex), 0);
                        hasChanged = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemValue(playlist.getUri(trackIndex), 0);
                            hasChanged = true;
                        }
                    }
                    if (hasChanged) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                return true;

            // Deletes the cached file through the bound service or a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(trackItem.uri);
                        } else {
                            intent = new Intent("com.welvevex.newalbum.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.welvevex.newalbum.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
        // Reached only by groups that break out of the switch.
        if (showLabel) {
            eventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Mirrors playback broadcasts from the service into the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored so this screen only shows its own
            // playback.
            if (!isCurrentPlaying()) return;
            if ("com.welvevex.newalbum.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.welvevex.newalbum.extra.STATE");
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Stopped resets progress and buttons, and blanks a real title while leaving a
                    // no_track title as is.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the pause button early, so the user can stop a slow start.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // Playing does a full refresh, which also restarts the progress loop.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Every state change redraws the rows, whose look depends on playback state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.welvevex.newalbum.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only once the seek bar has been found.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.welvevex.newalbum.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.welvevex.newalbum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track; a new text arriving while stopped blanks a real
                // title instead of showing it.
                String text = intent.getStringExtra("com.welvevex.newalbum.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null)
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.welvevex.newalbum.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.welvevex.newalbum.broadcast.ERROR".equals(action)) {
                // Error messages replace the title line.
                String error = intent.getStringExtra("com.welvevex.newalbum.extra.ERROR_MESSAGE");
                if (error != null) setTrackTitle(error);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welvevex.newalbum.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.welvevex.newalbum.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Applies results from the playlist manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welvevex.newalbum.Audio549797.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isServiceList;
                Playlist.RepeatMode repeatMode;
                Playlist.PlayOrder playOrder;
                // Computed before the playlist field changes: true when the service has no list or
                // is following our old one, so it should follow the new one too.
                isServiceList = (audioService != null)
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));

                repeatMode = getRepeatMode();
                playOrder = getShuffleMode();
                Playlist newList = Audio549797_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    // The manager's list replaces ours and takes the stored repeat and shuffle
                    // preferences before it is synced and shown.
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // Saved back so the file carries the applied modes.
                    savePlaylist();
                    if (isServiceList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if ((audioService != null) && isCurrentPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }

            } else if ("com.welvevex.newalbum.Audio549797.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With nothing loadable saved, the list is built from the resource arrays.
                expandPlaylist();
            } else if ("com.welvevex.newalbum.Audio549797.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED, without the save, since the expand request
                // already asked the manager to save.
                boolean isServiceList;
                Playlist.RepeatMode repeatMode;
                Playlist.PlayOrder playOrder;
                isServiceList = (audioService != null)
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));

                repeatMode = getRepeatMode();
                playOrder = getShuffleMode();
                Playlist newList = Audio549797_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (isServiceList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when no list was delivered.
                stopRefreshSpinner();
            } else if ("com.welvevex.newalbum.Audio549797.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.welvevex.newalbum.Audio549797.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only a failed expansion needs handling here: it stops the spinner.
                String statusName = intent.getStringExtra("com.welvevex.newalbum.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:

                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
