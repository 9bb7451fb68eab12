/*
 * Drives SetRingtoneService from the album screen's context menu, through the permission checks,
 * to files copied into public sound folders, rows in the media store and default sounds set in
 * RingtoneManager. setUp mounts storage, grants WRITE_SETTINGS, launches the screen with its audio
 * services bound and collects the RINGTONE_SET and ERROR broadcasts. A test picks a menu item with
 * select, then runService reports whether the screen started the service and lets Host deliver the
 * request. The checks read the default sound URI back and follow it to its file.
 */
package com.welvevex.newalbum;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_SETTINGS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String SET = "com.welvevex.newalbum.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = "com.welvevex.newalbum.SetRingtoneService.ERROR";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private List<Intent> results;
    private Audio549797 activity;

    @Before
    public void setUp() {
        // External storage must read as mounted before the screen decides whether to start the
        // service.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(WRITE_SETTINGS);
        // Binding comes before launch so that the screen's binds connect to running services.
        activity = host.binding(AudioService.class, AudioCacheService.class).launch(Audio549797.class, null);
        // Registered after launch, so only the broadcasts from the requests a test makes are
        // collected.
        results = host.receiving(SET, ERROR);
    }

    private void select(int group, int track) {
        // The item id is the track index and the group id the sound kind. Group 2 is the
        // notification sound and group 3 the alarm sound, as the toast and ERROR texts in the
        // tests show.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        assertTrue(activity.onContextItemSelected(item));
    }

    /** Runs the requests the screen started; false when none of them is for SetRingtoneService. */
    private boolean runService() {
        boolean found = false;
        // Scans before host.run, which takes the intents off the started list.
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            found |= SetRingtoneService.class.getName().equals(started.getComponent().getClassName());
        }
        host.run();
        return found;
    }

    /** The file behind a media store row, checked to lie in the public folder of that name. */
    private File soundFile(Uri uri, String flag, String folder) {
        // Queries the file path and the given flag column of the row. The flag must be 1, for
        // example IS_NOTIFICATION for a notification sound.
        try (Cursor row = app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA, flag}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(1));
            File file = new File(row.getString(0));
            // The file must sit directly in the named folder under external storage, for example
            // the notifications folder.
            assertEquals(new File(Environment.getExternalStorageDirectory(), folder), file.getParentFile());
            return file;
        }
    }

    @Test
    public void notificationSoundFromMenuIsCopiedRegisteredAndMadeDefault() throws Exception {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Group 2, track 0 sets the notification sound from the first track, an asset.
        select(2, 0);
        assertTrue(runService());

        assertEquals(SET, results.get(0).getAction());
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        File file = soundFile(uri, MediaStore.Audio.Media.IS_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);
        // The copied file must match the track's asset byte for byte.
        try (InputStream asset = app.getAssets().open("Audio549797/playlist_992289_850642_549797/track1.wav")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(file.toPath()));
        }
    }

    @Test
    public void unmountedStorageAndLiveStreamAreRefusedWithToast() {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Track 2 is the live stream, which the screen refuses with a toast before any service
        // start.
        select(3, 2);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // Once storage is unmounted, even an asset track is refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(2, 0);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        // Neither refusal started the service.
        assertFalse(runService());
    }

    @Test
    public void storagePermissionIsRequestedAndTheSoundIsSetAfterTheGrant() {
        // Without WRITE_EXTERNAL_STORAGE the screen asks for it instead of starting the service.
        select(2, 0);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertFalse(runService());

        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // The permission is granted first and the result reported after, which makes the screen
        // start the request it held back.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(runService());
        assertEquals(SET, results.get(0).getAction());
    }

    @Test
    public void urlTrackIsFetchedOverHttpAndAFailedFetchReportsError() throws Exception {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        byte[] body = "RIFF-test-audio".getBytes("US-ASCII");
        // The fixed address is where the selected URL track is fetched from. This handler's
        // answers show up in the results checked below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        AtomicInteger requests = new AtomicInteger();
        server.createContext("/album/track2.wav", exchange -> {
            boolean found = requests.incrementAndGet() > 1; // the first request gets a 404
            // A response length of -1 means no body follows, as the HttpServer API defines it.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            select(3, 1);
            assertTrue(runService());
            // The failed fetch broadcasts ERROR with a message that names the alarm sound, and no
            // default alarm is set.
            assertEquals(ERROR, results.get(0).getAction());
            assertTrue(results.get(0).getStringExtra("com.welvevex.newalbum.SetRingtoneService.ERROR_MESSAGE")
                    .contains(activity.getString(R.string.alarm_sound)));
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

            // The same pick again now gets a 200, so results index 1 is RINGTONE_SET and the alarm
            // file holds exactly the served bytes.
            select(3, 1);
            assertTrue(runService());
            assertEquals(SET, results.get(1).getAction());
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
            assertArrayEquals(body, Files.readAllBytes(soundFile(uri, MediaStore.Audio.Media.IS_ALARM, Environment.DIRECTORY_ALARMS).toPath()));
        } finally {
            // Stopped in finally so the fixed port is freed even when an assertion fails.
            server.stop(0);
        }
    }
}
