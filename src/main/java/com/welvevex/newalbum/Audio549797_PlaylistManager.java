/*
 * Background IntentService that loads, expands and saves one shared Playlist. Queued LOAD, EXPAND
 * and SAVE intents are handled one at a time on its worker thread, and each outcome goes out as a
 * local broadcast. Each step records a PlaylistStatus in a volatile field and in private shared
 * preferences, so other components can check progress through the static readStatus helpers. The
 * loaded or expanded playlist lives in the static currentPlaylist, which EXPAND uses as its
 * template and SAVE writes out. CANCEL intents are acted on in onStartCommand, which flags or
 * cancels the active reader and builder.
 */
package com.welvevex.newalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.welvevex.newalbum.Playlist.PlaylistBuilder;
import com.welvevex.newalbum.Playlist.PlaylistBuilder.ResourceSource;
import com.welvevex.newalbum.Playlist.PlaylistReader;
import com.welvevex.newalbum.Playlist.PlaylistReader.ReadState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio549797_PlaylistManager extends IntentService {

	
	/**
	 * Name of the private preferences file that holds the persisted status. It is also the base of
	 * the action and broadcast names below.
	 */
	private static final String SHARED_PREFS_FILE = "com.welvevex.newalbum.Audio549797.PlaylistManager";
	private static final String PREFIX = SHARED_PREFS_FILE + ".";
	private static final String ACTION_PREFIX = PREFIX + "action.";
	/**
	 * Extras use their own base rather than PREFIX, so extra keys do not share the action and
	 * broadcast name prefix.
	 */
	private static final String EXTRA_PREFIX = "com.welvevex.newalbum.PlaylistManager.extra.";
	private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
	
	/**
	 * Preferences key under which setStatus stores the status enum name.
	 */
	private static final String KEY_STATUS = "STATUS";
	/**
	 * Extra carrying the status name on PLAYLIST_ERROR and PLAYLIST_NOT_LOADED broadcasts.
	 */
	private static final String STATUS = EXTRA_PREFIX + "STATUS";
	static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String FILENAME = EXTRA_PREFIX + "FILENAME";

	static final String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * Maximum age of a saved playlist for LOAD. Zero or less turns the staleness check off, and a
	 * missing extra means one day.
	 */
	static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String PLAYLIST_ERROR = BROADCAST_PREFIX + "ERROR";

	static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	
	/**
	 * Created in onCreate. Every result broadcast goes through it, so results reach only receivers
	 * in this process.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the reader of the current load or the writer of the current save. onStartCommand and
	 * onDestroy may mark it CANCELLED.
	 */
	private volatile PlaylistReader playlistLoader;
	private volatile PlaylistBuilder playlistExpander;
	/**
	 * Set only by a CANCEL intent and never cleared. Any LOAD or EXPAND that this instance handles
	 * afterwards reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives the service instance. LOAD, EXPAND and setCurrentPlaylist
	 * write it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio549797_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        // A zero max age means this intent loads the file however old it is.
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
	}

	public Audio549797_PlaylistManager() {
		super("Audio549797_PlaylistManager");
	}

	/**
	 * Returns the playlist only when the reader ended neither active nor FAILED and the file is
	 * within maxAge. It sets FRESH, STALE, NOT_FOUND or ERROR_LOADING. If the reader is still
	 * active or FAILED, it returns null and leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		playlistLoader = new PlaylistReader();
		if (playlistLoader != null) {
			try
			{
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isActive() && playlistLoader.state != ReadState.FAILED) {
					// Example: with maxAge 86,400,000 ms (one day), a timestamp 90,000,000 ms
					// before now gives an age above maxAge, so the status becomes STALE. A
					// timestamp after now gives a negative age, which is also STALE.
					long age = now - playlistLoader.timestamp;
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					result = new Playlist(playlistLoader, this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService learns of the playlist here, before onHandleIntent broadcasts
					// PLAYLIST_LOADED.
					AudioService.playlistLoaded(result);
				}
			}
			catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Reads the persisted status, so callers need only a context, not this instance. Returns
	 * UNKNOWN if nothing is stored. valueOf throws IllegalArgumentException for a stored name that
	 * is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(KEY_STATUS)) {
			result = PlaylistStatus.valueOf(
					sharedPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * Returns PREFIX, which begins both the action names and the broadcast names.
	 */
	public static String getActionPrefix() {
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	/**
	 * Writes pl to the app-private file filename, replacing earlier content. It ends with SAVED
	 * plus a PLAYLIST_SAVED broadcast, or with ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if (pl == null || "".equals(filename) || filename == null) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		
		// The save reuses the playlistLoader field. While the status is SAVING, onDestroy leaves
		// this writer's state alone.
		playlistLoader = new PlaylistReader(pl);
		if (playlistLoader == null) {
			return;
		}
		
		boolean success = true;
		
		try
		{
			playlistLoader.state = ReadState.RUNNING;
			DataOutputStream out = null;
			try
			{
				out = new DataOutputStream(
						new BufferedOutputStream(
								openFileOutput(filename, MODE_PRIVATE)));

				playlistLoader.write(out);
				playlistLoader.state = ReadState.FINISHED;
			}
			catch (IOException ex)
			{
				playlistLoader.state = ReadState.FAILED;
				// Rethrown so the outer catch records the failure after the stream is closed.
				throw ex;
			}
			finally
			{
				if (out != null)
				{
					// close sits in its own finally, so the file is closed even when flush throws.
					try
					{
						out.flush();
					}
					finally
					{
						out.close();
					}
				}
			}
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			success = false;
		}
		if (success)
		{
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(FILENAME, filename);
			broadcaster.sendBroadcast(intent);
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

	}
	
	/**
	 * Updates the field and persists the name with commit, which writes synchronously. readStatus
	 * in other components therefore sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
			if (sharedPrefsEditor != null) {
				sharedPrefsEditor.putString(KEY_STATUS, status.name());
				sharedPrefsEditor.commit();
			}
		}
	}

	/**
	 * Sends PLAYLIST_ERROR with the current status name, so setStatus must be called first.
	 * filename and playlistId are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio549797_PlaylistManager.STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Audio549797_PlaylistManager.FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Audio549797_PlaylistManager.PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus st = readStatus(ctx);
		return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus st = readStatus(ctx);
		return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);	
	}	
	
	@Override
	public void onDestroy() {
		// While the status is SAVING the reader is left as is. Otherwise a pending or running
		// reader is marked CANCELLED.
		if (status != PlaylistStatus.SAVING &&
				playlistLoader != null && 
				(playlistLoader.state == ReadState.PENDING || playlistLoader.state == ReadState.RUNNING)) {
			playlistLoader.state = ReadState.CANCELLED;
		}
		if (playlistExpander != null && 
				(playlistExpander.state == ResourceSource.PENDING || 
				playlistExpander.state == ResourceSource.RUNNING)) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}


	/**
	 * Runs on the worker thread, one queued intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		/* Results are broadcast locally to whoever is listening. */

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(FILENAME);
				// Defaults to one day when the extra is absent. createLoadIntent passes 0, which
				// disables the age check.
				long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist result = loadPlaylist(filename, maxAge);
				// The load counts as cancelled if CANCEL arrived, if the reader is still active,
				// or if a builder left over from an earlier expand was cancelled.
				if (cancelled || 
						(playlistLoader != null && playlistLoader.isActive()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else {
					if (result != null) {
						if (result != null) {
							Intent resultIntent = new Intent();
							resultIntent.setAction(PLAYLIST_LOADED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting, so receivers can fetch it at once
							// through getCurrentPlaylist.
							currentPlaylist = result;
							resultIntent.putExtra(FILENAME, filename);
							resultIntent.putExtra(PLAYLIST_ID, result.playlistId);
							broadcaster.sendBroadcast(resultIntent);
						}
					}
					else {
						// The status extra gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or
						// still LOADING when the reader ended FAILED without throwing.
						Intent resultIntent = new Intent();
						resultIntent.setAction(PLAYLIST_NOT_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						resultIntent.putExtra(Audio549797_PlaylistManager.STATUS, status.name());
						resultIntent.putExtra(FILENAME, filename);
						broadcaster.sendBroadcast(resultIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The current playlist is the template. Its id, name and source fields carry over
				// to the expanded playlist.
				Playlist template = currentPlaylist;
				if (template == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String tmplId = template.playlistId;
				Playlist result = null;
				// Each id names a string array resource, and an absent extra gives 0.
				int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
				int typesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(FILENAME);
				boolean save = false;
				// A null filename is not the empty string, so the save flag is still read.
				// savePlaylist then reports ERROR_SAVING for it.
				if (!"".equals(filename)) { // an empty filename means don't save
					save = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
				}
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, template.playlistId);
				}
				else if (template != null) { 
					Resources res = getResources();
					if (res != null) {
						playlistExpander = new PlaylistBuilder(template.playlistId, template.playlistName);
						if (playlistExpander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(typesResId);
							playlistExpander.sourceName = template.sourceName;
							playlistExpander.sourceType = template.sourceType;
							playlistExpander.sourceId = template.sourceId;
							playlistExpander.sourceExtra = template.sourceExtra;
							// Builds the expanded playlist's tracks from the four string arrays.
							result = playlistExpander.withResources(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, tmplId);
				}
				else if (result != null) {
					// AudioService receives the expanded playlist before the broadcast and before
					// any save.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.playlistExpanded(result);
					if (result != null) {
						Intent resultIntent = new Intent();
						resultIntent.setAction(PLAYLIST_EXPANDED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = result;
						resultIntent.putExtra(Audio549797_PlaylistManager.PLAYLIST_ID, result.playlistId);
						broadcaster.sendBroadcast(resultIntent);
					}
					// The save runs on the same worker thread, so after EXPANDED the status moves
					// to SAVING and then to SAVED or ERROR_SAVING.
					if (save) {
						savePlaylist(result, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, tmplId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds. A null playlist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(FILENAME);
				Playlist pl = currentPlaylist;
				savePlaylist(pl, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				/*
				 * Cancellation is handled in onStartCommand.
				 */
			}
		}
		
	}

	/**
	 * Runs on the main thread as each intent arrives. The volatile flag and states it sets are
	 * seen by the worker thread while an earlier intent is still being handled.
	 */
	@Override
	/* Handles cancel requests as soon as they arrive, before queued intents are processed. */
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = ReadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// The cancel intent is still passed to super, which queues it, and onHandleIntent
				// then does nothing for CANCEL.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
