/*
 * Opens GET connections and streams response bodies to files. openConnection returns an already
 * connected HttpURLConnection that the caller owns. hasContentType checks that connection's type.
 * writeToFile consumes the body and always disconnects, so the connection cannot be used after it.
 */
package com.mivorio.dev137436.app248515;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * HTTP helpers for downloading files.
 */
public final class HttpUtils {

    /** Told of a transfer's progress; onProgress returns true to cancel it. */
    public interface ProgressCallback {
        boolean onProgress(long progressBytes);

        void onBytesWritten(long count);
    }

    private HttpUtils() {
    }

    /** Opens and connects a GET connection to the URI. */
    public static HttpURLConnection openConnection(String uri, String acceptHeader, String userAgent,
            int connectTimeout, int readTimeout) throws IOException {
        URLConnection urlConnection = new URL(uri).openConnection();
        // http and https URLs yield an HttpURLConnection; other schemes, such as file:, are
        // refused here.
        if (!(urlConnection instanceof HttpURLConnection))
            throw new IOException("Not an HTTP URI: " + uri);
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null)
            connection.setRequestProperty("Accept", acceptHeader);
        if (userAgent != null)
            connection.setRequestProperty("User-Agent", userAgent);
        // Connects before returning, so a connect timeout or a refused connection surfaces as an
        // IOException from this call.
        connection.connect();
        return connection;
    }

    /** True when the response's content type is one of the given MIME types. */
    public static boolean hasContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String type = connection.getContentType();
        if (type == null)
            return false;
        // Drops parameters and spaces, so a header of audio/mpeg; charset=x compares as
        // audio/mpeg, ignoring case; an empty collection always gives false.
        type = type.split(";")[0].trim();
        for (String mimeType : mimeTypes) {
            if (type.equalsIgnoreCase(mimeType))
                return true;
        }
        return false;
    }

    /**
     * Writes the response body to the file. A cancelled or failed transfer leaves no file.
     */
    public static void writeToFile(HttpURLConnection connection, File file, ProgressCallback callback) throws IOException {
        boolean complete = false;
        File parent = file.getParentFile();
        // The mkdirs result is not checked; if the directory cannot be made, FileOutputStream
        // throws and the IOException reaches the caller.
        if (parent != null)
            parent.mkdirs();
        InputStream in = null;
        OutputStream out = null;
        try {
            in = connection.getInputStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            long total = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                total += n;
                // onBytesWritten gets each chunk and onProgress the running total. Chunks of 8192
                // and 1000 bytes give onBytesWritten(8192), onProgress(8192),
                // onBytesWritten(1000), onProgress(9192). A true from onProgress returns with
                // complete still false.
                if (callback != null) {
                    callback.onBytesWritten(n);
                    if (callback.onProgress(total))
                        return;
                }
            }
            // Set only when the stream ends normally, so a cancel or any exception leaves it
            // false.
            complete = true;
        } finally {
            try {
                if (out != null)
                    out.close();
                if (in != null)
                    in.close();
            } finally {
                // This inner finally runs even when a close throws. The connection is therefore
                // always disconnected and an unfinished file always deleted.
                connection.disconnect();
                if (!complete)
                    file.delete();
            }
        }
    }
}
