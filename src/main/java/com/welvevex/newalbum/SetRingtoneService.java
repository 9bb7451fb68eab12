/*
 * Handles each request on the IntentService worker thread. It picks the public folder and label
 * from the sound type, opens the track from the playlist's assets or its URL, and writes a copy
 * into shared storage with a media store row. It then makes that row the system default for the
 * type. On Android 10 and later the row is inserted first and its stream filled; earlier releases
 * write the file directly and register its path. Every outcome is a local broadcast, and any
 * IOException or RuntimeException becomes the error broadcast with a readable message.
 */
package com.welvevex.newalbum;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * <p>An {@link IntentService} that copies a track into the public ringtones, notifications or
 * alarms folder, registers it in the media store and makes it the default sound of that type.</p>
 * <p>The request carries the Extras com.welvevex.newalbum.SetRingtoneService.AUDIO_ITEM (AudioItem),
 * .AUDIO_FOLDER (asset folder of the playlist) and .RINGTONE_TYPE (a RingtoneManager type).
 * The result is the local broadcast com.welvevex.newalbum.SetRingtoneService.RINGTONE_SET, or
 * .ERROR with the Extra .ERROR_MESSAGE (String).</p>
 */
public class SetRingtoneService extends IntentService {
    /**
     * The name is given to the IntentService worker thread.
     */
    public SetRingtoneService () {
        super("SetRingtoneService");
    }

    /**
     * Set in onCreate, which runs before any onHandleIntent.
     */
    LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate () {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent (Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.welvevex.newalbum.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.welvevex.newalbum.SetRingtoneService.AUDIO_FOLDER");
        // A missing type defaults to TYPE_RINGTONE. Any type other than notification or alarm also
        // gets the ringtones folder and label.
        int type = intent.getIntExtra("com.welvevex.newalbum.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        String directory = Environment.DIRECTORY_RINGTONES;
        // Chosen before the try block, so the error message can name the sound type even when
        // copying fails.
        int labelResId = R.string.ringtone;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            labelResId = R.string.notification_sound;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            labelResId = R.string.alarm_sound;
        }

        try {
            // The copy keeps the URI's last path segment as its name: a track ending in song.mp3
            // is saved as song.mp3, and its MIME type is guessed from that extension.
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            // Exactly one of the three flags is true for the three known types. Any other type
            // sets all three to false.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

            // Assets are read from the playlist's folder; URL tracks are fetched with an HTTP GET.
            InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri)
                    : new URL(item.uri).openStream();
            Uri uri;
            try {
                // API 29 is Android 10, where RELATIVE_PATH exists and apps cannot write to public
                // folders directly.
                if (Build.VERSION.SDK_INT >= 29) {
                    // Scoped storage: the media store creates the file in the public folder and
                    // hands out a stream to fill it.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    // If the insert fails, no bytes are copied and the null uri is reported below.
                    if (uri != null) copy(in, getContentResolver().openOutputStream(uri));
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    // The result of mkdirs is ignored: it returns false for a folder that already
                    // exists. A real failure shows up when the FileOutputStream cannot be opened.
                    dir.mkdirs();
                    File file = new File(dir, name);
                    // The file is written before its row is inserted, so the DATA column points at
                    // a complete file. A file of the same name is overwritten.
                    copy(in, new FileOutputStream(file));
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                }
            } finally {
                // Closes the source on every path; copy has already closed the destination.
                in.close();
            }
            // A null uri from either branch ends in the error broadcast through the catch below.
            if (uri == null) {
                throw new IOException(getString(R.string.unable_to_add_to_media_store, name));
            }

            // A SecurityException thrown here is a RuntimeException, so it ends in the error
            // broadcast like any copy failure.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            // Success carries no extras; receivers learn only that the default was set.
            broadcastManager.sendBroadcast(new Intent("com.welvevex.newalbum.SetRingtoneService.RINGTONE_SET"));
        } catch (IOException | RuntimeException e) {
            Intent broadcastIntent = new Intent("com.welvevex.newalbum.SetRingtoneService.ERROR");
            // The message joins the sound label with the exception's message, which may be null.
            broadcastIntent.putExtra("com.welvevex.newalbum.SetRingtoneService.ERROR_MESSAGE",
                    getString(R.string.unable_to_set_sound, getString(labelResId), e.getMessage()));
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Closes only the output, even on failure, and leaves the input for the caller to close.
     */
    private static void copy (InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
