// Stand-in for the SHOUTcast v1 radio server that the app's station playlist names. It loops an
// audio file as an endless live stream (with icy headers) and counts the listeners connected to
// it, serves /7.html from those live counters and its current song, and /listen.pls naming its
// stream. JDK only: `java stubs/server/ShoutcastServer.java [port] [audio file]`, or start(port)
// in-process. Listens on 127.0.0.1, port 8000 by default.
package server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Unlike a real SHOUTcast v1 server, which relays a live source encoder, this replays one file
 * from memory at a fixed pace and always reports the stream status as up.
 */
public class ShoutcastServer {
    static final String DEFAULT_AUDIO = "src/main/assets/Radio23735/radio_playlist_248515_137436_23735/station_id.ogg";
    static final int BITRATE_KBPS = 40;
    static final int MAX_LISTENERS = 32;

    private final ServerSocket server;
    private final byte[] audio;
    private final String contentType;
    private final String song;
    /** Connected stream listeners and their addresses. */
    private final Map<Socket, String> listeners = new LinkedHashMap<>();
    private int peak;

    ShoutcastServer(ServerSocket server, File audioFile) throws IOException {
        this.server = server;
        audio = Files.readAllBytes(audioFile.toPath());
        String name = audioFile.getName();
        contentType = name.endsWith(".ogg") ? "application/ogg" : "audio/mpeg";
        song = name.replaceFirst("\\.[^.]*$", "").replace('_', ' ');
    }

    public static ShoutcastServer start(int port) throws IOException {
        return start(port, new File(System.getProperty("shoutcast.audio", DEFAULT_AUDIO)));
    }

    static ShoutcastServer start(int port, File audioFile) throws IOException {
        ServerSocket ss = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        ShoutcastServer s;
        try {
            s = new ShoutcastServer(ss, audioFile);
        } catch (IOException e) {
            ss.close();
            throw e;
        }
        Thread t = new Thread(s::acceptLoop, "shoutcast-" + port);
        t.setDaemon(true);
        t.start();
        return s;
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        synchronized (listeners) {
            for (Socket c : listeners.keySet()) {
                try {
                    c.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket c = server.accept();
                Thread t = new Thread(() -> serve(c), "shoutcast-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed by stop
            }
        }
    }

    private void serve(Socket c) {
        try (Socket socket = c) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String line = in.readLine();
            if (line == null) {
                return;
            }
            String host = "127.0.0.1:" + server.getLocalPort();
            for (String h; (h = in.readLine()) != null && !h.isEmpty(); ) {
                if (h.regionMatches(true, 0, "Host:", 0, 5)) {
                    host = h.substring(5).trim();
                }
            }
            String[] parts = line.split(" ");
            String path = parts.length > 1 ? parts[1].replaceFirst("\\?.*$", "") : "/";
            OutputStream out = socket.getOutputStream();
            if (path.equals("/7.html")) {
                reply(out, "200 OK", "text/html", "<html><body>" + counters() + "</body></html>");
            } else if (path.equals("/listen.pls")) {
                reply(out, "200 OK", "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=http://" + host
                        + "/stream\nTitle1=" + song + "\nLength1=-1\nVersion=2\n");
            } else if (path.equals("/stream") || path.equals("/") || path.equals("/;")) {
                stream(socket, out);
            } else {
                reply(out, "404 Not Found", "text/plain", "Not found\n");
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    /** @return currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songtitle */
    String counters() {
        synchronized (listeners) {
            Set<String> unique = new HashSet<>(listeners.values());
            return listeners.size() + ",1," + peak + "," + MAX_LISTENERS + "," + unique.size() + ","
                    + BITRATE_KBPS + "," + song;
        }
    }

    private void stream(Socket socket, OutputStream out) throws IOException {
        synchronized (listeners) {
            if (listeners.size() >= MAX_LISTENERS) {
                reply(out, "503 Service Unavailable", "text/plain", "Server full\n");
                return;
            }
            listeners.put(socket, socket.getInetAddress().getHostAddress());
            peak = Math.max(peak, listeners.size());
        }
        try {
            // Answers with an HTTP/1.0 status line and never sends icy-metaint or in-stream
            // titles, even when the client sends Icy-MetaData: 1; a real v1 server answers ICY 200
            // OK and interleaves metadata on request.
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + contentType + "\r\nicy-name: " + song
                    + "\r\nicy-genre: Various\r\nicy-pub: 0\r\nicy-br: " + BITRATE_KBPS
                    + "\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            // A quarter second of audio at the bitrate, every quarter second, looping the file.
            int chunk = BITRATE_KBPS * 1000 / 8 / 4;
            int pos = 0;
            while (!server.isClosed()) {
                // Pacing is fixed at 40 * 1000 / 8 / 4 = 1250 bytes per quarter second whatever
                // the file's own bitrate, where a real server forwards the source's data as it
                // arrives.
                int n = Math.min(chunk, audio.length - pos);
                out.write(audio, pos, n);
                out.flush();
                pos = (pos + n) % audio.length;
                Thread.sleep(250);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (listeners) {
                listeners.remove(socket);
            }
        }
    }

    private static void reply(OutputStream out, String status, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + b.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(b);
        out.flush();
    }

    public static void main(String[] a) throws Exception {
        int port = a.length > 0 ? Integer.parseInt(a[0]) : 8000;
        if (a.length > 1) {
            start(port, new File(a[1]));
        } else {
            start(port);
        }
        System.out.println("SHOUTcast stand-in on http://127.0.0.1:" + port + "/ (stream, 7.html, listen.pls)");
        Thread.currentThread().join();
    }
}
