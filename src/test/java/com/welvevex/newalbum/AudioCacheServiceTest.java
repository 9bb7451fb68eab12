/*
 * Robolectric tests of the download cache service against a local HTTP server that answers every
 * path. Paths ending in .html get a short text/html body, and all others get a 5000-byte audio
 * body. Broadcasts under the AudioCache.broadcast prefix are collected in arrival order, and
 * names() strips the prefix so sequences can be compared. AsyncTask work runs directly on the
 * submitting thread, so each test drives the service with onStartCommand and then host.run.
 * tearDown clears every cache name the tests use from the static registry, so no map carries over
 * into another test.
 */
package com.welvevex.newalbum;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * P prefixes actions and extras, and B prefixes the service's broadcasts.
     */
    private static final String P = "com.welvevex.newalbum.";
    private static final String B = P + "AudioCache.broadcast.";
    /**
     * Only the length of this body is compared with the cached file.
     */
    private final byte[] wav = new byte[5000];
    private final Host host = new Host();
    /**
     * Registered at construction, before setUp, so every listed broadcast is recorded from the
     * start of each test.
     */
    private final List<Intent> received = host.receiving(B + "DOWNLOADING", B + "DOWNLOADED", B + "ALREADY_IN_CACHE", B + "DELETED", B + "LOADED", B + "SAVED", B + "ERROR");
    private String acceptHeader;
    private Application app;
    private HttpServer server;
    private String url;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which is read back from the bound address to
        // build url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Keeps the Accept header of the latest request so a test can check what a download
            // asks for.
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html" : "audio/wav");
            // The declared length matches the body exactly: 5 bytes for "<p/>\n" and 5000 for
            // audio.
            exchange.sendResponseHeaders(200, html ? 5 : wav.length);
            exchange.getResponseBody().write(html ? "<p/>\n".getBytes() : wav);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/album/track2.wav";
        // AsyncTask background work runs on the thread that submits it instead of a pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        for (String name : new String[]{"audio_cache.dat", "test_cache.dat", "old_cache.dat", "new_cache.dat"}) {
            AudioCacheService.registerCache(name, null);
        }
        server.stop(0);
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        // The substring relies on every recorded action starting with B, which the receiving
        // filter ensures.
        for (Intent intent : received) names.add(intent.getAction().substring(B.length()));
        return names;
    }

    private static Intent action(String name, String extra, String value) {
        return new Intent(P + "AudioCache.action." + name).putExtra(P + "extra." + extra, value);
    }

    private AudioCacheService downloaded() {
        AudioCacheService service = host.service(AudioCacheService.class).get();
        // Start id 1, followed by host.run, carries the download through to its final broadcast.
        service.onStartCommand(action("DOWNLOAD", "FROM_URI", url), 0, 1);
        host.run();
        return service;
    }

    @Test
    public void downloadLeavesTrackInCacheAndSecondIsAlreadyInCache() throws Exception {
        AudioCacheService service = downloaded();
        File file = new File(service.getFilePath(url));
        // The cached file lies directly in the cache map's directory and holds the full body.
        assertEquals(new File(service.cacheMap.getDirectory()), file.getParentFile());
        assertEquals(wav.length, file.length());
        // The download asks the server for audio of any type.
        assertEquals("audio/*", acceptHeader);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.cacheMap.getState(url));
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), names());
        // The download runs under this notification in the foreground, and foreground is stopped
        // once it ends.
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(shadowOf(service).isForegroundStopped());

        received.clear();
        // A second download of a cached URL gives only ALREADY_IN_CACHE, with no DOWNLOADING.
        service.onStartCommand(action("DOWNLOAD", "FROM_URI", url), 0, 2);
        host.run();
        assertEquals(Arrays.asList("ALREADY_IN_CACHE"), names());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(service.isCached(url));
    }

    @Test
    public void htmlAnswerIsAnError() {
        // The same server answers with text/html here, which must end in ERROR and leave no file
        // behind.
        url = url.replace(".wav", ".html");
        AudioCacheService service = downloaded();
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), names());
        assertEquals(CacheItem.CacheState.ERROR, service.cacheMap.getState(url));
        assertFalse(new File(service.getFilePath(url)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesCachedFile() {
        AudioCacheService service = downloaded();
        String path = service.getFilePath(url);
        received.clear();
        service.onStartCommand(action("DELETE", "FROM_URI", url), 0, 2);
        // Idling the main looper alone is enough for this delete to finish and broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(path).exists());
        assertEquals(Arrays.asList("DELETED"), names());
        assertFalse(service.isCached(url));

        // A delete still running when the service goes is finished and reported.
        service.onStartCommand(action("DOWNLOAD", "FROM_URI", url), 0, 3);
        host.run();
        received.clear();
        service.onStartCommand(action("DELETE", "FROM_URI", url), 0, 4);
        // onDestroy comes straight after the delete starts, and the file must still be gone with
        // DELETED sent.
        service.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(path).exists());
        assertEquals(Arrays.asList("DELETED"), names());
    }

    @Test
    public void savedCacheLoadsInFreshService() {
        AudioCacheService first = downloaded();
        String path = first.getFilePath(url);
        // SAVE_CACHE with FILENAME writes the current map under that name.
        first.onStartCommand(action("SAVE_CACHE", "FILENAME", "test_cache.dat"), 0, 2);
        host.run();
        assertTrue(names().contains("SAVED"));
        // The registry outlives services: cleared so the fresh service has to read the file.
        AudioCacheService.registerCache("test_cache.dat", null);

        first.onDestroy();
        // Built outside host so it starts with no cache state from the first service.
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.onStartCommand(action("LOAD_CACHE", "FILENAME", "test_cache.dat"), 0, 1);
        host.run();
        assertTrue(names().contains("LOADED"));
        // Loading makes the file the service's current one and restores the same path for the URL.
        assertEquals("test_cache.dat", fresh.currentFile);
        assertTrue(fresh.isCached(url));
        assertEquals(path, fresh.getFilePath(url));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        AudioCacheService service = host.service(AudioCacheService.class).get();
        // The download starts while old_cache.dat is current, and the current file switches before
        // host.run lets it finish. The result must go to the old file, not the new map.
        service.setCurrentFile("old_cache.dat", false);
        service.onStartCommand(action("DOWNLOAD", "FROM_URI", url), 0, 1);
        service.setCurrentFile("new_cache.dat", false);
        host.run();
        assertTrue(names().contains("DOWNLOADED"));
        assertFalse(service.isTracked(url));
        // Read back from storage to prove the entry and the file were written for the old cache.
        AudioCacheMap old = AudioCacheLoader.read(app, "old_cache.dat");
        assertTrue(old.isCached(url));
        assertEquals(wav.length, new File(old.getFilePath(url)).length());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void oldActivityCacheIsMergedWhenScreenBinds() throws Exception {
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFilePath("http://127.0.0.1/old.wav", "/old.wav");
        old.setMerge("http://127.0.0.1/old.wav", true);
        // The entry is flagged with setMerge and written under the activity's own cache file name
        // before the screen opens.
        AudioCacheSaver.write(app, "Audio549797_cache.dat", old);

        ActivityController<Audio549797> screen = host.binding(AudioCacheService.class, AudioService.class).activity(Audio549797.class, null);
        // Running the screen through its whole lifecycle covers the bind that triggers the merge.
        screen.pause().stop().destroy();

        // The old file is removed and marked as not found.
        assertFalse(app.getFileStreamPath("Audio549797_cache.dat").exists());
        assertTrue(AudioCacheService.isMarkedNotFound(app, "Audio549797_cache.dat"));
        // SAVE_CACHE without FILENAME writes audio_cache.dat, which must now hold the merged
        // entry.
        host.service(AudioCacheService.class).get().onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
        host.run();
        assertTrue(AudioCacheLoader.read(app, "audio_cache.dat").isCached("http://127.0.0.1/old.wav"));
    }
}
