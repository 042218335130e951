// Stand-in for the YouTube Data API v3 and YouTube's thumbnail and video pages, which the app's
// feed setting names. It answers channels, playlistItems and search from the data file
// youtube_data.tsv beside it (read at each request), filtered by the request's parameters, and
// serves each video's thumbnail as a solid-colour PNG made at run time. JDK only:
// `java stubs/server/YouTubeApiServer.java [port] [data file]`, or start(port) in-process.
// Listens on 127.0.0.1, port 8001 by default.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Unlike the real API, this needs no key or OAuth token, never pages results (no pageToken or
 * nextPageToken), and serves thumbnails as PNGs from this host rather than JPEGs from YouTube's
 * image host.
 */
public class YouTubeApiServer {
    static final String DEFAULT_DATA = "stubs/server/youtube_data.tsv";
    /** Thumbnail names and their sizes, as YouTube names them. */
    static final String[][] THUMBS = {{"default", "default", "120", "90"}, {"medium", "mqdefault", "320", "180"},
            {"high", "hqdefault", "480", "360"}};
    static final int[] COLOURS = {0xC62828, 0x2E7D32, 0x1565C0, 0xF9A825, 0x6A1B9A, 0x00838F};

    private final HttpServer server;
    private final Path data;

    private YouTubeApiServer(HttpServer server, Path data) {
        this.server = server;
        this.data = data;
    }

    public static YouTubeApiServer start(int port) throws IOException {
        return start(port, Paths.get(DEFAULT_DATA));
    }

    static YouTubeApiServer start(int port, Path data) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        YouTubeApiServer s = new YouTubeApiServer(http, data);
        http.createContext("/", s::handle);
        http.start();
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] a) throws IOException {
        int port = a.length > 0 ? Integer.parseInt(a[0]) : 8001;
        start(port, Paths.get(a.length > 1 ? a[1] : DEFAULT_DATA));
        System.out.println("YouTube Data API v3 stand-in on http://127.0.0.1:" + port + "/youtube/v3/");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String host = "http://" + ex.getRequestHeaders().getFirst("Host");
            List<String[]> rows = new ArrayList<>();
            for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
                if (!line.isEmpty() && !line.startsWith("#")) {
                    rows.add(line.split("\t", -1));
                }
            }
            if (path.equals("/youtube/v3/channels")) {
                send(ex, 200, "application/json", channels(rows, q));
            } else if (path.equals("/youtube/v3/playlistItems")) {
                if (q.get("playlistId") == null) {
                    send(ex, 400, "application/json", error(400, "No filter selected. Expected one of: playlistId, id"));
                } else {
                    send(ex, 200, "application/json", videos(rows, q, host, false));
                }
            } else if (path.equals("/youtube/v3/search")) {
                send(ex, 200, "application/json", videos(rows, q, host, true));
            } else if (path.startsWith("/vi/") && thumbnail(ex, rows, path.split("/"))) {
                return;
            } else if (path.equals("/watch") && find(rows, "video", q.get("v")) != null) {
                String[] v = find(rows, "video", q.get("v"));
                send(ex, 200, "text/html; charset=utf-8", ("<html><head><title>" + html(v[4]) + "</title></head><body><h1>"
                        + html(v[4]) + "</h1><p>" + html(v[5]) + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/")) {
                send(ex, 200, "text/plain", "YouTube Data API v3 stand-in\n".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "application/json", error(404, "Not Found"));
            }
        } catch (RuntimeException e) {
            send(ex, 500, "application/json", error(500, String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    /** channels by id (comma-separated) or forUsername (the channel's title), with the parts asked for. */
    private static byte[] channels(List<String[]> rows, Map<String, String> q) {
        // part and a filter are optional here, and without id or forUsername the list is simply
        // empty, where the real API answers 400 for a missing part or filter; the real forUsername
        // matches a legacy username, not a title.
        List<String> ids = Arrays.asList(q.getOrDefault("id", "").split(","));
        String part = q.getOrDefault("part", "");
        StringBuilder items = new StringBuilder();
        int count = 0;
        for (String[] c : rows) {
            if (c[0].equals("channel") && (ids.contains(c[1]) || c[3].equalsIgnoreCase(q.get("forUsername")))) {
                count++;
                items.append(items.length() > 0 ? "," : "").append("{\"kind\":\"youtube#channel\",\"id\":").append(str(c[1]));
                if (part.contains("snippet")) {
                    items.append(",\"snippet\":{\"title\":").append(str(c[3])).append(",\"description\":").append(str(c[4])).append('}');
                }
                if (part.contains("contentDetails")) {
                    items.append(",\"contentDetails\":{\"relatedPlaylists\":{\"uploads\":").append(str(c[2])).append("}}");
                }
                items.append('}');
            }
        }
        return list("youtube#channelListResponse", items, count);
    }

    /**
     * playlistItems of playlistId (a channel's uploads), or search results filtered by channelId,
     * q (words in title or description), type and publishedAfter / publishedBefore; newest first,
     * at most maxResults (default 5, up to 50).
     */
    private static byte[] videos(List<String[]> rows, Map<String, String> q, String host, boolean search) {
        // A non-numeric maxResults throws NumberFormatException, which the handler turns into a
        // 500, where the real API answers 400.
        int max = Math.max(0, Math.min(50, Integer.parseInt(q.getOrDefault("maxResults", "5"))));
        String words = q.getOrDefault("q", "").toLowerCase(Locale.ROOT);
        List<String[]> found = new ArrayList<>();
        for (String[] v : rows) {
            String[] c = v[0].equals("video") ? find(rows, "channel", v[2]) : null;
            if (c == null) {
                continue;
            }
            boolean match;
            // Search ignores any order parameter and returns newest first, while the real API
            // defaults to relevance; only videos are ever returned, so asking for channels or
            // playlists gives no items.
            if (search) {
                // Dates compare as plain strings, which matches the real API's time comparison
                // only when both sides use the same UTC RFC 3339 form.
                match = (q.get("channelId") == null || q.get("channelId").equals(v[2]))
                        && (q.get("type") == null || q.get("type").contains("video"))
                        && (q.get("publishedAfter") == null || v[3].compareTo(q.get("publishedAfter")) > 0)
                        && (q.get("publishedBefore") == null || v[3].compareTo(q.get("publishedBefore")) < 0);
                // Every word split on spaces or | must appear, so | acts as AND here, where the
                // real API reads it as OR and a leading - as exclusion.
                for (String w : words.split("[\\s|]+")) {
                    match &= (v[4] + " " + v[5]).toLowerCase(Locale.ROOT).contains(w);
                }
            } else {
                match = c[2].equals(q.get("playlistId"));
            }
            if (match) {
                found.add(v);
            }
        }
        found.sort(Comparator.comparing((String[] v) -> v[3]).reversed());
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < found.size() && i < max; i++) {
            String[] v = found.get(i);
            String[] c = find(rows, "channel", v[2]);
            StringBuilder thumbs = new StringBuilder();
            for (String[] t : THUMBS) {
                thumbs.append(thumbs.length() > 0 ? "," : "").append(str(t[0])).append(":{\"url\":")
                        .append(str(host + "/vi/" + v[1] + "/" + t[1] + ".png")).append(",\"width\":").append(t[2])
                        .append(",\"height\":").append(t[3]).append('}');
            }
            String snippet = "\"snippet\":{\"publishedAt\":" + str(v[3]) + ",\"channelId\":" + str(v[2]) + ",\"title\":"
                    + str(v[4]) + ",\"description\":" + str(v[5]) + ",\"thumbnails\":{" + thumbs + "},\"channelTitle\":" + str(c[3]);
            items.append(i > 0 ? "," : "");
            if (search) {
                items.append("{\"kind\":\"youtube#searchResult\",\"id\":{\"kind\":\"youtube#video\",\"videoId\":")
                        .append(str(v[1])).append("},").append(snippet).append("}}");
            } else {
                // Item ids join the playlist id and video id with a dot, where the real ones are
                // opaque strings.
                items.append("{\"kind\":\"youtube#playlistItem\",\"id\":").append(str(c[2] + "." + v[1])).append(',')
                        .append(snippet).append(",\"playlistId\":").append(str(c[2])).append(",\"position\":").append(i)
                        .append(",\"resourceId\":{\"kind\":\"youtube#video\",\"videoId\":").append(str(v[1])).append("}}}");
            }
        }
        return list(search ? "youtube#searchListResponse" : "youtube#playlistItemListResponse", items, found.size());
    }

    /** /vi/{video id}/{name}.png: the video's thumbnail in its colour, at the size of the name. */
    private static boolean thumbnail(HttpExchange ex, List<String[]> rows, String[] path) throws IOException {
        if (path.length != 4 || find(rows, "video", path[2]) == null) {
            return false;
        }
        for (String[] t : THUMBS) {
            if (path[3].equals(t[1] + ".png")) {
                int colour = COLOURS[Math.floorMod(path[2].hashCode(), COLOURS.length)];
                send(ex, 200, "image/png", png(Integer.parseInt(t[2]), Integer.parseInt(t[3]), colour));
                return true;
            }
        }
        return false;
    }

    private static String[] find(List<String[]> rows, String kind, String id) {
        for (String[] r : rows) {
            if (r[0].equals(kind) && r[1].equals(id)) {
                return r;
            }
        }
        return null;
    }

    private static byte[] list(String kind, StringBuilder items, int total) {
        return ("{\"kind\":\"" + kind + "\",\"pageInfo\":{\"totalResults\":" + total
                + "},\"items\":[" + items + "]}").getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] error(int code, String message) {
        // Errors carry only a code and a message, without the errors list and status that the real
        // API adds.
        return ("{\"error\":{\"code\":" + code + ",\"message\":" + str(message) + "}}").getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    /** A JSON string. */
    private static String str(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') {
                b.append('\\').append(ch);
            } else if (ch < 0x20) {
                b.append(String.format("\\u%04x", (int) ch));
            } else {
                b.append(ch);
            }
        }
        return b.append('"').toString();
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** A PNG image of one colour (8-bit RGB, no filtering). */
    static byte[] png(int width, int height, int rgb) throws IOException {
        byte[] row = new byte[1 + width * 3];
        for (int x = 0; x < width; x++) {
            row[1 + x * 3] = (byte) (rgb >> 16);
            row[2 + x * 3] = (byte) (rgb >> 8);
            row[3 + x * 3] = (byte) rgb;
        }
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < height; y++) {
                z.write(row);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(width);
        h.writeInt(height);
        h.write(new byte[]{8, 2, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
