/*
 * Turns a stream URL into listener statistics by fetching a stats page on the same server and
 * splitting the text of its body. doInBackground keeps only the stream's protocol, host and port
 * and reads the whole response into memory. It then takes the text between the first pair of body
 * tags. Every failure returns the empty stats rather than throwing: a non-200 answer, missing
 * tags, too few fields, a non-numeric field or an IOException. Once a connection exists, the
 * finally block disconnects it on every path.
 */
package com.welvevex.newalbum;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's listener stats from its server's stats page, "7.html" on the stream's
 * host and port. Its body holds "current,status,peak,max,unique,bitrate,song title" (the title
 * may hold commas). A page that cannot be read or parsed gives ListenerStats.none().
 */
final class StreamInfoTask extends MetadataTask<String> {

    StreamInfoTask(MetadataInterface.Callback callback) {
        super(callback);
    }

    @Override
    protected ListenerStats doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uris[0]);
            // A stream URL with no explicit port gives -1 here, which the URL constructor takes as
            // the protocol's default port. The stream's own path and query are dropped.
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // Stream servers send the page, rather than the stream, only to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Ten seconds each for connecting and reading, so a silent server ends in an
            // IOException, which is caught below as no stats.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return ListenerStats.none();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) != -1; ) page.write(buffer, 0, n);
            in.close();
            String html = page.toString("UTF-8");
            // The lower-cased copy is used only to find the tags regardless of case. The substring
            // below is cut from the original text, so the title keeps its case.
            String lower = html.toLowerCase(Locale.US);
            int start = lower.indexOf("<body>");
            int end = lower.indexOf("</body>", start);
            if (start < 0 || end < 0) return ListenerStats.none();
            // The limit of 7 keeps the title's commas in the last field: "3,1,10,100,8,128,Hello,
            // World" gives values[6] = "Hello, World".
            String[] values = html.substring(start + "<body>".length(), end).split(",", 7);
            if (values.length < 7) return ListenerStats.none();
            // By the page layout, the arguments are status, current, unique, peak, max and
            // bitrate, then the untrimmed title.
            return new ListenerStats(Integer.parseInt(values[1].trim()), Integer.parseInt(values[0].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[2].trim()),
                    Integer.parseInt(values[3].trim()), Integer.parseInt(values[5].trim()), values[6]);
        } catch (IOException | NumberFormatException e) {
            return ListenerStats.none();
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
