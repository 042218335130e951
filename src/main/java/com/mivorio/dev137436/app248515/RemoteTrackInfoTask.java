/*
 * A TrackInfoTask that turns a stream URL into MetadataInfo. It fetches the server's 7.html page,
 * strips the HTML tags and splits the seven comma-separated fields in order. A cancel stops
 * reading the body, and the partial text is parsed all the same.
 */
package com.mivorio.dev137436.app248515;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a stream's status from its SHOUTcast v1 server: the 7.html page on the stream's host and
 * port holds currentListeners,serverStatus,peakListeners,maxListeners,uniqueListeners,bitrate,
 * songTitle.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {
  /**
   * @param listener told of the result
   */
  public RemoteTrackInfoTask(IAsyncTaskListener<MetadataInfo> listener) {
    super(listener);
  }

  @Override
  protected MetadataInfo read(String streamUri) throws Exception {
    URL stream = new URL(streamUri);
    // Keeps the stream's scheme, host and port but swaps the path. A stream on port 8000 is
    // queried at /7.html on port 8000. getPort gives -1 when the URL names no port, which keeps
    // the scheme's default.
    URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
    // SHOUTcast answers 7.html to browsers only.
    HttpURLConnection connection = HttpUtils.openConnection(page.toString(), null, "Mozilla/5.0", 10000, 10000);
    try {
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new IOException("HTTP " + connection.getResponseCode() + " for " + page);
      }
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      InputStream in = connection.getInputStream();
      try {
        byte[] buffer = new byte[1024];
        for (int n; !isCancelled() && (n = in.read(buffer)) != -1; ) {
          body.write(buffer, 0, n);
        }
      }
      finally {
        in.close();
      }
      String text = body.toString("UTF-8").replaceAll("<[^>]*>", "").trim();
      // The song title is last and may hold commas.
      String[] fields = text.split(",", 7);
      if (fields.length < 7) {
        throw new IOException("Not a 7.html status line: " + text);
      }
      // A non-numeric field throws NumberFormatException, which leaves read like the IOExceptions
      // above.
      return new MetadataInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
          Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
          Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
    }
    finally {
      connection.disconnect();
    }
  }
}
