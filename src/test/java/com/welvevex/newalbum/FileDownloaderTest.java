/*
 * Drives FileDownloader through a loopback HTTP server to check two things: that a cancel stops a
 * running download, and that a bad request reports an error. Each test starts the service with an
 * intent that carries a source URL and a target path as extras. The test then lets the Host
 * deliver it, or drives a ServiceController directly. The broadcasts collected by the receiver
 * that the field initializer registered are read back through actions(), which first idles the
 * main looper so that pending local broadcasts are delivered.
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String P = "com.welvevex.newalbum.";
    private static final int MIB = 1024 * 1024;
    private static final String B = P + "FileDownloader.broadcast.";
    private final Host host = new Host();
    /**
     * Field initializers run in order, so this registers on the fresh LocalBroadcastManager left
     * by Host's constructor and catches every broadcast of the test.
     */
    private final List<Intent> received = host.receiving(B + "DOWNLOADING", B + "PROGRESS", B + "DOWNLOADED", B + "ERROR", B + "CANCELLED");
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Returns the action suffixes, so B + "PROGRESS" comes back as "PROGRESS". The idle is needed
     * because LocalBroadcastManager delivers broadcasts on the main looper.
     */
    private List<String> actions() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) actions.add(intent.getAction().substring(B.length()));
        return actions;
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        CountDownLatch resume = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // Announces 8 MiB but sends only 3 MiB before blocking, so the download is
            // mid-transfer, and has broadcast PROGRESS, when the cancel arrives.
            exchange.sendResponseHeaders(200, 8 * MIB);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(new byte[3 * MIB]);
                // Holds the rest back until the test has cancelled and destroyed the service, or
                // for 10 seconds. The write after that fails once the client has closed the
                // connection, and the empty catch absorbs the failure.
                resume.await(10, TimeUnit.SECONDS);
                body.write(new byte[5 * MIB]);
            } catch (Exception closedByClient) {
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/big.wav";
        File to = new File(app.getCacheDir(), "big.wav");
        Intent request = new Intent(app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", url).putExtra(P + "extra.TO_PATH", to.getPath());
        try {
            // The request runs on the service's own worker thread, as on Android.
            ServiceController<FileDownloader> controller = host.service(FileDownloader.class).withIntent(request).startCommand(0, 1);
            // Polls up to 100 times at 100 ms, about 10 seconds, for the first PROGRESS before
            // cancelling.
            for (int i = 0; i < 100 && !actions().contains("PROGRESS"); i++) Thread.sleep(100);
            // The cancel names the same URL and arrives as start id 2. The downloader must stop
            // itself in answer.
            controller.withIntent(new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", url))
                    .startCommand(0, 2);
            assertTrue(shadowOf(controller.get()).isStoppedBySelf());
            controller.destroy();
            // The server is released only after destroy, so the remaining bytes cannot complete
            // the download before the cancel takes effect.
            resume.countDown();
            for (int i = 0; i < 100 && !actions().contains("CANCELLED"); i++) Thread.sleep(100);
            // The partly written target file must be removed. This waits up to about 10 seconds
            // for that.
            for (int i = 0; i < 100 && to.exists(); i++) Thread.sleep(100);
        } finally {
            server.stop(0);
        }
        assertFalse(to.exists());
        List<String> actions = actions();
        // Only the first three broadcasts are checked, so exactly one PROGRESS must come before
        // CANCELLED. Anything after them is not checked.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "CANCELLED"), actions.subList(0, 3));
        assertFalse(actions.contains("DOWNLOADED"));
        // Index 1 is the PROGRESS broadcast. Its total must equal the announced length, 8 ×
        // 1,048,576 = 8,388,608 bytes.
        assertEquals(8L * MIB, received.get(1).getLongExtra(P + "extra.TOTAL_BYTES", 0));
    }

    @Test
    public void missingFromUriIsAnError() {
        // Only a target path is given, so the request lacks its source URL.
        Intent request = new Intent(app, FileDownloader.class).putExtra(P + "extra.TO_PATH", app.getCacheDir().getPath());
        app.startService(request);
        host.run();
        assertEquals(Arrays.asList("ERROR"), actions());
        assertEquals(app.getString(R.string.error_invalid_parameters),
                received.get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));

        // A cancel that matches no download is no request.
        received.clear();
        // A cancel for a URL that nothing is downloading must broadcast nothing at all.
        app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", "http://127.0.0.1/other.wav"));
        host.run();
        assertEquals(Collections.emptyList(), actions());
    }
}
