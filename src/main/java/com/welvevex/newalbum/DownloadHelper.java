/*
 * Streams the body of an HTTP GET into a local file in 8 KB chunks. It checks the status code and
 * Content-Type first, then reports progress to an optional listener that can abort the download. A
 * failure or an abort deletes the partly written file, and the connection is disconnected on every
 * path.
 */
package com.welvevex.newalbum;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file with an HTTP GET.
 */
public final class DownloadHelper {
    private DownloadHelper () {
    }

    public interface ProgressListener {
        /**
         * The number of bytes between two onProgress calls.
         */
        int getProgressInterval ();

        /**
         * The announced length of the body, or -1 when the server gives none.
         */
        void setTotalBytes (long totalBytes);

        /**
         * Returns true to abort the download.
         */
        boolean onProgress (long progressBytes);
    }

    /**
     * Sends acceptHeader as the Accept header and refuses an answer whose MIME type is one of
     * unacceptableMimeTypes with an IOException. An aborted or failed download leaves no file
     * behind.
     */
    public static void downloadToFile (String fromUrl, File to, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUrl).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int responseCode = connection.getResponseCode();
            // Any code other than 200, even another 2xx, fails before the target file is opened.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters after the semicolon are dropped, so "text/html; charset=utf-8" is
                // compared as "text/html", ignoring case.
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable MIME type " + mimeType);
                    }
                }
            }
            if (listener != null) {
                // getContentLengthLong gives -1 when the server announces no length.
                listener.setTotalBytes(connection.getContentLengthLong());
            }

            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                long received = 0;
                // With no listener, the threshold is Long.MAX_VALUE, so the report branch, which
                // dereferences listener, is never reached. With an interval of 65536, the first
                // report comes on the read that brings the total to 65536 or more, and the next
                // one 65536 bytes after that count.
                long nextReport = listener != null ? listener.getProgressInterval() : Long.MAX_VALUE;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    received += count;
                    if (received >= nextReport) {
                        nextReport = received + listener.getProgressInterval();
                        if (listener.onProgress(received)) {
                            // complete is still false here, so the finally block closes both
                            // streams and deletes the file.
                            return;
                        }
                    }
                }
                // A final report with the full count lets the listener abort even after the last
                // byte. The file is kept only if it does not.
                complete = listener == null || !listener.onProgress(received);
            } finally {
                in.close();
                out.close();
                if (!complete) {
                    to.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
