/*
 * Stand-in for a live-stream (SHOUTcast-style) server, which is not on these machines. It
 * listens on loopback on the given port, streams bytes to its listeners at /stream and serves
 * the stats page /7.html ("current,status,peak,max,unique,bitrate,title") from the listeners it
 * really counts and its configured title and bitrate.
 */
package com.welvevex.newalbum;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

public final class StreamServer {
    /**
     * The listener cap is fixed at 32 here, whereas a real server takes its maximum from its
     * configuration.
     */
    private static final int MAX_LISTENERS = 32;

    private final ServerSocket serverSocket;
    private final String title;
    private final int bitrate;
    private final Set<String> uniqueListeners = new HashSet<>();
    private int currentListeners, peakListeners;

    public StreamServer(int port, String title, int bitrate) throws IOException {
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.title = title;
        this.bitrate = bitrate;
        Thread acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket client = serverSocket.accept();
                    new Thread(() -> serve(client)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "StreamServer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String request = in.readLine();
            for (String header = in.readLine(); header != null && !header.isEmpty(); ) header = in.readLine();
            String path = (request != null) ? request.split(" ")[1] : "";
            OutputStream out = socket.getOutputStream();
            if (path.equals("/7.html")) {
                String body;
                synchronized (this) {
                    // The second field, stream status, is always 1 here, whereas a real server
                    // reports 0 while no source is connected.
                    body = "<html><body>" + currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                            + uniqueListeners.size() + "," + bitrate + "," + title + "</body></html>";
                }
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/stream") && addListener(socket.getInetAddress().getHostAddress())) {
                try {
                    out.write(("ICY 200 OK\r\nicy-name: " + title + "\r\nicy-br: " + bitrate + "\r\nContent-Type: audio/mpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    // The chunk is all zero bytes rather than relayed audio, sized to a tenth of a
                    // second at the bitrate: 128 kbps gives 128 * 1000 / 8 / 10 = 1600 bytes every
                    // 100 ms.
                    byte[] chunk = new byte[bitrate * 1000 / 8 / 10];
                    while (!serverSocket.isClosed()) {
                        out.write(chunk);
                        out.flush();
                        Thread.sleep(100);
                    }
                } finally {
                    synchronized (this) {
                        currentListeners--;
                    }
                }
            } else {
                out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException | InterruptedException | RuntimeException e) {
            // The listener went away or sent no request.
        }
    }

    private synchronized boolean addListener(String address) {
        if (currentListeners >= MAX_LISTENERS) return false;
        currentListeners++;
        peakListeners = Math.max(peakListeners, currentListeners);
        uniqueListeners.add(address);
        return true;
    }
}
