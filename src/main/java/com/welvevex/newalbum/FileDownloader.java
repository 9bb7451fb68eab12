/*
 * Downloads one URI to a file path per queued request on the IntentService worker thread, and
 * reports each stage as a local broadcast. onHandleIntent reads the request extras and calls
 * downloadFile, which works out the target file, holds a Wi-Fi lock and hands the transfer to
 * DownloadHelper.downloadToFile with a DownloadProgressListener. That listener broadcasts progress
 * and returns the cancelled flag, which is how a transfer is aborted. onStartCommand runs on the
 * main thread and handles cancel requests at once by comparing them with currentUri and
 * requestTimestamp, which the worker thread writes; these fields and the cancel flags are volatile
 * because both threads use them.
 */
package com.welvevex.newalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * <p>An {@link IntentService} subclass for handling asynchronous file downloads.</p>
 * <p>
 * <p>Progress is reported via <code>FileDownloader</code> local broadcasts in the form of one of five Actions:
 * <ul>
 * <li>com.welvevex.newalbum.FileDownloader.broadcast.DOWNLOADING</li>
 * <li>com.welvevex.newalbum.FileDownloader.broadcast.PROGRESS</li>
 * <li>com.welvevex.newalbum.FileDownloader.broadcast.ERROR</li>
 * <li>com.welvevex.newalbum.FileDownloader.broadcast.DOWNLOADED</li>
 * <li>com.welvevex.newalbum.FileDownloader.broadcast.CANCELLED</li>
 * </ul>
 * </p>
 * <p>The broadcast carries the Extras of the request, followed by one or more of the following Extras:
 * <ul>
 * <li>com.welvevex.newalbum.extra.FROM_URI - The requested URI (String)</li>
 * <li>com.welvevex.newalbum.extra.TO_PATH - The Path to which the URI was saved (String)</li>
 * <li>com.welvevex.newalbum.extra.ERROR_MESSAGE - A message detailing the reason for the error (String) - only present for ERROR broadcasts</li>
 * <li>com.welvevex.newalbum.extra.PROGRESS_BYTES - The number of bytes received thus far (long) - only present for PROGRESS broadcasts</li>
 * <li>com.welvevex.newalbum.extra.TOTAL_BYTES - The total number of bytes to download (long) - only present for PROGRESS broadcasts</li>
 * </ul>
 * If the request lacks the fromUri or toPath Extra, an error Broadcast will be sent.
 * If toPath is a directory, the file is saved in it under a filename guessed using Android's <code>URLUtil.guessFileName</code>
 * </p>
 */
public class FileDownloader extends IntentService {
    public FileDownloader () {
        super("FileDownloader");
    }

    /**
     * Replaced for each download and read from the main thread by onStartCommand and onDestroy,
     * which set its cancelled flag.
     */
    volatile DownloadProgressListener progressListener;
    LocalBroadcastManager broadcastManager;
    /**
     * The source URI and timestamp of the request now being handled, kept so a cancel request can
     * be matched against it.
     */
    private volatile String currentUri;
    private volatile long requestTimestamp;
    private volatile boolean cancelled;

    @Override
    public void onCreate () {
        super.onCreate();
        // Every broadcast helper uses this manager, so it must be set before any request is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(
                this);
    }

    @Override
    public void onDestroy () {
        // Setting both flags makes a running transfer stop at its next progress callback when the
        // service is destroyed.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    private final class DownloadProgressListener implements DownloadHelper.ProgressListener {
        private long totalBytes;
        private String fromUri;
        private Intent requestIntent;
        volatile boolean cancelled;

        DownloadProgressListener (final String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getProgressInterval () {
            // Returns the larger of 5% of the total and 2 MiB: a 100 MiB total gives 5 MiB, a 10
            // MiB total gives 512 KiB and so 2 MiB, and an unset total of 0 also gives 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes (final long totalBytes) {
            this.totalBytes = totalBytes;
        }

        // Returns true to abort the download
        @Override
        public final boolean onProgress (long progressBytes) {
            // After a cancel, no further progress broadcasts are sent.
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, requestIntent);
            }
            return cancelled;
        }
    }

    /**
     * Returns the target file when it was downloaded or already exists. Returns null when a
     * parameter is missing or an IOException occurs, and an ERROR broadcast is sent for the
     * IOException. Throws IllegalArgumentException when toPath is a directory and no filename can
     * be guessed.
     */
    private File downloadFile (String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUri == null || toPath == null) {
            return null;
        }
        File to = new File(toPath);
        if (to.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename != null) {
                to = new File(to, filename);
            } else {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
        }
        // With overwrite false, an existing file counts as success without any network use, and
        // onHandleIntent still broadcasts DOWNLOADED for it.
        if (overwrite || !to.exists()) {
            WifiManager.WifiLock wifiLock = null;
            try {
                final Context context = getApplicationContext();
                final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                if (wifiLock != null) {
                    // With reference counting off, the single release in the finally block frees
                    // the lock however many times it was acquired.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        // A failed acquire is only logged, and the download goes ahead without the
                        // lock.
                        e.printStackTrace();
                    }
                }
                broadcastDownloading(fromUri, to.getAbsolutePath(), intent);
                // The listener gets a copy of the request so that progress broadcasts carry its
                // extras. It is stored in the field so that a cancel arriving on the main thread
                // can reach it.
                progressListener = new DownloadProgressListener(fromUri, new Intent(intent));
                DownloadHelper.downloadToFile(fromUri, to, acceptHeader, unacceptableMimeTypes, progressListener);
                return to;
            } catch (IOException e) {
                e.printStackTrace();
                // After the error broadcast, control falls through to return null, so
                // onHandleIntent sends no DOWNLOADED broadcast.
                broadcastError(fromUri, e.getMessage(), intent);
            } finally {
                // Runs on every path out of the try, including the successful return.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        } else {
            // File already exists
            return to;
        }
        return null;
    }

    public static final String INTENT_BROADCAST_PREFIX = "com.welvevex.newalbum.FileDownloader.broadcast";

    public static final class Actions {
        private Actions () {
        }

        /**
         * This is an incoming command rather than a broadcast, so it is not built from the
         * broadcast prefix.
         */
        public static final String ACTION_CANCEL_DOWNLOAD = "com.welvevex.newalbum.FileDownloader.action.CANCEL";

        public static final String ACTION_PROGRESS = INTENT_BROADCAST_PREFIX + ".PROGRESS";
        public static final String ACTION_DOWNLOADING = INTENT_BROADCAST_PREFIX + ".DOWNLOADING";
        public static final String ACTION_DOWNLOADED = INTENT_BROADCAST_PREFIX + ".DOWNLOADED";
        public static final String ACTION_ERROR = INTENT_BROADCAST_PREFIX + ".ERROR";
        public static final String ACTION_CANCELLED = INTENT_BROADCAST_PREFIX + ".CANCELLED";
    }

    public static final class Extras {
        private Extras () {
        }

        public static final String FROM_URI = "com.welvevex.newalbum.extra.FROM_URI";
        public static final String TO_PATH = "com.welvevex.newalbum.extra.TO_PATH";
        public static final String ERROR_MESSAGE = "com.welvevex.newalbum.extra.ERROR_MESSAGE";
        public static final String PROGRESS_BYTES = "com.welvevex.newalbum.extra.PROGRESS_BYTES";
        public static final String TOTAL_BYTES = "com.welvevex.newalbum.extra.TOTAL_BYTES";
        /**
         * Used to decide whether a cancel request applies to the request currently being handled;
         * onHandleIntent reads 0 when it is absent.
         */
        public static final String TIMESTAMP = "com.welvevex.newalbum.extra.TIMESTAMP";
        /**
         * Read only by onHandleIntent; a missing OVERWRITE counts as true.
         */
        private static final String OVERWRITE = "com.welvevex.newalbum.extra.OVERWRITE";
        private static final String ACCEPT_HEADER = "com.welvevex.newalbum.extra.ACCEPT_HEADER";
        private static final String UNACCEPTABLE_MIME_TYPES = "com.welvevex.newalbum.extra.UNACCEPTABLE_MIME_TYPES";
    }

    /**
     * The request extras are copied first, so FROM_URI and TO_PATH added afterwards replace any
     * values of the same name from the request.
     */
    private void broadcastDownloading (final String fromUri, final String toPath, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Actions.ACTION_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(Extras.FROM_URI, fromUri);
        broadcastIntent.putExtra(Extras.TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The total is whatever setTotalBytes last stored, so it is 0 until that has been called.
     */
    private void broadcastProgress (final String fromUri, final long received, final long total, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Actions.ACTION_PROGRESS);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(Extras.FROM_URI, fromUri);
        broadcastIntent.putExtra(Extras.PROGRESS_BYTES, received);
        broadcastIntent.putExtra(Extras.TOTAL_BYTES, total);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * fromUri may be null here, when onHandleIntent rejects a request that has no source URI.
     */
    private void broadcastError (final String fromUri, final String errorMessage, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Actions.ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(Extras.FROM_URI, fromUri);
        broadcastIntent.putExtra(Extras.ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * May be sent twice for one download: once from onStartCommand and once from onHandleIntent
     * after downloadFile returns.
     */
    private void broadcastCancelled (final String fromUri, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Actions.ACTION_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(Extras.FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * <p>This method is invoked on the worker thread with a request to process.</p>
     *
     * @param intent A Download action to perform (Collection of parameters)
     */
    @Override
    protected void onHandleIntent (Intent intent) {
        // A cancel is handled in onStartCommand; one that matched no download ends here.
        if (Actions.ACTION_CANCEL_DOWNLOAD.equals(intent.getAction())) {
            return;
        }
        // These are written before the download starts so that onStartCommand can match cancel
        // requests against them while the transfer runs.
        currentUri = intent.getStringExtra(Extras.FROM_URI);
        requestTimestamp = intent.getLongExtra(Extras.TIMESTAMP, 0L);
        String toPath = intent.getStringExtra(Extras.TO_PATH);
        String acceptHeader = intent.getStringExtra(Extras.ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(Extras.UNACCEPTABLE_MIME_TYPES);
        // Unless told otherwise, an existing target file is downloaded again.
        boolean overwrite = intent.getBooleanExtra(Extras.OVERWRITE, true);
        // A request without a source or target gets an ERROR broadcast and nothing else.
        if (currentUri == null || toPath == null) {
            broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File to = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // A cancellation takes priority: CANCELLED is reported even if downloadFile returned a
        // file.
        if (cancelled) {
            broadcastCancelled(currentUri, intent);
        } else {
            // A null here means an error was already broadcast, so nothing more is sent.
            if (to != null) {
                broadcastDownloaded(currentUri, to.getAbsolutePath(), intent);
            }
        }
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // the worker thread is busy with a download.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(Actions.ACTION_CANCEL_DOWNLOAD)) {
                String fromUri = intent.getStringExtra(Extras.FROM_URI);
                long timestamp = intent.getLongExtra(Extras.TIMESTAMP, 0);
                // A cancel stamped 1000 matches a request stamped 900, but one stamped 800 does
                // not, so an older cancel leaves a newer request running; a 0 on either side
                // always matches.
                boolean matchingRequest = (timestamp == 0 || requestTimestamp == 0 || timestamp >= requestTimestamp);
                // A cancel with no FROM_URI stops whatever is running; an empty FROM_URI never
                // matches anything.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(currentUri) && matchingRequest)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(currentUri, intent);
                    // Stopping without a start id ends the service even if other requests are
                    // still queued, and onDestroy then sets the cancel flags again.
                    stopSelf();
                }
            }
        }
        // Cancel intents are also queued by the superclass; onHandleIntent then returns as soon as
        // it sees them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The request extras are copied before FROM_URI and TO_PATH, so those two always describe this
     * download.
     */
    private void broadcastDownloaded (final String fromUri, final String toPath, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Actions.ACTION_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(Extras.FROM_URI, fromUri);
        broadcastIntent.putExtra(Extras.TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
