/*
 * Fetches the /7.html status page of the server behind a stream URI and turns its comma-separated
 * body into a MetadataInfo. read() is the entry point: fetch gets the page with timeouts and a
 * size cap, and parse turns it into six numbers and a title. Exactly one listener callback
 * follows, onMetadata on success or onStatus with a status code. The call blocks on the network,
 * so it has to run off Android's main thread.
 */
package com.syribex.ben.atik;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the status page of the SHOUTcast v1 server behind a live stream,
 * http://host:port/7.html, whose body is
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public class IcyStreamReader {

    /** The status page could not be fetched. */
    public static final int STATUS_UNREACHABLE = -1;
    /** The status page was fetched but is not in the SHOUTcast v1 form. */
    public static final int STATUS_BAD_PAGE = -3;

    /**
     * Applies both to connecting and to each read, so a silent server fails after about 10 seconds
     * instead of hanging.
     */
    private static final int TIMEOUT_MILLIS = 10000;
    // a server that answers with audio instead of the page is not read past this
    private static final int MAX_PAGE_CHARS = 16384;

    public interface Listener {
        void onMetadata(MetadataInfo metadata);

        /**
         * Called when the status page can't be used; html is the stream URI whose page failed,
         * status is STATUS_UNREACHABLE or STATUS_BAD_PAGE.
         */
        void onStatus(String html, int status);
    }

    private final String streamUri;
    private final Listener listener;

    public IcyStreamReader(String streamUri, Listener listener) {
        this.streamUri = streamUri;
        this.listener = listener;
    }

    /**
     * Fetches and parses the page, then tells the listener. Returns the metadata, or null when
     * onStatus has been called instead.
     */
    public MetadataInfo read() {
        String page;
        try {
            // The absolute path replaces the stream's own path, so a stream at /;stream gives
            // /7.html on the same host and port; a malformed stream URI is an IOException too and
            // counts as unreachable.
            page = fetch(new URL(new URL(streamUri), "/7.html"));
        } catch (IOException e) {
            listener.onStatus(streamUri, STATUS_UNREACHABLE);
            return null;
        }
        // A page that arrives but does not parse is reported as STATUS_BAD_PAGE, apart from fetch
        // failures.
        MetadataInfo metadata = parse(page);
        if (metadata == null) {
            listener.onStatus(streamUri, STATUS_BAD_PAGE);
            return null;
        }
        listener.onMetadata(metadata);
        return metadata;
    }

    private static String fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast v1 sends the page only to browsers; other clients get the stream
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Non-200 answers reach read() as an IOException and so count as unreachable.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            StringBuilder page = new StringBuilder();
            Reader in = new InputStreamReader(connection.getInputStream(), "UTF-8");
            try {
                char[] buffer = new char[1024];
                int n;
                // The cap is checked before each read of up to 1024 chars, so the page can grow to
                // 16384 + 1023 = 17407 chars before reading stops.
                while (page.length() < MAX_PAGE_CHARS && (n = in.read(buffer)) != -1) {
                    page.append(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            return page.toString();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Returns the metadata in the page's body, or null when the body does not hold six numbers
     * and a title. The title may itself hold commas.
     */
    static MetadataInfo parse(String page) {
        // The tags are searched in a lower-cased copy so <BODY> also matches, while the text is
        // cut from the page as received.
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if (start < 0 || end < start) {
            return null;
        }
        // Limit 7 keeps everything after the sixth comma as the title: "3,1,10,100,5,128,Artist,
        // Song" gives the title "Artist, Song".
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length != 7) {
            return null;
        }
        try {
            // The page order is current, status, peak, max, unique, bitrate, but the constructor
            // takes status, current, unique, peak, max, bitrate, so each value is parsed into a
            // named variable first.
            int currentListeners = Integer.parseInt(fields[0].trim());
            int serverStatus = Integer.parseInt(fields[1].trim());
            int peakListeners = Integer.parseInt(fields[2].trim());
            int maxListeners = Integer.parseInt(fields[3].trim());
            int uniqueListeners = Integer.parseInt(fields[4].trim());
            int bitrate = Integer.parseInt(fields[5].trim());
            return new MetadataInfo(serverStatus, currentListeners, uniqueListeners,
                    peakListeners, maxListeners, bitrate, fields[6].trim());
        } catch (NumberFormatException e) {
            // A single non-integer among the six numbers rejects the whole page.
            return null;
        }
    }
}
