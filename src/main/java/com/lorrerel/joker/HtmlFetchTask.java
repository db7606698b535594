/*
 * On a background thread, fetches 7.html from the root of the stream's server, reads the whole
 * body and parses it, keeping a failure code in a field. onPostExecute turns a null result into
 * onError followed by onResult with an empty info, so the listener always gets exactly one
 * onResult. parse is static and works on any page text.
 */
package com.lorrerel.joker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page (7.html) of a live stream's Shoutcast server and reads the station
 * data from it.
 */
public class HtmlFetchTask extends TrackInfoTask<String, ShoutcastInfo> {

    /**
     * Receives the station data, or the failure followed by ShoutcastInfo.empty().
     */
    public interface ResultListener {
        void onResult(ShoutcastInfo info);

        /**
         * @param url the stream address whose status could not be read
         * @param code -1 the page is no status page, -2 the server could not be reached, -3 the
         *             server answered with an HTTP error
         */
        void onError(String url, int code);
    }

    private static final int TIMEOUT_MS = 10000;

    private final ResultListener listener;
    private String url;
    /**
     * Stays 0 when parsing succeeds; set to -1, -2 or -3 on the failure paths.
     */
    private int errorCode;

    public HtmlFetchTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Shoutcast servers answer the status page to browsers only
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = -3;
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // Stops reading once the task is cancelled; the body read so far is still parsed.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    body.write(buffer, 0, n);
                }
            }
            ShoutcastInfo info = parse(body.toString("UTF-8"));
            if (info == null) {
                errorCode = -1;
            }
            return info;
        } catch (IOException | IllegalArgumentException e) {
            // Covers malformed addresses, timeouts and failed connections.
            errorCode = -2;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads "current listeners,status,peak,max,unique listeners,bitrate,song title" from the body.
     * @return the station data, or null if the page does not hold it
     */
    static ShoutcastInfo parse(String html) {
        // Strips every tag, so "<html><body>12,1,40,100,9,128,Artist - Song, Live</body></html>"
        // becomes the bare comma-separated line.
        String text = html.replaceAll("<[^>]*>", "").trim();
        // The limit of 7 keeps commas inside the song title: the example splits into 12, 1, 40,
        // 100, 9, 128 and "Artist - Song, Live".
        String[] fields = text.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            ShoutcastInfo info = new ShoutcastInfo(fields[6].trim());
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            return info;
        } catch (NumberFormatException e) {
            // A non-numeric value in any of the first six fields rejects the page.
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            listener.onError(url, errorCode);
            info = ShoutcastInfo.empty();
        }
        listener.onResult(info);
    }
}
